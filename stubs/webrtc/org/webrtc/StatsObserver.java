package org.webrtc;

/**
 * Stand-in for the native WebRTC engine's statistics callback, used by tests and runs on a JVM.
 */
public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
