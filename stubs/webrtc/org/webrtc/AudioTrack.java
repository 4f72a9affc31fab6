package org.webrtc;

/**
 * Stand-in for the native WebRTC engine's audio track, used by tests and runs on a JVM. It
 * carries no samples.
 */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
