/*
 * Opens a shared window for the agent-video overlay and keeps a reference to it, so the window can
 * be queried and closed later. openWindow builds a movable, displayable window under the given
 * parent topic. Only when that window reports it has opened does the code link it with the overlay
 * and send the overlay's image. closeWindow closes the window and clears the reference.
 */
package com.mivotor.assist.sdk.call.window;

import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.aed.impl.AssistAEDListenerWrapper;
import com.mivotor.assist.sdk.call.overlay.AssistAgentVideoOverlay;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.SharedWindow;
import com.mivotor.assist.sdk.window.SharedWindowController;
import com.mivotor.assist.sdk.window.impl.SharedWindowBuilder;

/**
 * Shares the agent video overlay with the agent as a movable window under the screen-share
 * window, so that the agent sees where it covers the app.
 */
public class CallVideoWindowController implements SharedWindowController {

    private final AssistAgentVideoOverlay videoOverlay;
    /**
     * Null before openWindow and again after closeWindow.
     */
    private SharedWindow window;

    public CallVideoWindowController(AssistAgentVideoOverlay videoOverlay) {
        this.videoOverlay = videoOverlay;
    }

    @Override
    public void openWindow(AEDTopic parent, AssistConfig config, AssistCore core) {
        window = new SharedWindowBuilder().setMoveable(true).setDisplayable(true).create(parent, core, config);
        // The overlay is linked only inside the opened callback, not straight after open returns.
        window.open(new AssistAEDListenerWrapper() {
            @Override
            public void onOpened(SharedWindow sharedWindow) {
                ((DisplayableSharedWindow) sharedWindow).linkWithOverlayAndSendImage(videoOverlay, true);
            }
        });
    }

    @Override
    public void closeWindow() {
        // The null check makes an early or repeated call do nothing.
        if (window != null) {
            window.close();
            // Cleared so that getWindow returns null afterwards.
            window = null;
        }
    }

    @Override
    public SharedWindow getWindow() {
        return window;
    }
}
