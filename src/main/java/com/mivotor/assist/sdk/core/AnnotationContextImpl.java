/*
 * Holds the clear-on-screen-change flag and registers itself with the overlay when it is
 * constructed, so the overlay and the app share one instance and see the same value.
 */
package com.mivotor.assist.sdk.core;

import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;

/**
 * The annotation settings of the annotation overlay, handed to the app. Made for an overlay, it
 * sets itself as that overlay's context, so what the app sets here takes effect there.
 */
public class AnnotationContextImpl implements AnnotationContext {

    /**
     * Whether the drawings are cleared when the screen under them changes. On by default.
     */
    private volatile boolean clearAnnotationOnScreenChangeEnabled = true;

    public AnnotationContextImpl(AssistAnnotationOverlay overlay) {
        overlay.setAnnotationContext(this);
    }

    @Override
    public boolean isClearAnnotationOnScreenChangeEnabled() {
        return clearAnnotationOnScreenChangeEnabled;
    }

    @Override
    public void setClearAnnotationOnScreenChangeEnabled(boolean enabled) {
        // The field is volatile, so a write here is visible to the thread that next reads it,
        // without any locking.
        this.clearAnnotationOnScreenChangeEnabled = enabled;
    }
}
