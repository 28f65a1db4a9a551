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

    /** Letters, digits, spaces, '_' and '-' only, not blank. */
    public static boolean isLegalName(String name) {
        return name != null && !name.isBlank() && name.matches("[\\p{L}\\p{N} _\\-]+");
    }

    /** Most recently modified first; resources without a modification time last. */
    public static final java.util.Comparator<com.garvozo.ignition.common.project.resource.ProjectResource> SORT_BY_MOST_RECENT =
        java.util.Comparator.comparing(
            (com.garvozo.ignition.common.project.resource.ProjectResource r) ->
                com.garvozo.ignition.common.project.resource.LastModification.of(r)
                    .map(com.garvozo.ignition.common.project.resource.LastModification::getTimestamp).orElse(null),
            java.util.Comparator.nullsLast(java.util.Comparator.<java.util.Date>reverseOrder()));

    /** A resource is enabled unless its "enabled" attribute says false. */
    public static boolean isEnabled(Resource resource) {
        return resource.getAttribute("enabled")
            .map(e -> !e.isJsonPrimitive() || e.getAsBoolean())
            .orElse(true);
    }
}
