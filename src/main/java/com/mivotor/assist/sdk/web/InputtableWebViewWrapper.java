package com.mivotor.assist.sdk.web;

import android.webkit.WebView;

/**
 * Wrapper for a {@link WebView} to allow us to maintain state about the page in which the element
 * is currently loaded. In addition, it allows us to inject javascript into the page only when we
 * need to
 */
public interface InputtableWebViewWrapper {
    
    /**
     * Gets the Web View instance
     * @return The web view
     */
    WebView getWebView();

    /**
     * Refreshes the input elements in this web view by poking the page for a new json object
     * describing the elements
     */
    void refresh();

    /**
     * Updates the input elements in this web view with the updates supplied by this JSON object
     * 
     * @param updatedDescriptors
     *            The JSON object describing the updates to make
     */
    void update(String updatedDescriptors);

    /**
     * Adds listener which will be notified of changes to input elements in the web view
     * 
     * @param listener
     *            The listener
     */
    void addInputElementListener(WebViewInputElementsListener listener);

    /**
     * Removes listener which will be notified of changes to input elements in the web view
     * 
     * @param listener
     *            The listener
     */
    void removeInputElementListener(WebViewInputElementsListener listener);

    /**
     * Removes all listeners that will be notified of changes to the input elements in the web view
     */
    void removeAllInputElementListeners();
}
