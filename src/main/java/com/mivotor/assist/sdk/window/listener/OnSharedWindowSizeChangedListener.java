/*
 * Receives the window's new width and height as integers.
 */
package com.mivotor.assist.sdk.window.listener;

/**
 * Told when the agent resizes a shared window.
 */
public interface OnSharedWindowSizeChangedListener {
    void onSharedWindowSizeChanged(int width, int height);
}
