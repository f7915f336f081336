/*
 * Walks the main menu through key presses in name order, with DevCredit set as a JAD property at
 * start. Each test but the last starts and ends on the main menu (menu 1), so the next can start
 * there. Items are compared with text ids through Ui.texts. The exit test ends the MIDlet, so it
 * has to run last.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu and its menus as buildMenus builds them, through keys; DevCredit is set. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.toMainMenu("DevCredit: 1");
    }

    @Test
    public void a_mainMenuWrapsOpensPlayModesAndGoesBack() throws Exception {
        // Six items, texts 24 to 29. Index 5 is the last one, which is where UP from cursor 0
        // lands.
        assertArrayEquals(Ui.texts(24, 25, 26, 27, 28, 29), Ui.items());
        assertTrue("track 0 plays in the menus", Ui.playing() && AppState.queuedTrack == 0);
        Ui.press(Phone.UP);
        assertEquals("up from the top wraps to Exit", 5, Phone.menu().cursor);
        Ui.press(Phone.DOWN);
        assertEquals(0, Phone.menu().cursor);
        Ui.choose(0);
        Phone.waitFor("the play modes", Phone.menuIs(2));
        assertArrayEquals(Ui.texts(30, 31, 32, 33), Ui.items());
        Ui.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", Phone.menuIs(1));
    }

    @Test
    public void b_aboutOpensItsThreeTexts() throws Exception {
        Ui.choose(3);
        Phone.waitFor("about", Phone.menuIs(7));
        assertArrayEquals(Ui.texts(54, 56, 55), Ui.items());
        // The About items are in the order of texts 54, 56 and 55. Item i opens menu 23 + i, which
        // shows text 60, 61 or 63. Newlines are dropped from the source text before the compare.
        int[] texts = {60, 61, 63};
        for (int i = 0; i < 3; i++) {
            Ui.choose(i);
            Phone.waitFor("about text " + i, Phone.menuIs(23 + i));
            assertEquals(AppState.getText(texts[i]).replace("\n", ""), Ui.text());
            Ui.press(Phone.RIGHT_SOFT);
            Phone.waitFor("about", Phone.menuIs(7));
        }
        Ui.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", Phone.menuIs(1));
        // Cursor 3 is the About entry chosen on the way in, so going back returns to it.
        assertEquals("back restores the cursor", 3, Phone.menu().cursor);
    }

    @Test
    public void c_creditsShowVersionAndDevCredit() throws Exception {
        Ui.choose(4);
        Phone.waitFor("credits", Phone.menuIs(8));
        assertEquals(AppState.getText(28), Phone.menu().title);
        // Phone.start writes MIDlet-Version 1.0.0 into the JAD, and the credits body starts with
        // that version followed by text 65.
        assertEquals(("Version 1.0.0" + AppState.getText(65)).replace("\n", ""), Ui.text());
        Ui.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", Phone.menuIs(1));
    }

    @Test
    public void d_exitAsksFirstThenEndsTheMidlet() throws Exception {
        Ui.choose(5);
        Phone.waitFor("the exit question", Phone.menuIs(9));
        assertEquals("Exit Game?", Phone.menu().title);
        assertEquals("the cursor starts on No", 1, Phone.menu().cursor);
        // FIRE with the cursor on No (1) only returns to the main menu, and AppState.running stays
        // true.
        Ui.press(Phone.FIRE);
        Phone.waitFor("the main menu", Phone.menuIs(1));
        assertTrue(AppState.running);
        // The right soft key on the main menu opens the same exit question.
        Ui.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the exit question", Phone.menuIs(9));
        Ui.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // The end is seen in two steps. First the game loop stops and the music player is
        // released, then the MIDlet's private destroyed field, read by reflection, turns true.
        Phone.waitFor("the end", () -> !AppState.running && MusicPlayer.player == null);
        Phone.waitFor("notifyDestroyed", () -> {
            try {
                return Ui.field(javax.microedition.midlet.MIDlet.class, "destroyed").getBoolean(AppState.midlet);
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so a reflection failure is
                // rethrown as an AssertionError.
                throw new AssertionError(e);
            }
        });
    }
}
