package org.webrtc;

import java.util.LinkedList;
import java.util.List;

/**
 * Stand-in for the native WebRTC engine's media constraints, used by tests and runs on a JVM:
 * mandatory and optional key/value pairs.
 */
public class MediaConstraints {

    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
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

    public final List<KeyValuePair> mandatory = new LinkedList<KeyValuePair>();
    public final List<KeyValuePair> optional = new LinkedList<KeyValuePair>();

    /** The value of a key, mandatory before optional, or the default when neither holds it. */
    String get(String key, String defaultValue) {
        for (List<KeyValuePair> pairs : java.util.Arrays.asList(mandatory, optional)) {
            for (KeyValuePair pair : pairs) {
                if (pair.getKey().equals(key)) {
                    return pair.getValue();
                }
            }
        }
        return defaultValue;
    }
}
