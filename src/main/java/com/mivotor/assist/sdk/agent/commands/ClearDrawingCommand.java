/*
 * Turns an agent's clear message into the removal of one topic's drawings from the annotation
 * overlay; the message bytes and the sender play no part.
 */
package com.mivotor.assist.sdk.agent.commands;

import android.os.Handler;
import android.os.Looper;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;

/**
 * Clears the drawings of the annotation topic the clear message arrived on. Drawings are kept per
 * topic id (see DrawCommand), and the clear is posted to the main thread, after the draws
 * DrawCommand has posted from earlier messages.
 */
public final class ClearDrawingCommand implements Command {

    private final AssistAnnotationOverlay annotationOverlay;

    public ClearDrawingCommand(AssistAnnotationOverlay annotationOverlay) {
        this.annotationOverlay = annotationOverlay;
    }

    /**
     * Only the topic decides what is cleared, so the same command object can serve every
     * annotation topic.
     */
    @Override
    public void execute(byte[] command, AEDParticipant source, final AEDTopic topic) {
        // Only this topic's drawings go. clearAllAnnotations would also tell the overlay's
        // listener, which sends a clear back to every annotation topic.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Keyed by the topic's id, so drawings that arrived on other topics stay on
                // screen.
                annotationOverlay.clearAnnotationForTopic(topic.getId());
            }
        });
    }
}
