// Stand-in for the host platform's com.garvozo.ignition.common.resourcecollection.ResourceType (not in the repository).
package com.garvozo.ignition.common.resourcecollection;

import java.util.Objects;

/** A kind of project resource, named by the owning module's id and a type id. */
public class ResourceType extends com.garvozo.ignition.common.project.resource.ResourceType {

    private final String moduleId;
    private final String typeId;

    public ResourceType(String moduleId, String typeId) {
        super(moduleId, typeId);
        this.moduleId = moduleId;
        this.typeId = typeId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getTypeId() {
        return typeId;
    }

    /** The type of the given ids as a resourcecollection type. */
    public static ResourceType of(com.garvozo.ignition.common.project.resource.ResourceType type) {
        return type == null || type instanceof ResourceType ? (ResourceType) type : new ResourceType(type.getModuleId(), type.getTypeId());
    }

    /** The path of this type's root folder. */
    public ResourcePath rootPath() {
        return new ResourcePath(this, "");
    }

    /** The path of a resource or folder directly below this type's root. */
    public ResourcePath childPath(String name) {
        return new ResourcePath(this, name);
    }

    /** The path of a resource below this type's root, e.g. "folder/name". */
    public ResourcePath subPath(String path) {
        return new ResourcePath(this, path);
    }

    @Override
    public boolean equals(Object o) {
        // equal to the project.resource type of the same ids (this type is one of those)
        return super.equals(o);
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
