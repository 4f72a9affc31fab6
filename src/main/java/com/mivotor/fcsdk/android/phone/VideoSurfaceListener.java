package com.mivotor.fcsdk.android.phone;

/**
 * Events of a {@link VideoSurface}.
 */
public interface VideoSurfaceListener {

    /**
     * The video shown has a new frame size.
     */
    void onFrameSizeChanged(int width, int height, VideoSurface.Endpoint endpoint, VideoSurface surface);

    /**
     * The surface has begun to show video.
     */
    void onSurfaceRenderingStarted(VideoSurface surface);
}
