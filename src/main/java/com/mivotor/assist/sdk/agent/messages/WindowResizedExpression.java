package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

/**
 * concrete terminal expression that handles messages that command the
 * consumer to resize window.
 */
public class WindowResizedExpression extends AbstractExpression {

	/**
	 * Logging handle.
	 */
	private static final String TAG = WindowResizedExpression.class
			.getSimpleName();

	/**
	 * Magic number determining a resize window command.
	 */
	public static int WINDOW_RESIZED_TYPE = 1001;

	/**
	 * Designated constructor.
	 *
	 * @param c
	 *            delegated command object
	 */
	public WindowResizedExpression(final Command c) {
		super(c);
	}

	/**
	 * Returns true only when the parsed type equals WINDOW_RESIZED_TYPE. The command then receives
	 * the original bytes rather than the parsed message. Every other type is left untouched and
	 * reported as unrecognised, so another expression can try it.
	 */
	@Override
	public boolean interpret(final byte[] b, final AEDParticipant sender,
			final AEDTopic relayedTopic) {
		final Message message = parseMessage(b);
		boolean isRecognisedAgentCommand = false;

		if (message.getType() == WINDOW_RESIZED_TYPE) {
			Log.i(
					TAG,
					"Recognised agent command [" + WINDOW_RESIZED_TYPE
							+ "] - delegating to command object...");
			this.execute(b, sender, relayedTopic);
			isRecognisedAgentCommand = true;
		}

		return isRecognisedAgentCommand;
	}

}
