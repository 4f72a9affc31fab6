/*
 * Common contract for pushed documents. loading is called when the push is accepted, the
 * subinterfaces' loadDocument shows the document, and the outcome reaches the DocumentListener as
 * success or error together with the overlay used. closeDocument and handleError cover the
 * remaining ends of a document's life.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;

import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.impl.DocumentType;

/**
 * A document the agent pushed, shown in an overlay and shared through a document window.
 */
public interface Document {
    /**
     * Called once the push is accepted, before the document is loaded.
     */
    void loading();

    /**
     * Closes the document's overlay. The value is handed to the overlay's close, where true means
     * the consumer closed it and false that the agent did.
     */
    void closeDocument(boolean isLocal);

    /**
     * Lets callers tell the kind of a document without checking its class.
     */
    DocumentType getDocumentType();

    void setDocumentListener(DocumentListener listener);

    /**
     * Shows the error overlay in the window instead of the document.
     */
    void handleError(DisplayableSharedWindow window, Context context);

    /**
     * Told with the document's overlay once it shows the document, or the error instead.
     */
    interface DocumentListener {
        void success(AssistOverlay overlay);
        void error(AssistOverlay overlay);
    }
}
