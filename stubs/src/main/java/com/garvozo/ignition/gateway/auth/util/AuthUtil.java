// Stand-in for the host platform's com.garvozo.ignition.gateway.auth.util.AuthUtil (not in the repository).
package com.garvozo.ignition.gateway.auth.util;

import java.security.SecureRandom;
import java.util.Base64;

/** Helpers for sign-in work. */
public class AuthUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A URL-safe Base64 string of the given number of random bytes. */
    public static String generateRandomBase64String(int byteCount) {
        byte[] bytes = new byte[byteCount];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
