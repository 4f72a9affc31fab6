/*
 * Immutable holder for one pushed image that keeps the original bytes available alongside the
 * decoded bitmap.
 */
package com.mivotor.assist.sdk.window.document;

import android.graphics.Bitmap;

/**
 * A pushed image: the decoded bitmap, the bytes it was decoded from and their MIME type.
 */
public class SharedImageData {
    private final Bitmap image;
    private final byte[] imageBytes;
    private final String mimeType;

    public SharedImageData(Bitmap image, byte[] imageBytes, String mimeType) {
        this.image = image;
        this.imageBytes = imageBytes;
        this.mimeType = mimeType;
    }

    /**
     * Null when the bytes are no image that can be decoded.
     */
    public Bitmap getImageBitmap() {
        return image;
    }

    /**
     * Returns the same array passed to the constructor, not a copy.
     */
    public byte[] getImageBytes() {
        return imageBytes;
    }
}
