package assistserver;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the Assist server's AED topic relay (/assistserver/topic), used by tests and runs.
 * Each binary WebSocket message is one frame: message type, topic id and source participant id as
 * unsigned shorts, low byte first, then the payload. Each connection is a participant with an id
 * of its own and, until it closes, a member of topic 0, the root of the topic tree its URL's
 * topic parameter names; the URL's other parameters (role=consumer, role=agent) are its metadata.
 * On connect it gets the topic list and the participant list of topic 0. Open, join, leave, close
 * and send go to the other members of the topic (the opener gets its open back, which carries the
 * new topic's id); the source field of client frames is not read, the connection tells who sent.
 * Topics a participant opened close when its connection does.
 */
class TopicRelay extends WebSocketServlet {

    static final int TOPIC_LIST = 10000;
    static final int JOIN = 10100;
    static final int LEAVE = 10200;
    static final int OPEN = 10300;
    static final int CLOSE = 10400;
    static final int PARTICIPANT_LIST = 15000;
    static final int SEND = 20100;

    private final AssistServer server;
    /** Topic trees by name, each topic by id; topic 0 is the root. */
    private final Map<String, Map<Integer, Topic>> trees = new HashMap<>();
    private final Map<Integer, Participant> participants = new HashMap<>();
    private int lastParticipantId;
    private int lastTopicId;

    TopicRelay(AssistServer server) {
        this.server = server;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        if (!server.isSessionToken(request.getParameter("sessionId"))) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Unknown session token");
            return;
        }
        super.service(request, response);
    }

    @Override
    @SuppressWarnings("unchecked")
    public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
        JSONObject metadata = new JSONObject();
        for (Object name : request.getParameterMap().keySet()) {
            if (!Arrays.asList("appkey", "topic", "sessionId").contains(name))
                metadata.put(name, request.getParameter((String) name));
        }
        return new Participant(String.valueOf(request.getParameter("topic")), metadata.toJSONString());
    }

    void drop(int participantId) {
        Participant participant;
        synchronized (this) {
            participant = participants.get(participantId);
        }
        if (participant != null)
            participant.connection.disconnect();
    }

    private static final class Topic {
        final int id;
        final Topic parent;
        final int owner;
        final JSONObject metadata;
        final List<Participant> members = new ArrayList<>();
        final List<Topic> subtopics = new ArrayList<>();

        Topic(int id, Topic parent, int owner, JSONObject metadata) {
            this.id = id;
            this.parent = parent;
            this.owner = owner;
            this.metadata = metadata;
        }
    }

    private final class Participant implements WebSocket.OnBinaryMessage {
        final String treeName;
        final String metadata;
        Map<Integer, Topic> tree;
        Connection connection;
        int id;

        Participant(String treeName, String metadata) {
            this.treeName = treeName;
            this.metadata = metadata;
        }

        @Override
        public void onOpen(Connection connection) {
            synchronized (TopicRelay.this) {
                this.connection = connection;
                id = lastParticipantId = lastParticipantId % 65534 + 1;
                participants.put(id, this);
                tree = trees.computeIfAbsent(treeName, name -> new LinkedHashMap<>());
                join(tree.computeIfAbsent(0, zero -> new Topic(0, null, 0, new JSONObject())));
            }
        }

        /** Joins the topic: this participant gets its lists, the others a JOIN. */
        private void join(Topic topic) {
            topic.members.add(this);
            send(this, TOPIC_LIST, topic.id, id, topicList(topic));
            send(this, PARTICIPANT_LIST, topic.id, id, participantList(topic));
            sendToOthers(topic, JOIN, id, joinPayload());
        }

        @Override
        public void onMessage(byte[] data, int offset, int length) {
            ByteBuffer frame = ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN);
            int type = frame.getShort() & 0xFFFF;
            int topicId = frame.getShort() & 0xFFFF;
            frame.getShort();
            byte[] payload = new byte[frame.remaining()];
            frame.get(payload);
            synchronized (TopicRelay.this) {
                Topic topic = tree.get(topicId);
                if (topic != null)
                    onFrame(type, topic, payload);
            }
        }

        @SuppressWarnings("unchecked")
        private void onFrame(int type, Topic topic, byte[] payload) {
            if (type == OPEN) {
                Object metadata = JSONValue.parse(new String(payload, StandardCharsets.UTF_8));
                lastTopicId = lastTopicId % 65534 + 1;
                Topic opened = new Topic(lastTopicId, topic, id,
                        metadata instanceof JSONObject ? (JSONObject) metadata : new JSONObject());
                tree.put(opened.id, opened);
                topic.subtopics.add(opened);
                opened.members.add(this);
                JSONObject open = new JSONObject();
                open.put("id", opened.id);
                open.put("metadata", opened.metadata);
                for (Participant member : topic.members)
                    send(member, OPEN, topic.id, id, open.toJSONString());
            } else if (type == JOIN && !topic.members.contains(this)) {
                join(topic);
            } else if (type == LEAVE && topic.members.remove(this)) {
                sendToOthers(topic, LEAVE, id, "");
            } else if (type == CLOSE) {
                close(topic, this);
            } else if (type == SEND) {
                for (Participant member : topic.members)
                    if (member != this)
                        send(member, SEND, topic.id, id, payload);
            }
        }

        @Override
        public void onClose(int closeCode, String message) {
            synchronized (TopicRelay.this) {
                if (participants.get(id) != this)
                    return;
                participants.remove(id);
                for (Topic topic : new ArrayList<>(tree.values()))
                    if (topic.owner == id && tree.containsKey(topic.id))
                        close(topic, this);
                for (Topic topic : new ArrayList<>(tree.values()))
                    if (topic.id != 0 && topic.members.remove(this))
                        sendToOthers(topic, LEAVE, id, "");
                Topic root = tree.get(0);
                root.members.remove(this);
                sendToOthers(root, LEAVE, id, "");
            }
        }

        @SuppressWarnings("unchecked")
        private String joinPayload() {
            JSONObject join = new JSONObject();
            join.put("metadata", metadata);
            return join.toJSONString();
        }
    }

    /**
     * Tells the members of the topic and of its parent, but not the closer, and forgets the topic
     * and the topics under it. Closing the root is passed on but forgets nothing: its members
     * disconnect.
     */
    private void close(Topic topic, Participant closer) {
        List<Participant> told = new ArrayList<>(topic.members);
        if (topic.parent != null)
            for (Participant member : topic.parent.members)
                if (!told.contains(member))
                    told.add(member);
        for (Participant member : told)
            if (member != closer)
                send(member, CLOSE, topic.id, closer.id, "");
        if (topic.parent != null) {
            topic.parent.subtopics.remove(topic);
            forget(closer.tree, topic);
        }
    }

    private static void forget(Map<Integer, Topic> tree, Topic topic) {
        tree.remove(topic.id);
        for (Topic subtopic : topic.subtopics)
            forget(tree, subtopic);
    }

    private static void sendToOthers(Topic topic, int type, int source, String payload) {
        for (Participant member : topic.members)
            if (member.id != source)
                send(member, type, topic.id, source, payload);
    }

    @SuppressWarnings("unchecked")
    private static String topicList(Topic parent) {
        JSONArray list = new JSONArray();
        for (Topic topic : parent.subtopics) {
            JSONObject entry = new JSONObject();
            entry.put("id", topic.id);
            entry.put("owner", topic.owner);
            entry.put("metadata", topic.metadata);
            list.add(entry);
        }
        return list.toJSONString();
    }

    @SuppressWarnings("unchecked")
    private static String participantList(Topic topic) {
        JSONArray list = new JSONArray();
        for (Participant member : topic.members) {
            JSONObject entry = new JSONObject();
            entry.put("id", member.id);
            entry.put("metadata", member.metadata);
            list.add(entry);
        }
        return list.toJSONString();
    }

    private static void send(Participant to, int type, int topicId, int source, String payload) {
        send(to, type, topicId, source, payload.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(Participant to, int type, int topicId, int source, byte[] payload) {
        ByteBuffer frame = ByteBuffer.allocate(6 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putShort((short) type).putShort((short) topicId).putShort((short) source).put(payload);
        try {
            to.connection.sendMessage(frame.array(), 0, frame.capacity());
        } catch (IOException e) {
            // The connection is going; its onClose takes the participant out.
        }
    }
}
