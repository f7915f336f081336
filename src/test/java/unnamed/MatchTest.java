/*
 * Runs one arcade match in the shared fight that start enters once, and the tests run in name
 * order. Each test leaves the fight where the next one begins. Test a wins the deciding round by
 * knockout and checks the victory pose, message text 8 and the next opponent. Test b loses a round
 * through Fight.timeOutBehind, which opens the continue menu (menu 18), and checks Yes. Test c
 * does the same and checks No.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Arcade matches (issue 3): the next opponent, and the continue menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
        Ui.toFight(0);
    }

    /**
     * Reads the static field headSlot2 of GameScreen by reflection, with a null receiver, and the
     * tests treat it as the current opponent.
     */
    private static int opponentSlot() throws Exception {
        return Ui.field(GameScreen.class, "headSlot2").getInt(null);
    }

    @Test
    public void a_winningTheMatchPosesThenBringsTheNextOpponentOfTheList() throws Exception {
        assertEquals(7, opponentSlot());
        // One win short of Options.roundsToWin makes this knockout decide the match rather than a
        // single round.
        Fight.one().wins = Options.roundsToWin - 1;
        Fight.knockOut();
        Phone.waitFor("the victory pose", () -> Fight.one().currentMove == Fight.one().victoryMove);
        assertEquals(AppState.getText(8), Fight.get("message"));
        // State 10 is the one the other tests wait on as the fight under way again.
        Fight.waitState(10);
        assertEquals(2, Fight.getInt("currentRound"));
        assertEquals(2, GameManager.getSubState());
        assertEquals("list item 1 is head slot 4", 4, opponentSlot());
        assertEquals(0, Fight.one().wins);
    }

    @Test
    public void b_aLostMatchOffersToContinueAndYesFightsTheSameOpponentAgain() throws Exception {
        // The second fighter is one win short, so this timeout loses the match and the continue
        // menu follows.
        Fight.two().wins = Options.roundsToWin - 1;
        Fight.timeOutBehind();
        Phone.waitFor("the continue menu", () -> GameScreen.getState() == 3 && Phone.menu().currentMenu == 18);
        assertEquals(AppState.getText(9), Fight.get("message"));
        // Item 0 is Yes. The opponent slot stays at 4, the opponent test a brought in, and the
        // lost round's win count is cleared.
        Ui.choose(0);
        Fight.waitState(10);
        assertEquals(0, Fight.two().wins);
        assertEquals(68, Fight.one().health);
        assertEquals(4, opponentSlot());
        assertEquals(2, Fight.getInt("currentRound"));
    }

    @Test
    public void c_noAtTheContinueMenuGoesBackToTheMainMenu() throws Exception {
        Fight.two().wins = Options.roundsToWin - 1;
        Fight.timeOutBehind();
        Phone.waitFor("the continue menu", () -> GameScreen.getState() == 3 && Phone.menu().currentMenu == 18);
        // Item 1 is No.
        Ui.choose(1);
        Phone.waitFor("the main menu", Phone.menuIs(1));
    }
}
