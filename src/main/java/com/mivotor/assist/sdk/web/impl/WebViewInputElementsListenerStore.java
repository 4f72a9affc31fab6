/*
 * Fans each JavaScript event out to every registered listener in the order they were added; the
 * store itself is the object the page calls through its JavaScript interface.
 */
package com.mivotor.assist.sdk.web.impl;

import android.webkit.JavascriptInterface;

import com.mivotor.assist.sdk.web.WebViewInputElementsListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stores listeners to {@link WebViewInputElementsListener} events and passes on events from
 * the JavascriptInterface
 */
public class WebViewInputElementsListenerStore implements WebViewInputElementsListener {
    /**
     * Copy-on-write, so each dispatch walks a snapshot: listeners added or removed on another
     * thread while the page is calling in take effect from the next event.
     */
    private List<WebViewInputElementsListener> listeners = new CopyOnWriteArrayList<WebViewInputElementsListener>();

    /**
     * Adds a listener to this store
     * @param listener The listener to add
     */
    public void addListener(WebViewInputElementsListener listener) {
        // Adding the same listener twice makes it receive every event twice; removeListener
        // removes only one occurrence.
        listeners.add(listener);
    }

    /**
     * Removes a listener from this store
     * @param listener The listener to remove
     */
    public void removeListener(WebViewInputElementsListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * The JavascriptInterface annotation is what lets page script call these methods.
     */
    @JavascriptInterface
    @Override
    public void onNewInputElements(String newInputElements) {
        for (WebViewInputElementsListener listener : listeners) {
            listener.onNewInputElements(newInputElements);
        }
    }
    
    @JavascriptInterface
    @Override
    public void onInputElementClicked(String clickedElementDescriptor) {
        for (WebViewInputElementsListener listener : listeners) {
            listener.onInputElementClicked(clickedElementDescriptor);
        }
    }
    
    @JavascriptInterface
    @Override
    public void onInputElementChanged(String changedElementDescriptor) {
        for (WebViewInputElementsListener listener : listeners) {
            listener.onInputElementChanged(changedElementDescriptor);
        }
    }

    public void removeAllListeners() {
        listeners.clear();
    }
}
