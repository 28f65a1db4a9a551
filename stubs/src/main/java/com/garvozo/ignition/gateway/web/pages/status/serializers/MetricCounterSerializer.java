// Stand-in for the host platform's com.garvozo.ignition.gateway.web.pages.status.serializers.MetricCounterSerializer (not in the repository).
package com.garvozo.ignition.gateway.web.pages.status.serializers;

import com.codahale.metrics.Counter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/** Writes a metric's current values as JSON for the status pages. */
public class MetricCounterSerializer implements JsonSerializer<Counter> {

    @Override
    public JsonElement serialize(Counter src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("count", src.getCount());
        return json;
    }
}
