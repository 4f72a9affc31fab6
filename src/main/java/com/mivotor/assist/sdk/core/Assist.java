/*
 * Non-instantiable holder for public constants; its one tag key comes from the SDK's generated
 * resource ids.
 */
package com.mivotor.assist.sdk.core;

import com.mivotor.assist.sdk.R;

/**
 * The SDK's static constants for the app.
 */
public final class Assist {

    /**
     * Tag key for views the agent must not see: {@code view.setTag(Assist.PRIVATE_VIEW_TAG,
     * Boolean.TRUE)} makes the view arrive blank in the shared screen.
     */
    public static final int PRIVATE_VIEW_TAG = R.id.assist_private_view;

    /**
     * Private, so the class is never instantiated.
     */
    private Assist() {
    }
}
