/*
 * Passes a RINGING server message to the phone by reading the call ID from the message and handing
 * it to PhoneImpl.handleRinging.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import android.util.Log;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.CallServerMessageBuilder;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles RINGING: the remote party is being alerted.
 */
public class RingingMessageHandler implements ServerMessageHandler {
    private static final String TAG = "RingingMessageHandler";

    private final PhoneImpl mPhone;

    public RingingMessageHandler(PhoneImpl phone) {
        mPhone = phone;
    }

    @Override
    public void handleMessage(JSONObject message) {
        try {
            // getString throws JSONException when the call ID field is absent, so such a message
            // is only logged and the phone is never told of it.
            mPhone.handleRinging(message.getString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID));
        } catch (JSONException e) {
            Log.e(TAG, "Malformed RINGING message: " + message, e);
        }
    }
}
