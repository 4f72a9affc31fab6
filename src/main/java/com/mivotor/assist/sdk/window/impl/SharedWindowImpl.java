/*
 * Shared window with no move, resize or close handling, whose metadata adds no entries of its own.
 */
package com.mivotor.assist.sdk.window.impl;

import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.impl.AEDMetadataEntry;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;

import java.util.ArrayList;
import java.util.List;

public class SharedWindowImpl extends AbstractSharedWindow {
    public SharedWindowImpl(final AEDTopic parentTopic, final AssistCore assistCore,
                            final AssistConfig config, boolean isInteractive) {
        super(parentTopic, assistCore, config, isInteractive);
    }

    List<AEDMetadataEntry> getAdditionalMetadataEntries() {
        // A new empty list on each call, so a caller may append entries without affecting later
        // calls.
        return new ArrayList<>();
    }
}
