// Stand-in for the host platform's com.garvozo.ignition.common.QualifiedPath (not in the repository).
package com.garvozo.ignition.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A path of named parts, e.g. system, project, page, view, each with a value. */
public class QualifiedPath implements Path {

    private final List<Map.Entry<String, String>> parts;

    private QualifiedPath(List<Map.Entry<String, String>> parts) {
        this.parts = Collections.unmodifiableList(parts);
    }

    /** Takes pairs of part name and value. */
    public static QualifiedPath of(String... namesAndValues) {
        List<Map.Entry<String, String>> parts = new ArrayList<>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            parts.add(Map.entry(namesAndValues[i], String.valueOf(namesAndValues[i + 1])));
        }
        return new QualifiedPath(parts);
    }

    /** This path with one more part at its end. */
    public QualifiedPath extend(String name, String value) {
        List<Map.Entry<String, String>> extended = new ArrayList<>(parts);
        extended.add(Map.entry(name, String.valueOf(value)));
        return new QualifiedPath(extended);
    }

    public List<Map.Entry<String, String>> getParts() {
        return parts;
    }

    /** Parses the toString form, "name:value" parts joined by '/'; a piece with no name goes on the value before it ("tag:a/b"). */
    public static QualifiedPath parse(String path) throws java.io.IOException {
        List<Map.Entry<String, String>> parts = new ArrayList<>();
        if (path != null && !path.isEmpty()) {
            for (String part : path.split("/")) {
                int colon = part.indexOf(':');
                if (colon <= 0 && !parts.isEmpty()) {
                    Map.Entry<String, String> before = parts.remove(parts.size() - 1);
                    parts.add(Map.entry(before.getKey(), before.getValue() + "/" + part));
                    continue;
                }
                if (colon <= 0) {
                    throw new java.io.IOException("Not a qualified path: " + path);
                }
                parts.add(Map.entry(part.substring(0, colon), part.substring(colon + 1)));
            }
        }
        return new QualifiedPath(parts);
    }

    /** Like parse, but null when the text is not a qualified path. */
    public static QualifiedPath parseSafe(String path) {
        try {
            return parse(path);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    @Override
    public String getLastPathComponent() {
        return parts.isEmpty() ? "" : parts.get(parts.size() - 1).getValue();
    }

    /** The part values alone, joined by '/', e.g. "admin" for "usr:admin". */
    public String toStringSimple() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> part : parts) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(part.getValue());
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QualifiedPath && parts.equals(((QualifiedPath) o).parts);
    }

    @Override
    public int hashCode() {
        return parts.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> part : parts) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(part.getKey()).append(':').append(part.getValue());
        }
        return sb.toString();
    }

    public static class Builder {
        private final List<Map.Entry<String, String>> parts = new ArrayList<>();

        public Builder setSystem(String system) {
            parts.add(Map.entry("sys", String.valueOf(system)));
            return this;
        }

        public Builder setProject(String project) {
            parts.add(Map.entry("prj", String.valueOf(project)));
            return this;
        }

        public QualifiedPath build() {
            return new QualifiedPath(new ArrayList<>(parts));
        }
    }
}
