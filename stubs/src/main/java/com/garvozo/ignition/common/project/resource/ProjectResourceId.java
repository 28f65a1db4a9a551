// Stand-in for the host platform's com.garvozo.ignition.common.project.resource.ProjectResourceId (not in the repository).
package com.garvozo.ignition.common.project.resource;

import java.util.Objects;

/** A resource's identity: the project it lives in and its path. */
public class ProjectResourceId {
    private final String projectName;
    private final ResourcePath resourcePath;

    public ProjectResourceId(String projectName, ResourcePath resourcePath) {
        this.projectName = projectName;
        this.resourcePath = resourcePath;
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

    @Override
    public boolean equals(Object o) {
        return o instanceof ProjectResourceId
            && Objects.equals(projectName, ((ProjectResourceId) o).projectName)
            && Objects.equals(resourcePath, ((ProjectResourceId) o).resourcePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(projectName, resourcePath);
    }

    @Override
    public String toString() {
        return projectName + ":" + resourcePath;
    }
}
