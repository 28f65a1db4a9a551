// Stand-in for the host platform's com.garvozo.ignition.common.JsonPath (not in the repository).
package com.garvozo.ignition.common;

import java.util.Objects;

/** A path into a JSON document: object keys (String) and array indexes (Integer), e.g. "a.b[2].c". */
public class JsonPath {

    public static final JsonPath ROOT = new JsonPath(null, null);

    private final JsonPath parent;
    private final Object key;
    private final int depth;

    private JsonPath(JsonPath parent, Object key) {
        this.parent = parent;
        this.key = key;
        this.depth = parent == null ? 0 : parent.depth + 1;
    }

    /** Parses dotted keys and bracketed indexes; "" is the root. */
    public static JsonPath parse(String path) {
        JsonPath result = ROOT;
        if (path == null) {
            return result;
        }
        StringBuilder key = new StringBuilder();
        int i = 0;
        while (i < path.length()) {
            char c = path.charAt(i);
            if (c == '.') {
                if (key.length() > 0) {
                    result = result.createChildPath(key.toString());
                    key.setLength(0);
                }
                i++;
            } else if (c == '[') {
                if (key.length() > 0) {
                    result = result.createChildPath(key.toString());
                    key.setLength(0);
                }
                int end = path.indexOf(']', i);
                if (end < 0) {
                    throw new IllegalArgumentException("Unclosed '[' in path: " + path);
                }
                String inner = path.substring(i + 1, end).trim();
                try {
                    result = result.createChildPath(Integer.parseInt(inner));
                } catch (NumberFormatException e) {
                    result = result.createChildPath(inner);
                }
                i = end + 1;
            } else {
                key.append(c);
                i++;
            }
        }
        if (key.length() > 0) {
            result = result.createChildPath(key.toString());
        }
        return result;
    }

    public JsonPath createChildPath(String key) {
        return new JsonPath(this, key);
    }

    public JsonPath createChildPath(int index) {
        return new JsonPath(this, index);
    }

    public JsonPath getParent() {
        return parent;
    }

    /** The last element: a String key or an Integer index; null for the root. */
    public Object getKey() {
        return key;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public int getDepth() {
        return depth;
    }

    /** Every non-root prefix of this path, from the first element to this path itself. */
    public JsonPath[] getPathElements() {
        JsonPath[] elements = new JsonPath[depth];
        JsonPath p = this;
        for (int i = depth - 1; i >= 0; i--) {
            elements[i] = p;
            p = p.parent;
        }
        return elements;
    }

    /** The part of this path below the given depth, as a path of its own. */
    public JsonPath getSubPath(int fromDepth) {
        JsonPath result = ROOT;
        JsonPath[] elements = getPathElements();
        for (int i = Math.max(0, fromDepth); i < elements.length; i++) {
            Object k = elements[i].key;
            result = k instanceof Integer ? result.createChildPath((Integer) k) : result.createChildPath((String) k);
        }
        return result;
    }

    /** True if other lies strictly below this path. */
    public boolean isAncestorOf(JsonPath other) {
        if (other == null || other.depth <= depth) {
            return false;
        }
        JsonPath p = other;
        while (p.depth > depth) {
            p = p.parent;
        }
        return equals(p);
    }

    public boolean isDescendantOf(JsonPath other) {
        return other != null && other.isAncestorOf(this);
    }

    /** True if the paths are equal or one lies below the other. */
    public boolean isRelatedTo(JsonPath other) {
        return equals(other) || isAncestorOf(other) || isDescendantOf(other);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof JsonPath)) return false;
        JsonPath other = (JsonPath) o;
        return depth == other.depth && Objects.equals(key, other.key) && Objects.equals(parent, other.parent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(parent, key);
    }

    @Override
    public String toString() {
        if (parent == null) {
            return "";
        }
        String prefix = parent.toString();
        if (key instanceof Integer) {
            return prefix + "[" + key + "]";
        }
        return prefix.isEmpty() ? String.valueOf(key) : prefix + "." + key;
    }
}
