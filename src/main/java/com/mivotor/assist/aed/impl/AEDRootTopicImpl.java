/*
 * Manages the connection to the topic server and the registries of topics and participants keyed
 * by id. connect opens a websocket URL through a fresh transport and installs a listener. On the
 * first open, the listener creates topic 0 as the root and reports it, and every incoming frame
 * goes to the message interpreter, which updates these registries. When the transport asks to
 * reconnect, the listener schedules a reopen after 3000 ms on the timer thread. The next open then
 * gives every topic a new operations object that carries the current participant id.
 */
package com.mivotor.assist.aed.impl;

import com.mivotor.assist.aed.AEDMetadata;
import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.OnAEDTopicOpenedListener;
import com.mivotor.assist.aed.internal.AEDRootTopic;
import com.mivotor.assist.aed.internal.AEDTopicInternal;
import com.mivotor.assist.aed.message.impl.AEDMessageInterpreter;
import com.mivotor.assist.aed.transport.AEDTransport;
import com.mivotor.assist.aed.transport.AEDTransportFactory;
import com.mivotor.assist.aed.transport.AEDTransportListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AEDRootTopicImpl implements AEDRootTopic {

    /**
     * Stays -1 until setParticipantId is called.
     */
    private int participantId = -1;
    /**
     * Holds the id that was current before the latest setParticipantId call.
     */
    private int oldParticipantId = -1;
    /**
     * Topic 0 is the root once the first connect opens.
     */
    private Map<Integer, AEDTopicInternal> topics = new HashMap<Integer, AEDTopicInternal>();
    private Map<Integer, AEDParticipant> participants = new HashMap<Integer, AEDParticipant>();
    private volatile AEDTransport topicTransport; // volatile so reads can occur on other threads
    private AEDMessageInterpreter messageInterpreter = new AEDMessageInterpreter(this);
    /**
     * Schedules reconnect attempts. Once cancelled, a java.util.Timer rejects any further schedule
     * with IllegalStateException, so each connect starts a new one.
     */
    private volatile Timer timer = new Timer("AEDRootTopicTimerThread");
    private AEDTransportFactory transportFactory;

    public AEDRootTopicImpl(AEDTransportFactory transportFactory) {
        this.transportFactory = transportFactory;
    }

    @Override
    public int getParticipantId() {
        return participantId;
    }

    @Override
    public int getOldParticipantId() {
        return oldParticipantId;
    }

    @Override
    public void setParticipantId(int id) {
        oldParticipantId = participantId;
        participantId = id;
    }

    @Override
    public void connect(final boolean secure,
                        final String host, final int port,
                        final String topicId, final AEDMetadata participantMetadata,
                        final OnAEDTopicOpenedListener listener,
                        final String sessionToken, final boolean reconnecting) {

        // The listener is unhooked before closing, so the old transport's callbacks no longer
        // reach this object.
        if (topicTransport != null) {
            topicTransport.setListener(null);
            topicTransport.close();
        }
        // Drops the old transport's pending reconnects, and replaces a timer that a terminate or
        // disconnect has cancelled.
        timer.cancel();
        timer = new Timer("AEDRootTopicTimerThread");

        topicTransport = transportFactory.createTransport();
        setupRootTopicListener(secure, host, port, topicId, participantMetadata, listener, sessionToken, reconnecting);

        topicTransport.open(constructAEDUrl(
                        secure, host, port,
                        topicId, participantMetadata,
                        sessionToken));
    }

    /**
     * Reopens the current transport object with the same parameters, and a fresh listener replaces
     * the old one; the scheduled reconnect task is its only caller, and it always passes
     * reconnecting as true.
     */
    private void reconnectTransport(final boolean secure,
                                    final String host, final int port,
                                    final String topicId, final AEDMetadata participantMetadata,
                                    final OnAEDTopicOpenedListener listener,
                                    final String sessionToken, final boolean reconnecting) {
        setupRootTopicListener(secure, host, port, topicId, participantMetadata, listener, sessionToken, reconnecting);

        topicTransport.open(constructAEDUrl(
                        secure, host, port,
                        topicId, participantMetadata,
                        sessionToken));
    }

    private void setupRootTopicListener(final boolean secure,
                                        final String host, final int port,
                                        final String topicId, final AEDMetadata participantMetadata,
                                        final OnAEDTopicOpenedListener listener,
                                        final String sessionToken, final boolean reconnecting) {
        // The listener captures the connect arguments, so a reconnect can rebuild the same URL and
        // listener.
        topicTransport.setListener(new AEDTransportListener() {

            @Override
            public void onOpen() {
                // On first connect create the root topic, on reconnect hand the new transport to existing topics
                if (!reconnecting) {
                    System.out.println("Create rootTopic at topics[0]");
                    // The root has no owner or parent and carries the single metadata pair
                    // type=root.
                    AEDTopicInternal rootTopic = createTopic(0, null,
                            null,
                            new AEDMetadataImpl(new AEDMetadataEntry("type", "root")));
                    topics.put(0, rootTopic);
                    listener.onTopicOpened(rootTopic);
                } else {
                    System.out.println("replaceTopicTransportsWithNewTransport");
                    // Needed because each AEDOperationsImpl fixes its participant id when it is
                    // built, and the id may have changed since the topics were created.
                    replaceTopicTransportsWithNewTransport();
                }
            }

            private void replaceTopicTransportsWithNewTransport() {
                for (AEDTopicInternal topic : topics.values()) {
                    topic.setAEDOperations(new AEDOperationsImpl(topicTransport, participantId));
                }
            }

            @Override
            public void onMessage(byte[] message) {
                messageInterpreter.interpretMessage(message);
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onTerminate() {
                // Cancels pending reconnect tasks; the next connect replaces the timer.
                timer.cancel();
            }

            @Override
            public void reconnect() {
                // Runs reconnectTransport on the timer thread 3000 ms later, reusing the captured
                // arguments with reconnecting forced to true.
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        reconnectTransport(secure, host, port, topicId, participantMetadata, listener, sessionToken, true);
                    }
                }, 3000);
            }

        });
    }

    private String constructAEDUrl(boolean secure, String host, int port, String topicId, AEDMetadata metadata,
            String sessionToken) {
        String scheme;
        if (secure) {
            scheme = "wss";
        } else {
            scheme = "ws";
        }

        String url = String.format("%s://%s:%d/assistserver/topic?appkey=%s&topic=%s&sessionId=%s", scheme, host, port,
                encode(topicId), encode(topicId), encode(sessionToken));

        // Each metadata entry is appended as &key=value, URL-encoded, so metadata must not be
        // null.
        for (String metaKey : metadata.getKeys()) {
            url += "&" + encode(metaKey) + "=" + encode(metadata.getValue(metaKey));
        }

        return url;
    }

    private static String encode(String value) {
        try {
            // A null value goes as the text "null", as it did before encoding.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e); // every Java platform has UTF-8
        }
    }

    @Override
    public void disconnect() {
        // Requires an earlier connect, since topicTransport is only assigned there.
        topicTransport.setListener(null);
        topicTransport.close();
        timer.cancel();
    }

    @Override
    public AEDTopicInternal createTopic(int id, AEDParticipant owner, AEDTopic parent,
            AEDMetadata metadata) {
        // The new topic's operations use the transport and participant id current at this moment.
        return new AEDTopicImpl(id, owner, parent, metadata, new AEDOperationsImpl(topicTransport, participantId));
    }

    @Override
    public void addTopic(AEDTopicInternal topic) {
        System.out.println("AEDRootTopic addTopic: topic="+topic.getId()+" topics size="+topics.size());
        // A topic whose id is already present replaces the earlier entry.
        topics.put(topic.getId(), topic);
    }

    @Override
    public void removeTopic(Integer topicId) {
        System.out.println("AEDRootTopic removeTopic: topic="+topicId+" topics size="+topics.size());
        topics.remove(topicId);
    }

    @Override
    public void addParticipant(AEDParticipant participant) {
        // Keyed by participant id, so a repeated id replaces the stored participant.
        participants.put(participant.getId(), participant);
    }

    @Override
    public void removeParticipant(Integer participantId) {
        participants.remove(participantId);
    }

    @Override
    public AEDTopicInternal getTopic(Integer topicId) {
        // Returns null for an unknown id.
        return topics.get(topicId);
    }

    @Override
    public AEDParticipant getParticipant(Integer participantId) {
        return participants.get(participantId);
    }
}
