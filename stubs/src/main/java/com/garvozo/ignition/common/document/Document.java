// Stand-in for the host platform's com.garvozo.ignition.common.document.Document (not in the repository).
package com.garvozo.ignition.common.document;

import com.google.gson.JsonElement;

/** A JSON document: a tree of objects, arrays and values under one root. */
public class Document {

    private final JsonElement root;

    public Document(JsonElement root) {
        this.root = root;
    }

    public JsonElement getRoot() {
        return root;
    }

    @Override
    public String toString() {
        return String.valueOf(root);
    }
}
