/*
 * Covers Race Online when the server gives no reply. With nothing listening, the login ends in a
 * "Time Out!" message stage and then the main menu. With a socket that accepts but never answers,
 * the connecting screen holds until its start time is moved two minutes back.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** Job 19: no server. */
public class NoServerTest {
    @Test
    public void raceOnlineWithoutTheServerTimesOutToTheMenu() {
        Phone phone = Phone.start();
        phone.login("ace", "pw");
        phone.press('5');
        Phone.waitUntil("the time out", () -> phone.inStage(1));
        assertEquals("Time Out!", Phone.get(phone.scene(), "title"));
        phone.press('5');
        Phone.waitUntil("the main menu", () -> phone.inMenu(1));
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }

    @Test
    public void connectingScreenGivesUpAfterTwoMinutes() throws Exception {
        // The socket on server.port accepts the game's connection but never reads or writes, so
        // the request hangs.
        try (ServerSocket silent = new ServerSocket(Integer.getInteger("server.port"))) {
            Phone phone = Phone.start();
            phone.login("ace", "pw");
            phone.press('5');
            Phone.waitUntil("the connecting screen", () -> phone.inStage(3));
            try (Socket held = silent.accept()) {
                Object connecting = phone.scene();
                Phone.pause(1000);
                assertSame(connecting, phone.scene());
                java.lang.reflect.Field start = connecting.getClass().getDeclaredField("startTime");
                start.setAccessible(true);
                // Taking 120000 ms off startTime makes the screen act as though two minutes have
                // passed, with no real wait.
                start.setLong(connecting, start.getLong(connecting) - 120000);
                Phone.waitUntil("the time out", () -> phone.inStage(1));
                assertEquals("Time Out!", Phone.get(phone.scene(), "title"));
            }
        }
    }
}
