package org.webrtc;

/**
 * Stand-in for the native WebRTC engine's media source, used by tests and runs on a JVM.
 */
public class MediaSource {
    /**
     * Frees nothing, unlike the library, which releases the native source.
     */
    public void dispose() {
    }
}
