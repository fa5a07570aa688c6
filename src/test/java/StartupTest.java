/*
 * Runs the startup sequence end to end: it answers the sound prompt, waits for states 4, 5 and 6
 * in turn, then checks the menu text, the menu track and that the particle table keeps updating.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {
    @Test
    public void soundPromptThenLogosThenTheMainMenuWithItsParticlesAndMusic() throws Exception {
        Phone.start();
        assertArrayEquals(new String[] {"Enable sound?", "On", "Off"}, Game.dialog.items);
        assertEquals("a table that is not UTF reads Latin-1", "caf\u00e9", new StringTable("latin1", false).translate("word"));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(MidiPlayer.soundEnabled);
        // Each wait must succeed before the next one starts, so these states are expected in this
        // order.
        Phone.waitForState(4);
        Phone.waitForState(5);
        Phone.waitForState(6);
        assertNull("the logos are released", AgeOfJapan.instance.game.logo1);
        assertEquals("New game", Game.creditLines[0]);
        Phone.waitFor("the menu track", new Phone.Condition() {
            public boolean holds() {
                return Game.currentTrack == 0;
            }
        });
        final int[][] particles = AgeOfJapan.instance.game.bonusTable;
        // The starting y is read before the wait so the condition holds only after a later update
        // changes it.
        final int y = particles[0][1];
        Phone.waitFor("the season particles to move", new Phone.Condition() {
            public boolean holds() {
                return particles[0][1] != y;
            }
        });
    }
}
