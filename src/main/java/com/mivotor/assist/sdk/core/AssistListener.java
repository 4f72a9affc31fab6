/*
 * Callbacks to the app about how a support session finished; AssistListenerWrapper delivers at
 * most one of them per session.
 */
package com.mivotor.assist.sdk.core;

import com.mivotor.assist.sdk.config.impl.AssistErrorListener;

/**
 * The app's listener for a support session: told once, when the session ends or fails.
 */
public interface AssistListener {
    /**
     * @param endedLocally true when the user ended support, false when the agent did
     */
    void onSupportEnded(boolean endedLocally);

    void onSupportError(AssistErrorListener.AssistError error, String message);
}
