/*
 * Adds three video-call controls to the general overlay contract: the loading state, the agent's
 * video surface and the local-mute indicator.
 */
package com.mivotor.assist.sdk.call.overlay;

import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.fcsdk.android.phone.VideoSurface;

/**
 * The overlay that shows the agent's video and the call's buttons during a support call.
 */
public interface AssistAgentVideoOverlay extends AssistOverlay {
    /**
     * True shows the loading indicator and false hides it.
     */
    void setVideoLoadingInProgress(boolean inProgress);

    /**
     * The surface the agent's video is shown on; it exists as soon as the overlay does.
     */
    VideoSurface getVideoSurface();

    /**
     * Shows whether the consumer's own video is not sent to the agent.
     */
    void setLocalVideoMuted(boolean muted);
}
