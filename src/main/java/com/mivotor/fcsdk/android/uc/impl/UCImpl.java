/*
 * Joins a server connection and a phone into one session and turns the transport's callbacks into
 * UCListener events. The constructor builds the transport and hands it, with this object, to the
 * ServerMessageManager the PhoneImpl uses, so the phone and the session share one connection.
 * startSession opens the gateway URL, and onTransportOpened marks the session started; that flag
 * decides what a later failure reports. stopSession detaches the session from the transport,
 * destroys the phone, and closes the connection only when startSession had opened it.
 */
package com.mivotor.fcsdk.android.uc.impl;

import android.content.Context;
import android.util.Log;

import com.mivotor.fcsdk.android.impl.ServerMessageManager;
import com.mivotor.fcsdk.android.impl.ServerMessageTransport;
import com.mivotor.fcsdk.android.impl.ServerMessageTransportListener;
import com.mivotor.fcsdk.android.phone.Phone;
import com.mivotor.fcsdk.android.phone.impl.CallServerMessageBuilder;
import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;
import com.mivotor.fcsdk.android.uc.UC;
import com.mivotor.fcsdk.android.uc.UCListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

/**
 * A calling session: a server connection to the gateway URL and the phone that calls over it. The
 * session starts when the connection first opens; when the connection fails before that, it has
 * not started, and after that, the connection is lost.
 */
public class UCImpl implements UC, ServerMessageTransportListener {
    private static final String TAG = "UCImpl";

    private final String mUrl;
    private final ServerMessageTransport mTransport;
    private final PhoneImpl mPhone;
    /**
     * Callbacks iterate over a snapshot, so a listener that removes itself or adds another during
     * a callback doesn't disturb the loop in progress.
     */
    private final List<UCListener> mListeners = new CopyOnWriteArrayList<UCListener>();
    /**
     * volatile, so a write made on one thread, as in stopSession, is seen by the transport
     * callbacks that read it on another.
     */
    private volatile boolean mSessionStarted;
    /**
     * Read and written only inside the synchronized startSession and stopSession; it keeps
     * stopSession from closing a transport that was never opened, or from closing it twice.
     */
    private boolean mTransportOpening;

    public UCImpl(Context context, String url, UCListener listener) {
        mUrl = url;
        mTransport = new ServerMessageTransport();
        mPhone = new PhoneImpl(context, new ServerMessageManager(mTransport, this));
        addListener(listener);
    }

    @Override
    public void setTrustManager(TrustManager trustManager) {
        mTransport.setTrustManager(trustManager);
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        mTransport.setHostnameVerifier(hostnameVerifier);
    }

    @Override
    public void setNetworkReachable(boolean reachable) {
        mTransport.setNetworkReachable(reachable);
    }

    @Override
    public synchronized void startSession() {
        Log.d(TAG, "startSession " + mUrl);
        mTransportOpening = true;
        mTransport.open(mUrl);
    }

    @Override
    public synchronized void stopSession() {
        Log.d(TAG, "stopSession");
        // A reconnection still pending in the transport must not report to this session.
        mTransport.setListener(null);
        mPhone.destroy();
        if (mTransportOpening) {
            mTransportOpening = false;
            mTransport.close();
        }
        mSessionStarted = false;
    }

    @Override
    public Phone getPhone() {
        return mPhone;
    }

    @Override
    public void addListener(UCListener listener) {
        // A null listener, or one already present, is ignored, so each event reaches a listener
        // once.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeListener(UCListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onTransportOpened() {
        mSessionStarted = true;
        for (UCListener listener : mListeners) {
            listener.onSessionStarted();
        }
    }

    @Override
    public void onTransportReestablished() {
        for (UCListener listener : mListeners) {
            listener.onConnectionReestablished();
        }
    }

    @Override
    public void onTransportFailed() {
        for (UCListener listener : mListeners) {
            // Before onTransportOpened every listener hears onSessionNotStarted, and after it
            // every listener hears onConnectionLost.
            if (mSessionStarted) {
                listener.onConnectionLost();
            } else {
                listener.onSessionNotStarted();
            }
        }
    }

    @Override
    public void onTransportRetry(int attempt, int delayMillis) {
        for (UCListener listener : mListeners) {
            // The transport's int delay widens to the long that the listener takes.
            listener.onConnectionRetry(attempt, delayMillis);
        }
    }

    /** A message that names the gateway's version chooses the phone's ICE strategy. */
    @Override
    public void onServerMessage(JSONObject message) {
        if (message.has(CallServerMessageBuilder.MESSAGE_FIELD_SWIFT_VERSION)) {
            // optInt gives 0 when the field's value is not a number.
            mPhone.setSwiftVersion(message.optInt(CallServerMessageBuilder.MESSAGE_FIELD_SWIFT_VERSION));
        }
    }
}
