/*
 * Gets the AnnotationContext, through which the app can change how annotations behave, such as
 * clearing them when the screen changes.
 */
package com.mivotor.assist.sdk.config.impl;

import com.mivotor.assist.sdk.core.AnnotationContext;

/**
 * Told about the agent's annotations on shared windows.
 */
public interface AssistAnnotationListener {
    void annotationContextInitialised(AnnotationContext context);
}
