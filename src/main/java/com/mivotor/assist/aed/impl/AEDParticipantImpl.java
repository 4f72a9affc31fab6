/*
 * Pairs a participant id with its metadata, and only the id counts for equality and hashing.
 */
package com.mivotor.assist.aed.impl;

import com.mivotor.assist.aed.AEDMetadata;
import com.mivotor.assist.aed.AEDParticipant;

public class AEDParticipantImpl implements AEDParticipant {
    private int id;
    /**
     * May be null; it is stored as given and plays no part in equals.
     */
    private AEDMetadata metadata;

    public AEDParticipantImpl(int id, AEDMetadata metadata) {
        this.id = id;
        this.metadata = metadata;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public AEDMetadata getMetadata() {
        return metadata;
    }

    @Override
    public boolean equals(Object other) {
        // Two instances are equal when both are AEDParticipantImpl with the same id, whatever
        // their metadata; any other type is unequal.
        boolean result = true;
        if (this == other) {
            result = true;
        } else if (!(other instanceof AEDParticipantImpl)) {
            result = false;
        } else {
            AEDParticipantImpl that = (AEDParticipantImpl) other;
            if (this.getId() != that.getId()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // From the id alone, as equals compares ids only: for id 1 this gives (1 + 17) * 31 = 558.
        return (this.id + 17) * 31;
    }
}
