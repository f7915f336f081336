/*
 * Runs the front end of the game: the splash sequence, the language and sound prompts, the title
 * screen with its idle attract mode, the menu tree, character selection, high-score name entry and
 * the settings kept in a record store. update() runs fixed 41 ms ticks. Each tick polls input and
 * then dispatches on screen to updateMenu, updateSelect or updateScreen. paint() draws the current
 * screen and clears redrawPending, which setScreen and requestRedraw set. One static TextRenderer
 * is shared by every screen, so each drawing routine sets up its size, origin and flags before
 * painting. Settings move from records 1 to 3 into menus 5, 6 and 19 in loadSettings, are turned
 * into game values through optionValueTable, and are written back when a menu is confirmed or
 * left.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the CommandListener of the Form built by showNameEntry, so commandAction receives that
 * form's OK and Cancel presses.
 */
public final class ScreenSet implements CommandListener {

    /**
     * Set true at the start of each update call; the tick loop stops early only if it turns false.
     */
    private boolean running;
    /**
     * Each record helper opens the store, assigns the handle here and closes it again before
     * returning on success, so no handle stays open between calls.
     */
    private static RecordStore recordStore;
    /**
     * Absolute time in milliseconds, with a different use on each screen. It paces the splash
     * screens in scheduleScreen, where -1 turns pacing off. It is the 20 s title idle timeout and
     * the 45 s menu idle timeout. startNewGame sets it to 0 so the first splash switch happens at
     * once.
     */
    private long deadline;
    public int screen;           // current screen ID

    /**
     * Static so that requestRedraw and the static helpers can use it without an instance; paint
     * clears it after every frame except one that only blanks the screen.
     */
    private static boolean redrawPending;         // dirty flag: needs full redraw
    /**
     * Rebuilt from characterData on each full redraw of the character-select screen.
     */
    private String[][] infoRows = null;
    /**
     * Time of the next blink toggle on the title screens; each toggle pushes it 750 ms ahead.
     */
    private long blinkTime;
    private Image publisherLogo;      // shown during splash
    private Image introImage;
    private Image developerLogo;
    private boolean blinkOn;         // blink toggle state
    private boolean clearPending;        // screen is cleared to white on next paint

    // UI object pointers / configuration
    private static TextRenderer menu;       // primary menu list / screen
    private Image menuBackground;      // "vfm_menubg.png"
    private Image splashText;          // "splash_text.png"
    private Image characters;          // "vfm_characters.png" — character portrait grid
    /**
     * Runs from 0 to 7 across a grid of two rows by four columns: selection >> 2 is the row and
     * the low two bits are the column. It returns to 0 when the player backs out of selection.
     */
    private int selection;          // selected character index
    private static boolean tutorialPending;
    /**
     * One 36 x 31 cell of pixels (1116 values), laid out as a checkerboard that alternates on each
     * pixel and on each row of 36. It is built only in demo mode and drawn over the locked
     * portraits.
     */
    private static int[] stripes = null;

    /**
     * Picks the character used when the title screen times out: nextInt() & 7 always gives 0 to 7.
     */
    private static Random random;

    // Option value table, indexed by option and selected entry
    private static int[][] optionValueTable = {{1, 2, 3, 4, 5}, {10, 20, 30, 40, 50, 60, -1}, {1, 2, 3, 4}, {0, 1}, {0, 1}, {0}, {0}, {0, 1}, {0, 1}, {0, 1}, {0, 1}};

    // Character profile table (8 entries x 7 values each): {name, ..., age, ...}
    private String[][] characterData;
    /**
     * Indexed by selection and set as the menu title on the character-select screen.
     */
    public static String[] characterNames;  // 8 character name strings
    /**
     * Read from the ms-upSellMode property in buildMenus. Mode 2 drops back to 0 when no
     * ms-upSellURL is given.
     */
    private int upsellMode;        // 0=none, 1=upsell menu, 2=upsell URL direct
    private String upsellMessage;  // upsell message text
    private String demoMessage;    // demo message text
    public boolean advanceFlag;      // when set, the splash sequence also shows screen 5
    private int frameCounter;       // incremented each tick on the splash screens

    // Timing / loop state
    private long nextTickTime;
    /**
     * Length of one logic tick; update runs one tick for each 41 ms that has passed.
     */
    private int tickMillis;

    // J2ME name-entry UI objects
    private TextField nameField;
    /**
     * commandAction tells the two name-entry buttons apart by comparing references with these two
     * fields.
     */
    private Command okCommand;
    private Command cancelCommand;

    /**
     * Lets other classes force a full repaint on the next paint call.
     */
    public static void requestRedraw() {
        redrawPending = true;
    }

    public ScreenSet(boolean loadLogos) {
        initialize(loadLogos);
    }

    /**
     * Resets the key queue, sets screen 0, then fetches the shared menu only after
     * GameManager.init has run. The language list added here has a null title and is the menu that
     * resume opens as menu 0. The splash images load only when loadLogos is true, while the
     * portrait grid always loads.
     */
    private void initialize(boolean loadLogos) {
        GameManager.queueTail = 0;
        GameManager.queueHead = 0;
        setScreen(0);
        random = new Random();
        GameManager.init();
        menu = GameManager.getTextRenderer();
        String[] languages = new String[]{"English", "Français", "Italiano", "Deutsch", "Español", "Português"};
        if (loadLogos) {
            publisherLogo  = loadImage("/vfm_sega.png");
            introImage     = loadImage("");
            developerLogo  = loadImage("/vfm_southend.png");
            menuBackground = GameManager.loadImage("/vfm_menubg.png");
            splashText     = GameManager.loadImage("/splash_text.png");
        }
        characters = GameManager.loadImage("/vfm_characters.png");
        menu.addEntries(null, languages);
        // 41 ms per tick, used by update for its fixed-step loop.
        tickMillis = 41;
    }

    /**
     * Rebuilds every menu from the loaded language texts. The calls depend on order: the menu IDs
     * used across this class line up with the position of each add call, counting the language
     * list as 0. In that count 1 is main, 2 play modes, 5 and 6 the option grids, 9 the quit
     * prompt, 14 the ranking, 17 pause, 22 the demo message and 23 to 25 the about pages. Adding
     * or removing a call shifts every later ID.
     */
    private void buildMenus() {
        upsellMode = 0;
        String modeSetting;
        if ((modeSetting = AppState.getAppProperty("ms-upSellMode")) != null) {
            upsellMode = Integer.valueOf(modeSetting);
        }

        // Mode 1 builds a message row that uses text 168 formatted with the URL, or text 169 when
        // no URL is given. Mode 2 relies on the URL and is switched off without one.
        if (upsellMode != 0) {
            String upsellLink = AppState.getAppProperty("ms-upSellURL");
            if (upsellMode == 2 && upsellLink == null) {
                upsellMode = 0;
            } else if (upsellMode == 1) {
                String message;
                if (upsellLink != null) {
                    message = AppState.getFormattedText(168, new String[]{upsellLink});
                } else {
                    message = AppState.texts[169];
                }

                upsellMessage = message;
            }
        }

        // A NullPointerException from IntroScreen.setState is swallowed so that the menus are
        // still built.
        try {
            IntroScreen.setState(3);
        } catch (NullPointerException e) {
        }

        demoMessage = IntroScreen.getMessage();
        menu.clearEntries();
        characterNames = new String[]{"AKIRA", "JEFFRY", "KAGE", "", "", "WOLF", "JACKY", "SARAH"};
        characterData = new String[][]{{"", AppState.getText(91), "25", AppState.getText(89), AppState.getText(92), AppState.getText(85), AppState.getText(93)}, {"Jeffry McWild", AppState.getText(94), "36", AppState.getText(89), AppState.getText(95), AppState.getText(86), AppState.getText(96)}, {"Kage Maru", AppState.getText(91), "21", AppState.getText(89), AppState.getText(97), AppState.getText(87), AppState.getText(98)}, {"", AppState.getText(99), "18", AppState.getText(90), AppState.getText(100), AppState.getText(85), AppState.getText(101)}, {"", AppState.getText(102), "53", AppState.getText(89), AppState.getText(103), AppState.getText(87), AppState.getText(104)}, {"Wolf Hawkfield", AppState.getText(105), "27", AppState.getText(89), AppState.getText(106), AppState.getText(85), AppState.getText(107)}, {"Jacky Bryant", AppState.getText(108), "22", AppState.getText(89), AppState.getText(109), AppState.getText(86), AppState.getText(110)}, {"Sarah Bryant", AppState.getText(108), "20", AppState.getText(90), AppState.getText(111), AppState.getText(88), AppState.getText(112)}};
        String[] languages = new String[]{"English", "Français", "Italiano", "Deutsch", "Español", "Português"};
        // The main list grows by one leading row (text 163) in demo mode "2" and by one upsell row
        // (text 167) at index 2 whenever upsellMode is non-zero. The putMapping row arithmetic
        // below depends on these positions.
        String[] mainItems = null;
        if (upsellMode != 0 && IntroScreen.isDemoMode()) {
            if (AppState.getAppProperty("ms-demoMode") != null && AppState.getAppProperty("ms-demoMode").equals("2")) {
                mainItems = new String[]{AppState.getText(163), AppState.getText(24), AppState.getText(25), AppState.getText(167), AppState.getText(26), AppState.getText(27), AppState.getText(28), AppState.getText(29)};
            } else {
                mainItems = new String[]{AppState.getText(24), AppState.getText(25), AppState.getText(167), AppState.getText(26), AppState.getText(27), AppState.getText(28), AppState.getText(29)};
            }
        } else if (upsellMode != 0) {
            mainItems = new String[]{AppState.getText(24), AppState.getText(25), AppState.getText(167), AppState.getText(26), AppState.getText(27), AppState.getText(28), AppState.getText(29)};
        } else if (IntroScreen.isDemoMode()) {
            if (AppState.getAppProperty("ms-demoMode") != null && AppState.getAppProperty("ms-demoMode").equals("2")) {
                mainItems = new String[]{AppState.getText(163), AppState.getText(24), AppState.getText(25), AppState.getText(26), AppState.getText(27), AppState.getText(28), AppState.getText(29)};
            } else {
                mainItems = new String[]{AppState.getText(24), AppState.getText(25), AppState.getText(26), AppState.getText(27), AppState.getText(28), AppState.getText(29)};
            }
        } else {
            mainItems = new String[]{AppState.getText(24), AppState.getText(25), AppState.getText(26), AppState.getText(27), AppState.getText(28), AppState.getText(29)};
        }

        // In demo mode the play entry is relabelled with text 164. It sits at index 1 when the
        // demo row leads the list and at index 0 otherwise.
        if (IntroScreen.isDemoMode()) {
            if (AppState.getAppProperty("ms-demoMode") != null && AppState.getAppProperty("ms-demoMode").equals("2")) {
                mainItems[1] = AppState.getText(164);
            } else {
                mainItems[0] = AppState.getText(164);
            }
        }

        String[] playModes = new String[]{AppState.getText(30), AppState.getText(31), AppState.getText(32), AppState.getText(33)};
        String[] helpItems = new String[]{AppState.getText(115)};
        String[] optionItems = new String[]{AppState.getText(38), AppState.getText(39)};
        // Each option row starts with its label, followed by its choices. The choice counts (5, 7
        // and 4) match the lengths of rows 0 to 2 of optionValueTable, so a stored index always
        // maps to a value.
        String[][] optionValues = new String[][]{{AppState.getText(40), "1", "2", "3", "4", "5"}, {AppState.getText(41), "10" + AppState.getText(42), "20" + AppState.getText(42), "30" + AppState.getText(42), "40" + AppState.getText(42), "50" + AppState.getText(42), "60" + AppState.getText(42), AppState.getText(43)}, {AppState.getText(44), AppState.getText(45), AppState.getText(46), AppState.getText(47), AppState.getText(48)}};
        String[][] confirmRows = new String[][]{{AppState.getText(80), AppState.getText(52), AppState.getText(51)}, {AppState.getText(50), AppState.getText(52), AppState.getText(51)}};
        String[] aboutItems = new String[]{AppState.getText(54), AppState.getText(56), AppState.getText(55)};
        // MIDlet-Version is the standard MIDlet attribute from the descriptor and is placed
        // between the two credit texts.
        String version = GameManager.midlet.getAppProperty("MIDlet-Version");
        String aboutText = AppState.getText(60);
        String infoText = AppState.getText(61);
        String legalText = AppState.getText(63);
        String demoText = AppState.getText(155);
        String credits;
        // A DevCredit property of exactly "1" chooses text 65 as the credits suffix; any other
        // value or no property chooses text 66.
        if (AppState.getAppProperty("DevCredit") != null && AppState.getAppProperty("DevCredit").equals("1")) {
            credits = AppState.getText(64) + version + AppState.getText(65);
        } else {
            credits = AppState.getText(64) + version + AppState.getText(66);
        }

        String[] yesNo = new String[]{AppState.getText(2), AppState.getText(3)};
        String[] pauseItems = new String[]{AppState.getText(67), AppState.getText(39), AppState.getText(68)};
        menu.addEntries(AppState.getText(113), languages);
        if (IntroScreen.isDemoMode()) {
            menu.addEntries(AppState.getText(164), mainItems);
            menu.addEntries(AppState.getText(164), playModes);
        } else {
            menu.addEntries(AppState.getText(70), mainItems);
            menu.addEntries(AppState.getText(24), playModes);
        }

        menu.addEntries(AppState.getText(25), helpItems);
        menu.addEntries(AppState.getText(26), optionItems);
        menu.addMultiEntry(AppState.getText(38), optionValues);
        menu.addMultiEntry(AppState.getText(39), confirmRows);
        menu.addEntries(AppState.getText(27), aboutItems);
        menu.addEntry(AppState.getText(28), credits);
        menu.addEntries(AppState.getText(71), yesNo);
        menu.addEntries(AppState.getText(72), yesNo);
        menu.addEntry(AppState.getText(53), AppState.getText(59));
        menu.addEntry(AppState.getText(57), AppState.getText(58));
        menu.addEntry(null, "");
        menu.addEntry(AppState.getText(25), "");
        menu.addEntry("", "");
        menu.addEntry("", "");
        menu.addEntries(AppState.getText(73), pauseItems);
        menu.addEntries(AppState.getText(74), yesNo);
        menu.addEntry("", "");
        menu.addEntry(AppState.getText(167), upsellMessage);
        menu.addEntries(AppState.getText(162), yesNo);
        menu.addEntry(AppState.getText(165), demoMessage);
        menu.addEntry(AppState.getText(54), aboutText);
        menu.addEntry(AppState.getText(56), infoText);
        menu.addEntry(AppState.getText(55), legalText);
        menu.addEntry(AppState.getText(164), demoText);
        // Maps main-menu rows to target menus, where -1 marks a row left to updateMenu's switch.
        // Without demo mode "2" or upsell, row becomes 2: row 2 maps to 4 (options), 3 to 7
        // (about), 4 to 8 (credits) and 5 to 9 (quit). Rows 0 and 1 stay unmapped and are handled
        // in updateMenu.
        int row = 1;
        if (IntroScreen.isDemoMode() && AppState.getAppProperty("ms-demoMode") != null && AppState.getAppProperty("ms-demoMode").equals("2")) {
            menu.putMapping(1, 1, -1);
            ++row;
        }

        // Skips the play and help rows, which updateMenu handles itself; each optional row added
        // above moves the later mappings down by one.
        ++row;
        if (upsellMode == 2) {
            menu.putMapping(1, row, -1);
            ++row;
        } else if (upsellMode == 1) {
            menu.putMapping(1, row, 4);
            ++row;
        }

        menu.putMapping(1, row, 4);
        ++row;
        menu.putMapping(1, row, 7);
        ++row;
        menu.putMapping(1, row, 8);
        ++row;
        menu.putMapping(1, row, 9);
        menu.putMapping(4, 0, 5);
        menu.putMapping(4, 1, 6);
        menu.putMapping(17, 1, 6);
        menu.putMapping(17, 2, 10);
        // In demo mode, main row 1 leads to the demo text menu 26, whose row 0 leads on to play
        // modes.
        if (IntroScreen.isDemoMode()) {
            menu.putMapping(1, 1, 26);
            menu.putMapping(26, 0, 2);
            menu.setValue(6, 0, 0);
            menu.setDisabled(2, 1, false);
            menu.setDisabled(2, 3, false);
            menu.setDisabled(4, 0, false);
            if (AppState.getAppProperty("ms-demoMode").equals("2")) {
                menu.setDisabled(1, 2, false);
            } else {
                menu.setDisabled(1, 1, false);
            }
        }

        // The three about entries each open their own text page, menus 23 to 25.
        menu.putMapping(7, 0, 23);
        menu.putMapping(7, 1, 24);
        menu.putMapping(7, 2, 25);
    }

    /**
     * The index follows the order of the language names given to the menu, from English at 0 to
     * Português at 5. Any other index loads no texts.
     */
    private static void loadLanguage(int language) {
        switch (language) {
        case 0:
            AppState.loadTexts("/lang_en.dat");
            return;
        case 1:
            AppState.loadTexts("/lang_fr.dat");
            return;
        case 2:
            AppState.loadTexts("/lang_it.dat");
            return;
        case 3:
            AppState.loadTexts("/lang_de.dat");
            return;
        case 4:
            AppState.loadTexts("/lang_es.dat");
            return;
        case 5:
            AppState.loadTexts("/lang_pt.dat");
        default:
        }
    }

    /**
     * With several languages available, the language menu on screen 1 is shown first. Otherwise
     * English texts load and the game goes straight to the sound prompt on screen 2.
     */
    public final void resume() {
        if (GameManager.multiLang) {
            menu.openMenu(0);
            this.setScreen(1);
        } else {
            AppState.loadTexts("/lang_en.dat");
            this.setScreen(2);
        }
    }

    /**
     * The deadline of 0 is already past, so the scheduleScreen call switches to screen 3 on this
     * call and starts its 2 s timer. clearPending makes the next paint blank the screen.
     */
    public final void startNewGame() {
        clearPending = true;
        deadline     = 0L;
        loadSettings();
        scheduleScreen(3);
    }

    public final void enterTitle() {
        continueGame(true);
    }

    /**
     * Picks where play resumes. A finished game whose score beats the lowest table entry opens
     * name entry. UI state 0 with a sub-state of 8 or more opens menu 12. Everything else goes to
     * title screen 8, reloading any images that releaseImages dropped. Setting the UI state to -1
     * afterwards keeps these checks from matching again.
     */
    private void continueGame(boolean playMusic) {
        loadSettings();
        GameManager.stopMusic();
        if (playMusic) {
            GameManager.playMusic(0);
        }

        if (GameManager.getUiState() == 1 && isNewRecord(GameManager.getSubState())) {
            showNameEntry();
        } else if (GameManager.getUiState() == 0 && GameManager.getSubState() >= 8) {
            enterMenu();
            menu.openMenu(12);
        } else {
            if (menuBackground == null) {
                menuBackground = GameManager.loadImage("/vfm_menubg.png");
            }
            if (splashText == null) {
                splashText = GameManager.loadImage("/splash_text.png");
            }
            setScreen(8);
        }
        System.gc();
        GameManager.setUiState(-1);
        blinkTime = System.currentTimeMillis();
        // The title screen shows for 20 s without input; after that paint starts a game with a
        // random character.
        deadline  = System.currentTimeMillis() + 20000L;
    }

    /**
     * Builds the menus like enterMenu and then opens menu 22, which shows the demo message.
     */
    public final void startDemo() {
        loadSettings();
        GameManager.playMusic(0);
        enterMenu();
        menu.openMenu(22);
        System.gc();
        GameManager.setUiState(-1);
        blinkTime = System.currentTimeMillis();
        deadline  = System.currentTimeMillis() + 20000L;
    }

    public final void enterMenu() {
        enterLoading(true);
    }

    /**
     * Drops every splash and menu image before a game starts so the collector can reclaim them.
     * continueGame and enterLoading reload the background and splash text if they are still null.
     */
    private void releaseImages() {
        characters     = null;
        menuBackground = null;
        introImage     = null;
        developerLogo  = null;
        publisherLogo  = null;
        splashText     = null;
        System.gc();
    }

    /**
     * First paints and flushes a holding frame (the title art, or the menu background with status
     * text when coming from the title) so something shows while the menus are built. loadSettings
     * must run after buildMenus, because it writes into menus 5, 6 and 19, which buildMenus has
     * just recreated.
     */
    private void enterLoading(boolean restartMusic) {
        splashText = null;
        System.gc();
        if (screen != 8) {
            GameManager.drawTitle(AppState.getScreenGraphics());
            GameManager.app.flushGraphics();
        } else {
            AppState.getScreenGraphics().drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            GameManager.drawStatusText(AppState.getScreenGraphics());
            GameManager.app.flushGraphics();
        }

        // Switching to screen 10 before the slow setup also clears any queued keys and marks a
        // full redraw.
        setScreen(10);
        buildMenus();
        loadSettings();
        if (restartMusic) {
            GameManager.stopMusic();
            GameManager.playMusic(0);
        }

        if (menuBackground == null) {
            menuBackground = GameManager.loadImage("/vfm_menubg.png");
        }

        System.gc();

        // Build the dithered vertical gradient pixels (168 x 140)
        int[] pixels = new int[23520];
        // Fills a 168 x 140 panel, one value per pixel. Darkening grows with the squared distance
        // from row 68: row 0 gives 4624 >> 8 = 18, row 68 gives 0 and row 139 gives 5041 >> 8 =
        // 19. Each step of dist subtracts 131585 from the base colour.
        for (int y = 0; y < 140; y++) {
            int x    = y * 168;
            int dist = y - 68;
            dist     = dist * dist >> 8;       // midY=68, scale=256
            int base = -3615771 - dist * 131585;
            for (int px = 0; px < 168; px++) {
                // The pattern value (px & 3) + ((y & 3) << 2) runs from 0 to 15 and repeats over
                // every 4 x 4 block of pixels. For example px 1, y 1 gives 5 and px 2, y 0 gives
                // 2.
                pixels[px + x] = shadeColor(base, (px & 3) + ((y & 3) << 2));
            }
        }

        Image partsImage  = GameManager.loadImage("/vfm_tbparts2.png");
        // The eight border pieces stand in 8x8 cells of /vfm_tbparts2.png, in setImages order; the
        // gradient is the middle fill.
        Image[] parts = new Image[9];
        for (int i = 0; i < 9; ++i) {
            // Index 4 is the centre fill. The other pieces are cut from x = (i < 4 ? i : i - 1) *
            // 8, so i = 3 reads x 24 and i = 5 reads x 32, skipping the centre slot.
            parts[i] = i == 4 ? Image.createRGBImage(pixels, 168, 140, false) : Image.createImage(partsImage, (i < 4 ? i : i - 1) * 8, 0, 8, 8, 0);
        }
        menu.setImages(parts);
        System.gc();
        menu.upArrow   = GameManager.loadImage("/vfm_tbup.png");
        menu.downArrow = GameManager.loadImage("/vfm_tbdown.png");
        menu.setAutoSize(true);
        setupMenuLayout();
        menu.openMenu(1);
        // The menus allow 45 s without input before updateMenu returns to the title.
        deadline = System.currentTimeMillis() + 45000L;
        // Clears the key that led here so it does not also act on the freshly opened main menu.
        GameManager.gameAction  = 0;
        GameManager.currentKey  = 0;
        redrawPending = true;
        AppState.onFinishLoad();
    }

    /**
     * In demo mode the stripe cell is built here, before the first paint of screen 11 needs it.
     */
    public final void enterCharacterSelect() {
        setScreen(11);
        if (IntroScreen.isDemoMode()) {
            stripes               = new int[1116];
            for (int i = 0; i < stripes.length; ++i) {
                if ((i % 2) == 0 && ((i / 36) % 2) == 0) {
                    stripes[i] = -3355444;
                } else if ((i % 2) != 0 && ((i / 36) % 2) != 0) {
                    stripes[i] = -3355444;
                } else {
                    stripes[i] = 13421772;
                }
            }
        }

        menu.showMenu(13, false);
    }

    /**
     * Screen 0 makes update skip every handler while GameManager takes over with the chosen
     * character. Images are released before the progress frame is drawn and the game screen is
     * set.
     */
    private void confirmSelection() {
        setScreen(0);
        AppState.progressValue = 100;
        GameManager.initMenu(selection);
        releaseImages();
        GameManager.drawProgress(AppState.getScreenGraphics(), 0, redrawPending);
        GameManager.app.flushGraphics();
        GameManager.setScreen(10);
    }

    /**
     * Only pattern bits 0, 2 and 4 are tested (mask 21), so patterns 0, 4 and 5 shift the colour
     * and all others keep it. For example pattern 6 & 21 gives 4, and pattern 2 & 21 gives 0. The
     * final mask clears the low bits of the result.
     */
    private static final int shadeColor(int color, int pattern) {
        switch (pattern & 21) {
        case 0:
            color -= 392454;
            break;
        case 4:
            color += 261636;
            break;
        case 5:
            color -= 196355;
        default:
        }

        return color & 16317688;
    }

    /**
     * A non-zero action is used only when GameManager.canRepeat(120, 2) allows it. Action codes: 1
     * scrolls up, 6 scrolls down, 2 and 5 step an option, 8 selects and 12345 goes back. Any
     * action restarts the 45 s idle timer. With no input past the deadline, the main, play-mode
     * and options menus return to the title without restarting music.
     */
    private void updateMenu() {
        if (GameManager.gameAction != 0 && !GameManager.canRepeat(120, 2)) {
            return;
        }
        int currentId = menu.currentMenu;
        if (GameManager.gameAction != 0) {
            deadline = System.currentTimeMillis() + 45000L;
        } else if (System.currentTimeMillis() >= deadline && 
                   (currentId == 1 || currentId == 2 || currentId == 4)) {
            this.continueGame(false);
        }

        actions:
        switch (GameManager.gameAction) {
        case 1:
            menu.scrollUp();
            return;
        case 2:
            decrementOption();
            return;
        case 5:
            incrementOption();
            return;
        case 6:
            menu.scrollDown();
            return;
        case 8:
            GameManager.gameAction = 0;
            incrementOption();
            // Select also steps the current option first. A mapped row then opens its target,
            // except the upsell row 2 in upsell mode 1, which the switch below handles.
            if (menu.getMappedValue(menu.currentMenu, menu.cursor) != -1
                    && (menu.cursor != 2 || upsellMode != 1)) {
                menu.selectCurrent();
                return;
            }

            // Inside this switch, a plain break leads to goBack after the switch, while break
            // actions leaves without changing menus.
            switch (currentId) {
            case 0:
                if (menu.cursor == 6) {
                    break;
                }
                break actions;
            // In demo mode "2", row 0 opens the yes/no prompt for the demo link.
            case 1: {
                if (IntroScreen.isDemoMode() && AppState.getAppProperty("ms-demoMode").equals("2")
                        && menu.cursor == 0) {
                    menu.openMenu(21);
                    return;
                }

                // Rows 2 and 3 in upsell mode 2 open the ms-upSellURL through
                // AppState.runPlatformAction and then stop the application. Any failure of the
                // request is ignored. The other rows go in this order: the upsell message, a
                // one-time tutorial page, the ranking (row 1), or the play-mode menu.
                if (menu.cursor != 2 && menu.cursor != 3
                        || upsellMode != 2) {
                    if (menu.cursor == 2 && upsellMode == 1) {
                        menu.openMenu(20);
                        return;
                    }

                    if (tutorialPending) {
                        menu.openMenu(11);
                        tutorialPending = false;
                        return;
                    }

                    if (menu.cursor == 1) {
                        showRanking();
                        return;
                    }

                    menu.openMenu(2);
                    return;
                }

                String upsellLink;
                if ((upsellLink = AppState.getAppProperty("ms-upSellURL")) != null) {
                    try {
                        AppState.runPlatformAction(0, upsellLink);
                    } catch (Exception e) {
                    }

                    AppState.stop();
                    return;
                }
                break actions;
            }
            // Rows 0 to 3 of the play-mode menu set the matching UI state before character
            // selection opens.
            case 2:
                switch (menu.cursor) {
                case 0:
                    GameManager.setUiState(0);
                    break;
                case 1:
                    GameManager.setUiState(1);
                    break;
                case 2:
                    GameManager.setUiState(2);
                    break;
                case 3:
                    GameManager.setUiState(3);
                    break;
                default:
                    break;
                }

                this.enterCharacterSelect();
                // falls through
            case 5:
                // Row 3 of the first option grid saves all of its values as record 1, sizing the
                // buffer from the stored record so the record keeps its length.
                if (menu.cursor == 3) {
                    byte[] values = new byte[getRecordSize(1)];

                    for (int i = 0; i < values.length; ++i) {
                        values[i] = (byte)menu.getValue(5, i);
                    }

                    writeRecord(1, values);
                    this.goBack();
                }
                // falls through
            case 6:
                confirmOptions();
                return;
            case 3:
                if (menu.cursor == 0) {
                    showRanking();
                }
                if (menu.cursor == 1) {
                    break;
                }
                break actions;
            case 4:
                break;
            // Row 0 of the quit prompt stops the application; any other row returns to the
            // previous menu.
            case 9:
                if (menu.cursor == 0) {
                    AppState.stop();
                    return;
                }

                this.goBack();
                return;
            // The tutorial page returns to the play-mode menu with the cursor on row 2.
            case 11:
                menu.showMenu(2, false);
                menu.setCursor(2);
                return;
            case 12:
                this.enterTitle();
                return;
            case 14:
                return;
            // Row 4 saves menu 19 as record 3; the plain break then reaches goBack.
            case 19:
                if (menu.cursor == 4) {
                    byte[] values = new byte[getRecordSize(3)];

                    for (int i = 0; i < values.length; ++i) {
                        values[i] = (byte)menu.getValue(19, i);
                    }

                    writeRecord(3, values);
                    break;
                }
                break actions;
            // Row 0 opens the ms-demoURL and stops the application, or stays put when the property
            // is missing. Any other row returns to the main menu.
            case 21:
                if (menu.cursor == 0) {
                    String demoLink;
                    if ((demoLink = AppState.getAppProperty("ms-demoURL")) != null) {
                        try {
                            AppState.runPlatformAction(0, demoLink);
                        } catch (Exception e) {
                        }

                        AppState.stop();
                    }
                    return;
                }
                menu.openMenu(1);
                return;
            // The demo message menu has no rows to pick from, so select only follows the demo link
            // when one is configured.
            case 22: {
                String demoLink;
                if ((demoLink = AppState.getAppProperty("ms-demoURL")) != null) {
                    try {
                        AppState.runPlatformAction(0, demoLink);
                    } catch (Exception e) {
                    }

                    AppState.stop();
                    return;
                }
                break actions;
            }
            default:
                break actions;
            }

            this.goBack();
            break;
        // Back also saves the option grid being left: menu 5 to record 1, menu 6 to record 2.
        // Backing out of the main menu or the demo text opens the quit prompt. Every other menu
        // clears the read-only flag that the ranking sets and returns.
        case 12345:
            GameManager.gameAction = 0;
            switch (currentId) {
            case 5: {
                byte[] values = new byte[getRecordSize(1)];

                for (int i = 0; i < values.length; ++i) {
                    values[i] = (byte)menu.getValue(5, i);
                }
                writeRecord(1, values);
                break;
            }
            case 6: {
                byte[] values = new byte[getRecordSize(2)];

                for (int i = 0; i < values.length; ++i) {
                    values[i] = (byte)menu.getValue(6, i);
                }

                writeRecord(2, values);
                break;
            }
            default:
            }

            if (menu.currentMenu != 1 && menu.currentMenu != 26) {
                menu.readOnly = false;
                this.goBack();
                return;
            }

            menu.openMenu(9);
            return;
        default:
            break;
        }
    }

    /**
     * Uses the same repeat gate as updateMenu, and any accepted action forces a full redraw. In
     * demo mode the direction keys do not move the selection.
     */
    private void updateSelect() {
        if (GameManager.gameAction != 0 && !GameManager.canRepeat(120, 2)) {
            return;
        }
        if (GameManager.gameAction != 0) {
            redrawPending = true;
        }

        switch (GameManager.gameAction) {
        case 1:
            if (!IntroScreen.isDemoMode()) {
                // Up and down swap rows by adding or removing 4, for example 1 becomes 5 and 6
                // becomes 2.
                selection = selection < 4 ? selection + 4 : selection - 4;
                return;
            }
            break;
        case 2:
            if (selection > -1 && !IntroScreen.isDemoMode()) {
                // Left and right run through all eight in a line and wrap: 0 goes left to 7 and 7
                // goes right to 0.
                selection = selection == 0 ? 7 : selection - 1;
                return;
            }
            break;
        case 5:
            if (selection > -1 && !IntroScreen.isDemoMode()) {
                selection = selection == 7 ? 0 : selection + 1;
                return;
            }
            break;
        case 6:
            if (!IntroScreen.isDemoMode()) {
                selection = selection > 3 ? selection - 4 : selection + 4;
                return;
            }
            break;
        case 8:
            GameManager.gameAction = 0;
            menu.setAutoSize(true);
            this.confirmSelection();
            break;
        // Back restores the menu size, returns to the play-mode menu on screen 10, restarts the 45
        // s idle timer and resets the selection.
        case 12345:
            GameManager.gameAction = 0;
            setupMenuLayout();
            menu.setAutoSize(true);
            menu.showMenu(2, false);
            this.setScreen(10);
            deadline  = System.currentTimeMillis() + 45000L;
            selection = 0;
        }
    }

    /**
     * Handles the screens that are neither menus nor character select: language choice, the sound
     * prompt, the splash chain and the title.
     */
    private void updateScreen() {
        switch (screen) {
        case 1:
            if (GameManager.gameAction == 0 || GameManager.canRepeat(120, 2)) {
                if (GameManager.gameAction == 1) {
                    menu.scrollUp();
                } else if (GameManager.gameAction == 6) {
                    menu.scrollDown();
                } else if (GameManager.gameAction == 8) {
                    // The chosen language index is saved as one byte in record 7 before its texts
                    // load.
                    writeRecord(7, new byte[]{(byte)menu.cursor});
                    loadLanguage(menu.cursor);
                    this.setScreen(2);
                    return;
                }
            }
            break;
        case 2:
            // Select turns sound on and back turns it off. Only byte 0 of record 2 changes, and
            // either answer then starts the splash sequence.
            if (GameManager.gameAction == 8) {
                byte[] soundRecord = readRecord(2);
                Options.soundEnabled = true;
                soundRecord[0]       = 1;
                writeRecord(2, soundRecord);
                this.startNewGame();
                return;
            }

            if (GameManager.gameAction == 12345) {
                byte[] soundRecord = readRecord(2);
                Options.soundEnabled = false;
                soundRecord[0]       = 0;
                writeRecord(2, soundRecord);
                this.startNewGame();
                return;
            }
            break;
        case 3:
            // Screen 3 leads to 5 when advanceFlag is set and to 7 otherwise. Screens 5 and 6 lead
            // on to 6 and then 7, and each tick on these screens raises frameCounter.
            ++frameCounter;
            if (advanceFlag) {
                scheduleScreen(5);
                return;
            }

            scheduleScreen(7);
            return;
        case 5:
            ++frameCounter;
            scheduleScreen(6);
            return;
        case 6:
            ++frameCounter;
            scheduleScreen(7);
            return;
        case 7:
            enterTitle();
            return;
        // Any key on the title builds the menus, passing false so the music already playing is not
        // restarted.
        case 8:
            if (GameManager.currentKey != 0) {
                enterLoading(false);
            }
        default:
        }
    }

    /**
     * Coordinates assume a 176 x 206 canvas, so 88 and 103 are its centre. A frame that only
     * blanks the screen returns before redrawPending is cleared, so the next frame still draws
     * fully.
     */
    public final void paint(Graphics graphics) {
        if (clearPending) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 206);
            clearPending = false;
            return;
        }

        switch (screen) {
        case 1:
            // The language menu repaints only when the renderer reports pending changes. It is
            // centred horizontally and placed 16 px above the vertical centre.
            if (menu.getPendingFlags() != 0) {
                graphics.setColor(12634064);
                graphics.fillRect(0, 0, 176, 206);
                menu.initItemFont(2);
                menu.initSelectedFont(2);
                menu.lineGap = 6;
                menu.setOrigin(88 - (menu.width >> 1),
                                 103 - (menu.getContentHeight() >> 1) - 16);
                menu.paint(graphics);
                GameManager.drawSoftKeys(graphics, 0, -1);
            }
            break;
        case 2:
            if (redrawPending) {
                graphics.setColor(12634064);
                graphics.fillRect(0, 0, 176, 206);
                graphics.setColor(10528688);
                graphics.fillTriangle(63, 103, 103, 63, 103, 143);
                graphics.fillRect(63, 83, 40, 40);
                graphics.setFont(TextRenderer.defaultFont);
                TextRenderer.drawText(graphics, AppState.getText(78), 88,
                                103 + (graphics.getFont().getHeight() / 5), Graphics.BASELINE | Graphics.HCENTER,
                                16777215, 0);
                String leftLabel = AppState.getText(2);
                String rightLabel = AppState.getText(3);
                // When GameManager.softKeysSwapped is set, the two labels change sides so each
                // matches its physical key.
                if (GameManager.softKeysSwapped) {
                    String swap = leftLabel;
                    leftLabel   = rightLabel;
                    rightLabel  = swap;
                }

                TextRenderer.drawText(graphics, leftLabel, 4, 200, Graphics.BASELINE | Graphics.LEFT, 16777215, 0);
                TextRenderer.drawText(graphics, rightLabel, 172, 200, Graphics.BASELINE | Graphics.RIGHT, 16777215, 0);
            }
            break;
        case 3:
            graphics.drawImage(publisherLogo, 88, 103, Graphics.HCENTER | Graphics.VCENTER);
            break;
        case 5:
            graphics.drawImage(introImage, 88 - (introImage.getWidth() >> 1),
                           103 - (introImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            break;
        case 6:
            graphics.drawImage(developerLogo,
                           88 - (developerLogo.getWidth() >> 1),
                           103 - (developerLogo.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            break;
        case 7:
            graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            break;
        // The splash images are no longer needed once the title shows. A full redraw draws the
        // background and splash text. After the 20 s deadline, the title starts a game with UI
        // state 4 and a random character. Otherwise the background, splash text and prompt are
        // redrawn each 750 ms, with the prompt shown only on alternate toggles.
        case 8:
            introImage     = null;
            developerLogo  = null;
            publisherLogo  = null;
            if (redrawPending) {
                graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(splashText, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else if (System.currentTimeMillis() >= deadline) {
                GameManager.setUiState(4);
                selection = random.nextInt() & 7;
                this.confirmSelection();
            } else if (System.currentTimeMillis() >= blinkTime) {
                blinkOn   = !blinkOn;
                blinkTime = System.currentTimeMillis() + 750L;
                this.drawBackground(graphics);
                graphics.drawImage(splashText, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (blinkOn) {
                    graphics.setFont(TextRenderer.defaultFont);
                    TextRenderer.drawText(graphics, AppState.getText(147), 88, 154,
                                    Graphics.BASELINE | Graphics.HCENTER, 16776960, 0);
                }

                if (IntroScreen.isDemoMode()) {
                    graphics.setFont(TextRenderer.defaultFont);
                    TextRenderer.drawText(graphics, AppState.getText(164), 88, 186,
                                    Graphics.BASELINE | Graphics.HCENTER, 16776960, 0);
                }
            }
            break;
        case 9:
            introImage     = null;
            developerLogo  = null;
            publisherLogo  = null;
            if (redrawPending) {
                graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else if (System.currentTimeMillis() >= blinkTime) {
                blinkOn   = !blinkOn;
                blinkTime = System.currentTimeMillis() + 750L;
                this.drawBackground(graphics);
            }
            break;
        // A full redraw, or a pending flag of -1 from the renderer, repaints the background and
        // centres the menu vertically. For example, content 120 px high gets origin y (206 - 120)
        // >> 1 = 43. The soft-key labels depend on the menu: 26 and 22 draw their own buttons,
        // while 8, 14 and 23 to 25 show only a right label.
        case 10:
            graphics.setFont(TextRenderer.defaultFont);
            if (redrawPending || menu.getPendingFlags() == -1) {
                this.drawBackground(graphics);
                menu.dirty = true;
                menu.setOrigin(88 - (menu.width >> 1),
                                 (206 - menu.getContentHeight()) >> 1);
                if (menu.currentMenu == 26) {
                    drawMenuButtons(graphics);
                } else if (menu.currentMenu == 22) {
                    drawDemoButtons(graphics);
                } else if (menu.currentMenu == 8 || menu.currentMenu == 14
                        || menu.currentMenu == 23 || menu.currentMenu == 24
                        || menu.currentMenu == 25) {
                    GameManager.drawSoftKeys(graphics, -1, 1);
                } else {
                    GameManager.drawSoftKeys(graphics, 0, 1);
                }
            }

            // In upsell or demo setups the menu is marked dirty on every frame, so it repaints
            // each time.
            if (upsellMode != 0 || IntroScreen.isDemoMode()) {
                menu.dirty = true;
            }

            menu.paint(graphics);
            break;
        // Character select draws only on full redraws; its soft keys are added on top.
        case 11:
            this.drawCharacterSelect(graphics);
            if (redrawPending) {
                GameManager.drawSoftKeys(graphics, 0, 1);
            }
        default:
        }

        redrawPending = false;
    }

    // Returns the field at the given index of a '\0'-separated string
    private static String getNthField(int index, String text) {
        // Field 0 runs up to the first '\0'. For example, in "CPU\020\0CPU\019\0", index 1 gives
        // "20" and index 2 gives "CPU".
        int start = 0;
        int end = text.indexOf(0);

        for (int field = 0; field < index; ++field) {
            start = end + 1;
            end = text.indexOf(0, start);
        }

        return text.substring(start, end);
    }

    /**
     * Field 39 is the score of the twentieth, lowest pair. The new score must beat it strictly, so
     * a tie does not qualify.
     */
    private static boolean isNewRecord(int score) {
        byte[] data = readRecord(5);
        if (score > Integer.parseInt(getNthField(39, new String(data)))) {
            return true;
        } else {
            return false;
        }
    }

    // The high score table holds 20 name/score pairs, each field ended by '\0'
    private static void insertRecord(String name, int score) {
        // Rebuilds the table, placing the new pair ahead of the first score it strictly beats.
        // After insertion the loop stops at rank 19, so the old last pair drops and the table
        // stays at 20 pairs. For the default table with scores 20 down to 1, a score of 5 goes in
        // at rank 16, ahead of the 4. Ranks 17 and 18 follow, and the old score of 1 is dropped.
        byte[] data = readRecord(5);
        String table = new String(data);
        if (score <= Integer.parseInt(getNthField(39, table))) {
            return;
        } else {
            String result = "";
            boolean inserted = false;

            for (int rank = 0; rank < (inserted ? 19 : 20); ++rank) {
                if (!inserted && score > Integer.parseInt(getNthField((rank << 1) + 1, table))) {
                    result = result + name + '\0'
                            + String.valueOf(score) + '\0';
                    inserted = true;
                    // When the new score lands at rank 19, the old last pair is not copied, which
                    // again keeps 20 pairs.
                    if (rank == 19) {
                        break;
                    }

                    // A new top score writes 1 into record 6.
                    if (rank == 0) {
                        byte[] flag = new byte[]{1};
                        writeRecord(6, flag);
                    }
                }

                result = result + getNthField(rank << 1, table) + '\0' + getNthField((rank << 1) + 1, table) + '\0';
            }

            writeRecord(5, result.getBytes());
        }
    }

    /**
     * Ranks 1 to 9 get a leading space so their columns line up with ranks 10 to 20. A score of
     * exactly 1 takes text 22 as its suffix, and any other score takes text 23. The ranking menu
     * is read-only, so selecting a row changes nothing.
     */
    private static void showRanking() {
        byte[] data = readRecord(5);
        String table = new String(data);
        String[][] rows = new String[20][];

        for (int rank = 0; rank < rows.length; ++rank) {
            rows[rank] = new String[2];
            if (rank < 9) {
                rows[rank][0] = " " + (rank + 1) + "." + " " + getNthField(rank << 1, table);
            } else {
                rows[rank][0] = rank + 1 + "." + " " + getNthField(rank << 1, table);
            }

            rows[rank][1] = getNthField((rank << 1) + 1, table);
            if (Integer.parseInt(rows[rank][1]) == 1) {
                rows[rank][1] = rows[rank][1] + AppState.getText(22);
            } else {
                rows[rank][1] = rows[rank][1] + AppState.getText(23);
            }
        }

        menu.openMenu(14);
        menu.readOnly = true;
        menu.setMultiItems(rows);
    }

    private static void goBack() {
        menu.goBack();
    }

    private static void decrementOption() {
        if (menu.decrementOption()) {
            handleOptions();
        }
    }

    private static void incrementOption() {
        if (menu.incrementOption()) {
            handleOptions();
        }
    }

    /**
     * Only the sound and vibration menu (6) has side effects. Turning vibration on gives a 250 ms
     * buzz. Row 0 switches sound and starts or stops the music at once. Rows 0 and -1 return
     * false, and every other case returns true.
     */
    private static boolean handleOptions() {
        if (menu.currentMenu == 6) {
            if (menu.cursor == 1 && menu.getOption() != 0) {
                GameManager.vibrate(250);
            }

            if (menu.cursor == 1) {
                Options.vibrationEnabled = menu.getOption() == 1;
                System.out.println("vibration toggled: " + Options.vibrationEnabled);
            }

            if (menu.cursor == -1) {
                return false;
            }

            if (menu.cursor == 0) {
                Options.soundEnabled = menu.getOption() == 1;
                if (menu.getOption() != 0) {
                    GameManager.playMusic(0);
                } else {
                    GameManager.stopMusic();
                }

                return false;
            }
        }

        return true;
    }

    /**
     * Row 3 of the sound menu saves its values to record 2, sized from the stored record, and
     * returns to the previous menu.
     */
    private static void confirmOptions() {
        handleOptions();
        if (menu.cursor == 3) {
            byte[] values = new byte[getRecordSize(2)];

            for (int i = 0; i < values.length; ++i) {
                values[i] = (byte)menu.getValue(6, i);
            }

            writeRecord(2, values);
            goBack();
        }
    }

    /**
     * Falls back to a plain fill when releaseImages has dropped the menu background.
     */
    private void drawBackground(Graphics graphics) {
        if (menuBackground != null) {
            graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setColor(10190404);
            graphics.fillRect(0, 0, 176, 206);
        }
    }

    /**
     * Draws two labels on the bottom corners, swapped when AppState.softKeysSwapped is set.
     */
    private static void drawMenuButtons(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        if (AppState.softKeysSwapped) {
            TextRenderer.drawText(graphics, AppState.getText(157), 5, 205, Graphics.BOTTOM | Graphics.LEFT, 16776960, 0);
            TextRenderer.drawText(graphics, AppState.getText(156), 173, 205, Graphics.BOTTOM | Graphics.RIGHT, 16776960, 0);
        } else {
            TextRenderer.drawText(graphics, AppState.getText(156), 5, 205, Graphics.BOTTOM | Graphics.LEFT, 16776960, 0);
            TextRenderer.drawText(graphics, AppState.getText(157), 173, 205, Graphics.BOTTOM | Graphics.RIGHT, 16776960, 0);
        }
    }

    /**
     * Label 158 appears only in demo mode "2" and sits opposite label 159, which is always drawn;
     * both labels change sides with AppState.softKeysSwapped.
     */
    private static void drawDemoButtons(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        if (AppState.softKeysSwapped) {
            if (AppState.getAppProperty("ms-demoMode").equals("2")) {
                TextRenderer.drawText(graphics, AppState.getText(158), 173, 205, Graphics.BOTTOM | Graphics.RIGHT, 16776960, 0);
            }

            TextRenderer.drawText(graphics, AppState.getText(159), 5, 205, Graphics.BOTTOM | Graphics.LEFT, 16776960, 0);
        } else {
            if (AppState.getAppProperty("ms-demoMode").equals("2")) {
                TextRenderer.drawText(graphics, AppState.getText(158), 5, 205, Graphics.BOTTOM | Graphics.LEFT, 16776960, 0);
            }

            TextRenderer.drawText(graphics, AppState.getText(159), 173, 205, Graphics.BOTTOM | Graphics.RIGHT, 16776960, 0);
        }
    }

    /**
     * Reuses the shared menu twice per frame. It is first an auto-sized, read-only info panel at
     * the top, titled with the name and showing two data rows. It is then a fixed-size, untitled
     * frame near the bottom that holds the portrait grid. The flags are reset between the two
     * paints so the second panel does not inherit the title or read-only state.
     */
    private void drawCharacterSelect(Graphics graphics) {
        if (!redrawPending) {
            return;
        }

        this.drawBackground(graphics);
        menu.setAutoSize(true);
        menu.setSize(168, 130);
        menu.setOrigin(88 - (menu.width >> 1), 3);
        menu.title = characterNames[selection];
        infoRows = new String[][]{{AppState.getText(75), characterData[selection][0]}, {AppState.getText(76), characterData[selection][1]}};
        menu.setMultiItems(infoRows);
        menu.dirty = true;
        menu.readOnly = true;
        menu.paint(graphics);
        menu.readOnly = false;
        menu.setAutoSize(false);
        menu.title = null;
        menu.setText("");
        // The frame is 27 px taller than the portrait grid and ends 10 px above the bottom of the
        // canvas.
        menu.setSize(168, characters.getHeight() + 27);
        menu.setOrigin(88 - (menu.width >> 1),
                         206 - menu.getContentHeight() - 10);
        menu.dirty = true;
        menu.paint(graphics);
        graphics.drawImage(characters, 88,
                       menu.originY + (menu.getContentHeight() >> 1) - 4, Graphics.HCENTER | Graphics.VCENTER);
        // Cells are 39 px apart across and 34 px apart down. For example, selection 6 is row 1,
        // column 2, so the box starts 78 px to the right of the grid's left edge and 34 px lower.
        int row = selection >> 2;
        int column = selection - (row << 2);
        int boxX = 88 - (characters.getWidth() >> 1) + column * 39;
        int boxY = menu.originY + row * 34 + (menu.getContentHeight() >> 1)
                - 37;
        // The three nested rectangles shrink by one pixel on each side: 36 x 31, 34 x 29 and 32 x
        // 27.
        graphics.setColor(10066329);
        graphics.drawRect(boxX, boxY, 36, 31);
        graphics.setColor(12303291);
        graphics.drawRect(boxX + 1, boxY + 1, 34, 29);
        graphics.setColor(16777215);
        graphics.drawRect(boxX + 2, boxY + 2, 32, 27);
        // In demo mode the stripe cell covers columns 1 to 3 of the top row and all four cells of
        // the bottom row, leaving only the first portrait uncovered.
        if (IntroScreen.isDemoMode()) {
            for (int offset = 39; offset < 156; offset += 39) {
                GameManager.drawRgb(graphics, stripes, 0, 36, 88 - (characters.getWidth() >> 1) + column + offset + 1, 1 + menu.originY + (menu.getContentHeight() >> 1) - 37, 36, 31, true);
            }

            for (int offset = 0; offset < 156; offset += 39) {
                GameManager.drawRgb(graphics, stripes, 0, 36, 88 - (characters.getWidth() >> 1) + column + offset + 1, 1 + menu.originY + 34 + (menu.getContentHeight() >> 1) - 37, 36, 31, true);
            }
        }
    }

    private static void setupMenuLayout() {
        menu.setSize(168, 140);
    }

    /**
     * Moves on once the deadline passes (unless it is -1) or on a select press. A select press
     * also blanks the next frame. Because setScreen clears gameAction, one press advances only one
     * screen. Screen 7 then stays 1 s and the others 2 s.
     */
    private void scheduleScreen(int next) {
        if (deadline != -1L && System.currentTimeMillis() >= deadline
                || GameManager.gameAction == 8) {
            if (GameManager.gameAction == 8) {
                clearPending = true;
            }

            setScreen(next);
            if (screen == 7) {
                deadline = System.currentTimeMillis() + 1000L;
            } else {
                deadline = System.currentTimeMillis() + 2000L;
            }
        }
    }

    /**
     * A null path, or an image that fails to load, gives null; a failure also prints a warning.
     */
    private static Image loadImage(String path) {
        if (path != null) {
            try {
                return Image.createImage(path);
            } catch (Exception e) {
                System.out.println("Warning: Image not found '" + path + "'");
                return null;
            }
        }
        return null;
    }

    /**
     * Copies records 1 to 3 into menus 5, 6 and 19. For menu 6, only the first two bytes of record
     * 2 are kept and positions 2 and 3 are zeroed. Their rows in optionValueTable hold only {0},
     * so zero is the only valid index there.
     */
    public static void loadSettings() {
        byte[] record = readRecord(1);
        menu.setValues(5, record);
        record = readRecord(2);
        byte[] options = new byte[]{record[0], record[1], 0, 0};
        menu.setValues(6, options);
        record = readRecord(3);
        menu.setValues(19, record);
        getSettingValues();
    }

    /**
     * Joins the three menus' value indexes in order and maps each through optionValueTable. With 3
     * + 4 + 4 default bytes this gives the table's 11 rows. A stored index outside its row's
     * length would throw ArrayIndexOutOfBoundsException.
     */
    public static int[] getSettingValues() {
        byte[] gameData = menu.getValues(5);
        byte[] soundData = menu.getValues(6);
        byte[] extraData = menu.getValues(19);
        int[] values = new int[gameData.length + soundData.length + extraData.length];

        int i;
        for (i = 0; i < gameData.length; ++i) {
            values[i] = optionValueTable[i][gameData[i]];
        }

        for (i = 0; i < soundData.length; ++i) {
            values[i + gameData.length] = optionValueTable[i + gameData.length][soundData[i]];
        }

        for (i = 0; i < extraData.length; ++i) {
            values[i + gameData.length + soundData.length] = optionValueTable[i + gameData.length + soundData.length][extraData[i]];
        }

        return values;
    }

    /**
     * A static variant of the menu handler that reports choices to its caller. Menu 10 row 0
     * returns 3. The pause menu (17) and menu 18 return the cursor row, and pause row 0 also
     * resets the menu history. Back on the pause menu resets the history and returns 0, while back
     * on menu 18 is ignored. Every other case returns -1. An action of 0 always passes the repeat
     * gate.
     */
    public static int handleCommand(int action) {
        if (action == 0 || GameManager.canRepeat(120, 2)) {
            int currentId = menu.currentMenu;
            switch (action) {
            case 1:
                menu.scrollUp();
                break;
            case 2:
                decrementOption();
                break;
            case 5:
                incrementOption();
                return -1;
            case 6:
                menu.scrollDown();
                break;
            case 8:
                incrementOption();
                if (menu.getMappedValue(menu.currentMenu, menu.cursor) != -1) {
                    menu.selectCurrent();
                    break;
                }

                switch (currentId) {
                case 0:
                    break;
                case 1:
                case 2:
                    goBack();
                    break;
                case 3:
                case 4:
                case 5:
                case 7:
                case 8:
                case 9:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                default:
                    break;
                case 6:
                    confirmOptions();
                    break;
                case 10:
                    if (menu.cursor == 0) {
                        return 3;
                    }

                    goBack();
                    break;
                case 17:
                    if (menu.cursor == 0) {
                        menu.resetHistory();
                    }

                    return menu.cursor;
                case 18:
                    return menu.cursor;
                case 19:
                    if (menu.cursor == 4) {
                        byte[] values = new byte[getRecordSize(3)];

                        for (int i = 0; i < values.length; ++i) {
                            values[i] = (byte)menu.getValue(19, i);
                        }

                        writeRecord(3, values);
                        goBack();
                    }
                }
                break;
            case 12345:
                if (menu.currentMenu == 18) {
                    break;
                }

                if (menu.currentMenu == 17) {
                    menu.resetHistory();
                    return 0;
                }
                goBack();
            }
        }
        return -1;
    }

    /**
     * Clears the current key, the action and the whole key queue so input never carries over to
     * the new screen. Resetting nextTickTime to now makes update's catch-up loop end after the
     * current tick instead of replaying missed ticks.
     */
    private final void setScreen(int id) {
        screen = id;
        redrawPending = true;
        GameManager.currentKey   = 0;
        GameManager.gameAction   = 0;
        GameManager.queueTail   = 0;
        GameManager.queueHead   = 0;

        for (int i = 0; i < GameManager.keyQueue.length; ++i) {
            GameManager.keyQueue[i] = 0;
        }

        nextTickTime = System.currentTimeMillis();
    }

    /**
     * A fixed-step catch-up loop. If nextTickTime was t and now is t + 100, ticks run at t, t + 41
     * and t + 82, and nextTickTime ends at t + 123. Screen 0 ticks do nothing but poll input.
     */
    public final void update() {
        running = true;
        long now;
        for (now = System.currentTimeMillis(); running && nextTickTime <= now; nextTickTime += tickMillis) {
            pollInput();
            switch (screen) {
            case 0:
                break;
            case 10:
                updateMenu();
                break;
            case 11:
                updateSelect();
                break;
            default:
                updateScreen();
            }
        }
    }

    private static void pollInput() {
        GameManager.pollKey();
    }

    /**
     * Opens the store, creating it if missing. On first use it adds the seven default records,
     * which receive IDs 1 to 7 in order. Returns false only when the defaults were just written;
     * an existing store or any exception returns true.
     */
    public static boolean initRecords() {
        boolean existed = false;
        try {
            recordStore = RecordStore.openRecordStore("VFM", true);
            int count = recordStore.getNumRecords();
            if (count == 0) {
                byte[][] defaults = defaultRecords();

                for (int i = 0; i < defaults.length; ++i) {
                    recordStore.addRecord(defaults[i], 0,
                                               defaults[i].length);
                }

                existed = false;
            } else {
                existed = true;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            existed = true;
        }
        return existed;
    }

    /**
     * Returns null when the store or record cannot be read.
     */
    private static byte[] readRecord(int recordId) {
        byte[] data = null;
        try {
            recordStore = RecordStore.openRecordStore("VFM", false);
            data = recordStore.getRecord(recordId);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            data = null;
        }
        return data;
    }

    /**
     * Any failure to open or write is ignored, leaving the stored record unchanged.
     */
    private static void writeRecord(int recordId, byte[] data) {
        try {
            recordStore = RecordStore.openRecordStore("VFM", false);
            recordStore.setRecord(recordId, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Returns -1 when the size cannot be read.
     */
    private static int getRecordSize(int recordId) {
        int size = 0;
        try {
            recordStore = RecordStore.openRecordStore("VFM", false);
            size = recordStore.getRecordSize(recordId);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            size = -1;
        }
        return size;
    }

    /**
     * Record 1 holds the three game-option indexes, record 2 the sound and vibration indexes, and
     * record 3 the four menu-19 indexes. Record 4 is empty and record 5 holds the ranking. Record
     * 6 is the new-top-score flag and record 7 the chosen language.
     */
    private static byte[][] defaultRecords() {
        byte[][] records = new byte[7][];
        records[0] = new byte[3];
        records[0][0] = 1;
        records[0][1] = 2;
        records[0][2] = 0;
        records[1] = new byte[4];
        records[1][0] = 0;
        records[1][1] = 0;
        records[1][2] = 1;
        records[1][3] = 1;
        records[2] = new byte[4];
        records[2][0] = 0;
        records[2][1] = 0;
        records[2][2] = 0;
        records[2][3] = 0;
        records[3] = new byte[0];
        // The ranking: 20 name/score pairs, scores falling from 20 to 1, each field ended by '\0'.
        String ranking = "";
        for (int score = 20; score > 0; --score) {
            ranking = ranking + "CPU" + '\0' + score + '\0';
        }
        records[4] = ranking.getBytes();
        // Record 6 starts at 0 and insertRecord sets it to 1 when a score takes first place.
        records[5] = new byte[1];
        records[5][0] = 0;
        records[6] = new byte[1];
        records[6][0] = 0;
        return records;
    }

    /**
     * Screen 0 halts the tick handlers while the native form is shown. The text field takes at
     * most 5 characters with predictive input turned off. Registering this object as listener
     * routes the OK and Cancel presses to commandAction.
     */
    private void showNameEntry() {
        setScreen(0);
        okCommand     = new Command(AppState.getText(36), Command.ITEM, 0);
        cancelCommand = new Command(AppState.getText(37), Command.ITEM, 0);
        Form form = new Form(AppState.getText(35));
        nameField = new TextField(AppState.getText(35), "", 5, TextField.NON_PREDICTIVE);
        form.append(nameField);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        SoundFx.vibrate(1);
        Display.getDisplay(GameManager.midlet).setCurrent(form);
        form.setCommandListener(this);
    }

    /**
     * OK with an empty name does nothing and leaves the form open. Otherwise OK stores the score,
     * and both buttons restore the game canvas, rebuild the menus, open the ranking and restart
     * AppState's frame timestamp at the moment of return.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            if (!nameField.getString().equals("")) {
                insertRecord(nameField.getString(), GameManager.getSubState());
                Display.getDisplay(GameManager.midlet).setCurrent(GameManager.app);
                enterMenu();
                showRanking();
                AppState.instance.lastFrameTime = System.currentTimeMillis();
            }
        } else if (command == cancelCommand) {
            Display.getDisplay(GameManager.midlet).setCurrent(GameManager.app);
            enterMenu();
            showRanking();
            AppState.instance.lastFrameTime = System.currentTimeMillis();
        }
    }
}
