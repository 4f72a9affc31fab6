package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the native WebRTC peer connection, used by tests and runs on a JVM. It writes and
 * reads plain SDP (one audio and one video section with their directions) and plays the far end's
 * media itself:
 * - descriptions are created and set at once, before the call returns;
 * - ICE gathering starts with the first local description and reports COMPLETE a little later;
 * - once the first remote description is set, a remote stream with a track for each medium it
 *   has a section for is added, and when both descriptions are set ICE reports CONNECTED a little later;
 * - while connected and the far end sends video, its frames (at the size the far end's
 *   "a=imageattr:* send [x=W,y=H]" names, else 640x480) reach the remote video track's renderers.
 * All observer calls come on the engine thread.
 */
public class PeerConnection {

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    /**
     * The library's enum also has COMPLETED, FAILED and DISCONNECTED, but this stub never reports
     * a failed or lost connection and never reports CLOSED.
     */
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, CLOSED }

    /**
     * The library's enum also has HAVE_LOCAL_PRANSWER and HAVE_REMOTE_PRANSWER; this stub has no
     * provisional answers and never reports CLOSED.
     */
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }

        @Override
        public String toString() {
            return uri + "[" + username + ":" + password + "]";
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onError();

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);
    }

    /** How long the stand-in takes for what the network takes: gathering and connectivity checks. */
    private static final long NETWORK_DELAY_MS = 100;
    private static final int FAR_END_FRAMES_PER_SECOND = 15;
    private static final Pattern FAR_END_SIZE = Pattern.compile("a=imageattr:\\* send \\[x=(\\d+),y=(\\d+)\\]");
    private static final String[] MEDIA = {"audio", "video"};

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private final long sessionId = System.nanoTime();
    private final long startMillis = System.currentTimeMillis();
    private int sessionVersion;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private MediaStream remoteStream;
    private final FrameGenerator farEndVideo = new FrameGenerator(640, 480);
    private IceGatheringState gatheringState = IceGatheringState.NEW;
    private IceConnectionState connectionState = IceConnectionState.NEW;
    private volatile boolean disposed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream, MediaConstraints constraints) {
        return !disposed && localStreams.add(stream);
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    /** Offers each medium a local track sends or the constraints ask to receive. */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = header();
        for (String media : MEDIA) {
            boolean receive = Boolean.parseBoolean(constraints.get(
                    "OfferToReceive" + Character.toUpperCase(media.charAt(0)) + media.substring(1), "false"));
            if (sends(media) || receive) {
                section(sdp, media, direction(sends(media), receive));
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    /** Answers each medium of the remote offer, in the direction that mirrors it. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SessionDescription offer = remoteDescription;
        if (offer == null || offer.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("No remote offer to answer");
            return;
        }
        StringBuilder sdp = header();
        for (String media : MEDIA) {
            String offered = directionOf(offer.description, media);
            if (offered != null) {
                boolean farEndReceives = offered.equals("sendrecv") || offered.equals("recvonly");
                boolean farEndSends = offered.equals("sendrecv") || offered.equals("sendonly");
                section(sdp, media, direction(sends(media) && farEndReceives, farEndSends));
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, final SessionDescription description) {
        if (description == null) {
            sdpObserver.onSetFailure("No description");
            return;
        }
        // The SDP is taken as it is, without parsing and without a check of the signaling state,
        // so onSetFailure comes only for null, whereas the library also fails on malformed SDP or
        // a description that does not fit the current state.
        localDescription = description;
        sdpObserver.onSetSuccess();
        post(0, new Runnable() {
            @Override
            public void run() {
                signalingChanged(description, SignalingState.HAVE_LOCAL_OFFER);
                if (gatheringState == IceGatheringState.NEW) {
                    gatheringState = IceGatheringState.GATHERING;
                    observer.onIceGatheringChange(gatheringState);
                    post(NETWORK_DELAY_MS, new Runnable() {
                        @Override
                        public void run() {
                            // Gathering ends without any onIceCandidate call, unlike the library,
                            // which reports each gathered candidate before COMPLETE.
                            gatheringState = IceGatheringState.COMPLETE;
                            observer.onIceGatheringChange(gatheringState);
                        }
                    });
                }
                checkConnectivity();
            }
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, final SessionDescription description) {
        if (description == null) {
            sdpObserver.onSetFailure("No description");
            return;
        }
        // As on the local side, nothing is validated, so an answer is accepted here even when no
        // local offer is outstanding, which the library rejects.
        remoteDescription = description;
        sdpObserver.onSetSuccess();
        post(0, new Runnable() {
            @Override
            public void run() {
                signalingChanged(description, SignalingState.HAVE_REMOTE_OFFER);
                String sdp = description.description;
                if (remoteStream == null) {
                    remoteStream = new MediaStream("remote");
                    if (directionOf(sdp, "audio") != null) {
                        remoteStream.addTrack(new AudioTrack("remote-audio"));
                    }
                    if (directionOf(sdp, "video") != null) {
                        VideoTrack track = new VideoTrack("remote-video");
                        farEndVideo.addTrack(track);
                        remoteStream.addTrack(track);
                    }
                    observer.onAddStream(remoteStream);
                }
                Matcher size = FAR_END_SIZE.matcher(sdp);
                if (size.find()) {
                    farEndVideo.setSize(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)));
                }
                checkConnectivity();
                playFarEndVideo();
            }
        });
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * The candidate itself is ignored: the result only says whether a remote description is set,
     * whereas the library hands the candidate to the native connection and returns whether it was
     * applied.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteDescription != null;
    }

    /**
     * Reports on a track of the remote stream: the frames that reached it, or for audio the 20 ms
     * packets since the connection was made. The stand-in loses nothing and has no jitter.
     */
    public boolean getStats(final StatsObserver statsObserver, final MediaStreamTrack track) {
        if (disposed) {
            return false;
        }
        post(0, new Runnable() {
            @Override
            public void run() {
                boolean video = track instanceof VideoTrack;
                String received = String.valueOf(video ? farEndVideo.frameCount()
                        : (System.currentTimeMillis() - startMillis) / 20);
                List<StatsReport.Value> values = new ArrayList<StatsReport.Value>();
                values.add(new StatsReport.Value("packetsReceived", received));
                values.add(new StatsReport.Value("packetsLost", "0"));
                values.add(new StatsReport.Value("googJitterReceived", "0"));
                if (video) {
                    values.add(new StatsReport.Value("googFrameRateReceived", String.valueOf(FAR_END_FRAMES_PER_SECOND)));
                }
                statsObserver.onComplete(new StatsReport[] {new StatsReport("ssrc_" + track.id() + "_recv",
                        "ssrc", System.currentTimeMillis(), values.toArray(new StatsReport.Value[0]))});
            }
        });
        return true;
    }

    /**
     * The local streams are only dropped from the list, not disposed as the library's dispose
     * does.
     */
    public void dispose() {
        disposed = true;
        farEndVideo.stop();
        localStreams.clear();
    }

    private boolean sends(String media) {
        for (MediaStream stream : localStreams) {
            if (!(media.equals("audio") ? stream.audioTracks : stream.videoTracks).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private StringBuilder header() {
        return new StringBuilder("v=0\r\no=- " + sessionId + " " + (++sessionVersion)
                + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    private static void section(StringBuilder sdp, String media, String direction) {
        boolean audio = media.equals("audio");
        sdp.append("m=").append(media).append(audio ? " 9 RTP/SAVPF 111\r\n" : " 9 RTP/SAVPF 100\r\n")
                .append("c=IN IP4 0.0.0.0\r\na=mid:").append(media).append("\r\n")
                .append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:100 VP8/90000\r\n")
                .append("a=").append(direction).append("\r\n");
    }

    private static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    /** The direction of a medium's section (sendrecv when it names none), or null without one. */
    static String directionOf(String sdp, String media) {
        int start = sdp.indexOf("m=" + media + " ");
        if (start < 0) {
            return null;
        }
        int end = sdp.indexOf("m=", start + 2);
        String section = end < 0 ? sdp.substring(start) : sdp.substring(start, end);
        for (String direction : new String[] {"sendrecv", "sendonly", "recvonly", "inactive"}) {
            if (section.contains("a=" + direction)) {
                return direction;
            }
        }
        return "sendrecv";
    }

    /** An offer just set leaves an offer outstanding; an answer just set settles it. */
    private void signalingChanged(SessionDescription description, SignalingState offerState) {
        observer.onSignalingChange(description.type == SessionDescription.Type.OFFER ? offerState : SignalingState.STABLE);
    }

    private void checkConnectivity() {
        if (connectionState == IceConnectionState.NEW && localDescription != null && remoteDescription != null) {
            connectionState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(connectionState);
            post(NETWORK_DELAY_MS, new Runnable() {
                @Override
                public void run() {
                    connectionState = IceConnectionState.CONNECTED;
                    observer.onIceConnectionChange(connectionState);
                    playFarEndVideo();
                }
            });
        }
    }

    /** The far end's video plays while connected and its latest description sends video. */
    private void playFarEndVideo() {
        String direction = directionOf(remoteDescription.description, "video");
        if (connectionState == IceConnectionState.CONNECTED
                && ("sendrecv".equals(direction) || "sendonly".equals(direction))) {
            farEndVideo.start(FAR_END_FRAMES_PER_SECOND);
        } else {
            farEndVideo.stop();
        }
    }

    private void post(long delayMillis, final Runnable task) {
        EngineThread.EXECUTOR.schedule(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    task.run();
                }
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}
