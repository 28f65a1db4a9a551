// Stand-in for the host platform's com.garvozo.ignition.common.model.Version (not in the repository).
package com.garvozo.ignition.common.model;

/** A version number major.minor.revision. */
public class Version {

    private final int major;
    private final int minor;
    private final int revision;

    public Version(int major, int minor, int revision) {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
    }

    /** "major.minor.revision". */
    public String getBasicString() {
        return major + "." + minor + "." + revision;
    }

    @Override
    public String toString() {
        return getBasicString();
    }
}
