/*
 * AssistCobrowseListenerDefaultImpl implements both of these events by only logging them.
 */
package com.mivotor.assist.sdk.config.impl;

/**
 * Told when co-browsing starts and stops.
 */
public interface AssistCobrowseListener {
    void onCobrowseActive();

    void onCobrowseInactive();
}
