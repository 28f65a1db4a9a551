// Stand-in for the host platform's com.garvozo.ignition.common.jsonschema.JsonSchemaBuilder (not in the repository).
package com.garvozo.ignition.common.jsonschema;

import com.google.gson.JsonObject;

public class JsonSchemaBuilder {

    private JsonObject node = new JsonObject();

    public JsonSchemaBuilder withNode(JsonObject node) {
        this.node = node;
        return this;
    }

    public JsonSchema build() {
        return new JsonSchema(node);
    }
}
