package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the framework's wait line for state 20: the loading text, centred at y.
 */
public final class HudDrawer {
    public static void draw(Graphics g, int font, int y) {
        // 88 is the x the text is centred on (HCENTER), and y is its top.
        TextDrawer.drawString(font, g, AppState.getText(146), 88, y, Graphics.TOP | Graphics.HCENTER);
    }
}
