package com.mivotor.assist.aed.internal;

import com.mivotor.assist.aed.AEDMetadata;
import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.OnAEDTopicOpenedListener;

/**
 * The AEDRootTopic is the root topic for the AED connection and maintains
 * state about the overall connection as well as other topics and participants
 * within that connection.
 */
public interface AEDRootTopic {

    /**
     * Add the passed AEDParticipant to the AED connection.
     *
     * @param participant The AEDParticipant to add.
     */
    void addParticipant(final AEDParticipant participant);

    /**
     * Add the passed AEDTopic to the AED connection.
     *
     * @param topic The AEDTopic to add.
     */
    void addTopic(final AEDTopicInternal topic);

    /**
     * Connect to the passed AED address.
     *
     * @param secure Are we using a secure connection.
     * @param host The host to connect to.
     * @param port The port to connect to.
     * @param topicId The topic to connect to.
     * @param participantMetadata The metadata to pass during connection.
     * @param listener The connection listener.
     * @param sessionToken The session token.
     * @param reconnecting True when existing topics take over the new connection, false to open a new root topic.
     */
    void connect(final boolean secure,
                 final String host,
                 final int port,
                 final String topicId,
                 final AEDMetadata participantMetadata,
                 final OnAEDTopicOpenedListener listener,
                 final String sessionToken,
                 final boolean reconnecting);

    /**
     * Create a new AEDTopic instance.
     *
     * @param topicId The ID of the topic to be created.
     * @param creator The AEDParticipant creating this AEDTopic.
     * @param parent The AEDTopic we are creating a sub topic from.
     * @param metadata The metadata of the topic.
     * @return AEDTopic the newly created topic.
     */
    AEDTopicInternal createTopic(final int topicId, final AEDParticipant creator, final AEDTopic parent, final AEDMetadata metadata);

    /**
     * Disconnects from the ESG.
     */
    void disconnect();

    /**
     * Get the prior participant ID.
     *
     * @return int
     */
    int getOldParticipantId();

    /**
     * Get the AEDParticipant with the matching participantId.
     *
     * @param participantId The participantId to retrieve
     * @return The AEDParticipant with the matching participantId.
     */
    AEDParticipant getParticipant(final Integer participantId);

    /**
     * Get the current participant ID.
     *
     * @return int
     */
    int getParticipantId();

    /**
     * Get the internal AEDtopic with the matching topicId.
     *
     * @param topicId The topicId to retrieve
     * @return The AEDTopicInternal with the matching topicId.
     */
    AEDTopicInternal getTopic(final Integer topicId);

    /**
     * Remove the AEDParticipant with the matching participantId from the AED connection.
     *
     * @param participantId The participantId to remove.
     */
    void removeParticipant(final Integer participantId);

    /**
     * Remove the AEDTopic with the matching topicId from the AED connection.
     *
     * @param topicId The topicID to remove.
     */
    void removeTopic(final Integer topicId);

    /**
     * Set the participant ID.
     *
     * @param participantId The participantID to set.
     */
    void setParticipantId(final int participantId);
}
