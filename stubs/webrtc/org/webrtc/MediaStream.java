package org.webrtc;

import java.util.LinkedList;

/**
 * Stand-in for the native WebRTC engine's media stream, used by tests and runs on a JVM: a
 * labelled set of audio and video tracks.
 */
public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();
    private final String label;

    MediaStream(String label) {
        this.label = label;
    }

    /**
     * Always adds the track and returns true, whereas the library adds it only when the native
     * stream accepts it.
     */
    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    /** Disposes of the tracks. */
    public void dispose() {
        for (MediaStreamTrack track : audioTracks) {
            track.dispose();
        }
        for (MediaStreamTrack track : videoTracks) {
            track.dispose();
        }
        audioTracks.clear();
        videoTracks.clear();
    }

    @Override
    public String toString() {
        return "[" + label + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
