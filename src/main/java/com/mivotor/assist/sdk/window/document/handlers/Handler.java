/*
 * Lets each kind of pushed document be hooked to the agent's message stream through one call.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import com.mivotor.assist.sdk.agent.MessageInterpreter;

/**
 * A handler of pushed documents; it registers the expressions for its push messages.
 */
interface Handler {
    void listenForMessages(MessageInterpreter messageInterpreter);
}
