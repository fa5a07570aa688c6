/*
 * Sets the board cell size, builds the frame sequences and AnimatedSprites the game draws, paints
 * the score, level, moves, timer, corner bars, soft-key labels and cursor from Game's state, and
 * switches music from Game's pending flags. Its only state is the Game reference, and every method
 * reads or writes Game fields. initLevelData needs the images loaded and ends by building the
 * season sprites from fillTable, which it assigns first.
 */
import javax.microedition.lcdui.Graphics;

public final class HudRenderer {
    public Game game;
    /**
     * Ordered like the track numbers 0, 1 and 2 that updateMusic plays for menu, level and
     * game-over music.
     */
    public static String[] musicPaths = {"/music/menu", "/music/level", "/music/game_over"};

    public HudRenderer(Game g) {
        this.game = g;
    }

    /**
     * drawCursor steps by these values, so cells are 13 pixels wide and 12 high.
     */
    public final void initCellSize() {
        game.cellWidth = 13;
        game.cellHeight = 12;
    }

    /**
     * Each int array below is a frame sequence that is wrapped in an IntRow and handed to an
     * AnimatedSprite. The images must already be loaded: the two break sprites call getWidth and
     * getHeight on theirs, which throws on null.
     */
    public final void initLevelData() {
        game.tileLayout = new int[][]{{0}, {0, 1}, {2}, {2, 3}};
        game.rowOffsets = new int[]{0, 1, 2, 3, 4, 5, 6};
        game.colOffsets = new int[]{-1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        game.rowHeights = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        int[] animFrames = {0, 1, 2, 3, 4, 5};
        game.spawnTable = new int[][]{
                {0, 1, 2, 3, 4, 5},
                {6, 7, 8, 9, 10, 11},
        };
        game.spawnWeights = new int[]{0, 1, 2, 3};
        game.dropTable = new int[][]{
                {0, 1, 2, 3},
                {4, 5, 6, 7}
        };
        game.dropWeights = new int[]{0, 1, 2, 3, 4, 5};
        // Row lengths 7, 6, 6, 15, 15, 15 and 10 match the columns of the spring, two summer,
        // three autumn and winter sprites in SeasonLayer.
        game.fillTable = new int[][]{
                {0, 1, 2, 3, 4, 5, 6},
                {0, 1, 2, 3, 4, 5},
                {0, 1, 2, 3, 4, 5},
                {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14},
                {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14},
                {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14},
                {0, 1, 2, 3, 4, 5, 6, 7, 8, 9},
        };
        IntRow[] colorRamps = new IntRow[4];
        colorRamps[0] = new IntRow(2, 101, 10, game.tileLayout[0]);
        colorRamps[1] = new IntRow(2, 101, 10, game.tileLayout[1]);
        colorRamps[2] = new IntRow(2, 101, 10, game.tileLayout[2]);
        colorRamps[3] = new IntRow(2, 101, 10, game.tileLayout[3]);
        Game.menuArrows = new AnimatedSprite(game.arrowsImage, colorRamps);
        Game.menuArrows.frameWidth = 10;
        Game.menuArrows.frameHeight = 7;
        Game.menuArrows.columns = 2;
        Game.menuArrows.tick = 0;

        IntRow[] colorRamps7 = new IntRow[1];
        colorRamps7[0] = new IntRow(2, 101, 10, game.rowOffsets);
        game.boardSprite = new AnimatedSprite(game.elementsDelImage, colorRamps7);
        game.boardSprite.frameWidth = 18;
        game.boardSprite.frameHeight = 18;
        game.boardSprite.columns = 7;

        IntRow[] colorRamps3 = new IntRow[1];
        colorRamps3[0] = new IntRow(2, 101, 10, game.colOffsets);
        game.labelSprite = new AnimatedSprite(game.sparkImage, colorRamps3);
        game.labelSprite.frameWidth = 7;
        game.labelSprite.frameHeight = 7;
        game.labelSprite.columns = 10;

        // both breaking animations share the same frame sequence
        IntRow[] colorRamps1 = new IntRow[1];
        colorRamps1[0] = new IntRow(2, 101, 10, game.rowHeights);
        game.boardPainter = new AnimatedSprite(game.silverBreakImage, colorRamps1);
        // A 162-pixel-wide strip gives 18-pixel frames, and the full image height is one frame.
        game.boardPainter.frameWidth = game.silverBreakImage.getWidth() / 9;
        game.boardPainter.frameHeight = game.silverBreakImage.getHeight();
        game.boardPainter.columns = 9;
        game.boardPainter.tick = 0;
        game.boardPainter.animIndex = 0;

        game.buttonPainter = new AnimatedSprite(game.goldBreakImage, colorRamps1);
        game.buttonPainter.frameWidth = game.goldBreakImage.getWidth() / 9;
        game.buttonPainter.frameHeight = game.goldBreakImage.getHeight();
        game.buttonPainter.columns = 9;
        game.buttonPainter.tick = 0;
        game.buttonPainter.animIndex = 0;

        IntRow[] colorRamps10 = new IntRow[2];
        colorRamps10[0] = new IntRow(2, 101, 10, game.spawnTable[0]);
        colorRamps10[1] = new IntRow(2, 101, 10, game.spawnTable[1]);
        game.bonusPainter = new AnimatedSprite(game.bonusBackImage, colorRamps10);
        game.bonusPainter.frameWidth = 19;
        game.bonusPainter.frameHeight = 19;
        game.bonusPainter.columns = 6;
        game.bonusPainter.tick = 0;
        game.bonusPainter.animIndex = 0;

        IntRow[] colorRamps11 = new IntRow[1];
        colorRamps11[0] = new IntRow(2, 101, 10, game.spawnWeights);
        game.timerPainter = new AnimatedSprite(game.bonusDrawer.timeMoveImage, colorRamps11);
        game.timerPainter.frameWidth = 14;
        game.timerPainter.frameHeight = 13;
        game.timerPainter.columns = 4;
        game.timerPainter.tick = 0;
        game.timerPainter.animIndex = 0;

        IntRow[] colorRamps6 = new IntRow[2];
        colorRamps6[0] = new IntRow(2, 101, 10, game.dropTable[0]);
        colorRamps6[1] = new IntRow(2, 101, 10, game.dropTable[1]);
        game.dialogPainter = new AnimatedSprite(game.locksImage, colorRamps6);
        game.dialogPainter.frameWidth = 14;
        game.dialogPainter.frameHeight = 13;
        game.dialogPainter.columns = 4;
        game.dialogPainter.tick = 0;

        IntRow[] colorRamps13 = new IntRow[1];
        colorRamps13[0] = new IntRow(2, 101, 10, game.dropWeights);
        game.hintPainter = new AnimatedSprite(game.stoneImage, colorRamps13);
        game.hintPainter.frameWidth = 14;
        game.hintPainter.frameHeight = 13;
        game.hintPainter.columns = 6;
        game.hintPainter.tick = 0;
        game.hintPainter.animIndex = 0;

        // Must stay after fillTable is assigned, since initSeasonAnimations wraps its rows.
        game.seasons.initSeasonAnimations();
    }

    /**
     * A null string skips that side. The clip is set to each bar and stays on the last one drawn,
     * so later drawing on g is confined there until the clip is reset.
     */
    public final void drawLabels(Graphics g, String s1, String s2) {
        if (s1 != null) {
            g.setClip(1, Screen.height - game.textBarImage1.getHeight() - 1, game.textBarImage1.getWidth(), game.textBarImage1.getHeight());
            g.drawImage(game.textBarImage1, 1, Screen.height - game.textBarImage1.getHeight() - 1, 0);
            BitmapFont.drawText(s1, 8, Screen.height - game.textBarImage1.getHeight() + 2, 0, 0, true, g);
        }
        if (s2 != null) {
            g.setClip(Screen.width - game.textBarImage1.getWidth() - 1, Screen.height - game.textBarImage2.getHeight() - 1, game.textBarImage1.getWidth(), game.textBarImage1.getHeight());
            g.drawImage(game.textBarImage1, Screen.width - game.textBarImage1.getWidth() - 1, Screen.height - game.textBarImage2.getHeight() - 1, 0);
            // Right-aligns the text 7 pixels from the edge: on a 176-wide screen a 30-pixel string
            // starts at x 139.
            BitmapFont.drawText(s2, Screen.width - 7 - BitmapFont.getTextWidth(s2), Screen.height - game.textBarImage1.getHeight() + 2, 0, 0, true, g);
        }
    }

    /**
     * The top bars use textBarImage1 and the bottom bars use textBarImage2, each pushed 4 pixels
     * past the side and 3 past the top or bottom edge.
     */
    public final void drawCorners(Graphics g) {
        g.drawImage(game.textBarImage1, -4, -3, 0);
        g.drawImage(game.textBarImage1, Screen.width - game.textBarImage1.getWidth() + 4, -3, 0);
        g.drawImage(game.textBarImage2, -4, Screen.height - game.textBarImage2.getHeight() + 3, 0);
        g.drawImage(game.textBarImage2, Screen.width - game.textBarImage2.getWidth() + 4, Screen.height - game.textBarImage2.getHeight() + 3, 0);
    }

    public final void drawHud(Graphics g) {
        BitmapFont.drawText(Game.labels[3] + ": " + Game.score, 2, 0, 0, 0, true, g);
        // The constants sum to 49, so x = Screen.width - barWidth + 49 - textWidth; with a
        // 60-pixel bar and a 12-pixel number, x is Screen.width - 23.
        BitmapFont.drawText("" + Game.level, Screen.width - game.textBarImage1.getWidth() + 6 + (55 -
                BitmapFont.getTextWidth("" + Game.level)) - 5 + 2 + 14 - 5 - 8 - 1 - 3 - 1 - 5, 0, 0, 0, true,
                g);
        // Reduces to x = Screen.width - 1 - textWidth, placed 3 pixels below the top of the bottom
        // bars that drawCorners places.
        BitmapFont.drawText(Game.labels[0], Screen.width - 6 - BitmapFont.getTextWidth(Game.labels[0]) + 1 + 3 + 1, Screen
                        .height - game.textBarImage2.getHeight() + 3 + 3,
                0, 0, true, g);
        String movesText;
        // Pads the count to two digits, so 7 prints as 07.
        if (Game.moves < 10) {
            movesText = Game.labels[4] + ": 0" + Game.moves;
        } else {
            movesText = Game.labels[4] + ": " + Game.moves;
        }
        BitmapFont.drawText(movesText, 2, Screen.height - game.textBarImage2.getHeight() + 3 + 3, 0, 0, true, g);
    }

    /**
     * Splits delayTicks by 60 into minutes and seconds, each padded to two digits: 125 gives
     * 02:05, and 6000 or more gives a three-digit minute part.
     */
    public final void drawTimer(Graphics g) {
        int minutes = Game.delayTicks / 60;
        int seconds = Game.delayTicks - minutes * 60;
        String timeStr = "";
        if (minutes < 10) {
            timeStr += "0";
        }
        timeStr += minutes + ":";
        if (seconds < 10) {
            timeStr += "0";
        }
        timeStr += seconds;
        BitmapFont.drawPlainText(timeStr, (Screen.width - 30) / 2 - 3 + 1, 1, g);
    }

    public final void drawCursor(Graphics g) {
        // With 13 by 12 cells this is boardX + 13*col + 2 and boardY + 12*row - 28, so column 2,
        // row 1 puts the broom at boardX + 28, boardY - 16, starting above its cell.
        int x = game.boardX + Game.cursorCol * game.cellWidth + game.cellWidth / 2 - 6 + 2;
        int y = game.boardY + Game.cursorRow * game.cellHeight + game.cellHeight / 2 - 43 + 9;
        g.setClip(x, y, game.broomImage.getWidth(), game.broomImage.getHeight());
        g.drawImage(game.broomImage, x, y, 0);
    }

    /**
     * Handles requests in a fixed order: stop, then the menu, level and game-over tracks, then the
     * sound toggle. Each track request stops the track recorded in currentTrack, if any, and
     * clears its own flag.
     */
    public static void updateMusic() {
        if (Game.pendingStop) {
            if (Game.currentTrack != -1) Game.midi.stopCurrent();
            Game.pendingStop = false;
        }
        // While sound is off these requests stay pending and take effect on the next call after
        // the toggle turns sound back on, replacing the menu track it starts.
        if (MidiPlayer.soundEnabled) {
            if (Game.pendingMenuMusic) {
                if (Game.currentTrack != -1) Game.midi.stopCurrent();
                Game.midi.play(0, -1);
                Game.currentTrack = 0;
                Game.pendingMenuMusic = false;
            }
            if (Game.pendingLevelMusic) {
                if (Game.currentTrack != -1) Game.midi.stopCurrent();
                Game.midi.play(1, -1);
                Game.currentTrack = 1;
                Game.pendingLevelMusic = false;
            }
            // Checked last, so if several requests are pending the game-over track is the one left
            // playing; it is also the only one played with 1 instead of -1.
            if (Game.pendingGameOverMusic) {
                if (Game.currentTrack != -1) Game.midi.stopCurrent();
                Game.midi.play(2, 1);
                Game.currentTrack = 2;
                Game.pendingGameOverMusic = false;
            }
        }
        // Turning sound on always restarts track 0, whatever was playing before.
        if (Game.pendingSoundToggle) {
            MidiPlayer.soundEnabled = !MidiPlayer.soundEnabled;
            if (MidiPlayer.soundEnabled) {
                Game.midi.play(0, -1);
                Game.currentTrack = 0;
            } else {
                if (Game.currentTrack != -1) Game.midi.stopCurrent();
            }
            Game.pendingSoundToggle = false;
        }
    }

}
