/*
 * Lets the app decide co-browse permission through the event it is given.
 */
package com.mivotor.assist.sdk.config.impl;

/**
 * Asked, in place of the SDK's own dialog, whether the agent may co-browse.
 */
public interface AssistCobrowseAuthListener {
    void onCobrowseRequested(AssistCobrowseAuthEvent event);
}
