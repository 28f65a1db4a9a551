// Stand-in for the host platform's decoded config resource (not in the repository).
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.Resource;

/** A gateway config resource with its name, description and decoded config. */
public class DecodedResource<C> {

    private final Resource resource;
    private final String name;
    private final String description;
    private final C config;

    public DecodedResource(Resource resource, String name, String description, C config) {
        this.resource = resource;
        this.name = name;
        this.description = description;
        this.config = config;
    }

    public Resource resource() {
        return resource;
    }

    public String name() {
        return name;
    }

    public String description() {
        return description;
    }

    @SuppressWarnings("unchecked")
    public <T> T config() {
        return (T) config;
    }
}
