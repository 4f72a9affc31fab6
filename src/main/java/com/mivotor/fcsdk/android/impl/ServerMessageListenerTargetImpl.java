/*
 * Base for SDK parts that talk to the server. Each target joins its ServerMessageManager when
 * constructed, registers a handler for each message type it wants, and gets those messages from
 * the manager's dispatch. Sending goes back through the same manager.
 */
package com.mivotor.fcsdk.android.impl;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A part of the SDK that talks to the server: it receives the message types it has handlers for,
 * sends through the same server connection, and has listeners of type L.
 */
public abstract class ServerMessageListenerTargetImpl<L> {

    private final ServerMessageManager mServerMessageManager;
    /**
     * A concurrent map lets handlers be added while messages are dispatched on another thread.
     */
    private final Map<String, ServerMessageHandler> mHandlers = new ConcurrentHashMap<String, ServerMessageHandler>();

    protected ServerMessageListenerTargetImpl(ServerMessageManager serverMessageManager) {
        mServerMessageManager = serverMessageManager;
        serverMessageManager.addTarget(this);
    }

    public abstract void addListener(L listener);

    public abstract void removeListener(L listener);

    /**
     * Handles messages of a type with a handler, in place of any handler given before.
     */
    protected void addHandler(String type, ServerMessageHandler handler) {
        // A second handler for the same type replaces the first.
        mHandlers.put(type, handler);
    }

    /**
     * @return whether a handler took the message
     */
    boolean handleServerMessage(String type, JSONObject message) {
        // The manager passes "" when a message has no type, so that finds a handler only if one
        // was added under "".
        ServerMessageHandler handler = mHandlers.get(type);
        if (handler == null) {
            return false;
        }
        handler.handleMessage(message);
        return true;
    }

    /**
     * @return false when the message could not be sent
     */
    protected boolean sendServerMessage(JSONObject message) {
        return mServerMessageManager.sendServerMessage(message);
    }
}
