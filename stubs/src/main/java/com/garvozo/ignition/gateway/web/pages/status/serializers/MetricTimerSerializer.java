// Stand-in for the host platform's com.garvozo.ignition.gateway.web.pages.status.serializers.MetricTimerSerializer (not in the repository).
package com.garvozo.ignition.gateway.web.pages.status.serializers;

import com.codahale.metrics.Timer;
import com.codahale.metrics.Snapshot;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/** Writes a metric's current values as JSON for the status pages. */
public class MetricTimerSerializer implements JsonSerializer<Timer> {

    @Override
    public JsonElement serialize(Timer src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("count", src.getCount());
        json.addProperty("meanRate", src.getMeanRate());
        json.addProperty("m1Rate", src.getOneMinuteRate());
        json.add("snapshot", context.serialize(src.getSnapshot(), Snapshot.class));
        return json;
    }
}
