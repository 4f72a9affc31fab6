/*
 * Shared base for the interpreter's expressions: a subclass reads the type through parseMessage
 * and, once it claims a message, passes it on through execute.
 */
package com.mivotor.assist.sdk.agent.messages;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;

/**
 * Base of the expressions: parses the message type and hands a claimed message to the delegated
 * command. The command may be null for expressions that dispatch to commands of their own.
 */
public abstract class AbstractExpression implements Expression {
	private final Command command;

	protected AbstractExpression(Command command) {
		this.command = command;
	}

	/**
	 * Every expression is offered every message, and only the type is read, so the payload is
	 * not copied.
	 */
	protected Message parseMessage(byte[] bytes) {
		// The payload is left null, so getType is the only value a caller can use from the result.
		return new Message(MessageParser.parseMessageHeader(bytes), null);
	}

	protected void execute(byte[] bytes, AEDParticipant source, AEDTopic topic) {
		// A null command makes execute do nothing instead of throwing.
		if (command != null) {
			command.execute(bytes, source, topic);
		}
	}
}
