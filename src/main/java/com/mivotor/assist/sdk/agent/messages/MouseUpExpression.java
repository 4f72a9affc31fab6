/*
 * Matches messages of type 3002 and forwards the unchanged bytes to execute; a different type is
 * declined with false and the interpreter carries on down its list.
 */
package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

public final class MouseUpExpression extends AbstractExpression {
	private static final String TAG = MouseUpExpression.class.getSimpleName();
	private static int MOUSE_UP_TYPE = 3002;

	public MouseUpExpression(Command command) {
		super(command);
	}

	@Override
	public boolean interpret(byte[] bytes, AEDParticipant source,
			AEDTopic topic) {
		Message message = parseMessage(bytes);
		boolean interpreted = false;

		int messageType = message.getType();
		if (messageType == MOUSE_UP_TYPE) {
			Log.i(TAG, "Recognised agent command [" + MOUSE_UP_TYPE + "] - delegating to command object...");
			// No payload is stripped here; the command receives the header too and reads its
			// fields by offset.
			execute(bytes, source, topic);

			interpreted = true;
		}

		return interpreted;
	}
}
