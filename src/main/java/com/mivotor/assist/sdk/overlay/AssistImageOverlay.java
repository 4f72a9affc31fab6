package com.mivotor.assist.sdk.overlay;

/**
 * Overlay showing a shared image. The agent is sent the image's original bytes.
 */
public interface AssistImageOverlay extends AssistOverlay {

    /**
     * The image as it was received, not the scaled bitmap on screen.
     */
    byte[] getImageBytes();
}
