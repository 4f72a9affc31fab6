/*
 * Downloads a PDF from an already opened HTTP connection on a new thread, then either shows it in
 * the shared window as a Base64 data URI or reports the failure through handleError.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;

import java.net.HttpURLConnection;

/**
 * A PDF pushed as a URL. It is read off the main thread and handed to the viewer page as a Base64
 * data URI, like a PDF pushed as bytes.
 */
public class UrlPdf extends AbstractPdfDocument implements UrlDocument {

    public UrlPdf(AssistOverlayManager manager, AssistSharedDocumentViewConstraints constraints) {
        super(manager, constraints);
    }

    @Override
    public void loadDocument(final HttpURLConnection conn, final DisplayableSharedWindow window,
                             final Context context) {
        // A new thread is started for every push and is never joined or cancelled, so loadDocument
        // returns at once and the read runs alongside the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = UrlImage.readBytes(conn);
                // A null result counts as a failed download.
                if (data != null) {
                    openWindow(window, "data:application/pdf;base64," + getAsBase64(data));
                } else {
                    handleError(window, context);
                }
            }
        }, "Pushed PDF download").start();
    }
}
