/*
 * Date format modes; isMode matches a string against the three names ignoring case, so "datetime"
 * is accepted and null is not.
 */
package com.garvozo.perspective.common.config.binding;

public enum FormatTransformDateMode {
    DATE,
    TIME,
    DATETIME;

    public static boolean isMode(String string) {
        return DATE.name().equalsIgnoreCase(string) || TIME.name().equalsIgnoreCase(string) || DATETIME.name().equalsIgnoreCase(string);
    }
}
