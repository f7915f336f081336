/*
 * Starts with No at the sound prompt (the right soft key), then checks the defaults in memory and
 * in the record store. It changes the game options (menu 5) and sound options (menu 6) through
 * keys, and finally reloads them the way the game does at start. All tests share one MIDlet run in
 * name order, and each returns to the main menu. Record 1 holds the game options and record 2 the
 * sound options.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** No at the sound prompt, then the game and sound options: saved, used, read back at start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.waitFor("the sound prompt", () -> Phone.screen() == 2);
        Ui.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the title screen", () -> Phone.screen() == 8);
        Ui.press(Phone.FIRE);
        Phone.waitFor("the main menu", Phone.menuIs(1));
    }

    /**
     * Copies the first count setting values so the tests can ignore the trailing entries.
     * Arrays.copyOf pads with zeros if count is longer than the array.
     */
    private static int[] settings(int count) {
        return Arrays.copyOf(ScreenSet.getSettingValues(), count);
    }

    @Test
    public void a_noAtThePromptKeepsSilentAndTheDefaultsHold() throws Exception {
        assertFalse(Options.soundEnabled);
        // The first byte of record 2 is the music setting, and it is 0 after No.
        assertEquals(0, Ui.record(2)[0]);
        assertFalse(Ui.playing());
        // Record 1 stores menu positions, not values. Positions 1, 2, 0 read as 2 rounds, 30 s and
        // difficulty 1. Later, positions 3, 6, 3 read as 4 rounds, no limit (-1) and difficulty 4.
        assertArrayEquals(new byte[] {1, 2, 0}, Ui.record(1));
        // 2 rounds, 30 s, difficulty 1, music off, vibration off, padding, the four toggles off
        assertArrayEquals(new int[] {2, 30, 1, 0, 0, 0, 0, 0, 0, 0, 0}, ScreenSet.getSettingValues());
    }

    @Test
    public void b_gameOptionsAreSavedAndUsedByTheNextFight() throws Exception {
        Ui.choose(2);
        Phone.waitFor("options", Phone.menuIs(4));
        Ui.choose(0);
        Phone.waitFor("game options", Phone.menuIs(5));
        assertEquals(0, Phone.menu().cursor);
        // Two RIGHT presses move the rounds from position 1 to 3, that is from 2 to 4 rounds.
        Ui.press(Phone.RIGHT);
        Ui.press(Phone.RIGHT);
        Ui.press(Phone.DOWN);
        // Starting at position 2 (30 s), the third LEFT wraps to position 6, the last one, whose
        // value is -1.
        for (int i = 0; i < 3; i++) {
            Ui.press(Phone.LEFT); // 20 s, 10 s, then wraps to no limit
        }
        Ui.press(Phone.DOWN);
        Ui.press(Phone.LEFT); // wraps to the hardest
        Ui.press(Phone.RIGHT_SOFT);
        Phone.waitFor("options", Phone.menuIs(4));
        assertArrayEquals(new byte[] {3, 6, 3}, Ui.record(1));
        // The values in memory match the saved positions before any fight reads them.
        assertArrayEquals(new int[] {4, -1, 4}, settings(3));
        Ui.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", Phone.menuIs(1));
        // The Options statics read inside the fight show that the saved choices are applied to it.
        Ui.toFight(0);
        assertEquals(4, Options.roundsToWin);
        assertEquals(-1, Options.timeLimit);
        assertEquals(4, Options.difficulty);
        Ui.quitFight();
        Phone.waitFor("the main menu", Phone.menuIs(1));
    }

    @Test
    public void c_soundOptionsPlayOrStopTheMusicAndAreSaved() throws Exception {
        Ui.choose(2);
        Phone.waitFor("options", Phone.menuIs(4));
        Ui.choose(1);
        Phone.waitFor("sound options", Phone.menuIs(6));
        // RIGHT on the music line turns music on at once with track 0, the menu track. LEFT turns
        // it off again at once.
        Ui.press(Phone.RIGHT);
        assertTrue(Options.soundEnabled);
        assertTrue(Ui.playing());
        assertEquals(0, AppState.queuedTrack);
        Ui.press(Phone.LEFT);
        assertFalse(Options.soundEnabled);
        assertFalse(Ui.playing());
        // RIGHT turns the music back on, then DOWN and RIGHT enable vibration, giving record 2 the
        // bytes 1, 1, 0, 0.
        Ui.press(Phone.RIGHT);
        Ui.press(Phone.DOWN);
        Ui.press(Phone.RIGHT);
        assertTrue(Options.vibrationEnabled);
        Ui.press(Phone.RIGHT_SOFT);
        Phone.waitFor("options", Phone.menuIs(4));
        assertArrayEquals(new byte[] {1, 1, 0, 0}, Ui.record(2));
        assertTrue(Ui.playing());
        Ui.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", Phone.menuIs(1));
    }

    @Test
    public void d_savedOptionsSurviveAReload() throws Exception {
        // Clears the in-memory menu values and the two statics, so the asserts below can only pass
        // if the reload reads them back from the record store.
        Phone.menu().setValues(5, new byte[3]);
        Phone.menu().setValues(6, new byte[4]);
        Options.soundEnabled = false;
        Options.vibrationEnabled = false;
        // What AppState.initGame does at each start: the store exists, so no default overwrites it.
        assertTrue(ScreenSet.initRecords());
        ScreenSet.loadSettings();
        GameManager.loadOptions();
        // 4, -1 and 4 come from record 1, and 1, 1 from music and vibration in record 2.
        assertArrayEquals(new int[] {4, -1, 4, 1, 1}, settings(5));
        assertTrue(Options.soundEnabled && Options.vibrationEnabled);
    }
}
