package com.mivotor.assist.aed.transport;

/**
 * Listener attached to the transport to report messages received over the socket.
 */
public interface AEDTransportListener {
    /**
     * Callback indicating that the socket has been closed.
     */
    void onClose();

    /**
     * Callback indicating a message has been received from the server.
     *
     * @param message Message received by the transport in an array of bytes.
     */
    void onMessage(final byte[] message);

    /**
     * Callback indicating that the socket has been opened.
     */
    void onOpen();

    /**
     * Callback indicating that the transport has been terminated unexpectedly.
     */
    void onTerminate();

    /**
     * Issue a reconnect event.
     */
    void reconnect();
}
