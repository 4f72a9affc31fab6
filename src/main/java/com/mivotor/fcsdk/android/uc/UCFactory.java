/*
 * Builds the gateway's WebSocket URL from three settings and wraps it, with the caller's listener,
 * in a UCImpl that is not yet started. Each setting goes through getSetting, which tries the
 * default shared preferences first, then the app's manifest meta-data, then the given default. So
 * with only assist-host set, the URL uses the ws scheme and port 8080.
 */
package com.mivotor.fcsdk.android.uc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mivotor.fcsdk.android.uc.impl.UCImpl;

/**
 * Makes {@link UC} sessions. The gateway is on the Assist server, named by the same settings the
 * Assist configuration reads: assist-host, assist-port (8080 when unset) and assist-secure (false
 * when unset), each from the default shared preferences, else from the app's manifest meta-data.
 */
public final class UCFactory {
    private static final String TAG = "UCFactory";
    private static final String DEFAULT_ASSIST_SERVER_PORT = "8080";
    private static final String DEFAULT_ASSIST_SERVER_SECURITY = "false";
    private static final String ASSIST_SERVER_HOST_KEY = "assist-host";
    private static final String ASSIST_SERVER_PORT_KEY = "assist-port";
    private static final String ASSIST_SERVER_SECURE_KEY = "assist-secure";
    /** The gateway's WebSocket; the session key goes in its query. */
    private static final String GATEWAY_PATH = "/assistserver/gateway?sessionKey=";

    private UCFactory() {
    }

    /**
     * @param context    the Android context
     * @param sessionKey the session token the Assist server gave out
     * @param listener   told of the session's events
     * @return a session, not yet started
     */
    public static UC createUc(Context context, String sessionKey, UCListener listener) {
        String host = getSetting(ASSIST_SERVER_HOST_KEY, null, context);
        String port = getSetting(ASSIST_SERVER_PORT_KEY, DEFAULT_ASSIST_SERVER_PORT, context);
        // Boolean.valueOf gives true only for the text true, in any case; any other value, null
        // included, gives false and the ws scheme.
        boolean secure = Boolean.valueOf(getSetting(ASSIST_SERVER_SECURE_KEY, DEFAULT_ASSIST_SERVER_SECURITY, context));
        // Uri.encode percent-encodes the key, so characters such as & or = in it stay inside the
        // sessionKey parameter.
        String url = (secure ? "wss" : "ws") + "://" + host + ":" + port + GATEWAY_PATH + Uri.encode(sessionKey);
        return new UCImpl(context, url, listener);
    }

    private static String getSetting(String key, String defaultValue, Context context) {
        // The null default tells a missing preference apart from one that is set; a set preference
        // wins over the manifest.
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        if (value == null) {
            value = defaultValue;
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                Bundle metaData = ai.metaData;
                if (metaData != null) {
                    // Bundle.getString gives the default when the key is missing or its value
                    // isn't stored as a string.
                    value = metaData.getString(key, defaultValue);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Unable to access meta data");
                // When the package can't be looked up, null is returned even where a default was
                // given.
                value = null;
            }
        }
        return value;
    }
}
