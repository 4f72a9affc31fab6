/*
 * Passes an ERROR message to PhoneImpl.handleError. Only the error type is required. A missing
 * call id or reason phrase is passed as null, so handleError must accept errors not tied to any
 * call.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import android.util.Log;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.CallServerMessageBuilder;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles ERROR: a call failed; the reason phrase may be missing.
 */
public class ErrorMessageHandler implements ServerMessageHandler {
    private static final String TAG = "ErrorMessageHandler";

    private final PhoneImpl mPhone;

    public ErrorMessageHandler(PhoneImpl phone) {
        mPhone = phone;
    }

    @Override
    public void handleMessage(JSONObject message) {
        try {
            // optString with a null default turns an absent field into null instead of throwing.
            mPhone.handleError(message.optString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID, null),
                    message.getString(CallServerMessageBuilder.MESSAGE_FIELD_ERROR_TYPE),
                    message.optString(CallServerMessageBuilder.MESSAGE_FIELD_REASON_PHRASE, null));
        } catch (JSONException e) {
            Log.e(TAG, "Malformed ERROR message: " + message, e);
        }
    }
}
