/*
 * Builds the JSON messages sent for call signalling, and names the message types, fields and error
 * types exchanged with the server. Each factory passes a type constant to the inherited
 * createMessageWithType, followed by alternating field names and values. A new message therefore
 * needs only a type constant and the pairs it carries. Every factory here except the pong adds the
 * call id under "callId".
 */
package com.mivotor.fcsdk.android.phone.impl;

import com.mivotor.fcsdk.android.impl.ServerMessageBuilder;

import org.json.JSONObject;
import org.webrtc.IceCandidate;

/**
 * Base server messages.
 */
public abstract class CallServerMessageBuilder extends ServerMessageBuilder {
    /**
     * Message type names handed to createMessageWithType; each must match the server's spelling
     * exactly.
     */
    public static final String MESSAGE_TYPE_CONNECT = "CONNECT";
    public static final String MESSAGE_TYPE_ERROR = "ERROR";
    public static final String MESSAGE_TYPE_OK = "OK";
    public static final String MESSAGE_TYPE_DISPLAY_NAME = "DISPLAYNAME";
    public static final String MESSAGE_TYPE_REMOTE_HELD = "REMOTE_HELD";
    public static final String MESSAGE_TYPE_REMOTE_UNHELD = "REMOTE_UNHELD";

    /**
     * Types for the media handshake: SDP offers and answers, offer requests, ICE candidates and
     * DTMF digits.
     */
    public static final String MESSAGE_TYPE_OFFER = "OFFER";
    public static final String MESSAGE_TYPE_OFFER_REQUEST = "OFFER_REQUEST";
    public static final String MESSAGE_TYPE_ANSWER = "ANSWER";
    public static final String MESSAGE_TYPE_CANDIDATE = "ICE_CANDIDATE";
    public static final String MESSAGE_TYPE_DTMF = "DTMF";

    public static final String MESSAGE_TYPE_CALL_CONFIG = "CALL_CONFIG";


    public static final String MESSAGE_TYPE_END = "END";
    public static final String MESSAGE_TYPE_RINGING = "RINGING";


    public static final String MESSAGE_TYPE_ESTABLISHED = "ESTABLISHED";

    public static final String MESSAGE_TYPE_PING = "PING";
    public static final String MESSAGE_TYPE_PONG = "PONG";

    /**
     * Field names for the call configuration's ICE server list, with the URLs and credentials of
     * each server.
     */
    public static final String MESSAGE_FIELD_CALL_CONFIG_ICE_SERVERS = "iceServers";
    public static final String MESSAGE_FIELD_CALL_CONFIG_URLS = "urls";
    public static final String MESSAGE_FIELD_CALL_CONFIG_USERNAME = "username";
    public static final String MESSAGE_FIELD_CALL_CONFIG_CREDENTIAL = "credential";


    /**
     * Keys used in message bodies; callId ties each message to a single call.
     */
    public static final String MESSAGE_FIELD_REMOTE_PARTY = "remoteParty";
    public static final String MESSAGE_FIELD_CALL_ID = "callId";
    public static final String MESSAGE_FIELD_REMOTE_ADDRESS = "remoteAddress";
    public static final String MESSAGE_FIELD_DISPLAY_NAME = "displayName";

    public static final String MESSAGE_FIELD_SDP = "sdp";

    public static final String MESSAGE_FIELD_CANDIDATE = "candidate";
    public static final String MESSAGE_FIELD_CANDIDATE_MID = "sdpMid";
    public static final String MESSAGE_FIELD_CANDIDATE_LINE_INDEX = "sdpMLineIndex";

    public static final String MESSAGE_FIELD_SWIFT_VERSION = "swift-version";
    public static final String MESSAGE_FIELD_CODE = "code";

    public static final String MESSAGE_FIELD_ERROR_TYPE = "errorType";

    /**
     * Values for the errorType field; an ERROR message pairs one of them with a reasonPhrase.
     */
    public static final String MESSAGE_ERROR_TYPE_FAILED = "FAILED";
    public static final String MESSAGE_ERROR_TYPE_NOT_FOUND = "NOTFOUND";
    public static final String MESSAGE_ERROR_TYPE_NO_MATCH = "NOMATCH";
    public static final String MESSAGE_ERROR_TYPE_BUSY = "BUSY";
    public static final String MESSAGE_ERROR_TYPE_TIMEOUT = "TIMEOUT";

    public static final String MESSAGE_FIELD_REASON_PHRASE = "reasonPhrase";


    /**
     * Carries the call id and the remote address to reach.
     */
    public static final JSONObject createConnectMessage(final String callId, final String remoteAddress) {
        return createMessageWithType(MESSAGE_TYPE_CONNECT,
                MESSAGE_FIELD_CALL_ID, callId,
                MESSAGE_FIELD_REMOTE_ADDRESS, remoteAddress);
    }

    /**
     * Offer and answer differ only in their type; both carry the call id and the full SDP text
     * under "sdp".
     */
    public static final JSONObject createOfferMessage(final String callId, final String sdp) {
        return createMessageWithType(MESSAGE_TYPE_OFFER,
                MESSAGE_FIELD_CALL_ID, callId,
                MESSAGE_FIELD_SDP, sdp);
    }

    public static final JSONObject createAnswerMessage(final String callId, final String sdp) {
        return createMessageWithType(MESSAGE_TYPE_ANSWER,
                MESSAGE_FIELD_CALL_ID, callId,
                MESSAGE_FIELD_SDP, sdp);
    }

    /**
     * The code is placed under "code" exactly as given, with no check on its characters.
     */
    public static final JSONObject createDtmfMessage(final String callId, final String code) {
        return createMessageWithType(MESSAGE_TYPE_DTMF,
                MESSAGE_FIELD_CALL_ID, callId,
                MESSAGE_FIELD_CODE, code);
    }

    /**
     * Carries only the type, with no call id.
     */
    public static final JSONObject createPongMessage() {
        return createMessageWithType(MESSAGE_TYPE_PONG);
    }

    /**
     * OK, END and RINGING messages each carry only the type and the call id.
     */
    public static final JSONObject createOkMessage(final String callId) {
        return createMessageWithType(MESSAGE_TYPE_OK,
                MESSAGE_FIELD_CALL_ID, callId);
    }

    public static final JSONObject createEndMessage(final String callId) {
        return createMessageWithType(MESSAGE_TYPE_END,
                MESSAGE_FIELD_CALL_ID, callId);
    }

    public static final JSONObject createRingingMessage(final String callId) {
        return createMessageWithType(MESSAGE_TYPE_RINGING,
                MESSAGE_FIELD_CALL_ID, callId);
    }

    /**
     * The call id, error type and reason phrase follow the type as three field pairs, in that
     * order.
     */
    public static final JSONObject createErrorMessage(final String callId, final String errorType,
                                                      final String reasonPhrase) {
        // errorType is expected to be one of the MESSAGE_ERROR_TYPE_ values above, and
        // reasonPhrase carries the free-text detail.
        return createMessageWithType(MESSAGE_TYPE_ERROR,
                MESSAGE_FIELD_CALL_ID, callId,
                MESSAGE_FIELD_ERROR_TYPE, errorType,
                MESSAGE_FIELD_REASON_PHRASE, reasonPhrase);
    }

    /**
     * Copies the candidate's three parts into separate fields, keeping sdpMLineIndex as a number
     * and the others as strings. The candidate's fields are read directly, so it must not be null.
     */
    public static JSONObject createIceCandidateMessage(final String callId, final IceCandidate candidate) {
        return createMessageWithType(MESSAGE_TYPE_CANDIDATE,
                MESSAGE_FIELD_CALL_ID, callId,
                MESSAGE_FIELD_CANDIDATE, candidate.sdp,
                MESSAGE_FIELD_CANDIDATE_MID, candidate.sdpMid,
                MESSAGE_FIELD_CANDIDATE_LINE_INDEX, candidate.sdpMLineIndex);
    }
}
