/*
 * Starts the MIDlet in-process through MicroEmulator's headless launcher and gives the tests
 * helpers that press keys, poll Game's static fields and read the board. Keys go straight to
 * Game.screen.keyPressed on the test's own thread, each followed by a 120 ms pause so the game's
 * thread can react. waitFor polls a Condition every 10 ms and fails after 20 s, reporting the
 * current state and subState. The board helpers read Game.cells as 11 rows by 13 columns, with a
 * piece's kind in the low 16 bits; findSwap uses swapMakesLine to pick a move, which the play
 * tests make through moveCursorTo and press.
 */
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless launcher, sharing this JVM's Game class, and
 * presses the phone's keys through Screen.keyPressed.
 */
public final class Phone {
    /**
     * Direction, fire and soft keys use these negative codes; the number keys, * and # use the
     * character codes of those characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_6 = 54, KEY_7 = 55,
            KEY_8 = 56, KEY_STAR = 42, KEY_POUND = 35;

    public interface Condition {
        boolean holds();
    }

    private Phone() {
    }

    /** Starts the MIDlet (record stores in memory unless hostArgs say otherwise), up to the sound prompt. */
    public static void start(String... hostArgs) {
        // Builds the launcher arguments with the class loader flag first, hostArgs in between and
        // the MIDlet class last; for example, start("--rms", "file") passes --usesystemclassloader
        // --rms file AgeOfJapan.
        String[] args = new String[hostArgs.length + 2];
        args[0] = "--usesystemclassloader";
        System.arraycopy(hostArgs, 0, args, 1, hostArgs.length);
        args[args.length - 1] = "AgeOfJapan";
        Headless.main(args);
        // The sound prompt is state 15 with subState 13; start returns only once it is showing.
        waitFor("the sound prompt", new Condition() {
            public boolean holds() {
                return Game.state == 15 && Game.subState == 13;
            }
        });
    }

    /** Answers the sound prompt and waits for the main menu. */
    public static void startToMenu(boolean sound, String... hostArgs) {
        start(hostArgs);
        // SOFT_LEFT answers yes to sound and SOFT_RIGHT answers no.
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

    public static void waitForDialog(final int subState) {
        waitFor("dialog " + subState, new Condition() {
            public boolean holds() {
                return Game.state == 15 && Game.subState == subState;
            }
        });
    }

    public static void waitForLevel(final int level) {
        waitFor("play on level " + level, new Condition() {
            public boolean holds() {
                return Game.level == level && Game.state == 12;
            }
        });
    }

    /** With the debug keys on: # at once in play, then play on the next level. */
    public static void nextLevelByDebugKey() {
        // # only works in play with the debug keys on. The level is read before the press, so the
        // wait is for exactly one level more.
        waitForState(12);
        int level = Game.level + 1;
        press(KEY_POUND);
        waitForLevel(level);
    }

    public static void waitFor(String what, Condition condition) {
        // The 20 s limit applies to each wait separately; the error message names what was awaited
        // and the current state.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + Game.state + ", subState "
                        + Game.subState + ")");
            }
            pause(10);
        }
    }

    public static int kind(int r, int c) {
        return Game.cells[r][c] & 0xffff;
    }

    public static boolean plain(int r, int c) {
        // A cell is plain when it holds a kind and has none of the bits in 0xfff20000 set.
        return (Game.cells[r][c] & 0xfff20000) == 0 && kind(r, c) != 0;
    }

    /**
     * True when the cell is non-zero and lies in an unbroken run of three or more equal values
     * across its row or down its column; the scans stop at the 13 columns and 11 rows.
     */
    private static boolean lineAt(int[][] b, int r, int c) {
        int h = 1, v = 1;
        for (int x = c - 1; x >= 0 && b[r][x] == b[r][c]; x--) h++;
        for (int x = c + 1; x < 13 && b[r][x] == b[r][c]; x++) h++;
        for (int y = r - 1; y >= 0 && b[y][c] == b[r][c]; y--) v++;
        for (int y = r + 1; y < 11 && b[y][c] == b[r][c]; y++) v++;
        return b[r][c] != 0 && (h >= 3 || v >= 3);
    }

    /** Whether swapping the pieces of two cells makes a line through one of them. */
    public static boolean swapMakesLine(int r, int c, int r2, int c2) {
        // Works on a copy in which plain cells keep their kind and all other cells become -1, so
        // the game's own board is left unchanged.
        int[][] b = new int[11][13];
        for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 13; x++) {
                b[y][x] = plain(y, x) ? kind(y, x) : -1;
            }
        }
        int t = b[r][c];
        b[r][c] = b[r2][c2];
        b[r2][c2] = t;
        return lineAt(b, r, c) || lineAt(b, r2, c2);
    }

    /** A swap of two plain neighbours of different colours, right or down, that makes a line. */
    public static int[] findSwap() {
        // Scans rows 1 to 9 and columns 2 to 10 in order; d = 0 pairs a cell with its right
        // neighbour and d = 1 with the one below. The first pair of differing plain kinds that
        // makes a line is returned as {r, c, r2, c2}, or null if there is none.
        for (int r = 1; r < 10; r++) {
            for (int c = 2; c < 11; c++) {
                for (int d = 0; d < 2; d++) {
                    int r2 = r + d, c2 = c + 1 - d;
                    if (plain(r, c) && plain(r2, c2) && kind(r, c) != kind(r2, c2) && swapMakesLine(r, c, r2, c2)) {
                        return new int[] {r, c, r2, c2};
                    }
                }
            }
        }
        return null;
    }

    public static void waitForSettledPlay() {
        waitFor("a settled board", new Condition() {
            public boolean holds() {
                // Dialog 4 can appear during the wait; pressing FIRE from inside the condition
                // closes it so that the wait can go on.
                if (Game.state == 15 && Game.subState == 4) {
                    // the falling pieces alone cleared the level's targets: go on as a player would
                    Game.screen.keyPressed(FIRE);
                }
                // Settled means play state with checkingMove set and hasMoves, boardChanged and
                // paused all false; a further 300 ms pause follows.
                return Game.state == 12 && AgeOfJapan.instance.game.checkingMove && !Game.hasMoves && !Game.boardChanged && !AgeOfJapan.instance.game.paused;
            }
        });
        pause(300);
    }

    public static void moveCursorTo(int row, int col) {
        // Each axis gets at most 13 presses, with the direction chosen again for each press; if
        // wrapping or skipped cells leave the cursor short of the target, the method throws.
        for (int i = 0; i < 13 && Game.cursorRow != row; i++) {
            press(Game.cursorRow < row ? DOWN : UP);
        }
        for (int i = 0; i < 13 && Game.cursorCol != col; i++) {
            press(Game.cursorCol < col ? RIGHT : LEFT);
        }
        if (Game.cursorRow != row || Game.cursorCol != col) {
            throw new AssertionError("the cursor did not reach " + row + "," + col);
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
