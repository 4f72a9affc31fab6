package com.mivotor.assist.aed.transport;

/**
 * Transport mechanism with which the AED SDK will talk to the back-end.
 */
public interface AEDTransport {
    /**
     * Close the socket.
     */
    void close();

    /**
     * Open the socket.
     *
     * @param host URL to open socket at
     */
    void open(final String host);

    /**
     * Send a message up to the server.
     *
     * @param bytes Array of bytes to send to the server
     */
    void send(final byte[] bytes);

    /**
     * Set the listener for the transport.
     *
     * @param transportListener listener for the transport.
     */
    void setListener(final AEDTransportListener transportListener);
}
