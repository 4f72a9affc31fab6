/*
 * Reads the agent's pointer position from a spotlight message and asks the spotlight overlay to
 * show its spotlight at that point.
 */
package com.mivotor.assist.sdk.agent.commands;

import android.util.Log;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.messages.MessageParser;
import com.mivotor.assist.sdk.overlay.AssistSpotlightOverlay;

/**
 * Shows the spotlight where the agent points. The message has the layout of the mouse messages:
 * a two-byte type, then x and y as little-endian signed shorts at bytes 2-3 and 4-5, in the
 * screen coordinates of the shared screen.
 */
public final class SpotlightCommand implements Command {
    private static final String TAG = SpotlightCommand.class.getSimpleName();

    private final AssistSpotlightOverlay spotlightOverlay;

    public SpotlightCommand(AssistSpotlightOverlay spotlightOverlay) {
        this.spotlightOverlay = spotlightOverlay;
    }

    @Override
    public void execute(byte[] command, AEDParticipant source, AEDTopic topic) {
        // Six bytes is the least that holds the type and both coordinates; a null or shorter
        // message is logged and dropped, so the overlay never gets partial data.
        if (command == null || command.length < 6) {
            Log.e(TAG, "Spotlight command too short - ignoring.");
            return;
        }

        // With the little-endian layout above, the bytes 0x10 then 0x01 give 0x0110, which is 272.
        short x = MessageParser.bytesToShort(command[2], command[3]);
        short y = MessageParser.bytesToShort(command[4], command[5]);
        spotlightOverlay.showSpotlight(x, y);
    }
}
