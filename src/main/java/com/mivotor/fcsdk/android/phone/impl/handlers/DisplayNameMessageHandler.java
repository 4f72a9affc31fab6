/*
 * Passes the call id and the remote display name to PhoneImpl.handleDisplayName. Both fields are
 * required: if either is missing, the message is logged and dropped.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import android.util.Log;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.CallServerMessageBuilder;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles DISPLAYNAME: the remote party's display name.
 */
public class DisplayNameMessageHandler implements ServerMessageHandler {
    private static final String TAG = "DisplayNameMessageHandler";

    private final PhoneImpl mPhone;

    public DisplayNameMessageHandler(PhoneImpl phone) {
        mPhone = phone;
    }

    @Override
    public void handleMessage(JSONObject message) {
        try {
            // The call id selects which call the name applies to.
            mPhone.handleDisplayName(message.getString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID),
                    message.getString(CallServerMessageBuilder.MESSAGE_FIELD_DISPLAY_NAME));
        } catch (JSONException e) {
            Log.e(TAG, "Malformed DISPLAYNAME message: " + message, e);
        }
    }
}
