/*
 * Starts with ms-multiLang 1, which shows the language menu (screen 1, menu 0) before the sound
 * prompt. Test a picks German and checks the texts and record 7 through the main menu and exit
 * question. Test b loads each language file directly and checks its texts and the %U link filling.
 * Finally it checks getFormattedText on a one-entry table.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** ms-multiLang=1: the language menu first; then every language file and the %U formatting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TextsTest {
    /**
     * The files are in the language menu's order, so index 3 is Deutsch, and record 7 stores that
     * index.
     */
    private static final String[] FILES = {"/lang_en.dat", "/lang_fr.dat", "/lang_it.dat", "/lang_de.dat", "/lang_es.dat", "/lang_pt.dat"};

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("ms-multiLang: 1");
    }

    @Test
    public void a_languageMenuComesFirstAndTheChoiceLoadsAndIsKept() throws Exception {
        Phone.waitFor("the language menu", () -> Phone.screen() == 1);
        assertEquals(0, Phone.menu().currentMenu);
        assertArrayEquals(new String[] {"English", "Français", "Italiano", "Deutsch", "Español", "Português"}, Ui.items());
        for (int i = 0; i < 3; i++) {
            Ui.press(Phone.DOWN);
        }
        Ui.press(Phone.FIRE);
        Phone.waitFor("the sound prompt", () -> Phone.screen() == 2);
        assertEquals("Ton einschalten?", AppState.getText(78));
        assertArrayEquals(new byte[] {3}, Ui.record(7));
        Ui.press(Phone.LEFT_SOFT);
        Phone.waitFor("the title screen", () -> Phone.screen() == 8);
        Ui.press(Phone.FIRE);
        Phone.waitFor("the main menu", Phone.menuIs(1));
        assertEquals("Hauptmenü", Phone.menu().title);
        assertEquals("Spiel starten", Ui.items()[0]);
        Ui.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the exit question", Phone.menuIs(9));
        assertEquals("in every language the exit question starts on No", 1, Phone.menu().cursor);
        Ui.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", Phone.menuIs(1));
    }

    @Test
    public void b_everyLanguageHasEveryTextInItsOwnWordsAndFillsTheLinks() throws Exception {
        // English is loaded first as the reference. Every file must have 170 non-blank texts, and
        // every file but English must differ from English in more than 90 of them.
        AppState.loadTexts(FILES[0]);
        String[] english = AppState.texts;
        for (String file : FILES) {
            AppState.loadTexts(file);
            assertEquals(file, 170, AppState.texts.length);
            int own = 0;
            for (int i = 0; i < 170; i++) {
                assertFalse(file + " text " + i, AppState.texts[i].trim().isEmpty());
                own += AppState.texts[i].equals(english[i]) ? 0 : 1;
            }
            // The identity check works because file is the very FILES[0] element in the English
            // pass.
            assertTrue(file, file == FILES[0] || own > 90);
            // Texts 160 and 168 carry a %U mark for a link, and every language must replace it.
            for (int id : new int[] {160, 168}) {
                String text = AppState.getFormattedText(id, new String[] {"http://x.example"});
                assertTrue(file + " " + text, text.contains("http://x.example") && !text.contains("%U"));
            }
        }
        // A one-entry table tests the marks alone. The arguments fill the marks left to right, and
        // a mark with no argument left stays as %U.
        AppState.texts = new String[] {"%U of %U"};
        assertEquals("the arguments fill in order", "3 of 5", AppState.getFormattedText(0, new String[] {"3", "5"}));
        assertEquals("an unfilled mark stays", "3 of %U", AppState.getFormattedText(0, new String[] {"3"}));
    }
}
