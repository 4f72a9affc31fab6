/*
 * A RelativeLayout that tells a registered listener its content may have changed: after a draw,
 * when a touch gesture ends, and whenever update is called. onInterceptTouchEvent records each
 * touch action it sees, and onDraw uses that record to hold back callbacks while a touch is still
 * in progress.
 */
package com.mivotor.assist.sdk.overlay.view.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.mivotor.assist.sdk.overlay.view.AssistDrawCallbackView;
import com.mivotor.assist.sdk.overlay.view.AssistOnViewChangedListener;

public class AssistRelativeLayout extends RelativeLayout implements AssistDrawCallbackView {

    private AssistOnViewChangedListener listener;
    /**
     * -1 means no touch has been intercepted yet.
     */
    private int lastAction = -1;

    public AssistRelativeLayout(Context context) {
        super(context);
    }

    public AssistRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AssistRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        lastAction = ev.getAction();
        if (ev.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onViewChanged(this);
        }
        // Returning false never takes the gesture, so children still receive every event; the
        // layout only observes.
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Only report a change when no touch has been seen yet or the last touch has ended.
        if (listener != null) {
        	if (lastAction == -1 || lastAction == MotionEvent.ACTION_UP) {
        		listener.onViewChanged(this);
        	}
        }
    }

    @Override
    public void setOnViewChangedListener(final AssistOnViewChangedListener listener) {
        // ViewGroups skip onDraw by default, so drawing is switched on here or onDraw would never
        // report changes.
        setWillNotDraw(false);
        this.listener = listener;
    }

    @Override
    public void update() {
        if (listener != null) {
            listener.onViewChanged(this);
        }
    }
}
