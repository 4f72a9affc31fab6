/*
 * Shows web pages and documents given by URL, either from a pushed URL message or from a local
 * request. The URL decides the document type. The user or a configured auth handler then approves
 * it. On acceptance, a URL with no known scheme is resolved against the assist server, opened as
 * an HTTP or HTTPS connection, and handed to the document to load into a new window. A load
 * failure shows an error window instead of throwing.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import android.content.DialogInterface;
import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.MessageInterpreter;
import com.mivotor.assist.sdk.agent.commands.Command;
import com.mivotor.assist.sdk.agent.messages.PushDocumentExpression;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentAuthEvent;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.document.UrlDocument;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * A handler for displaying web pages either pushed as a URL message or requested
 * through {@link PushDocumentHandler#displayWebPage(String)}.
 */
public class UrlHandler extends BaseHandler
        implements Command, Handler {

    private static final String TAG = UrlHandler.class.getSimpleName();

    private static final String HTTP_PROTOCOL = "http:";
    private static final String HTTPS_PROTOCOL = "https:";
    private static final String DATA_PROTOCOL = "data:";
    private static final String[] PROTOCOLS = new String[] {
            HTTP_PROTOCOL,
            HTTPS_PROTOCOL,
            DATA_PROTOCOL
    };

    private UrlDocument document;

    public UrlHandler(AssistCore core, AssistConfig assistConfig, PushDocumentHandler.TopicData topicData) {
        super(core, assistConfig, topicData);
    }

    @Override
    public void execute(byte[] command, AEDParticipant source, AEDTopic topic) {
        // Message layout: bytes 0 and 1 are skipped, bytes 2 and 3 hold the id in little-endian
        // order, and the rest is the URL text, decoded with the platform default charset. A
        // command shorter than four bytes makes copyOfRange throw.
        byte[] idBytes = Arrays.copyOfRange(command, 2, 4);
        byte[] hrefBytes = Arrays.copyOfRange(command, 4, command.length);
        String url = new String(hrefBytes);
        int id = getId(idBytes);

        Log.i(TAG, "url off the wire" + url);

        handlePushedDocument(url, id);
    }

    /**
     * Little-endian: {0x2C, 0x01} gives 0x012C = 300, matching the order SharedItem uses to write
     * ids.
     */
    private int getId(byte[] idBytes) {
        return ((idBytes[1] & 0xFF) << 8) +
                (idBytes[0] & 0xFF);
    }

    /**
     * The id is null for local requests, which suppresses every message to the agent. The document
     * is chosen from the URL before approval, and the content type of its document type decides
     * validity.
     */
    protected void handlePushedDocument(final String url, final Integer id) {
        Log.i(TAG, "handlePushedDocument");

        final UrlDocument document = DocumentFactory.getDocumentFromURL(
            getConfig().getSharedDocumentViewConstraints(),
            getCore().getOverlayManager(),
            url
        );
        SharedItem sharedItem = new SharedItem(id, document.getDocumentType().getContentType());

        if (sharedItem.isValidType()) {
            this.document = document;

            if (getConfig().getSharedDocumentAuthHandler() != null) {
                AssistSharedDocumentAuthEvent event = new AssistSharedDocumentAuthEvent() {
                    @Override
                    public void rejectDocument() {
                        rejectUrlDocument(sharedItem);
                    }

                    @Override
                    public void acceptDocument() {
                        acceptUrlDocument(url, document, sharedItem);
                    }
                };
                handleSharedDocumentAuthOverride(event);
            } else {
                handleSharedDocumentAuthDefault(
                        getAcceptClickHandler(url, document, sharedItem),
                        getRejectClickHandler(sharedItem)
                );
            }
        } else {
            // A URL whose document type is not supported is rejected without asking the user.
            rejectUrlDocument(sharedItem);
        }
    }

    protected DialogInterface.OnClickListener getAcceptClickHandler(
            final String url, final UrlDocument document, final SharedItem sharedItem
    ) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                acceptUrlDocument(url, document, sharedItem);
            }
        };
    }

    protected DialogInterface.OnClickListener getRejectClickHandler(final SharedItem sharedItem) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rejectUrlDocument(sharedItem);
            }
        };
    }

    private void rejectUrlDocument(SharedItem item) {
        item.reject(getTopicData().getTopic());
    }

    /**
     * Acceptance is sent before any loading. The listener is attached before loading() so the
     * outcome of this load reaches the agent and the app.
     */
    private void acceptUrlDocument(String url, UrlDocument document, SharedItem item) {
        item.accept(getTopicData().getTopic());

        final String sanitisedURL = sanitiseURL(url);
        Log.e(TAG, "Sanitised url " + sanitisedURL);

        // Created before the try so the catch can show the error in the same window.
        final DisplayableSharedWindow window = getNewDocumentWindow(document.getDocumentType());

        try {
            setupDocumentListener(document, item);
            document.loading();

            HttpURLConnection connection = getConnectionForURL(sanitisedURL);
            document.loadDocument(
                connection,
                window,
                getCore().getApplicationContext()
            );
        } catch (Exception e1) {
            // Any exception from resolving, connecting or loading, including a malformed URL, ends
            // here and is shown as an error window rather than thrown.
            Log.w(TAG, "Error loading pushed document " + sanitisedURL, e1);

            document.handleError(window, getCore().getApplicationContext());
        }
    }

    /**
     * Only URLs starting with lower-case https: get the TLS setup; all others get a plain
     * connection from URL.openConnection. No request is made here; the returned connection is not
     * yet connected.
     */
    protected HttpURLConnection getConnectionForURL(String urlString)
            throws IOException, KeyManagementException, NoSuchAlgorithmException,
            MalformedURLException {
        HttpURLConnection connection;

        URL url = new URL(urlString);

        if (urlString.startsWith(HTTPS_PROTOCOL)) {

            Log.i(TAG, "Setting TLS for connection");

            // Use TLS
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            // The config's trust manager is the only one given to this context. The null key
            // managers and random source let the installed providers supply their defaults.
            sslcontext.init(null,
                    new TrustManager[] {getTrustManager()},
                    null
            );

            // Set on this connection only, so the app's other connections keep their defaults.
            HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();

            // The verifier is set only when the config provides one; otherwise the connection
            // keeps its default verifier.
            if (getHostnameVerifier() != null) {
                httpsConnection.setHostnameVerifier(getHostnameVerifier());
            }

            httpsConnection.setSSLSocketFactory(sslcontext.getSocketFactory());

            connection = httpsConnection;
        } else {

            Log.i(TAG, "Not using TLS for connection");

            connection = (HttpURLConnection)url.openConnection();
        }
        connection.setDoInput(true);
        return connection;
    }

    protected String sanitiseURL(String url) {

        for (String protocol : PROTOCOLS) {
            if (url.toLowerCase().startsWith(protocol)) {
                return url;
            }
        }

        // No known protocol prefix, so treat the url as relative to the
        // assist server we are connected to.
        return getAssistServerURL() + url;
    }

    protected String getAssistServerURL() {
        return getConfig().getAssistServerAddr();
    }

    protected HostnameVerifier getHostnameVerifier() {
        return getConfig().getHostnameVerifier();
    }

    /**
     * Subclasses can override this, along with the verifier and the server address, to change how
     * connections are made.
     */
    protected TrustManager getTrustManager() {
        return getConfig().getTrustManager();
    }


    @Override
    public void listenForMessages(MessageInterpreter messageInterpreter) {
        // Registers this handler as the command for URL push messages; the interpreter then calls
        // execute.
        messageInterpreter.addMessageExpression(new PushDocumentExpression(this));
    }
}
