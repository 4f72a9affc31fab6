/*
 * Single-page variant of the document overlay that drives a legacy viewer page with previous and
 * next buttons and a page counter. The first getContentView call finds the page number text,
 * loading bar and buttons, registers a JavaScript bridge object, and loads the legacy viewer page
 * in the WebView. Bridge callbacks arrive from the page and are posted to the main looper to
 * update the counter and the loading bar. When the page finishes loading, the client publishes the
 * bridge under the global name androidCallbacks, then lets the parent client render any stored
 * data. The measured resize on show is turned off.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.resources.ResourceHelper;

public class AssistSinglePageDocumentOverlay extends AssistDocumentOverlay {

    private static final String TAG = AssistSinglePageDocumentOverlay.class.getSimpleName();

    private static final String PDF_VIEWER_URL = "file:///android_asset/pdfviewer-legacy/index.html";

    private Context context;
    private View contentView;

    public AssistSinglePageDocumentOverlay(Context context, AssistSharedDocumentViewConstraints constraints, View parentView) {
        // A null viewer URL is passed up; this class loads PDF_VIEWER_URL itself in
        // getContentView.
        super(context, constraints, parentView, null);
        this.context = context;
    }

    @Override
    public View getContentView() {
        Log.i(TAG, "get content view");
        // Guarded so the bridge, listeners and page load happen once; later calls return the
        // cached view.
        if(contentView == null) {
            contentView = super.getContentView();
            // Ids are looked up by name with ResourceHelper in the layout named by getLayoutName.
            final TextView pageNumber = contentView.findViewById(ResourceHelper.getId(context, "assist_doc_page_number"));
            final ProgressBar loadingBar = contentView.findViewById(ResourceHelper.getId(context, "assist_doc_loading_progress"));
            final Handler handler = new Handler(Looper.getMainLooper());


            final WebView webView = getWebView();

            // A local class so its methods can use the final views and handler above.
            final class PdfAndroidCallbacks {
                @JavascriptInterface
                public void onRenderingPage(final int num,final int totalPages) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            Log.i(TAG, "Page rendering");
                            pageNumber.setText(Integer.toString(num) + " / " + totalPages);
                            loadingBar.setVisibility(View.VISIBLE);

                        }
                    });

                }

                @JavascriptInterface
                public void onPageRendered(int num, int totalPages) {
                    Log.i(TAG, "Page rendered");

                    // JavaScript callbacks arrive off the UI thread
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            loadingBar.setVisibility(View.INVISIBLE);
                        }
                    });
                }

            }

            // Registered before loadUrl so the object exists when the page loads; the name must
            // match the one assigned in onPageFinished.
            webView.addJavascriptInterface(new PdfAndroidCallbacks(), "androidCallbacksImpl");
            Log.i(TAG, "loading pdfview " +PDF_VIEWER_URL);
            webView.loadUrl(PDF_VIEWER_URL);

            contentView.findViewById(ResourceHelper.getId(context, "assist_doc_prev_button")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The page answers navigation through the bridge callbacks, which update the
                    // counter.
                    webView.loadUrl("javascript:goPrevious()");
                }
            });

            contentView.findViewById(ResourceHelper.getId(context, "assist_doc_next_button")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.loadUrl("javascript:goNext()");
                }
            });
        }
        return contentView;
    }

    @Override
    public String getLayoutName() {
        return "assist_closeable_single_page_document";
    }

    @Override
    protected WebViewClient getWebviewClient() {
        final WebViewClient parentClient = super.getWebviewClient();

        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                Log.i(TAG, "onPageFinished url " + url);
                // Publishes the bridge under the global name the viewer script uses, before the
                // parent client can call displayPdf.
                webView.loadUrl("javascript:androidCallbacks = androidCallbacksImpl");
                parentClient.onPageFinished(webView, url);
                getDrawCallbackView().update();
            }
        };
    }

    @Override
    public void resizePopupOnShow() {

    }

}
