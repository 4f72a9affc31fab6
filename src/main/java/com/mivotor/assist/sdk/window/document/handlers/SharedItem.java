/*
 * Holds one pushed item's id and content type and sends its status (accept, reject, failure,
 * success) on the topic as a four-byte message.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import com.mivotor.assist.aed.AEDTopic;

public class SharedItem {
    private static final int FAILED  = 4009;
    private static final int ACCEPT  = 4006;
    private static final int REJECT  = 4007;
    private static final int SUCCESS = 4008;

    private final Integer id;
    private final String contentType;
    /**
     * Set by accept and cleared by reject; error and success leave it unchanged.
     */
    private boolean accepted = false;

    public SharedItem(Integer id, String contentType) {
        this.id = id;
        this.contentType = contentType;
    }

    public int getId() {
        return id;
    }

    public boolean isValidType() {
        // The content type must be non-null. It matches any image type, PDF, or the literal url
        // type used for web links.
        return contentType.startsWith("image/")
                || contentType.equals("application/pdf")
                || contentType.equals("url");
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void accept(AEDTopic aedTopic) {
        // With a null id nothing is sent, but the accepted flag is still updated.
        if (id != null) {
            aedTopic.sendMessage(getWithIdBytes(new byte[]{
                (byte) ACCEPT,
                (byte) (ACCEPT >> 8)
            }));
        }

        accepted = true;
    }

    public void reject(AEDTopic aedTopic) {
        if (id != null) {
            aedTopic.sendMessage(getWithIdBytes(new byte[]{
                (byte) REJECT,
                (byte) (REJECT >> 8)
            }));
        }

        accepted = false;
    }

    public void error(AEDTopic aedTopic) {
        if (id != null) {
            aedTopic.sendMessage(getWithIdBytes(new byte[]{
                (byte) FAILED,
                (byte) (FAILED >> 8)
            }));
        }
    }

    public void success(AEDTopic aedTopic) {
        if (id != null) {
            aedTopic.sendMessage(getWithIdBytes(new byte[]{
                (byte) SUCCESS,
                (byte) (SUCCESS >> 8)
            }));
        }
    }

    /**
     * Layout: status code low byte, status code high byte, then id low byte, id high byte. For id
     * 300 the last two bytes are 0x2C and 0x01. Only the low 16 bits of the id are kept.
     */
    private byte[] getWithIdBytes(byte[] prependedBytes) {
        byte[] bytes = new byte[prependedBytes.length + 2];

        for (int i = 0; i < prependedBytes.length; i++) {
            bytes[i] = prependedBytes[i];
        }

        bytes[bytes.length - 2] = (byte) (id & 0xFF);
        bytes[bytes.length - 1] = (byte) (id >> 8 & 0xFF);

        return bytes;
    }

    public String getContentType() {
        return contentType;
    }
}
