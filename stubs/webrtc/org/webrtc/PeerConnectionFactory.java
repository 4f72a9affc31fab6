package org.webrtc;

import java.util.List;

/**
 * Stand-in for the native WebRTC engine's factory, used by tests and runs on a JVM: makes peer
 * connections, local streams, tracks and sources.
 */
public class PeerConnectionFactory {
    private boolean disposed;

    /** The native engine loads its libraries here; the stand-in has nothing to load. */
    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio,
            boolean initializeVideo) {
        return true;
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
            MediaConstraints constraints, PeerConnection.Observer observer) {
        // The ICE servers and constraints are ignored here, unlike the real factory, which
        // configures the new connection with them.
        return disposed ? null : new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        // The source is ignored here, so the track is not bound to it, unlike the real factory.
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
        return new VideoSource(capturer, constraints);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.addTrack(track);
        return track;
    }

    public void dispose() {
        disposed = true;
    }
}
