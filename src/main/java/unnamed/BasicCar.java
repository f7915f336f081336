package unnamed;

/**
 * The player's fighter: it answers the game actions GameManager.pollKey makes.
 */
public class BasicCar extends KeyInput {

    /**
     * The key held now as a key code (screen directions: 2 left, 3 right), 0 none.
     */
    private int lastKey;
    /**
     * The direction held (screen directions), 0 none.
     */
    private int heldKey;

    public BasicCar(int headSlot, int[][] moves, int dir) {
        super(headSlot, moves, dir);
    }

    public void resetState() {
        super.resetState();
        lastKey = 0;
        heldKey = 0;
    }

    /**
     * action is GameManager.gameAction: 1 up, 6 down, 2 left, 5 right, 8 fire, 49/51/55/57 the
     * keys 1/3/7/9, 0 when the key is released; 12345 (the pause key) and other keys change
     * nothing. A new key is a press; a direction stays held until the release. Left and right
     * become back and forward as the fighter faces.
     */
    public void handleInput(int action) {
        int press = 0;
        int key = toKey(action);
        // Only a mapped key or a release (0) changes the state; the pause key and unmapped actions
        // leave a held direction held.
        if (key != 0 || action == 0) {
            // A press needs a new key: holding fire presses it once, and the same key presses
            // again only after a release or another key.
            if (key != lastKey && key != 0) {
                press = key;
            }
            if (key == 0) {
                heldKey = 0;
            } else if (key <= 5) {
                heldKey = key;
            }
            lastKey = key;
        }
        control(relative(heldKey), relative(press));
        update();
    }

    private int relative(int key) {
        // Facing left, screen left (2) is forward (3), and the other way round.
        return facing == -1 ? mirrorKey(key) : key;
    }

    private static int toKey(int action) {
        switch (action) {
        case 1:
            return 4;
        case 6:
            return 5;
        case 2:
            return 2;
        case 5:
            return 3;
        case 8:
            return 6;
        case 49:
            return 7;
        case 51:
            return 8;
        case 55:
            return 9;
        case 57:
            return 10;
        default:
            return 0;
        }
    }
}
