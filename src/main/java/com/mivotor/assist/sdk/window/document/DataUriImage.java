/*
 * Wraps the received bytes in an ImageOverlay task whose getImageBytes just returns them. The task
 * is passed to openTopicAndDisplay with the window and then started. handleError follows the same
 * path with null bytes.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.impl.DocumentType;

/**
 * An image pushed as bytes over the socket; bytes that are no image show the error overlay.
 */
public class DataUriImage extends AbstractImageDocument implements DataUriDocument {

    private final AssistOverlayManager manager;

    public DataUriImage(AssistOverlayManager manager, AssistSharedDocumentViewConstraints constraints) {
        super(constraints);
        this.manager = manager;
    }

    @Override
    public void loadDocument(byte[] data, DisplayableSharedWindow window, Context context) {
        // The anonymous subclass supplies only the bytes; the rest of the task comes from
        // ImageOverlay.
        ImageOverlay<byte[]> task = new ImageOverlay<byte[]>(window, manager, context) {
            @Override
            protected byte[] getImageBytes(byte[]... params) {
                return params[0];
            }
        };
        // Called before execute, so this setup happens before the task starts.
        openTopicAndDisplay(task, task, window);
        task.execute(data);
    }

    @Override
    public void handleError(DisplayableSharedWindow window, Context context) {
        // Null data reaches getImageBytes as params[0] == null. A byte[] argument to a byte[]...
        // parameter is wrapped as its single element, so the task still starts with no bytes.
        loadDocument(null, window, context);
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.IMAGE;
    }
}
