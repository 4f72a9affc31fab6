package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

/**
 * 
 * Concrete terminal expression class that deals specifically with spotlight
 * commands sent from the agent to the consumer.
 */
public final class SpotlightExpression extends AbstractExpression {

	/**
	 * Logging handle.
	 */
	private static final String TAG = SpotlightExpression.class.getSimpleName();

    /**
     * Message type of a spotlight command.
     */
	private final static int SPOTLIGHT_TYPE = 9001;

	/**
	 * Designated constructor.
	 * 
	 * @param c
	 *            delegated command object
	 */
	public SpotlightExpression(final Command c) {
		super(c);
	}

	/**
	 * Parses the payload and, only when its type is SPOTLIGHT_TYPE, hands the original byte array
	 * (not the parsed message) to the delegated command. Any other type returns false, so the
	 * caller can offer the bytes to another expression.
	 */
	@Override
	public boolean interpret(final byte[] b, final AEDParticipant sender,
			final AEDTopic relayedTopic) {
		final Message message = parseMessage(b);
		boolean isRecognisedAgentCommand = false;

		switch (message.getType()) {
		case SPOTLIGHT_TYPE:
			Log.i(
					TAG,
					"Recognised agent command [" + SPOTLIGHT_TYPE
							+ "] - delegating to command object...");
			this.execute(b, sender, relayedTopic);
			isRecognisedAgentCommand = true;
			break;
		default:
			break;
		}

		return isRecognisedAgentCommand;
	}
}
