/*
 * Pairs a closed shared document with the source of its closing, so the app receives both in one
 * event object.
 */
package com.mivotor.assist.sdk.window.document.api;

import com.mivotor.assist.sdk.core.AssistSharedDocument;
import com.mivotor.assist.sdk.core.AssistSharedDocumentClosedEvent;
import com.mivotor.assist.sdk.core.AssistSharedDocumentClosedSource;

/**
 * Tells the app which shared document was closed, and by whom.
 */
public class SharedDocumentClosedEvent implements AssistSharedDocumentClosedEvent {
    /**
     * Typed as the public AssistSharedDocument, so either document class in this package can be
     * passed in.
     */
    private final AssistSharedDocument document;
    private final AssistSharedDocumentClosedSource source;

    public SharedDocumentClosedEvent(AssistSharedDocument document,
                                     AssistSharedDocumentClosedSource source) {
        this.document = document;
        this.source = source;
    }

    public AssistSharedDocumentClosedSource getSource() {
        return source;
    }
}
