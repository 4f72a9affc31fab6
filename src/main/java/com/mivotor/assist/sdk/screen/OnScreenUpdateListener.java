/*
 * A bare signal with no arguments; what changed is not passed on.
 */
package com.mivotor.assist.sdk.screen;

/**
 * Told when a part of the screen under an annotation has changed significantly.
 */
public interface OnScreenUpdateListener {
    void onScreenUpdate();
}
