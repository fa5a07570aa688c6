/*
 * Lets the player type a name of up to six characters by moving a box over a grid of charset
 * cells, then stores it with Game.score in the high-score records. Screen passes key presses to
 * handleKey, which moves cursorCol and cursorRow, edits text and sets finished. tick blinks the
 * text cursor and, once finished is set, saves and returns to the menu. paintFrame draws the
 * screen. Screen.width must already be set when the constructor runs, because originX is derived
 * from it.
 */
import javax.microedition.lcdui.Graphics;

public final class CharGridInput {
    public int columns;
    public int rows;
    public int cellWidth;
    public int cellHeight;
    public int originX;
    public int originY;
    public Game game;
    public String charset;
    public String text;
    public int padding;
    /**
     * Cell (cursorCol, cursorRow) selects charset character cursorRow * columns + cursorCol, the
     * same index paintText uses to place each glyph.
     */
    public int cursorCol = 0;
    public int cursorRow = 0;
    public boolean cursorVisible = true;
    /**
     * Set by handleKey on a non-empty confirm, then consumed and cleared by the next tick.
     */
    public boolean finished = false;
    public long lastBlinkTime = 0;
    public int textY;

    public CharGridInput(int columns, int rows, int cellWidth, int cellHeight, int padding, int anchor, String charset, Game game) {
        this.columns = columns;
        this.rows = rows;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.game = game;
        this.padding = padding;
        // Centers the grid, then shifts it by padding; e.g. width 128, 10 columns of 11 pixels and
        // padding 2 give (128 - 110) / 2 + 2 = 11.
        this.originX = ((Screen.width - this.cellWidth * this.columns) / 2) + this.padding;
        this.textY = 56;
        this.originY = this.textY + this.cellHeight;
        this.charset = charset;
        // Starts from the last saved name, so it can be edited rather than retyped.
        this.text = RecordStorage.playerName;
    }

    public final void tick() {
        // paintFrame raises loadPhase to 1 after the first frame; this moves it to 2 and opens
        // dialog subState 6 exactly once, which Screen leaves for state 13 on any non-zero key.
        if (Game.loadPhase == 1) {
            Game.loadPhase = 2;
            Game.state = 14;
            Game.subState = 6;
        }
        if (!this.finished) {
            // Flips the text cursor once more than 200 units of game.now have passed since the
            // last flip.
            if (this.game.now - this.lastBlinkTime > 200) {
                this.cursorVisible = !this.cursorVisible;
                this.lastBlinkTime = this.game.now;
                return;
            }
            return;
        }
        finish();
        this.finished = false;
        Game.state = 6;
        Game.delayTicks = 240;
        try {
            this.game.storage.loadLevel();
        } catch (Exception e) {
        }
        // handleMenuKey reads altMenu to decide which index mapping the chosen labels follow.
        if (Game.score == 0) {
            Game.altMenu = false;
            Game.creditLines = Game.menuLabelsAlt;
        } else {
            Game.altMenu = true;
            Game.creditLines = Game.menuLabels;
        }
        Game.levelPending = true;
        Game.seasonChangePending = true;
        if (MidiPlayer.soundEnabled) {
            Game.pendingMenuMusic = true;
        }
    }

    /**
     * The inner catch lets the record update run even if saving the name fails; a failure while
     * updating the records ends the method silently.
     */
    private void finish() {
        try {
            try {
                RecordStorage.playerName = this.text;
                RecordStorage.deleteName();
                this.game.storage.saveName();
            } catch (Exception e) {
            }
            this.game.storage.loadRecords();
            // Polls every 10 ms until recordsStore is null before deleting and rewriting the
            // records; the same wait follows saveRecords.
            while (RecordStorage.recordsStore != null) {
                Thread.sleep(10L);
            }
            RecordStorage.deleteRecords();
            // Slot 8 is overwritten with this entry before sortRecords places it among the others.
            this.game.storage.highScoreNames[8] = "" + Game.score;
            this.game.storage.highScoreLabels[8] = this.text;
            this.game.storage.sortRecords();
            this.game.storage.saveRecords();
            while (RecordStorage.recordsStore != null) {
                Thread.sleep(10L);
            }
        } catch (Exception e3) {
        }
    }

    public final void paintFrame(Graphics graphics) {
        // The box is drawn before the glyphs so characters stay on top of it, and the labels come
        // last.
        paintBackground(graphics);
        paintCursor(graphics);
        paintText(graphics);
        Game.hud.drawLabels(graphics, Game.labels[5], Game.labels[6]);
        if (Game.loadPhase == 0) {
            Game.loadPhase = 1;
        }
    }
    
    private void paintBackground(Graphics graphics) {
        graphics.drawImage(this.game.back1Image, 0, 0, 0);
        graphics.drawImage(this.game.titleImage, Game.menuX + ((Game.menuWidth - this.game.titleImage.getWidth()) / 2), Game.menuY - this.game.titleImage.getHeight(), 0);
        graphics.drawImage(this.game.back3Image, 0, Screen.height - this.game.back3Image.getHeight(), 0);
        graphics.drawImage(this.game.back2Left, 0, this.game.back1Image.getHeight(), 0);
        graphics.drawImage(this.game.back2Right, Screen.width - this.game.back2Right.getWidth(), this.game.back1Image.getHeight(), 0);
        graphics.setColor(16514300);
        graphics.fillRect(Game.menuX, Game.menuY, Game.menuWidth, Game.menuHeight);
    }

    private void paintText(Graphics graphics) {
        // Reset to 0 at the end of this method, so drawText calls elsewhere start without this
        // spacing.
        BitmapFont.letterSpacing = this.cellWidth / 3;
        if (this.cursorVisible) {
            int cursorX = (Screen.width / 2) - (Screen.width / 40);
            // Places the cursor one spacing step past the name's right edge; an empty name leaves
            // it at width / 2 - width / 40, e.g. 64 - 3 = 61 for a width of 128.
            if (this.text.length() != 0) {
                cursorX = ((Screen.width / 2) - (((BitmapFont.getTextWidth(this.text) + ((this.cellWidth * 2) / 3)) + 2) / 2)) + BitmapFont.getTextWidth(this.text) + (this.cellWidth / 3);
            }
            int cursorY = (this.textY + BitmapFont.lineHeight) - 3;
            graphics.setColor(16777215);
            // White line with a black copy one pixel down and right as a shadow.
            graphics.drawLine(cursorX, cursorY, cursorX + (this.cellWidth / 3) + 1, cursorY);
            graphics.setColor(0);
            graphics.drawLine(cursorX + 1, cursorY + 1, cursorX + (this.cellWidth / 3) + 1 + 1, cursorY + 1);
        }
        for (int index = 0; index < this.charset.length(); index++) {
            char ch = this.charset.charAt(index);
            int charIdx = -1;
            int pageIdx = 0;
            // The glyph width comes from the first font page containing the character.
            for (int page = 0; page < BitmapFont.pageCount; page++) {
                if (BitmapFont.pageCharSets[page].indexOf(ch) != -1) {
                    charIdx = BitmapFont.pageCharSets[page].indexOf(ch);
                    pageIdx = page;
                    break;
                }
            }
            String s = String.valueOf(ch);
            // Half the spare cell width centers the glyph; e.g. cellWidth 11 and a 5-pixel glyph
            // in column 2 give originX + 22 + 3 + 1.
            int x = this.originX + (this.cellWidth * (index % this.columns)) + ((this.cellWidth - BitmapFont.pageWidths[pageIdx][charIdx]) / 2) + 1;
            int y = this.originY + (this.cellHeight * (index / this.columns)) + ((this.cellHeight - BitmapFont.lineHeight) / 2) + 1;
            BitmapFont.drawText(s, x, y, 63, 63, false, graphics);
        }
        // Centers the name plus two thirds of a cell and 2 pixels, which leaves exactly the room
        // the cursor line needs after it.
        BitmapFont.drawText(this.text, (Screen.width / 2) - (((BitmapFont.getTextWidth(this.text) + ((this.cellWidth * 2) / 3)) + 2) / 2), this.textY, 0, 0, false, graphics);
        BitmapFont.letterSpacing = 0;
    }

    private void paintCursor(Graphics graphics) {
        // The +2/-2 pairs cancel: the sides sit on the cell's left and right edges, the top and
        // bottom lines on the cell top and on the cell bottom minus 1, and each line stops one
        // pixel short so the corners stay open.
        graphics.setColor(16205600);
        graphics.drawLine((this.originX + (this.cellWidth * this.cursorCol)) + 2 - 2, ((this.originY + (this.cellHeight * this.cursorRow)) + 3) - 2, (this.originX + (this.cellWidth * this.cursorCol)) + 2 - 2, (this.originY + (this.cellHeight * (this.cursorRow + 1))) - 4 + 2);
        graphics.drawLine((this.originX + (this.cellWidth * (this.cursorCol + 1))) - 2 + 2, ((this.originY + (this.cellHeight * this.cursorRow)) + 3) - 2, (this.originX + (this.cellWidth * (this.cursorCol + 1))) - 2 + 2, (this.originY + (this.cellHeight * (this.cursorRow + 1))) - 4 + 2);
        graphics.drawLine((this.originX + (this.cellWidth * this.cursorCol)) + 3 - 2, (this.originY + (this.cellHeight * this.cursorRow)) + 2 - 2, ((this.originX + (this.cellWidth * (this.cursorCol + 1))) - 3) + 2, (this.originY + (this.cellHeight * this.cursorRow)) + 2 - 2);
        graphics.drawLine((this.originX + (this.cellWidth * this.cursorCol)) + 3 - 2, ((this.originY + (this.cellHeight * (this.cursorRow + 1))) - 3) + 2, ((this.originX + (this.cellWidth * (this.cursorCol + 1))) - 3) + 2, ((this.originY + (this.cellHeight * (this.cursorRow + 1))) - 3) + 2);
    }

    public final void handleKey(int keyCode) {
        // The bottom row only holds five cells, so the cursor skips around the missing ones
        if (keyCode == 50 || keyCode == -1) {
            // E.g. from row 0, column 7, up lands on row 2 instead of the missing bottom cell.
            if (this.cursorCol > 4 && this.cursorRow == 0) {
                this.cursorRow = 2;
            } else {
                this.cursorRow--;
                if (this.cursorRow < 0) {
                    this.cursorRow += this.rows;
                }
            }
        }
        if (keyCode == 56 || keyCode == -2) {
            if (this.cursorCol > 4 && this.cursorRow == 2) {
                this.cursorRow = 0;
            } else {
                this.cursorRow++;
                this.cursorRow %= this.rows;
            }
        }
        if (keyCode == 52 || keyCode == -3) {
            if (this.cursorCol == 0 && this.cursorRow == 3) {
                this.cursorCol = 4;
            } else {
                this.cursorCol--;
                if (this.cursorCol < 0) {
                    this.cursorCol += this.columns;
                }
            }
        }
        if (keyCode == 54 || keyCode == -4) {
            if (this.cursorCol == 4 && this.cursorRow == 3) {
                this.cursorCol = 0;
            } else {
                this.cursorCol++;
                this.cursorCol %= this.columns;
            }
        }
        // Appends the character under the box, up to six in all; e.g. with 10 columns, row 1
        // column 3 appends charset index 13.
        if ((keyCode == 53 || keyCode == -5) && this.text.length() < 6) {
            this.text = this.text + this.charset.charAt((this.cursorRow * this.columns) + this.cursorCol);
        }
        if (keyCode == -6 && this.text.length() > 0) {
            this.text = this.text.substring(0, this.text.length() - 1);
        }
        // An empty name cannot be confirmed.
        if (keyCode == -7 && this.text.length() > 0) {
            this.finished = true;
        }
    }
}
