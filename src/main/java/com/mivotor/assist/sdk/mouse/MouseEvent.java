package com.mivotor.assist.sdk.mouse;

/**
 * Interfaces for a mouse event
 */
public interface MouseEvent {
    /**
     * Gets the type of this mouse event
     * @return mouse event type
     */
    public MouseEventType getType();
    /**
     * Gets the x coordinate of this mouse event
     * @return x coordinate
     */
    public int getX();
    /**
     * Gets the y coordinate of this mouse event
     * @return y coordinate
     */
    public int getY();
}
