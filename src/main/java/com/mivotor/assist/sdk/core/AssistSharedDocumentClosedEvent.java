/*
 * Carries only the source that closed a shared document.
 */
package com.mivotor.assist.sdk.core;

/**
 * Tells the app that a shared document was closed.
 */
public interface AssistSharedDocumentClosedEvent {
    AssistSharedDocumentClosedSource getSource();
}
