/*
 * Drives the emulated game by key presses through the login menu, the sign-up form and the login
 * form, with each test's GameServer started by WithServer. The signUp helper is shared: it walks
 * from the main menu to the sign-up form and returns it, so every test starts from a fresh Phone.
 * One test builds a copy of the game jar whose manifest asks for a phone number. Another stops the
 * server mid-test and starts it again on the same port, so the check that the profile is not
 * fetched twice can run.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Jobs 8, 9 and 10: the login menu, the sign-up form and its round trip, the login form. */
public class SignUpTest extends WithServer {

    /**
     * From the main menu, '5' opens the login menu and a second '5' opens its sign-up form; each
     * press waits for its screen before the next key.
     */
    static Form signUp(Phone phone) {
        phone.press('5');
        Phone.waitUntil("the login menu", () -> phone.inMenu(6));
        phone.press('5');
        Phone.waitUntil("the sign-up form", () -> phone.current() instanceof Form);
        return (Form) phone.current();
    }

    @Test
    public void loginMenuLeadsToTheFormsWhichGoBackAndLoginSavesTheAccount() throws Exception {
        Phone phone = Phone.start();
        phone.command(signUp(phone), "Back");
        Phone.waitUntil("the main menu", () -> phone.inMenu(1));
        phone.login("ace", "secret");
        // The game keeps both in upper case: "ace" typed is stored as "ACE".
        assertEquals("ACE", phone.get("GameUi", "playerName"));
        assertEquals("SECRET", phone.get("GameUi", "password"));

        Phone again = Phone.start();
        assertEquals("", again.get("GameUi", "playerName"));
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }

    @Test
    public void signUpChecksEachFieldInTurn() throws Exception {
        Phone phone = Phone.start();
        Form form = signUp(phone);
        phone.fill(form, "", "pw");
        assertEquals("Please enter a name.", phone.alert());
        phone.fill(form, "ace", "");
        assertEquals("Enter a valid password.", phone.alert());
        phone.fill(form, "a_b", "pw");
        assertEquals("Only alphabet and numbers are allowed in the name.", phone.alert());
        // None of the three refused entries reached the server's register request, so no account
        // was made.
        assertTrue(server.accounts.isEmpty());

        // The copy sits beside the game jar, with "-required" added to its name, for example
        // game.jar becomes game-required.jar.
        File copy = new File(System.getProperty("game.jar").replace(".jar", "-required.jar"));
        try (JarFile jar = new JarFile(System.getProperty("game.jar"))) {
            Manifest manifest = jar.getManifest();
            manifest.getMainAttributes().putValue("MSISDN", "required");
            // JarOutputStream writes this manifest itself as META-INF/MANIFEST.MF, which is why
            // the loop skips META-INF entries: copying the old manifest would add a second entry
            // of the same name.
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(copy), manifest)) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (!entry.getName().startsWith("META-INF/")) {
                        // A fresh entry holding only the name takes no sizes from the source
                        // entry; the stream records the new sizes as the bytes are written.
                        out.putNextEntry(new JarEntry(entry.getName()));
                        out.write(jar.getInputStream(entry).readAllBytes());
                    }
                }
            }
        }
        Phone required = Phone.startWith(copy.getPath());
        form = signUp(required);
        // The third value is the phone number, which the rebuilt jar asks for because its manifest
        // has MSISDN set to required.
        required.fill(form, "ace", "pw", "");
        assertEquals("Please enter your phone no.", required.alert());
        assertTrue(server.accounts.isEmpty());
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }

    @Test
    public void registrationRefusesATakenNameThenRegistersAndTheProfileLoadsOncePerRun() throws Exception {
        // The game upper-cases "taken" to TAKEN, which register finds in accounts, so it answers
        // with the taken-name message.
        server.accounts.put("TAKEN", new GameServer.Account(1, "TAKEN", "PW"));
        Phone phone = Phone.start();
        phone.fill(signUp(phone), "taken", "pw", "");
        Phone.waitUntil("the reply", () -> phone.current() instanceof javax.microedition.lcdui.Alert
                && ((javax.microedition.lcdui.Alert) phone.current()).getTitle().equals("Error"));
        assertEquals("The name TAKEN is taken. Please choose another.", phone.alert());
        phone.fill((Form) phone.current(), "ace", "pw", "0123");
        Phone.waitUntil("the welcome", () -> phone.inStage(1) && phone.current() == phone.get("GunsMIDlet", "navigator"));
        // The password was stored as the game sent it, upper-cased from "pw".
        assertEquals("PW", server.accounts.get("ACE").password);
        assertEquals(false, phone.get("GameUi", "firstRun"));
        phone.press('5');
        Phone.waitUntil("the main menu", () -> phone.inMenu(1));

        phone.press('5');
        Phone.waitUntil("the profile", () -> phone.inStage(5));
        // 200 is the cash every new Account starts with.
        assertEquals(200, phone.get("GameUi", "cash"));
        phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil("the main menu", () -> phone.inMenu(1));
        // With the server down, the profile still opens, so its data came from the first fetch of
        // this run.
        server.stop();
        phone.press('5');
        Phone.waitUntil("the profile", () -> phone.inStage(5));
        // Started again on the same port so that WithServer's stopServer has a running server to
        // stop.
        server = GameServer.start(Integer.getInteger("server.port"));
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }
}
