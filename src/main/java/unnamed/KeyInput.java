package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A fighter: its moves, its state in the fight, and its frames.
 * <p>
 * Moves. A move is a row of the move table; getMoveData(move, field) reads it. Fields:
 * 0 keys (up to five 4-bit key codes, highest nibble first; 2 back, 3 forward, 4 up, 5 down,
 * 6 fire, 7..10 the keys 1, 3, 7, 9; 2 and 3 are relative to the way the fighter faces),
 * 1 first entry in frames, 2 damage, 3 reach (world units), 4 length in steps,
 * 5 and 6 the first and last step that can hit, 7 hit type (0 high, 1 holds, 2 mid, 3 low, as
 * GameScreen.checkCollision reads it), 8 speed (world units per step, forward; with SCREEN to the
 * screen's right), 9 vertical speed set at the start (negative is up, 0 leaves it), 10 flags,
 * 11 the move that follows (-1: back to the stance the keys ask for), 12 the move a hold puts
 * the opponent in (0 for every move that holds nobody), 13 the step held while airborne (-1 none).
 * <p>
 * Frames. A frame id (0..603) names a pose: ids 0..150 are in /vfm_body.dat (stances, walking,
 * guard, hurt, landing), 151..301 in /vfm_body2.dat (ground attacks and throws), 302..452 in
 * /vfm_body3.dat (airborne poses), 453..603 in /vfm_body4.dat (falls, lying, victory); the head
 * of the same pose is record id of /vfm_heads<slot + 1>.dat. The info byte of a body record is
 * its shadow offset (16 when the figure stands over its feet). The frame bytes are a plain
 * run-length encoding: width, height, then the left column and top row of the image relative
 * to the fighter's feet (signed bytes, facing right), then pairs (count 1..255, colour index)
 * that cover the image row by row, left to right. Colour index 0 is transparent, 1 is the body
 * (coloured by head slot), 2..9 the heads; paint mirrors the image when the fighter faces left.
 */
public abstract class KeyInput extends MovingBody {

    /** Move flags (field 10). */
    private static final int NEUTRAL = 1;
    private static final int AIR = 2;
    /**
     * With CROUCH a guard stops only low hits (type 3); without it, high and mid (0, 2). Holds
     * (type 1) are never stopped.
     */
    private static final int GUARD = 4;
    /**
     * High hits (type 0) pass over it without using up the attack; a mid hit still lands.
     */
    private static final int CROUCH = 8;
    private static final int LOOP = 16;  // starts again at its end
    private static final int STAY = 32;  // keeps the last frame until another move starts
    private static final int KNOCK = 64;
    /**
     * Throws ignore it: the thrown fighter is in HELD, which has it.
     */
    private static final int INVULNERABLE = 128;
    /**
     * Speed goes to the screen's right instead of forward: jump left moves left whichever way the
     * fighter faces.
     */
    private static final int SCREEN = 256;

    /**
     * Example: 0x256 is back, down, fire; the lowest nibble is the last key.
     */
    private static final int F_KEYS = 0;
    private static final int F_START = 1;
    private static final int F_DAMAGE = 2;
    private static final int F_REACH = 3;
    private static final int F_LENGTH = 4;
    private static final int F_HIT_FROM = 5;
    /**
     * 99 in airborne moves keeps the hit open until landing, because the air hold stops the step
     * below it.
     */
    private static final int F_HIT_TO = 6;
    private static final int F_TYPE = 7;
    private static final int F_SPEED = 8;
    private static final int F_JUMP = 9;
    private static final int F_FLAGS = 10;
    private static final int F_NEXT = 11;
    private static final int F_HOLDS = 12;
    /**
     * While airborne the step stops here. Knockdown holds step 9, its last falling pose, until it
     * lands, then goes on to lying and kneeling.
     */
    private static final int F_AIR_HOLD = 13;

    /** Moves every fighter has (their rows in MOVES). */
    private static final int IDLE = 0;
    private static final int CROUCHING = 1;
    private static final int WALK = 2;
    private static final int WALK_BACK = 3;
    private static final int GUARDING = 4;
    private static final int HURT = 5;
    private static final int HURT_LOW = 6;
    private static final int KNOCKDOWN = 7;
    /**
     * Its position comes from the holder each step (update); STAY keeps it there past its 30
     * steps.
     */
    private static final int HELD = 8;
    private static final int LAND = 9;
    private static final int FALL = 10;
    private static final int KNOCKOUT = 11;
    private static final int RING_OUT = 12;
    private static final int VICTORY = 13;
    /**
     * The fallback when fire is pressed in a plain jump; pickMove checks that it lies inside the
     * table.
     */
    private static final int AIR_KICK = 33;

    /** Poses (frame ids). */
    private static final int P_STAND = 0, P_STAND_B = 1, P_WALK_A = 2, P_WALK_B = 3, P_CROUCH = 4,
            P_GUARD = 5, P_HURT = 6, P_HURT_LOW = 7, P_LAND = 8;
    private static final int P_PUNCH_PREP = 151, P_PUNCH = 152, P_KICK_PREP = 153, P_KICK = 154,
            P_LOW_PUNCH = 155, P_SWEEP = 156, P_KNEE = 157, P_UPPERCUT = 158, P_GRAB = 159,
            P_TOSS = 160, P_ELBOW = 161;
    private static final int P_JUMP = 302, P_AIR_KICK = 303, P_DIVE = 304, P_HELD = 305;
    private static final int P_FALL = 453, P_LYING = 454, P_KNEEL = 455, P_VICTORY = 456,
            P_VICTORY_B = 457, P_TUMBLE = 458;

    /**
     * The move table every fighter uses (see the class comment for the fields; 1 and 4 are
     * filled from POSES).
     */
    private static final int[][] MOVES = {
        // keys, start, dmg, reach, len, hitFrom, hitTo, type, speed, jump, flags, next, holds, airHold
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, NEUTRAL | LOOP, -1, 0, -1},                    // 0 idle
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, NEUTRAL | CROUCH | GUARD | LOOP, -1, 0, -1},   // 1 crouch
        {0, 0, 0, 0, 0, 0, 0, 0, 384, 0, NEUTRAL | LOOP, -1, 0, -1},                  // 2 walk
        {0, 0, 0, 0, 0, 0, 0, 0, -320, 0, NEUTRAL | LOOP, -1, 0, -1},                 // 3 walk back
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, NEUTRAL | GUARD | LOOP, -1, 0, -1},            // 4 guard
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, -1},                                 // 5 hurt
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, CROUCH, CROUCHING, 0, -1},                     // 6 hurt low
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, KNOCK | INVULNERABLE, -1, 0, 9},               // 7 knockdown
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, INVULNERABLE | STAY, -1, 0, -1},               // 8 held
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, -1},                                 // 9 land
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, STAY, -1, 0, -1},                              // 10 fall
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, KNOCK | INVULNERABLE | STAY, -1, 0, 9},        // 11 knockout
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, INVULNERABLE | STAY, -1, 0, -1},               // 12 ring out
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, INVULNERABLE | LOOP, -1, 0, -1},               // 13 victory
        {0x4, 0, 0, 0, 0, 0, 0, 0, 0, -2200, AIR, FALL, 0, 1},                        // 14 jump
        {0x7, 0, 0, 0, 0, 0, 0, 0, -640, -2200, AIR | SCREEN, FALL, 0, 1},            // 15 jump left
        {0x8, 0, 0, 0, 0, 0, 0, 0, 640, -2200, AIR | SCREEN, FALL, 0, 1},             // 16 jump right
        {0x33, 0, 0, 0, 0, 0, 0, 0, 1024, 0, 0, -1, 0, -1},                           // 17 dash
        {0x22, 0, 0, 0, 0, 0, 0, 0, -1024, 0, 0, -1, 0, -1},                          // 18 back step
        {0x6, 0, 4, 8192, 0, 2, 4, 0, 0, 0, 0, -1, 0, -1},                            // 19 punch
        {0x66, 0, 5, 8192, 0, 1, 3, 0, 0, 0, 0, -1, 0, -1},                           // 20 double punch
        {0x666, 0, 9, 9984, 0, 2, 5, 2, 0, 0, KNOCK, -1, 0, -1},                      // 21 punch punch kick
        {0x36, 0, 7, 9984, 0, 3, 6, 2, 0, 0, 0, -1, 0, -1},                           // 22 kick
        {0x56, 0, 4, 8192, 0, 2, 3, 3, 0, 0, CROUCH, -1, 0, -1},                      // 23 low punch
        {0x256, 0, 12, 7680, 0, 9, 11, 1, 0, 0, 0, -1, HELD, -1},                     // 24 throw
        {0x336, 0, 9, 8448, 0, 2, 5, 2, 640, 0, 0, -1, 0, -1},                        // 25 dash elbow
        {0x536, 0, 10, 7168, 0, 2, 5, 2, 0, 0, KNOCK, -1, 0, -1},                     // 26 uppercut
        {0x9, 0, 6, 9472, 0, 2, 5, 3, 0, 0, CROUCH | KNOCK, -1, 0, -1},               // 27 sweep
        {0xA, 0, 7, 6656, 0, 2, 4, 2, 256, 0, 0, -1, 0, -1},                          // 28 knee
        {0xA6, 0, 6, 8192, 0, 0, 3, 0, 0, 0, 0, -1, 0, -1},                           // 29 knee, punch
        {0x236, 0, 11, 10240, 0, 2, 6, 0, 0, 0, KNOCK, -1, 0, -1},                    // 30 spin kick
        {0x3A, 0, 8, 8448, 0, 3, 6, 2, 768, 0, KNOCK, -1, 0, -1},                     // 31 flying knee
        {0x96, 0, 5, 8192, 0, 1, 3, 3, 0, 0, CROUCH, -1, 0, -1},                      // 32 sweep, punch
        {0x46, 0, 8, 9472, 0, 1, 99, 2, 0, 0, AIR, FALL, 0, 2},                       // 33 jump kick
        {0x456, 0, 9, 8192, 0, 1, 99, 0, 640, 900, AIR | KNOCK, FALL, 0, 2},          // 34 dive
        {0x76, 0, 9, 10240, 0, 1, 99, 2, 0, 0, AIR | KNOCK, FALL, 0, 2},              // 35 flying kick
        {0x86, 0, 9, 10240, 0, 1, 99, 2, 0, 0, AIR | KNOCK, FALL, 0, 2},              // 36 flying kick
        {0x466, 0, 6, 9472, 0, 1, 99, 2, 0, 0, AIR, FALL, 0, 3},                      // 37 second jump kick
        {0x436, 0, 7, 9472, 0, 1, 99, 0, 0, 0, AIR, FALL, 0, 2},                      // 38 jump punch
    };

    /**
     * The poses of each move of MOVES: frame id, steps, frame id, steps, ...
     */
    private static final int[][] POSES = {
        {P_STAND, 8, P_STAND_B, 8},
        {P_CROUCH, 1},
        {P_WALK_A, 4, P_STAND, 2, P_WALK_B, 4, P_STAND, 2},
        {P_WALK_B, 4, P_STAND, 2, P_WALK_A, 4, P_STAND, 2},
        {P_GUARD, 1},
        {P_HURT, 6},
        {P_HURT_LOW, 6},
        {P_FALL, 10, P_LYING, 14, P_KNEEL, 6},
        {P_HELD, 30},
        {P_LAND, 3},
        {P_JUMP, 1},
        {P_FALL, 10, P_LYING, 1},
        {P_TUMBLE, 1},
        {P_VICTORY, 8, P_VICTORY_B, 8},
        {P_LAND, 1, P_JUMP, 1},
        {P_LAND, 1, P_JUMP, 1},
        {P_LAND, 1, P_JUMP, 1},
        {P_WALK_A, 3, P_WALK_B, 3},
        {P_WALK_B, 3, P_WALK_A, 3},
        {P_PUNCH_PREP, 2, P_PUNCH, 3, P_PUNCH_PREP, 2},
        {P_PUNCH_PREP, 1, P_PUNCH, 3, P_PUNCH_PREP, 2},
        {P_KICK_PREP, 2, P_KICK, 4, P_KICK_PREP, 2},
        {P_KICK_PREP, 3, P_KICK, 4, P_KICK_PREP, 3},
        {P_CROUCH, 1, P_LOW_PUNCH, 3, P_CROUCH, 2},
        {P_GRAB, 4, P_TOSS, 8, P_STAND, 4},
        {P_ELBOW, 6, P_STAND, 3},
        {P_CROUCH, 2, P_UPPERCUT, 5, P_STAND, 3},
        {P_CROUCH, 1, P_SWEEP, 5, P_CROUCH, 3},
        {P_KNEE, 5, P_STAND, 2},
        {P_PUNCH, 4, P_PUNCH_PREP, 2},
        {P_KICK_PREP, 2, P_KICK, 5, P_KICK_PREP, 3},
        {P_KNEE, 7, P_LAND, 2},
        {P_LOW_PUNCH, 4, P_CROUCH, 2},
        {P_JUMP, 1, P_AIR_KICK, 2},
        {P_JUMP, 1, P_DIVE, 2},
        {P_JUMP, 1, P_AIR_KICK, 2},
        {P_JUMP, 1, P_AIR_KICK, 2},
        {P_JUMP, 2, P_AIR_KICK, 2},
        {P_JUMP, 1, P_PUNCH, 2},
    };

    /**
     * Frame ids of every step of every move, the moves one after another.
     */
    private static final int[] FRAMES;

    /**
     * Trial mode's combos, one per round (GameScreen.advanceRound). Rounds 11 and 12 (and 31, 39
     * for head slot 5) are bonus rounds and the trick rounds 18, 35..38, 44, 45, 54, 58, 59, 64
     * want the player airborne, so they hold jump combos; 31 and 39 also count when matched just
     * after landing. Combos with 2 and 3 swapped count as the mirror of a move.
     */
    public static int[] challengeCombos = {
        0x6, 0x36, 0x56, 0x256, 0x9, 0xA, 0x66, 0x33, 0x22, 0x236,
        0x46, 0x76, 0x336, 0x536, 0xA6, 0x666, 0x3A, 0x456, 0x96, 0x326,
        0x226, 0x526, 0x2A, 0x36, 0x6, 0x66, 0x256, 0x336, 0x56, 0x9,
        0x86, 0x536, 0x236, 0xA6, 0x466, 0x436, 0x8, 0x426, 0x76, 0x666,
        0x3A, 0x96, 0x22, 0x46, 0x7, 0x326, 0x526, 0x33, 0xA, 0x226,
        0x2A, 0x56, 0x536, 0x86, 0x336, 0x666, 0x236, 0x456, 0x466, 0x256,
        0xA6, 0x96, 0x3A, 0x436,
    };

    /**
     * Colours by index: primary and, for the second fighter of a mirror match, alternate. Index 1
     * (the body) takes the colour of the fighter's head slot from BODY or ALT_BODY.
     */
    private static final int[] PALETTE = {0, 0, 0xE8B888, 0xC89060, 0xF0C8A0, 0xA06840,
            0xE0A878, 0x805030, 0xF8D0B0, 0xD09868};
    private static final int[] ALT_PALETTE = {0, 0, 0xD0A070, 0xA87040, 0xD8B088,
            0x885030, 0xC89060, 0x684020, 0xE0B898, 0xB88050};
    /**
     * Eight entries, indexed by headSlot & 7.
     */
    private static final int[] BODY = {0x2848A8, 0xB83028, 0x309040, 0xD0A020, 0x703090,
            0x208898, 0xE06818, 0x404040};
    private static final int[] ALT_BODY = {0xE8E8E8, 0x283070, 0xA02860, 0x387838, 0xC0C040,
            0x802020, 0x3060C0, 0xA0A0A0};

    /** Steps between two keys that still make one combo. */
    private static final int COMBO_WINDOW = 12;
    /**
     * Added to vy each airborne step. A jump at -2200 rises for 11 steps to 13200 units (about 51
     * pixels), hangs for one step and lands on the 23rd.
     */
    private static final int GRAVITY = 200;

    static {
        // Two passes: count every step to size FRAMES, then lay the poses out and fill fields 1
        // and 4 of MOVES. POSES and MOVES rows must match in count and order. Example: idle takes
        // 8 + 8 = 16 steps from 0, crouch starts at 16, and walk at 17 with 12 steps. Only MOVES
        // is filled here.
        int total = 0;
        for (int i = 0; i < POSES.length; i++) {
            for (int j = 1; j < POSES[i].length; j += 2) {
                total += POSES[i][j];
            }
        }
        FRAMES = new int[total];
        int pos = 0;
        for (int i = 0; i < POSES.length; i++) {
            MOVES[i][F_START] = pos;
            for (int j = 0; j < POSES[i].length; j += 2) {
                for (int n = 0; n < POSES[i][j + 1]; n++) {
                    FRAMES[pos++] = POSES[i][j];
                }
            }
            MOVES[i][F_LENGTH] = pos - MOVES[i][F_START];
        }
    }

    public int health;
    public int wins;
    /**
     * 1 when the opponent is to the right, -1 to the left (GameScreen keeps it).
     */
    public int facing;
    /**
     * The way the figure is drawn and moves: follows facing whenever the fighter is neutral.
     */
    public int spriteDirection;
    public boolean airborne;
    /**
     * 3 after a knockout: no more input, the loser falls.
     */
    public int fightState;
    /**
     * The keys entered, 4 bits each, newest lowest; 2 and 3 relative to facing, as field 0.
     */
    public int comboInput;
    public int currentMove;
    public int idleMove = IDLE;
    /**
     * The crouching stance: where a move ends while down is held.
     */
    public int standMove = CROUCHING;
    public int victoryMove = VICTORY;
    public int ringOutMove = RING_OUT;
    /**
     * A holding move that is not linked to the opponent; -1 as every hold is linked.
     */
    public int excludedMove = -1;
    public KeyInput opponent;
    /**
     * Frame id of each step of the moves; frames[frame] is shown.
     */
    public int[] frames = FRAMES;
    /**
     * The queue of keys the fighter plays (TimedCar in training mode): keyIndex is the next key,
     * keyCount the keys queued.
     */
    public int keyIndex;
    public int keyCount;

    protected int[][] table;
    protected int headSlot;
    /**
     * Direction held this step (2..5, relative to facing, 0 none).
     */
    private int held;
    /**
     * One past the window, so the first press starts a fresh combo.
     */
    private int sinceKey = COMBO_WINDOW + 1;
    private int vx;
    private int vy;
    /**
     * A push added to x each step that shrinks by a quarter (update).
     */
    private int pushX;
    private boolean hitDone;
    /**
     * Set while this fighter's throw holds the opponent.
     */
    private boolean holding;
    private KeyInput holder;
    /**
     * links[move]: the opponent's move a hold puts it in (linkMove), -1 if not linked.
     */
    private int[] links;
    private boolean primaryPalette = true;
    private byte[][][] bodyPools = new byte[4][][];
    private byte[][] bodyInfo = new byte[4][];
    private byte[][] headPool;
    /**
     * Rectangles are decoded on first paint, per frame id (4 chunks of 151 = 604).
     */
    private int[][] bodyRects = new int[604][];
    private int[][] headRects = new int[604][];

    protected KeyInput(int headSlot, int[][] moves, int dir) {
        setup(headSlot, moves, dir);
    }

    /**
     * Gives the fighter a head slot, a move table (null: the shared one, a table laid out like
     * it otherwise) and a direction, and forgets the opponent links.
     */
    public void setup(int headSlot, int[][] moves, int dir) {
        this.headSlot = headSlot;
        // Fields 1 and 4 of a given table index FRAMES as well, since frames stays FRAMES.
        table = moves != null ? moves : MOVES;
        facing = dir;
        spriteDirection = dir;
        // Every link starts at -1, so no throw holds until linkMove.
        links = new int[table.length];
        for (int i = 0; i < links.length; i++) {
            links[i] = -1;
        }
    }

    /**
     * Ready for a new level: the frames of the last one are dropped (loadResource hands the new
     * ones over next) and the state is reset.
     */
    public void initialize() {
        for (int i = 0; i < 4; i++) {
            bodyPools[i] = null;
            bodyInfo[i] = null;
        }
        headPool = null;
        for (int i = 0; i < 604; i++) {
            bodyRects[i] = null;
            headRects[i] = null;
        }
        resetState();
    }

    /**
     * Back to the stance on the floor, ready to fight (health and wins are the caller's).
     */
    public void resetState() {
        fightState = 0;
        y = 0;
        vx = 0;
        vy = 0;
        pushX = 0;
        airborne = false;
        holding = false;
        holder = null;
        comboInput = 0;
        held = 0;
        sinceKey = COMBO_WINDOW + 1;
        startMove(IDLE);
    }

    public void setHealth(int value) {
        health = value;
    }

    public void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    public int getPositionX() {
        return x;
    }

    public void moveBy(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public void setScreenPosition(int sx, int sy) {
        screenX = sx;
        screenY = sy;
    }

    public void setPrimaryPalette(boolean primary) {
        primaryPalette = primary;
    }

    public int getMoveCount() {
        return table.length;
    }

    /**
     * A field of a move's row; 0 for a move that does not exist (-1 from findMoveForInput).
     */
    public int getMoveData(int move, int field) {
        // An out-of-range move or field reads 0, so move -1 has keys 0, no damage and no flags.
        if (move < 0 || move >= table.length || field < 0 || field >= table[move].length) {
            return 0;
        }
        return table[move][field];
    }

    public boolean isNeutral(int move) {
        return (getMoveData(move, F_FLAGS) & NEUTRAL) != 0;
    }

    /**
     * The move whose keys are exactly these, or -1.
     */
    public int findMoveForInput(int keys) {
        if (keys == 0) {
            return -1;
        }
        for (int i = 0; i < table.length; i++) {
            if (table[i][F_KEYS] == keys) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The move whose keys are these with back and forward (2 and 3) swapped, or -1.
     */
    public int findMirroredMoveForInput(int keys) {
        int mirrored = 0;
        // Five nibbles, 16 down to 0; bits above the fifth key are dropped. 0x236 becomes 0x326.
        for (int shift = 16; shift >= 0; shift -= 4) {
            mirrored |= mirrorKey(keys >> shift & 0xF) << shift;
        }
        return findMoveForInput(mirrored);
    }

    /**
     * One key code with back and forward (2 and 3) swapped; any other key stays.
     */
    protected static int mirrorKey(int key) {
        return key == 2 ? 3 : key == 3 ? 2 : key;
    }

    /**
     * Links holding move n - 1 to the opponent: when it holds, the opponent plays the move field
     * 12 names, which must be in the opponent's table.
     */
    public void linkMove(KeyInput target, int n) {
        // n counts from 1: linkMove(o, 25) links the throw, row 24, to HELD (8).
        int move = n - 1;
        int heldMove = getMoveData(move, F_HOLDS);
        // Throws IllegalArgumentException when the move holds nothing or the opponent's table
        // lacks the held move.
        if (heldMove <= 0 || heldMove >= target.getMoveCount()) {
            throw new IllegalArgumentException("move " + move + " holds no move of the opponent");
        }
        links[move] = heldMove;
    }

    /**
     * Every frame id the moves show.
     */
    public boolean[] getRequiredFrames() {
        boolean[] required = new boolean[604];
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < table[i][F_LENGTH]; j++) {
                // Indexed by frame id, so every id must be under 604.
                required[frames[table[i][F_START] + j]] = true;
            }
        }
        return required;
    }

    /**
     * Body frames 151 * chunk .. 151 * chunk + 150, and their info bytes (flag, info per frame).
     */
    public void setBodyFrames(byte[][] pool, byte[] info, int chunk) {
        bodyPools[chunk] = pool;
        bodyInfo[chunk] = info;
        for (int i = 0; i < 151; i++) {
            // The chunk's cached rectangles are dropped so that paint decodes the new bytes.
            bodyRects[chunk * 151 + i] = null;
        }
    }

    public void setHeadFrames(byte[][] pool, byte[] info) {
        headPool = pool;
        for (int i = 0; i < 604; i++) {
            headRects[i] = null;
        }
    }

    /**
     * The shadow offset of a body frame: the shadow is drawn spriteDirection * (16 - offset)
     * from screenX.
     */
    public int getFrameOffset(int id) {
        // Info holds a flag and a value per frame; a missing chunk or flag 0 gives 16, the
        // standing offset.
        byte[] info = bodyInfo[id / 151];
        if (info == null || info[(id % 151) * 2] == 0) {
            return 16;
        }
        return info[(id % 151) * 2 + 1];
    }

    /**
     * Whether the fighter's attacks hit at all (a demonstration does not).
     */
    protected boolean mayHit() {
        return true;
    }

    /**
     * The player's or the computer's step: input, then update.
     */
    public abstract void handleInput(int value);

    /**
     * A key for the fighter's queue; the player's fighter plays none.
     */
    public void pushKey(int key) {
    }

    public void startVictoryPose() {
        y = 0;
        vx = 0;
        vy = 0;
        airborne = false;
        startMove(VICTORY);
    }

    /**
     * Starts the fall out of the ring; false if it is already falling. The fighter loses the round.
     */
    public boolean ringOut() {
        if (currentMove == RING_OUT) {
            return false;
        }
        holding = false;
        holder = null;
        startMove(RING_OUT);
        airborne = true;
        vy = -600;
        // Away from the ring centre: a fighter at x < 0 flies left.
        vx = x < 0 ? -384 : 384;
        setHealth(0);
        return true;
    }

    /**
     * True once per attack, on a step that can hit, when the opponent can be hit. A guard that
     * stops the attack uses it up too (and returns false): standing guard stops high and mid
     * attacks, a crouch stops low ones, and high attacks pass over a crouch. A throw hits only
     * the opponent it holds. The opponent's reaction starts here; GameScreen takes the health.
     */
    public boolean canDealDamage() {
        int[] m = table[currentMove];
        // hitDone limits a move to one hit; startMove clears it.
        if (hitDone || m[F_DAMAGE] == 0 || fightState == 3 || opponent == null || !mayHit()) {
            return false;
        }
        int step = frame - m[F_START];
        if (step < m[F_HIT_FROM] || step > m[F_HIT_TO]) {
            return false;
        }
        int flags = opponent.getMoveData(opponent.currentMove, F_FLAGS);
        int type = m[F_TYPE];
        // Throws skip the INVULNERABLE test because the held opponent has that flag; they need
        // this fighter's hold to still be on.
        if (m[F_HOLDS] != 0) {
            if (!holding || opponent.holder != this) {
                return false;
            }
        } else if ((flags & INVULNERABLE) != 0 || type == 0 && (flags & CROUCH) != 0) {
            return false;
        }
        // Set before the guard test, so a guarded attack cannot land later in the same move.
        hitDone = true;
        if ((flags & GUARD) != 0
                && ((flags & CROUCH) != 0 ? type == 3 : type == 0 || type == 2)) {
            // The guarding fighter is pushed 3 pixels the attacker's way on the first step, and
            // the push shrinks after that.
            opponent.pushX = spriteDirection * 768;
            return false;
        }
        // Cleared before takeHit, which still sees holder == this and throws the opponent.
        holding = false;
        opponent.takeHit(this);
        return true;
    }

    /**
     * One step: the move's movement, gravity, landing, and the next animation step.
     */
    public void update() {
        // Runs once, since knockout is then the current move; the fighter flies up and back.
        if (fightState == 3 && health <= 0 && currentMove != KNOCKOUT && currentMove != RING_OUT) {
            holder = null;
            startMove(KNOCKOUT);
            airborne = true;
            vy = -900;
            vx = -spriteDirection * 256;
        }
        // Counts only to COMBO_WINDOW + 1, so it never overflows.
        if (sinceKey <= COMBO_WINDOW) {
            sinceKey++;
        }
        int[] m = table[currentMove];
        if (currentMove == HELD) {
            if (holder != null && holder.holding && holder.opponent == this) {
                int t = holder.frame - holder.table[holder.currentMove][F_START];
                // Worked: t = 2 (the grab) puts the victim 16 pixels in front and 12 up; t = 6
                // puts it 36 pixels up over the thrower; t = 9, the first hitting step, puts it 12
                // pixels behind.
                x = holder.x + holder.spriteDirection * (6144 - t * 1024);
                y = -(t < 6 ? t : 6) * 1536;
            } else {
                // The holder no longer holds it, so the victim drops from where it is.
                holder = null;
                startMove(KNOCKDOWN);
                airborne = true;
                vy = 0;
                vx = 0;
            }
        } else if (airborne) {
            x += vx + pushX;
            y += vy;
            vy += GRAVITY;
            if (currentMove == RING_OUT) {
                // 64000 units is 250 pixels below the floor; it rests there.
                if (y > 64000) {
                    y = 64000;
                    vx = 0;
                    vy = 0;
                }
            } else if (y >= 0) {
                land();
            }
        } else {
            walk(m[F_SPEED] * ((m[F_FLAGS] & SCREEN) != 0 ? 1 : spriteDirection));
            x += pushX;
        }
        // Example from 1024: 768, 576, 432, 324, 243, ... 78, then 59 becomes 0 on the tenth step.
        pushX -= pushX >> 2;
        if (pushX > -64 && pushX < 64) {
            pushX = 0;
        }

        // Read again, because the steps above may have started another move.
        m = table[currentMove];
        int step = frame - m[F_START];
        // Airborne with an air hold, the frame stops at that step until landing.
        if (!(airborne && m[F_AIR_HOLD] >= 0 && step >= m[F_AIR_HOLD])) {
            frame++;
            if (frame >= m[F_START] + m[F_LENGTH]) {
                endMove();
            }
        }

        // A throw holds at its grab step when the opponent stands in reach.
        step = frame - table[currentMove][F_START];
        // Step 2 is counted after the advance; only linked throws hold.
        if (table[currentMove][F_HOLDS] != 0 && step == 2 && !holding && opponent != null
                && links[currentMove] >= 0 && mayHit()) {
            tryHold();
        }

        // Only neutral moves turn to the opponent; an attack keeps the direction it started with.
        if (isNeutral(currentMove)) {
            spriteDirection = facing;
        }
    }

    /**
     * One step of control, shared by the player and the computer: hold is the direction held
     * (2 back, 3 forward, 4 up, 5 down, 0 none), press a key pressed this step (0 none). A press
     * adds to comboInput and starts the move whose keys end it (the longest that fits); while
     * neutral on the floor the held direction picks the stance: walk, walk back or guard (back
     * while the opponent attacks), crouch.
     */
    protected final void control(int hold, int press) {
        held = hold;
        if (fightState == 3) {
            return;
        }
        if (press != 0) {
            if (sinceKey > COMBO_WINDOW) {
                // After a pause, a held direction different from the press becomes the first key:
                // forward held and fire gives 0x36, the kick. Pressing the held direction itself
                // does not count it twice.
                comboInput = hold != 0 && hold != press ? hold : 0;
            }
            // Keeps the last five keys.
            comboInput = (comboInput << 4 | press) & 0xFFFFF;
            sinceKey = 0;
            pickMove(press);
        } else if (sinceKey > COMBO_WINDOW && isNeutral(currentMove)) {
            // A lapsed combo is dropped once the fighter is back in a neutral move without a
            // press.
            comboInput = 0;
        }
        if (!airborne && isNeutral(currentMove)) {
            int want = IDLE;
            if (hold == 5) {
                want = CROUCHING;
            } else if (hold == 3) {
                want = WALK;
            } else if (hold == 2) {
                // Back guards only while an attack threatens; otherwise the fighter walks back.
                want = isThreatened() ? GUARDING : WALK_BACK;
            }
            if (want != currentMove) {
                startMove(want);
            }
        }
    }

    /**
     * True while the opponent's attack has not yet passed its last hitting step and it is near.
     */
    protected final boolean isThreatened() {
        if (opponent == null) {
            return false;
        }
        int[] m = opponent.table[opponent.currentMove];
        int dist = opponent.x - x;
        if (dist < 0) {
            dist = -dist;
        }
        // Example: a punch (reach 8192) turns back into a guard within 14336 units, 56 pixels.
        return m[F_DAMAGE] > 0 && opponent.frame - m[F_START] <= m[F_HIT_TO]
                && dist < m[F_REACH] + 6144;
    }

    /**
     * The type of the opponent's current move's hit.
     */
    protected final int opponentHitType() {
        return opponent.getMoveData(opponent.currentMove, F_TYPE);
    }

    private void pickMove(int press) {
        for (int n = 5; n >= 1; n--) {
            // Skips lengths longer than the keys entered.
            if (n > 1 && (comboInput >> (4 * (n - 1))) == 0) {
                continue;
            }
            // Longest first: after 0x366 (no move), 0x66, the double punch, is tried, then 0x6.
            int keys = n == 5 ? comboInput : comboInput & ((1 << (4 * n)) - 1);
            int move = findMoveForInput(keys);
            if (move >= 0 && canStart(move)) {
                startMove(move);
                return;
            }
        }
        // Fire in a plain jump kicks, whatever came before it.
        if (press == 6 && airborne && table[currentMove][F_KEYS] != 0
                && table[currentMove][F_JUMP] < 0 && AIR_KICK < table.length) {
            // Only the jumps (keys and a negative F_JUMP, rows 14..16) qualify; the length test
            // covers shorter tables.
            startMove(AIR_KICK);
        }
    }

    /**
     * A move starts from a neutral stance on the floor (an airborne move from a jump), or from a
     * move whose keys begin its keys once that move has reached its hitting steps.
     */
    private boolean canStart(int move) {
        int[] m = table[move];
        int[] cur = table[currentMove];
        // A jump (negative F_JUMP) counts as a floor move; only moves started in the air need
        // airborne.
        boolean air = (m[F_FLAGS] & AIR) != 0 && m[F_JUMP] >= 0;
        // The current move cannot restart itself.
        if (air != airborne || currentMove == move) {
            return false;
        }
        if (!air && isNeutral(currentMove)) {
            return true;
        }
        int k = m[F_KEYS];
        // Drops the newest keys until k is no longer above the current keys; a chain needs what
        // remains to equal them. Example: punch 0x6 chains to double punch 0x66 once the punch
        // reaches step 2, and jump 0x4 chains to jump kick 0x46 at once, because the jump does no
        // damage.
        while (k > cur[F_KEYS]) {
            k >>= 4;
        }
        return cur[F_KEYS] != 0 && k == cur[F_KEYS]
                && (cur[F_DAMAGE] == 0 || frame - cur[F_START] >= cur[F_HIT_FROM]);
    }

    private void startMove(int move) {
        int[] m = table[move];
        currentMove = move;
        frame = m[F_START];
        hitDone = false;
        if (m[F_HOLDS] == 0) {
            // A move that holds nobody lets go, so the held opponent drops in its next update.
            holding = false;
        }
        int dir = (m[F_FLAGS] & SCREEN) != 0 ? 1 : spriteDirection;
        // A negative F_JUMP leaves the floor; a positive one only changes course in the air, like
        // the dive's 900 downward; 0 keeps the velocity.
        if (m[F_JUMP] < 0) {
            airborne = true;
            vy = m[F_JUMP];
            vx = m[F_SPEED] * dir;
        } else if (m[F_JUMP] > 0 && airborne) {
            vy = m[F_JUMP];
            vx = m[F_SPEED] * dir;
        }
        if ((m[F_FLAGS] & NEUTRAL) != 0) {
            spriteDirection = facing;
        }
    }

    private void endMove() {
        int[] m = table[currentMove];
        // LOOP and STAY win over the next move; only after them does an airborne move fall.
        if ((m[F_FLAGS] & LOOP) != 0) {
            frame = m[F_START];
        } else if ((m[F_FLAGS] & STAY) != 0) {
            frame = m[F_START] + m[F_LENGTH] - 1;
        } else if (m[F_NEXT] >= 0) {
            startMove(m[F_NEXT]);
        } else if (airborne) {
            startMove(FALL);
        } else {
            // Back in a stance on the floor, the combo starts over.
            comboInput = 0;
            startMove(held == 5 ? CROUCHING : IDLE);
        }
    }

    /**
     * Moves along the floor, but not through a standing opponent: no closer than 20 pixels.
     */
    private void walk(int dx) {
        if (dx != 0 && opponent != null && !opponent.airborne && opponent.currentMove != HELD) {
            int gap = opponent.x - x;
            // Example: gap 5500 and dx 384 give dx 380, stopping at 5120 (20 pixels); a fighter
            // already inside 20 pixels stops.
            if (gap > 0 && dx > 0 && gap - dx < 5120) {
                dx = gap > 5120 ? gap - 5120 : 0;
            } else if (gap < 0 && dx < 0 && gap - dx > -5120) {
                dx = gap < -5120 ? gap + 5120 : 0;
            }
        }
        x += dx;
    }

    /**
     * Back on the floor: a fall goes on lying, anything else lands.
     */
    private void land() {
        y = 0;
        vx = 0;
        vy = 0;
        airborne = false;
        // Knockdown and knockout play on into lying on the floor.
        if (currentMove != KNOCKDOWN && currentMove != KNOCKOUT) {
            startMove(LAND);
        }
    }

    private void tryHold() {
        KeyInput o = opponent;
        int dx = o.x - x;
        int dy = o.y - y;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int flags = o.getMoveData(o.currentMove, F_FLAGS);
        // The throw's reach (7680, 30 pixels) applies sideways, and the height difference must be
        // under 20 pixels; an airborne, invulnerable or knocked-out opponent is not held.
        if (dx <= table[currentMove][F_REACH] && dy < 5120 && !o.airborne
                && (flags & INVULNERABLE) == 0 && o.fightState != 3) {
            holding = true;
            o.holder = this;
            o.pushX = 0;
            // The victim plays the linked move of its own table (HELD for the throw).
            o.startMove(links[currentMove]);
        }
    }

    /**
     * The reaction to a hit from the attacker's current move: a knockdown for knocking moves,
     * hits in the air and throws (thrown behind the thrower), a short stagger otherwise.
     */
    private void takeHit(KeyInput by) {
        int[] m = by.table[by.currentMove];
        int dir = by.spriteDirection;
        boolean thrown = holder == by;
        holder = null;
        if (thrown) {
            // Thrown 24 pixels behind the thrower, then flying further back.
            x = by.x - dir * 6144;
            startMove(KNOCKDOWN);
            airborne = true;
            vy = -600;
            vx = -dir * 512;
        } else if ((m[F_FLAGS] & KNOCK) != 0 || airborne) {
            startMove(KNOCKDOWN);
            airborne = true;
            // Knocked up and along the attacker's direction.
            vy = -1000;
            vx = dir * 448;
        } else {
            int flags = table[currentMove][F_FLAGS];
            startMove((flags & CROUCH) != 0 ? HURT_LOW : HURT);
            // A stagger: 4 pixels on the first step, shrinking after.
            pushX = dir * 1024;
        }
    }

    /**
     * Draws the body and the head of the current frame at the screen position, feet 36 pixels
     * below screenY, mirrored when the figure faces left.
     */
    public void paint(Graphics g) {
        int id = frames[frame];
        int chunk = id / 151;
        // Decoded once per frame id and cached until new frames arrive.
        if (bodyRects[id] == null && bodyPools[chunk] != null) {
            bodyRects[id] = decode(bodyPools[chunk][id % 151]);
        }
        if (headRects[id] == null && headPool != null) {
            headRects[id] = decode(headPool[id]);
        }
        drawRects(g, bodyRects[id]);
        drawRects(g, headRects[id]);
    }

    private void drawRects(Graphics g, int[] rects) {
        if (rects == null) {
            return;
        }
        int[] palette = primaryPalette ? PALETTE : ALT_PALETTE;
        // & 7 keeps the slot inside the eight body colours.
        int body = (primaryPalette ? BODY : ALT_BODY)[headSlot & 7];
        int feet = screenY + 36;
        for (int i = 0; i < rects.length; i += 5) {
            // Facing left, the rectangle is mirrored about screenX: x 2 with width 3 draws from
            // screenX - 5.
            int left = spriteDirection >= 0 ? screenX + rects[i] : screenX - rects[i] - rects[i + 2];
            int colour = rects[i + 4];
            // % keeps an index above 9 inside the palette.
            g.setColor(colour == 1 ? body : palette[colour % palette.length]);
            g.fillRect(left, feet + rects[i + 1], rects[i + 2], rects[i + 3]);
        }
    }

    /**
     * Decodes a frame's run-length bytes into rectangles (x, y, width, height, colour index,
     * relative to the feet, facing right): the runs of each row, a run merged into the rectangle
     * above it when it has the same columns and colour.
     */
    private static int[] decode(byte[] data) {
        // With fewer than the four header bytes there is nothing to draw.
        if (data == null || data.length < 4) {
            return null;
        }
        int w = data[0] & 0xFF;
        int left = data[2];
        int top = data[3];
        int[] rects = new int[80];
        int count = 0;
        int col = 0;
        int row = 0;
        // A trailing odd byte is ignored.
        for (int i = 4; i + 1 < data.length; i += 2) {
            int n = data[i] & 0xFF;
            int colour = data[i + 1] & 0xFF;
            while (n > 0) {
                // Runs wrap: the part past the row's end goes on at the next row. With width 4, a
                // run of 6 fills one row and 2 pixels of the next.
                int len = Math.min(n, w - col);
                if (colour != 0) {
                    int rx = left + col;
                    int ry = top + row;
                    boolean merged = false;
                    // A run directly below a rectangle with the same columns and colour extends it
                    // by a row.
                    for (int r = 0; r < count; r += 5) {
                        if (rects[r] == rx && rects[r + 2] == len && rects[r + 4] == colour
                                && rects[r + 1] + rects[r + 3] == ry) {
                            rects[r + 3]++;
                            merged = true;
                            break;
                        }
                    }
                    if (!merged) {
                        // Starts at 16 rectangles and doubles when full.
                        if (count == rects.length) {
                            int[] bigger = new int[count * 2];
                            System.arraycopy(rects, 0, bigger, 0, count);
                            rects = bigger;
                        }
                        rects[count] = rx;
                        rects[count + 1] = ry;
                        rects[count + 2] = len;
                        rects[count + 3] = 1;
                        rects[count + 4] = colour;
                        count += 5;
                    }
                }
                n -= len;
                col += len;
                if (col == w) {
                    col = 0;
                    row++;
                }
            }
        }
        // Trimmed to the rectangles found; empty when the image is all transparent.
        int[] result = new int[count];
        System.arraycopy(rects, 0, result, 0, count);
        return result;
    }
}
