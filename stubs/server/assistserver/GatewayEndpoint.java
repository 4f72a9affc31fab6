package assistserver;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Assist server's call gateway, used by tests and runs: the WebSocket at
 * {@value #PATH} that the fcsdk's sessions (UCFactory) connect to, speaking the JSON messages of
 * ServerMessageTransport and CallServerMessageBuilder. The upgrade is refused (403) unless the
 * query's sessionKey is one the server accepts. A CONNECT to an agent name it knows is a call:
 * its first OFFER gets RINGING and an ANSWER built from the offer, the OK after it ESTABLISHED;
 * later offers (hold, resume) get an answer. A CONNECT to another name gets ERROR NOTFOUND. END
 * ends a call; DTMF digits are kept. The agent side ends or holds a call with
 * {@link #endCall(String)} and {@link #holdCall(String, boolean)}. Messages split into MULTIPART
 * parts are joined, also when a part was split again.
 */
public class GatewayEndpoint extends WebSocketServlet {
    public static final String PATH = "/assistserver/gateway";

    /** A call as the gateway sees it. */
    public static class GatewayCall {
        public final String callId;
        public final String agent;
        public final StringBuffer dtmf = new StringBuffer();
        public volatile boolean established;
        /** Whether the consumer's latest offer holds the call (no media either way). */
        public volatile boolean heldByConsumer;
        public volatile boolean ended;
        private final Consumer consumer;

        GatewayCall(String callId, String agent, Consumer consumer) {
            this.callId = callId;
            this.agent = agent;
            this.consumer = consumer;
        }
    }

    private final Predicate<String> sessionKeys;
    private final Set<String> agents;
    private final Map<String, GatewayCall> calls = new ConcurrentHashMap<String, GatewayCall>();

    /**
     * @param sessionKeys accepts the session keys the server gave out
     * @param agents      the agent names that can be called
     */
    public GatewayEndpoint(Predicate<String> sessionKeys, Collection<String> agents) {
        this.sessionKeys = sessionKeys;
        this.agents = Collections.unmodifiableSet(new HashSet<String>(agents));
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        if (!sessionKeys.test(request.getParameter("sessionKey"))) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Unknown session key");
            return;
        }
        super.service(request, response);
    }

    @Override
    public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
        return new Consumer();
    }

    /** A call to the agent that has not ended, else one of its ended calls, or null. */
    public GatewayCall callTo(String agent) {
        GatewayCall latest = null;
        for (GatewayCall call : calls.values()) {
            if (call.agent.equals(agent) && (latest == null || !call.ended)) {
                latest = call;
            }
        }
        return latest;
    }

    /** The agent hangs up its call. */
    public void endCall(String agent) {
        GatewayCall call = callTo(agent);
        call.ended = true;
        call.consumer.send("END", call.callId);
    }

    /** The agent holds or resumes its call. */
    public void holdCall(String agent, boolean held) {
        GatewayCall call = callTo(agent);
        call.consumer.send(held ? "REMOTE_HELD" : "REMOTE_UNHELD", call.callId);
    }

    /**
     * The agent's answer to an offer: the offer's media, each in the mirrored direction, with the
     * image sizes to send and receive swapped.
     */
    static String answerTo(String offer) {
        return offer.replaceFirst("o=[^\r\n]*", "o=- " + System.nanoTime() + " 1 IN IP4 127.0.0.1")
                .replace("a=sendonly", "a=to-recvonly")
                .replace("a=recvonly", "a=sendonly")
                .replace("a=to-recvonly", "a=recvonly")
                .replaceAll("a=imageattr:\\* send (\\[[^]]*\\]) recv (\\[[^]]*\\])", "a=imageattr:* send $2 recv $1");
    }

    /** One consumer's WebSocket. */
    private class Consumer implements WebSocket.OnTextMessage {
        private Connection connection;
        /** The MULTIPART sets being joined; a part split again opens a set inside its own. */
        private final Deque<StringBuilder> parts = new ArrayDeque<StringBuilder>();

        @Override
        public void onOpen(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void onClose(int closeCode, String message) {
            connection = null;
        }

        @Override
        public void onMessage(String data) {
            try {
                JSONArray messages = data.trim().startsWith("[") ? new JSONArray(data) : new JSONArray().put(new JSONObject(data));
                for (int i = 0; i < messages.length(); i++) {
                    handle(messages.getJSONObject(i));
                }
            } catch (JSONException e) {
                System.err.println("GatewayEndpoint: malformed message " + data);
            }
        }

        private void handle(JSONObject message) throws JSONException {
            String type = message.getString("type");
            String callId = message.optString("callId");
            GatewayCall call = calls.get(callId);
            if (type.equals("MULTIPART")) {
                if (message.getInt("multipartID") == 1) {
                    parts.push(new StringBuilder());
                }
                parts.peek().append(message.getString("content"));
                if (message.getInt("multipartID") == message.getInt("finalMultipartID")) {
                    onMessage(parts.pop().toString());
                }
            } else if (type.equals("CONNECT")) {
                String agent = message.getString("remoteAddress");
                if (agents.contains(agent)) {
                    calls.put(callId, new GatewayCall(callId, agent, this));
                } else {
                    send("ERROR", callId, "errorType", "NOTFOUND", "reasonPhrase", "No agent named " + agent);
                }
            } else if (call == null || call.ended) {
                System.err.println("GatewayEndpoint: " + type + " for no call " + callId);
            } else if (type.equals("OFFER")) {
                String sdp = message.getString("sdp");
                call.heldByConsumer = !sdp.contains("a=sendrecv") && !sdp.contains("a=recvonly");
                if (!call.established) {
                    send("RINGING", callId);
                }
                send("ANSWER", callId, "sdp", answerTo(sdp));
            } else if (type.equals("OK") && !call.established) {
                call.established = true;
                send("ESTABLISHED", callId);
            } else if (type.equals("END")) {
                call.ended = true;
            } else if (type.equals("DTMF")) {
                call.dtmf.append(message.getString("code"));
            }
        }

        /** Sends a message of a type for a call, with fields given as name, value... */
        void send(String type, String callId, String... fields) {
            Connection open = connection;
            if (open == null) {
                System.err.println("GatewayEndpoint: " + type + " for a closed connection");
                return;
            }
            try {
                JSONObject message = new JSONObject().put("type", type).put("callId", callId);
                for (int i = 0; i + 1 < fields.length; i += 2) {
                    message.put(fields[i], fields[i + 1]);
                }
                open.sendMessage(message.toString());
            } catch (JSONException | IOException e) {
                System.err.println("GatewayEndpoint: cannot send " + type + ": " + e);
            }
        }
    }
}
