/*
 * Decodes a mouse message into a MouseEvent whose type each subclass supplies, then offers it to
 * listeners until one consumes it. Dispatch and listener registration share the instance lock.
 */
package com.mivotor.assist.sdk.agent.commands;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.messages.MessageParser;
import com.mivotor.assist.sdk.mouse.MouseEvent;
import com.mivotor.assist.sdk.mouse.MouseEventType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;
import com.mivotor.assist.sdk.mouse.impl.MouseEventImpl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("PMD.AvoidSynchronizedAtMethodLevel")
public abstract class MouseCommand implements Command {
    private static final String TAG = MouseCommand.class.getSimpleName();

    private List<OnMouseEventListener> mouseEventListeners;

    public MouseCommand(OnMouseEventListener... eventListeners) {
        // Copied into an ArrayList so listeners can be inserted later; the list returned by
        // Arrays.asList is fixed-size.
        mouseEventListeners = new ArrayList<OnMouseEventListener>(Arrays.asList(eventListeners));
    }

    @Override
    public synchronized void execute(byte[] command, AEDParticipant source, AEDTopic topic) {
        // Six bytes hold the two-byte type, then x at offsets 2-3 and y at offsets 4-5.
        if (command == null || command.length < 6) {
            Log.e(TAG, "Mouse command too short - ignoring.");
            return;
        }

        // Little-endian and signed: bytes 0x10, 0x01 give x = 0x0110 = 272, and 0xFF, 0xFF give
        // -1.
        short x = MessageParser.bytesToShort(command[2], command[3]);
        short y = MessageParser.bytesToShort(command[4], command[5]);

        Log.i(TAG, "MOUSE: " + x + "," + y);

        MouseEvent event = new MouseEventImpl(x, y, getEventType());

        for (OnMouseEventListener listener : mouseEventListeners) {
            if (listener != null) {
                // A listener returning true consumes the event and later listeners are skipped;
                // null entries are passed over.
                if (listener.onMouseEvent(event)) {
                    break;
                }
            }
        }
    }

    public synchronized void addMouseEventListener(OnMouseEventListener listener) {
        // Inserting at index 0 gives the newest listener the first chance to consume each event.
        mouseEventListeners.add(0, listener);
    }

    private short bytesToShort(byte byte1, byte byte2) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(byte1);
        bb.put(byte2);
        return bb.getShort(0);
    }

    abstract MouseEventType getEventType();
}
