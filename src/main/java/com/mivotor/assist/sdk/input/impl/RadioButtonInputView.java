/*
 * Describes a radio button with the HTML type "radio" and adds its RadioGroup id to the descriptor
 * built by the base classes, so buttons passed the same group id are grouped on the other side.
 */
package com.mivotor.assist.sdk.input.impl;

import android.widget.RadioButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An InputElement to represent a radio button in a RadioGroup. The descriptor's "group" is shared by
 * all buttons of the same group, as the name of a radio button is in a web page.
 */
public class RadioButtonInputView extends CompoundButtonInputView {

    /** ID of the RadioGroup holding the button */
    private int radioGroupId;

    /**
     * Creates an InputElement from a given RadioButton, its ID and the ID of its group
     * @param radioButton The RadioButton
     * @param id The ID of this element
     * @param radioGroupId The ID of the RadioGroup holding the button
     */
    public RadioButtonInputView(RadioButton radioButton, int id, int radioGroupId) {
        super(radioButton, id);
        // Stored as given; nothing here checks that it matches the button's actual parent.
        this.radioGroupId = radioGroupId;
    }

    @Override
    public String getType() {
        return "radio";
    }

    @Override
    public JSONObject getDescriptor() {
        // Each call gets a new object from the base classes, so adding "group" touches no other
        // element. Example: id 4 in group 12 gives at least
        // {"index":4,"type":"radio","label":"Yes","group":12}.
        JSONObject ret = super.getDescriptor();

        try {
            ret.put("group", radioGroupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
