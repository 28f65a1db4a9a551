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

    /** Reads "major[.minor[.revision]]"; any suffix after the numbers is ignored. */
    public static Version parse(String text) {
        String[] parts = text.trim().split("[.-]");
        int[] numbers = new int[3];
        for (int i = 0; i < 3 && i < parts.length; i++) {
            try {
                numbers[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                break;
            }
        }
        return new Version(numbers[0], numbers[1], numbers[2]);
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
