/*
 * Adds one-finger dragging to AssistOverlayImpl and turns the optional document constraints into
 * the window's size and start position before the superclass is built. init installs the touch
 * listener on the content view. The listener reads the window's screen position on each press and
 * moves it by the finger's raw travel. Each step goes through move(x, y), so overlay listeners are
 * told. Subclasses provide the content and may swap in a listener that also resizes.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;

/**
 * Touchable overlay that the user moves with one finger. Its size and start position come from the
 * shared document constraints, where 0 (or no constraints) means the content's own size and the
 * top left of the screen. Coordinates given to the constructor take the place of the constrained
 * position.
 */
public abstract class AssistDraggableOverlay extends AssistOverlayImpl {

    public AssistDraggableOverlay(Context context,
                                  AssistSharedDocumentViewConstraints constraints, View parentView,
                                  Point coordinates) {
        // The helpers are static because they run before the superclass constructor. Example:
        // constraints of width 300, height 0 at (0, 50) give width 300, height WRAP_CONTENT and
        // start point (0, 50).
        super(context, parentView, true, getConstrainedWidth(constraints), getConstrainedHeight(constraints),
                coordinates != null ? coordinates : getConstrainedPosition(constraints), Gravity.TOP | Gravity.LEFT);
    }

    @Override
    public void init() {
        super.init();
        // Set on the content rather than as the popup's touch interceptor: the listener consumes
        // every event, so touches on the content's buttons and web view still reach them first.
        getOverlayContent().setOnTouchListener(getPopupOnTouchListener());
    }

    /**
     * The listener that moves the overlay. Subclasses may give one that also resizes it.
     */
    protected View.OnTouchListener getPopupOnTouchListener() {
        return new PopupWindowDragOnTouchListener();
    }

    private static int getConstrainedWidth(AssistSharedDocumentViewConstraints constraints) {
        // Zero or negative sizes fall back to WRAP_CONTENT, so the content measures itself.
        return constraints != null && constraints.getWidth() > 0 ? constraints.getWidth() : WindowManager.LayoutParams.WRAP_CONTENT;
    }

    private static int getConstrainedHeight(AssistSharedDocumentViewConstraints constraints) {
        return constraints != null && constraints.getHeight() > 0 ? constraints.getHeight() : WindowManager.LayoutParams.WRAP_CONTENT;
    }

    private static Point getConstrainedPosition(AssistSharedDocumentViewConstraints constraints) {
        // (0, 0) counts as unset and yields null; any other point is used as is, even one with a
        // zero or negative coordinate such as (0, 120).
        if (constraints != null && (constraints.getX() > 0 || constraints.getY() > 0)) {
            return new Point(constraints.getX(), constraints.getY());
        }
        return null;
    }

    private final class PopupWindowDragOnTouchListener implements View.OnTouchListener {
        /**
         * Window position in screen pixels, starting from where the window was at ACTION_DOWN.
         */
        private int mCurrentX;
        private int mCurrentY;

        /**
         * Raw finger position at the last event, so each MOVE adds only the travel since then.
         */
        private float mLastX;
        private float mLastY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Raw coordinates keep the deltas screen-relative while the window moves.
                    int[] locationOnScreen = new int[2];
                    // Read from the window at each press, so a move made by other means since the
                    // last drag is not undone.
                    getLocationOnScreen(locationOnScreen);
                    mCurrentX = locationOnScreen[0];
                    mCurrentY = locationOnScreen[1];
                    mLastX = event.getRawX();
                    mLastY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Example: window at (100, 200), finger from raw (150, 260) to (170, 255)
                    // moves it to (120, 195). The compound assignment truncates the float sum to
                    // int, so fractions of a pixel are dropped at each step.
                    mCurrentX += event.getRawX() - mLastX;
                    mCurrentY += event.getRawY() - mLastY;
                    mLastX = event.getRawX();
                    mLastY = event.getRawY();
                    // move(x, y) counts as a local move, so overlay listeners hear of every drag
                    // step.
                    move(mCurrentX, mCurrentY);
                    break;
                default:
                    break;
            }
            // Returning true on ACTION_DOWN is what lets the view receive the following MOVE
            // events; every other action is consumed too.
            return true;
        }
    }
}
