package com.mivotor.assist.sdk.input.impl;

import android.util.Log;
import android.widget.Adapter;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Input element for a Spinner, reported as type "select". Each adapter item's toString() serves as
 * both its label and its value.
 */
public class SpinnerInputView extends AbstractInputView {

    /** Tag used for logging */
    private static final String TAG = SpinnerInputView.class.getName();

    /** The Spinner represented by this class */
    private Spinner spinner;

    /**
     * Creates an InputElement from a given Spinner and ID
     * @param spinner The Spinner
     * @param id The ID of this element
     */
    public SpinnerInputView(Spinner spinner, int id) {
        super(spinner, id);

        // Cache this
        this.spinner = spinner;
    }

    @Override
    public String getType() {
        return "select";
    }

    @Override
    public JSONObject getDescriptor() {
        JSONObject ret = super.getDescriptor();

        try {
            final Adapter adapter = spinner.getAdapter();

            // Add all values...
            JSONArray values = new JSONArray();
            // "options" and "value" are rewritten on every pass, so with an empty adapter neither
            // key is added to the descriptor.
            for (int i = 0; i < adapter.getCount(); ++i) {
                JSONObject child = new JSONObject();
                final Object item = adapter.getItem(i);

                child.put("label", item.toString());
                // Label and value are the same text, so a remote selection must send exactly this
                // toString() text to be matched.
                child.put("value", item.toString());

                values.put(child);
                ret.put("options", values);

                // Currently selected item
                ret.put("value", spinner.getSelectedItem().toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public void valueChangedRemotely(final JSONObject description) {
        try {
            // The value to select
            final String value = description.getString("value");

            // Look to see if we can find this in our list...
            final int id = getSpinnerIndexForStringValue(value);
            // A value with no matching item is logged and ignored, leaving the current selection
            // untouched.
            if (id >= 0) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        spinner.setSelection(getSpinnerIndexForStringValue(value));

                        // Inform that something has changed
                        if (getOnElementChangedListener() != null) {
                            getOnElementChangedListener().onInputElementValueChanged(SpinnerInputView.this, false);
                        }

                    }
                });

            } else {
                Log.w(TAG, "Cannot find spinner index for value: " + value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the index for a given value
     * @param value The value
     * @return The index or -1 if not found
     */
    private int getSpinnerIndexForStringValue(final String value) {
        // Returns the first match, so with duplicate item texts the earliest index wins. -1 means
        // no match, which includes an empty adapter.
        int ret = -1;

        // Search down the list for this item
        final Adapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); ++i) {
            if (adapter.getItem(i).toString().equals(value)) {
                ret = i;
                break;
            }
        }

        return ret;
    }
}
