/*
 * Turns a CALL_CONFIG message into a flat list of IceServer objects, one per URL, and hands it
 * with the call id to PhoneImpl.handleCallConfig. A missing server array, or a server with no urls
 * at all, throws. The whole message is then dropped, including any servers already read.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import android.util.Log;

import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.CallServerMessageBuilder;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Handles CALL_CONFIG: the ICE servers for calls (trickle ICE), each with urls (one or a list),
 * username and credential.
 */
public class CallConfigMessageHandler implements ServerMessageHandler {
    private static final String TAG = "CallConfigMessageHandler";

    private final PhoneImpl mPhone;

    public CallConfigMessageHandler(PhoneImpl phone) {
        mPhone = phone;
    }

    @Override
    public void handleMessage(JSONObject message) {
        try {
            // The call id is optional, and it becomes null when absent.
            String callId = message.optString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_ID, null);
            JSONArray servers = message.getJSONArray(CallServerMessageBuilder.MESSAGE_FIELD_CALL_CONFIG_ICE_SERVERS);
            // A mutable list: PeerConnectionClient adds its fallback server to an empty one.
            List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                // A missing username or credential becomes an empty string rather than null.
                String username = server.optString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_CONFIG_USERNAME, "");
                String credential = server.optString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_CONFIG_CREDENTIAL, "");
                JSONArray urls = server.optJSONArray(CallServerMessageBuilder.MESSAGE_FIELD_CALL_CONFIG_URLS);
                // urls may be a single string instead of an array. It is wrapped, so both forms
                // give one IceServer per URL, each with that server's username and credential.
                if (urls == null) {
                    urls = new JSONArray().put(server.getString(CallServerMessageBuilder.MESSAGE_FIELD_CALL_CONFIG_URLS));
                }
                for (int u = 0; u < urls.length(); u++) {
                    iceServers.add(new PeerConnection.IceServer(urls.getString(u), username, credential));
                }
            }
            // An empty server array passes an empty list.
            mPhone.handleCallConfig(callId, iceServers);
        } catch (JSONException e) {
            Log.e(TAG, "Malformed CALL_CONFIG message: " + message, e);
        }
    }
}
