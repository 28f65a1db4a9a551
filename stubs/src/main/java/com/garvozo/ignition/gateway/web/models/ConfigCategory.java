// Stand-in for the host platform's com.garvozo.ignition.gateway.web.models.ConfigCategory (not in the repository).
package com.garvozo.ignition.gateway.web.models;

/**
 * A heading of the gateway's config menu.
 */
public class ConfigCategory {

    private final String name;
    private final String titleKey;
    private final int order;

    public ConfigCategory(String name, String titleKey, int order) {
        this.name = name;
        this.titleKey = titleKey;
        this.order = order;
    }

    public String getName() {
        return name;
    }
}
