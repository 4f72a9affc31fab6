package org.webrtc;

/**
 * Stand-in for the native WebRTC engine's camera capturer, used by tests and runs on a JVM: names
 * the camera a video source captures from. The number in the device name is the camera index.
 */
public class VideoCapturer {
    final int cameraIndex;

    private VideoCapturer(int cameraIndex) {
        this.cameraIndex = cameraIndex;
    }

    /** Returns null when the name holds no camera index. */
    public static VideoCapturer create(String deviceName) {
        // The index is built from every digit in the name, with no lookup of the device's cameras
        // as in the real class.
        String digits = deviceName.replaceAll("\\D", "");
        return digits.isEmpty() ? null : new VideoCapturer(Integer.parseInt(digits));
    }

    /** The camera is released with the video source; the capturer holds nothing else. */
    public void dispose() {
    }
}
