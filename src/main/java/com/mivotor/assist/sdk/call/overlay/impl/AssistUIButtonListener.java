/*
 * Handles the video overlay's controls; onSnapshot comes from a tap on the video itself, the
 * others from its three buttons.
 */
package com.mivotor.assist.sdk.call.overlay.impl;

/**
 * Told when the user presses a button of the agent video overlay.
 */
public interface AssistUIButtonListener {
    void onEndCallInitiated();

    void onMuteCallToggleInitiated();

    void onSnapshot();

    void onMuteVideoToggleInitiated();
}
