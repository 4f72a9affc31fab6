package assistserver;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Servlet;

/**
 * Stand-in for the Assist server, used by tests and runs. One loopback port serves what the SDK
 * derives from one host:port (AssistConfigImpl):
 * <ul>
 * <li>POST /assistserver/consumer: a new support session, answered with
 * {"sessionToken":"...","correlationId":"..."} ({@link ConsumerServlet});</li>
 * <li>WebSocket /assistserver/topic?appkey=..&amp;topic=..&amp;sessionId=TOKEN&amp;role=..: the AED topic
 * relay ({@link TopicRelay}), open only to tokens this server handed out;</li>
 * <li>WebSocket /assistserver/gateway?sessionKey=TOKEN: the call gateway ({@link GatewayEndpoint}),
 * open to the same tokens, calling the agent names the server is given.</li>
 * </ul>
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=assistserver.AssistServer -Dexec.args="PORT AGENT..."
 */
public class AssistServer {

    private final Server server = new Server();
    private final SelectChannelConnector connector = new SelectChannelConnector();
    private final ServletContextHandler context = new ServletContextHandler();
    private final Set<String> sessionTokens = ConcurrentHashMap.newKeySet();
    private final TopicRelay relay = new TopicRelay(this);
    private final GatewayEndpoint gateway;
    private volatile String[] latestSession;

    /**
     * @param port the port to listen on, 0 for any free one
     * @param agents the agent names a call can reach
     */
    public AssistServer(int port, String... agents) {
        gateway = new GatewayEndpoint(this::isSessionToken, Arrays.asList(agents));
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(context);
        addPath("/assistserver/consumer", new ConsumerServlet(this));
        addPath("/assistserver/topic", relay);
        addPath(GatewayEndpoint.PATH, gateway);
    }

    /** The gateway's agent side: the calls it holds, and ending or holding one. */
    public GatewayEndpoint getGateway() {
        return gateway;
    }

    /** Serves one more path (an HTTP or a WebSocket servlet) on this server's port. */
    private void addPath(String pathSpec, Servlet servlet) {
        context.addServlet(new ServletHolder(servlet), pathSpec);
    }

    public AssistServer start() throws Exception {
        server.start();
        return this;
    }

    public void stop() throws Exception {
        server.stop();
    }

    public int getPort() {
        return connector.getLocalPort();
    }

    /**
     * Opens a new support session: its token, which the relay then accepts.
     */
    public String newSessionToken() {
        String token = UUID.randomUUID().toString();
        sessionTokens.add(token);
        return token;
    }

    /**
     * Opens a consumer's support session: a new token, kept as the latest session.
     */
    String newConsumerSession(String correlationId) {
        String token = newSessionToken();
        latestSession = new String[] {token, correlationId};
        return token;
    }

    /**
     * The session handed out last, {sessionToken, correlationId}, or null: the consumer an agent
     * joins (the correlation id names the consumer's topic tree).
     */
    public String[] getLatestSession() {
        return latestSession;
    }

    public boolean isSessionToken(String token) {
        return token != null && sessionTokens.contains(token);
    }

    /**
     * Drops a participant's topic connection without a closing handshake, as a lost socket would.
     */
    public void dropConnection(int participantId) {
        relay.drop(participantId);
    }

    public static void main(String[] args) throws Exception {
        AssistServer assistServer = new AssistServer(Integer.parseInt(args[0]),
                Arrays.copyOfRange(args, 1, args.length)).start();
        System.out.println("Assist stand-in on http://127.0.0.1:" + assistServer.getPort() + "/assistserver/");
        assistServer.server.join();
    }
}
