package portal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cometd.bayeux.server.BayeuxContext;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.server.AbstractService;
import org.eclipse.jetty.util.ajax.JSON;

/**
 * Stand-in for the portal's live chat, used by tests and runs: the Bayeux service on
 * /service/csportalchat and the calls it relays between callers and an agent. A caller's Bayeux
 * session finds its call through the HTTP session that escalatemedia filled (the portal cookie).
 * Events go out as ChatMessageData JSON strings: event, callid, chatmesg, urlparams, phrase.
 */
public class PortalChat extends AbstractService {

    public static final String CHANNEL = "/service/csportalchat";

    /** One live chat: the caller who asked for it, the parties on it and what its agent received. */
    public static class Call {
        public final String handle, id, caller, question;
        /** Null until an agent joins. */
        public volatile String agent;
        public volatile boolean ended;
        /** The callers' and joiners' Bayeux sessions, in order of joining. */
        final List<ServerSession> parties = new CopyOnWriteArrayList<ServerSession>();
        /** What reached the agent side: "name: line", "name is typing", "name stopped typing". */
        public final List<String> received = new CopyOnWriteArrayList<String>();

        Call(String handle, String id, String caller, String question) {
            this.handle = handle;
            this.id = id;
            this.caller = caller;
            this.question = question;
        }

        Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            map.put("callHandle", handle);
            map.put("callId", id);
            map.put("caller", caller);
            map.put("question", question);
            map.put("agent", agent);
            map.put("ended", ended);
            map.put("received", received.toArray());
            return map;
        }
    }

    private final Map<String, Call> calls = new LinkedHashMap<String, Call>();

    public PortalChat(BayeuxServer bayeux) {
        super(bayeux, "csportalchat");
        addService(CHANNEL, "onCommand");
    }

    /** A new call for a chat request; its handle is what join-us asks for. */
    public synchronized Call newCall(String caller, String question) {
        int number = calls.size() + 1;
        Call call = new Call(String.valueOf(100000 + number), "call-" + number, caller, question);
        calls.put(call.handle, call);
        return call;
    }

    /** The call with this handle while it is open, else null. */
    public synchronized Call openCall(String handle) {
        Call call = calls.get(handle);
        return call == null || call.ended ? null : call;
    }

    public synchronized List<Call> calls() {
        return new ArrayList<Call>(calls.values());
    }

    // ---- caller side: the commands CSPortalSession publishes ----

    public void onCommand(ServerSession remote, ServerMessage message) {
        Map<String, Object> data = message.getDataAsMap();
        String command = String.valueOf(data.get("command"));
        Call call = (Call) remote.getAttribute("call");
        String name = (String) remote.getAttribute("name");
        if ("calljoin".equals(command)) {
            // Join us: the call is the open one the command names by its handle.
            call = openCall(String.valueOf(data.get("callhandle")));
            if (call != null) {
                remote.setAttribute("call", call);
            }
        }
        if ("open".equals(command)) {
            BayeuxContext context = getBayeux().getContext();
            Object handle = context.getHttpSessionAttribute("callhandle");
            call = handle == null ? null : openCall((String) handle);
            if (call == null) {
                send(remote, event("callFailed", "", null, "", "No chat request for this session"));
                return;
            }
            remote.setAttribute("call", call);
            remote.setAttribute("name", context.getHttpSessionAttribute("displayname"));
            send(remote, event("callConnected", call.id, line("system", "", "Connected to the portal"), "", ""));
        } else if (call == null) {
            send(remote, event("callFailed", "", null, "", "No call open for " + command));
        } else if ("callinitiate".equals(command)) {
            call.parties.add(remote);
            remote.setAttribute("initiator", Boolean.TRUE);
            send(remote, event("callInitiated", call.id, line("system", "", "Your request: " + call.question), "", ""));
            send(remote, event("qpos", call.id, line("system", "", "You are number 1 in the queue"), "", ""));
            send(remote, event("ewt", call.id, line("system", "", "Expected wait: under a minute"), "", ""));
        } else if ("calljoin".equals(command)) {
            call.parties.add(remote);
            send(remote, event("callJoined", call.id, line("system", "", "You joined the chat of " + call.caller), "", ""));
            broadcast(call, remote, event("personEntered", call.id, line("caller", name, name + " joined the chat"), "", ""));
            call.received.add(name + " joined");
        } else if ("chatsend".equals(command) || "chatsendurl".equals(command)) {
            String text = String.valueOf(data.get("message"));
            Map<String, Object> line = line("caller", name, text);
            if ("chatsend".equals(command)) {
                broadcast(call, null, event("chatReceived", call.id, line, "", ""));
            } else {
                line.put("url", text);
                broadcast(call, null, event("urlReceived", call.id, line, text, ""));
            }
            call.received.add(name + ": " + text);
        } else if ("typing".equals(command)) {
            String state = String.valueOf(data.get("typingstate"));
            broadcast(call, remote, event("typingstatus", call.id, null, state, name));
            call.received.add(name + ("1".equals(state) ? " is typing" : " stopped typing"));
        } else if ("calldisconnect".equals(command)) {
            if (remote.getAttribute("initiator") != null) {
                endCall(call, name + " ended the chat");
            } else {
                call.parties.remove(remote);
                send(remote, event("callDisconnected", call.id, line("system", "", "You left the chat"), "", ""));
                broadcast(call, null, event("personLeft", call.id, line("caller", name, name + " left the chat"), "", ""));
                call.received.add(name + " left");
            }
        } else if ("close".equals(command)) {
            call.parties.remove(remote);
            remote.removeAttribute("call");
        }
    }

    // ---- agent side ----

    public void agentJoin(Call call, String agent) {
        call.agent = agent;
        broadcast(call, null, event("personEntered", call.id, line("agent", agent, agent + " has joined the chat"), "", ""));
    }

    public void agentTyping(Call call, boolean typing) {
        broadcast(call, null, event("typingstatus", call.id, null, typing ? "1" : "0", call.agent));
    }

    public void agentSend(Call call, String text) {
        broadcast(call, null, event("chatReceived", call.id, line("agent", call.agent, text), "", ""));
    }

    public void agentEnd(Call call) {
        endCall(call, call.agent + " ended the chat");
    }

    private void endCall(Call call, String why) {
        call.ended = true;
        call.received.add(why);
        broadcast(call, null, event("callDisconnected", call.id, line("system", "", why), "", ""));
    }

    private void broadcast(Call call, ServerSession except, String event) {
        for (ServerSession party : call.parties) {
            if (party != except) {
                send(party, event);
            }
        }
    }

    private void send(ServerSession remote, String event) {
        send(remote, CHANNEL, event, null);
    }

    /** One chat line as ChatUserData JSON; datetime is epoch milliseconds, as the transcript reads it. */
    private static Map<String, Object> line(String userType, String userName, String message) {
        Map<String, Object> line = new HashMap<String, Object>();
        line.put("userType", userType);
        line.put("userName", userName == null ? "" : userName);
        line.put("message", message);
        line.put("datetime", String.valueOf(System.currentTimeMillis()));
        line.put("url", "");
        return line;
    }

    /** The event as the JSON text the app parses into ChatMessageData. */
    private static String event(String name, String callId, Map<String, Object> line, String urlparams,
            String phrase) {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("event", name);
        event.put("callid", callId);
        event.put("chatmesg", line == null ? line("system", "", "") : line);
        event.put("urlparams", urlparams);
        event.put("phrase", phrase == null ? "" : phrase);
        return JSON.toString(event);
    }
}
