// Stand-in for the host platform's com.garvozo.ignition.common.ImmutableBytes (not in the repository).
package com.garvozo.ignition.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A byte array that cannot change after it is made. */
public class ImmutableBytes {

    private final byte[] bytes;

    public ImmutableBytes(byte[] bytes) {
        this.bytes = bytes == null ? new byte[0] : bytes.clone();
    }

    public static ImmutableBytes ofString(String s) {
        return new ImmutableBytes(s.getBytes(StandardCharsets.UTF_8));
    }

    public static ImmutableBytes fromStream(InputStream in) throws IOException {
        return new ImmutableBytes(in.readAllBytes());
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public boolean hasBytes() {
        return bytes.length > 0;
    }

    /** The bytes decoded as UTF-8. */
    public String getBytesAsString() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** A reader over the bytes decoded as UTF-8. */
    public java.io.Reader getBytesAsReader() {
        return new java.io.StringReader(getBytesAsString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ImmutableBytes && Arrays.equals(bytes, ((ImmutableBytes) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
