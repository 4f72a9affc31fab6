/*
 * Image overlay that keeps the picture in two forms: the display bitmap, shown in an ImageView and
 * returned as the still image, and the original bytes returned for the agent. The layout with the
 * image and a close button is inflated lazily on first use. getViewToResize ties the superclass's
 * resizing to the ImageView rather than to the whole content.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.overlay.AssistImageOverlay;
import com.mivotor.assist.sdk.resources.ResourceHelper;

/**
 * Shows a shared image in a closeable overlay that the user can drag and pinch. The bitmap shown
 * may be scaled down to fit the device; the agent gets the original bytes.
 */
public class AssistImageOverlayImpl extends AssistDraggableResizeableOverlay implements AssistImageOverlay {

    private Context context;
    private Bitmap displayBitmap;
    private byte[] imageBytes;

    private View contentView;
    private ImageView imageView;

    public AssistImageOverlayImpl(Context context, AssistSharedDocumentViewConstraints constraints, View parentView, Bitmap displayBitmap, byte[] imageBytes) {
        super(context, constraints, parentView);
        this.context = context;
        this.displayBitmap = displayBitmap;
        // The array is kept by reference; getImageBytes returns that same array.
        this.imageBytes = imageBytes;
    }

    @Override
    public byte[] getImageBytes() {
        return imageBytes;
    }

    @Override
    public Bitmap getStaticImage() {
        return displayBitmap;
    }

    @Override
    public View getOverlayContent() {
        // Built once; later calls return the cached view, and imageView is assigned only here.
        if (contentView == null) {
            contentView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId(context, "assist_closeable_image"), null);
            imageView = contentView.findViewById(ResourceHelper.getId(context, "assist_overlay_image_view"));
            imageView.setImageBitmap(displayBitmap);
            setButtonCloseListener(contentView.findViewById(ResourceHelper.getId(context, "assist_overlay_close_button")));
        }
        return contentView;
    }

    /**
     * The image is resized; the content wraps it, so the content's measured size follows and a
     * pinch scales on from the current size.
     */
    @Override
    protected View getViewToResize() {
        // Called for its side effect: it ensures imageView is set before being returned, even when
        // init has not run yet.
        getOverlayContent();
        return imageView;
    }
}
