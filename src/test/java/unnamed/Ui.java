package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.microemu.app.ui.Message;

/** Test helper for the menus: what the current menu shows, the records, and key paths. */
final class Ui {
    /** The rows the menu shows: list items, wrapped text lines, or each row's label. */
    static String[] items() throws Exception {
        // The first field that is set wins. A String[][] gives each row's first column as its
        // label.
        for (String name : new String[] {"stringItems", "items", "multiItems"}) {
            Object rows = field(TextRenderer.class, name).get(Phone.menu());
            if (rows instanceof String[][]) {
                String[][] multi = (String[][]) rows;
                String[] labels = new String[multi.length];
                for (int i = 0; i < multi.length; i++) {
                    labels[i] = multi[i][0];
                }
                return labels;
            }
            if (rows != null) {
                return (String[]) rows;
            }
        }
        // Empty when no field is set.
        return new String[0];
    }

    static String[] texts(int... ids) {
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = AppState.getText(ids[i]);
        }
        return texts;
    }

    /** The text the menu shows, its wrapped lines joined. */
    static String text() throws Exception {
        // No separator is added between the wrapped lines.
        return String.join("", items());
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // The menu fields are read even when they are private.
        field.setAccessible(true);
        return field;
    }

    static byte[] record(int id) throws Exception {
        // With false the store is not created; a missing store throws.
        RecordStore store = RecordStore.openRecordStore("VFM", false);
        try {
            return store.getRecord(id);
        } finally {
            // Closed on every path, so each open is matched by a close.
            store.closeRecordStore();
        }
    }

    /** Phone.press, then waits until the game took the key and its release: its action is done. */
    static void press(int keyCode) throws InterruptedException {
        Phone.press(keyCode);
        // Equal head and tail mean the game's key queue is empty.
        Phone.waitFor("the key taken", () -> GameManager.queueHead == GameManager.queueTail);
    }

    /** Moves the cursor down (wrapping) to the item and presses fire. */
    static void choose(int index) throws Exception {
        // At most 12 steps, relying on the cursor wrapping. A longer menu or an unreachable item
        // ends in the AssertionError below.
        for (int i = 0; i < 12 && Phone.menu().cursor != index; i++) {
            press(Phone.DOWN);
        }
        if (Phone.menu().cursor != index) {
            throw new AssertionError("cannot reach item " + index);
        }
        press(Phone.FIRE);
    }

    /** From the main menu: Start Game, the play mode, the first fighter: waits for the fight. */
    static void toFight(int mode) throws Exception {
        choose(0);
        Phone.waitFor("the play modes", Phone.menuIs(2));
        choose(mode);
        Phone.waitFor("character select", () -> Phone.screen() == 11);
        // FIRE picks the fighter under the cursor, which is the first on entry.
        press(Phone.FIRE);
        Fight.waitState(10);
    }

    /** In a fight: pause menu, Main Menu, Yes: waits for the main menu. */
    static void quitFight() throws Exception {
        press(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause menu", () -> GameScreen.getState() == 2 && Phone.menu().currentMenu == 17);
        choose(2);
        Phone.waitFor("the quit question", () -> Phone.menu().currentMenu == 10);
        press(Phone.UP);
        press(Phone.FIRE);
    }

    /** Runs this with the game loop held, as the phone's event thread would between two frames. */
    static void betweenFrames(Runnable action) throws InterruptedException {
        // Set before the sleep, so the loop can finish the frame it is in; 100 ms is the allowance
        // for that.
        AppState.suspended = true;
        Thread.sleep(100);
        try {
            action.run();
        } finally {
            // Resumes the loop even when the action throws.
            AppState.suspended = false;
        }
    }

    /** Collects the URLs the MIDlet hands the platform (the headless host logs them). */
    static List<String> platformRequests() {
        List<String> urls = new ArrayList<>();
        // The listener is never removed, so it gathers every message text from then on. Call this
        // before the action being watched.
        Message.addListener((level, title, text, error) -> urls.add(text));
        return urls;
    }

    static boolean playing() {
        // False before any music has been created.
        return MusicPlayer.player != null && MusicPlayer.player.getState() == javax.microedition.media.Player.STARTED;
    }
}
