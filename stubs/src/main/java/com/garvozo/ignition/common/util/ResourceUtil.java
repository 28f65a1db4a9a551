// Stand-in for the host platform's com.garvozo.ignition.common.util.ResourceUtil (not in the repository).
package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.resourcecollection.Resource;

public class ResourceUtil {

    /** The resource's data decoded to the type; null when there is no resource or data. */
    public static <T> T decodeOrNull(com.garvozo.ignition.common.project.resource.ProjectResource resource,
                                     com.google.gson.Gson deserializer, Class<T> type) {
        byte[] data = resource == null ? null : resource.getData();
        return data == null ? null : deserializer.fromJson(new String(data, java.nio.charset.StandardCharsets.UTF_8), type);
    }

    /** A resource is enabled unless its "enabled" attribute says false. */
    public static boolean isEnabled(Resource resource) {
        return resource.getAttribute("enabled")
            .map(e -> !e.isJsonPrimitive() || e.getAsBoolean())
            .orElse(true);
    }
}
