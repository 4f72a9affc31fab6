/*
 * Matches messages of type 3001 and forwards the unchanged bytes to execute; any other type is
 * declined with false so the interpreter moves on to its next expression.
 */
package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

public final class MouseDownExpression extends AbstractExpression {
	private static final String TAG = MouseDownExpression.class.getSimpleName();
	private static int MOUSE_DOWN_TYPE = 3001;

	public MouseDownExpression(Command command) {
		super(command);
	}

	@Override
	public boolean interpret(byte[] bytes, AEDParticipant source,
			AEDTopic topic) {
		Message message = parseMessage(bytes);
		boolean interpreted = false;

		int messageType = message.getType();
		if (messageType == MOUSE_DOWN_TYPE) {
			Log.i(TAG, "Recognised agent command [" + MOUSE_DOWN_TYPE + "] - delegating to command object...");
			// The full message is passed so the command can read the coordinates at their fixed
			// offsets after the type.
			execute(bytes, source, topic);

			interpreted = true;
		}

		return interpreted;
	}
}
