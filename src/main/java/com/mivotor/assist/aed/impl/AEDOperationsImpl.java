/*
 * Turns topic operations into binary frames and hands them to a transport. Each frame is a 6-byte
 * header followed by an optional payload. The header holds the message type, the topic id and this
 * client's participant id, two bytes each from UnsignedShort. Open, close, join and leave carry
 * the metadata as JSON text, while sendMessage carries raw bytes.
 */
package com.mivotor.assist.aed.impl;

import com.mivotor.assist.aed.AEDMetadata;
import com.mivotor.assist.aed.internal.AEDOperations;
import com.mivotor.assist.aed.message.impl.CloseTopicMessage;
import com.mivotor.assist.aed.message.impl.JoinTopicMessage;
import com.mivotor.assist.aed.message.impl.LeaveTopicMessage;
import com.mivotor.assist.aed.message.impl.OpenTopicMessage;
import com.mivotor.assist.aed.message.impl.SendMessageMessage;
import com.mivotor.assist.aed.transport.AEDTransport;
import com.mivotor.assist.aed.util.UnsignedShort;

import org.json.simple.JSONObject;

public class AEDOperationsImpl implements AEDOperations {

    private AEDTransport transport;
    /**
     * Computed once in the constructor, so a changed participant id needs a new instance.
     */
    private byte[] participantIdBytes;

    public AEDOperationsImpl(AEDTransport transport, int participantId) {
        this.transport = transport;
        participantIdBytes = UnsignedShort.asBytes(participantId);
    }

    @Override
    public void openSubtopic(int topicId, AEDMetadata metadata) {
        sendWithJSON(topicId, metadata, OpenTopicMessage.MESSAGE_ID);
    }

    @Override
    public void closeTopic(int topicId, AEDMetadata metadata) {
        sendWithJSON(topicId, metadata, CloseTopicMessage.MESSAGE_ID);
    }

    @Override
    public void joinTopic(int topicId, AEDMetadata metadata) {
        sendWithJSON(topicId, metadata, JoinTopicMessage.MESSAGE_ID);
    }

    @Override
    public void leaveTopic(int topicId, AEDMetadata metadata) {
        // Leaving topic 0 closes the whole transport instead of sending a leave frame.
        if (topicId == 0) {
            transport.close();
        } else {
            sendWithJSON(topicId, metadata, LeaveTopicMessage.MESSAGE_ID);
        }
    }

    @Override
    public void sendMessage(int topicId, byte[] payload) {
        send(topicId, payload, SendMessageMessage.MESSAGE_ID);
    }

    private void send(int topicId, byte[] payload, int messageType) {
        int payloadLength = 0;
        if (payload != null) {
            payloadLength = payload.length;
        }

        // Six header bytes plus the payload: a 10-byte payload gives a 16-byte frame, and a null
        // payload gives a 6-byte frame with the header only.
        byte[] message = new byte[payloadLength + 6];
        byte[] messageTypeBytes = UnsignedShort.asBytes(messageType);
        message[0] = messageTypeBytes[0];
        message[1] = messageTypeBytes[1];
        byte[] topicIdBytes = UnsignedShort.asBytes(topicId);
        message[2] = topicIdBytes[0];
        message[3] = topicIdBytes[1];
        message[4] = participantIdBytes[0];
        message[5] = participantIdBytes[1];
        if (payload != null) {
            for (int i = 0; i < payload.length; i++) {
                message[i + 6] = payload[i];
            }
        }

        transport.send(message);
    }

    private void sendWithJSON(int topicId, AEDMetadata metadata, int messageType) {
        byte[] payload = null;
        if (metadata != null) {
            // getBytes with no argument uses the platform's default charset.
            payload = metadataToJSON(metadata).toString().getBytes();
        }
        send(topicId, payload, messageType);
    }

    @SuppressWarnings("unchecked")
    public JSONObject metadataToJSON(AEDMetadata metadata) {
        JSONObject json = new JSONObject();
        for (String key : metadata.getKeys()) {
            json.put(key, metadata.getValue(key));
        }
        return json;
    }
}
