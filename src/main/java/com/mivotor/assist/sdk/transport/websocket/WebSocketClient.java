/*
 * Wraps the Java-WebSocket client so that a connection can be opened again. The outer object keeps
 * the URI, headers and listener, and each connect builds a new inner Connection that forwards its
 * callbacks to the listener. A volatile state field moves between the four states, and TERMINATED
 * is final. For wss, a TLS socket factory is built from the process-wide trust managers, and an
 * optional process-wide hostname verifier is checked once the socket opens. A failed connect
 * reaches the listener only as onError, never as onDisconnect.
 */
package com.mivotor.assist.sdk.transport.websocket;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;

/**
 * A WebSocket client for the SDK's transports (the AED topics and the call gateway). Each
 * connect() opens a new connection to the same URI with the same extra headers; the listener
 * hears of it on the connection's own thread.
 */
public class WebSocketClient {

    /**
     * Once TERMINATED is set, disconnect and onClose leave it in place.
     */
    public enum ConnectionState { CONNECTING, CONNECTED, DISCONNECTED, TERMINATED }

    public interface Listener {
        void onConnect();
        void onMessage(String message);
        void onMessage(byte[] data);
        void onDisconnect(int code, String reason);
        void onError(Exception error);
    }

    /**
     * These are static, so they apply to every client. They are read whenever a connection is made
     * or opens, not stored per client.
     */
    private static TrustManager[] sTrustManagers;
    private static HostnameVerifier sHostnameVerifier;

    private final URI mURI;
    private final Listener mListener;
    private final List<BasicNameValuePair> mExtraHeaders;
    /**
     * Replaced on each connect. The methods copy it to a local first, so the reference cannot
     * change between the null check and the call.
     */
    private volatile Connection mConnection;
    private volatile ConnectionState mState = ConnectionState.DISCONNECTED;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        mURI = uri;
        mListener = listener;
        mExtraHeaders = extraHeaders;
    }

    /** Trust managers for secure connections opened after this call (null: the platform's). */
    public static void setTrustManagers(TrustManager[] trustManagers) {
        sTrustManagers = trustManagers;
    }

    public static void setTrustManager(TrustManager trustManager) {
        setTrustManagers(trustManager == null ? null : new TrustManager[] {trustManager});
    }

    /** Checks the server's name on secure connections in place of the default check. */
    public static void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        sHostnameVerifier = hostnameVerifier;
    }

    public ConnectionState getConnectionState() {
        return mState;
    }

    /**
     * True only after the current connection's handshake has completed, and only until that
     * connection closes.
     */
    public boolean isConnected() {
        Connection connection = mConnection;
        return connection != null && connection.isOpen();
    }

    /**
     * Synchronized against other connect calls. The connection already held in mConnection is
     * replaced, not closed.
     */
    public synchronized void connect() {
        if (mState == ConnectionState.TERMINATED)
            return;
        Connection connection = new Connection();
        if (mExtraHeaders != null) {
            for (BasicNameValuePair header : mExtraHeaders) {
                connection.addHeader(header.getName(), header.getValue());
            }
        }
        // Only the wss scheme gets a TLS socket factory; any other scheme uses the library's plain
        // socket.
        if ("wss".equalsIgnoreCase(mURI.getScheme())) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                TrustManager[] trustManagers = sTrustManagers;
                // Passing null to init selects the platform's default trust managers, and an array
                // whose first entry is null is treated the same way.
                context.init(null, trustManagers == null || trustManagers[0] == null ? null : trustManagers, null);
                connection.setSocketFactory(context.getSocketFactory());
            } catch (Exception e) {
                mListener.onError(e);
                return;
            }
        }
        // The connection and CONNECTING are set before connect, so callbacks on the connection's
        // thread see them and onOpen can move the state on.
        mConnection = connection;
        mState = ConnectionState.CONNECTING;
        // Returns at once; the handshake runs on the library's own thread.
        connection.connect();
    }

    public void send(String message) {
        Connection connection = mConnection;
        // Does nothing until connect has set a connection.
        if (connection != null)
            connection.send(message);
    }

    public void send(byte[] data) {
        Connection connection = mConnection;
        if (connection != null)
            connection.send(data);
    }

    /** Closes the connection; the listener hears onDisconnect. */
    public void disconnect() {
        Connection connection = mConnection;
        // A terminated client stays terminated, so disconnect does not make it able to connect
        // again.
        if (mState != ConnectionState.TERMINATED)
            mState = ConnectionState.DISCONNECTED;
        if (connection != null)
            connection.close();
    }

    /** Closes the connection for good: connect() does nothing afterwards. */
    public void terminate() {
        // The state is set before closing, so the onClose that follows keeps TERMINATED.
        mState = ConnectionState.TERMINATED;
        Connection connection = mConnection;
        if (connection != null)
            connection.close();
    }

    /**
     * One instance is made per connect call. As an inner class, it reads the outer client's URI,
     * state and listener.
     */
    private class Connection extends org.java_websocket.client.WebSocketClient {

        /** Set once a failed connect reached the listener as onError: its close isn't passed on. */
        private volatile boolean mConnectFailed;

        Connection() {
            super(mURI);
        }

        @Override
        protected void onSetSSLParameters(SSLParameters sslParameters) {
            // A given verifier replaces the default host name check (made in onOpen).
            if (sHostnameVerifier == null)
                super.onSetSSLParameters(sslParameters);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            // The verifier gets the URI's host and the session from the handshake. A plain ws
            // connection has no SSL support, so the check is skipped.
            if (sHostnameVerifier != null && hasSSLSupport()
                    && !sHostnameVerifier.verify(mURI.getHost(), getSSLSession())) {
                // The flag is set before close, so the onClose it triggers is not reported as a
                // disconnect and the listener hears only the SSLPeerUnverifiedException.
                mConnectFailed = true;
                close();
                mListener.onError(new javax.net.ssl.SSLPeerUnverifiedException(mURI.getHost()));
                return;
            }
            // Only CONNECTING moves to CONNECTED, so a disconnect or terminate that overlapped the
            // handshake keeps its state; onConnect is still called.
            if (mState == ConnectionState.CONNECTING)
                mState = ConnectionState.CONNECTED;
            mListener.onConnect();
        }

        @Override
        public void onMessage(String message) {
            mListener.onMessage(message);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            // The remaining bytes are copied into a new array, so the listener never depends on
            // the buffer's position.
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            mListener.onMessage(data);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // TERMINATED is kept, so connect stays blocked after terminate.
            if (mState != ConnectionState.TERMINATED)
                mState = ConnectionState.DISCONNECTED;
            if (!mConnectFailed)
                mListener.onDisconnect(code, reason);
        }

        @Override
        public void onError(Exception ex) {
            // An error before the handshake means a failed connect, so the close that follows it
            // is kept from the listener.
            if (getReadyState() == ReadyState.NOT_YET_CONNECTED)
                mConnectFailed = true;
            mListener.onError(ex);
        }
    }
}
