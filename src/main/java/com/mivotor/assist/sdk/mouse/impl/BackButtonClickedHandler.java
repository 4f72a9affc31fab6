package com.mivotor.assist.sdk.mouse.impl;

import android.app.Activity;

import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;

/**
 * This class implements OnMouseEventListener to trigger a back press on the current
 * activity when a mouse down event is received.
 */
public class BackButtonClickedHandler
    implements OnMouseEventListener {

    /** The Assist core class */
    private AssistCore core;

    /**
     * Constructor
     * @param core An instance of AssistCore
     */
    public BackButtonClickedHandler(AssistCore core) {
        // Cache the core
        this.core = core;
    }

    @Override
    public boolean onMouseEvent(MouseEvent event) {
        boolean ret = false;

        // Only handle mouse downs for the application and when the core is active...
        if ((event.getType() == MouseEventType.MOUSE_DOWN) && core.isApplicationActive()) {
            final Activity currentActivity = core.getCurrentActivity();

            // trigger the back button on the Main UI Thread handler...
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentActivity.onBackPressed();
                }
            });
            ret = true;
        }

        return ret;
    }

}
