/*
 * Keeps one WebViewInputElementsListenerStore for each registered WebView and exposes it to the
 * page's JavaScript, so events raised in the page fan out to the listeners added for that view. A
 * web view must be registered with addSupportedWebView before listeners can be added or removed
 * for it; otherwise those calls throw IllegalArgumentException. A single shared instance is
 * obtained through getInstance.
 */
package com.mivotor.assist.sdk.web;

import android.webkit.WebView;

import com.mivotor.assist.sdk.web.impl.WebViewInputElementsListenerStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Manager class for {@link WebViewInputElementsListener}s that will be notified by the javascript
 * when events such as input elements being set and clicked, and elements changing happen on a
 * supported WebViewWrapper
 */
public class WebViewInputElementsListenerManager {
    /**
     * Keyed by WebView instance; each value is the same object that the page sees as its
     * JavaScript interface.
     */
    final Map<WebView, WebViewInputElementsListenerStore> currentWebViewListeners =
        new HashMap<WebView, WebViewInputElementsListenerStore>();

    private static WebViewInputElementsListenerManager INSTANCE = null;
    
    public static WebViewInputElementsListenerManager getInstance() {
        // The instance is created lazily on the first call and reused by every later caller.
        if (INSTANCE == null) {
            INSTANCE = new WebViewInputElementsListenerManager();
        }
        
        return INSTANCE;
    }

    /**
     * Adds a supported WebViewWrapper to the manager - adds the javascript interface to notify
     * listeners of events happening on the web view. Only one instance of the javascript interface
     * is added per web view.
     * @param webView The web view to add
     */
    public void addSupportedWebView(WebView webView) {
        WebViewInputElementsListenerStore listenerStore = new WebViewInputElementsListenerStore();
        // Registering the same web view again replaces its store in the map, so listeners on the
        // earlier store can no longer be reached through this manager.
        currentWebViewListeners.put(webView, listenerStore);
        
        // Page scripts reach the store's annotated methods under the global name
        // inputElementsCallback.
        webView.addJavascriptInterface(listenerStore, "inputElementsCallback");
    }

    /**
     * Clears all supported web views
     */
    public void clear() {
        // Only the stores are forgotten; interfaces already attached to web views remain, and
        // later listener calls for those views throw until the views are registered again.
        currentWebViewListeners.clear();
    }

    /**
     * Adds a listener for a supported web view that will be notified of events
     * @param webView The web view
     * @param listener The listener
     */
    public void addListenerForWebView(WebView webView, WebViewInputElementsListener listener) {
        if (!currentWebViewListeners.containsKey(webView)) {
            throw new IllegalArgumentException("Webview is not known by handler");
        }
        currentWebViewListeners.get(webView).addListener(listener);
    }

    /**
     * Removes a listener for a supported web view that will be notified of events
     * @param webView The web view
     * @param listener The listener to remove
     */
    public void removeListenerForWebView(WebView webView, WebViewInputElementsListener listener) {
        if (!currentWebViewListeners.containsKey(webView)) {
            throw new IllegalArgumentException("Webview is not known by handler");
        }
        currentWebViewListeners.get(webView).removeListener(listener);
    }

    /**
     * Removes all listeners for a supported web view that will be notified of events
     * @param webView The web view
     */
    public void removeAllListenersForWebView(WebView webView) {
        if (!currentWebViewListeners.containsKey(webView)) {
            throw new IllegalArgumentException("Webview is not known by handler");
        }
        currentWebViewListeners.get(webView).removeAllListeners();
    }
}
