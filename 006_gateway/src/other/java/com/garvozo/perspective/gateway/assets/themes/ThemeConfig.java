/*
 * Configuration record for one theme resource, holding the path of the CSS file that theme
 * processing starts from; a missing value becomes "index.css".
 */
package com.garvozo.perspective.gateway.assets.themes;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

public record ThemeConfig(
    @Required
    @DefaultValue("index.css")
    @DescriptionKey(
        "perspective.assets.theme.entrypoint.desc"
    )
    String entrypoint
) {
    public static final ThemeConfig DEFAULT = new ThemeConfig("index.css");

    /**
     * Every instance passes through this compact constructor, so entrypoint is never null once
     * built.
     */
    public ThemeConfig {
        if (entrypoint == null) {
            // Fall back to the default entrypoint when none was set.
            entrypoint = "index.css";
        }
    }
}
