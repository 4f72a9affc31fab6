/*
 * Immutable implementation of Annotation that stores the path and the three optional stroke values
 * as given and returns them unchanged.
 */
package com.mivotor.assist.sdk.core;

import android.graphics.Path;

/**
 * An annotation as parsed from the agent's annotation XML.
 */
public class AnnotationImpl implements Annotation {

    private final Path path;
    private final Integer strokeColour;
    private final Float strokeWidth;
    private final Integer strokeOpacity;

    /**
     * Null stroke values are accepted; the Path is stored by reference, so changing it later
     * changes the drawn stroke.
     */
    public AnnotationImpl(Path path, Integer strokeColour, Float strokeWidth, Integer strokeOpacity) {
        this.path = path;
        this.strokeColour = strokeColour;
        this.strokeWidth = strokeWidth;
        this.strokeOpacity = strokeOpacity;
    }

    @Override
    public Path getPath() {
        return path;
    }

    @Override
    public Integer getStrokeColour() {
        return strokeColour;
    }

    @Override
    public Float getStrokeWidth() {
        return strokeWidth;
    }

    @Override
    public Integer getStrokeOpacity() {
        return strokeOpacity;
    }
}
