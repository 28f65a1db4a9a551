// Stand-in for the host platform's com.garvozo.ignition.common.util.DigestBuilder (not in the repository).
package com.garvozo.ignition.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Feeds values into a SHA-256 digest. */
public class DigestBuilder {

    private final MessageDigest digest;

    public DigestBuilder() {
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public DigestBuilder update(String value) {
        if (value != null) {
            digest.update(value.getBytes(StandardCharsets.UTF_8));
        }
        return this;
    }
}
