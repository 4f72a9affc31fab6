/*
 * A single setting the app can read and change: whether annotations are wiped when the screen
 * under them changes.
 */
package com.mivotor.assist.sdk.core;

/**
 * The annotation state of a shared window, handed to the app's annotation listener.
 */
public interface AnnotationContext {
    /**
     * Whether the drawings are cleared when the screen under them changes (true by default).
     */
    boolean isClearAnnotationOnScreenChangeEnabled();

    void setClearAnnotationOnScreenChangeEnabled(boolean enabled);
}
