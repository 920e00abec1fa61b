/*
 * Checks the options menu. With the file record store, sound and vibrate settings toggled in one
 * emulator start are read back in the next. Typing 763 on the options menu turns the cheat on and
 * steps its preset. A practice race then shows the preset in the bike's speed values, in a hold at
 * the left edge without a crash, and in '5' toggling the turbo.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** Job 4: sound and vibrate kept in record 1, and the cheat code. */
public class OptionsTest {
    /**
     * Children are deleted first, because File.delete removes a directory only once it is empty.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    @Test
    public void soundAndVibrateAreKeptAfterARestart() {
        // Clearing the emulator's saved data makes the first start use the defaults: sound on,
        // vibrate off.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        Phone phone = Phone.start("--rms", "file");
        assertEquals(true, phone.get("GameUi", "soundEnabled"));
        assertEquals(false, phone.get("GameUi", "vibrateEnabled"));
        phone.press(Phone.UP, '5');
        Phone.waitUntil("the options", () -> phone.inMenu(7));
        // '5' toggles the first option, sound, and DOWN then '5' toggles the second, vibrate.
        phone.press('5', Phone.DOWN, '5');
        phone.press('0');
        Phone.waitUntil("the main menu", () -> phone.inMenu(1));

        // The second start opens the same file store, and startWith first lets the earlier game
        // finish its work.
        Phone again = Phone.start("--rms", "file");
        assertEquals(false, again.get("GameUi", "soundEnabled"));
        assertEquals(true, again.get("GameUi", "vibrateEnabled"));
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }

    @Test
    public void cheatCodeCyclesThePresetWhichTunesTheBikeHoldsTheEdgesAndTogglesTurbo() {
        Phone phone = Phone.start();
        phone.press(Phone.UP, '5');
        Phone.waitUntil("the options", () -> phone.inMenu(7));
        assertEquals(false, phone.get("GameUi", "cheatEnabled"));
        // The first 763 turns the cheat on at preset 1, and each later one steps the preset, here
        // to 2.
        phone.press('7', '6', '3');
        assertEquals(true, phone.get("GameUi", "cheatEnabled"));
        assertEquals(1, phone.get("GameUi", "cheatPreset"));
        phone.press('7', '6', '3');
        assertEquals(2, phone.get("GameUi", "cheatPreset"));
        phone.press('0');
        Phone.waitUntil("the main menu", () -> phone.inMenu(1));

        Object race = phone.practice(0);
        Object driver = phone.driver();
        assertEquals(60, phone.get("ChargeSprite", "baseSpeed"));
        assertEquals(1000, phone.get("ChargeSprite", "limitMax"));
        phone.hold('4');
        // With this preset, holding left at the edge keeps ready true at position 0. In RaceTest,
        // without the cheat, the same hold crashes the rider.
        Phone.waitUntil("the left edge", () -> (Integer) Phone.get(driver, "position") == 0);
        Phone.pause(500);
        phone.release('4');
        assertEquals(true, Phone.get(driver, "ready"));
        assertEquals(0, Phone.get(driver, "position"));

        boolean charging = (Boolean) Phone.get(driver, "charging");
        phone.press('5');
        Phone.waitUntil("the turbo to toggle", () -> (Boolean) Phone.get(driver, "charging") != charging);
        assertFalse((Boolean) Phone.get(race, "gameOver"));
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }
}
