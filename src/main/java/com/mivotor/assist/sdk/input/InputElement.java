package com.mivotor.assist.sdk.input;

import android.graphics.Point;

import org.json.JSONObject;

/**
 * An assisted input element interface which allows for informing the other party of UI updates
 * when a user makes changes, or allows the SDK agent to update the UI remotely.
 */
public interface InputElement {

    /**
     * Returns a JSON descriptor of input text that the user can see.
     * The idea is that this value should represent the value in the UI (acknowledging that different
     * field types could require the value to be represented differently)
     * @return A JSON representation of this input element
     */
    public JSONObject getDescriptor();

    /**
     * Returns an integer ID for this text field
     * @return An integer ID
     */
    public int getId();

    /**
     * Called when an SDK agent has remotely updated the descriptor for this item.
     * @param descriptor The descriptor
     */
    public void valueChangedRemotely(JSONObject descriptor);

    /**
     * Indicates if this element is clickable
     * @return A boolean flag indicating if this element is clickable
     */
    public boolean isClickable();

    /**
     * Gets the location on screen of this input element in pixels
     * @return point (x,y) on screen
     */
    public Point getLocationOnScreen();

    /**
     * Sets a listener to be called when this element is changed
     * @param listener A callback for element change events
     */
    public void setOnElementChangedListener(OnElementChangedListener listener);
}
