/*
 * Read-only description of one agent stroke; a renderer must fall back to defaults for null stroke
 * values, as AnnotationDrawableView does.
 */
package com.mivotor.assist.sdk.core;

import android.graphics.Path;

/**
 * One line drawn by the agent: its path and how it is stroked. Any stroke value may be null when
 * the agent did not give it.
 */
public interface Annotation {

    Path getPath();

    /**
     * The colour as an ARGB int.
     */
    Integer getStrokeColour();

    Float getStrokeWidth();

    /**
     * The opacity as an alpha of 0-255.
     */
    Integer getStrokeOpacity();
}
