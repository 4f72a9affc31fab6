/*
 * Holds the state of one call and turns signalling events into listener callbacks. Handshake
 * methods such as onAlerting, onError and onBusy report progress, and the setters record
 * connectedness and stream state; updateStatusAndCallback then derives RINGING, IN_CALL or
 * MEDIA_PENDING from that pair. User actions (answer, end, hold, resume) record local flags and
 * hand the call to PhoneImpl. DTMF digits go through a bounded queue that a lazily created Timer
 * drains on its own background thread, sending each valid digit through PhoneImpl and optionally
 * playing it locally. Statistics reports are reduced to a quality score that is passed on only
 * when it changes.
 */
package com.mivotor.fcsdk.android.phone.impl;

import android.media.ToneGenerator;
import android.text.TextUtils;
import android.util.Log;

import com.mivotor.fcsdk.android.phone.Call;
import com.mivotor.fcsdk.android.phone.CallListener;
import com.mivotor.fcsdk.android.phone.CallStatus;
import com.mivotor.fcsdk.android.phone.PhoneListener;
import com.mivotor.fcsdk.android.phone.VideoSurface;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

import org.webrtc.MediaStream;
import org.webrtc.StatsReport;

public class CallImpl implements Call, CallStatisticsListener {
    /**
     * Length in milliseconds of each locally played DTMF tone, passed to ToneGenerator.startTone.
     */
    protected static final int DTMF_TONE_DURATION = 200;
    /**
     * Pending DTMF digits of this call, one character per entry. The capacity of 20 bounds how
     * much can be typed ahead.
     */
    protected ArrayBlockingQueue<String> mDTMFQueue = new ArrayBlockingQueue<>(20);
    /**
     * Non-null only while a DTMFTask is scheduled or running; playDTMFCode checks it so a second
     * drainer is not started, and the task sets it back to null once the queue is empty.
     */
    protected Timer mDTMFTimer = null;

    protected static final String TAG = "CallImpl";

    /**
     * Last quality passed to the listener; it starts at 0, so a first computed quality of 0 is
     * never reported.
     */
    private int mLastCallQuality;

    /**
     * Whether this side placed the call.
     */
    public boolean mIsCaller;

    /**
     * Listener for this call's events.
     */
    private CallListener mListener;

    /**
     * Address of the other party; setup refuses to go on when it is null or empty.
     */
    private String mRemoteAddress;

    /**
     * Display name of the remote party
     */
    private String mRemoteDisplayName;

    /**
     * Media negotiation state set through setStreamState; updateStatusAndCallback reads it only
     * while connectedness is CONNECTED.
     */
    private StreamState mStreamState;

    /**
     * Changed directly in some places and through setStatus in others; only a change made through
     * setStatus can fire the ENDED callback.
     */
    private CallStatus mStatus = CallStatus.UNINITIALIZED;

    /**
     * Local media defaults to audio only until setup or answer overwrite both flags.
     */
    private boolean mAudio = true;
    private boolean mVideo = false;
    /**
     * Remote media flags stay false until remoteMediaChanged reports the streams the Broker sends.
     */
    private boolean mRemoteAudio = false;
    private boolean mRemoteVideo = false;

    /**
     * Either the id given to the constructor, a generated "CL-" id, or a later value from setID.
     */
    private String mID;

    private PeerConnectionClient mPeerConnClient;

    /**
     * Signalling progress set through setConnectedness; only RINGING and CONNECTED lead to status
     * changes in updateStatusAndCallback.
     */
    private Connectedness mConnectednessState = Connectedness.UNKNOWN;

    /**
     * mRemoteHeld follows the remote side's hold events and backs isHeld; mLocalHeld follows this
     * side's hold and resume calls.
     */
    private boolean mRemoteHeld = false;
    private boolean mLocalHeld = false;

    /**
     * Phone that owns the call; the call passes itself to it for answer, end, hold, resume and
     * each DTMF digit.
     */
    private final PhoneImpl mCallManager;

    /**
     * The new status is stored first; only ENDED also notifies the listener, through onEnded.
     */
    void setStatus(CallStatus status) {
        this.mStatus = status;
        if (status == CallStatus.ENDED) {
            onEnded();
        }
    }

    /**
     * Constructor
     *
     * @param callId      Unique identifier of this call.
     * @param recipientId Remote phone number / address.
     * @param callManager Interface for call related functions.
     */
    public CallImpl(String callId, String recipientId, PhoneImpl callManager,
                    PeerConnectionClient peerConnClient) {
        this.mRemoteAddress = recipientId;
        // Without a supplied id, a 36-character random hex string laid out like a version-4 UUID
        // is built and prefixed with "CL-".
        if (callId == null) {
            String uuid;
            {
                // Generate a unique ID for the call and a label if there isn't one
                char[] s = new char[36];
                String chars = "0123456789abcdef";
                for (int i = 0; i < 36; ++i) {
                    // Math.random() * 16, floored, gives an index from 0 to 15, so each position
                    // gets one hex digit.
                    s[i] = chars.charAt((int) Math.floor(Math.random() * 0x10));
                }
                s[14] = '4';
                // The variant character comes from the char code of the random digit, not its hex
                // value: 'f' is 0x66, and (0x66 & 0x3) | 0x8 = 0xA gives 'a'; '0' (0x30) gives
                // '8'. The result is always 8, 9, a or b.
                s[19] = chars.charAt((s[19] & 0x3) | 0x8);
                // Four random positions are overwritten with hyphens, giving the 8-4-4-4-12
                // grouping.
                s[18] = s[23] = s[13] = s[8] = '-';

                uuid = String.valueOf(s);
            }
            callId = "CL-" + uuid;
        }
        this.mID = callId;
        this.mCallManager = callManager;
        // Goes through setStatus, but UNINITIALIZED fires no callback, and no listener can be
        // attached yet.
        setStatus(CallStatus.UNINITIALIZED);
        this.mPeerConnClient = peerConnClient;
    }

    /**
     * Prepares an outgoing call.
     *
     * @return Whether the call could be set up.
     */
    public boolean setup(boolean audio, boolean video) {
        Log.d(TAG, "setup");
        this.mAudio = audio;
        this.mVideo = video;
        boolean result = false;

        // With no remote address the status stays UNINITIALIZED, mIsCaller stays false and no
        // listener is told; the media flags above are already overwritten.
        if (TextUtils.isEmpty(mRemoteAddress)) {
            Log.w(TAG, "remote address is null or empty");
        } else {
            this.mIsCaller = true;
            // Local media must exist before an outgoing call; without it the listener gets
            // onCallFailed with ERROR, the stored status is left as it was, and mIsCaller is
            // already true.
            if (mCallManager.getLocalMediaStream() == null) {
                final String errorMsg = "Call setup failed: media has not been authorized yet";
                Log.e(TAG, errorMsg);
                if (null != mListener) {
                    mListener.onCallFailed(this, errorMsg, CallStatus.ERROR);
                }
            } else {
                // The only path that returns true; SETUP fires no callback.
                setStatus(CallStatus.SETUP);
                result = true;
            }
        }
        return result;
    }

    @Override
    public void answer(boolean audio, boolean video) {
        Log.d(TAG, "answer");
        this.mAudio = audio;
        this.mVideo = video;
        // The flags are set before the call is handed to PhoneImpl, so they already hold the
        // chosen media there.
        mCallManager.processCall(this);
    }

    @Override
    public void end() {
        Log.d(TAG, "end");
        // mStatus is set directly after endCall, not through setStatus, so no ENDED callback comes
        // from this path.
        mCallManager.endCall(this);
        this.mStatus = CallStatus.ENDED;
    }

    @Override
    public void hold() {
        Log.d(TAG, "hold");
        // The flag is set before PhoneImpl acts, so isLocalHeld already returns true during
        // holdCall.
        mLocalHeld = true;
        mCallManager.holdCall(this);
    }

    @Override
    public void resume() {
        Log.d(TAG, "resume");
        mLocalHeld = false;
        mCallManager.resumeCall(this);
    }

    /**
     * Notification of the Broker changing the Streams received by the Client.
     *
     * @return Whether the Client can accept this Stream.
     */
    boolean remoteMediaChanged(boolean audio, boolean video) {
        Log.d(TAG, "mediaChanged, audio(" + audio + "), video(" + video + ")");
        this.mRemoteAudio = audio;
        this.mRemoteVideo = video;

        // The remote flags are stored even when the change is refused. A caller that used
        // setup(true, false) and then receives audio=true, video=true gets false back, and the
        // listener is not called. A callee, or a caller with local video, always gets true.
        if (this.mIsCaller && !mVideo && mRemoteVideo) {
            // The caller has tried to do an update to the media stream for a call which 'isCaller' and doesn't have video, so inform them that this isn't possible
            return false;
        } else {
            if (mListener != null) {
                mListener.onMediaChangeRequested(this, this.mRemoteAudio, this.mRemoteVideo);
            }
        }

        return true;
    }

    public boolean isRinging() {
        return mConnectednessState == Connectedness.RINGING;
    }

    public boolean isDialling() {
        return mConnectednessState == Connectedness.DIALLING;
    }

    public boolean isConnected() {
        return mConnectednessState == Connectedness.CONNECTED;
    }

    public void setConnectedness(Connectedness connectedness) {
        this.mConnectednessState = connectedness;
    }

    /**
     * Maps the connectedness and stream-state pair onto a status. RINGING notifies only on the
     * first move to RINGING, so repeated calls do not repeat the callback. UNKNOWN and DIALLING
     * change nothing.
     */
    public void updateStatusAndCallback() {
        switch (mConnectednessState) {
            case RINGING:
                Log.d(TAG, "updateStatusAndCallback. mConnectednessState: RINGING");
                if (getCallStatus() != CallStatus.RINGING) {
                    this.mStatus = CallStatus.RINGING;
                    Log.i(TAG, "Ringing: " + mRemoteAddress);

                    if (mListener != null) {
                        mListener.onStatusChanged(this, CallStatus.RINGING);
                    }
                }
                break;
            case CONNECTED:
                Log.d(TAG, "updateStatusAndCallback. mConnectednessState: CONNECTED");
                // With an OPENED stream, the status goes to IN_CALL once and onInCall notifies the
                // listener; the IN_CALL check keeps later calls quiet. With ANSWERED, the status
                // becomes MEDIA_PENDING without a callback. With OFFERED or no stream state,
                // nothing changes.
                if (mStreamState == StreamState.OPENED && getCallStatus() != CallStatus.IN_CALL) {
                    // We are now in a call
                    this.mStatus = CallStatus.IN_CALL;
                    onInCall();
                } else if (mStreamState == StreamState.ANSWERED && getCallStatus() != CallStatus.IN_CALL) {
                    setStatus(CallStatus.MEDIA_PENDING);
                    Log.i(TAG, "Pending: " + mRemoteAddress);
                }
                break;
        }
    }

    ////////////////////////////////////////////////////////////
    //  Handshake Handling
    ////////////////////////////////////////////////////////////

    void onAlerting() {
        Log.d(TAG, "Alerting: " + mRemoteAddress);
        // The call listener hears ALERTING first; then each PhoneListener registered on the phone
        // gets onIncomingCall with this call.
        setStatus(CallStatus.ALERTING);

        if (mListener != null) {
            mListener.onStatusChanged(this, CallStatus.ALERTING);
        }

        if (mCallManager.mListeners != null) {
            for (PhoneListener listener : mCallManager.mListeners) {
                listener.onIncomingCall(this);
            }
        }
    }

    public void onError(String callId, String errorType, String reason) {
        Log.e(TAG, callId + " - " + errorType + " - " + reason);

        // The stored status is always ERROR; only the reported one varies. A reason equal to "No
        // Media Brokers available", ignoring case, is reported as NO_MB_CAPACITY, and any other or
        // null reason as ERROR.
        setStatus(CallStatus.ERROR);
        if (null != mListener) {
            if (null != reason && reason.equalsIgnoreCase("No Media Brokers available")) {
                mListener.onStatusChanged(this, CallStatus.NO_MB_CAPACITY);
            } else {
                mListener.onStatusChanged(this, CallStatus.ERROR);
            }
        }
    }

    private void onInCall() {
        Log.d(TAG, "In-call: " + mRemoteAddress);

        // Stores IN_CALL again, after updateStatusAndCallback has already set it; setStatus adds
        // no callback for this value.
        setStatus(CallStatus.IN_CALL);

        if (null != mListener) {
            mListener.onStatusChanged(this, CallStatus.IN_CALL);
        }
    }

    /**
     * Called only from setStatus(ENDED).
     */
    private void onEnded() {
        Log.d(TAG, "Ended: " + mRemoteAddress);
        if (null != mListener) {
            mListener.onStatusChanged(this, CallStatus.ENDED);
        }
    }

    void onBusy() {
        // Busy and not-found are reported through onDialFailed and leave the stored status
        // unchanged.
        Log.d(TAG, "Busy: " + mRemoteAddress);
        if (null != mListener) {
            mListener.onDialFailed(this, "The callee (" + mRemoteAddress + ") is busy", CallStatus.BUSY);
        }
    }

    void onNotFound() {
        Log.d(TAG, "Unreachable: " + mRemoteAddress);
        if (null != mListener) {
            mListener.onDialFailed(this, "The callee (" + mRemoteAddress + ") is unreachable", CallStatus.NOT_FOUND);
        }
    }

    public void onRemoteDisplayNameChanged() {
        // Reports the name last stored by setRemoteDisplayName, so that setter has to run first.
        Log.d(TAG, "Remote display name updated: " + mRemoteDisplayName);
        if (null != mListener) {
            mListener.onRemoteDisplayNameChanged(this, mRemoteDisplayName);
        }
    }

    public void onRemoteHeld() {
        Log.d(TAG, "Remote held: " + mRemoteAddress);
        // The flag changes before the callback, so isHeld already returns true inside
        // onRemoteHeld.
        mRemoteHeld = true;
        if (mListener != null) {
            mListener.onRemoteHeld(this);
        }
    }

    public void onRemoteUnheld() {
        Log.d(TAG, "Remote unheld: " + mRemoteAddress);
        mRemoteHeld = false;
        if (mListener != null) {
            mListener.onRemoteUnheld(this);
        }
    }

    /**
     * Notification of there being no response from this call before some timeout threshold.
     */
    void onTimeout() {
        // Only logs; neither the status nor the listener is touched.
        Log.d(TAG, "Timeout: " + mRemoteAddress);
    }

    public void setID(String callID) {
        mID = callID;
    }

    @Override
    public String getRemoteAddress() {
        return mRemoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        mRemoteAddress = remoteAddress;
    }

    public void setRemoteDisplayName(String remoteDisplayName) {
        mRemoteDisplayName = remoteDisplayName;
    }

    @Override
    public String getRemoteDisplayName() {
        return mRemoteDisplayName;
    }

    @Override
    public void addListener(CallListener listener) {
        // Only one listener is kept; adding another replaces it.
        this.mListener = listener;
    }

    @Override
    public void removeListener(CallListener listener) {
        // Clears the listener whatever argument is passed.
        this.mListener = null;
    }

    public void setStreamState(StreamState state) {
        mStreamState = state;
    }

    public StreamState getStreamState() {
        return mStreamState;
    }

    @Override
    public String getCallId() {
        return mID;
    }

    @Override
    public CallStatus getCallStatus() {
        return mStatus;
    }

    @Override
    public boolean hasLocalAudio() {
        return mAudio;
    }

    @Override
    public boolean hasLocalVideo() {
        return mVideo;
    }

    @Override
    public boolean hasRemoteAudio() {
        return mRemoteAudio;
    }

    @Override
    public boolean hasRemoteVideo() {
        return mRemoteVideo;
    }

    @Override
    public void setVideoView(VideoSurface videoView) {
        // The view goes to the peer connection client; this is how a consumer answers
        // onRemoteMediaStream.
        mPeerConnClient.setRemoteVideoView(videoView);
    }


    @Override
    public void playDTMFCode(final String digits, final boolean playTone) {
        if (digits != null) {
            // Each character is queued as its own one-character string; validation waits until the
            // task plays it.
            final int codeLength = digits.length();

            for (int i = 0; i < codeLength; ++i) {
                try {
                    String thisDigit = digits.substring(i, i+1);
                    // The queue is this call's own, with room for 20 digits. add() throws when it
                    // is full; digits already added stay queued, and the rest of the string is
                    // dropped.
                    mDTMFQueue.add(thisDigit);
                }
                catch (IllegalStateException ex) {
                    Log.w(TAG, "The DTMF queue is full, we can't add any more codes to the queue, so" +
                            "wait for it to empty a bit.");
                    return;
                }
            }

            // An empty string queues nothing but still starts a task if none is running; that task
            // finds the queue empty and shuts down at once.
            if (mDTMFTimer == null) {
                Log.v(TAG, "Schedule a new TimerTask to play the DTMF tone(s)");
                mDTMFTimer = new Timer("DTMF timer");
                // Only one timer drains the call's queue. Digits queued while it runs are played
                // with the playTone value of the code that created the task.
                mDTMFTimer.schedule(new DTMFTask(playTone), 0L);
            }
        }
        else {
            Log.e(TAG, "The DTMF code is null");
        }
    }

    void setRemoteMediaStream(MediaStream mediaStream) {
        // The stream argument is not kept; the listener is only told that remote media has arrived
        // so it can attach a view.
        if (mListener != null) {
            mListener.onRemoteMediaStream(this);
        }
    }

    public boolean isLocalHeld() {
        return mLocalHeld;
    }

    public PeerConnectionClient getPeerConnectionClient() {
        return mPeerConnClient;
    }

    @Override
    public void onCallStatisticsData(final StatsReport[] remoteAudioStats, final StatsReport[] remoteVideoStats) {
        Log.i(TAG, "onCallStatisticsData " + remoteAudioStats + " - " + remoteVideoStats);

        //create object and make call to calculate the call quality based on the report received.
        CallQualityCalculator callQualityCalculator = new CallQualityCalculator(remoteAudioStats, remoteVideoStats);
        // A new calculator is built for each pair of reports.
        int callQuality = callQualityCalculator.getInboundQuality();

        // Qualities 0, 3, 3, 2 in turn produce callbacks for 3 and 2 only, since the first 0
        // equals the initial mLastCallQuality.
        if (callQuality != mLastCallQuality) {
            mLastCallQuality = callQuality;

            if (mListener != null) {
                mListener.onInboundQualityChanged(this, callQuality);
            }
        } else {
            Log.i(TAG, "onCallStatisticsData call quality un-changed " + mLastCallQuality);
        }
    }

    @Override
    public boolean isHeld() {
        // Reflects only the remote side's hold state; local hold is exposed by isLocalHeld.
        return mRemoteHeld;
    }

    /**
     * Signalling progress of the call, read by updateStatusAndCallback.
     */
    public enum Connectedness {
        UNKNOWN, DIALLING, RINGING, CONNECTED
    }

    /**
     * Media negotiation progress; only OPENED and ANSWERED affect the derived status.
     */
    public enum StreamState {
        OPENED, OFFERED, ANSWERED
    }

    /**
     * A timer which can be triggered to play the DTMF queue of codes
     */
    private class DTMFTask extends TimerTask {

        /**
         * Gap in milliseconds after each valid digit, longer than the 200 ms tone, so tones do not
         * overlap. Draining "12#" takes about 750 ms of pauses.
         */
        private static final long DTMF_PAUSE_DURATION = 250L;

        private final boolean mPlayback;
        /**
         * Created for each task on the DTMF stream at maximum volume, and released when the task
         * finishes.
         */
        private final ToneGenerator mToneGenerator;

        public DTMFTask(boolean playTones) {
            super();
            mPlayback = playTones;
            mToneGenerator = new ToneGenerator(android.media.AudioManager.STREAM_DTMF, android.media.ToneGenerator.MAX_VOLUME);
        }

        @Override
        public void run() {
            String code;
            boolean sleep;

            // Loops until the queue is empty, so digits added while it runs are played by this
            // same task.
            while (mDTMFQueue.peek() != null) {
                code = mDTMFQueue.remove();

                sleep = playDTMFDigit(code);

                // Rejected characters return false and are dropped without a pause; only valid
                // digits cost time.
                if (sleep) {
                    try {
                        Thread.sleep(DTMF_PAUSE_DURATION);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // when the DTMF queue is empty then release local resources
            mToneGenerator.release();
            // The timer was given only this one task, so cancelling it here ends its thread after
            // this run.
            mDTMFTimer.cancel();
            mDTMFTimer.purge();
            // clear the timer so the next code schedules a new one
            mDTMFTimer = null;
        }

        private boolean playDTMFDigit(String digit) {
            // validate the code and signal we can go ahead and play it
            // the DTMF codes supported are [0 - 9, *, #, A, B, C, D]
            boolean sleep = false;

            // Accepts exactly one character from 0-9, A-D, * or #; lowercase letters and anything
            // else return false without being sent.
            if (digit.matches("[0-9A-D]|\\*|\\#")) {
                sleep = true;
            }
            else {
                return false;
            }

            // send the DTMF code to the server
            mCallManager.sendDTMFCode(CallImpl.this, digit);

            // play the tone locally if requested
            if (mPlayback) {
                int toneType;
                // Each accepted digit has already been sent to the server before any tone plays.
                // '*' and '#' map to the S and P tones, and the default branch is not reached by
                // digits that passed the check.
                switch(digit.charAt(0)) {
                    case '0':
                        toneType = ToneGenerator.TONE_DTMF_0;
                        break;
                    case '1':
                        toneType = ToneGenerator.TONE_DTMF_1;
                        break;
                    case '2':
                        toneType = ToneGenerator.TONE_DTMF_2;
                        break;
                    case '3':
                        toneType = ToneGenerator.TONE_DTMF_3;
                        break;
                    case '4':
                        toneType = ToneGenerator.TONE_DTMF_4;
                        break;
                    case '5':
                        toneType = ToneGenerator.TONE_DTMF_5;
                        break;
                    case '6':
                        toneType = ToneGenerator.TONE_DTMF_6;
                        break;
                    case '7':
                        toneType = ToneGenerator.TONE_DTMF_7;
                        break;
                    case '8':
                        toneType = ToneGenerator.TONE_DTMF_8;
                        break;
                    case '9':
                        toneType = ToneGenerator.TONE_DTMF_9;
                        break;
                    case 'A':
                        toneType = ToneGenerator.TONE_DTMF_A;
                        break;
                    case 'B':
                        toneType = ToneGenerator.TONE_DTMF_B;
                        break;
                    case 'C':
                        toneType = ToneGenerator.TONE_DTMF_C;
                        break;
                    case 'D':
                        toneType = ToneGenerator.TONE_DTMF_D;
                        break;
                    case '*':
                        toneType = ToneGenerator.TONE_DTMF_S;
                        break;
                    case '#':
                        toneType = ToneGenerator.TONE_DTMF_P;
                        break;
                    default:
                        toneType = ToneGenerator.TONE_DTMF_0;
                        break;
                }
                // now play the chosen tone
                mToneGenerator.startTone(toneType, CallImpl.DTMF_TONE_DURATION);
            }

            return sleep;
        }
    }

}
