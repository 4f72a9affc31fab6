/*
 * Shows a full-window, non-touchable popup whose content is a transparent LinearLayout holding one
 * AnnotationDrawableView, which is built the first time getOverlayContent is called and reused
 * afterwards. The base class builds the PopupWindow from that content in init, so the annotation
 * view exists only after init. The annotation context and listener are shared with other threads
 * and are read and written only while holding the private lock. Clearing all drawings is posted to
 * the main looper, and the listener is told once the view is empty.
 */
package com.mivotor.assist.sdk.overlay.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mivotor.assist.sdk.core.AnnotationContextImpl;
import com.mivotor.assist.sdk.core.AnnotationDrawableView;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlayListener;

public class AssistAnnotationOverlayImpl extends AssistOverlayImpl implements AssistAnnotationOverlay {
    private static final String TAG = AssistAnnotationOverlayImpl.class.getSimpleName();

    private final Object lock = new Object();

    private ViewGroup contentView;
    private AnnotationDrawableView annotationView;
    private AnnotationContextImpl annotationContext;

    private AssistAnnotationOverlayListener listener;
    private Context context;

    private Handler uiHandler;

    public AssistAnnotationOverlayImpl(Context context, View parentView) {
        // Not touchable; width and height -1 are the value of MATCH_PARENT, so the popup spans the
        // window; no start point and gravity 0 (NO_GRAVITY) leave it at 0,0.
        super(context, parentView, false, -1, -1, null, 0);
        // Bound to the main looper so clearAllAnnotations can be called from any thread and still
        // touch the view on the UI thread.
        uiHandler = new Handler(Looper.getMainLooper());
        this.context = context;
        Log.i(TAG, "parent view="+parentView);
    }

    @Override
    public void init() {
        super.init();
        // Must follow super.init(), because the popup returned by getPopup is created there.
        getPopup().setOutsideTouchable(true);
    }

    @Override
    public AnnotationDrawableView getAnnotationView() {
        return this.annotationView;
    }

    @Override
    public Bitmap getStaticImage() {
        return null;
    }

    @Override
    public View getOverlayContent() {
        // Built once, so the init call and the later show call both get the view that lives in the
        // popup; annotationView is null until this runs.
        if (contentView == null) {
            contentView= new LinearLayout(context);

            contentView.setBackgroundColor(Color.TRANSPARENT);
            contentView.setFocusable(false);
            annotationView = new AnnotationDrawableView(context);
            contentView.addView(annotationView);
        }

        return contentView;
    }

    @Override
    public boolean isClearAnnotationOnScreenChangeEnabled() {
        synchronized (lock) {
            // With no context set, annotations are cleared on screen change by default.
            boolean clearAnnotationOnScreenChangeEnabled = true;

            if (annotationContext != null) {
                clearAnnotationOnScreenChangeEnabled = annotationContext.isClearAnnotationOnScreenChangeEnabled();
            }

            return clearAnnotationOnScreenChangeEnabled;
        }
    }

    @Override
    public void setAnnotationContext(AnnotationContextImpl ctx) {
        synchronized (lock) {
            this.annotationContext = ctx;
        }
    }

    @Override
    public AnnotationContextImpl getAnnotationContext() {
        synchronized (lock) {
            return this.annotationContext;
        }
    }

    @Override
    public void setAnnotationListener(AssistAnnotationOverlayListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    @Override
    public void clearAnnotationForTopic(int topicID) {
        // Runs on the caller's thread and uses annotationView directly, so it depends on
        // getOverlayContent having run, normally through init.
        this.annotationView.clearDrawingForTopic(topicID);
    }

    @Override
    public void clearAllAnnotations() {
        // Before the content exists nothing is posted and the listener is not called.
        if(this.annotationView != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    annotationView.clearAllDrawings();
                    // Called only after the drawings are gone, still on the main thread.
                    callbackAnnotationClearedToListener();
                }
            });
        }
    }

    private void callbackAnnotationClearedToListener() {
        // Holding the lock during the call stops setAnnotationListener from swapping the listener
        // halfway through.
        synchronized (lock) {
            if (listener != null) {
                listener.onAnnotationsCleared();
            }
        }
    }

}
