/*
 * Numeric format modes; isMode reports whether a string equals one of the four names ignoring
 * case, so "Percent" gives true and null gives false.
 */
package com.garvozo.perspective.common.config.binding;

public enum FormatTransformNumericMode {
    CURRENCY,
    INTEGER,
    NUMBER,
    PERCENT;

    public static boolean isMode(String mode) {
        return CURRENCY.name().equalsIgnoreCase(mode) || INTEGER.name().equalsIgnoreCase(mode) || NUMBER.name().equalsIgnoreCase(mode) || PERCENT.name().equalsIgnoreCase(mode);
    }
}
