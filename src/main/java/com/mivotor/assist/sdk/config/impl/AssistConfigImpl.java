package com.mivotor.assist.sdk.config.impl;

import android.util.Log;

import com.mivotor.assist.sdk.config.AssistConfig;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

/**
 * Concrete implementation of {@link com.mivotor.assist.sdk.config.AssistConfig}.
 */
public class AssistConfigImpl implements AssistConfig {

    private static final String TAG = AssistConfigImpl.class.getSimpleName();
    /**
     * This path is appended to the server address to form the consumer URL.
     */
    private static final String ASSIST_CONSUMER_URL_PATH = "/assistserver/consumer";
    private String serverHost;
    private int serverPort;
    private boolean connectSecurely;
    private String sessionToken;
    private String agentName;
    private TrustManager trustManager;
    private String correlationId;
    private AssistMediaMode mediaMode;
    private HostnameVerifier hostnameVerifier;
    private AssistSharedDocumentAuth auth;
    private AssistSharedDocumentReceivedListener sharedDocumentReceivedListener;
    private AssistAnnotationListener annotationListener;
    private AssistSharedDocumentViewConstraints constraints;
    private AssistErrorListener errorListener;
    private AssistCobrowseListener cobrowseListener;
    private AssistCobrowseAuthListener cobrowseAuthListener;
    private String uui;


    /**
     * Encapsulates the configuration values in a single place.
     *
     * @param serverHost                    The host of the Assist server.
     * @param serverPort                    The port of the Assist server.
     * @param connectSecurely               Whether to use the <code>https</code> or <code>http</code> protocol when communicating
     *                                      with the Assist server. Uses <code>https</code> if set to true.
     * @param sessionToken                  The session token.
     * @param agentName                     The agent name.
     * @param trustManager                  The {@link javax.net.ssl.TrustManager} for the SDK to use when checking trust of HTTPS
     *                                      connections to the Assist Server.
     * @param correlationId                 The correlation Id.
     * @param mediaMode                     The {@link com.mivotor.assist.sdk.config.impl.AssistMediaMode} which determines how we want the Assist session to configure the device audio and video.
     * @param hostnameVerifier              The {@link javax.net.ssl.HostnameVerifier} for the SDK to use when checking trust of HTTPS
     *                                      connections to the Assist Server.
     * @param sharedDocumentAuth            The {@link com.mivotor.assist.sdk.config.impl.AssistSharedDocumentAuth}
     *                                      for the SDK to use when checking shared documents.
     * @param sharedDocumentReceivedListener
     *                                      The {@link com.mivotor.assist.sdk.config.impl.AssistSharedDocumentReceivedListener}
     *                                      for the SDK to use when dealing with received shared documents.
     * @param annotationListener            The {@link AssistAnnotationListener} for the SDK
     *                                      to use when passing annotation status to the Client application.
     * @param constraints                   The {@link AssistSharedDocumentViewConstraints}
     *                                      for received shared documents.
     * @param errorListener                 The {@link AssistErrorListener} to notify whenever
     *                                      an error is encountered.
     * @param cobrowseListener              The {@link AssistCobrowseListener} that the SDK
     *                                      will use when handling cobrowse requests.
     * @param cobrowseAuthListener          The {@link AssistCobrowseAuthListener} that the SDK
     *                                      will use when allowing cobrowse URL loads.
     * @param uui                           The user-to-user string.
     */
    AssistConfigImpl(String serverHost, int serverPort, boolean connectSecurely, String sessionToken,
                     String agentName, TrustManager trustManager, String correlationId, AssistMediaMode mediaMode,
                     HostnameVerifier hostnameVerifier, AssistSharedDocumentAuth sharedDocumentAuth,
                     AssistSharedDocumentReceivedListener sharedDocumentReceivedListener,
                     AssistAnnotationListener annotationListener,
                     AssistSharedDocumentViewConstraints constraints,
                     AssistErrorListener errorListener,
                     AssistCobrowseListener cobrowseListener,
                     AssistCobrowseAuthListener cobrowseAuthListener,
                     String uui) {

        // References are stored as given, so the listeners, trust manager and verifier are shared
        // with the builder and not copied.
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.connectSecurely = connectSecurely;
        this.sessionToken = sessionToken;
        this.agentName = agentName;
        this.trustManager = trustManager;
        this.correlationId = correlationId;
        this.mediaMode = mediaMode;
        this.hostnameVerifier = hostnameVerifier;
        this.auth = sharedDocumentAuth;
        this.sharedDocumentReceivedListener = sharedDocumentReceivedListener;
        this.annotationListener = annotationListener;
        this.constraints = constraints;
        this.errorListener = errorListener;
        this.cobrowseListener = cobrowseListener;
        this.cobrowseAuthListener = cobrowseAuthListener;
        this.uui = uui;
    }


    @Override
    public String getServerHost() {
        return serverHost;
    }

    @Override
    public int getServerPort() {
        return serverPort;
    }

    @Override
    public boolean isConnectSecurely() {
        return connectSecurely;
    }

    @Override
    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * Only the session token and correlation id can change after construction. All other values
     * are fixed once built.
     */
    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }


    @Override
    public String getAgentName() {
        return agentName;
    }

    @Override
    public TrustManager getTrustManager() {
        return trustManager;
    }

    @Override
    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    @Override
    public AssistMediaMode getMediaMode() {
        return mediaMode;
    }


    @Override
    public String getAssistConsumerUrl() {

        String assistConsumerUrl = getAssistServerAddr() + ASSIST_CONSUMER_URL_PATH;

        // Logs the full URL on every call.
        Log.i(TAG, "Returning Assist Consumer URL: " + assistConsumerUrl);

        return assistConsumerUrl;
    }

    @Override
    public String getAssistServerAddr() {

        // The scheme depends only on the flag, and the port is always written out explicitly, even
        // for the scheme's usual port.
        String transportProtocol = this.connectSecurely ? "https" : "http";

        return String.format("%s://%s:%s", transportProtocol, this.getServerHost(), this.getServerPort());
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    @Override
    public AssistSharedDocumentAuth getSharedDocumentAuthHandler() {
        return auth;
    }

    @Override
    public AssistAnnotationListener getAnnotationListener() {
        return annotationListener;
    }

    @Override
    public AssistSharedDocumentReceivedListener getSharedDocumentReceivedListener() {
        return sharedDocumentReceivedListener;
    }

    @Override
    public AssistSharedDocumentViewConstraints getSharedDocumentViewConstraints() {
        // When no constraints were supplied, a new zero-valued instance is returned on every call,
        // so callers never receive null.
        if (constraints == null) {
            return new AssistSharedDocumentViewConstraints(0, 0, 0, 0);
        } else {
            return constraints;
        }
    }

    @Override
    public AssistErrorListener getErrorListener() {
        return errorListener;
    }

    @Override
    public AssistCobrowseListener getCobrowseListener() {
        return cobrowseListener;
    }


    @Override
    public AssistCobrowseAuthListener getCobrowseAuthListener() {
        return cobrowseAuthListener;
    }

    @Override
    public String getUUI() {
        return uui;
    }
}
