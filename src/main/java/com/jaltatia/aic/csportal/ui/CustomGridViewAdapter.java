/*
 * Binds a list of Item objects to the home grid. It inflates layoutResourceId only when no reused
 * row is given, then fills the row's item_text and item_image views from the item at that
 * position.
 */
package com.jaltatia.aic.csportal.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.aic.csportal.R;

import java.util.ArrayList;

/**
 * Shows the home grid's items, each as its icon above its title.
 */
public class CustomGridViewAdapter extends ArrayAdapter<Item> {
    /**
     * Kept because getView inflates the layout itself rather than using the ArrayAdapter default.
     */
    private final int layoutResourceId;

    public CustomGridViewAdapter(Context context, int layoutResourceId, ArrayList<Item> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Inflated without attaching, because the grid adds the row itself.
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        Item item = getItem(position);
        ((TextView) row.findViewById(R.id.item_text)).setText(item.getTitle());
        ((ImageView) row.findViewById(R.id.item_image)).setImageBitmap(item.getImage());
        return row;
    }
}
