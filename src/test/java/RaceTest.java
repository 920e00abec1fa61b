/*
 * Drives zone 0 practice races and reads the race object and TrackScreen's static driver through
 * Phone. The checks cover speed and the brake, steering, turbo, pausing by key and by hiding the
 * screen, quitting, rival spawn times, the checkpoint deadline and edge crashes. Each test fails
 * if exception text reached the captured output.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 6: the race, and the rules it rests on. */
public class RaceTest {
    @Test
    public void raceSteersBrakesTakesTurboAndPauses() {
        Phone phone = Phone.start();
        Object race = phone.practice(0);
        Object driver = phone.driver();

        Phone.waitUntil("speed", () -> (Integer) Phone.get(driver, "value") >= 200);
        int speed = (Integer) Phone.get(driver, "value");
        phone.press('8');
        // '8' must bring the speed below the value sampled once it reached 200.
        Phone.waitUntil("the brake", () -> (Integer) Phone.get(driver, "value") < speed);

        phone.hold('4');
        // 200 is the position a crash recovery sets, so going below it shows a move left.
        Phone.waitUntil("a move left", () -> (Integer) Phone.get(driver, "position") < 200);
        phone.release('4');
        // Waiting for leftHeld to clear makes sure the sampled position comes after the left key
        // is let go.
        Phone.waitUntil("the key let go", () -> !(Boolean) Phone.get(driver, "leftHeld"));
        int position = (Integer) Phone.get(driver, "position");
        phone.hold('6');
        Phone.waitUntil("a move right", () -> (Integer) Phone.get(driver, "position") > position);
        phone.release('6');
        Phone.waitUntil("the key let go", () -> !(Boolean) Phone.get(driver, "rightHeld"));

        // No key is pressed here, so the wait ends only when charging turns true during the ride.
        Phone.waitUntil("a diamond's turbo", () -> (Boolean) Phone.get(driver, "charging"));

        phone.press(Phone.RIGHT_SOFT);
        // press waits for the event queue, so suspended can be read at once. elapsed must then
        // stay the same across a 500 ms pause.
        assertEquals(true, Phone.get(race, "suspended"));
        long elapsed = (Long) Phone.get(race, "elapsed");
        Phone.pause(500);
        assertEquals(elapsed, Phone.get(race, "elapsed"));
        phone.press(Phone.FIRE);
        assertEquals(false, Phone.get(race, "suspended"));

        Display display = Display.getDisplay(phone.midlet);
        // Putting another screen up suspends the race. After the game screen is put back, DOWN and
        // FIRE on the pause menu end it.
        display.setCurrent(new Form("Call"));
        Phone.waitUntil("the pause on hiding", () -> (Boolean) Phone.get(race, "suspended"));
        display.setCurrent((Displayable) phone.get("GunsMIDlet", "navigator"));
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(true, Phone.get(race, "gameOver"));
        // The race was quit unfinished, and finalTime gets the same value as in the
        // missed-checkpoint test.
        assertEquals(268435455L, phone.get("TrackScreen", "finalTime"));
        Phone.waitUntil("the zone menu", () -> phone.inMenu(3));
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }

    @Test
    public void rivalOnTheRightLaneStopsTheTurbo() {
        Phone phone = Phone.start();
        Object race = phone.practice(0);
        Object driver = phone.driver();
        int[] rivals = (int[]) phone.get("TrackScreen", "spawnTimes");
        int spacing = ((int[]) phone.get("TrackScreen", "segmentDurations"))[0];
        // The first value of each triple is its index divided by 3, times the first segment's
        // duration: i = 3 gives spacing, and i = 6 gives 2 × spacing.
        for (int i = 0; i < rivals.length; i += 3) {
            assertEquals(i / 3 * spacing, rivals[i]);
        }
        boolean charged = false;
        while (!(Boolean) Phone.get(race, "complete")) {
            int position = (Integer) Phone.get(driver, "position");
            // Short taps hold the rider between 300 and 370, the right-hand lane of the test's
            // name.
            if (position < 300 || position > 370) {
                int key = position < 300 ? '6' : '4';
                phone.hold(key);
                Phone.pause(150);
                phone.release(key);
            }
            boolean charging = (Boolean) Phone.get(driver, "charging");
            // Passes when one sample was charging and the next is not, with speed 0. charged
            // carries the previous sample.
            if (charged && !charging && (Integer) Phone.get(driver, "value") == 0) {
                assertFalse(Phone.output(), Phone.output().contains("Exception"));
                return;
            }
            charged = charging;
            Phone.pause(40);
        }
        fail("no rival stopped the turbo");
    }

    @Test
    public void missedCheckpointDeadlineEndsTheRace() {
        Phone phone = Phone.start();
        Object race = phone.practice(0);
        ((int[]) Phone.get(race, "checkpointTimes"))[1] = 2500;
        Phone.waitUntil("the deadline", () -> (Boolean) Phone.get(race, "gameOver"));
        assertEquals(false, Phone.get(race, "complete"));
        assertEquals(268435455L, phone.get("TrackScreen", "finalTime"));
        phone.press('0');
        Phone.waitUntil("the zone menu", () -> phone.inMenu(3));
        // A race that ends on a missed deadline sets no best time.
        assertEquals(false, phone.get("GameUi", "hasBestTime"));
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }

    @Test
    public void crossingAnEdgeCrashesAndRecovers() {
        Phone phone = Phone.start();
        phone.practice(0);
        Object driver = phone.driver();
        phone.hold('4');
        Phone.waitUntil("the crash", () -> !(Boolean) Phone.get(driver, "ready"));
        phone.release('4');
        Phone.waitUntil("the recovery", () -> (Boolean) Phone.get(driver, "ready"));
        // After the crash clears ready, the recovery sets it again and puts the rider at position
        // 200.
        assertEquals(200, Phone.get(driver, "position"));
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }
}
