package com.mivotor.assist.sdk.aed.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.window.SharedWindow;
import com.mivotor.assist.sdk.window.listener.OnSharedWindowOpenedListener;

/**
 * Window-opened listener whose methods all do nothing, so callers override only the events they
 * need.
 */
public class AssistAEDListenerWrapper implements OnSharedWindowOpenedListener {

    @Override
    public void onOpened(SharedWindow sw) {
    }

    @Override
    public void onSubtopicOpened(AEDTopic subtopic) {
    }

    @Override
    public void onSubtopicClosed(AEDTopic subtopic) {
    }

    @Override
    public void onParticipantJoined(AEDParticipant participant, AEDTopic topic) {
    }

    @Override
    public void onParticipantLeft(AEDParticipant participant, AEDTopic topic) {
    }

    @Override
    public void onMessageReceived(byte[] payload, AEDParticipant source, AEDTopic topic) {
    }
}
