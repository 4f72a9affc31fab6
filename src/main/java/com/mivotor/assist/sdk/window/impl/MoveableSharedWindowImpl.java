/*
 * Gives a shared window movement in both directions. move encodes a six-byte message: type 1002 in
 * bytes 0–1, x in bytes 2–3 and y in bytes 4–5, and sends it on the window's topic. Incoming moved
 * messages are decoded from the same byte positions and passed to every registered listener.
 * Metadata holds only a "moveable" entry.
 */
package com.mivotor.assist.sdk.window.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.impl.AEDMetadataEntry;
import com.mivotor.assist.aed.util.UnsignedShort;
import com.mivotor.assist.sdk.agent.commands.Command;
import com.mivotor.assist.sdk.agent.messages.WindowMovedExpression;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.window.MoveableSharedWindow;
import com.mivotor.assist.sdk.window.listener.OnSharedWindowMovedListener;

import java.util.ArrayList;
import java.util.List;

public class MoveableSharedWindowImpl extends AbstractSharedWindow implements MoveableSharedWindow {
    @SuppressWarnings("unused")
    private static String TAG = MoveableSharedWindowImpl.class.getSimpleName();

    private static final byte[] WINDOW_MOVED_MESSAGE_TYPE = UnsignedShort.asBytes(1002);

    private List<OnSharedWindowMovedListener> onMovedListeners = new ArrayList<>();

    public MoveableSharedWindowImpl(final AEDTopic parentTopic, final AssistCore assistCore,
                                    final AssistConfig config, final boolean isInteractive) {
        super(parentTopic, assistCore, config, isInteractive);

        addSupportedMessage(new WindowMovedExpression(new Command() {
            @Override
            public void execute(byte[] command, AEDParticipant source, AEDTopic topic) {
                // The coordinates are read from the same byte positions that move writes.
                int x = UnsignedShort.asInteger(command[2], command[3]);
                int y = UnsignedShort.asInteger(command[4], command[5]);

                // Listeners hear only incoming messages; a local move call does not notify them.
                for (OnSharedWindowMovedListener onMovedListener : onMovedListeners) {
                    onMovedListener.onSharedWindowMoved(x, y);
                }
            }
        }));
    }

    @Override
    public void addOnMovedListener(OnSharedWindowMovedListener listener) {
        onMovedListeners.add(listener);
    }

    @Override
    public void move(int x, int y) {
        // Example: move(300, 40) sends the two type bytes, then the two bytes UnsignedShort makes
        // from 300, then the two it makes from 40.
        byte[] message = new byte[6];

        message[0] = WINDOW_MOVED_MESSAGE_TYPE[0];
        message[1] = WINDOW_MOVED_MESSAGE_TYPE[1];

        byte[] xBytes = UnsignedShort.asBytes(x);
        message[2] = xBytes[0];
        message[3] = xBytes[1];

        byte[] yBytes = UnsignedShort.asBytes(y);
        message[4] = yBytes[0];
        message[5] = yBytes[1];

        getTopic().sendMessage(message);
    }

    List<AEDMetadataEntry> getAdditionalMetadataEntries() {
        // A fresh list is built on each call, so subclasses can append their own entries to it.
        List<AEDMetadataEntry> entries = new ArrayList<>();
        entries.add(new AEDMetadataEntry("moveable", "true"));

        return entries;
    }

}
