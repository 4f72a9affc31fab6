/*
 * Screen-share window that tells agents whether the app is in the foreground and tracks agents for
 * cobrowse callbacks. Leaving and returning set a paused flag and send a type-only message, 8001
 * or 8002. The flag and the send happen under the window's lock, so every participant join repeats
 * the message that matches the current state. When an agent joins this window's topic, the screen
 * is refreshed, and cobrowse-active fires if that agent is the only one. Cobrowse-inactive fires
 * when the last agent leaves. Both callbacks are posted to the main thread.
 */
package com.mivotor.assist.sdk.window.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.util.UnsignedShort;
import com.mivotor.assist.sdk.aed.impl.AssistAEDScreenManager;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistCobrowseListener;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.window.ScreenShareWindow;

import java.util.List;

public class ScreenShareWindowImpl extends SharedWindowImpl implements ScreenShareWindow {

    private static final String ROLE = "role";
    private static final String TAG = ScreenShareWindowImpl.class.getSimpleName();
    private static final String AGENT_ROLE = "agent";

    private static final byte[] ASSIST_LEFT_MESSAGE_TYPE = UnsignedShort.asBytes(8001);
    private static final byte[] ASSIST_RETURNED_MESSAGE_TYPE = UnsignedShort.asBytes(8002);

    /**
     * Read and written only under this window's lock.
     */
    private boolean isScreenSharePaused = false;
    private AssistCobrowseListener cobrowseListener;
    private final AssistAEDScreenManager screenManager;


    public ScreenShareWindowImpl(final AEDTopic parentTopic, final AssistCore assistCore,
                                 final AssistConfig config, AssistAEDScreenManager screenManager) {
        super(parentTopic, assistCore, config, true);
        // The listener may be null, so both fire methods check it before posting.
        this.cobrowseListener = config.getCobrowseListener();
        this.screenManager = screenManager;
    }

    public void sendAssistAppLeftMessage(){
        synchronized (this){
            isScreenSharePaused = true;
            // The message is only the two type bytes, with no payload.
            getTopic().sendMessage(ASSIST_LEFT_MESSAGE_TYPE);
        }
    }

    public void sendAssistAppReturnedMessage(){
        synchronized (this) {
            isScreenSharePaused = false;
            getTopic().sendMessage(ASSIST_RETURNED_MESSAGE_TYPE);
        }
    }

    public void onParticipantJoined(AEDParticipant participant, AEDTopic currentTopic) {
        // Example: a customer plus one joining agent gives one agent in the list, so started
        // fires, and a second agent makes two, so it does not fire again.
        if (currentTopic.getId() == getTopic().getId() && participantIsAgent(participant)) {
            Log.i(TAG, "Participant joined");
            screenManager.refresh();

            if (participantIsOnlyAgentInTopic(currentTopic)) {
                fireListenerCobrowsingStarted();
            }
        }
        // Sent on every join, whatever the topic or role: the message that matches the paused flag,
        // which the join leaves as it is.
        synchronized (this) {
            getTopic().sendMessage(isScreenSharePaused ? ASSIST_LEFT_MESSAGE_TYPE
                    : ASSIST_RETURNED_MESSAGE_TYPE);
        }
    }

    public void onParticipantLeft(AEDParticipant participant, AEDTopic currentTopic) {
        // Example: with two agents, one leaving leaves a count of one, so nothing fires, and only
        // the count reaching zero fires stopped.
        if (currentTopic.getId() == getTopic().getId() && participantIsAgent(participant)
                && noAgentsLeftInTopic(currentTopic)) {
            fireListenerCobrowsingStopped();
        }
    }

    private boolean participantIsAgent(AEDParticipant participant) {
        // The role is compared case-insensitively, and a missing role value makes equalsIgnoreCase
        // return false, so that participant is not an agent.
        return AGENT_ROLE.equalsIgnoreCase(participant.getMetadata().getValue(ROLE));
    }

    private boolean participantIsOnlyAgentInTopic(AEDTopic currentTopic) {
        return getAgentParticipantCount(currentTopic.getParticipants()) == 1;
    }

    private int getAgentParticipantCount(List<AEDParticipant> participants) {
        int agentCount = 0;
        for (AEDParticipant participant : participants) {
            if (participantIsAgent(participant)) {
                ++agentCount;
            }
        }
        return agentCount;
    }

    private void fireListenerCobrowsingStarted() {
        if (cobrowseListener != null) {
            // Posting to the main looper runs the callback on the UI thread whatever thread
            // reported the join.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post( new Runnable(){
                public void run(){
                    cobrowseListener.onCobrowseActive();
                }
            });
        }
    }

    private boolean noAgentsLeftInTopic(AEDTopic currentTopic) {
        return getAgentParticipantCount(currentTopic.getParticipants()) == 0;
    }

    private void fireListenerCobrowsingStopped() {
        if (cobrowseListener != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post( new Runnable(){
                public void run(){
                    cobrowseListener.onCobrowseInactive();
                }
            });
        }
    }
    @Override
    public boolean isScreenSharePaused() {
        // The lock makes the reader see the flag as set by the latest leave or return call.
        synchronized (this) {
            return isScreenSharePaused;
        }
    }

}
