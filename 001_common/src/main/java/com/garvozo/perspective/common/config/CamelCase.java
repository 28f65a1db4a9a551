/*
 * Converts names between camelCase and CSS dash form with one regex pass in each direction.
 */
package com.garvozo.perspective.common.config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface CamelCase {

    Pattern UPPER = Pattern.compile("[A-Z]");
    Pattern DASH_LOWER = Pattern.compile("-[a-z]");

    static String camelCaseToCss(String camelCaseName) {
        Matcher matcher = UPPER.matcher(camelCaseName);
        StringBuffer buf = new StringBuffer();

        while (matcher.find()) {
            // Each upper-case letter becomes a dash followed by its lower-case form, so
            // "backgroundColor" gives "background-color" and "Foo" gives "-foo".
            matcher.appendReplacement(buf, "-" + matcher.group(0).toLowerCase());
        }
        matcher.appendTail(buf);

        return buf.toString();
    }

    static String cssToCamelCase(String cssName) {
        Matcher matcher = DASH_LOWER.matcher(cssName);
        StringBuffer buf = new StringBuffer();

        while (matcher.find()) {
            // Each dash followed by a lower-case letter becomes that letter in upper case, so
            // "background-color" gives "backgroundColor".
            matcher.appendReplacement(buf, matcher.group(0).substring(1, 2).toUpperCase());
        }

        matcher.appendTail(buf);

        return buf.toString();
    }
}
