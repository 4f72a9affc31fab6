package com.mivotor.assist.sdk.mouse;

/**
 * Listener for the agent's mouse events on a shared window.
 */
public interface OnMouseEventListener {
    /**
     * Called for each mouse event of the agent.
     * @param event the mouse event
     * @return true if the event was consumed, so no later listener gets it
     */
    boolean onMouseEvent(MouseEvent event);
}
