/*
 * Declares what a shared window offers: opening with a listener and closing, its topic, metadata
 * and topic listener, and its size. It sends images either as a region with position, size and
 * image type, or as a whole bitmap in chunks scaled by a settable factor. It also clears
 * annotations and takes mouse-event listeners.
 */
package com.mivotor.assist.sdk.window;

import android.graphics.Bitmap;

import com.mivotor.assist.aed.AEDMetadata;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicListener;
import com.mivotor.assist.sdk.core.WindowImageType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;
import com.mivotor.assist.sdk.window.listener.OnSharedWindowOpenedListener;

public interface SharedWindow {
    void open(OnSharedWindowOpenedListener listener);
    void close();

    void setAEDTopicListener(AEDTopicListener listener);

    AEDMetadata getMetadata();
    AEDTopic getTopic();

    int getWidth();
    int getHeight();
    void setSize(int width, int height);
    void setChunkedImageScaleFactor(int scaleFactor);
    void sendImageData(byte[] imageData, int xPos, int yPos, int width, int height, WindowImageType imageType);
    void sendImageData(Bitmap image, int xPos, int yPos, int width, int height, WindowImageType imageType);
    void sendImageChunked(Bitmap image);
    /**
     * In the document classes here, the forced chunked send always follows setSize with the
     * bitmap's own width and height.
     */
    void sendImageChunked(Bitmap image, boolean forceResend);
    void clearAnnotations();
    void addOnMouseEventListener(OnMouseEventListener listener);

}
