package org.webrtc.videoengine;

import org.webrtc.FrameGenerator;

/**
 * Stand-in for the native WebRTC engine's Android camera capture, used by tests and runs on a
 * JVM: the capture that is running, from which camera and at which orientation. Its frames come
 * from a FrameGenerator, tinted by the camera index and turned with the orientation.
 */
public class VideoCaptureAndroid {
    private static volatile VideoCaptureAndroid instance;

    private final FrameGenerator frames;
    private final int width;
    private final int height;

    private VideoCaptureAndroid(int cameraIdx, int width, int height) {
        this.width = width;
        this.height = height;
        frames = new FrameGenerator(width, height);
        changeCamera(cameraIdx);
    }

    /** The running capture, or null when no camera is capturing. */
    public static VideoCaptureAndroid getInstance() {
        return instance;
    }

    /** Starts capturing from a camera; the new capture becomes the running one. */
    public static VideoCaptureAndroid start(int cameraIdx, int width, int height, int framesPerSecond) {
        VideoCaptureAndroid capture = new VideoCaptureAndroid(cameraIdx, width, height);
        capture.frames.start(framesPerSecond);
        instance = capture;
        return capture;
    }

    public FrameGenerator frames() {
        return frames;
    }

    public void changeCamera(int cameraIdx) {
        frames.setTint(cameraIdx * 32);
    }

    /** Frames turned by 90 or 270 degrees have width and height swapped. */
    public void setOrientation(int degrees) {
        if (degrees % 180 == 0) {
            frames.setSize(width, height);
        } else {
            frames.setSize(height, width);
        }
    }

    public void stop() {
        frames.stop();
        if (instance == this) {
            instance = null;
        }
    }
}
