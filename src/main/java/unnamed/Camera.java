package unnamed;

/**
 * The view on the ring. Positions are world units (1/256 pixel); the camera X is the world X at
 * the centre of the screen, and its Y rises (goes negative) to look down on the ring from higher.
 * The ring edges at +-52992 are the +-207 pixel arena edges of GameScreen.paintScene.
 */
public final class Camera {

    private int posX;
    public int posY;
    public int targetX;
    private int targetY;

    /**
     * Jumps to a place at once; the target is set there too.
     */
    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
        targetX = x;
        targetY = y;
    }

    /**
     * Sets the place update eases toward.
     */
    public void moveTowards(int x, int y) {
        targetX = x;
        targetY = y;
    }

    /**
     * One step: an eighth of the remaining distance on each axis.
     */
    public void update() {
        // The shift floors, so moving right the camera stops up to 7 units short (7 >> 3 is 0),
        // while moving left it arrives exactly. From 0 toward 800: 100, then 187.
        posX += (targetX - posX) >> 3;
        posY += (targetY - posY) >> 3;
    }

    public void reset() {
        setPosition(0, 0);
    }

    /**
     * The camera X in pixels.
     */
    public int getX() {
        return posX >> 8;
    }

    /**
     * The camera Y in pixels.
     */
    public int getViewY() {
        return posY >> 8;
    }

    /**
     * Pixels from the screen centre to world X x.
     */
    public int worldToScreenX(int x) {
        // 0 at the screen centre; 2560 units right of the camera is 10 pixels.
        return (x - posX) >> 8;
    }

    /**
     * Pixels below the camera line of world Y y.
     */
    public int worldToScreenY(int y) {
        return (y - posY) >> 8;
    }
}
