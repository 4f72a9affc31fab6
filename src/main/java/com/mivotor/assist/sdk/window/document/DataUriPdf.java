/*
 * Turns received PDF bytes into a data URI and opens the document window with it.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;

/**
 * A PDF pushed as bytes over the socket, handed to the viewer page as a Base64 data URI.
 */
public class DataUriPdf extends AbstractPdfDocument implements DataUriDocument {

    public DataUriPdf(AssistOverlayManager manager, AssistSharedDocumentViewConstraints constraints) {
        super(manager, constraints);
    }

    @Override
    public void loadDocument(byte[] data, DisplayableSharedWindow window, Context context) {
        // The whole document travels inside the URI string, so its size grows with the document.
        openWindow(window, "data:application/pdf;base64," + getAsBase64(data));
    }
}
