// Stand-in for the host platform's com.garvozo.ignition.common.script.typing.TypeDescriptor (not in the repository).
package com.garvozo.ignition.common.script.typing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class TypeDescriptor {

    private static final Map<String, TypeDescriptor> REGISTERED = new ConcurrentHashMap<>();

    public static final TypeDescriptor Any = new TypeDescriptor("Any", null, Map.of());
    public static final TypeDescriptor String = new TypeDescriptor("String", Any, Map.of());
    public static final TypeDescriptor Boolean = new TypeDescriptor("Boolean", Any, Map.of());
    public static final TypeDescriptor Date = new TypeDescriptor("Date", Any, Map.of());
    public static final TypeDescriptor List = new TypeDescriptor("List", Any, Map.of());
    public static final TypeDescriptor Dictionary = new TypeDescriptor("Dictionary", Any, Map.of());
    public static final TypeDescriptor QualityCode = new TypeDescriptor("QualityCode", Any, Map.of());
    public static final TypeDescriptor QualifiedValue = new TypeDescriptor("QualifiedValue", Any, Map.of());

    private final java.lang.String name;
    private final TypeDescriptor parent;
    /** member name -> its type, looked up when asked for */
    private final Map<java.lang.String, Supplier<TypeDescriptor>> items;

    private TypeDescriptor(java.lang.String name, TypeDescriptor parent, Map<java.lang.String, Supplier<TypeDescriptor>> items) {
        this.name = name;
        this.parent = parent;
        this.items = items;
    }

    public java.lang.String getName() {
        return name;
    }

    /** The members, the parent's included. */
    public Map<java.lang.String, TypeDescriptor> getItems() {
        Map<java.lang.String, TypeDescriptor> all = parent == null ? new LinkedHashMap<>() : parent.getItems();
        items.forEach((k, v) -> all.put(k, v.get()));
        return all;
    }

    /** A type read from JSON of the form {"name": ..., "items": {"member": {...}, ...}}; null or bad input gives a plain child of the parent. */
    public static TypeDescriptor ofJson(InputStream in, TypeDescriptor parent) {
        if (in == null) {
            return new TypeDescriptor("Unknown", parent, Map.of());
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            Map<java.lang.String, Supplier<TypeDescriptor>> items = new LinkedHashMap<>();
            if (json.has("items") && json.get("items").isJsonObject()) {
                // This stub gives every member read from JSON the type Any, whatever the JSON says
                // about it, whereas the platform's reader builds member types from that JSON.
                json.getAsJsonObject("items").keySet().forEach(k -> items.put(k, () -> Any));
            }
            java.lang.String name = json.has("name") ? json.get("name").getAsString() : "Unknown";
            return new TypeDescriptor(name, parent, items);
        } catch (Exception e) {
            return new TypeDescriptor("Unknown", parent, Map.of());
        }
    }

    /**
     * This stub ignores the schema and returns a type named Object, a child of Dictionary with no
     * members, whereas the platform's version takes its members from the schema.
     */
    public static TypeDescriptor ofSchema(com.garvozo.ignition.common.jsonschema.JsonSchema schema) {
        return new TypeDescriptor("Object", Dictionary, Map.of());
    }

    public static TypeDescriptor ofSchema(com.garvozo.ignition.common.jsonschema.JsonSchema schema, java.lang.String definition) {
        return new TypeDescriptor(definition, Dictionary, Map.of());
    }

    public static TypeDescriptor of(Class<?> type) {
        return new TypeDescriptor(type.getSimpleName(), Any, Map.of());
    }

    public static void register(TypeDescriptor type) {
        REGISTERED.put(type.name, type);
    }

    public static TypeDescriptor lookup(java.lang.String name) {
        return REGISTERED.get(name);
    }

    public Builder toBuilder() {
        Builder b = new Builder(this);
        b.name = name;
        return b;
    }

    public static class Builder {
        private final TypeDescriptor parent;
        private java.lang.String name;
        private final Map<java.lang.String, Supplier<TypeDescriptor>> items = new LinkedHashMap<>();

        Builder(TypeDescriptor parent) {
            this.parent = parent;
        }

        public Builder setName(java.lang.String name) {
            this.name = name;
            return this;
        }

        public Builder addItem(java.lang.String name, java.lang.String description, Supplier<TypeDescriptor> type) {
            items.put(name, type);
            return this;
        }

        public TypeDescriptor build() {
            return new TypeDescriptor(name, parent, items);
        }
    }

    /** Writes a type as {"name": ..., "items": {member: member type name}}. */
    public static class Serializer implements JsonSerializer<TypeDescriptor> {
        @Override
        public JsonElement serialize(TypeDescriptor src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            json.addProperty("name", src.name);
            JsonObject members = new JsonObject();
            src.getItems().forEach((k, v) -> members.addProperty(k, v.getName()));
            json.add("items", members);
            return json;
        }
    }
}
