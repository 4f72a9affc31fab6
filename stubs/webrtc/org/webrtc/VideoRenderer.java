package org.webrtc;

import java.nio.ByteBuffer;

/**
 * Stand-in for the native WebRTC engine's video renderer, used by tests and runs on a JVM: takes
 * a track's I420 frames to its callbacks.
 */
public class VideoRenderer {

    /** A frame in I420: a full-size Y plane and quarter-size U and V planes. */
    public static class I420Frame {
        public final int width;
        public final int height;
        public final int[] yuvStrides;
        public final ByteBuffer[] yuvPlanes;

        public I420Frame(int width, int height, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
            this.width = width;
            this.height = height;
            this.yuvStrides = yuvStrides;
            this.yuvPlanes = yuvPlanes;
        }
    }

    /** Receives the frames; it must copy what it keeps before it returns. */
    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
