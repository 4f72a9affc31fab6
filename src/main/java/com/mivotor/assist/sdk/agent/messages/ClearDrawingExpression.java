/*
 * Recognises messages of type 2001 and passes the whole message, header included, to the wrapped
 * command through execute.
 */
package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

public final class ClearDrawingExpression extends AbstractExpression {
	public static final int CLEAR_DRAWING_TYPE = 2001;
	private static final String TAG = ClearDrawingExpression.class.getSimpleName();

	public ClearDrawingExpression(Command command) {
		super(command);
	}

	@Override
	public boolean interpret(byte[] bytes, AEDParticipant source,
			AEDTopic topic) {
		Message message = parseMessage(bytes);
		boolean interpreted = false;

		int messageType = message.getType();

		if (messageType == CLEAR_DRAWING_TYPE) {
			Log.i(TAG, "Recognised agent command [" + CLEAR_DRAWING_TYPE + "] - delegating to command object...");
			execute(bytes, source, topic);

			interpreted = true;
		}

		// False lets the interpreter offer the message to its next expression; true stops the
		// search.
		return interpreted;
	}
}
