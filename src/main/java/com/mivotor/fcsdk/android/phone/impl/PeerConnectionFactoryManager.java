/*
 * getFactory initializes in two steps under the instance lock. The WebRTC globals are set up once
 * per process, and the factory is made whenever none exists. disposeFactory releases the factory
 * but leaves the globals initialized, so a later getFactory only builds a new factory. Callers
 * must not keep using a factory after disposeFactory.
 */
package com.mivotor.fcsdk.android.phone.impl;

import android.content.Context;
import android.util.Log;

import org.webrtc.PeerConnectionFactory;

/**
 * Holds the one WebRTC factory all calls share: the WebRTC globals are initialized and the factory
 * made on first use, and made again after {@link #disposeFactory()}.
 */
class PeerConnectionFactoryManager {
    private static final String TAG = "PeerConnectionFactoryManager";
    private static PeerConnectionFactoryManager sInstance;

    /**
     * This is never reset, so disposeFactory does not cause the globals to be initialized again.
     */
    private boolean mGlobalsInitialized;
    private PeerConnectionFactory mFactory;

    static synchronized PeerConnectionFactoryManager getInstance() {
        if (sInstance == null) {
            sInstance = new PeerConnectionFactoryManager();
        }
        return sInstance;
    }

    /**
     * @throws RuntimeException when the WebRTC globals cannot be initialized
     */
    synchronized PeerConnectionFactory getFactory(Context context) {
        if (!mGlobalsInitialized) {
            // Passing the application context keeps the WebRTC globals from holding an Activity.
            // Both boolean arguments ask for audio and video support. On failure the flag stays
            // false, so the next call tries again.
            if (!PeerConnectionFactory.initializeAndroidGlobals(context.getApplicationContext(), true, true)) {
                throw new RuntimeException("Failed to initialize the WebRTC globals");
            }
            mGlobalsInitialized = true;
        }
        if (mFactory == null) {
            Log.d(TAG, "Creating the PeerConnectionFactory");
            mFactory = new PeerConnectionFactory();
        }
        return mFactory;
    }

    synchronized void disposeFactory() {
        if (mFactory != null) {
            Log.d(TAG, "Disposing of the PeerConnectionFactory");
            mFactory.dispose();
            // Nulling the field makes the next getFactory create a fresh factory.
            mFactory = null;
        }
    }
}
