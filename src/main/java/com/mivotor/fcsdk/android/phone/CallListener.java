package com.mivotor.fcsdk.android.phone;

/**
 * Interface to manage call events.
 */
public interface CallListener {
    /**
     * Notification of a Call's status changing.
     *
     * @param call          {@link Call} instance.
     * @param currentStatus The current {@link CallStatus}
     */
    void onStatusChanged(Call call, CallStatus currentStatus);

    /**
     * Notification of the call being unable to be made.
     *
     * @param call   {@link Call} instance.
     * @param errMsg Error message.
     * @param status The {@link CallStatus} describing the failure.
     */
    void onDialFailed(Call call, String errMsg, CallStatus status);

    /**
     * Notification of the call failing to be set up.
     *
     * @param call   {@link Call} instance.
     * @param errMsg Error message.
     * @param status The {@link CallStatus} describing the failure.
     */
    void onCallFailed(Call call, String errMsg, CallStatus status);

    /**
     * Notification of the remote party holding the {@link Call}.
     *
     * @param call {@link Call} instance.
     */
    void onRemoteHeld(Call call);

    /**
     * Notification of the remote party resuming the {@link Call}.
     *
     * @param call {@link Call} instance.
     */
    void onRemoteUnheld(Call call);

    /**
     * The display name presented by the remote party has changed.
     *
     * @param call        {@link Call} instance.
     * @param displayName The updated display name of the remote side
     */
    void onRemoteDisplayNameChanged(Call call, String displayName);

    /**
     * Callback method to receive WebRTC Media Stream that represents
     * the remote party audio/video.
     *
     * <p>This event should be resolved by the consumer of this SDK
     * by calling {@link Call#setVideoView(VideoSurface)} on the call
     * that is provided in this Event.
     *
     * @param call {@link Call} instance.
     */
    void onRemoteMediaStream(Call call);

    /**
     * Notification of change in negotiated media of an established {@link Call}.
     *
     * @param call     {@link Call} instance.
     * @param audioReq whether the remote party requests audio
     * @param videoReq whether the remote party requests video
     */
    void onMediaChangeRequested(Call call, boolean audioReq, boolean videoReq);

    /**
     * Notification of change in WebRTC inbound call quality.
     *
     * <p>Note that this event will be sent when the calculated quality
     * of the call differs from the last one reported.
     *
     * @param call        {@link Call} instance.
     * @param callQuality the calculated value of call quality.
     */
    void onInboundQualityChanged(Call call, int callQuality);
}
