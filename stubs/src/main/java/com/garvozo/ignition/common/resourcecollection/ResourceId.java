// Stand-in for the host platform's com.garvozo.ignition.common.resourcecollection.ResourceId (not in the repository).
package com.garvozo.ignition.common.resourcecollection;

public class ResourceId {

    private final ResourcePath resourcePath;
    private final String resourceCollectionName;

    public ResourceId(ResourcePath resourcePath, String resourceCollectionName) {
        this.resourcePath = resourcePath;
        this.resourceCollectionName = resourceCollectionName;
    }

    /** The resource of the given type at the folder path in the named project. */
    public ResourceId(String resourceCollectionName, ResourceType resourceType, String folderPath) {
        this(new ResourcePath(resourceType, folderPath), resourceCollectionName);
    }

    public ResourceType getResourceType() {
        return resourcePath.getResourceType();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceId && java.util.Objects.equals(resourcePath, ((ResourceId) o).resourcePath)
            && java.util.Objects.equals(resourceCollectionName, ((ResourceId) o).resourceCollectionName);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(resourcePath, resourceCollectionName);
    }

    @Override
    public String toString() {
        return resourceCollectionName + ":" + resourcePath;
    }
}
