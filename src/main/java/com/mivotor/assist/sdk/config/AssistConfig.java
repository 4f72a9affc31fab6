/*
 * Read-only set of values a session reads: the server's location and connection security,
 * identifiers for the call, the media mode, and the handlers and listeners the app supplies.
 */
package com.mivotor.assist.sdk.config;

import com.mivotor.assist.sdk.config.impl.AssistAnnotationListener;
import com.mivotor.assist.sdk.config.impl.AssistCobrowseAuthListener;
import com.mivotor.assist.sdk.config.impl.AssistCobrowseListener;
import com.mivotor.assist.sdk.config.impl.AssistErrorListener;
import com.mivotor.assist.sdk.config.impl.AssistMediaMode;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentAuth;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentReceivedListener;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

/**
 * The settings of an Assist session: where the Assist server is, how to reach the agent, and the
 * listeners the SDK reports to. Built by {@link com.mivotor.assist.sdk.config.impl.AssistConfigBuilder}.
 */
public interface AssistConfig {
    String getServerHost();

    int getServerPort();

    boolean isConnectSecurely();

    String getSessionToken();

    String getAgentName();

    TrustManager getTrustManager();

    String getCorrelationId();

    /**
     * One of the two AssistMediaMode values: voice with video, or voice only.
     */
    AssistMediaMode getMediaMode();

    /**
     * The server address followed by the consumer session path.
     */
    String getAssistConsumerUrl();

    /**
     * http or https, host and port of the Assist server.
     */
    String getAssistServerAddr();

    HostnameVerifier getHostnameVerifier();

    AssistSharedDocumentAuth getSharedDocumentAuthHandler();

    AssistAnnotationListener getAnnotationListener();

    AssistSharedDocumentReceivedListener getSharedDocumentReceivedListener();

    /**
     * The same type that AssistAgentVideoOverlayImpl takes in its constructor.
     */
    AssistSharedDocumentViewConstraints getSharedDocumentViewConstraints();

    /**
     * Receives AssistError values, each with a text message.
     */
    AssistErrorListener getErrorListener();

    AssistCobrowseListener getCobrowseListener();

    AssistCobrowseAuthListener getCobrowseAuthListener();

    String getUUI();
}
