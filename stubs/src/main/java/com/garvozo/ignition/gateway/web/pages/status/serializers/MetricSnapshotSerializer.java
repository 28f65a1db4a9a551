// Stand-in for the host platform's com.garvozo.ignition.gateway.web.pages.status.serializers.MetricSnapshotSerializer (not in the repository).
package com.garvozo.ignition.gateway.web.pages.status.serializers;

import com.codahale.metrics.Snapshot;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/** Writes a metric's current values as JSON for the status pages. */
public class MetricSnapshotSerializer implements JsonSerializer<Snapshot> {

    @Override
    public JsonElement serialize(Snapshot src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("min", src.getMin());
        json.addProperty("max", src.getMax());
        json.addProperty("mean", src.getMean());
        json.addProperty("median", src.getMedian());
        json.addProperty("p95", src.get95thPercentile());
        json.addProperty("p99", src.get99thPercentile());
        return json;
    }
}
