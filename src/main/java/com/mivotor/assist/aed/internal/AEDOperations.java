package com.mivotor.assist.aed.internal;

import com.mivotor.assist.aed.AEDMetadata;

/**
 * Internal interface allowing the AED Components the ability to request operations from the AED SDK without
 * exposing a public API.
 */
public interface AEDOperations {

    /**
     * Request the AED SDK to close the passed topic.
     *
     * @param topicId TopicId to close
     * @param metadata Metadata for the request.
     */
    void closeTopic(final int topicId, final AEDMetadata metadata);

    /**
     * Request the AED SDK to join the passed topic.
     *
     * @param topicId Topic id to join
     * @param metadata Metadata for the request.
     */
    void joinTopic(final int topicId, final AEDMetadata metadata);

    /**
     * Request the AED SDK to leave the passed topic.
     *
     * @param topicId Topic id to leave
     * @param metadata Metadata for the request.
     */
    void leaveTopic(final int topicId, final AEDMetadata metadata);

    /**
     * Request the AED SDK to create a sub topic of the passed topic.
     *
     * @param topicId Topic id to create sub topic from
     * @param metadata Metadata for the new sub topic.
     */
    void openSubtopic(final int topicId, final AEDMetadata metadata);

    /**
     * Request the AED SDK to send the passed message to the passed topic.
     *
     * @param topicId Topic id to send message to
     * @param msg Message to send
     */
    void sendMessage(final int topicId, final byte[] msg);
}
