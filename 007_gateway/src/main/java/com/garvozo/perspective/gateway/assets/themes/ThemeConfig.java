/*
 * Holds a theme's settings: the entry stylesheet, defaulting to "index.css", and whether the theme
 * is private. The OpenAPI annotations only describe these fields, while the constructor applies
 * the entrypoint default itself.
 */
package com.garvozo.perspective.gateway.assets.themes;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.NonSecret;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

public record ThemeConfig(@Required
                          @DefaultValue("index.css")
                          @DescriptionKey("perspective.assets.theme.entrypoint.desc")
                          String entrypoint,
                          @NonSecret
                          @DefaultValue("false")
                          @DescriptionKey("perspective.assets.theme.isPrivate.desc")
                          boolean isPrivate) {

    public ThemeConfig {
        // A null entrypoint is replaced here, so the field is never null once the record exists.
        if (entrypoint == null) {
            entrypoint = "index.css";
        }
    }
}
