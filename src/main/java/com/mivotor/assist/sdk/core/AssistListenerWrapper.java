/*
 * Guards the app's and config's listeners so that each session reports one outcome, and either
 * listener may be null.
 */
package com.mivotor.assist.sdk.core;

import com.mivotor.assist.sdk.config.impl.AssistErrorListener;

/**
 * Passes the end of a session on to the app's listener, and errors also to the config's error
 * listener. Only the first end or error of a session is passed on: ending support ends the call,
 * and the call's own end that follows is not a second end.
 */
public class AssistListenerWrapper {

    private final AssistListener listener;
    private final AssistErrorListener errorListener;
    /**
     * Shared by both methods and never reset, so one wrapper serves one session; startSupport
     * creates a new one each time.
     */
    private boolean ended;

    public AssistListenerWrapper(AssistListener listener, AssistErrorListener errorListener) {
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public synchronized void onSupportEnded(boolean endedLocally) {
        if (ended) {
            return;
        }
        // Set before calling out, so a listener that ends support again from inside its callback
        // gets no second call.
        ended = true;
        if (listener != null) {
            listener.onSupportEnded(endedLocally);
        }
    }

    public synchronized void onSupportError(AssistErrorListener.AssistError error, String message) {
        if (ended) {
            return;
        }
        ended = true;
        // The config's error listener hears the error before the app's listener does.
        if (errorListener != null) {
            errorListener.onError(error, message);
        }
        if (listener != null) {
            listener.onSupportError(error, message);
        }
    }
}
