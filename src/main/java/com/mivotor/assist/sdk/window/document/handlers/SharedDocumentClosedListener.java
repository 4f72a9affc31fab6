/*
 * Subclasses write only the close callback; the size and position callbacks of OverlayListener are
 * filled in here and do nothing.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import com.mivotor.assist.sdk.overlay.OverlayListener;

/**
 * Overlay listener that only cares about the overlay being closed; moves and size changes are
 * ignored.
 */
abstract class SharedDocumentClosedListener implements OverlayListener {

    @Override
    public void onOverlaySizeChanged(int width, int height) {
    }

    @Override
    public void onOverlayMoved(int x, int y) {
    }
}
