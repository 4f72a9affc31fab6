/*
 * A pointer overlay built at wrap-content size whose content is an ImageView created on first
 * request. showSpotlight may be called from any thread: it posts to the main looper, makes the
 * image visible and moves the overlay so that the image's centre lands on the given point.
 * getStaticImage returns null, so the spotlight offers no picture of itself.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mivotor.assist.sdk.overlay.AssistSpotlightOverlay;
import com.mivotor.assist.sdk.resources.ResourceHelper;

/**
 * A marker the agent points with. It is a non-touchable overlay holding the "assist_spotlight"
 * drawable, invisible until the agent first shows it, and then centred on the point it was shown
 * at.
 */
public class AssistSpotlightOverlayImpl extends AssistOverlayImpl implements AssistSpotlightOverlay {

    private Context context;
    private ImageView contentView;
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    public AssistSpotlightOverlayImpl(Context context, View parentView) {
        super(context, parentView, false, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, null, 0);
        this.context = context;
    }

    @Override
    public View getOverlayContent() {
        // The view is built once and kept. showSpotlight changes the visibility of this same
        // field, so getOverlayContent must have run before a spotlight is shown.
        if (contentView == null) {
            contentView = new ImageView(context);
            contentView.setImageResource(ResourceHelper.getDrawableId(context, "assist_spotlight"));
            contentView.setVisibility(View.INVISIBLE);
        }
        return contentView;
    }

    @Override
    public Bitmap getStaticImage() {
        return null;
    }

    @Override
    public void showSpotlight(final int x, final int y) {
        // Spotlight commands arrive on the message thread; views change on the main thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                contentView.setVisibility(View.VISIBLE);
                // Subtracting half the size centres the overlay on the point. With a 40x40
                // overlay, showSpotlight(200, 300) moves it to (180, 280).
                move(x - getWidth() / 2, y - getHeight() / 2, false);
            }
        });
    }
}
