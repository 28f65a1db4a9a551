/*
 * Builds one JSON object field by field through a Gson serialization context, leaving out any
 * field whose value is null, equals the given default, is an empty collection, or fails a
 * predicate. Only fields with meaningful values reach the output. Every add writes into the same
 * target object and returns the builder for chaining. build hands back that same object rather
 * than a copy, so an add made after build still changes the result.
 */
package com.garvozo.perspective.common;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Predicate;

public class SerializedObjectBuilder {

    private final JsonObject target = new JsonObject();

    private final JsonSerializationContext context;

    @SuppressWarnings("WeakerAccess")
    public SerializedObjectBuilder(JsonSerializationContext context) {
        this.context = context;
    }

    /**
     * The predicate is only tested on non-null values, so it never has to handle null itself.
     */
    public <T> SerializedObjectBuilder add(String fieldName, T value, Predicate<T> predicate) {
        if (value != null && predicate.test(value)) {
            target.add(fieldName, context.serialize(value));
        }
        return this;
    }

    public SerializedObjectBuilder add(String fieldName, String value) {
        if (value != null) {
            target.addProperty(fieldName, value);
        }
        return this;
    }

    public SerializedObjectBuilder add(String fieldName, String value, String defaultValue) {
        // With Objects.equals, a null default never matches a non-null value, so every non-null
        // value is then written. For example, value "auto" with default "auto" is omitted, while
        // "fill" is written.
        if (value != null && !Objects.equals(value, defaultValue)) {
            target.addProperty(fieldName, value);
        }
        return this;
    }

    public SerializedObjectBuilder add(String fieldName, Boolean value, Boolean defaultValue) {
        if (value != null && !Objects.equals(value, defaultValue)) {
            target.addProperty(fieldName, value);
        }
        return this;
    }

    public SerializedObjectBuilder add(String fieldName, Integer value, Integer defaultValue) {
        if (value != null && !Objects.equals(value, defaultValue)) {
            target.addProperty(fieldName, value);
        }
        return this;
    }

    public SerializedObjectBuilder add(String fieldName, Integer value) {
        if (value != null) {
            target.addProperty(fieldName, value);
        }
        return this;
    }

    /**
     * Values go through the context's serialize, so nested types follow whatever serializers that
     * context carries. Callers whose static type is String or Integer land on the addProperty
     * overloads instead.
     */
    public SerializedObjectBuilder add(String fieldName, Object value) {
        if (value != null) {
            target.add(fieldName, context.serialize(value));
        }
        return this;
    }

    public SerializedObjectBuilder add(String fieldName, Object value, Object defaultValue) {
        if (value != null && !Objects.equals(value, defaultValue)) {
            target.add(fieldName, context.serialize(value));
        }
        return this;
    }

    /**
     * An empty collection is treated like null and omitted, so a reader sees no field rather than
     * an empty array.
     */
    public SerializedObjectBuilder add(String fieldName, Collection<?> collection) {
        if (collection != null && !collection.isEmpty()) {
            target.add(fieldName, context.serialize(collection));
        }
        return this;
    }

    public JsonObject build() {
        return target;
    }
}
