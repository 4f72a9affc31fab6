/*
 * One callback, receiving each message of the type its handler is registered under.
 */
package com.mivotor.fcsdk.android.impl;

import org.json.JSONObject;

/**
 * Handles the server messages of one type.
 */
public interface ServerMessageHandler {

    void handleMessage(JSONObject message);
}
