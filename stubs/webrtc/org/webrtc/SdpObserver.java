package org.webrtc;

/**
 * Stand-in for the native WebRTC engine's SDP callbacks, used by tests and runs on a JVM. The
 * stand-in calls them before createOffer, createAnswer and the set methods return.
 */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
