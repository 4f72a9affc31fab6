/*
 * Coordinates are ints. Moved listeners can be added, but the interface declares no way to remove
 * them.
 */
package com.mivotor.assist.sdk.window;

import com.mivotor.assist.sdk.window.listener.OnSharedWindowMovedListener;

/**
 * Shared window with a position: move tells the agent the new position, and the agent's moves
 * reach the moved listeners.
 */
public interface MoveableSharedWindow extends SharedWindow {
    void move(int x, int y);
    void addOnMovedListener(OnSharedWindowMovedListener listener);
}
