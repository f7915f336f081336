package unnamed;

/**
 * Something placed in the arena: its position in world units (1/256 pixel, y grows downwards and
 * 0 is the ring floor), where it was last put on the screen, and the animation step it shows.
 */
public class MovingBody {

    /**
     * World units, 256 per pixel: 6144 apart is 24 pixels on screen.
     */
    public int x;
    public int y;
    public int screenX;
    public int screenY;
    /**
     * Index into the fighter's frames table: the animation step shown now.
     */
    public int frame;
}
