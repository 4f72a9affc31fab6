/*
 * One callback, fired with no detail about the closed window.
 */
package com.mivotor.assist.sdk.window.listener;

/**
 * Told when the agent closes a shared window.
 */
public interface OnSharedWindowClosedListener {
    void onSharedWindowClosed();
}
