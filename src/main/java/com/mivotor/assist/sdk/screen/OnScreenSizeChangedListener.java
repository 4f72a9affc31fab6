/*
 * Receives the shared screen's new width and height together in one call.
 */
package com.mivotor.assist.sdk.screen;

/**
 * Told when the shared screen's size changes (e.g. on rotation).
 */
public interface OnScreenSizeChangedListener {
    void onScreenSizeChanged(int width, int height);
}
