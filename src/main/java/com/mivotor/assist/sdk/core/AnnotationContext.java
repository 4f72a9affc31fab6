package com.mivotor.assist.sdk.core;

/**
 * The annotation state of a shared window, handed to the app's annotation listener.
 */
public interface AnnotationContext {
}
