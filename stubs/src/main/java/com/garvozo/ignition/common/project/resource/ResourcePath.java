// Stand-in for the host platform's com.garvozo.ignition.common.project.resource.ResourcePath (not in the repository).
package com.garvozo.ignition.common.project.resource;

import java.util.Objects;

/** A resource's place in a project: its type and its folder path below the type's root ("" is the root). */
public class ResourcePath {

    private final ResourceType resourceType;
    private final String folderPath;

    public ResourcePath(ResourceType resourceType, String folderPath) {
        this.resourceType = resourceType;
        this.folderPath = folderPath == null ? "" : folderPath;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public boolean isRoot() {
        return folderPath.isEmpty();
    }

    /** The last segment of the folder path. */
    public String getName() {
        int slash = folderPath.lastIndexOf('/');
        return slash < 0 ? folderPath : folderPath.substring(slash + 1);
    }

    /** The enclosing folder, or null for the root. */
    public ResourcePath getParent() {
        if (isRoot()) {
            return null;
        }
        int slash = folderPath.lastIndexOf('/');
        return new ResourcePath(resourceType, slash < 0 ? "" : folderPath.substring(0, slash));
    }

    public ResourcePath getChild(String name) {
        return new ResourcePath(resourceType, isRoot() ? name : folderPath + "/" + name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResourcePath)) return false;
        ResourcePath other = (ResourcePath) o;
        return Objects.equals(resourceType, other.resourceType) && folderPath.equals(other.folderPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceType, folderPath);
    }

    @Override
    public String toString() {
        return resourceType + ":" + folderPath;
    }

    /** The path inside its resource type: the folder path, split into its parts. */
    public com.garvozo.ignition.common.StringPath getPath() {
        return com.garvozo.ignition.common.StringPath.parse(getFolderPath());
    }
}
