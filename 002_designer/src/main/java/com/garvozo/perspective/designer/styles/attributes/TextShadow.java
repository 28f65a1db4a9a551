/*
 * Named text shadow presets, each holding a ready-made shadow property string, with a lookup from
 * that string back to the preset.
 */
package com.garvozo.perspective.designer.styles.attributes;

public enum TextShadow {

    none("none"),

    simple("rgba(0, 0, 0, 0.3) 0px 1px 1px"),

    multiple("rgb(255, 255, 255) 1px 1px 0px, rgb(170, 170, 170) 2px 2px 0px"),

    anaglyph("rgb(255, 0, 0) -1px 0px 0px, rgb(0, 255, 255) 1px 0px 0px"),

    emboss("rgb(255, 255, 255) 0px 1px 1px, rgb(0, 0, 0) 0px -1px 1px"),

    neon("rgb(255, 255, 255) 0px 0px 2px, rgb(255, 255, 255) 0px 0px 4px, rgb(255, 255, 255) 0px 0px 6px, " +
        "rgb(255, 119, 255) 0px 0px 8px, rgb(255, 0, 255) 0px 0px 12px, rgb(255, 0, 255) 0px 0px 16px, " +
        "rgb(255, 0, 255) 0px 0px 20px, rgb(255, 0, 255) 0px 0px 24px"),

    outline("rgb(0, 0, 0) 0px 1px 1px, rgb(0, 0, 0) 0px -1px 1px, rgb(0, 0, 0) 1px 0px 1px, rgb(0, 0, 0) -1px 0px 1px");


    private final String value;

    TextShadow(final String value) {
        this.value = value;
    }

    /**
     * Needs the exact stored string, including every space and comma of multi-layer presets, so
     * "none" gives none but a respaced shadow throws; toString is not overridden and still returns
     * the name.
     */
    public static TextShadow propertyValueFor(final String value) {
        for (TextShadow propertyValue: values()) {
            if (propertyValue.value.equals(value)) {
                return propertyValue;
            }
        }

        throw new IllegalArgumentException("Unknown value for TextShadow: " + value);
    }

}
