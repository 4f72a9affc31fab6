/*
 * Decides whether a tile differs enough from its earlier copy to be resent. It counts the pixels
 * that differ exactly and compares that count with a fixed share of the tile.
 */
package com.mivotor.assist.sdk.screen.impl;

import android.graphics.Bitmap;

/**
 * Tells a real change of a screen tile from a small one such as a line drawn across it.
 */
public final class ChunkChangeAnalyser {

    /**
     * A tile whose changed pixels are more than this share of all its pixels has changed
     * significantly; a stroke across a 40x40 tile changes well under it.
     */
    private static final float SIGNIFICANT_CHANGE = 0.25f;

    private ChunkChangeAnalyser() {
    }

    /**
     * @param previous the tile sent before at this place, or null when there was none
     * @param current the tile now
     */
    public static boolean chunkHasChangedSignificantly(Bitmap previous, Bitmap current) {
        // Without an earlier tile, or with a size change, the pixels cannot be paired, so the tile
        // counts as changed.
        if (previous == null || previous.getWidth() != current.getWidth()
                || previous.getHeight() != current.getHeight()) {
            return true;
        }
        int width = current.getWidth();
        int height = current.getHeight();
        int[] before = new int[width * height];
        int[] now = new int[width * height];
        // Both tiles are copied with a stride equal to the width, so index i is the same pixel in
        // both arrays.
        previous.getPixels(before, 0, width, 0, 0, width, height);
        current.getPixels(now, 0, width, 0, 0, width, height);

        int changed = 0;
        for (int i = 0; i < now.length; i++) {
            if (before[i] != now[i]) {
                changed++;
            }
        }
        // The test is strictly more than a quarter. A 40x40 tile has 1600 pixels, so 401 differing
        // pixels are significant and 400 are not. Any difference in colour or alpha counts,
        // however small.
        return changed > now.length * SIGNIFICANT_CHANGE;
    }
}
