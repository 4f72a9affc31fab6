/*
 * Runs the input-element scripts inside one WebView: refresh injects input.js and update.js from
 * the app's assets and then asks the page to report its input elements, and update pushes element
 * changes back into the page. Every WebView call is posted to the main looper, so these methods
 * can be called from any thread. Listener registration is delegated to the listener manager, keyed
 * by this web view, which must already be registered there.
 */
package com.mivotor.assist.sdk.web.impl;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.mivotor.assist.sdk.web.InputtableWebViewWrapper;
import com.mivotor.assist.sdk.web.WebViewInputElementsListener;
import com.mivotor.assist.sdk.web.WebViewInputElementsListenerManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Implementation of {@link InputtableWebViewWrapper} that wraps WebView elements.
 */
public class InputtableWebViewWrapperImpl implements InputtableWebViewWrapper {
    private static final String TAG = InputtableWebViewWrapperImpl.class.getSimpleName();
    
    /**
     * Bound to the main looper so that posted tasks run on the UI thread, where the WebView is
     * driven.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Together with lastUrl, this is read and written only inside tasks posted to uiHandler.
     */
    private boolean hasBeenRefreshed = false;
    private String lastUrl;
    private WebView webView;
    private WebViewInputElementsListenerManager listenerManager;

    /**
     * Constructs a {@link InputtableWebViewWrapperImpl} for the provided {@link WebView} and
     * input listener manager.
     * @param webView The webview to wrap
     * @param listenerManager The manager which will notify listeners of events happening on the web
     *                        view
     */
    public InputtableWebViewWrapperImpl(WebView webView, WebViewInputElementsListenerManager listenerManager) {
        this.webView = webView;
        this.listenerManager = listenerManager;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void refresh() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Scripts are injected only on the first refresh or when the URL has changed since
                // the last injection: refreshing twice on page A injects once, and after moving to
                // page B the next refresh injects again.
                if (!hasBeenRefreshed || lastUrl == null || !webView.getUrl().equals(lastUrl)) {
                    Log.i(TAG, "Refreshing webview elements");
                    injectJavascript();
                    triggerGetInputElements();
                    
                    lastUrl = webView.getUrl();
                    hasBeenRefreshed = true;
                }
            }
        });
    }

    @Override
    public void update(final String updatedDescriptors) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The descriptors are placed verbatim as the argument of updateElements, so they
                // must form a valid JavaScript expression such as a JSON object literal.
                webView.loadUrl("javascript:updateElements(" + updatedDescriptors + ")");
            }
        });
    }

    @Override
    public void addInputElementListener(WebViewInputElementsListener listener) {
        listenerManager.addListenerForWebView(webView, listener);
    }

    @Override
    public void removeInputElementListener(WebViewInputElementsListener listener) {
        listenerManager.removeListenerForWebView(webView, listener);
    }

    @Override
    public void removeAllInputElementListeners() {
        listenerManager.removeAllListenersForWebView(webView);
    }

    // Retrieves and enables the javascript used to retrieve input elements and track changes
    private void injectJavascript() {
        // input.js is loaded before update.js, and each is evaluated in the current page as a
        // javascript: URL.
        webView.loadUrl("javascript:" + getInputJavascript());
        webView.loadUrl("javascript:" + getUpdateJavascript());
    }

    // Triggers the injected javascript to collect the page's input elements once it has loaded
    private void triggerGetInputElements() {
        // Called after injectJavascript in the same posted task, so both scripts are queued ahead
        // of this call.
        webView.loadUrl("javascript:getInputElementsWhenLoaded()");
    }
    
    // Retrieves the specified asset as a {@link String}, or an empty string if the
    // asset cannot be found or read
    private String getAssetAsString(String assetPath) {
        String toReturn;
        
        AssetManager assetManager = webView.getContext().getAssets();
        
        // try-with-resources closes both the stream and the reader whether reading succeeds or
        // fails.
        try (InputStream inputStream = assetManager.open(assetPath);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            
            String line = reader.readLine();
            StringBuilder inputStringBuilder = new StringBuilder();
            
            while (line != null) {
                inputStringBuilder.append(line);
                // Every line, including the last, gets a trailing \n, so line endings become \n
                // and any non-empty result ends with one.
                inputStringBuilder.append("\n");
                line = reader.readLine();
            }
            
            toReturn = inputStringBuilder.toString();
        } catch (IOException e) {
            // Read failures are swallowed: the stack trace is printed and an empty script is
            // returned instead of an exception.
            toReturn = "";
            e.printStackTrace();
        }
        
        return toReturn;
    }

    // Returns the update.js contents
    private String getUpdateJavascript() {
        return getAssetAsString("js/update.js");
    }

    // Returns the input.js contents
    private String getInputJavascript() {
        return getAssetAsString("js/input.js");
    }
}
