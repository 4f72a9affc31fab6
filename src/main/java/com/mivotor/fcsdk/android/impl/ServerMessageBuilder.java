/*
 * Builds outgoing server messages as JSON objects: a "type" field first, then the name/value pairs
 * the caller gives. Building never throws a JSON error, and a failure is logged instead.
 */
package com.mivotor.fcsdk.android.impl;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds server messages: JSON objects with a "type" and fields.
 */
public abstract class ServerMessageBuilder {
    private static final String TAG = "ServerMessageBuilder";

    public static final String MESSAGE_TYPE_MULTIPART = "MULTIPART";
    public static final String MESSAGE_FIELD_TYPE = "type";
    public static final String MESSAGE_FIELD_MULTIPART_ID = "multipartID";
    public static final String MESSAGE_FIELD_FINAL_MULTIPART_ID = "finalMultipartID";
    public static final String MESSAGE_FIELD_CONTENT = "content";

    /**
     * One part of a message sent in pieces: the receiver joins the contents of parts 1 to
     * finalMultipartID in order.
     */
    public static JSONObject createMultipartMessage(int multipartID, int finalMultipartID, String content) {
        // For example, part 2 of 3 becomes
        // {"type":"MULTIPART","multipartID":2,"finalMultipartID":3,"content":...}.
        return createMessageWithType(MESSAGE_TYPE_MULTIPART,
                MESSAGE_FIELD_MULTIPART_ID, multipartID,
                MESSAGE_FIELD_FINAL_MULTIPART_ID, finalMultipartID,
                MESSAGE_FIELD_CONTENT, content);
    }

    /**
     * A message of a type, with fields given as name, value, name, value... A null value leaves
     * its field out.
     */
    protected static JSONObject createMessageWithType(String type, Object... nameValuePairs) {
        JSONObject message = new JSONObject();
        try {
            // The type goes in first, so a pair named "type" would overwrite it.
            message.put(MESSAGE_FIELD_TYPE, type);
            // The loop works in pairs, so a trailing name with no value is ignored.
            for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
                // Every even-indexed entry must be a String; anything else throws
                // ClassCastException, which the catch below does not handle.
                message.put((String) nameValuePairs[i], nameValuePairs[i + 1]);
            }
        } catch (JSONException e) {
            // The message built so far is still returned, so it may lack some fields.
            Log.e(TAG, "Cannot build a " + type + " message", e);
        }
        return message;
    }
}
