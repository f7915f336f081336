package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless runner, in this JVM (the system class
 * loader, so tests see the game's statics), and presses keys as the phone delivers them.
 */
final class Phone {
    /**
     * The soft keys are the emulator's negative codes. Directions and fire are the keypad digits
     * 2, 8, 4, 6 and 5.
     */
    static final int LEFT_SOFT = -202;
    static final int RIGHT_SOFT = -203;
    static final int UP = '2';
    static final int DOWN = '8';
    static final int LEFT = '4';
    static final int RIGHT = '6';
    static final int FIRE = '5';

    /** Starts common.Main with these JAD properties ("name: value") beside the MIDlet attributes. */
    static void start(String... properties) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            // MIDlet-Version also shows in the credits, as MenuTest checks.
            out.write("MIDlet-Name: Fighter\nMIDlet-Vendor: Unnamed\nMIDlet-Version: 1.0.0\nMIDlet-1: Fighter, , common.Main\n");
            for (String property : properties) {
                out.write(property + "\n");
            }
        }
        // With the system class loader the MIDlet shares this JVM's statics, which the tests read
        // and set directly.
        Headless.main(new String[] {"--appclassloader", "system", "common.Main", "--propertiesjad", jad.getPath()});
        // Headless.main returns before the game is ready, so this waits for the main loop.
        waitFor("the main loop", () -> AppState.state == 10);
    }

    /** Polls until the condition holds; fails after 20 s. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** A key press and release, with time for the game loop to take each. */
    static void press(int keyCode) throws InterruptedException {
        AppState.instance.keyPressed(keyCode);
        // Both sleeps give the game loop at least one frame to take each event; a shorter gap
        // could drop a press.
        Thread.sleep(90);
        AppState.instance.keyReleased(keyCode);
        Thread.sleep(90);
    }

    static int screen() {
        ScreenSet screens = GameManager.getTitleScreen();
        // -1 while no title screen exists, as during a fight.
        return screens == null ? -1 : screens.screen;
    }

    static TextRenderer menu() {
        return GameManager.getTextRenderer();
    }

    static BooleanSupplier menuIs(int id) {
        // Screen 10 is the menu screen; the menu id alone is also set elsewhere, as in the pause
        // menu.
        return () -> screen() == 10 && menu().currentMenu == id;
    }

    /** From the start: Yes at the sound prompt, past the logos, a key on the title: the main menu. */
    static void toMainMenu(String... properties) throws Exception {
        start(properties);
        waitFor("the sound prompt", () -> screen() == 2);
        // The left soft key means Yes unless ms-skPos swaps the keys, as in SoftKeyTest.
        press(LEFT_SOFT);
        waitFor("the title screen", () -> screen() == 8);
        press(FIRE);
        waitFor("the main menu", menuIs(1));
    }
}
