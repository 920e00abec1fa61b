import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 1: the splash gives way to the main menu, and the first start creates records 1-5. */
public class StartTest {
    @Test
    public void splashGivesWayToTheMainMenuWithItsRecordsMade() throws Exception {
        Phone phone = Phone.start();
        RecordStore store = RecordStore.openRecordStore("PodStore", false);
        assertEquals(5, store.getNumRecords());
        store.closeRecordStore();
        assertEquals(0, phone.menuIndex());
        phone.press(Phone.DOWN);
        assertEquals(1, phone.menuIndex());
        assertFalse(Phone.output(), Phone.output().contains("Exception"));
    }
}
