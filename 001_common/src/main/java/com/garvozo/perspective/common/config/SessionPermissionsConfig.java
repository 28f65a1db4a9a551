/*
 * Holds only the resource type constant; the private constructor throws, so the class cannot be
 * instantiated, even reflectively.
 */
package com.garvozo.perspective.common.config;

import com.garvozo.ignition.common.project.resource.ResourceType;

public final class SessionPermissionsConfig {
    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.perspective", "session-permissions");

    private SessionPermissionsConfig() {
        throw new UnsupportedOperationException("Cannot instantiate util class");
    }
}
