package org.webrtc;

/**
 * Stand-in for the native WebRTC engine's media track, used by tests and runs on a JVM. A
 * disabled track carries no media.
 */
public class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * Always returns true, whereas the library returns the native track's result.
     */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    /**
     * Only disables the track, unlike the library, which frees the native track.
     */
    public void dispose() {
        enabled = false;
    }
}
