/*
 * The answer handle given to AssistSharedDocumentAuth for one pending document.
 */
package com.mivotor.assist.sdk.config.impl;

/**
 * A shared document waiting for the consumer's answer.
 */
public interface AssistSharedDocumentAuthEvent {
    void acceptDocument();

    void rejectDocument();
}
