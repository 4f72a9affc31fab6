/*
 * Runs the calls of one phone over a server message connection and keeps the camera data that
 * video capture and SDP need. Each incoming message type gets its own handler, which calls back
 * into the handleX methods here. Calls are CallImpl objects, each with its own
 * PeerConnectionClient, and are kept in mCurrentCalls in creation order, with the first entry
 * treated as the active call. The swiftVersion value picks one of two flows on each createCall and
 * each incoming OFFER. The standard flow waits until ICE gathering is complete before sending SDP;
 * the trickle flow waits for CALL_CONFIG's ICE servers before building the peer connection and
 * then sends candidates one at a time once the call is connected. Work runs on the caller's
 * thread, on helper threads named "Connecting" and on Timer threads, which share the flags and
 * list fields below.
 */
package com.mivotor.fcsdk.android.phone.impl;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.Log;

import com.mivotor.fcsdk.android.impl.ServerMessageListenerTargetImpl;
import com.mivotor.fcsdk.android.impl.ServerMessageManager;
import com.mivotor.fcsdk.android.phone.Call;
import com.mivotor.fcsdk.android.phone.CallCreationException;
import com.mivotor.fcsdk.android.phone.CallListener;
import com.mivotor.fcsdk.android.phone.CallStatus;
import com.mivotor.fcsdk.android.phone.Phone;
import com.mivotor.fcsdk.android.phone.PhoneListener;
import com.mivotor.fcsdk.android.phone.PhoneVideoCaptureResolution;
import com.mivotor.fcsdk.android.phone.PhoneVideoCaptureSetting;
import com.mivotor.fcsdk.android.phone.ResolutionNotFoundException;
import com.mivotor.fcsdk.android.phone.VideoSurface;
import com.mivotor.fcsdk.android.phone.VideoSurfaceListener;
import com.mivotor.fcsdk.android.phone.impl.handlers.AnswerMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.CallConfigMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.CandidateMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.DisplayNameMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.EndMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.ErrorMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.EstablishedMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.OfferMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.OfferRequestMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.PingMessageHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.RemoteHeldHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.RemoteUnheldHandler;
import com.mivotor.fcsdk.android.phone.impl.handlers.RingingMessageHandler;

import java.io.File;
import java.io.FileFilter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import junit.framework.Assert;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.videoengine.VideoCaptureAndroid;

/**
 * Implements Phone on top of ServerMessageListenerTargetImpl, whose addHandler and
 * sendServerMessage are the only way this class receives or sends server messages.
 */
public class PhoneImpl extends ServerMessageListenerTargetImpl<PhoneListener>  implements Phone {

    /**
     * Target rate in frames per second; each camera's settings use the supported rate closest to
     * it.
     */
    protected static final int SUGGESTED_FRAMERATE = 30;
    /**
     * Android reports preview fps ranges in frames per second times 1000, so 30 fps is compared as
     * 30000.
     */
    protected static final int ANDROID_FRAMERATE_MULTIPLIER = 1000;

    protected MediaStream mLocalMediaStream;
    protected Context mContext;

    /**
     * Calls are added by createNewCall and removed by doEndCall or clearCalls. Index 0 is what
     * getCurrentCallImpl, getActiveCall and isValidToCreateNewCall treat as the current call.
     */
    private final ArrayList<Call> mCurrentCalls = new ArrayList<Call>();
    /**
     * Listeners notified by setLocalMediaStream; addListener keeps the same listener from being
     * added twice.
     */
    public final ArrayList<PhoneListener> mListeners;

    protected static final String TAG = "PhoneImpl";

    /**
     * Holds the timer from the latest generalCallError so that clearErrorTimer can cancel a
     * pending error callback when a specific error arrives.
     */
    protected Timer mGeneralErrorTimer;

    /**
     * Shared by every standard-flow polling task that processCall schedules while ICE gathering is
     * still running.
     */
    private Timer mIceCandidateTimer = new Timer();
    /**
     * Runs one SendIceCandidateTimerTask per local candidate in the trickle flow.
     */
    private Timer trickleIceTimer = new Timer();

    /**
     * Set by handleCallConfig and never cleared in this class. It is volatile because the waiting
     * threads in the trickle flow poll it.
     */
    private volatile boolean receivedCallConfiguration = false;
    /**
     * ICE servers from the latest CALL_CONFIG; null until one arrives, and passed to
     * createPeerConnection in the trickle flow.
     */
    private List<PeerConnection.IceServer> iceServers = null;
    /**
     * True from sendOffer until the matching ANSWER or a glare clears it. An OFFER that arrives
     * mid-call while it is set is treated as glare and not applied.
     */
    private volatile boolean mOutboundOfferPending;

    /**
     * Stays 0 until setSwiftVersion is called; values of 2 or more select the trickle ICE flow.
     */
    private int swiftVersion = 0;

    protected String mQueuedRemoteNameChange;  // Ultimately deliver this name to the CallImpl when it becomes available

    /**
     * Recomputed by createCall and by each incoming OFFER. createNewCall, processCall,
     * getOrCreateCall and the ICE candidate methods read whatever value was set last.
     */
    private boolean trickleIceStrategy = false;

    /**
     * Camera id in use; also the index into mSupportedCameraSettings and
     * mSupportedCameraFramerates.
     */
    private int mCamera;

    /**
     * One list per camera id, built by setSupportedCameraSettingsAndFramerates; a camera that
     * failed to open has an empty list.
     */
    private List<List<PhoneVideoCaptureSetting>> mSupportedCameraSettings;

    /**
     * Callback that the offer handling runs once an OFFER has created a new call that is still
     * UNINITIALIZED.
     */
    private interface SetupHandler {

        public void handleSetup(CallImpl call);
    }

    /**
     * Last value passed to setVideoOrientation.
     */
    protected int mOrientation = 0;

    @Override
    public VideoSurface createVideoSurface(Context c,
                                           Point screenDimensions,
                                           VideoSurfaceListener listener) {
        return new VideoSurfaceImpl(c,
                                        screenDimensions,
                                        listener);
    }

    /**
     * Constructs a new Phone object.
     *
     * @param context The Android context to be used.
     * @param serverMessageManager The calling server connection.
     */
    public PhoneImpl(Context context, ServerMessageManager serverMessageManager) {
        // Registers the message handlers first, then picks the default camera, then opens each
        // camera to read its capabilities. Construction therefore touches the camera hardware, and
        // a failure on any camera is caught and logged for that camera alone.
        super(serverMessageManager);

        Log.d(TAG, "Constructor");
        mListeners = new ArrayList<PhoneListener>();
        mContext = context;
        mQueuedRemoteNameChange = null;
        trickleIceStrategy = false;

        setupHandlers();

        mCamera = getDefaultCameraIdxToUse();

        setSupportedCameraSettingsAndFramerates();
    }

    /**
     * One entry per camera id, each a list of {min, max} fps ranges scaled by
     * ANDROID_FRAMERATE_MULTIPLIER as returned by getSupportedPreviewFpsRange.
     */
    private List<List<int[]>> mSupportedCameraFramerates;

    /**
     * Opens each camera in turn, reads its preview sizes and fps ranges, and releases it in
     * finally so that later opens and capture can use it. Every camera adds exactly one entry to
     * each list, empty when it fails, so that both lists stay indexed by camera id.
     */
    private void setSupportedCameraSettingsAndFramerates() {
        mSupportedCameraSettings = new ArrayList<List<PhoneVideoCaptureSetting>>();
        mSupportedCameraFramerates = new ArrayList<List<int[]>>();

        int numOfCameras = Camera.getNumberOfCameras();
        Log.d(TAG, "Number of cameras on device: " + numOfCameras);

        for (int cameraIdx = 0; cameraIdx < numOfCameras; cameraIdx++) {
            Camera camera = null;
            List<Camera.Size> supportedSizes = null;
            List<int[]> supportedFrameRateRanges = null;

            try {
                camera = Camera.open(cameraIdx);

                supportedSizes = camera.getParameters().getSupportedPreviewSizes();
                supportedFrameRateRanges = camera.getParameters().getSupportedPreviewFpsRange();
                // Like the settings list below, the framerates get an entry for every camera, so
                // the two lists line up by camera index.
                mSupportedCameraFramerates.add(supportedFrameRateRanges);
            }
            catch(Exception e) {
                Log.e(TAG, "Failed to open camera idx [" + cameraIdx + "] and getParameters()", e);
                mSupportedCameraFramerates.add(new ArrayList<int[]>());
            }
            finally {
                if(camera != null) {
                    camera.release();
                }
            }

            List<PhoneVideoCaptureSetting> cameraSettings = new ArrayList<PhoneVideoCaptureSetting>();
            if(supportedSizes != null) {
                // The recommended rate is worked out once per camera and shared by all of that
                // camera's resolutions.
                int recommendedFramerate = getRecommendedFramerate(supportedFrameRateRanges);

                for (Camera.Size size : supportedSizes) {
                    try {
                        // Sizes that match no known PhoneVideoCaptureResolution throw
                        // ResolutionNotFoundException and are skipped by the empty catch.
                        PhoneVideoCaptureResolution resolution =
                                                    PhoneVideoCaptureResolution.getFromDimensions(size.width, size.height);

                        // Drops resolutions 720 pixels high or more on devices with fewer than two
                        // cores. For example, 1280x720 is left out on a one-core device and kept
                        // on a four-core one. getNumCores scans the cpu directory again for each
                        // size.
                        if( !(resolution.getHeight() >= SEVEN_TWENTY_RESOLUTION_HEIGHT &&
                              getNumCores() < MIN_CORES_FOR_720) ) {
                            cameraSettings.add(new PhoneVideoCaptureSettingImpl(resolution, recommendedFramerate));
                        }
                    } catch (ResolutionNotFoundException e) {

                    }
                }
            }
            mSupportedCameraSettings.add(cameraSettings);
        }
    }

    /**
     * For a camera with ranges {15000, 30000}, 30 fps is inside the range, so 30 is returned.
     */
    private int getRecommendedFramerate(List<int[]> supportedFrameRateRanges) {
        return getClosestSupportedFramerate(SUGGESTED_FRAMERATE, supportedFrameRateRanges);
    }

    /**
     * Maps each server message type name to a handler built around this phone; a type registered
     * twice would depend on how addHandler handles duplicates.
     */
    private void setupHandlers() {
        addHandler("ANSWER", new AnswerMessageHandler(this));
        addHandler("OFFER", new OfferMessageHandler(this));
        addHandler("OFFER_REQUEST", new OfferRequestMessageHandler(this));
        addHandler("DISPLAYNAME", new DisplayNameMessageHandler(this));
        addHandler("END", new EndMessageHandler(this));
        addHandler("ERROR", new ErrorMessageHandler(this));
        addHandler("RINGING", new RingingMessageHandler(this));
        addHandler("ESTABLISHED", new EstablishedMessageHandler(this));
        addHandler("PING", new PingMessageHandler(this));

        // Used by the Trickle ICE flow.
        addHandler("ICE_CANDIDATE", new CandidateMessageHandler(this));
        addHandler("CALL_CONFIG", new CallConfigMessageHandler(this));

        addHandler("REMOTE_HELD", new RemoteHeldHandler(this));
        addHandler("REMOTE_UNHELD", new RemoteUnheldHandler(this));
    }

    /**
     * Destroys the peer connection client of every call before disposing of the shared factory
     * they were built from. No END message is sent, and doEndCall is not called for these calls.
     */
    public void destroy() {
        Log.d(TAG, "destroy");
        mQueuedRemoteNameChange = null;
        for (Call c : mCurrentCalls) {
            ((CallImpl) c).getPeerConnectionClient().destroy();
        }
        clearCalls();
        PeerConnectionFactoryManager.getInstance().disposeFactory();
    }

    public void clearCalls() {
        if(mCurrentCalls != null) {
            mCurrentCalls.clear();
        }
    }

    /**
     * The CallImpl gets a null first argument, and the id is set later for incoming calls. In the
     * standard flow the peer connection is built here with null ICE servers; in the trickle flow
     * it is left for later, once CALL_CONFIG has supplied the servers.
     */
    private CallImpl createNewCall(String dialledAddress, boolean video) {
        Log.d(TAG, "create a new Call object cm = " + this);
        CallImpl c = new CallImpl(null, dialledAddress, this,
                            new PeerConnectionClient(mContext, this));
        mCurrentCalls.add(c);
        Log.d(TAG, "create a new Call object " + c + " - " + mCurrentCalls.size());
        if(!trickleIceStrategy) {
            c.getPeerConnectionClient().createPeerConnection(video, c, null);
        }
        return c;
    }

    // For internal use.
    CallImpl getCurrentCallImpl() {
        Log.d("CallManager", "getCurrentCallImpl "
        + mCurrentCalls + " - " + mCurrentCalls.size()  + " cm= " + this);
        if(mCurrentCalls == null || mCurrentCalls.isEmpty()) {
            return null;
        }
        // Only the first call is returned, even when the list holds more than one.
        return (CallImpl)mCurrentCalls.get(0);
    }

    /**
     * Linear search by getCallId. A null ID returns null at once without scanning.
     */
    private CallImpl getCallImplWithID(String ID) {
        Log.d("CallManager", "getCallImplWithID "
                + mCurrentCalls + " - " + mCurrentCalls.size()  + " - " + ID + " cm= " + this);
        Log.d(TAG, "getCallImplWithID() - ID argument=" + ID);
        if(mCurrentCalls == null || ID == null) {
            Log.d(TAG, "getCallImplWithID() -Failed to match callIds - returning null...");
            return null;
        }
        for(Call c : mCurrentCalls){
            if(c.getCallId().equals(ID)){
                return (CallImpl)c;
            }
        }
        Log.d(TAG, "getCallImplWithID() -Failed to match callIds - returning null...");
        return null;
    }

    /**
     * Tells the server first, then closes the peer connection locally and removes the call.
     * handleError uses the same path after an error for a known call.
     */
    public void endCall(Call call) {
        Log.d(TAG, "endCall " + call);
        sendServerMessage(CallServerMessageBuilder.createEndMessage(call.getCallId()));
        doEndCall(call);
    }

    /**
     * Creates a hold offer on the call's peer connection; sendOffer sends it once it is created.
     */
    public void holdCall(CallImpl call) {
        Log.d(TAG, "holdCall " + call);

        createAndSendHoldOffer(call);
    }

    /**
     * Resumes by sending an ordinary offer, which takes the place of the earlier hold offer.
     */
    public void resumeCall(CallImpl call) {
        Log.d(TAG, "resumeCall " + call);

        sendResume(call);
    }

    /**
     * In the trickle flow considerState is called at once. It still checks candidatesComplete, and
     * when gathering is not done it only logs, so nothing is sent until considerState runs again.
     * In the standard flow, a call whose gathering is not complete is polled by a timer task.
     */
    public void processCall(final CallImpl call) {
        if(trickleIceStrategy) {
            considerState(call);
        }
        else {
            if (call.getPeerConnectionClient().candidatesComplete == false) {
                Log.w(TAG, "Ice candidate gathering is not complete yet, so we can't progress the call yet");
                // Checks gathering after 250 ms and then every 500 ms, with a task of this call's
                // own on the phone's timer. Once it is complete, considerState runs on the Timer
                // thread and the task is cancelled.
                mIceCandidateTimer.schedule(new TimerTask() {
                    public void run() {
                        if (call.getPeerConnectionClient().candidatesComplete) {
                            Log.i(TAG, "IceCandidateChecker::run - candidatesComplete");

                            considerState(call);

                            cancel();
                        }
                    }
                }, 250, 500);
            } else {
                considerState(call);
            }
        }
    }

    /**
     * Sends an offer when the call is still in SETUP, which covers outgoing calls, and an answer
     * for any other status. Both are sent only once candidates are complete and the local media
     * stream is set. For example, an incoming ALERTING call with gathering done and a stream
     * present gets sendAnswer.
     */
    protected void considerState(CallImpl call){
        Log.d(TAG, "considerState");
        if (call.getPeerConnectionClient() != null && call.getPeerConnectionClient().candidatesComplete) {
            if (call == null) {
                Log.w(TAG, "The call process is going no further because the call is null.");
            }
            else if (mLocalMediaStream == null) {
                // Wait for call to tell us (via an async callback) that the
                // MediaStream has been received
                Log.v(TAG, "Waiting on media stream");
            } else if (call.getCallStatus() == CallStatus.SETUP) {
                sendOffer(call);
            } else {
                sendAnswer(call);
            }
        }
        else {
            Log.v(TAG, "Waiting on candidates...");
        }
    }

    /**
     * Only clears the pending flag; the remote OFFER that caused the glare is not applied.
     */
    private void handleGlare() {
        Log.d(TAG, "handleGlare");
        mOutboundOfferPending = false;
    }

    /**
     * Answers every PING with a PONG straight away, with no call lookup.
     */
    public void handlePing() {
        Log.d(TAG, "Received a PING...sending PONG");
        sendServerMessage(CallServerMessageBuilder.createPongMessage());
    }

    /**
     * Handles an OFFER. For a new call, the setup callback sends RINGING, applies the remote SDP
     * and starts creating an answer. When creation succeeds the call moves to ALERTING. The answer
     * is not sent here: sendAnswer is reached through considerState or handleUpdatedOffer.
     */
    public void handleOffer(final String callID, final String remoteParty, final String sdp) {
        Log.d(TAG, "handleOffer: callID= " + callID + " remoteParty="  + remoteParty + " sdp=" + sdp );

        handleOfferWithPostRingingCallback(callID, remoteParty, sdp, new SetupHandler() {

            @Override
            public void handleSetup(CallImpl call) {

                Log.v(TAG, "handleOffer: handleSetup " + call);

                if (call != null) {
                    sendRinging(call);
                    call.getPeerConnectionClient().setRemoteDescription("OFFER", sdp);
                    call.getPeerConnectionClient().createAnswer(
                            new SdpObserver(){
                                @Override
                                public void onCreateSuccess(SessionDescription sessionDescription){
                                    // The call is marked ALERTING only if the remote description
                                    // is actually set on the client.
                                    String remSessDes = call
                                            .getPeerConnectionClient().getRemoteDescription();
                                    if (remSessDes != null) {
                                        call.setStatus(CallStatus.ALERTING);
                                        call.onAlerting();
                                    }
                                }
                                @Override
                                public void onCreateFailure(String s){

                                }
                                @Override
                                public void onSetSuccess(){

                                }
                                @Override
                                public void onSetFailure(String s){

                                }

                            }
                    );
                }
            }
        });

        // A DISPLAYNAME may arrive before the call exists. Only the latest name is kept, and this
        // timer retries immediately and then every 500 ms until a call with callID exists, applies
        // the name and cancels the timer.
        if (mQueuedRemoteNameChange != null) {
            Log.d(TAG, "About to set display name of caller on call. RemoteDisplayName: " +
                    mQueuedRemoteNameChange);
            // Each OFFER that finds a name queued starts its own timer thread for the delivery.
            Timer displayNameTimer = new Timer("handleDisplayNameTimer");
            displayNameTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    CallImpl call = getCallImplWithID(callID);
                    if (call == null) {
                        Log.d(TAG, "Call not created yet, waiting little while before trying again...");
                        // Wait a little while longer. The Call object is yet to be created.
                    } else {
                        // The field is read when the task runs, not when it was scheduled, so a
                        // DISPLAYNAME that arrives in between replaces the name that is delivered.
                        doHandleDisplayName(call, mQueuedRemoteNameChange);
                        mQueuedRemoteNameChange = null;
                        Log.d(TAG, "Display name has been set");
                        displayNameTimer.cancel();
                    }
                }
            }, 0, 500);
        }
        else {
            Log.d(TAG, "No display name to set on call");
        }
    }

    /**
     * Handles a re-offer on a running call, such as the remote side holding or resuming. The
     * remote SDP is applied first, and the answer is sent through sendAnswer once it has been
     * created.
     */
    private void handleUpdatedOffer(final CallImpl call, final String sdp) {
        Log.d(TAG, "handleUpdatedOffer");
        Log.d(TAG, "Offer during call.  SDP was: " + sdp);

        call.getPeerConnectionClient().setRemoteDescription("OFFER", sdp);

        SdpObserver sdpObserver = new SdpObserver() {

            @Override
            public void onSetSuccess() {
                // Do nothing
            }

            @Override
            public void onSetFailure(String error) {
                // Do nothing
            }

            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                sendAnswer(call);
            }

            @Override
            public void onCreateFailure(String error) {
                // Do nothing
            }
        };

        // While this side has the call on hold, a remote offer that is not itself a hold still
        // gets a forced hold answer. For example, a locally held call that receives an offer
        // containing sendrecv stays on hold.
        if (call.isLocalHeld() && !isHoldOffer(sdp)) {
            call.getPeerConnectionClient().createForcedHoldAnswer(sdpObserver);
        } else {
            call.getPeerConnectionClient().createAnswer(sdpObserver);
        }
    }

    /**
     * Handles the server asking this side to make an offer. Unknown call ids are ignored. Stream
     * state OFFERED is set before anything is created. A call past SETUP gets a new offer, or a
     * hold offer if held locally; a call in SETUP instead alerts locally and sends RINGING.
     */
    public void handleOfferRequest(String callId, String remoteAddress) {
        Log.d(TAG, "handleOfferRequest");
        CallImpl call = getCallImplWithID(callId);
        if (call == null) {
            return;
        }
        call.setStreamState(CallImpl.StreamState.OFFERED);
        call.setRemoteAddress(remoteAddress);

        if (call.getCallStatus() != CallStatus.SETUP) {
            if (call.isLocalHeld()) {
                createAndSendHoldOffer(call);
            } else {
                createAndSendOffer(call);
            }
        } else {
            call.onAlerting();
            sendRinging(call);
        }
    }

    private void handleOfferWithPostRingingCallback(final String callId, final String remoteAddress,
            final String sdp, final SetupHandler handler) {

        // The flow is chosen again for each incoming OFFER from the current swiftVersion, and the
        // result also changes later behaviour of processCall and the ICE candidate methods.
        trickleIceStrategy = adoptTrickleIceStrategy();

        Log.d(TAG, "handleOfferWithPostRingingCallback " + trickleIceStrategy);

        if(trickleIceStrategy) {
            handleOfferWithPostRingingCallbackTrickleIce(callId, remoteAddress, sdp, handler);
        }
        else {
            handleOfferWithPostRingingCallbackStandard(callId, remoteAddress, sdp, handler);
        }
    }

    /**
     * Video is always assumed. A call that getOrCreateCall has just created is UNINITIALIZED and
     * goes through the setup callback. IN_CALL or MEDIA_PENDING means a re-offer, or glare if this
     * side has an offer outstanding. Any other status only logs.
     */
    private void handleOfferWithPostRingingCallbackStandard(final String callId, final String remoteAddress,
            final String sdp, final SetupHandler handler) {
        Log.d(TAG, "handleOfferWithPostRingingCallbackStandard mOutboundOfferPending=" + mOutboundOfferPending);

        boolean containsVideo = true;
        Log.v(TAG, "OFFER " + (containsVideo ? "contains" : "does not contain") + " video");

        final CallImpl call = getOrCreateCall(callId, containsVideo);

        switch (call.getCallStatus()) {
            case UNINITIALIZED:
                Log.v(TAG, "Current(new) call state is UNINITIALIZED " + call);
                call.setRemoteAddress(remoteAddress);
                handler.handleSetup(call);
                break;
            case IN_CALL:
            case MEDIA_PENDING:
                // Example: this side has sent an offer, so the flag is true, and a remote OFFER
                // arrives while IN_CALL. handleGlare clears the flag and the remote offer is
                // dropped.
                if (mOutboundOfferPending) {
                    handleGlare();
                } else {
                    handleUpdatedOffer(call, sdp);
                }
                break;
            default:
                Log.w(TAG, "Received OFFER in wrong state");
        }
    }

    /**
     * Runs on a new thread that polls every 250 ms, with no time limit, until a CALL_CONFIG has
     * been received. getOrCreateCall can then build the peer connection with iceServers. An OFFER
     * received while MEDIA_PENDING is passed to a second thread that waits for the call to settle.
     */
    private void handleOfferWithPostRingingCallbackTrickleIce(final String callId, final String remoteAddress,
            final String sdp, final SetupHandler handler) {

        Log.d(TAG, "handleOfferWithPostRingingCallbackTrickleIce mOutboundOfferPending=" + mOutboundOfferPending);

        Log.v(TAG, "OFFER contains video");

        // This must all be done on a thread so we can wait for call configuration
        // before creating the peer connection with the appropriate ICE servers.
        Thread handleOfferWithPostRingingCallbackTrickleIce = new Thread(new Runnable() {
            public void run() {
                // Since the flag is never reset, every OFFER after the first CALL_CONFIG skips
                // this wait. Interrupts are swallowed and the loop keeps waiting.
                while (receivedCallConfiguration == false) {
                    Log.d(TAG, "Waiting for call configuration...");
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        // Do nothing
                    }
                }
                // Proceed as normal, given that we have received call configuration from Swift.
                final CallImpl call = getOrCreateCall(callId, true);
                switch (call.getCallStatus()) {
                    case UNINITIALIZED:
                        Log.v(TAG, "Current(new) call state is UNINITIALIZED " + call);
                        call.setRemoteAddress(remoteAddress);
                        handler.handleSetup(call);
                        break;
                    case IN_CALL:
                        Log.v(TAG, "Current call state is IN_CALL");
                        if (mOutboundOfferPending) {
                            handleGlare();
                        } else {
                            handleUpdatedOffer(call, sdp);
                        }
                        break;
                    case MEDIA_PENDING:
                        Log.w(TAG, "Current call state is MEDIA_PENDING and we have received an OFFER");
                        Thread handlePendingMedia = new Thread(new Runnable() {
                            public void run() {
                                // This relies on the CallStatus order. Statuses past IN_CALL are
                                // the terminated ones, which also end the wait, and the OFFER is
                                // then dropped.
                                while (call.getCallStatus().ordinal() < CallStatus.IN_CALL.ordinal()) {
                                    try {
                                        Thread.sleep(250);
                                    } catch (InterruptedException iEx) {
                                        // Do nothing
                                    }
                                    Log.w(TAG, "Waiting for call status of IN_CALL before handling OFFER");
                                }
                                if (call.getCallStatus() == CallStatus.IN_CALL) {
                                    Log.w(TAG, "Call status now IN_CALL therefore handling OFFER");
                                    // The call now exists and is IN_CALL, so the standard path
                                    // takes its IN_CALL branch and treats the offer as a re-offer
                                    // or as glare.
                                    handleOfferWithPostRingingCallbackStandard(callId, remoteAddress, sdp, handler);
                                }
                            }
                        });
                        handlePendingMedia.start();
                        break;
                    default:
                        Log.w(TAG, "Received OFFER in wrong state");
                }
            }
        });
        handleOfferWithPostRingingCallbackTrickleIce.start();
    }

    /**
     * Substring test over the whole SDP. An SDP containing only sendonly or inactive direction
     * lines counts as a hold, but sendrecv in any one media section makes it not a hold.
     */
    private boolean isHoldOffer(String sdp){
        return !sdp.contains("sendrecv") && !sdp.contains("recvonly");
    }

    /**
     * If this side offered, the answer is applied, the stream becomes ANSWERED, the status is
     * updated, OK is sent and the pending-offer flag is cleared. A callee in any other stream
     * state only sends OK. A caller in the wrong state gets a FAILED error callback. Unknown call
     * ids are ignored.
     */
    public void handleAnswer(String callID, String sdp) {
        Log.d(TAG, "handleAnswer");
        CallImpl call = getCallImplWithID(callID);

        if(call != null) {
            if (call.getStreamState() == CallImpl.StreamState.OFFERED) {
                call.getPeerConnectionClient().setRemoteDescription("ANSWER", sdp);
                call.setStreamState(CallImpl.StreamState.ANSWERED);
                call.updateStatusAndCallback();
                sendOK(call);
                mOutboundOfferPending = false;
            } else if (! call.mIsCaller) {
                sendOK(call);
            } else {
                call.onError("FAILED", "Received ANSWER in wrong state", null);
            }
        }
    }

    /**
     * Without a matching call the error is only logged; BUSY with that exact reason is logged as a
     * rejection. For a known call the error is reported and then endCall sends END and tears the
     * call down.
     */
    public void handleError(String callId, String errorType, String reason) {
        Log.d(TAG, "handleError");
        Call call = getCallImplWithID(callId);
        if(call == null) {
            if("BUSY".equals(errorType) && "Call Terminated by Callee".equals(reason)) {
                Log.i(TAG, "Call rejected");
            }
            else {
                Log.e(TAG, "[Current call is null] The reason is, '" + reason + "'");
            }
        }
        else {
            handleErrorsInCall(call, errorType, reason);
            endCall(call);
        }
    }

    /**
     * BUSY, TIMEOUT and NOTFOUND set ERROR, cancel any pending general error timer and fire their
     * own callback at once. FAILED, NOMATCH and unknown types go through generalCallError's 100 ms
     * delay, whose callback is skipped once the call is in ERROR.
     */
    private void handleErrorsInCall(Call currentCall, String errorType, String reason) {
        CallImpl call = (CallImpl)currentCall;
        if ("FAILED".equals(errorType)) {
            generalCallError(call, "FAILED", "Failed error message retrieved.", reason);
        } else {
            if ("BUSY".equals(errorType)) {
                call.setStatus(CallStatus.ERROR);
                clearErrorTimer();
                call.onBusy();
            } else if ("TIMEOUT".equals(errorType)) {
                call.setStatus(CallStatus.ERROR);
                clearErrorTimer();
                call.onTimeout();
            } else if ("NOTFOUND".equals(errorType)){
                call.setStatus(CallStatus.ERROR);
                clearErrorTimer();
                call.onNotFound();
            } else if ("NOMATCH".equals(errorType)) {
                generalCallError(call, "NOMATCH", "Call failed", "Invalid offer received by the " +
                        "server: " + errorType + " " + reason);
            } else {
               generalCallError(call, "FAILED", "The call failed with an unknown error type.", reason);
            }
        }
    }

    /**
     * Only an outgoing call that is still dialling is moved to RINGING; RINGING for other calls is
     * ignored.
     */
    public void handleRinging(String callId) {
        Log.d(TAG, "handleRinging");
        CallImpl call = getCallImplWithID(callId);
        if (call != null && call.isDialling()) {
            call.setConnectedness(CallImpl.Connectedness.RINGING);
            call.updateStatusAndCallback();
        }
    }

    /**
     * Marks the call CONNECTED and lets CallImpl work out the new status and callbacks from that.
     */
    public void handleEstablished(String callId) {
        Log.d(TAG, "handleEstablished");
        CallImpl call = getCallImplWithID(callId);
        if (call != null) {
            call.setConnectedness(CallImpl.Connectedness.CONNECTED);
            call.updateStatusAndCallback();
        }
    }

    /**
     * The remote side ended the call, so the status is set to ENDED and the call is torn down
     * locally without sending END back.
     */
    public void handleEnd(String callID) {
        Log.d(TAG, "handleEnd");
        Call call = getCallImplWithID(callID);
        if(call != null) {
            ((CallImpl)call).setStatus(CallStatus.ENDED);
            doEndCall(call);
        }
    }

    /**
     * junit Assert throws if the call is null. Closes the peer connection and drops the call from
     * the list but leaves its status as it is.
     */
    private void doEndCall(Call call) {
        Assert.assertNotNull(call);

        ((CallImpl) call).getPeerConnectionClient().closePeerConnection();
        mCurrentCalls.remove(call);
        Log.i(TAG, "call ended");
    }

    /**
     * An incoming call is created with a null dialled address and takes the server's id. In the
     * trickle flow its peer connection is built here with the stored ICE servers; in the standard
     * flow createNewCall has already built it.
     */
    private CallImpl getOrCreateCall(String callId, boolean containsVideo) {
        CallImpl call = getCallImplWithID(callId);
        if(call == null) {
            Log.w(TAG, "No current call exists, so let's create one now.");

            call = createNewCall(null, containsVideo);
            call.setID(callId);

            if(trickleIceStrategy) {
                call.getPeerConnectionClient().createPeerConnection(containsVideo, call, iceServers);
            }
        }

        return call;
    }

    /**
     * junit Assert throws if the call is null. The name is stored before listeners are told about
     * the change.
     */
    protected void doHandleDisplayName(CallImpl currentCall, String remoteDisplayName) {
        Assert.assertNotNull(currentCall);
        currentCall.setRemoteDisplayName(remoteDisplayName);
        currentCall.onRemoteDisplayNameChanged();
    }

    /**
     * Only one name is queued. A second DISPLAYNAME that arrives before the call exists overwrites
     * the first, and handleOffer delivers the queued name.
     */
    public void handleDisplayName(String callId, String remoteDisplayName) {
        Log.d(TAG, "handleDisplayName");

        CallImpl call = getCallImplWithID(callId);

        if (call != null) {
            doHandleDisplayName(call, remoteDisplayName);
        } else {
            Log.w(TAG, "We don't have a call object yet, so schedule this name update for later");
            mQueuedRemoteNameChange = remoteDisplayName;
        }
    }

    /**
     * Unknown call ids are ignored.
     */
    public void handleRemoteHeld(String callID) {
        CallImpl call = getCallImplWithID(callID);
        if(call != null) {
            call.onRemoteHeld();
        }
    }

    /**
     * Unknown call ids are ignored.
     */
    public void handleRemoteUnheld(String callID) {
        CallImpl call = getCallImplWithID(callID);
        if(call != null) {
            call.onRemoteUnheld();
        }
    }

    /**
     * Always returns true, because createAndSendOffer does not wait for the offer to be created.
     */
    private boolean sendResume(final CallImpl call){
        Log.d(TAG, "sendResume");
        return createAndSendOffer(call);
    }

    /**
     * Offer creation is asynchronous. sendOffer runs from onCreateSuccess, and true is returned as
     * soon as creation has been requested.
     */
    private boolean createAndSendOffer(final CallImpl call) {
        Log.d(TAG, "createAndSendOffer ");
        call.getPeerConnectionClient().createOffer(
                new SdpObserver(){
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription){
                        sendOffer(call);
                    }
                    @Override
                    public void onCreateFailure(String s){

                    }
                    @Override
                    public void onSetSuccess(){

                    }
                    @Override
                    public void onSetFailure(String s){

                    }

                }
        );

        return true;
    }


    /**
     * Same as createAndSendOffer but asks the client for a hold offer, and likewise returns true
     * before creation has finished.
     */
    private boolean createAndSendHoldOffer(final CallImpl call) {
        call.getPeerConnectionClient().createHoldOffer(
                new SdpObserver(){
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription){
                        sendOffer(call);
                    }
                    @Override
                    public void onCreateFailure(String s){

                    }
                    @Override
                    public void onSetSuccess(){

                    }
                    @Override
                    public void onSetFailure(String s){

                    }

                }
        );

        return true;
    }


    /**
     * Nothing is sent, and no state changes, unless the device has a non-loopback address. For an
     * outgoing call still in SETUP, setting OFFERED and then updating the status moves the call
     * forward before the OFFER goes out.
     */
    private void sendOffer(CallImpl call) {
        Log.d(TAG, "sendOffer");
        String ipAddress = getLocalIpAddress();

        if (!TextUtils.isEmpty(ipAddress)) {
            call.setStreamState(CallImpl.StreamState.OFFERED);

            if (call.getCallStatus() == CallStatus.SETUP) {
                call.updateStatusAndCallback();
            }

            mOutboundOfferPending = true;

            // Sent last: the ANSWER may arrive before this returns, and it needs the state above.
            sendServerMessage(CallServerMessageBuilder.createOfferMessage(call.getCallId(),
                    getSdpToSend(call)));
        }
    }

    /**
     * Takes the client's current local description and adds the image attribute line to it.
     */
    private String getSdpToSend(CallImpl call) {
        return addImageAttrToSdp(call.getPeerConnectionClient().getLocalDescription());
    }

    /**
     * The attribute is appended after the last SDP line, so it ends up in the last media section.
     * The receive size is fixed at 640x480. Without a recommended resolution to send, the SDP is
     * returned unchanged.
     */
    private String addImageAttrToSdp(String sdpDescription) {
        PhoneVideoCaptureResolution res = getClosestSupportedResolutionToPreferred();
        if (res == null) {
            return sdpDescription;
        }

        final String width = String.valueOf(res.getWidth());
        final String height = String.valueOf(res.getHeight());

        // For example, with 640x480 as the chosen resolution the line is "a=imageattr:* send
        // [x=640,y=480] recv [x=640,y=480]" followed by CRLF.
        String androidPlatformAttr = "a=imageattr:* send [x="+width+",y="+height+"] recv [x=640,y=480]"+ "\r\n";
        return sdpDescription + androidPlatformAttr;
    }

    /**
     * An ended call gets nothing. Otherwise the ANSWER is always sent, but only an ALERTING call
     * has its stream marked ANSWERED, unless already OPENED, and its status recomputed.
     */
    private void sendAnswer(CallImpl call, String sdp) {
        Log.d(TAG, "sendAnswer");

        if (call.getCallStatus() == CallStatus.ENDED) {
            Log.w(TAG, "Call already ended");

        } else {
            sendServerMessage(CallServerMessageBuilder.createAnswerMessage(call.getCallId(), sdp));

            if (call.getCallStatus() == CallStatus.ALERTING) {

                if (call.getStreamState() != CallImpl.StreamState.OPENED) {
                    call.setStreamState(CallImpl.StreamState.ANSWERED);
                }

                call.updateStatusAndCallback();
            }
        }
    }

    private void sendAnswer(CallImpl call) {
        sendAnswer(call, getSdpToSend(call));
    }

    /**
     * The OK confirms the exchange to the server. For an incoming call still ALERTING, this is
     * where it moves to MEDIA_PENDING.
     */
    private void sendOK(CallImpl call) {
        Log.d(TAG, "sendOK");
        sendServerMessage(CallServerMessageBuilder.createOkMessage(call.getCallId()));
        if (call.getCallStatus() == CallStatus.ALERTING) {
            // Reached here as a result of an incoming call request.
            call.setStatus(CallStatus.MEDIA_PENDING);
        }
    }

    /**
     * Accepts the Call interface because only the id is needed.
     */
    protected void sendRinging(Call call) {
        Log.d(TAG, "sendRinging");
        sendServerMessage(CallServerMessageBuilder.createRingingMessage(call.getCallId()));
    }

    /**
     * The code string is passed to the message builder as given, with no checks here.
     */
    public void sendDTMFCode(Call call, String code) {
        Log.d(TAG, "sendDTMFCode");
        sendServerMessage(CallServerMessageBuilder.createDtmfMessage(call.getCallId(), code));
    }

    /**
     * Returns the first non-loopback address of any interface in enumeration order, IPv4 or IPv6,
     * and null when there is none or when listing fails. sendOffer only tests whether a value
     * exists.
     */
    private static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex.toString());
        }
        return null;
    }

    /**
     * Each error gets its own Timer that fires once after 100 ms and then cancels itself so that
     * its thread ends. The field keeps only the latest timer, so clearErrorTimer can cancel only
     * that one. The error callback is skipped if the call reached ERROR in the meantime.
     */
    private void generalCallError(final CallImpl call, final String error,
            final String message, final String reason) {
        Log.v(TAG, "generalCallError. " + error + ", " + message + ", " + reason);
        final Timer errorTimer = new Timer();
        mGeneralErrorTimer = errorTimer;
        mGeneralErrorTimer.schedule(new TimerTask() {
            public void run() {
                Log.d(TAG, "[generalCallError] " + message + ":" + reason);
                mGeneralErrorTimer = null;
                errorTimer.cancel();
                if(call != null) {
                    if (call.getCallStatus() != CallStatus.ERROR) {
                        call.onError(error, message, reason);
                    }
                    else {
                        Log.v(TAG, "Ignoring this error because we're already in the ERROR state");
                    }
                } else {
                    Log.w(TAG, "current call is null");
                }
            }
        }, 100);
    }

    /**
     * Cancels the pending error callback and purges its queue; a timer that has already fired is
     * unaffected.
     */
    private void clearErrorTimer() {
        if (mGeneralErrorTimer != null) {
            mGeneralErrorTimer.cancel();
            mGeneralErrorTimer.purge();
            mGeneralErrorTimer = null;
        }
    }

    /**
     * A listener already in the list is not added again.
     */
    @Override
    public void addListener(PhoneListener listener) {
        if(mListeners != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeListener(PhoneListener listener) {
        if(mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Returns the internal list itself, so a caller's changes and this class's later additions and
     * removals are shared.
     */
    @Override
    public List<Call> getCurrentCalls() {
        return mCurrentCalls;
    }

    /**
     * Returns the first call, or null when there is none.
     */
    private CallImpl getActiveCall() {
        CallImpl activeCall = null;

        if(mCurrentCalls != null && mCurrentCalls.size() > 0) {
            activeCall = (CallImpl)mCurrentCalls.get(0);
        }
        return activeCall;
    }

    /**
     * Also hands the view to LocalMediaManager so that a local stream that already exists is shown
     * in it.
     */
    @Override
    public void setPreviewView(VideoSurface view) {
        mPreviewView = view;

        // if there is an outstanding local stream, set the new view
        LocalMediaManager.getInstance().setLocalVideoView(view);
    }

    protected VideoSurface mVideoView;
    protected VideoSurface mPreviewView;

    /**
     * The value is stored and also passed to LocalMediaManager.
     */
    @Override
    public void setVideoOrientation(int orientation) {
        mOrientation = orientation;
        LocalMediaManager.getInstance().setVideoOrientation(orientation);
    }

    /**
     * With an active call, switches both the call's peer connection and the running capture to the
     * new camera. The index is always stored for later calls and settings lookups, without a range
     * check, and it later indexes the per-camera lists.
     */
    @Override
    public void setCamera(int cameraIdx) {
        Log.d(TAG, "setCamera() called with cameraIdx: " + cameraIdx);

        CallImpl activeCall = getActiveCall();

        if(activeCall != null){
            PeerConnectionClient peerConnectionClient = activeCall.getPeerConnectionClient();
            if(peerConnectionClient != null) {
                peerConnectionClient.setCameraIndex(cameraIdx);
            }

            VideoCaptureAndroid videoCapture = VideoCaptureAndroid.getInstance();
            videoCapture.changeCamera(cameraIdx);
        }

        mCamera = cameraIdx;
    }

    /**
     * A new call is allowed only if there is no call yet or if its audio and video flags match the
     * first call's. For example, adding an audio-only call beside an audio and video call returns
     * false, and createCall then throws.
     */
    private boolean isValidToCreateNewCall(boolean audio, boolean video) {
        boolean validToCreateNewCall = false;

        if (!mCurrentCalls.isEmpty()) {
            // Check the first call for compatibility of audio/video settings
            Call firstCall = mCurrentCalls.get(0);

            if ((firstCall.hasLocalAudio() == audio) && (firstCall.hasLocalVideo() == video)) {
                validToCreateNewCall = true;
            }
        } else {
            // No call, so OK to create a new one
            validToCreateNewCall = true;
        }

        return validToCreateNewCall;
    }

    /**
     * The flow is chosen from swiftVersion at the moment of the call, and the choice also changes
     * how this phone later handles ICE candidates and offers.
     */
    @Override
    public Call createCall(final String dialledAddress, final boolean audio,
            final boolean video, CallListener listener) throws CallCreationException {
        trickleIceStrategy = adoptTrickleIceStrategy();

        Call call = null;

        if(trickleIceStrategy) {
            Log.i(TAG, "Adopting Trickle ICE call strategy.");
            call = createCallTrickleIce(dialledAddress, audio, video, listener);
        }
        else {
            Log.i(TAG, "Adopting standard call strategy.");
            call = createCallStandard(dialledAddress, audio, video, listener);
        }

        return call;
    }

    /**
     * For example, swiftVersion 1 selects the standard flow and 2 selects trickle ICE.
     */
    private boolean adoptTrickleIceStrategy() {
        return (swiftVersion >= 2);
    }

    /**
     * The call and its peer connection are built on the caller's thread and returned at once. A
     * "Connecting" thread then runs setup, marks the call DIALLING, sends CONNECT, starts an offer
     * and hands the call to processCall. If setup fails, the call stays in the list with nothing
     * sent.
     */
    public Call createCallStandard(final String dialledAddress, final boolean audio,
            final boolean video, CallListener listener) throws CallCreationException {
        Call call;
        Log.d(TAG, "createCall standard");

        if (isValidToCreateNewCall(audio, video)) {
            final CallImpl callImp = createNewCall(dialledAddress, video);
            if(callImp == null) {
                call = null;
            }
            else {
                callImp.addListener(listener);
                call = callImp;
                Thread setupAndCall = new Thread(new Runnable(){
                    public void run() {
                        if(callImp.setup(audio, video)) {
                            Log.d(TAG, "connectCall");
                            callImp.setConnectedness(CallImpl.Connectedness.DIALLING);
                            sendServerMessage(CallServerMessageBuilder.createConnectMessage(callImp.getCallId(), dialledAddress));

                            callImp.getPeerConnectionClient().createOffer();
                            // Cleared after offer creation is requested so that processCall waits
                            // for gathering to finish for this offer rather than acting on a flag
                            // left over from earlier.
                            callImp.getPeerConnectionClient().candidatesComplete = false;

                            processCall(callImp);
                        }
                    }
                }, "Connecting");
                setupAndCall.start();
            }
        } else {
            throw new CallCreationException("Cannot create new call with audio: " + audio +
                    " and video: " + video + " as there is already an active call with different" +
                    " audio/video settings");
        }
        return call;
    }

    /**
     * CONNECT is sent at once on the caller's thread, before any peer connection exists. The
     * "Connecting" thread waits for CALL_CONFIG, builds the peer connection with the received ICE
     * servers, then runs setup, creates the offer and calls processCall.
     */
    public Call createCallTrickleIce(final String dialledAddress, final boolean audio,
            final boolean video, CallListener listener) throws CallCreationException {
        Call call;
        Log.d(TAG, "createCall Trickle ICE");

        if (isValidToCreateNewCall(audio, video)) {
            final CallImpl callImp = createNewCall(dialledAddress, video);
            if(callImp == null) {
                call = null;
            }
            else {
                callImp.addListener(listener);
                call = callImp;

                // First, indicate to Swift that we are in the process of making a call.
                Log.d(TAG, "connectCall");
                callImp.setConnectedness(CallImpl.Connectedness.DIALLING);
                sendServerMessage(CallServerMessageBuilder.createConnectMessage(callImp.getCallId(),
                        dialledAddress));

                // Now we must wait until call configuration is received from Swift before
                // progressing with the call.
                Thread setupAndCall = new Thread(new Runnable() {
                    public void run() {
                        // Polls every 250 ms. The loop also ends if the call's status becomes
                        // ENDED during the wait, for example through handleEnd, so a cancelled
                        // call never builds a peer connection.
                        while (receivedCallConfiguration == false && callImp.getCallStatus() != CallStatus.ENDED) {
                            Log.d(TAG, "Waiting for call configuration...");
                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException iEx) {
                                // Do nothing
                            }
                        }
                        if (callImp.getCallStatus() == CallStatus.ENDED) {
                            Log.d(TAG, "Outgoing call has been cancelled whilst waiting for call configuration.");
                        }
                        else {
                            // It is now safe to create peer connection.
                            callImp.getPeerConnectionClient().createPeerConnection(video, callImp,
                                    iceServers);

                            if (callImp.setup(audio, video)) {
                                callImp.getPeerConnectionClient().createOffer();
                                processCall(callImp);
                            }
                        }
                    }
                }, "Connecting");
                setupAndCall.start();
            }
        }
        else {
            throw new CallCreationException("Cannot create new call with audio: " + audio +
                    " and video: " + video + " as there is already an active call with different" +
                    " audio/video settings");
        }
        return call;
    }

    @Override
    public List<PhoneVideoCaptureSetting> getRecommendedCaptureSettings() {
        // With one camera, entry 0 is returned whatever mCamera holds, and with none an empty
        // list. Otherwise the lookup uses mCamera as set by the constructor or by setCamera.
        if (mSupportedCameraSettings.isEmpty()) {
            return new ArrayList<PhoneVideoCaptureSetting>();
        }
        return mSupportedCameraSettings.size() == 1 ? mSupportedCameraSettings.get(0)
                                                    : mSupportedCameraSettings.get(mCamera);
    }

    @Override
    public void setPreferredCaptureResolution(PhoneVideoCaptureResolution resolution) {
        mPreferredCaptureResolution = resolution;
    }

    @Override
    public void setPreferredCaptureFrameRate(int frameRate) {
        mPreferredFramerate = frameRate;
    }

    @Override
    public PhoneVideoCaptureResolution getPreferredCaptureResolution() {
        return mPreferredCaptureResolution;
    }

    @Override
    public int getCamera() {
        return mCamera;
    }

    @Override
    public int getPreferredCaptureFrameRate() {
        return mPreferredFramerate;
    }

    /**
     * Returns the preferred rate if any range contains it. Otherwise it returns the nearest range
     * edge, divided back to fps, with ties going to the earlier range, and -1 for an empty list.
     * For example, preferred 30 with ranges {15000, 20000} and {60000, 60000} gives distances
     * 10000 and 30000, so the result is 20.
     */
    private int getClosestSupportedFramerate(int preferredFrameRate, List<int[]> supportedFrameRateRanges) {
        final int preferredFramerateMultipliedByMultiplier = preferredFrameRate * ANDROID_FRAMERATE_MULTIPLIER;
        int closestFrameRate = -1, currentDistanceFromSuggested = -1;

        for(int[] range : supportedFrameRateRanges) {
            if (range[0] <= preferredFramerateMultipliedByMultiplier &&
                range[1] >= preferredFramerateMultipliedByMultiplier){
                return preferredFrameRate;
            }
            else {
                //choose lowest frameRate that is closest;
                if (range[0] > preferredFramerateMultipliedByMultiplier) {
                    final int distance = (range[0] - preferredFramerateMultipliedByMultiplier);

                    if (currentDistanceFromSuggested == -1 || distance < currentDistanceFromSuggested) {
                        closestFrameRate = range[0] / ANDROID_FRAMERATE_MULTIPLIER;
                        currentDistanceFromSuggested = distance;
                    }
                }
                else {
                    final int distance = (preferredFramerateMultipliedByMultiplier - range[1]);

                    if (currentDistanceFromSuggested == -1 || distance < currentDistanceFromSuggested) {
                        closestFrameRate = range[1] / ANDROID_FRAMERATE_MULTIPLIER;
                        currentDistanceFromSuggested = distance;
                    }
                }
            }
        }

        return closestFrameRate;
    }

    /**
     * An exact width and height match is returned at once. Otherwise the setting whose pixel count
     * is closest wins, with ties going to the earlier setting, and null is returned when there are
     * no settings. For example, preferred 640x480 is 307200 pixels; 320x240 is 230400 away and
     * 1280x720 is 614400 away, so 320x240 is chosen.
     */
    public PhoneVideoCaptureResolution getClosestSupportedResolutionToPreferred(){
        PhoneVideoCaptureResolution desiredResolution = getPreferredCaptureResolution();
        long desiredPixels = desiredResolution.getWidth() * desiredResolution.getHeight();
        long distanceFromDesiredResolution = -1;
        PhoneVideoCaptureResolution resolution = null;

        List<PhoneVideoCaptureSetting> captureSettings = getRecommendedCaptureSettings();
        for(PhoneVideoCaptureSetting captureSetting : captureSettings){
            int aWidth = captureSetting.getResolution().getWidth();
            int aHeight = captureSetting.getResolution().getHeight();

            if(aWidth == desiredResolution.getWidth() && aHeight == desiredResolution.getHeight()){
                return captureSetting.getResolution();
            }
            else{
                long currentResolution = aWidth * aHeight;
                long currentDistance = Math.abs(currentResolution - desiredPixels);

                if(resolution == null || (distanceFromDesiredResolution > currentDistance)){
                    distanceFromDesiredResolution = currentDistance;
                    resolution = captureSetting.getResolution();
                }
            }
        }

        return resolution;
    }

    /**
     * Uses mCamera directly as the index into the framerate list, with no single-camera fallback.
     * The result is -1 if that camera reported no ranges.
     */
    public Integer getClosestSupportedFramerateToPreferred(){
        int desiredFramerate = getPreferredCaptureFrameRate();
        return getClosestSupportedFramerate(desiredFramerate, mSupportedCameraFramerates.get(mCamera));
    }

    // Counts the cpu entries under /sys/devices/system/cpu/, defaulting to 1 on failure.
    private int getNumCores() {
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                // Names such as cpu0 or cpu3 match, while cpufreq and cpuidle do not.
                if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        int numOfCores = 1;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuFilter());

            // listFiles returns null when the directory cannot be read. The resulting exception is
            // caught, and the count stays at 1.
            numOfCores = files.length;
        } catch(Exception e) {

        }
        return numOfCores;
    }

    /**
     * Devices with fewer cores than this do not get resolutions at or above
     * SEVEN_TWENTY_RESOLUTION_HEIGHT.
     */
    private static final int MIN_CORES_FOR_720 = 2;
    private static final int SEVEN_TWENTY_RESOLUTION_HEIGHT = 720;

    /**
     * Used by getClosestSupportedResolutionToPreferred, and through it by the imageattr line in
     * every sent SDP.
     */
    protected PhoneVideoCaptureResolution mPreferredCaptureResolution
        = PhoneVideoCaptureResolution.RESOLUTION_640x480;

    /**
     * Used by getClosestSupportedFramerateToPreferred; setPreferredCaptureFrameRate stores any
     * value unchecked.
     */
    protected int mPreferredFramerate = 30;

    /**
     * Delegated to the shared LocalMediaManager instead of to a particular call.
     */
    @Override
    public void enableLocalAudio(boolean enable) {
        LocalMediaManager.getInstance().enableLocalAudio(enable);
    }

    @Override
    public void enableLocalVideo(boolean enable) {
        LocalMediaManager.getInstance().enableLocalVideo(enable);
    }

    /**
     * Listeners are told only when the stream actually changes, on the caller's thread.
     * considerState sends nothing while this field is null.
     */
    void setLocalMediaStream(MediaStream stream) {
        if (mLocalMediaStream != stream) {
            mLocalMediaStream = stream;
            for (PhoneListener listener : mListeners) {
                if (listener != null) {
                    listener.onLocalMediaStream();
                }
            }
        }
    }

    MediaStream getLocalMediaStream() {
        return mLocalMediaStream;
    }

    /**
     * In the trickle flow each local candidate gets its own task on trickleIceTimer, checked first
     * after 500 ms and then every 250 ms. In the standard flow candidates are ignored here, since
     * SDP is sent only after gathering completes.
     */
    public void onIceCandidate(CallImpl call, IceCandidate candidate){
        String callID = call.getCallId();
        Log.d(TAG, "onIceCandidate " + callID + " " + trickleIceStrategy + " " + candidate);
        if(trickleIceStrategy) {
            // For the Trickle ICE flow, wait for call establishment before sending ICE candidates.
            trickleIceTimer.scheduleAtFixedRate(new SendIceCandidateTimerTask(call, candidate), 500, 250);
        }
    }

    /**
     * Remote candidates are used only in the trickle flow and are dropped when the call is gone or
     * its status is past IN_CALL.
     */
    public void handleIceCandidate(String callID, IceCandidate candidate) {
        Log.d(TAG, "handleIceCandidate " + callID + " " + trickleIceStrategy + " " + candidate);
        if(trickleIceStrategy) {
            CallImpl call = getCallImplWithID(callID);
            // A call no longer in the list, or a status ordinal beyond IN_CALL, means the call has
            // terminated, so late remote candidates are dropped.
            if (call == null || call.getCallStatus().ordinal() > CallStatus.IN_CALL.ordinal()) {
                Log.d(TAG, "Call has been terminated so no need to set remote ICE candidate.");
            }
            else {
                call.getPeerConnectionClient().onRemoteIceCandidate(candidate);
            }
        }
    }

    /**
     * The callID is only logged; the servers apply to every later call. iceServers is written
     * before the volatile flag, so a thread that sees the flag set also sees the servers.
     */
    public void handleCallConfig(String callID, List<PeerConnection.IceServer> iceServers) {
        this.iceServers = iceServers;
        Log.d(TAG, "handleCallConfig " + callID + " " + iceServers);
        receivedCallConfiguration = true;
    }

    /**
     * Holds one candidate until it can be sent. It sends once the call is connected, or stops once
     * the status ordinal passes IN_CALL, and cancels itself in either case. For example, a
     * candidate gathered while dialling is retried every 250 ms until the call connects.
     */
    class SendIceCandidateTimerTask extends TimerTask {

        private CallImpl call;
        private IceCandidate candidate;

        SendIceCandidateTimerTask(CallImpl call, IceCandidate candidate) {
            this.call = call;
            this.candidate = candidate;
        }

        public void run() {
            Log.d(TAG, "SendIceCandidateTimerTask " + call.getCallStatus().ordinal());
            if(call.getCallStatus().ordinal() > CallStatus.IN_CALL.ordinal()) {
                Log.d(TAG, "Call has been terminated so no need to send ICE candidate.");
                cancel();
            } else {
                if (call.isConnected()) {
                    Log.d(TAG, "SendIceCandidateTimerTask sending " + call.getCallId() + " " + candidate);
                    sendServerMessage(CallServerMessageBuilder.createIceCandidateMessage(call.getCallId(), candidate));
                    cancel();   // Stop now that we've sent the candidate
                }
                else {
                    Log.d(TAG, "SendIceCandidateTimerTask waiting for call establishment before sending ICE candidate " + call.getCallId() + " " + candidate);
                }
            }
        }
    }

    /**
     * Has no effect on calls already set up; it is read on the next createCall or incoming OFFER.
     */
    public void setSwiftVersion(int version) {
        this.swiftVersion = version;
    }

    /**
     * With one camera the index is 0. Otherwise it is the lowest-indexed front-facing camera, or 0
     * if there is none, which also covers devices that report no cameras at all.
     */
    private int getDefaultCameraIdxToUse(){
        final int numberOfCameras = Camera.getNumberOfCameras();
        int defaultCameraIdx = 0;

        if (numberOfCameras == 1) {
            Log.d(TAG, "Only 1 camera on device, SDK defaulting to camera with idx 0");
        } else {
            Log.d(TAG, "More than 1 camera on device, SDK defaulting to the first FRONT camera we can find...");

            boolean foundFrontCamera = false;
            for (int cameraIdx = 0; cameraIdx < numberOfCameras; cameraIdx++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraIdx, cameraInfo);

                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    defaultCameraIdx = cameraIdx;

                    Log.d(TAG, "Using FRONT facing camera at idx: " + cameraIdx);
                    foundFrontCamera = true;
                    break;
                }
            }
            if(!foundFrontCamera) {
                Log.w(TAG, "SDK failed to find a FRONT facing camera - defaulting to camera at idx 0");
            }
        }

        return defaultCameraIdx;
    }
}
