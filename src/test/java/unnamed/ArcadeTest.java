/*
 * Tests run in name order and share one arcade fight, so each test starts from what the previous
 * one left. Test a enters the fight, then sets three round wins and freezes the timer so that
 * rounds end only when a test ends them. Wins then add up across tests: c gives player one a win,
 * d gives the computer one, and e gives player one a second. With three needed, the match is still
 * open when f forces its final knockout.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Arcade (issue 3): a mirror match, the rules of a round (hit, guard, the three ends), the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArcadeTest {
    @BeforeClass
    public static void start() throws Exception {
        // The main menu is reached once for the whole class.
        Phone.toMainMenu();
    }

    /** The colours a fighter paints standing at the centre of a blank screen. */
    private static int[] colours(KeyInput fighter) {
        Image image = Image.createImage(176, 206);
        Graphics g = image.getGraphics();
        fighter.setScreenPosition(88, 100);
        fighter.paint(g);
        int[] rgb = new int[176 * 206];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 206);
        // The mutable image starts white, so only the fighter's pixels are kept; alpha is masked
        // off, and the sorted distinct values form a palette that does not depend on where the
        // pixels lie.
        return java.util.Arrays.stream(rgb).filter(c -> (c & 0xFFFFFF) != 0xFFFFFF).distinct().sorted().toArray();
    }

    @Test
    public void a_theFirstOpponentOfTheChosenFighterIsAMirrorMatchInTheOtherPalette() throws Exception {
        Ui.choose(0);
        Phone.waitFor("the play modes", Phone.menuIs(2));
        Ui.choose(0);
        Phone.waitFor("character select", () -> Phone.screen() == 11);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the intro", () -> AppState.state == 100 && GameScreen.getState() == 4);
        // The intro goes through fight state 11 before the round reaches state 10, where the fight
        // runs.
        Fight.waitState(11);
        Fight.waitState(10);
        assertEquals(0, GameScreen.gameMode);
        assertEquals("fighter 6 meets the first of the list, 6", 6, GameManager.getMenuItems()[1]);
        assertEquals(7, Ui.field(GameScreen.class, "headSlot2").getInt(null));
        assertTrue(Fight.one() instanceof BasicCar);
        assertTrue(Fight.two() instanceof TimedCar);
        // The 1500 ms tolerance covers the time the clock has already run since the round began.
        assertEquals(Options.timeLimit * 1000, Fight.getInt("timeLeft"), 1500);
        int[] first = colours(Fight.one());
        assertTrue(first.length > 0);
        assertNotEquals(java.util.Arrays.toString(first), java.util.Arrays.toString(colours(Fight.two())));
        // Three wins leave room for the wins given in c, d and e without ending the match before
        // f.
        Options.roundsToWin = 3;
        Options.timerFrozen = true;
    }

    @Test
    public void b_aPunchInReachTakesItsDamageAndAStandingGuardBlocksIt() throws Exception {
        // A roll of 99 never guards, and a thinkDelay that never runs out keeps the computer
        // still.
        Fight.computer(99, false);
        Fight.place(6144);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the punch to end", () -> Fight.one().currentMove == Fight.one().idleMove);
        // Both fighters start at 68 health, so the computer loses exactly the damage stored in
        // column 2 of move 19.
        assertEquals(68 - Fight.one().getMoveData(19, 2), Fight.two().health);
        // The bar is 44 units wide, so scaling it to 68 should give about the 64 health left,
        // within 2.
        assertEquals(64, HudBar.barFill[1] * 68 / 44, 2);

        // A roll of 0 guards every attack, so health stays at the 64 left by the first punch.
        Fight.computer(0, false);
        Fight.place(6144);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the punch to end", () -> Fight.one().currentMove == Fight.one().idleMove);
        assertEquals("guarded", 64, Fight.two().health);
    }

    @Test
    public void c_aKnockoutEndsTheRoundAndCountsAWin() throws Exception {
        // Test b showed that a punch takes 4 health, so the 4 health that knockOut leaves makes
        // this punch end the round.
        Fight.knockOut();
        assertEquals(3, Fight.two().fightState);
        assertEquals(1, Fight.one().wins);
        assertEquals(0, Fight.two().wins);
        assertEquals(AppState.getText(11), Fight.get("message"));
        Fight.waitState(10);
        // The next round restores full health, and the first HUD slot shows player one's single
        // win as one dot.
        assertEquals(68, Fight.two().health);
        assertEquals(1, HudBar.dots[0]);
    }

    @Test
    public void d_aTimeOutGivesTheRoundToTheHealthierFighter() throws Exception {
        // The timer is unfrozen and 200 ms remain, so time runs out within a few frames. Player
        // one has 30 health against 68, which gives the round to the computer.
        Options.timerFrozen = false;
        Fight.between(() -> {
            Fight.one().setHealth(30);
            Fight.set("timeLeft", 200);
        });
        Fight.waitState(5);
        assertEquals(AppState.getText(12), Fight.get("message"));
        assertEquals(1, Fight.one().wins);
        assertEquals(1, Fight.two().wins);
        Fight.waitState(10);
        assertEquals(68, Fight.one().health);
        Options.timerFrozen = true;
    }

    @Test
    public void e_leavingTheRingLosesTheRound() throws Exception {
        Fight.computer(99, false);
        // 53500 world units is about 209 pixels from the centre, beyond where the ring ends.
        Fight.between(() -> Fight.two().setPosition(53500, 0));
        Fight.waitState(5);
        assertEquals(Fight.two().ringOutMove, Fight.two().currentMove);
        assertEquals(AppState.getText(13), Fight.get("message"));
        assertEquals(2, Fight.one().wins);
        // A y of 0 is the ring floor, so a non-zero y shows the fighter falling out of the ring.
        assertFalse(Fight.two().y == 0);
    }

    @Test
    public void f_beatingTheLastOpponentShowsTheEndingThenTheTitle() throws Exception {
        Fight.waitState(10);
        Fight.between(() -> {
            GameManager.setSubState(8);
            Fight.set("currentRound", 8);
            // Player one is left one win short of roundsToWin, so the knockout that follows
            // decides the match.
            Fight.one().wins = Options.roundsToWin - 1;
        });
        Fight.knockOut();
        Phone.waitFor("the ending", Phone.menuIs(12));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the title screen", () -> Phone.screen() == 8);
    }
}
