/*
 * Checked exception that carries only a message, thrown by getFromDimensions when no exact match
 * exists.
 */
package com.mivotor.fcsdk.android.phone;

/**
 * Thrown when a width and height match no {@link PhoneVideoCaptureResolution}.
 */
public class ResolutionNotFoundException extends Exception {

    public ResolutionNotFoundException(String message) {
        super(message);
    }
}
