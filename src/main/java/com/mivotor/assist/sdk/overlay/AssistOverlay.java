/*
 * Contract that every SDK overlay window follows: show, hide and close; size, position, move and
 * resize; listener registration; and a content view plus a still image for sharing.
 */
package com.mivotor.assist.sdk.overlay;

import android.graphics.Bitmap;
import android.view.View;

/**
 * A window shown over the application: the annotation layer, the spotlight, shared documents and
 * the call's video. init() builds it and must run before the other calls.
 */
public interface AssistOverlay {

    void init();

    void show();

    void hide();

    boolean isShowing();

    /**
     * Closes the overlay and tells its listeners.
     *
     * @param isLocal whether the close started on this side
     */
    void close(boolean isLocal);

    /**
     * Re-applies the position after the screen has rotated.
     */
    void orientationChanged();

    /**
     * Reads the current position back from the window.
     */
    void updateLocation();

    int getWidth();

    int getHeight();

    /**
     * Moves the overlay; counts as a local move, so listeners hear about it.
     */
    void move(int x, int y);

    /**
     * Moves the overlay. Listeners hear about it only when it originated locally.
     */
    void move(int x, int y, boolean originatedLocally);

    /**
     * Resizes the overlay. Listeners hear about it only when it originated locally.
     */
    void resize(int width, int height, boolean originatedLocally);

    /**
     * Listeners hear of moves and resizes according to the originatedLocally rules above, and of
     * every close.
     */
    void addOverlayListener(OverlayListener listener);

    /**
     * Fills location with the x and y of the overlay on screen.
     */
    void getLocationOnScreen(int[] location);

    View getContentView();

    /**
     * A picture of the overlay to send to the agent, or null when it has none.
     */
    Bitmap getStaticImage();
}
