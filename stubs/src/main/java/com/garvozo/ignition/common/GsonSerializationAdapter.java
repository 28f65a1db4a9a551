// Stand-in for the host platform's com.garvozo.ignition.common.GsonSerializationAdapter (not in the repository).
package com.garvozo.ignition.common;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.function.Function;

/** A Gson serializer and deserializer made from two functions. */
public class GsonSerializationAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {

    private final Function<T, JsonElement> serializer;
    private final Function<JsonElement, T> deserializer;

    private GsonSerializationAdapter(Function<T, JsonElement> serializer, Function<JsonElement, T> deserializer) {
        this.serializer = serializer;
        this.deserializer = deserializer;
    }

    public static <T> GsonSerializationAdapter<T> makeAdapter(Function<T, JsonElement> serializer,
                                                              Function<JsonElement, T> deserializer) {
        return new GsonSerializationAdapter<>(serializer, deserializer);
    }

    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
        return serializer.apply(src);
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return deserializer.apply(json);
    }
}
