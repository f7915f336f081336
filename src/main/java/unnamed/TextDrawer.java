package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a line of framework text (loading and pause screens) in one of the three SoundFx fonts.
 */
public final class TextDrawer {
    /**
     * Line height of each SoundFx font: 0 small, 1 medium, 2 large.
     */
    public static final int[] lineHeights = {SoundFx.fonts[0].getHeight(), SoundFx.fonts[1].getHeight(), SoundFx.fonts[2].getHeight()};

    /**
     * Draws text in white with the given font index and Graphics anchor.
     */
    public static void drawString(int font, Graphics g, String text, int x, int y, int anchor) {
        // Leaves g with this font and white set, so later drawing on g inherits both.
        g.setFont(SoundFx.fonts[font]);
        g.setColor(0xffffff);
        g.drawString(text, x, y, anchor);
    }
}
