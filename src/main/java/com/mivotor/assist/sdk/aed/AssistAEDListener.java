package com.mivotor.assist.sdk.aed;

/**
 * Told by the AED managers about the support session.
 */
public interface AssistAEDListener {
    /**
     * The screen-share window's topic has opened; screen sharing can start.
     */
    void onOpened();

    /**
     * Every message received on the root topic and on the subtopics joined from it, as raw bytes.
     */
    void onAssistMessage(byte[] message);
}
