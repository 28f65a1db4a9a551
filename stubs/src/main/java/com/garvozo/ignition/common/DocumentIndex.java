// Stand-in for the host platform's com.garvozo.ignition.common.DocumentIndex (not in the repository).
package com.garvozo.ignition.common;

/** A position inside a document value, as a JSON path. */
public class DocumentIndex {

    private final JsonPath path;

    public DocumentIndex(JsonPath path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
