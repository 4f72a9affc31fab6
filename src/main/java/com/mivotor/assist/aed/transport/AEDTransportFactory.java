/*
 * Single-method factory that supplies the AEDTransport a topic uses.
 */
package com.mivotor.assist.aed.transport;

/**
 * Makes the transport a root topic connects over.
 */
public interface AEDTransportFactory {
    AEDTransport createTransport();
}
