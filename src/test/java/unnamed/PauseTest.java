/*
 * Goes from the main menu through character select into a fight with fighter 1. It pauses that
 * fight in three ways: the pause menu, the MIDlet's pauseApp, and a last-frame time set 3.5 s in
 * the past. Each time it checks that the music stops and that track 2 plays again on resume. Tests
 * run in name order and each leaves the state the next expects: e quits to the main menu and f
 * starts a new fight. AppState.state is 100 in a fight, 4 on the pause screen and 10 in the menus.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Character select, then in a fight: the pause menu, the phone's pause and a late frame, and the
 * music through them (issue 5: the player made for the queued track, stopped, restarted).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
    }

    /**
     * Reads the private selection field of the ScreenSet that GameManager.getTitleScreen returns.
     */
    private static int selection() throws Exception {
        return Ui.field(ScreenSet.class, "selection").getInt(GameManager.getTitleScreen());
    }

    /**
     * Waits until the track is queued and a player is playing, since a queued track alone does not
     * prove the player was restarted.
     */
    private static void assertTrackPlays(int track) throws InterruptedException {
        Phone.waitFor("the player started for track " + track, () -> AppState.queuedTrack == track && Ui.playing());
    }

    @Test
    public void a_characterSelectMovesOnTheGridShowsTheProfileAndGoesBack() throws Exception {
        Ui.choose(0);
        Phone.waitFor("the play modes", Phone.menuIs(2));
        Ui.choose(0);
        Phone.waitFor("character select", () -> Phone.screen() == 11);
        // From selection 0: LEFT wraps to 7, RIGHT wraps back to 0, RIGHT goes to 1, UP goes to 5
        // and DOWN returns to 1.
        int[] keys = {Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.DOWN};
        int[] expected = {7, 0, 1, 5, 1};
        for (int i = 0; i < keys.length; i++) {
            Ui.press(keys[i]);
            assertEquals(expected[i], selection());
        }
        // For selection 1, row 1 of the profile panel pairs texts 76 and 94.
        String[][] panel = (String[][]) Ui.field(ScreenSet.class, "infoRows").get(GameManager.getTitleScreen());
        assertArrayEquals(new String[] {AppState.getText(76), AppState.getText(94)}, panel[1]);
        Ui.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the play modes", Phone.menuIs(2));
        // Going back resets the selection to 0.
        assertEquals(0, selection());
    }

    @Test
    public void b_fireStartsTheFightWithTheChosenFighterAndItsTrack() throws Exception {
        // Reads the private static trackData by reflection and checks the first four bytes of each
        // track.
        for (byte[] track : (byte[][]) Ui.field(MusicPlayer.class, "trackData").get(null)) {
            assertEquals("the four tracks of /1.pak are MIDI", "MThd", new String(track, 0, 4));
        }
        assertTrackPlays(0);
        Ui.choose(0);
        Phone.waitFor("character select", () -> Phone.screen() == 11);
        // RIGHT picks fighter 1. The fight then plays track 2, and GameManager.getFirstMenuItem
        // returns 1.
        Ui.press(Phone.RIGHT);
        Ui.press(Phone.FIRE);
        Phone.waitFor("the fight", () -> AppState.state == 100 && GameScreen.getState() == 10);
        assertEquals(1, GameManager.getFirstMenuItem());
        assertTrackPlays(2);
    }

    @Test
    public void c_pauseMenuStopsTheMusicAndResumeRestartsIt() throws Exception {
        Ui.press(Phone.RIGHT_SOFT);
        // The pause menu is GameScreen state 2 with menu 17. Its first item (text 67) is the one
        // FIRE takes, which resumes the fight.
        Phone.waitFor("the pause menu", () -> GameScreen.getState() == 2 && Phone.menu().currentMenu == 17);
        assertEquals(AppState.getText(73), Phone.menu().title);
        assertArrayEquals(new String[] {AppState.getText(67), AppState.getText(39), AppState.getText(68)}, Ui.items());
        assertFalse(Ui.playing());
        Ui.press(Phone.FIRE);
        Phone.waitFor("the fight", () -> GameScreen.getState() == 10);
        assertTrackPlays(2);
    }

    @Test
    public void d_phonePauseOrALateFrameShowsThePauseScreenUntilAKey() throws Exception {
        // Calls pauseApp directly, as the phone would when it interrupts the MIDlet.
        common.Main.instance.pauseApp();
        Phone.waitFor("the pause screen", () -> AppState.state == 4);
        assertFalse(Ui.playing());
        // Checking again after 200 ms shows that nothing restarts the music while the pause screen
        // is up.
        Thread.sleep(200);
        assertFalse("silent while paused", Ui.playing());
        Ui.press(Phone.FIRE);
        Phone.waitFor("the fight", () -> AppState.state == 100);
        assertTrackPlays(2);
        // Pushes lastFrameTime 3.5 s back on every 20 ms poll until the pause screen appears.
        Phone.waitFor("the pause screen", () -> {
            AppState.instance.lastFrameTime = System.currentTimeMillis() - 3500;
            return AppState.state == 4;
        });
        assertFalse(Ui.playing());
        // Any key leaves the pause screen; LEFT is used here.
        Ui.press(Phone.LEFT);
        Phone.waitFor("the fight", () -> AppState.state == 100 && GameScreen.getState() == 10);
        assertTrackPlays(2);
    }

    @Test
    public void e_quitAsksThenReturnsToTheMenuAndItsTrack() throws Exception {
        Ui.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", () -> Phone.menu().currentMenu == 17);
        // Item 2 (text 68) opens the quit question, menu 10, with the cursor on No. FIRE on No
        // goes back to the pause menu, and UP then moves the cursor to Yes.
        Ui.choose(2);
        Phone.waitFor("the quit question", () -> Phone.menu().currentMenu == 10);
        assertEquals("Back To Menu?", Phone.menu().title);
        assertEquals("the cursor starts on No", 1, Phone.menu().cursor);
        Ui.press(Phone.FIRE);
        Phone.waitFor("the pause menu", () -> Phone.menu().currentMenu == 17);
        Ui.choose(2);
        Phone.waitFor("the quit question", () -> Phone.menu().currentMenu == 10);
        Ui.press(Phone.UP);
        Ui.press(Phone.FIRE);
        Phone.waitFor("the main menu", Phone.menuIs(1));
        // Quitting puts AppState back in state 10 with track 0 queued.
        assertEquals(10, AppState.state);
        assertTrackPlays(0);
    }

    @Test
    public void f_withTheStoreGoneTheRightSoftKeyStillOpensThePauseMenu() throws Exception {
        Ui.toFight(0);
        // Deletes the "VFM" record store inside Fight.between while the fight runs. The right soft
        // key must still open the pause menu without it.
        Fight.between(() -> RecordStore.deleteRecordStore("VFM"));
        Ui.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", () -> GameScreen.getState() == 2 && Phone.menu().currentMenu == 17);
    }
}
