package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native WebRTC engine's video track, used by tests and runs on a JVM: hands
 * each frame of its source to the renderers it is given while it is enabled.
 */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<VideoRenderer>();
    private volatile boolean disposed;

    VideoTrack(String id) {
        super(id);
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        // Removing does not dispose the renderer here, unlike the real track, which disposes it
        // once removed.
        renderers.remove(renderer);
    }

    @Override
    public void dispose() {
        disposed = true;
        renderers.clear();
        super.dispose();
    }

    void renderFrame(VideoRenderer.I420Frame frame) {
        if (!disposed && enabled()) {
            for (VideoRenderer renderer : renderers) {
                renderer.callbacks.renderFrame(frame);
            }
        }
    }
}
