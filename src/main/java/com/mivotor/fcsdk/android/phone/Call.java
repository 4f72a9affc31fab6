/*
 * Controls one call through its life: answering, holding and resuming, sending DTMF and ending,
 * while getters report the remote party, the status and which media flow each way. Remote video
 * appears only once a surface is attached with setVideoView.
 */
package com.mivotor.fcsdk.android.phone;

/**
 * A voice or video call with a remote party, made by {@link Phone#createCall} or received
 * through {@link PhoneListener#onIncomingCall(Call)}.
 */
public interface Call {

    /**
     * Answers an incoming call.
     *
     * @param audio whether to send local audio
     * @param video whether to send local video
     */
    void answer(boolean audio, boolean video);

    /**
     * Ends the call. The listener hears no {@link CallStatus#ENDED} for a local hang-up.
     */
    void end();

    /**
     * Holds the call: no media flows either way until {@link #resume()}.
     */
    void hold();

    /**
     * Resumes a held call.
     */
    void resume();

    String getRemoteAddress();

    String getRemoteDisplayName();

    void addListener(CallListener listener);

    void removeListener(CallListener listener);

    String getCallId();

    CallStatus getCallStatus();

    boolean hasLocalAudio();

    boolean hasLocalVideo();

    /**
     * Remote and local flags are separate, so a call can, for example, receive video while sending
     * none.
     */
    boolean hasRemoteAudio();

    boolean hasRemoteVideo();

    /**
     * Sets the surface the remote video is shown on; null stops showing it.
     *
     * @param videoView a surface made by {@link Phone#createVideoSurface}
     */
    void setVideoView(VideoSurface videoView);

    /**
     * Sends DTMF digits (0-9, A-D, * and #) to the remote party, one after the other.
     *
     * @param digits   the digits to send
     * @param playTone whether to play each tone locally too
     */
    void playDTMFCode(String digits, boolean playTone);

    /**
     * @return whether the remote party holds the call
     */
    boolean isHeld();
}
