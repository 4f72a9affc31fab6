/*
 * Declares only listener registration; this interface has no method to resize the window.
 */
package com.mivotor.assist.sdk.window;

import com.mivotor.assist.sdk.window.listener.OnSharedWindowSizeChangedListener;

/**
 * Shared window the agent can resize; each resize reaches the size-changed listeners.
 */
public interface ResizeableSharedWindow extends SharedWindow {
    void addOnSizeChangedListener(OnSharedWindowSizeChangedListener listener);
}
