/*
 * Logs in against the GameServer that WithServer runs and checks the profile stage it loads:
 * starting cash, bonus, rank and the server's special zone. From the profile, LEFT_SOFT shows the
 * top-up info, and FIRE leads to the game mode menu. There, an account given no credits gets the
 * out-of-credits message. Also covers a password with & and = in it, and a wrong password.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Jobs 11, 12 and 13: the profile from the server, its keys, and the game mode menu. */
public class ProfileTest extends WithServer {
    @Before
    public void addAccounts() {
        // Unlike MultiplayerTest, credits are left unset here, so choosing the first game mode
        // gives the out-of-credits stage.
        server.accounts.put("ACE", new GameServer.Account(7, "ACE", "PW"));
    }

    @Test
    public void profileShowsTheAccountAndLeadsToTopUpInfoAndTheGameModes() {
        Phone phone = Phone.start();
        phone.login("ace", "pw");
        phone.press('5');
        Phone.waitUntil("the profile", () -> phone.inStage(5));
        // The game's fields show what the server sent: 200 cash, with bonus and rank at 0.
        assertEquals(200, phone.get("GameUi", "cash"));
        assertEquals(0, phone.get("GameUi", "bonus"));
        assertEquals(0, phone.get("GameUi", "rank"));
        assertEquals(server.specialZone, phone.get("GameUi", "specialZoneDescription"));

        phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil("the top-up info", () -> phone.inStage(1));
        assertEquals("  TOP UP INFO", Phone.get(phone.scene(), "title"));
        phone.press('5');
        Phone.waitUntil("the profile", () -> phone.inStage(5));
        phone.press(Phone.FIRE);
        Phone.waitUntil("the game mode menu", () -> phone.inMenu(2));
        phone.press(Phone.FIRE);
        Phone.waitUntil("out of credits", () -> phone.inStage(1));
        assertEquals(" OUT OF CREDITS", Phone.get(phone.scene(), "title"));
        phone.press('5');
        Phone.waitUntil("the game mode menu", () -> phone.inMenu(2));
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }

    @Test
    public void passwordWithAnAmpersandLogsIn() {
        // The & and = in this password are the characters that split a form-encoded request into
        // fields. The lowercase login still reaches the AMP account.
        server.accounts.put("AMP", new GameServer.Account(8, "AMP", "P&Q=R"));
        Phone phone = Phone.start();
        phone.login("amp", "p&q=r");
        phone.press('5');
        Phone.waitUntil("the profile", () -> phone.inStage(5));
        assertEquals("AMP", phone.get("GameUi", "playerName"));
    }

    @Test
    public void wrongPasswordLeadsBackToTheLoginMenu() {
        Phone phone = Phone.start();
        phone.login("ace", "nope");
        phone.press('5');
        // With a wrong password, Race Online goes to menu mode 8, the login error.
        Phone.waitUntil("the login error", () -> phone.inMenu(8));
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }
}
