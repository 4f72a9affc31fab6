package com.mivotor.assist.sdk.input.impl;

import android.widget.CompoundButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for classes implementing CompoundButton - CheckBox, RadioButton etc
 */
public abstract class CompoundButtonInputView extends AbstractInputView {

    // The button
    private CompoundButton compoundButton;

    /**
     * Constructor
     *
     * @param compoundButton The button
     * @param id             ID of the input element
     */
    public CompoundButtonInputView(CompoundButton compoundButton, int id) {
        super(compoundButton, id);
        this.compoundButton = compoundButton;
    }

    @Override
    public void valueChangedRemotely(final JSONObject description) {
        // The JSON is read and the button is set inside the UI-thread runnable, since widget state
        // is changed on the UI thread. A missing "checked" key only prints a stack trace and
        // leaves the button unchanged.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    // checked
                    final boolean checked = description.getBoolean("checked");
                    compoundButton.setChecked(checked);

                    // Inform that something has changed
                    if (getOnElementChangedListener() != null) {
                        // false marks the change as coming from the remote side rather than the
                        // local user.
                        getOnElementChangedListener().onInputElementValueChanged(CompoundButtonInputView.this, false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public JSONObject getDescriptor() {
        JSONObject ret = super.getDescriptor();

        try {
            ret.put("checked", compoundButton.isChecked());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    protected String getLabel() {
        // A null or empty button text falls back to the label from the base class.
        CharSequence text = compoundButton.getText();

        // If there is a textual label use it
        return (text != null && text.length() > 0 ? text.toString() : super.getLabel());
    }

    @Override
    public boolean isClickable() {
        return false;
    }
}
