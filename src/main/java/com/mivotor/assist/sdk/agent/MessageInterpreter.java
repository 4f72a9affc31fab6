/*
 * Routes each incoming agent message to the first registered expression that accepts it, logging a
 * warning with the two-byte type when none does and an error when the message is under two bytes.
 */
package com.mivotor.assist.sdk.agent;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.util.UnsignedShort;
import com.mivotor.assist.sdk.agent.messages.Expression;

import java.util.ArrayList;
import java.util.List;

/**
 * Model of the Interpreter design pattern. Similar in function to the Visitor pattern.
 */
public final class MessageInterpreter {
	private static final String TAG = MessageInterpreter.class.getSimpleName();

	/**
	 * Tried in insertion order, so an earlier expression that claims a type shadows any later one
	 * for that type.
	 */
	final List<Expression> agentMessageExpressions = new ArrayList<Expression>();

	public MessageInterpreter() {
	}

	public void addMessageExpression(Expression expression) {
		agentMessageExpressions.add(expression);
	}

	public void interpretAgentCommand(final byte[] message,
			AEDParticipant source, AEDTopic topic) {
		// Two bytes is the minimum because every expression reads the type from the first two
		// bytes.
		if (message.length >= 2) {
			boolean msgInterpreted = false;
			for (Expression expression : agentMessageExpressions) {
				msgInterpreted = expression.interpret(message, source, topic);
				if (msgInterpreted) {
					break;
				}
			}
			if (!msgInterpreted) {
				Log.w(TAG,
						"Interpreter failed to recognise agent command/I've been lazy and not implemented it yet! - Ignoring: "
								+ UnsignedShort.asInteger(message[0],
										message[1]));
			}
		} else {
			Log.e(TAG, "Message received is < 2 bytes size - not a valid Assist command - ignoring.");
		}
	}
}
