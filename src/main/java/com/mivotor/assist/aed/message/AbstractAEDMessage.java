package com.mivotor.assist.aed.message;

import com.mivotor.assist.aed.handler.MessageHandler;
import com.mivotor.assist.aed.internal.AEDRootTopic;

/**
 * Abstract type for all AED messages, this provides by default the ability to get the message handler and compare the
 * expected message type and so invoke.
 */
public abstract class AbstractAEDMessage implements AEDMessage {

    private AEDRootTopic aed;

    /**
     * Do not instantiate this class directly.
     *
     * @param aed the AED root topic
     */
    protected AbstractAEDMessage(final AEDRootTopic aed) {
        this.aed = aed;
    }

    /**
     * Get the AED class passed to the constructor.
     *
     * @return AEDRootTopic instance
     */
    protected AEDRootTopic getAED() {
        return aed;
    }

    /**
     * Get the integer message ID that this type will handle.
     * @return integer message ID that this type will handle.
     */
    protected abstract int getMessageId();

    /**
     * Get the correct MessageHandler to handle the message for this AED message instance.
     * @return correct MessageHandler to handle the message
     */
    protected abstract MessageHandler getMessageHandler();

    @Override
    public boolean invoke(final int messageType, final int topicId, final int sourceId, final byte[] payload) {
        // A match stops the interpreter's search, so each message type's ID must differ from every
        // other supported message's ID. A false return lets the next candidate try.
        if (messageType == getMessageId()) {
            getMessageHandler().onMessageReceived(topicId, sourceId, payload);
            return true;
        } else {
            return false;
        }
    }
}
