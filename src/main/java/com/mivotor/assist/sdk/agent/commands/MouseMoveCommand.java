/*
 * Supplies MOUSE_MOVE as the event type to MouseCommand, which receives the listeners passed to
 * the constructor; nothing else is overridden here.
 */
package com.mivotor.assist.sdk.agent.commands;

import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;

/**
 * Hands the agent's mouse-move messages to the mouse listeners as MOUSE_MOVE events.
 */
public final class MouseMoveCommand extends MouseCommand {

    /**
     * Varargs: any number of listeners may be passed, including none.
     */
    public MouseMoveCommand(OnMouseEventListener... eventListeners) {
        super(eventListeners);
    }

    @Override
    MouseEventType getEventType() {
        return MouseEventType.MOUSE_MOVE;
    }
}
