/*
 * Draws and animates the fight header: two health bars facing each other around a two-digit box
 * with rows of round dots below, or one right-aligned bar. setBars snaps the shared state to given
 * values, update moves it toward targets once per tick and marks changed parts in dirtyFlags, and
 * paint draws from that state. Health arrives on a 0..68 scale and is stored as pixel widths in
 * barFill. Sizes derive from barLength in the static block, so changing it rescales the bars, the
 * dots and headerHeight together.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudBar {

   /**
    * With barLength 46, the static block gives barHeight 46 / 6 = 7, dotSize 46 / 11 = 4, dotStep
    * 8 and headerHeight 12 + 7 + 5 + 4 = 28.
    */
   private static final int barLength;
   private static final int barHeight;
   private static final int dotSize;
   private static final int dotStep;
   private static int offsetY;
   public static final int headerHeight;
   /**
    * Bit set of parts to redraw: 1 digits, 2 left bar, 4 right bar, 8 left dots, 16 right dots, 32
    * frame and backgrounds; -1 sets them all.
    */
   private static int dirtyFlags;
   private static int dotCount;
   private static int tickCounter;
   /**
    * Filled pixel widths of the left and right bars, from 0 to barLength - 2 = 44.
    */
   public static int[] barFill;
   public static int[] digits;
   public static int[] dots;
   public static Image digitImage;


   public static void markDirty() {
      dirtyFlags = -1;
   }

   private static int getHeaderHeight() {
      return headerHeight;

   }
   /**
    * Maps health linearly onto the 44 drawable pixels, so 68 gives 44 and 34 gives 34 * 44 / 68 =
    * 22. Integer division rounds down.
    */
   public static void setBars(int playerHealth, int opponentHealth, int roundCount, int playerWins,
         int opponentWins) {
      barFill[0] = playerHealth * (barLength - 2) / 68;
      barFill[1] = opponentHealth * (barLength - 2) / 68;
      dotCount = roundCount;
      dots[0] = playerWins;
      dots[1] = opponentWins;
      dirtyFlags = -1;
   }

   /**
    * Called every tick. tens and units are the shown digits, playerHealth and opponentHealth are
    * the target bar values on the 0..68 scale, and playerWins and opponentWins are the lit dot
    * counts. Each change sets its own dirty bit for paint().
    */
   public static void update(int tens, int units, int playerHealth, int opponentHealth, int playerWins,
         int opponentWins) {
      int playerFill = playerHealth * (barLength - 2) / 68;
      int opponentFill = opponentHealth * (barLength - 2) / 68;
      if(tens != digits[0] || units != digits[1]) {
         digits[0] = tens;
         digits[1] = units;
         dirtyFlags |= 1;
      }

      // The left bar drains 2 pixels per tick toward its target instead of jumping there. It stops
      // once it is at or below the target, or at zero, so it may end up to 1 pixel under the
      // target, but never below zero.
      if(barFill[0] > playerFill && barFill[0] > 0) {
         barFill[0] -= 2;
         if(barFill[0] < 0) {
            barFill[0] = 0;
         }
         dirtyFlags |= 2;
      }

      // The right bar drains the same way but is clamped to its target, so it lands exactly on it.
      if(barFill[1] > opponentFill && barFill[1] > 0) {
         barFill[1] -= 2;
         if(barFill[1] < opponentFill) {
            barFill[1] = opponentFill;
         }
      }

      // In mode 3 the right bar also refills 3 pixels per tick toward a higher target, capped at
      // 44.
      if(GameScreen.gameMode == 3) {
         if(barFill[1] < opponentFill) {
            barFill[1] += 3;
            if(barFill[1] > barLength - 2) {
               barFill[1] = barLength - 2;
            }
         }

         // tickCounter counts consecutive ticks with the right bar at its target; any tick off
         // target resets it.
         if(barFill[1] == opponentFill) {
            ++tickCounter;
            // After 12 such ticks, if cpuFighter's keyIndex differs from its keyCount, key 68 is
            // pushed to it and the count starts again.
            if(tickCounter > 11 && GameManager.cpuFighter.keyIndex != GameManager.cpuFighter.keyCount) {
               GameManager.cpuFighter.pushKey(68);
               tickCounter = 0;
            }
         } else {
            tickCounter = 0;
         }
      }

      if(dots[0] != playerWins) {
         dirtyFlags |= 8;
         dots[0] = playerWins;
      }

      if(dots[1] != opponentWins) {
         dirtyFlags |= 16;
         dots[1] = opponentWins;
      }

   }

   /**
    * Nothing is drawn when g is null. With singleBar set, only a single right-aligned bar is
    * drawn, at x = 176 - 46 - 4 = 126. Otherwise the two bars face each other around the digit box
    * at x 77..98.
    */
   public static void paint(Graphics g, int barColor, boolean singleBar) {
      if(g != null) {
         // Setting every bit here means each section whose singleBar condition matches is drawn on
         // every call; the flags are cleared at the end.
         dirtyFlags = -1;
         offsetY = 0;
         if((dirtyFlags & 32) != 0) {
            if(!singleBar) {
               g.setColor(barColor);
               // Header background spans the full width and headerHeight = 28 rows. The dark and
               // light rectangles offset by one pixel form the bevelled wells behind the digits
               // and bars.
               g.fillRect(0, 0, 176, getHeaderHeight());
               g.setColor(3355443);
               g.fillRect(77, 4 + offsetY, 21, 16);
               g.setColor(14540253);
               g.fillRect(78, 4 + offsetY + 1, 21, 16);
               g.setColor(3355443);
               // The left well starts at x = 72 - 46 = 26 and ends at x 70, just left of the digit
               // box.
               g.fillRect(72 - barLength, 4 + offsetY, barLength - 1, barHeight - 1);
               g.setColor(14540253);
               g.fillRect(73 - barLength, 4 + offsetY + 1, barLength - 1, barHeight - 1);

               g.setColor(3355443);
               g.fillRect(104, 4 + offsetY, barLength - 1, barHeight - 1);
               g.setColor(14540253);
               g.fillRect(105, 4 + offsetY + 1, barLength - 1, barHeight - 1);

            } else {
               g.setColor(3355443);
               g.fillRect(176 - barLength - 4 - 1, 4 + offsetY, barLength - 1, barHeight - 1);
               g.setColor(14540253);
               g.fillRect(176 - barLength - 4, 4 + offsetY + 1, barLength - 1, barHeight - 1);
            }
         }


         if((dirtyFlags & 1) != 0 && !singleBar) {
            g.setColor(8490416);
            g.fillRect(78, 4 + offsetY + 1, 20, 15);
            // A tens value above 9 places the strip at x 8 and 16, so both 8-pixel cells show
            // image columns 72..79, the same glyph a units digit of 9 uses.
            if(digits[0] > 9) {
               g.setClip(80, 4 + offsetY + 1, 8, 14);
               g.drawImage(digitImage, 8, 4 + offsetY + 1, Graphics.TOP | Graphics.LEFT);
               g.setClip(88, 4 + offsetY + 1, 8, 14);
               g.drawImage(digitImage, 16, 4 + offsetY + 1, Graphics.TOP | Graphics.LEFT);
            } else {
               g.setClip(80, 4 + offsetY + 1, 8, 14);
               // Shifting the strip left by 8 pixels per digit lines that digit's glyph up with
               // the clip. For digit 3, the image is drawn at 80 - 24 = 56, so image columns
               // 24..31 appear at x 80..87.
               g.drawImage(digitImage, 80 - 8 * digits[0], 4 + offsetY + 1, Graphics.TOP | Graphics.LEFT);
               g.setClip(88, 4 + offsetY + 1, 8, 14);
               g.drawImage(digitImage, 88 - 8 * digits[1], 4 + offsetY + 1, Graphics.TOP | Graphics.LEFT);
            }

            // Restores the full-screen clip so the later bar and dot fills are not cut to the last
            // digit cell.
            g.setClip(0, 0, 176, 206);
         }

         if((dirtyFlags & 2) != 0 && !singleBar) {
            g.setColor(65280);
            // The green part ends at x 70 and grows leftward, and the red part fills the rest out
            // to x 27. With fill 22, green covers x 49..70 and red covers x 27..48.
            g.fillRect(71 - barFill[0], 4 + offsetY + 1, barFill[0], barHeight - 2);
            g.setColor(32512);
            g.fillRect(71 - barFill[0], 4 + offsetY + 1, barFill[0], 2);
            g.setColor(16711680);
            g.fillRect(71 - barLength + 2, 4 + offsetY + 1, barLength - 2 - barFill[0], barHeight - 2);
            g.setColor(8323072);
            g.fillRect(71 - barLength + 2, 4 + offsetY + 1, barLength - 2 - barFill[0], 3);
         }

         if((dirtyFlags & 4) != 0 && !singleBar) {
            g.setColor(65280);
            // Mirror of the left bar: green starts at x 105 and grows rightward, and red fills the
            // rest.
            g.fillRect(105, 4 + offsetY + 1, barFill[1], barHeight - 2);
            g.setColor(32512);
            g.fillRect(105, 4 + offsetY + 1, barFill[1], 2);
            g.setColor(16711680);
            g.fillRect(105 + barFill[1], 4 + offsetY + 1, barLength - 2 - barFill[1], barHeight - 2);
            g.setColor(8323072);
            g.fillRect(105 + barFill[1], 4 + offsetY + 1, barLength - 2 - barFill[1], 3);
         } else if((dirtyFlags & 4) != 0 && singleBar) {
            g.setColor(65280);
            g.fillRect(176 - barLength - 4, 4 + offsetY + 1, barFill[1], barHeight - 2);
            g.setColor(32512);
            g.fillRect(176 - barLength - 4, 4 + offsetY + 1, barFill[1], 2);
            g.setColor(16711680);
            g.fillRect(176 - barLength - 4 + barFill[1], 4 + offsetY + 1, barLength - 2 - barFill[1], barHeight - 2);
            g.setColor(8323072);
            g.fillRect(176 - barLength - 4 + barFill[1], 4 + offsetY + 1, barLength - 2 - barFill[1], 3);
         }


         if((dirtyFlags & 8) != 0 && !singleBar) {
            // Dots sit one bar height below the bar row. Each dot steps dotStep = 8 pixels further
            // outward from the centre, on the left side for dots[0] and the right side for dots[1].
            int dotsY = offsetY + barHeight;

            for(int dot = 0; dot < dotCount; ++dot) {
               if(dot < dots[0]) {
                  g.setColor(8323072);
                  // Dot x positions go 68, 60, 52 and so on leftward. Dots below dots[0] are drawn
                  // lit, and the rest are drawn as empty wells.
                  g.fillRect(72 - dotSize - dot * dotStep, 4 + dotsY + 2, dotSize, dotSize);
                  g.setColor(16752800);
                  g.fillRect(72 - dotSize - dot * dotStep + 1, 4 + dotsY + 3, dotSize - 1, dotSize - 1);
                  g.setColor(16711680);
                  g.fillRect(72 - dotSize - dot * dotStep + 1, 4 + dotsY + 3, dotSize - 2, dotSize - 2);
               } else {
                  g.setColor(3355443);
                  g.fillRect(72 - dotSize - dot * dotStep, 4 + dotsY + 2, dotSize - 1, dotSize - 1);
                  g.setColor(14540253);
                  g.fillRect(72 - dotSize - dot * dotStep + 1, 4 + dotsY + 3, dotSize - 1, dotSize - 1);
                  g.setColor(8490416);
                  g.fillRect(72 - dotSize - dot * dotStep + 1, 4 + dotsY + 3, dotSize - 2, dotSize - 2);
               }
            }
         }
         if((dirtyFlags & 16) != 0 && !singleBar) {
            int dotsY = offsetY + barHeight;

            for(int dot = 0; dot < dotCount; ++dot) {
               if(dot < dots[1]) {
                  g.setColor(8323072);
                  // Right dots start at x 104 and step 8 pixels rightward; dots below dots[1] are
                  // lit.
                  g.fillRect(104 + dot * dotStep, 4 + dotsY + 2, dotSize, dotSize);
                  g.setColor(16752800);
                  g.fillRect(104 + dot * dotStep + 1, 4 + dotsY + 3, dotSize - 1, dotSize - 1);
                  g.setColor(16711680);
                  g.fillRect(104 + dot * dotStep + 1, 4 + dotsY + 3, dotSize - 2, dotSize - 2);
               } else {
                  g.setColor(3355443);
                  g.fillRect(104 + dot * dotStep, 4 + dotsY + 2, dotSize - 1, dotSize - 1);
                  g.setColor(14540253);
                  g.fillRect(104 + dot * dotStep + 1, 4 + dotsY + 3, dotSize - 1, dotSize - 1);
                  g.setColor(8490416);
                  g.fillRect(104 + dot * dotStep + 1, 4 + dotsY + 3, dotSize - 2, dotSize - 2);
               }
            }
         }
         // Clears all bits so the next call starts from zero changes.
         dirtyFlags = 0;
      }

   }

   static {
      barFill = new int[]{0, 0};
      digits = new int[]{0, 0};
      dots = new int[]{0, 0};
      barLength = 46;
      barHeight = barLength / 6;
      dotSize = barLength / 11;
      dotStep = dotSize + 4;
      offsetY = 0;
      headerHeight = 12 + barHeight + 5 + dotSize;
      dirtyFlags = 0;
      dotCount = 0;
      tickCounter = 0;
      // loadImage returns null instead of throwing when the image is missing, so on failure
      // digitImage is null with no message printed here.
      try {
         digitImage = GameManager.loadImage("/vf_numbers.png");
      } catch (Exception e) {
         System.out.println("Failed loading: /vf_numbers.png");
      }
   }
}
