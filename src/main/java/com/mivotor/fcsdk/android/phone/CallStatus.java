package com.mivotor.fcsdk.android.phone;

/**
 * Represents the possible {@link Call#getCallStatus()} states.
 */
public enum CallStatus
{
    /**
     * The {@link Call} has not yet been started or accepted.
     */
    UNINITIALIZED,

    /**
     * Informs that a new {@link Call} has been instantiated.
     */
    SETUP,

    /**
     * Informs about the incoming {@link Call}.
     */
    ALERTING,

    /**
     * Informs that the {@link Call} is ringing.
     */
    RINGING,

    /**
     * Informs that for the incoming {@link Call}, the local <b>video is pending</b>.
     */
    MEDIA_PENDING,

    /**
     * Informs that the {@link Call} is in progress.
     */
    IN_CALL,

    /**
     * The {@link Call} has been declined.
     */
    BUSY,

    /**
     * The {@link Call} phone number was not found.
     */
    NOT_FOUND,

    /**
     * The {@link Call} timed out.
     */
    TIMED_OUT,

    /**
     * The {@link Call} was in an error state.
     */
    ERROR,

    /**
     * The {@link Call} has ended.
     */
    ENDED,

    /**
     * There are no Media Brokers with sufficient capacity to support this {@link Call}.
     */
    NO_MB_CAPACITY
}
