/*
 * Gives a check box the HTML type "checkbox"; everything else is inherited from
 * CompoundButtonInputView.
 */
package com.mivotor.assist.sdk.input.impl;

import android.widget.CheckBox;

/**
 * An InputElement to represent a check box in the UI
 */
public class CheckBoxInputView extends CompoundButtonInputView {

    /**
     * Creates an InputElement from a given CheckBox and ID
     * @param checkBox The CheckBox
     * @param id The ID of this element
     */
    public CheckBoxInputView(CheckBox checkBox, int id) {
        super(checkBox, id);
    }

    @Override
    public String getType() {
        // Lands in the descriptor's "type" key through getDescriptor.
        return "checkbox";
    }
}
