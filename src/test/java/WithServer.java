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
}
