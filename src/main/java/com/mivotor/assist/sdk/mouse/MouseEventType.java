/*
 * Three mouse actions; each MouseEventImpl carries one of them.
 */
package com.mivotor.assist.sdk.mouse;

/**
 * The kinds of mouse event the agent sends: button down (3001), button up (3002) and move (3004).
 */
public enum MouseEventType {
    MOUSE_DOWN,
    MOUSE_UP,
    MOUSE_MOVE
}
