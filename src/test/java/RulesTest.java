/*
 * Calls Game's board methods directly, using reflection for those not visible here, on the static
 * board of the running game. Sound is answered no, spawnMask limits new pieces to the kinds in
 * 0x2F, and bonusDrawer.countdown is set high once for the class. Before each test every cell is
 * made VOID with its flags cleared. Each test then lays out only the cells it needs with put and
 * checks cells, cellFlags and game counters. Some tests change shared fields such as level, state
 * or boardChanged and reset them at the end.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The board rules the play jobs rest on, run through Game's own methods on the running game while
 * it waits in the main menu, where its thread leaves the board alone.
 */
public class RulesTest {
    /**
     * Cell bits as the tests use them: the low 16 bits hold a piece's kind and the higher bits
     * mark the cell and the piece on it; JOKER sets all 16 kind bits.
     */
    private static final int FLOOR = 0x10000, VOID = 0x20000, SOURCE = 0x100000, TILE1 = 0x40000, TILE2 = 0x80000,
            SILVER = 0x200000, GOLD = 0x400000, BOMB = 0x1000000, JOKER = 0x2000000 | 0xffff, QUAKE = 0x4000000,
            CHAMELEON = 0x8000000, TIME = 0x10000000, X2 = 0x20000000, X3 = 0x40000000;
    /**
     * cellFlags bits: MATCHED marks a cell that is in a line, and PENDING marks one that has not
     * yet been scored.
     */
    private static final int MATCHED = 0x10000, PENDING = 0x1000000;

    private static Game game;

    @BeforeClass
    public static void startGame() {
        Phone.startToMenu(false);
        game = AgeOfJapan.instance.game;
        game.spawnMask = 0x2F;
        game.bonusDrawer.countdown = 1000;
    }

    /** Every cell void, the cell marks cleared. */
    @Before
    public void clearBoard() {
        for (int r = 0; r < 11; r++) {
            for (int c = 0; c < 13; c++) {
                Game.cells[r][c] = VOID;
                Game.cellFlags[r][c] = 0;
            }
        }
    }

    /**
     * Finds the first declared method with this name regardless of its parameter types, makes it
     * accessible and invokes it on game; primitive results come back boxed, so callers cast them
     * to Boolean.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (Method m : Game.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Writes the values into consecutive columns of one row, starting at col.
     */
    private static void put(int row, int col, int... values) {
        for (int i = 0; i < values.length; i++) {
            Game.cells[row][col + i] = values[i];
        }
    }

    private static boolean marked(int row, int col) {
        return (Game.cellFlags[row][col] & MATCHED) != 0;
    }

    @Test
    public void threeInARowOrColumnMatchAndTheJokerStandsForAnyColour() throws Exception {
        // Row 2 (1, 1, 2, 1) has no line; row 5 has three 4s; row 7 matches 8, joker, 8 but not
        // the 2; column 8 has three 32s.
        put(2, 2, FLOOR | 1, FLOOR | 1, FLOOR | 2, FLOOR | 1);
        put(5, 2, FLOOR | 4, FLOOR | 4, FLOOR | 4);
        put(7, 2, FLOOR | 8, JOKER | FLOOR, FLOOR | 8, FLOOR | 2);
        for (int r = 3; r <= 5; r++) {
            put(r, 8, FLOOR | 32);
        }
        // settleCells(true) only reports that a line exists; settleCells(false) also marks the
        // line and flags its cells PENDING.
        assertTrue((Boolean) call("settleCells", true));
        for (int c = 2; c <= 10; c++) {
            assertFalse("a quiet check leaves no mark", marked(5, c));
        }
        assertTrue((Boolean) call("settleCells", false));
        assertTrue(marked(5, 2) && marked(5, 3) && marked(5, 4));
        assertTrue(marked(7, 2) && marked(7, 3) && marked(7, 4));
        assertFalse(marked(7, 5));
        assertTrue(marked(3, 8) && marked(4, 8) && marked(5, 8));
        assertFalse(marked(2, 2) || marked(2, 3) || marked(2, 5));
        assertEquals(PENDING, Game.cellFlags[5][3] & PENDING);

        clearBoard();
        // A source carrying kind 1 at (2,5) does not extend 1, 2, 1, and column 2 has only two 1s.
        put(2, 2, FLOOR | 1, FLOOR | 2, FLOOR | 1, SOURCE | 1);
        put(3, 2, FLOOR | 1, FLOOR | 1);
        assertFalse("no line of three, and a source is no piece", (Boolean) call("settleCells", true));
    }

    @Test
    public void piecesFallFromTheSourceAndSlideDiagonally() throws Exception {
        put(0, 3, SOURCE);
        put(1, 3, FLOOR);
        put(2, 3, FLOOR);
        put(3, 3, FLOOR, FLOOR);
        assertTrue((Boolean) call("canFall") || (Boolean) call("spreadAll"));
        // spreadAll is repeated until it returns false, at most 20 times; after that canFall must
        // be false and every floor must hold kind bits within 0x7ff.
        for (int i = 0; i < 20 && (Boolean) call("spreadAll"); i++) {
        }
        assertFalse((Boolean) call("canFall"));
        for (int[] cell : new int[][] {{1, 3}, {2, 3}, {3, 3}, {3, 4}}) {
            assertTrue("a piece in " + cell[0] + "," + cell[1], (Game.cells[cell[0]][cell[1]] & 0x7ff) != 0);
        }
        // The source stays as it was, and the void at (2,4) is not filled.
        assertEquals(SOURCE, Game.cells[0][3]);
        assertEquals(VOID, Game.cells[2][4]);

        clearBoard();
        // the edge columns: a piece slides into the hole beside it, nothing beyond the board is read
        put(3, 0, FLOOR | 1);
        put(4, 0, FLOOR | 2, FLOOR);
        put(3, 12, FLOOR | 4);
        put(4, 11, FLOOR, FLOOR | 8);
        assertTrue((Boolean) call("spreadAll"));
        assertEquals(FLOOR | 1, Game.cells[4][1]);
        assertEquals(FLOOR, Game.cells[3][0]);
        assertEquals(FLOOR | 4, Game.cells[4][11]);
        assertEquals(FLOOR, Game.cells[3][12]);
    }

    @Test
    public void aStoneFallsIntoAHoleAndVanishesAboveTheVoidLeavingItsTile() throws Exception {
        put(1, 4, FLOOR | 1);
        put(2, 4, 0x800000 | TILE1);
        put(3, 4, FLOOR);
        // spreadAll runs with checkingMove true, as it is in settled play.
        game.checkingMove = true;
        call("spreadAll");
        // The stone dropped onto the floor above the void and was removed there with a mark, and
        // the piece 1 from above fell onto the tile the stone left.
        assertEquals("the stone left its tile behind", TILE1 | 1, Game.cells[2][4]);
        assertEquals("the stone is gone above the void", FLOOR, Game.cells[3][4]);
        assertTrue(marked(3, 4));
        assertTrue(Game.boardChanged);

        clearBoard();
        put(9, 6, 0x800000 | FLOOR);
        put(10, 6, FLOOR);
        call("spreadAll");
        assertEquals("the stone is gone on the bottom row", FLOOR, Game.cells[10][6]);
        assertEquals(FLOOR, Game.cells[9][6]);
        // boardChanged is cleared so that it does not carry into other tests.
        Game.boardChanged = false;
    }

    @Test
    public void aTimedStageTakesTheSeasonOfItsLevelAsItsBackdropDoes() {
        int stage = game.stageFlags, level = Game.level, score = Game.score;
        // stageFlags 0x100000 is treated here as a timed stage. Level 11 must give season 1,
        // backdropMode 0x20000 (0x10000 << 1) and a three-entry bonusTable; the three fields are
        // restored afterwards.
        game.stageFlags = 0x100000;
        Game.level = 11;
        Game.score = 480;
        game.seasons.spawnSeasonParticles(Game.level);
        assertEquals(1, game.seasons.season);
        assertEquals(0x20000, game.backdropMode);
        assertEquals(3, game.bonusTable.length);
        game.stageFlags = stage;
        Game.level = level;
        Game.score = score;
    }

    @Test
    public void eachConnectedGroupScoresTenAPieceTimesItsMultiplier() throws Exception {
        int score = Game.score;
        // Row 2 scores 3 × 10 × 2 = 60. Row 5 scores 120 = 4 × 10 × 3, so when X2 and X3 are in
        // one group only the larger multiplier counts. Row 8 scores 30.
        put(2, 2, FLOOR | 1, FLOOR | 1, FLOOR | 1 | X2);
        put(5, 2, FLOOR | 2, FLOOR | 2, FLOOR | 2 | X2, FLOOR | 2 | X3);
        put(8, 2, FLOOR | 4, FLOOR | 4, FLOOR | 4);
        for (int r : new int[] {2, 5, 8}) {
            for (int c = 2; c <= 5; c++) {
                if ((Game.cells[r][c] & 0xffff) != 0) {
                    Game.cellFlags[r][c] = MATCHED | PENDING;
                }
            }
        }
        game.popupData = null;
        call("collectBonuses");
        assertEquals(score + 60 + 120 + 30, Game.score);
        // bestCombo keeps the largest group score, and popupData holds five values per group, 15
        // for three groups.
        assertEquals(120, game.bestCombo);
        assertEquals(3 * 5, game.popupData.length);
        assertEquals(0, Game.cellFlags[5][3] & PENDING);
    }

    @Test
    public void locksAndTilesStepDownOneMatchAtATime() throws Exception {
        // Each cell takes one match: GOLD drops to SILVER and keeps its piece, SILVER opens to
        // FLOOR, TILE2 becomes TILE1 and loses its piece, and TILE1 and the plain piece both leave
        // FLOOR.
        put(4, 2, GOLD | 1, SILVER | 2, TILE2 | 4, TILE1 | 8, FLOOR | 16);
        for (int c = 2; c <= 6; c++) {
            Game.cellFlags[4][c] = MATCHED;
        }
        game.sparkData = null;
        game.updateCells();
        assertEquals("gold turns silver, its piece kept", SILVER | 1, Game.cells[4][2]);
        assertEquals("silver opens and its piece goes", FLOOR, Game.cells[4][3]);
        assertEquals("a two-match tile needs one more", TILE1, Game.cells[4][4]);
        assertEquals(FLOOR, Game.cells[4][5]);
        assertEquals(FLOOR, Game.cells[4][6]);
        // The four stepped cells give four values each in sparkData; the plain piece adds none.
        assertEquals("one break effect a step", 4 * 4, game.sparkData.length);
    }

    @Test
    public void theLevelIsDoneOnlyWhenNoTileOrLockIsLeft() throws Exception {
        Game.level = 3;
        // A TILE1 at (3,4) keeps level 3 unfinished, so state stays 6. Replacing it with FLOOR
        // finishes the level, even with a stone at (6,6), which sets subState 4 with state 14 or
        // 15.
        put(3, 3, FLOOR | 1, TILE1);
        call("checkLevelDone");
        assertEquals(6, Game.state);
        put(3, 4, FLOOR);
        put(6, 6, 0x800000 | FLOOR);
        call("checkLevelDone");
        assertEquals(4, Game.subState);
        assertTrue(Game.state == 14 || Game.state == 15);
        // On level 6, the same board leaves subState at 0.
        Game.state = 6;
        Game.level = 6;
        Game.subState = 0;
        call("checkLevelDone");
        assertEquals("a timed level never ends on targets", 0, Game.subState);
        Game.level = 0;
    }

    @Test
    public void bombClearsItsNeighboursQuakeShakesAndScoresTimeAddsSeconds() throws Exception {
        // The bomb at (5,5) sits in a line of 1s, and its neighbours alternate 2 and 8 so they
        // form no line of their own, yet all nine cells must be marked.
        put(5, 4, FLOOR | 1, FLOOR | 1 | BOMB, FLOOR | 1);
        put(4, 4, FLOOR | 2, FLOOR | 8, FLOOR | 2);
        put(6, 4, FLOOR | 8, FLOOR | 2, FLOOR | 8);
        assertTrue((Boolean) call("settleCells", false));
        for (int r = 4; r <= 6; r++) {
            for (int c = 4; c <= 6; c++) {
                assertTrue("bomb neighbour " + r + "," + c, marked(r, c));
            }
        }

        clearBoard();
        // A TIME piece in a line adds timeStep to delayTicks: 100 + 10 = 110.
        Game.timeStep = 10;
        Game.delayTicks = 100;
        put(2, 2, FLOOR | 1, FLOOR | 1 | TIME, FLOOR | 1);
        call("settleCells", false);
        assertEquals(110, Game.delayTicks);

        clearBoard();
        // The index (3r + c) mod 5 changes by 1 along a row and by 3 down a column, so no three
        // cells in a line share a kind until row 9 gets three 64s, one of them with QUAKE.
        for (int r = 1; r <= 9; r++) {
            for (int c = 2; c <= 10; c++) {
                Game.cells[r][c] = FLOOR | (1 << ((r * 3 + c) % 5));
            }
        }
        put(9, 2, FLOOR | 64, FLOOR | 64 | QUAKE, FLOOR | 64);
        int score = Game.score;
        call("settleCells", false);
        assertTrue("the quake pauses play to shake", game.paused);
        // The quake's points are held in chainValue, a multiple of ten, until collectBonuses adds
        // exactly that amount to score.
        int shaken = Game.chainValue;
        assertTrue(shaken > 0 && shaken % 10 == 0);
        call("collectBonuses");
        assertEquals(score + shaken, Game.score);
        // Fifteen calls of updatePaused must end the shaking.
        for (int i = 0; i < 15; i++) {
            game.ticker.updatePaused();
            Phone.pause(60);
        }
        assertFalse("the shaking stops after 15 steps", game.paused);
    }

    @Test
    public void theChameleonChangesColourEveryThreeSeconds() throws Exception {
        put(3, 3, FLOOR | 4 | CHAMELEON);
        // With lastSpawnCheck equal to now, no change is due; setting it 3001 ms earlier makes one
        // due. The new kind must be a single bit allowed by spawnMask 0x2F and differ from 4,
        // while the FLOOR and CHAMELEON bits stay.
        game.lastSpawnCheck = game.now;
        call("updateBombs");
        assertEquals(4, Game.cells[3][3] & 0xffff);
        game.lastSpawnCheck = game.now - 3001;
        call("updateBombs");
        int kind = Game.cells[3][3] & 0xffff;
        assertTrue(kind != 4 && (kind & 0x2F) == kind && Integer.bitCount(kind) == 1);
        assertEquals(FLOOR | CHAMELEON, Game.cells[3][3] & 0xffff0000);
    }
}
