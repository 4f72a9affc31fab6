/*
 * Three values naming what ended a shared document's display.
 */
package com.mivotor.assist.sdk.core;

/**
 * Who closed a shared document: the end of the support session, the consumer or the agent.
 */
public enum AssistSharedDocumentClosedSource {
    END_SUPPORT,
    CONSUMER,
    AGENT
}
