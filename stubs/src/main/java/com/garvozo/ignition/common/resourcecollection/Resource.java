// Stand-in for the host platform's com.garvozo.ignition.common.resourcecollection.Resource (not in the repository).
package com.garvozo.ignition.common.resourcecollection;

import com.garvozo.ignition.common.ImmutableBytes;
import com.google.gson.JsonElement;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class Resource {

    private final ResourcePath resourcePath;
    private final boolean folder;
    private final int applicationScope;
    private final String resourceCollectionName;
    private final Map<String, ImmutableBytes> data;
    private final Map<String, JsonElement> attributes;

    Resource(ResourceBuilder b) {
        this.resourcePath = b.resourcePath;
        this.folder = b.folder;
        this.applicationScope = b.applicationScope;
        this.resourceCollectionName = b.resourceCollectionName;
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(b.data));
        this.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(b.attributes));
    }

    /** The same resource as seen through the project.resource API. */
    public static Resource fromProjectResource(com.garvozo.ignition.common.project.resource.ProjectResource resource) {
        if (resource == null) {
            return null;
        }
        ResourceBuilder b = new ResourceBuilder()
            .setResourcePath(ResourcePath.of(resource.getResourcePath()))
            .setFolder(resource.isFolder())
            .setApplicationScope(resource.getApplicationScope())
            .setResourceCollectionName(resource.getProjectName());
        resource.getDataKeys().forEach(key -> b.putData(key, resource.getData(key)));
        resource.getAttributes().forEach(b::putAttribute);
        return b.build();
    }

    public static ResourceBuilder newBuilder() {
        return new ResourceBuilder();
    }

    /** A builder holding this resource's path, flags, data and attributes. */
    public ResourceBuilder toBuilder() {
        ResourceBuilder b = new ResourceBuilder()
            .setResourcePath(resourcePath)
            .setFolder(folder)
            .setApplicationScope(applicationScope)
            .setResourceCollectionName(resourceCollectionName);
        data.forEach(b::putData);
        attributes.forEach(b::putAttribute);
        return b;
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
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

    public boolean isFolder() {
        return folder;
    }

    public Set<String> getDataKeys() {
        return data.keySet();
    }

    public Optional<ImmutableBytes> getData(String key) {
        return Optional.ofNullable(data.get(key));
    }

    /** The data of a single-file resource: its only data file, or "data.bin" when there are several. */
    public Optional<ImmutableBytes> getData() {
        if (data.size() == 1) {
            return Optional.of(data.values().iterator().next());
        }
        return getData(ResourceBuilder.DEFAULT_DATA_KEY);
    }

    public Optional<JsonElement> getAttribute(String key) {
        return Optional.ofNullable(attributes.get(key));
    }

    public Map<String, JsonElement> getAttributes() {
        return attributes;
    }
}
