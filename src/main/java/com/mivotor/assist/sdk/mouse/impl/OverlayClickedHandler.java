package com.mivotor.assist.sdk.mouse.impl;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation to handle clicks on the overlay.
 */
public class OverlayClickedHandler implements OnMouseEventListener {

    /** Tag used for logging */
    private static final String TAG = OverlayClickedHandler.class.getSimpleName();

    /** The Assist core class */
    private AssistCore core;

    private ViewGroup contentViewGroup;

    /**
     * Uptime of the last MOUSE_DOWN, reused as the down time for the following MOVE and UP events.
     */
    private long downTime = 0;

    /**
     * Constructor
     * @param core An instance of AssistCore
     * @param contentViewGroup The view group whose children receive the clicks
     */
    public OverlayClickedHandler(AssistCore core, ViewGroup contentViewGroup) {
        // Cache the core
        this.core = core;
        this.contentViewGroup = contentViewGroup;
    }

    @Override
    public boolean onMouseEvent(final MouseEvent mouseEvent) {

        // Read the location off the event as an int as the event x and y are only valid here in this thread.
        final int x = mouseEvent.getX();
        final int y = mouseEvent.getY();
        Log.i(TAG, "Mouse event on overlay at " + x + ", " + y + " " + mouseEvent.getType());

        // Gets all the views at that location.
        final List<View> viewsAtLocation = getViewsAtLocation(getContentViewGroup(), x, y);
        for (final View view : viewsAtLocation) {
            // The first clickable view will get the click
            if ((view.isClickable()) && (view.getVisibility() == View.VISIBLE)) {
                Activity currentActivity = core.getCurrentActivity();
                currentActivity.runOnUiThread(new Runnable() {
                    public void run() {

                        if (mouseEvent.getType() == MouseEventType.MOUSE_DOWN) {
                            downTime = SystemClock.uptimeMillis();
                        }

                        // Converts the point to the view's own coordinates. For example, a click
                        // at (300, 500) on a view whose top-left is at (100, 400) becomes (200,
                        // 100).
                        int[] xyTopLeft = new int[2];
                        view.getLocationOnScreen(xyTopLeft);

                        int xInView = x - xyTopLeft[0];
                        int yInView = y - xyTopLeft[1];

                        MotionEvent motionEvent = createMotionEvent(xInView, yInView, mouseEvent.getType());

                        // onTouchEvent is called on the view directly, so its children and any
                        // touch listener do not see the event.
                        view.onTouchEvent(motionEvent);
                        motionEvent.recycle();
                    }
                });

                // Return at this point as we only want to handle top view being clicked.
                break;
            }
        }
        // Always returns true, even when no clickable view was under the point.
        return true;
    }

    protected ViewGroup getContentViewGroup() {
        return contentViewGroup;
    }

    private List<View> getViewsAtLocation(ViewGroup contentView, int x, int y) {
        List<View> viewsAtLocation = new ArrayList<View>();
        List<View> allChildren = new ArrayList<View>();

        getChildrenOfView(contentView, allChildren);
        for (View view : allChildren){
            if (isPointInsideView(view, x, y)) {
                viewsAtLocation.add(view);
            }
        }
        return viewsAtLocation;
    }

    private void getChildrenOfView(ViewGroup contentView, List<View> childrenInNativeView) {
        int childCount = contentView.getChildCount();
        // Walks children from last to first and adds each group's descendants before the group
        // itself, so later-drawn views come first.
        for (int i = childCount -1; i >=0 ; i--){
            View v = contentView.getChildAt(i);
            if (v instanceof ViewGroup){
                getChildrenOfView((ViewGroup) v, childrenInNativeView);
            }
            childrenInNativeView.add(v);
        }
    }

    private boolean isPointInsideView(View view, int x, int y) {
        int coords[] = new int[2];
        view.getLocationOnScreen(coords);
        int viewX = coords[0];
        int viewY = coords[1];

        // Edges are exclusive. A view at x 50 with width 100 accepts only x from 51 to 149, and
        // the same rule applies to y.
        return ((x > viewX && x < (viewX + view.getWidth())) &&
                (y > viewY && y < (viewY + view.getHeight())));
    }
    private MotionEvent createMotionEvent(int x, int y, MouseEventType type) {
        int action;

        if (type == MouseEventType.MOUSE_DOWN){
            action = MotionEvent.ACTION_DOWN;
        } else if (type == MouseEventType.MOUSE_MOVE) {
            action = MotionEvent.ACTION_MOVE;
        } else {
            // Any type other than DOWN or MOVE is sent as ACTION_UP.
            action = MotionEvent.ACTION_UP;
        }

        long eventTime = SystemClock.uptimeMillis();

        return MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
    }
}
