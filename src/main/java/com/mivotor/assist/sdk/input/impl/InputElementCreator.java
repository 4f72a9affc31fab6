package com.mivotor.assist.sdk.input.impl;

import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivotor.assist.sdk.input.InputElement;
import com.mivotor.assist.sdk.web.InputtableWebViewWrapper;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

/**
 * Factory class for creating InputElement's
 */
public class InputElementCreator {

    /** Tag used for logging */
    private static final String TAG = InputElementCreator.class.getName();

    /**
     * Maps each RadioGroup seen so far to the group id shared by all of its buttons. It is static,
     * so ids are kept across calls while the group lives; the keys are weak, so a group of a closed
     * screen does not keep its views and activity.
     */
    private static Map<RadioGroup, Integer> radioGroupIdMap = new WeakHashMap<RadioGroup, Integer>();

    /**
     * Group ids start at 1, and each newly seen group takes the next one.
     */
    private static AtomicInteger nextRadioGroupId = new AtomicInteger(1);

    /**
     * Creates an InputElement from a JSON descriptor
     * @param parent The WebView containing the element
     * @param descriptor The JSON descriptor for the input element
     * @return The created input element
     * @throws JSONException When there is an error parsing the JSON
     */
    public static InputElement createFromWebDescriptor(InputtableWebViewWrapper parent, String descriptor) throws JSONException {
        return new WebViewInputElement(parent, descriptor);
    }

    /**
     * Creates an input element from a View and an ID
     * @param id The ID of the element
     * @param view The View
     * @return InputElement, or null if the view is not supported
     */
    public static InputElement createFromView(int id, View view) {
        // Stays null for any view type not matched below, and that null is returned to the caller.
        AbstractInputView ret = null;

        if (view instanceof EditText) {
            ret = new TextInputView((TextView) view, id);
        } else if (view instanceof CheckBox) {
            ret = new CheckBoxInputView((CheckBox) view, id);
        } else if (view instanceof Spinner) {
            ret = new SpinnerInputView((Spinner) view, id);
        } else if (view instanceof RadioButton) {
            // Only handle radiobuttons when parent is a RadioGroup
            final ViewParent parent = view.getParent();
            if (parent instanceof RadioGroup) {

                int radioGroupId;
                // The map is keyed by the group object, so buttons in one group share an id. For
                // example, every button in the first group seen gets 1, and the next new group
                // gets 2.
                if (radioGroupIdMap.containsKey(parent)) {
                    radioGroupId = radioGroupIdMap.get(parent);
                } else {
                    // First time we've seen this radio group - assign an id and store in the map.
                    radioGroupId = nextRadioGroupId.getAndIncrement();
                    radioGroupIdMap.put((RadioGroup) parent, radioGroupId);
                }

                ret = new RadioButtonInputView((RadioButton) view, id, radioGroupId);
            } else {
                // A RadioButton outside a RadioGroup is not wrapped, so null is returned for it.
                Log.w(TAG, "Radio button parent is not a radioGroup...skipping");
            }
        }

        return ret;
    }
}
