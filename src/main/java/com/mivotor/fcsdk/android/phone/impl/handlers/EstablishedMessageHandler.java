/*
 * Passes the call id of an ESTABLISHED message to PhoneImpl.handleEstablished. A message without a
 * call id is logged and dropped, and the phone is not told.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import android.util.Log;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.CallServerMessageBuilder;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles ESTABLISHED: the remote party took the call.
 */
public class EstablishedMessageHandler implements ServerMessageHandler {
    private static final String TAG = "EstablishedMessageHandler";

    private final PhoneImpl mPhone;

    public EstablishedMessageHandler(PhoneImpl phone) {
        mPhone = phone;
    }

    @Override
    public void handleMessage(JSONObject message) {
        try {
            mPhone.handleEstablished(message.getString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID));
        } catch (JSONException e) {
            Log.e(TAG, "Malformed ESTABLISHED message: " + message, e);
        }
    }
}
