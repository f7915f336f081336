package unnamed;

import org.junit.Test;

/**
 * The menu history keeps the last 15 menus in a ring. With the language menu first and the demo's
 * buy question, each round below leaves two more menus in it, so it wraps.
 */
public class MenuHistoryTest {
    /**
     * Each round adds two menus, so the eight rounds push 16 entries into a ring of 15 and
     * overwrite the oldest.
     */
    @Test
    public void backStillLeadsToTheMainMenuOnceTheHistoryHasWrapped() throws Exception {
        Phone.start("ms-multiLang: 1", "ms-demoMode: 2");
        Phone.waitFor("the language menu", () -> Phone.screen() == 1);
        Ui.press(Phone.FIRE);
        Phone.waitFor("the sound prompt", () -> Phone.screen() == 2);
        Ui.press(Phone.LEFT_SOFT);
        Phone.waitFor("the title screen", () -> Phone.screen() == 8);
        Ui.press(Phone.FIRE);
        for (int round = 0; round < 8; round++) {
            Phone.waitFor("the main menu", Phone.menuIs(1));
            Ui.choose(0);
            Phone.waitFor("the buy question", Phone.menuIs(21));
            Ui.choose(1);
            Phone.waitFor("the main menu", Phone.menuIs(1));
            Ui.choose(3);
            Phone.waitFor("options", Phone.menuIs(4));
            Ui.choose(1);
            Phone.waitFor("sound options", Phone.menuIs(6));
            Ui.press(Phone.RIGHT_SOFT);
            Phone.waitFor("options", Phone.menuIs(4));
            // The second back leaves options for the main menu, which the next round, and the
            // final wait, check.
            Ui.press(Phone.RIGHT_SOFT);
        }
        Phone.waitFor("the main menu", Phone.menuIs(1));
    }
}
