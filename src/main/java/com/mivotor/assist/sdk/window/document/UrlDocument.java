/*
 * Loads from an HTTP connection rather than from bytes, so reading the response is part of
 * loading.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;

import com.mivotor.assist.sdk.window.DisplayableSharedWindow;

import java.net.HttpURLConnection;

/**
 * A document pushed as a URL, loaded through a connection to that URL.
 */
public interface UrlDocument extends Document {
    void loadDocument(HttpURLConnection conn, DisplayableSharedWindow window, Context context);
}
