// Stand-in for the host platform's com.garvozo.metro.utils.StringUtils (not in the repository).
package com.garvozo.metro.utils;

public class StringUtils {

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
