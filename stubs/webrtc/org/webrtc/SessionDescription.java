package org.webrtc;

/**
 * Stand-in for the native WebRTC engine's session description, used by tests and runs on a JVM:
 * an SDP text and its type.
 */
public class SessionDescription {

    public enum Type {
        OFFER, PRANSWER, ANSWER;

        /** Accepts the canonical form ("offer") and the constant's name ("OFFER"). */
        public static Type fromCanonicalForm(String canonical) {
            return Type.valueOf(canonical.toUpperCase());
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
