/*
 * Single-method contract through which a recognised agent message, its sender and its topic reach
 * the action that handles it.
 */
package com.mivotor.assist.sdk.agent.commands;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;

/**
 * Action an expression delegates to once it has recognised an agent message. The command receives
 * the whole message, its two type bytes included.
 */
public interface Command {
    void execute(byte[] command, AEDParticipant source, AEDTopic topic);
}
