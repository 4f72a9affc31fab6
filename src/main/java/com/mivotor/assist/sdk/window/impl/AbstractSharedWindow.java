/*
 * Implements a shared window as a subtopic of a parent topic, sends screen size and image chunks
 * to it as binary messages, and routes each incoming message through a message interpreter into
 * mouse, drawing, clear-drawing and spotlight commands. open must finish first, because
 * windowTopic is set only in its callback, and setSize, sendImageData and close all read the topic
 * through getTopic. Subtopics opened under the window are matched on their "type" metadata value
 * to set up the annotation or spotlight overlay, then joined as consumer with this window as their
 * listener. Annotation subtopics are kept in a concurrent map, so clearAnnotations can send the
 * clear message to each of them until the subtopic closes. Topic events are also passed on to an
 * optional listener set through setAEDTopicListener.
 */
package com.mivotor.assist.sdk.window.impl;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivotor.assist.aed.AEDMetadata;
import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicListener;
import com.mivotor.assist.aed.OnAEDTopicOpenedListener;
import com.mivotor.assist.aed.impl.AEDMetadataEntry;
import com.mivotor.assist.aed.impl.AEDMetadataImpl;
import com.mivotor.assist.aed.util.UnsignedShort;
import com.mivotor.assist.sdk.aed.impl.AssistAEDDelegatingListenerCache;
import com.mivotor.assist.sdk.agent.MessageInterpreter;
import com.mivotor.assist.sdk.agent.commands.ClearDrawingCommand;
import com.mivotor.assist.sdk.agent.commands.DrawCommand;
import com.mivotor.assist.sdk.agent.commands.MouseDownCommand;
import com.mivotor.assist.sdk.agent.commands.MouseMoveCommand;
import com.mivotor.assist.sdk.agent.commands.MouseUpCommand;
import com.mivotor.assist.sdk.agent.commands.SpotlightCommand;
import com.mivotor.assist.sdk.agent.messages.ClearDrawingExpression;
import com.mivotor.assist.sdk.agent.messages.DrawExpression;
import com.mivotor.assist.sdk.agent.messages.Expression;
import com.mivotor.assist.sdk.agent.messages.MouseDownExpression;
import com.mivotor.assist.sdk.agent.messages.MouseMoveExpression;
import com.mivotor.assist.sdk.agent.messages.MouseUpExpression;
import com.mivotor.assist.sdk.agent.messages.SpotlightExpression;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistAnnotationListener;
import com.mivotor.assist.sdk.core.AnnotationContext;
import com.mivotor.assist.sdk.core.AnnotationContextImpl;
import com.mivotor.assist.sdk.core.AnnotationDrawableView;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.AssistOverlayManager;
import com.mivotor.assist.sdk.core.WindowImageType;
import com.mivotor.assist.sdk.mouse.OnMouseEventListener;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlay;
import com.mivotor.assist.sdk.overlay.AssistAnnotationOverlayListener;
import com.mivotor.assist.sdk.overlay.AssistSpotlightOverlay;
import com.mivotor.assist.sdk.screen.OnScreenUpdateListener;
import com.mivotor.assist.sdk.window.SharedWindow;
import com.mivotor.assist.sdk.window.document.handlers.PushDocumentHandler;
import com.mivotor.assist.sdk.window.listener.OnSharedWindowOpenedListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractSharedWindow implements SharedWindow, AEDTopicListener {

    private static final String TAG = "AbstractSharedWindow";

    /**
     * Chunk height, in pixels, passed to the ChunkedImageSender together with CHUNK_WIDTH, so
     * bitmaps are split into 40 by 40 tiles.
     */
    private static final int CHUNK_HEIGHT = 40;

    private static final int CHUNK_WIDTH = 40;

    /**
     * Values of a subtopic's "type" metadata entry that onSubtopicOpened checks to choose the
     * annotation or the spotlight overlay setup.
     */
    private static final String ANNOTATION_TOPIC_NAME = "annotation";
    private static final String SPOTLIGHT_TOPIC_NAME = "spotlight";

    /**
     * Two-byte message type written as the first two bytes of the 6-byte size message built in
     * setSize.
     */
    private static final byte[] SCREEN_SIZE_CHANGED_MESSAGE_TYPE = UnsignedShort.asBytes(1001);

    /**
     * Two-byte message type written as the first two bytes of the 12-byte header that
     * sendImageData puts in front of each image chunk.
     */
    private static final byte[] SCREEN_REPLICATION_MESSAGE_TYPE = UnsignedShort.asBytes(1003);

    private MessageInterpreter messageInterpreter = new MessageInterpreter();
    private AEDMetadata metadata;
    private AEDTopic parentTopic;
    private AEDTopic windowTopic;
    private AEDTopicListener aedTopicListener;
    private int width = 0;
    private int height = 0;
    protected AssistCore core;
    /**
     * Read only when getChunkedImageSender builds a sender, so a changed value takes effect only
     * after setChunkedImageScaleFactor discards the current sender.
     */
    private volatile int chunkedImageScaleFactor = 1;
    private boolean isInteractive;

    private MouseDownCommand mouseDownCommand;
    private MouseUpCommand mouseUpCommand;
    private MouseMoveCommand mouseMoveCommand;

    private ChunkedImageSender chunkedImageSender;

    private AssistConfig config;
    /**
     * Open annotation subtopics keyed by topic id: entries are added in setupAnnotationOverlay,
     * removed in onSubtopicClosed, and iterated in clearAnnotations.
     */
    private ConcurrentHashMap<Integer, AEDTopic> annotationTopics;

    private final AssistAEDDelegatingListenerCache topicListenerCache
            = new AssistAEDDelegatingListenerCache();

    private Handler uiHandler = new Handler(Looper.getMainLooper());

    private final PushDocumentHandler pushDocumentHandler;

    protected AbstractSharedWindow(AEDTopic parentTopic, AssistCore core, AssistConfig config,
                                   boolean isInteractive) {
        this.parentTopic = parentTopic;
        this.core = core;
        this.config = config;
        this.isInteractive = isInteractive;
        this.annotationTopics = new ConcurrentHashMap<>();

        // The TopicData callback reads getTopic each time it is called rather than capturing it
        // here, because windowTopic is still null until the open callback runs.
        pushDocumentHandler = new PushDocumentHandler(messageInterpreter, core, config,
                new PushDocumentHandler.TopicData() {
                    @Override
                    public AEDTopic getTopic() {
                        return AbstractSharedWindow.this.getTopic();
                    }
                });
    }

    /**
     * Lets subclasses register extra expressions, such as the window-closed expression, with the
     * interpreter that onMessageReceived feeds.
     */
    protected void addSupportedMessage(Expression expression) {
        messageInterpreter.addMessageExpression(expression);
    }

    @Override
    public void open(final OnSharedWindowOpenedListener listener) {
        // The subtopic is opened with the cached metadata, and windowTopic is assigned only inside
        // the callback. This window and the caller's listener are added to the listener cache
        // before the cache is given the topic, and the caller is told the window is open only
        // after all three steps are done.
        parentTopic.openSubtopic(getMetadata(), new OnAEDTopicOpenedListener() {
            @Override
            public void onTopicOpened(AEDTopic subtopic) {
                windowTopic = subtopic;

                topicListenerCache.addListener(AbstractSharedWindow.this);
                topicListenerCache.addListener(listener);
                topicListenerCache.setTopic(windowTopic);

                listener.onOpened(AbstractSharedWindow.this);
            }
        });
    }

    @Override
    public void close() {
        // Does nothing if open has not completed yet; otherwise it closes the window topic with
        // empty metadata.
        AEDTopic topic = getTopic();
        if (topic != null) {
            getTopic().close(new AEDMetadataImpl());
        }
    }

    @Override
    public void sendImageChunked(Bitmap image) {
        sendImageChunked(image,  false);
    }

    @Override
    public void sendImageChunked(Bitmap image, boolean forceResend) {
        // The sender is built on first use with the current scale factor, so it also picks up any
        // factor change that has been made since.
        getChunkedImageSender().sendImage(image, forceResend);
    }

    /**
     *
     * @param rawImage The raw byte representation of the image data being send
     * @param lastChunkX The X position of this chunk (relative to the top left of the image)
     * @param lastChunkY The Y position of this chunk (relative to the top left of the image)
     * @param chunkWidth The width of this chunk
     * @param chunkHeight The height of this chunk
     * @param type The format of the image data
     */
    @Override
    public void sendImageData(byte[] rawImage, int lastChunkX, int lastChunkY, int chunkWidth, int
            chunkHeight, WindowImageType type) {

        // Header layout: message type (bytes 0-1), chunk x (2-3), chunk y (4-5), chunk width
        // (6-7), chunk height (8-9) and image type id (10-11), each written as a two-byte unsigned
        // short. For example, a 40 by 40 chunk at (40, 80) with 500 bytes of image data gives a
        // 512-byte message.
        byte[]  protocol    = new byte[12];

        protocol[0] = SCREEN_REPLICATION_MESSAGE_TYPE[0];
        protocol[1] = SCREEN_REPLICATION_MESSAGE_TYPE[1];

        byte[] xPos = UnsignedShort.asBytes(lastChunkX);
        byte[] yPos = UnsignedShort.asBytes(lastChunkY);

        protocol[2] = xPos[0];
        protocol[3] = xPos[1];
        protocol[4] = yPos[0];
        protocol[5] = yPos[1];

        byte[]  chunkWidthBytes       = UnsignedShort.asBytes(chunkWidth);
        byte[]  chunkHeightBytes      = UnsignedShort.asBytes(chunkHeight);

        protocol[6] = chunkWidthBytes[0];
        protocol[7] = chunkWidthBytes[1];

        protocol[8] = chunkHeightBytes[0];
        protocol[9] = chunkHeightBytes[1];

        protocol[10] = type.getId()[0];
        protocol[11] = type.getId()[1];

        byte[] combined = new byte[protocol.length + rawImage.length];

        System.arraycopy(protocol, 0, combined, 0, protocol.length);
        System.arraycopy(rawImage, 0, combined, protocol.length, rawImage.length);

        // Fails if the window has not been opened, because getTopic is still null then.
        getTopic().sendMessage(combined);
    }

    /**
     *
     * @param chunkedImage bitmap for the screenshot chunk, sent PNG-compressed
     * @param lastChunkX The X position of this chunk (relative to the top left of the image)
     * @param lastChunkY The Y position of this chunk (relative to the top left of the image)
     * @param chunkWidth The width of this chunk
     * @param chunkHeight The height of this chunk
     * @param type The image type sent with the chunk
     */
    @Override
    public void sendImageData(Bitmap chunkedImage, int lastChunkX, int lastChunkY, int chunkWidth,
            int chunkHeight, WindowImageType type) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[]  chunkedImageBytes;

        // The bitmap is compressed to PNG in memory, and the resulting bytes take the same header
        // path as raw image data.
        chunkedImage.compress(Bitmap.CompressFormat.PNG, 90, bos);
        chunkedImageBytes = bos.toByteArray();

        try {
            // The bytes have already been copied out with toByteArray, so a failed close is only
            // logged and the chunk is still sent.
            bos.close();
        } catch (IOException e) {
            Log.e(TAG, "Failed to close tmp byte stream buffer when creating screenshot chunk", e);
        }

        sendImageData(chunkedImageBytes, lastChunkX, lastChunkY, chunkWidth, chunkHeight, type);
    }

    @Override
    public void addOnMouseEventListener(OnMouseEventListener listener) {
        // The first listener creates the three mouse commands and registers each of their
        // expressions once. Later listeners are added to the existing commands, so the interpreter
        // never holds duplicate mouse expressions.
        if (mouseDownCommand == null) {
            mouseDownCommand = new MouseDownCommand(listener);
            mouseUpCommand = new MouseUpCommand(listener);
            mouseMoveCommand = new MouseMoveCommand(listener);

            messageInterpreter.addMessageExpression(new MouseDownExpression(mouseDownCommand));
            messageInterpreter.addMessageExpression(new MouseUpExpression(mouseUpCommand));
            messageInterpreter.addMessageExpression(new MouseMoveExpression(mouseMoveCommand));
        } else {
            mouseDownCommand.addMouseEventListener(listener);
            mouseUpCommand.addMouseEventListener(listener);
            mouseMoveCommand.addMouseEventListener(listener);
        }
    }

    @Override
    public void setSize(int width, int height) {

        // The 6-byte message holds the message type, then the width, then the height, each as a
        // two-byte unsigned short. For example, setSize(1080, 1920) sends type, 1080, 1920.
        byte buffer[] = new byte[6];

        buffer[0] = SCREEN_SIZE_CHANGED_MESSAGE_TYPE[0];
        buffer[1] = SCREEN_SIZE_CHANGED_MESSAGE_TYPE[1];

        byte[] widthBytes = UnsignedShort.asBytes(width);
        byte[] heightBytes = UnsignedShort.asBytes(height);

        buffer[2] = widthBytes[0];
        buffer[3] = widthBytes[1];

        buffer[4] = heightBytes[0];
        buffer[5] = heightBytes[1];

        getTopic().sendMessage(buffer);

        // The stored size changes only after the message has been sent. getWidth and getHeight
        // return the last size sent, or 0 before the first call.
        this.width = width;
        this.height = height;
    }

    @Override
    public AEDMetadata getMetadata() {
        // Metadata is built once and cached, so the interactive flag and the subclass entries are
        // read only on the first call. For an interactive window the entries are
        // type=shared-window, then interactive=true, then whatever getAdditionalMetadataEntries
        // returns.
        if (metadata == null) {
            List<AEDMetadataEntry> metaEntries = new ArrayList<>();
            metaEntries.add(new AEDMetadataEntry("type", "shared-window"));

            String interactiveValue;
            if (isInteractive) {
                interactiveValue = "interactive";
            } else {
                interactiveValue = "non-interactive";
            }
            // The interactive state is encoded as the key of this entry, and its value is always
            // "true".
            metaEntries.add(new AEDMetadataEntry(interactiveValue, "true"));

            metaEntries.addAll(getAdditionalMetadataEntries());

            metadata = new AEDMetadataImpl(
                    metaEntries.toArray(new AEDMetadataEntry[metaEntries.size()]));
        }

        return metadata;
    }

    @Override
    public AEDTopic getTopic() {
        return windowTopic;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void setAEDTopicListener(AEDTopicListener listener) {
        this.aedTopicListener = listener;
    }

    @Override
    public void onMessageReceived(byte[] message, AEDParticipant source, AEDTopic topic) {
        // Agent commands are interpreted before the external listener sees the message.
        messageInterpreter.interpretAgentCommand(message, source, topic);

        if (aedTopicListener != null) {
            aedTopicListener.onMessageReceived(message, source, topic);
        }
    }

    @Override
    public void onParticipantJoined(AEDParticipant participant, AEDTopic topic) {
        if (aedTopicListener != null) {
            aedTopicListener.onParticipantJoined(participant, topic);
        }
    }

    @Override
    public void onParticipantLeft(AEDParticipant participant, AEDTopic topic) {
        if (aedTopicListener != null) {
            aedTopicListener.onParticipantLeft(participant, topic);
        }
    }

    @Override
    public void onSubtopicClosed(AEDTopic topic) {
        if (aedTopicListener != null) {
            aedTopicListener.onSubtopicClosed(topic);
        }

        // Every closed subtopic is removed by id; for a subtopic that is not an annotation topic,
        // no entry exists and the remove does nothing.
        annotationTopics.remove(topic.getId());
    }

    @Override
    public void onSubtopicOpened(AEDTopic subtopic) {
        // A subtopic whose type is neither "annotation" nor "spotlight" gets no overlay, but it is
        // still joined and listened to below.
        if (ANNOTATION_TOPIC_NAME.equals(subtopic.getMetadata().getValue("type"))) {
            setupAnnotationOverlay(subtopic);
        } else if (SPOTLIGHT_TOPIC_NAME.equals(subtopic.getMetadata().getValue("type"))) {
            setupSpotlightOverlay();
        }

        // The window joins as consumer and becomes the subtopic's listener, so the subtopic's
        // messages reach onMessageReceived and the interpreter.
        subtopic.join(new AEDMetadataImpl(new AEDMetadataEntry("role", "consumer")));
        subtopic.setListener(this);

        if (aedTopicListener != null) {
            aedTopicListener.onSubtopicOpened(subtopic);
        }
    }

    private void setupAnnotationOverlay(AEDTopic subtopic) {
        // The topic is recorded here so that clearAnnotations sends the clear message on it.
        annotationTopics.put(subtopic.getId(), subtopic);

        AssistAnnotationOverlay annotationOverlay = core.getOverlayManager()
                .getAnnotationsOverlay();
        setupAnnotationOverlayListener(annotationOverlay);
        AnnotationContextImpl annotationContext = new AnnotationContextImpl(annotationOverlay);
        AnnotationDrawableView annotationView = annotationOverlay.getAnnotationView();

        setupDrawingExpressions(annotationOverlay);
        setupAssistAnnotationListener(annotationOverlay, annotationView, annotationContext);

        messageInterpreter.addMessageExpression(new DrawExpression(new DrawCommand(annotationView)));
        messageInterpreter.addMessageExpression(new ClearDrawingExpression(new ClearDrawingCommand
                (annotationOverlay)));
    }

    private void setupAnnotationOverlayListener(AssistAnnotationOverlay annotationOverlay) {
        // When the overlay reports that its annotations were cleared, clearAnnotations sends the
        // clear-drawing message on every open annotation topic.
        annotationOverlay.setAnnotationListener(new AssistAnnotationOverlayListener() {
            @Override
            public void onAnnotationsCleared() {
                AbstractSharedWindow.this.clearAnnotations();
            }
        });
    }

    private void setupAssistAnnotationListener(AssistAnnotationOverlay annotationOverlay,
                                               AnnotationDrawableView annotationView,
                                               AnnotationContext annotationContext) {
        AssistAnnotationListener clientAssistAnnotationListener = config.getAnnotationListener
                ();
        // A client annotation listener is optional. When one is configured, it is attached to the
        // drawing view and given the annotation context.
        if (null != clientAssistAnnotationListener) {
            annotationView.setAssistAnnotationListener(clientAssistAnnotationListener);
            clientAssistAnnotationListener.annotationContextInitialised(annotationContext);
        }
    }

    private void setupDrawingExpressions(AssistAnnotationOverlay annotationOverlay) {
        messageInterpreter.addMessageExpression(
                new DrawExpression(
                        new DrawCommand(annotationOverlay.getAnnotationView())));
        messageInterpreter.addMessageExpression(
                new ClearDrawingExpression(new ClearDrawingCommand(annotationOverlay)));
    }

    private void setupSpotlightOverlay() {
        // Each spotlight subtopic that opens adds another spotlight expression bound to the
        // overlay manager's spotlight overlay.
        AssistSpotlightOverlay spotlightOverlay = core.getOverlayManager().getSpotlightOverlay();
        messageInterpreter.addMessageExpression(
                new SpotlightExpression(new SpotlightCommand(spotlightOverlay)));
    }

    private ChunkedImageSender getChunkedImageSender() {
        // Built once with the fixed chunk size, the current scale factor and the annotation
        // overlay, which stays null when the core has no overlay manager. Whenever the sender
        // reports a screen update, all annotations on the annotations overlay are cleared.
        if (chunkedImageSender == null) {
            final AssistOverlayManager overlayManager = core.getOverlayManager();
            AssistAnnotationOverlay annotationOverlay = null;

            if (overlayManager != null) {
                annotationOverlay = overlayManager.getAnnotationsOverlay();
            }

            chunkedImageSender = new ChunkedImageSender(this, CHUNK_WIDTH, CHUNK_HEIGHT,
                    chunkedImageScaleFactor, annotationOverlay);
            chunkedImageSender.setOnScreenUpdateListener(new OnScreenUpdateListener() {
                @Override
                public void onScreenUpdate() {
                    overlayManager.getAnnotationsOverlay().clearAllAnnotations();
                }
            });
        }
        return chunkedImageSender;
    }

    @Override
    public void setChunkedImageScaleFactor(int scaleFactor) {
        this.chunkedImageScaleFactor = scaleFactor;
        // Dropping the sender makes the next chunked send build a new one with the new factor.
        chunkedImageSender = null;
    }

    /**
     * Public entry point that does the same work as clearAnnotations.
     */
    public void onAnnotationsCleared() {
        clearAnnotations();
    }

    @Override
    public void clearAnnotations() {
        // Send the clear-drawing message (type 2001) on every open annotation topic
        for (Map.Entry<Integer, AEDTopic> topic : annotationTopics.entrySet()) {
            // Each message is just the two-byte type with no payload.
            byte buffer[] = UnsignedShort.asBytes(ClearDrawingExpression.CLEAR_DRAWING_TYPE);
            topic.getValue().sendMessage(buffer);
        }
    }

    /**
     * Entries returned here are added after the type and interactive entries. Subclasses extend
     * the list returned by their superclass, so the list returned must be mutable.
     */
    abstract List<AEDMetadataEntry> getAdditionalMetadataEntries();

    /**
     * Delegates to the push document handler, which reaches the window topic through the TopicData
     * callback set up in the constructor.
     */
    public void displayWebPage(String url) {
        core.getAssistServiceClass();
        pushDocumentHandler.displayWebPage(url);
    }
}
