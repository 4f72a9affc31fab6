/*
 * Binds frames whose first two bytes, read as an unsigned short, equal MESSAGE_ID to a single
 * CloseTopicMessageHandler, which AbstractAEDMessage.invoke calls with the frame's topic id,
 * source id and payload.
 */
package com.mivotor.assist.aed.message.impl;

import com.mivotor.assist.aed.handler.MessageHandler;
import com.mivotor.assist.aed.handler.impl.CloseTopicMessageHandler;
import com.mivotor.assist.aed.internal.AEDRootTopic;
import com.mivotor.assist.aed.message.AbstractAEDMessage;

/**
 * AED CloseTopicMessage.
 */
public class CloseTopicMessage extends AbstractAEDMessage {

    public static final int MESSAGE_ID = 0x28A0;

    private final MessageHandler handler;

    /**
     * The handler is built once per message object and reused for every matching frame this
     * interpreter receives.
     */
    protected CloseTopicMessage(final AEDRootTopic aed) {
        super(aed);
        handler = new CloseTopicMessageHandler(aed);
    }

    @Override
    protected int getMessageId() {
        return MESSAGE_ID;
    }

    @Override
    protected MessageHandler getMessageHandler() {
        return handler;
    }
}
