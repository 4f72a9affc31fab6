package com.mivotor.fcsdk.android.impl;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.mivotor.assist.sdk.transport.websocket.WebSocketClient;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends and receives server messages over a WebSocket.
 */
public class ServerMessageTransport implements WebSocketClient.Listener {

    /** Logger tag. */
    private static final String TAG = "ServerMessageTransport";

    /** Contains an increasing list of reconnect attempt times. */
    private static final int[] RECONNECT_PERIODS = new int[] { 500, 1000, 2000, 4000, 4000, 4000, 4000 };

    /**
     * Multipart message information.
     */
    private static final int MULTIPART_MESSAGE_MINIMUM_SIZE = 700;
    /**
     * Messages longer than MULTIPART_MESSAGE_MINIMUM_SIZE characters are split into pieces of this
     * size. For example, 1,234 characters become pieces of 500, 500 and 234.
     */
    private static final int MULTIPART_MESSAGE_CHUNK_SIZE = 500;

    /**
     * Close codes passed to onDisconnect. CLOSE_CANNOT_CONNECT takes the host lookup path; every
     * other code, including CLOSE_CONNECTION_LOST, retries the stored URL directly.
     */
    private static final int CLOSE_CANNOT_CONNECT = 0;
    private static final int CLOSE_CONNECTION_LOST = -2;

    /**
     * Whether the network is currently reachable.
     */
    private boolean reachable = false;

    /**
     * Set to true when the first WebSocket connection is successfully opened.
     * Used to determine whether a WebSocket re-connection has been established
     * or if this is the first connection.
     */
    private boolean initialWebsocketOpened = false;

    /**
     * Used internally to handle multipart messages.
     */
    private int lastMultipartId;
    /**
     * Reused across multipart sets and cleared only when a part with ID 1 arrives.
     */
    private final StringBuilder multipartMessageBuilder = new StringBuilder();

    /**
     * A registered listener for all the events emitted by this class.
     */
    private ServerMessageTransportListener listener;

    /**
     * The SDK Server URL. An ace server must be available at this URL. Set
     * using {@link #open(String)}.
     */
    private String url;

    /**
     * Applied to WebSocketClient statically on each open(), so they must be set before open() is
     * called.
     */
    private TrustManager trustManager;
    private HostnameVerifier hostnameVerifier;

    /**
     * The actual WebSocket to be used to send messages. Can be null if
     * {@link #close()} is called.
     */
    private WebSocketClient webSocket;

    private final Queue<JSONObject> queuedMessages = new ArrayDeque<JSONObject>();


    /**
     * Lock to keep open and reconnection attempts from overlapping.
     */
    private final ReentrantLock connectAttemptLock = new ReentrantLock();

    /**
     * Tracks the number of attempts which have already been made to reconnect.
     * Must be reset to zero after a successful WebSocket open. Then it is
     * incremented after every failed WebSocket reconnection attempt.
     */
    private int reconnectAttempt = 0;

    /**
     * Resolved at most once per instance and reused for every later CANNOT_CONNECT retry.
     */
    private InetAddress[] lookedUpAddresses;

    /**
     * Set to true if the WebSocket has been re-connected but we have not
     * received any messages yet. Used to tell if the reconnection was
     * 'successful'.
     */
    private boolean waitingForMessageAfterReconnect = false;

    private String host;

    /**
     * Create new instance of {@link WebSocketClient}
     */
    protected WebSocketClient createWebSocketInstance() {
        // url must be non-null and well-formed, or URI.create throws an unchecked exception.
        return new WebSocketClient(URI.create(url), this, getExtraHeaders());
    }

    /**
     * Creates headers to be used in WebSocket upgrade request.
     */
    private List<BasicNameValuePair> getExtraHeaders() {

        ArrayList<BasicNameValuePair> extraHeaders = new ArrayList<BasicNameValuePair>();

        BasicNameValuePair userAgentHeader = new BasicNameValuePair("User-Agent", getUserAgentHeaderValue());
        extraHeaders.add(userAgentHeader);

        return extraHeaders;
    }

    private String getUserAgentHeaderValue() {

        StringBuilder sb = new StringBuilder();
        // Produces "<manufacturer> <model> with Android <release>".
        sb.append(Build.MANUFACTURER);
        sb.append(" ");
        sb.append(Build.MODEL);
        sb.append(" with Android ");
        sb.append(Build.VERSION.RELEASE);

        return sb.toString();
    }

    public ServerMessageTransportListener getListener() {
        return listener;
    }

    /**
     * Registers a listener for all the events emitted by this class. Only one
     * listener can be registered.
     *
     * @param listener
     *            the listener to be registered to receive events
     */
    public void setListener(ServerMessageTransportListener listener) {
        this.listener = listener;
    }

    /**
     * Called to open the WebSocket.
     *
     * @param serverURL
     *            the url used to create a websocket.
     */
    public void open(String serverURL) {
        Log.d(TAG, "open");
        // Stored before the reachability check so that setNetworkReachable(true) can open it
        // later.
        url = serverURL;
        System.out.println("ServerMessageTransport.open " + serverURL);
        // When unreachable, no socket is created; onDisconnect then sees reachable == false and
        // reports onTransportFailed.
        if (reachable) {
            // Keeps this connect from overlapping a reconnection thread that holds the lock while
            // sleeping and connecting.
            connectAttemptLock.lock();
            try {
                webSocket = createWebSocketInstance();
                // These setters are static, so they affect every WebSocketClient and must run
                // before connect().
                WebSocketClient.setTrustManager(trustManager);
                WebSocketClient.setHostnameVerifier(hostnameVerifier);

                webSocket.connect();
            } finally {
                connectAttemptLock.unlock();
            }
        } else {
            Log.i(TAG, "network is not reachable");
            onDisconnect(CLOSE_CANNOT_CONNECT, "Network unreachable");
        }
    }

    /**
     * Called when the network changes. Updates the {@link #reachable}
     * field and opens or closes the WebSocket if the connection was previously
     * available or not.
     *
     * @param reachable
     *            whether the network is currently available
     */
    public void setNetworkReachable(boolean reachable) {
        if (this.reachable != reachable) {
            this.reachable = reachable;

            // Reopens only if open() was called and close() has not cleared url since.
            if (this.reachable && url != null) {
                // Network has become reachable, reconnect and start
                // reconnection process from the first time.
                reconnectAttempt = 0;
                open(url);
            } else if (!this.reachable) {
                // Network has become unreachable, close the WebSocket
                // connection attempts.
                if (webSocket != null) {
                    webSocket.disconnect();
                }
                // Because reachable is now false, this skips reconnection and reports
                // onTransportFailed.
                onDisconnect(CLOSE_CANNOT_CONNECT, "Network unreachable");
            }
        }
    }

    /**
     * To Send a message via the WebSocket with the configured URL.
     *
     * @param serverMessage
     *            the message to be sent
     *
     * @return false if the message could not be sent.
     */
    public boolean sendServerMessage(JSONObject serverMessage) {
        Log.d(TAG, "sendServerMessage");
        Log.d(TAG, "Send: " + serverMessage.toString());
        boolean result = false;

        // A null socket, either never opened or already closed, returns false without notifying
        // the listener.
        if (webSocket != null) {
            if (webSocket.isConnected()) {
                result = true;
                String msgToSend = serverMessage.toString();
                // Strictly longer than 700 characters goes multipart; a message of exactly 700 is
                // sent whole.
                if (msgToSend.length() > MULTIPART_MESSAGE_MINIMUM_SIZE) {
                    sendMultipartServerMessage(msgToSend);
                } else {
                    Log.d(TAG, "sendTextMessage");
                    webSocket.send(msgToSend);
                }
            } else {
                // WebSocket is no longer connected; treat it as a lost
                // connection and attempt a reconnect.
                onDisconnect(CLOSE_CONNECTION_LOST, "Connection lost, reason unknown");
            }
        }

        return result;
    }

    /**
     * Called to close the connection to the WebSocket.
     */
    public void close() {
        // The next onConnect then counts as an initial connection and fires onTransportOpened
        // again.
        initialWebsocketOpened = false;
        // No socket when open() found the network unreachable, or when close() already ran.
        if (webSocket != null) {
            webSocket.disconnect();
        }
        // With url null, network changes and pending lookups no longer reconnect.
        url = null;
        webSocket = null;
    }

    /**
     * Called when a message is too big and needs to be sent as multiple frames.
     *
     * @param serverMessageString
     *            the message to be sent
     */
    private void sendMultipartServerMessage(String serverMessageString) {
        Log.d(TAG, "sendMultipartServerMessage");
        int i = 0;
        List<String> pieces = new ArrayList<String>();

        while (serverMessageString.length() > MULTIPART_MESSAGE_CHUNK_SIZE ) {
            pieces.add(serverMessageString.substring(0,
                MULTIPART_MESSAGE_CHUNK_SIZE));
            serverMessageString = serverMessageString
                .substring(MULTIPART_MESSAGE_CHUNK_SIZE, serverMessageString
                    .length());
        }

        // The remainder, at most 500 characters, is always the last piece. Parts are numbered from
        // 1 to pieces.size().
        pieces.add(serverMessageString);

        for (String piece : pieces) {
            i++;
            JSONObject multipartMessage = ServerMessageBuilder
                    .createMultipartMessage(i, pieces.size(), piece);
            sendServerMessage(multipartMessage);
        }
    }

    /**
     * Called when the WebSocket is opened. Invokes the listener that a ace
     * server can be reached.
     */
    @Override
    public void onConnect() {
        Log.d(TAG, "web socket open " + initialWebsocketOpened);

        // The first open reports onTransportOpened; later opens are reconnections.
        if (!initialWebsocketOpened) {
            // Initial connection - signal that the WebSocket was opened
            reconnectAttempt = 0;
            initialWebsocketOpened = true;
            if (listener != null) {
                listener.onTransportOpened();
            }
        } else {
            // Re-connection - not a first time
            waitingForMessageAfterReconnect = true; // wait for a message
        }
    }

    /**
     * Called when a text message is received. The message can be multipart.
     * The reconstructed message is then passed to Android SDK to be parsed.
     *
     * @param payload
     *            the message received
     */
    @Override
    public void onMessage(String payload) {
        Log.d(TAG, "Received: " + payload);

        // The payload may be a JSON array or a single object. Anything else yields null and is
        // ignored.
        JSONArray messages = getMessages(payload);

        // Any payload clears the flag, including one that failed to parse.
        if (waitingForMessageAfterReconnect) {
            // WebSocket re-connected successfully when waiting for a message
            reconnectAttempt = 0;
            waitingForMessageAfterReconnect = false;
            if (listener != null) {
                listener.onTransportReestablished();
            }
        }

        if (messages != null) {
            for (int i = 0; i < messages.length(); i++) {
                try {
                    JSONObject json = messages.getJSONObject(i);

                    // An entry without a string "type" throws JSONException and is skipped; the
                    // remaining entries are still handled.
                    if (json.getString("type").equals("MULTIPART")) {
                        // Reconstruct incoming multipart messages
                        onMultipartMessage(json);
                    } else {
                        if (listener != null) {
                            listener.onServerMessage(json);
                        }
                    }
                } catch (JSONException e) {
                    // Malformed messages are ignored
                }
            }
        }
    }

    private JSONArray getMessages(String payload) {
        JSONArray messages;
        try {
            messages = new JSONArray(payload);
        } catch (JSONException e) {
            messages = new JSONArray();
            try {
                JSONObject message = new JSONObject(payload);
                messages.put(message);
            } catch (JSONException e1) {
                messages = null;
            }
        }
        return messages;
    }

    /**
     * Called when a multipart message is received.
     * Builds up a message from all the multiple parts.
     *
     * @param multipart
     *            a json object from 'data' in the payload text placed into a
     *            JsonObject.
     * @throws JSONException
     *             if the JSON message cannot be parsed
     */
    private void onMultipartMessage(JSONObject multipart) throws JSONException {
        //handle multiparts
        int multipartID = multipart.getInt("multipartID");
        int finalMultipartID = multipart.getInt("finalMultipartID");
        String content = multipart.getString("content");

        // Part 1 always starts a fresh set and discards any unfinished one.
        if (multipartID == 1) {
            //new set of multiparts
            multipartMessageBuilder.setLength(0);
            multipartMessageBuilder.append(content);
            lastMultipartId = multipartID;
        } else if (multipartID == lastMultipartId + 1) {
            //the multipart is part of the message
            if (multipartID == finalMultipartID) {
                //the final multipart
                multipartMessageBuilder.append(content);
                // Reset so that a stray part 2 cannot append to a completed message.
                lastMultipartId = 0;
                onMessage(multipartMessageBuilder.toString());
            } else {
                multipartMessageBuilder.append(content);
                lastMultipartId = multipartID;
            }
        }
    }

    @Override
    public void onMessage(byte[] data) {
        // Binary messages are not used
    }

    /**
     * Called when the connection to the WebSocket is closed. Attempt to
     * reconnect with the WebSocket
     */

    @Override
    public void onDisconnect(final int code, final String reason) {
        Log.e(TAG, "onDisconnect: " + code + " - " + reason);

        switch (code) {
        // Each retry consumes one period. After 7 attempts, or when unreachable, control falls
        // through to onTransportFailed.
        case CLOSE_CANNOT_CONNECT:
            // Look up the host's addresses once, then reconnect using them
            // in turn.
            if (reachable && reconnectAttempt < RECONNECT_PERIODS.length) {
                // DNS lookup runs in doInBackground, off the main thread. onPostExecute runs back
                // on the main thread.
                new AsyncTask<String, String, Boolean>() {
                    @Override
                    protected Boolean doInBackground(String... params) {
                        boolean success = true;
                        try {
                            // Serialises lookups so that overlapping tasks resolve the host only
                            // once.
                            synchronized (ServerMessageTransport.this) {
                                if (lookedUpAddresses == null) {
                                    if (url != null) {
                                        URI uri = new URI(url);
                                        host = uri.getHost();

                                        lookedUpAddresses = InetAddress
                                                .getAllByName(host);
                                    }
                                }
                            }
                        } catch (UnknownHostException e) {
                            Log.e(TAG, "Could not look up host " + host);
                            if (listener != null) {
                                success = false;
                                listener.onTransportFailed();
                            }
                        } catch (URISyntaxException e) {
                            Log.e(TAG, "Could not parse hostname from URI "
                                    + url);
                            if (listener != null) {
                                success = false;
                                listener.onTransportFailed();
                            }
                        }
                        return Boolean.valueOf(success);
                    }

                    @Override
                    protected void onPostExecute(Boolean lookupSuccess) {
                        if (lookupSuccess && url != null) {
                            // The address index cycles with reconnectAttempt. With 2 addresses,
                            // attempts 0, 1 and 2 pick 0, 1 and 0.
                            scheduleReconnection(url.replaceFirst(host,
                                    lookedUpAddresses[reconnectAttempt
                                            % lookedUpAddresses.length]
                                            .getHostAddress()));
                        }
                    }
                }.execute("");
                // Returning here skips the onTransportFailed below while a retry is pending.
                return;
            }
            break;
        default:
            if (reachable && reconnectAttempt < RECONNECT_PERIODS.length) {
                // Retries without a fresh lookup.
                scheduleReconnection(url);
                return;
            }
        } // End switch
        if (listener != null) {
            listener.onTransportFailed();
        }
    }

    private void scheduleReconnection(final String url) {
        // Will repeatedly try to reconnect the WebSocket in increasing intervals
        Thread t = new Thread(new Runnable() {
            public void run() {
                // Held across the sleep and the connect, so open() waits until this attempt
                // finishes.
                connectAttemptLock.lock();
                try {
                    // Another retry scheduled at the same time may already have used the last
                    // period; its own failure reports onTransportFailed.
                    if (reconnectAttempt >= RECONNECT_PERIODS.length) {
                        return;
                    }
                    Log.d(TAG, "Connection failed, attempting reconnection after "
                            + RECONNECT_PERIODS[reconnectAttempt] + "ms");
                    if (listener != null) {
                        listener.onTransportRetry(reconnectAttempt,
                                RECONNECT_PERIODS[reconnectAttempt]);
                    }
                    // Sleeps for the current period, then advances the counter. Attempt 0 waits
                    // 500 ms and the next waits 1000 ms.
                    Thread.sleep(RECONNECT_PERIODS[reconnectAttempt++]);

                    // Null when close() ran during the sleep; failure is reported instead of
                    // reconnecting.
                    if (webSocket != null) {
                        webSocket.connect();
                    } else {
                        if (listener != null) {
                            listener.onTransportFailed();
                        }
                    }
                } catch (InterruptedException e) {
                    Log.w(TAG, "Interrupted while trying to reconnect");
                    if (listener != null) {
                        listener.onTransportFailed();
                    }
                } finally {
                    connectAttemptLock.unlock();
                }
            }
        }, "WebSocket reconnection attempt " + reconnectAttempt);
        t.start();
    }

    /**
     * Called when an error occurs. Treated as a failure to connect, which
     * triggers a reconnection attempt.
     */
    @Override
    public void onError(Exception ex) {

        Log.e(TAG, "onError " + ex, ex);
        Log.w(TAG, "Exception when attempting to connect");
        // Every error is routed to the lookup-and-retry path, whatever its cause.
        onDisconnect(CLOSE_CANNOT_CONNECT,
                "Exception when attempting to connect");
    }

    public void setTrustManager(TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

}
