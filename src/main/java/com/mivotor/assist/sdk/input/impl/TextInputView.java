package com.mivotor.assist.sdk.input.impl;

import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An InputElement to represent a text field in the UI
 */
public class TextInputView extends AbstractInputView {

    /** The TextView represented by this class */
    private TextView textView;

    /**
     * Creates an InputElement from a given TextView and ID
     * @param textView The TextView
     * @param id The ID of this element
     */
    public TextInputView(TextView textView, int id) {
        super(textView, id);

        // Cache this
        this.textView = textView;
    }

    @Override
    public String getType() {
        return "text";
    }

    @Override
    public JSONObject getDescriptor() {
        JSONObject ret = super.getDescriptor();

        try {
            // A null text leaves "value" out of the descriptor instead of writing an empty string.
            if (textView.getText() != null) {
                ret.put("value", textView.getText().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return ret;
    }

    @Override
    public void valueChangedRemotely(JSONObject description) {
        try {
            // The value to set the text to
            final String value = description.getString("value");

            // "value" is read on the calling thread, so a descriptor without it only prints a
            // stack trace and nothing is posted. The text itself is set on the UI thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    textView.setText(value);

                    // Inform that something has changed
                    if (getOnElementChangedListener() != null) {
                        // false marks the change as remote, not user-made.
                        getOnElementChangedListener().onInputElementValueChanged(TextInputView.this, false);
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Text fields report clickable, unlike the compound button and spinner elements, which return
     * false.
     */
    @Override
    public boolean isClickable() {
        return true;
    }
}
