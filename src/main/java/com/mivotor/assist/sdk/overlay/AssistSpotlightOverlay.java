package com.mivotor.assist.sdk.overlay;

/**
 * An overlay whose window is moved to a given screen position.
 */
public interface AssistSpotlightOverlay extends AssistOverlay {

    /**
     * Moves the Spotlight overlay windows to the desired location
     *
     * @param x Location in x plane
     * @param y Location in y Plane
     */
     void showSpotlight(int x, int y);
}
