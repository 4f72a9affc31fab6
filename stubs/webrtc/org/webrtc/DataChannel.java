package org.webrtc;

/**
 * Stand-in for the native WebRTC engine's data channel, used by tests and runs on a JVM. The
 * stand-in opens none.
 */
public class DataChannel {
}
