/*
 * Base canvas that sets full-screen mode and offers static helpers for sound, platform requests,
 * vibration and key masks. runAction and runActionWithArg send numbered actions to MusicPlayer,
 * and AppState uses them for loading, stopping, resuming and playing tracks. mapKeyToMask turns a
 * key code into one bit, which AppState keeps in its held and latched key masks.
 */
package unnamed;

import common.Main;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class SoundFx extends GameCanvas {
    public static boolean muted;
    public static final Font[] fonts = {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE)};
    public static final int[] keyCodeMap = {-1, 0, -1, -1, -1, -2};
    public static int[] buttonMasks = {1, 1, 1, 0};
    public static final int[] colorTable = {2, 0xffffff, 1, 0xffffff, 0, 0xffffffff, 0, 0xffffffff};

    public SoundFx() {
        // Passing false keeps key events flowing to keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);
    }

    public static int runAction(int actionId) {
        return runActionWithArg(actionId, 0);
    }

    public static int runActionWithArg(int actionId, int arg) {
        switch (actionId) {
            case 0:
                MusicPlayer.loadTracks();
                break;
            case 1:
                MusicPlayer.stopPlayer();
                break;
            case 2:
                // Action 2 is the only one whose result varies: 1 when MusicPlayer.resume
                // succeeds, else 0, which AppState.tick uses to clear its paused flag.
                if (MusicPlayer.resume()) return 1;

                return 0;
            case 3:
                // Action 3 plays the track given by arg; unknown ids do nothing, and all of them
                // return 0.
                MusicPlayer.play(arg);
        }

        return 0;
    }

    public static int runPlatformAction(int actionCode, String url) throws Exception {
        switch (actionCode) {
            case 0:
                // Prints the boolean from platformRequest, then destroys the application.
                System.out.println(AppState.midlet.platformRequest(url));
                AppState.midlet.destroyApp(true);
                break;
            case 1:
                // Code 1 uses the string argument as a flag: "1" mutes and anything else unmutes.
                muted = url.equals("1");
        }

        return 0;
    }

    public static void vibrate(int duration) {
        // Vibrates only when AppState.vibrationEnabled is set, which loadSettings can read from
        // storage.
        if (AppState.vibrationEnabled) Display.getDisplay(Main.instance).vibrate(duration);
    }

    /**
     * These overrides do nothing, so interruptions are noticed only through the frame-gap check in
     * AppState.tick.
     */
    public void hideNotify() {
    }

    public void showNotify() {
    }

    public final int mapKeyToMask(int key) {
        // The bits used are 1 up, 2 down, 4 left, 8 right and 16 for fire or 5. Keys 1, 3, 7 and 9
        // give 256, 512, 1024 and 2048; the soft keys give 64 or 128, star 0x1000, pound 0x4000,
        // and any other key 8192.
        if (key == KEY_NUM5) {
            return 16;
        } else if (key != -202 && key != 202) {
            if (key != -203 && key != 203) {
                switch (key) {
                    case KEY_STAR:
                        return 0x1000;
                    case KEY_NUM1:
                        return 256;
                    case KEY_NUM2:
                        return 1;
                    case KEY_NUM3:
                        return 512;
                    case KEY_NUM4:
                        return 4;
                    case KEY_NUM6:
                        return 8;
                    case KEY_NUM7:
                        return 1024;
                    case KEY_NUM8:
                        return 2;
                    case KEY_NUM9:
                        return 2048;
                    default:
                        // Keys without a digit mapping fall back to their game action, so a
                        // device's arrow keys produce the same bits as keys 2, 4, 6 and 8.
                        switch (this.getGameAction(key)) {
                            case UP:
                                return 1;
                            case LEFT:
                                return 4;
                            default:
                                return 8192;
                            case RIGHT:
                                return 8;
                            case DOWN:
                                return 2;
                            case FIRE:
                                return 16;
                        }
                    // Although placed after default, this is still matched for '#'.
                    case KEY_POUND:
                        return 0x4000;
                }
            } else {
                // Unswapped, -203 or 203 gives 128 and -202 or 202 gives 64; when swapped, the two
                // values trade places.
                return AppState.softKeysSwapped ? 64 : 128;
            }
        } else {
            return AppState.softKeysSwapped ? 128 : 64;
        }
    }

    public void paint(Graphics graphics) {
    }
}
