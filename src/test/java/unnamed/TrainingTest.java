package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Training (issue 3): the computer demonstrates each move in turn, as HudBar's key 68 asks. */
public class TrainingTest {
    @Test
    public void theComputerDemonstratesTheMovesInTurnAndShowsTheirKeys() throws Exception {
        Phone.toMainMenu();
        Ui.toFight(3);
        assertEquals(3, GameScreen.gameMode);
        assertEquals("no time limit", -1, Options.timeLimit);
        int move = GameScreen.hintBase;
        for (int i = 0; i < 3; i++) {
            // moves 14..38 have keys: the queue holds them in turn, then starts again
            int next = move < 14 || move == 38 ? 14 : move + 1;
            Phone.waitFor("the demonstration of move " + next, () -> GameScreen.hintBase == next);
            Phone.waitFor("move " + next + " played", () -> Fight.two().currentMove == next);
            move = next;
        }
        // The demonstrations leave fighter one's health at its starting 68.
        assertEquals(68, Fight.one().health);
    }
}
