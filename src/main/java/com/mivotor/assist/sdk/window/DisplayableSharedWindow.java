package com.mivotor.assist.sdk.window;

import com.mivotor.assist.sdk.overlay.AssistImageOverlay;
import com.mivotor.assist.sdk.overlay.AssistOverlay;

/**
 * Shared window that mirrors an overlay on screen: once linked, the overlay's moves and closing
 * reach the agent and the agent's moves reach the overlay, and the overlay's picture is sent.
 */
public interface DisplayableSharedWindow extends MoveableSharedWindow {
    /**
     * Links an image overlay and sends its image bytes whole.
     */
    void linkWithOverlayAndSendImageBytes(AssistImageOverlay overlay, boolean forceImageResend);

    /**
     * Links an overlay and sends its static image in chunks.
     */
    void linkWithOverlayAndSendImage(AssistOverlay overlay, boolean forceImageResend);
}
