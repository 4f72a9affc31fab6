/*
 * Builds the agent-video overlay in two stages. The VideoSurface is created in the constructor and
 * sized to the display, while the layout is inflated and wired only on the first getOverlayContent
 * call. Every setter first calls getOverlayContent, so the indicator views exist before they are
 * touched. One click listener serves both the video area and the three buttons: a tap on the video
 * goes to the snapshot listener, and button presses go to the UI listener. getStaticImage renders
 * the inflated layout for sharing.
 */
package com.mivotor.assist.sdk.call.overlay.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.mivotor.assist.sdk.call.AssistCallManager;
import com.mivotor.assist.sdk.call.overlay.AssistAgentVideoOverlay;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentViewConstraints;
import com.mivotor.assist.sdk.overlay.impl.AssistDraggableOverlay;
import com.mivotor.assist.sdk.overlay.impl.AssistOverlayTools;
import com.mivotor.assist.sdk.resources.ResourceHelper;
import com.mivotor.fcsdk.android.phone.VideoSurface;
import com.mivotor.fcsdk.android.phone.impl.VideoSurfaceImpl;

/**
 * Draggable overlay with the agent's video, a loading indicator, a sign that the consumer's own
 * video is not sent, and the buttons end call, mute and mute video. Tapping the video asks for a
 * snapshot. Its layout is looked up by name.
 */
public class AssistAgentVideoOverlayImpl extends AssistDraggableOverlay implements AssistAgentVideoOverlay {

    /**
     * Must match the layout resource name, because ResourceHelper looks the layout up by this
     * string.
     */
    private static final String LAYOUT = "assist_agent_video_overlay";

    private final Context context;
    private final VideoSurface videoSurface;
    /**
     * Null until the first getOverlayContent call, and find relies on it being set.
     */
    private ViewGroup content;
    /**
     * Looked up inside content, so this stays null until inflation.
     */
    private View loadingIndicator;
    private View localVideoMutedIndicator;
    /**
     * Either listener may be null; onClick checks both before calling them.
     */
    private AssistUIButtonListener uiButtonListener;
    private AssistUIButtonListener agentVideoListener;

    /**
     * The video surface is made here, before the call exists; the call manager hears its events.
     */
    public AssistAgentVideoOverlayImpl(Context context, AssistSharedDocumentViewConstraints constraints,
                                       View parentView, AssistCallManager callManager) {
        super(context, constraints, parentView, null);
        this.context = context;
        Point screenSize = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screenSize);
        // Created eagerly, so getVideoSurface can hand the surface to the call before the overlay
        // is ever shown.
        this.videoSurface = new VideoSurfaceImpl(context, screenSize, callManager);
    }

    public void setUIButtonListener(AssistUIButtonListener listener) {
        this.uiButtonListener = listener;
    }

    /**
     * Hears the snapshot asked for by tapping the video.
     */
    public void setAssistAgentVideoListener(AssistUIButtonListener listener) {
        this.agentVideoListener = listener;
    }

    @Override
    public View getOverlayContent() {
        // Inflates only once; later calls return the same views, so click listeners are never
        // attached twice.
        if (content == null) {
            content = (ViewGroup) LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId(context, LAYOUT), null);
            ViewGroup videoContainer = (ViewGroup) find("assist_video_container");
            // Index 0 puts the surface before any children already in the container, so those
            // children draw over the video.
            videoContainer.addView(videoSurface, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            loadingIndicator = find("assist_video_loading");
            localVideoMutedIndicator = find("assist_video_local_muted");

            View.OnClickListener buttons = new ButtonClickListener();
            // The container itself takes clicks, so a tap on the video reaches onClick as a
            // snapshot request.
            videoContainer.setOnClickListener(buttons);
            find("assist_video_end_call").setOnClickListener(buttons);
            find("assist_video_mute").setOnClickListener(buttons);
            find("assist_video_mute_video").setOnClickListener(buttons);
        }
        return content;
    }

    private View find(String name) {
        // Valid only after content is assigned; the id is resolved from its name on every call.
        return content.findViewById(ResourceHelper.getId(context, name));
    }

    @Override
    public void setVideoLoadingInProgress(boolean inProgress) {
        // Forces inflation, so loadingIndicator is not null when this runs before the overlay has
        // been shown.
        getOverlayContent();
        loadingIndicator.setVisibility(inProgress ? View.VISIBLE : View.GONE);
    }

    @Override
    public VideoSurface getVideoSurface() {
        return videoSurface;
    }

    @Override
    public void setLocalVideoMuted(boolean muted) {
        // Forces inflation for the same reason as setVideoLoadingInProgress.
        getOverlayContent();
        localVideoMutedIndicator.setVisibility(muted ? View.VISIBLE : View.GONE);
    }

    /**
     * The overlay as drawn; the video itself is drawn by GL and is not in it.
     */
    @Override
    public Bitmap getStaticImage() {
        // getOverlayContent makes the views exist even if nothing has shown the overlay yet.
        return AssistOverlayTools.getViewImage(getOverlayContent());
    }

    private final class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            // The video tap is checked first, so it reaches agentVideoListener even when no UI
            // listener is set.
            if (id == ResourceHelper.getId(context, "assist_video_container")) {
                if (agentVideoListener != null) {
                    agentVideoListener.onSnapshot();
                }
            } else if (uiButtonListener == null) {
                return;
            } else if (id == ResourceHelper.getId(context, "assist_video_end_call")) {
                uiButtonListener.onEndCallInitiated();
            } else if (id == ResourceHelper.getId(context, "assist_video_mute")) {
                uiButtonListener.onMuteCallToggleInitiated();
            } else if (id == ResourceHelper.getId(context, "assist_video_mute_video")) {
                // Flips the indicator from its current state, so visible becomes hidden and the
                // other way round, before the listener hears of the toggle.
                setLocalVideoMuted(localVideoMutedIndicator.getVisibility() != View.VISIBLE);
                uiButtonListener.onMuteVideoToggleInitiated();
            }
        }
    }
}
