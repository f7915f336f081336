/*
 * Runs a two-fighter match screen. start picks the mode and player one, and nextRound picks the
 * next opponent. buildLevel builds or reuses the CPU fighter, streams sprite data from resources
 * and calls startRound, which places both fighters and picks the opening state. runLoop advances
 * updateGame in fixed 41 ms steps until it catches up with the clock, counting down timeLeft only
 * in states 10 and above, and paint draws whatever the current state needs. The static state and
 * previousState fields, the camera and the GameManager key fields are shared with other classes,
 * and restartLevel stops the loop and hands control to another screen.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen {

    /**
     * Set by runLoop on entry and cleared by restartLevel, so leaving the screen ends the step
     * loop at its next check.
     */
    private boolean running;
    /**
     * Absolute time in ms from System.currentTimeMillis that ends a timed phase: the 5 s or 1 s
     * banner in state 11 and the 3 s round-end pause in state 5.
     */
    private long deadline;
    /**
     * Set by startRound. While it holds, updateGame re-faces the fighters each step and pushes
     * them apart when they overlap. Nothing in this class clears it.
     */
    public static boolean forceRelayout = true;
    /**
     * Round time in ms, lowered by frameInterval on each fight step, with Integer.MAX_VALUE
     * meaning no limit. The HUD gets it as two digits: 37500 gives 37500 / 10000 = 3 and 7500 /
     * 1000 = 7.
     */
    private int timeLeft;
    /**
     * Screen phase: 0 idle, 1 loading, 2 pause menu, 3 continue menu, 4 intro sweep, 5 round over,
     * 10 fighting, 11 banner before fighting. Change it only through setState so previousState,
     * the repaint flag and frame timing follow.
     */
    public static int state;
    /**
     * State before the last setState. Resuming from the pause menu returns to it.
     */
    public static int previousState;
    /**
     * Move index whose key code mode 3 paints. This class only reads it.
     */
    public static int hintBase = 0;
    /**
     * hintValue is the move whose keys mode 3 is drawing. hintTimer keeps that move for 10 paints
     * after hintBase last had keys, and then hintValue falls back to move 0.
     */
    public static int hintValue = 0;
    public static int hintTimer = 0;
    /**
     * Camera shared in world units. buildLevel creates or resets it, and clearReferences drops it.
     */
    public static Camera camera;
    private KeyInput playerOne;
    private KeyInput playerTwo;
    /**
     * Index of each fighter's head data file, loaded as /vfm_heads + (slot + 1) + .dat.
     * setHeadSlots maps menu items onto it.
     */
    private static int headSlot1;
    private static int headSlot2;
    /**
     * Copy of GameManager's UI state taken at start. Its number selects the rules throughout this
     * class.
     */
    public static int gameMode;
    /**
     * Outside mode 2 it counts opponents faced, and is 1 after the first nextRound. In mode 2 it
     * is the 1-based index into KeyInput.challengeCombos, and one past its length means the list
     * is done.
     */
    private int currentRound;
    /**
     * Text painted in state 5, set by endRound or by a victory pose.
     */
    private String message;
    /**
     * Floor colours used by paintBackdrop and by the arcs at the floor's ends.
     */
    private int shadeColor = 0x998888;
    private int baseColor = 0x665653;
    private int highlightColor = 0xCCCCCC;
    /**
     * Reloaded on each build after clearReferences drops it, whereas bgImage and keysImage persist
     * until release.
     */
    private Image shadowImage;
    private Image bgImage = null;
    private Image keysImage;
    /**
     * Time of the last matched combo. Round 10 waits 1000 ms after it before moving on.
     */
    private long lastSuccessTime = 0L;
    /**
     * Opened and closed inside each record call, so no handle stays open between calls.
     */
    private static RecordStore recordStore;
    /**
     * Counts entries read by loadResource since buildLevel reset it. Three loads of 604 entries
     * give 1812, which is why paint scales it as (loadProgress << 8) / 1812, so 906 entries show
     * 128 of 256.
     */
    private int loadProgress;
    /**
     * In mode 4, blinkOn flips each time the clock passes blinkTimer, which then moves 750 ms
     * ahead.
     */
    private long blinkTimer;
    private boolean blinkOn;
    /**
     * Shown as trialIndex / trialCount in the mode 2 header. advanceRound and retreatRound reset
     * trialIndex when they reach an end of the list.
     */
    private int trialIndex;
    private int trialCount;
    /**
     * Set when player one completes the current combo. The trial advances only once the fighter is
     * back in its idle or stand move, and the pound and star keys do nothing meanwhile.
     */
    private boolean awaitingRetry;
    /**
     * Static flag that makes paint redraw cached parts such as the menu layout and the HUD.
     * setState and loadResource set it, and paint clears it at the end.
     */
    private static boolean repaintNeeded;
    /**
     * Time state 4 was entered. The intro sweep ends after maxWaitMs (3000 ms) even if the camera
     * has not arrived.
     */
    private long startTime;
    private static long maxWaitMs;
    /**
     * Time the next fixed step is due. runLoop runs steps until it passes the current time, and
     * setState moves it to now.
     */
    private long frameTime;
    /**
     * Step length in ms, set to 41 by reset. The same amount comes off timeLeft on each fight
     * step.
     */
    private int frameInterval;
    /**
     * Set by resetTimer. The next runLoop then restarts frameTime at the current time.
     */
    private boolean resetFrameTime = false;
    /**
     * Entries per body file during loadResource, which is 151, and -1 before the first load. Four
     * files make 604 entries, the count in one head file.
     */
    private static int chunkSize;
    /**
     * Static buffers for loadResource. release and the end of each load set them to null.
     */
    private static InputStream stream;
    private static byte[][] imagePool;
    private static byte[] frameInfo;

    static {
        maxWaitMs = 3000L;
        chunkSize = -1;
        stream = null;
        imagePool = null;
        frameInfo = null;
    }

    /**
     * Construction only resets the engine. In state 0, runLoop and paint do nothing until start
     * runs.
     */
    public GameScreen() {
        reset();
    }

    /**
     * Enters state 0 with an empty 10-slot key queue, zeroed queue indices and a 41 ms step.
     */
    private void reset() {
        System.out.println("init engine");

        setState(0);

        GameManager.queueTail = 0;
        GameManager.queueHead = 0;
        GameManager.keyQueue = new int[10];

        deadline = 0L;
        frameInterval = 41;
    }

    /**
     * Leaves the match for another screen. It sets state 0 and AppState.state 10, and clears
     * running so runLoop stops at its next check. It empties the keys and queue so no press
     * carries over, drops the fighters and camera, then calls GameManager.setScreen(screen). Code
     * after a call must not touch the fighters, which are now null.
     */
    private void restartLevel(int screen) {
        setState(0);
        AppState.state = 10;
        running = false;

        GameManager.gameAction = 0;
        GameManager.currentKey = 0;

        GameManager.queueTail = 0;
        GameManager.queueHead = 0;
        for (int i = 0; i < GameManager.keyQueue.length; i++) {
            GameManager.keyQueue[i] = 0;
        }

        clearReferences();
        GameManager.setScreen(screen);
    }

    /**
     * Begins a match. subState starts at 0, or at -1 when the UI state is 1, because nextTarget
     * adds one before reading it. Either way the first opponent is menu item 1, and the state 4
     * banner shows 1: mode 0 prints subState and mode 1 prints subState + 1.
     */
    public final void start() {
        setState(1);

        if (GameManager.getUiState() != 1) {
            GameManager.setSubState(0);
        } else {
            GameManager.setSubState(-1);
        }
        // headSlot1 has to be set before player one is built with it. nextRound sets headSlot2
        // again.
        setHeadSlots(GameManager.getFirstMenuItem(), GameManager.getMenuItems()[1]);

        setGameMode(GameManager.getUiState());

        // Settings are loaded before the fighters so that Options already hold this mode's values.
        loadLevelSettings();

        currentRound = 0;

        // Drops any previous match, so buildLevel creates a new player two and a new camera.
        clearReferences();

        // Mode 4 builds player one as a TimedCar with skill 80. Every other mode builds a
        // BasicCar.
        if (gameMode != 4) {
            playerOne = new BasicCar(headSlot1, null, 1);
        } else {
            playerOne = new TimedCar(headSlot1, null, 1, 80);
        }
        playerOne.setHealth(68);

        nextRound();
    }

    private void clearReferences() {
        camera = null;
        shadowImage = null;
        playerOne = null;
        playerTwo = null;
        System.gc();
    }

    /**
     * Moves to the next opponent: nextTarget advances GameManager's sub state and returns that
     * opponent's menu item. Music cycles through tracks 1 to 3, so round 1 plays track 2 and round
     * 3 plays track 1.
     */
    private void nextRound() {
        currentRound++;

        setHeadSlots(GameManager.getFirstMenuItem(), nextTarget());

        buildLevel();
        GameManager.playMusic(1 + currentRound % 3);
    }

    /**
     * Prepares a round against headSlot2. It sets up player two, cross-links moves, streams both
     * heads and the body frames, counts the mode 2 trials, and loads the images and camera before
     * calling startRound. It runs in state 1, so paint shows load progress while runLoop steps
     * nothing.
     */
    private void buildLevel() {
        setState(1);

        loadProgress = 0;
        int startOffset = 0;

        // Skill passed to player two. Mode 0 scales it with difficulty and round: difficulty 2 in
        // round 3 gives 6 + 18 / 4 = 10 with integer division. Mode 1 uses 5 + round, mode 4 uses
        // 80 and other modes use 0.
        if (gameMode == 0) {
            startOffset = 3 * Options.difficulty + (currentRound * Options.difficulty * 3 / 4);
        } else if (gameMode == 1) {
            startOffset = 5 + currentRound;
        } else if (gameMode == 4) {
            startOffset = 80;
        }

        // Player two is built once per match and reused for later opponents, with a new slot and
        // skill.
        if (playerTwo == null) {
            playerTwo = new TimedCar(headSlot2, null, -1, startOffset);
        } else {
            playerTwo.setup(headSlot2, null, -1);
            ((TimedCar) playerTwo).setSkill(startOffset);
            playerTwo.resetState();
        }

        GameManager.cpuFighter = playerTwo;

        // Each move with field 12 set, other than excludedMove, is linked to the opponent by a
        // 1-based index. A failing link is printed and skipped, so the remaining moves still link.
        for (int i = 0; i < playerOne.getMoveCount(); i++) {
            if (playerOne.getMoveData(i, 12) != 0) {
                try {
                    if (i != playerOne.excludedMove) {
                        playerOne.linkMove(playerTwo, i + 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        for (int i = 0; i < playerTwo.getMoveCount(); i++) {
            if (playerTwo.getMoveData(i, 12) != 0) {
                try {
                    if (i != playerTwo.excludedMove) {
                        playerTwo.linkMove(playerOne, i + 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Win counts restart with each opponent.
        playerOne.wins = 0;
        playerTwo.wins = 0;

        playerOne.initialize();
        playerTwo.initialize();

        System.gc();

        // Heads load first, then the body. Each load needs both fighters built, because it asks
        // them which frames to keep.
        loadResource("/vfm_heads" + (headSlot1 + 1) + ".dat", 1);
        loadResource("/vfm_heads" + (headSlot2 + 1) + ".dat", 2);
        loadResource("/vfm_body.dat", 0);
        System.gc();
        // Counts the playable trials. Starting from round 1, advanceRound steps forward until its
        // wrap brings currentRound back to 1, adding one per step. The wrap also leaves trialIndex
        // at 1.
        if (gameMode == 2) {
            trialCount = 1;

            advanceRound(true);

            // count the available challenges by cycling once through them
            while (this.currentRound != 1) {
                advanceRound(true);
                trialCount++;
            }
        }

        // Background and key images persist between rounds. The shadow image is reloaded because
        // clearReferences dropped it.
        if (bgImage == null)
            bgImage = GameManager.loadImage("/vfm_bg1.png");
        if (shadowImage == null)
            shadowImage = GameManager.loadImage("/vfm_shadow.png");
        if (keysImage == null)
            keysImage = GameManager.loadImage("/vf_keys.png");

        playerOne.opponent = playerTwo;
        playerTwo.opponent = playerOne;

        playerOne.setPrimaryPalette(true);
        // Player two gets false when both fighters use the same head slot.
        playerTwo.setPrimaryPalette(headSlot1 != headSlot2);

        // Input read during loading is discarded.
        GameManager.currentKey = 0;
        GameManager.gameAction = 0;
        GameManager.keyQueue = new int[10];

        if (camera == null) {
            camera = new Camera();
        } else {
            camera.reset();
        }

        System.gc();

        blinkTimer = System.currentTimeMillis();

        startRound();
    }

    /**
     * Sets up one round against the current opponent. Modes 2 and 3 open with a 5 s banner in
     * state 11, mode 4 fights at once in state 10, and the other modes start with the intro sweep
     * in state 4.
     */
    private void startRound() {
        if (gameMode == 2 || gameMode == 3) {
            deadline = System.currentTimeMillis() + 5000L;
            setState(11);
        } else if (gameMode != 4) {
            setState(4);
        } else {
            setState(10);
        }

        for (int i = 0; i < GameManager.keyQueue.length; i++) {
            GameManager.keyQueue[i] = 0;
        }

        playerOne.resetState();
        playerTwo.resetState();

        // In mode 1 player one keeps its health and gains 17. In other modes health goes back to
        // 68.
        if (gameMode == 1) {
            playerOne.setHealth(playerOne.health + 17);
        } else {
            playerOne.setHealth(68);
        }

        playerTwo.setHealth(68);

        // The fighters start 14336 units apart. The camera aims at playerOne's X plus 7168, the
        // point midway between the two start positions.
        playerOne.setPosition(-7168, 0);
        playerTwo.setPosition(7168, 0);

        playerOne.spriteDirection = 1;
        playerTwo.spriteDirection = -1;

        playerOne.facing = 1;
        playerTwo.facing = -1;

        camera.setPosition(playerOne.getPositionX() + 7168, -32768);

        // timeLimit is in seconds, with -1 for none, so 60 becomes 60000 ms.
        if (Options.timeLimit != -1) {
            timeLeft = Options.timeLimit * 1000;
        } else {
            timeLeft = Integer.MAX_VALUE;
        }

        Runtime.getRuntime().gc();

        // Modes 2 and 4 have no HUD bars.
        if (gameMode != 4 && gameMode != 2) {
            HudBar.setBars(playerOne.health, playerTwo.health, Options.roundsToWin,
                    playerOne.wins, playerTwo.wins);
            HudBar.update(timeLeft / 10000, (timeLeft % 10000) / 1000,
                    playerOne.health, playerTwo.health,
                    playerOne.wins, playerTwo.wins);
        }

        // One update places the camera and sets facing before the first paint. AppState's
        // lastFrameTime then restarts at the current time.
        forceRelayout = true;
        updateGame();
        AppState.instance.lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Enters state 2 and sets the text renderer's height to 137, keeping its width.
     */
    private void showPauseMenu() {
        setState(2);
        GameManager.getTextRenderer().setSize(GameManager.getTextRenderer().width, 137);
    }

    /**
     * One fixed step of logic for the current state. distX and distY are measured once here, so
     * the collision tests below use the gap from before this step's moves.
     */
    private void updateGame() {
        int distX = playerTwo.x - playerOne.x;
        if (distX < 0) distX = -distX;
        int distY = playerTwo.y - playerOne.y;
        if (distY < 0) distY = -distY;

        camera.update();

        // When the mode 4 timer runs out the screen leaves for screen 2. The state is then 0, so
        // the switch below does nothing.
        if (gameMode == 4 && timeLeft <= 0) {
            this.restartLevel(2);
        }

        // Action 12345 opens the pause menu from any state of 4 or above, except in mode 4, and
        // stops the music.
        if (GameManager.gameAction == 12345
                && getState() >= 4 && gameMode != 4) {
            GameManager.gameAction = 0;
            showPauseMenu();
            GameManager.getTextRenderer().openMenu(17);
            GameManager.stopMusic();
        }

        switch (getState()) {
            case 2: {
                // cmd 0 resumes: settings are reread so menu changes apply, the state before the
                // pause comes back and the music restarts. cmd 3 quits, to screen 5 in demo mode 0
                // and otherwise to screen 3 with UI state -1.
                int cmd = ScreenSet.handleCommand(GameManager.gameAction);

                if (GameManager.gameAction == 8
                        || GameManager.gameAction == 12345) {
                    GameManager.gameAction = 0;
                }

                if (cmd == 0) {
                    loadLevelSettings();
                    setState(previousState);
                    GameManager.playMusic(1 + currentRound % 3);
                    return;
                }
                if (cmd == 3) {
                    if (IntroScreen.isDemoMode() && gameMode == 0) {
                        restartLevel(5);
                        return;
                    }
                    GameManager.setUiState(-1);
                    restartLevel(3);
                    return;
                }
                break;
            }
            case 3: {
                // Continue menu. cmd 0 replays against the same opponent with wins reset, and cmd
                // 1 leaves for screen 3.
                int cmd = ScreenSet.handleCommand(GameManager.gameAction);

                if (GameManager.gameAction == 8) {
                    GameManager.gameAction = 0;
                }

                if (cmd == 0) {
                    playerOne.wins = 0;
                    playerTwo.wins = 0;
                    startRound();
                    return;
                }
                if (cmd == 1) {
                    restartLevel(3);
                }
                break;
            }
            case 4:
                // Intro sweep. The camera moves toward a height set by the gap, and the state
                // switches to the 1 s banner once the view Y is above -66 or 3000 ms have passed.
                camera.moveTowards(playerOne.getPositionX() + 7168, -8192 - (distX >> 1));
                playerOne.update();
                playerTwo.update();

                if (camera.getViewY() > -66 || System.currentTimeMillis() - startTime > maxWaitMs) {
                    setState(11);
                    deadline = System.currentTimeMillis() + 1000L;
                    return;
                }
                break;
            case 5: {
                // The camera follows the fighter with more health, and player two on a tie.
                if (playerOne.health > playerTwo.health) {
                    camera.moveTowards(playerOne.getPositionX(), -8192);
                } else {
                    camera.moveTowards(playerTwo.getPositionX(), -8192);
                }

                // In mode 2 a fighter past 52992 units from centre is sent into ring out even
                // after the round has ended. Both fighters then update twice in this step.
                if (gameMode == 2) {
                    KeyInput attacker, defender;
                    if (playerOne.facing == 1) {
                        attacker = playerOne;
                        defender = playerTwo;
                    } else {
                        attacker = playerTwo;
                        defender = playerOne;
                    }

                    if (attacker.getPositionX() < -52992) {
                        attacker.ringOut();
                        playerOne.update();
                        playerTwo.update();
                    } else if (defender.getPositionX() > 52992) {
                        defender.ringOut();
                        playerOne.update();
                        playerTwo.update();
                    }
                }

                playerOne.update();
                playerTwo.update();

                if (gameMode != 4 && gameMode != 2) {
                    HudBar.update(timeLeft / 10000, (timeLeft % 10000) / 1000,
                            playerOne.health, playerTwo.health,
                            playerOne.wins, playerTwo.wins);
                }

                // When the pause runs out, mode 4 leaves. A fighter who has reached roundsToWin
                // first plays a victory pose with 3 s more before the outcome; otherwise the next
                // round starts. Modes 2 and 3 use roundsToWin -1, so only mode 2's finished
                // challenge, which sets wins to -1, reaches the winner branch.
                if (System.currentTimeMillis() >= deadline) {
                    if (gameMode == 4) {
                        restartLevel(2);
                        return;
                    }
                    if (playerOne.wins == Options.roundsToWin) {
                        if (playerOne.currentMove != playerOne.victoryMove
                                && playerOne.currentMove != playerOne.ringOutMove) {
                            message = AppState.getText(8);
                            deadline = System.currentTimeMillis() + 3000L;
                            playerOne.startVictoryPose();
                            return;
                        }

                        if (gameMode == 2) {
                            if (playerOne.currentMove != playerOne.victoryMove && playerOne.currentMove != playerOne.ringOutMove) {
                                playerOne.startVictoryPose();
                                return;
                            }

                            restartLevel(4);
                            return;
                        }
                        // Mode 0 ends after opponent 8. The extra nextTarget advances the sub
                        // state once more before the switch to screen 2.
                        if (gameMode == 0 && currentRound >= 8) {
                            nextTarget();
                            restartLevel(2);
                            return;
                        }
                        if (!IntroScreen.isDemoMode()) {
                            nextRound();
                            return;
                        }
                        restartLevel(5);
                        return;
                    }
                    if (playerTwo.wins == Options.roundsToWin) {
                        if (playerTwo.currentMove != playerTwo.victoryMove) {
                            message = AppState.getText(9);
                            deadline = System.currentTimeMillis() + 3000L;
                            playerTwo.startVictoryPose();
                            return;
                        }

                        // With continues allowed in mode 0 the continue menu opens. showPauseMenu
                        // sizes the renderer first, and then the state becomes 3.
                        if (Options.continueAllowed && gameMode == 0) {
                            showPauseMenu();
                            setState(3);
                            GameManager.getTextRenderer().openMenu(18);
                            return;
                        }
                        if (!IntroScreen.isDemoMode()) {
                            restartLevel(2);
                            return;
                        }
                        restartLevel(5);
                        return;
                    }
                    // Nobody has won the match yet, so the next round starts against the same
                    // opponent.
                    startRound();
                    return;
                }
                break;
            }
            case 10:
            case 11: {
                if (gameMode != 4) {
                    int cameraY = -8192 - (distX >> 1);
                    // Integer division: the camera follows vertically only while 843776 / (8192 +
                    // distX/2) is at least 29, which means distX up to 41807. At distX = 0 the
                    // quotient is 103. Further apart, only the target X is set and Y is held.
                    if (843776 / (8192 + (distX >> 1)) > 28) {
                        camera.moveTowards(playerOne.getPositionX() + playerOne.facing * 7168, cameraY);
                    } else {
                        camera.targetX = playerOne.getPositionX() + playerOne.facing * 7168;
                    }
                } else {
                    // Mode 4 centres on both fighters; the sum is halved because + binds tighter
                    // than >>. The camera pulls back as the gap grows.
                    camera.moveTowards(playerOne.getPositionX() + playerTwo.getPositionX() >> 1, -2048 - distX);
                }

                // Time running out ends the round, but the rest of this step still runs.
                if (timeLeft <= 0) {
                    endRound();
                }

                // After a matched combo, the next trial starts once player one is back in its idle
                // or stand move, and on round 10 only 1000 ms after the match. Past the last
                // combo, health 2 against 1 plus wins set to roundsToWin (-1 in mode 2) send state
                // 5 down the winner path.
                if (awaitingRetry
                        && ((playerOne.currentMove == playerOne.idleMove
                                && (currentRound != 10 || System.currentTimeMillis() - lastSuccessTime > 1000L))
                        || (playerOne.currentMove == playerOne.standMove
                                && (currentRound != 10 || System.currentTimeMillis() - lastSuccessTime > 1000L)))) {
                    awaitingRetry = false;
                    playerOne.airborne = false;
                    advanceRound(false);
                    if (currentRound > KeyInput.challengeCombos.length) {
                        playerTwo.setHealth(1);
                        playerOne.setHealth(2);
                        endRound();
                        playerOne.wins = Options.roundsToWin;
                    }
                }

                // The fighter facing 1 is checked against the -52992 limit and the other against
                // +52992, and a ring out that ringOut accepts ends the round. Otherwise both read
                // input, in an order that flips with the parity of the millisecond clock, so
                // neither always goes first. Player two receives timeLeft in place of a key.
                KeyInput attacker, defender;
                if (playerOne.facing == 1) {
                    attacker = playerOne;
                    defender = playerTwo;
                } else {
                    attacker = playerTwo;
                    defender = playerOne;
                }

                if (attacker.getPositionX() < -52992) {
                    if (attacker.ringOut()) {
                        endRound();
                    }

                    playerOne.update();
                    playerTwo.update();
                } else if (defender.getPositionX() > 52992) {
                    if (defender.ringOut()) {
                        endRound();
                    }

                    playerTwo.update();
                    playerOne.update();
                } else if ((System.currentTimeMillis() % 2) == 0) {
                    this.playerOne.handleInput(GameManager.gameAction);
                    playerTwo.handleInput(timeLeft);
                } else {
                    playerTwo.handleInput(timeLeft);
                    this.playerOne.handleInput(GameManager.gameAction);
                }

                // Both directions are tested with the gaps taken at the start of the step. Only
                // player two hitting player one vibrates, for 250 ms when vibration is enabled.
                checkCollision(playerOne, playerTwo, distX, distY);

                if (checkCollision(playerTwo, playerOne, distX, distY) && Options.vibrationEnabled) {
                    SoundFx.vibrate(250);
                }

                // In mode 2 the trial is done when player one's packed input equals the combo and
                // shouldAllowHit accepts its airborne state.
                if (gameMode == 2) {
                    int v = playerOne.comboInput;
                    if (this.currentRound <= KeyInput.challengeCombos.length
                            && v == KeyInput.challengeCombos[this.currentRound - 1] && shouldAllowHit()) {
                        awaitingRetry = true;
                        lastSuccessTime = System.currentTimeMillis();
                    }
                } else if (gameMode != 4) {
                    HudBar.update(timeLeft / 10000,
                            (timeLeft % 10000) / 1000,
                            playerOne.health, playerTwo.health,
                            playerOne.wins, playerTwo.wins);
                }

                // Facing is recomputed only while a fighter is neutral or a relayout is forced;
                // otherwise it stays as it is.
                if (playerOne.isNeutral(playerOne.currentMove)
                        || playerTwo.isNeutral(playerTwo.currentMove)
                        || forceRelayout) {
                    if (playerOne.x < playerTwo.x) {
                        playerOne.facing = 1;
                        playerTwo.facing = -1;
                    } else {
                        playerOne.facing = -1;
                        playerTwo.facing = 1;
                    }
                }

                // push overlapping fighters apart after a reset
                if (distX < 5120 && distY < 5120 && forceRelayout) {
                    // Each fighter moves half the shortfall along its own facing. distX 1024 gives
                    // (1024 - 5120) >> 1 = -2048, so x falls by 2048 for player one facing 1 and
                    // rises by 2048 for player two facing -1, leaving a 5120 gap.
                    playerOne.moveBy(playerOne.facing * (distX - 5120 >> 1), 0);
                    playerTwo.moveBy(playerTwo.facing * (distX - 5120 >> 1), 0);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Advances the sub state and returns the next opponent's menu item. In UI state 0 the list can
     * run out, and -1 is returned once the sub state reaches its length. In other UI states the
     * index cycles over 1 to 8 as (subState & 7) + 1, so subState 9 gives 2.
     */
    private static int nextTarget() {
        GameManager.setSubState(GameManager.getSubState() + 1);
        if (GameManager.getSubState() >= GameManager.getMenuItems().length
                && GameManager.getUiState() == 0) {
            return -1;
        }

        return GameManager.getUiState() == 0 ? GameManager.getMenuItems()[GameManager.getSubState()] : GameManager.getMenuItems()[(GameManager.getSubState() & 0x7) + 1];
    }

    /**
     * Maps each menu item from 0 to 7 onto a head slot; item 3, for example, gives slot 1 and so
     * the file /vfm_heads2.dat. Any other item, such as -1 from nextTarget, leaves that slot
     * unchanged.
     */
    private static void setHeadSlots(int playerItem, int opponentItem) {
        switch (playerItem) {
        case 0:
            headSlot1 = 0;
            break;
        case 1:
            headSlot1 = 4;
            break;
        case 2:
            headSlot1 = 5;
            break;
        case 3:
            headSlot1 = 1;
            break;
        case 4:
            headSlot1 = 2;
            break;
        case 5:
            headSlot1 = 3;
            break;
        case 6:
            headSlot1 = 7;
            break;
        case 7:
            headSlot1 = 6;
            break;
        }

        switch (opponentItem) {
        case 0:
            headSlot2 = 0;
            break;
        case 1:
            headSlot2 = 4;
            break;
        case 2:
            headSlot2 = 5;
            break;
        case 3:
            headSlot2 = 1;
            break;
        case 4:
            headSlot2 = 2;
            break;
        case 5:
            headSlot2 = 3;
            break;
        case 6:
            headSlot2 = 7;
            break;
        case 7:
            headSlot2 = 6;
            break;
        }
    }

    private void setGameMode(int mode) {
        gameMode = mode;
    }

    /**
     * Lets other classes make the next paint redraw its cached parts.
     */
    public static void requestRepaint() {
        repaintNeeded = true;
    }

    /**
     * Draws the current state, and nothing in state 0 or any unlisted state. The repaint flag is
     * cleared at the end, after the branch has used it.
     */
    public final void paint(Graphics g) {
        TextRenderer renderer = GameManager.getTextRenderer();
        switch (getState()) {
        case 1:
            // Progress bar value from 0 to 256; the loadProgress field shows how it is scaled.
            GameManager.drawProgress(g, (loadProgress << 8) / 1812, repaintNeeded);
            break;

        case 2:
        case 3:
            // The menu is re-centred at (88, 103) on the 176-pixel-wide screen when a repaint is
            // due or the renderer reports pending flags of -1.
            if (repaintNeeded
                    || renderer.getPendingFlags() == -1) {
                renderer.dirty = true;
                renderer.setOrigin(88 - (renderer.width >> 1), 103 - (renderer.getContentHeight() >> 1));
            }
            renderer.paint(g);

            // The continue menu passes -1 for its second soft key.
            if (getState() != 3) {
                GameManager.drawSoftKeys(g, 0, 1);
            } else {
                GameManager.drawSoftKeys(g, 0, -1);
            }
            break;

        case 4:
        case 5:
        case 10:
        case 11:
            paintScene(g);
            if (gameMode != 4) GameManager.drawSoftKeys(g, -1, 2);
            break;
        }

        repaintNeeded = false;
    }

    /**
     * Draws the fight view in this order: background, the header for the mode, fighters out of the
     * ring, floor, shadows, the two fighters, then captions. World positions reach the screen
     * through the camera's projection plus 88 across and 54 (91 - 37) down.
     */
    private void paintScene(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

        if (bgImage != null) {
            int bgOffs = 0;
            // The background shifts with posY >> 10, so posY -32768 gives 32 - 10 = 22 pixels
            // below the header.
            int camY = -(camera.posY >> 10) - 10;
            // The fills above and below the background cover the 176x206 screen outside the image.
            g.drawImage(bgImage, 0, HudBar.headerHeight + camY, Graphics.TOP | Graphics.LEFT);

            g.setColor(0xAEBEEE);
            g.fillRect(0, HudBar.headerHeight, 176, camY);

            g.setColor(0xD1D8FF);
            g.fillRect(0, HudBar.headerHeight + camY + bgImage.getHeight(), 176, 206 - HudBar.headerHeight - camY - bgImage.getHeight());
        }

        if (gameMode != 4 && gameMode != 2 && gameMode != 3) {
            if (repaintNeeded) {
                HudBar.markDirty();
            }
            HudBar.paint(g, 0xAEBEEE, false);
        } else if (gameMode == 3) {
            // Key codes are packed as five 4-bit digits, read from shift 16 down to 0. A digit
            // above 1 has an icon.
            g.setColor(0xAEBEEE);
            g.fillRect(0, 0, 176, HudBar.headerHeight);

            int found = 0;
            int keys = playerOne.getMoveData(hintBase, 0);

            for (int shift = 16; shift >= 0; shift -= 4) {
                int value = keys >> shift & 0xF;
                if (value > 1) {
                    found = 1;
                    break;
                }
            }

            // keep showing the last hint for a few frames
            if (found != 0) {
                hintValue = hintBase;
                hintTimer = 10;
            } else {
                if (hintTimer > 0) {
                    hintTimer--;
                }
                if (hintTimer == 0) {
                    hintValue = 0;
                }
            }
            int hintKeys = playerOne.getMoveData(hintValue, 0);

            int iconX = 4;

            for (int shift = 16; shift >= 0; shift -= 4) {
                int value = hintKeys >> shift & 0xF;
                if (value > 1) {
                    // Facing -1 swaps codes 2 and 3. Code n is the 12-pixel cell at x (n - 2) * 12
                    // of keysImage, and the icons are drawn 16 pixels apart from x 4.
                    if (playerOne.facing == -1) {
                        if (value == 2) {
                            value = 3;
                        } else if (value == 3) {
                            value = 2;
                        }
                    }
                    GameManager.drawRegion(g, keysImage, (value - 2) * 12, 0, 12, 12, 0, iconX, 2, 0);
                    iconX = iconX + 16;
                }
            }

            HudBar.paint(g, 0xAEBEEE, true);
        } else {
            g.setColor(0xAEBEEE);

            // Mode 2 header. It holds a caption chosen for the trial (text 20 on bonus rounds, 21
            // when neither matching move has field 12 set, 19 otherwise), the trial count at the
            // right, and the combo as icons.
            if (gameMode == 2 && currentRound <= KeyInput.challengeCombos.length) {
                int combo = KeyInput.challengeCombos[currentRound - 1];
                g.fillRect(0, 0, 176, HudBar.headerHeight);

                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

                if (isBonusRound()) {
                    TextRenderer.drawStyledText(g, AppState.getText(20), 4, 0, Graphics.TOP | Graphics.LEFT, 0xFFFF7F, 0, 2);
                } else if (playerOne.getMoveData(playerOne.findMoveForInput(combo), 12) == 0
                        && playerOne.getMoveData(playerOne.findMirroredMoveForInput(combo), 12) == 0) {
                    TextRenderer.drawStyledText(g, AppState.getText(21), 4, 0, Graphics.TOP | Graphics.LEFT, 0xFFFF7F, 0, 2);
                } else {
                    TextRenderer.drawStyledText(g, AppState.getText(19), 4, 0, Graphics.TOP | Graphics.LEFT, 0xFFFF7F, 0, 2);
                }

                TextRenderer.drawStyledText(g, trialIndex + " / " + trialCount, 172, 0, Graphics.TOP | Graphics.RIGHT, 0xFFFF7F, 0, 2);

                // entered is player one's packed input so far. A value above the combo cannot be
                // its prefix, so it is dropped.
                int entered = playerOne.comboInput;
                if (entered > combo) {
                    entered = 0;
                }

                // align the entered input with the highest digit of the combo
                while (entered != 0 && entered <= (combo >> 4)) {
                    entered = entered << 4;
                }

                // For combo 0x234, entered 0x2 is shifted to 0x200. At shift 8 the digits match,
                // so the icon comes from row y 12 of keysImage. At shift 4 the 3 is missing, so
                // row y 0 is used and entered is cleared, which sends every later digit to row 0
                // too. While awaitingRetry holds, every digit uses row 12; when shouldAllowHit
                // fails, every digit uses row 0.
                int iconX = 4;
                for (int shift = 16; shift >= 0; shift -= 4) {
                    int value = combo >> shift & 0xF;
                    if (value != 0) {
                        if (!awaitingRetry && (value != (entered >> shift & 0xF) || !shouldAllowHit())) {
                            if (playerOne.facing == -1) {
                                if (value == 2) {
                                    value = 3;
                                } else if (value == 3) {
                                    value = 2;
                                }
                            }
                            GameManager.drawRegion(g, keysImage, (value - 2) * 12, 0, 12, 12, 0, iconX, 2 + g.getFont().getHeight(), 0);
                            entered = 0;
                        } else {
                            if (playerOne.facing == -1) {
                                if (value == 2) {
                                    value = 3;
                                } else if (value == 3) {
                                    value = 2;
                                }
                            }
                            GameManager.drawRegion(g, keysImage, (value - 2) * 12, 12, 12, 12, 0, iconX, 2 + g.getFont().getHeight(), 0);
                        }
                        iconX += 16;
                    }
                }
            } else {
                g.fillRect(0, 0, 176, HudBar.headerHeight);
            }
        }

        // Each fighter's screen x is centred at 88, and its screen y is the camera's projection
        // plus 54.
        playerTwo.setScreenPosition(camera.worldToScreenX(playerTwo.x) + 88,
                camera.worldToScreenY(playerTwo.y) - 37 + 91);
        playerOne.setScreenPosition(camera.worldToScreenX(playerOne.x) + 88,
                camera.worldToScreenY(playerOne.y) - 37 + 91);

        boolean playerOneOut = playerOne.currentMove == playerOne.ringOutMove;
        boolean playerTwoOut = playerTwo.currentMove == playerTwo.ringOutMove;

        // fighters falling out of the ring are drawn behind the floor
        if (playerTwoOut) {
            playerTwo.paint(g);
        }

        if (playerOneOut) {
            playerOne.paint(g);
        }

        g.setColor(0x8F7874);

        int camX = camera.getX();
        int camY = camera.getViewY();

        // The floor top moves at three quarters of the view Y: camY -40 gives -(-40 - (-10)) + 80
        // = 110.
        int gridY = -(camY - (camY >> 2)) + 80;

        int left = 0;
        int width = 176;
        boolean clipLeft = false;
        boolean clipRight = false;

        // The floor reaches 207 units either side of camX 0. For camX -150, -238 is below -207, so
        // the floor starts at left 31 with width 145. Past the right end the width is cut in the
        // same way.
        if (camX - 88 < -207) {
            left = -(camX - 88 + 207);
            width = 176 - left;
            clipLeft = true;
        } else if (camX + 88 > 207) {
            left = 0;
            width = 176 - (camX + 88 - 207);
            clipRight = true;
        }

        int floorY = gridY + (-(camera.getViewY() >> 1) + 5);

        int floorHeight = 206 - floorY;
        if (floorHeight > 50) {
            floorHeight = 50;
        }

        // This reduces to floorY + floorHeight - gridY + 6, the floor's full depth plus 6, and it
        // sizes the 20-degree arc drawn at a clipped end.
        int radius = 206 - gridY + 6 - (206 - (floorY + floorHeight));

        if (clipLeft) {
            g.setColor(shadeColor);
            int min = Math.min(left, 5);
            g.fillArc(left - radius + min - 7, 206 - (206 - gridY) - radius, radius << 1, radius << 1, 270, -20);

            paintBackdrop(g, left + min - 8, gridY, width + 8);
        } else {
            if (clipRight) {
                g.setColor(shadeColor);
                g.fillArc(width - radius, 206 - (206 - gridY) - radius,
                        radius << 1, radius << 1, 270, 20);
            }

            paintBackdrop(g, left, gridY, width);
        }

        // Screen y of world height 0 with the same 54 offset. The shadows sit 35 pixels below it.
        int horizon = camera.worldToScreenY(0) - 37 + 91;

        if (!playerOneOut) {
            // Shadows are centred under each sprite's offset point.
            g.drawImage(shadowImage,
                    playerOne.spriteDirection * 16 + playerOne.screenX
                            - playerOne.getFrameOffset(playerOne.frames[playerOne.frame]) * playerOne.spriteDirection,
                    horizon + 35, Graphics.HCENTER | Graphics.VCENTER);
        }

        if (!playerTwoOut) {
            g.drawImage(shadowImage,
                    playerTwo.spriteDirection * 16 + playerTwo.screenX
                            - playerTwo.getFrameOffset(playerTwo.frames[playerTwo.frame]) * playerTwo.spriteDirection,
                    horizon + 35, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Player two is drawn on top while its current move has field 12 set; otherwise player one
        // is.
        if (playerTwo.getMoveData(playerTwo.currentMove, 12) != 0) {
            if (!playerOneOut) {
                playerOne.paint(g);
            }

            if (!playerTwoOut) {
                playerTwo.paint(g);
            }
        } else {
            if (!playerTwoOut) {
                playerTwo.paint(g);
            }

            if (!playerOneOut) {
                playerOne.paint(g);
            }
        }

        if (gameMode != 4) {
            // The state 4 banner shows text 5 with the opponent number taken from the sub state.
            // It adds text 6 with the round number when more than one win is needed.
            if (getState() == 4) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

                if (gameMode == 1) {
                    TextRenderer.drawStyledText(g, AppState.getText(5) + (GameManager.getSubState() + 1), 88, 64, Graphics.BASELINE | Graphics.HCENTER, 0xFFFF7F, 0, 2);
                } else {
                    TextRenderer.drawStyledText(g, AppState.getText(5) + GameManager.getSubState(), 88, 64, Graphics.BASELINE | Graphics.HCENTER, 0xFFFF7F, 0, 2);
                }
                if (Options.roundsToWin > 1) {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    TextRenderer.drawStyledText(g, AppState.getText(6) + (playerOne.wins + playerTwo.wins + 1), 88, 84, Graphics.BASELINE | Graphics.HCENTER, 0xFFFF7F, 0, 2);
                }
            } else if (getState() == 11) {
                if (gameMode != 2) {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    paintTitle(g, AppState.getText(7), 80);
                } else {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    paintTitle(g, AppState.getText(14), 40);
                    TextRenderer.drawText(g, AppState.getText(15), 88, 44 + g.getFont().getHeight(), Graphics.BASELINE | Graphics.HCENTER, 0xFFFF7F, 0);
                }
                // The switch from state 11 to 10 happens here during painting, so the fight starts
                // only when a frame is drawn after the deadline.
                if (System.currentTimeMillis() >= deadline) {
                    setState(10);
                }
            }

            // State 5 shows the round message, and in mode 2 a finished challenge shows texts 17
            // and 18 instead.
            if (getState() == 5) {
                if (gameMode != 2) {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    paintTitle(g, message, HudBar.headerHeight + 4 + 8 + 8);
                    return;
                }
                if (playerOne.wins == Options.roundsToWin) {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    paintTitle(g, AppState.getText(17), HudBar.headerHeight + 4 + 8 + 8);

                    TextRenderer.drawText(g, AppState.getText(18), 88, 4 + HudBar.headerHeight + 4 + 8 + 8 + g.getFont().getHeight(), Graphics.BASELINE | Graphics.HCENTER, 0xFFFF7F, 0);
                    return;
                }
            }
        } else if (gameMode == 4) {
            // Caption 147 blinks: each time the clock passes blinkTimer, blinkOn flips and the
            // next flip is due 750 ms later.
            if (System.currentTimeMillis() >= blinkTimer) {
                if (blinkTimer == 0L) {
                    blinkTimer = System.currentTimeMillis();
                }
                blinkOn = !blinkOn;
                blinkTimer = System.currentTimeMillis() + 750L;
            }
            if (blinkOn) {
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                TextRenderer.drawText(g, AppState.getText(147), 88, 154, Graphics.BASELINE | Graphics.HCENTER, 0xFFFF00, 0);
            }
        }
    }

    private static void paintTitle(Graphics g, String message, int y) {
        TextRenderer.drawText(g, message, 88, 4 + y, Graphics.BASELINE | Graphics.HCENTER, 0xFFFF7F, 0);
    }

    /**
     * Copies menu settings into Options for the current mode. Indices 0 to 2 (rounds, time,
     * difficulty) apply only in mode 0, and other modes fix rounds and time, where timeLimit -1
     * means no limit. Index 4 applies outside mode 4, and indices 7 to 10 apply in every mode.
     */
    private static void loadLevelSettings() {
        int[] options = ScreenSet.getSettingValues();
        if (gameMode == 0) {
            Options.roundsToWin = options[0];
            Options.timeLimit = options[1];
            Options.difficulty = options[2];
            // Continues are allowed in mode 0 outside demo mode.
            if (IntroScreen.isDemoMode() == false) {
                Options.continueAllowed = true;
            } else {
                Options.continueAllowed = false;
            }
        } else if (gameMode == 4) {
            Options.roundsToWin = 1;
            Options.timeLimit = 40;
            // Vibration is turned off for mode 4 in the shared options; other modes take the
            // saved option back below.
            Options.vibrationEnabled = false;
        } else if (gameMode == 2 || gameMode == 3) {
            Options.roundsToWin = -1;
            Options.timeLimit = -1;
        } else if (gameMode == 1) {
            Options.roundsToWin = 1;
            Options.timeLimit = -1;
        } else {
            Options.roundsToWin = 1;
            Options.timeLimit = 60;
        }

        if (gameMode != 4) Options.vibrationEnabled = options[4] != 0;
        Options.playerOneInvincible = options[7] != 0;
        Options.playerTwoInvincible = options[8] != 0;
        Options.timerFrozen = options[9] != 0;
        Options.roundSkipEnabled = options[10] != 0;
    }

    /**
     * Fills the floor as 88-pixel tiles in shadeColor and highlightColor above a baseColor band.
     * Upper tiles run skyHeight rows from gridY and lower tiles run floorHeight rows (at most 50)
     * under them. left > 0 means the left end is clipped, left 0 with width < 176 the right end,
     * and otherwise the tiles scroll with camX.
     */
    private void paintBackdrop(Graphics g, int left, int gridY, int width) {
        // Java division truncates toward zero, so camX -100 gives offset -12 and tile -1. A
        // negative tile selects shadeColor for the upper tile below.
        int offsetX = camera.getX() % 88;
        int tileIndex = camera.getX() / 88;

        final int skyHeight = -(camera.getViewY() >> 1) + 5;
        int floorHeight = 206 - (gridY + skyHeight);

        if (floorHeight > 50) {
            floorHeight = 50;
        }

        if (left > 0) {
            g.setColor(baseColor);
            g.fillRect(-27 + left, (gridY + skyHeight) + floorHeight, width + 27,
                    206 - ((gridY + skyHeight) + floorHeight));
            g.setColor(highlightColor);
            g.fillRect(left + 32, gridY + skyHeight, 88, floorHeight);
            g.fillRect(left + 32 + 88, gridY, 88, skyHeight);
            g.setColor(shadeColor);
            g.fillRect(1 + left, gridY, -1 + 32, skyHeight);
            g.fillRect(left - 1, (gridY + skyHeight), 33, floorHeight);
            g.fillRect(left + 32, gridY, 88, skyHeight);
            g.fillRect(left + 32 + 88, (gridY + skyHeight), 88, floorHeight);
        } else if (left == 0 && width < 176) {
            g.setColor(baseColor);
            g.fillRect(0,
                    (gridY + skyHeight) + floorHeight, width + 29, 206 - ((gridY + skyHeight) + floorHeight));
            g.setColor(shadeColor);
            g.fillRect(width - 32, gridY, 32, skyHeight);
            g.fillRect(width - 32 - 88, (gridY + skyHeight), 88, floorHeight);
            g.fillRect(width - 32 - 176, gridY, 88, skyHeight);

            g.fillRect((width - 32), (gridY + skyHeight), 32, floorHeight);

            g.setColor(highlightColor);
            g.fillRect(width - 32 - 88, gridY, 88, skyHeight);
            g.fillRect(width - 32 - 176, (gridY + skyHeight), 88, floorHeight);
        } else {
            g.setColor(baseColor);
            g.fillRect(0, (gridY + skyHeight) + floorHeight, 176,
                    206 - ((gridY + skyHeight) + floorHeight));
            g.setColor(highlightColor);
            g.fillRect(left - offsetX + width + tileIndex
                    * (width >> 1), gridY, width >> 1, skyHeight);
            if (tileIndex > 0) {
                g.setColor(shadeColor);
                g.fillRect(left - offsetX + (width >> 1)
                        + tileIndex * (width >> 1), (gridY + skyHeight), width >> 1, floorHeight);
            } else {
                g.setColor(highlightColor);
                g.fillRect(left - offsetX + (width >> 1)
                        + tileIndex * (width >> 1), (gridY + skyHeight), width >> 1, floorHeight);
            }
            if (tileIndex < 0) {
                g.setColor(shadeColor);
                g.fillRect(left - offsetX + tileIndex * (width >> 1), gridY,
                        width >> 1, skyHeight);
            } else {
                g.setColor(highlightColor);
                g.fillRect(left - offsetX + tileIndex * (width >> 1), gridY,
                        width >> 1, skyHeight);
            }

            g.setColor(highlightColor);
            g.fillRect(left - offsetX - (width >> 1)
                    + tileIndex * (width >> 1), (gridY + skyHeight), width >> 1, floorHeight);

            g.setColor(shadeColor);
            g.fillRect(left + (width >> 1) - offsetX + tileIndex
                    * (width >> 1), gridY, width >> 1, skyHeight);
            g.fillRect(left - (width >> 1) - offsetX + tileIndex
                    * (width >> 1), gridY, width >> 1, skyHeight);
            g.fillRect(left + width - offsetX + tileIndex * (width >> 1),
                    (gridY + skyHeight), width >> 1, floorHeight);
            g.fillRect(left - offsetX + tileIndex * (width >> 1),
                    (gridY + skyHeight), width >> 1, floorHeight);
        }
    }

    public static final int getState() {
        return state;
    }

    /**
     * Drops the load buffers, both fighters and the background and key images. The camera and
     * shadow image are released by clearReferences.
     */
    public final void release() {
        stream = null;
        imagePool = null;
        frameInfo = null;
        playerOne = null;
        playerTwo = null;
        bgImage = null;
        keysImage = null;
    }

    /**
     * Each change records previousState, asks for a full repaint and sets frameTime to now. That
     * ends runLoop's catch-up after the current step, because frameTime + 41 then lies past the
     * time runLoop read on entry. Entering state 4 also stamps startTime.
     */
    private final void setState(int newState) {
        previousState = state;
        state = newState;
        repaintNeeded = true;

        if (newState == 4) {
            startTime = System.currentTimeMillis();
        }
        frameTime = System.currentTimeMillis();
    }

    /**
     * distX is the horizontal gap and distY the vertical one. A hit needs the attacker in reach
     * (move field 3), or a move with field 12 set against a non-neutral target. It also needs a
     * hit type the target's state allows and canDealDamage, which is consulted only when the rest
     * holds.
     */
    private final boolean checkCollision(KeyInput attacker, KeyInput target, int distX, int distY) {
        // Reach is tested with the gap from the start of the step. Hit type 1 needs a non-neutral
        // target, types 0 and 2 need a vertical gap under 5120, and type 3 needs one under 8960
        // with the target not airborne.
        if (distX <= attacker.getMoveData(attacker.currentMove, 3)
                || attacker.getMoveData(attacker.currentMove, 12) != 0 && !target.isNeutral(target.currentMove)) {
            int hitType = attacker.getMoveData(attacker.currentMove, 7);
            if ((!target.isNeutral(target.currentMove) && hitType == 1
                    || distY < 5120 && (hitType == 2 || hitType == 0)
                    || distY < 8960 && !target.airborne && hitType == 3)
                    && attacker.canDealDamage()) {
                // Mode 2 and the invincibility options skip the damage, but the hit still counts
                // and true is returned.
                if (gameMode != 2
                        && (!Options.playerOneInvincible || target != playerOne)
                        && (!Options.playerTwoInvincible || target != playerTwo)) {
                    target.setHealth(target.health - attacker.getMoveData(attacker.currentMove, 2));
                }

                // A knockout sets fightState 3 on both fighters before ending the round.
                if (target.health <= 0) {
                    playerOne.fightState = 3;
                    playerTwo.fightState = 3;
                    endRound();
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Steps to the next playable trial: a combo for which player one has a move or a mirrored
     * move, or a bonus round. trialIndex rises before the search.
     */
    private void advanceRound(boolean wrap) {
        trialIndex++;

        // From round 26 with headSlot1 of 1 the search jumps straight to 28.
        while (this.currentRound < KeyInput.challengeCombos.length) {
            if (this.currentRound == 26
                    && headSlot1 == 1) {
                this.currentRound++;
            }

            this.currentRound++;

            if (playerOne.findMoveForInput(KeyInput.challengeCombos[currentRound - 1]) != -1
                    || playerOne.findMirroredMoveForInput(KeyInput.challengeCombos[currentRound - 1]) != -1
                    || this.isBonusRound()) {
                repaintNeeded = true;
                return;
            }
        }

        // At the end of the list, wrap starts again at the first playable round. Otherwise
        // currentRound goes one past the list, which updateGame treats as the challenge being
        // finished. trialIndex restarts at 1 in both cases.
        if (this.currentRound == KeyInput.challengeCombos.length) {
            if (wrap) {
                currentRound = 0;
                advanceRound(true);
            } else {
                this.currentRound++;
            }
            trialIndex = 1;
        }
    }

    /**
     * Mirror of advanceRound. Round 27 is skipped from 28 when headSlot1 is 1. Stepping back from
     * round 1 with wrap goes to the last playable round and shows trialIndex as trialCount.
     */
    private void retreatRound(boolean wrap) {
        trialIndex--;

        if (this.currentRound > 1) {
            while (this.currentRound > 1) {
                if (this.currentRound == 28
                        && headSlot1 == 1) {
                    this.currentRound--;
                }

                this.currentRound--;

                if (playerOne.findMoveForInput(KeyInput.challengeCombos[currentRound - 1]) != -1
                        || playerOne.findMirroredMoveForInput(KeyInput.challengeCombos[currentRound - 1]) != -1
                        || this.isBonusRound()) {
                    break;
                }
            }
        } else {
            // Starting one past the list end makes the recursive call search back to the last
            // playable round.
            if (wrap) {
                this.currentRound = KeyInput.challengeCombos.length + 1;
                retreatRound(true);
            }
            trialIndex = trialCount;
        }
        repaintNeeded = true;
    }

    /**
     * Ends the round into state 5 for 3 s. Outside modes 2 and 3 the fighter with more health
     * gains a win, with none on a tie. The message is picked in order: ring out (13), equal health
     * (10), time out (12), otherwise 11.
     */
    private void endRound() {
        if (gameMode != 2 && gameMode != 3) {
            if (playerOne.health > playerTwo.health) {
                playerOne.wins = playerOne.wins + 1;
            } else if (playerTwo.health > playerOne.health) {
                playerTwo.wins = playerTwo.wins + 1;
            }

            if (playerOne.currentMove == playerOne.ringOutMove
                    || playerTwo.currentMove == playerTwo.ringOutMove) {
                System.out.println("ringout");
                message = AppState.getText(13);
            } else if (playerTwo.health == playerOne.health) {
                message = AppState.getText(10);
            } else if (timeLeft <= 0) {
                message = AppState.getText(12);
            } else {
                message = AppState.getText(11);
            }
        }

        deadline = System.currentTimeMillis() + 3000L;
        setState(5);
    }

    /**
     * The next runLoop starts stepping from now, dropping any steps that were already due.
     */
    public final void resetTimer() {
        resetFrameTime = true;
    }

    /**
     * Runs fixed steps until frameTime passes the time read on entry. With frameTime 1000 and a
     * clock of 1100, steps run at 1000, 1041 and 1082, leaving frameTime at 1123. States 10 and 11
     * also count timeLeft down unless the limit is off or frozen, states 2 to 5 step without the
     * timer, and states 0 and 1 run nothing.
     */
    public final void runLoop() {
        running = true;
        long systemTime = System.currentTimeMillis();

        if (resetFrameTime) {
            frameTime = systemTime;
            resetFrameTime = false;
        }

        do {
            if (!running || frameTime > systemTime) {
                break;
            }
            handleInput();

            if (getState() >= 10) {
                updateGame();
                frameTime += frameInterval;

                // continue skips only the countdown; the loop test still runs.
                if (Options.timeLimit == -1 || Options.timerFrozen) {
                    continue;
                }

                timeLeft -= frameInterval;
            } else if (getState() > 1) {
                updateGame();
                frameTime += frameInterval;
            } else {
                // Nothing steps while loading: leave rather than spin until it ends.
                break;
            }
        } while (true);
    }

    /**
     * Polls one key. In mode 4 any action leaves for screen 3.
     */
    private void handleInput() {
        GameManager.pollKey();

        if (GameManager.gameAction != 0 && gameMode == 4) {
            restartLevel(3);
            return;
        }

        switch (GameManager.currentKey) {
        // Writes the sound and vibration flags into the first two bytes of record 2, sized to the
        // record already stored, and to those two bytes when its size cannot be read.
        case -203: {
            byte[] buf = new byte[Math.max(2, getRecordSize(2))];
            buf[0] = (byte) (Options.soundEnabled ? 1 : 0);
            buf[1] = (byte) (Options.vibrationEnabled ? 1 : 0);
            saveRecord(2, buf);
            break;
        }
        // The pound and star keys step through challenges, or skip a round when allowed.
        // currentKey is cleared so one press makes one step.
        case Canvas.KEY_POUND:
            // In mode 2, outside state 5 and with no success pending, pound moves to the next
            // trial; otherwise it moves to the next opponent when round skipping is on. Star only
            // steps trials back.
            if (gameMode == 2 && state != 5 && !awaitingRetry) {
                advanceRound(true);
            } else if (Options.roundSkipEnabled) {
                nextRound();
            }

            GameManager.currentKey = 0;
            return;
        case Canvas.KEY_STAR:
            if (gameMode == 2 && state != 5 && !awaitingRetry) {
                retreatRound(true);
            }

            GameManager.currentKey = 0;
            return;
        default:
            break;
        }
    }

    private static void saveRecord(int recordId, byte[] buf) {
        try {
            // The store is opened without creating it, and closed even when the write fails. Any
            // failure is ignored, and getRecordSize then reports -1.
            recordStore = RecordStore.openRecordStore("VFM", false);
            try {
                recordStore.setRecord(recordId, buf, 0, buf.length);
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    private static int getRecordSize(int recordId) {
        try {
            recordStore = RecordStore.openRecordStore("VFM", false);
            try {
                return recordStore.getRecordSize(recordId);
            } finally {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return -1;
    }

    /**
     * Reads up to len bytes one at a time into buf at off, or discards them when buf is null. It
     * returns 0 for len <= 0, -1 if the stream ends before the first byte, and otherwise the count
     * read, which is short only at the end of the stream.
     */
    private static int readChunk(InputStream in, byte[] buf, int off, int len) throws IOException {
        if (len <= 0) {
            return 0;
        } else {
            int b = in.read();
            if (b == -1) {
                return -1;
            } else {
                if (buf != null) {
                    buf[off] = (byte) b;
                }
                len--;

                int pos = 1;
                while (pos < len + 1) {
                    b = in.read();
                    if (b != -1) {
                        pos++;
                        if (buf != null) {
                            buf[off + pos - 1] = (byte) b;
                        }
                        continue;
                    }
                    break;
                }
                return pos;
            }
        }
    }

    /**
     * Calls readChunk until len bytes are in. readChunk comes back short only at the end of the
     * stream, so the next call returns -1 and this method does too: asking for 10 bytes with 4
     * left returns -1, not 4.
     */
    private static int readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        int total = 0;

        do {
            if (total >= len) {
                return total;
            }

            int r = readChunk(in, buf, off + total, len - total);
            if (r == -1) {
                return -1;
            }

            total += r;
        } while (true);
    }

    public static int getChunkSize() {
        return chunkSize;
    }

    /**
     * Streams frame data into the fighters. Targets 1 and 2 read one head file of 604 entries for
     * player one or two, and target 0 reads the body from four files of 151 entries. Each entry
     * starts with a flag byte. A nonzero flag is followed by a second byte, a two-byte big-endian
     * size and that many data bytes, which are kept only if either fighter's getRequiredFrames
     * marks that index.
     */
    private void loadResource(String path, int target) {
        System.out.println("Load RLE: " + path);

        // A body load ignores the given path and starts at /vfm_body.dat.
        if (target == 0) {
            path = "/vfm_body.dat";
        }

        stream = getClass().getResourceAsStream(path);

        boolean[] playerOneFrames = playerOne.getRequiredFrames();
        boolean[] playerTwoFrames = playerTwo.getRequiredFrames();

        chunkSize = 151;

        // Body entries go into 151-slot arrays at pos % 151, while head loads use all 604 slots
        // directly.
        if (target == 0) {
            imagePool = new byte[chunkSize][];
            frameInfo = new byte[chunkSize * 2];
        } else {
            imagePool = new byte[604][];
            frameInfo = new byte[1208];
        }

        repaintNeeded = true;

        int pos = 0;
        try {
            // body frames are spread over four files of one chunk each
            while (pos < 604) {
                // At each 151 boundary the filled chunk goes to both fighters as part 0, 1 or 2,
                // fresh arrays are made and the next file is opened. Part 3 is handed over after
                // the loop.
                if (pos == chunkSize && target == 0) {
                    playerOne.setBodyFrames(imagePool, frameInfo, 0);
                    playerTwo.setBodyFrames(imagePool, frameInfo, 0);
                    imagePool = new byte[chunkSize][];
                    frameInfo = new byte[chunkSize * 2];
                    stream.close();
                    stream = null;
                    System.gc();
                    stream = getClass().getResourceAsStream("/vfm_body2.dat");
                } else if (pos == chunkSize * 2 && target == 0) {
                    playerOne.setBodyFrames(imagePool, frameInfo, 1);
                    playerTwo.setBodyFrames(imagePool, frameInfo, 1);
                    imagePool = new byte[chunkSize][];
                    frameInfo = new byte[chunkSize * 2];
                    stream.close();
                    stream = null;
                    System.gc();
                    stream = getClass().getResourceAsStream("/vfm_body3.dat");
                } else if (pos == chunkSize * 3 && target == 0) {
                    playerOne.setBodyFrames(imagePool, frameInfo, 2);
                    playerTwo.setBodyFrames(imagePool, frameInfo, 2);
                    imagePool = new byte[chunkSize][];
                    frameInfo = new byte[chunkSize * 2];
                    stream.close();
                    stream = null;
                    System.gc();
                    stream = getClass().getResourceAsStream("/vfm_body4.dat");
                }

                loadProgress++;

                int id = pos % chunkSize;

                if (target != 0) {
                    id = pos;
                }

                frameInfo[id * 2] = (byte) stream.read();

                if (frameInfo[id * 2] != 0) {
                    frameInfo[id * 2 + 1] = (byte) stream.read();

                    // The size is big-endian, so bytes 0x01 and 0x2C give 300.
                    int sz = (stream.read() << 8) | stream.read();

                    if (!playerOneFrames[pos] && !playerTwoFrames[pos]) {
                        stream.skip(sz);
                    } else {
                        imagePool[id] = new byte[sz];

                        readFully(stream, imagePool[id], 0, sz);

                        // Each kept entry whose index is a multiple of 64 repaints the progress
                        // bar and sleeps 1 ms; skipped entries do not repaint.
                        if ((pos & 0x3f) == 0) {
                            paint(AppState.getScreenGraphics());
                            GameManager.app.flushGraphics();

                            try {
                                Thread.sleep(1L);
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    }
                }

                pos++;
            }

            stream.close();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        if (target == 1) {
            playerOne.setHeadFrames(imagePool, frameInfo);
        } else if (target == 2) {
            playerTwo.setHeadFrames(imagePool, frameInfo);
        } else {
            playerOne.setBodyFrames(imagePool, frameInfo, 3);
            playerTwo.setBodyFrames(imagePool, frameInfo, 3);
        }

        // The static references are dropped after the hand-over, leaving the fighters as the only
        // holders.
        stream = null;
        imagePool = null;
        frameInfo = null;
        System.gc();
    }

    /**
     * Rounds 11 and 12 are bonus rounds for every head slot, and 31 and 39 also are when headSlot1
     * is 5.
     */
    private final boolean isBonusRound() {
        if (this.currentRound == 11 || this.currentRound == 12
                || (currentRound == 39 && headSlot1 == 5)
                || (currentRound == 31 && headSlot1 == 5))
            return true;

        return false;
    }

    private final boolean isTrickRound() {
        if ((this.currentRound == 18)
                || (this.currentRound == 35)
                || (this.currentRound == 36)
                || (this.currentRound == 37)
                || (this.currentRound == 38)
                || (this.currentRound == 44)
                || (this.currentRound == 45)
                || (this.currentRound == 54)
                || (this.currentRound == 58)
                || (this.currentRound == 59)
                || (this.currentRound == 64))
            return true;

        return false;
    }

    /**
     * Bonus and trick rounds need player one airborne, and every other round needs it on the
     * ground. No round is in both lists, so exactly one rule applies.
     */
    private final boolean shouldAllowHit() {
        if (this.playerOne.airborne && this.isBonusRound()
                || (!this.playerOne.airborne && !this.isBonusRound() && !this.isTrickRound())
                || (this.playerOne.airborne && isTrickRound()))
            return true;
        return false;
    }
}
