/*
 * Holds intro and demo state. setState reads demo settings from application properties and
 * prepares either a message text or a timed logo phase, and paintIntro draws the logo centred on a
 * filled screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IntroScreen {

   private static int state;
   private static int phase;
   private static String demoUrl;
   private static Sprite logo;
   private static MenuPanel menu;
   private static String message;
   private static int demoMode;


   /**
    * For state 1, a non-numeric ms-demoMode makes Integer.valueOf throw NumberFormatException. The
    * demo URL is read only once and then kept for later calls.
    */
   public static void setState(int newState) {
      state = newState;
      if(state == 1) {
         String temp = AppState.getAppProperty("ms-demoMode");
         if(temp != null) {
            demoMode = Integer.valueOf(temp).intValue();
         }
      } else if(state == 3 || state == 4) {
         if(demoUrl == null) {
            demoUrl = AppState.getAppProperty("ms-demoURL");
         }

         // The two-option menu is built only when demoMode is 2 and a demo URL exists.
         if(demoMode == 2 && demoUrl != null) {
            String[] options = new String[]{AppState.texts[2], AppState.texts[3]};
            menu = new MenuPanel(AppState.texts[162], options, 0);
         }

         if(logo == null) {
            String text;
            if(demoUrl != null) {
               text = AppState.getFormattedText(160, new String[]{demoUrl});
            } else {
               text = AppState.texts[161];
            }

            message = text;
         } else {
            phase = 0;
            // The logo phase restarts at 0 with a 30-tick wait.
            AppState.waitTicks = 30;
         }
      }

   }

   public static String getMessage() {
      return message;
   }

   public static boolean isDemoMode() {
      return demoMode != 0;
   }

   public static void paintIntro(Graphics g) {
      if(phase == 0) {
         AppState.fillScreen(g, 0);
         if(logo != null) {
            // The shift applies to the whole difference, so a logo 100 pixels wide is drawn at x
            // (176 - 100) >> 1 = 38.
            logo.draw(g, 176 - logo.width >> 1, 206 - logo.height >> 1);
         }
      }

   }


}
