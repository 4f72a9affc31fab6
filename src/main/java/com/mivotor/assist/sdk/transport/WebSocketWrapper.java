/*
 * Adapts a WebSocketClient to the AEDTransport contract: open builds a client with cookie headers
 * and the configured trust manager, then connects, and binary frames go out through send and come
 * in through onMessage to the AEDTransportListener. Client callbacks drive the lifecycle, with
 * onError folded into onDisconnect, which notifies WebSocketObservers and then calls close. close
 * disconnects and, unless the client is still connecting or has been terminated, drops the client
 * and asks the listener to reconnect. A static counter caps consecutive reconnects and is reset by
 * every successful onConnect.
 */
package com.mivotor.assist.sdk.transport;

import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.mivotor.assist.aed.transport.AEDTransport;
import com.mivotor.assist.aed.transport.AEDTransportListener;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.transport.websocket.WebSocketClient;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.TrustManager;

import org.apache.http.message.BasicNameValuePair;

/**
 * Implementation of the AEDTransport that uses WebSockets.
 */
public final class WebSocketWrapper implements WebSocketClient.Listener, AEDTransport {
    private static final String TAG = WebSocketWrapper.class.getSimpleName();
    private final AssistConfig config;
    /**
     * Held across client creation and connect so that concurrent open calls build and connect one
     * client at a time.
     */
    private final ReentrantLock connectAttemptLock = new ReentrantLock();
    private WebSocketClient webSocket;
    private AEDTransportListener listener;
    private List<WebSocketObserver> webSocketObservers = new ArrayList<WebSocketObserver>();
    /**
     * Monitor that serialises close, which runs both from callers and from the onDisconnect
     * callback.
     */
    private Object lock = new Object();
    
    /**
     * Static, so failed reconnects are counted across every wrapper instance rather than per
     * wrapper.
     */
    private static AtomicInteger connectionCount = new AtomicInteger(0);
    private static final int RECONNECTION_MAX_ATTEMPTS = 20;
    
    private boolean errorLogged = false;
    
    /* Reasons for websocket close */
    private static final int CLOSE_CONNECTION_LOST = -2;
    private static final int CLOSE_CANNOT_CONNECT = 0;
    
    public WebSocketWrapper(AssistConfig config) {
        this.config = config;
    }

    /**
     * Retrieve the cookie headers for the required URI
     * @param uri The URI to get the stored cookies for
     * @return The list of cookie headers
     */
    protected List<BasicNameValuePair> getCookieHeaders(URI uri) {
        CookieHandler cookieHandler = CookieHandler.getDefault();
        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        if (cookieHandler != null) {
            String originScheme = null; //comes from the address (http or https)
            
            String brokerStr = uri.toString();
            
            // Cookies are looked up under the http form of the socket URI: only an exact lowercase
            // wss scheme maps to https, and any other scheme, including ws, maps to http.
            if (uri.getScheme().equals("wss")) {
              originScheme = "https";
            }
            else {
              originScheme = "http";
            }
            
            brokerStr = originScheme + brokerStr.substring(uri.getScheme().length(), brokerStr.length());
            
            try {
                Map<String, List<String>> cookies = cookieHandler.get(URI.create(brokerStr), new HashMap<String, List<String>>());
                Iterator<String> iter = cookies.keySet().iterator();
                while (iter.hasNext()) {
                    String name = iter.next();
                    // All values under one header name are joined into a single header value, so
                    // values a=1 and b=2 give a=1; b=2.
                    StringBuilder cookieBuilder = new StringBuilder();
                    List<String> cookieList = cookies.get(name);
                    for (int i = 0; i < cookieList.size(); i++) {
                        cookieBuilder.append(cookieList.get(i));
                        if (i < cookieList.size() - 1) {
                            cookieBuilder.append("; ");
                        }
                    }

                    nameValuePairs.add(new BasicNameValuePair(name, cookieBuilder.toString()));
                }
            }
            catch (IOException e) {
                Log.e(TAG, "Couldn't get cookies from CookieHandler", e);
            }
        }
        
        // Callers get null rather than an empty list when there is no default CookieHandler, no
        // cookies, or the lookup threw.
        if (nameValuePairs.size() <= 0) {
            nameValuePairs = null;
        }

        return nameValuePairs;
    }

    public void open(final String url) {
        Log.d(TAG, "opening websocket to: " + url);

        // Sets a permit-all StrictMode policy on whichever thread calls open, and that policy
        // stays in force on the thread after open returns.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        connectAttemptLock.lock();
        
        URI uri = URI.create(url);
        List<BasicNameValuePair> cookieHeaders = getCookieHeaders(uri);
        // Each call creates a new client and overwrites the field; any earlier client is not
        // touched here.
        webSocket = new WebSocketClient(uri, this, cookieHeaders);

        TrustManager[] trustManagers = new TrustManager[1];
        trustManagers[0] = config.getTrustManager();
        // The trust managers are set through a static WebSocketClient method before connect, and
        // the array holds only the configured manager.
        WebSocketClient.setTrustManagers(trustManagers);
        try {
            webSocket.connect();
        }
        finally {
            // Released in finally so that a failing connect does not leave later open calls
            // blocked on the lock.
            connectAttemptLock.unlock();
        }
    }

    public void send(final byte[] message) {
        // A message is dropped silently when no client exists, and with only a debug log when the
        // client is not connected.
        if (webSocket != null) {
            if (webSocket.isConnected()) {
                webSocket.send(message);
            }
            else {
                Log.d(TAG, "Connection lost, reason unknown");
            }
        }
    }

    public void close() {
        Log.i(TAG, "close()");
        synchronized(lock) {
            if (webSocket != null) {
                webSocket.disconnect();
                Log.d(TAG, "Websocket closed " + webSocket);
                
                // Decide whether the listener needs to reconnect the WebSocket
                if(listener != null && webSocket.getConnectionState() != WebSocketClient.ConnectionState.CONNECTING &&
                                        webSocket.getConnectionState() != WebSocketClient.ConnectionState.TERMINATED) {
                    // The client is dropped only in this branch; a client that is still connecting
                    // or terminated is kept and no reconnect is requested.
                    webSocket = null;
                    Log.d(TAG, "Websocket closed - connectionCount=" + connectionCount.get());
                    // Limit the number of reconnect attempts
                    if (connectionCount.getAndAdd(1) <= RECONNECTION_MAX_ATTEMPTS) {
                        Log.d(TAG, "Websocket calling reconnect");
                        listener.reconnect();
                    }                    
                }
                
            }
        }
    }

    @Override
    public void onConnect() {
        Log.d(TAG, "onConnect() websocket open " + webSocket.isConnected());
        // Resetting here means the reconnect limit counts only consecutive failures.
        connectionCount.set(0);
        Log.d(TAG, "Websocket connected - resetting connectionCount");
        if (listener != null) {
            listener.onOpen();
        }
        
    }

    @Override
    public void onDisconnect(final int code, final String reason) {
        Log.e(TAG, "websocket onDisconnect(): " + code + " - " + reason);
        // Notify all observers the web socket has been disconnected
        for(WebSocketObserver observer : webSocketObservers){
            observer.onTransportDisconnected();
        }
        // Observers are told first, and only then does close decide on a reconnect.
        close();
    }

    /**
     * Terminates the Web Socket Connection
     * */
    public void terminateWebSocket() {
        Log.d(TAG, "Terminating Websocket: ");
        if(webSocket != null){
            webSocket.terminate();
        }
        // The listener is called without a null check, so setListener must have run before this.
        listener.onTerminate();
    }

    @Override
    public void onMessage(byte[] data) {
        if (listener != null) {
            listener.onMessage(data);
        }
    }

    @Override
    public void onMessage(String data) {
        // Text frames are only logged and never reach the listener.
        Log.w(TAG, "Unexpected text message received on WebSocket. "
                + "Assist only expects binary frames. Message: " + data);
    }

    /**
     * Treats a connection error as a disconnect
     * @param e The thrown exception
     */
    @Override
    public void onError(Exception e) {
        Log.e(TAG, "onError() Exception when attempting to connect - " + e.getMessage());
        // Connect failures reuse the disconnect path, so they also notify observers and count
        // toward the reconnect limit.
        onDisconnect(CLOSE_CANNOT_CONNECT, "Exception when attempting to connect");
    }

	@Override
	public void setListener(AEDTransportListener listener) {
	    this.listener = listener;
	}

    /**
     * Add WebSocket observers
     * @param webSocketObserver
     */
    public void addWebSocketObserver(WebSocketObserver webSocketObserver){
        webSocketObservers.add(webSocketObserver);
    }
}
