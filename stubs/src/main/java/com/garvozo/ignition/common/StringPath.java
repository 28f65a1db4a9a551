// Stand-in for the host platform's com.garvozo.ignition.common.StringPath (not in the repository).
package com.garvozo.ignition.common;

import java.util.Arrays;

/** A "/"-separated path of names. */
public class StringPath {

    private final String[] parts;

    private StringPath(String[] parts) {
        this.parts = parts;
    }

    public static StringPath parse(String path) {
        if (path == null || path.isBlank()) {
            return new StringPath(new String[0]);
        }
        return new StringPath(Arrays.stream(path.split("/")).map(String::trim).filter(s -> !s.isEmpty())
            .toArray(String[]::new));
    }

    /** The empty path. */
    public static final StringPath ROOT = new StringPath(new String[0]);

    /** The path of the given names, each one part (no splitting at "/"). */
    public static StringPath of(String... parts) {
        return new StringPath(parts.clone());
    }

    public boolean isRoot() {
        return parts.length == 0;
    }

    public StringPath getChildPath(String name) {
        String[] child = Arrays.copyOf(parts, parts.length + 1);
        child[parts.length] = name;
        return new StringPath(child);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringPath && Arrays.equals(parts, ((StringPath) o).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    public String[] getParts() {
        return parts.clone();
    }

    @Override
    public String toString() {
        return String.join("/", parts);
    }
}
