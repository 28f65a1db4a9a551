// Stand-in for the host platform's com.garvozo.ignition.designer.project.DesignableProject (not in the repository).
package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.common.project.Project;

/** The project open in the designer. */
public class DesignableProject extends Project {

    public DesignableProject(String name) {
        super(name);
    }

    public void addResourceListener(com.garvozo.ignition.common.project.ProjectResourceListener listener) {
        addProjectResourceListener(listener);
    }

    public void removeResourceListener(com.garvozo.ignition.common.project.ProjectResourceListener listener) {
        removeProjectResourceListener(listener);
    }

    /** Creates the resource; a resource already at its path is a naming conflict. */
    @Override
    public void createResource(com.garvozo.ignition.common.project.resource.ProjectResource resource) {
        if (getResource(resource.getResourcePath()).isPresent()) {
            throw new com.garvozo.ignition.common.project.resource.ResourceNamingException(
                "A resource named '" + resource.getResourceName() + "' already exists");
        }
        super.createResource(resource);
    }

    /** True when this project holds the resource itself (it is not inherited from a parent project). */
    public boolean isLocal(com.garvozo.ignition.common.project.resource.ResourcePath path) {
        return getResource(path).isPresent() && !isInherited(path);
    }

    /** The resource when this project holds it itself. */
    public java.util.Optional<com.garvozo.ignition.common.project.resource.ProjectResource> getLocalResource(
        com.garvozo.ignition.common.project.resource.ResourcePath path) {
        return isInherited(path) ? java.util.Optional.empty() : getResource(path);
    }

    /** Edits the resource at the path. */
    public void modifyResource(com.garvozo.ignition.common.project.resource.ResourcePath path,
                               java.util.function.Consumer<com.garvozo.ignition.common.project.resource.ProjectResource.Builder> edit)
        throws ResourceNotFoundException {
        com.garvozo.ignition.common.project.resource.ProjectResource existing = getResource(path)
            .orElseThrow(() -> new ResourceNotFoundException("No resource at " + path));
        com.garvozo.ignition.common.project.resource.ProjectResource.Builder builder = existing.toBuilder();
        edit.accept(builder);
        modifyResource(builder.build());
    }

    // The same resources seen through the resourcecollection API (its types are project.resource types too).

    public java.util.Optional<com.garvozo.ignition.common.resourcecollection.Resource> getResource(
        com.garvozo.ignition.common.resourcecollection.ResourcePath path) {
        return super.getResource((com.garvozo.ignition.common.project.resource.ResourcePath) path)
            .map(com.garvozo.ignition.common.resourcecollection.Resource::fromProjectResource);
    }

    public java.util.Optional<com.garvozo.ignition.common.resourcecollection.Resource> getSingletonResource(
        com.garvozo.ignition.common.resourcecollection.ResourceType type) {
        return super.getSingletonResource((com.garvozo.ignition.common.project.resource.ResourceType) type)
            .map(com.garvozo.ignition.common.resourcecollection.Resource::fromProjectResource);
    }

    public java.util.List<com.garvozo.ignition.common.resourcecollection.Resource> getResourcesOfType(
        com.garvozo.ignition.common.resourcecollection.ResourceType type) {
        return super.getResourcesOfType((com.garvozo.ignition.common.project.resource.ResourceType) type).stream()
            .map(com.garvozo.ignition.common.resourcecollection.Resource::fromProjectResource)
            .collect(java.util.stream.Collectors.toList());
    }
}
