// Stand-in for the host platform's com.garvozo.ignition.common.util.ResourceUtil (not in the repository).
package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.resourcecollection.Resource;

public class ResourceUtil {

    /** A resource is enabled unless its "enabled" attribute says false. */
    public static boolean isEnabled(Resource resource) {
        return resource.getAttribute("enabled")
            .map(e -> !e.isJsonPrimitive() || e.getAsBoolean())
            .orElse(true);
    }
}
