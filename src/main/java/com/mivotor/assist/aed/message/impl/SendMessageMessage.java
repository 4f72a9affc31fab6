/*
 * Maps MESSAGE_ID to a SendMessageMessageHandler; AbstractAEDMessage.invoke checks each incoming
 * frame's type against it and, on a match, passes topic id, source id and the bytes after the
 * six-byte header.
 */
package com.mivotor.assist.aed.message.impl;

import com.mivotor.assist.aed.handler.MessageHandler;
import com.mivotor.assist.aed.handler.impl.SendMessageMessageHandler;
import com.mivotor.assist.aed.internal.AEDRootTopic;
import com.mivotor.assist.aed.message.AbstractAEDMessage;

/**
 * AED SendMessageMessage.
 */
public class SendMessageMessage extends AbstractAEDMessage {

    public static final int MESSAGE_ID = 0x4E84;

    private final MessageHandler handler;

    /**
     * One handler per instance, reused for every matching frame; the root topic goes to both
     * superclass and handler.
     */
    protected SendMessageMessage(final AEDRootTopic aed) {
        super(aed);
        handler = new SendMessageMessageHandler(aed);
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
