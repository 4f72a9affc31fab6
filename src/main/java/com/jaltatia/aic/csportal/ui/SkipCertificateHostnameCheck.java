/*
 * Verifies an HTTPS hostname by passing it to the hostname verifier HttpsURLConnection held as its
 * default when this class was loaded, and returns that verdict unchanged. A rejected hostname is
 * logged at info level together with the hostname, and the logging has no effect on the result.
 */
package com.jaltatia.aic.csportal.ui;

import android.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class SkipCertificateHostnameCheck implements HostnameVerifier
{
    private static final String TAG = SkipCertificateHostnameCheck.class.getSimpleName();

    // Captured when this class is initialised, before any instance can be installed as the default.
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify( String hostname, SSLSession session )
    {
        boolean valid = PLATFORM_VERIFIER.verify( hostname, session );
        if ( !valid )
        {
            Log.i( TAG, "Hostname is not valid for hostname specified in SSL certificate. Hostname: " + hostname );
        }
        return valid;
    }
}
