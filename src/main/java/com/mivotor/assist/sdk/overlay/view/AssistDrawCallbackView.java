/*
 * Implemented by an overlay's root view so that content changes reach a single listener.
 */
package com.mivotor.assist.sdk.overlay.view;

/**
 * A view that tells a listener when it has changed.
 */
public interface AssistDrawCallbackView {

    void setOnViewChangedListener(AssistOnViewChangedListener listener);

    /**
     * Tells the listener that the view has changed.
     */
    void update();
}
