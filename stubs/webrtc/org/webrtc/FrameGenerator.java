package org.webrtc;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Part of the stand-in for the native WebRTC engine, used by tests and runs on a JVM: makes the
 * I420 frames a camera or the far end would send (a moving grey ramp, tinted by a colour offset)
 * at a size and rate, and hands them to its tracks on the engine thread.
 */
public final class FrameGenerator {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<VideoTrack>();
    private volatile int width;
    private volatile int height;
    private volatile int tint;
    private volatile long frameCount;
    private VideoRenderer.I420Frame frame;
    private ScheduledFuture<?> task;

    public FrameGenerator(int width, int height) {
        setSize(width, height);
    }

    public void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setTint(int tint) {
        this.tint = tint;
    }

    public synchronized void start(int framesPerSecond) {
        if (task == null) {
            task = EngineThread.EXECUTOR.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    deliverFrame();
                }
            }, 0, 1000 / Math.max(1, framesPerSecond), TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void stop() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
    }

    /** The number of frames handed out so far. */
    public long frameCount() {
        return frameCount;
    }

    private void deliverFrame() {
        int w = width;
        int h = height;
        if (frame == null || frame.width != w || frame.height != h) {
            frame = new VideoRenderer.I420Frame(w, h, new int[] {w, w / 2, w / 2}, new ByteBuffer[] {
                    ByteBuffer.allocate(w * h), ByteBuffer.allocate(w * h / 4), ByteBuffer.allocate(w * h / 4)});
        }
        byte[] row = new byte[w];
        ByteBuffer y = frame.yuvPlanes[0];
        y.clear();
        for (int line = 0; line < h; line++) {
            for (int x = 0; x < w; x++) {
                row[x] = (byte) (x + line + frameCount * 4);
            }
            y.put(row);
        }
        y.flip();
        fill(frame.yuvPlanes[1], 128 + tint);
        fill(frame.yuvPlanes[2], 128 - tint);
        frameCount++;
        for (VideoTrack track : tracks) {
            track.renderFrame(frame);
        }
    }

    private static void fill(ByteBuffer plane, int value) {
        plane.clear();
        while (plane.hasRemaining()) {
            plane.put((byte) value);
        }
        plane.flip();
    }
}
