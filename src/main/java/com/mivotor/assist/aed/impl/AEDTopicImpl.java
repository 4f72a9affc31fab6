/*
 * Represents one topic with its owner, parent, metadata, participants and subtopics, and sends its
 * operations through a replaceable AEDOperations. openSubtopic queues the caller's callback under
 * the requested metadata before sending the request. When a subtopic with equal metadata later
 * opens, callbackForSubtopic hands it to the oldest queued callback. The operations object is read
 * and swapped under this object's lock, so a reconnect on another thread can replace it while
 * calls continue.
 */
package com.mivotor.assist.aed.impl;

import com.mivotor.assist.aed.AEDMetadata;
import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicListener;
import com.mivotor.assist.aed.OnAEDTopicOpenedListener;
import com.mivotor.assist.aed.internal.AEDOperations;
import com.mivotor.assist.aed.internal.AEDTopicInternal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AEDTopicImpl implements AEDTopicInternal {

    private int id;
    private AEDParticipant owner;
    private AEDTopic parent;
    private AEDMetadata metadata;
    private List<AEDParticipant> participants = new ArrayList<AEDParticipant>();
    private List<AEDTopic> subtopics = new ArrayList<AEDTopic>();
    private AEDTopicListener listener;
    private AEDOperations operations;
    /**
     * Keyed by AEDMetadata equality, so requests with equal metadata share one first-in, first-out
     * list.
     */
    private Map<AEDMetadata, List<OnAEDTopicOpenedListener>> subtopicCallbacks =
            new HashMap<AEDMetadata, List<OnAEDTopicOpenedListener>>();
    private boolean isJoined;

    public AEDTopicImpl(int id, AEDParticipant owner, AEDTopic parent,
            AEDMetadata metadata, AEDOperations operations) {
        this.id = id;
        this.owner = owner;
        this.parent = parent;
        this.metadata = metadata;
        this.operations = operations;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public AEDTopic getParent() {
        return parent;
    }

    @Override
    public AEDMetadata getMetadata() {
        return metadata;
    }

    @Override
    public boolean isJoined() {
        return isJoined;
    }

    @Override
    public void setJoined(boolean joinedState) {
        this.isJoined = joinedState;
    }

    @Override
    public void openSubtopic(AEDMetadata metadata, OnAEDTopicOpenedListener callback) {
        // The map and its lists are shared with the transport thread's callbackForSubtopic.
        synchronized (subtopicCallbacks) {
            List<OnAEDTopicOpenedListener> callbacksForSubtopic = subtopicCallbacks.get(metadata);
            if (callbacksForSubtopic == null) {
                callbacksForSubtopic = new ArrayList<OnAEDTopicOpenedListener>();
                subtopicCallbacks.put(metadata, callbacksForSubtopic);
            }
            callbacksForSubtopic.add(callback);
        }
        getAEDOperations().openSubtopic(id, metadata);
    }

    @Override
    public void close(AEDMetadata metadata) {
        getAEDOperations().closeTopic(id, metadata);
    }

    @Override
    public void join(AEDMetadata metadata) {
        // The joined flag is set before the request is sent, without waiting for the server.
        setJoined(true);
        getAEDOperations().joinTopic(id, metadata);
    }

    @Override
    public void leave(AEDMetadata metadata) {
        setJoined(false);
        // For topic 0, the operations close the transport instead of sending a leave.
        getAEDOperations().leaveTopic(id, metadata);
    }

    @Override
    public void sendMessage(byte[] payload) {
        getAEDOperations().sendMessage(id, payload);
    }

    @Override
    public List<AEDParticipant> getParticipants() {
        // Returns the live list, not a copy.
        return participants;
    }

    @Override
    public List<AEDTopic> getSubTopics() {
        return subtopics;
    }

    @Override
    public synchronized void setListener(AEDTopicListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized AEDTopicListener getListener() {
        return listener;
    }

    @Override
    public void callbackForSubtopic(AEDTopic subtopic) {
        OnAEDTopicOpenedListener callback = null;
        synchronized (subtopicCallbacks) {
            // For example, two openSubtopic calls with equal metadata M queue callbacks A and then
            // B; the first subtopic opened with metadata M goes to A and the second to B, and a
            // subtopic with no queued callback is ignored.
            List<OnAEDTopicOpenedListener> callbacks = subtopicCallbacks.get(subtopic.getMetadata());
            if (callbacks != null && !callbacks.isEmpty()) {
                callback = callbacks.get(0);
                callbacks.remove(0);
            }
        }
        // The callback runs after the lock is released, so the lock is not held while caller code
        // runs.
        if (callback != null) {
            callback.onTopicOpened(subtopic);
        }
    }

    @Override
    public void addParticipant(AEDParticipant participant) {
        participants.add(participant);
    }

    @Override
    public void removeParticipant(AEDParticipant participant) {
        // Removal uses the participant's equals, which for AEDParticipantImpl matches by id.
        participants.remove(participant);
    }

    @Override
    public void addSubtopic(AEDTopic subtopic) {
        subtopics.add(subtopic);
    }

    @Override
    public void removeSubtopic(AEDTopic subtopic) {
        subtopics.remove(subtopic);
    }

    @Override
    public synchronized void setAEDOperations(AEDOperations operations) {
        // Called when a reconnect opens, replacing the transport and participant id that later
        // calls use.
        this.operations = operations;
    }

    private synchronized AEDOperations getAEDOperations() {
        return operations;
    }
}
