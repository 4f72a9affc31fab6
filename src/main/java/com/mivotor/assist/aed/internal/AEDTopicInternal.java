package com.mivotor.assist.aed.internal;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicListener;

/**
 * Internal/Private methods for AEDTopic.
 */
public interface AEDTopicInternal extends AEDTopic  {

    /**
     * Add passed AEDParticipant to the list of participants of this AEDTopic.
     *
     * @param participant AEDParticipant to add
     */
    void addParticipant(final AEDParticipant participant);

    /**
     * Add a subtopic to this topic.
     *
     * @param topic topic to add
     */
    void addSubtopic(final AEDTopic topic);

    /**
     * Calls the oldest pending open callback waiting for a sub topic with this sub topic's metadata.
     *
     * @param topic the sub topic
     */
    void callbackForSubtopic(final AEDTopic topic);

    /**
     * Get the AEDTopicListener for this AEDTopic.
     *
     * @return AEDTopicListener registered for this topic
     */
    AEDTopicListener getListener();

    /**
     * Remove passed AEDParticipant from the list of participants of this AEDTopic.
     *
     * @param participant AEDParticipant to remove
     */
    void removeParticipant(final AEDParticipant participant);

    /**
     * Remove passed topic from the list of available sub topics of this topic.
     *
     * @param topic topic to remove
     */
    void removeSubtopic(final AEDTopic topic);

    /**
     * Set any private AED operations available to this Topic
     *
     * @param operations the AED operations
     */
    void setAEDOperations(final AEDOperations operations);

    /**
     * Notify this topic that it has joined or left the AED topic
     *
     * @param joined true if joined, false if left
     */
    void setJoined(final boolean joined);
}
