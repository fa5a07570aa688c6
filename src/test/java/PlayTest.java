/*
 * Plays through the first levels of one MIDlet started with sound on, by pressing keys and also by
 * writing Game's board and counters directly to set up cases. The tests run in name order, and
 * each continues the game the previous one left. Most of them begin with waitForSettledPlay, and
 * i_ relies on the debug keys that g_ unlocks. Moves found with Phone.findSwap are made by moving
 * the cursor, pressing FIRE to select, and pressing a direction to swap.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The play jobs, played in order on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * The game instance of the running MIDlet, kept for its non-static fields.
     */
    private static Game game;

    @BeforeClass
    public static void startGame() {
        Phone.startToMenu(true);
        game = AgeOfJapan.instance.game;
    }

    @Test
    public void a_newGameRevealsTheBoardAndIntroducesTheLevel() {
        // FIRE opens New game, which is selected by default; state 11 comes first, then dialog
        // subState 2, the level intro.
        Phone.press(Phone.FIRE);
        Phone.waitForState(11);
        Phone.waitFor("the level intro", new Phone.Condition() {
            public boolean holds() {
                return Game.state == 15;
            }
        });
        assertEquals(2, Game.subState);
        assertArrayEquals(new String[] {"Level", "New bonus:", "", "", null, null}, Game.dialog.items);
        // FIRE does not close the intro; it closes on its own, and play (state 12) starts on level
        // 1 with five moves and delayTicks between 231 and 240.
        Phone.press(Phone.FIRE);
        assertEquals("the intro closes by itself", 15, Game.state);
        Phone.waitForState(12);
        assertEquals(1, Game.level);
        assertEquals(5, Game.moves);
        assertTrue(Game.delayTicks > 230 && Game.delayTicks <= 240);
        assertNotNull(game.backImage);
        assertEquals(1, Game.currentTrack);
    }

    @Test
    public void b_cursorWrapsAndSkipsTheVoid() {
        Phone.waitForSettledPlay();
        // From column 10, RIGHT wraps to column 2 and LEFT goes back; from row 9, KEY_8 wraps to
        // row 1 and KEY_2 goes back. On this level the cursor therefore stays within rows 1 to 9
        // and columns 2 to 10.
        Phone.moveCursorTo(9, 10);
        Phone.press(Phone.RIGHT);
        assertEquals(2, Game.cursorCol);
        Phone.press(Phone.LEFT);
        assertEquals(10, Game.cursorCol);
        Phone.press(Phone.KEY_8);
        assertEquals(1, Game.cursorRow);
        Phone.press(Phone.KEY_2);
        assertEquals(9, Game.cursorRow);
    }

    @Test
    public void c_aSwapThatMakesALineStaysAndScores() {
        Phone.waitForSettledPlay();
        // The second cell of the swap lies right of or below the first, so the direction key
        // depends only on whether r2 is greater.
        int[] swap = Phone.findSwap();
        assertNotNull(swap);
        Phone.moveCursorTo(swap[0], swap[1]);
        final int score = Game.score;
        Phone.press(Phone.FIRE);
        assertTrue("a piece that can match is selected", Game.inGrid);
        for (int[] row : Game.cellFlags) {
            for (int flags : row) {
                assertEquals("the trial swaps leave no piece to score", 0, flags & 0x1000000);
            }
        }
        Phone.press(swap[2] > swap[0] ? Phone.DOWN : Phone.RIGHT);
        // A line of three scores at least 30, ten a piece; the wait also allows for cascades,
        // which add more points, and the total stays a multiple of ten.
        Phone.waitFor("the match scored", new Phone.Condition() {
            public boolean holds() {
                return Game.score >= score + 30;
            }
        });
        assertNotNull("a +N popup", game.popupData);
        assertEquals(0, Game.score % 10);
        // After the swap, the cursor sits on the second cell, where the selected piece now is.
        assertEquals("the cursor follows the moved piece", swap[2], Game.cursorRow);
        assertEquals(swap[3], Game.cursorCol);
        assertFalse(Game.swapping);
    }

    @Test
    public void d_aSwapThatMakesNoLineSwapsBack() {
        Phone.waitForSettledPlay();
        // a piece that can match somewhere, swapped with a neighbour where it makes no line
        int[] match = Phone.findSwap();
        assertNotNull(match);
        int r = match[0], c = match[1];
        // Each entry gives a neighbour's row, column and the key that swaps towards it; because r
        // is within 1 to 9 and c within 2 to 10, all four neighbours lie inside the board.
        int[][] around = {{r - 1, c, Phone.UP}, {r + 1, c, Phone.DOWN}, {r, c - 1, Phone.LEFT}, {r, c + 1, Phone.RIGHT}};
        Phone.moveCursorTo(r, c);
        Phone.press(Phone.FIRE);
        assertTrue(Game.inGrid);
        for (int[] n : around) {
            // Only the first neighbour that is plain, of another kind and makes no line is tried,
            // and the test returns after it.
            if (!Phone.plain(n[0], n[1]) || Phone.kind(n[0], n[1]) == Phone.kind(r, c) || Phone.swapMakesLine(r, c, n[0], n[1])) {
                continue;
            }
            int mine = Phone.kind(r, c), theirs = Phone.kind(n[0], n[1]), score = Game.score;
            Phone.press(n[2]);
            // The game swaps and then swaps back; the extra 400 ms lets that finish before both
            // kinds and the score are compared.
            Phone.waitFor("the swap and the swap back", new Phone.Condition() {
                public boolean holds() {
                    return !Game.selecting && !Game.swapping;
                }
            });
            Phone.pause(400);
            assertEquals(mine, Phone.kind(r, c));
            assertEquals(theirs, Phone.kind(n[0], n[1]));
            assertEquals(score, Game.score);
            return;
        }
        fail("no neighbour without a line next to " + r + "," + c);
    }

    @Test
    public void e_theBroomSweepsOnePieceAndCostsOne() {
        Phone.waitForSettledPlay();
        Phone.moveCursorTo(5, 6);
        // With brooms left, SOFT_LEFT enters aim mode 1, and further presses keep it in mode 1
        // rather than toggling it off.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(1, Game.aimMode);
        Phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        assertEquals(1, Game.aimMode);
        int moves = Game.moves;
        // FIRE sweeps the piece under the cursor; aimMode returning to 0 marks the end, and one
        // move is spent.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the broom", new Phone.Condition() {
            public boolean holds() {
                return Game.aimMode == 0;
            }
        });
        assertEquals(moves - 1, Game.moves);
        // With moves at 0, SOFT_LEFT must not start aiming; moves is then set back to its value
        // after the sweep.
        Game.moves = 0;
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("no broom left", 0, Game.aimMode);
        Game.moves = moves - 1;
    }

    @Test
    public void f_everyFourthCascadeOfAChainGivesABroom() {
        Phone.waitForSettledPlay();
        // pieces laid so that no line stands; swapping (9,4) with (9,5) lines up three 16s, and
        // the two 64s above then fall beside the 64 swapped to (9,5): a second cascade
        int[] kinds = {1, 2, 4, 8, 32};
        // Kind index (r + 2c) mod 5 changes by 2 along a row and by 1 down a column, so no two
        // neighbours match. For example, (1,2) gets kinds[0] = 1, (1,3) gets kinds[2] = 4 and
        // (2,2) gets kinds[1] = 2. The upper 16 bits of each cell are kept.
        for (int r = 1; r <= 9; r++) {
            for (int c = 2; c <= 10; c++) {
                Game.cells[r][c] = (Game.cells[r][c] & 0xffff0000) | kinds[(r + 2 * c) % 5];
            }
        }
        int[][] laid = {{9, 2, 16}, {9, 3, 16}, {9, 4, 64}, {9, 5, 16}, {8, 3, 64}, {8, 4, 64}};
        for (int[] p : laid) {
            Game.cells[p[0]][p[1]] = (Game.cells[p[0]][p[1]] & 0xffff0000) | p[2];
        }
        Phone.moveCursorTo(9, 4);
        final int moves = Game.moves, earned = game.earnedMoves;
        // FIRE selects (9,4) and RIGHT swaps it with (9,5).
        Phone.press(Phone.FIRE, Phone.RIGHT);
        Phone.waitFor("the first cascade", new Phone.Condition() {
            public boolean holds() {
                return Game.boardChanged;
            }
        });
        // dropCounter reads 1 after the first cascade; setting it to 3 makes the second cascade
        // count as the fourth, which must add one to moves and one to earnedMoves.
        assertEquals(1, Game.dropCounter);
        Game.dropCounter = 3;
        Phone.waitFor("a broom for the fourth cascade", new Phone.Condition() {
            public boolean holds() {
                return Game.moves == moves + 1;
            }
        });
        assertEquals(earned + 1, game.earnedMoves);
    }

    @Test
    public void g_debugKeysUnlockInTheMenu() {
        Phone.waitForSettledPlay();
        // SOFT_RIGHT from play opens the menu with index 1, Continue, selected.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(6, Game.state);
        assertEquals(1, GameScreen.menuIndex);
        // Keys 4, 6, 3 in the menu turn cheatActive on; FIRE then continues play.
        Phone.press(Phone.KEY_4, Phone.KEY_6, Phone.KEY_3);
        assertTrue(Game.cheatActive);
        Phone.press(Phone.FIRE);
        Phone.nextLevelByDebugKey();
        Phone.waitForSettledPlay();
        int season = game.seasons.season;
        // KEY_7 moves to the next of four seasons, wrapping from 3 to 0; backdropMode is 0x10000
        // shifted left by the season, for example 0x20000 for season 1.
        Phone.press(Phone.KEY_7);
        Phone.pause(300);
        assertEquals((season + 1) % 4, game.seasons.season);
        assertEquals(0x10000 << game.seasons.season, game.backdropMode);
        Phone.moveCursorTo(5, 6);
        // KEY_1 and KEY_3 at (5,6) must leave placeReq and placeColumnReq false after 200 ms.
        Phone.press(Phone.KEY_1);
        Phone.pause(200);
        assertFalse(Game.placeReq);
        Phone.press(Phone.KEY_3);
        Phone.pause(200);
        assertFalse(Game.placeColumnReq);
        assertTrue(game.fps > 0);
    }

    @Test
    public void h_aLevelWithoutTargetsIsCompleteAndSaved() throws Exception {
        Phone.waitForSettledPlay();
        final int level = Game.level;
        // Every cell with any bit of 0xec0000 becomes 0x10000, the value RulesTest calls FLOOR.
        // 0xec0000 covers TILE1, TILE2, SILVER and GOLD as named there, plus 0x800000, so no
        // target is left on the board.
        for (int r = 0; r < 11; r++) {
            for (int c = 0; c < 13; c++) {
                if ((Game.cells[r][c] & 0xec0000) != 0) {
                    Game.cells[r][c] = 0x10000;
                }
            }
        }
        // The game notices this by itself and shows dialog 4; FIRE then moves on to the next
        // level.
        Phone.waitForDialog(4);
        Phone.press(Phone.FIRE);
        Phone.waitForLevel(level + 1);
        // Record 1 of the Level store holds the finished level in byte 0 and the low byte of the
        // score in byte 1.
        RecordStore store = RecordStore.openRecordStore("Level", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(level, saved[0]);
        assertEquals(Game.score & 0xff, saved[1] & 0xff);
    }

    @Test
    public void i_aTimedLevelEndsWhenItsMinuteIsUp() {
        // # skips level by level up to 5; one more # leads into level 6 through dialog 3, with
        // delayTicks at 60.
        while (Game.level < 5) {
            Phone.nextLevelByDebugKey();
        }
        Phone.press(Phone.KEY_POUND);
        Phone.waitForDialog(3);
        assertEquals(6, Game.level);
        assertEquals(60, Game.delayTicks);
        Phone.waitForState(12);
        // KEY_STAR in play brings delayTicks down to 3 or less, so the time runs out; dialog 5
        // follows, and FIRE goes on to level 7.
        Phone.press(Phone.KEY_STAR);
        assertTrue(Game.delayTicks <= 3);
        Phone.waitForDialog(5);
        Phone.press(Phone.FIRE);
        Phone.waitForLevel(7);
    }
}
