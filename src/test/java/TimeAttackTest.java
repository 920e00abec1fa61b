/*
 * Drives time-attack races in the emulated game against GameServer, then checks what the server
 * holds and what the game shows. Races go through race or drive: right presses pick a zone and a
 * track, and the helper waits for the race to finish before reading its final time. The account
 * ACE is put into the server before each test. Its object is the one the server changes, so tests
 * set its cash and read its level and cash directly. Server fields such as times, specialZone and
 * replies are set per test to shape the answers.
 */
import static org.junit.Assert.*;

import java.util.HashMap;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** Jobs 14, 15 and 18: online zones and tracks, time attack, upgrades. */
public class TimeAttackTest extends WithServer {
    /**
     * The same object as the server's "ACE" entry, so writes from the test and from the server are
     * seen on both sides.
     */
    GameServer.Account ace;

    @Before
    public void addAccounts() {
        ace = new GameServer.Account(7, "ACE", "PW");
        server.accounts.put("ACE", ace);
    }

    /** Logged in, from the main menu: time attack on the zone's track, raced to the end. */
    static int race(Phone phone, int zone, int track) {
        phone.timeAttackZones();
        return drive(phone, zone, track);
    }

    /** From the zone menu: the zone's track, raced to the end. */
    static int drive(Phone phone, int zone, int track) {
        // Zone and track are 0-based positions, reached by that many RIGHT presses from the first
        // item of each menu.
        for (int i = 0; i < zone; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.FIRE);
        Phone.waitUntil("the track menu", () -> phone.inMenu(4));
        for (int i = 0; i < track; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.FIRE);
        Phone.waitUntil("the race", () -> phone.scene() != null && phone.scene().getClass().getName().equals("TrackScreen"));
        Object race = phone.scene();
        // Reads complete on the screen object captured when the race began, not on whatever scene
        // is current later.
        Phone.waitUntil("the finish", () -> (Boolean) Phone.get(race, "complete"));
        phone.press('0');
        // finalTime is held as a long; it is narrowed to int, the type the server keeps times in.
        return (int) (long) (Long) phone.get("TrackScreen", "finalTime");
    }

    @Test
    public void raceTimeIsUploadedAndTheUpgradeOfferAccepted() {
        Phone phone = Phone.start();
        phone.login("ace", "pw");
        int time = race(phone, 0, 0);
        Phone.waitUntil("the offer", () -> phone.inStage(9));
        // Zone 0, track 0 uploads as track id 1.
        assertEquals(time, server.times.get(1).get("ACE").time);
        // At level 1 the offer is level 2, so the cost is 2 * 100 = 200 and the part is PARTS[2 -
        // 2], "Mag Coils".
        assertEquals(200, phone.get("GameUi", "upgradeCost"));
        assertEquals("Mag Coils", phone.get("GameUi", "trackName"));
        phone.press(Phone.FIRE);
        Phone.waitUntil("the profile", () -> phone.inStage(5));
        // The purchase leaves cash at 200 - 200 = 0 and level at 2; the tuning sends speed 20 + (2
        // - 1) * 10 = 30.
        assertEquals(2, ace.level);
        assertEquals(0, ace.cash);
        assertEquals(2, phone.get("GameUi", "level"));
        assertEquals(0, phone.get("GameUi", "cash"));
        assertEquals(30, phone.get("ChargeSprite", "baseSpeed"));
        phone.press(Phone.FIRE);
        Phone.waitUntil("the news", () -> phone.inStage(1));
        assertEquals("   NEWS FLASH", Phone.get(phone.scene(), "title"));
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }

    @Test
    public void noBetterTimeGoesBackToTheZonesAndAnOfferCanBeDeclined() {
        // A stored best of 1000 on track 1 that the race does not beat, so upload makes no offer
        // and keeps 1000.
        HashMap<String, GameServer.Time> best = new HashMap<>();
        best.put("ACE", new GameServer.Time("ACE", 1000));
        server.times.put(1, best);
        Phone phone = Phone.start();
        phone.login("ace", "pw");
        race(phone, 0, 0);
        Phone.waitUntil("the result", () -> phone.inStage(7));
        Phone.waitUntil("the zone menu", () -> phone.inMenu(3));
        assertEquals(1000, server.times.get(1).get("ACE").time);
        phone.press('0');
        Phone.waitUntil("the game mode menu", () -> phone.inMenu(2));
        phone.press('0');
        Phone.waitUntil("the profile", () -> phone.inStage(5));
        phone.press(Phone.FIRE);
        Phone.waitUntil("the game mode menu", () -> phone.inMenu(2));
        phone.press('0');
        Phone.waitUntil("the profile", () -> phone.inStage(5));
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }

    @Test
    public void offerBeyondTheCashIsShownAsSuch() {
        // 100 is below the 200 that the level-2 offer costs, so the game shows the not-enough-cash
        // screen and no upgrade is made.
        ace.cash = 100;
        Phone phone = Phone.start();
        phone.login("ace", "pw");
        race(phone, 1, 2);
        Phone.waitUntil("not enough cash", () -> phone.inStage(11));
        phone.press('5');
        Phone.waitUntil("the game mode menu", () -> phone.inMenu(2));
        assertEquals(1, ace.level);
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }

    @Test
    public void upgradeTheServerRefusesIsReported() {
        Phone phone = Phone.start();
        phone.login("ace", "pw");
        phone.timeAttackZones();
        // Lowered only after the zones are reached, unlike the test above, so the offer screen
        // still appears; the server then checks 100 against the 200 cost and refuses.
        ace.cash = 100;
        drive(phone, 1, 1);
        Phone.waitUntil("the offer", () -> phone.inStage(9));
        phone.press(Phone.FIRE);
        Phone.waitUntil("the refusal", () -> phone.inStage(1));
        assertEquals("Unable to upgrade", Phone.get(phone.scene(), "title"));
        assertEquals(1, ace.level);
        phone.press('5');
        Phone.waitUntil("the game mode menu", () -> phone.inMenu(2));
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }

    @Test
    public void zonesAreFiveWithTheSpecialZoneAndARefusedZoneShowsTheBillingForm() {
        // Its first word fills the 110 px line (22 characters of 5 px) exactly.
        server.specialZone = "Electromagneticraceway is this week's special track.";
        Phone phone = Phone.start();
        phone.login("ace", "pw");
        phone.timeAttackZones();
        // A non-null specialZone makes the profile report a fifth zone.
        assertEquals(5, phone.get("RaceMenuScreen", "itemCount"));
        assertEquals(server.specialZone, ((String[]) Phone.get(phone.scene(), "zoneLabels"))[4]);
        // LEFT from the first zone reaches the special zone, which specialZoneRacesTheServersTrack
        // relies on too.
        phone.press(Phone.LEFT);
        Phone.waitUntil("the special zone's text", () -> "Electromagneticraceway".equals(((String[]) Phone.get(phone.scene(), "wrappedLines"))[0]));
        // The zone landed on lies above FREE_ZONES, which the server refuses to ACE with its 0
        // credits; the refusal brings up the billing form.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        Phone.waitUntil("the billing form", () -> phone.current() instanceof Form);
        assertEquals("   Top Up Info", phone.current().getTitle());
        phone.command("Done");
        Phone.waitUntil("the main menu", () -> phone.inMenu(1) && phone.current() == phone.get("GunsMIDlet", "navigator"));

        // With no special zone the profile reports 0 extra zones, and the next start shows 4
        // zones.
        server.specialZone = null;
        Phone again = Phone.start();
        again.login("ace", "pw");
        again.timeAttackZones();
        assertEquals(4, again.get("RaceMenuScreen", "itemCount"));
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }

    @Test
    public void failedRequestIsSentAgainAndACutReplyTimesOut() {
        Phone phone = Phone.start();
        phone.login("ace", "pw");
        phone.timeAttackZones();
        // An array, so the lambda can count its calls; the first reply becomes null (a 500 error)
        // and later replies pass unchanged, so the track menu appears only if the game sends the
        // request again.
        int[] replies = {0};
        server.replies = reply -> replies[0]++ == 0 ? null : reply;
        phone.press(Phone.FIRE);
        Phone.waitUntil("the track menu", () -> phone.inMenu(4));

        // Every reply is cut to its first 20 bytes (padded with zeros if shorter), so the game
        // cannot read a whole answer and must time out.
        server.replies = reply -> java.util.Arrays.copyOf(reply, 20);
        phone.press(Phone.FIRE);
        // The connecting screen's own two minutes do not run out here.
        Phone.set(phone.scene(), "startTime", Long.MAX_VALUE / 2);
        Phone.waitUntil("the time out", () -> phone.inStage(1));
        assertEquals("Time Out!", Phone.get(phone.scene(), "title"));
    }

    @Test
    public void specialZoneRacesTheServersTrack() {
        Phone phone = Phone.start();
        phone.login("ace", "pw");
        phone.timeAttackZones();
        phone.press(Phone.LEFT, Phone.FIRE);
        Phone.waitUntil("the race", () -> phone.scene() != null && phone.scene().getClass().getName().equals("TrackScreen"));
        assertEquals(4, phone.get("GameUi", "zone"));
        // The special zone races the server's track 13, handed out by the special request.
        assertEquals(GameServer.SPECIAL_TRACK, phone.get("GameUi", "selectedIndex"));
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }
}
