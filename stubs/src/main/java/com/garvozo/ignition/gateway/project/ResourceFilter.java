// Stand-in for the host platform's com.garvozo.ignition.gateway.project.ResourceFilter (not in the repository).
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.project.resource.ResourceType;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

/** Accepts resources of the given types (every resource when no type was added). */
public class ResourceFilter implements Predicate<ResourceType> {
    public static final ResourceFilter ALL = new ResourceFilter(Set.of());

    private final Set<ResourceType> types;

    private ResourceFilter(Set<ResourceType> types) {
        this.types = types;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public boolean test(ResourceType type) {
        return types.isEmpty() || types.contains(type);
    }

    public static class Builder {
        private final Set<ResourceType> types = new HashSet<>();
        private int applicationScope;

        /** The application scope the resources are wanted for (the stand-in host keeps one scope). */
        public Builder setApplicationScope(int applicationScope) {
            this.applicationScope = applicationScope;
            return this;
        }

        public Builder addResourceType(ResourceType type) {
            types.add(type);
            return this;
        }

        public ResourceFilter build() {
            return new ResourceFilter(Set.copyOf(types));
        }
    }
}
