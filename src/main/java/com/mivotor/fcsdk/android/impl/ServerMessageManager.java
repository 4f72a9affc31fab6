/*
 * Sits between one transport and its session listener. It offers each incoming message to every
 * registered target by type, warns when none took it, and then passes the message and every
 * transport event on to the session listener, so that listener sees all traffic. Outgoing messages
 * pass straight through to the transport.
 */
package com.mivotor.fcsdk.android.impl;

import android.util.Log;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Carries server messages over a {@link ServerMessageTransport}: each incoming message goes to
 * the target with a handler for its type, and then, with the transport's other events, to the
 * session listener.
 */
public class ServerMessageManager implements ServerMessageTransportListener {
    private static final String TAG = "ServerMessageManager";

    private final ServerMessageTransport mTransport;
    private final ServerMessageTransportListener mSessionListener;
    /**
     * Copy-on-write, so a target added while a message is being dispatched does not upset the
     * running loop.
     */
    private final List<ServerMessageListenerTargetImpl<?>> mTargets =
            new CopyOnWriteArrayList<ServerMessageListenerTargetImpl<?>>();

    public ServerMessageManager(ServerMessageTransport transport, ServerMessageTransportListener sessionListener) {
        mTransport = transport;
        mSessionListener = sessionListener;
        // From here on, every transport event reaches the session listener only through this
        // manager.
        transport.setListener(this);
    }

    void addTarget(ServerMessageListenerTargetImpl<?> target) {
        mTargets.add(target);
    }

    public boolean sendServerMessage(JSONObject message) {
        return mTransport.sendServerMessage(message);
    }

    @Override
    public void onServerMessage(JSONObject message) {
        // optString gives "" for a missing type, so an untyped message is still dispatched and
        // logged instead of throwing.
        String type = message.optString(ServerMessageBuilder.MESSAGE_FIELD_TYPE);
        boolean handled = false;
        for (ServerMessageListenerTargetImpl<?> target : mTargets) {
            // The non-short-circuit |= offers the message to every target, so a type handled by
            // two targets reaches both.
            handled |= target.handleServerMessage(type, message);
        }
        if (!handled) {
            Log.w(TAG, "No handler for a " + type + " message");
        }
        // The session listener gets every message, whether or not a target handled it.
        mSessionListener.onServerMessage(message);
    }

    @Override
    public void onTransportOpened() {
        mSessionListener.onTransportOpened();
    }

    @Override
    public void onTransportReestablished() {
        mSessionListener.onTransportReestablished();
    }

    @Override
    public void onTransportFailed() {
        mSessionListener.onTransportFailed();
    }

    @Override
    public void onTransportRetry(int attempt, int delayMillis) {
        mSessionListener.onTransportRetry(attempt, delayMillis);
    }
}
