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

public final class ScreenSet implements CommandListener {

    private boolean running;
    private static RecordStore recordStore;
    private long deadline;
    public int screen;           // current screen ID

    private static boolean redrawPending;         // dirty flag: needs full redraw
    private String[][] infoRows = (String[][])null;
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
    private int selection;          // selected character index
    private static boolean tutorialPending;
    private static int[] stripes = null;

    private static Random random;

    // Option value table, indexed by option and selected entry
    private static int[][] optionValueTable = {};

    // Character profile table (8 entries x 7 values each): {name, ..., age, ...}
    private String[][] characterData;
    public static String[] characterNames;  // 8 character name strings
    private int upsellMode;        // 0=none, 1=upsell menu, 2=upsell URL direct
    private String upsellUrl;      // upsell message text
    private String statusText;     // status label text
    public boolean advanceFlag;      // when set, the splash sequence also shows screen 5
    private int frameCounter;       // incremented each tick on the splash screens

    // Timing / loop state
    private long nextTickTime;
    private int tickMillis;

    // J2ME name-entry UI objects
    private TextField nameField;
    private Command okCommand;
    private Command cancelCommand;

    public static void requestRedraw() {
        redrawPending = true;
    }

    public ScreenSet(boolean loadLogos) {
        initialize(loadLogos);
    }

    private void initialize(boolean loadLogos) {
        Engine.queueTail = 0;
        Engine.queueHead = 0;
        setScreen(0);
        random = new Random();
        Engine.init();
        menu = Engine.getTextRenderer();
        String[] languages = new String[]{"English", "Français", "Italiano", "Deutsch", "Español", "Português"};
        if (loadLogos) {
            publisherLogo  = loadImage("/vfm_sega.png");
            introImage     = loadImage("");
            developerLogo  = loadImage("/vfm_southend.png");
            menuBackground = Engine.loadImage("/vfm_menubg.png");
            splashText     = Engine.loadImage("/splash_text.png");
        }
        characters = Engine.loadImage("/vfm_characters.png");
        menu.addRow(null, languages);
        tickMillis = 41;
    }

    private void buildMenus() {
        upsellMode = 0;
        String modeSetting;
        if ((modeSetting = Game.getSetting("")) != null) {
            upsellMode = Integer.valueOf(modeSetting);
        }

        if (upsellMode != 0) {
            String upsellLink = Game.getSetting("ms-upSellURL");
            if (upsellMode == 2 && upsellLink == null) {
                upsellMode = 0;
            } else if (upsellMode == 1) {
                String message;
                if (upsellLink != null) {
                    message = Game.formatText(168, new String[]{upsellLink});
                } else {
                    message = Game.texts[169];
                }

                upsellUrl = message;
            }
        }

        try {
            DemoManager.setState(3);
        } catch (NullPointerException e) {
        }

        statusText = DemoManager.getMessage();
        menu.resetMenus();
        Game.getText(0).equals("1");
        String[] names = new String[]{"AKIRA", "JEFFRY", "KAGE", "", "", "WOLF", "JACKY", "SARAH"};
        characterNames = names;
        characterData = new String[][]{{"", Game.getText(91), "25", Game.getText(89), Game.getText(92), Game.getText(85), Game.getText(93)}, {"Jeffry McWild", Game.getText(94), "36", Game.getText(89), Game.getText(95), Game.getText(86), Game.getText(96)}, {"Kage Maru", Game.getText(91), "21", Game.getText(89), Game.getText(97), Game.getText(87), Game.getText(98)}, {"", Game.getText(99), "18", Game.getText(90), Game.getText(100), Game.getText(85), Game.getText(101)}, {"", Game.getText(102), "53", Game.getText(89), Game.getText(103), Game.getText(87), Game.getText(104)}, {"Wolf Hawkfield", Game.getText(105), "27", Game.getText(89), Game.getText(106), Game.getText(85), Game.getText(107)}, {"Jacky Bryant", Game.getText(108), "22", Game.getText(89), Game.getText(109), Game.getText(86), Game.getText(110)}, {"Sarah Bryant", Game.getText(108), "20", Game.getText(90), Game.getText(111), Game.getText(88), Game.getText(112)}};
        String[] languages = new String[]{"English", "Français", "Italiano", "Deutsch", "Español", "Português"};
        Object spareMain = null;
        String[] mainItems = null;
        if (upsellMode != 0 && DemoManager.isDemoMode()) {
            if (Game.getSetting("ms-demoMode") != null && Game.getSetting("ms-demoMode").equals("2")) {
                mainItems = new String[]{Game.getText(163), Game.getText(24), Game.getText(25), Game.getText(167), Game.getText(26), Game.getText(27), Game.getText(28), Game.getText(29)};
            } else {
                mainItems = new String[]{Game.getText(24), Game.getText(25), Game.getText(167), Game.getText(26), Game.getText(27), Game.getText(28), Game.getText(29)};
            }
        } else if (upsellMode != 0) {
            mainItems = new String[]{Game.getText(24), Game.getText(25), Game.getText(167), Game.getText(26), Game.getText(27), Game.getText(28), Game.getText(29)};
        } else if (DemoManager.isDemoMode()) {
            if (Game.getSetting("ms-demoMode") != null && Game.getSetting("ms-demoMode").equals("2")) {
                mainItems = new String[]{Game.getText(163), Game.getText(24), Game.getText(25), Game.getText(26), Game.getText(27), Game.getText(28), Game.getText(29)};
            } else {
                mainItems = new String[]{Game.getText(24), Game.getText(25), Game.getText(26), Game.getText(27), Game.getText(28), Game.getText(29)};
            }
        } else {
            mainItems = new String[]{Game.getText(24), Game.getText(25), Game.getText(26), Game.getText(27), Game.getText(28), Game.getText(29)};
        }

        if (DemoManager.isDemoMode()) {
            if (Game.getSetting("ms-demoMode") != null && Game.getSetting("ms-demoMode").equals("2")) {
                mainItems[1] = Game.getText(164);
            } else {
                mainItems[0] = Game.getText(164);
            }
        }

        String[] playModes = new String[]{Game.getText(30), Game.getText(31), Game.getText(32), Game.getText(33)};
        String[] helpItems = new String[]{Game.getText(115)};
        Object spareHelp = null;
        String[] optionItems = new String[]{Game.getText(38), Game.getText(39)};
        String[][] optionValues = new String[][]{{Game.getText(40), "1", "2", "3", "4", "5"}, {Game.getText(41), "10" + Game.getText(42), "20" + Game.getText(42), "30" + Game.getText(42), "40" + Game.getText(42), "50" + Game.getText(42), "60" + Game.getText(42), Game.getText(43)}, {Game.getText(44), Game.getText(45), Game.getText(46), Game.getText(47), Game.getText(48)}};
        String[][] confirmRows = new String[][]{{Game.getText(80), Game.getText(52), Game.getText(51)}, {Game.getText(50), Game.getText(52), Game.getText(51)}};
        String[] aboutItems = new String[]{Game.getText(54), Game.getText(56), Game.getText(55)};
        String version = Engine.midlet.getAppProperty("MIDlet-Version");
        String aboutText = Game.getText(60);
        String infoText = Game.getText(61);
        String legalText = Game.getText(63);
        String demoText = Game.getText(155);
        Object spareCredits = null;
        String credits;
        if (Game.getSetting("DevCredit") != null && Game.getSetting("DevCredit").equals("1")) {
            credits = Game.getText(64) + version + Game.getText(65);
        } else {
            credits = Game.getText(64) + version + Game.getText(66);
        }

        String[] yesNo = new String[]{Game.getText(2), Game.getText(3)};
        Object spareChoice = null;
        String[] pauseItems = new String[]{Game.getText(67), Game.getText(39), Game.getText(68)};
        menu.addRow(Game.getText(113), languages);
        if (DemoManager.isDemoMode()) {
            menu.addRow(Game.getText(164), mainItems);
            menu.addRow(Game.getText(164), playModes);
        } else {
            menu.addRow(Game.getText(70), mainItems);
            menu.addRow(Game.getText(24), playModes);
        }

        menu.addRow(Game.getText(25), helpItems);
        menu.addRow(Game.getText(26), optionItems);
        menu.addRow(Game.getText(38), optionValues);
        menu.addRow(Game.getText(39), confirmRows);
        menu.addRow(Game.getText(27), aboutItems);
        menu.addTextRow(Game.getText(28), credits);
        menu.addRow(Game.getText(71), yesNo);
        menu.addRow(Game.getText(72), yesNo);
        menu.addTextRow(Game.getText(53), Game.getText(59));
        menu.addTextRow(Game.getText(57), Game.getText(58));
        menu.addTextRow(null, "");
        menu.addTextRow(Game.getText(25), "");
        menu.addTextRow("", "");
        menu.addTextRow("", "");
        menu.addRow(Game.getText(73), pauseItems);
        menu.addRow(Game.getText(74), yesNo);
        menu.addTextRow("", "");
        menu.addTextRow(Game.getText(167), upsellUrl);
        menu.addRow(Game.getText(162), yesNo);
        menu.addTextRow(Game.getText(165), statusText);
        menu.addTextRow(Game.getText(54), aboutText);
        menu.addTextRow(Game.getText(56), infoText);
        menu.addTextRow(Game.getText(55), legalText);
        menu.addTextRow(Game.getText(164), demoText);
        int row = 1;
        if (DemoManager.isDemoMode() && Game.getSetting("ms-demoMode") != null && Game.getSetting("ms-demoMode").equals("2")) {
            menu.addItem(1, 1, -1);
            ++row;
        }

        ++row;
        if (upsellMode == 2) {
            menu.addItem(1, row, -1);
            ++row;
        } else if (upsellMode == 1) {
            menu.addItem(1, row, 4);
            ++row;
        }

        menu.addItem(1, row, 4);
        ++row;
        menu.addItem(1, row, 7);
        ++row;
        menu.addItem(1, row, 8);
        ++row;
        menu.addItem(1, row, 9);
        menu.addItem(4, 0, 5);
        menu.addItem(4, 1, 6);
        menu.addItem(17, 1, 6);
        menu.addItem(17, 2, 10);
        if (DemoManager.isDemoMode()) {
            menu.addItem(1, 1, 26);
            menu.addItem(26, 0, 2);
            menu.setValue(6, 0, 0);
            menu.setItemEnabled(2, 1, false);
            menu.setItemEnabled(2, 3, false);
            menu.setItemEnabled(4, 0, false);
            if (Game.getSetting("ms-demoMode").equals("2")) {
                menu.setItemEnabled(1, 2, false);
            } else {
                menu.setItemEnabled(1, 1, false);
            }
        }

        menu.addItem(7, 0, 23);
        menu.addItem(7, 1, 24);
        menu.addItem(7, 2, 25);
    }

    private static void runAction(int index) {
        switch (index) {
        case 0:
            Game.logMessage("");
            return;
        case 1:
            Game.logMessage("");
            return;
        case 2:
            Game.logMessage("");
            return;
        case 3:
            Game.logMessage("");
            return;
        case 4:
            Game.logMessage("");
            return;
        case 5:
            Game.logMessage("");
        default:
        }
    }

    public final void resume() {
        if (Engine.multiLang) {
            menu.goTo(0);
            this.setScreen(1);
        } else {
            Game.logMessage("");
            this.setScreen(2);
        }
    }

    public final void startNewGame() {
        clearPending = true;
        deadline     = 0L;
        loadSettings();
        scheduleScreen(3);
    }

    public final void enterTitle() {
        continueGame(true);
    }

    private void continueGame(boolean startFromBeginning) {
        loadSettings();
        Engine.stopAllSounds();
        if (startFromBeginning) {
            Engine.playMusic(0);
        }

        if (Engine.getUiState() == 1 && isNewRecord(Engine.getSubState())) {
            showNameEntry();
        } else if (Engine.getUiState() == 0 && Engine.getSubState() >= 8) {
            enterMenu();
            menu.goTo(12);
        } else {
            if (menuBackground == null) {
                menuBackground = Engine.loadImage("/vfm_menubg.png");
            }
            if (splashText == null) {
                splashText = Engine.loadImage("/splash_text.png");
            }
            setScreen(8);
        }
        System.gc();
        Engine.setUiState(-1);
        blinkTime = System.currentTimeMillis();
        deadline  = System.currentTimeMillis() + 20000L;
    }

    public final void startDemo() {
        loadSettings();
        Engine.playMusic(0);
        enterMenu();
        menu.goTo(22);
        System.gc();
        Engine.setUiState(-1);
        blinkTime = System.currentTimeMillis();
        deadline  = System.currentTimeMillis() + 20000L;
    }

    public final void enterMenu() {
        enterLoading(true);
    }

    private void releaseImages() {
        characters     = null;
        menuBackground = null;
        introImage     = null;
        developerLogo  = null;
        publisherLogo  = null;
        splashText     = null;
        System.gc();
    }

    private void enterLoading(boolean doProgress) {
        splashText = null;
        System.gc();
        if (screen != 8) {
            Engine.drawLoadingScreen(Game.getGraphics());
            Engine.app.flushGraphics();
        } else {
            Game.getGraphics().drawImage(menuBackground, 0, 0, 20);
            Engine.drawStatusText(Game.getGraphics());
            Engine.app.flushGraphics();
        }

        setScreen(10);
        buildMenus();
        loadSettings();
        Engine.stopAllSounds();
        if (doProgress) {
            Engine.playMusic(0);
        }

        if (menuBackground == null) {
            menuBackground = Engine.loadImage("/vfm_menubg.png");
        }

        System.gc();

        // Build the dithered vertical gradient pixels (168 x 140)
        int[] pixels = new int[23520];
        for (int y = 0; y < 140; y++) {
            int x    = y * 168;
            int dist = y - 68;
            dist     = dist * dist >> 8;       // midY=68, scale=256
            int base = -3615771 - dist * 131585;
            for (int px = 0; px < 168; px++) {
                pixels[px + x] = shadeColor(base, (px & 3) + ((y & 3) << 2));
            }
        }

        Object spareParts = null;
        Image partsImage  = Engine.loadImage("/vfm_tbparts2.png");
        Image[] parts = new Image[0];
        menu.setImages(parts);
        System.gc();
        menu.upImage   = Engine.loadImage("/vfm_tbup.png");
        menu.downImage = Engine.loadImage("/vfm_tbdown.png");
        menu.setActive(true);
        setupMenuLayout();
        menu.goTo(1);
        deadline = System.currentTimeMillis() + 45000L;
        Engine.gameAction  = 0;
        Engine.currentKey  = 0;
        redrawPending = true;
        Game.onFinishLoad();
    }

    public final void buildBackdrop() {
        setScreen(11);
        if (DemoManager.isDemoMode()) {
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

        menu.setFlag(13, false);
    }

    private void confirmSelection() {
        setScreen(0);
        Game.progressValue = 100;
        Engine.initMenu(selection);
        releaseImages();
        Engine.drawProgress(Game.getGraphics(), 0, redrawPending);
        Engine.app.flushGraphics();
        Engine.setScreen(10);
    }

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

    private void updateMenu() {
        if (Engine.gameAction != 0 && !Engine.canRepeat(120, 2)) {
            return;
        }
        int currentId = menu.screenId;
        if (Engine.gameAction != 0) {
            deadline = System.currentTimeMillis() + 45000L;
        } else if (System.currentTimeMillis() >= deadline && 
                   (currentId == 1 || currentId == 2 || currentId == 4)) {
            this.continueGame(false);
        }

        actions:
        switch (Engine.gameAction) {
        case 1:
            menu.moveUp();
            return;
        case 2:
            handleUp();
            return;
        case 5:
            handleDown();
            return;
        case 6:
            menu.moveDown();
            return;
        case 8:
            Engine.gameAction = 0;
            handleDown();
            if (menu.hitTest(menu.screenId, menu.selectedIndex) != -1
                    && (menu.selectedIndex != 2 || upsellMode != 1)) {
                menu.activate();
                return;
            }

            switch (currentId) {
            case 0:
                if (menu.selectedIndex == 6) {
                    break;
                }
                break actions;
            case 1: {
                if (DemoManager.isDemoMode() && Game.getSetting("ms-demoMode").equals("2")
                        && menu.selectedIndex == 0) {
                    menu.goTo(21);
                    return;
                }

                if (menu.selectedIndex != 2 && menu.selectedIndex != 3
                        || upsellMode != 2) {
                    if (menu.selectedIndex == 2 && upsellMode == 1) {
                        menu.goTo(20);
                        return;
                    }

                    if (tutorialPending) {
                        menu.goTo(11);
                        tutorialPending = false;
                        return;
                    }

                    if (menu.selectedIndex == 1) {
                        showRanking();
                        return;
                    }

                    menu.goTo(2);
                    return;
                }

                String upsellLink;
                if ((upsellLink = Game.getSetting("ms-upSellURL")) != null) {
                    try {
                        Game.openUrl(0, upsellLink);
                    } catch (Exception e) {
                    }

                    Game.exitGame();
                    return;
                }
                break actions;
            }
            case 2:
                switch (menu.selectedIndex) {
                case 0:
                    Engine.setUiState(0);
                    break;
                case 1:
                    Engine.setUiState(1);
                    break;
                case 2:
                    Engine.setUiState(2);
                    break;
                case 3:
                    Engine.setUiState(3);
                    break;
                default:
                    break;
                }

                this.buildBackdrop();
                // falls through
            case 5:
                if (menu.selectedIndex == 3) {
                    byte[] values = new byte[getRecordSize(1)];

                    for (int i = 0; i < values.length; ++i) {
                        values[i] = (byte)menu.getDataValue(5, i);
                    }

                    writeRecord(1, values);
                    this.advance();
                }
                // falls through
            case 6:
                confirmOptions();
                return;
            case 3:
                if (menu.selectedIndex == 0) {
                    showRanking();
                }
                if (menu.selectedIndex == 1) {
                    break;
                }
                break actions;
            case 4:
                break;
            case 9:
                if (menu.selectedIndex == 0) {
                    Game.exitGame();
                    return;
                }

                this.advance();
                return;
            case 11:
                menu.setFlag(2, false);
                menu.setPage(2);
                return;
            case 12:
                this.enterTitle();
                return;
            case 14:
                return;
            case 19:
                if (menu.selectedIndex == 4) {
                    byte[] values = new byte[getRecordSize(3)];

                    for (int i = 0; i < values.length; ++i) {
                        values[i] = (byte)menu.getDataValue(19, i);
                    }

                    writeRecord(3, values);
                    break;
                }
                break actions;
            case 21:
                if (menu.selectedIndex == 0) {
                    String demoLink;
                    if ((demoLink = Game.getSetting("ms-demoURL")) != null) {
                        try {
                            Game.openUrl(0, demoLink);
                        } catch (Exception e) {
                        }

                        Game.exitGame();
                    }
                    return;
                }
                menu.goTo(1);
                return;
            case 22: {
                String demoLink;
                if ((demoLink = Game.getSetting("ms-demoURL")) != null) {
                    try {
                        Game.openUrl(0, demoLink);
                    } catch (Exception e) {
                    }

                    Game.exitGame();
                    return;
                }
                break actions;
            }
            default:
                break actions;
            }

            this.advance();
            break;
        case 12345:
            Engine.gameAction = 0;
            switch (currentId) {
            case 5: {
                byte[] values = new byte[getRecordSize(1)];

                for (int i = 0; i < values.length; ++i) {
                    values[i] = (byte)menu.getDataValue(5, i);
                }
                writeRecord(1, values);
                break;
            }
            case 6: {
                byte[] values = new byte[getRecordSize(2)];

                for (int i = 0; i < values.length; ++i) {
                    values[i] = (byte)menu.getDataValue(6, i);
                }

                writeRecord(2, values);
                break;
            }
            default:
            }

            if (menu.screenId != 1 && menu.screenId != 26) {
                menu.transparent = false;
                this.advance();
                return;
            }

            menu.goTo(9);
            return;
        default:
            break;
        }
    }

    private void updateSelect() {
        if (Engine.gameAction != 0 && !Engine.canRepeat(120, 2)) {
            return;
        }
        if (Engine.gameAction != 0) {
            redrawPending = true;
        }

        switch (Engine.gameAction) {
        case 1:
            if (!DemoManager.isDemoMode()) {
                selection = selection < 4 ? selection + 4 : selection - 4;
                return;
            }
            break;
        case 2:
            if (selection > -1 && !DemoManager.isDemoMode()) {
                selection = selection == 0 ? 7 : selection - 1;
                return;
            }
            break;
        case 5:
            if (selection > -1 && !DemoManager.isDemoMode()) {
                selection = selection == 7 ? 0 : selection + 1;
                return;
            }
            break;
        case 6:
            if (!DemoManager.isDemoMode()) {
                selection = selection > 3 ? selection - 4 : selection + 4;
                return;
            }
            break;
        case 8:
            Engine.gameAction = 0;
            menu.setActive(true);
            this.confirmSelection();
            break;
        case 12345:
            Engine.gameAction = 0;
            setupMenuLayout();
            menu.setActive(true);
            menu.setFlag(2, false);
            this.setScreen(10);
            deadline  = System.currentTimeMillis() + 45000L;
            selection = 0;
        }
    }

    private void updateScreen() {
        switch (screen) {
        case 1:
            if (Engine.gameAction == 0 || Engine.canRepeat(120, 2)) {
                if (Engine.gameAction == 1) {
                    menu.moveUp();
                } else if (Engine.gameAction == 6) {
                    menu.moveDown();
                } else if (Engine.gameAction == 8) {
                    writeRecord(7, new byte[]{(byte)menu.selectedIndex});
                    runAction(menu.selectedIndex);
                    this.setScreen(2);
                    return;
                }
            }
            break;
        case 2:
            if (Engine.gameAction == 8) {
                byte[] soundRecord = readRecord(2);
                Settings.soundEnabled = true;
                soundRecord[0]       = 1;
                writeRecord(2, soundRecord);
                this.startNewGame();
                return;
            }

            if (Engine.gameAction == 12345) {
                byte[] soundRecord = readRecord(2);
                Settings.soundEnabled = false;
                soundRecord[0]       = 0;
                writeRecord(2, soundRecord);
                this.startNewGame();
                return;
            }
            break;
        case 3:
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
        case 8:
            if (Engine.currentKey != 0) {
                enterLoading(false);
            }
        default:
        }
    }

    public final void paint(Graphics graphics) {
        if (clearPending) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 206);
            clearPending = false;
            return;
        }

        switch (screen) {
        case 1:
            if (menu.getStatus() != 0) {
                graphics.setColor(12634064);
                graphics.fillRect(0, 0, 176, 206);
                menu.setMode(2);
                menu.setStyle(2);
                menu.spacing = 6;
                menu.setPosition(88 - (menu.width >> 1),
                                 103 - (menu.getHeight() >> 1) - 16);
                menu.paintMenu(graphics);
                Engine.drawSoftKeys(graphics, 0, -1);
            }
            break;
        case 2:
            if (redrawPending) {
                graphics.setColor(12634064);
                graphics.fillRect(0, 0, 176, 206);
                graphics.setColor(10528688);
                graphics.fillTriangle(63, 103, 103, 63, 103, 143);
                graphics.fillRect(63, 83, 40, 40);
                graphics.setFont(Font.getFont(0, 1, 0));
                graphics.setFont(TextRenderer.font);
                TextRenderer.drawText(graphics, Game.getText(78), 88,
                                103 + (graphics.getFont().getHeight() / 5), 65,
                                16777215, 0);
                String leftLabel = Game.getText(2);
                String rightLabel = Game.getText(3);
                if (Engine.softKeysSwapped) {
                    String swap = leftLabel;
                    leftLabel   = rightLabel;
                    rightLabel  = swap;
                }

                TextRenderer.drawText(graphics, leftLabel, 4, 200, 68, 16777215, 0);
                TextRenderer.drawText(graphics, rightLabel, 172, 200, 72, 16777215, 0);
            }
            break;
        case 3:
            graphics.drawImage(publisherLogo, 88, 103, 3);
            break;
        case 5:
            graphics.drawImage(introImage, 88 - (introImage.getWidth() >> 1),
                           103 - (introImage.getHeight() >> 1), 20);
            break;
        case 6:
            graphics.drawImage(developerLogo,
                           88 - (developerLogo.getWidth() >> 1),
                           103 - (developerLogo.getHeight() >> 1), 20);
            break;
        case 7:
            graphics.drawImage(menuBackground, 0, 0, 20);
            break;
        case 8:
            introImage     = null;
            developerLogo  = null;
            publisherLogo  = null;
            if (redrawPending) {
                graphics.drawImage(menuBackground, 0, 0, 20);
                graphics.drawImage(splashText, 0, 0, 20);
            } else if (System.currentTimeMillis() >= deadline) {
                Engine.setUiState(4);
                selection = random.nextInt() & 7;
                this.confirmSelection();
            } else if (System.currentTimeMillis() >= blinkTime) {
                blinkOn   = !blinkOn;
                blinkTime = System.currentTimeMillis() + 750L;
                this.drawBackground(graphics);
                graphics.drawImage(splashText, 0, 0, 20);
                if (blinkOn) {
                    graphics.setFont(Font.getFont(0, 1, 0));
                    graphics.setFont(TextRenderer.font);
                    TextRenderer.drawText(graphics, Game.getText(147), 88, 154,
                                    65, 16776960, 0);
                }

                if (DemoManager.isDemoMode()) {
                    graphics.setFont(Font.getFont(0, 1, 0));
                    graphics.setFont(TextRenderer.font);
                    TextRenderer.drawText(graphics, Game.getText(164), 88, 186,
                                    65, 16776960, 0);
                }
            }
            break;
        case 9:
            introImage     = null;
            developerLogo  = null;
            publisherLogo  = null;
            if (redrawPending) {
                graphics.drawImage(menuBackground, 0, 0, 20);
            } else if (System.currentTimeMillis() >= blinkTime) {
                blinkOn   = !blinkOn;
                blinkTime = System.currentTimeMillis() + 750L;
                this.drawBackground(graphics);
            }
            break;
        case 10:
            graphics.setFont(TextRenderer.font);
            if (redrawPending || menu.getStatus() == -1) {
                this.drawBackground(graphics);
                menu.showHeader = true;
                menu.setPosition(88 - (menu.width >> 1),
                                 (206 - menu.getHeight()) >> 1);
                if (menu.screenId == 26) {
                    drawMenuButtons(graphics);
                } else if (menu.screenId == 22) {
                    drawDemoButtons(graphics);
                } else if (menu.screenId == 8 || menu.screenId == 14
                        || menu.screenId == 23 || menu.screenId == 24
                        || menu.screenId == 25) {
                    Engine.drawSoftKeys(graphics, -1, 1);
                } else {
                    Engine.drawSoftKeys(graphics, 0, 1);
                }
            }

            if (upsellMode != 0 || DemoManager.isDemoMode()) {
                menu.showHeader = true;
            }

            menu.paintMenu(graphics);
            break;
        case 11:
            this.drawCharacterSelect(graphics);
            if (redrawPending) {
                Engine.drawSoftKeys(graphics, 0, 1);
            }
        default:
        }

        redrawPending = false;
    }

    // Returns the field at the given index of a '\0'-separated string
    private static String getNthField(int index, String text) {
        int start = 0;
        int end = text.indexOf(0);

        for (int field = 0; field < index; ++field) {
            start = end + 1;
            end = text.indexOf(0, start);
        }

        return text.substring(start, end);
    }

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
        byte[] data = readRecord(5);
        String table = new String(data);
        if (score <= Integer.parseInt(getNthField(39, table))) {
            return;
        } else {
            String result = "";
            boolean inserted = false;

            for (int rank = 0; rank < 20; ++rank) {
                if (!inserted && score > Integer.parseInt(getNthField((rank << 1) + 1, table))) {
                    result = result + name + '\0'
                            + String.valueOf(score) + '\0';
                    inserted = true;
                    if (rank == 19) {
                        break;
                    }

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
                rows[rank][1] = rows[rank][1] + Game.getText(22);
            } else {
                rows[rank][1] = rows[rank][1] + Game.getText(23);
            }
        }

        menu.goTo(14);
        menu.transparent = true;
        menu.setItems(rows);
    }

    private static void advance() {
        menu.apply();
    }

    private static void handleUp() {
        if (menu.isUpRequested()) {
            handleOptions();
        }
    }

    private static void handleDown() {
        if (menu.isDownRequested()) {
            handleOptions();
        }
    }

    private static boolean handleOptions() {
        if (menu.screenId == 6) {
            if (menu.selectedIndex == 1 && menu.getToggleValue() != 0) {
                Engine.playSound(250);
            }

            if (menu.selectedIndex == 1) {
                Settings.vibrationEnabled = menu.getToggleValue() == 1;
                System.out.println(new StringBuffer().append("vibration toggled: ").append(Settings.vibrationEnabled).toString());
            }

            if (menu.selectedIndex == -1) {
                return false;
            }

            if (menu.selectedIndex == 0) {
                Settings.soundEnabled = menu.getToggleValue() == 1;
                if (menu.getToggleValue() != 0) {
                    Engine.playMusic(0);
                } else {
                    Engine.stopMusic();
                }

                return false;
            }
        }

        return true;
    }

    private static void confirmOptions() {
        handleOptions();
        if (menu.selectedIndex == 3) {
            byte[] values = new byte[getRecordSize(2)];

            for (int i = 0; i < values.length; ++i) {
                values[i] = (byte)menu.getDataValue(6, i);
            }

            writeRecord(2, values);
            advance();
        }
    }

    private void drawBackground(Graphics graphics) {
        if (menuBackground != null) {
            graphics.drawImage(menuBackground, 0, 0, 20);
        } else {
            graphics.setColor(10190404);
            graphics.fillRect(0, 0, 176, 206);
        }
    }

    private static void drawMenuButtons(Graphics graphics) {
        graphics.setFont(Font.getFont(0, 1, 8));
        if (Game.keysSwapped) {
            TextRenderer.drawText(graphics, Game.getText(157), 5, 205, 36, 16776960, 0);
            TextRenderer.drawText(graphics, Game.getText(156), 173, 205, 40, 16776960, 0);
        } else {
            TextRenderer.drawText(graphics, Game.getText(156), 5, 205, 36, 16776960, 0);
            TextRenderer.drawText(graphics, Game.getText(157), 173, 205, 40, 16776960, 0);
        }
    }

    private static void drawDemoButtons(Graphics graphics) {
        graphics.setFont(Font.getFont(0, 1, 8));
        if (Game.keysSwapped) {
            if (Game.getSetting("ms-demoMode").equals("2")) {
                TextRenderer.drawText(graphics, Game.getText(158), 173, 205, 40, 16776960, 0);
            }

            TextRenderer.drawText(graphics, Game.getText(159), 5, 205, 36, 16776960, 0);
        } else {
            if (Game.getSetting("ms-demoMode").equals("2")) {
                TextRenderer.drawText(graphics, Game.getText(158), 5, 205, 36, 16776960, 0);
            }

            TextRenderer.drawText(graphics, Game.getText(159), 173, 205, 40, 16776960, 0);
        }
    }

    private void drawCharacterSelect(Graphics graphics) {
        if (!redrawPending) {
            return;
        }

        this.drawBackground(graphics);
        menu.setActive(true);
        menu.setSize(168, 130);
        menu.setPosition(88 - (menu.width >> 1), 3);
        menu.caption = characterNames[selection];
        infoRows = new String[][]{{Game.getText(75), characterData[selection][0]}, {Game.getText(76), characterData[selection][1]}};
        menu.setItems(infoRows);
        menu.showHeader = true;
        menu.transparent = true;
        menu.paintMenu(graphics);
        menu.transparent = false;
        menu.setActive(false);
        menu.caption = null;
        menu.setTitle("");
        menu.setSize(168, characters.getHeight() + 27);
        menu.setPosition(88 - (menu.width >> 1),
                         206 - menu.getHeight() - 10);
        menu.showHeader = true;
        menu.paintMenu(graphics);
        graphics.drawImage(characters, 88,
                       menu.top + (menu.getHeight() >> 1) - 4, 3);
        int row = selection >> 2;
        int column = selection - (row << 2);
        int shiftedRow = row + 4;
        int boxX = 88 - (characters.getWidth() >> 1) + column * 39;
        row      = shiftedRow - 4;
        int boxY = menu.top + row * 34 + (menu.getHeight() >> 1)
                - 37;
        graphics.setColor(10066329);
        graphics.drawRect(boxX, boxY, 36, 31);
        graphics.setColor(12303291);
        graphics.drawRect(boxX + 1, boxY + 1, 34, 29);
        graphics.setColor(16777215);
        graphics.drawRect(boxX + 2, boxY + 2, 32, 27);
        if (DemoManager.isDemoMode()) {
            for (int offset = 39; offset < 156; offset += 39) {
                Engine.drawRgb(graphics, stripes, 0, 36, 88 - (characters.getWidth() >> 1) + column + offset + 1, 1 + menu.top + (menu.getHeight() >> 1) - 37, 36, 31, true);
            }

            for (int offset = 0; offset < 156; offset += 39) {
                Engine.drawRgb(graphics, stripes, 0, 36, 88 - (characters.getWidth() >> 1) + column + offset + 1, 1 + menu.top + 34 + (menu.getHeight() >> 1) - 37, 36, 31, true);
            }
        }
    }

    private static void setupMenuLayout() {
        menu.setSize(168, 140);
    }

    private void scheduleScreen(int next) {
        if (deadline != -1L && System.currentTimeMillis() >= deadline
                || Engine.gameAction == 8) {
            if (Engine.gameAction == 8) {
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

    private static Image loadImage(String path) {
        if (path != null) {
            try {
                return Image.createImage(path);
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("Warning: Image not found '").append(path).append("'").toString());
                return null;
            }
        }
        return null;
    }

    public static void loadSettings() {
        byte[] record = readRecord(1);
        menu.setData(5, record);
        record = readRecord(2);
        byte[] options = new byte[]{record[0], record[1], 0, 0};
        menu.setData(6, options);
        record = readRecord(3);
        menu.setData(19, record);
        getSettingValues();
    }

    public static int[] getSettingValues() {
        byte[] gameData = menu.getData(5);
        byte[] soundData = menu.getData(6);
        byte[] extraData = menu.getData(19);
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

    public static int handleCommand(int action) {
        if (action == 0 || Engine.canRepeat(120, 2)) {
            int currentId = menu.screenId;
            switch (action) {
            case 1:
                menu.moveUp();
                break;
            case 2:
                handleUp();
                break;
            case 5:
                handleDown();
                return -1;
            case 6:
                menu.moveDown();
                break;
            case 8:
                handleDown();
                if (menu.hitTest(menu.screenId, menu.selectedIndex) != -1) {
                    menu.activate();
                    break;
                }

                switch (currentId) {
                case 0:
                    break;
                case 1:
                case 2:
                    advance();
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
                    if (menu.selectedIndex == 0) {
                        return 3;
                    }

                    advance();
                    break;
                case 17:
                    if (menu.selectedIndex == 0) {
                        menu.cancel();
                    }

                    return menu.selectedIndex;
                case 18:
                    return menu.selectedIndex;
                case 19:
                    if (menu.selectedIndex == 4) {
                        byte[] values = new byte[getRecordSize(3)];

                        for (int i = 0; i < values.length; ++i) {
                            values[i] = (byte)menu.getDataValue(19, i);
                        }

                        writeRecord(3, values);
                        advance();
                    }
                }
                break;
            case 12345:
                if (menu.screenId == 18) {
                    break;
                }

                if (menu.screenId == 17) {
                    menu.cancel();
                    return 0;
                }
                advance();
            }
        }
        return -1;
    }

    private final void setScreen(int id) {
        screen = id;
        redrawPending = true;
        Engine.currentKey   = 0;
        Engine.gameAction   = 0;
        Engine.queueTail   = 0;
        Engine.queueHead   = 0;

        for (int i = 0; i < Engine.keyQueue.length; ++i) {
            Engine.keyQueue[i] = 0;
        }

        nextTickTime = System.currentTimeMillis();
    }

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
        Engine.pollKey();
    }

    public static boolean initRecords() {
        boolean existed = false;
        try {
            recordStore = RecordStore.openRecordStore("", true);
            int count = recordStore.getNumRecords();
            if (count == 0) {
                byte[][] defaults = defaultRecords();

                for (int i = 0; i < defaults.length; ++i) {
                    recordStore.addRecord(defaults[i], 0,
                                               defaults[i].length);
                }

                recordStore.closeRecordStore();
                existed = false;
            } else {
                existed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            existed = true;
        }
        return existed;
    }

    private static byte[] readRecord(int recordId) {
        byte[] data = null;
        try {
            recordStore = RecordStore.openRecordStore("", false);
            data = recordStore.getRecord(recordId);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            data = null;
        }
        return data;
    }

    private static void writeRecord(int recordId, byte[] data) {
        try {
            recordStore = RecordStore.openRecordStore("", false);
            recordStore.setRecord(recordId, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static int getRecordSize(int recordId) {
        int size = 0;
        try {
            recordStore = RecordStore.openRecordStore("", false);
            size = recordStore.getRecordSize(recordId);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            size = -1;
        }
        return size;
    }

    private static byte[][] defaultRecords() {
        int offset = 0;
        byte[][] records = new byte[7][];
        records[offset] = new byte[3];
        records[offset][0] = 1;
        records[offset][1] = 2;
        records[offset][2] = 0;
        offset += records[0].length;
        records[1] = new byte[4];
        records[1][3 - offset] = 0;
        records[1][4 - offset] = 0;
        records[1][5 - offset] = 1;
        records[1][6 - offset] = 1;
        offset += records[1].length;
        records[2] = new byte[4];
        records[2][7 - offset] = 0;
        records[2][8 - offset] = 0;
        records[2][9 - offset] = 0;
        records[2][10 - offset] = 0;
        records[3] = new byte[0];
        records[4] = "".getBytes();
        records[5] = new byte[1];
        records[5][0] = 0;
        records[6] = new byte[1];
        records[6][0] = 0;
        return records;
    }

    private void showNameEntry() {
        setScreen(0);
        okCommand     = new Command(Game.getText(36), 8, 0);
        cancelCommand = new Command(Game.getText(37), 8, 0);
        Form form = new Form(Game.getText(35));
        nameField = new TextField(Game.getText(35), "", 5, 524288);
        form.append(nameField);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        Sounds.play(1);
        Display.getDisplay(Engine.midlet).setCurrent(form);
        form.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            if (!nameField.getString().equals("")) {
                insertRecord(nameField.getString(), Engine.getSubState());
                Display.getDisplay(Engine.midlet).setCurrent(Engine.app);
                enterMenu();
                showRanking();
                Game.clock.lastSaved = System.currentTimeMillis();
            }
        } else if (command == cancelCommand) {
            Display.getDisplay(Engine.midlet).setCurrent(Engine.app);
            enterMenu();
            showRanking();
            Game.clock.lastSaved = System.currentTimeMillis();
        }
    }
}
