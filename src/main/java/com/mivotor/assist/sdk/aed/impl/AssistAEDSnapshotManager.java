/*
 * Streams bitmap snapshots to a peer over a subtopic opened under a root topic. initialise asks
 * the root topic for a subtopic tagged with type "snapshot", and until the listener delivers it,
 * sendSnapshot only stores the bitmap, which the listener then sends. Each snapshot is encoded as
 * JPEG and framed as a start message, a run of chunk messages, and an end message, each beginning
 * with a two-byte message type. The snapshotTopic and pendingSnapshot fields are shared with the
 * listener callback and are touched under the instance lock.
 */
package com.mivotor.assist.sdk.aed.impl;

import android.graphics.Bitmap;

import com.mivotor.assist.aed.AEDMetadata;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.OnAEDTopicOpenedListener;
import com.mivotor.assist.aed.impl.AEDMetadataEntry;
import com.mivotor.assist.aed.impl.AEDMetadataImpl;
import com.mivotor.assist.aed.util.UnsignedShort;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class AssistAEDSnapshotManager {
    /**
     * Upper bound on the JPEG bytes carried by one chunk message; the two-byte type prefix comes
     * on top, so a full chunk message is 1026 bytes.
     */
    private static final int CHUNK_BYTE_SIZE = 1024;
    private static final byte[] SNAPSHOT_START_MESSAGE_TYPE = UnsignedShort.asBytes(5001);
    private static final byte[] SNAPSHOT_CHUNK_MESSAGE_TYPE = UnsignedShort.asBytes(5002);
    private static final byte[] SNAPSHOT_END_MESSAGE_TYPE = UnsignedShort.asBytes(5003);

    /**
     * Stays null until onTopicOpened runs; sendSnapshot treats null as the signal to hold the
     * bitmap back.
     */
    private AEDTopic snapshotTopic;
    private Bitmap pendingSnapshot;
    private AEDTopic rootTopic;

    public AssistAEDSnapshotManager(AEDTopic rootTopic) {
        this.rootTopic = rootTopic;
    }

    public void initialise() {
        openSnapshotTopic();
    }

    /**
     * The order is fixed: the receiver sees start, then every chunk in sequence, then end. Before
     * the snapshot subtopic has opened, the latest bitmap waits and is sent once it opens.
     */
    public synchronized void sendSnapshot(Bitmap bitmap) {
        if (snapshotTopic == null) {
            pendingSnapshot = bitmap;
            return;
        }
        sendStartMessage();
        sendBitmapData(bitmap, CHUNK_BYTE_SIZE);
        sendEndMessage();
    }

    private void sendBitmapData(Bitmap bitmap, int chunkByteSize) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting; the whole image is encoded into memory before
        // any chunk goes out.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        int imageSize = byteArray.length;
        int bytesSent = 0;
        // Example: 2500 JPEG bytes give chunks of 1024, 1024 and 452; an empty encoding sends no
        // chunk, so end follows start directly.
        while(bytesSent < imageSize) {
            int numberOfBytesToSend;
            if(bytesSent + chunkByteSize <= imageSize) {
                numberOfBytesToSend = chunkByteSize;
            } else {
                numberOfBytesToSend = imageSize - bytesSent;
            }
            byte[] bytesToSend = Arrays.copyOfRange(byteArray, bytesSent, bytesSent + numberOfBytesToSend);
            sendChunk(bytesToSend);
            bytesSent += numberOfBytesToSend;
        }
    }

    private void sendChunk(byte[] chunk) {
        sendMessageWithPayload(SNAPSHOT_CHUNK_MESSAGE_TYPE, chunk);
    }

    private void sendStartMessage() {
        sendMessage(SNAPSHOT_START_MESSAGE_TYPE);
    }

    private void sendEndMessage() {
        sendMessage(SNAPSHOT_END_MESSAGE_TYPE);
    }

    private void sendMessage(byte[] messageType) {
        byte[] message = new byte[]{messageType[0], messageType[1]};
        snapshotTopic.sendMessage(message);
    }

    private void sendMessageWithPayload(byte[] messageType, byte[] messagePayload) {
        byte[] prefix = new byte[]{messageType[0], messageType[1]};
        byte[] message = new byte[prefix.length + messagePayload.length];

        System.arraycopy(prefix, 0, message, 0, prefix.length);
        System.arraycopy(messagePayload, 0, message, prefix.length, messagePayload.length);

        snapshotTopic.sendMessage(message);
    }

    /**
     * The subtopic arrives through the listener, so snapshotTopic is set only once onTopicOpened
     * has run; a snapshot held back until then is sent at that point.
     */
    public void openSnapshotTopic() {
        AEDMetadata metadata = new AEDMetadataImpl(
                new AEDMetadataEntry("type", "snapshot")
        );

        rootTopic.openSubtopic(
                metadata,
                new OnAEDTopicOpenedListener() {
                    @Override
                    public void onTopicOpened(AEDTopic subtopic) {
                        // Locking the outer instance makes the assignment and the pending check
                        // atomic with respect to sendSnapshot; the nested sendSnapshot call
                        // reenters the same lock.
                        synchronized (AssistAEDSnapshotManager.this) {
                            snapshotTopic = subtopic;
                            if (pendingSnapshot != null) {
                                sendSnapshot(pendingSnapshot);
                                // Cleared after sending so a later onTopicOpened call does not
                                // send the same bitmap a second time.
                                pendingSnapshot = null;
                            }
                        }
                    }
        });
    }
}
