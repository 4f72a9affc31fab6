/*
 * Base for call video views: an OpenGL surface view built only through subclasses, with Endpoint
 * telling local frames from remote ones.
 */
package com.mivotor.fcsdk.android.phone;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * A view that shows call video, made by {@link Phone#createVideoSurface}. Pass the activity's
 * onResume and onPause on to it.
 */
public abstract class VideoSurface extends GLSurfaceView {

    /**
     * Where the video a surface shows comes from: the local camera or the remote party.
     */
    public enum Endpoint {
        /**
         * Passed with frame-size events, so one listener can tell local video from remote video.
         */
        LOCAL, REMOTE
    }

    protected VideoSurface(Context context) {
        super(context);
    }
}
