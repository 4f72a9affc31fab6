/*
 * Checked exception that carries only a message, thrown by Phone.createCall.
 */
package com.mivotor.fcsdk.android.phone;

/**
 * Thrown when a call cannot be created.
 */
public class CallCreationException extends Exception {

    public CallCreationException(String message) {
        super(message);
    }
}
