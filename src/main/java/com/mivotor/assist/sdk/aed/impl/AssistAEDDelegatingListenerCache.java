/*
 * Fans each topic event out to every registered AEDTopicListener, so several listeners can watch a
 * topic that holds one. setTopic installs this cache as the topic's listener; addListener and
 * removeListener change who is called, in insertion order, on later events.
 */
package com.mivotor.assist.sdk.aed.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AssistAEDDelegatingListenerCache implements AEDTopicListener {

    private final List<AEDTopicListener> listeners;

    public AssistAEDDelegatingListenerCache() {
        // Add and remove are safe across threads, and each event goes to the listeners held when
        // it began, even if one is added or removed meanwhile.
        listeners = new CopyOnWriteArrayList<AEDTopicListener>();
    }
    /**
     * Duplicates are kept: a listener added twice is called twice for each event.
     */
    public void addListener(final AEDTopicListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Removes only the first equal entry, so a listener added twice must be removed twice;
     * removing an absent one does nothing.
     */
    public void removeListener(final AEDTopicListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void onMessageReceived(final byte[] message, final AEDParticipant sender, final AEDTopic topic) {
        // If a listener throws, the exception propagates and later listeners miss this event; with
        // none registered, nothing happens.
        for (AEDTopicListener listener : listeners) {
            listener.onMessageReceived(message, sender, topic);
        }
    }

    @Override
    public void onParticipantJoined(final AEDParticipant aedParticipant, final AEDTopic topic) {
        for (AEDTopicListener listener : listeners) {
            listener.onParticipantJoined(aedParticipant, topic);
        }
    }

    @Override
    public void onParticipantLeft(final AEDParticipant aedParticipant, final AEDTopic topic) {
        for (AEDTopicListener listener : listeners) {
            listener.onParticipantLeft(aedParticipant, topic);
        }
    }

    @Override
    public void onSubtopicClosed(final AEDTopic topic) {
        for (AEDTopicListener listener : listeners) {
            listener.onSubtopicClosed(topic);
        }
    }

    @Override
    public void onSubtopicOpened(final AEDTopic topic) {
        for (AEDTopicListener listener : listeners) {
            listener.onSubtopicOpened(topic);
        }
    }

    /**
     * Replaces any listener the topic already held with this cache; the same cache can serve
     * several topics, each event carrying its own topic.
     */
    public void setTopic(AEDTopic aedTopic) {
        aedTopic.setListener(this);
    }
}
