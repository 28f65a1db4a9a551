// Stand-in for the host platform's com.garvozo.ignition.common.tags.model.TagConstants (not in the repository).
package com.garvozo.ignition.common.tags.model;

/** Fixed names of the tag system. */
public class TagConstants {

    /** The folder of each provider that holds the type (UDT) definitions. */
    public static final String TYPES_FOLDER = "_types_";

    /** Whether the path is the types folder or lies inside it. */
    public static boolean isTypePath(TagPath path) {
        if (path == null) {
            return false;
        }
        String full = path.toStringFull();
        String inProvider = full.startsWith("[") && full.indexOf(']') > 0 ? full.substring(full.indexOf(']') + 1) : full;
        return inProvider.equalsIgnoreCase(TYPES_FOLDER) || inProvider.toLowerCase().startsWith(TYPES_FOLDER + "/");
    }
}
