/*
 * Checks the ranking as menu 14 shows it and as the record store holds it. Record 5 is the table
 * of names and scores separated by '\0', and record 6 is a one-byte flag for a new best.
 * survivalEnds sets the state of a finished survival run. command then fills the name field and
 * fires the form's OK or Cancel command. Tests run in name order, and each insert changes the
 * table the next test sees.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The ranking: its default table, and the name entry a survival score opens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu();
    }

    /** The ranking as the menu shows it: each row's place and name, then its score. */
    private static String[][] rows() throws Exception {
        // Reads the private multiItems field of the current TextRenderer.
        return (String[][]) Ui.field(TextRenderer.class, "multiItems").get(Phone.menu());
    }

    /** The record's fields, split at each '\0'. */
    private static String[] table() throws Exception {
        return new String(Ui.record(5)).split("\0");
    }

    /** A survival run ends with this score, as GameScreen ends it: back to the title screen. */
    private static void survivalEnds(int score) throws Exception {
        // The score travels as the sub state, which SurvivalTest shows counting the opponents
        // beaten. Screen 2 is set last, inside Ui.betweenFrames with the other two.
        Ui.betweenFrames(() -> {
            GameManager.setUiState(1);
            GameManager.setSubState(score);
            GameManager.setScreen(2);
        });
    }

    private static Object current() {
        return Display.getDisplay(AppState.midlet).getCurrent();
    }

    /**
     * Sets the text of the private name field, looks up the named Command field, and calls
     * commandAction on the ScreenSet with a null Displayable.
     */
    private static void command(String name, String text) throws Exception {
        ScreenSet screens = GameManager.getTitleScreen();
        ((TextField) Ui.field(ScreenSet.class, "nameField").get(screens)).setString(text);
        Command command = (Command) Ui.field(ScreenSet.class, name).get(screens);
        Ui.betweenFrames(() -> screens.commandAction(command, null));
    }

    @Test
    public void a_defaultTableHasTwentyFallingScores() throws Exception {
        Ui.choose(1);
        Phone.waitFor("the ranking", Phone.menuIs(14));
        String[][] rows = rows();
        // The default table has 20 rows named CPU. The place is padded to two characters (" 1." to
        // "20."), and the scores fall from 20 to 1. Score 1 uses text 22 and every other score
        // text 23.
        assertEquals(20, rows.length);
        for (int i = 0; i < 20; i++) {
            assertEquals((i < 9 ? " " : "") + (i + 1) + ". CPU", rows[i][0]);
            assertEquals((20 - i) + AppState.getText(i == 19 ? 22 : 23), rows[i][1]);
        }
        Ui.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", Phone.menuIs(1));
    }

    @Test
    public void b_aSurvivalRecordAsksANameRefusesAnEmptyOneAndInsertsInOrder() throws Exception {
        survivalEnds(5);
        Phone.waitFor("the name entry", () -> current() instanceof Form);
        Form form = (Form) current();
        assertEquals(AppState.getText(35), form.getTitle());
        // An empty name must leave record 5 byte for byte unchanged and keep the same form on
        // screen.
        byte[] before = Ui.record(5);
        command("okCommand", "");
        assertArrayEquals("an empty name is refused", before, Ui.record(5));
        assertSame(form, current());
        command("okCommand", "ACE");
        Phone.waitFor("the ranking", Phone.menuIs(14));
        Phone.waitFor("the canvas again", () -> current() == AppState.instance);
        // Score 5 ties the default CPU 5 at place 16, and ACE goes after it at place 17. Fields 30
        // to 35 then read CPU 5, ACE 5, CPU 4. The old last score, 1, falls off, so field 39 is 2
        // and the table still has 40 fields.
        assertEquals("17. ACE", rows()[16][0]);
        String[] table = table();
        assertEquals("the table keeps 20 names and scores", 40, table.length);
        assertEquals("CPU 5 ACE 5 CPU 4", String.join(" ", java.util.Arrays.copyOfRange(table, 30, 36)));
        assertEquals("2", table[39]);
        Ui.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", Phone.menuIs(1));
    }

    @Test
    public void c_cancelSkipsTheEntryATopScoreSetsTheFlagAndTheLastScoreAsksNothing() throws Exception {
        // Score 30 beats every row. Cancel leaves record 5 as it was and record 6 at 0, while OK
        // with TOP puts it first and sets record 6 to 1.
        survivalEnds(30);
        byte[] before = Ui.record(5);
        command("cancelCommand", "NOT");
        Phone.waitFor("the ranking", Phone.menuIs(14));
        assertArrayEquals(before, Ui.record(5));
        assertArrayEquals(new byte[] {0}, Ui.record(6));
        survivalEnds(30);
        command("okCommand", "TOP");
        Phone.waitFor("the ranking", Phone.menuIs(14));
        assertEquals(" 1. TOP", rows()[0][0]);
        assertEquals(40, table().length);
        assertArrayEquals("a new best is flagged", new byte[] {1}, Ui.record(6));
        // After the two inserts the last row holds 3. A tie goes after the equal score, which
        // would be past place 20, so no name entry opens and the run returns to the title screen.
        survivalEnds(3);
        Phone.waitFor("the title screen, no name asked", () -> Phone.screen() == 8);
    }
}
