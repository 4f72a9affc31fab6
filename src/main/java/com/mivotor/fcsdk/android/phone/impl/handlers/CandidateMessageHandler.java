/*
 * Builds one IceCandidate from an ICE_CANDIDATE message and passes it with the call id to
 * PhoneImpl.handleIceCandidate. A missing call id, mid or candidate, or a missing or non-numeric
 * line index, makes the message be logged and dropped.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import android.util.Log;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.CallServerMessageBuilder;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

/**
 * Handles ICE_CANDIDATE: one of the remote party's ICE candidates (trickle ICE).
 */
public class CandidateMessageHandler implements ServerMessageHandler {
    private static final String TAG = "CandidateMessageHandler";

    private final PhoneImpl mPhone;

    public CandidateMessageHandler(PhoneImpl phone) {
        mPhone = phone;
    }

    @Override
    public void handleMessage(JSONObject message) {
        try {
            // The IceCandidate arguments are the media id, the m-line index, then the candidate
            // text.
            mPhone.handleIceCandidate(message.getString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID),
                    new IceCandidate(message.getString(CallServerMessageBuilder.MESSAGE_FIELD_CANDIDATE_MID),
                            message.getInt(CallServerMessageBuilder.MESSAGE_FIELD_CANDIDATE_LINE_INDEX),
                            message.getString(CallServerMessageBuilder.MESSAGE_FIELD_CANDIDATE)));
        } catch (JSONException e) {
            Log.e(TAG, "Malformed ICE_CANDIDATE message: " + message, e);
        }
    }
}
