/*
 * Fallback co-browse listener that writes one info log line for each change of state and does
 * nothing else.
 */
package com.mivotor.assist.sdk.core;

import android.content.Context;
import android.util.Log;

import com.mivotor.assist.sdk.config.impl.AssistCobrowseListener;

/**
 * The co-browse listener used when the app sets none: it logs when co-browsing starts and stops.
 */
public class AssistCobrowseListenerDefaultImpl implements AssistCobrowseListener {

    private static final String TAG = AssistCobrowseListenerDefaultImpl.class.getSimpleName();

    public AssistCobrowseListenerDefaultImpl(Context context) {
    }

    @Override
    public void onCobrowseActive() {
        // Logged at info level, with the class's simple name as the tag.
        Log.i(TAG, "Co-browsing active");
    }

    @Override
    public void onCobrowseInactive() {
        // Logged at the same level and with the same tag as onCobrowseActive.
        Log.i(TAG, "Co-browsing inactive");
    }
}
