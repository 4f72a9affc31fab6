package portal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.cometd.server.CometdServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.util.ajax.JSON;

/**
 * Stand-in for the customer-service portal, used by tests and runs. On 127.0.0.1 it serves:
 * POST /csportal/v1/login (a guest of a tenant gets a session cookie), POST /csportal/v1/escalatemedia
 * (needs that cookie), the CometD chat at /csportal/cometd (see PortalChat), the page
 * /dynamiccontent/test.html, and the agent side under /agent/ (see AgentServlet).
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=portal.PortalServer -Dexec.args=PORT
 */
public class PortalServer {

    private final Server server = new Server();
    private final CometdServlet cometd = new CometdServlet();
    private volatile PortalChat chat;
    /** The users that logged in, as their login JSON read. */
    public final List<Map<String, Object>> logins = new CopyOnWriteArrayList<Map<String, Object>>();
    /** How many times /dynamiccontent/ was fetched. */
    public final AtomicInteger pagesServed = new AtomicInteger();

    /** Starts on 127.0.0.1 at port, or at a free port for 0. */
    public PortalServer(int port) throws Exception {
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        ServletHolder bayeux = new ServletHolder(cometd);
        bayeux.setInitParameter("timeout", "20000");
        bayeux.setInitOrder(1);
        context.addServlet(bayeux, "/csportal/cometd/*");
        context.addServlet(new ServletHolder(new ApiServlet()), "/csportal/v1/*");
        context.addServlet(new ServletHolder(new PageServlet()), "/dynamiccontent/*");
        context.addServlet(new ServletHolder(new AgentServlet(this)), "/agent/*");
        server.setHandler(context);
        server.start();
        chat = new PortalChat(cometd.getBayeux());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getConnectors()[0].getLocalPort();
    }

    public PortalChat getChat() {
        return chat;
    }

    public void stop() throws Exception {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        PortalServer portal = new PortalServer(Integer.parseInt(args[0]));
        System.out.println("Portal stand-in at " + portal.getBaseUrl() + "  (agent side: " + portal.getBaseUrl()
                + "/agent/calls)");
        portal.server.join();
    }

    /** The JSON answer the app reads as ResponseMessage. */
    static String answer(boolean success, String message, Map<String, Object> data) {
        Map<String, Object> answer = new HashMap<String, Object>();
        answer.put("success", success);
        answer.put("message", message);
        answer.put("data", data == null ? new HashMap<String, Object>() : data);
        return JSON.toString(answer);
    }

    private static boolean empty(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    /** The REST API under /csportal/v1/. */
    private class ApiServlet extends HttpServlet {
        @Override
        @SuppressWarnings("unchecked")
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            Object body = JSON.parse(IO.toString(request.getInputStream(), "UTF-8"));
            Map<String, Object> fields = body instanceof Map ? (Map<String, Object>) body : new HashMap<String, Object>();
            String answer;
            if ("/login".equals(request.getPathInfo())) {
                answer = login(request, fields);
            } else if ("/escalatemedia".equals(request.getPathInfo())) {
                HttpSession session = request.getSession(false);
                if (session == null) {
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    answer = answer(false, "Not logged in", null);
                } else {
                    answer = escalate(session, fields);
                }
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(answer);
        }

        private String login(HttpServletRequest request, Map<String, Object> user) {
            if (!"guest".equals(user.get("userrole"))) {
                return answer(false, "Only guests can log in here", null);
            }
            if (empty(user.get("tenant"))) {
                return answer(false, "A tenant is needed", null);
            }
            HttpSession session = request.getSession(true);
            logins.add(user);
            Map<String, Object> data = new HashMap<String, Object>();
            for (String key : new String[] {"tenant", "language", "username"}) {
                session.setAttribute(key, user.get(key));
                data.put(key, user.get(key));
            }
            return answer(true, "Welcome " + user.get("username"), data);
        }

        @SuppressWarnings("unchecked")
        private String escalate(HttpSession session, Map<String, Object> request) {
            Object media = request.get("mediatype");
            String name = (String) request.get("displayname");
            if (empty(name)) {
                return answer(false, "Please enter your name", null);
            }
            if ("Callback".equals(media)) {
                Map<String, Object> callback = (Map<String, Object>) request.get("callbackdata");
                return answer(true, "Callback to " + callback.get("callbacknumber") + " scheduled for "
                        + callback.get("scheduledatetime") + " " + callback.get("timezone"), null);
            }
            PortalChat.Call call;
            String type;
            if ("LiveChat".equals(media) && "joinus".equals(request.get("calltype"))) {
                call = chat.openCall((String) request.get("callhandle"));
                if (call == null) {
                    return answer(false, "No open call with handle " + request.get("callhandle"), null);
                }
                type = "joinus";
            } else if ("LiveChat".equals(media) || "ChatAndCallback".equals(media)) {
                call = chat.newCall(name, (String) request.get("question"));
                type = "chatter";
            } else {
                return answer(false, "Media type " + media + " is not offered", null);
            }
            session.setAttribute("callhandle", call.handle);
            session.setAttribute("displayname", name);
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("callHandle", call.handle);
            data.put("type", type);
            return answer(true, "joinus".equals(type) ? "Joining the chat of " + call.caller
                    : "Chat request " + call.handle + " accepted", data);
        }
    }

    /** The page ChatFragment fetches along with a chat request. */
    private class PageServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            pagesServed.incrementAndGet();
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write("<html><body>CS Portal dynamic content</body></html>");
        }
    }

    /**
     * The agent side: GET /agent/calls lists the calls (handle, caller, what reached the agent);
     * POST /agent/join?call=HANDLE&amp;name=AGENT, /agent/typing?call=HANDLE&amp;state=1|0,
     * /agent/send?call=HANDLE&amp;message=TEXT and /agent/end?call=HANDLE act on one call.
     */
    static class AgentServlet extends HttpServlet {
        private final PortalServer portal;

        AgentServlet(PortalServer portal) {
            this.portal = portal;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            List<Object> calls = new ArrayList<Object>();
            for (PortalChat.Call call : portal.chat.calls()) {
                calls.add(call.toMap());
            }
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(JSON.toString(calls.toArray()));
        }

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            PortalChat chat = portal.chat;
            PortalChat.Call call = chat.openCall(request.getParameter("call"));
            String action = request.getPathInfo();
            if (call == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "no open call " + request.getParameter("call"));
                return;
            } else if ("/join".equals(action)) {
                chat.agentJoin(call, request.getParameter("name"));
            } else if ("/typing".equals(action)) {
                chat.agentTyping(call, "1".equals(request.getParameter("state")));
            } else if ("/send".equals(action)) {
                chat.agentSend(call, request.getParameter("message"));
            } else if ("/end".equals(action)) {
                chat.agentEnd(call);
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(JSON.toString(call.toMap()));
        }
    }
}
