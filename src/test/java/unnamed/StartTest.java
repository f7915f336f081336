package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts through loading to the sound prompt, and with keys reaches the main menu. */
public class StartTest {
    @Test
    public void startsToSoundPromptThenTitleThenMenu() throws Exception {
        Phone.start();
        Phone.waitFor("the sound prompt", () -> Phone.screen() == 2);
        assertEquals("Enable sound?", AppState.getText(78));
        // Yes at the prompt; it must go through the publisher logo (screen 3) to the title on its
        // own.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the publisher logo", () -> Phone.screen() == 3);
        Phone.waitFor("the title screen", () -> Phone.screen() == 8);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", Phone.menuIs(1));
        assertEquals(AppState.getText(70), Phone.menu().title);
        assertTrue(Options.soundEnabled);
    }
}
