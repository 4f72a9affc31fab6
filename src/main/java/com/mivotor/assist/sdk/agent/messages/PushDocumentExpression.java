/*
 * Handles messages of type 4001 by forwarding the full bytes to execute and reporting them as
 * handled; other types return false. Unlike the sibling expressions the class is not final, so it
 * can be subclassed.
 */
package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

public class PushDocumentExpression extends AbstractExpression {
	private static final String TAG = PushDocumentExpression.class.getSimpleName();
	private static int PUSH_DOCUMENT_TYPE = 4001;

	public PushDocumentExpression(Command command) {
		super(command);
	}

	@Override
	public boolean interpret(byte[] bytes, AEDParticipant source,
			AEDTopic topic) {
		Message message = parseMessage(bytes);
		boolean interpreted = false;

		int messageType = message.getType();
		if (messageType == PUSH_DOCUMENT_TYPE) {
			Log.i(TAG, "Recognised agent command [" + PUSH_DOCUMENT_TYPE + "] - delegating to command object...");
			execute(bytes, source, topic);

			interpreted = true;
		}

		return interpreted;
	}
}
