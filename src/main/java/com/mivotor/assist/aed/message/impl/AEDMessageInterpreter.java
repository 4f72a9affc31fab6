package com.mivotor.assist.aed.message.impl;

import com.mivotor.assist.aed.internal.AEDRootTopic;
import com.mivotor.assist.aed.message.AEDMessage;
import com.mivotor.assist.aed.util.UnsignedShort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Interpreter class used to convert from a raw byte array received over the transport into an AED Message.
 */
public class AEDMessageInterpreter {

    List<AEDMessage> supportedMessages = new ArrayList<>();

    public AEDMessageInterpreter(final AEDRootTopic aed) {
        supportedMessages.add(new JoinTopicMessage(aed));
        supportedMessages.add(new LeaveTopicMessage(aed));
        supportedMessages.add(new OpenTopicMessage(aed));
        supportedMessages.add(new CloseTopicMessage(aed));
        supportedMessages.add(new SendMessageMessage(aed));
        supportedMessages.add(new TopicListMessage(aed));
        supportedMessages.add(new ParticipantListMessage(aed));
    }

    /**
     * Interpret provided message and invoke the correct handler.
     *
     * @param message message to interpret in raw bytes
     */
    public void interpretMessage(final byte[] message) {
        // The header is six bytes holding three unsigned 16-bit fields: message type, topic ID and
        // source ID. A message shorter than six bytes throws ArrayIndexOutOfBoundsException here.
        int messageType = UnsignedShort.asInteger(message[0], message[1]);
        int topicId = UnsignedShort.asInteger(message[2], message[3]);
        int sourceId = UnsignedShort.asInteger(message[4], message[5]);

        // The payload is a copy of everything after the header. A six-byte message gives an empty
        // payload.
        byte[] payload = Arrays.copyOfRange(message, 6, message.length);
        // The first matching message type wins. A type with no match is dropped without notice.
        for (final AEDMessage aedMessage : supportedMessages) {
            if (aedMessage.invoke(messageType, topicId, sourceId, payload)) {
                break;
            }
        }
    }
}
