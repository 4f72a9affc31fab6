/*
 * Stands for a document after it is closed; only the pushed item is kept, so the content type is
 * all it can still report.
 */
package com.mivotor.assist.sdk.window.document.api;

import com.mivotor.assist.sdk.core.AssistSharedDocument;
import com.mivotor.assist.sdk.window.document.handlers.SharedItem;

/**
 * A shared document that has been closed.
 */
public class ClosedSharedDocument implements AssistSharedDocument {
    private final SharedItem item;

    public ClosedSharedDocument(SharedItem item) {
        this.item = item;
    }

    public String getContentType() {
        return item.getContentType();
    }
}
