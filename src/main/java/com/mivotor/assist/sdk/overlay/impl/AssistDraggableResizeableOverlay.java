/*
 * Provides a touch listener that drags the overlay with one finger and resizes it with a
 * two-finger pinch. On a single-finger gesture, DOWN records the overlay position and the raw
 * finger position, and each MOVE adds the finger's raw movement to that position before calling
 * move. A second finger switches the gesture to pinching: each MOVE scales the measured width and
 * height by the ratio of the new finger spacing to the previous one and calls resize. The pinch
 * state is reset on DOWN and on UP.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Point;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;

public abstract class AssistDraggableResizeableOverlay extends AssistDraggableOverlay {
    public AssistDraggableResizeableOverlay(Context context,
                                         AssistSharedDocumentViewConstraints constraints,
                                         View parentView) {
        this(context, constraints, parentView, null);
    }

    public AssistDraggableResizeableOverlay(Context context,
                                      AssistSharedDocumentViewConstraints constraints, View parentView,
                                      Point coordinates) {
        // coordinates may be null; the three-argument constructor passes null.
        super(context, constraints, parentView, coordinates);
    }

    @Override
    protected View.OnTouchListener getPopupOnTouchListener() {
        return new PopupWindowDragOnTouchListener();
    }

    private final class PopupWindowDragOnTouchListener implements View.OnTouchListener {
        /**
         * -1 until the first ACTION_DOWN loads the real position.
         */
        private int mCurrentX = -1;
        private int mCurrentY = -1;

        private float mLastX;
        private float mLastY;

        private boolean isPinching = false;
        private float lastPinchDistance = 0;

        public PopupWindowDragOnTouchListener() {}

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int[] locationOnScreen;
            float x, y;

            // ACTION_MASK removes the pointer index bits, so a second finger's down event matches
            // ACTION_POINTER_DOWN.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    isPinching = false;
                    locationOnScreen = new int[2];
                    // Drag deltas are added to this starting position, not to the touch point
                    // inside the view.
                    AssistDraggableResizeableOverlay.this.getLocationOnScreen(locationOnScreen);
                    mCurrentX = locationOnScreen[0];
                    mCurrentY = locationOnScreen[1];
                    // Raw coordinates are relative to the screen, so they stay steady while the
                    // popup moves under the finger.
                    mLastX = event.getRawX();
                    mLastY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    locationOnScreen = new int[2];
                    // Re-reads the position after the gesture, because move applies its updates
                    // later on the main looper.
                    AssistDraggableResizeableOverlay.this.getLocationOnScreen(locationOnScreen);
                    mCurrentX = locationOnScreen[0];
                    mCurrentY = locationOnScreen[1];

                    isPinching = false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    isPinching = true;
                    // Starting spacing for the pinch, so the first MOVE scales against it.
                    lastPinchDistance = spacing(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isPinching) {
                        float dist = spacing(event);

                        // spacing returns -1 when fewer than two pointers remain, and then no
                        // resize happens.
                        if (dist >= 0) {
                            // For example, spacing going from 200 to 220 gives 1.1, so a 300x400
                            // overlay becomes 330x440.
                            float mScale = dist / lastPinchDistance;
                            resize((int) (getWidth() * mScale), (int) (getHeight() * mScale), true);
                            // Keeping the latest spacing makes each step scale the current size,
                            // not the size at the start of the pinch.
                            lastPinchDistance = dist;
                        }
                    } else {
                        // For example, the finger moving from raw x 100 to 112 gives 12, so an
                        // overlay at x 50 moves to 62.
                        x = event.getRawX() - mLastX;
                        y = event.getRawY() - mLastY;
                        // The compound assignment truncates the float delta to int.
                        mCurrentX += x;
                        mCurrentY += y;
                        mLastX = event.getRawX();
                        mLastY = event.getRawY();
                        move(mCurrentX, mCurrentY);
                    }
                    break;
                default:
                    break;
            }
            // Every event is consumed, so the view keeps getting the MOVE and UP events of the
            // gesture.
            return true;
        }

        /**
         * Determine the space between the first two fingers
         */
        private float spacing(MotionEvent event) {
            // y starts at -1 so the single-pointer case returns -1.
            float x, y = -1;
            if (event.getPointerCount() > 1) {
                x = event.getX(0) - event.getX(1);
                y = event.getY(0) - event.getY(1);
                // Straight-line distance between pointers 0 and 1, in view coordinates.
                return FloatMath.sqrt(x * x + y * y);
            } else {
                return y;
            }

        }
    }
}
