package com.mivotor.assist.sdk.overlay;

import com.mivotor.assist.sdk.core.AnnotationContextImpl;
import com.mivotor.assist.sdk.core.AnnotationDrawableView;

/**
 * Overlay that carries an annotation context, a listener for annotation events, and the view the
 * annotations are drawn in.
 */
public interface AssistAnnotationOverlay extends AssistOverlay {

    /**
     * Sets the {@link AnnotationContextImpl} for the annotation overlay.
     *
     * @param ctx the annotation context
     */
    void setAnnotationContext(AnnotationContextImpl ctx);

    /**
     * Gets the {@link AnnotationContextImpl}
     *
     * @return the current annotation context, or null if none has been set
     */
    AnnotationContextImpl getAnnotationContext();

    /**
     * Sets the {@link AssistAnnotationOverlayListener} for listening to annotation events.
     *
     * @param listener An object that implements the {@link AssistAnnotationOverlayListener}
     */
    void setAnnotationListener(AssistAnnotationOverlayListener listener);

    /**
     * Whether annotations should be cleared when the screen changes.
     *
     */
    boolean isClearAnnotationOnScreenChangeEnabled();

    /**
     * Returns the view that holds the drawings. This may be null until the overlay content has
     * been built.
     */
    AnnotationDrawableView getAnnotationView();

    /**
     * Clear the annotation for a given topic.
     *
     * @param topicID - The topic ID, corresponding to the topic that the annotation should
     *        be removed from.
     */
    void clearAnnotationForTopic(int topicID);

    /**
     * Clear all annotations currently on the screen
     *
     */
    void clearAllAnnotations();
}
