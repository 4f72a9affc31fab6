/*
 * Shows a PDF in a document overlay and mirrors it into a shared window, doing all view work on
 * the main looper. loading() posts creation of the overlay, and a subclass then calls openWindow
 * with a data URI or calls handleError. Once the window opens, displayWindow fills the overlay
 * with the data or an error view and reports to the document listener. It then links the overlay
 * to the window and installs a monitor for view changes. On each participant join, the overlay's
 * current rendering is captured and force-sent. displayWindow dereferences the overlay without a
 * null check, so loading() must come first.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.aed.impl.AssistAEDListenerWrapper;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.overlay.impl.AssistDocumentOverlay;
import com.mivotor.assist.sdk.overlay.impl.OverlayViewChangedMonitor;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.SharedWindow;
import com.mivotor.assist.sdk.window.impl.DocumentType;

public abstract class AbstractPdfDocument implements Document {
    private static final String TAG = AbstractPdfDocument.class.getSimpleName();
    /**
     * Used both as the window's chunk scale factor and by the view-change monitor. Web links use
     * the same value.
     */
    private static final int PDF_SCALE_FACTOR = 2;

    private final Object lock = new Object();
    private DocumentListener documentListener;
    private final AssistOverlayManager manager;
    private final AssistSharedDocumentViewConstraints constraints;
    private AssistDocumentOverlay docOverlay;

    public AbstractPdfDocument(AssistOverlayManager manager, AssistSharedDocumentViewConstraints constraints) {
        this.manager = manager;
        this.constraints = constraints;
    }

    /**
     * NO_WRAP keeps the output on a single line, so it can sit inside a data URI. For example, the
     * bytes of "Man" encode to "TWFu".
     */
    protected String getAsBase64(byte[] byteArray) {
        return new String(Base64.encode(byteArray, Base64.NO_WRAP));
    }

    public void handleError(DisplayableSharedWindow window, Context context) {
        Log.e(TAG, "Handling error for pdf document");

        // success false makes displayWindow show the error view instead of data and tell the
        // listener. It runs on the main thread after loading() has created the overlay there; the
        // error may come on a download thread, which can create no web view.
        openWindow(window, null, false);
    }

    public void setDocumentListener(DocumentListener listener) {
        synchronized (lock) {
            this.documentListener = listener;
        }
    }

    private void createOverlay() {
        synchronized (lock) {
            docOverlay = manager.addDocumentOverlay(constraints);
        }
    }

    @Override
    public void closeDocument(final boolean isLocal) {
        // The null check is made under lock, but the posted runnable reads docOverlay again when
        // it runs on the main thread.
        synchronized (lock) {
            if (docOverlay != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        docOverlay.close(isLocal);
                    }
                });
            }
        }
    }

    @Override
    public void loading() {
        // Posted rather than run directly because the overlay holds views. Main-looper messages
        // run in posting order, so calling this before openWindow means the overlay exists when
        // displayWindow runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                createOverlay();
            }
        });
    }

    /**
     * dataURI is only read when success is true. handleError passes null with false.
     */
    protected void openWindow(SharedWindow window, final String dataURI, final boolean success) {
        final Handler handler = new Handler(Looper.getMainLooper());

        window.open(new AssistAEDListenerWrapper() {
            @Override
            public void onOpened(SharedWindow window) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayWindow(window, dataURI, success);
                    }
                });
            }

            @Override
            public void onParticipantJoined(AEDParticipant participant, AEDTopic topic) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AssistDocumentOverlay overlay = getOverlay();

                        if (overlay != null) {
                            View webOverlayView = overlay.getContentView();

                            // The drawing cache gives a bitmap of the overlay's current content,
                            // with caching switched on only for this capture. The bitmap may be
                            // null, for example when the view has no size yet, and then nothing is
                            // sent.
                            webOverlayView.setDrawingCacheEnabled(true);
                            Bitmap bitmapFromCache = webOverlayView.getDrawingCache();

                            if (bitmapFromCache != null) {
                                // The window is resized to the captured bitmap before the forced
                                // send, so its size matches the image being sent.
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

    protected void openWindow(SharedWindow window, final String dataURI) {
        openWindow(window, dataURI, true);
    }

    private void displayWindow(final SharedWindow window, String dataURI, boolean success) {
        // Set before linking, so the first image sent and the monitor installed below use the same
        // factor of 2.
        window.setChunkedImageScaleFactor(PDF_SCALE_FACTOR);

        AssistDocumentOverlay overlay = getOverlay();

        Log.i(TAG, "Attempting to display pdf document");

        if (success) {
            overlay.displayData(dataURI);

            synchronized (lock) {
                if (documentListener != null) {
                    documentListener.success(overlay);
                }
            }
        } else {
            overlay.displayError();

            synchronized (lock) {
                if (documentListener != null) {
                    documentListener.error(overlay);
                }
            }
        }

        ((DisplayableSharedWindow) window).linkWithOverlayAndSendImage(getOverlay(), true);
        getOverlay().setOnViewChangedListener(new OverlayViewChangedMonitor(window, manager, PDF_SCALE_FACTOR));
    }

    protected AssistDocumentOverlay getOverlay() {
        synchronized (lock) {
            return docOverlay;
        }
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.PDF;
    }
}
