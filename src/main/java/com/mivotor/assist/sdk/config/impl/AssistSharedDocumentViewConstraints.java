/*
 * Immutable holder for four ints fixed at construction; the getters return them unchanged, and the
 * code that reads them decides what they mean, including 0 as no constraint.
 */
package com.mivotor.assist.sdk.config.impl;

/**
 * Size and positioning constraints for shared documents: x, y, width and height, where 0 means no
 * constraint.
 */
public class AssistSharedDocumentViewConstraints {

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    /**
     * No checks are made, so negative values are stored as given.
     */
    public AssistSharedDocumentViewConstraints(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
