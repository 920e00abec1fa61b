/*
 * Drives the main menu and the instructions page by key presses through Phone. It checks the
 * cursor index, the help page index and the game's exit, and fails if any exception text reached
 * the captured output.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 2 and 3: the main menu and the instructions. */
public class MenuTest {
    @Test
    public void mainMenuCursorWrapsAndBackExits() {
        Phone phone = Phone.start();
        phone.press(Phone.UP);
        // UP at index 0 wraps the cursor to 3, and DOWN at 3 wraps it back to 0.
        assertEquals(3, phone.menuIndex());
        phone.press(Phone.DOWN);
        assertEquals(0, phone.menuIndex());
        phone.press('0');
        Phone.waitUntil("the game to exit", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }

    @Test
    public void instructionsPageOnAndBackToTheMenu() {
        Phone phone = Phone.start();
        // Two DOWNs reach index 2, and '5' opens it as message stage 6. There, '5' and FIRE each
        // turn one page.
        phone.press(Phone.DOWN, Phone.DOWN, '5');
        Phone.waitUntil("the instructions", () -> phone.inStage(6));
        Object help = phone.scene();
        phone.press('5');
        assertEquals(1, Phone.get(help, "pageIndex"));
        phone.press(Phone.FIRE);
        assertEquals(2, Phone.get(help, "pageIndex"));
        phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil("the main menu", () -> phone.inMenu(1));
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }
}
