/*
 * Follows the same flow as DataUriImage, but the task reads its bytes from the HTTP connection,
 * which is disconnected whether the read succeeds or not. handleError calls loadDocument with no
 * connection, so readBytes returns null.
 */
package com.mivotor.assist.sdk.window.document;

import android.content.Context;
import android.util.Log;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.impl.DocumentType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;

/**
 * An image pushed as a URL. The image is read from the connection off the main thread; an image
 * that cannot be read shows the error overlay.
 */
public class UrlImage extends AbstractImageDocument implements UrlDocument {
    private static final String TAG = UrlImage.class.getSimpleName();

    private final AssistOverlayManager manager;

    public UrlImage(AssistOverlayManager manager, AssistSharedDocumentViewConstraints constraints) {
        super(constraints);
        this.manager = manager;
    }

    @Override
    public void loadDocument(HttpURLConnection conn, DisplayableSharedWindow window, Context context) {
        ImageOverlay<HttpURLConnection> task = new ImageOverlay<HttpURLConnection>(window, manager, context) {
            @Override
            protected byte[] getImageBytes(HttpURLConnection... params) {
                // getImageBytes runs inside the task, so the network read happens there rather
                // than in loadDocument.
                return readBytes(params[0]);
            }
        };
        openTopicAndDisplay(task, task, window);
        // The connection is passed as the single task parameter; reading and disconnecting happen
        // later, in readBytes.
        task.execute(conn);
    }

    @Override
    public void handleError(DisplayableSharedWindow window, Context context) {
        // Without a connection there are no bytes, so the error overlay is shown.
        loadDocument(null, window, context);
    }

    @Override
    public DocumentType getDocumentType() {
        return DocumentType.IMAGE;
    }

    /**
     * Reads the whole response body; null when there is no connection or the read fails.
     */
    static byte[] readBytes(HttpURLConnection conn) {
        if (conn == null) {
            return null;
        }
        // try-with-resources closes the stream before the finally disconnects. An HTTP error
        // status makes getInputStream throw an IOException, which lands in the catch.
        try (InputStream in = conn.getInputStream()) {
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            // The URL is logged, and null is returned just as for a missing connection.
            Log.e(TAG, "Failed reading pushed document from " + conn.getURL(), e);
            return null;
        } finally {
            // Disconnect runs on every path out of the method, including a failed read.
            conn.disconnect();
        }
    }
}
