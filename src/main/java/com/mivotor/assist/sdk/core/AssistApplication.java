/*
 * Lets code that holds the Application object obtain its AssistCore.
 */
package com.mivotor.assist.sdk.core;

/**
 * Implemented by the app's Application: hands out its one AssistCore.
 */
public interface AssistApplication {
    AssistCore getAssistCore();
}
