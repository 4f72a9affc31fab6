/*
 * Static helpers only; the private constructor prevents instances.
 */
package com.mivotor.assist.aed.util;

/**
 * Converts between an int in 0..65535 and the two bytes that carry it on the wire, low byte first
 * (little-endian), as every AED header field and message type is written.
 */
public final class UnsignedShort {

    private UnsignedShort() {
        // Hide the constructor
    }

    /**
     * Only the low 16 bits of the value are kept, so -1 gives FF FF.
     */
    public static byte[] asBytes(final int value) {
        return new byte[] {(byte) value, (byte) (value >> 8)};
    }

    public static int asInteger(final byte first, final byte second) {
        // Masking with 0xFF undoes sign extension: bytes 0x34 then 0x12 give 0x1234, which is
        // 4660.
        return (first & 0xFF) | (second & 0xFF) << 8;
    }
}
