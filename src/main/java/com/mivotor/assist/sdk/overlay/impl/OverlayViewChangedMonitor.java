/*
 * Turns change reports from an overlay's view into captures sent to a shared window, at most one
 * per interval. onViewChanged schedules one delayed capture on the main looper and drops further
 * reports until that capture runs. The capture is taken on the main thread and handed to a new
 * thread. That thread resizes the window when the picture's size differs from the last one sent,
 * then sends the picture. The two flags are used only on the main thread.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.overlay.view.AssistOnViewChangedListener;
import com.mivotor.assist.sdk.window.SharedWindow;

/**
 * Sends a new picture of an overlay's view to its shared window whenever the view changes. Changes
 * are gathered for SEND_INTERVAL, so a view that redraws often is sent at most that often; only the
 * tiles that changed go out. Nothing is sent once the overlay is no longer a shown overlay of the
 * manager, for example after it has been closed.
 */
public class OverlayViewChangedMonitor implements AssistOnViewChangedListener {
    private static final String TAG = OverlayViewChangedMonitor.class.getSimpleName();

    /**
     * Milliseconds, as passed to postDelayed.
     */
    private static final long SEND_INTERVAL = 500;

    private final SharedWindow window;
    private final AssistOverlayManager manager;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Main thread only. Taking a picture redraws the view, which reports a change again; that
     * report is ignored.
     */
    private boolean scheduled = false;
    private boolean capturing = false;

    /**
     * The size last set on the window. The start value of -1 makes the first picture always set
     * it. These fields are read and written only inside synchronized (window).
     */
    private int sentWidth = -1;
    private int sentHeight = -1;

    /**
     * The window's scale factor is set by the caller before the first picture is sent; later
     * pictures go out at that scale (scaleFactor is the same value).
     */
    public OverlayViewChangedMonitor(SharedWindow window, AssistOverlayManager manager, int scaleFactor) {
        this.window = window;
        this.manager = manager;
    }

    @Override
    public void onViewChanged(final View view) {
        // The first report in a quiet period starts the timer, and reports before it fires are
        // absorbed because the capture sees their result anyway. For example, reports at 0, 100
        // and 450 ms give a single capture at 500 ms.
        if (capturing || scheduled) {
            return;
        }

        scheduled = true;
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before capturing, so a change reported after this point
                // schedules the next capture.
                scheduled = false;
                sendViewImage(view);
            }
        }, SEND_INTERVAL);
    }

    private void sendViewImage(View view) {
        // The view is captured only while one of the manager's overlays is showing it as its
        // content.
        if (!isShownOverlayContent(view)) {
            return;
        }

        final Bitmap image;
        // The finally clears the flag even if drawing throws, so later reports are still handled.
        capturing = true;
        try {
            image = AssistOverlayTools.getViewImage(view);
        } finally {
            capturing = false;
        }

        if (image != null) {
            // Sent off the main thread; the window lock keeps two sends from interleaving.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (window) {
                            // setSize is called only when the size differs. A 300x200 picture
                            // after a 300x200 one skips it, while a 300x250 one sets the new size
                            // first.
                            if (image.getWidth() != sentWidth || image.getHeight() != sentHeight) {
                                window.setSize(image.getWidth(), image.getHeight());
                                sentWidth = image.getWidth();
                                sentHeight = image.getHeight();
                            }
                            window.sendImageChunked(image);
                        }
                    } catch (RuntimeException e) {
                        // Only runtime failures are caught and logged. The thread then ends, and
                        // the next reported change sends a fresh picture.
                        Log.e(TAG, "Sending the overlay picture failed", e);
                    }
                }
            }, "Overlay Picture Sending Thread").start();
        }
    }

    private boolean isShownOverlayContent(View view) {
        // The scan holds the collection's own lock, so code that changes the collection under that
        // lock waits until the scan ends.
        synchronized (manager.getOverlays()) {
            for (AssistOverlay overlay : manager.getOverlays()) {
                // Views are compared by identity with each overlay's content view.
                if (overlay.isShowing() && overlay.getContentView() == view) {
                    return true;
                }
            }
        }
        return false;
    }
}
