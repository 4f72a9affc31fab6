package assistserver;

import org.json.simple.JSONObject;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the Assist server's consumer session endpoint (/assistserver/consumer), used by
 * tests and runs. A POST (no body needed) opens a new support session and answers with JSON
 * {"sessionToken":"...","correlationId":"..."}; the topic relay accepts the token from then on.
 */
class ConsumerServlet extends HttpServlet {

    private final AssistServer server;

    ConsumerServlet(AssistServer server) {
        this.server = server;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject session = new JSONObject();
        String correlationId = UUID.randomUUID().toString();
        session.put("sessionToken", server.newConsumerSession(correlationId));
        session.put("correlationId", correlationId);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(session.toJSONString());
    }
}
