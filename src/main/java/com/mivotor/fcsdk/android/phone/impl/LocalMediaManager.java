/*
 * Every method runs under this one instance's lock, so a flag, the orientation or the preview view
 * set from one thread cannot be lost while another thread builds the tracks. A call asks for
 * getOrCreateLocalAudioStream or getOrCreateLocalVideoStream, each call passing the factory. The
 * first request builds the stream, and later requests return that same object with a camera track
 * added at most once. disposeVideoCapturer clears every media field. It keeps the video flag, the
 * orientation and the preview view, so the next stream built picks them up again.
 */
package com.mivotor.fcsdk.android.phone.impl;

import android.util.Log;

import com.mivotor.fcsdk.android.phone.PhoneVideoCaptureResolution;
import com.mivotor.fcsdk.android.phone.VideoSurface;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.videoengine.VideoCaptureAndroid;

/**
 * Holds the local media all calls share: one local stream with a microphone track and, for video
 * calls, a camera track captured at the phone's closest supported resolution and frame rate. The
 * enable flags, the orientation and the preview view may be set before the stream exists; they are
 * applied when it is made.
 */
class LocalMediaManager {
    private static final String TAG = "LocalMediaManager";
    private static final String LOCAL_MEDIA_STREAM_LABEL = "local_media_stream";
    private static final String AUDIO_TRACK_ID = "local_audio_track";
    private static final String VIDEO_TRACK_ID = "local_video_track";
    /** The capturer's device name is this followed by the camera index. */
    private static final String CAMERA_DEVICE_NAME = "camera ";
    /**
     * Made lazily by getInstance and never cleared, so one manager serves the whole process.
     */
    private static LocalMediaManager sInstance;

    /**
     * Both flags start true. disposeVideoCapturer sets the audio flag back to true but leaves the
     * video flag as it was.
     */
    private boolean mAudioEnabled = true;
    private boolean mVideoEnabled = true;
    private int mOrientation;
    private VideoSurface mLocalVideoView;
    /**
     * The renderer attached to mVideoTrack for mLocalVideoView. It is null while either of them is
     * missing.
     */
    private VideoRenderer mLocalRenderer;
    private MediaStream mLocalStream;
    private AudioSource mAudioSource;
    private AudioTrack mAudioTrack;
    private VideoCapturer mVideoCapturer;
    private VideoSource mVideoSource;
    private VideoTrack mVideoTrack;

    static synchronized LocalMediaManager getInstance() {
        if (sInstance == null) {
            sInstance = new LocalMediaManager();
        }
        return sInstance;
    }

    /** Shows the camera's video on a view, in place of any view given before; null shows none. */
    synchronized void setLocalVideoView(VideoSurface view) {
        // Detach the old renderer first, or the previous view would keep receiving camera frames.
        if (mVideoTrack != null && mLocalRenderer != null) {
            mVideoTrack.removeRenderer(mLocalRenderer);
        }
        mLocalRenderer = null;
        mLocalVideoView = view;
        // This attaches the new view only if a camera track already exists. Otherwise
        // getOrCreateLocalVideoStream attaches it when the track is made.
        addLocalRenderer();
    }

    synchronized void setVideoOrientation(int orientation) {
        mOrientation = orientation;
        // This takes effect only once a video source exists. Before that the value waits in
        // mOrientation until the camera track is built.
        applyOrientation();
    }

    synchronized void enableLocalAudio(boolean enable) {
        mAudioEnabled = enable;
        if (mAudioTrack != null) {
            // The flag is kept even when there is no track yet, so a track made later starts muted
            // or unmuted to match.
            mAudioTrack.setEnabled(enable);
        }
    }

    synchronized void enableLocalVideo(boolean enable) {
        mVideoEnabled = enable;
        if (mVideoTrack != null) {
            mVideoTrack.setEnabled(enable);
        }
    }

    /**
     * The factory argument is used only on the first call, or the first call after dispose. While
     * the stream exists, later calls return it untouched.
     */
    synchronized MediaStream getOrCreateLocalAudioStream(PeerConnectionFactory factory) {
        if (mLocalStream == null) {
            mLocalStream = factory.createLocalMediaStream(LOCAL_MEDIA_STREAM_LABEL);
            mAudioSource = factory.createAudioSource(new MediaConstraints());
            mAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, mAudioSource);
            mAudioTrack.setEnabled(mAudioEnabled);
            mLocalStream.addTrack(mAudioTrack);
        }
        return mLocalStream;
    }

    /** The local stream, with a camera track added when it has none. */
    synchronized MediaStream getOrCreateLocalVideoStream(PeerConnectionFactory factory, int cameraIdx,
            PhoneImpl phone) {
        // The camera track is added to the same stream as the microphone, so a video stream always
        // carries audio too.
        MediaStream stream = getOrCreateLocalAudioStream(factory);
        // Only one camera track ever exists. A later call with a different cameraIdx returns the
        // existing stream unchanged, so switching cameras needs disposeVideoCapturer first.
        if (mVideoTrack == null) {
            mVideoCapturer = VideoCapturer.create(CAMERA_DEVICE_NAME + cameraIdx);
            if (mVideoCapturer == null) {
                Log.e(TAG, "No capturer for camera " + cameraIdx);
                // The caller gets an audio-only stream here. mVideoCapturer stays null, so the
                // next call tries the camera again.
                return stream;
            }
            MediaConstraints constraints = new MediaConstraints();
            PhoneVideoCaptureResolution resolution = phone.getClosestSupportedResolutionToPreferred();
            // A null resolution adds no size limit, and the capturer uses its own default size.
            if (resolution != null) {
                // The limits are mandatory maxima. For example, a 640x480 resolution adds maxWidth
                // "640" and maxHeight "480".
                constraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", String.valueOf(resolution.getWidth())));
                constraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", String.valueOf(resolution.getHeight())));
            }
            Integer frameRate = phone.getClosestSupportedFramerateToPreferred();
            // A missing frame rate, or one of zero or less, adds no rate limit.
            if (frameRate != null && frameRate > 0) {
                constraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", String.valueOf(frameRate)));
            }
            Log.d(TAG, "Capturing from camera " + cameraIdx + " at " + resolution + ", " + frameRate + " fps");
            mVideoSource = factory.createVideoSource(mVideoCapturer, constraints);
            mVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, mVideoSource);
            mVideoTrack.setEnabled(mVideoEnabled);
            stream.addTrack(mVideoTrack);
            // Both are applied now because mVideoSource and mVideoTrack have only just been set.
            // Earlier calls to setVideoOrientation or setLocalVideoView could not apply them.
            applyOrientation();
            addLocalRenderer();
        }
        return stream;
    }

    /**
     * Stops the camera and releases the local stream; the next call makes a new one, with its
     * microphone on.
     */
    synchronized void disposeVideoCapturer() {
        mAudioEnabled = true;
        // Each dispose is guarded by a null check, and every field is nulled below. Calling this
        // twice, or before any stream exists, therefore does nothing the second time.
        if (mVideoSource != null) {
            mVideoSource.dispose();
        }
        if (mVideoCapturer != null) {
            mVideoCapturer.dispose();
        }
        if (mLocalStream != null) {
            mLocalStream.dispose();
        }
        if (mAudioSource != null) {
            mAudioSource.dispose();
        }
        // Clearing these makes both getOrCreate methods rebuild everything. mLocalVideoView is
        // kept, so a new camera track is shown on the same view.
        mVideoSource = null;
        mVideoCapturer = null;
        mVideoTrack = null;
        mLocalRenderer = null;
        mAudioTrack = null;
        mAudioSource = null;
        mLocalStream = null;
    }

    /**
     * The view must be a VideoSurfaceImpl, or the cast throws ClassCastException.
     */
    private void addLocalRenderer() {
        if (mVideoTrack != null && mLocalVideoView != null) {
            mLocalRenderer = new VideoRenderer(
                    ((VideoSurfaceImpl) mLocalVideoView).createCallbacks(VideoSurface.Endpoint.LOCAL));
            mVideoTrack.addRenderer(mLocalRenderer);
        }
    }

    private void applyOrientation() {
        VideoCaptureAndroid capture = VideoCaptureAndroid.getInstance();
        // VideoCaptureAndroid.getInstance may return null when no capture is running. The
        // orientation then stays in mOrientation and is applied again from
        // getOrCreateLocalVideoStream.
        if (mVideoSource != null && capture != null) {
            capture.setOrientation(mOrientation);
        }
    }
}
