// Stand-in for the host platform's com.garvozo.ignition.client.jsonedit.NodeType (not in the repository).
package com.garvozo.ignition.client.jsonedit;

/** The kind of a JSON document node: an object, an array, or a single value (primitive or null). */
public enum NodeType {
    Object,
    Array,
    Value;

    public static boolean isObjectOrArray(NodeType type) {
        return type == Object || type == Array;
    }
}
