/*
 * Reassembles documents pushed in pieces and keyed by a two-byte id. A start message (4003)
 * records a SharedItem with the content type and announces it through documentPushRequested; chunk
 * messages (4004) append bytes to that id's buffer only while the item reports itself accepted; an
 * end message (4005) hands the buffered bytes to documentReady if accepted and then always
 * discards the entry. Every message carries the type in bytes 0-1 and the id in bytes 2-3, with
 * the content type or payload after that. The documents map is the state the three inner commands
 * share.
 */
package com.mivotor.assist.sdk.agent.messages;

import android.util.Log;
import android.util.SparseArray;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.commands.Command;
import com.mivotor.assist.sdk.window.document.handlers.SharedItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class PushDocumentOverWebsocketExpression extends AbstractExpression {
  private static final String TAG = PushDocumentOverWebsocketExpression.class.getSimpleName();
  private static int PUSH_DOCUMENT_START = 4003;
  private static int PUSH_DOCUMENT_CHUNK = 4004;
  private static int PUSH_DOCUMENT_END = 4005;

  /**
   * Maps a document id to its Container; an entry lives from its start message until its end
   * message or a failed write.
   */
  private final SparseArray<Container> documents = new SparseArray<>();

  private final PushedDocumentReadyListener listener;

  public interface PushedDocumentReadyListener {
    void documentReady(int id, String contentType, byte[] bytes);

    void documentPushRequested(SharedItem item);
  }

  public PushDocumentOverWebsocketExpression(PushedDocumentReadyListener listener) {
    // No single command is given to the base class; interpret dispatches to the three inner
    // commands itself.
    super(null);

    this.listener = listener;
  }

  // Document id is a little-endian unsigned short
  private int getId(byte[] bytes) {
    // Example: {0x02, 0x01} gives 0x01 * 256 + 0x02 = 258; masking with 0xff keeps negative bytes
    // in 0-255, so the result spans 0-65535.
    return (((bytes[1] & 0xff) << 8) + (bytes[0] & 0xff));
  }

  private Command startCommand =
      new Command() {

        @Override
        public void execute(byte[] command, AEDParticipant source, AEDTopic topic) {
          if (command.length < 4) {
            Log.e(TAG, "Document start command too short - ignoring");
            return;
          }
          byte[] idBytes = Arrays.copyOfRange(command, 2, 4);
          byte[] contentTypeBytes = Arrays.copyOfRange(command, 4, command.length);
          int id = getId(idBytes);
          // Decoded with the platform default charset; empty when the message ends right after the
          // id.
          String contentType = new String(contentTypeBytes);

          Log.i(TAG, "id: " + id);
          Log.i(TAG, "ct: " + contentType);

          Container container = documents.get(id);
          // A repeated start for a live id closes the old buffer, and the put below replaces the
          // entry, dropping any bytes received so far.
          if (container != null && container.getStream() != null) {
            container.cleanupStream();
          }

          Log.i(TAG, "contenttype for pushed content: " + contentType);

          ByteArrayOutputStream documentBytes = new ByteArrayOutputStream();
          SharedItem item = new SharedItem(id, contentType);
          documents.put(id, new Container(item, documentBytes));

          listener.documentPushRequested(item);
        }
      };

  private Command chunkCommand =
      new Command() {

        // The lock is this anonymous command object, so it orders chunk writes among themselves
        // but not against start or end.
        @Override
        public synchronized void execute(
            byte[] command, AEDParticipant source, AEDTopic topic) { // NOPMD
          if (command.length < 4) {
            Log.e(TAG, "Document chunk command too short - ignoring");
            return;
          }
          byte[] idBytes = Arrays.copyOfRange(command, 2, 4);
          byte[] payload = Arrays.copyOfRange(command, 4, command.length);

          int id = getId(idBytes);

          Container container = documents.get(id);
          if (container == null) {
            Log.e(TAG, "Chunk received for null container");
          } else {
            SharedItem item = container.getSharedItem();
            // Chunks that arrive while the item is not accepted are discarded, not held for later.
            if (item == null || !item.isAccepted()) {
              // Do nothing
            } else {
              ByteArrayOutputStream documentBytes = container.getStream();
              try {
                documentBytes.write(payload);
              } catch (Exception e) {
                Log.e(TAG, "Could not write bytes to stream for document push");
                // Removing the entry makes later chunks and the end message for this id log a null
                // container instead of writing.
                documents.remove(id);
                container.cleanupStream();
              }
            }
          }
        }
      };

  private Command endCommand =
      new Command() {

        @Override
        public void execute(byte[] command, AEDParticipant source, AEDTopic topic) {
          byte[] idBytes = Arrays.copyOfRange(command, 2, 4);

          int id = getId(idBytes);

          Container container = documents.get(id);
          if (container == null) {
            Log.e(TAG, "End command for null container");
          } else {
            SharedItem item = container.getSharedItem();
            try {
              // Only accepted documents are handed on; the container is always cleaned up
              if (item != null && item.isAccepted()) {
                ByteArrayOutputStream stream = container.getStream();
                stream.flush();
                byte[] bytes = stream.toByteArray();
                listener.documentReady(id, item.getContentType(), bytes);
              }
            } catch (IOException e) {
              Log.e(TAG, "Couldn't get byte data from content buffer", e);
            } finally {
              // Runs on success, failure or a declined item, so no entry outlives its end message.
              container.cleanupStream();
              documents.remove(id);
            }
          }
        }
      };

  @Override
  public boolean interpret(byte[] bytes, AEDParticipant source, AEDTopic topic) {
    // Starts true; only a type other than 4003, 4004 or 4005 sets it false, so a recognised
    // message counts as handled even if its command ignored it.
    boolean interpreted = true;
    Message message = parseMessage(bytes);

    int messageType = message.getType();
    if (messageType == PUSH_DOCUMENT_START) {
      Log.i(
          TAG,
          "Recognised agent command ["
              + PUSH_DOCUMENT_START
              + "] - delegating to command object...");
      startCommand.execute(bytes, source, topic);
    } else if (messageType == PUSH_DOCUMENT_CHUNK) {
      Log.i(
          TAG,
          "Recognised agent command ["
              + PUSH_DOCUMENT_CHUNK
              + "] - delegating to command object...");
      chunkCommand.execute(bytes, source, topic);
    } else if (messageType == PUSH_DOCUMENT_END) {
      Log.i(TAG, "Recognised agent command [" + PUSH_DOCUMENT_END + "] - delegating to command object...");
      endCommand.execute(bytes, source, topic);
    } else {
      interpreted = false;
    }

    return interpreted;
  }

  /*
  Holds a pushed document's shared item and its received bytes until the document is finished.
  */
  private class Container {
    private ByteArrayOutputStream documentBytes;

    private final SharedItem item;

    Container(SharedItem item, ByteArrayOutputStream documentBytes) {
      this.item = item;
      this.documentBytes = documentBytes;
    }

    public SharedItem getSharedItem() {
      return item;
    }

    public ByteArrayOutputStream getStream() {
      return documentBytes;
    }

    public void cleanupStream() {
      if (documentBytes != null) {
        try {
          documentBytes.flush();
          documentBytes.close();
        } catch (IOException e) {
          // ignored
        } finally {
          // Nulling the field makes repeated cleanup calls no-ops and lets the start command's
          // check see that no live buffer remains.
          documentBytes = null;
        }
      }
    }
  }
}
