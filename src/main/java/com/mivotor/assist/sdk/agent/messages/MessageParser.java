/*
 * Static helpers that split an agent message into its two-byte type and the payload that follows
 * it.
 */
package com.mivotor.assist.sdk.agent.messages;

import com.mivotor.assist.aed.util.UnsignedShort;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public final class MessageParser {
	private MessageParser() {
		// Utility class - non-instantiable
	}

	public static Message parseMessage(byte[] message) {
		int header = parseMessageHeader(message);
		byte[] payload = parseMessagePayload(message);

		return new Message(header, payload);
	}

	public static int parseMessageHeader(byte[] message) {
		return UnsignedShort.asInteger(message[0], message[1]);
	}

	public static byte[] parseMessagePayload(byte[] message) {
		// Needs at least two bytes; a message of exactly two bytes yields an empty payload.
		return Arrays.copyOfRange(message, 2, message.length);
	}

	public static String parseMessagePayloadAsString(byte[] message) {
		return new String(parseMessagePayload(message));
	}

	public static short bytesToShort(byte byte1, byte byte2) {
		ByteBuffer bb = ByteBuffer.allocate(2);
		// The first byte is the low one: 0x34, 0x12 give 0x1234 = 4660; the result is signed, so
		// 0xFF, 0xFF give -1.
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.put(byte1);
		bb.put(byte2);
		return bb.getShort(0);
	}
}
