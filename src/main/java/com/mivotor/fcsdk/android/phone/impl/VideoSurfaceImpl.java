/*
 * Frames reach renderFrame on the thread that delivers WebRTC video. There the planes are copied
 * into mPlanes under the lock on mPlanes, and requestRender is called. The GL thread then runs
 * onDrawFrame, which uploads changed planes into three luminance textures under the same lock and
 * draws a quad scaled to the frame's aspect ratio. onSurfaceCreated builds the program and
 * textures each time a GL context is made. The view renders only on demand, so nothing is drawn
 * between frames or surface events. Listener callbacks run on the frame thread after the lock is
 * released.
 */
package com.mivotor.fcsdk.android.phone.impl;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.mivotor.fcsdk.android.phone.VideoSurface;
import com.mivotor.fcsdk.android.phone.VideoSurfaceListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.webrtc.VideoRenderer;

/**
 * A GL surface that shows I420 video frames. The latest frame handed to its renderer callbacks is
 * kept and drawn, scaled to fit the view, by a shader that turns its Y, U and V planes into RGB.
 * The listener hears when the first frame arrives and whenever the frame size changes.
 */
public class VideoSurfaceImpl extends VideoSurface implements GLSurfaceView.Renderer {
    private static final String TAG = "VideoSurfaceImpl";

    private static final String VERTEX_SHADER =
            "attribute vec2 position;\n"
            + "attribute vec2 texCoord;\n"
            + "uniform vec2 scale;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = vec4(position * scale, 0.0, 1.0);\n"
            + "  vTexCoord = texCoord;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D yTexture;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform sampler2D vTexture;\n"
            + "void main() {\n"
            + "  float y = texture2D(yTexture, vTexCoord).r;\n"
            + "  float u = texture2D(uTexture, vTexCoord).r - 0.5;\n"
            + "  float v = texture2D(vTexture, vTexCoord).r - 0.5;\n"
            + "  gl_FragColor = vec4(y + 1.403 * v, y - 0.344 * u - 0.714 * v, y + 1.77 * u, 1.0);\n"
            + "}\n";
    /**
     * Sampler i reads texture unit i, which holds plane i in the order Y, U, V.
     */
    private static final String[] SAMPLERS = {"yTexture", "uTexture", "vTexture"};
    /** x, y, s, t of a strip over the whole view; the frame's first row is at the top. */
    private static final float[] QUAD = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};

    private final VideoSurfaceListener mListener;
    /**
     * mPlanes is also the lock for the frame fields mFrameWidth, mFrameHeight, mFrameChanged and
     * mRenderingStarted, which the frame thread and the GL thread share.
     */
    private final ByteBuffer[] mPlanes = new ByteBuffer[3];
    private int mFrameWidth;
    private int mFrameHeight;
    /**
     * True while the kept planes hold data not yet uploaded to the textures.
     */
    private boolean mFrameChanged;
    /**
     * Set by the first frame and never cleared, so the listener hears onSurfaceRenderingStarted
     * only once per surface.
     */
    private boolean mRenderingStarted;

    private final FloatBuffer mQuad;
    /**
     * The texture handles, the scale location and the view size are touched only from the GL
     * callbacks.
     */
    private final int[] mTextures = new int[3];
    private int mScaleLocation;
    private int mViewWidth;
    private int mViewHeight;

    public VideoSurfaceImpl(Context context, Point screenDimensions, VideoSurfaceListener listener) {
        super(context);
        mListener = listener;
        // glVertexAttribPointer needs a direct buffer in native byte order; 16 floats take 64
        // bytes.
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuad.put(QUAD).position(0);
        // GLES 2 is needed for the shaders. GLSurfaceView requires the client version to be set
        // before setRenderer.
        setEGLContextClientVersion(2);
        setRenderer(this);
        // GLSurfaceView requires setRenderMode after setRenderer. In this mode, frames are drawn
        // only when renderFrame calls requestRender or the surface changes.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Every callback object writes into this surface's single kept frame. The endpoint only tags
     * the listener's size-change calls.
     */
    VideoRendererCallbacks createCallbacks(Endpoint endpoint) {
        return new VideoRendererCallbacks(endpoint);
    }

    /**
     * Takes the frames of one endpoint's video track to this surface.
     */
    class VideoRendererCallbacks implements VideoRenderer.Callbacks {
        private final Endpoint mEndpoint;

        VideoRendererCallbacks(Endpoint endpoint) {
            mEndpoint = endpoint;
        }

        @Override
        public void renderFrame(VideoRenderer.I420Frame frame) {
            boolean sizeChanged;
            boolean first;
            synchronized (mPlanes) {
                // This is compared before the fields are overwritten. The first frame, say 640x480
                // against the initial 0x0, always counts as a size change, so the listener hears
                // the size before onSurfaceRenderingStarted.
                sizeChanged = frame.width != mFrameWidth || frame.height != mFrameHeight;
                mFrameWidth = frame.width;
                mFrameHeight = frame.height;
                for (int plane = 0; plane < 3; plane++) {
                    copyPlane(frame, plane);
                }
                mFrameChanged = true;
                first = !mRenderingStarted;
                mRenderingStarted = true;
            }
            // Called outside the lock. It only schedules onDrawFrame on the GL thread.
            requestRender();
            if (mListener != null) {
                // Listener calls run on the frame-delivering thread, not the GL or UI thread.
                if (sizeChanged) {
                    mListener.onFrameSizeChanged(frame.width, frame.height, mEndpoint, VideoSurfaceImpl.this);
                }
                if (first) {
                    mListener.onSurfaceRenderingStarted(VideoSurfaceImpl.this);
                }
            }
        }
    }

    /** Copies a plane's rows, without their stride padding, into the kept frame. */
    private void copyPlane(VideoRenderer.I420Frame frame, int plane) {
        // For example, a 641x481 frame gives a 641x481 Y plane and 321x241 U and V planes.
        int width = planeSize(frame.width, plane);
        int height = planeSize(frame.height, plane);
        // A buffer is reallocated only when the plane size changes, so frames of the same size
        // reuse it.
        if (mPlanes[plane] == null || mPlanes[plane].capacity() != width * height) {
            mPlanes[plane] = ByteBuffer.allocateDirect(width * height);
        }
        // The duplicate has its own position and limit, so moving them does not disturb the
        // frame's buffer.
        ByteBuffer source = frame.yuvPlanes[plane].duplicate();
        ByteBuffer target = mPlanes[plane];
        target.clear();
        for (int row = 0; row < height; row++) {
            // The limit is set first, so the new position never passes it. For example, with
            // stride 704, width 640 and row 2, bytes 1408 to 2047 are copied.
            source.limit(row * frame.yuvStrides[plane] + width).position(row * frame.yuvStrides[plane]);
            target.put(source);
            source.limit(source.capacity());
        }
        // flip leaves position 0 and limit width*height, which is the range glTexImage2D reads in
        // onDrawFrame.
        target.flip();
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // This runs for every new GL context, including after the surface is recreated, because a
        // new context has no program or textures. A shader that fails to compile is only logged.
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);
        mScaleLocation = GLES20.glGetUniformLocation(program, "scale");
        GLES20.glGenTextures(3, mTextures, 0);
        for (int plane = 0; plane < 3; plane++) {
            // Texture unit i, texture handle i and sampler i are all bound to plane i.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + plane);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[plane]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // GLES 2 needs clamp-to-edge wrapping and a non-mipmap minification filter for
            // non-power-of-two textures, such as a 321-wide chroma plane.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, SAMPLERS[plane]), plane);
        }
        // copyPlane packs rows with no padding. With the default 4-byte alignment, an odd width
        // such as 321 would be read with the wrong row start.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // Each vertex is 4 floats of 4 bytes.
        int stride = 4 * 4;
        int position = GLES20.glGetAttribLocation(program, "position");
        // The buffer's position sets where each attribute starts: position reads floats 0 and 1 of
        // each vertex, and texCoord reads floats 2 and 3.
        mQuad.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, stride, mQuad);
        GLES20.glEnableVertexAttribArray(position);
        int texCoord = GLES20.glGetAttribLocation(program, "texCoord");
        mQuad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, stride, mQuad);
        GLES20.glEnableVertexAttribArray(texCoord);
        synchronized (mPlanes) {
            // A new GL context has no textures yet: upload the kept frame again.
            mFrameChanged = mFrameWidth > 0;
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        // Kept only for the aspect-ratio scale in onDrawFrame.
        mViewWidth = width;
        mViewHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        int frameWidth;
        int frameHeight;
        // Uploading under the lock keeps renderFrame from rewriting the planes halfway through the
        // upload.
        synchronized (mPlanes) {
            frameWidth = mFrameWidth;
            frameHeight = mFrameHeight;
            if (mFrameChanged) {
                for (int plane = 0; plane < 3; plane++) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + plane);
                    // Each upload reallocates the texture at the current frame size, so size
                    // changes need no other handling.
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE,
                            planeSize(frameWidth, plane), planeSize(frameHeight, plane), 0,
                            GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, mPlanes[plane]);
                }
                mFrameChanged = false;
            }
        }
        // Until a frame has arrived and the view has a size, only the black clear is shown.
        if (frameWidth == 0 || mViewWidth == 0 || mViewHeight == 0) {
            return;
        }
        // Fit the frame in the view, keeping its shape: the other side gets black bars.
        float frameAspect = (float) frameWidth / frameHeight;
        // For example, a 640x480 frame (1.33) in a 1080x1920 view (0.5625) gives an x scale of 1
        // and a y scale of about 0.42. The frame fills the width, with bars above and below.
        float viewAspect = (float) mViewWidth / mViewHeight;
        GLES20.glUniform2f(mScaleLocation,
                Math.min(1f, frameAspect / viewAspect), Math.min(1f, viewAspect / frameAspect));
        // The four quad vertices are drawn as two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** The width or height of a plane: the chroma planes (1, 2) are half the size, rounded up. */
    private static int planeSize(int size, int plane) {
        // For example, 641 gives 321 and 640 gives 320.
        return plane == 0 ? size : (size + 1) / 2;
    }

    /**
     * The handle is returned whether or not compilation succeeded.
     */
    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "Shader did not compile: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
