/*
 * Passes the call id, the remote party and the SDP of an OFFER message to PhoneImpl.handleOffer.
 * The call id and SDP are required. The remote party becomes null when absent, so handleOffer must
 * cope without it.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import android.util.Log;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.CallServerMessageBuilder;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles OFFER: an offer from the remote party, for an incoming call or during a call.
 */
public class OfferMessageHandler implements ServerMessageHandler {
    private static final String TAG = "OfferMessageHandler";

    private final PhoneImpl mPhone;

    public OfferMessageHandler(PhoneImpl phone) {
        mPhone = phone;
    }

    @Override
    public void handleMessage(JSONObject message) {
        try {
            mPhone.handleOffer(message.getString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID),
                    message.optString(CallServerMessageBuilder.MESSAGE_FIELD_REMOTE_PARTY, null),
                    message.getString(CallServerMessageBuilder.MESSAGE_FIELD_SDP));
        } catch (JSONException e) {
            Log.e(TAG, "Malformed OFFER message: " + message, e);
        }
    }
}
