/*
 * Binds frames with TOPIC_LIST_MESSAGE_ID to a TopicListMessageHandler; AbstractAEDMessage.invoke
 * compares the frame type and passes topic id, source id and payload on a match, otherwise
 * reporting false.
 */
package com.mivotor.assist.aed.message.impl;

import com.mivotor.assist.aed.handler.MessageHandler;
import com.mivotor.assist.aed.handler.impl.TopicListMessageHandler;
import com.mivotor.assist.aed.internal.AEDRootTopic;
import com.mivotor.assist.aed.message.AbstractAEDMessage;

/**
 * AED TopicListMessage.
 */
public class TopicListMessage extends AbstractAEDMessage {

    /**
     * Private here, unlike the other message IDs, so outside code reaches it only through
     * getMessageId.
     */
    private static final int TOPIC_LIST_MESSAGE_ID = 0x2710;

    private final MessageHandler handler;

    protected TopicListMessage(final AEDRootTopic aed) {
        super(aed);
        handler = new TopicListMessageHandler(aed);
    }

    @Override
    protected int getMessageId() {
        return TOPIC_LIST_MESSAGE_ID;
    }

    @Override
    protected MessageHandler getMessageHandler() {
        return handler;
    }
}
