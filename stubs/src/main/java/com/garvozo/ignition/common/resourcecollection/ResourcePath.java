// Stand-in for the host platform's com.garvozo.ignition.common.resourcecollection.ResourcePath (not in the repository).
package com.garvozo.ignition.common.resourcecollection;

/**
 * A resource's place in a project: its type and its folder path below the type's root ("" is the root). Equal to the
 * project.resource path of the same type and folder, which it is one of.
 */
public class ResourcePath extends com.garvozo.ignition.common.project.resource.ResourcePath {

    public ResourcePath(ResourceType resourceType, String folderPath) {
        super(resourceType, folderPath);
    }

    /** The given path as a resourcecollection path. */
    public static ResourcePath of(com.garvozo.ignition.common.project.resource.ResourcePath path) {
        return path == null || path instanceof ResourcePath ? (ResourcePath) path
            : new ResourcePath(ResourceType.of(path.getResourceType()), path.getFolderPath());
    }

    @Override
    public ResourceType getResourceType() {
        return (ResourceType) super.getResourceType();
    }

    /** The enclosing folder, or null for the root. */
    @Override
    public ResourcePath getParent() {
        com.garvozo.ignition.common.project.resource.ResourcePath parent = super.getParent();
        return parent == null ? null : new ResourcePath(getResourceType(), parent.getFolderPath());
    }

    @Override
    public ResourcePath getChild(String name) {
        return new ResourcePath(getResourceType(), super.getChild(name).getFolderPath());
    }
}
