/*
 * Downscales each snapshot, cuts it into a grid of tiles and compares each tile with the one at
 * the same place in the previous call, so repeated snapshots cost only the tiles that changed. The
 * only state kept between calls is that grid, which is replaced whenever its shape changes or a
 * resend is forced. Each changed tile goes out through the SharedWindow in full-image pixels. The
 * annotation overlay is asked only to decide whether the screen-update listener fires.
 */
package com.mivotor.assist.sdk.window.impl;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.mivotor.assist.sdk.core.AnnotationDrawableView;
import com.mivotor.assist.sdk.core.WindowImageType;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;
import com.mivotor.assist.sdk.screen.OnScreenUpdateListener;
import com.mivotor.assist.sdk.screen.impl.ChunkChangeAnalyser;
import com.mivotor.assist.sdk.window.SharedWindow;

/**
 * Sends an image to a shared window in tiles, the way the screen is shared: the image is scaled
 * down by the scale factor and cut into chunkWidth x chunkHeight tiles, and only the tiles that
 * differ from the last image sent go out, with positions and sizes scaled back up to the full
 * image. When a changed tile lies under an annotation, the screen-update listener is told once
 * after the pass.
 */
public class ChunkedImageSender {

    private final SharedWindow window;
    private final int chunkWidth;
    private final int chunkHeight;
    /**
     * Divides the image size and multiplies the sent positions; it must be at least 1, since zero
     * would divide by zero in sendImage.
     */
    private final int scaleFactor;
    /**
     * May be null; then no tile counts as lying under an annotation.
     */
    private final AssistAnnotationOverlay annotationOverlay;
    /**
     * Null means changes under annotations are not reported.
     */
    private OnScreenUpdateListener onScreenUpdateListener;

    /**
     * The tiles last sent, by column and row; null until the first image is sent.
     */
    private Bitmap[][] previousChunks;

    public ChunkedImageSender(SharedWindow window, int chunkWidth, int chunkHeight, int scaleFactor,
                              AssistAnnotationOverlay annotationOverlay) {
        this.window = window;
        this.chunkWidth = chunkWidth;
        this.chunkHeight = chunkHeight;
        this.scaleFactor = scaleFactor;
        this.annotationOverlay = annotationOverlay;
    }

    public void setOnScreenUpdateListener(OnScreenUpdateListener listener) {
        this.onScreenUpdateListener = listener;
    }

    /**
     * Synchronized because images come from the UI thread, the resize thread and the transport
     * thread, and all of them share the stored tiles.
     *
     * @param forceResend send every tile, changed or not
     */
    public synchronized void sendImage(Bitmap image, boolean forceResend) {
        // Example: a 800x600 snapshot at scale factor 2 is cut from a 400x300 copy, and the tile
        // at 40,0 goes out at 80,0 with size 80x80.
        Bitmap scaledImage = Bitmap.createScaledBitmap(image,
                Math.max(1, image.getWidth() / scaleFactor),
                Math.max(1, image.getHeight() / scaleFactor), true);
        // Because the downscale truncates, an 801-pixel width at factor 2 scales to 400, and the
        // sent tiles span only 800 pixels.
        int scaledWidth = scaledImage.getWidth();
        int scaledHeight = scaledImage.getHeight();
        // Ceiling division counts a partial tile: 400 pixels in 40-pixel tiles gives 10 columns,
        // and 410 gives (410+39)/40 = 11.
        int columns = (scaledWidth + chunkWidth - 1) / chunkWidth;
        int rows = (scaledHeight + chunkHeight - 1) / chunkHeight;

        // A new size means no stored tile matches any more, so all are sent.
        if (forceResend || previousChunks == null || previousChunks.length != columns
                || previousChunks[0].length != rows) {
            // The new grid holds only nulls, so every tile in the pass below fails the comparison
            // and is sent.
            previousChunks = new Bitmap[columns][rows];
        }

        boolean screenUpdated = false;
        for (int x = 0; x < scaledWidth; x += chunkWidth) {
            for (int y = 0; y < scaledHeight; y += chunkHeight) {
                // Tiles at the right and bottom edges are cut to what is left of the image.
                int usedWidth = Math.min(chunkWidth, scaledWidth - x);
                int usedHeight = Math.min(chunkHeight, scaledHeight - y);
                Bitmap chunk = Bitmap.createBitmap(scaledImage, x, y, usedWidth, usedHeight);

                // The new tile replaces the stored one before the comparison, so the next call
                // compares against this image even when the tile is unchanged.
                Bitmap previousChunk = previousChunks[x / chunkWidth][y / chunkHeight];
                previousChunks[x / chunkWidth][y / chunkHeight] = chunk;
                // A tile equal to the stored one is skipped completely, including the annotation
                // check.
                if (previousChunk != null && previousChunk.sameAs(chunk)) {
                    continue;
                }

                // Scaled back to full-image pixels, so the receiver and the annotation test share
                // one coordinate space.
                int xLoc = x * scaleFactor;
                int yLoc = y * scaleFactor;
                int sentWidth = usedWidth * scaleFactor;
                int sentHeight = usedHeight * scaleFactor;
                // The Bitmap form of sendImageData compresses the tile as PNG.
                window.sendImageData(chunk, xLoc, yLoc, sentWidth, sentHeight, WindowImageType.PNG);

                // A tile that only gained a drawn line has not changed significantly.
                if (!screenUpdated
                        && isIntersectedByAnnotation(new RectF(xLoc, yLoc, xLoc + sentWidth, yLoc + sentHeight))
                        && ChunkChangeAnalyser.chunkHasChangedSignificantly(previousChunk, chunk)) {
                    // Once the flag is set it short-circuits the checks, so later tiles in the
                    // pass skip the annotation and change analysis.
                    screenUpdated = true;
                }
            }
        }

        // The listener fires at most once per call, and only after every changed tile has been
        // sent.
        if (screenUpdated && onScreenUpdateListener != null) {
            onScreenUpdateListener.onScreenUpdate();
        }
    }

    /**
     * The area is in full-image coordinates, the same space the tile was sent in.
     */
    private boolean isIntersectedByAnnotation(RectF area) {
        if (annotationOverlay == null) {
            return false;
        }
        AnnotationDrawableView annotationView = annotationOverlay.getAnnotationView();
        // A missing annotation view counts as no annotation.
        return annotationView != null && annotationView.containsAnnotation(area);
    }
}
