// Stand-in for the host platform's com.garvozo.ignition.common.project.resource.ProjectResource (not in the repository).
package com.garvozo.ignition.common.project.resource;

import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonElement;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** An immutable project resource: a path, named data files and JSON attributes. */
public class ProjectResource {
    /** The key used by getData() when a resource has a single data file. */
    public static final String DEFAULT_DATA_KEY = "data.bin";

    private final String projectName;
    private final ResourcePath resourcePath;
    private final int applicationScope;
    private final boolean folder;
    private final Map<String, byte[]> data;
    private final Map<String, JsonElement> attributes;

    private ProjectResource(Builder b) {
        this.projectName = b.projectName;
        this.resourcePath = b.resourcePath;
        this.applicationScope = b.applicationScope;
        this.folder = b.folder;
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(b.data));
        this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(b.attributes));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Builder toBuilder() {
        Builder b = new Builder();
        b.projectName = projectName;
        b.resourcePath = resourcePath;
        b.applicationScope = applicationScope;
        b.folder = folder;
        b.data.putAll(data);
        b.attributes.putAll(attributes);
        return b;
    }

    public String getProjectName() {
        return projectName;
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    public ProjectResourceId getResourceId() {
        return new ProjectResourceId(projectName, resourcePath);
    }

    public ResourceType getResourceType() {
        return resourcePath.getResourceType();
    }

    public String getFolderPath() {
        return resourcePath.getFolderPath();
    }

    public String getResourceName() {
        return resourcePath.getName();
    }

    public int getApplicationScope() {
        return applicationScope;
    }

    public boolean isFolder() {
        return folder;
    }

    /** The single data file: the default key, else the only (or first) one, else null. */
    public byte[] getData() {
        byte[] d = data.get(DEFAULT_DATA_KEY);
        if (d == null && !data.isEmpty()) {
            d = data.values().iterator().next();
        }
        return d;
    }

    public byte[] getData(String key) {
        return data.get(key);
    }

    public ImmutableSet<String> getDataKeys() {
        return ImmutableSet.copyOf(data.keySet());
    }

    public Optional<JsonElement> getAttribute(String key) {
        return Optional.ofNullable(attributes.get(key));
    }

    public Map<String, JsonElement> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return "ProjectResource{" + projectName + ":" + resourcePath + "}";
    }

    public static class Builder {
        private String projectName;
        private ResourcePath resourcePath;
        private int applicationScope;
        private boolean folder;
        private final Map<String, byte[]> data = new LinkedHashMap<>();
        private final Map<String, JsonElement> attributes = new LinkedHashMap<>();

        public Builder setProjectName(String projectName) {
            this.projectName = projectName;
            return this;
        }

        public Builder setResourcePath(ResourcePath resourcePath) {
            this.resourcePath = resourcePath;
            return this;
        }

        public Builder setApplicationScope(int applicationScope) {
            this.applicationScope = applicationScope;
            return this;
        }

        public Builder setFolder(boolean folder) {
            this.folder = folder;
            return this;
        }

        public Builder putData(byte[] bytes) {
            return putData(DEFAULT_DATA_KEY, bytes);
        }

        /** Stores the text as UTF-8. */
        public Builder putData(String key, String text) {
            return putData(key, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }

        public Builder putData(String key, byte[] bytes) {
            data.put(key, bytes);
            return this;
        }

        public Builder clearData() {
            data.clear();
            return this;
        }

        public Builder putAttribute(String key, JsonElement value) {
            attributes.put(key, value);
            return this;
        }

        public ProjectResource build() {
            return new ProjectResource(this);
        }
    }
}
