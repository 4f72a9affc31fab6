/*
 * One link in the chain of checks that every agent message passes through, tried in order until
 * one claims it.
 */
package com.mivotor.assist.sdk.agent.messages;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;

/**
 * One kind of agent message in the interpreter. interpret returns true when the expression has
 * claimed the message, and the interpreter then asks no later expression.
 */
public interface Expression {
	boolean interpret(byte[] message, AEDParticipant source, AEDTopic topic);
}
