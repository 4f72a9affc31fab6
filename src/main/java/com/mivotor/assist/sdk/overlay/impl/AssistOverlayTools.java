/*
 * Static helpers that make bitmaps from overlay content. One shrinks a bitmap so that neither side
 * is larger than the display. The other renders a view into a new ARGB bitmap, laying the view out
 * first when it has no size yet.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Bitmap helpers for the overlays.
 */
public final class AssistOverlayTools {

    private AssistOverlayTools() {
    }

    /**
     * Returns the bitmap scaled down, keeping its aspect ratio, to fit the display, or the bitmap
     * itself when it fits already.
     */
    public static Bitmap scaleBitmapIfTooBigToDisplayOnDevice(Context context, Bitmap bitmap) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller of the two ratios is the one that makes both sides fit. A ratio of 1 or more
        // means the bitmap already fits on the display.
        float scale = Math.min((float) metrics.widthPixels / bitmap.getWidth(),
                (float) metrics.heightPixels / bitmap.getHeight());

        // Math.max(1, ...) stops a very thin bitmap from collapsing to a side of 0. For example, a
        // 10000x1 bitmap on a 1080-wide display gets scale 0.108, so its height truncates to 0 and
        // is raised to 1.
        if (scale < 1) {
            // For example, 2000x1000 on a 1080-wide display becomes 1080x540.
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        }
        return bitmap;
    }

    /**
     * Draws the view into a new bitmap of its size. A view not laid out yet is first measured and
     * laid out at its own size. Returns null when the view has no size.
     */
    public static Bitmap getViewImage(View view) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            // UNSPECIFIED specs let the view report the size it wants. The layout call then
            // applies that size at the origin, so getWidth and getHeight become non-zero.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // A size still at zero after layout means the view asks for no space at all, and a bitmap
        // with a zero side cannot be created.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }

        // ARGB_8888 keeps the alpha channel, so the transparent parts of an overlay stay
        // transparent in the picture.
        Bitmap image = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(image));
        return image;
    }
}
