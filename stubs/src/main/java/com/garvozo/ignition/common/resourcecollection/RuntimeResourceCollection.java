// Stand-in for the host platform's com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection (not in the repository).
package com.garvozo.ignition.common.resourcecollection;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RuntimeResourceCollection {

    private final List<Resource> resources = new ArrayList<>();

    public RuntimeResourceCollection(List<Resource> resources) {
        this.resources.addAll(resources);
    }

    public List<Resource> getResourcesOfType(ResourceType type) {
        return resources.stream()
            .filter(r -> type.equals(r.getResourceType()))
            .collect(Collectors.toList());
    }

    /** The collection's resources as they stood at one moment. */
    public static class EffectiveSnapshot {
    }
}
