/*
 * Pairs MESSAGE_ID with a LeaveTopicMessageHandler so that AbstractAEDMessage.invoke can claim
 * matching frames from AEDMessageInterpreter and hand their topic id, source id and payload to
 * that handler.
 */
package com.mivotor.assist.aed.message.impl;

import com.mivotor.assist.aed.handler.MessageHandler;
import com.mivotor.assist.aed.handler.impl.LeaveTopicMessageHandler;
import com.mivotor.assist.aed.internal.AEDRootTopic;
import com.mivotor.assist.aed.message.AbstractAEDMessage;

/**
 * AED LeaveTopicMessage.
 */
public class LeaveTopicMessage extends AbstractAEDMessage {

    public static final int MESSAGE_ID = 0x27D8;

    private final MessageHandler handler;

    /**
     * Protected, yet AEDMessageInterpreter can build it because it shares this package; the
     * handler gets the same root topic.
     */
    protected LeaveTopicMessage(final AEDRootTopic aed) {
        super(aed);
        handler = new LeaveTopicMessageHandler(aed);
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
