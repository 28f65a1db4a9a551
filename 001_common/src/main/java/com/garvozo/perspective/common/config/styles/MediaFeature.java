package com.garvozo.perspective.common.config.styles;

import com.garvozo.perspective.common.config.CamelCase;

/**
 * The media features a style class variant can be conditional on, e.g. minWidth for "(min-width: 300px)". Constant names are camel case; {@link #getCss()} gives the CSS keyword.
 */
public enum MediaFeature implements CamelCase {
    minWidth,
    maxWidth,
    minHeight,
    maxHeight,
    orientation,
    minAspectRatio,
    maxAspectRatio,
    minResolution,
    maxResolution;

    /**
     * The CSS name is hyphenated, e.g. minAspectRatio gives "min-aspect-ratio".
     */
    public String getCss() {
        return CamelCase.camelCaseToCss(name());
    }
}
