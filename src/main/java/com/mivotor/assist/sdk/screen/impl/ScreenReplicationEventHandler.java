/*
 * Handles screen-sharing messages by capturing the current activity, halving the image, cutting it
 * into 40 by 40 tiles and sending through the share window only tiles that differ from the last
 * tile cached at the same grid position. A force-refresh message or a change in screen size clears
 * that cache, so every tile is sent again, and a size change is also given to the window and an
 * optional size listener. Sending is skipped while the window reports sharing paused. When a sent
 * tile overlaps an annotation and has changed significantly, the update listener is called once
 * after all tiles of that frame.
 */
package com.mivotor.assist.sdk.screen.impl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mivotor.assist.sdk.aed.impl.AssistAEDInputManager;
import com.mivotor.assist.sdk.core.AnnotationDrawableView;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.ScreenHelper;
import com.mivotor.assist.sdk.core.WindowImageType;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;
import com.mivotor.assist.sdk.screen.OnScreenSizeChangedListener;
import com.mivotor.assist.sdk.screen.OnScreenUpdateListener;
import com.mivotor.assist.sdk.window.ScreenShareWindow;

public final class ScreenReplicationEventHandler extends Handler {
    /**
     * Tile size is in halved pixels, so each tile covers 80 by 80 pixels of the real screen.
     */
    private static final int SCREEN_CHUNK_WIDTH = 40;
    private static final int SCREEN_CHUNK_HEIGHT = 40;

    private static final String TAG = ScreenReplicationEventHandler.class.getSimpleName();
    
    private AssistCore core;
    private ScreenShareWindow window;
    /**
     * -1 means no width has been sent yet, so the first screenshot always counts as a size change.
     */
    private int screenWidthSizeSentToAgent = -1;
    private OnScreenUpdateListener onScreenUpdateListener;
    /**
     * Indexed [column][row] by tile position; null means nothing is cached, so every tile is sent.
     */
    private Bitmap[][] previousChunks;
    private AssistAnnotationOverlay annotationOverlay;
    private OnScreenSizeChangedListener onScreenSizeChangedListener;
    
    public ScreenReplicationEventHandler(AssistCore core, ScreenShareWindow window, AssistAnnotationOverlay annotationOverlay) {
        this.core = core;
        this.window = window;
        this.annotationOverlay = annotationOverlay;
    }
    
    public void setOnScreenSizeChangedListener(OnScreenSizeChangedListener listener) {
        this.onScreenSizeChangedListener = listener;
    }
    
    public void setOnScreenUpdateListener(OnScreenUpdateListener listener) {
        this.onScreenUpdateListener = listener;
    }
    
    @Override
    public void handleMessage(Message msg) {
        // Only the what code is used, to pick out force-refresh messages; every message triggers a
        // capture.
        final int messageType = msg.what;
        Activity currentActivity = core.getCurrentActivity();
        
        // Each captured screenshot is handled on a new thread. Threads from separate messages can
        // overlap and share previousChunks and screenWidthSizeSentToAgent. The send and the resets
        // of previousChunks are synchronized on window.
        ScreenHelper.takeScreenshot(currentActivity, new ScreenHelper.OnScreenShotCapturedListener() {
            @Override
            public void onScreenshotCaptured(final Bitmap screenshot) {
                // A null screenshot drops the message with nothing sent and nothing logged.
                if (screenshot != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (messageType == AssistAEDInputManager.FORCE_REFRESH_MESSAGE) {
                                    Log.i(TAG, "Force screen refresh");
                                    synchronized (window) {
                                        previousChunks = null;
                                    }
                                    
                                    // A force refresh resends the size and clears the cache even
                                    // when the size is unchanged.
                                    window.setSize(screenshot.getWidth(), screenshot.getHeight());
                                }
                                
                                // A new width or height (the window holds the height last sent)
                                // resets the tiles and notifies the listener.
                                if (screenWidthSizeSentToAgent == -1 || screenWidthSizeSentToAgent != screenshot.getWidth()
                                        || window.getHeight() != screenshot.getHeight()) {
                                    // Tell the window about the new screen size.
                                    window.setSize(screenshot.getWidth(), screenshot.getHeight());
                                    
                                    // Only the width is stored here; the height is compared
                                    // against the value the window holds.
                                    screenWidthSizeSentToAgent = screenshot.getWidth();
                                    if (onScreenSizeChangedListener != null) {
                                        onScreenSizeChangedListener.onScreenSizeChanged(screenshot.getWidth(), screenshot.getHeight());
                                    }
                                    
                                    synchronized (window) {
                                        previousChunks = null;
                                    }
                                }
                                
                                
                                // We halve the width and height of the screen for transmission.
                                float width = screenshot.getWidth();
                                float height = screenshot.getHeight();
                                
                                float scale = 2;
                                float newWidth = width / scale;
                                float newHeight = height / scale;
                                
                                // Example: 1080x1920 becomes 540x960; odd sizes are truncated, so
                                // a width of 1081 also gives 540.
                                final Bitmap scaledBitmap = Bitmap.createScaledBitmap(screenshot, (int) newWidth, (int) newHeight, true);
                                // The full-size screenshot is recycled once scaled and must not be
                                // used after this point.
                                screenshot.recycle();
                                
                                synchronized (window) {
                                    // Only send if applicable
                                    if (!window.isScreenSharePaused()) {
                                        // Scale factor 2 maps tile coordinates in the halved image
                                        // back to full-screen coordinates.
                                        sendChunksDownWire(scaledBitmap, 2);
                                    }
                                }
                                
                                scaledBitmap.recycle();
                            }
                            catch (Throwable e) {
                                Log.e(TAG, "An error occurred when sending screen image", e);
                            }
                        }
                    }, "Screen Replication Sharing Thread").start();
                }
            }
        });
    }
    
    /**
     * Called while holding the window's monitor, since it reads and fills previousChunks. Tiles
     * are visited column by column, top to bottom within each column.
     */
    private void sendChunksDownWire(Bitmap scaledBitmap, int scaleFactor) {
        int scaledImageWidth = scaledBitmap.getWidth();
        int scaledImageHeight = scaledBitmap.getHeight();

        // Split the image into chunks.
        boolean clearAnnotations = false;
        for (int x = 0; x < scaledImageWidth; x += SCREEN_CHUNK_WIDTH) {
            for (int y = 0; y < scaledImageHeight; y += SCREEN_CHUNK_HEIGHT) {
                
                // We default to a full chunk and recalculate if we're at the edge.
                int usedWidth = SCREEN_CHUNK_WIDTH;
                int usedHeight = SCREEN_CHUNK_HEIGHT;
                
                // Edge tiles are narrower: for a width of 540 the last column starts at x = 520
                // and is 20 wide.
                if ((x + SCREEN_CHUNK_WIDTH) > scaledImageWidth) {
                    usedWidth = (scaledImageWidth - x);
                }
                
                if ((y + SCREEN_CHUNK_HEIGHT) > scaledImageHeight) {
                    usedHeight = (scaledImageHeight - y);
                }
                
                Bitmap aChunk;
                try {
                    aChunk = Bitmap.createBitmap(scaledBitmap, x, y, usedWidth, usedHeight);
                }
                catch (IllegalArgumentException e) {
                    Log.w(TAG, "jdoe - Tmp patch for aspect ratio calc - will fix this ASAP! " + e.getMessage(), e);
                    // A tile that cannot be cut is skipped without updating its cache slot, so the
                    // older tile there stays for the next comparison.
                    continue;
                }
                
                // If a chunk is the same as the previous one at this position there is
                // no need to send it, since nothing has changed.
                boolean sendChunks = true;
                Bitmap previousChunk = null;
                if (previousChunks == null) {
                    // Sized one past the number of full tiles: 540x960 gives 14 by 25 slots,
                    // covering the narrower column at x = 520. A freshly allocated array means the
                    // current tile has no previous tile to compare against, so it is sent.
                    previousChunks = new Bitmap[(scaledImageWidth / SCREEN_CHUNK_WIDTH) + 1][(scaledImageHeight / SCREEN_CHUNK_HEIGHT) + 1];
                }
                else {
                    previousChunk = previousChunks[x / SCREEN_CHUNK_WIDTH][y / SCREEN_CHUNK_HEIGHT];
                    // sameAs compares dimensions, config and pixel data, so an unchanged region is
                    // not sent again.
                    if (previousChunk != null && previousChunk.sameAs(aChunk)) {
                        sendChunks = false;
                    }
                }
                
                // Chunks are kept unrecycled so they can be compared against the next update.
                previousChunks[x / SCREEN_CHUNK_WIDTH][y / SCREEN_CHUNK_HEIGHT] = aChunk;
                if (sendChunks) {
                    // Example: the tile at (520, 920) sized 20x40 is sent as (1040, 1840) sized
                    // 40x80.
                    int xLoc = x * scaleFactor;
                    int yLoc = y * scaleFactor;
                    int chunkWidth = usedWidth * scaleFactor;
                    int chunkHeight = usedHeight * scaleFactor;

                    window.sendImageData(aChunk, xLoc, yLoc, chunkWidth, chunkHeight, WindowImageType.PNG);

                    RectF screenArea = new RectF(xLoc, yLoc, xLoc + chunkWidth, yLoc + chunkHeight);

                    // Once one significant change is found, later tiles skip the annotation and
                    // change checks for this frame.
                    if (!clearAnnotations && isIntersectedByAnnotation(screenArea)) {
                        // Only clear the annotations if the chunk has changed significantly... if that change is
                        // just the drawing of a line then this isn't relevant.
                        if (ChunkChangeAnalyser.chunkHasChangedSignificantly(previousChunk, aChunk)) {
                            clearAnnotations = true;
                        }
                    }
                }
            }
        }
        
        // The listener fires at most once per frame, after all tiles have been sent.
        if (onScreenUpdateListener != null && clearAnnotations) {
            onScreenUpdateListener.onScreenUpdate();
        }
    }
    
    private boolean isIntersectedByAnnotation(RectF area) {
        // The overlay's annotation view decides whether any annotation lies within the given
        // full-screen area.
        AnnotationDrawableView annotationView = annotationOverlay.getAnnotationView();
        return annotationView.containsAnnotation(area);
    }
}
