// Stand-in for the host platform's com.garvozo.ignition.gateway.web.pages.status.serializers.MetricGaugeSerializer (not in the repository).
package com.garvozo.ignition.gateway.web.pages.status.serializers;

import com.codahale.metrics.Gauge;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/** Writes a metric's current values as JSON for the status pages. */
public class MetricGaugeSerializer implements JsonSerializer<Gauge<?>> {

    @Override
    public JsonElement serialize(Gauge<?> src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.add("value", context.serialize(src.getValue()));
        return json;
    }
}
