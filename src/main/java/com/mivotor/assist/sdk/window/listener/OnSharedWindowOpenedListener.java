package com.mivotor.assist.sdk.window.listener;

import com.mivotor.assist.aed.AEDTopicListener;
import com.mivotor.assist.sdk.window.SharedWindow;

/**
 * Callback for each newly opened shared window session; as an AEDTopicListener it can be
 * registered wherever such listeners are accepted.
 */
public interface OnSharedWindowOpenedListener extends AEDTopicListener {
    /**
     * Called when a new shared window session has been opened.
     *
     * @param sw
     * The current SharedWindow
     */
    void onOpened(final SharedWindow sw);
}
