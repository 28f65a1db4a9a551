/*
 * Maps background size constants to stored property strings and looks constants up by that string.
 */
package com.garvozo.perspective.designer.styles.attributes;

public enum BackgroundSize {

    auto("auto auto"),

    length("length"),

    cover("cover"),

    contain("contain");

    private final String value;

    BackgroundSize(final String value) {
        this.value = value;
    }

    /**
     * Matches exactly on the stored string, not the name: "auto auto" yields auto, while "auto" or
     * null throws IllegalArgumentException.
     */
    public static BackgroundSize propertyValueFor(final String value) {
        for (BackgroundSize propertyValue: values()) {
            if (propertyValue.value.equals(value)) {
                return propertyValue;
            }
        }

        throw new IllegalArgumentException("Unknown value for BackgroundSize: " + value);
    }

}
