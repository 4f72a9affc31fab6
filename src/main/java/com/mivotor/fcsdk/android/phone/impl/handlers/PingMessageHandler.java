/*
 * Every PING goes straight to PhoneImpl.handlePing without the message being read, so content can
 * never make it fail.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONObject;

/**
 * Handles PING: the server checks the connection; it carries no fields.
 */
public class PingMessageHandler implements ServerMessageHandler {
    private final PhoneImpl mPhone;

    public PingMessageHandler(PhoneImpl phone) {
        mPhone = phone;
    }

    @Override
    public void handleMessage(JSONObject message) {
        mPhone.handlePing();
    }
}
