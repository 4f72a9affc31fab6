/*
 * Chooses between calls with video and calls with audio only.
 */
package com.mivotor.assist.sdk.config.impl;

/**
 * How the Assist session uses audio and video.
 */
public enum AssistMediaMode {
    TWO_WAY_VOICE_AND_VIDEO,
    TWO_WAY_VOICE_ONLY
}
