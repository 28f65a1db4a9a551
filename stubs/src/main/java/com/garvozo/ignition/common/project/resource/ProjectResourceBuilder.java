// Stand-in for the host platform's com.garvozo.ignition.common.project.resource.ProjectResourceBuilder (not in the repository).
package com.garvozo.ignition.common.project.resource;

/** What a resource editor writes a resource's data through when it saves. */
public class ProjectResourceBuilder {
    private final ProjectResource.Builder builder;

    public ProjectResourceBuilder(ProjectResource.Builder builder) {
        this.builder = builder;
    }

    public ProjectResourceBuilder clearData() {
        builder.clearData();
        return this;
    }

    public ProjectResourceBuilder putData(String key, byte[] bytes) {
        builder.putData(key, bytes);
        return this;
    }

    public ProjectResourceBuilder putAttribute(String key, com.google.gson.JsonElement value) {
        builder.putAttribute(key, value);
        return this;
    }
}
