/*
 * Checks practice races against the times kept in the PodStore record store. writeTimes and
 * readTimes share one record layout: a boolean, a short count, then that many ints. The tests use
 * records 2 to 5 for zones 0 to 3. finish() starts at the main menu, races a zone to completion,
 * presses '0' and returns finalTime. The tests cover the first saved time, a better and a worse
 * time, and the register question once all four zones have times.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 5 and 7: practice zones, their best times, and the practice result. */
public class PracticeTest {
    /**
     * setRecord overwrites an existing record, and the store is opened with create false. The game
     * must already have made both the store and the record.
     */
    static void writeTimes(int record, int... times) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(true);
        out.writeShort(times.length);
        for (int time : times) {
            out.writeInt(time);
        }
        RecordStore store = RecordStore.openRecordStore("PodStore", false);
        store.setRecord(record, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    /**
     * The record is copied out before the store closes. The leading boolean is read only to skip
     * it.
     */
    static int[] readTimes(int record) throws Exception {
        RecordStore store = RecordStore.openRecordStore("PodStore", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(record)));
        store.closeRecordStore();
        in.readBoolean();
        int[] times = new int[in.readShort()];
        for (int i = 0; i < times.length; i++) {
            times[i] = in.readInt();
        }
        return times;
    }

    /** Races the zone to the end and presses 0; returns the race's time. */
    static int finish(Phone phone, int zone) {
        Object race = phone.practice(zone);
        Phone.waitUntil("the finish", () -> (Boolean) Phone.get(race, "complete"));
        phone.press('0');
        Phone.waitUntil("the result", () -> phone.inStage(7));
        // finalTime is a static Long, narrowed to int to match the ints stored in the record.
        return (int) (long) (Long) phone.get("TrackScreen", "finalTime");
    }

    @Test
    public void firstPracticeTimeIsSavedShownAndListedOnTheZoneMenu() throws Exception {
        Phone phone = Phone.start();
        int time = finish(phone, 0);
        int[] saved = readTimes(2);
        // After a first City run, record 2 holds four times, with the race's time at index 3.
        assertEquals(4, saved.length);
        assertEquals(time, saved[3]);
        String body = (String) Phone.get(phone.scene(), "body");
        assertTrue(body, body.startsWith("Congratulations! Your time for the practice City track is "));
        phone.press('5');
        Phone.waitUntil("the zone menu", () -> phone.inMenu(3));
        String label = ((String[]) Phone.get(phone.scene(), "zoneLabels"))[0];
        assertTrue(label, label.startsWith("Best Time: "));
        // The label's text after "Best Time: " ends the result body, so both show the same
        // formatted time.
        assertTrue(body.endsWith(label.substring("Best Time: ".length())));
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }

    @Test
    public void betterTimeReplacesTheZoneRecordAndAWorseOneDoesNot() throws Exception {
        Phone phone = Phone.start();
        // Record 3 holds slow times up to 100000, so the zone 1 race lands at index 3. Record 4
        // holds times from 1000 to 4000, which the zone 2 race doesn't beat, so that record must
        // come back unchanged.
        writeTimes(3, 30000, 60000, 90000, 100000);
        writeTimes(4, 1000, 2000, 3000, 4000);
        int time = finish(phone, 1);
        assertEquals(time, readTimes(3)[3]);
        phone.press('5');
        Phone.waitUntil("the zone menu", () -> phone.inMenu(3));
        // finish() starts from the main menu, so the test returns there before racing zone 2.
        phone.press('0');
        Phone.waitUntil("the main menu", () -> phone.inMenu(1));
        finish(phone, 2);
        assertArrayEquals(new int[] {1000, 2000, 3000, 4000}, readTimes(4));
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }

    @Test
    public void allFourZonesTimedWhileUnregisteredAsksToRegister() throws Exception {
        Phone phone = Phone.start();
        for (int record = 2; record <= 5; record++) {
            writeTimes(record, 20000, 40000, 60000, 80000);
        }
        // With every zone timed, Practice asks the stage 10 question. '0' declines to the zone
        // menu, and '5' accepts and leads to the login menu.
        phone.press(Phone.DOWN, '5');
        Phone.waitUntil("the question", () -> phone.inStage(10));
        phone.press('0');
        Phone.waitUntil("the zone menu", () -> phone.inMenu(3));
        phone.press('0');
        Phone.waitUntil("the main menu", () -> phone.inMenu(1));
        phone.press(Phone.DOWN, '5');
        Phone.waitUntil("the question", () -> phone.inStage(10));
        phone.press('5');
        Phone.waitUntil("the login menu", () -> phone.inMenu(6));
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }
}
