// Stand-in for the host platform's com.garvozo.ignition.common.project.RuntimeProject (not in the repository).
package com.garvozo.ignition.common.project;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** A project as it runs: its name and the versions of the projects it is made of. */
public class RuntimeProject {

    private final String name;
    private final EffectiveProjectSnapshot effectiveSnapshot;

    public RuntimeProject(String name, EffectiveProjectSnapshot effectiveSnapshot) {
        this.name = name;
        this.effectiveSnapshot = effectiveSnapshot;
    }

    public String getName() {
        return name;
    }

    public EffectiveProjectSnapshot getEffectiveSnapshot() {
        return effectiveSnapshot;
    }

    /** The version of each project (this one and those it inherits from) at one moment, by project name. */
    public static class EffectiveProjectSnapshot {

        private final Map<String, Long> versions;

        public EffectiveProjectSnapshot(Map<String, Long> versions) {
            this.versions = Collections.unmodifiableMap(new LinkedHashMap<>(versions));
        }

        public Map<String, Long> getVersions() {
            return versions;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof EffectiveProjectSnapshot && versions.equals(((EffectiveProjectSnapshot) o).versions);
        }

        @Override
        public int hashCode() {
            return Objects.hash(versions);
        }

        /** Reads and writes the snapshot as {projectName: version, ...}. */
        public static class GsonAdapter implements JsonSerializer<EffectiveProjectSnapshot>, JsonDeserializer<EffectiveProjectSnapshot> {
            @Override
            public JsonElement serialize(EffectiveProjectSnapshot src, Type typeOfSrc, JsonSerializationContext context) {
                JsonObject json = new JsonObject();
                src.versions.forEach(json::addProperty);
                return json;
            }

            @Override
            public EffectiveProjectSnapshot deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                Map<String, Long> versions = new LinkedHashMap<>();
                json.getAsJsonObject().entrySet().forEach(e -> versions.put(e.getKey(), e.getValue().getAsLong()));
                return new EffectiveProjectSnapshot(versions);
            }
        }
    }

    /** Writes a project as {"name": ..., "snapshot": {...}}. */
    public static class GsonAdapter implements JsonSerializer<RuntimeProject> {
        @Override
        public JsonElement serialize(RuntimeProject src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            json.addProperty("name", src.name);
            json.add("snapshot", src.effectiveSnapshot == null ? null
                : new EffectiveProjectSnapshot.GsonAdapter().serialize(src.effectiveSnapshot, EffectiveProjectSnapshot.class, context));
            return json;
        }
    }
}
