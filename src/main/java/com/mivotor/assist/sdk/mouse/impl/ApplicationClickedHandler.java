package com.mivotor.assist.sdk.mouse.impl;

import android.graphics.Point;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mivotor.assist.sdk.aed.impl.AssistAEDScreenManager;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.ScreenHelper;
import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation to handle clicks on the application.
 */
public class ApplicationClickedHandler implements OnMouseEventListener {

    /** Tag used for logging */
    private static final String TAG = ApplicationClickedHandler.class.getSimpleName();

    /** The Assist core class */
    private AssistCore core;

    /** the AED Screen manager */
    private AssistAEDScreenManager screenManager;

    /**
     * Uptime of the last MOUSE_DOWN, used as the down time of every later event in the gesture. It
     * is only read and written inside the UI-thread runnable.
     */
    private long downTime = 0;

    /**
     * Constructor
     * @param core An instance of AssistCore
     * @param screenManager The AED screen manager class
     */
    public ApplicationClickedHandler(AssistCore core, AssistAEDScreenManager screenManager) {
        // Cache the core
        this.core = core;

        // Cache the AED screen manager
        this.screenManager = screenManager;
    }

    @Override
    public boolean onMouseEvent(final MouseEvent mouseEvent) {
        // Returns false while screen share is paused. Otherwise it returns true as soon as the
        // dispatch is posted, before the dispatch has run.
        boolean ret = false;

        // If we are paused notify nobody
        if (screenManager.isScreenSharePaused()) {
            ret = false;
            Log.i(TAG, "ApplicationClickedHandler ignoring mouse event - screen share paused");
        } else {
            // Read the location off the event as an int as the event x and y are only valid here in this thread.
            final int x = mouseEvent.getX();
            final int y = mouseEvent.getY();
            Log.i(TAG, "Mouse event on application at " + x + ", " + y);

            // Find the content view for this application
            final View contentView = ScreenHelper.getContentView(core.getCurrentActivity());

            // The window's decor view, searched for private views
            View androidDecorView = core.getCurrentActivity().getWindow().getDecorView();
            final List<View> privateViews = new ArrayList<View>();

            //Let's cache the views which need to be switched back to visibility = View.VISIBLE
            final List<View> viewStateList = new ArrayList<View>();
            // Private views are collected on this thread, then hidden and restored inside the
            // runnable on the UI thread.
            ScreenHelper.getPrivateViews((ViewGroup)androidDecorView, privateViews);
            core.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Private views are made INVISIBLE before dispatch so the injected touch is
                    // not delivered to them. Only views that were VISIBLE are recorded, so views
                    // already hidden stay hidden afterwards.
                    for (View privateView : privateViews) {
                        setPrivateViewsDisabled(privateView, viewStateList);
                    }

                    if (mouseEvent.getType() == MouseEventType.MOUSE_DOWN) {
                        // Recorded before createMotionEvent, so a DOWN event's down time equals
                        // its own event time.
                        downTime = SystemClock.uptimeMillis();
                    }

                    // Pass the coordinates of to the application
                    Point modelPoint = new Point(x, y);
                    Point offsetModelPoint = ScreenHelper.getOffsetCoordinates(core.getCurrentActivity(), modelPoint);

                    MotionEvent motionEvent = createMotionEvent(offsetModelPoint.x, offsetModelPoint.y, mouseEvent.getType());
                    contentView.dispatchTouchEvent(motionEvent);
                    // The event came from the MotionEvent.obtain pool, so it is recycled once
                    // dispatch returns.
                    motionEvent.recycle();

                    // Restores only the views hidden above, after the touch has been handled.
                    for (View privateView : viewStateList) {
                        privateView.setVisibility(View.VISIBLE);
                    }
                }
            });
            ret = true;

        }

        return ret;
    }

    //add the view to the list to be later switched to View.VISIBLE
    private void setPrivateViewsDisabled(View privateView, List<View> viewStateList) {
        if (privateView.getVisibility() == View.VISIBLE) {
            viewStateList.add(privateView);
            privateView.setVisibility(View.INVISIBLE);
        }
        // Recursion continues into children of an already hidden group, so visible descendants are
        // hidden and restored as well.
        if (privateView instanceof  ViewGroup) {
            for (int i = 0; i < ((ViewGroup)privateView).getChildCount(); i++) {
                View childView = ((ViewGroup)privateView).getChildAt(i);
                if (childView != null) {
                    setPrivateViewsDisabled(childView, viewStateList);
                }
            }
        }
    }

    private MotionEvent createMotionEvent(int x, int y, MouseEventType type) {
        int action = -1;

        switch(type) {
            case MOUSE_DOWN:
                action = MotionEvent.ACTION_DOWN;
                break;
            case MOUSE_UP:
                action = MotionEvent.ACTION_UP;
                break;
            case MOUSE_MOVE:
                action = MotionEvent.ACTION_MOVE;
                break;
        }

        // For example, a MOVE 300 ms after the DOWN carries a down time 300 ms before its event
        // time.
        long eventTime = SystemClock.uptimeMillis();

        return MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
    }

}
