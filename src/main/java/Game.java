/*
 * Runs the whole game on one background thread: the constructor builds the helper objects and
 * starts a loop that dispatches on the static state number to one update method per pass and then
 * repaints. The board is two parallel 11 by 13 int grids. cells holds each piece's element bit and
 * kind bits, and cellFlags holds marks for matching, clearing and picked bonuses; both are statics
 * shared with the helpers. Request flags such as placeReq, moveUpReq and restartReq are only
 * cleared in this class, so other classes raise them and the update methods serve them on the game
 * thread. Each board pass moves pieces down with canFall, spreadAll and spreadFlags, finds runs of
 * three with settleCells, and scores connected groups with collectBonuses and floodClear. initGame
 * loads strings, level table and images once, startLevel loads each level, and shutdown releases
 * everything and ends the midlet.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class Game implements Runnable {

    public AgeOfJapan midlet;
    public Thread thread;
    public static GameScreen screen;
    public BonusDrawer bonusDrawer;
    public static HudRenderer hud;
    public SeasonLayer seasons;
    public static MenuLayout dialog;
    public GameTicker ticker;
    /**
     * Frames counted in the last second; run copies frameCount here and zeroes it once more than
     * 1000 ms have passed.
     */
    public int fps;
    public int frameCount = 0;
    public long now;
    public long lastFpsTime = 0L;
    public long lastStepTime = 0L;
    public long lastBlinkTime = 0L;
    public long lastBoardCheck = 0L;
    public long lastMoveTime = 0L;
    public long lastTickTime = 0L;
    public long lastPulseTime = 0L;
    public long lastEffectTick = 0L;
    public long lastSpawnCheck = 0L;
    public long lastSave = 0L;
    public long lastScrollTime = 0L;
    public long lastClockTime = 0L;
    public long lastHintTime = 0L;
    public long lastSpriteTime = 0L;
    public long lastShakeTime = 0L;
    public long lastSelectTime = 0L;
    public long lastIntroTime = 0L;
    public long lastSplashTime = 0L;
    /**
     * Loop condition for run; shutdown clears it first, which also makes a second shutdown call
     * return at once.
     */
    public boolean running = true;
    /**
     * True at start so the first updateIntro or updateGame pass calls startLevel; updateSelect
     * sets it again for a restart.
     */
    public static boolean levelPending = true;
    public static boolean seasonPending;
    /**
     * Makes updateInit call initGame only on its first pass.
     */
    public boolean initPending = true;
    /**
     * True at start so the first menu pass advances the menu season and spawns its particles.
     */
    public static boolean seasonChangePending = true;
    /**
     * Holds canFall's result from the latest board check, cleared again when spreadAll moves
     * nothing; it gates the match check and updateHighlight.
     */
    public static boolean hasMoves = false;
    public static boolean popupVisible;
    /**
     * Cursor cell; cursorRow indexes the first dimension of cells (0..10) and cursorCol the second
     * (0..12).
     */
    public static int cursorCol;
    public static int cursorRow;
    /**
     * Source cell of a swap, copied from the cursor by the shiftReq check when one of its
     * neighbour swaps could match.
     */
    public static int selCol;
    public static int selRow;
    /**
     * Target of a swap; updateSwap only accepts it when it is the source cell itself or one of its
     * four orthogonal neighbours.
     */
    public static int swapCol;
    public static int swapRow;
    public static boolean inGrid = false;
    /**
     * Swap phase flags for updateSwap: selecting starts a swap, firstPicked marks the slide half,
     * and swapping marks an exchange that must be undone on the next check because it made no
     * match.
     */
    public static boolean selecting = false;
    public static boolean swapping = false;
    public static boolean firstPicked = false;
    /**
     * One-shot cursor moves; moveCursor serves at most one per call, in the order up, down, left,
     * right, and clears only that one.
     */
    public static boolean moveUpReq = false;
    public static boolean moveDownReq = false;
    public static boolean moveLeftReq = false;
    public static boolean moveRightReq = false;
    public static boolean moveRequested = false;
    public static boolean quitReq = false;
    /**
     * Set by startLevel and by updateCells whenever cells are cleared; nothing in this class
     * clears it.
     */
    public boolean boardDirty;
    /**
     * While true a removal is animating: updateGame calls ticker.updateRemoval and skips the fall
     * and match checks.
     */
    public static boolean boardChanged = false;
    public boolean cellTouched = false;
    /**
     * Asks the highlight branch of updateGame to strip picked bonus flags with clearSelectionFlags
     * once the board is busy again.
     */
    public boolean clearPending = false;
    /**
     * False right after loadLevel and set true before the first match check of a level; it changes
     * how spreadAll and spreadFlags treat cells with the 0x800000 kind bit.
     */
    public boolean checkingMove;
    /**
     * While set, updateBombs re-rolls cells carrying 0x8000000 every 3 s; updateCells clears it
     * when such a cell is removed.
     */
    public boolean bombPending = false;
    /**
     * Set by settleCells when a matched cell passes BonusDrawer.hasQuakeFlag; collectBonuses then
     * takes its short scoring path and clears it.
     */
    public boolean bonusTriggered;
    public boolean paused = false;
    public static boolean removeReq = false;
    public static boolean shiftReq = false;
    public static boolean reloadRecordsReq = false;
    /**
     * Intro progress: computeLayout starts it at the number of blank left columns and updateIntro
     * adds one every 100 ms until it equals targetSteps.
     */
    public int stepIndex;
    /**
     * Counts 100 ms steps in updateSelect's wait for subStates 2 and 3; at 15 play starts.
     * computeLayout resets it for each level.
     */
    public int waitSteps;
    /**
     * Intro length in 100 ms steps, twice the larger of the last non-blank column and row index,
     * computed by computeLayout.
     */
    public int targetSteps;
    /**
     * Count of fully blank columns on the left edge found by computeLayout.
     */
    public int leftBlanks;
    /**
     * Drawn anew by computeLayout for each level from RandomUtil.randomBelow(4).
     */
    public static int bgVariant;
    // low 16 bits hold the element type, the upper bits the cell flags
    public static int[][] cells;
    /**
     * Forty packed level entries from resource d1; entry level - 1 is split by loadBackground into
     * spawnMask, stageFlags and levelHighFlags.
     */
    public int[] levelData;
    /**
     * Parallel to cells: 0x10000 marks a matched or placed cell, 0x20000 with one bit of
     * 0x40000..0x100000 and one of 0x200000..0x800000 marks a bonus picked by spawnRandomBonus,
     * and 0x1000000 marks a matched cell waiting for collectBonuses.
     */
    public static int[][] cellFlags;
    public static boolean placeReq = false;
    public static boolean placeColumnReq = false;
    public static boolean seasonReq = false;
    /**
     * Mode run dispatches on: 1 runs updateInit, 3 to 5 updateFade, 6 to 10 updateMenu, 11
     * updateIntro, 12 updateGame, 13 updateGrid, 14 updateSubState, 15 updateSelect, 16 updateHelp
     * and 17 updateCredits; 0 and any unlisted value do nothing.
     */
    public static int state = 1;
    /**
     * Set back to 0 after each removeReq and on a restart.
     */
    public static int aimMode = 0;
    public static boolean helpReq;
    public static boolean creditsReq;
    public static int level;
    /**
     * Starts at 5 for a new game; each removeReq costs one, and every fourth consecutive matching
     * board check adds one unless it is exactly 99.
     */
    public static int moves = 5;
    /**
     * Seconds left in the level: startLevel sets 60 or 240 from stageFlags, updateDelay takes one
     * per second in state 12, and each matched cell passing hasTimeFlag adds timeStep.
     */
    public static int delayTicks;
    /**
     * Seconds one time bonus adds; startLevel sets it to 10.
     */
    public static int timeStep;
    public int bubbleTimer;
    public static int score = 0;
    /**
     * Per-level totals reset by startLevel: roundScore sums every chain value scored, bestCombo
     * keeps the largest single one.
     */
    public int roundScore;
    public int bestCombo;
    /**
     * Moves granted this level by the fourth-match rule in updateGame.
     */
    public int earnedMoves;
    /**
     * Points of the group being scored: floodClear adds 10 per connected cell, then
     * bonusDrawer.applyFlagMultipliers may change it before collectBonuses adds it to the score.
     */
    public static int chainValue;
    public int scoreTotal;
    /**
     * Element bits allowed this level, the low 16 bits of the level entry; randomFlagBit only
     * returns bits set here.
     */
    public int spawnMask;
    /**
     * Bits 24 to 30 of the level entry.
     */
    public int levelHighFlags;
    /**
     * Bits 16 to 20 of the level entry: one of 0x10000..0x80000 picks a fixed background, while
     * 0x100000 picks a background per ten levels, a 60 second clock, subState 3 instead of 2 after
     * the intro, and subState 5 instead of enterLoadingState when the clock runs out.
     */
    public int stageFlags;
    // season bit 0x10000..0x80000 of the particles SeasonLayer spawns
    public int backdropMode;
    // seconds played in the current level
    public static int elapsedSeconds;
    /**
     * Floating number popups, five ints each: x, current y, a phase cycling through -3..2, the
     * start y, and the value shown; null when there are none, with popupTemp as the scratch copy
     * used to grow or shrink it.
     */
    public int[] popupData;
    public int[] popupTemp;
    /**
     * Clock effects, four ints each: effect type 0 or 1, pixel x, pixel y, and a value from
     * RandomUtil.randomBelow(2).
     */
    public int[] sparkData;
    public int[] sparkTemp;
    /**
     * Cell effects added while a level loads, four ints each: 13 plus RandomUtil.randomBelow(27),
     * board column, board row, and a counter starting at 0.
     */
    public int[] bubbleData;
    public int[] bubbleTemp;
    public Image backImage;
    /**
     * Off-screen image made once, sized from the first background loaded, and kept across levels.
     */
    public Image backBuffer;
    public Image textBarImage1;
    public Image textBarImage2;
    public static Image cellImage;
    public Image elementsDelImage;
    public Image sparkImage;
    public Image silverBreakImage;
    public Image goldBreakImage;
    public Image cursorImage;
    public Image broomImage;
    public Image bonusBackImage;
    public Image locksImage;
    public Image stoneImage;
    public Image popupCornersImage;
    public int cellWidth;
    public int cellHeight;
    /**
     * Set to 500 by startLevel.
     */
    public int timeLeft;
    public int stepCount = 0;
    /**
     * Consecutive board checks that found a match; a check with no match and startLevel reset it
     * to 0.
     */
    public static int dropCounter;
    /**
     * Pixel offsets of the two cells during a swap's slide, plus or minus half a cell along the
     * swap axis and zero across it; set back to 0 once the exchange is done.
     */
    public int swapFromX;
    public int swapFromY;
    public int swapToX;
    public int swapToY;
    /**
     * Kind bits that make a cell a fixed obstacle for falling; spreadAll sets it to 0xe20000 while
     * checkingMove is true and to 0x620000 otherwise, and canFall reuses whatever value spreadAll
     * left.
     */
    public int flagMask;
    /**
     * Pixel position of the board's top-left cell, recomputed per level by computeLayout and used
     * for popups and effects.
     */
    public int boardX;
    public int boardY;
    /**
     * Music requests; updateFade and enterLoadingState raise theirs only while
     * MidiPlayer.soundEnabled is set.
     */
    public static boolean pendingStop = false;
    public static boolean pendingMenuMusic = false;
    public static boolean pendingLevelMusic = false;
    public static boolean pendingGameOverMusic = false;
    public static boolean pendingSoundToggle = false;
    public static MidiPlayer midi;
    public static int currentTrack = -1;
    public static AnimatedSprite menuArrows;
    public AnimatedSprite boardSprite;
    public AnimatedSprite labelSprite;
    public AnimatedSprite bonusPainter;
    public AnimatedSprite boardPainter;
    public AnimatedSprite buttonPainter;
    public AnimatedSprite timerPainter;
    public AnimatedSprite dialogPainter;
    public AnimatedSprite hintPainter;
    public AnimatedSprite effectPainter;
    public AnimatedSprite sparkPainter;
    public AnimatedSprite bubblePainter;
    public AnimatedSprite popupPainter;
    public AnimatedSprite leafPainter;
    public AnimatedSprite helpPainter;
    public AnimatedSprite creditsPainter;
    public int[][] tileLayout;
    public int[] rowOffsets;
    public int[] colOffsets;
    public int[] rowHeights;
    public int[][] spawnTable;
    public int[] spawnWeights;
    public int[][] dropTable;
    public int[] dropWeights;
    public int[][] fillTable;
    public int[][] bonusTable;
    /**
     * Cleared by startLevel.
     */
    public boolean levelReady;
    public Image logo1;
    public Image logo2;
    public Image introImage;
    public Image titleImage;
    public Image back1Image;
    public Image back3Image;
    public Image back2Left;
    public Image back2Right;
    public Image markerImage;
    public Image arrowsImage;
    /**
     * Menu geometry, computed once by initLayout from the frame images and the arrow sprite's
     * frame size.
     */
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int buttonX;
    public static int leftButtonY;
    public static int rightButtonY;
    public static int noticeX;
    public static int noticeY;
    public static int noticeWidth;
    public static int noticeHeight;
    public static int scrollPos = 0;
    public static boolean scrollable;
    public static boolean scrollReset;
    /**
     * Menu season, chosen randomly in initLayout, advanced by updateMenu and copied into seasons
     * when a new game starts.
     */
    public static int season;
    /**
     * Starts an arrow blink; updateMenu runs two 100 ms frames and then clears whichever flag is
     * set, the left one first if both are.
     */
    public static boolean blinkLeft = false;
    public static boolean blinkRight = false;
    /**
     * Character grid input created in initGame with the save label; state 13 ticks it.
     */
    public static CharGridInput gridMenu;
    public RecordStorage storage;
    /**
     * Option bits, all four low bits set by default: 2 enables updateHighlight, 4 the bubble and
     * spark effect updates, and 8 the number popups.
     */
    public static int settingsFlags = 15;
    /**
     * True once creditLines holds the full menuLabels list instead of menuLabelsAlt.
     */
    public static boolean altMenu;
    public static String[] optionItems;
    public static boolean deleteOptionsReq = false;
    public static String[] creditLines;
    public static String[] menuLabels;
    public static String[] menuLabelsAlt;
    public static int subState;
    /**
     * Dialog texts: entry i is the string for key str(i + 1) split at '/', with parts equal to
     * "null" turned into Java nulls.
     */
    public static String[][] strRows;
    /**
     * Base texts; updateSubState writes sub1 and sub2 back into strRows after showing a row with a
     * number or prefix added.
     */
    public String saveLabel;
    public String sub1;
    public String sub2;
    public static String onText;
    public static String offText;
    public static String[] seasonNames;
    public static String[] labels;
    public static String creditsText;
    public static String helpText;
    public static String[] bonusNames;
    public static boolean restartReq = false;
    /**
     * Set to 0 in initGame and in startLevel.
     */
    public static int loadPhase;
    public static boolean cheatActive = false;
    public static boolean keyStepOne = false;
    public static boolean keyStepTwo = false;
    /**
     * Translation table from resource s1; initSound still needs it after loadStrings, and shutdown
     * drops it.
     */
    private StringTable strings;

    /**
     * Every helper is created with this instance before the thread starts, because the first loop
     * pass reaches initGame, which calls hud, bonusDrawer and seasons.
     */
    public Game(AgeOfJapan midlet, Display display) {
        this.midlet = midlet;
        screen = new GameScreen(this);
        bonusDrawer = new BonusDrawer(this);
        hud = new HudRenderer(this);
        seasons = new SeasonLayer(this);
        dialog = new MenuLayout(this);
        ticker = new GameTicker(this);
        startThread();
    }

    /**
     * Serves three board requests between frames. A placed cell becomes exactly 0x10000, losing
     * its element and other kind bits, and is the only marked cell; boardChanged with a restarted
     * board sprite then plays the removal, which keeps the fall and match checks off while
     * boardChanged stays set.
     */
    private void applyPending() {
        if (placeReq) {
            int cellRow = cursorRow;
            int cellCol = cursorCol;

            cells[cellRow][cellCol] = 0x10000;

            clearMarks();
            cellFlags[cellRow][cellCol] |= 0x10000;

            boardChanged = true;
            boardSprite.animIndex = 0;
            boardSprite.tick = 0;
            lastMoveTime = now;
            placeReq = false;
        }

        if (placeColumnReq) {
            int cellCol = cursorCol;

            clearMarks();

            // Each of the 11 rows in the cursor column is replaced when it has none of the kind
            // bits 0xf20000, or when it has 0x200000; cells with other kinds, such as 0x100000,
            // stay.
            for (int row = 0; row < 11; row++) {
                if ((cells[row][cellCol] & 0xf20000) == 0 || (cells[row][cellCol] & 0x200000) == 0x200000) {
                    cells[row][cellCol] = 0x10000;
                    cellFlags[row][cellCol] |= 0x10000;
                }
            }

            boardChanged = true;
            boardSprite.animIndex = 0;
            boardSprite.tick = 0;
            lastMoveTime = now;
            placeColumnReq = false;
        }

        // seasons.season steps 0, 1, 2, 3 and back to 0; spawnSeasonParticles gets -1 here, as in
        // the menu, rather than a level number.
        if (seasonReq) {
            seasons.season++;
            seasons.season %= 4;
            seasons.spawnSeasonParticles(-1);
            seasonReq = false;
        }
    }

    /**
     * Loads everything once on the game thread, and the order matters: strings come before
     * CharGridInput, which takes saveLabel, and before initLayout, which builds the menu lists
     * from menuLabels; storage must exist before initLayout reads the saved level; initSound still
     * reads strings. Each load swallows its exceptions, so a missing resource or record leaves
     * defaults or nulls behind.
     */
    private void initGame() {
        BitmapFont.loadPages(AgeOfJapan.instance, "/fonts/");
        BitmapFont.loadDefaultFont(AgeOfJapan.instance, "/fonts/");

        // The board arrays are made once and reused by every level; loadLevel overwrites the cells
        // its file names.
        cells = new int[11][13];
        cellFlags = new int[11][13];

        loadStrings();
        loadLevelTable();
        loadLogoImages();
        loadMenuImages();
        loadImages();

        hud.initLevelData();
        storage = new RecordStorage(this);

        try {
            storage.loadName();
        } catch (Exception _ex) {
        }
        gridMenu = new CharGridInput(7, 4, Screen.width / 12, Screen.height / 10,
                1, 8, saveLabel, this);

        loadPhase = 0;
        try {
            storage.loadOptions();
        } catch (Exception _ex) {
        }

        initLayout();
        initSound();
    }

    private void loadLogoImages() {
        try {
            logo1 = Image.createImage("/logo_1.png");
            logo2 = Image.createImage("/logo_2.png");
            introImage = Image.createImage("/intro.png");
            arrowsImage = Image.createImage("/menu_arrows.png");
        } catch (Exception _ex) {
        }
    }

    private void loadMenuImages() {
        try {
            titleImage = Image.createImage("/menu_age_of_japan.png");
            back1Image = Image.createImage("/menu_back_1.png");
            back3Image = Image.createImage("/menu_back_3.png");
            back2Left = Image.createImage("/menu_back_2_l.png");
            back2Right = Image.createImage("/menu_back_2_r.png");
            markerImage = Image.createImage("/menu_circle.png");
        } catch (Exception _ex) {
        }
    }

    /**
     * Derives the menu geometry from the frame images and the menu arrows. Example: on a 240 wide
     * screen with 20 pixel side pieces, innerWidth = 240 - 40 = 200. With a title frame height of
     * 30, buttonX = leftMargin + 10.
     */
    private void initLayout() {
        // Worked example with a 240 by 320 screen, 20 pixel side pieces, a 40 pixel top frame, a
        // 30 pixel bottom frame and a 40 by 30 arrow frame: menuWidth 200, menuHeight 250, buttonX
        // 100, leftButtonY 50, rightButtonY 250, noticeX 30, noticeY 90, noticeWidth 180,
        // noticeHeight 150.
        menuX = back2Left.getWidth();
        menuY = back1Image.getHeight();
        menuWidth = Screen.width - (back2Left.getWidth() + back2Right.getWidth());
        menuHeight = Screen.height - (back1Image.getHeight() + back3Image.getHeight());
        // The first menu pass advances this random pick once more, since seasonChangePending
        // starts true.
        season = RandomUtil.randomBelow(3);
        buttonX = menuX + (menuWidth - menuArrows.frameWidth) / 2;
        // The two arrow rows sit a third of a frame height inside the menu's top and bottom, and
        // the notice box fills the space between them with that same third as its margin;
        // frameHeight / 3 is integer division, so 2 * (h / 3) can be smaller than 2 * h / 3.
        leftButtonY = menuY + menuArrows.frameHeight / 3;
        rightButtonY = (menuY + menuHeight) - menuArrows.frameHeight - menuArrows.frameHeight / 3;
        noticeX = menuX + menuArrows.frameHeight / 3;
        noticeY = leftButtonY + menuArrows.frameHeight + menuArrows.frameHeight / 3;
        noticeWidth = menuWidth - 2 * (menuArrows.frameHeight / 3);
        noticeHeight = (menuHeight - 4 * (menuArrows.frameHeight / 3)) - 2 * menuArrows.frameHeight;
        // the alternative menu leaves out the second entry
        menuLabelsAlt = new String[menuLabels.length - 1];
        menuLabelsAlt[0] = menuLabels[0];
        for (int i = 2; i < menuLabels.length; i++) {
            menuLabelsAlt[i - 1] = menuLabels[i];
        }

        // Reads the saved level before score is tested below; a failed read leaves score at 0.
        try {
            storage.loadLevel();
        } catch (Exception _ex) {
        }

        // A zero score after loading picks the shorter list; updateGame switches to the full list
        // on its first play frame.
        if (score == 0) {
            altMenu = false;
            creditLines = menuLabelsAlt;
        } else {
            altMenu = true;
            creditLines = menuLabels;
        }
    }

    private void initSound() {
        // Needs strings, so it runs after loadStrings; the priority comes from the SOUND_PRIORITY
        // table entry.
        midi = new MidiPlayer(HudRenderer.musicPaths);
        midi.setPriorityByName(strings.translate("SOUND_PRIORITY"));
    }

    /**
     * Advances to the next level and resets the per-level counters. Worked example: from level 4
     * the stored level record is deleted and written again, level becomes 5 and lvl/5.dat is read;
     * a new game enters with level 0, so only the delete runs and lvl/1.dat is read.
     */
    private void startLevel() {
        if (level != 0) {
            try {
                RecordStorage.deleteLevel();
                storage.saveLevel();
            } catch (Exception _ex) {
            }
        } else {
            RecordStorage.deleteLevel();
        }
        // Cleared before loadLevel, which adds one effect for each 0x200000 or 0x400000 cell it
        // reads, so effects from the previous level don't carry over.
        bubbleData = null;
        level++;
        timeLeft = 500;
        timeStep = 10;
        dropCounter = 0;
        roundScore = 0;
        bestCombo = 0;
        earnedMoves = 0;
        loadPhase = 0;
        levelReady = false;
        elapsedSeconds = 0;
        loadLevel(new StringBuffer().append("lvl/").append(level).append(".dat").toString());
        // Follows the level++ above, so particles are spawned for the new level number.
        seasons.spawnSeasonParticles(level);
        clearMarks();
        // The cursor starts on the lowest, rightmost open cell of the new board.
        selectFirstEmpty();
        popupData = null;
        // bonusDrawer.countdown gets 25 plus RandomUtil.randomBelow(25).
        bonusDrawer.countdown = 25 + RandomUtil.randomBelow(25);
        // Worked example: a stage with 0x100000 gets 60 seconds, any other stage 240; updateDelay
        // counts this down once per second.
        delayTicks = (stageFlags & 0x100000) == 0x100000 ? 60 : 240;
        boardDirty = true;
    }

    /**
     * Main loop. Each pass stamps the time, plays music except during init and state 0, runs the
     * handler for the current state, updates the per-second counter, repaints, and yields for 1
     * ms.
     */
    public final void run() {
        while (running) {
            now = System.currentTimeMillis();
            // The ticker gets the same timestamp as this pass, so both measure from one instant.
            ticker.lastTick = now;
            // States 0 and 1 run before the music is loaded, so its requests wait there.
            if (state != 1 && state != 0) {
                HudRenderer.updateMusic();
            }
            switch (state) {
                case 0:
                default:
                    break;

                case 1: // '\001'
                    updateInit();
                    break;

                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                    updateFade();
                    break;
                case 6: // '\006'
                case 7: // '\007'
                case 8: // '\b'
                case 9: // '\t'
                case 10: // '\n'
                    updateMenu();
                    break;
                case 11: // '\013'
                    updateIntro();
                    break;

                case 12: // '\f'
                    updateGame();
                    break;

                case 13: // '\r'
                    updateGrid();
                    break;

                case 14: // '\016'
                    updateSubState();
                    break;

                case 15: // '\017'
                    updateSelect();
                    break;

                case 16: // '\020'
                    updateHelp();
                    break;

                case 17: // '\021'
                    updateCredits();
                    break;
            }
            // Returning right after shutdown skips the repaint, because shutdown has dropped the
            // images and cleared running.
            if (quitReq) {
                shutdown();
                return;
            }
            // Once per second the frame count is latched and updateDelay runs, which is what makes
            // delayTicks a count of seconds.
            if (now - lastFpsTime > 1000L) {
                fps = frameCount;
                frameCount = 0;

                updateDelay();
                lastFpsTime = now;
            }
            screen.repaintNow();
            try {
                // A 1 ms sleep between passes gives other threads time; an interruption is
                // ignored.
                Thread.sleep(1L);
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Only state 12 counts down. Worked example: with delayTicks 2, two once-per-second calls take
     * it to 0 and add 2 to elapsedSeconds; the third call ends the level, with dialog subState 5
     * for stages with 0x100000 and enterLoadingState otherwise.
     */
    private void updateDelay() {
        if (state == 12) {
            if (delayTicks != 0) {
                delayTicks--;
                elapsedSeconds++;
            } else if ((stageFlags & 0x100000) == 0x100000) {
                state = 14;
                subState = 5;
            } else {
                enterLoadingState();
            }
        }
    }

    /**
     * Switches to state 13, where run ticks gridMenu, and asks for the game-over music only when
     * sound is on.
     */
    private static void enterLoadingState() {
        state = 13;
        if (MidiPlayer.soundEnabled) {
            pendingGameOverMusic = true;
        }
    }

    /**
     * After initGame the loop moves to state 14 with subState 13, which updateSubState turns into
     * the strRows[11] dialog; MidiPlayer.soundEnabled is switched on only after loading.
     */
    private void updateInit() {
        if (initPending) {
            initGame();
            initPending = false;
            state = 14;
            subState = 13;
            MidiPlayer.soundEnabled = true;
        }
    }

    /**
     * Advances states 3, 4 and 5 in turn, each after 20 steps spaced more than 100 ms apart, so
     * each lasts a little over 2 seconds. Leaving state 5 requests menu music when sound is on,
     * drops the logo and intro images and asks for a garbage collection.
     */
    private void updateFade() {
        if (now - lastStepTime > 100L) {
            stepCount++;
            if (stepCount == 20) {
                if (state == 3) {
                    state = 4;
                    stepCount = 0;
                } else if (state == 4) {
                    state = 5;
                    stepCount = 0;
                } else if (state == 5) {
                    // stepCount is not reset on this last step, so it stays at 20.
                    state = 6;
                    if (MidiPlayer.soundEnabled) {
                        pendingMenuMusic = true;
                    }
                    logo1 = null;
                    logo2 = null;
                    introImage = null;
                    System.gc();
                }
            }
            lastStepTime = now;
        }
    }

    /**
     * Menu pass: advances the season when asked, runs the arrow blink, services record and options
     * requests, then leaves the rest of the frame to ticker.update.
     */
    private void updateMenu() {
        if (seasonChangePending) {
            // Worked example: seasons 0, 1 and 2 step to 1, 2 and 0, season 3 being skipped by the
            // extra increment; a season already at 3 goes to 0 as well.
            season++;
            if (season == 3) {
                season++;
            }
            season %= 4;
            seasons.season = season;
            seasons.spawnSeasonParticles(-1);
            seasonChangePending = false;
        }

        // The menu arrows blink two frames, each held about 100 ms, then the blink resets and
        // clears whichever side triggered it.
        if ((blinkLeft || blinkRight) && now - lastBlinkTime > 100L) {
            menuArrows.tick++;
            if (menuArrows.tick == 2) {
                // popupVisible is raised when a blink ends.
                popupVisible = true;
                menuArrows.tick = 0;
                if (blinkLeft) {
                    blinkLeft = false;
                } else {
                    blinkRight = false;
                }
            }
            lastBlinkTime = now;
        }

        if (reloadRecordsReq) {
            // initRecords and loadRecords run one after the other: the thread polls every 10 ms
            // until RecordStorage.recordsStore is null again, and stays blocked here for as long
            // as it is not.
            try {
                storage.initRecords();
                while (RecordStorage.recordsStore != null) {
                    Thread.sleep(10L);
                }
                storage.loadRecords();
                while (RecordStorage.recordsStore != null) {
                    Thread.sleep(10L);
                }
            } catch (Exception _ex) {
            }
            reloadRecordsReq = false;
        }

        if (deleteOptionsReq) {
            // The options record is deleted and then written again by saveOptions; a failure in
            // either is ignored and the request is still cleared.
            try {
                RecordStorage.deleteOptions();
                storage.saveOptions();
            } catch (Exception _ex) {
            }
            deleteOptionsReq = false;
        }

        ticker.update();

        // Quitting from the menu shuts down here; run's own check then calls shutdown again, which
        // returns at once because running is already false.
        if (quitReq) {
            shutdown();
        }
    }

    /**
     * Puts the loop back into menu state 6 from whatever state it was in; updateMenu takes over on
     * the next pass.
     */
    public static final void refreshMusic() {
        state = 6;
    }

    /**
     * Level intro: the level is loaded on the first pass, then stepIndex climbs every 100 ms from
     * its start value. Worked example: a board with no blank border has stepIndex 0 and
     * targetSteps 24, so the intro lasts about 2.4 s before the dialog for subState 2, or 3 for
     * stages with 0x100000.
     */
    private void updateIntro() {
        if (levelPending) {
            startLevel();
            levelPending = false;
        }

        if (now - lastIntroTime > 100L) {
            stepIndex++;

            if (stepIndex == targetSteps) {
                state = 14;
                subState = (stageFlags & 0x100000) == 0x100000 ? 3 : 2;
            }

            lastIntroTime = now;
        }
    }

    /**
     * One play frame. Pending requests are served first, then the timed animation, then at most
     * every 125 ms, and only while no removal is running, one board check that either moves pieces
     * down or looks for matches; popups and bomb re-rolls follow.
     */
    private void updateGame() {
        // The first play frame switches the menu to the full label list, so later menu visits show
        // it.
        if (!altMenu) {
            altMenu = true;
            creditLines = menuLabels;
        }
        applyPending();

        // Removal keeps the cell's bits 16 to 31 but drops its element type, marks it for the
        // removal animation and costs one move.
        if (removeReq) {
            int cellRow = cursorRow;
            int cellCol = cursorCol;

            cells[cellRow][cellCol] &= 0xffff0000;
            clearMarks();
            cellFlags[cellRow][cellCol] |= 0x10000;

            boardChanged = true;
            boardSprite.animIndex = 0;
            boardSprite.tick = 0;
            lastMoveTime = now;

            moves--;
            aimMode = 0;
            removeReq = false;
        }

        // tries each neighbour swap without keeping it, to see whether the cursor cell can form a match
        if (shiftReq) {
            // A trial swap is done with each open neighbour in turn (up, down, left, right).
            // settleCells(true) then checks for a match, and the cells are restored whatever the
            // result. The search stops at the first neighbour that matches.
            boolean cancelled = false;

            // A neighbour takes part only if it has none of the kind bits 0xf20000.
            if (cursorRow != 0 && (cells[cursorRow - 1][cursorCol] & 0xf20000) == 0) {
                // 0x7f00ffff selects what travels with a piece, the element type and bits 24 to
                // 30; 0x80ff0000 selects what stays with the cell, kind bits 16 to 23 and the top
                // bit. The two masks cover every bit exactly once, so an exchange neither loses
                // nor duplicates bits.
                int currentVal = cells[cursorRow][cursorCol] & 0x7f00ffff;
                int neighborVal = cells[cursorRow - 1][cursorCol] & 0x7f00ffff;

                cells[cursorRow - 1][cursorCol] &= 0x80ff0000;
                cells[cursorRow - 1][cursorCol] |= currentVal;

                cells[cursorRow][cursorCol] &= 0x80ff0000;
                cells[cursorRow][cursorCol] |= neighborVal;

                // Quiet mode leaves no mark, timer tick or bonus effect of a trial behind.
                if (settleCells(true)) {
                    cancelled = true;
                }

                cells[cursorRow - 1][cursorCol] &= 0x80ff0000;
                cells[cursorRow - 1][cursorCol] |= neighborVal;

                cells[cursorRow][cursorCol] &= 0x80ff0000;
                cells[cursorRow][cursorCol] |= currentVal;
            }

            // cursorRow < 10 keeps row + 1 inside the 11 rows; the column tests below use 0 and 12
            // the same way for the 13 columns.
            if (cursorRow < 10 && !cancelled && (cells[cursorRow + 1][cursorCol] & 0xf20000) == 0) {
                int currentVal = cells[cursorRow][cursorCol] & 0x7f00ffff;
                int neighborVal = cells[cursorRow + 1][cursorCol] & 0x7f00ffff;

                cells[cursorRow + 1][cursorCol] &= 0x80ff0000;
                cells[cursorRow + 1][cursorCol] |= currentVal;

                cells[cursorRow][cursorCol] &= 0x80ff0000;
                cells[cursorRow][cursorCol] |= neighborVal;

                if (settleCells(true)) {
                    cancelled = true;
                }

                cells[cursorRow + 1][cursorCol] &= 0x80ff0000;
                cells[cursorRow + 1][cursorCol] |= neighborVal;

                cells[cursorRow][cursorCol] &= 0x80ff0000;
                cells[cursorRow][cursorCol] |= currentVal;
            }

            if (cursorCol != 0 && !cancelled && (cells[cursorRow][cursorCol - 1] & 0xf20000) == 0) {
                int currentVal = cells[cursorRow][cursorCol] & 0x7f00ffff;
                int neighborVal = cells[cursorRow][cursorCol - 1] & 0x7f00ffff;

                cells[cursorRow][cursorCol - 1] &= 0x80ff0000;
                cells[cursorRow][cursorCol - 1] |= currentVal;

                cells[cursorRow][cursorCol] &= 0x80ff0000;
                cells[cursorRow][cursorCol] |= neighborVal;

                if (settleCells(true)) {
                    cancelled = true;
                }

                cells[cursorRow][cursorCol - 1] &= 0x80ff0000;
                cells[cursorRow][cursorCol - 1] |= neighborVal;

                cells[cursorRow][cursorCol] &= 0x80ff0000;
                cells[cursorRow][cursorCol] |= currentVal;
            }

            if (cursorCol < 12 && !cancelled && (cells[cursorRow][cursorCol + 1] & 0xf20000) == 0) {
                int currentVal = cells[cursorRow][cursorCol] & 0x7f00ffff;
                int neighborVal = cells[cursorRow][cursorCol + 1] & 0x7f00ffff;

                cells[cursorRow][cursorCol + 1] &= 0x80ff0000;
                cells[cursorRow][cursorCol + 1] |= currentVal;

                cells[cursorRow][cursorCol] &= 0x80ff0000;
                cells[cursorRow][cursorCol] |= neighborVal;

                if (settleCells(true)) {
                    cancelled = true;
                }

                cells[cursorRow][cursorCol + 1] &= 0x80ff0000;
                cells[cursorRow][cursorCol + 1] |= neighborVal;

                cells[cursorRow][cursorCol] &= 0x80ff0000;
                cells[cursorRow][cursorCol] |= currentVal;
            }

            // A cell with an element that can form a match through some neighbour becomes the swap
            // source, unless a selection is already open.
            if (!inGrid && cancelled && (cells[cursorRow][cursorCol] & 0xffff) != 0) {
                inGrid = true;
                selCol = cursorCol;
                selRow = cursorRow;
            }

            shiftReq = false;
        }
        // Runs before the level block below, so spawnSeasonParticles sees the level number before
        // startLevel increments it; startLevel then spawns again with the new number.
        if (seasonPending) {
            seasons.season = season;
            seasons.spawnSeasonParticles(level);
            seasonPending = false;
        }

        // Starting a level here hands control to intro state 11, which counts its steps before the
        // dialog and play resume.
        if (levelPending) {
            startLevel();
            levelPending = false;
            state = 11;
        }

        // moveRequested stays set while paused, so a move asked for during a pause happens on the
        // first unpaused frame.
        if (moveRequested && !paused) {
            moveCursor();
            moveRequested = false;
        }

        ticker.update();

        if (!paused) {
            ticker.advanceSpriteA();
            ticker.advanceSpriteB();
            ticker.advanceSpriteC();
            // Bit 4 of settingsFlags turns the effect lists on; each update runs only while its
            // list exists.
            if ((settingsFlags & 4) == 4) {
                if (bubbleData != null) {
                    ticker.updateEffects();
                }
                if (sparkData != null) {
                    ticker.updateParticles();
                }
            }
            if (boardChanged) {
                ticker.updateRemoval();
            }
            // With bit 2 set, a still board, with no removal and nothing able to fall, gets
            // updateHighlight; otherwise a pending clear strips all picked bonus flags.
            if ((settingsFlags & 2) == 2) {
                if (!boardChanged && !hasMoves) {
                    ticker.updateHighlight();
                } else if (clearPending) {
                    clearSelectionFlags();
                    clearPending = false;
                }
            }
        } else {
            ticker.updatePaused();
        }

        // The board check runs only when no removal animation is active, so each fall step or
        // match finishes its animation before the next one.
        if (now - lastBoardCheck > 125L && !boardChanged && !paused) {
            // updateSwap comes first so a swap made or undone in this pass is seen by the fall and
            // match checks.
            updateSwap();
            // canFall is only a quick scan; if spreadAll then moves nothing, hasMoves is cleared
            // so the match check below still runs in this pass.
            hasMoves = canFall();

            if (hasMoves && !boardChanged && !spreadAll()) {
                hasMoves = false;
            }
            if (!hasMoves && !boardChanged) {
                // From the first match check on, checkingMove stays true until loadLevel clears it
                // for the next level.
                checkingMove = true;

                // A match is scored at once and starts the removal animation; dropCounter counts
                // such checks in a row.
                if (settleCells(false)) {
                    collectBonuses();
                    boardChanged = true;
                    boardSprite.animIndex = 0;
                    boardSprite.tick = 0;
                    dropCounter++;

                    // Worked example: the 4th, 8th and 12th consecutive matching checks each add a
                    // move, unless moves is exactly 99, and show a popup of value 1 at 20 pixels
                    // in from the bottom-right corner.
                    if (dropCounter % 4 == 0) {
                        if (moves != 99) {
                            moves++;
                            earnedMoves++;
                        }
                        if ((settingsFlags & 8) == 8) {
                            addTextPopup(1, Screen.width - 20, Screen.height - 20);
                        }
                    }
                    lastMoveTime = now;
                } else {
                    // A check with no match ends the run of matches and tests whether the level is
                    // done.
                    dropCounter = 0;
                    checkLevelDone();
                }
            }
            lastBoardCheck = now;
        }

        if (!paused) {
            if ((settingsFlags & 8) == 8) {
                updatePopups();
            }
            if (bombPending) {
                updateBombs();
            }
        }
        if (quitReq) {
            shutdown();
        }
    }

    private static void updateGrid() {
        gridMenu.tick();
    }

    /**
     * Fills the dialog for the chosen subState and always moves on to state 15, so each request is
     * served once.
     */
    private void updateSubState() {
        switch (subState) {
            case 1: // '\001'
                dialog.setItems(strRows[0]);
                break;

            case 2: // '\002'
                // Levels 1, 2, 3, 5, 8, 12 and 14 get the strRows[12] text, every other level
                // strRows[1].
                switch (level) {
                    case 1: // '\001'
                    case 2: // '\002'
                    case 3: // '\003'
                    case 5: // '\005'
                    case 8: // '\b'
                    case 12: // '\f'
                    case 14: // '\016'
                        dialog.setItems(strRows[12]);
                        break;

                    default:
                        dialog.setItems(strRows[1]);
                        break;
                }
                break;

            case 3: // '\003'
                dialog.setItems(strRows[2]);
                break;

            case 4: // '\004'
                // The suffix is added only for the setItems call and cut off again by its length
                // of 4, so a repeat visit starts from the same base text instead of adding a
                // second suffix; an entry X becomes "X 999" and then X again.
                strRows[3][4] = new StringBuffer().append(strRows[3][4]).append(" 999").toString();
                dialog.setItems(strRows[3]);
                strRows[3][4] = strRows[3][4].substring(0, strRows[3][4].length() - 4);
                break;

            case 5: // '\005'
                strRows[4][3] = new StringBuffer().append(strRows[4][3]).append(" 999").toString();
                dialog.setItems(strRows[4]);
                strRows[4][3] = strRows[4][3].substring(0, strRows[4][3].length() - 4);
                break;

            case 6: // '\006'
                // The score is appended for this call; afterwards the entry is replaced by sub1
                // rather than trimmed, so later visits start from sub1.
                strRows[5][0] = new StringBuffer().append(strRows[5][0]).append(" ").append(score).toString();
                dialog.setItems(strRows[5]);
                strRows[5][0] = sub1;
                break;

            case 7: // '\007'
                dialog.setItems(strRows[6]);
                break;

            case 8: // '\b'
                helpReq = false;
                dialog.setItems(strRows[7]);
                break;

            case 9: // '\t'
                // Capabilities.buffer is put in front of the text for this call, and the entry is
                // afterwards replaced by sub2.
                strRows[8][1] = new StringBuffer().append((Object) Capabilities.buffer).append(" ").append(strRows[8][1]).toString();
                dialog.setItems(strRows[8]);
                strRows[8][1] = sub2;
                break;

            case 10: // '\n'
            case 12: // '\f'
                dialog.setItems(strRows[9]);
                break;

            case 11: // '\013'
                creditsReq = false;
                dialog.setItems(strRows[10]);
                break;

            case 13: // '\r'
                dialog.setItems(strRows[11]);
                break;

            case 14: // '\016'
                dialog.setItems(strRows[13]);
                break;
        }
        state = 15;
    }

    /**
     * Handles the shown dialog. A restart resets the game to level 0 with 5 moves and no score and
     * goes straight to state 12, where updateGame applies the season, calls startLevel to reach
     * level 1 and switches to the intro.
     */
    private void updateSelect() {
        if (restartReq) {
            state = 12;
            seasonPending = true;
            level = 0;
            levelPending = true;
            moves = 5;
            score = 0;
            aimMode = 0;
            restartReq = false;
        }
        if (helpReq) {
            state = 16;
            helpReq = false;
        }
        if (creditsReq) {
            state = 17;
            creditsReq = false;
        }

        // For subStates 2 and 3 the dialog closes by itself after 15 steps spaced more than 100 ms
        // apart, about 1.5 s, and play state 12 begins.
        if ((subState == 2 || subState == 3) && now - lastSplashTime > 100L) {
            waitSteps++;
            if (waitSteps == 15) {
                state = 12;
            }
            lastSplashTime = now;
        }
    }

    /**
     * Waits in state 16 until Capabilities.isAvailable() returns true, then shows dialog subState
     * 9.
     */
    private void updateHelp() {
        if (Capabilities.isAvailable()) {
            state = 14;
            subState = 9;
        }
    }

    /**
     * Waits in state 17 until Capabilities.isEnabled() returns true, then returns to menu state 7.
     */
    private void updateCredits() {
        if (Capabilities.isEnabled()) {
            state = 7;
        }
    }

    /**
     * Every 50 ms or more each popup rises one pixel and steps its phase, and a popup is dropped
     * once it has risen far enough. Worked example: a score popup starts with its start y equal to
     * y and goes after 50 ticks; a text popup starts 20 above that limit and goes after 30.
     */
    private void updatePopups() {
        if (now - lastEffectTick > 50L) {
            if (popupData != null) {
                for (int index = 0; index < popupData.length / 5; index++) {
                    int base = index * 5;

                    popupData[base + 1]--;

                    // After a removal the loop bound is recomputed from the smaller array, and the
                    // record shifted into this slot waits until the next tick.
                    if (popupData[base + 3] - popupData[base + 1] >= 50) {
                        popupTemp = null;
                        if (popupData.length == 5) {
                            popupData = null;
                            break;
                        }
                        popupTemp = new int[popupData.length - 5];
                        System.arraycopy(popupData, 0, popupTemp, 0, base);
                        System.arraycopy(popupData, base + 5, popupTemp, base, popupData.length - base - 5);
                        popupData = null;
                        popupData = popupTemp;
                    } else {
                        // Phase sequence: 0, 1, 2, then 3 is flipped to -3 and it climbs -2, -1, 0
                        // again, so it cycles through -3..2.
                        popupData[base + 2]++;
                        if (popupData[base + 2] == 3) {
                            popupData[base + 2] = -popupData[base + 2];
                        }
                    }
                }
            }
            lastEffectTick = now;
        }
    }

    /**
     * Every 3 s or more each cell with bit 0x8000000 gets a new element type from randomFlagBit,
     * redrawn until it differs from the old one; the cell's bits 16 to 31 stay.
     */
    private void updateBombs() {
        int value;
        if (now - lastSpawnCheck > 3000L) {
            for (int row = 10; row >= 0; row--) {
                for (int col = 12; col >= 0; col--) {
                    if ((cells[row][col] & 0x8000000) == 0x8000000) {
                        do {
                            value = randomFlagBit();
                        } while (value == (cells[row][col] & 0xffff));

                        cells[row][col] &= 0xffff0000;
                        cells[row][col] |= value;
                    }
                }
            }
            lastSpawnCheck = now;
        }
    }

    /**
     * Tries random positions until one takes a bonus or one is blocked, so a call may place
     * nothing. Worked example: position 37 gives first index 3 and second index 1; if
     * randomBelow(120) stays in 0..119, the first index only reaches 0..9 and the second 0..11.
     */
    public static void spawnRandomBonus() {
        boolean placed = false;
        boolean blocked = false;
        int placeOffset = RandomUtil.randomBelow(3);
        int priceOffset = RandomUtil.randomBelow(3);

        while (!placed && !blocked) {
            int position = RandomUtil.randomBelow(120);
            int col = position / 12;
            int row = position - col * 12;

            // A pick is blocked by any of the kind bits 0xe00000, or by a cell that has no element
            // and neither 0x100000 nor 0x20000.
            if ((cells[col][row] & 0xe00000) != 0 || (cells[col][row] & 0xffff) == 0 && (cells[col][row] & 0x120000) == 0) {
                blocked = true;
            }

            // Cells already holding a bonus, with 0x20000 in cellFlags, or with no element are
            // passed over and another position is drawn.
            if ((cellFlags[col][row] & 0x20000) != 0x20000 && (cells[col][row] & 0xffff) != 0 && !blocked) {
                cellFlags[col][row] |= 0x20000;
                cellFlags[col][row] &= ~0xfc0000;

                // One bit comes from each of two groups; for example placeOffset 1 and priceOffset
                // 2 leave 0x20000 | 0x80000 | 0x800000, plus any existing 0x10000 mark.
                if (placeOffset == 0) {
                    cellFlags[col][row] |= 0x40000;
                } else if (placeOffset == 1) {
                    cellFlags[col][row] |= 0x80000;
                } else {
                    cellFlags[col][row] |= 0x100000;
                }

                if (priceOffset == 0) {
                    cellFlags[col][row] |= 0x200000;
                } else if (priceOffset == 1) {
                    cellFlags[col][row] |= 0x400000;
                } else {
                    cellFlags[col][row] |= 0x800000;
                }

                // Keeps only bits 16 to 23 of the cell's flags, dropping 0x1000000 and any low
                // bits.
                cellFlags[col][row] &= 0xff0000;

                placed = true;
            }
        }
    }

    /**
     * Undoes spawnRandomBonus on every cell, clearing 0x20000 and the group bits 0xfc0000 but
     * leaving the 0x10000 mark.
     */
    private static void clearSelectionFlags() {
        for (int col = 10; col >= 0; col--) {
            for (int row = 12; row >= 0; row--) {
                cellFlags[col][row] &= ~0xfc0000;
                cellFlags[col][row] &= ~0x20000;
            }
        }
    }

    /**
     * Clears the 0x10000 mark on every cell; callers that mark a single cell call this first so
     * that cell ends up the only mark.
     */
    public static void clearMarks() {
        for (int col = 10; col >= 0; col--) {
            for (int row = 12; row >= 0; row--) {
                cellFlags[col][row] &= ~0x10000;
            }
        }
    }

    /**
     * Clears 0x1000000, the waiting-for-scoring mark, on every cell.
     */
    private static void clearFallFlags() {
        for (int col = 10; col >= 0; col--) {
            for (int row = 12; row >= 0; row--) {
                cellFlags[col][row] &= 0xfeffffff;
            }
        }
    }

    /**
     * A level is finished when no cell still has any of 0x40000, 0x80000, 0x200000 or 0x400000; it
     * then shows dialog subState 4.
     */
    private static void checkLevelDone() {
        boolean isDone = true;

        for (int row = 10; row >= 0; row--) {
            for (int col = 12; col >= 0; col--) {
                if ((cells[row][col] & 0x6c0000) != 0) {
                    isDone = false;
                    break;
                }
            }
            if (!isDone) {
                break;
            }
        }

        // Levels 6, 11, 16, 21, 26, 31 and 36 never finish through this test.
        if (level == 6 || level == 11 || level == 16 || level == 21 || level == 26 || level == 31 || level == 36) {
            isDone = false;
        }

        if (isDone) {
            state = 14;
            subState = 4;
        }
    }

    /**
     * Runs a swap over two board checks. The first check stores half-cell offsets for the slide;
     * the next exchanges the pieces and keeps them if settleCells finds a match, moving the cursor
     * to the target. Without a match swapping stays set and the following check exchanges them
     * back.
     */
    private void updateSwap() {
        if (selecting && !swapping) {
            // Accepts the same cell or one of its four orthogonal neighbours; a diagonal or
            // distant target cancels the selection.
            if (Math.abs(selCol - swapCol) <= 1 && Math.abs(selRow - swapRow) <= 1 && (selRow == swapRow || selCol == swapCol)) {
                if (firstPicked) {
                    swapping = true;
                    int temp = cells[selRow][selCol];

                    cells[selRow][selCol] &= 0x80ff0000;
                    cells[selRow][selCol] |= cells[swapRow][swapCol] & 0x7f00ffff;

                    cells[swapRow][swapCol] &= 0x80ff0000;
                    cells[swapRow][swapCol] |= temp & 0x7f00ffff;

                    inGrid = false;
                    selecting = false;

                    // Quiet mode only answers whether a match exists; the real marking happens
                    // later in the same board check through settleCells(false), unless pieces fall
                    // first.
                    if (settleCells(true)) {
                        swapping = false;
                        cursorCol = swapCol;
                        cursorRow = swapRow;
                    }

                    firstPicked = false;
                    swapFromX = 0;
                    swapFromY = 0;
                    swapToX = 0;
                    swapToY = 0;
                } else {
                    firstPicked = true;

                    // Worked example: with cellWidth 16 and the target one column to the right,
                    // the source is offset by 8 and the target by -8; the rows are equal, so both
                    // Y offsets are 0.
                    if (selCol < swapCol) {
                        swapFromX = cellWidth / 2;
                        swapToX = -cellWidth / 2;
                    } else if (selCol > swapCol) {
                        swapFromX = -cellWidth / 2;
                        swapToX = cellWidth / 2;
                    } else {
                        swapFromX = 0;
                        swapToX = 0;
                    }

                    if (selRow < swapRow) {
                        swapFromY = cellHeight / 2;
                        swapToY = -cellHeight / 2;
                    } else if (selRow > swapRow) {
                        swapFromY = -cellHeight / 2;
                        swapToY = cellHeight / 2;
                    } else {
                        swapFromY = 0;
                        swapToY = 0;
                    }
                }
            } else {
                inGrid = false;
                selecting = false;
            }
        } else if (swapping) {
            int temp = cells[selRow][selCol];
            cells[selRow][selCol] &= 0x80ff0000;
            cells[selRow][selCol] |= cells[swapRow][swapCol] & 0x7f00ffff;

            cells[swapRow][swapCol] &= 0x80ff0000;
            cells[swapRow][swapCol] |= temp & 0x7f00ffff;

            swapping = false;
        }
    }

    /**
     * Moves the cursor one cell in the requested direction, wrapping at the edges and skipping
     * cells with any kind bit of 0xf20000. Worked example: moving up from row 0 tries row 10, then
     * 9 and so on. After 20 tries without an open cell the cursor stays put; 20 is more than a
     * full lap of 11 rows or 13 columns.
     */
    private static void moveCursor() {
        if (moveUpReq) {
            int row = cursorRow != 0 ? cursorRow - 1 : 10;
            int tries = 1;

            while ((cells[row][cursorCol] & 0xf20000) != 0) {
                row = row != 0 ? row - 1 : 10;
                tries++;

                if (tries == 20) {
                    break;
                }
            }

            if (tries != 20) {
                cursorRow = row;
            }
            moveUpReq = false;
        } else if (moveDownReq) {
            int row = (cursorRow + 1) % 11;
            int tries = 1;

            while ((cells[row][cursorCol] & 0xf20000) != 0) {
                row = (row + 1) % 11;
                tries++;

                if (tries == 20) {
                    break;
                }
            }

            if (tries != 20) {
                cursorRow = row;
            }
            moveDownReq = false;
        } else if (moveLeftReq) {
            int col = cursorCol != 0 ? cursorCol - 1 : 12;
            int tries = 1;
            while ((cells[cursorRow][col] & 0xf20000) != 0) {
                col = col != 0 ? col - 1 : 12;
                tries++;
                if (tries == 20) {
                    break;
                }
            }
            if (tries != 20) {
                cursorCol = col;
            }
            moveLeftReq = false;
        } else if (moveRightReq) {
            int col = (cursorCol + 1) % 13;
            int tries = 1;
            while ((cells[cursorRow][col] & 0xf20000) != 0) {
                col = (col + 1) % 13;
                tries++;

                if (tries == 20) {
                    break;
                }
            }

            if (tries != 20) {
                cursorCol = col;
            }
            moveRightReq = false;
        }
    }

    /**
     * Reports whether any piece above the bottom row could drop: a cell with an element, or any
     * 0x100000 cell, counts when the cell straight below, or failing that a diagonal below, has no
     * element and no flagMask bit. It stops at the first hit and moves nothing; flagMask is 0
     * until spreadAll first sets it.
     */
    private boolean canFall() {
        boolean canFall = false;

        for (int row = 10; row >= 0; row--) {
            for (int col = 12; col >= 0; col--) {
                if ((cells[row][col] & 0xffff) != 0 && (cells[row][col] & 0x100000) == 0 && row != 10) {
                    if ((cells[row + 1][col] & 0xffff) == 0 && (cells[row + 1][col] & flagMask) == 0) {
                        canFall = true;
                    } else {
                        if (col != 0 && (cells[row + 1][col - 1] & 0xffff) == 0 && (cells[row + 1][col - 1] & flagMask) == 0) {
                            canFall = true;
                        }
                        if (col != 12 && !canFall && (cells[row + 1][col + 1] & 0xffff) == 0 && (cells[row + 1][col + 1] & flagMask) == 0) {
                            canFall = true;
                        }
                    }
                }
                if ((cells[row][col] & 0x100000) != 0 && row != 10) {
                    if ((cells[row + 1][col] & 0xffff) == 0 && (cells[row + 1][col] & flagMask) == 0) {
                        canFall = true;
                    } else {
                        if (col != 0 && (cells[row + 1][col - 1] & 0xffff) == 0 && (cells[row + 1][col - 1] & flagMask) == 0) {
                            canFall = true;
                        }
                        if (col != 12 && !canFall && (cells[row + 1][col + 1] & 0xffff) == 0 && (cells[row + 1][col + 1] & flagMask) == 0) {
                            canFall = true;
                        }
                    }
                }
                if (canFall) {
                    break;
                }
            }
            if (canFall) {
                break;
            }
        }
        return canFall;
    }

    /**
     * Marks one cell as the only removal target and starts the removal animation as placeReq does,
     * recording in cellTouched that a cell was marked this way.
     */
    private void markCell(int row, int col) {
        cellTouched = true;
        clearMarks();
        cellFlags[row][col] |= 0x10000;

        boardChanged = true;
        boardSprite.animIndex = 0;
        boardSprite.tick = 0;
        lastMoveTime = now;
    }

    /**
     * Fills the empty cell at (row, col) from above and recurses one row up, so the column above
     * shifts down one step per call. When the cell straight above can't supply a piece, the
     * up-right and then the up-left cell are tried. A 0x100000 cell above acts as a source: it
     * stays as it is and the target gets a fresh element from rollBonusFlag.
     */
    private void spreadFlags(int row, int col) {
        if (row == 0) {
            return;
        }

        // The straight fall is refused when the cell above is empty, when it is an obstacle under
        // flagMask, or when this cell is an obstacle itself; the 0x800000 exception only applies
        // while checkingMove is set.
        if ((cells[row - 1][col] & 0xffff) == 0 && (cells[row - 1][col] & 0x100000) != 0x100000 && (!checkingMove || (cells[row - 1][col] & 0x800000) != 0x800000) || (cells[row - 1][col] & flagMask) != 0 && (!checkingMove || (cells[row - 1][col] & 0x800000) != 0x800000) || (cells[row][col] & flagMask) != 0) {
            boolean placed = false;

            // Check up-right
            if (col != 12 && ((cells[row - 1][col + 1] & 0xffff) != 0 || (cells[row - 1][col + 1] & 0x100000) == 0x100000) && (cells[row - 1][col + 1] & flagMask) == 0 && (cells[row][col] & flagMask) == 0) {
                if ((cells[row - 1][col + 1] & 0x100000) == 0x100000) {
                    cells[row][col] |= rollBonusFlag();
                } else {
                    // The piece moves with its high bits, and the source keeps only kind bits 16
                    // to 23.
                    cells[row][col] |= cells[row - 1][col + 1] & 0x7f00ffff;
                    cells[row - 1][col + 1] = cells[row - 1][col + 1] & 0xff0000;
                }
                spreadFlags(row - 1, col + 1);
                placed = true;
            }

            // Check up-left
            if (col == 0 || (cells[row - 1][col - 1] & 0xffff) == 0 && (cells[row - 1][col - 1] & 0x100000) != 0x100000 || (cells[row - 1][col - 1] & flagMask) != 0 || (cells[row][col] & flagMask) != 0 || placed) {
                return;
            }
            if ((cells[row - 1][col - 1] & 0x100000) == 0x100000) {
                cells[row][col] |= rollBonusFlag();
            } else {
                cells[row][col] |= cells[row - 1][col - 1] & 0x7f00ffff;
                cells[row - 1][col - 1] = cells[row - 1][col - 1] & 0xff0000;
            }
            spreadFlags(row - 1, col - 1);
        } else {
            if ((cells[row - 1][col] & 0x100000) == 0x100000) {
                cells[row][col] |= rollBonusFlag();
            } else if (checkingMove && (cells[row - 1][col] & 0x800000) == 0x800000) {
                cells[row][col] |= 0x800000;
                cells[row - 1][col] &= 0xff7fffff;
                cells[row - 1][col] &= 0xffff0000;

                if (row == 10 || (cells[row + 1][col] & 0x20000) == 0x20000) {
                    cells[row][col] &= 0xff7fffff;
                    cells[row][col] &= 0xffff0000;
                    markCell(row, col);
                }
            } else {
                cells[row][col] |= cells[row - 1][col] & 0x7f00ffff;
                cells[row - 1][col] = cells[row - 1][col] & 0xff0000;
            }
            // Recursion ends at row 0, so the depth stays within 11 calls.
            spreadFlags(row - 1, col);
        }
    }

    /**
     * Performs one fall step for the whole board and reports whether anything moved. The first
     * phase gives each column at most one straight fall, at the highest empty cell with a piece or
     * source above it. Only if no column had one does the second phase let pieces slide
     * diagonally, scanning rows upward from 9 and stopping after the first row where any slide
     * happened.
     */
    private boolean spreadAll() {
        flagMask = checkingMove ? 0xe20000 : 0x620000;
        boolean hasFlag = false;
        boolean spawnedBonus = false;

        for (int col = 12; col >= 0; col--) {
            boolean found = false;

            for (int row = 1; row <= 10; row++) {
                // Skips cells that are occupied or obstacles, cells whose upper neighbour is an
                // obstacle (a 0x800000 one excepted while checkingMove is set), and cells whose
                // upper neighbour has nothing to give.
                if ((cells[row][col] & 0xffff) != 0 || (cells[row][col] & flagMask) != 0 || (!((cells[row - 1][col] & flagMask) == 0 || checkingMove && (cells[row - 1][col] & 0x800000) == 0x800000)) || (cells[row - 1][col] & 0xffff) == 0 && (cells[row - 1][col] & 0x100000) != 0x100000 && (!checkingMove || (cells[row - 1][col] & 0x800000) != 0x800000)) {
                    continue;
                }

                spawnedBonus = true;
                hasFlag = true;
                found = true;
                spreadFlags(row, col);

                if (found) {
                    break;
                }
            }
        }

        if (!spawnedBonus) {
            spawnedBonus = false;
            for (int row = 9; row >= 0; row--) {
                for (int col = 12; col >= 0; col--) {
                    if ((cells[row][col] & flagMask) == 0 && ((cells[row][col] & 0xffff) != 0 || (cells[row][col] & 0x100000) == 0x100000)) {
                        // For each piece the down-right cell is tried before the down-left one.
                        if (col != 12 && (cells[row + 1][col + 1] & 0xffff) == 0 && (cells[row + 1][col + 1] & flagMask) == 0) {
                            spawnedBonus = true;
                            hasFlag = true;
                            spreadFlags(row + 1, col + 1);
                        } else if (col != 0 && (cells[row + 1][col - 1] & 0xffff) == 0 && (cells[row + 1][col - 1] & flagMask) == 0) {
                            spawnedBonus = true;
                            hasFlag = true;
                            spreadFlags(row + 1, col - 1);
                        }
                    }
                }
                if (spawnedBonus) {
                    break;
                }
            }
        }
        return hasFlag;
    }

    /**
     * Maps RandomUtil.randomBelow(11) onto the bits 1 to 1024, case n giving 1 << n, and draws
     * again until the bit is in spawnMask, so spawnMask needs at least one of those bits. Worked
     * example: spawnMask 0x15 yields only 1, 4 or 16.
     */
    private int randomFlagBit() {
        int result = 0;
        boolean done = false;

        while (!done) {
            switch (RandomUtil.randomBelow(11)) {
                case 0: // '\0'
                    result = 1;
                    break;

                case 1: // '\001'
                    result = 2;
                    break;

                case 2: // '\002'
                    result = 4;
                    break;

                case 3: // '\003'
                    result = 8;
                    break;

                case 4: // '\004'
                    result = 16;
                    break;

                case 5: // '\005'
                    result = 32;
                    break;

                case 6: // '\006'
                    result = 64;
                    break;

                case 7: // '\007'
                    result = 128;
                    break;

                case 8: // '\b'
                    result = 256;
                    break;

                case 9: // '\t'
                    result = 512;
                    break;

                case 10: // '\n'
                    result = 1024;
                    break;
            }
            if ((spawnMask & result) != 0) {
                done = true;
            }
        }
        return result;
    }

    /**
     * Draws an allowed element type and passes it through bonusDrawer.rollBonus; spreadFlags ORs
     * the result into the receiving cell.
     */
    private int rollBonusFlag() {
        int cellVal = randomFlagBit();
        return bonusDrawer.rollBonus(cellVal);
    }

    /**
     * Scans every cell for a run of three equal elements through it, horizontally or vertically,
     * and returns whether any exists. Each position reads as its element type, -1 for a cell with
     * a BonusDrawer bonus flag, or 0 for off-board cells and cells with kind bits 0x920000; 0
     * never matches. Quiet mode removes new marks again so only the answer remains; otherwise
     * matched cells keep 0x10000, get 0x1000000 for scoring and fire their bonus effects.
     */
    private boolean settleCells(boolean quiet) {
        int center;
        int h1;
        int h3;
        int v1;
        int v3;
        int v2;
        int h2;
        int h4;
        int v4;
        boolean matched = false;
        boolean resultAcc = false;
        bonusTriggered = false;

        for (int row = 10; row >= 0; row--) {
            for (int col = 12; col >= 0; col--) {
                if (BonusDrawer.hasBonusFlag(row, col)) {
                    // A bonus cell that is already marked reads as 0 in the centre, so it isn't
                    // tested again; as a neighbour it still reads -1.
                    if ((cellFlags[row][col] & 0x10000) != 0x10000) {
                        center = -1;
                    } else {
                        center = 0;
                    }
                } else if ((cells[row][col] & 0x920000) == 0) {
                    center = cells[row][col] & 0xffff;
                } else {
                    center = 0;
                }
                if (col >= 2) {
                    if (BonusDrawer.hasBonusFlag(row, col - 2)) {
                        h1 = -1;
                    } else if ((cells[row][col - 2] & 0x920000) == 0) {
                        h1 = cells[row][col - 2] & 0xffff;
                    } else {
                        h1 = 0;
                    }
                } else {
                    h1 = 0;
                }
                if (col >= 1) {
                    if (BonusDrawer.hasBonusFlag(row, col - 1)) {
                        h2 = -1;
                    } else if ((cells[row][col - 1] & 0x920000) == 0) {
                        h2 = cells[row][col - 1] & 0xffff;
                    } else {
                        h2 = 0;
                    }
                } else {
                    h2 = 0;
                }
                if (col <= 11) {
                    if (BonusDrawer.hasBonusFlag(row, col + 1)) {
                        h3 = -1;
                    } else if ((cells[row][col + 1] & 0x920000) == 0) {
                        h3 = cells[row][col + 1] & 0xffff;
                    } else {
                        h3 = 0;
                    }
                } else {
                    h3 = 0;
                }
                if (col <= 10) {
                    if (BonusDrawer.hasBonusFlag(row, col + 2)) {
                        h4 = -1;
                    } else if ((cells[row][col + 2] & 0x920000) == 0) {
                        h4 = cells[row][col + 2] & 0xffff;
                    } else {
                        h4 = 0;
                    }
                } else {
                    h4 = 0;
                }
                if (row >= 2) {
                    if (BonusDrawer.hasBonusFlag(row - 2, col)) {
                        v1 = -1;
                    } else if ((cells[row - 2][col] & 0x920000) == 0) {
                        v1 = cells[row - 2][col] & 0xffff;
                    } else {
                        v1 = 0;
                    }
                } else {
                    v1 = 0;
                }
                if (row >= 1) {
                    if (BonusDrawer.hasBonusFlag(row - 1, col)) {
                        v2 = -1;
                    } else if ((cells[row - 1][col] & 0x920000) == 0) {
                        v2 = cells[row - 1][col] & 0xffff;
                    } else {
                        v2 = 0;
                    }
                } else {
                    v2 = 0;
                }
                if (row <= 9) {
                    if (BonusDrawer.hasBonusFlag(row + 1, col)) {
                        v3 = -1;
                    } else if ((cells[row + 1][col] & 0x920000) == 0) {
                        v3 = cells[row + 1][col] & 0xffff;
                    } else {
                        v3 = 0;
                    }
                } else {
                    v3 = 0;
                }
                if (row <= 8) {
                    if (BonusDrawer.hasBonusFlag(row + 2, col)) {
                        v4 = -1;
                    } else if ((cells[row + 2][col] & 0x920000) == 0) {
                        v4 = cells[row + 2][col] & 0xffff;
                    } else {
                        v4 = 0;
                    }
                } else {
                    v4 = 0;
                }
                // Worked example: elements 4, 4, 4 in columns 3 to 5 are each marked by a
                // different test, center with h3 and h4 at column 3, h2 with h3 at column 4, and
                // h1 with h2 at column 5.
                if (center != 0) {
                    // a value of -1 is a bonus cell that joins any pair
                    if (h1 == -1 && h2 == center || h2 == -1 && h1 == center || h2 == -1 && center == h3 || center == -1 && h1 == h2 && h1 != 0 || center == -1 && h2 == h3 && h2 != 0 || center == -1 && h3 == h4 && h3 != 0 || h3 == -1 && h2 == center || h3 == -1 && center == h4 || h4 == -1 && center == h3) {
                        cellFlags[row][col] = cellFlags[row][col] | 0x10000;
                    } else if (v1 == -1 && v2 == center || v2 == -1 && v1 == center || v2 == -1 && center == v3 || center == -1 && v1 == v2 && v1 != 0 || center == -1 && v2 == v3 && v2 != 0 || center == -1 && v3 == v4 && v3 != 0 || v3 == -1 && v2 == center || v3 == -1 && center == v4 || v4 == -1 && center == v3) {
                        cellFlags[row][col] = cellFlags[row][col] | 0x10000;
                    } else if (h1 == h2 && h2 == center) {
                        cellFlags[row][col] = cellFlags[row][col] | 0x10000;
                    } else if (h2 == center && center == h3) {
                        cellFlags[row][col] = cellFlags[row][col] | 0x10000;
                    } else if (center == h3 && h3 == h4) {
                        cellFlags[row][col] = cellFlags[row][col] | 0x10000;
                    } else if (v1 == v2 && v2 == center) {
                        cellFlags[row][col] = cellFlags[row][col] | 0x10000;
                    } else if (v2 == center && center == v3) {
                        cellFlags[row][col] = (cellFlags[row][col] | 0x10000);
                    } else if (center == v3 && v3 == v4) {
                        cellFlags[row][col] = (cellFlags[row][col] | 0x10000);
                    } else {
                        // No test passed, so the mark is cleared; this happens in quiet mode too,
                        // so even a trial scan removes marks from cells that no longer match.
                        cellFlags[row][col] = (cellFlags[row][col] & 0xfffeffff);
                    }
                    if (!matched && (cellFlags[row][col] & 0x10000) == 0x10000) {
                        matched = true;
                    }
                    // A quiet scan removes each new mark right after recording it in matched.
                    if (quiet && (cellFlags[row][col] & 0x10000) == 0x10000) {
                        cellFlags[row][col] = (cellFlags[row][col] & 0xfffeffff);
                    }
                    if (!quiet && (cellFlags[row][col] & 0x10000) == 0x10000) {
                        if (BonusDrawer.hasBombFlag(row, col)) {
                            resultAcc = true;
                        }
                        if (BonusDrawer.hasQuakeFlag(row, col)) {
                            bonusTriggered = true;
                        }
                        if (BonusDrawer.hasTimeFlag(row, col)) {
                            // Each matched time cell adds timeStep, which startLevel sets to 10
                            // seconds, to the level clock.
                            delayTicks += timeStep;
                        }

                        // 0x1000000 waits for collectBonuses, whose floodClear groups connected
                        // cells by this bit.
                        cellFlags[row][col] |= 0x1000000;
                    }
                }
            }
        }

        // The bonus spreads run after the scan, so they don't change cells the scan still has to
        // read.
        if (!quiet) {
            if (resultAcc) {
                bonusDrawer.spreadBonuses();
            }
            if (bonusTriggered) {
                bonusDrawer.scatterBonuses();
            }
        }
        return matched;
    }

    /**
     * Turns 0x1000000 marks into points. Worked example: two separate matched groups of 3 and 4
     * cells score 30 and 40 before bonusDrawer.applyFlagMultipliers, each with its own popup at
     * the group's first cell found scanning rows top-down and columns left to right.
     */
    private void collectBonuses() {
        // When settleCells raised bonusTriggered, the chainValue left from the last scoring is
        // added, the popup goes to column 5, row 2, and all waiting marks are cleared without
        // group scoring.
        if (bonusTriggered) {
            score += chainValue;
            roundScore += chainValue;

            if (bestCombo < chainValue) {
                bestCombo = chainValue;
            }

            if ((settingsFlags & 8) == 8) {
                addScorePopup(chainValue, 5, 2);
            }
            clearFallFlags();
            bonusTriggered = false;
            return;
        }
        for (int row = 0; row < 11; row++) {
            for (int col = 0; col < 13; col++) {
                if ((cellFlags[row][col] & 0x1000000) == 0x1000000) {
                    // chainValue and bonusDrawer's flags start fresh for each group.
                    chainValue = 0;
                    bonusDrawer.clearFlags();
                    floodClear(row, col);
                    bonusDrawer.applyFlagMultipliers();
                    score += chainValue;
                    roundScore += chainValue;
                    if (bestCombo < chainValue) {
                        bestCombo = chainValue;
                    }
                    if ((settingsFlags & 8) == 8) {
                        addScorePopup(chainValue, col, row);
                    }
                }
            }
        }
    }

    /**
     * Depth-first walk over 4-connected cells carrying 0x1000000, visiting up, right, down, then
     * left. Clearing the bit before recursing prevents revisits; each cell adds 10 to chainValue
     * and is passed to bonusDrawer.markFlags. Recursion depth is bounded by the group size, at
     * most 143 cells.
     */
    private void floodClear(int row, int col) {
        if ((cellFlags[row][col] & 0x1000000) == 0x1000000) {
            chainValue += 10;
            cellFlags[row][col] &= 0xfeffffff;
            bonusDrawer.markFlags(row, col);
            if (row - 1 >= 0) {
                floodClear(row - 1, col);
            }
            if (col + 1 < 13) {
                floodClear(row, col + 1);
            }
            if (row + 1 < 11) {
                floodClear(row + 1, col);
            }
            if (col - 1 >= 0) {
                floodClear(row, col - 1);
            }
            return;
        }
    }

    /**
     * Appends a five-int popup at the cell's pixel position by growing popupData by one record.
     * Worked example: boardX 16, cellWidth 16 and column 3 give x 64; the start y equals y, so it
     * lasts 50 updatePopups ticks.
     */
    private void addScorePopup(int value, int col, int row) {
        if (popupData == null) {
            popupData = new int[5];
            popupData[0] = boardX + col * cellWidth;
            popupData[1] = boardY + row * cellHeight;
            popupData[2] = 0;
            popupData[3] = boardY + row * cellHeight;
            popupData[4] = value;
            return;
        }
        popupTemp = null;
        popupTemp = new int[popupData.length + 5];
        System.arraycopy(popupData, 0, popupTemp, 0, popupData.length);
        popupTemp[popupTemp.length - 5] = boardX + col * cellWidth;
        popupTemp[popupTemp.length - 4] = boardY + row * cellHeight;
        popupTemp[popupTemp.length - 3] = 0;
        popupTemp[popupTemp.length - 2] = boardY + row * cellHeight;
        popupTemp[popupTemp.length - 1] = value;
        popupData = null;
        popupData = popupTemp;
    }

    /**
     * Builds the same record as addScorePopup but from pixel coordinates, with the start y 20
     * below, so it is removed after 30 ticks.
     */
    private void addTextPopup(int value, int x, int y) {
        if (popupData == null) {
            popupData = new int[5];
            popupData[0] = x;
            popupData[1] = y;
            popupData[2] = 0;
            popupData[3] = y + 20;
            popupData[4] = value;
            return;
        }
        popupTemp = null;
        popupTemp = new int[popupData.length + 5];
        System.arraycopy(popupData, 0, popupTemp, 0, popupData.length);
        popupTemp[popupTemp.length - 5] = x;
        popupTemp[popupTemp.length - 4] = y;
        popupTemp[popupTemp.length - 3] = 0;
        popupTemp[popupTemp.length - 2] = y + 20;
        popupTemp[popupTemp.length - 1] = value;
        popupData = null;
        popupData = popupTemp;
    }

    /**
     * Appends a four-int clock effect. Worked example: boardX 16, cellWidth 16, column 2, boardY
     * 24, cellHeight 16 and row 1 give x 40 and y 39, offset 8 left and 1 up from the cell's
     * corner. Also stamps lastClockTime.
     */
    private void addClockEffect(int type, int col, int row) {
        if (sparkData == null) {
            sparkData = new int[4];
            sparkData[0] = type;
            sparkData[1] = boardX + col * cellWidth - 8;
            sparkData[2] = boardY + row * cellHeight - 1;
            sparkData[3] = RandomUtil.randomBelow(2);
        } else {
            sparkTemp = null;
            sparkTemp = new int[sparkData.length + 4];
            System.arraycopy(sparkData, 0, sparkTemp, 0, sparkData.length);
            sparkTemp[sparkTemp.length - 4] = type;
            sparkTemp[sparkTemp.length - 3] = boardX + col * cellWidth - 8;
            sparkTemp[sparkTemp.length - 2] = boardY + row * cellHeight - 1;
            sparkTemp[sparkTemp.length - 1] = RandomUtil.randomBelow(2);
            sparkData = null;
            sparkData = sparkTemp;
        }
        lastClockTime = now;
    }

    /**
     * Unlike the clock effects, these records store the board column and row rather than pixels.
     */
    private void addSparkEffect(int col, int row) {
        if (bubbleData == null) {
            bubbleData = new int[4];
            bubbleData[0] = 13 + RandomUtil.randomBelow(27);
            bubbleData[1] = col;
            bubbleData[2] = row;
            bubbleData[3] = 0;
            return;
        }

        bubbleTemp = null;
        bubbleTemp = new int[bubbleData.length + 4];
        System.arraycopy(bubbleData, 0, bubbleTemp, 0, bubbleData.length);
        bubbleTemp[bubbleTemp.length - 4] = 13 + RandomUtil.randomBelow(27);
        bubbleTemp[bubbleTemp.length - 3] = col;
        bubbleTemp[bubbleTemp.length - 2] = row;
        bubbleTemp[bubbleTemp.length - 1] = 0;
        bubbleData = null;
        bubbleData = bubbleTemp;
    }

    /**
     * Strips the 0x800000 kind bit from every cell that carries the 0x10000 mark.
     */
    public static void clearHighlight() {
        for (int row = 10; row >= 0; row--) {
            for (int col = 12; col >= 0; col--) {
                if ((cellFlags[row][col] & 0x10000) == 0x10000 && (cells[row][col] & 0x800000) == 0x800000) {
                    cells[row][col] &= 0xff7fffff;
                }
            }
        }
    }

    /**
     * Applies one removal step to each marked cell, peeling one layer per call. Worked example: a
     * cell loaded as 0x400000 with an element becomes 0x200000 with the element kept, and on the
     * next removal turns into an empty cell with 0x10000. A 0x80000 cell also needs two calls,
     * 0x80000 to 0x40000 to 0x10000, because 0x40000 is tested before 0x80000.
     */
    public final void updateCells() {
        boardDirty = true;

        for (int row = 10; row >= 0; row--) {
            for (int col = 12; col >= 0; col--) {
                if ((cellFlags[row][col] & 0x10000) == 0x10000) {
                    // Only the first marked cell found with 0x8000000, scanning from the
                    // bottom-right, loses the bit, because bombPending is cleared at once.
                    if (bombPending && (cells[row][col] & 0x8000000) == 0x8000000) {
                        cells[row][col] &= 0xf7ffffff;
                        bombPending = false;
                    }
                    if ((cells[row][col] & 0x400000) != 0) {
                        cells[row][col] &= ~0x400000;
                        cells[row][col] |= 0x200000;
                        addClockEffect(0, col, row);
                    } else if ((cells[row][col] & 0x200000) != 0) {
                        cells[row][col] &= 0xff0000;
                        cells[row][col] &= ~0x200000;
                        cells[row][col] |= 0x10000;
                        addClockEffect(1, col, row);
                    } else {
                        // Plain pieces lose their element and high bits here; kind bits 16 to 23
                        // remain.
                        cells[row][col] &= 0xff0000;
                        if ((cells[row][col] & 0x40000) != 0) {
                            addClockEffect(1, col, row);
                            cells[row][col] &= ~0x40000;
                            cells[row][col] |= 0x10000;
                        }
                        if ((cells[row][col] & 0x80000) != 0) {
                            addClockEffect(0, col, row);
                            cells[row][col] &= ~0x80000;
                            cells[row][col] |= 0x40000;
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans from the bottom-right and stops at the first cell with no kind bit of 0xf20000; if
     * none is open the cursor keeps its old position. Any open selection is closed either way.
     */
    private static void selectFirstEmpty() {
        boolean found = false;

        for (int row = 10; row >= 0; row--) {
            for (int col = 12; col >= 0; col--) {
                if ((cells[row][col] & 0xf20000) == 0) {
                    cursorCol = col;
                    cursorRow = row;
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }
        }
        inGrid = false;
    }

    /**
     * Fills every text array from table s1. A single try covers all of it, so a failure leaves
     * every array after the failing key unset.
     */
    private void loadStrings() {
        try {
            strings = new StringTable("s1", true);

            optionItems = new String[5];
            for (int i = 0; i < optionItems.length; i++) {
                optionItems[i] = strings.translate("options" + (i + 1));
            }

            menuLabels = new String[7];
            for (int i = 0; i < menuLabels.length; i++) {
                menuLabels[i] = strings.translate("menu" + (i + 1));
            }

            strRows = new String[14][];
            for (int i = 0; i < strRows.length; i++) {
                String text = strings.translate("str" + (i + 1));
                // Parts are split at '/', and any part equal to "null" becomes a Java null.
                strRows[i] = StringTable.splitString(text, '/');
                for (int j = 0; j < strRows[i].length; j++) {
                    if (strRows[i][j].equals("null")) {
                        strRows[i][j] = null;
                    }
                }
            }

            saveLabel = strings.translate("save");

            sub1 = strings.translate("str_sub_1");
            sub2 = strings.translate("str_sub_2");
            onText = strings.translate("str_sub_3");
            offText = strings.translate("str_sub_4");

            seasonNames = new String[4];
            for (int i = 0; i < seasonNames.length; i++) {
                seasonNames[i] = strings.translate("season" + (i + 1));
            }

            labels = new String[10];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = strings.translate("block" + (i + 1));
            }

            bonusNames = new String[7];
            for (int i = 0; i < bonusNames.length; i++) {
                bonusNames[i] = strings.translate("bonus" + (i + 1));
            }

            helpText = strings.translate("help");
            creditsText = strings.translate("credits");
        } catch (Exception _ex) {
        }
    }

    /**
     * Worked example: bytes 0x15, 0x00, 0x11, 0x00 build 0x00110015, which loadBackground reads as
     * spawnMask 0x15 and stageFlags 0x110000. At the end of the stream read() returns -1, which &
     * 0xff turns into 255, so a short resource yields 0xff bytes instead of an exception.
     */
    private void loadLevelTable() {
        levelData = new int[40];
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("d1"));

            // one little-endian int per level
            for (int i = 0; i < 40; i++) {
                levelData[i] = stream.read() & 0xff;
                levelData[i] += (stream.read() & 0xff) << 8;
                levelData[i] += (stream.read() & 0xff) << 16;
                levelData[i] += (stream.read() & 0xff) << 24;
            }
            stream.close();
        } catch (Exception _ex) {
        }
    }

    /**
     * All images share one try, so a missing file leaves it and every later image null and also
     * skips hud.initCellSize and the helpers' own loads.
     */
    private void loadImages() {
        try {
            textBarImage1 = Image.createImage("/text_bar_1.png");
            textBarImage2 = Image.createImage("/text_bar_2.png");
            cellImage = Image.createImage("/elements.png");
            elementsDelImage = Image.createImage("/elements_del.png");
            sparkImage = Image.createImage("/elements_spark.png");
            silverBreakImage = Image.createImage("/elements_silver_breaking.png");
            goldBreakImage = Image.createImage("/elements_gold_breaking.png");
            cursorImage = Image.createImage("/cursor.png");
            broomImage = Image.createImage("/broom.png");
            bonusBackImage = Image.createImage("/bonus_back.png");
            locksImage = Image.createImage("/elements_locks.png");
            stoneImage = Image.createImage("/elements_stone.png");
            popupCornersImage = Image.createImage("/popup_corners.png");

            hud.initCellSize();

            bonusDrawer.loadImages();
            seasons.loadImages();

        } catch (Exception _ex) {
        }
    }

    /**
     * Reads the grid file byte by byte: each byte fills the current cell and moves one column
     * right, byte 10 moves to column 0 of the next row, 13 is ignored, and 255 stops reading, as
     * does end of stream since read() gives -1 and & 0xff makes it 255. Bytes 98, 48, 115, 49 and
     * 50 set the kinds 0x10000, 0x20000, 0x100000, 0x40000 and 0x80000 with no element; any
     * unlisted byte stores 255.
     */
    private void loadLevel(String path) {
        // loadBackground runs first because it sets spawnMask, which randomFlagBit needs for the
        // cells read below.
        loadBackground();
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));

            int row = 0;
            int col = 0;
            int value;

            while ((value = stream.read() & 0xff) != 255) {
                if (value != 13 && value != 10) {
                    if (value == 98) {
                        cells[row][col] = 0x10000;
                    } else if (value == 48) {
                        cells[row][col] = 0x20000;
                    } else if (value == 115) {
                        cells[row][col] = 0x100000;
                    } else if (value == 49) {
                        cells[row][col] = 0x40000;
                    } else if (value == 50) {
                        cells[row][col] = 0x80000;
                    } else if (value == 122) {
                        // The 0x200000 and 0x400000 cells get a random allowed element and one
                        // cell effect each; 0x800000 cells also carry 0x40000.
                        cells[row][col] = 0x200000;
                        cells[row][col] |= randomFlagBit();
                        addSparkEffect(col, row);
                    } else if (value == 90) {
                        cells[row][col] = 0x400000;
                        cells[row][col] |= randomFlagBit();
                        addSparkEffect(col, row);
                    } else if (value == 116) {
                        cells[row][col] = 0x800000;
                        cells[row][col] |= 0x40000;
                    } else {
                        cells[row][col] = 255;
                    }
                    col++;
                } else if (value == 10) {
                    col = 0;
                    row++;
                }
            }
            stream.close();

        } catch (Exception _ex) {
        }
        // computeLayout needs the finished grid to find blank border rows and columns.
        computeLayout();
        checkingMove = false;
    }

    /**
     * Unpacks the level entry at index level - 1, so level must be 1 to 40 here. A fixed
     * background is reloaded only when its stage bit was not set in the previous level's
     * stageFlags; the 0x100000 stage always loads /back_N.png with N = level / 10 + 1, so level 23
     * loads /back_3.png. The lowest set stage bit wins.
     */
    private void loadBackground() {
        spawnMask = levelData[level - 1] & 0xffff;
        levelHighFlags = levelData[level - 1] & 0x7f000000;
        int temp = stageFlags;
        stageFlags = levelData[level - 1] & 0x1f0000;
        try {
            if ((stageFlags & 0x10000) != 0) {
                if ((temp & 0x10000) == 0) {
                    backImage = null;
                    backImage = Image.createImage("/back_1.png");
                }
            } else if ((stageFlags & 0x20000) != 0) {
                if ((temp & 0x20000) == 0) {
                    backImage = null;
                    backImage = Image.createImage("/back_2.png");
                }
            } else if ((stageFlags & 0x40000) != 0) {
                if ((temp & 0x40000) == 0) {
                    backImage = null;
                    backImage = Image.createImage("/back_3.png");
                }
            } else if ((stageFlags & 0x80000) != 0) {
                if ((temp & 0x80000) == 0) {
                    backImage = null;
                    backImage = Image.createImage("/back_4.png");
                }
            } else if ((stageFlags & 0x100000) != 0) {
                backImage = null;
                backImage = Image.createImage(new StringBuffer().append("/back_").append(level / 10 + 1).append(".png").toString());
            }
            // backBuffer is made once, from whichever background loaded first, and kept across
            // levels.
            if (backBuffer == null) {
                backBuffer = Image.createImage(backImage.getWidth(), backImage.getHeight());
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Centres the board and trims blank borders, a blank line being one whose every cell is
     * exactly 0x20000. Worked example: a 240 pixel wide screen with cellWidth 16 gives boardX (240
     * - 208) / 2 = 16; one blank left column moves it 8 left and two blank right columns 16 right,
     * ending at 24.
     */
    private void computeLayout() {
        boolean empty;

        boardX = (Screen.width - 13 * cellWidth) / 2;
        boardY = (Screen.height - 11 * cellHeight) / 2;
        // The board starts half a cell above centre, and each blank bottom row moves it half a
        // cell down; top rows are not checked.
        boardY -= cellHeight / 2;
        stepIndex = 0;

        for (int i = 0; i < 13; i++) {
            empty = true;
            for (int j = 0; j < 11; j++) {
                if (cells[j][i] != 0x20000) {
                    empty = false;
                    break;
                }
            }
            if (!empty) {
                break;
            }
            boardX -= cellWidth / 2;
            stepIndex++;
        }

        // leftBlanks keeps the count, and stepIndex keeps it too as the intro's starting step.
        leftBlanks = stepIndex;
        int k = 12;

        for (int i = 12; i >= 0; i--) {
            empty = true;
            for (int j = 0; j < 11; j++) {
                if (cells[j][i] != 0x20000) {
                    empty = false;
                    break;
                }
            }
            if (!empty) {
                break;
            }
            boardX += cellWidth / 2;
            k--;
        }

        targetSteps = 10;

        for (int i = 10; i >= 0; i--) {
            empty = true;
            for (int j = 0; j < 13; j++) {
                if (cells[i][j] != 0x20000) {
                    empty = false;
                    break;
                }
            }
            if (!empty) {
                break;
            }
            boardY += cellHeight / 2;
            targetSteps--;
        }

        // targetSteps becomes twice the larger of the last non-blank column and the last non-blank
        // row; with no blank border that is 2 * 12 = 24.
        if (k > targetSteps) {
            targetSteps = k;
        }
        targetSteps *= 2;
        waitSteps = 0;
        bgVariant = RandomUtil.randomBelow(4);
    }

    private void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Runs at most once: running is cleared first, which also ends run's loop. Images, sound and
     * fonts are released before the midlet is told to close its threads, destroy itself and report
     * that to the platform through notifyDestroyed.
     */
    private void shutdown() {
        if (!running) {
            return;
        }
        running = false;
        titleImage = null;
        back1Image = null;
        back3Image = null;
        back2Left = null;
        back2Right = null;
        markerImage = null;
        arrowsImage = null;
        backImage = null;
        backBuffer = null;
        textBarImage1 = null;
        textBarImage2 = null;
        cellImage = null;
        elementsDelImage = null;
        sparkImage = null;
        silverBreakImage = null;
        goldBreakImage = null;
        cursorImage = null;
        broomImage = null;
        bonusBackImage = null;
        locksImage = null;
        stoneImage = null;
        popupCornersImage = null;
        bonusDrawer.releaseImages();
        seasons.releaseImages();
        midi.shutdown();
        midi = null;
        strings = null;
        BitmapFont.pageImages = null;
        BitmapFont.fontImage = null;
        midlet.closeThreads();
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
        System.gc();
    }
}
