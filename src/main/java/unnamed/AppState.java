/*
 * Runs the application as a full-screen canvas driven by its own game-loop thread. The constructor
 * registers this instance with GameManager, shows it and starts the thread. run then calls tick
 * and asks for a repaint about every millisecond. The int state chooses both what tick updates and
 * what paint draws: states 10 and 100 hand both jobs to the title screen if one exists, otherwise
 * to the game screen. Key events arrive on the UI thread, where they set bit masks and are
 * forwarded to GameManager. A gap of more than three seconds between ticks triggers handlePause,
 * which stops the music and may hold the game in state 4 until a key is pressed.
 */
package unnamed;

import common.Main;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class AppState extends SoundFx implements Runnable, CommandListener {
    /**
     * Set by the frame-gap check in tick and acted on by run, through handlePause, at the start of
     * the next loop pass.
     */
    public static boolean pauseNeeded;
    public static boolean running;
    /**
     * Time of the previous tick in milliseconds; onFinishLoad resets it so that a long load is not
     * taken for an interruption.
     */
    public long lastFrameTime;
    /**
     * While set, run keeps looping but skips both tick and the repaint.
     */
    public static boolean suspended;
    /**
     * Track that is played again when state 4 is left; -1 means none.
     */
    public static int queuedTrack;
    public static int waitTicks;
    public static int progressValue;
    public static boolean vibrationEnabled;
    public static boolean soundEnabled;
    public static Display display;
    public static Main midlet;
    public static AppState instance;
    public static int frameCount;
    public static int state;
    public static int previousState;
    public static boolean softKeysSwapped;
    /**
     * Starts from the value stored in the record store and is raised by one in initGame.
     */
    private static int launchCount;
    public static String[] texts;
    /**
     * Bits of the keys currently held, with masks from mapKeyToMask; keyPressed sets them and
     * keyReleased clears them.
     */
    private static int keyState;
    /**
     * Bits latched on each press that a release does not clear, so a tap shorter than a frame is
     * still seen; consumeKeyPress and handlePause clear them.
     */
    public static int keyPressBits;
    private static Graphics cachedGraphics;

    /**
     * Set by handlePause and kept until MusicPlayer.resume reports success in tick.
     */
    private boolean paused;

    static {
        queuedTrack = -1;
        vibrationEnabled = true;
        soundEnabled = true;
        state = -1;
    }

    public AppState(Main midlet) {
        System.out.println("create framework engine");
        AppState.midlet = midlet;
        instance = this;
        GameManager.app = this;
        GameManager.midlet = Main.instance;
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        // The loop runs on its own thread, so the constructor returns at once and the UI thread
        // stays free to deliver keys and serve repaints.
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        running = true;
        IntroScreen.setState(1);
        // State 0 makes the first tick call initGame, which moves on to state 10.
        state = 0;

        GameManager.setScreen(0);
        while (running) {
            if (pauseNeeded) handlePause();

            if (!suspended) {
                try {
                    tick();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                requestRedraw();
            }
            try {
                Thread.sleep(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached once stop has cleared running: the music is stopped (action 1) before the MIDlet
        // is destroyed.
        runAction(1);
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    private void tick() {
        long currentTime = System.currentTimeMillis();
        // A long gap between frames means the application was interrupted
        if (!pauseNeeded && state != 3 && state != 4) {
            // For example, with lastFrameTime at 1000 and a current time of 4500, the gap is 3500
            // > 3000, so a pause is flagged; states 3 and 4 are exempt.
            pauseNeeded = currentTime - lastFrameTime > 3000L;
        }
        lastFrameTime = currentTime;
        if (paused && state != 4) {
            // paused stays set until the music resumes, so the resume is retried every tick; the
            // pause screen keeps it silent until a key leaves it.
            paused = runAction(2) == 0;
        }
        switch (state) {
            case 0:
                initGame();
                break;
            case 4:
                // State 4 waits for any latched press, then returns to the state that handlePause
                // saved.
                if (consumeKeyPress()) {
                    state = previousState;

                    if (GameManager.getGameScreen() != null) {
                        GameScreen.requestRepaint();
                    }
                    if (AppState.queuedTrack != -1) {
                        runActionWithArg(3, AppState.queuedTrack);
                    }
                }
                break;
            case 10:
                if (GameManager.getTitleScreen() != null) {
                    GameManager.getTitleScreen().update();
                    break;
                }
                if (GameManager.getGameScreen() != null) {
                    GameManager.getGameScreen().runLoop();
                }
                break;
            case 100:
                if (GameManager.getTitleScreen() != null) {
                    GameManager.getTitleScreen().update();
                    break;
                }
                if (GameManager.getGameScreen() != null && state != 4) {
                    GameManager.getGameScreen().runLoop();
                }
                break;
        }
        frameCount++;
    }

    public final void paint(Graphics graphics) {
        try {
            switch (state) {
                case 3:
                case 40:
                    fillScreen(graphics, 0);

                    // The x value of 88 centres the text on the 176-pixel width. Subtraction binds
                    // tighter than the shift, so y = (206 - h) >> 1; a line height of 16 gives 95.
                    // The "..." stands in while texts is not yet loaded.
                    TextDrawer.drawString(0, graphics, texts == null ? "..." : texts[146], 88, 206 - TextDrawer.lineHeights[0] >> 1, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 4:
                    graphics.setFont(TextRenderer.defaultFont);
                    fillScreen(graphics, 0);

                    // Unlike state 3, this branch has no fallback for a null texts array.
                    TextDrawer.drawString(0, graphics, texts[147], 88, 206 - TextDrawer.lineHeights[0] >> 1, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 10:
                    if (GameManager.getTitleScreen() != null) {
                        GameManager.getTitleScreen().paint(graphics);
                        break;
                    }
                    if (GameManager.getGameScreen() != null) {
                        GameManager.getGameScreen().paint(graphics);
                    }
                    break;
                case 30:
                    IntroScreen.paintIntro(graphics);
                    break;
                case 20:
                    fillScreen(graphics, 0);
                    HudDrawer.draw(graphics, 2, 206 - TextDrawer.lineHeights[1] >> 1);
                    break;
                case 100:
                    if (GameManager.getTitleScreen() != null) {
                        GameManager.getTitleScreen().paint(graphics);
                        break;
                    }
                    if (GameManager.getGameScreen() != null) {
                        GameManager.getGameScreen().paint(graphics);
                    }
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    private void initGame() {
        showLoadingScreen();
        runAction(0);
        String softKeySettings;
        // The JAD property ms-skPos set to "1" swaps the two soft keys, both in mapKeyToMask and
        // in the codes forwarded to GameManager.
        if ((softKeySettings = getAppProperty("ms-skPos")) != null)
            softKeysSwapped = softKeySettings.equals("1");
        loadSettings(0);
        ScreenSet.initRecords();
        ScreenSet.loadSettings();
        GameManager.loadOptions();
        // Raised after loadSettings, so the count is the stored value plus this launch.
        launchCount++;
        state = 10;
    }

    public static void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 206);
    }

    /**
     * Switches to state 3 only around the repaint, which is served at once so paint picks the
     * loading text, then restores the state.
     */
    private static void showLoadingScreen() {
        int tempState = state;

        // Because serviceRepaints serves the repaint at once, paint sees state 3 and draws the
        // loading text before the old state returns.
        state = 3;
        AppState.requestRedraw();
        instance.serviceRepaints();
        state = tempState;
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    private static void loadSettings(int recordIndex) {
        String storeName = "TEMPLATE";
        try {
            RecordStore store;
            // Record ids in a record store start at 1, so index 0 reads record 1; if the store has
            // too few records, the defaults stay in place.
            if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() > recordIndex) {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(recordIndex + 1));
                DataInputStream dataStream = new DataInputStream(byteStream);
                if (recordIndex == 0) {
                    // Record 1 holds an int launch count followed by a boolean vibration flag.
                    launchCount = dataStream.readInt();
                    vibrationEnabled = dataStream.readBoolean();
                }
                dataStream.close();
                byteStream.close();
            }

            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    public static void loadTexts(String path) {
        try {
            InputStream resourceStream = instance.getClass().getResourceAsStream(path);
            DataInputStream dataStream = new DataInputStream(resourceStream);
            // The resource holds an int count followed by that many UTF strings; if a read fails
            // partway, the entries after it stay null.
            texts = new String[dataStream.readInt()];

            for (int i = 0; i < texts.length; ++i) {
                texts[i] = dataStream.readUTF();
            }

            resourceStream.close();
            System.gc();
        } catch (Exception ignored) {
        }
    }

    public static String getText(int index) {
        // Indexes past the end return a marker, for example "No text: 200" instead of a crash.
        return index < texts.length ? texts[index] : "No text: " + index;
    }

    public static String getFormattedText(int id, String[] args) {
        String text = getText(id);
        // Each argument replaces the first "%U" still left in the text, so "%U of %U" with
        // {"3","5"} gives "3 of 5"; extra arguments change nothing.
        if (args.length == 1) {
            text = replacePlaceholder(text, "%U", args[0]);
        } else {
            for (int i = 0; i < args.length; ++i) {
                text = replacePlaceholder(text, "%U", args[i]);
            }
        }
        return text;
    }

    private static String replacePlaceholder(String text, String placeholder, String value) {
        int index;
        if ((index = text.indexOf(placeholder)) != -1) {
            // Only the first occurrence is replaced, which lets getFormattedText fill placeholders
            // in order.
            text = text.substring(0, index) + value + text.substring(index + placeholder.length());
        }

        return text;
    }

    public static String getAppProperty(String key) {
        String value;
        // Values are trimmed; a missing property gives null.
        return (value = midlet.getAppProperty(key)) != null ? value.trim() : null;
    }

    private static boolean consumeKeyPress() {
        // Any press at all counts, and every latched bit is dropped together.
        if (keyPressBits != 0) {
            keyPressBits = 0;
            return true;
        } else {
            return false;
        }
    }

    private static void clearKeyPress() {
        keyPressBits = 0;
    }

    private static void clearKeyState() {
        keyState = 0;

        try {
            // Pops the key at the queue tail from GameManager; an exception from this lookup is
            // ignored so pause handling goes on.
            GameManager.popKey(GameManager.keyQueue[GameManager.queueTail]);
        } catch (Exception ignored) {
        }
    }

    public final synchronized void keyPressed(int keyCode) {
        // Some devices report the soft keys with positive codes
        if (keyCode == 202) {
            keyCode = -202;
        } else if (keyCode == 203) {
            keyCode = -203;
        }

        try {
            // The mask is taken before the swap below because mapKeyToMask applies the swap
            // itself. With swapped keys, -202 maps to mask 128 and is forwarded as -203.
            int mask = mapKeyToMask(keyCode);
            keyState |= mask;
            keyPressBits |= mask;
        } catch (Exception ignored) {
        }

        if (softKeysSwapped) {
            if (keyCode == -202) {
                keyCode = -203;
            } else if (keyCode == -203) {
                keyCode = -202;
            }
        }

        // Key codes reach GameManager only in states 10 and 100.
        if (state == 10) GameManager.pushKey(keyCode);
        if (state == 100) GameManager.pushKey(keyCode);
    }

    public final synchronized void keyReleased(int keyCode) {
        if (keyCode == 202) {
            keyCode = -202;
        } else if (keyCode == 203) {
            keyCode = -203;
        }

        try {
            int mask = mapKeyToMask(keyCode);
            // Releasing a key clears only the held bit; the latched press in keyPressBits remains
            // until it is consumed.
            keyState &= ~mask;
        } catch (Exception ignored) {
        }

        if (softKeysSwapped) {
            if (keyCode == -202) {
                keyCode = -203;
            } else if (keyCode == -203) {
                keyCode = -202;
            }
        }

        if (state == 10) GameManager.popKey(keyCode);
        if (state == 100) GameManager.popKey(keyCode);
    }

    public static void requestRedraw() {
        instance.repaint();
    }

    private void handlePause() {
        pauseNeeded = false;
        // Clearing input means a key held from before the gap cannot leave state 4 right away.
        clearKeyPress();
        clearKeyState();
        if (state != 4) {
            System.out.println("pause");
            runAction(1);
            paused = true;
            // Only game-screen states 10 or 2 inside state 100 enter state 4; any other state just
            // stops the music and marks paused.
            if (state == 100 && GameScreen.getState() == 10 || state == 100 && GameScreen.getState() == 2) {
                previousState = state;
                state = 4;
                // The timer is reset before returning so that the time spent away does not count
                // for the game screen.
                GameManager.getGameScreen().resetTimer();
                return;
            }

            if (GameManager.getTitleScreen() != null) {
                ScreenSet.requestRedraw();
            }
        }
    }

    /**
     * Ends a load that may not pass through GameManager.setScreen: the frame timer restarts, so
     * the load does not read as a pause.
     */
    public static void onFinishLoad() {
        instance.lastFrameTime = System.currentTimeMillis();
    }

    public static void stop() {
        running = false;
    }

    public static Graphics getScreenGraphics() {
        // Fetched once from GameCanvas.getGraphics, then the same object is returned on every
        // later call.
        if (cachedGraphics == null) {
            cachedGraphics = instance.getGraphics();
        }
        return cachedGraphics;
    }

    public static GameCanvas getCanvas() {
        return instance;
    }
}
