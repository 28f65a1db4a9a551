// Stand-in for the host platform's com.garvozo.ignition.common.resourcecollection.ResourceBuilder (not in the repository).
package com.garvozo.ignition.common.resourcecollection;

import com.garvozo.ignition.common.ImmutableBytes;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;

public class ResourceBuilder {

    static final String DEFAULT_DATA_KEY = "data.bin";

    ResourcePath resourcePath;
    boolean folder;
    int applicationScope = 1;
    String resourceCollectionName;
    final Map<String, ImmutableBytes> data = new LinkedHashMap<>();
    final Map<String, JsonElement> attributes = new LinkedHashMap<>();

    public ResourceBuilder setResourcePath(ResourcePath resourcePath) {
        this.resourcePath = resourcePath;
        return this;
    }

    public ResourceBuilder setFolder(boolean folder) {
        this.folder = folder;
        return this;
    }

    public ResourceBuilder setApplicationScope(int applicationScope) {
        this.applicationScope = applicationScope;
        return this;
    }

    public ResourceBuilder setResourceCollectionName(String resourceCollectionName) {
        this.resourceCollectionName = resourceCollectionName;
        return this;
    }

    public ResourceBuilder putData(String key, ImmutableBytes bytes) {
        data.put(key, bytes);
        return this;
    }

    /** Stores the text (UTF-8) under the key. */
    public ResourceBuilder putData(String key, String text) {
        return putData(key, ImmutableBytes.ofString(text));
    }

    public ResourceBuilder putData(String key, byte[] bytes) {
        return putData(key, new ImmutableBytes(bytes));
    }

    public ResourceBuilder putAttribute(String key, JsonElement value) {
        attributes.put(key, value);
        return this;
    }

    public ResourceBuilder putAttribute(String key, boolean value) {
        return putAttribute(key, new JsonPrimitive(value));
    }

    /** Writes this builder's flags, data and attributes into a project.resource builder. */
    public void copyTo(com.garvozo.ignition.common.project.resource.ProjectResource.Builder builder) {
        builder.setFolder(folder).setApplicationScope(applicationScope).clearData();
        data.forEach((key, bytes) -> builder.putData(key, bytes.getBytes()));
        attributes.forEach(builder::putAttribute);
    }

    public Resource build() {
        return new Resource(this);
    }
}
