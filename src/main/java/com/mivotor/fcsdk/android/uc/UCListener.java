/*
 * Callbacks of a calling session: UCImpl sends onSessionStarted when the connection first opens,
 * onSessionNotStarted or onConnectionLost when it fails before or after that, and passes retry and
 * reestablished events on as the transport reports them.
 */
package com.mivotor.fcsdk.android.uc;

/**
 * Events of a {@link UC} session.
 */
public interface UCListener {

    /** The connection to the gateway was lost after the session started, and retries failed. */
    void onConnectionLost();

    /** The connection to the gateway is back. */
    void onConnectionReestablished();

    /**
     * The connection to the gateway will be tried again.
     *
     * @param attemptNumber         the number of the attempt, from 0
     * @param delayUntilNextAttempt the delay before it, in milliseconds
     */
    void onConnectionRetry(int attemptNumber, long delayUntilNextAttempt);

    void onGenericError(String error, String reason);

    /** The session could not be started: the gateway could not be reached or refused the key. */
    void onSessionNotStarted();

    /** The session started; calls can be made. */
    void onSessionStarted();

    void onSystemFailure();
}
