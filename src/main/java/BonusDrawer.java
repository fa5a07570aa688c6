/*
 * Bonus logic and drawing for the shared board Game.cells, walked here as 11 rows by 13 columns,
 * and its companion Game.cellFlags. A countdown advanced by rollBonus periodically picks a bonus
 * bit permitted by the game's levelHighFlags and merges it into a cell value, and the static
 * has*Flag tests read those high bits back. markFlags, clearFlags and applyFlagMultipliers share
 * two pending flags that scale Game.chainValue, while scatterBonuses and spreadBonuses mark cells
 * in cellFlags. The draw methods place images at a cell's board position and cut single frames out
 * of image strips by clipping, so loadImages must have filled the image fields before any drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BonusDrawer {
    public Game game;
    public Image bonusX2Image;
    public Image bonusX3Image;
    public Image multicolorImage;
    public Image bombImage;
    public Image quakeImage;
    public Image timeMoveImage;
    /**
     * Set by markFlags from bit 1073741824 of a marked cell and consumed by applyFlagMultipliers.
     */
    public boolean pendingTriple;
    /**
     * Set by markFlags from bit 536870912 of a marked cell and consumed by applyFlagMultipliers.
     */
    public boolean pendingDouble;
    /**
     * Calls to tickCountdown left before the next bonus roll; reloaded to a value from 25 to 49
     * after each roll.
     */
    public int countdown;

    public BonusDrawer(Game game) {
        this.game = game;
    }

    /**
     * Returns 0 except on the call that brings countdown to exactly zero, which yields a rolled
     * bonus; the count then restarts at 25 to 49, so bonuses arrive every 25 to 49 calls.
     */
    private int tickCountdown() {
        int bonus = 0;
        --this.countdown;
        if (this.countdown == 0) {
            bonus = this.pickBonusType();
            this.countdown = 25 + RandomUtil.randomBelow(25);
        }

        return bonus;
    }

    // Rolls bonus types until one allowed by the level mask comes up.
    private int pickBonusType() {
        int bonus = 0;

        boolean found;
        // The loop repeats while levelHighFlags shares no bit with the roll, so levelHighFlags
        // must contain at least one of the seven bonus bits or the loop never ends.
        for (found = false; !found; found = (this.game.levelHighFlags & bonus) != 0) {
            int roll = RandomUtil.randomBelow(7);
            if (roll == 0) {
                bonus = 16777216;
            } else if (roll == 1) {
                bonus = 33554432;
            } else if (roll == 2) {
                bonus = 67108864;
            } else if (roll == 3) {
                // While bombPending is set, roll 3 yields 536870912 like roll 5 does, doubling
                // that value's odds and withholding 134217728 until something clears bombPending.
                bonus = !this.game.bombPending?134217728:536870912;
            } else if (roll == 4) {
                bonus = 268435456;
            } else if (roll == 5) {
                bonus = 536870912;
            } else if (roll == 6) {
                bonus = 1073741824;
            }
        }

        // Latched only after the mask test accepted the value, so a rejected 134217728 roll never
        // sets bombPending.
        if (bonus == 134217728) {
            this.game.bombPending = true;
        }

        return bonus;
    }

    // A 0x2000000 bonus gets all low 16 bits set; any other bonus is merged into the given cell value.
    public final int rollBonus(int cell) {
        // With no bonus due the cell comes back unchanged. Example: cell 4 with bonus 536870912
        // gives 536870916, while bonus 33554432 gives 33554432 | 65535 whatever the cell held.
        int bonus = this.tickCountdown();
        return ((bonus & 33554432) == 33554432?bonus | '\uffff':cell) | bonus;
    }

    public final void drawX2(Graphics graphics, int row, int col) {
        // A cell's top-left corner is boardX + col * cellWidth, boardY + row * cellHeight; every
        // draw method here uses this mapping.
        graphics.drawImage(this.bonusX2Image, this.game.boardX + col * this.game.cellWidth, this.game.boardY + row * this.game.cellHeight, 0);
    }

    public final void drawX3(Graphics graphics, int row, int col) {
        graphics.drawImage(this.bonusX3Image, this.game.boardX + col * this.game.cellWidth, this.game.boardY + row * this.game.cellHeight, 0);
    }

    public final void drawMulticolor(Graphics graphics, int row, int col) {
        // The clip is set to the image's size at the cell and is not restored, so later drawing on
        // this Graphics stays inside it until reset.
        graphics.setClip(this.game.boardX + col * this.game.cellWidth, this.game.boardY + row * this.game.cellHeight, this.multicolorImage.getWidth(), this.multicolorImage.getHeight());
        graphics.drawImage(this.multicolorImage, this.game.boardX + col * this.game.cellWidth, this.game.boardY + row * this.game.cellHeight, 0);
    }

    public final void drawChameleonHalo(Graphics graphics, int row, int col) {
        // Selects index 0 on bonusPainter and draws 2 px left of and 3 px above the cell corner;
        // drawBombAt and drawQuakeAt use index 1 at the same offset.
        this.game.bonusPainter.animIndex = 0;
        this.game.bonusPainter.drawFrame(graphics, this.game.boardX + col * this.game.cellWidth - 2, this.game.boardY + row * this.game.cellHeight - 1 - 2);
    }

    public final void drawTimeIcon(Graphics graphics, int row, int col) {
        this.game.timerPainter.drawFrame(graphics, this.game.boardX + col * this.game.cellWidth, this.game.boardY + row * this.game.cellHeight);
    }

    // The frame taken from the image strip depends on the cell's low bits.
    public final void drawBombAt(Graphics graphics, int row, int col) {
        this.game.bonusPainter.animIndex = 1;
        this.game.bonusPainter.drawFrame(graphics, this.game.boardX + col * this.game.cellWidth - 2, this.game.boardY + row * this.game.cellHeight - 1 - 2);
        // bombImage is a strip of frames each cellWidth + 1 wide. The clip exposes one square of
        // that size at the cell, using cellWidth for the height too, and the image is shifted left
        // by frame * (cellWidth + 1). Bits are tested in order 8|64, 32, 1024, 4|512, 1|16, 2|256,
        // 128 for frames 0 to 6, and the first match wins. With none set, only the halo is drawn.
        // Example: cellWidth 15 with bit 512 gives frame 3, drawn 48 px left of the cell.
        if((Game.cells[row][col] & 8) == 8 || (Game.cells[row][col] & 64) == 64) {
            graphics.setClip(this.game.boardX + col * this.game.cellWidth + 0, this.game.boardY + row * this.game.cellHeight + 0, this.game.cellWidth + 1, this.game.cellWidth + 1);
            graphics.drawImage(this.bombImage, this.game.boardX + col * this.game.cellWidth + 0 - 0 * (this.game.cellWidth + 1), this.game.boardY + row * this.game.cellHeight + 0, 0);
        } else if((Game.cells[row][col] & 32) == 32) {
            graphics.setClip(this.game.boardX + col * this.game.cellWidth + 0, this.game.boardY + row * this.game.cellHeight + 0, this.game.cellWidth + 1, this.game.cellWidth + 1);
            graphics.drawImage(this.bombImage, this.game.boardX + col * this.game.cellWidth + 0 - 1 * (this.game.cellWidth + 1), this.game.boardY + row * this.game.cellHeight + 0, 0);
        } else if((Game.cells[row][col] & 1024) == 1024) {
            graphics.setClip(this.game.boardX + col * this.game.cellWidth + 0, this.game.boardY + row * this.game.cellHeight + 0, this.game.cellWidth + 1, this.game.cellWidth + 1);
            graphics.drawImage(this.bombImage, this.game.boardX + col * this.game.cellWidth + 0 - 2 * (this.game.cellWidth + 1), this.game.boardY + row * this.game.cellHeight + 0, 0);
        } else if((Game.cells[row][col] & 4) == 4 || (Game.cells[row][col] & 512) == 512) {
            graphics.setClip(this.game.boardX + col * this.game.cellWidth + 0, this.game.boardY + row * this.game.cellHeight + 0, this.game.cellWidth + 1, this.game.cellWidth + 1);
            graphics.drawImage(this.bombImage, this.game.boardX + col * this.game.cellWidth + 0 - 3 * (this.game.cellWidth + 1), this.game.boardY + row * this.game.cellHeight + 0, 0);
        } else if((Game.cells[row][col] & 1) == 1 || (Game.cells[row][col] & 16) == 16) {
            graphics.setClip(this.game.boardX + col * this.game.cellWidth + 0, this.game.boardY + row * this.game.cellHeight + 0, this.game.cellWidth + 1, this.game.cellWidth + 1);
            graphics.drawImage(this.bombImage, this.game.boardX + col * this.game.cellWidth + 0 - 4 * (this.game.cellWidth + 1), this.game.boardY + row * this.game.cellHeight + 0, 0);
        } else if((Game.cells[row][col] & 2) == 2 || (Game.cells[row][col] & 256) == 256) {
            graphics.setClip(this.game.boardX + col * this.game.cellWidth + 0, this.game.boardY + row * this.game.cellHeight + 0, this.game.cellWidth + 1, this.game.cellWidth + 1);
            graphics.drawImage(this.bombImage, this.game.boardX + col * this.game.cellWidth + 0 - 5 * (this.game.cellWidth + 1), this.game.boardY + row * this.game.cellHeight + 0, 0);
        } else if((Game.cells[row][col] & 128) == 128) {
            graphics.setClip(this.game.boardX + col * this.game.cellWidth + 0, this.game.boardY + row * this.game.cellHeight + 0, this.game.cellWidth + 1, this.game.cellWidth + 1);
            graphics.drawImage(this.bombImage, this.game.boardX + col * this.game.cellWidth + 0 - 6 * (this.game.cellWidth + 1), this.game.boardY + row * this.game.cellHeight + 0, 0);
        }
    }

    public final void drawQuakeAt(Graphics graphics, int row, int col, int offsetX, int offsetY) {
        this.game.bonusPainter.animIndex = 1;
        this.game.bonusPainter.drawFrame(graphics, this.game.boardX + col * this.game.cellWidth - 2, this.game.boardY + row * this.game.cellHeight - 1 - 2);
        // Same frame choice as drawBombAt but from quakeImage, with offsetX and offsetY shifting
        // both clip and image; the halo drawn above is not offset.
        if((Game.cells[row][col] & 8) == 8 || (Game.cells[row][col] & 64) == 64) {
            graphics.setClip(this.game.boardX + col * this.game.cellWidth + 0 + offsetX, this.game.boardY + row * this.game.cellHeight + 0 + offsetY, this.game.cellWidth + 1, this.game.cellWidth + 1);
            graphics.drawImage(this.quakeImage, this.game.boardX + col * this.game.cellWidth + 0 - 0 * (this.game.cellWidth + 1) + offsetX, this.game.boardY + row * this.game.cellHeight + 0 + offsetY, 0);
        } else if((Game.cells[row][col] & 32) == 32) {
            graphics.setClip(this.game.boardX + col * this.game.cellWidth + 0 + offsetX, this.game.boardY + row * this.game.cellHeight + 0 + offsetY, this.game.cellWidth + 1, this.game.cellWidth + 1);
            graphics.drawImage(this.quakeImage, this.game.boardX + col * this.game.cellWidth + 0 - 1 * (this.game.cellWidth + 1) + offsetX, this.game.boardY + row * this.game.cellHeight + 0 + offsetY, 0);
        } else if((Game.cells[row][col] & 1024) == 1024) {
            graphics.setClip(this.game.boardX + col * this.game.cellWidth + 0 + offsetX, this.game.boardY + row * this.game.cellHeight + 0 + offsetY, this.game.cellWidth + 1, this.game.cellWidth + 1);
            graphics.drawImage(this.quakeImage, this.game.boardX + col * this.game.cellWidth + 0 - 2 * (this.game.cellWidth + 1) + offsetX, this.game.boardY + row * this.game.cellHeight + 0 + offsetY, 0);
        } else if((Game.cells[row][col] & 4) == 4 || (Game.cells[row][col] & 512) == 512) {
            graphics.setClip(this.game.boardX + col * this.game.cellWidth + 0 + offsetX, this.game.boardY + row * this.game.cellHeight + 0 + offsetY, this.game.cellWidth + 1, this.game.cellWidth + 1);
            graphics.drawImage(this.quakeImage, this.game.boardX + col * this.game.cellWidth + 0 - 3 * (this.game.cellWidth + 1) + offsetX, this.game.boardY + row * this.game.cellHeight + 0 + offsetY, 0);
        } else if((Game.cells[row][col] & 1) == 1 || (Game.cells[row][col] & 16) == 16) {
            graphics.setClip(this.game.boardX + col * this.game.cellWidth + 0 + offsetX, this.game.boardY + row * this.game.cellHeight + 0 + offsetY, this.game.cellWidth + 1, this.game.cellWidth + 1);
            graphics.drawImage(this.quakeImage, this.game.boardX + col * this.game.cellWidth + 0 - 4 * (this.game.cellWidth + 1) + offsetX, this.game.boardY + row * this.game.cellHeight + 0 + offsetY, 0);
        } else if((Game.cells[row][col] & 2) == 2 || (Game.cells[row][col] & 256) == 256) {
            graphics.setClip(this.game.boardX + col * this.game.cellWidth + 0 + offsetX, this.game.boardY + row * this.game.cellHeight + 0 + offsetY, this.game.cellWidth + 1, this.game.cellWidth + 1);
            graphics.drawImage(this.quakeImage, this.game.boardX + col * this.game.cellWidth + 0 - 5 * (this.game.cellWidth + 1) + offsetX, this.game.boardY + row * this.game.cellHeight + 0 + offsetY, 0);
        } else if((Game.cells[row][col] & 128) == 128) {
            graphics.setClip(this.game.boardX + col * this.game.cellWidth + 0 + offsetX, this.game.boardY + row * this.game.cellHeight + 0 + offsetY, this.game.cellWidth + 1, this.game.cellWidth + 1);
            graphics.drawImage(this.quakeImage, this.game.boardX + col * this.game.cellWidth + 0 - 6 * (this.game.cellWidth + 1) + offsetX, this.game.boardY + row * this.game.cellHeight + 0 + offsetY, 0);
        }
    }

    /**
     * Needed before a new round of markFlags, since applyFlagMultipliers leaves pendingDouble set
     * when both flags were set.
     */
    public final void clearFlags() {
        this.pendingDouble = false;
        this.pendingTriple = false;
    }

    public final void markFlags(int row, int col) {
        // Only ever sets the flags, so several calls accumulate until clearFlags.
        if((Game.cells[row][col] & 536870912) == 536870912) {
            this.pendingDouble = true;
        }

        if((Game.cells[row][col] & 1073741824) == 1073741824) {
            this.pendingTriple = true;
        }
    }

    public final void applyFlagMultipliers() {
        // Triple wins: with both flags set, chainValue is multiplied by 3 only, not 6, and
        // pendingDouble stays true. Example: chainValue 40 becomes 80 with the double alone and
        // 120 with both.
        if(this.pendingDouble & !this.pendingTriple) {
            Game.chainValue *= 2;
            this.pendingDouble = false;
        }

        if(this.pendingTriple) {
            Game.chainValue *= 3;
            this.pendingTriple = false;
        }

    }

    public static boolean hasBonusFlag(int row, int col) {
        // These static tests index Game.cells directly, so row must be 0 to 10 and col 0 to 12.
        return (Game.cells[row][col] & 33554432) == 33554432;
    }

    public static boolean hasBombFlag(int row, int col) {
        return (Game.cells[row][col] & 16777216) == 16777216;
    }

    /**
     * Marks the eight neighbours of every source cell in cellFlags with 65536 and 16777216,
     * scanning from the bottom-right cell back to the top-left.
     */
    public final void spreadBonuses() {
        for(int r = 10; r >= 0; --r) {
            for(int c = 12; c >= 0; --c) {
                // A source needs bit 16777216 in cells and 65536 in cellFlags. Writes go only to
                // cellFlags, so a mark alone never turns a cell into a source.
                if((Game.cells[r][c] & 16777216) == 16777216 && (Game.cellFlags[r][c] & 65536) == 65536) {
                    // A neighbour is marked only when its cells value has none of the bits of
                    // 9568256; the c and r bounds keep neighbours inside columns 0 to 12 and rows
                    // 0 to 10.
                    if(c >= 1 && (Game.cells[r][c - 1] & 9568256) == 0) {
                        Game.cellFlags[r][c - 1] |= 65536;
                        Game.cellFlags[r][c - 1] |= 16777216;
                    }
                    if(c <= 11 && (Game.cells[r][c + 1] & 9568256) == 0) {
                        Game.cellFlags[r][c + 1] |= 65536;
                        Game.cellFlags[r][c + 1] |= 16777216;
                    }
                    if(r >= 1 && (Game.cells[r - 1][c] & 9568256) == 0) {
                        Game.cellFlags[r - 1][c] |= 65536;
                        Game.cellFlags[r - 1][c] |= 16777216;
                    }
                    if(r <= 9 && (Game.cells[r + 1][c] & 9568256) == 0) {
                        Game.cellFlags[r + 1][c] |= 65536;
                        Game.cellFlags[r + 1][c] |= 16777216;
                    }
                    if(c >= 1 && r >= 1 && (Game.cells[r - 1][c - 1] & 9568256) == 0) {
                        Game.cellFlags[r - 1][c - 1] |= 65536;
                        Game.cellFlags[r - 1][c - 1] |= 16777216;
                    }
                    if(c <= 11 && r >= 1 && (Game.cells[r - 1][c + 1] & 9568256) == 0) {
                        Game.cellFlags[r - 1][c + 1] |= 65536;
                        Game.cellFlags[r - 1][c + 1] |= 16777216;
                    }
                    if(c >= 1 && r <= 9 && (Game.cells[r + 1][c - 1] & 9568256) == 0) {
                        Game.cellFlags[r + 1][c - 1] |= 65536;
                        Game.cellFlags[r + 1][c - 1] |= 16777216;
                    }
                    if(c <= 11 && r <= 9 && (Game.cells[r + 1][c + 1] & 9568256) == 0) {
                        Game.cellFlags[r + 1][c + 1] |= 65536;
                        Game.cellFlags[r + 1][c + 1] |= 16777216;
                    }
                }
            }
        }

    }

    public static boolean hasQuakeFlag(int row, int col) {
        return (Game.cells[row][col] & 67108864) == 67108864;
    }

    public final void scatterBonuses() {
        // chainValue restarts at zero and ends as 10 per cell marked in this call, e.g. 5 marks
        // give 50.
        Game.chainValue = 0;

        for(int r = 10; r >= 0; --r) {
            for(int c = 12; c >= 0; --c) {
                // randomBelow runs for every cell before the eligibility test, so each call draws
                // exactly 143 numbers; each cell has a 1 in 3 chance.
                boolean chance = RandomUtil.randomBelow(3) == 0;
                // Eligible cells have some of the low 16 bits set and none of the bits of 9568256.
                if(chance && (Game.cells[r][c] & 9568256) == 0 && (Game.cells[r][c] & '\uffff') != 0) {
                    Game.cellFlags[r][c] |= 65536;
                    Game.cellFlags[r][c] |= 16777216;
                    // On the first mark, if the game is not already paused, it is paused and
                    // scoreTotal is zeroed; later marks leave both alone.
                    if(!this.game.paused) {
                        this.game.paused = true;
                        this.game.scoreTotal = 0;
                    }

                    Game.chainValue += 10;
                }
            }
        }

    }

    public static boolean hasTimeFlag(int row, int col) {
        return (Game.cells[row][col] & 268435456) == 268435456;
    }

    /**
     * Each path is "/bonus_" + name + ".png". Any exception stops the remaining loads silently:
     * images loaded before the failure stay set, and the rest keep their earlier values.
     */
    public final void loadImages() {
        try {
            String prefix = "/bonus_";
            String suffix = ".png";
            this.bonusX2Image = Image.createImage(prefix + "x2" + suffix);
            this.bonusX3Image = Image.createImage(prefix + "x3" + suffix);
            this.multicolorImage = Image.createImage(prefix + "multicolor" + suffix);
            this.bombImage = Image.createImage(prefix + "bomb" + suffix);
            this.quakeImage = Image.createImage(prefix + "quake" + suffix);
            this.timeMoveImage = Image.createImage(prefix + "time_move" + suffix);
        } catch (Exception ignored) {
        }

    }

    public final void releaseImages() {
        // Drops all six image references at once; loadImages must run again before any draw
        // method.
        this.bonusX2Image = this.bonusX3Image = this.multicolorImage = this.bombImage = this.quakeImage = this.timeMoveImage = null;
    }
}
