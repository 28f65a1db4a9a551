// Stand-in for the host platform's com.garvozo.ignition.common.project.RuntimeProject (not in the repository).
package com.garvozo.ignition.common.project;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A project as it runs: its resources, and a version that each change raises. The changes are kept, so a
 * client that holds an older snapshot can be sent only what changed since.
 */
public class RuntimeProject extends Project {

    private final String name;
    private long version;
    /** Each change with the version it made, oldest first. */
    private final List<Map.Entry<Long, ChangeOperation>> changes = new ArrayList<>();

    public RuntimeProject(String name) {
        this(name, null);
    }

    /** A project starting at its version in the given snapshot (0 when it has none). */
    public RuntimeProject(String name, EffectiveProjectSnapshot effectiveSnapshot) {
        super(name);
        this.name = name;
        this.version = effectiveSnapshot == null ? 0 : effectiveSnapshot.getVersions().getOrDefault(name, 0L);
    }

    public String getName() {
        return name;
    }

    public synchronized EffectiveProjectSnapshot getEffectiveSnapshot() {
        return new EffectiveProjectSnapshot(Map.of(name, version));
    }

    /** A project runs when it is enabled and is not only a parent for others to inherit from. */
    public boolean isRunnable() {
        return getManifest().isEnabled() && !getManifest().isInheritable();
    }

    /** The changes made since the given snapshot; DiffException when they are not known (another project or no snapshot). */
    public synchronized Diff diff(EffectiveProjectSnapshot since) throws DiffException {
        Long from = since == null ? null : since.getVersions().get(name);
        if (from == null || from > version || since.getVersions().size() != 1) {
            throw new DiffException("Cannot diff project " + name + " from " + (since == null ? null : since.getVersions()));
        }
        List<ChangeOperation> ops = new ArrayList<>();
        changes.stream().filter(e -> e.getKey() > from).forEach(e -> ops.add(e.getValue()));
        return new Diff(ops);
    }

    @Override
    public void setManifest(ProjectManifest manifest) {
        record(new ChangeOperation.ManifestChangeOperation(manifest));
        super.setManifest(manifest);
    }

    @Override
    public void createResource(ProjectResource resource) {
        record(new ChangeOperation.CreateResourceOperation(resource));
        super.createResource(resource);
    }

    @Override
    public void modifyResource(ProjectResource resource) {
        record(new ChangeOperation.ModifyResourceOperation(resource));
        super.modifyResource(resource);
    }

    @Override
    public void deleteResource(ResourcePath path) {
        if (getResource(path).isPresent()) {
            record(new ChangeOperation.DeleteResourceOperation(new ProjectResourceId(name, path)));
        }
        super.deleteResource(path);
    }

    private synchronized void record(ChangeOperation op) {
        version++;
        changes.add(Map.entry(version, op));
    }

    /** The changes between two versions of a project. */
    public static class Diff {
        private final List<ChangeOperation> changeOperations;

        public Diff(List<ChangeOperation> changeOperations) {
            this.changeOperations = Collections.unmodifiableList(changeOperations);
        }

        public List<ChangeOperation> getChangeOperations() {
            return changeOperations;
        }
    }

    /** Thrown when a project cannot be diffed from a snapshot. */
    public static class DiffException extends Exception {
        public DiffException(String message) {
            super(message);
        }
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
            json.add("snapshot", new EffectiveProjectSnapshot.GsonAdapter().serialize(src.getEffectiveSnapshot(), EffectiveProjectSnapshot.class, context));
            return json;
        }
    }
}
