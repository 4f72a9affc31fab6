/*
 * Holds metadata as a map of string keys to string values, built either from a parsed JSON object
 * or from a list of entries. Equality and hashing depend only on the key/value pairs, so two
 * instances built from the same pairs work as one map key. toString renders the pairs inside
 * brackets.
 */
package com.mivotor.assist.aed.impl;

import com.mivotor.assist.aed.AEDMetadata;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

public class AEDMetadataImpl implements AEDMetadata {

    /**
     * Values are stored as strings whatever their JSON type, and a later duplicate key replaces
     * the earlier value.
     */
    final Map<String, String> metaValues = new HashMap<String, String>();

    public AEDMetadataImpl(JSONObject json) {
        Iterator<String> iter = json.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            // Each value's toString is stored, so a JSON number 5 becomes "5", and every value
            // must be non-null for this call.
            metaValues.put(key, json.get(key).toString());
        }
    }

    public AEDMetadataImpl(AEDMetadataEntry... entries) {
        for (AEDMetadataEntry entry : entries) {
            metaValues.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public String getValue(String key) {
        return metaValues.get(key);
    }

    @Override
    public Set<String> getKeys() {
        // This is the map's live key set, not a copy.
        return metaValues.keySet();
    }

    @Override
    public int hashCode() {
        int hash = 0;
        for (String key : getKeys()) {
            // Summing each key's and value's hash makes the result independent of HashMap
            // iteration order.
            hash += key.hashCode();
            hash += getValue(key).hashCode();
        }
        return hash;
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;

        if (object instanceof AEDMetadata) {
            AEDMetadata aMetadata = (AEDMetadata) object;
            Set<String> aKeyset = aMetadata.getKeys();
            // Sizes are compared first, and then each key of the other object must map to an equal
            // value here.
            if (aKeyset.size() == getKeys().size()) {
                result = true;
                for (String key : aKeyset) {
                    if (!aMetadata.getValue(key).equals(getValue(key))) {
                        result = false;
                        break;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString()).append("[");
        for (Map.Entry<String, String> entry : metaValues.entrySet()) {
            sb.append(entry.getKey()).append(":").append(entry.getValue()).append(",");
        }
        if (!metaValues.isEmpty()) {
            sb.deleteCharAt(sb.length() - 1); // Get rid of trailing comma
        }
        return sb.append("]").toString();
    }
}
