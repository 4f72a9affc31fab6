/*
 * Supplies MOUSE_UP as the event type to MouseCommand, which receives the listeners passed to the
 * constructor; nothing else is overridden here.
 */
package com.mivotor.assist.sdk.agent.commands;

import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;

/**
 * Hands the agent's mouse-up messages to the mouse listeners as MOUSE_UP events.
 */
public final class MouseUpCommand extends MouseCommand {

    /**
     * Varargs: any number of listeners may be passed, including none.
     */
    public MouseUpCommand(OnMouseEventListener... eventListeners) {
        super(eventListeners);
    }

    @Override
    MouseEventType getEventType() {
        return MouseEventType.MOUSE_UP;
    }
}
