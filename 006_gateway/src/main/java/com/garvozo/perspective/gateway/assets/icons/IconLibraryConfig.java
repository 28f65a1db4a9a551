/*
 * Configuration record for an icon library resource, holding only the name of the SVG data file
 * stored alongside that resource.
 */
package com.garvozo.perspective.gateway.assets.icons;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ExampleValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

public record IconLibraryConfig(
    @Required
    @ExampleValue("library.svg")
    @DescriptionKey("perspective.assets.icon.svgFileName.desc")
    String svgFileName
) { }
