/*
 * Passes the call id and the remote address to PhoneImpl.handleOfferRequest. Only the call id is
 * required.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import android.util.Log;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.CallServerMessageBuilder;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles OFFER_REQUEST: the server asks this side for an offer; the remote address is in
 * remoteParty or remoteAddress.
 */
public class OfferRequestMessageHandler implements ServerMessageHandler {
    private static final String TAG = "OfferRequestMessageHandler";

    private final PhoneImpl mPhone;

    public OfferRequestMessageHandler(PhoneImpl phone) {
        mPhone = phone;
    }

    @Override
    public void handleMessage(JSONObject message) {
        try {
            // remoteParty wins when present. Otherwise remoteAddress is used, and null is passed
            // when both are absent.
            mPhone.handleOfferRequest(message.getString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID),
                    message.optString(CallServerMessageBuilder.MESSAGE_FIELD_REMOTE_PARTY,
                            message.optString(CallServerMessageBuilder.MESSAGE_FIELD_REMOTE_ADDRESS, null)));
        } catch (JSONException e) {
            Log.e(TAG, "Malformed OFFER_REQUEST message: " + message, e);
        }
    }
}
