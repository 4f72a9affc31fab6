/*
 * Custom view that stores the agent's strokes grouped by topic id and paints all of them in
 * onDraw. Adding and clearing change the map under its own lock and then call postInvalidate, so
 * the redraw is scheduled on the UI thread whichever thread made the change. containsAnnotation
 * walks the same map under the same lock to test whether any stroke overlaps a screen area. A null
 * colour falls back to red and a null width to 4 pixels; a null opacity keeps the colour's own
 * alpha.
 */
package com.mivotor.assist.sdk.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.mivotor.assist.sdk.config.impl.AssistAnnotationListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws the agent's annotations, kept per annotation topic so that one topic's drawings can be
 * cleared alone. Drawings are added and cleared on the main thread; containsAnnotation is called
 * from the screen-sharing threads, so the drawings are guarded by their map.
 */
public class AnnotationDrawableView extends View {
    private static final String TAG = AnnotationDrawableView.class.getSimpleName();

    /**
     * Used when the agent gives no colour or width.
     */
    private static final int DEFAULT_STROKE_COLOUR = Color.RED;
    private static final float DEFAULT_STROKE_WIDTH = 4f;

    /**
     * LinkedHashMap keeps topics in the order of their first stroke, so an earlier topic's strokes
     * paint beneath later ones; the map is also the lock for every access to it.
     */
    private final Map<Integer, List<Annotation>> annotationsByTopic = new LinkedHashMap<Integer, List<Annotation>>();
    /**
     * One Paint is reused for every stroke; onDraw resets the colour, alpha and width for each
     * stroke.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AnnotationDrawableView(Context context) {
        super(context);
        // Set once, because onDraw changes only the colour, alpha and width.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * The app's annotation listener only hears annotationContextInitialised, which the shared
     * window calls itself, so the view has no use for it.
     */
    public void setAssistAnnotationListener(AssistAnnotationListener listener) {
    }

    /**
     * Adds an annotation to those of the topic and draws it.
     *
     * @param annotation the annotation
     * @param source     the name of the agent who drew it, may be null
     * @param topicId    the annotation topic it came on
     */
    public void drawNewAnnotation(Annotation annotation, String source, int topicId) {
        Log.i(TAG, "Annotation from " + source + " on topic " + topicId);
        synchronized (annotationsByTopic) {
            // A topic's list is created on its first stroke, and clearing removes the whole entry.
            List<Annotation> annotations = annotationsByTopic.get(topicId);
            if (annotations == null) {
                annotations = new ArrayList<Annotation>();
                annotationsByTopic.put(topicId, annotations);
            }
            annotations.add(annotation);
        }
        // postInvalidate rather than invalidate, so a caller that is not on the UI thread can
        // still trigger the redraw.
        postInvalidate();
    }

    public void clearDrawingForTopic(int topicId) {
        synchronized (annotationsByTopic) {
            // Removing an id that is not present changes nothing, so clearing a topic with no
            // drawings only causes a redraw.
            annotationsByTopic.remove(topicId);
        }
        postInvalidate();
    }

    public void clearAllDrawings() {
        synchronized (annotationsByTopic) {
            annotationsByTopic.clear();
        }
        postInvalidate();
    }

    /**
     * Whether any drawn line, with its stroke width, touches the area (in screen pixels).
     */
    public boolean containsAnnotation(RectF area) {
        // One RectF is reused for each stroke's bounds inside the loop.
        RectF bounds = new RectF();
        synchronized (annotationsByTopic) {
            for (List<Annotation> annotations : annotationsByTopic.values()) {
                for (Annotation annotation : annotations) {
                    // Bounds of the path alone, before the stroke's thickness is added.
                    annotation.getPath().computeBounds(bounds, true);
                    float halfWidth = getStrokeWidth(annotation) / 2;
                    // A negative inset grows the box by half the width on each side: a path
                    // spanning 10 to 50 with width 4 is tested as 8 to 52.
                    bounds.inset(-halfWidth, -halfWidth);
                    // RectF.intersects needs a real overlap, so boxes that only share an edge do
                    // not count.
                    if (RectF.intersects(bounds, area)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Held while drawing, so no other thread changes the lists in the middle of the iteration.
        synchronized (annotationsByTopic) {
            for (List<Annotation> annotations : annotationsByTopic.values()) {
                for (Annotation annotation : annotations) {
                    // The colour is set first: setAlpha then replaces only its alpha.
                    paint.setColor(annotation.getStrokeColour() != null ? annotation.getStrokeColour() : DEFAULT_STROKE_COLOUR);
                    if (annotation.getStrokeOpacity() != null) {
                        // Replaces the colour's alpha: red with an opacity of 128 paints
                        // half-transparent red.
                        paint.setAlpha(annotation.getStrokeOpacity());
                    }
                    paint.setStrokeWidth(getStrokeWidth(annotation));
                    canvas.drawPath(annotation.getPath(), paint);
                }
            }
        }
    }

    private float getStrokeWidth(Annotation annotation) {
        // Shared by drawing and hit-testing, so both use the same width, including the default.
        return annotation.getStrokeWidth() != null ? annotation.getStrokeWidth() : DEFAULT_STROKE_WIDTH;
    }
}
