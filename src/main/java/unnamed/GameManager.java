/*
 * Holds the static glue between the MIDlet shell and the game screens. It covers startup settings
 * read from application properties, music and vibration gated by Options, fixed-position drawing
 * helpers for a 176 by 206 screen, a key ring buffer, and the switch between menu screens and the
 * fight screen. Key events enter through pushKey and popKey, and pollKey consumes them one at a
 * time into currentKey and gameAction for the screens to read. setScreen drops the ScreenSet or
 * the GameScreen and asks for garbage collection before building the other one.
 */
package unnamed;

import common.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameManager {

   /**
    * Raw key code treated as the left soft key; pushKey and popKey turn it into KEY_NUM5, so
    * pollKey reports it as FIRE.
    */
   public static int leftSoftKey = -202;
   /**
    * Raw key code treated as the right soft key; pollKey maps it to gameAction 12345.
    */
   public static int rightSoftKey = -203;
   public static boolean softKeysSwapped = false;
   public static boolean multiLang = false;
   public static AppState app;
   public static Main midlet;

   private static int uiState;
   private static int subState;
   private static int[] menuItems;
   private static TextRenderer textRenderer;
   private static int screenId;
   public static KeyInput cpuFighter;
   private static Image softKeyImage;
   /**
    * Ring buffer of raw key codes. pushKey advances queueTail and then writes, and pollKey
    * advances queueHead and then reads. Equal indices mean nothing is waiting, and a queued 0
    * marks a release written by popKey.
    */
   public static int[] keyQueue = new int[10];
   public static int queueHead;
   public static int queueTail;
   public static int currentKey;
   public static int gameAction;
   /**
    * Number of canRepeat grants since the last pushKey, which resets it to zero.
    */
   private static int repeatCount;
   private static long nextRepeatTime;
   private static ScreenSet screens;
   private static GameScreen gameScreen;

   /**
    * Must run before drawSoftKeys, which draws from the strip loaded here; loadImage returns null
    * if the image fails to load. ms-skPos changes softKeysSwapped only when the property is
    * present, so the default false otherwise stays.
    */
   public static void init() {
      String property = AppState.midlet.getAppProperty("ms-skPos");
      if(property != null) {
         softKeysSwapped = property.equals("1");
      }

      property = AppState.midlet.getAppProperty("ms-multiLang");
      multiLang = property != null && property.equals("1");
      softKeyImage = loadImage("/vfm_softkeys.png");
      textRenderer = new TextRenderer();

      textRenderer.wrapList = true;
      textRenderer.wrapItems = false;
      textRenderer.normalColor = 16777215;
      textRenderer.itemColor = 12632256;
      textRenderer.highlightColor = 16776960;
      textRenderer.disabledColor = 3158064;
      textRenderer.setPadding(0x8, 0x0);
   }

   public static void playMusic(int trackIndex) {
      if(Options.soundEnabled) {
         MusicPlayer.play(trackIndex);
      }
   }

   public static void stopMusic() {
      MusicPlayer.stopPlayer();
   }

   public static void vibrate(int duration) {
      if(Options.vibrationEnabled) {
         SoundFx.vibrate(duration);
      }
   }

   public static int getUiState() {
      return uiState;
   }

   public static void setUiState(int state) {
      uiState = state;
   }

   public static int getSubState() {
      return subState;
   }

   public static void setSubState(int state) {
      subState = state;
   }

   public static int getFirstMenuItem() {
      return menuItems[0];
   }

   public static int[] getMenuItems() {
      return menuItems;
   }

   /**
    * Builds a new nine-entry array on each call: the caller's value first, then eight fixed values
    * in a set order.
    */
   public static void initMenu(int first) {
      menuItems = new int[9];
      menuItems[0] = first;
      menuItems[1] = 6;
      menuItems[2] = 1;
      menuItems[3] = 7;
      menuItems[4] = 2;
      menuItems[5] = 3;
      menuItems[6] = 5;
      menuItems[7] = 4;
      menuItems[8] = 0;
   }

   public static TextRenderer getTextRenderer() {
      return textRenderer;
   }

   public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int w, int h, int transform, int destX, int destY, int anchor) {
      g.drawRegion(image, srcX, srcY, w, h, transform, destX, destY, anchor);
   }

   /**
    * Icons are 12 by 11 cells in one horizontal strip, so index n is read from x = n * 12. The
    * swap follows AppState.softKeysSwapped, and -1 leaves that side empty; left icons go at (4,
    * 191) and right icons at (160, 191).
    */
   public static void drawSoftKeys(Graphics g, int skLeft, int skRight) {
      if(AppState.softKeysSwapped) {
         int temp = skLeft;
         skLeft = skRight;
         skRight = temp;
      }

      if(skLeft != -1) {
         g.drawRegion(softKeyImage, skLeft * 12, 0, 12, 11, 0, 4, 191, Graphics.TOP | Graphics.LEFT);
      }

      if(skRight != -1) {
         g.drawRegion(softKeyImage, skRight * 12, 0, 12, 11, 0, 160, 191, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * progress is on a 0..256 scale. The >> 8 divides by 256, so 256 fills the full 156-pixel
    * inside of the outline, and 128 gives 128 * 156 >> 8 = 78 pixels.
    */
   public static void drawProgress(Graphics g, int progress, boolean drawBg) {
      if(drawBg) {
         g.setColor(13182);

         g.fillRect(0, 0, 176, 206);
         g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE));

         TextRenderer.drawText(g, AppState.getText(4), 88, 30, Graphics.BASELINE | Graphics.HCENTER, 16777215, 0);
      }

      g.setColor(16777215);
      g.drawRect(8, 92, 159, 21);

      g.setColor(16777215);
      g.fillRect(10, 94, progress * 156 >> 8, 18);
   }

   public static void drawTitle(Graphics g) {
      g.setColor(13182);
      g.fillRect(0, 0, 176, 206);

      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE));
      TextRenderer.drawText(g, AppState.getText(146), 88, 51, Graphics.BASELINE | Graphics.HCENTER, 16777215, 0);

   }

   /**
    * Draws the same text and font as drawTitle without filling the background first, so it can go
    * over an existing frame.
    */
   public static void drawStatusText(Graphics g) {
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE));

      TextRenderer.drawText(g, AppState.getText(146), 88, 51, Graphics.BASELINE | Graphics.HCENTER, 16777215, 0);
   }

   /**
    * Returns null for a null path or for any failure while reading or decoding; it prints a
    * warning instead of throwing, so callers must handle null.
    */
   public static Image loadImage(String path) {
      if(path != null) {
         try {
            byte[] data = ResourceLoader.readResource(path);
            return Image.createImage(data, 0, data.length);
         } catch (Exception e) {
            System.out.println("Warning: Image not found \'" + path + "\'");
         }
      }

      return null;
   }

   /**
    * Consumes at most one queued key per call. With an empty queue, currentKey and gameAction keep
    * their previous values.
    */
   public static void pollKey() {
      if(queueHead != queueTail) {
         // Wraps from index 9 back to 0.
         queueHead = queueHead == keyQueue.length - 1?0:queueHead + 1;
         currentKey = keyQueue[queueHead];
         // The right soft key or -11 maps to the special action 12345. The keys 2, 4, 5, 6 and 8
         // map to fixed game actions. 1, 3, 7 and 9 pass through as their own key codes, and
         // anything else goes to the canvas game-action mapping.
         if(currentKey == rightSoftKey || currentKey == -11) {
            gameAction = 12345;
         } else if(currentKey == 0) {
            gameAction = 0;
         } else if(currentKey == Canvas.KEY_NUM2) {
            gameAction = Canvas.UP;
         } else if(currentKey == Canvas.KEY_NUM4) {
            gameAction = Canvas.LEFT;
         } else if(currentKey == Canvas.KEY_NUM5) {
            gameAction = Canvas.FIRE;
         } else if(currentKey == Canvas.KEY_NUM6) {
            gameAction = Canvas.RIGHT;
         } else if(currentKey != Canvas.KEY_NUM8) {
            if(currentKey == Canvas.KEY_NUM1 || currentKey == Canvas.KEY_NUM3 || currentKey == Canvas.KEY_NUM7 || currentKey == Canvas.KEY_NUM9) {
               gameAction = currentKey;
               return;
            }

            // Keys without a fixed mapping, including the arrow keys, are converted by the canvas.
            gameAction = getCanvas().getGameAction(currentKey);
         } else {
            gameAction = Canvas.DOWN;
         }
      }
   }

   /**
    * The left soft key is stored as KEY_NUM5 so that popKey compares against the same code when
    * the key is released. Each push restarts the canRepeat count.
    */
   public static void pushKey(int key) {
      ++queueTail;

      if(queueTail == keyQueue.length){

         queueTail = 0;
      }

      if(key == leftSoftKey) {
        key = Canvas.KEY_NUM5;
      }

      keyQueue[queueTail] = key;
      resetRepeat();
   }

   /**
    * Acts only when the released key is the newest one queued. It then queues a 0 after it, which
    * pollKey turns into gameAction 0. A release that does not match the newest entry is ignored.
    */
   public static void popKey(int key) {
      if(key == leftSoftKey) {
         key = Canvas.KEY_NUM5;
      }

      if(key == keyQueue[queueTail]) {
         ++queueTail;

         if(queueTail == keyQueue.length) {
            queueTail = 0;
         }

         keyQueue[queueTail] = 0;
      }
   }

   /**
    * Grants the first call after a push, then skips grants until repeatCount passes maxRepeats,
    * then grants once per interval. For interval 100 and maxRepeats 3: at t=0 count 1 returns
    * true, at t=100 and 200 counts 2 and 3 return false, and from t=300 onward each call 100 ms
    * apart returns true. Calls before nextRepeatTime change nothing and return false.
    */
   public static boolean canRepeat(int interval, int maxRepeats) {
      long now = System.currentTimeMillis();
      if(now >= nextRepeatTime || repeatCount == 0) {
         nextRepeatTime = now + interval;
         ++repeatCount;
         if(repeatCount == 1 || repeatCount > maxRepeats) {
            return true;
         }
      }

      return false;
   }

   private static void resetRepeat() {
      repeatCount = 0;
   }

   private static GameCanvas getCanvas() {
      return AppState.getCanvas();
   }

   public static ScreenSet getTitleScreen() {
      return screens;
   }

   public static GameScreen getGameScreen() {
      return gameScreen;
   }

   private static int getScreenId() {
      return screenId;
   }

   /**
    * Ids below 10 select a ScreenSet entry point, and id 10 builds the fight.
    */
   public static void setScreen(int id) {
      screenId = id;
      if(getScreenId() < 10) {
         // fresh stays true only when no fight screen existed, and is passed to a newly created
         // ScreenSet.
         boolean fresh = true;
          if (gameScreen != null) {
            fresh = false;
            gameScreen.release();
            gameScreen = null;
            System.gc();
         }

         // An existing ScreenSet is reused as is, so fresh only matters when one is created.
         if(screens == null) {
            screens = new ScreenSet(fresh);
         }
      }

      switch(screenId) {
         case 0:
            screens.resume();
            break;
          case 1:
              screens.startNewGame();
              break;
            case 2:
               screens.enterTitle();
               break;
            case 3:
               screens.enterMenu();
               break;
            case 4:
               // Character select is entered after enterMenu, with uiState already set to 2.
               setUiState(2);
               screens.enterMenu();
               screens.enterCharacterSelect();
               break;
            case 5:
               screens.startDemo();
               break;
            case 10:
               // The fight runs in state 100; GameScreen.restartLevel sets 10 again.
               AppState.state = 100;
               screens = null;
               System.gc();
               gameScreen = new GameScreen();
               gameScreen.start();
               AppState.instance.lastFrameTime = System.currentTimeMillis();
      }

      if(getScreenId() < 10 && gameScreen != null) {
         gameScreen = null;
      }

      // Restamps the frame clock after the switch, so time spent loading does not count as elapsed
      // game time.
      AppState.instance.lastFrameTime = System.currentTimeMillis();
   }

   /**
    * Only entries 3 and 4 of the settings array are read here; any nonzero value switches the
    * option on.
    */
   public static void loadOptions() {
      int[] temp = ScreenSet.getSettingValues();
      Options.soundEnabled = temp[3] != 0;
      Options.vibrationEnabled = temp[4] != 0;
   }

   /**
    * Any exception thrown by drawRGB is caught and ignored, so the call then draws nothing and
    * returns normally.
    */
   public static void drawRgb(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
      try {
         g.drawRGB(rgb, offset, scanlength, x, y, width, height, processAlpha);
      } catch (Exception e) {
      }

   }
}
