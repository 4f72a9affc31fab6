/*
 * Shared base for the document handlers. It builds the window a pushed document is shown in and
 * asks the user to accept or reject a document. It also wires a document's load result back to the
 * agent and to the app's listener. Subclasses call one of the auth helpers when a push arrives,
 * then call setupDocumentListener before loading, so success or failure is reported on the topic
 * through SharedItem. Calls into app-supplied handlers and listeners run on the executor, never on
 * the caller's thread, while the default dialog is posted to the current activity's UI thread.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentAuthEvent;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentReceivedListener;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.core.AssistSharedDocument;
import com.mivotor.assist.sdk.core.AssistSharedDocumentClosedSource;
import com.mivotor.assist.sdk.overlay.AssistOverlay;
import com.mivotor.assist.sdk.overlay.OverlayListener;
import com.mivotor.assist.sdk.resources.ResourceHelper;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.document.Document;
import com.mivotor.assist.sdk.window.document.api.CloseableSharedDocument;
import com.mivotor.assist.sdk.window.document.api.ClosedSharedDocument;
import com.mivotor.assist.sdk.window.document.api.SharedDocumentClosedEvent;
import com.mivotor.assist.sdk.window.impl.DocumentType;
import com.mivotor.assist.sdk.window.impl.SharedWindowBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class BaseHandler {

    private static final String TAG = BaseHandler.class.getSimpleName();

    private final AssistCore core;
    private final PushDocumentHandler.TopicData topicData;
    private final AssistConfig assistConfig;

    /**
     * Cached pool that runs every app-facing callback: the auth handler and the received, error
     * and closed listeners. Slow app code therefore does not block message handling or the UI
     * thread; threads are created as needed and reused when idle.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    protected AssistCore getCore() {
        return core;
    }

    protected PushDocumentHandler.TopicData getTopicData() {
        return topicData;
    }

    protected AssistConfig getConfig() {
        return assistConfig;
    }

    BaseHandler(AssistCore core, AssistConfig assistConfig,
             PushDocumentHandler.TopicData topicData) {
        this.core = core;
        this.assistConfig = assistConfig;
        this.topicData = topicData;
    }

    /**
     * Every document window is closeable, displayable and moveable; only resizing depends on the
     * document type. The cast relies on the builder returning a DisplayableSharedWindow when
     * displayable is set.
     */
    protected DisplayableSharedWindow getNewDocumentWindow(DocumentType documentType) {
        SharedWindowBuilder builder = new SharedWindowBuilder();
        builder.setCloseable(true);
        builder.setDisplayable(true);
        builder.setMoveable(true);
        builder.setResizeable(documentType.isResizeable());
        return (DisplayableSharedWindow) builder.create(topicData.getTopic(), core, assistConfig);
    }

    /**
     * Builds and shows the dialog on the current activity's UI thread, so this returns before the
     * user answers, and the click listeners later run on that thread.
     */
    protected void handleSharedDocumentAuthDefault(final DialogInterface.OnClickListener accept,
                                         final DialogInterface.OnClickListener reject) {
        Log.i(TAG, "handleSharedDocumentAuthDefault");

        getCore().getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                createAcceptRejectDocumentDialog(accept, reject).show();
            }
        });
    }

    /**
     * Used when the config supplies its own auth handler. The handler receives the event on an
     * executor thread and decides by calling acceptDocument or rejectDocument on it.
     */
    protected void handleSharedDocumentAuthOverride(final AssistSharedDocumentAuthEvent event) {
        executorService.execute(new Runnable() {
            public void run() {
                getConfig().getSharedDocumentAuthHandler()
                        .handleSharedDocumentAuth(event);
            }
        });
    }

    /**
     * Builds the overlay listener that reports a closed document to the app listener; when no app
     * listener is set, the returned listener does nothing.
     */
    private OverlayListener getOverlayListener(final AssistSharedDocumentReceivedListener listener,
                                               final SharedItem sharedItem) {
        return new SharedDocumentClosedListener() {
            @Override
            public void onOverlayClosed(final boolean isLocal) {
                if (listener != null) {
                    executorService.execute(new Runnable() {
                        public void run() {
                            // Precedence: an application that is stopping counts as END_SUPPORT
                            // even if the close was local; otherwise a local close is CONSUMER and
                            // a remote one AGENT.
                            AssistSharedDocumentClosedSource source;
                            if (getCore().isApplicationStopping()) {
                                source = AssistSharedDocumentClosedSource.END_SUPPORT;
                            } else if (isLocal) {
                                source = AssistSharedDocumentClosedSource.CONSUMER;
                            } else {
                                source = AssistSharedDocumentClosedSource.AGENT;
                            }
                            SharedDocumentClosedEvent event =
                                    new SharedDocumentClosedEvent(
                                            new ClosedSharedDocument(sharedItem),
                                            source
                                    );
                            listener.onDocumentClosed(event);
                        }
                    });
                }
            }
        };
    }

    /**
     * Must be called before the document starts loading. The success or error status is always
     * sent to the agent. The app listener, read once here, is told only if it is set, and only
     * then is the close listener attached to the overlay.
     */
    protected void setupDocumentListener(Document document, final SharedItem sharedItem) {
        final AssistSharedDocumentReceivedListener listener =
                getConfig().getSharedDocumentReceivedListener();
        final OverlayListener overlayListener = getOverlayListener(listener, sharedItem);

        // One event object is shared by the received and error callbacks, so the app sees the same
        // document wrapper either way.
        final AssistSharedDocument apiDocumentEvent =
                new CloseableSharedDocument(document, sharedItem);

        document.setDocumentListener(new Document.DocumentListener() {
            @Override
            public void error(AssistOverlay overlay) {
                // Failure is reported to the agent on the topic before the app listener is
                // scheduled.
                sharedItem.error(getTopicData().getTopic());

                if (listener != null) {
                    // The close listener is attached on error too, so closing an error overlay
                    // still produces a closed event.
                    overlay.addOverlayListener(overlayListener);
                    executorService.execute(new Runnable() {
                        public void run() {
                            listener.onError(apiDocumentEvent);
                        }
                    });
                }
            }

            @Override
            public void success(AssistOverlay overlay) {
                // Success is sent to the agent whether or not an app listener is configured.
                sharedItem.success(getTopicData().getTopic());

                if (listener != null) {
                    overlay.addOverlayListener(overlayListener);
                    executorService.execute(new Runnable() {
                        public void run() {
                            listener.onDocumentReceived(apiDocumentEvent);
                        }
                    });
                }
            }
        });
    }

    /**
     * The builder takes the current activity because a dialog must belong to an activity window,
     * while the strings come from the application context and are looked up by resource name
     * through ResourceHelper.
     */
    protected AlertDialog createAcceptRejectDocumentDialog(
                final DialogInterface.OnClickListener acceptListener,
                final DialogInterface.OnClickListener rejectListener
    ) {
        Context context = core.getApplicationContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(core.getCurrentActivity());

        String authorizeDocumentMessage = context.getResources().getString(
                ResourceHelper.getStringId(context, "authorize_shared_document_message")
        );
        String allowDocumentButtonText = context.getResources().getString(
                ResourceHelper.getStringId(context, "allow_shared_document_button_text")
        );
        String rejectDocumentButtonText = context.getResources().getString(
                ResourceHelper.getStringId(context, "reject_shared_document_button_text")
        );

        builder.setMessage(authorizeDocumentMessage)
                .setPositiveButton(allowDocumentButtonText, acceptListener)
                .setNegativeButton(rejectDocumentButtonText, rejectListener);

        return builder.create();
    }
}
