/*
 * Runs in name order on a MIDlet started with ms-demoMode 2 and a demo link. Each test begins
 * where the previous one stopped: a and b both end at the main menu or in a fight, and c leaves
 * that fight. Platform requests are recorded from the start, so the tests can check that only the
 * final link produces one.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The demo variant: ms-demoMode 2 with ms-demoURL. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {
    /**
     * The link is expected back in the demo-over text and in the platform request.
     */
    private static final String URL = "http://demo.example/full";
    private static List<String> requests;

    @BeforeClass
    public static void start() throws Exception {
        // Recording begins before startup so that every request is captured; test a expects none.
        requests = Ui.platformRequests();
        Phone.toMainMenu("ms-demoMode: 2", "ms-demoURL: " + URL);
    }

    @Test
    public void a_theMainMenuOffersTheFullGameAndSkipsTheDisabledItems() throws Exception {
        assertEquals(AppState.getText(164), Phone.menu().title);
        assertArrayEquals(Ui.texts(163, 164, 25, 26, 27, 28, 29), Ui.items());
        Ui.press(Phone.DOWN);
        Ui.press(Phone.DOWN);
        // Two DOWN presses from item 0 land on item 3, so item 2 is passed over.
        assertEquals("the ranking is skipped", 3, Phone.menu().cursor);
        Ui.choose(3);
        Phone.waitFor("options", Phone.menuIs(4));
        // The options menu opens on item 1 because item 0 is disabled, and DOWN cannot move
        // further.
        assertEquals("game options are disabled", 1, Phone.menu().cursor);
        Ui.press(Phone.DOWN);
        assertEquals(1, Phone.menu().cursor);
        Ui.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", Phone.menuIs(1));
        Ui.choose(0);
        Phone.waitFor("the buy question", Phone.menuIs(21));
        assertEquals(AppState.getText(162), Phone.menu().title);
        Ui.choose(1);
        Phone.waitFor("the main menu", Phone.menuIs(1));
        // Declining the purchase question returns to the main menu without asking the platform for
        // anything.
        assertEquals(0, requests.size());
    }

    @Test
    public void b_theDemoItemExplainsThenOffersArcadeAndTrialWithOneFighter() throws Exception {
        Ui.choose(1);
        Phone.waitFor("the demo text", Phone.menuIs(26));
        // The expected text is compared with its line breaks removed.
        assertEquals(AppState.getText(155).replace("\n", ""), Ui.text());
        Ui.press(Phone.FIRE);
        Phone.waitFor("the play modes", Phone.menuIs(2));
        Ui.press(Phone.DOWN);
        assertEquals("survival is skipped", 2, Phone.menu().cursor);
        Ui.press(Phone.DOWN);
        // From item 0, DOWN reaches item 2 and then wraps back to 0, so items 1 and 3 are skipped.
        assertEquals("training is skipped", 0, Phone.menu().cursor);
        Ui.choose(0);
        Phone.waitFor("character select", () -> Phone.screen() == 11);
        Ui.press(Phone.RIGHT);
        Ui.press(Phone.UP);
        // Neither RIGHT nor UP moves the selection away from 0, since only one fighter can be
        // picked.
        assertEquals(0, Ui.field(ScreenSet.class, "selection").getInt(GameManager.getTitleScreen()));
        Ui.press(Phone.FIRE);
        Phone.waitFor("the fight", () -> AppState.state == 100 && GameScreen.getState() == 10);
        assertEquals(0, GameManager.getFirstMenuItem());
    }

    @Test
    public void c_leavingTheDemoFightShowsDemoOverWhoseLinkEndsTheMidlet() throws Exception {
        Ui.quitFight();
        Phone.waitFor("demo over", Phone.menuIs(22));
        assertEquals(AppState.getText(165), Phone.menu().title);
        assertEquals(AppState.getFormattedText(160, new String[] {URL}).replace("\n", ""), Ui.text());
        Phone.press(Phone.FIRE);
        // Confirming follows the link: exactly one platform request is made and the MIDlet stops
        // running.
        Phone.waitFor("the link and the end", () -> !AppState.running && requests.size() == 1);
        assertEquals("MIDlet requests that the device handle the following URL: " + URL, requests.get(0));
    }
}
