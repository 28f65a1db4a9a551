/*
 * Describes one event a component can emit: its name, an optional description and documentation
 * link, and a JSON schema for the event's data. The shorter constructors delegate to the
 * four-argument one and pass null for what they omit. The name-only form uses a shared schema
 * built from an empty JSON object. ComponentDescriptorImpl.fromJson creates these through Gson.
 */
package com.garvozo.perspective.common.api;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonSchema;

public class ComponentEventDescriptor {
    /**
     * A single instance shared by every descriptor built with only a name.
     */
    private static final JsonSchema EMPTY_SCHEMA = new JsonSchema(new JsonObject());

    private final String name;
    private final String description;
    private final JsonSchema schema;
    private final String documentationUrl;

    public ComponentEventDescriptor(String name) {
        this(name, null, EMPTY_SCHEMA, null);
    }

    public ComponentEventDescriptor(String name, JsonSchema schema) {
        this(name, null, schema, null);
    }

    public ComponentEventDescriptor(String name, String description, JsonSchema schema) {
        this(name, description, schema, null);
    }

    public ComponentEventDescriptor(String name, String description, JsonSchema schema, String documentationUrl) {
        this.name = name;
        this.description = description;
        this.schema = schema;
        this.documentationUrl = documentationUrl;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDocumentationUrl() {
        return documentationUrl;
    }

    public JsonSchema getSchema() {
        return schema;
    }
}
