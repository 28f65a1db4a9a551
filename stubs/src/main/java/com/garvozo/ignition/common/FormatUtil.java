// Stand-in for the host platform's com.garvozo.ignition.common.FormatUtil (not in the repository).
package com.garvozo.ignition.common;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/** Number formats for a locale. */
public class FormatUtil {

    public static NumberFormat getCurrencyInstance(Locale locale) {
        return NumberFormat.getCurrencyInstance(locale);
    }

    public static NumberFormat getIntegerInstance(Locale locale) {
        return NumberFormat.getIntegerInstance(locale);
    }

    public static NumberFormat getNumberInstance(Locale locale) {
        return NumberFormat.getNumberInstance(locale);
    }

    public static NumberFormat getPercentInstance(Locale locale) {
        return NumberFormat.getPercentInstance(locale);
    }

    /** A decimal format of the pattern, with the locale's symbols; throws IllegalArgumentException for a bad pattern. */
    public static DecimalFormat getDecimalFormat(String pattern, Locale locale) {
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale));
    }
}
