/*
 * Callbacks from the core's activity tracker; they are added through addInternalListener and
 * dropped by stopAssist.
 */
package com.mivotor.assist.sdk.core;

import android.app.Activity;

/**
 * Told by the core when the app goes to the background, comes back, or shows another activity.
 */
public interface AssistInternalListener {
    void onApplicationReturned();

    void onApplicationLeft();

    void onActivityChanged(Activity activity);
}
