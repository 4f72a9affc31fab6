/*
 * Callback for one message type, given topic id, source id and payload.
 */
package com.mivotor.assist.aed.handler;

/**
 * Handles one type of AED message, given the header fields and the payload after them.
 */
public interface MessageHandler {
   void onMessageReceived (int topicId, int sourceId, byte[] payload);
}
