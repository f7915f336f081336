/*
 * Checks the combo trial reached through play mode 2 with three tests that share one fight, which
 * start sets up once. Tests run in name order, so each begins where the previous one stopped. The
 * first performs combo 1 and waits for combo 2, the second steps with # and *, and the third jumps
 * to the last combo and performs it, expecting the trial to end at character select.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Trial (issue 3): doing the shown combo advances, # and * step, past the last one it ends. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
        Ui.toFight(2);
    }

    /**
     * The round counter and the trial index must move together, so each step is checked on both.
     */
    private static void assertCombo(int round) {
        assertEquals(round, Fight.getInt("currentRound"));
        assertEquals(round, Fight.getInt("trialIndex"));
    }

    @Test
    public void a_doingTheComboAdvancesToTheNextOne() throws Exception {
        assertEquals(2, GameScreen.gameMode);
        assertCombo(1);
        assertEquals(0x6, KeyInput.challengeCombos[0]);
        Phone.press(Phone.FIRE);
        // The advance happens on the game loop after the press, so the test polls for it.
        Phone.waitFor("the next combo", () -> Fight.getInt("currentRound") == 2);
        assertCombo(2);
        assertEquals("no damage in trial", 68, Fight.two().health);
    }

    @Test
    public void b_poundAndStarStepThroughTheCombos() throws Exception {
        Phone.press('#');
        // From combo 2, # moves one combo forward to 3.
        assertCombo(3);
        Phone.press('*');
        Phone.press('*');
        // Each * moves one combo back, 3 to 2 to 1.
        assertCombo(1);
    }

    @Test
    public void c_pastTheLastComboTheTrialEndsAndReturnsToCharacterSelect() throws Exception {
        // challengeCombos.length is the last combo in the 1-based numbering that assertCombo uses.
        Fight.between(() -> Fight.set("currentRound", KeyInput.challengeCombos.length));
        assertEquals(0x436, KeyInput.challengeCombos[63]);
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Fight.waitState(5);
        // Screen 11 is the character select that Ui.toFight also waits for.
        Phone.waitFor("character select", () -> Phone.screen() == 11);
        assertEquals(2, GameManager.getUiState());
    }
}
