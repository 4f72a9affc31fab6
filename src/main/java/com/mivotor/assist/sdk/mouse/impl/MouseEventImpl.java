/*
 * Immutable value holding one agent mouse event: its type and the point where it happened.
 */
package com.mivotor.assist.sdk.mouse.impl;

import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.MouseEventType;

/**
 * A mouse event of the agent at a point of the shared window.
 */
public class MouseEventImpl implements MouseEvent {

    /**
     * Coordinates are stored as given, with no conversion or bounds check, so they stay in
     * whatever space the creator used.
     */
    private final int x;
    private final int y;
    private final MouseEventType type;

    public MouseEventImpl(int x, int y, MouseEventType type) {
        this.x = x;
        this.y = y;
        this.type = type;
    }

    @Override
    public MouseEventType getType() {
        return type;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }
}
