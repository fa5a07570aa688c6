import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless launcher, sharing this JVM's Game class, and
 * presses the phone's keys through Screen.keyPressed.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_7 = 55,
            KEY_8 = 56, KEY_STAR = 42, KEY_POUND = 35;

    public interface Condition {
        boolean holds();
    }

    private Phone() {
    }

    /** Starts the MIDlet (record stores in memory) and waits for the sound prompt. */
    public static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "AgeOfJapan"});
        waitFor("the sound prompt", new Condition() {
            public boolean holds() {
                return Game.state == 15 && Game.subState == 13;
            }
        });
    }

    /** Answers the sound prompt and waits for the main menu. */
    public static void startToMenu(boolean sound) {
        start();
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitForState(6);
    }

    public static void press(int... keys) {
        for (int key : keys) {
            Game.screen.keyPressed(key);
            pause(120);
        }
    }

    public static void waitForState(final int state) {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return Game.state == state;
            }
        });
    }

    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + Game.state + ", subState "
                        + Game.subState + ")");
            }
            pause(10);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
