/*
 * Holds the controls that span calls: listeners for incoming calls, the list of current calls,
 * making a call, and the camera and microphone settings every call's local media shares. A surface
 * from createVideoSurface can serve either setPreviewView, for the camera, or Call.setVideoView,
 * for remote video. Capture resolution and frame rate are preferences set and read through
 * matching methods, apart from the camera choice.
 */
package com.mivotor.fcsdk.android.phone;

import android.content.Context;
import android.graphics.Point;

import java.util.List;

/**
 * Makes and receives calls over a started session, and controls the local camera and microphone
 * that all calls share.
 */
public interface Phone {

    /**
     * Creates a surface that calls can show video on.
     *
     * @param context          the Android context
     * @param screenDimensions the size of the screen
     * @param listener         told when the surface starts rendering and when the frame size
     *                         changes
     */
    VideoSurface createVideoSurface(Context context, Point screenDimensions, VideoSurfaceListener listener);

    void addListener(PhoneListener listener);

    void removeListener(PhoneListener listener);

    /**
     * Covers calls both made and received.
     */
    List<Call> getCurrentCalls();

    /**
     * Sets the surface the local camera's video is shown on.
     */
    void setPreviewView(VideoSurface view);

    /**
     * Sets the rotation, in degrees, of the video sent from the camera.
     */
    void setVideoOrientation(int orientation);

    /**
     * Chooses the camera to capture from, by its index.
     */
    void setCamera(int cameraIdx);

    /**
     * Calls a remote party.
     *
     * @param dialledAddress the address (agent name) to call
     * @param audio          whether to send local audio
     * @param video          whether to send local video
     * @param listener       told of the call's events
     * @return the new call
     * @throws CallCreationException when a call with other audio/video settings is active
     */
    Call createCall(String dialledAddress, boolean audio, boolean video, CallListener listener)
            throws CallCreationException;

    /**
     * @return the capture settings the current camera supports
     */
    List<PhoneVideoCaptureSetting> getRecommendedCaptureSettings();

    /**
     * A resolution named by one of the recommended settings is one the current camera supports.
     */
    void setPreferredCaptureResolution(PhoneVideoCaptureResolution resolution);

    void setPreferredCaptureFrameRate(int frameRate);

    PhoneVideoCaptureResolution getPreferredCaptureResolution();

    int getCamera();

    int getPreferredCaptureFrameRate();

    /**
     * Applies to the local media all calls share, not to one call.
     */
    void enableLocalAudio(boolean enable);

    void enableLocalVideo(boolean enable);
}
