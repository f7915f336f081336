/*
 * Starts the game with upsell mode 1 and a URL, then checks that text 167 is inserted as main menu
 * item 2. Choosing it opens a page titled 167 whose text contains the URL, and options and the
 * exit question move to items 3 and 6.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The upsell variant, mode 1: a More Games entry that opens its text with the link. */
public class UpsellTest {
    @Test
    public void moreGamesOpensItsTextWithTheLinkAndTheOtherItemsMoveDown() throws Exception {
        // The listener is added before startup so any URL handed over from then on is caught.
        List<String> requests = Ui.platformRequests();
        Phone.toMainMenu("ms-upSellMode: 1", "ms-upSellURL: http://more.example");
        assertArrayEquals(Ui.texts(24, 25, 167, 26, 27, 28, 29), Ui.items());
        Ui.choose(2);
        Phone.waitFor("the upsell text", Phone.menuIs(20));
        assertEquals(AppState.getText(167), Phone.menu().title);
        assertEquals("Find more games at http://more.example", Ui.text());
        Ui.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", Phone.menuIs(1));
        Ui.choose(3);
        Phone.waitFor("options", Phone.menuIs(4));
        Ui.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", Phone.menuIs(1));
        Ui.choose(6);
        Phone.waitFor("the exit question", Phone.menuIs(9));
        // An empty list means the link was only shown, never handed to the platform.
        assertTrue(AppState.running && requests.isEmpty());
    }
}
