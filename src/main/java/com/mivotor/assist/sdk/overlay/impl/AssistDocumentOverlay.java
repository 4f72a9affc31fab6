/*
 * Shows shared document data in a web PDF viewer page held by the base web overlay. Data can
 * arrive before or after the viewer page has loaded. displayData stores the newest data under a
 * lock and renders it at once only after onPageFinished has set pdfViewerRendered; until then
 * onPageFinished renders what was stored. Rendering runs the page's displayPdf function with the
 * data embedded in a single-quoted JavaScript string.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;

public class AssistDocumentOverlay extends AssistWebOverlayImpl {
    private static final String TAG = AssistDocumentOverlay.class.getSimpleName();

    /**
     * Viewer page from the app's assets; subclasses can pass a different URL through the protected
     * constructor.
     */
    private static final String DEFAULT_PDF_VIEWER_URL = "file:///android_asset/pdfviewer/index.html";

    private final Object lock = new Object();
    private String data;
    /**
     * False until the viewer page finishes loading; while it is false, displayData only stores the
     * data.
     */
    private boolean pdfViewerRendered = false;

    protected AssistDocumentOverlay(Context context, AssistSharedDocumentViewConstraints constraints, View parentView, String pdfViewerUrl) {
        super(context, constraints, parentView, pdfViewerUrl, true);
    }

    public AssistDocumentOverlay(Context context, AssistSharedDocumentViewConstraints constraints,
                                 View parentView) {
        this(context, constraints, parentView, DEFAULT_PDF_VIEWER_URL);
    }

    @Override
    protected WebViewClient getWebviewClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView webview, String url) {
                // Picks up data that displayData stored before the page was ready.
                String dataToDisplay = getData();

                Log.i(TAG, "onPageFinished " + url + " have data? " + (dataToDisplay != null));

                if (dataToDisplay != null) {
                    render(webview, dataToDisplay);
                }

                // Set even with no data, so any later displayData call renders straight away.
                pdfViewerRendered = true;
                getDrawCallbackView().update();
            }
        };
    }

    @Override
    protected String getLayoutName() {
        return "assist_closeable_document";
    }

    @Override
    protected String getErrorMessage() {
        return "There was an error when loading the shared document";
    }

    @Override
    public void displayData(String data) {
        // Null is ignored and the previously stored data is kept.
        if (data != null) {
            synchronized (lock) {
                this.data = data;
            }
            if(pdfViewerRendered) {
                render(getWebView(), data);
            }
        }
    }

    private void render(WebView webview, String data) {
        // Escape the data so it stays inside the single-quoted JavaScript string literal
        String escapedData = data.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // For example, data it's with a newline becomes javascript:displayPdf('it\'s\n');, so the
        // quote does not end the literal early.
        webview.loadUrl("javascript:displayPdf('" + escapedData + "');");
    }

    protected String getData() {
        synchronized (lock) {
            return data;
        }
    }

}
