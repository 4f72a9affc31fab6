package com.mivotor.assist.sdk.input;

/**
 * An input element in a web page, described by the page's own JSON descriptor.
 */
public interface WebInputElement extends InputElement {

    /**
     * Replaces the descriptor with one sent by the page.
     *
     * @param descriptor              the JSON descriptor
     * @param changeOriginatedLocally whether the change was made on this side
     */
    void updateDescriptor(String descriptor, boolean changeOriginatedLocally);
}
