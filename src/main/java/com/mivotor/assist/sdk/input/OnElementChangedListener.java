package com.mivotor.assist.sdk.input;

/**
 * Told when the value of an input element has changed.
 */
public interface OnElementChangedListener {

    /**
     * @param element                 the element that changed
     * @param changeOriginatedLocally true when the user changed it here, false when the change came
     *                                from the agent
     */
    void onInputElementValueChanged(InputElement element, boolean changeOriginatedLocally);
}
