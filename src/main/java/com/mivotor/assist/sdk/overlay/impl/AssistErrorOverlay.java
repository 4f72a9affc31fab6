/*
 * Draggable overlay whose content is an error text with a close button, inflated lazily from
 * resources looked up by name. It passes null coordinates, so its position comes from the
 * constraints alone. Its still image for the agent is rendered from the content view.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.resources.ResourceHelper;

/**
 * Shows an error message, for example for a shared image that could not be read, in a closeable
 * overlay that the user can drag.
 */
public class AssistErrorOverlay extends AssistDraggableOverlay {

    private Context context;
    private String errorMsg;

    private View contentView;

    public AssistErrorOverlay(Context context, AssistSharedDocumentViewConstraints constraints, View parentView, String errorMsg) {
        super(context, constraints, parentView, null);
        this.context = context;
        this.errorMsg = errorMsg;
    }

    @Override
    public View getOverlayContent() {
        // Inflated on first use and cached, so init and getStaticImage get the same view whichever
        // of them calls first.
        if (contentView == null) {
            contentView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId(context, "assist_closeable_error"), null);
            TextView errorMessage = contentView.findViewById(ResourceHelper.getId(context, "assist_overlay_error_message"));
            errorMessage.setText(errorMsg);
            setButtonCloseListener(contentView.findViewById(ResourceHelper.getId(context, "assist_overlay_close_button")));
        }
        return contentView;
    }

    @Override
    public Bitmap getStaticImage() {
        // Rendered from the view on each call, so it shows the message as it is currently laid
        // out.
        return AssistOverlayTools.getViewImage(getOverlayContent());
    }
}
