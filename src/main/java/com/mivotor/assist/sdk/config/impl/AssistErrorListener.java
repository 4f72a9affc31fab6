/*
 * Single callback through which a session reports errors, each one an AssistError value with a
 * text message.
 */
package com.mivotor.assist.sdk.config.impl;

/**
 * Notified whenever an error is encountered during an Assist session.
 */
public interface AssistErrorListener {

    /**
     * The errors a session can report.
     */
    enum AssistError {
        CALL_ERROR,
        CALL_SESSION_NOT_STARTED,
        CALL_CREATION_FAILED,
        CALLEE_NOT_FOUND,
        CALL_TIMEOUT,
        CALL_FAILED,
        CALL_DIAL_FAILED
    }

    void onError(AssistError error, String message);
}
