package unnamed;

import java.util.Random;

/**
 * The computer's fighter. It plays keys as the player does, through KeyInput.control: a move is
 * a sequence of its keys, pressed a few steps apart. Its skill (0..100) sets how often it guards
 * an attack, how soon it decides again, how often it attacks and how well it picks the attack.
 * <p>
 * In training mode (GameScreen.gameMode 3) it does not fight: its key queue holds the keys of
 * every move of its table, each move ended by a 1, and each key 68 pushed to it (HudBar, while
 * the health bar rests) demonstrates the next move of the queue and shows it in the header
 * (GameScreen.hintBase). After the last move the queue starts again.
 */
public class TimedCar extends KeyInput {

    /**
     * Steps between two keys of a sequence.
     */
    private static final int KEY_GAP = 3;

    /**
     * 0..100; setSkill clamps, so 150 becomes 100 and -5 becomes 0.
     */
    private int skill;
    private final Random random = new Random();
    private int[] keyQueue;
    /**
     * A move holds five key nibbles at most, so six is enough.
     */
    private final int[] sequence = new int[6];
    private int sequenceLength;
    private int sequencePos;
    private int wait;
    private int hold;
    private int holdSteps;
    private int thinkDelay;
    private boolean attackSeen;

    public TimedCar(int headSlot, int[][] moves, int dir, int skill) {
        super(headSlot, moves, dir);
        setSkill(skill);
    }

    public void setSkill(int value) {
        skill = value < 0 ? 0 : value > 100 ? 100 : value;
    }

    /**
     * Also fills the key queue with the demonstration in training mode, and empties it otherwise.
     */
    public void initialize() {
        super.initialize();
        // A fresh start each time: keyCount 0 is what marks a fighter as not demonstrating.
        keyIndex = 0;
        keyCount = 0;
        keyQueue = null;
        if (GameScreen.gameMode != 3) {
            return;
        }
        GameScreen.hintBase = 0;
        // Each move yields at most five keys plus its closing 1, so six slots per move suffice.
        keyQueue = new int[getMoveCount() * 6];
        for (int move = 0; move < getMoveCount(); move++) {
            int keys = getMoveData(move, 0);
            if (keys == 0) {
                continue;
            }
            // Nibbles highest first; 0 and 1 are dropped, as 1 ends a move here: 0x86 queues 8, 6,
            // 1.
            for (int shift = 16; shift >= 0; shift -= 4) {
                int value = keys >> shift & 0xF;
                if (value > 1) {
                    keyQueue[keyCount++] = value;
                }
            }
            keyQueue[keyCount++] = 1;
        }
    }

    public void resetState() {
        super.resetState();
        sequenceLength = 0;
        sequencePos = 0;
        wait = 0;
        hold = 0;
        holdSteps = 0;
        thinkDelay = 0;
        attackSeen = false;
    }

    /**
     * The moves of a demonstration neither hit nor hold.
     */
    protected boolean mayHit() {
        return keyCount == 0;
    }

    /**
     * 68 demonstrates the next move of the key queue, unless the last one is still playing or
     * the fighter is not standing ready (HudBar pushes it again later). Other keys are ignored.
     */
    public void pushKey(int key) {
        if (key != 68 || keyCount == 0 || sequencePos < sequenceLength || airborne
                || !isNeutral(currentMove)) {
            return;
        }
        int keys = 0;
        sequenceLength = 0;
        sequencePos = 0;
        // Keys beyond six are skipped but still read, so keyIndex always reaches the closing 1.
        while (keyIndex < keyCount && keyQueue[keyIndex] != 1) {
            if (sequenceLength < sequence.length) {
                sequence[sequenceLength++] = keyQueue[keyIndex];
                // Rebuilds the move's code, e.g. 8 then 6 gives 0x86.
                keys = keys << 4 | keyQueue[keyIndex];
            }
            keyIndex++;
        }
        // Steps over the 1; past the last move it wraps to the first.
        keyIndex++;
        if (keyIndex >= keyCount) {
            keyIndex = 0;
        }
        wait = 0;
        int move = findMoveForInput(keys);
        if (move >= 0) {
            GameScreen.hintBase = move;
        }
    }

    /**
     * timeLeft is the round's time left in milliseconds: in the last ten seconds the fighter
     * ahead on health plays safe and the one behind attacks more.
     */
    public void handleInput(int timeLeft) {
        int press = 0;
        // In fightState 3 or with no opponent nothing is pressed, but a held direction still runs
        // out.
        if (fightState != 3 && opponent != null) {
            if (sequencePos < sequenceLength) {
                if (wait > 0) {
                    wait--;
                } else {
                    press = sequence[sequencePos++];
                    // Keys 2 to 5 are also held for two gaps, so they stay held while the next key
                    // is pressed.
                    if (press >= 2 && press <= 5) {
                        hold = press;
                        holdSteps = KEY_GAP * 2;
                    }
                    // Three idle steps follow each press, so keys land four calls apart.
                    wait = KEY_GAP;
                }
            } else if (keyCount > 0) {
                // training: stay near the player between demonstrations
                if (distance() > 12000 || nearEdgeBehind()) {
                    holdFor(3, 2);
                }
            } else if (GameScreen.gameMode != 2) {
                think(timeLeft);
            }
        }
        if (holdSteps > 0) {
            holdSteps--;
        } else {
            hold = 0;
        }
        control(hold, press);
        update();
    }

    private void think(int timeLeft) {
        // An attack is answered once: guarded (down for low ones) as often as the skill allows.
        if (isThreatened()) {
            if (!attackSeen) {
                attackSeen = true;
                // Guard chance: 10 percent at skill 0, 85 at skill 100. It comes before the delay,
                // so guarding never waits for it.
                if (random.nextInt(100) < 10 + skill * 3 / 4) {
                    holdFor(opponentHitType() == 3 ? 5 : 2, 8);
                    sequenceLength = 0;
                    return;
                }
            }
        } else {
            attackSeen = false;
        }

        if (thinkDelay > 0) {
            thinkDelay--;
            return;
        }
        // Skill 100 decides every 2-4 steps, skill 0 every 10-12.
        thinkDelay = 2 + (100 - skill) / 12 + random.nextInt(3);
        if (airborne || !isNeutral(currentMove)) {
            return;
        }

        int dist = distance();
        // 30 to 80 percent; in the last ten seconds 20 less when ahead, 25 more when behind, so up
        // to 105.
        int aggression = 30 + skill / 2;
        if (timeLeft > 0 && timeLeft < 10000) {
            if (health > opponent.health) {
                aggression -= 20;
            } else if (health < opponent.health) {
                aggression += 25;
            }
        }

        if (!opponent.isNeutral(opponent.currentMove) && opponent.airborne == false
                && opponent.getMoveData(opponent.currentMove, 2) == 0
                && opponent.currentMove != opponent.standMove && random.nextInt(100) < 50) {
            // the opponent is down or recovering: wait for it
            holdFor(0, 4);
        } else if (nearEdgeBehind()) {
            if (random.nextInt(100) < 40) {
                // jump toward the middle of the ring
                play(x > 0 ? 0x7 : 0x8);
            } else {
                holdFor(3, 8);
            }
        } else if (dist > 11000) {
            // a flying kick lands about 56 pixels on: not out of the ring
            int landing = x + facing * 14336;
            // E.g. x 30000 facing 1 lands at 44336, outside ±44000, so it walks instead.
            if (dist < 30000 && landing > -44000 && landing < 44000
                    && random.nextInt(100) < skill / 4) {
                play(facing == 1 ? 0x86 : 0x76);
            } else {
                holdFor(3, 6);
            }
        } else if (random.nextInt(100) < aggression) {
            int move = chooseAttack(dist);
            if (move >= 0) {
                play(getMoveData(move, 0));
            }
        } else {
            switch (random.nextInt(3)) {
            case 0:
                holdFor(2, 6);
                break;
            case 1:
                holdFor(5, 6);
                break;
            default:
                holdFor(0, 4);
                break;
            }
        }
    }

    /**
     * A ground attack that reaches; with the skill's chance the stronger of two picks.
     */
    private int chooseAttack(int dist) {
        int first = randomAttack(dist);
        if (first >= 0 && random.nextInt(100) < skill) {
            int second = randomAttack(dist);
            // A missing second pick (-1) keeps the first.
            if (second >= 0 && getMoveData(second, 2) > getMoveData(first, 2)) {
                return second;
            }
        }
        return first;
    }

    private int randomAttack(int dist) {
        int count = getMoveCount();
        // A random start, wrapped by %, tries each move once and takes the first that fits.
        int start = random.nextInt(count);
        for (int i = 0; i < count; i++) {
            int move = (start + i) % count;
            int keys = getMoveData(move, 0);
            // Moves with the keys 7 or 8 are jumps; airborne moves start with 4, 7 or 8.
            int first = keys;
            while (first > 0xF) {
                first >>= 4;
            }
            // Needs keys, damage above 0, a ground first key and reach (column 3) at least dist.
            // 0x86 starts with 8 and is skipped.
            if (keys != 0 && getMoveData(move, 2) > 0 && first != 4 && first != 7 && first != 8
                    && getMoveData(move, 3) >= dist) {
                return move;
            }
        }
        return -1;
    }

    /**
     * Queues the keys of a move (nibbles, highest first).
     */
    private void play(int keys) {
        sequenceLength = 0;
        sequencePos = 0;
        wait = 0;
        for (int shift = 16; shift >= 0; shift -= 4) {
            int value = keys >> shift & 0xF;
            if (value > 1) {
                sequence[sequenceLength++] = value;
            }
        }
    }

    private void holdFor(int direction, int steps) {
        hold = direction;
        holdSteps = steps;
    }

    private int distance() {
        int d = opponent.x - x;
        return d < 0 ? -d : d;
    }

    /**
     * True when the ring edge is less than 48 pixels behind.
     */
    private boolean nearEdgeBehind() {
        // 40704 is 159 pixels, putting the edge at ±52992 (207 pixels).
        return facing == 1 ? x < -40704 : x > 40704;
    }
}
