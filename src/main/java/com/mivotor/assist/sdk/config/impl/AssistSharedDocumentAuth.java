/*
 * The app's hook for approving shared documents; it answers through the event it receives.
 */
package com.mivotor.assist.sdk.config.impl;

/**
 * Decides whether a document the agent shares is shown: accept or reject the event.
 */
public interface AssistSharedDocumentAuth {
    void handleSharedDocumentAuth(AssistSharedDocumentAuthEvent event);
}
