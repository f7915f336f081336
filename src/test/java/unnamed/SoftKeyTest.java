/*
 * With ms-skPos 1 the soft keys swap: left means No or back, and right means Yes or select. Upsell
 * mode 2 adds text 167 as the third main menu item. Choosing that item hands the ms-upSellURL to
 * the platform and ends the MIDlet. The tests run in name order on one start.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** ms-skPos=1 swaps the soft keys; with it, the upsell variant in mode 2 (the entry opens the link). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoftKeyTest {
    private static List<String> requests;

    @BeforeClass
    public static void start() throws Exception {
        // The request list is obtained before Phone.start, and test b reads the entry the upsell
        // item adds to it.
        requests = Ui.platformRequests();
        Phone.start("ms-skPos: 1", "ms-upSellMode: 2", "ms-upSellURL: http://more.example");
    }

    @Test
    public void a_theLeftSoftKeyGoesBackAndTheRightOneSelects() throws Exception {
        Phone.waitFor("the sound prompt", () -> Phone.screen() == 2);
        Ui.press(Phone.LEFT_SOFT);
        Phone.waitFor("the title screen", () -> Phone.screen() == 8);
        // At the prompt, left now means No: music stays off and record 2 stores 0.
        assertFalse("left is No now", Options.soundEnabled);
        assertEquals(0, Ui.record(2)[0]);
        Ui.press(Phone.FIRE);
        Phone.waitFor("the main menu", Phone.menuIs(1));
        Ui.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the play modes", Phone.menuIs(2));
        Ui.press(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", Phone.menuIs(1));
        // On the main menu the left soft key, as back, opens the exit question, and pressing it
        // again there goes back.
        Ui.press(Phone.LEFT_SOFT);
        Phone.waitFor("the exit question", Phone.menuIs(9));
        Ui.press(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", Phone.menuIs(1));
    }

    @Test
    public void b_theUpsellEntryOpensTheLinkAndEndsTheMidlet() throws Exception {
        assertArrayEquals(Ui.texts(24, 25, 167, 26, 27, 28, 29), Ui.items());
        // Two DOWN presses move from item 0 to item 2, the upsell entry, and the right soft key
        // selects it.
        Ui.press(Phone.DOWN);
        Ui.press(Phone.DOWN);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the link and the end", () -> !AppState.running && requests.size() == 1);
        assertEquals("MIDlet requests that the device handle the following URL: http://more.example", requests.get(0));
    }
}
