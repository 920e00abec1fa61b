import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;

/** Tests whose game talks to the server stand-in, started on the tests' proxy port. */
abstract class WithServer {
    GameServer server;

    @Before
    public void startServer() throws Exception {
        server = GameServer.start(Integer.getInteger("server.port"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** From now on the stand-in's replies go out as the change makes them; null fails the request. */
    void changeReplies(UnaryOperator<byte[]> change) {
        server.http.removeContext("/");
        server.http.createContext("/", exchange -> {
            byte[] reply = change.apply(server.answer(GameServer.form(new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1"))));
            exchange.sendResponseHeaders(reply == null ? 500 : 200, reply == null ? -1 : reply.length);
            if (reply != null) {
                exchange.getResponseBody().write(reply);
            }
            exchange.close();
        });
    }
}
