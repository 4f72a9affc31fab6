/*
 * Shared window that adds a screen-share pause query and app-left and app-returned messages.
 */
package com.mivotor.assist.sdk.window;

public interface ScreenShareWindow extends SharedWindow {
    boolean isScreenSharePaused();
    void sendAssistAppLeftMessage();
    void sendAssistAppReturnedMessage();
}
