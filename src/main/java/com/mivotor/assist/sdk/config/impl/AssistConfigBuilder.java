package com.mivotor.assist.sdk.config.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCobrowseListenerDefaultImpl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

/**
 * Creates AssistConfig instances which are used to configure connections with the Assist server and the
 * behaviour of the Assist functionality.
 */
public class AssistConfigBuilder {

    /**
     * The defaults are strings because every fallback value passes through getValueFromAppConfig,
     * which returns strings that getServerPort and isConnectSecurely then parse.
     */
    private static final String TAG = AssistConfigBuilder.class.getSimpleName();
    private static final String DEFAULT_ASSIST_SERVER_PORT = "8080";
    private static final String DEFAULT_ASSIST_SERVER_SECURITY = "false";
    private static final String ASSIST_SERVER_HOST_KEY = "assist-host";
    private static final String ASSIST_AGENT_KEY = "assist-agent";
    private static final String ASSIST_SERVER_PORT_KEY = "assist-port";
    private static final String ASSIST_SERVER_SECURE_KEY = "assist-secure";

    private Context context;

    /* Optional properties */
    private AssistMediaMode mediaMode;
    private TrustManager trustManager;
    private String agentName;
    /**
     * Port and security are boxed so that null can mean "not set by the caller". Only a null value
     * triggers the lookup in preferences and the manifest.
     */
    private Integer serverPort;
    private Boolean connectSecurely;
    private String serverHost;
    private HostnameVerifier hostnameVerifier;
    private String correlationId;
    private String sessionToken;
    private AssistSharedDocumentAuth sharedDocumentAuth;
    private AssistAnnotationListener assistAnnotationListener;
    private AssistSharedDocumentReceivedListener sharedDocumentReceivedListener;
    private String uui;
    private AssistSharedDocumentViewConstraints constraints;
    private AssistErrorListener errorListener;

    /**
     * If this is left null, getCobrowseListener replaces it with a default instance built from the
     * context.
     */
    private AssistCobrowseListener cobrowseListener;
    private AssistCobrowseAuthListener cobrowseAuthListener;

    /**
     * Creates a new instance of the builder using the properties from another config
     * object.
     *
     * @param context
     *     The Android {@link Context} in which this Service is running.
     * @param baseConfig
     *     The config whose values are copied into this builder.
     */
    public AssistConfigBuilder(Context context, AssistConfig baseConfig) {
        // The delegated constructor must run first so that its mediaMode default exists before the
        // base config's values overwrite every field.
        this(context);
        setValuesFromBaseConfig(baseConfig);
    }

    /**
     * Creates a new instance of the builder.
     *
     * @param context
     *     The Android {@link Context} in which this Service is running.
     */
    public AssistConfigBuilder(Context context) {
        // This default holds only until setMediaMode is called. Passing null there stores null and
        // carries it into the built config.
        this.mediaMode = AssistMediaMode.TWO_WAY_VOICE_AND_VIDEO;
        this.context = context;
    }

    /**
     * Sets the host of the Assist server to connect to. If this method/property is never called
     * then the {@code assist-host} value in {@link android.content.SharedPreferences} will be used if
     * present, otherwise the {@code assist-host} value in the app's manifest file is used.
     *
     * @param serverHost
     *     The host of the Assist server.
     *
     * @return The {@link AssistConfigBuilder} object currently in use.
     */
    public AssistConfigBuilder setServerHost(String serverHost) {
        this.serverHost = serverHost;
        return this;
    }

    /**
     * Sets the shared document handler that is called to authorize the sending/receiving
     * of shared documents during an Assist session.
     *
     * This handler allows the consumer to specify exactly which types of documents
     * they wish to send/receive during an Assist session.
     *
     * @param sharedDocumentAuth
     *     The object used to authorise the sending and receiving of documents.
     * @return The {@link AssistConfigBuilder} object currently in use.
     */
    public AssistConfigBuilder setSharedDocumentAuthHandler(AssistSharedDocumentAuth sharedDocumentAuth) {
        this.sharedDocumentAuth = sharedDocumentAuth;
        return this;
    }

    /**
     * Sets the port of the Assist server to connect to. If this method/property is never called
     * then the {@code assist-port} value in {@link android.content.SharedPreferences} will be used if
     * present, otherwise the {@code assist-port} value in the app's manifest file is used.
     *
     * @param serverPort
     *     The port of the Assist server.
     *
     * @return The {@link AssistConfigBuilder} object currently in use.
     */
    public AssistConfigBuilder setServerPort(int serverPort) {
        this.serverPort = serverPort;
        return this;
    }

    /**
     * If true then the <code>https</code> protocol will be used when making connections to the
     * Assist server.
     * Otherwise the normal <code>http</code> protocol will be used.
     * If this method/property is never called then the {@code assist-secure} value in {@link
     * android.content.SharedPreferences} will be used if present, otherwise the {@code assist-secure} value in the
     * app's manifest file is used.
     *
     * @param connectSecurely
     *     Tells the SDK whether to use the secure protocol when connecting to the
     *     Assist server.
     *
     * @return The {@link AssistConfigBuilder} object currently in use.
     */
    public AssistConfigBuilder setConnectSecurely(boolean connectSecurely) {
        this.connectSecurely = connectSecurely;
        return this;
    }

    /**
     * Sets the session token to use to perform a session handover.
     *
     * @param sessionToken
     *     The session token to use.
     * @return The builder object currently in use.
     */
    public AssistConfigBuilder setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
        return this;
    }

    /**
     * Sets the error handler that is called to handle any errors that are encountered during
     * an Assist session.
     *
     * @param errorListener
     *     The {@link AssistErrorListener} to notify whenever an error is encountered.
     * @return The builder object currently in use.
     */
    public AssistConfigBuilder setErrorListener(AssistErrorListener errorListener) {
        this.errorListener = errorListener;
        return this;
    }

    /**
     * Sets the agent name to use when communicating with the Assist server.
     *
     * If this method/property is never called then the {@code assist-agent} value in
     * {@link android.content.SharedPreferences} will be used if present, otherwise the {@code assist-agent}
     * value in the app's manifest file is used.
     *
     * @param agentName
     *     @see com.mivotor.assist.sdk.config.AssistConfig#getAgentName()
     * @return The builder object currently in use.
     */
    public AssistConfigBuilder setAgentName(String agentName) {
        this.agentName = agentName;
        return this;
    }

    /**
     * Sets the {@link TrustManager} for the SDK to use when checking trust of HTTPS
     * connections to the Assist Server.
     * <p>
     * Only relevant if secure connect is used.
     *
     * @param trustManager
     *     The {@link TrustManager} to use.
     * @return The builder object currently in use.
     */
    public AssistConfigBuilder setTrustManager(TrustManager trustManager) {
        this.trustManager = trustManager;
        return this;
    }

    /**
     * Sets the {@link HostnameVerifier} for the SDK to use when checking trust of HTTPS
     * connections to the Assist Server.
     * <p>
     * Only relevant if secure connect is used.
     *
     * @param hostnameVerifier
     *     The {@link HostnameVerifier} to use.
     * @return The builder object currently in use.
     */
    public AssistConfigBuilder setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
        return this;
    }

    /**
     * Sets the correlation id to use.
     *
     * @param correlationId
     *     The correlation id to use.
     * @return The builder object currently in use.
     */
    public AssistConfigBuilder setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
        return this;
    }


    /**
     * Sets the media mode to configure how the Assist session should use audio and video.
     *
     * @param mediaMode
     *     The mode for how the assist session should be configured audio and video.
     * @return The builder object currently in use.
     */
    public AssistConfigBuilder setMediaMode(AssistMediaMode mediaMode) {
        this.mediaMode = mediaMode;
        return this;
    }

    /**
     * Sets a listener for changes to annotation received state.
     *
     * @param assistAnnotationListener
     *     A callback class to obtain notifications from the Assist SDK about annotation
     *     received state.
     * @return The builder object currently in use.
     */
    public AssistConfigBuilder setAnnotationListener(AssistAnnotationListener assistAnnotationListener) {
        this.assistAnnotationListener = assistAnnotationListener;
        return this;
    }

    /**
     * Sets a listener for shared document events.
     *
     * @param listener
     *     The callback to interact with the shared documents sent during a session
     * @return The builder object currently in use.
     */
    public AssistConfigBuilder setSharedDocumentReceivedListener(AssistSharedDocumentReceivedListener listener) {
        this.sharedDocumentReceivedListener = listener;
        return this;
    }

    /**
     * Sets size and positioning constraints for shared documents.
     *
     * @param constraints
     *     The constraints for shared documents.
     * @return The builder object currently in use.
     */
    public AssistConfigBuilder setSharedDocumentViewConstraints(AssistSharedDocumentViewConstraints constraints) {
        this.constraints = constraints;
        return this;
    }

    /**
     * Sets the {@link AssistCobrowseListener} to receive cobrowse events from the Assist SDK.
     *
     * @param cobrowseListener
     *     The class to route cobrowse requests to. If no
     *     such class is provided then {@link AssistCobrowseListenerDefaultImpl} will be used.
     * @return The builder object currently in use.
     */
    public AssistConfigBuilder setCobrowseListener(AssistCobrowseListener cobrowseListener) {
        this.cobrowseListener = cobrowseListener;
        // Logs on every call, including the copy made from a base config.
        Log.i(TAG, "cobrowse listener is: " + cobrowseListener);
        return this;
    }

    /**
     * Supply an {@link AssistCobrowseAuthListener} to support cobrowsing functionality. This
     * is an optional method.
     *
     * @param cobrowseAuthListener The {@link AssistCobrowseAuthListener} to use.
     *
     * @return The builder object currently in use.
     */
    public AssistConfigBuilder setCobrowseAuthListener(AssistCobrowseAuthListener cobrowseAuthListener) {
        this.cobrowseAuthListener = cobrowseAuthListener;
        return this;
    }

    /**
     * Creates the Assist configuration to use.
     *
     * @return Configuration to use when connecting to an Assist server.
     */
    public AssistConfig build() {
        // The arguments are positional and must stay in the same order as the AssistConfigImpl
        // constructor. Several getters store their resolved values in this builder's fields, so a
        // later build reuses those values instead of reading preferences or the manifest again.
        return new AssistConfigImpl(getServerHost(), getServerPort(), isConnectSecurely(),
                getSessionToken(), getAgentName(), getTrustManager(), getCorrelationId(), getMediaMode(),
                getHostnameVerifier(), getAssistSharedDocumentAuthorization(),
                getAssistSharedDocumentReceivedListener(),
                getAssistAnnotationListener(), getAssistSharedDocumentViewConstraints(), getErrorListener(),
                getCobrowseListener(), getCobrowseAuthListener(), getUUI());
    }

    private AssistCobrowseAuthListener getCobrowseAuthListener() {
        return cobrowseAuthListener;
    }

    private AssistErrorListener getErrorListener() {
        return errorListener;
    }

    public AssistSharedDocumentViewConstraints getAssistSharedDocumentViewConstraints() {
        return constraints;
    }

    private AssistSharedDocumentReceivedListener getAssistSharedDocumentReceivedListener() {
        return sharedDocumentReceivedListener;
    }

    private AssistSharedDocumentAuth getAssistSharedDocumentAuthorization() {
        return sharedDocumentAuth;
    }

    private HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    private String getServerHost() {
        // A host that neither preferences nor the manifest supply stays null. The lookup then
        // repeats on each build and the config gets a null host.
        if (this.serverHost == null) {
            this.serverHost = this.getValueFromAppConfig(AssistConfigBuilder.ASSIST_SERVER_HOST_KEY, null, this.context);
        }

        return serverHost;
    }

    private int getServerPort() {
        if (this.serverPort == null) {
            // If the metadata lookup fails, this gets null instead of the "8080" default.
            // Integer.valueOf then throws NumberFormatException, as it does for any non-numeric
            // text.
            String serverPortStr = this.getValueFromAppConfig(AssistConfigBuilder.ASSIST_SERVER_PORT_KEY,
                    AssistConfigBuilder.DEFAULT_ASSIST_SERVER_PORT, this.context);
            this.serverPort = Integer.valueOf(serverPortStr);
        }

        return serverPort;
    }

    private boolean isConnectSecurely() {
        if (this.connectSecurely == null) {
            String connectSecurelyStr = this.getValueFromAppConfig(AssistConfigBuilder.ASSIST_SERVER_SECURE_KEY,
                    AssistConfigBuilder.DEFAULT_ASSIST_SERVER_SECURITY, this.context);
            // Boolean.valueOf gives true only for "true" in any letter case. Null or any other
            // text gives false.
            this.connectSecurely = Boolean.valueOf(connectSecurelyStr);
        }

        // At this point the value is never null, because it was either set by the caller or filled
        // in just above.
        return connectSecurely.booleanValue();
    }

    private String getSessionToken() {
        return sessionToken;
    }

    private String getAgentName() {
        if (this.agentName == null) {
            // As with the host, the agent name stays null when no source has it.
            this.agentName = this.getValueFromAppConfig(AssistConfigBuilder.ASSIST_AGENT_KEY, null, this.context);
        }

        return this.agentName;
    }

    private TrustManager getTrustManager() {
        return trustManager;
    }

    private String getCorrelationId() {
        return correlationId;
    }

    private AssistMediaMode getMediaMode() {
        return mediaMode;
    }

    public AssistAnnotationListener getAssistAnnotationListener() {
        return assistAnnotationListener;
    }

    private AssistCobrowseListener getCobrowseListener() {
        // The default listener is created once and cached, so repeated builds share the same
        // instance.
        if (null == cobrowseListener) {
            cobrowseListener = new AssistCobrowseListenerDefaultImpl(context);
        }
        return cobrowseListener;
    }

    /**
     * Looks the key up in the default shared preferences first, then in the app's manifest meta-data.
     */
    private String getValueFromAppConfig(String key, String defaultValue, Context applicationContext) {

        // Preferences take priority over the manifest. Only an absent key (null) falls through, so
        // an empty string stored in preferences is returned unchanged.
        String valueFromPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(key, null);

        if (valueFromPreferences == null) {

            // The default is applied only at the manifest stage, never to a value found in
            // preferences.
            valueFromPreferences = getFromMetadata(key, defaultValue, applicationContext);
        }

        return valueFromPreferences;
    }

    private String getFromMetadata(String key, String defaultValue, Context applicationContext) {

        // The default is also the result when the app has no meta-data bundle at all.
        String value = defaultValue;

        try {
            ApplicationInfo ai = applicationContext.getPackageManager().getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);

            Bundle metaData = ai.metaData;
            // Numeric and boolean meta-data come back as Integer or Boolean, so any value is read
            // as its text.
            if (metaData != null && metaData.get(key) != null) {
                value = metaData.get(key).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Failure returns null even when the caller passed a default. The port parsing relies
            // on this value, and the security flag turns it into false.
            value = null;
            Log.e(TAG, "Unable to access meta data");
        }

        return value;
    }

    private void setValuesFromBaseConfig(AssistConfig baseConfig) {
        // Every value is copied through the public setters, so the base config's values override
        // any fallback from preferences or the manifest. Port and security arrive as primitives
        // and are therefore always treated as set.
        this.setAgentName(baseConfig.getAgentName());
        this.setConnectSecurely(baseConfig.isConnectSecurely());
        this.setCorrelationId(baseConfig.getCorrelationId());
        this.setServerHost(baseConfig.getServerHost());
        this.setServerPort(baseConfig.getServerPort());
        this.setSessionToken(baseConfig.getSessionToken());
        this.setTrustManager(baseConfig.getTrustManager());
        this.setMediaMode(baseConfig.getMediaMode());
        this.setSharedDocumentAuthHandler(baseConfig.getSharedDocumentAuthHandler());
        this.setSharedDocumentReceivedListener(baseConfig.getSharedDocumentReceivedListener());
        this.setAnnotationListener(baseConfig.getAnnotationListener());
        // AssistConfigImpl returns zeroed constraints when it has none, so the copy always holds
        // non-null constraints.
        this.setSharedDocumentViewConstraints(baseConfig.getSharedDocumentViewConstraints());
        this.setErrorListener(baseConfig.getErrorListener());
        // A base config built by this class carries the cached default listener, which is reused
        // here instead of creating a new one.
        this.setCobrowseListener(baseConfig.getCobrowseListener());
        this.setCobrowseAuthListener(baseConfig.getCobrowseAuthListener());
        this.setUUI(baseConfig.getUUI());
    }

    /**
     * Returns the UUI that will be provided by a session created in this context.
     *
     * @return The user-to-user string.
     */
    public String getUUI() {
        return uui;
    }

    /**
     * Sets a user-to-user string to provide to an agent when starting a session.
     *
     * @param uui String to represent the User to User Indicator.
     */
    public void setUUI(String uui) {
        this.uui = uui;
    }

}
