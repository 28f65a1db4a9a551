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

    public String[] getParts() {
        return parts.clone();
    }

    @Override
    public String toString() {
        return String.join("/", parts);
    }
}
