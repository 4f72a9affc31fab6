/*
 * Three callbacks for the life of the call; errors carry the same AssistError values that
 * AssistErrorListener uses, together with a message.
 */
package com.mivotor.assist.sdk.core;

import com.mivotor.assist.sdk.config.impl.AssistErrorListener;

/**
 * Events of the call to the agent.
 */
public interface AssistCallListener {
    void onCallEstablished();

    void onCallEnded();

    void onCallError(AssistErrorListener.AssistError reason, String message);
}
