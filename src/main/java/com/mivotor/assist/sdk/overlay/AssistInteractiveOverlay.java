package com.mivotor.assist.sdk.overlay;

import com.mivotor.assist.sdk.overlay.view.AssistOnViewChangedListener;

/**
 * Overlay whose content the user can work with, such as a web page; its changes are reported so
 * they can be sent on.
 */
public interface AssistInteractiveOverlay extends AssistOverlay {

    /**
     * Shows the data, for example loads a URL.
     */
    void displayData(String data);

    /**
     * Sets the listener told whenever the content changes.
     */
    void setOnViewChangedListener(AssistOnViewChangedListener listener);
}
