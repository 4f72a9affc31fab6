/*
 * Callbacks for shared documents, stored by AssistConfigBuilder and handed out by
 * AssistConfigImpl, with one method each for receipt, error and close.
 */
package com.mivotor.assist.sdk.config.impl;

import com.mivotor.assist.sdk.core.AssistSharedDocument;
import com.mivotor.assist.sdk.core.AssistSharedDocumentClosedEvent;

public interface AssistSharedDocumentReceivedListener {
    public void onDocumentReceived(AssistSharedDocument document);
    public void onError(AssistSharedDocument document);
    public void onDocumentClosed(AssistSharedDocumentClosedEvent event);
}
