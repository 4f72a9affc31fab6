/*
 * Wraps a document that is still shown, together with the pushed item it came from, and reports
 * that item's content type to the app.
 */
package com.mivotor.assist.sdk.window.document.api;

import com.mivotor.assist.sdk.core.AssistSharedDocument;
import com.mivotor.assist.sdk.window.document.Document;
import com.mivotor.assist.sdk.window.document.handlers.SharedItem;

/**
 * A shared document that is still shown.
 */
public class CloseableSharedDocument implements AssistSharedDocument {
    private final Document document;
    private final SharedItem item;

    public CloseableSharedDocument(Document document, SharedItem item) {
        this.document = document;
        this.item = item;
    }

    /**
     * The answer comes from the pushed item, not from the document.
     */
    public String getContentType() {
        return item.getContentType();
    }
}
