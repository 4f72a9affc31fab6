/*
 * Exposes only the content type of a document the agent shared.
 */
package com.mivotor.assist.sdk.core;

/**
 * A document the agent shared with the consumer.
 */
public interface AssistSharedDocument {
    String getContentType();
}
