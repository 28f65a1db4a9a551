// Stand-in for the host platform's com.garvozo.ignition.common.util.Comparators (not in the repository).
package com.garvozo.ignition.common.util;

import java.util.Comparator;
import java.util.function.Function;

/** Comparators for display names. */
public class Comparators {

    /** Natural order: runs of digits compare by their number, so "item2" sorts before "item10"; null first. */
    public static Comparator<String> alphaNumeric(boolean caseSensitive) {
        return Comparator.nullsFirst((a, b) -> compareAlphaNumeric(a, b, caseSensitive));
    }

    /** Natural, case-insensitive order of the names that the function gives. */
    public static <T> Comparator<T> alphaNumeric(Function<T, String> toName) {
        return Comparator.comparing(toName, alphaNumeric(false));
    }

    private static int compareAlphaNumeric(String a, String b, boolean caseSensitive) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int si = i;
                int sj = j;
                while (i < a.length() && Character.isDigit(a.charAt(i))) {
                    i++;
                }
                while (j < b.length() && Character.isDigit(b.charAt(j))) {
                    j++;
                }
                int c = new java.math.BigInteger(a.substring(si, i)).compareTo(new java.math.BigInteger(b.substring(sj, j)));
                if (c != 0) {
                    return c;
                }
            } else {
                if (!caseSensitive) {
                    ca = Character.toLowerCase(ca);
                    cb = Character.toLowerCase(cb);
                }
                if (ca != cb) {
                    return Character.compare(ca, cb);
                }
                i++;
                j++;
            }
        }
        return Integer.compare(a.length() - i, b.length() - j);
    }
}
