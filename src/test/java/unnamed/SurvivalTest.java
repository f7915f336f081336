/*
 * Runs one survival fight, started with Ui.toFight(1). Test a knocks out the first opponent and
 * checks the health carry-over, the count of opponents beaten and the next opponent. Test b then
 * loses by ring-out with a score of 5 set, which ends the run and opens the name entry form.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Survival (issue 3): no time limit, health carried over, the opponents beaten are the score. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SurvivalTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
        Ui.toFight(1);
    }

    @Test
    public void a_aWinCarriesTheHealthOverWithSeventeenMoreAgainstTheNextOpponent() throws Exception {
        assertEquals(1, GameScreen.gameMode);
        assertEquals(0, GameManager.getSubState());
        // Lets the fight run for a while before reading timeLeft, which survival keeps at
        // Integer.MAX_VALUE.
        Thread.sleep(300);
        assertEquals("no time limit", Integer.MAX_VALUE, Fight.getInt("timeLeft"));
        Fight.computer(99, false);
        // Health 40 plus 17 gives the 57 checked after the knockout, while the new opponent starts
        // at 68.
        Fight.between(() -> Fight.one().setHealth(40));
        Fight.knockOut();
        Fight.waitState(10);
        assertEquals(57, Fight.one().health);
        assertEquals(68, Fight.two().health);
        assertEquals("one opponent beaten", 1, GameManager.getSubState());
        assertEquals(4, Ui.field(GameScreen.class, "headSlot2").getInt(null));
    }

    @Test
    public void b_aLossEndsTheRunAndARecordScoreAsksForAName() throws Exception {
        Fight.between(() -> {
            GameManager.setSubState(5);
            // Setting sub state 5 first makes the lost run score 5. The position pushes the first
            // fighter out, and the ring-out move and the opponent's win follow.
            Fight.one().setPosition(-53500, 0);
        });
        Fight.waitState(5);
        assertEquals(Fight.one().ringOutMove, Fight.one().currentMove);
        assertEquals(1, Fight.two().wins);
        Phone.waitFor("the name entry", () -> Display.getDisplay(AppState.midlet).getCurrent() instanceof Form);
        assertEquals(5, GameManager.getSubState());
        // Once the name entry is up, GameManager no longer holds a game screen.
        assertTrue(GameManager.getGameScreen() == null);
    }
}
