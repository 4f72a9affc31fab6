/*
 * Loads from bytes already received, together with the window to share through and a context for
 * the overlay.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;

import com.mivotor.assist.sdk.window.DisplayableSharedWindow;

/**
 * A document pushed as bytes over the socket.
 */
public interface DataUriDocument extends Document {
    void loadDocument(byte[] data, DisplayableSharedWindow window, Context context);
}
