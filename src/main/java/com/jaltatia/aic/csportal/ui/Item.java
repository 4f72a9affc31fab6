/*
 * Immutable pair of a bitmap and a title that CustomGridViewAdapter shows in one grid cell.
 */
package com.jaltatia.aic.csportal.ui;

import android.graphics.Bitmap;

/**
 * One cell of the home grid: an icon and its title.
 */
public class Item {
    private final Bitmap image;
    private final String title;

    public Item(Bitmap image, String title) {
        this.image = image;
        this.title = title;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }
}
