/*
 * Sets up document pushing for one topic. It creates a DataUriHandler for websocket-delivered
 * documents and a UrlHandler for URL messages and registers both with the interpreter. A third
 * UrlHandler is kept unregistered for pages the app asks to show locally.
 */
package com.mivotor.assist.sdk.window.document.handlers;

import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.sdk.agent.MessageInterpreter;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.core.AssistCore;

public class PushDocumentHandler {

    private static final String TAG = PushDocumentHandler.class.getSimpleName();

    private final UrlHandler webLinkHandler;

    public PushDocumentHandler(
        MessageInterpreter messageInterpreter,
        AssistCore core,
        AssistConfig assistConfig,
        TopicData topicData
    ) {
        DataUriHandler dataUriHandler = new DataUriHandler(core, assistConfig, topicData);
        dataUriHandler.listenForMessages(messageInterpreter);

        UrlHandler urlHandler = new UrlHandler(core, assistConfig, topicData);
        urlHandler.listenForMessages(messageInterpreter);

        // Kept apart from the registered handler, so local requests do not share or replace its
        // document state.
        webLinkHandler = new UrlHandler(core, assistConfig, topicData);
    }

    public void displayWebPage(String url) {
        // A null id makes SharedItem skip every accept, reject and status message, so nothing
        // about this page is sent to the agent.
        webLinkHandler.handlePushedDocument(url, null);
    }

    /**
     * An interface representing an actor holding a reference to pushed document topic.
     */
    public interface TopicData {
        AEDTopic getTopic();
    }
}
