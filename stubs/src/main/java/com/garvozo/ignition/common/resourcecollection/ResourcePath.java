// Stand-in for the host platform's com.garvozo.ignition.common.resourcecollection.ResourcePath (not in the repository).
package com.garvozo.ignition.common.resourcecollection;

import java.util.Objects;

/** A resource's place in a project: its type and its folder path below the type's root ("" is the root). */
public class ResourcePath extends com.garvozo.ignition.common.project.resource.ResourcePath {

    private final ResourceType resourceType;
    private final String folderPath;

    public ResourcePath(ResourceType resourceType, String folderPath) {
        super(resourceType, folderPath);
        this.resourceType = resourceType;
        this.folderPath = folderPath == null ? "" : folderPath;
    }

    /** The given path as a resourcecollection path. */
    public static ResourcePath of(com.garvozo.ignition.common.project.resource.ResourcePath path) {
        return path == null || path instanceof ResourcePath ? (ResourcePath) path
            : new ResourcePath(ResourceType.of(path.getResourceType()), path.getFolderPath());
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public String getFolderPath() {
        return folderPath;
    }

    /** The folder path split into its parts, e.g. "handlers/submit". */
    @Override
    public com.garvozo.ignition.common.StringPath getPath() {
        return com.garvozo.ignition.common.StringPath.parse(folderPath);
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
        // equal to the project.resource path of the same type and folder (this path is one of those)
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceType, folderPath);
    }

    @Override
    public String toString() {
        return resourceType + ":" + folderPath;
    }
}
