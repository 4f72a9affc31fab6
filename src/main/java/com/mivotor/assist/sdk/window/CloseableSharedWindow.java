/*
 * Listeners can only be added; the interface declares no way to remove one.
 */
package com.mivotor.assist.sdk.window;

import com.mivotor.assist.sdk.window.listener.OnSharedWindowClosedListener;

/**
 * Shared window the agent can close; each close reaches the closed listeners.
 */
public interface CloseableSharedWindow extends SharedWindow {
    void addOnClosedListener(OnSharedWindowClosedListener listener);
}
