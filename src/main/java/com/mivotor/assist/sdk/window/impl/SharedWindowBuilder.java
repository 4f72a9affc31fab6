/*
 * Chooses which shared-window class to build from flags set by chained setters. Each flag counts
 * only if every flag before it is set: displayable needs moveable, resizeable needs displayable,
 * and closeable needs resizeable. Example: moveable plus resizeable without displayable yields a
 * plain moveable window. Screen-share windows ignore every flag and are always interactive.
 */
package com.mivotor.assist.sdk.window.impl;

import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.aed.impl.AssistAEDScreenManager;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.window.ScreenShareWindow;
import com.mivotor.assist.sdk.window.SharedWindow;

public class SharedWindowBuilder {
    private boolean isMoveable = false;
    private boolean isDisplayable = false;
    private boolean isResizeable = false;
    private boolean isCloseable = false;
    /**
     * Interactive defaults to true and every other flag to false, so a new builder yields a plain
     * interactive window.
     */
    private boolean isInteractive = true;

    public SharedWindowBuilder setMoveable(boolean isMoveable) {
        this.isMoveable = isMoveable;
        return this;
    }

    public SharedWindowBuilder setDisplayable(boolean isDisplayable) {
        this.isDisplayable = isDisplayable;
        return this;
    }

    public SharedWindowBuilder setResizeable(boolean isResizeable) {
        this.isResizeable = isResizeable;
        return this;
    }

    public SharedWindowBuilder setCloseable(boolean isCloseable) {
        this.isCloseable = isCloseable;
        return this;
    }

    public SharedWindowBuilder setInteractive(boolean isInteractive) {
        this.isInteractive = isInteractive;
        return this;
    }

    public SharedWindow create(AEDTopic parent, AssistCore assistCore, AssistConfig config) {
        // The chain is checked in order moveable, displayable, resizeable, closeable; the first
        // false flag picks the class at that level, and isInteractive passes through unchanged.
        return isMoveable
                ? (isDisplayable
                    ? (isResizeable
                        ? (isCloseable
                            ? new DisplayableResizeableMoveableCloseableSharedWindowImpl(parent, assistCore,
                                                config, isInteractive)
                            : new DisplayableResizeableMoveableSharedWindowImpl(parent, assistCore, config,
                                                isInteractive))
                        : new DisplayableMoveableSharedWindowImpl(parent, assistCore, config, isInteractive))
                    : new MoveableSharedWindowImpl(parent, assistCore, config, isInteractive))
                : new SharedWindowImpl(parent, assistCore, config, isInteractive);
    }

    public ScreenShareWindow createScreenShareWindow(AEDTopic parent, AssistCore assistCore,
                                                     AssistConfig config, AssistAEDScreenManager screenManager) {
        // No builder flag is used here, and the screen-share constructor always passes interactive
        // as true.
        return new ScreenShareWindowImpl(parent, assistCore, config, screenManager);
    }
}
