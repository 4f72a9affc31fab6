/*
 * Lists the fixed capture sizes as width and height pairs, with a lookup from exact dimensions
 * back to a constant.
 */
package com.mivotor.fcsdk.android.phone;

/**
 * The camera capture resolutions calls can use.
 */
public enum PhoneVideoCaptureResolution {
    RESOLUTION_176x144(176, 144),
    RESOLUTION_320x240(320, 240),
    RESOLUTION_352x288(352, 288),
    RESOLUTION_640x480(640, 480),
    RESOLUTION_1280x720(1280, 720);

    private final int width;
    private final int height;

    PhoneVideoCaptureResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * @return the resolution with exactly this width and height
     * @throws ResolutionNotFoundException when there is none
     */
    public static PhoneVideoCaptureResolution getFromDimensions(int width, int height)
            throws ResolutionNotFoundException {
        // A linear search needing exact equality, so a close size such as 640x360, or the swapped
        // 480x640, still throws.
        for (PhoneVideoCaptureResolution resolution : values()) {
            if (resolution.width == width && resolution.height == height) {
                return resolution;
            }
        }
        throw new ResolutionNotFoundException("No capture resolution of " + width + "x" + height);
    }
}
