package unnamed;

/**
 * The game options the fight and the menus share.
 */
public final class Options {

    /**
     * The music flag (record 2, byte 0).
     */
    public static boolean soundEnabled = true;
    /**
     * The vibration flag (record 2, byte 1).
     */
    public static boolean vibrationEnabled = true;
    /**
     * Round wins that take the match; -1 when no count ends it.
     */
    public static int roundsToWin = 2;
    /**
     * Seconds per round, -1 for no limit.
     */
    public static int timeLimit = 60;
    /**
     * Static and shared: a change made by a menu or a test lasts for everything after it.
     */
    public static int difficulty = 1;
    public static boolean continueAllowed = true;
    public static boolean playerOneInvincible;
    public static boolean playerTwoInvincible;
    /**
     * ArcadeTest clears it only to let one round time out.
     */
    public static boolean timerFrozen;
    public static boolean roundSkipEnabled;
}
