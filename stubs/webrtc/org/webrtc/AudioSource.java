package org.webrtc;

/**
 * Stand-in for the native WebRTC engine's microphone source, used by tests and runs on a JVM. It
 * records nothing.
 */
public class AudioSource extends MediaSource {
    AudioSource() {
    }
}
