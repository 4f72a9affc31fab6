/*
 * Connects MESSAGE_ID to an OpenTopicMessageHandler: when a frame's leading unsigned short equals
 * it, AbstractAEDMessage.invoke forwards topic id, source id and payload there and returns true,
 * stopping the interpreter's search.
 */
package com.mivotor.assist.aed.message.impl;

import com.mivotor.assist.aed.handler.MessageHandler;
import com.mivotor.assist.aed.handler.impl.OpenTopicMessageHandler;
import com.mivotor.assist.aed.internal.AEDRootTopic;
import com.mivotor.assist.aed.message.AbstractAEDMessage;

/**
 * AED OpenTopicMessage.
 */
public class OpenTopicMessage extends AbstractAEDMessage {

    public static final int MESSAGE_ID = 0x283C;

    private final MessageHandler handler;

    /**
     * The handler is created here once and kept final, so every open frame goes to this same
     * instance.
     */
    protected OpenTopicMessage(final AEDRootTopic aed) {
        super(aed);
        handler = new OpenTopicMessageHandler(aed);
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
