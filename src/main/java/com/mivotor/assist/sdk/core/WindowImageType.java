/*
 * Maps each image format to a fixed numeric id that is turned into bytes for the image message
 * header.
 */
package com.mivotor.assist.sdk.core;

import com.mivotor.assist.aed.util.UnsignedShort;

/**
 * Format of the image bytes in an image message (1003). The id goes out as the two bytes at
 * header offset 10-11, little-endian like every other header field.
 */
public enum WindowImageType {
    JPEG(1),
    PNG(2);

    /**
     * JPEG is 1 and PNG is 2; these values go into every image message, so the receiving side
     * reads them.
     */
    private final int id;

    WindowImageType(int id) {
        this.id = id;
    }

    public byte[] getId() {
        return UnsignedShort.asBytes(id);
    }
}
