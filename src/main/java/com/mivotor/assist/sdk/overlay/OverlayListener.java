/*
 * Receives size, position and close changes of one overlay, and is registered through
 * AssistOverlay.addOverlayListener.
 */
package com.mivotor.assist.sdk.overlay;

/**
 * Told when an overlay is resized, moved or closed.
 */
public interface OverlayListener {

    void onOverlaySizeChanged(int width, int height);

    void onOverlayMoved(int x, int y);

    /**
     * @param triggeredLocally whether the close started on this side
     */
    void onOverlayClosed(boolean triggeredLocally);
}
