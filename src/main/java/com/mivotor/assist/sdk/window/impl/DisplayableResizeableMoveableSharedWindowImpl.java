/*
 * Adds resizing to a displayable, moveable shared window. Each incoming window-resized message
 * carries a width and a height. If an overlay is linked, the message resizes it and queues the
 * size on a background worker, and it then notifies every size listener. Local overlay size
 * changes feed the same worker. The worker waits one second, applies the latest size, resends the
 * image at that size and hands the overlay its on-screen location. The window's metadata gains a
 * "resizeable" entry on top of the parent's entries.
 */
package com.mivotor.assist.sdk.window.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.impl.AEDMetadataEntry;
import com.mivotor.assist.aed.util.UnsignedShort;
import com.mivotor.assist.sdk.agent.commands.Command;
import com.mivotor.assist.sdk.agent.messages.WindowResizedExpression;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.WindowImageType;
import com.mivotor.assist.sdk.overlay.AssistImageOverlay;
import com.mivotor.assist.sdk.window.ResizeableSharedWindow;
import com.mivotor.assist.sdk.window.listener.OnSharedWindowSizeChangedListener;

import java.util.ArrayList;
import java.util.List;

public class DisplayableResizeableMoveableSharedWindowImpl extends DisplayableMoveableSharedWindowImpl implements
        ResizeableSharedWindow {
    private static final String TAG = DisplayableResizeableMoveableSharedWindowImpl.class.getSimpleName();

    protected List<OnSharedWindowSizeChangedListener> sizeChangedListeners = new ArrayList<>();
    /**
     * Each window owns one worker, and so one background HandlerThread, which is started when the
     * window is constructed.
     */
    private ResizerWorker resizerWorker = new ResizerWorker();

    public DisplayableResizeableMoveableSharedWindowImpl(final AEDTopic parentTopic,
                                                         final AssistCore assistCore,
                                                         final AssistConfig config,
                                                         final boolean isInteractive) {
        super(parentTopic, assistCore, config, isInteractive);
        addSupportedMessage(new WindowResizedExpression(new Command() {
            @Override
            public void execute(byte[] command, AEDParticipant source, AEDTopic topic) {
                // Width is read from bytes 2–3 and height from bytes 4–5, and bytes 0–1 are not
                // read here, so a command shorter than six bytes throws.
                int width = UnsignedShort.asInteger(command[2], command[3]);
                int height = UnsignedShort.asInteger(command[4], command[5]);
                // Without a linked overlay, neither the overlay nor the worker is touched, but the
                // listeners below still receive the new size.
                if (linkedOverlay != null) {
                    linkedOverlay.resize(width, height, false);
                    // The overlay is resized at once, while the image resend and re-placement wait
                    // for the worker's delayed run.
                    resizerWorker.resize(width, height);
                }

                // Listeners are called in the order they were added, on whatever thread runs this
                // command.
                for (OnSharedWindowSizeChangedListener sizeChangedListener : sizeChangedListeners) {
                    sizeChangedListener.onSharedWindowSizeChanged(width, height);
                }
            }})
        );
    }

    public void addOnSizeChangedListener(OnSharedWindowSizeChangedListener sizeChangedListener) {
        sizeChangedListeners.add(sizeChangedListener);
    }

    /**
     * This path only feeds the worker: size listeners are not notified and the overlay is not
     * resized again.
     */
    public void onOverlaySizeChanged(final int width, final int height) {
        Log.i(TAG, "IMG onOverlaySizeChanged ENTRY");
        resizerWorker.resize(width, height);
    }

    @Override
    List<AEDMetadataEntry> getAdditionalMetadataEntries() {
        // The entry is appended to the list the parent returns, so that list must be mutable.
        List<AEDMetadataEntry> entries = super.getAdditionalMetadataEntries();
        entries.add(
                new AEDMetadataEntry("resizeable", "true"));

        return entries;
    }

    private class ResizerWorker {
        private final String TAG = ResizerWorker.class.getSimpleName();
        /**
         * Delay in milliseconds for postDelayed, so a run fires one second after the first request
         * of a burst.
         */
        private final long INTERVAL = 1000;

        private Handler handler;
        /**
         * True from posting until the run's finally block, and guarded by the worker's lock; while
         * it is true, further requests only overwrite the size.
         */
        private boolean scheduled;

        /**
         * Example: resize(800, 600) at 0 ms posts a run, resize(1024, 768) at 500 ms only
         * overwrites these fields, and at 1000 ms the run applies 1024x768.
         */
        private int lastWidth;
        private int lastHeight;

        public ResizerWorker() {
            HandlerThread handlerThread = new HandlerThread("ResizerWorker");
            handlerThread.start();
            // The Handler uses the new thread's looper, so the delayed runs never execute on the
            // caller's thread.
            handler = new Handler(handlerThread.getLooper());
        }

        // Coalesces resize requests: only the latest size is applied once the interval has passed
        private synchronized void resize(final int width, final int height) {
            lastWidth = width;
            lastHeight = height;
            if (!scheduled) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Under the worker's lock: a resize arriving meanwhile waits, then posts
                        // again, and no run mixes the sizes of two requests.
                        synchronized (ResizerWorker.this) {
                            try {
                                // The size is set before the image is sent, so the image goes out
                                // after the window already has the new size.
                                setSize(lastWidth, lastHeight);
                                sendWindowImageData();
                                // getLocationOnScreen fills index 0 with x and index 1 with y.
                                int[] location = new int[2];
                                linkedOverlay.getLocationOnScreen(location);
                                linkedOverlay.move(location[0], location[1]);
                            } finally {
                                // Clearing the flag in finally means a run that throws still lets
                                // the next resize post a new run; otherwise resizes would stop
                                // being applied.
                                scheduled = false;
                            }
                        }
                    }

                    private void sendWindowImageData() {
                        // Image overlays resend their stored JPEG bytes with the new bounds at
                        // origin 0,0, and any other overlay sends its static image scaled to the
                        // new size.
                        if (linkedOverlay instanceof AssistImageOverlay) {
                            AssistImageOverlay imgOverlay = (AssistImageOverlay) linkedOverlay;
                            // With no stored bytes, an image overlay sends nothing for this run.
                            if (imgOverlay.getImageBytes() != null) {
                                sendImageData(imgOverlay.getImageBytes(),
                                        0,
                                        0,
                                        lastWidth,
                                        lastHeight,
                                        WindowImageType.JPEG);
                            }
                        } else {
                            sendImageChunked(Bitmap.createScaledBitmap(linkedOverlay.getStaticImage(), lastWidth, lastHeight, false), true);
                        }
                    }
                }, INTERVAL);
                // The flag is set inside the same synchronized call as the post, so the run, which
                // needs the same lock, cannot see it before it is set.
                scheduled = true;
            }
        }
    }
}
