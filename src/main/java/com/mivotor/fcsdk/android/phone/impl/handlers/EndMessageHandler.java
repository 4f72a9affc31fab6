/*
 * Passes the call id of an END message to PhoneImpl.handleEnd. A message without a call id is
 * logged and ignored, so no call is ended.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import android.util.Log;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.CallServerMessageBuilder;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles END: the remote party ended the call.
 */
public class EndMessageHandler implements ServerMessageHandler {
    private static final String TAG = "EndMessageHandler";

    private final PhoneImpl mPhone;

    public EndMessageHandler(PhoneImpl phone) {
        mPhone = phone;
    }

    @Override
    public void handleMessage(JSONObject message) {
        try {
            mPhone.handleEnd(message.getString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID));
        } catch (JSONException e) {
            Log.e(TAG, "Malformed END message: " + message, e);
        }
    }
}
