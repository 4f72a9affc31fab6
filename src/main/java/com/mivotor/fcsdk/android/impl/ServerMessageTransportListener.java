package com.mivotor.fcsdk.android.impl;

import org.json.JSONObject;

/**
 * Receives the events of a {@link ServerMessageTransport}.
 */
public interface ServerMessageTransportListener {

    /** The WebSocket opened for the first time. */
    void onTransportOpened();

    /** The WebSocket opened again after it was lost, and a message has arrived on it. */
    void onTransportReestablished();

    /** The WebSocket could not be opened or reopened, and the transport has given up. */
    void onTransportFailed();

    /**
     * The WebSocket will be reopened after a delay.
     *
     * @param attempt     the number of the attempt, from 0
     * @param delayMillis the delay before it
     */
    void onTransportRetry(int attempt, int delayMillis);

    /** A server message (multipart messages already joined) has arrived. */
    void onServerMessage(JSONObject message);
}
