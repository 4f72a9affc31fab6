/*
 * Receives the window's new position as x and y.
 */
package com.mivotor.assist.sdk.window.listener;

/**
 * Told when the agent moves a shared window.
 */
public interface OnSharedWindowMovedListener {
    void onSharedWindowMoved(int x, int y);
}
