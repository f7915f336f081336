package unnamed;

import java.util.Random;

/** Test helper for the fight: GameScreen's private state, and a computer that rolls one number. */
final class Fight {
    interface Step {
        void run() throws Exception;
    }

    /**
     * Reads GameScreen's private fields by reflection, turning checked exceptions into unchecked
     * ones.
     */
    static Object get(String name) {
        try {
            return Ui.field(GameScreen.class, name).get(GameManager.getGameScreen());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value) throws Exception {
        Ui.field(GameScreen.class, name).set(GameManager.getGameScreen(), value);
    }

    static int getInt(String name) {
        return (Integer) get(name);
    }

    static KeyInput one() {
        return (KeyInput) get("playerOne");
    }

    static KeyInput two() {
        return (KeyInput) get("playerTwo");
    }

    /** Runs this with the game loop held between two frames. */
    static void between(Step step) throws InterruptedException {
        // Step exceptions are rethrown unchecked so they still fail the test.
        Ui.betweenFrames(() -> {
            try {
                step.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * The computer's every roll gives this (capped to the range): 0 guards every attack and picks
     * the first attack that reaches; 99 never guards, never jumps in and stands when close.
     * With think false it never decides anything but a guard.
     */
    static void computer(int roll, boolean think) throws Exception {
        TimedCar cpu = (TimedCar) two();
        between(() -> {
            // Clears any queued sequence before the new random takes over.
            cpu.resetState();
            Ui.field(TimedCar.class, "random").set(cpu, new Random() {
                public int nextInt(int bound) {
                    // nextInt(bound) must stay below bound: roll 99 with nextInt(3) gives 2.
                    return Math.min(roll, bound - 1);
                }
            });
            // Skill 0 fixes the chances: guard below 10 percent, so roll 0 guards and 99 does not.
            cpu.setSkill(0);
            // MAX_VALUE never counts down to 0 within a test; the guard check runs before the
            // delay.
            Ui.field(TimedCar.class, "thinkDelay").setInt(cpu, think ? 0 : Integer.MAX_VALUE);
        });
    }

    /** Between two frames: the fighters this far apart around 0, the player standing. */
    static void place(int gap) throws Exception {
        between(() -> {
            one().resetState();
            one().setPosition(-gap / 2, 0);
            two().setPosition(gap / 2, 0);
        });
    }

    /** The computer, standing, takes a punch with 4 health left. */
    static void knockOut() throws Exception {
        computer(99, false);
        // A punch took 68 to 64 in ArcadeTest, so 4 falls to zero.
        two().setHealth(4);
        place(6144);
        Phone.press(Phone.FIRE);
        waitState(5);
    }

    /** The round runs out of time with the player behind on health. */
    static void timeOutBehind() throws Exception {
        Options.timerFrozen = false;
        between(() -> {
            one().setHealth(10);
            set("timeLeft", 100);
        });
        waitState(5);
    }

    static void waitState(int state) throws InterruptedException {
        Phone.waitFor("fight state " + state, () -> AppState.state == 100 && GameManager.getGameScreen() != null
                && GameScreen.getState() == state);
    }

    /** The round ends, then the next one starts and reaches the fight. */
    static void nextRoundStarts() throws InterruptedException {
        waitState(5);
        waitState(10);
    }
}
