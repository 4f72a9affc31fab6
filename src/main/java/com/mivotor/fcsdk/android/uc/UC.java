/*
 * Declares a calling session's life cycle: set the certificate checks and network reachability,
 * start the session, wait for UCListener to report the outcome, call over the phone, then stop the
 * session to end it.
 */
package com.mivotor.fcsdk.android.uc;

import com.mivotor.fcsdk.android.phone.Phone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

/**
 * A calling session with the gateway, made by {@link UCFactory}. Set the network reachable, start
 * the session, and once {@link UCListener#onSessionStarted()} is heard make calls with
 * {@link #getPhone()}.
 */
public interface UC {

    /** Trusts the gateway's certificate with this trust manager; set before the session starts. */
    void setTrustManager(TrustManager trustManager);

    /** Checks the gateway's host name with this verifier; set before the session starts. */
    void setHostnameVerifier(HostnameVerifier hostnameVerifier);

    /** Tells the session whether the network can be reached; the session connects only then. */
    void setNetworkReachable(boolean reachable);

    /**
     * Only begins connecting; whether the session started is reported later through UCListener.
     */
    void startSession();

    /** Ends the calls and closes the session. */
    void stopSession();

    Phone getPhone();

    void addListener(UCListener listener);

    void removeListener(UCListener listener);
}
