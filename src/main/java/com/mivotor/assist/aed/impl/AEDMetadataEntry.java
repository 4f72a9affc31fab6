/*
 * Immutable key and value pair from which metadata is built, as with the input subtopic's type
 * entry.
 */
package com.mivotor.assist.aed.impl;

/**
 * One key and its string value, from which AEDMetadataImpl is built.
 */
public class AEDMetadataEntry {

    private final String key;
    private final String value;

    public AEDMetadataEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
