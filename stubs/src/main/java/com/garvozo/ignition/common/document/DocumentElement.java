// Stand-in for the host platform's com.garvozo.ignition.common.document.DocumentElement (not in the repository).
package com.garvozo.ignition.common.document;

import com.google.gson.JsonElement;

/** A document value: a JSON element. */
public class DocumentElement {

    private final JsonElement json;

    public DocumentElement(JsonElement json) {
        this.json = json;
    }

    public JsonElement toJsonElement() {
        return json;
    }

    @Override
    public String toString() {
        return String.valueOf(json);
    }
}
