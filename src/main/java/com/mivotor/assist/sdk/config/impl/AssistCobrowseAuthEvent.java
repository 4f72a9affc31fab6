/*
 * The answer object passed to AssistCobrowseAuthListener.onCobrowseRequested.
 */
package com.mivotor.assist.sdk.config.impl;

/**
 * The agent's request to co-browse, answered by accepting or rejecting it.
 */
public interface AssistCobrowseAuthEvent {
    void acceptCobrowse();

    void rejectCobrowse();
}
