/*
 * Drives two live AED connections, a consumer and an agent, against an Assist server started
 * before each test, and checks that subtopic opens, joins, messages, closes, leaves and reconnects
 * reach the other side. Each Peer listens on its root topic and on every subtopic it holds, and
 * turns each callback into a line of text on its events queue. Tests then call Peer.await for a
 * line with an expected prefix, skipping the lines before it. The session token and correlation id
 * come from a POST made in the setup, so every connect depends on that setup having run first.
 */
package com.mivotor.assist.aed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.jaltatia.aic.csportal.AndroidHost;
import com.mivotor.assist.aed.impl.AEDMetadataEntry;
import com.mivotor.assist.aed.impl.AEDMetadataImpl;
import com.mivotor.assist.aed.impl.AEDRootTopicImpl;
import com.mivotor.assist.sdk.aed.impl.AssistAEDSnapshotManager;
import com.mivotor.assist.sdk.config.AssistConfig;
import com.mivotor.assist.sdk.config.impl.AssistConfigBuilder;
import com.mivotor.assist.sdk.config.impl.AssistConfigImpl;
import com.mivotor.assist.sdk.transport.WebSocketWrapper;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import assistserver.AssistServer;

/**
 * AED topics as the SDK joins them: AEDConnectionFactory.connectRootTopic over WebSocketWrapper,
 * for a consumer and for an agent (role agent), against the Assist stand-in on a free loopback
 * port. The settings assist-host and assist-port point AssistConfigBuilder at it, and the session
 * comes from its consumer endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class AEDTopicsTest {

    /**
     * Started fresh for each test and stopped in stop, after the peers' sockets have been ended.
     */
    private AssistServer server;
    /**
     * Built from the application context, which gives it the server's host and port; the session
     * token and correlation id are set on it afterwards, and portGivenAsNumericMetaDataIsUsed
     * replaces it with a config of its own.
     */
    private AssistConfig config;
    /**
     * Every peer a test creates, whether through connect or by hand, so that stop can end each
     * transport.
     */
    private final List<Peer> peers = new ArrayList<>();

    @Before
    public void startServerAndSession() throws Exception {
        server = AndroidHost.startAssistServer();
        Context context = RuntimeEnvironment.getApplication();
        config = new AssistConfigBuilder(context).build();
        // The consumer endpoint answers a POST with a JSON object; its sessionToken and
        // correlationId fields become the session that every peer joins.
        HttpURLConnection http = (HttpURLConnection) new URL(config.getAssistConsumerUrl()).openConnection();
        http.setRequestMethod("POST");
        JSONObject session = (JSONObject) JSONValue.parse(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8));
        ((AssistConfigImpl) config).setSessionToken((String) session.get("sessionToken"));
        ((AssistConfigImpl) config).setCorrelationId((String) session.get("correlationId"));
    }

    @After
    public void stop() throws Exception {
        // transport is the socket the peer's supplier built most recently, so after a reconnect it
        // is the newer socket that gets ended.
        for (Peer peer : peers)
            peer.transport.terminateWebSocket();
        server.stop();
    }

    @Test
    public void bytesOnASubtopicReachTheOtherSideBothWays() throws Exception {
        Peer[] both = consumerAndAgent();
        int id = openSharedWindow(both[0]);
        // The agent joins because its onSubtopicOpened joins every subtopic it hears of; waiting
        // for that join keeps the consumer from sending before the agent listens.
        both[0].await("joined " + id + " agent");
        both[0].topics.get(id).sendMessage("to agent".getBytes());
        both[1].await("message " + id + " to agent");
        both[1].topics.get(id).sendMessage("to consumer".getBytes());
        both[0].await("message " + id + " to consumer");
    }

    @Test
    public void closeOfASubtopicReachesTheOtherSide() throws Exception {
        Peer[] both = consumerAndAgent();
        int id = openSharedWindow(both[0]);
        // Waiting for the agent's opened event makes sure the agent holds the subtopic before the
        // consumer closes it.
        both[1].await("opened " + id);
        both[0].topics.get(id).close(new AEDMetadataImpl());
        both[1].await("closed " + id);
    }

    @Test
    public void consumerReconnectsAndRejoinsWhenTheServerDropsItsSocket() throws Exception {
        Peer[] both = consumerAndAgent();
        // Here the agent opens the subtopic and is its own open listener, so its onTopicOpened
        // files the topic under its id, while the consumer learns of it through onSubtopicOpened.
        both[1].root.openSubtopic(metadata("type", "annotation"), both[1]);
        String opened = both[0].await("opened ");
        // The event reads "opened <id> <type>", so the second word is the id; for example, "opened
        // 3 annotation" gives 3.
        int id = Integer.parseInt(opened.split(" ")[1]);
        String consumerJoined = both[1].await("joined " + id + " consumer");
        // The fourth word of "joined <id> <role> <participant>" is the participant id, which is
        // handed to dropConnection; this only works while the role has no spaces.
        server.dropConnection(Integer.parseInt(consumerJoined.split(" ")[3]));
        both[0].await("dropped");
        // After the drop, the agent sees the consumer join root topic 0 and then the old subtopic
        // again, which shows the rejoin covers what it had joined before.
        both[1].await("joined 0 consumer");
        both[1].await("joined " + id + " consumer");
    }

    @Test
    public void aRootTopicConnectedAgainAfterADisconnectStillReconnects() throws Exception {
        Peer consumer = new Peer("consumer");
        peers.add(consumer);
        // The supplier builds a new WebSocketWrapper on each call and stores it as the peer's
        // transport; the assignment's value is what gets returned.
        AEDRootTopicImpl rootTopic = new AEDRootTopicImpl(() -> consumer.transport = new WebSocketWrapper(config));
        rootTopic.connect(false, config.getServerHost(), config.getServerPort(), config.getCorrelationId(),
                metadata("role", "consumer"), consumer, config.getSessionToken(), false);
        consumer.await("connected");
        rootTopic.disconnect();
        // With root cleared, onTopicOpened takes the next opened topic as a new root and posts
        // connected again; without this, the second root would be filed as a subtopic and the wait
        // would fail.
        consumer.root = null;
        rootTopic.connect(false, config.getServerHost(), config.getServerPort(), config.getCorrelationId(),
                metadata("role", "consumer"), consumer, config.getSessionToken(), false);
        consumer.await("connected");
        Peer agent = connect("agent", config.getSessionToken());
        String consumerJoined = agent.await("joined 0 consumer");
        // Dropping the socket only after a disconnect and a second connect checks that
        // reconnecting still works on a reused root topic.
        server.dropConnection(Integer.parseInt(consumerJoined.split(" ")[3]));
        agent.await("joined 0 consumer");
    }

    @Test
    public void aParticipantListNamesKnownParticipantsOnceAndMetadataTakesAnyText() throws Exception {
        Peer consumer = connect("consumer", config.getSessionToken());
        consumer.await("connected");
        // A role with spaces and an ampersand is sent as metadata and must come back unchanged in
        // the consumer's joined event.
        Peer agent = connect("second agent & co", config.getSessionToken());
        consumer.await("joined 0 second agent & co");
        int id = openSharedWindow(consumer);
        agent.await("joined " + id + " consumer");
        // The agent leaves and joins again: its list names the participants it still holds.
        agent.topics.get(id).leave(new AEDMetadataImpl());
        consumer.await("left " + id);
        agent.topics.get(id).join(metadata("role", agent.role));
        consumer.await("joined " + id);
        consumer.topics.get(id).sendMessage("after".getBytes());
        agent.await("message " + id + " after");
        // Two entries are expected, not three, even though the agent has joined this subtopic
        // twice.
        assertEquals(2, agent.topics.get(id).getParticipants().size());
    }

    @Test
    public void portGivenAsNumericMetaDataIsUsed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // With the preference removed, the application metadata is the port's only source, and it
        // is stored as an integer, not as text.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("assist-port").commit();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putInt("assist-port", server.getPort());
        // The new config takes over the session token and correlation id from the setup's config.
        config = new AssistConfigBuilder(context).setSessionToken(config.getSessionToken())
                .setCorrelationId(config.getCorrelationId()).build();
        connect("consumer", config.getSessionToken()).await("connected");
    }

    @Test
    public void aSnapshotSentBeforeItsSubtopicOpensWaitsForIt() throws Exception {
        Peer[] both = consumerAndAgent();
        // An 8 by 8 bitmap is enough; the test only needs the agent to see a subtopic open after a
        // snapshot was sent before one existed.
        Bitmap snapshot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        AssistAEDSnapshotManager snapshots = new AssistAEDSnapshotManager(both[0].root);
        snapshots.initialise();
        snapshots.sendSnapshot(snapshot);
        both[1].await("opened ");
    }

    /**
     * Connects the consumer and waits for its root topic, then connects the agent, and returns
     * only once each has seen the other join root topic 0.
     */
    private Peer[] consumerAndAgent() throws Exception {
        Peer consumer = connect("consumer", config.getSessionToken());
        consumer.await("connected");
        Peer agent = connect("agent", config.getSessionToken());
        consumer.await("joined 0 agent");
        agent.await("joined 0 consumer");
        return new Peer[] {consumer, agent};
    }

    /** Opens a shared-window subtopic of the consumer's root topic; returns its id once opened. */
    private int openSharedWindow(Peer consumer) throws Exception {
        // The callback files the topic, makes the consumer its listener and posts "own <id>"; the
        // return line then parses it, so "own 5".substring(4) gives 5.
        consumer.root.openSubtopic(metadata("type", "shared-window"), topic -> {
            consumer.topics.put(topic.getId(), topic);
            topic.setListener(consumer);
            consumer.events.add("own " + topic.getId());
        });
        return Integer.parseInt(consumer.await("own ").substring(4));
    }

    /**
     * Returns before the connection is made, so callers wait for connected; the peer is both the
     * root topic's open listener and its topic listener.
     */
    private Peer connect(String role, String sessionToken) {
        Peer peer = new Peer(role);
        peers.add(peer);
        AEDConnectionFactory.connectRootTopic(config.getCorrelationId(), metadata("role", role),
                config.isConnectSecurely(), config.getServerHost(), config.getServerPort(), peer, () -> {
                    peer.transport = new WebSocketWrapper(config);
                    peer.transport.addWebSocketObserver(() -> peer.events.add("dropped"));
                    return peer.transport;
                }, sessionToken);
        return peer;
    }

    private static AEDMetadata metadata(String key, String value) {
        return new AEDMetadataImpl(new AEDMetadataEntry(key, value));
    }

    /**
     * One side of the session. Like AssistAEDManager, it joins every subtopic another opens; what
     * it sees is queued as text.
     */
    private static final class Peer implements OnAEDTopicOpenedListener, AEDTopicListener {
        final String role;
        /**
         * Written by listener callbacks and drained by await on the test thread; topics, root and
         * transport are shared between threads in the same way.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        final Map<Integer, AEDTopic> topics = new ConcurrentHashMap<>();
        /**
         * Null until the first topic opens for this peer, which onTopicOpened then takes as the
         * root.
         */
        volatile AEDTopic root;
        volatile WebSocketWrapper transport;

        Peer(String role) {
            this.role = role;
        }

        /** Skips other events; fails after 10 s without one that starts so. */
        String await(String start) throws InterruptedException {
            // The deadline is fixed once, so skipped events use up the same 10 seconds; poll
            // returns null when no time is left, which ends the loop.
            long end = System.currentTimeMillis() + 10000;
            for (String event; (event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                if (event.startsWith(start))
                    return event;
            }
            // Skipped events are gone from the queue, so a later await can no longer match them.
            throw new AssertionError(role + " saw no " + start);
        }

        @Override
        public void onTopicOpened(AEDTopic topic) {
            // The listener is set before the root check, so callbacks for either kind of topic
            // reach this peer.
            topic.setListener(this);
            // Any topic after the first comes from this peer's own openSubtopic call with the peer
            // as the listener.
            if (root == null) {
                root = topic;
                events.add("connected");
            } else {
                topics.put(topic.getId(), topic);
            }
        }

        @Override
        public void onSubtopicOpened(AEDTopic subtopic) {
            topics.put(subtopic.getId(), subtopic);
            subtopic.setListener(this);
            // Joining with this peer's role is what gives the opener its "joined <id> <role>"
            // event.
            subtopic.join(metadata("role", role));
            // For example, a shared-window subtopic with id 2 gives "opened 2 shared-window".
            events.add("opened " + subtopic.getId() + " " + subtopic.getMetadata().getValue("type"));
        }

        @Override
        public void onSubtopicClosed(AEDTopic subtopic) {
            events.add("closed " + subtopic.getId());
        }

        @Override
        public void onParticipantJoined(AEDParticipant participant, AEDTopic topic) {
            // The participant id comes last, so tests split the line on spaces to take it.
            events.add("joined " + topic.getId() + " " + participant.getMetadata().getValue("role") + " " + participant.getId());
        }

        @Override
        public void onParticipantLeft(AEDParticipant participant, AEDTopic topic) {
            events.add("left " + topic.getId());
        }

        @Override
        public void onMessageReceived(byte[] payload, AEDParticipant source, AEDTopic topic) {
            // The payload is decoded with the platform's default charset.
            events.add("message " + topic.getId() + " " + new String(payload));
        }
    }
}
