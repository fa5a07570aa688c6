/*
 * Plays one short game to its end on a fresh MIDlet and follows the score into the name entry, the
 * Name store and the records table. The debug keys are turned on in the menu, one swap scores, and
 * KEY_STAR ends play, which shows dialog 6 and plays track 2. The name is typed on the
 * CharGridInput grid with FIRE, checked against the cursor moves and the six-letter result, and
 * confirmed with SOFT_RIGHT. The records screen must then list this score first.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ProgressTest {
    @Test
    public void whenTheTimeRunsOutTheScoreIsShownOnceAndTheNameGoesIntoTheRecords() throws Exception {
        Phone.startToMenu(true);
        // Keys 4, 6, 3 unlock the debug keys; FIRE then opens New game at index 0.
        Phone.press(Phone.KEY_4, Phone.KEY_6, Phone.KEY_3, Phone.FIRE);
        Phone.waitForSettledPlay();
        int[] swap = Phone.findSwap();
        Phone.moveCursorTo(swap[0], swap[1]);
        Phone.press(Phone.FIRE, swap[2] > swap[0] ? Phone.DOWN : Phone.RIGHT);
        Phone.waitFor("a score", new Phone.Condition() {
            public boolean holds() {
                return Game.score > 0;
            }
        });
        Phone.waitForSettledPlay();
        Phone.press(Phone.KEY_STAR);
        Phone.waitForDialog(6);
        assertEquals(2, Game.currentTrack);
        assertEquals("Final score:", Game.dialog.items[0]);
        int score = Game.score;
        // After FIRE, the state must stay at 13, the name entry, rather than show the score dialog
        // a second time.
        Phone.press(Phone.FIRE);
        Phone.waitForState(13);
        Phone.pause(300);
        assertEquals("the dialog shows once", 13, Game.state);
        CharGridInput entry = Game.gridMenu;
        assertEquals("", entry.text);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.pause(300);
        assertEquals("an empty name cannot be confirmed", 13, Game.state);
        // FIRE types the letter under the grid cursor: A at (0,0), then RIGHT and B at (0,1); UP
        // from row 0 wraps to row 3, column 1, and types W.
        Phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.UP, Phone.FIRE);
        assertEquals(3, entry.cursorRow);
        assertEquals(1, entry.cursorCol);
        // Four RIGHT presses from column 1 end on column 0, so this row wraps after column 4: 1,
        // 2, 3, 4, 0.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals("the short last row wraps", 0, entry.cursorCol);
        Phone.press(Phone.UP, Phone.LEFT, Phone.LEFT, Phone.DOWN);
        assertEquals(5, entry.cursorCol);
        assertEquals("around the short last row", 0, entry.cursorRow);
        assertEquals("ABW", entry.text);
        // The asserted result shows that SOFT_LEFT dropped the W and that the name stops at six
        // characters: AB plus four Fs, with the last two FIREs adding nothing.
        Phone.press(Phone.SOFT_LEFT, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals("ABFFFF", entry.text);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(6);
        Phone.waitFor("the menu track", new Phone.Condition() {
            public boolean holds() {
                return Game.currentTrack == 0;
            }
        });
        RecordStore names = RecordStore.openRecordStore("Name", false);
        assertEquals("ABFFFF", new String(names.getRecord(1)));
        names.closeRecordStore();

        // The finished game leaves nothing to continue, so the menu has six entries and Records
        // stays at index 2.
        assertEquals("no game to continue", 6, Game.creditLines.length);
        while (GameScreen.menuIndex != 2) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the records", new Phone.Condition() {
            public boolean holds() {
                return Game.state == 7 && !Game.reloadRecordsReq;
            }
        });
        RecordStorage storage = AgeOfJapan.instance.game.storage;
        // The new top row holds the score as text in highScoreNames and the name in
        // highScoreLabels, while the next row keeps its default.
        assertEquals(String.valueOf(score), storage.highScoreNames[0]);
        assertEquals("ABFFFF", storage.highScoreLabels[0]);
        assertEquals("0", storage.highScoreNames[1]);
    }
}
