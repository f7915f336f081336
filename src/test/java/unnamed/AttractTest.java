package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Demo (issue 3): 20 s on the title without a key, two computer fighters fight; a key leaves, and
 * the options hold after it. */
public class AttractTest {
    @Test
    public void theTitleStartsADemoFightThatAKeyLeaves() throws Exception {
        Phone.start();
        Phone.waitFor("the sound prompt", () -> Phone.screen() == 2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the title screen", () -> Phone.screen() == 8);
        // vibration on, as the options menu saves it
        RecordStore store = RecordStore.openRecordStore("VFM", false);
        byte[] sound = store.getRecord(2);
        // Byte 1 of record 2 is the vibration flag, set both stored and in memory.
        sound[1] = 1;
        store.setRecord(2, sound, 0, sound.length);
        store.closeRecordStore();
        Options.vibrationEnabled = true;
        long title = System.currentTimeMillis();
        // Fifteen seconds asleep, then the wait; the fight must start 20 seconds after the title,
        // ±2.
        Thread.sleep(15000);
        Fight.waitState(10);
        assertEquals(20, (System.currentTimeMillis() - title) / 1000, 2);
        assertEquals(4, GameScreen.gameMode);
        assertTrue(Fight.one() instanceof TimedCar);
        assertTrue(Fight.two() instanceof TimedCar);
        // 136 is both fighters at full 68.
        Phone.waitFor("a hit", () -> Fight.one().health + Fight.two().health < 136);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", Phone.menuIs(1));
        Ui.toFight(0);
        assertTrue("the saved vibration option holds after the demo", Options.vibrationEnabled);
    }
}
