/*
 * Handles documents whose bytes arrive over the websocket. A push request is checked, offered for
 * approval, and on acceptance a document matching the content type is created and left loading.
 * The bytes come later through documentReady, which loads them into a new window using whichever
 * document was accepted last. Only one document is held at a time; accepting a new one first
 * closes a prior PDF or web-link document.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import android.content.DialogInterface;

import com.mivotor.assist.sdk.agent.MessageInterpreter;
import com.mivotor.assist.sdk.agent.messages.PushDocumentOverWebsocketExpression;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistSharedDocumentAuthEvent;
import com.mivotor.assist.sdk.core.AssistCore;
import com.mivotor.assist.sdk.window.DisplayableSharedWindow;
import com.mivotor.assist.sdk.window.document.DataUriDocument;
import com.mivotor.assist.sdk.window.document.Document;
import com.mivotor.assist.sdk.window.document.UrlImage;
import com.mivotor.assist.sdk.window.impl.DocumentType;

public class DataUriHandler extends BaseHandler
        implements PushDocumentOverWebsocketExpression.PushedDocumentReadyListener, Handler {

    /**
     * Most recently accepted document; null until the first acceptance, and null again if the last
     * accepted content type had no matching document.
     */
    private DataUriDocument document;

    public DataUriHandler(
            AssistCore core, AssistConfig assistConfig, PushDocumentHandler.TopicData topicData
    ) {
        super(core, assistConfig, topicData);
    }

    @Override
    public void listenForMessages(MessageInterpreter messageInterpreter) {
        // Registers this handler so the interpreter calls documentPushRequested and documentReady
        // for websocket pushes.
        messageInterpreter.addMessageExpression(new PushDocumentOverWebsocketExpression(this));
    }

    @Override
    public void documentPushRequested(final SharedItem sharedItem) {
        if (sharedItem.isValidType()) {
            // A configured auth handler replaces the built-in dialog; either path ends in the same
            // accept and reject methods.
            if (getConfig().getSharedDocumentAuthHandler() != null) {
                AssistSharedDocumentAuthEvent event = new AssistSharedDocumentAuthEvent() {
                    @Override
                    public void rejectDocument() {
                        rejectDataUriDocument(sharedItem);
                    }

                    @Override
                    public void acceptDocument() {
                        acceptDataUriDocument(sharedItem);
                    }
                };
                handleSharedDocumentAuthOverride(event);
            } else {
                handleSharedDocumentAuthDefault(
                        getAcceptClickHandler(sharedItem),
                        getRejectClickHandler(sharedItem)
                );
            }
        } else {
            rejectDataUriDocument(sharedItem);
        }
    }

    @Override
    public void documentReady(
            int id,
            String responseMimeType,
            final byte[] downloadedDocument
    ) {
        // Bytes that arrive when no document is held are dropped. The id and mime type are not
        // used, so the bytes go to the current document whatever request they belong to.
        if (document != null) {
            final DisplayableSharedWindow window = getNewDocumentWindow(
                    document.getDocumentType()
            );

            document.loadDocument(
                    downloadedDocument,
                    window,
                    getCore().getApplicationContext()
            );
        }
    }

    private void acceptDataUriDocument(SharedItem sharedItem) {
        // Acceptance is sent to the agent before the document is created, so it is sent even when
        // no document can be made for the type.
        sharedItem.accept(getTopicData().getTopic());

        // Only a previous PDF or web-link document is closed here; a document of any other type is
        // replaced without being closed.
        if (document != null &&
            (document.getDocumentType() == DocumentType.PDF
                || document.getDocumentType() == DocumentType.WEB_LINK)) {
            document.closeDocument(false);
        }

        // The field is overwritten even when the factory returns null, so later documentReady
        // calls are ignored until a supported type is accepted.
        document = DocumentFactory.getDocumentFromContentType(
            getConfig().getSharedDocumentViewConstraints(),
            getCore().getOverlayManager(),
            sharedItem.getContentType()
        );

        if (document != null) {
            setupDocumentListener(document, sharedItem);
            // Marks the document as loading; its content arrives later through documentReady.
            document.loading();
        } else {
            // Set up broken image
            Document errorDocument = new UrlImage(
                    getCore().getOverlayManager(),
                    getConfig().getSharedDocumentViewConstraints()
            );

            // No status is sent to the agent on this path; the user sees the error window instead.
            DisplayableSharedWindow errorWindow = getNewDocumentWindow(errorDocument.getDocumentType());
            errorDocument.handleError(errorWindow, getCore().getApplicationContext());
        }
    }

    protected DialogInterface.OnClickListener getAcceptClickHandler(final SharedItem sharedItem) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                acceptDataUriDocument(sharedItem);
            }
        };
    }

    private void rejectDataUriDocument(SharedItem sharedItem) {
        sharedItem.reject(getTopicData().getTopic());
    }

    protected DialogInterface.OnClickListener getRejectClickHandler(final SharedItem sharedItem) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rejectDataUriDocument(sharedItem);
            }
        };
    }
}
