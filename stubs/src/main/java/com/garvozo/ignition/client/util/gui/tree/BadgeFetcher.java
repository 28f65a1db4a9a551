// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.tree.BadgeFetcher (not in the repository).
package com.garvozo.ignition.client.util.gui.tree;

import java.util.EnumMap;
import java.util.Map;

/** Hands out the shared badge for each kind of node decoration. */
public class BadgeFetcher {
    public enum BadgeKeys {
        DEEP_SELECT, CUSTOM_METHOD, MESSAGE_HANDLER, BINDING, PROP_BINDING, EXTENSION_FUNCTION, EVENT,
        PROPERTY_CHANGE_SCRIPT, DUPLICATE_NAME, VIEW_PERMISSIONS
    }

    private static final Map<BadgeKeys, Badge> BADGES = new EnumMap<>(BadgeKeys.class);

    public static synchronized Badge getBadge(BadgeKeys key) {
        return BADGES.computeIfAbsent(key, k -> new Badge(null, k.name().toLowerCase().replace('_', ' ')));
    }
}
