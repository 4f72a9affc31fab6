/*
 * Shares a web page in an overlay that is created on the main thread only after the shared window
 * opens, and loads a URL taken from an HTTP connection. The connection variant of loadDocument
 * reduces the connection to its URL, or to null when there is no connection. It and handleError
 * both end in the same open path, where a null URL reports an error instead of loading a page. The
 * overlay is linked to the window and given a view-change monitor at scale factor 2. On every
 * participant join its current rendering is captured and force-sent.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.aed.impl.AssistAEDListenerWrapper;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.overlay.AssistInteractiveOverlay;
import com.mivotor.assist.sdk.overlay.impl.OverlayViewChangedMonitor;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.SharedWindow;
import com.mivotor.assist.sdk.window.impl.DocumentType;

import java.net.HttpURLConnection;

public class WebLink implements UrlDocument {
    /**
     * Used for both the window's chunk scale and the view-change monitor.
     */
    public static final int WEB_LINK_SCALE_FACTOR = 2;

    private final Object lock = new Object();
    private final AssistOverlayManager manager;
    private final AssistSharedDocumentViewConstraints constraints;

    private DocumentListener documentListener;

    private AssistInteractiveOverlay overlay;

    public WebLink(AssistOverlayManager manager,
                   AssistSharedDocumentViewConstraints constraints) {
        this.manager = manager;
        this.constraints = constraints;
    }

    @Override
    public void loading() {
    }

    public void loadDocument(HttpURLConnection conn, DisplayableSharedWindow window, Context context) {
        String url = null;

        if (conn != null) {
            // Only the connection's URL is used; the connection itself is not read here.
            url = conn.getURL().toString();
        }

        loadDocument(window, context, url);
    }

    private void loadDocument(final DisplayableSharedWindow window, Context context, final String fullUrl) {
        window.open(new AssistAEDListenerWrapper() {
            @Override
            public void onOpened(SharedWindow window) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AssistInteractiveOverlay webOverlay;

                        // Assigned under lock so closeDocument and onParticipantJoined see the
                        // overlay. A local copy serves the rest of the runnable.
                        synchronized (lock) {
                            overlay = WebLink.this.manager.addWebOverlay(constraints);
                            webOverlay = overlay;
                        }

                        // The scale is set before linking so the first send uses it.
                        window.setChunkedImageScaleFactor(WEB_LINK_SCALE_FACTOR);

                        ((DisplayableSharedWindow) window).linkWithOverlayAndSendImage(webOverlay, false);
                        webOverlay.setOnViewChangedListener(new OverlayViewChangedMonitor(window, manager, WEB_LINK_SCALE_FACTOR));

                        // A null URL, as passed by handleError or for a null connection, still
                        // leaves the linked overlay in place but reports an error instead of
                        // loading a page.
                        if (fullUrl != null) {
                            webOverlay.displayData(fullUrl);

                            getDocumentListener().success(overlay);
                        } else {
                            getDocumentListener().error(overlay);
                        }
                    }
                });
            }

            @Override
            public void onParticipantJoined(AEDParticipant participant, AEDTopic topic) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AssistInteractiveOverlay webOverlay;

                        synchronized (lock) {
                            webOverlay = overlay;
                        }

                        // A join is ignored until the overlay exists and reports that it is
                        // showing.
                        if (webOverlay != null && webOverlay.isShowing()) {
                            View webOverlayView = webOverlay.getContentView();

                            webOverlayView.setDrawingCacheEnabled(true);
                            // May be null when the view cannot be rendered into a cache, and then
                            // nothing is sent.
                            Bitmap bitmapFromCache = webOverlayView.getDrawingCache();

                            if (bitmapFromCache != null) {
                                window.setSize(bitmapFromCache.getWidth(), bitmapFromCache.getHeight());
                                window.sendImageChunked(bitmapFromCache, true);
                            }

                            webOverlayView.setDrawingCacheEnabled(false);
                        }
                    }
                });
            }
        });
    }

    public DocumentType getDocumentType() {
        return DocumentType.WEB_LINK;
    }

    public void closeDocument(boolean isLocal) {
        synchronized (lock) {
            // Nothing is closed before the window has opened, because overlay is only assigned in
            // onOpened.
            if (overlay != null) {
                overlay.close(isLocal);
            }
        }
    }

    public void handleError(DisplayableSharedWindow window, Context context) {
        // Takes the same open path as a real load, so the window opens and an overlay is created
        // even on error.
        loadDocument(window, context, null);
    }

    public void setDocumentListener(DocumentListener listener) {
        synchronized (lock) {
            this.documentListener = listener;
        }
    }

    private DocumentListener getDocumentListener() {
        synchronized (lock) {
            return documentListener;
        }
    }
}
