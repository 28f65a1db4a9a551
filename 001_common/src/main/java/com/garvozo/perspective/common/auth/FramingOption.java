/*
 * Defines three framing choices and converts them to and from JSON strings. Reading goes through
 * parse, which matches the text against each constant's name ignoring case, and fromJsonTree turns
 * a failed match into a JsonParseException. Writing emits the constant's name, so a written value
 * reads back to the same constant. GsonAdapter routes Gson's two directions to these methods.
 */
package com.garvozo.perspective.common.auth;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public enum FramingOption {
    SELF,
    NEW,
    EMBEDDED;

    /**
     * Parse the given value into a {@link FramingOption} if possible based on {@link FramingOption#name()}.
     *
     * @param value the value to attempt to parse
     * @return an {@link java.util.Optional} containing the parsed {@link FramingOption} or
     * {@link Optional#empty()} if unable to parse.
     */
    public static Optional<FramingOption> parse(@Nullable String value) {
        if (value != null) {
            for (FramingOption framingOption : values()) {
                // Case is ignored, so "embedded", "Embedded" and "EMBEDDED" all yield EMBEDDED;
                // null or an unknown string such as "frame" falls through to an empty Optional.
                if (StringUtils.equalsIgnoreCase(framingOption.name(), value)) {
                    return Optional.of(framingOption);
                }
            }
        }

        return Optional.empty();
    }

    public static FramingOption fromJsonTree(JsonElement jsonElement) {
        String value = jsonElement.getAsString();
        // Unlike parse, an unrecognized value is an error here, and the message quotes the
        // offending text.
        return parse(value).orElseThrow(() -> new JsonParseException(String.format("unsupported framing option '%s'", value)));
    }

    public JsonElement toJsonTree() {
        String name = name();
        // Always the upper-case constant name, for example "NEW".
        return new JsonPrimitive(name);
    }

    public static class GsonAdapter implements JsonSerializer<FramingOption>, JsonDeserializer<FramingOption> {

        @Override
        public FramingOption deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            return FramingOption.fromJsonTree(jsonElement);
        }

        @Override
        public JsonElement serialize(FramingOption framingOption, Type type, JsonSerializationContext jsonSerializationContext) {
            return framingOption.toJsonTree();
        }
    }
}
