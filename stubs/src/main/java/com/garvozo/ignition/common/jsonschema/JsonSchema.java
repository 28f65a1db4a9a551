// Stand-in for the host platform's com.garvozo.ignition.common.jsonschema.JsonSchema (not in the repository).
package com.garvozo.ignition.common.jsonschema;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

/** A JSON schema node, read for its defaults, format, extensions and accepted types. */
public class JsonSchema {

    private final JsonObject node;

    public JsonSchema(JsonElement node) {
        this.node = node != null && node.isJsonObject() ? node.getAsJsonObject() : new JsonObject();
    }

    public static JsonSchema parse(InputStream in) {
        if (in == null) {
            throw new IllegalArgumentException("Schema resource not found");
        }
        return new JsonSchema(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
    }

    public JsonObject getNode() {
        return node;
    }

    public JsonElement getDefaultValue() {
        return getDefaultValue(false);
    }

    /**
     * The "default" of this schema; with useExamples, the first of "examples" wins over it. An
     * object schema without a default is built from its properties' defaults.
     */
    public JsonElement getDefaultValue(boolean useExamples) {
        return defaultOf(node, useExamples);
    }

    private static JsonElement defaultOf(JsonObject schema, boolean useExamples) {
        if (useExamples && schema.has("examples") && schema.get("examples").isJsonArray()) {
            JsonArray examples = schema.getAsJsonArray("examples");
            if (examples.size() > 0) {
                return examples.get(0).deepCopy();
            }
        }
        if (schema.has("default")) {
            return schema.get("default").deepCopy();
        }
        if (schema.has("properties") && schema.get("properties").isJsonObject()) {
            JsonObject result = new JsonObject();
            for (Map.Entry<String, JsonElement> e : schema.getAsJsonObject("properties").entrySet()) {
                if (e.getValue().isJsonObject()) {
                    JsonElement value = defaultOf(e.getValue().getAsJsonObject(), useExamples);
                    if (value != null) {
                        result.add(e.getKey(), value);
                    }
                }
            }
            return result;
        }
        return null;
    }

    /** The names under "properties", in order; empty when there are none. */
    public java.util.List<String> getDeclaredProperties() {
        JsonElement properties = node.get("properties");
        return properties != null && properties.isJsonObject()
            ? new java.util.ArrayList<>(properties.getAsJsonObject().keySet()) : java.util.List.of();
    }

    public String getFormat() {
        JsonElement format = node.get("format");
        return format != null && format.isJsonPrimitive() ? format.getAsString() : null;
    }

    /** A non-standard keyword: from the "extension" object, or a top-level member of that name. */
    public Optional<JsonElement> getExtension(String name) {
        JsonElement extension = node.get("extension");
        if (extension != null && extension.isJsonObject() && extension.getAsJsonObject().has(name)) {
            return Optional.of(extension.getAsJsonObject().get(name));
        }
        return Optional.ofNullable(node.get(name));
    }

    /** True if "type" names the type (or is absent); "number" also accepts integers. */
    public boolean acceptsType(JsonType type) {
        JsonElement t = node.get("type");
        if (t == null || t.isJsonNull()) {
            return true;
        }
        if (t.isJsonArray()) {
            for (JsonElement e : t.getAsJsonArray()) {
                if (accepts(e.getAsString(), type)) {
                    return true;
                }
            }
            return false;
        }
        return accepts(t.getAsString(), type);
    }

    private static boolean accepts(String name, JsonType type) {
        return name.equalsIgnoreCase(type.name()) || ("number".equals(name) && type == JsonType.INTEGER);
    }
}
