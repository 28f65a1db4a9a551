package com.garvozo.perspective.common.config.styles;

/**
 * The condition of a media query variant: one media feature and its value, e.g. min-width 300px.
 */
public class MediaQueryConfig {

    public MediaFeature feature;
    public String value;

    public MediaQueryConfig() {
    }

    public MediaQueryConfig(MediaFeature feature, String value) {
        this.feature = feature;
        this.value = value;
    }

    /**
     * The media query condition, e.g. "(min-width: 300px)".
     */
    public String toCss() {
        // The value is written as given, units included. A null feature throws
        // NullPointerException, and a null value prints as "null".
        return String.format("(%s: %s)", feature.getCss(), value);
    }
}
