/*
 * Supplies MOUSE_DOWN as the event type to MouseCommand, which receives the listeners passed to
 * the constructor; nothing else is overridden here.
 */
package com.mivotor.assist.sdk.agent.commands;

import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;

/**
 * Hands the agent's mouse-down messages to the mouse listeners as MOUSE_DOWN events.
 */
public final class MouseDownCommand extends MouseCommand {

    /**
     * Varargs: any number of listeners may be passed, including none.
     */
    public MouseDownCommand(OnMouseEventListener... eventListeners) {
        super(eventListeners);
    }

    @Override
    MouseEventType getEventType() {
        return MouseEventType.MOUSE_DOWN;
    }
}
