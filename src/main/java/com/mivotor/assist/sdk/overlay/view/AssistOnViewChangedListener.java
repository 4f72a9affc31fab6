/*
 * Receives the changed view itself, so one listener can tell which content to capture.
 */
package com.mivotor.assist.sdk.overlay.view;

import android.view.View;

/**
 * Told when an overlay's view has changed, so a new picture of it can be taken.
 */
public interface AssistOnViewChangedListener {

    void onViewChanged(View view);
}
