/*
 * Callback contract for being told that the socket transport has disconnected.
 */
package com.mivotor.assist.sdk.transport;

/**
 * Observes socket transport states
 */
public interface WebSocketObserver {
    
    void onTransportDisconnected();

}
