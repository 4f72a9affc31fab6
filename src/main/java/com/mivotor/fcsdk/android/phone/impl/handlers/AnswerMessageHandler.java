/*
 * Reads the call id and SDP from an ANSWER message and passes them to PhoneImpl.handleAnswer. If
 * either field is missing, getString throws. The message is then logged and dropped without the
 * phone being called.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import android.util.Log;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.CallServerMessageBuilder;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles ANSWER: the remote party's answer to this side's offer.
 */
public class AnswerMessageHandler implements ServerMessageHandler {
    private static final String TAG = "AnswerMessageHandler";

    private final PhoneImpl mPhone;

    public AnswerMessageHandler(PhoneImpl phone) {
        mPhone = phone;
    }

    @Override
    public void handleMessage(JSONObject message) {
        try {
            // The call id comes first, then the SDP, matching the order of handleAnswer's
            // parameters.
            mPhone.handleAnswer(message.getString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID),
                    message.getString(CallServerMessageBuilder.MESSAGE_FIELD_SDP));
        } catch (JSONException e) {
            Log.e(TAG, "Malformed ANSWER message: " + message, e);
        }
    }
}
