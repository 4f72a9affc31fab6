/*
 * Links a movable shared window to an on-screen overlay and keeps the two in step: moving the
 * overlay moves the window, a window move reported by the moved listener moves the overlay, and
 * closing the overlay closes the window. Linking places the window at the overlay's screen
 * location and routes agent mouse events to the overlay's content view. It then sends the
 * overlay's image, either as a single JPEG block or as PNG chunks.
 */
package com.mivotor.assist.sdk.window.impl;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.ViewGroup;

import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.WindowImageType;
import com.mivotor.assist.sdk.mouse.impl.OverlayClickedHandler;
import com.mivotor.assist.sdk.overlay.AssistImageOverlay;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.overlay.OverlayListener;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.listener.OnSharedWindowMovedListener;

public class DisplayableMoveableSharedWindowImpl extends MoveableSharedWindowImpl implements
        OverlayListener,
        OnSharedWindowMovedListener,
        DisplayableSharedWindow {

    protected AssistOverlay linkedOverlay;

    private static String TAG = DisplayableMoveableSharedWindowImpl.class.getSimpleName();

    public DisplayableMoveableSharedWindowImpl(AEDTopic parentTopic, AssistCore core,
                                               AssistConfig config,
                                               boolean isInteractive) {
        super(parentTopic, core, config, isInteractive);

        // Registers this window as its own moved listener, so onSharedWindowMoved can move the
        // linked overlay.
        addOnMovedListener(this);
    }


    /**
     * Moves the shared window to the new location of the overlay.
     *
     * @param x
     * @param y
     */
    @Override
    public void onOverlayMoved(int x, int y) {
        Log.i(TAG, "IMG onOverlayMoved location to send x=" + x + " y=" + y);

        // The overlay's new position is passed on to move.
        move(x, y);
    }

    /**
     * Size changes of the overlay are ignored.
     *
     * @param viewWidth
     * @param viewHeight
     */
    @Override
    public void onOverlaySizeChanged(int viewWidth, int viewHeight) {
    }

    @Override
    public void onOverlayClosed(boolean closedByUser) {
        // The window topic is closed whether or not the user closed the overlay.
        close();
    }

    @Override
    public void onSharedWindowMoved(int x, int y) {
        // Before either link method has run, linkedOverlay is null and move reports are ignored.
        if (linkedOverlay != null) {
            linkedOverlay.move(x, y, false);
        }
    }

    @Override
    public void linkWithOverlayAndSendImageBytes(AssistImageOverlay imageOverlay,
                                                 boolean forceImageResend) {
        Log.i(TAG, "IMG linkWithOverlayAndSendImageBytes() ENTRY");
        this.linkedOverlay = imageOverlay;
        linkedOverlay.addOverlayListener(this);

        // getLocationOnScreen fills index 0 with x and index 1 with y, which are used as the
        // window's starting position.
        int[] location = new int[2];
        linkedOverlay.getLocationOnScreen(location);
        move(location[0], location[1]);

        // Each link call adds another OverlayClickedHandler, and agent mouse events are delivered
        // to the overlay's content view.
        addOnMouseEventListener(new OverlayClickedHandler(core,
                (ViewGroup) imageOverlay.getContentView()));

        byte[] imageBytes = imageOverlay.getImageBytes();
        // The whole image is sent as one chunk at (0, 0) covering its full width and height,
        // labelled JPEG, after setSize. With no image bytes, nothing is sent.
        if (imageBytes != null) {
            int imageWidth = imageOverlay.getWidth();
            int imageHeight = imageOverlay.getHeight();
            setSize(imageWidth, imageHeight);
            sendImageData(imageBytes, 0, 0, imageWidth, imageHeight, WindowImageType.JPEG);
        }
    }

    @Override
    public void linkWithOverlayAndSendImage(AssistOverlay overlay,
                                            boolean forceImageResend) {
        Log.i(TAG, "IMG linkWithOverlayAndSendImage() ENTRY");
        linkedOverlay = overlay;
        linkedOverlay.addOverlayListener(this);

        int[] location = new int[2];
        linkedOverlay.getLocationOnScreen(location);
        move(location[0], location[1]);

        addOnMouseEventListener(new OverlayClickedHandler(core, (ViewGroup) overlay
                .getContentView()));

        Bitmap image = overlay.getStaticImage();
        // The size is sent before the chunks. When forceImageResend is set, the chunked sender is
        // told to resend.
        if (image != null) {
            setSize(image.getWidth(), image.getHeight());
            sendImageChunked(image, forceImageResend);
        }
    }
}
