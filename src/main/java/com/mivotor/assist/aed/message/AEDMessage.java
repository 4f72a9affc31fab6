package com.mivotor.assist.aed.message;

/**
 * One AED message type the interpreter can dispatch.
 */
public interface AEDMessage {

    /**
     * Hands the message to its handler if it is of this type.
     *
     * @return true if this type handled it, so the interpreter stops looking
     */
    boolean invoke(final int messageType, final int topicId, final int sourceId, final byte[] payload);
}
