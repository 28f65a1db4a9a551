// Stand-in for the host platform's com.garvozo.ignition.common.Base64 (not in the repository).
package com.garvozo.ignition.common;

public class Base64 {

    public static String encodeBytes(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] decode(String s) {
        return java.util.Base64.getDecoder().decode(s);
    }
}
