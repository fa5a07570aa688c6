/*
 * Checks that progress saved in file-based record stores survives a restart, and that choosing New
 * game over it asks first. The test runs main in a child JVM whose user.home points at a freshly
 * emptied folder. That run turns the debug keys on, plays to level 3 and quits through the exit
 * dialog with status 0. This JVM then sets the same user.home and starts the MIDlet itself on the
 * files left behind.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Saved progress across two runs of the MIDlet, each in a JVM of its own with the record stores in
 * files under the same home folder.
 */
public class RestartTest {
    /**
     * The home folder for both runs, relative to the working directory; it is deleted before the
     * test so that stores from earlier runs are not read.
     */
    private static final File HOME = new File("target/restart-home");

    /** The first run: reaches level 3 with the debug keys and leaves through the exit dialog. */
    public static void main(String[] args) {
        Phone.startToMenu(true, "--rms", "file");
        Phone.press(Phone.KEY_4, Phone.KEY_6, Phone.KEY_3, Phone.FIRE);
        // Each pass waits for the board to settle and then skips a level with #; the level is
        // checked again first because settling can finish a level on its own.
        while (Game.level < 3) {
            // points from the pieces that fall in, so that there is a game to continue
            Phone.waitForSettledPlay();
            if (Game.level < 3) {
                Phone.nextLevelByDebugKey();
            }
        }
        // SOFT_RIGHT goes from play to the menu, and a second SOFT_RIGHT opens the exit dialog;
        // SOFT_LEFT there quits.
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        Phone.waitForDialog(14);
        Phone.press(Phone.SOFT_LEFT);
        Phone.pause(500);
        // The parent requires exit status 0; System.exit also ends any threads still running in
        // this JVM.
        System.exit(0);
    }

    private static void deleteAll(File f) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion
        // there; failed deletes are ignored.
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        f.delete();
    }

    @Test
    public void aStartedGameIsOfferedAgainAfterARestart() throws Exception {
        deleteAll(HOME);
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        // The child gets this JVM's options with user.home replaced, the same classpath and
        // RestartTest as its main class, so main above runs in it.
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (!arg.startsWith("-Duser.home")) {
                command.add(arg);
            }
        }
        command.add("-Duser.home=" + HOME.getAbsolutePath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("RestartTest");
        Process first = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/restart-first-run.log")).start();
        // waitFor blocks until the first run exits; its output goes to the log file.
        assertEquals(0, first.waitFor());

        System.setProperty("user.home", HOME.getAbsolutePath());
        Phone.startToMenu(true, "--rms", "file");
        // The saved game shows up as Continue. level reads 2, the last level completed, and score
        // and moves (the brooms) must carry over.
        assertEquals("Continue", Game.creditLines[1]);
        assertEquals(2, Game.level);
        final int score = Game.score, brooms = Game.moves;
        assertTrue(score > 0 && brooms >= 5);
        // DOWN and FIRE choose Continue, which resumes play on level 3.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForLevel(3);
        assertTrue(Game.score >= score);
        assertTrue(Game.moves >= brooms);

        // From play, SOFT_RIGHT, UP and FIRE choose New game, which asks through dialog 1 because
        // a saved game exists. SOFT_RIGHT cancels back to the menu; SOFT_LEFT accepts and starts
        // level 1 with score 0 and five moves.
        Phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE);
        Phone.waitForDialog(1);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(6, Game.state);
        Phone.press(Phone.FIRE);
        Phone.waitForDialog(1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("level 1", new Phone.Condition() {
            public boolean holds() {
                return Game.level == 1 && Game.state == 11;
            }
        });
        assertEquals(0, Game.score);
        assertEquals(5, Game.moves);
    }
}
