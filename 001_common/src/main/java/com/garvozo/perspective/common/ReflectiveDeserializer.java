/*
 * Base for Gson deserializers that build an object by plain field reflection and then let a
 * subclass finish it from the same JSON. The reflective adapter comes from a fresh Gson with no
 * custom adapters, and the constructor creates it once per deserializer.
 */
package com.garvozo.perspective.common;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.TypeAdapter;

import java.lang.reflect.Type;

public abstract class ReflectiveDeserializer<T> implements JsonDeserializer<T> {

    private final TypeAdapter<T> reflectiveAdapter;

    protected ReflectiveDeserializer(Class<T> clazz) {
        this.reflectiveAdapter = (new Gson()).getAdapter(clazz);
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // typeOfT is ignored: the class given to the constructor decides what is built, and the
        // subclass hook then completes that same object.
        T obj = reflectiveAdapter.fromJsonTree(json);
        deserialize(json, obj, context);
        return obj;
    }

    /**
     * Completes the reflectively built object from the json, using the context where needed.
     */
    protected abstract void deserialize(JsonElement json, T obj, JsonDeserializationContext context)
            throws JsonParseException;
}
