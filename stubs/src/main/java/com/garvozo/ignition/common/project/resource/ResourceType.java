// Stand-in for the host platform's com.garvozo.ignition.common.project.resource.ResourceType (not in the repository).
package com.garvozo.ignition.common.project.resource;

import java.util.Objects;

/** A kind of project resource, named by the owning module's id and a type id. */
public class ResourceType {

    private final String moduleId;
    private final String typeId;

    public ResourceType(String moduleId, String typeId) {
        this.moduleId = moduleId;
        this.typeId = typeId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getTypeId() {
        return typeId;
    }

    /** The path of this type's root folder. */
    public ResourcePath rootPath() {
        return new ResourcePath(this, "");
    }

    /** The path of a resource of this type at the given folder path. */
    public ResourcePath subPath(String folderPath) {
        return new ResourcePath(this, folderPath);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResourceType)) return false;
        ResourceType other = (ResourceType) o;
        return Objects.equals(moduleId, other.moduleId) && Objects.equals(typeId, other.typeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(moduleId, typeId);
    }

    @Override
    public String toString() {
        return moduleId + "/" + typeId;
    }
}
