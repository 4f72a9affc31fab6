package com.mivotor.assist.sdk.input.impl;

import android.graphics.Point;

import com.mivotor.assist.sdk.input.OnElementChangedListener;
import com.mivotor.assist.sdk.input.WebInputElement;
import com.mivotor.assist.sdk.web.InputtableWebViewWrapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An input element hosted inside a WebView
 */
public class WebViewInputElement implements WebInputElement {

    /** The descriptor for this element */
    private JSONObject descriptor;

    /** The InputtableWebViewWrapper that contains this element */
    private InputtableWebViewWrapper parent;

    // A callback for any updates
    private OnElementChangedListener elementChangedListener;

    /**
     * Constructor
     * @param parent The WebViewWrapper that is hosting this item
     * @param stringRepresentation The JSON string describing this item
     * @throws JSONException When there is a parse error in the descriptor
     */
    public WebViewInputElement(InputtableWebViewWrapper parent, String stringRepresentation) throws JSONException {
        // Throws on invalid JSON, so no element is created from a bad descriptor.
        this.descriptor = new JSONObject(stringRepresentation);
        this.parent = parent;
    }

    @Override
    public JSONObject getDescriptor() {
        return descriptor;
    }

    @Override
    public int getId() {
        // Returns -1 when the descriptor has no integer "index".
        int id = -1;

        try {
            id = descriptor.getInt("index");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Replaces the cached descriptor and pushes it to the page, but does not call the listener,
     * unlike updateDescriptor.
     */
    @Override
    public void valueChangedRemotely(JSONObject descriptor) {
        // Update the cached descriptor
        this.descriptor = descriptor;

        // Remotely update the web widget
        updateWebUI();
    }

    @Override
    public boolean isClickable() {
        // We only allow text fields to be clickable
        boolean isClickable = false;

        try {
            // A descriptor without "type" leaves the element non-clickable.
            isClickable = descriptor.getString("type").equals("text");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return isClickable;
    }

    @Override
    public Point getLocationOnScreen() {
        // Web elements have no native screen position here, so null is returned.
        return null;
    }

    @Override
    public void updateDescriptor(String descriptor, boolean changeOriginatedLocally) {
        // On a parse error the previous descriptor is kept and the listener is not called.
        try {
            this.descriptor = new JSONObject(descriptor);

            // Call the callback
            if (elementChangedListener != null) {
                elementChangedListener.onInputElementValueChanged(this, changeOriginatedLocally);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the Web UI to reflect the changes that have occurred in the SDK
     */
    private void updateWebUI() {
        // The page receives {"descriptors":[<this descriptor>]}, always a one-element array.
        JSONObject json = new JSONObject();
        JSONArray descriptors = new JSONArray();

        // Add this descriptor to the array
        descriptors.put(descriptor);

        try {
            json.put("descriptors", descriptors);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        parent.update(json.toString());
    }

    @Override
    public void setOnElementChangedListener(OnElementChangedListener listener) {
        this.elementChangedListener = listener;
    }
}
