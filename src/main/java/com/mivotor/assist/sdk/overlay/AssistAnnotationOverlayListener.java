/*
 * Single callback fired once the overlay's annotations are wiped.
 */
package com.mivotor.assist.sdk.overlay;

/**
 * Told when the annotation overlay has cleared its drawings.
 */
public interface AssistAnnotationOverlayListener {

    void onAnnotationsCleared();
}
