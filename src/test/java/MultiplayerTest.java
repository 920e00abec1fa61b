/*
 * Plays online races against the GameServer that WithServer runs. The @Before adds four accounts
 * with 3 credits each, and send() hands other racers' requests straight to server.answer. Each
 * test drives this phone through the race list, a race and its standings, then checks the server's
 * records and the game's static fields, which Phone reads by reflection. The tests poll standings
 * until every time is in, hold a refresh reply back while the list counts down, and host a race
 * that crashes out.
 */
import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 16 and 17: multiplayer races and their standings. The test gives the accounts credits,
 * which the server stand-in never does, and plays the other racers through the server.
 */
public class MultiplayerTest extends WithServer {
    GameServer.Account ace;

    @Before
    public void addAccounts() {
        ace = new GameServer.Account(1, "ACE", "PW");
        ace.credits = 3;
        server.accounts.put("ACE", ace);
        for (String name : new String[] {"BOB", "CAT", "DAN"}) {
            // Each id is one more than the map's size at the moment of the put, so the four
            // accounts get distinct ids.
            GameServer.Account other = new GameServer.Account(server.accounts.size() + 1, name, "PW");
            other.credits = 3;
            server.accounts.put(name, other);
        }
    }

    /** Another racer's request, sent as its phone would. */
    void send(String name, int request, String... pairs) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("nam", name);
        form.put("pwd", "PW");
        form.put("req", String.valueOf(request));
        // Pairs must alternate key and value; with an odd count, pairs[i + 1] would index past the
        // end.
        for (int i = 0; i < pairs.length; i += 2) {
            form.put(pairs[i], pairs[i + 1]);
        }
        server.answer(form);
    }

    static void raceList(Phone phone) {
        phone.gameModes();
        phone.press(Phone.FIRE);
        Phone.waitUntil("the race list", () -> phone.inMenu(5));
    }

    static Object raceStarts(Phone phone) {
        Phone.waitUntil("the race", () -> phone.scene() != null && phone.scene().getClass().getName().equals("TrackScreen"));
        return phone.scene();
    }

    @Test
    public void joinedRaceIsRacedAndItsStandingsPolledUntilFinal() throws Exception {
        Phone phone = Phone.start();
        phone.login("ace", "pw");
        // startDelay is set before each request 24, so each of the three races is created with its
        // own delay: 30 for DAN, 4 for CAT and 30 for BOB.
        server.startDelay = 30;
        send("DAN", 24, "zon", "1", "trk", "1");
        server.startDelay = 4;
        send("CAT", 24, "zon", "2", "trk", "4");
        server.startDelay = 30;
        send("BOB", 24, "zon", "1", "trk", "2");
        raceList(phone);
        // Four items for three races: the list keeps one extra item, which the last test's FIRE
        // turns into a hosted race.
        assertEquals(4, phone.get("RaceMenuScreen", "itemCount"));
        int[] races = (int[]) phone.get("GameUi", "slotScores");
        // The array is fetched once, and the lambda reads it live, so the game's later writes to
        // slot 7 end the wait.
        Phone.waitUntil("the second race's start", () -> races[7] == 0);
        Object list = phone.scene();
        phone.press(Phone.DOWN, Phone.FIRE);
        Phone.pause(1000);
        // Choosing a race that has already started leaves the same list up, with a cursor image
        // shown.
        assertSame(list, phone.scene());
        assertNotNull(Phone.get(list, "cursorImage"));

        // Forcing the countdown to 1 brings the list's refresh on at once, and the rebuilt list
        // has one item fewer.
        Phone.set(list, "countdownSeconds", 1);
        Phone.waitUntil("the refresh", () -> phone.scene() != list && phone.inMenu(5));
        assertEquals(3, phone.get("RaceMenuScreen", "itemCount"));
        // Request 20 joins CAT and DAN to race 3, whose first racer the game then names as BOB.
        send("CAT", 20, "rac", "3");
        send("DAN", 20, "rac", "3");
        phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitUntil("get ready", () -> phone.inStage(2));
        assertEquals("BOB", ((String[]) phone.get("GameUi", "racerNames"))[0]);
        Object race = raceStarts(phone);
        Phone.waitUntil("the finish", () -> (Boolean) Phone.get(race, "complete"));
        int time = (int) (long) (Long) phone.get("TrackScreen", "finalTime");
        send("BOB", 22, "rac", "3", "ttc", "1000");
        send("CAT", 22, "rac", "3", "ttc", String.valueOf(GameServer.CRASHED));
        phone.press('0');
        Phone.waitUntil("the standings", () -> phone.inStage(8));
        assertEquals(time, (int) server.races.get(3).times.get("ACE"));
        // Reported times order the body: BOB's 1000 shows as 0'01"00, ahead of ACE. DAN has no
        // time yet and shows Waiting, while CAT's CRASHED sorts last.
        assertEquals("Checking result:\n1: BOB 0'01\"00\n2: ACE " + phone.call("GameUi", "formatTime", (long) time)
                + "\n3: DAN Waiting\n4: CAT Crashed\n", Phone.get(phone.scene(), "body"));

        // The final standings are a new stage-8 screen: reply 22 sets resultsFinal before it puts that
        // screen up, and a poll sent before DAN's time puts up one more screen that still shows progress.
        Object standings = phone.scene();
        send("DAN", 22, "rac", "3", "ttc", String.valueOf(time + 1000));
        Phone.waitUntil("the final standings", () -> {
            Object scene = phone.scene();
            return scene != standings && Phone.inStage(scene, 8) && (Boolean) phone.get("GameUi", "resultsFinal")
                    && !(Boolean) Phone.get(scene, "showProgress");
        });
        // The account gains 2 × 75 on the 200 it starts with, and the game shows the same 350 and
        // a bonus of 2.
        assertEquals(200 + 2 * 75, ace.cash);
        assertEquals(350, phone.get("GameUi", "cash"));
        assertEquals(2, phone.get("GameUi", "bonus"));
        phone.press(Phone.FIRE);
        Phone.waitUntil("the offer", () -> phone.inStage(9));
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }

    @Test
    public void raceListKeepsCountingWhileItsRefreshIsOnTheWay() throws Exception {
        Phone phone = Phone.start();
        phone.login("ace", "pw");
        raceList(phone);
        Object list = phone.scene();
        CountDownLatch sent = new CountDownLatch(1), answer = new CountDownLatch(1);
        // The server's reply blocks on the answer latch after counting down sent, so the phone's
        // refresh stays in flight.
        server.replies = reply -> {
            sent.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return reply;
        };
        Phone.set(list, "countdownSeconds", 1);
        Phone.waitUntil("the refresh request", () -> sent.getCount() == 0);
        try {
            // The list must keep counting below 0 while its reply is held. The finally clause
            // frees the server thread even if this wait times out.
            Phone.waitUntil("the list's countdown", () -> (Integer) Phone.get(list, "countdownSeconds") < 0);
        } finally {
            answer.countDown();
        }
        Phone.waitUntil("the refresh", () -> phone.scene() != list && phone.inMenu(5));
    }

    @Test
    public void createdRaceCrashedOutIsShownAsCrashedThenTheRaceList() throws Exception {
        server.startDelay = 3;
        Phone phone = Phone.start();
        phone.login("ace", "pw");
        raceList(phone);
        assertEquals(1, phone.get("RaceMenuScreen", "itemCount"));
        phone.press(Phone.FIRE);
        Phone.waitUntil("the zone menu", () -> phone.inMenu(3));
        phone.press(Phone.FIRE);
        Phone.waitUntil("the track menu", () -> phone.inMenu(4));
        phone.press(Phone.FIRE);
        Phone.waitUntil("get ready", () -> phone.inStage(2));
        // The race ACE creates is the server's race 1, with ACE as its host.
        assertEquals("ACE", server.races.get(1).host);
        raceStarts(phone);
        Phone.waitUntil("the countdown", () -> (Boolean) Phone.get(phone.scene(), "timeExpired"));
        // RIGHT_SOFT pauses the race, and DOWN then FIRE picks the pause menu's second item, which
        // ends the race.
        phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        Phone.waitUntil("the standings", () -> phone.inStage(8));
        assertEquals(true, phone.get("GameUi", "resultsFinal"));
        assertTrue((String) Phone.get(phone.scene(), "body"), ((String) Phone.get(phone.scene(), "body")).startsWith("1: ACE Crashed"));
        // A crashed race pays nothing, so cash stays at 200.
        assertEquals(200, ace.cash);
        phone.press(Phone.FIRE);
        Phone.waitUntil("the race list", () -> phone.inMenu(5));
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }
}
