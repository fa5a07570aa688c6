/*
 * Drives the main menu and its screens on one MIDlet started by Phone, by pressing keys and then
 * reading Game's static fields, record stores and a painted frame. The tests run in name order,
 * and each one starts where the previous one left the game. a_ leaves Options selected. b_ leaves
 * the options screen open for c_. f_ leaves a game to continue, which puts Continue at index 1 and
 * moves Exit to index 6 for g_. Several tests end by returning to the menu with SOFT_RIGHT and
 * waiting for state 6, which openItem also waits for.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu jobs, played in order on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Starts the MIDlet once for the whole class with sound on, so c_ finds a menu track playing;
     * every test shares this instance.
     */
    @BeforeClass
    public static void startGame() {
        Phone.startToMenu(true);
    }

    /**
     * Waits for the menu, then presses KEY_8 (which moves the selection down, see a_) until the
     * index is selected, and opens it with FIRE. At most eight presses are made, so an index the
     * menu lacks still ends the loop; FIRE then opens whatever is selected, and the caller's next
     * wait times out.
     */
    private static void openItem(int index) {
        Phone.waitForState(6);
        for (int i = 0; i < 8 && GameScreen.menuIndex != index; i++) {
            Phone.press(Phone.KEY_8);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_menuWrapsAndHasNoContinueWithoutSavedGame() {
        // The menu labels are read from creditLines; with no saved game there are six of them, at
        // indices 0 to 5, and no Continue.
        assertArrayEquals(new String[] {"New game", "Options", "Records", "Help", "About", "Exit"}, Game.creditLines);
        assertEquals(0, GameScreen.menuIndex);
        // UP from the first entry wraps to the last, index 5, and DOWN from there wraps back to 0.
        Phone.press(Phone.UP);
        assertEquals(5, GameScreen.menuIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameScreen.menuIndex);
        // KEY_8 and KEY_2 move like DOWN and UP: 0 to 1 to 2 and back to 1, which leaves Options
        // selected for b_.
        Phone.press(Phone.KEY_8, Phone.KEY_8, Phone.KEY_2);
        assertEquals(1, GameScreen.menuIndex);
    }

    @Test
    public void b_optionsFlipBitsAndSaveThem() throws Exception {
        openItem(1);
        // State 10 is the options screen; it opens on row 0 with the four low flag bits set (15).
        Phone.waitForState(10);
        assertEquals(15, Game.settingsFlags);
        // FIRE on row 0 clears bit 0, so 15 becomes 14.
        Phone.press(Phone.FIRE);
        assertEquals(14, Game.settingsFlags);
        // SOFT_LEFT on row 1 and RIGHT on row 2 also flip bits: 14 (1110) loses bits 1 and 2,
        // giving 8 (1000).
        Phone.press(Phone.DOWN, Phone.SOFT_LEFT, Phone.DOWN, Phone.RIGHT);
        assertEquals(8, Game.settingsFlags);
        // The save happens later; deleteOptionsReq going false is taken as the sign that the store
        // has been written.
        Phone.waitFor("the options saved", new Phone.Condition() {
            public boolean holds() {
                return !Game.deleteOptionsReq;
            }
        });
        RecordStore store = RecordStore.openRecordStore("Options", false);
        assertEquals(1, store.getNumRecords());
        assertEquals(8, store.getRecord(1)[0]);
        store.closeRecordStore();
        // Walking back up and flipping rows 2, 1 and 0 gives 12, 14 and then 15, which restores
        // the settings; the screen stays open for c_.
        Phone.press(Phone.FIRE, Phone.UP, Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals(15, Game.settingsFlags);
    }

    @Test
    public void c_soundRowStopsAndRestartsTheMenuTrack() {
        // Sound was answered yes at start, so track 0 must be playing, with no menu music still
        // queued, before the sound row is toggled.
        Phone.waitFor("the menu track", new Phone.Condition() {
            public boolean holds() {
                return Game.currentTrack == 0 && !Game.pendingMenuMusic;
            }
        });
        // Row 4 is the sound row; DOWN is pressed until it is selected, with no limit on the
        // number of presses.
        while (GameScreen.selectedRow != 4) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertFalse(MidiPlayer.soundEnabled);
        Phone.waitFor("the stop", new Phone.Condition() {
            public boolean holds() {
                return !Game.pendingStop;
            }
        });
        // With sound off, a track set to -1 must still be -1 after 300 ms, so nothing restarts the
        // music.
        Game.currentTrack = -1;
        Phone.pause(300);
        assertEquals(-1, Game.currentTrack);
        Phone.press(Phone.FIRE);
        assertTrue(MidiPlayer.soundEnabled);
        Phone.waitFor("the menu track again", new Phone.Condition() {
            public boolean holds() {
                return Game.currentTrack == 0;
            }
        });
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(6);
    }

    @Test
    public void d_recordsTableStartsWithDefaults() throws Exception {
        // State 7 is the records screen; reloadRecordsReq clearing means the table has been loaded
        // into storage.
        openItem(2);
        Phone.waitForState(7);
        Phone.waitFor("the records", new Phone.Condition() {
            public boolean holds() {
                return !Game.reloadRecordsReq;
            }
        });
        RecordStorage storage = AgeOfJapan.instance.game.storage;
        for (int i = 0; i < 6; i++) {
            assertEquals("0", storage.highScoreNames[i]);
            assertEquals(".", storage.highScoreLabels[i]);
        }
        RecordStore store = RecordStore.openRecordStore("Records", false);
        // The Records store is created with 16 records, although the table reads six rows.
        assertEquals(16, store.getNumRecords());
        store.closeRecordStore();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(6);
    }

    @Test
    public void e_helpScrollsLineByLineAndNotPastTheTop() {
        // State 8 is help; the 300 ms pause lets a frame set the scroll flags.
        openItem(3);
        Phone.waitForState(8);
        Phone.pause(300);
        assertEquals(0, Game.scrollPos);
        assertTrue("more help text below", Game.scrollable);
        assertFalse("no up arrow at the top", Game.scrollReset);
        // KEY_2 at the top does nothing. KEY_8 scrolls one line and sets blinkRight, which a later
        // frame clears while it turns scrollReset on.
        Phone.press(Phone.KEY_2);
        assertEquals(0, Game.scrollPos);
        Phone.press(Phone.KEY_8);
        assertEquals(1, Game.scrollPos);
        assertTrue(Game.blinkRight);
        Phone.waitFor("the arrows redrawn", new Phone.Condition() {
            public boolean holds() {
                return !Game.blinkRight && Game.scrollReset;
            }
        });
        // Each DOWN scrolls one line, and the 300 ms gap lets a frame update scrollable. At most
        // 40 presses are made, so a longer text fails the next assert; once the end is reached,
        // one more DOWN must leave scrollPos unchanged.
        for (int i = 0; i < 40 && Game.scrollable; i++) {
            Phone.press(Phone.DOWN);
            Phone.pause(300);
        }
        assertFalse("the end of the text is reached", Game.scrollable);
        int last = Game.scrollPos;
        Phone.press(Phone.DOWN);
        assertEquals(last, Game.scrollPos);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(6);
        // Index 4 opens About, state 9, at the top of its text.
        openItem(4);
        Phone.waitForState(9);
        assertEquals(0, Game.scrollPos);
        // the about text fits: its first full frame, drawn as the menu opens it, has no down arrow
        Image frame = Image.createImage(Screen.width, Screen.height);
        int[] title = new int[1], arrow = new int[1];
        // Paints up to 20 times, until the pixel just above the middle of the menu box reads
        // 0xB41E1E. Each pass first sets scrollable back to true, so its being false afterwards
        // can only come from paint deciding the text fits.
        for (int i = 0; i < 20 && (title[0] & 0xffffff) != 0xB41E1E; i++) {
            Game.scrollable = true;
            Game.popupVisible = true;
            Game.screen.paint(frame.getGraphics());
            frame.getRGB(title, 0, 1, Game.menuX + Game.menuWidth / 2, Game.menuY - 2, 1, 1);
        }
        assertEquals(0xB41E1E, title[0] & 0xffffff);
        assertFalse(Game.scrollable);
        // The pixel at the right button must read 0xFFFFFF, because no down arrow is drawn over
        // it.
        frame.getRGB(arrow, 0, 1, Game.buttonX + 5, Game.rightButtonY + 3, 1, 1);
        assertEquals(0xFFFFFF, arrow[0] & 0xffffff);
        // a text that ends in a space at the width limit is drawn to its end
        BitmapFont.drawWrappedText("Help ", 0, 0, BitmapFont.getTextWidth("Help") + BitmapFont.spaceWidth, 0, true, frame.getGraphics());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(6);
    }

    @Test
    public void f_hidingThePlayGoesToTheMenuWithContinue() {
        // Index 0 starts a new game; state 12 is play, with track 1.
        openItem(0);
        Phone.waitForState(12);
        assertEquals(1, Game.currentTrack);
        Phone.waitFor("the first frame of play", new Phone.Condition() {
            public boolean holds() {
                return Game.altMenu;
            }
        });
        // Calling hideNotify directly moves from play to the menu at once, with index 1 selected;
        // the Continue label shows in creditLines within 300 ms.
        Game.screen.hideNotify();
        assertEquals(6, Game.state);
        assertEquals(1, GameScreen.menuIndex);
        Phone.pause(300);
        assertEquals("Continue", Game.creditLines[1]);
        // showNotify in the menu restarts track 0 over the -1 written here.
        Game.currentTrack = -1;
        Game.screen.showNotify();
        assertEquals(0, Game.currentTrack);
        // FIRE on Continue returns to play; hiding and showing again lands in the menu with track
        // 0, not the play track.
        Phone.press(Phone.FIRE);
        Phone.waitForState(12);
        Game.screen.hideNotify();
        Game.screen.showNotify();
        assertEquals(0, Game.currentTrack);
    }

    @Test
    public void g_exitDialogReturnsOrQuits() {
        // After f_ the menu has Continue, so Exit is at index 6 and opens dialog 14.
        openItem(6);
        Phone.waitForDialog(14);
        // SOFT_RIGHT in the dialog returns to the menu, and SOFT_RIGHT in the menu opens the same
        // dialog again.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(6, Game.state);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForDialog(14);
        // The thread is read before SOFT_LEFT quits, then polled until it is no longer alive;
        // after that, running must be false and midi null.
        final Thread thread = AgeOfJapan.instance.game.thread;
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the game thread to end", new Phone.Condition() {
            public boolean holds() {
                return !thread.isAlive();
            }
        });
        assertFalse(AgeOfJapan.instance.game.running);
        assertNull(Game.midi);
    }
}
