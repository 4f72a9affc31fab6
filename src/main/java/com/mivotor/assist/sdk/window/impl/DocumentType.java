/*
 * Lists the kinds of document a push can carry, each with the content-type string it is checked
 * against.
 */
package com.mivotor.assist.sdk.window.impl;

/**
 * The kinds of document the agent can push. The content type is the one a push of that kind is
 * checked against (SharedItem.isValidType). A document window is closeable only when it is also
 * resizeable (SharedWindowBuilder), so every kind is resizeable and the agent can close each.
 */
public enum DocumentType {
    WEB_LINK("url"),
    PDF("application/pdf"),
    /**
     * A wildcard covers every image subtype with one constant.
     */
    IMAGE("image/*");

    private final String contentType;

    DocumentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Gives the same answer for every constant, so all kinds are closeable.
     */
    public boolean isResizeable() {
        return true;
    }
}
