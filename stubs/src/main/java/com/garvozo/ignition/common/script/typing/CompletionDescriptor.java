// Stand-in for the host platform's com.garvozo.ignition.common.script.typing.CompletionDescriptor (not in the repository).
package com.garvozo.ignition.common.script.typing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class CompletionDescriptor {

    public static class Attribute {
        public static class Serializer implements JsonSerializer<Attribute> {
            @Override
            public JsonElement serialize(Attribute src, Type typeOfSrc, JsonSerializationContext context) {
                // Every serializer in this stub ignores its input and writes an empty JSON object,
                // whereas the platform's serializers write the descriptor's fields.
                return new JsonObject();
            }
        }
    }

    public static class Item {
        public static class Serializer implements JsonSerializer<Item> {
            @Override
            public JsonElement serialize(Item src, Type typeOfSrc, JsonSerializationContext context) {
                return new JsonObject();
            }
        }
    }

    public static class Method {
        public static class Serializer implements JsonSerializer<Method> {
            @Override
            public JsonElement serialize(Method src, Type typeOfSrc, JsonSerializationContext context) {
                return new JsonObject();
            }
        }
    }

    public static class Parameter {
        public static class Serializer implements JsonSerializer<Parameter> {
            @Override
            public JsonElement serialize(Parameter src, Type typeOfSrc, JsonSerializationContext context) {
                return new JsonObject();
            }
        }
    }
}
