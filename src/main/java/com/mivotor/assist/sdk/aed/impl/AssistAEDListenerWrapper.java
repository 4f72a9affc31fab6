/*
 * Empty callback for the window-opened listener, mixed into the participant-joined listener base,
 * so an anonymous subclass can override onOpened alone.
 */
package com.mivotor.assist.sdk.aed.impl;

import com.mivotor.assist.sdk.window.SharedWindow;
import com.mivotor.assist.sdk.window.listener.OnSharedWindowOpenedListener;

/**
 * Window-opened listener whose methods all do nothing, so callers override only the events they
 * need.
 */
public class AssistAEDListenerWrapper extends AssistAEDParticipantJoinedListener implements OnSharedWindowOpenedListener {

    /**
     * Does nothing, so a subclass that only needs other events can leave this as it is.
     */
    @Override
    public void onOpened(SharedWindow sw) {
    }
}
