/*
 * Claims messages whose two-byte type is 2002 and passes the complete bytes, type included, to
 * execute, so the command does its own payload parsing.
 */
package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

public final class DrawExpression extends AbstractExpression {
	private static final String TAG = DrawExpression.class.getSimpleName();
	private static int DRAW_TYPE = 2002;

	public DrawExpression(Command command) {
		super(command);
	}

	@Override
	public boolean interpret(byte[] bytes, AEDParticipant source,
			AEDTopic topic) {
		Message message = parseMessage(bytes);
		boolean interpreted = false;

		int messageType = message.getType();
		if (messageType == DRAW_TYPE) {
			Log.i(TAG, "Recognised agent command [" + DRAW_TYPE + "] - delegating to command object...");
			execute(bytes, source, topic);

			interpreted = true;
		}

		// Returning false leaves the message for later expressions in the interpreter's list.
		return interpreted;
	}
}
