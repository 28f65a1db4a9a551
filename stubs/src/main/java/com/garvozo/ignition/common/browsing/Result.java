// Stand-in for the host platform's com.garvozo.ignition.common.browsing.Result (not in the repository).
package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.Path;

/** One node found by a browse. */
public class Result {

    private final Path path;
    private final Path displayPath;
    private final String type;
    private final boolean hasChildren;

    public Result(Path path, Path displayPath, String type, boolean hasChildren) {
        this.path = path;
        this.displayPath = displayPath;
        this.type = type;
        this.hasChildren = hasChildren;
    }

    public Path getPath() {
        return path;
    }

    /** The path to show, or null when the path itself is shown. */
    public Path getDisplayPath() {
        return displayPath;
    }

    public String getType() {
        return type;
    }

    public boolean hasChildren() {
        return hasChildren;
    }
}
