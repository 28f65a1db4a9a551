/*
 * Font family choices, each holding its property string, with lookup by that string and display
 * through toString.
 */
package com.garvozo.perspective.designer.styles.attributes;

public enum FontFamily {

    inherit("inherit"),

    arial("Arial"),

    helvetica("Helvetica"),

    verdana("Verdana"),

    notosans("Noto Sans"),

    merriweather("Merriweather"),

    roboto("Roboto"),

    serif("serif"),

    sansserif("sans-serif"),

    monospace("monospace");

    private final String value;

    FontFamily(final String value) {
        this.value = value;
    }

    /**
     * Uses a case-sensitive exact match, so "Arial" gives arial, while "arial" or null throws
     * IllegalArgumentException.
     */
    public static FontFamily propertyValueFor(final String value) {
        for (FontFamily propertyValue: values()) {
            if (propertyValue.value.equals(value)) {
                return propertyValue;
            }
        }

        throw new IllegalArgumentException("Unknown value for FontFamily: " + value);
    }

    /**
     * Returns the stored string, so notosans prints as "Noto Sans" while name() still gives
     * "notosans".
     */
    @Override
    public String toString() {
        return value;
    }

}
