// Stand-in for the host platform's com.garvozo.ignition.designer.project.DesignableProject (not in the repository).
package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.common.project.Project;

/** The project open in the designer. */
public class DesignableProject extends Project {

    public DesignableProject(String name) {
        super(name);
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
