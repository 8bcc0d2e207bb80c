package com.melnodor.sb;

import java.util.Arrays;

/**
 * The bytes of a blob.
 */
public final class ByteArrayView {

    private final byte[] bytes;

    private ByteArrayView(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteArrayView makeView(byte[] bytes) {
        return new ByteArrayView(bytes);
    }

    /**
     * @return the bytes as text in the platform's default charset
     */
    public String asString() {
        return new String(bytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayView && Arrays.equals(bytes, ((ByteArrayView) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
