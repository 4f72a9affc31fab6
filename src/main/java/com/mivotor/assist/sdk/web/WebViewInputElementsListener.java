package com.mivotor.assist.sdk.web;

/**
 * Listener that will be notified of events in the javascript that has been inserted in to a
 * supported WebViewWrapper. The WebView will call the appropriate methods from javascript.
 */
public interface WebViewInputElementsListener {
    
    /**
     * Called by the javascript embedded in the WebViewWrapper to notify listeners of a new set of
     * input elements. Methods annotated with {@link android.webkit.JavascriptInterface} that implement
     * this method will be added to an embedded WebView
     * @param inputElementsJSON The new input elements
     */
    void onNewInputElements(String inputElementsJSON);
    
    /**
     * Called by the javascript embedded in the WebViewWrapper to notify listeners of a clicked
     * input element. Methods annotated with {@link android.webkit.JavascriptInterface} that implement
     * this method will be added to an embedded WebView
     * @param clickedElementDescriptor Descriptor of the clicked element
     */
    void onInputElementClicked(String clickedElementDescriptor);
    
    /**
     * Called by the javascript embedded in the WebViewWrapper to notify listeners of a changed
     * input element. Methods annotated with {@link android.webkit.JavascriptInterface} that implement
     * this method will be added to an embedded WebView
     * @param changedElementDescriptor Descriptor of the changed element
     */
    void onInputElementChanged(String changedElementDescriptor);
}
