/*
 * Extends the displayable window so that it can be closed from the remote side: a window-closed
 * message closes the linked overlay and then notifies each registered closed listener. It also
 * adds a "closeable" entry to the window's metadata.
 */
package com.mivotor.assist.sdk.window.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.impl.AEDMetadataEntry;
import com.mivotor.assist.sdk.agent.commands.Command;
import com.mivotor.assist.sdk.agent.messages.WindowClosedExpression;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.window.CloseableSharedWindow;
import com.mivotor.assist.sdk.window.listener.OnSharedWindowClosedListener;

import java.util.ArrayList;
import java.util.List;

public class DisplayableResizeableMoveableCloseableSharedWindowImpl extends DisplayableResizeableMoveableSharedWindowImpl implements
        CloseableSharedWindow {

    /**
     * Notified in the order the listeners were added, each time a window-closed message is
     * interpreted.
     */
    protected List<OnSharedWindowClosedListener> closedListeners = new ArrayList<OnSharedWindowClosedListener>();


    public DisplayableResizeableMoveableCloseableSharedWindowImpl(AEDTopic parentTopic,
                                                                  AssistCore core,
                                                                  AssistConfig config,
                                                                  boolean isInteractive) {
        super(parentTopic, core, config, isInteractive);

        // The expression is registered in the constructor, so it is active as soon as the window
        // starts receiving messages. The linked overlay is closed with false before the listeners
        // run, and when no overlay is linked only the listeners are called.
        addSupportedMessage(new WindowClosedExpression(new Command() {
            @Override
            public void execute(byte[] command, AEDParticipant source, AEDTopic topic) {
                if (linkedOverlay != null) {
                    linkedOverlay.close(false);
                }

                for (OnSharedWindowClosedListener closedListener : closedListeners) {
                    closedListener.onSharedWindowClosed();
                }
            }
        }));
    }


    @Override
    public void addOnClosedListener(OnSharedWindowClosedListener listener) {
        this.closedListeners.add(listener);
    }


    @Override
    List<AEDMetadataEntry> getAdditionalMetadataEntries() {
        // Adds closeable=true after the superclass entries. getMetadata caches its result, so this
        // method runs only once per window.
        List<AEDMetadataEntry> entries = super.getAdditionalMetadataEntries();
        entries.add(new AEDMetadataEntry("closeable", "true"));
        return entries;
    }
}
