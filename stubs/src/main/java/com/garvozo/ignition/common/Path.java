// Stand-in for the host platform's com.garvozo.ignition.common.Path (not in the repository).
package com.garvozo.ignition.common;

/** A path made of components, such as a source or user path. */
public interface Path {

    /** The last component of the path, e.g. the user name of a user path. */
    String getLastPathComponent();
}
