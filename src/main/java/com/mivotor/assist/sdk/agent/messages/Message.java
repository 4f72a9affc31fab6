/*
 * Immutable holder that pairs a message type with its payload; only the type has a getter, and the
 * payload may be null.
 */
package com.mivotor.assist.sdk.agent.messages;

/**
 * An agent message split into its two-byte type and the payload after it.
 */
public final class Message {
	private final int type;
	private final byte[] payload;

	public Message(int type, byte[] payload) {
		this.type = type;
		this.payload = payload;
	}

	public int getType() {
		return type;
	}
}
