/*
 * Wraps a native view as an InputElement. It builds the base JSON descriptor from the element id,
 * its type and the view's label, and reports where the view sits on screen. It also holds the
 * change listener and a main-looper handler for subclasses. Subclasses supply getType and the
 * value handling, may extend getDescriptor, and post remote changes through runOnUiThread.
 */
package com.mivotor.assist.sdk.input.impl;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mivotor.assist.sdk.input.InputElement;
import com.mivotor.assist.sdk.input.OnElementChangedListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for input elements made from native views. The descriptor holds the element's
 * "index", "type" and "label", as the web page's descriptors do; subclasses add the value.
 */
public abstract class AbstractInputView implements InputElement {

    /** The view represented by this element */
    private View view;

    /** ID of the input element */
    private int id;

    /**
     * Set through setOnElementChangedListener and read by subclasses through
     * getOnElementChangedListener; it is null until set.
     */
    private OnElementChangedListener listener;

    /**
     * Bound to the main looper whatever thread builds the element.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Constructor
     *
     * @param view The view
     * @param id   ID of the input element
     */
    public AbstractInputView(View view, int id) {
        this.view = view;
        this.id = id;
    }

    /**
     * The kind of element, named as in HTML, for example "text" or "select"
     */
    public abstract String getType();

    /**
     * The text the user sees for this element: its content description, else a text field's hint,
     * else an empty string.
     */
    protected String getLabel() {
        CharSequence label = view.getContentDescription();

        // An empty content description falls through to the hint. Example: no description and hint
        // "Email" give the label "Email"; a view that is not a TextView gives "".
        if ((label == null || label.length() == 0) && view instanceof TextView) {
            label = ((TextView) view).getHint();
        }

        return label != null ? label.toString() : "";
    }

    @Override
    public JSONObject getDescriptor() {
        // A new object each time, so subclasses can add to it.
        JSONObject ret = new JSONObject();

        try {
            ret.put("index", id);
            ret.put("type", getType());
            ret.put("label", getLabel());
        } catch (JSONException e) {
            // A failed put is only logged, so the element still gets a descriptor, possibly
            // missing that key.
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public Point getLocationOnScreen() {
        int[] location = new int[2];
        // Read fresh on each call in screen pixels, so it follows scrolling and moved windows.
        view.getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }

    @Override
    public void setOnElementChangedListener(OnElementChangedListener listener) {
        this.listener = listener;
    }

    protected OnElementChangedListener getOnElementChangedListener() {
        return listener;
    }

    /**
     * Views are changed on the UI thread, so remote changes are posted there.
     */
    protected void runOnUiThread(Runnable runnable) {
        uiHandler.post(runnable);
    }
}
