import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {
    @Test
    public void soundPromptThenLogosThenMainMenu() {
        Phone.start();
        assertEquals("Enable sound?", Game.dialog.items[0]);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(MidiPlayer.soundEnabled);
        Phone.waitForState(4);
        Phone.waitForState(5);
        Phone.waitForState(6);
    }
}
