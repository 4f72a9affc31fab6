/*
 * Lifecycle of an extra window. openWindow receives the parent topic, the config and the core.
 * closeWindow closes the window, and getWindow reflects whichever of the two ran last.
 */
package com.mivotor.assist.sdk.window;

import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;

/**
 * A further shared window supplied by another component (for example the call's video window).
 * The screen manager opens it under the screen-share window and closes it when the user leaves
 * the app.
 */
public interface SharedWindowController {
    void openWindow(AEDTopic parent, AssistConfig config, AssistCore core);
    void closeWindow();

    /**
     * @return the open window, or null while it is closed
     */
    SharedWindow getWindow();
}
