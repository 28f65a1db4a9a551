// Stand-in for the host platform's com.garvozo.ignition.gateway.web.pages.status.serializers.MetricMeterSerializer (not in the repository).
package com.garvozo.ignition.gateway.web.pages.status.serializers;

import com.codahale.metrics.Meter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/** Writes a metric's current values as JSON for the status pages. */
public class MetricMeterSerializer implements JsonSerializer<Meter> {

    @Override
    public JsonElement serialize(Meter src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("count", src.getCount());
        json.addProperty("meanRate", src.getMeanRate());
        json.addProperty("m1Rate", src.getOneMinuteRate());
        json.addProperty("m5Rate", src.getFiveMinuteRate());
        json.addProperty("m15Rate", src.getFifteenMinuteRate());
        return json;
    }
}
