/*
 * Wraps one WebRTC PeerConnection for a call. The constructor fetches the shared factory and the
 * camera index, and createPeerConnection then builds the connection and attaches a local audio or
 * video stream from LocalMediaManager; the offer, answer and description methods do nothing or
 * fail until that has run. Offers and answers pass through SdpObserverWrapper, which sets the
 * local description itself before forwarding results to the caller's observer. Remote streams
 * reaching onAddStream are recorded in mActiveStreams, drawn on the remote view if one is set, and
 * start a CallStatisticsMonitor that receives the same map. closePeerConnection tears the
 * connection down, disposing the shared local media only when no other call remains.
 */
package com.mivotor.fcsdk.android.phone.impl;

import android.content.Context;
import android.util.Log;

import com.mivotor.fcsdk.android.phone.VideoSurface;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoTrack;

/**
 * Controls the peer connection
 */
class PeerConnectionClient implements PeerConnection.Observer {
    //Keys of the local and remote streams in mActiveStreams
    private static final String MEDIA_STREAM_LABEL_LOCAL = "local_media_stream";
    /**
     * Package-visible, unlike the local key, so other classes in this package can look up the
     * remote entry of the stream map.
     */
    static final String MEDIA_STREAM_LABEL_REMOTE = "remote_media_stream";
    private static final String TAG = "PeerConnectionClient";

    private PhoneImpl mCallManager;
    private CallImpl mCall;
    private int mCameraIndex;
    private LocalMediaManager mLocalMediaManager;
    private VideoRenderer mRemoteRenderer;
    private CallStatisticsMonitor mCallStatisticsMonitor;
    /**
     * Holds at most one local and one remote stream under the two labels; the same map instance is
     * handed to CallStatisticsMonitor in onAddStream.
     */
    private Hashtable<String, MediaStream> mActiveStreams  = null;
    private PeerConnectionFactory mFactory;
    private VideoSurfaceImpl mRemoteVideoView;
    private PeerConnection mPeerConnection;
    private Context mContext;
    /**
     * Set true when a connection is created and again when ICE gathering reports COMPLETE; nothing
     * in this class sets it false.
     */
    public boolean candidatesComplete;

    public PeerConnectionClient(Context context, PhoneImpl callManager) {
        Log.d(TAG, "Constructor");
        mCallManager = callManager ;
        try {
            mFactory = PeerConnectionFactoryManager.getInstance().getFactory(context);
        }
        catch(RuntimeException re) {
            Log.e(TAG, "Failed to get PeerConnectionFactory. Error Details: " + re);
            re.printStackTrace();
            // An exception here returns early, leaving the factory, stream map, media manager and
            // context at their default null values.
            return ;
        }        

        if(null == mFactory) {
            Log.e(TAG, "Failed to initialize PeerConnectionFactory");
        } else {
                Log.d(TAG, "PeerConnectionFactory creation success");
                mLocalMediaManager = LocalMediaManager.getInstance();
                // Read once here; setCameraIndex can replace it before createPeerConnection builds
                // a video stream.
                mCameraIndex = mCallManager.getCamera();
                mActiveStreams = new Hashtable<>();
                mContext = context;
            }
    }

    public static PeerConnectionClient create(Context context, PhoneImpl callManager) {
        Log.d(TAG, "create");
        return new PeerConnectionClient(context, callManager);
    }

    public void destroy() {
        Log.d(TAG, "destroy");
        closePeerConnection();
    }

    /**
     * Sets the remote video view and attaches the remote renderer to it,
     * or detaches the renderer when the view is null.
     */
    void setRemoteVideoView(VideoSurface remoteView) {
        Log.d(TAG, "setRemoteVideoView " + mPeerConnection);
        mRemoteVideoView = (VideoSurfaceImpl)remoteView;
        // Looked up before branching so the null-view branch can detach the renderer from the
        // remote stream recorded now.
        MediaStream stream = mActiveStreams.get(MEDIA_STREAM_LABEL_REMOTE);

        if(null != remoteView) {
            // Without a connection there is no remote stream yet; onAddStream attaches the
            // renderer later, using the view stored above.
            if(null != mPeerConnection) {
                Log.d(TAG, "setRemoteVideoView stream " + stream);
                if (stream != null)
                    addRemoteVideoRenderer(stream);
            }
        }
        else {
            mRemoteVideoView = null;
            removeRemoteVideoRenderer(stream);
        }
    }

    void setLocalVideoView(VideoSurface localView) {
        Log.d(TAG, "setLocalVideoView " + mPeerConnection);
        mLocalMediaManager.setLocalVideoView(localView); 
    }

    /**
     * Creates the peer connection and adds the local audio or video stream to it.
     * @return false if the peer connection could not be created
     */
    public boolean createPeerConnection(boolean isVideoCall, CallImpl call,List<PeerConnection.IceServer> loIceServers)
    {
        boolean result = true;
        
        Log.d(TAG, "createPeerConnection " +loIceServers);
        // A repeated call keeps the existing connection and returns true, ignoring the new
        // arguments, including the call.
        if(null != mPeerConnection) {
            Log.v(TAG, "A peer connection already exists");
        }
        else {
            candidatesComplete = true;
            if (loIceServers == null) {
                loIceServers = new Vector<>();
            }
            // A caller-supplied empty list is changed in place by the add below.
            if(loIceServers.isEmpty()) {
                //Fall back to an ICE server with an empty URI
                PeerConnection.IceServer lLocalIceServer = new PeerConnection.IceServer("");
                loIceServers.add(lLocalIceServer);
            }

            MediaConstraints loConstraints = new MediaConstraints();
            // Optional constraint asking the connection to agree SRTP keys over DTLS.
            MediaConstraints.KeyValuePair dtlsConstraints = new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true");
            loConstraints.optional.add(dtlsConstraints);

            mPeerConnection = mFactory.createPeerConnection(loIceServers, loConstraints, this);
            if(mPeerConnection == null) {
                Log.e(TAG, "createPeerConnection failed");
                result =  false;
            }
            else {
                MediaStream stream;
                if(isVideoCall) {
                    // Either getter may return a stream that other calls already use, which is why
                    // closePeerConnection disposes local media only for the last call.
                    stream = mLocalMediaManager.getOrCreateLocalVideoStream(mFactory, mCameraIndex, mCallManager);
                }
                else{
                    stream = mLocalMediaManager.getOrCreateLocalAudioStream(mFactory);
                }
                // If adding fails, result still stays true, but mCall is not assigned here, so
                // call-related observer events are skipped.
                if(mPeerConnection.addStream(stream, new MediaConstraints())) {
                    mActiveStreams.put(MEDIA_STREAM_LABEL_LOCAL, stream);
                    // A null call falls back to whatever call the phone reports as current.
                    if (null == call){
                        mCall = mCallManager.getCurrentCallImpl();
                    }
                    else {
                        mCall = call;
                    }
                    mCallManager.setLocalMediaStream(stream);
                }
                else {
                    Log.e(TAG, "Adding local media stream to peer connection failed");
                }
            }

        }

        return result;
    }

    /** Remove video renderer associated w/ supplied stream - if and when actually rendering, otherwise NOOP */
    private void removeRemoteVideoRenderer(MediaStream stream) {
        // Only the first video track is considered, matching addRemoteVideoRenderer, which renders
        // only that track.
        if(null != stream && !stream.videoTracks.isEmpty()) {
            VideoTrack vt = stream.videoTracks.get(0);
            if ((null != vt) && (null != mRemoteRenderer)) {
                Log.d(TAG, "Removing renderer: " + mRemoteRenderer);
                vt.removeRenderer(mRemoteRenderer);
                mRemoteRenderer = null;
            }
        }
    }

    /**
     * Add video renderer to media stream
     * Provides media callbacks and coupled w/ UI view
     */
    private void addRemoteVideoRenderer(MediaStream stream) {
        Log.d(TAG, "addRemoteVideoRenderer");
        // With no view, nothing is rendered now; a later setRemoteVideoView call attaches the
        // renderer to the stored remote stream.
        if (null == mRemoteVideoView) {
            Log.d(TAG, "UI remote video view is null");
        }
        else {
            if ((null != stream.videoTracks) && (stream.videoTracks.size() > 0)) {
                Log.d(TAG, "Adding REMOTE video renderer " + stream.videoTracks.size());

                VideoTrack vt = stream.videoTracks.get(0);
                if (null != vt) {
                    // remove previous video track renderer if present
                    removeRemoteVideoRenderer(stream);

                    VideoSurfaceImpl.VideoRendererCallbacks rendererCallbacks = mRemoteVideoView.createCallbacks(VideoSurface.Endpoint.REMOTE);
                    mRemoteRenderer = new VideoRenderer(rendererCallbacks);
                    Log.d(TAG, "Adding REMOTE video renderer");
                    vt.addRenderer(mRemoteRenderer);
                } else {
                    Log.w(TAG, "the video track is null");
                }
            }
        }
    }

    /**
     * Synchronized: the phone closes a failed call on the transport's thread while the app may
     * end the same call on its own thread.
     */
    public synchronized void closePeerConnection() {
        Log.d(TAG, "closePeerConnection");
        if (null != mPeerConnection) {
            // The renderer reference is dropped without removeRenderer, as the connection and its
            // tracks are about to be disposed.
            mRemoteRenderer = null;
            if(null != mCall) {
                mCall.setRemoteMediaStream(null);
            }
            // Fetched before the map is cleared so the multi-call branch can still remove this
            // stream from the connection.
            MediaStream localStream = mActiveStreams.get(MEDIA_STREAM_LABEL_LOCAL);

            if(null != mActiveStreams){
                mActiveStreams.clear();
            }
            mRemoteVideoView = null;

            // Example: with two current calls the count is 2, so only this connection's stream is
            // removed and local media stays live; with one or none, the capturer is disposed as
            // well.
            boolean bOtherActiveCalls = mCallManager.getCurrentCalls().size() > 1;
            if (!bOtherActiveCalls) {
                //dispose of local stream, we are removing the  final peerConnection
                mCallManager.setLocalMediaStream(null);
                mPeerConnection.dispose();
                mPeerConnection = null;
                // Releases the camera capturer held by the shared media manager.
                mLocalMediaManager.disposeVideoCapturer();
                mLocalMediaManager= null;
            } else {
                //remove the local stream from this connection, but keep it active for the other call
                Log.i(TAG, "There is still an ongoing call");
                mPeerConnection.removeStream(localStream);
                mPeerConnection.dispose();
                mPeerConnection = null;
            }
            if(mCallStatisticsMonitor != null) {
                mCallStatisticsMonitor.stop();
                mCallStatisticsMonitor = null;
            }
        }
    }

    //PeerConnection.Observer
    @Override
    public void onSignalingChange(PeerConnection.SignalingState sigState) {
        Log.v(TAG, "onSignalingState: " + sigState.name());
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnState) {
        Log.v(TAG, "onIceConnectionChange: " + iceConnState.name());
        // Only CONNECTED opens the call's stream; every other state is only logged.
        if(iceConnState == PeerConnection.IceConnectionState.CONNECTED && mCall != null) {
            mCall.setStreamState(CallImpl.StreamState.OPENED);
            mCall.updateStatusAndCallback();
        }
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        Log.d(TAG, "onIceGatheringChange: " + state.name());
        if (state == PeerConnection.IceGatheringState.COMPLETE) {
            candidatesComplete = true;
        }
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {

        Log.v(TAG, "onIceCandidate received " + iceCandidate);
        if(null != iceCandidate) {
            // Local candidates go to the phone together with the call they belong to; a null
            // candidate is ignored.
            mCallManager.onIceCandidate(mCall, iceCandidate);
        }

    }

    public void onRemoteIceCandidate(IceCandidate iceCandidate) {

        if(null != iceCandidate) {
            // Requires createPeerConnection to have run, since mPeerConnection is not checked.
            mPeerConnection.addIceCandidate(iceCandidate);
        }
    }

    @Override
    public void onError() {
        Log.d(TAG, "onError");
        // Every connection error is reported to the phone without a call or error code.
        mCallManager.handleError(null, null, "PeerConnection error!");
    }

    @Override
    public void onAddStream(MediaStream stream) {
        Log.d(TAG, "onAddStream: " + stream.toString());
        // Exactly one track counts: zero or two audio tracks both give hasAudio false.
        boolean hasAudio = (stream.audioTracks.size() == 1);
        boolean hasVideo = (stream.videoTracks.size() == 1);
        Log.d(TAG, "onAddStream 2: " + mCall);
        if (null != mCall) {
            boolean bSetupRemoteVideo = true;
            // When the remote media differs from what the call recorded, the call decides whether
            // video is set up; otherwise video is set up whenever a track exists.
            if ((hasAudio != mCall.hasRemoteAudio()) || (hasVideo != mCall.hasRemoteVideo())) {
                bSetupRemoteVideo = mCall.remoteMediaChanged(hasAudio, hasVideo);
            }

            if (hasVideo && bSetupRemoteVideo) {
                Log.v(TAG, "Got a new remote video stream.");
                addRemoteVideoRenderer(stream);
            }
            mActiveStreams.put(MEDIA_STREAM_LABEL_REMOTE, stream);
            mCall.setRemoteMediaStream(stream);

            if (mCallStatisticsMonitor == null) {
                // Built once per connection; later remote streams reuse it until
                // closePeerConnection stops it.
                mCallStatisticsMonitor = new CallStatisticsMonitor(mPeerConnection, mActiveStreams, mCall, mContext);
                mCallStatisticsMonitor.start();
            } else {
                Log.i(TAG, "Using existing CallStatisticsMonitor after new remote stream added.");
            }
        }
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {

    }

    @Override
    public void onRemoveStream(MediaStream stream) {
        Log.v(TAG, "onRemoveStream: " + stream.toString());
        if (!stream.videoTracks.isEmpty()) {
            // Disposes the first video track of the removed stream; the renderer field and stream
            // map are left as they are.
            stream.videoTracks.get(0).dispose();
        }
    }

    /**
     * Creates an offer without an external observer.
     */
    public void createOffer() {
        createOffer(null);
    }

    private void internalCreateOffer(SdpObserver observer) {
        if (null != mPeerConnection) {
            MediaConstraints loConstraints = new MediaConstraints();
            // Mandatory receive flags make the offer ask for remote audio and video even when the
            // local stream is audio only.
            MediaConstraints.KeyValuePair keyValuePair = new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true");

            loConstraints.mandatory.add(keyValuePair);

            keyValuePair = new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true");
            loConstraints.mandatory.add(keyValuePair);

            // The result arrives later through the observer; with no connection, nothing happens
            // and the observer is never called.
            mPeerConnection.createOffer(observer, loConstraints);
        }
    }

    public void createOffer(SdpObserver observer) {
        Log.d(TAG, "createOffer");
        // A null observer still works: the wrapper then only sets the local description.
        internalCreateOffer(new SdpObserverWrapper(observer));
    }

    //Same offer as createOffer; the hold wrapper marks all media inactive
    public void createHoldOffer(SdpObserver observer) {
        Log.d(TAG, "createHoldOffer");
        internalCreateOffer(new SdpObserverWrapperForHold(observer));
    }

    public String getLocalDescription() {
        if(null != mPeerConnection) {
            SessionDescription lDescription = mPeerConnection.getLocalDescription();

            if(null != lDescription) {
                return lDescription.description;
            }
        }

        return null;
    }

    public String getRemoteDescription() {
        if(null != mPeerConnection) {
            SessionDescription lDescription = mPeerConnection.getRemoteDescription();

            if(null != lDescription) {
                return lDescription.description;
            }
        }

        return null;
    }

    /**
     * Only logs; the local description is set by the observer wrappers when an offer or answer is
     * created.
     */
    public void setLocalDescription() {
        Log.d(TAG, "setLocalDescription being called !!!");
    }

    public void setRemoteDescription(String type, String remoteSdp) {
        Log.d(TAG, "setRemoteDescription");

        if(null == mPeerConnection) {
            Log.w(TAG, "Cannot set the remote description on a null PeerConnection");
        }
        else {
            SessionDescription description = null;
            if(null != type) {
                // fromCanonicalForm maps the lowercase SDP type names such as "offer" or "answer"
                // to the enum; a null type leaves the description null.
                description = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), remoteSdp);
            }

         // Wrapped with no observer, so set success or failure is not reported to anyone.
         mPeerConnection.setRemoteDescription(new SdpObserverWrapper(null), description);
        }
    }

    public void createAnswer(SdpObserver observer) {
        Log.d(TAG, "createAnswer");
        // Requires an existing connection and an applied remote offer, since the answer is built
        // from it.
        mPeerConnection.createAnswer(new SdpObserverWrapper(observer), new MediaConstraints());
    }

    public void createForcedHoldAnswer(SdpObserver observer) {
        Log.d(TAG, "createForcedHoldAnswer");
        // Same answer as createAnswer, but the hold wrapper rewrites its media directions before
        // it is set and forwarded.
        mPeerConnection.createAnswer(new SdpObserverWrapperForHold(observer), new MediaConstraints());
    }

    public void setCameraIndex(int index) {
        mCameraIndex = index;
    }

    /**
     * Local object encapsulating supplied Observer object, required local observer to
     * handle that local description is set as part of answer flow, in addition to invoking supplied
     * SdpObserver callbacks upon completion.
     */
    class SdpObserverWrapper implements SdpObserver {

        /**
         * May be null; every callback checks before forwarding.
         */
        protected SdpObserver observer;

        public SdpObserverWrapper(SdpObserver observer) {
            this.observer = observer;
        }

        @Override
        public void onCreateFailure(String desc) {
            if(null != observer) {
                observer.onCreateFailure(desc);
            }
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // Passes this wrapper as the set observer, so the set outcome arrives in onSetSuccess
            // or onSetFailure here and is forwarded; the caller sees onCreateSuccess first, then
            // the set result.
            mPeerConnection.setLocalDescription(this, sdp);
            if(null != observer) {
                observer.onCreateSuccess(sdp);
            }
        }

        @Override
        public void onSetFailure(String desc) {
            if(null != observer) {
                observer.onSetFailure(desc);
            }
        }

        @Override
        public void onSetSuccess() {
            if(null != observer) {
                observer.onSetSuccess();
            }
        }
    }

    /**
     * Overrides only creation; set results still reach the caller through the parent's forwarding
     * methods.
     */
    class SdpObserverWrapperForHold extends SdpObserverWrapper {

        public SdpObserverWrapperForHold(SdpObserver observer) {
            super(observer);
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // mark every media direction inactive before setting the local description
            String holdSDP = sdp.description
                    .replace("sendrecv", "inactive")
                    .replace("sendonly", "inactive")
                    .replace("recvonly", "inactive");
            // Keeps the original type; for example a line "a=sendrecv" becomes "a=inactive", and
            // the caller's observer receives this edited description, not the one WebRTC created.
            SessionDescription holdDescription = new SessionDescription(sdp.type, holdSDP);
            mPeerConnection.setLocalDescription(this, holdDescription);
            if(null != observer) {
                observer.onCreateSuccess(holdDescription);
            }
        }
    }
}
