// Stand-in for the host platform's com.garvozo.ignition.common.project.resource.LastModification (not in the repository).
package com.garvozo.ignition.common.project.resource;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.Date;
import java.util.Optional;

/** Who last changed a resource, and when; read from the resource's "lastModification" attribute {actor, timestamp}. */
public class LastModification {

    private final String actor;
    private final Date timestamp;

    public LastModification(String actor, Date timestamp) {
        this.actor = actor;
        this.timestamp = timestamp;
    }

    /** The resource's last modification; empty when it carries none (or an unreadable one). */
    public static Optional<LastModification> of(ProjectResource resource) {
        JsonElement e = resource.getAttribute("lastModification").orElse(null);
        if (e == null || !e.isJsonObject()) {
            return Optional.empty();
        }
        JsonObject o = e.getAsJsonObject();
        try {
            String actor = o.has("actor") && !o.get("actor").isJsonNull() ? o.get("actor").getAsString() : null;
            Date timestamp = Date.from(Instant.parse(o.get("timestamp").getAsString()));
            return Optional.of(new LastModification(actor, timestamp));
        } catch (RuntimeException ex) {
            return Optional.empty();
        }
    }

    /** Reads {actor, timestamp}; null when the element is missing or unreadable. */
    public static LastModification fromJson(JsonElement e) {
        if (e == null || !e.isJsonObject()) {
            return null;
        }
        JsonObject o = e.getAsJsonObject();
        try {
            String actor = o.has("actor") && !o.get("actor").isJsonNull() ? o.get("actor").getAsString() : null;
            Date timestamp = o.has("timestamp") ? Date.from(Instant.parse(o.get("timestamp").getAsString())) : null;
            return new LastModification(actor, timestamp);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    public String getActor() {
        return actor;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
