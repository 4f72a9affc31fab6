package org.webrtc;

import org.webrtc.videoengine.VideoCaptureAndroid;

/**
 * Stand-in for the native WebRTC engine's camera source, used by tests and runs on a JVM: starts
 * the capture of its capturer's camera at the size and rate the constraints ask for (maxWidth,
 * maxHeight, maxFrameRate) and hands its frames to the tracks made from it.
 */
public class VideoSource extends MediaSource {
    private final VideoCaptureAndroid capture;

    VideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        capture = VideoCaptureAndroid.start(capturer.cameraIndex,
                Integer.parseInt(constraints.get("maxWidth", "640")),
                Integer.parseInt(constraints.get("maxHeight", "480")),
                Integer.parseInt(constraints.get("maxFrameRate", "30")));
    }

    void addTrack(VideoTrack track) {
        capture.frames().addTrack(track);
    }

    @Override
    public void dispose() {
        capture.stop();
    }
}
