/*
 * Draws every screen of the game with MIDP lcdui Graphics, choosing one painter per paint call
 * from Game.state. The menu screens share paintFrame for the background strips, title and white
 * panel, then draw BitmapFont text and a four-corner marker around the chosen line. The board
 * screen, state 12, renders the static layers into game.backBuffer only when boardDirty is set,
 * then each frame blits that buffer and draws tiles, sprites, popups and the timer over it.
 * Several sprites are shared, so their animIndex and tick are set just before each drawFrame.
 * cellImage is a horizontal strip in which frame n starts n*(cellWidth+1) pixels in, so each cell
 * draw sets a one-cell clip and shifts the image left.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen {

    /**
     * Source of the images, board geometry and per-instance data every painter reads. It is set
     * once by the constructor and never replaced here.
     */
    public Game game;

	//Menu index
    public static int menuIndex = 0;
    /**
     * Row of Game.optionItems that paintOptionsMenu frames. If it matches no row, previousOption
     * stays 0 and the marker collapses to a zero-width text position.
     */
    public static int selectedRow = 0;

    /**
     * Only stores the game reference. All drawing state is read later, on each paint.
     */
    public GameScreen(Game game) {
        this.game = game;
    }

    /**
     * Increments frameCount before the dispatch, so the count grows on every paint, including
     * states that draw nothing. States 3 to 5 share the splash painter, which checks the state
     * again to pick its image. Any state without a case, such as 14, leaves the screen untouched
     * for that call.
     */
    public final void paint(Graphics g) {
        game.frameCount++;
        switch(Game.state) {
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
                paintSplash(g);
                break;

            case 6: // '\006'
                paintTitleMenu(g);
                break;

            case 7: // '\007'
                paintStatsTable(g);
                break;

            case 8: // '\b'
                paintNoticeAlt(g);
                break;

            case 9: // '\t'
                paintNotice(g);
                break;

            case 10: // '\n'
                paintOptionsMenu(g);
                break;

            case 11: // '\013'
                paintGrid(g);
                break;

            case 12: // '\f'
                paintCached(g);
                break;

            case 13: // '\r'
                paintOverlay(g);
                break;

            case 15: // '\017'
                paintDialog(g);
                break;

            default:
                break;
        }
    }

    /**
     * When stepCount is 19 the whole screen is filled white in place of an image. Otherwise
     * introImage is drawn at the origin with one image centred on it: logo1 for state 4, logo2 for
     * state 3, titleImage for state 5. Centring example: a 176-pixel screen and a 100-pixel logo
     * give x = (176 - 100) / 2 = 38.
     */
    private void paintSplash(Graphics g) {
        if(game.stepCount == 19) {
            g.setColor(0xffffff);
            // Widens the clip first, so the fill covers the full screen whatever clip an earlier
            // draw left on this Graphics.
            g.setClip(0, 0, Screen.width, Screen.height);
            g.fillRect(0, 0, Screen.width, Screen.height);
        } else {
            if(Game.state == 4) {
                g.drawImage(game.introImage, 0, 0, 0);
                g.drawImage(game.logo1, (Screen.width - game.logo1.getWidth()) / 2, (Screen.height - game.logo1.getHeight()) / 2, 0);
            } else
            if(Game.state == 3) {
                g.drawImage(game.introImage, 0, 0, 0);
                g.drawImage(game.logo2, (Screen.width - game.logo2.getWidth()) / 2, (Screen.height - game.logo2.getHeight()) / 2, 0);
            } else
            if(Game.state == 5) {
                g.drawImage(game.introImage, 0, 0, 0);
                g.drawImage(game.titleImage, (Screen.width - game.titleImage.getWidth()) / 2, (Screen.height - game.titleImage.getHeight()) / 2, 0);
            }
        }
    }

    /**
     * Lays down the shared menu backdrop. back1Image is drawn at the top and back3Image at the
     * bottom. The two back2 strips hang from the bottom edge of back1Image against the left and
     * right sides. titleImage is centred over the panel with its bottom edge on menuY. The white
     * panel is filled last so it covers any strip that overlaps the menu rectangle.
     */
    private void paintFrame(Graphics g) {
        g.drawImage(game.back1Image, 0, 0, 0);
        g.drawImage(game.titleImage, Game.menuX + (Game.menuWidth - game.titleImage.getWidth()) / 2, Game.menuY - game.titleImage.getHeight(), 0);
        g.drawImage(game.back3Image, 0, Screen.height - game.back3Image.getHeight(), 0);
        g.drawImage(game.back2Left, 0, game.back1Image.getHeight(), 0);
        g.drawImage(game.back2Right, Screen.width - game.back2Right.getWidth(), game.back1Image.getHeight(), 0);
        g.setColor(0xffffff);
        g.fillRect(Game.menuX, Game.menuY, Game.menuWidth, Game.menuHeight);
    }

    /**
     * menuArrows frames 0 and 1 are the left button idle and pressed, and frames 2 and 3 are the
     * right button idle and pressed. The sprite is shared, so animIndex is set just before each
     * draw.
     */
    private void paintButtons(Graphics g) {
        // scrollReset alone decides whether the left button appears. blinkLeft picks the pressed
        // frame over the idle one.
        if(Game.scrollReset) {
            Game.menuArrows.animIndex = Game.blinkLeft ? 1 : 0;
            Game.menuArrows.drawFrame(g, Game.buttonX, Game.leftButtonY);
        }
        // scrollable decides the right button. It is drawn at rightButtonY on the same buttonX
        // column as the left one.
        if(Game.scrollable) {
            Game.menuArrows.animIndex = Game.blinkRight ? 3 : 2;
            Game.menuArrows.drawFrame(g, Game.buttonX, Game.rightButtonY);
        }
    }

    /**
     * Does the heavy redraw of frame, labels, wrapped text and buttons only while popupVisible is
     * set, then clears that flag. On later calls only the arrow buttons are redrawn, and only
     * while menuArrows.tick is nonzero. Anything else on this screen is repainted only after
     * popupVisible is set again.
     */
    private void paintNotice(Graphics g) {
        if(Game.popupVisible) {
            paintFrame(g);
            Game.hud.drawLabels(g, null, Game.labels[7]);
            // lineHeight is a shared static, so it is lowered by one pixel just for the wrapped
            // text and raised again at once. If the increment were lost, every later BitmapFont
            // layout would use the tighter spacing.
            BitmapFont.lineHeight--;
            BitmapFont.drawWrappedText(Game.creditsText, Game.noticeX, Game.noticeY, Game.noticeWidth, Game.noticeHeight, true, g);
            BitmapFont.lineHeight++;
            // the text decides which arrows show, so they are drawn after it
            paintButtons(g);
            Game.popupVisible = false;
        }
        // Keeps the button blink animating between full redraws without repainting the text under
        // it.
        if(game.menuArrows.tick != 0) {
            paintButtons(g);
        }
    }

    /**
     * Same flow as paintNotice, but it shows Game.helpText shifted 2 pixels right and 2 pixels up
     * inside the notice box.
     */
    private void paintNoticeAlt(Graphics g) {
        if(Game.popupVisible) {
            paintFrame(g);
            Game.hud.drawLabels(g, null, Game.labels[7]);
            BitmapFont.lineHeight--;
            BitmapFont.drawWrappedText(Game.helpText, Game.noticeX + 2, Game.noticeY - 2, Game.noticeWidth, Game.noticeHeight, true, g);
            BitmapFont.lineHeight++;
            paintButtons(g);
            Game.popupVisible = false;
        }
        if(game.menuArrows.tick != 0) {
            paintButtons(g);
        }
    }

    /**
     * Each row gets an on or off suffix. Rows 0 to 3 read bits 1, 2, 4 and 8 of settingsFlags, and
     * row 4 reads MidiPlayer.soundEnabled. Rows past 4 are drawn as they stand. The block is
     * centred in the panel from its total height, n rows of glyph height plus n-1 one-pixel gaps.
     * Example: 5 rows of 10 pixels need 54 pixels, so with menuHeight 100 the first row starts at
     * menuY + 23.
     */
    private void paintOptionsMenu(Graphics g) {
        paintFrame(g);
        Game.hud.drawLabels(g, Game.labels[1], Game.labels[7]);
        // Options
        int y = Game.menuY + (Game.menuHeight - (Game.optionItems.length * BitmapFont.pageImages[0].getHeight() + (Game.optionItems.length - 1) * 1)) / 2;
        // Holds the pixel width of the selected row's full text, suffix included, which sizes the
        // marker drawn after the loop.
        int previousOption = 0;
        for(int i = 0; i < Game.optionItems.length; i++) {
            String text = Game.optionItems[i];
            switch(i) {
                case 0: // '\0'
                    if((Game.settingsFlags & 1) == 1) {
                        text = text + " (" + Game.onText + ")";
                        break;
                    }
                    text = text + " (" + Game.offText + ")";
                    break;

                case 1: // '\001'
                    if((Game.settingsFlags & 2) == 2) {
                        text = text + " (" + Game.onText + ")";
                        break;
                    }
                    text = text + " (" + Game.offText + ")";
                    break;

                case 2: // '\002'
                    if((Game.settingsFlags & 4) == 4) {
                        text = text + " (" + Game.onText + ")";
                        break;
                    }
                    text = text + " (" + Game.offText + ")";
                    break;

                case 3: // '\003'
                    if((Game.settingsFlags & 8) == 8) {
                        text = text + " (" + Game.onText + ")";
                        break;
                    }
                    text = text + " (" + Game.offText + ")";
                    break;

                case 4: // '\004'
                    if(MidiPlayer.soundEnabled) {
                        text = text + " (" + Game.onText + ")";
                    } else {
                        text = text + " (" + Game.offText + ")";
                    }
                    break;
            }
            // The width is captured here because the suffix is only known inside the loop. The
            // later marker maths cannot recompute it from optionItems alone.
            if(i == selectedRow) {
                previousOption = BitmapFont.getTextWidth(text);
            }
            BitmapFont.drawText(text, Game.menuX + (Game.menuWidth - BitmapFont.getTextWidth(text)) / 2, y, 0, 0, true, g);
            
            // Advances one glyph height plus the one-pixel gap. This must match the gap term in
            // the centring formula or the marker would drift off its row.
            y += BitmapFont.pageImages[0].getHeight() + 1;
        }

        // Frame corners and lines around the selected option
        int markerX = Game.menuX + (Game.menuWidth - previousOption) / 2 - 5;
        // Row top is the centred start plus selectedRow*(glyph height + 1). The -4 + 1 + 2 terms
        // place the top corners 1 pixel above it.
        int markerY = Game.menuY + (Game.menuHeight - (Game.optionItems.length * BitmapFont.pageImages[0].getHeight() + (Game.optionItems.length - 1) * 1)) / 2 + selectedRow * (BitmapFont.pageImages[0].getHeight() + 1) - 4 + 1 + 2;
        // The single-pixel dots sit 7 pixels below the top corners' left and right edges.
        int leftDotX = markerX;
        int leftDotY = markerY + 7;
        int lineStartX = markerX + 6;
        // Simplifies to markerX + previousOption + 1, so with the example above the line runs from
        // x 59 to x 114. Its start, markerX + 6, is the top-left corner's last column.
        int lineEndX = markerX + 2 + previousOption - 2 + 1;
        int lineY = markerY;
        // markerImage holds four 7x7 corners 8 pixels apart. Each corner is clipped to 7x7 and the
        // image is shifted by 8 pixels left, up or both to bring in the right quadrant. Here the
        // unshifted top-left quadrant is shown.
        g.setClip(markerX, markerY, 7, 7);
        g.drawImage(game.markerImage, markerX, markerY, 0);

        int lowerLeftX = Game.menuX + (Game.menuWidth - previousOption) / 2 - 5;
        // Works out to row top + 3, so the lower corners end 10 pixels below the upper ones. The
        // image is shifted up 8 pixels to show its lower-left quadrant.
        int lowerLeftY = Game.menuY + (Game.menuHeight - (Game.optionItems.length * BitmapFont.pageImages[0].getHeight() + (Game.optionItems.length - 1) * 1)) / 2 + selectedRow * (BitmapFont.pageImages[0].getHeight() + 1) - 4 + 8 + 1 - 2;
        g.setClip(lowerLeftX, lowerLeftY, 7, 7);
        g.drawImage(game.markerImage, lowerLeftX, lowerLeftY - 8, 0);

        // Simplifies to markerX + previousOption + 2, which is 115 in the example above. The right
        // dot then falls at x 121.
        int upperRightX = Game.menuX + (Game.menuWidth - previousOption) / 2 - 5 + previousOption + 10 - 2 - 4 - 2;
        int upperRightY = Game.menuY + (Game.menuHeight - (Game.optionItems.length * BitmapFont.pageImages[0].getHeight() + (Game.optionItems.length - 1) * 1)) / 2 + selectedRow * (BitmapFont.pageImages[0].getHeight() + 1) - 4 + 1 + 2;
        int rightDotX = upperRightX + 6;
        int rightDotY = upperRightY + 7;
        g.setClip(upperRightX, upperRightY, 7, 7);
        // The image is shifted 8 pixels left so the clip shows its upper-right quadrant.
        g.drawImage(game.markerImage, upperRightX - 8, upperRightY, 0);

        int lowerRightX = Game.menuX + (Game.menuWidth - previousOption) / 2 - 5 + previousOption + 10 - 2 - 4 - 2;
        int lowerRightY = Game.menuY + (Game.menuHeight - (Game.optionItems.length * BitmapFont.pageImages[0].getHeight() + (Game.optionItems.length - 1) * 1)) / 2 + selectedRow * (BitmapFont.pageImages[0].getHeight() + 1) - 4 + 8 + 1 - 2;
        g.setClip(lowerRightX, lowerRightY, 7, 7);
        // Shifted 8 pixels both ways for the lower-right quadrant.
        g.drawImage(game.markerImage, lowerRightX - 8, lowerRightY - 8, 0);

        // The last clip is still the 7x7 corner, so it is widened before the lines and dots or
        // they would be cut away.
        g.setClip(0, 0, Screen.width, Screen.height);

        g.setColor(0xF84820);
        // A drawLine with equal ends plots one pixel, used here for the two dots.
        g.drawLine(leftDotX, leftDotY, leftDotX, leftDotY);
        g.drawLine(rightDotX, rightDotY, rightDotX, rightDotY);
        g.drawLine(lineStartX, lineY, lineEndX, lineY);
        // The bottom line sits 10 pixels under the top one, level with the tops of the lower
        // corners.
        g.drawLine(lineStartX, lineY + 14 - 4, lineEndX, lineY + 14 - 4);
        
        // Sprites are drawn after the panel and marker so they pass over the menu.
        paintSprites(g);
    }

    /**
     * Draws nothing while reloadRecordsReq is set. Otherwise it shows six rows at fixed y values
     * 54, 64 ... 104, independent of menuY. A label equal to "." shows as "?". Each name is
     * right-aligned 3 pixels inside the panel's right edge. Both storage arrays need at least six
     * non-null entries, since equals is called on each label. paintDialog also uses this as the
     * backdrop for sub-state 12.
     */
    private void paintStatsTable(Graphics g) {
        if(!Game.reloadRecordsReq) {
            paintFrame(g);
            Game.hud.drawLabels(g, null, Game.labels[7]);
            paintSprites(g);
            int len = 54;
            int wid = Game.menuX + 4;
            for(int rows = 0; rows < 6; rows++) {
                if(!game.storage.highScoreLabels[rows].equals(".")) {
                    BitmapFont.drawText(game.storage.highScoreLabels[rows], wid, len, 0, 0, true, g);
                } else {
                    BitmapFont.drawText("?", wid, len, 0, 0, true, g);
                }
                BitmapFont.drawText(game.storage.highScoreNames[rows], Game.menuX + Game.menuWidth - 3 - BitmapFont.getTextWidth(game.storage.highScoreNames[rows]), len, 0, 0, true, g);
                len += 10;
            }

        }
    }

    /**
     * Uses the same marker geometry as paintOptionsMenu, with no gap between lines. The framed
     * line is creditLines[menuIndex], and its width is measured again with getTextWidth for each
     * corner.
     */
    private void paintTitleMenu(Graphics g) {
        paintFrame(g);
        // The gap term is multiplied by 0, so the block height is just the line count times the
        // glyph height.
        int y = Game.menuY + (Game.menuHeight - (Game.creditLines.length * BitmapFont.pageImages[0].getHeight() + (Game.creditLines.length - 1) * 0)) / 2;
        for(int i = 0; i < Game.creditLines.length; i++) {
            BitmapFont.drawText(Game.creditLines[i], Game.menuX + (Game.menuWidth - BitmapFont.getTextWidth(Game.creditLines[i])) / 2, y, 0, 0, true, g);
            
            // No gap is added here, matching the 0 gap in the centring formula above.
            y += BitmapFont.pageImages[0].getHeight() + 0;
        }
        // Marker
        int markerX = Game.menuX + (Game.menuWidth - BitmapFont.getTextWidth(Game.creditLines[menuIndex])) / 2 - 5;
        int markerY = Game.menuY + (Game.menuHeight - (Game.creditLines.length * BitmapFont.pageImages[0].getHeight() + (Game.creditLines.length - 1) * 0)) / 2 + menuIndex * (BitmapFont.pageImages[0].getHeight() + 0) - 4 + 1 + 2;
        int leftDotX = markerX;
        int leftDotY = markerY + 7;
        int lineStartX = markerX + 6;
        int lineEndX = markerX + 2 + BitmapFont.getTextWidth(Game.creditLines[menuIndex]) - 2 + 1;
        int lineY = markerY;
        g.setClip(markerX, markerY, 7, 7);
        g.drawImage(game.markerImage, markerX, markerY, 0);

        int lowerLeftX = Game.menuX + (Game.menuWidth - BitmapFont.getTextWidth(Game.creditLines[menuIndex])) / 2 - 5;
        int lowerLeftY = Game.menuY + (Game.menuHeight - (Game.creditLines.length * BitmapFont.pageImages[0].getHeight() + (Game.creditLines.length - 1) * 0)) / 2 + menuIndex * (BitmapFont.pageImages[0].getHeight() + 0) - 4 + 8 + 1 - 2;
        g.setClip(lowerLeftX, lowerLeftY, 7, 7);
        g.drawImage(game.markerImage, lowerLeftX, lowerLeftY - 8, 0);

        int upperRightX = Game.menuX + (Game.menuWidth - BitmapFont.getTextWidth(Game.creditLines[menuIndex])) / 2 - 5 + BitmapFont.getTextWidth(Game.creditLines[menuIndex]) + 10 - 2 - 4 - 2;
        int upperRightY = Game.menuY + (Game.menuHeight - (Game.creditLines.length * BitmapFont.pageImages[0].getHeight() + (Game.creditLines.length - 1) * 0)) / 2 + menuIndex * (BitmapFont.pageImages[0].getHeight() + 0) - 4 + 1 + 2;
        int rightDotX = upperRightX + 6;
        int rightDotY = upperRightY + 7;
        g.setClip(upperRightX, upperRightY, 7, 7);
        g.drawImage(game.markerImage, upperRightX - 8, upperRightY, 0);

        int lowerRightX = Game.menuX + (Game.menuWidth - BitmapFont.getTextWidth(Game.creditLines[menuIndex])) / 2 - 5 + BitmapFont.getTextWidth(Game.creditLines[menuIndex]) + 10 - 2 - 4 - 2;
        int lowerRightY = Game.menuY + (Game.menuHeight - (Game.creditLines.length * BitmapFont.pageImages[0].getHeight() + (Game.creditLines.length - 1) * 0)) / 2 + menuIndex * (BitmapFont.pageImages[0].getHeight() + 0) - 4 + 8 + 1 - 2;
        g.setClip(lowerRightX, lowerRightY, 7, 7);
        g.drawImage(game.markerImage, lowerRightX - 8, lowerRightY - 8, 0);

        g.setClip(0, 0, Screen.width, Screen.height);

        g.setColor(0xF84820);
        g.drawLine(leftDotX, leftDotY, leftDotX, leftDotY);
        g.drawLine(rightDotX, rightDotY, rightDotX, rightDotY);
        g.drawLine(lineStartX, lineY, lineEndX, lineY);
        g.drawLine(lineStartX, lineY + 14 - 4, lineEndX, lineY + 14 - 4);
        
        // A white box one pixel wider on the left and 3 pixels wider overall than the text is
        // filled under the label, so it stays readable over the backdrop.
        if(Game.cheatActive) {
            String s = "cheat on";
            g.setColor(0xffffff);
            g.fillRect(9, 10, BitmapFont.getTextWidth(s) + 3, BitmapFont.lineHeight);
            BitmapFont.drawText(s, 10, 10, 0, 0, true, g);
        }
            
        // Soft-key labels 8 and 9 go on after the marker, with the sprites drawn last over
        // everything.
        Game.hud.drawLabels(g, Game.labels[8], Game.labels[9]);

        paintSprites(g);
    }

    /**
     * Reveals the board's overlay frames along a moving diagonal, with rows y from 0 to 10 and
     * columns d from 0 to 12. With bgVariant 0 a cell shows once y + d <= stepIndex, so it grows
     * from the top-left. At stepIndex 3 that is 4+3+2+1 = 10 cells. Variant 1 tests y - d, so it
     * grows from the top-right. Variant 2 tests y + d against a falling bound, from the
     * bottom-right. Variant 3 tests y - d, from the bottom-left. Any other bgVariant shows no
     * overlays.
     */
    private void paintGrid(Graphics g) {
        paintBackground(g);
        Game.hud.drawCorners(g);
        Game.hud.drawHud(g);
        Game.hud.drawTimer(g);
        // Cells are revealed along a diagonal; sweepMode picks the direction
        for(int y = 0; y < 11; y++) {
            for(int d = 0; d < 13; d++) {
                switch(Game.bgVariant) {
                    case 0:
                        if(y > -d + game.stepIndex) {
                            continue;
                        }
                        paintCellOverlay(g, y, d);
                        break;

                    case 1:
                        if(y > d + game.stepIndex - game.targetSteps / 2 - game.leftBlanks) {
                            continue;
                        }
                        paintCellOverlay(g, y, d);
                        break;

                    case 2:
                        if( y < -d + game.targetSteps - game.stepIndex + game.leftBlanks) {
                            continue;
                        }
                        paintCellOverlay(g, y, d);
                        break;

                    case 3:
                        if( y < d + game.targetSteps - game.stepIndex - game.targetSteps / 2) {
                            continue;
                        }
                        paintCellOverlay(g, y, d);
                        break;

                }
            }

        }

    }

    // Draws the frame overlays of a single board cell
    private void paintCellOverlay(Graphics g, int v, int u) {
        // Only upper bounds are checked, so callers must pass non-negative indices. Frame 2 is
        // drawn for bits 0x40000 or 0x200000, frame 3 for 0x80000 or 0x400000, and frame 1 for
        // 0x10000. They are drawn in that order, so frame 1 lands on top. paintTiles repeats this
        // logic for the back buffer.
        if(v < 11 && u < 13) {
            if((Game.cells[v][u] & 0x40000) == 0x40000 || (Game.cells[v][u] & 0x200000) == 0x200000) {
                // Each frame in the strip is cellWidth+1 pixels wide, so the clip spans one whole
                // frame at the cell position.
                g.setClip(game.boardX + u * game.cellWidth, game.boardY + v * game.cellHeight, game.cellWidth + 1, game.cellHeight + 1);
                g.drawImage(Game.cellImage, (game.boardX + u * game.cellWidth) - 2 * (game.cellWidth + 1), game.boardY + v * game.cellHeight, 0);
            }
            if((Game.cells[v][u] & 0x80000) == 0x80000 || (Game.cells[v][u] & 0x400000) == 0x400000) {
                g.setClip(game.boardX + u * game.cellWidth, game.boardY + v * game.cellHeight, game.cellWidth + 1, game.cellHeight + 1);
                g.drawImage(Game.cellImage, (game.boardX + u * game.cellWidth) - 3 * (game.cellWidth + 1), game.boardY + v * game.cellHeight, 0);
            }
            if((Game.cells[v][u] & 0x10000) == 0x10000) {
                g.setClip(game.boardX + u * game.cellWidth, game.boardY + v * game.cellHeight, game.cellWidth + 1, game.cellHeight + 1);
                g.drawImage(Game.cellImage, (game.boardX + u * game.cellWidth) - 1 * (game.cellWidth + 1), game.boardY + v * game.cellHeight, 0);
            }
        }
    }

    /**
     * Repaints the static layers into backBuffer only after a change and then clears boardDirty,
     * so the costly pass runs once per change, not once per frame. backBuffer must exist whenever
     * boardDirty is set, because getGraphics is called on it.
     */
    private void paintCached(Graphics g) {
        if(game.boardDirty) {
            renderTiles(game.backBuffer.getGraphics());
            game.boardDirty = false;
        }
        paintWorld(g);
    }

    /**
     * The grid menu draws its own frame. This painter only forwards to it.
     */
    private static void paintOverlay(Graphics g) {
        Game.gridMenu.paintFrame(g);
    }

    /**
     * First picks a backdrop from subState: the game background for 7, 9 and 10, the intro image
     * for 13, the stats table for 12, and nothing otherwise. It then draws the dialog frame, the
     * body lines and the soft-key labels. The last two entries of dialog.items are the soft-key
     * labels and the rest are body lines. There must be at least two entries, or the array
     * allocations below throw NegativeArraySizeException.
     */
    private void paintDialog(Graphics g) {
        switch(Game.subState) {
            case 7: // '\007'
            case 9: // '\t'
            case 10: // '\n'
                paintBackground(g);
                break;

            case 13: // '\r'
                paintBackdrop(g);
                break;
            
            case 12: // '\f'
                paintStatsTable(g);
                break;
        }
        // The frame reaches 8 pixels left of the box and to 6 pixels inside its right edge. The
        // top band starts one corner-image height above the box and the bottom band starts on the
        // box's lower edge.
        int left = Game.dialog.boxX - 8;
        int right = (Game.dialog.boxX + Game.dialog.boxWidth) - 6;
        int top = Game.dialog.boxY - game.popupCornersImage.getHeight();
        int bottom = Game.dialog.boxY + Game.dialog.boxHeight;
        int lineX = left + game.popupCornersImage.getWidth() / 2;
        // Each horizontal band is four one-pixel lines in set colours, clipped to four rows deep.
        g.setClip(lineX, top, right - game.popupCornersImage.getWidth() / 2, 4);
        g.setColor(0xFFE7DA);
        g.drawLine(lineX, top, right, top);
        g.setColor(0xF0BDBB);
        g.drawLine(lineX, top + 1, right, top + 1);
        g.setColor(0x9C7172);
        g.drawLine(lineX, top + 2, right, top + 2);
        g.setColor(0xBB6568);
        g.drawLine(lineX, top + 3, right, top + 3);
        g.setClip(lineX, bottom, right - game.popupCornersImage.getWidth() / 2, 4);
        g.setColor(0xFFE7DA);
        g.drawLine(lineX, bottom, right, bottom);
        g.setColor(0xF0BDBB);
        g.drawLine(lineX, bottom + 1, right, bottom + 1);
        g.setColor(0x9C7172);
        g.drawLine(lineX, bottom + 2, right, bottom + 2);
        g.setColor(0xBB6568);
        g.drawLine(lineX, bottom + 3, right, bottom + 3);
        // Clipped to the box so the white fill and the side lines cannot spill onto the bands.
        g.setClip(Game.dialog.boxX, Game.dialog.boxY, Game.dialog.boxWidth, Game.dialog.boxHeight);
        g.setColor(0xffffff);
        g.fillRect(Game.dialog.boxX, Game.dialog.boxY, Game.dialog.boxWidth, Game.dialog.boxHeight);
        // Each side gets a two-pixel border: a darker outer line and a lighter inner one, mirrored
        // on the right.
        g.setColor(0xE3DFCF);
        g.drawLine(Game.dialog.boxX, Game.dialog.boxY, Game.dialog.boxX, Game.dialog.boxY + Game.dialog.boxHeight);
        g.setColor(0xF7F3E4);
        g.drawLine(Game.dialog.boxX + 1, Game.dialog.boxY, Game.dialog.boxX + 1, Game.dialog.boxY + Game.dialog.boxHeight);
        g.setColor(0xF7F3E4);
        g.drawLine((Game.dialog.boxX + Game.dialog.boxWidth) - 2, Game.dialog.boxY, (Game.dialog.boxX + Game.dialog.boxWidth) - 2, Game.dialog.boxY + Game.dialog.boxHeight);
        g.setColor(0xE3DFCF);
        g.drawLine(Game.dialog.boxX + Game.dialog.boxWidth - 2 + 1, Game.dialog.boxY, Game.dialog.boxX + Game.dialog.boxWidth - 2 + 1, Game.dialog.boxY + Game.dialog.boxHeight);
        // Each corner clip is half the image wide. The left corners show the image's left half.
        // The right corners are drawn half a width to the left of the clip so its right half
        // shows. The top and bottom pairs use the same full-height image.
        g.setClip(left, top, game.popupCornersImage.getWidth() / 2, game.popupCornersImage.getHeight());
        g.drawImage(game.popupCornersImage, left, top, 0);
        g.setClip(left, bottom, game.popupCornersImage.getWidth() / 2, game.popupCornersImage.getHeight());
        g.drawImage(game.popupCornersImage, left, bottom, 0);
        g.setClip(right, top, game.popupCornersImage.getWidth() / 2, game.popupCornersImage.getHeight());
        g.drawImage(game.popupCornersImage, right - game.popupCornersImage.getWidth() / 2, top, 0);
        g.setClip(right, bottom, game.popupCornersImage.getWidth() / 2, game.popupCornersImage.getHeight());
        g.drawImage(game.popupCornersImage, right - game.popupCornersImage.getWidth() / 2, bottom, 0);
        int xs[] = new int[Game.dialog.items.length - 2];
        int ys[] = new int[Game.dialog.items.length - 2];
        for(int i = 0; i < Game.dialog.items.length - 2; i++) {
            xs[i] = (Screen.width - BitmapFont.getTextWidth(Game.dialog.items[i])) / 2;
            ys[i] = Game.dialog.boxY + (1 + i) * BitmapFont.lineHeight + (1 + i);
        }

        // The per-line painters below differ only in which lines get a value appended. Sub-states
        // 8 and 11 also set helpReq or creditsReq on every paint made in that sub-state.
        switch(Game.subState) {
            case 3: // '\003'
            case 7: // '\007'
            case 10: // '\n'
            case 12: // '\f'
            case 13: // '\r'
            case 14: // '\016'
                paintLines(g, xs, ys);
                break;

            case 2: // '\002'
                paintSelectionLines(g, xs, ys);
                break;

            case 5: // '\005'
                paintStatLines(g, xs, ys);
                break;

            case 8: // '\b'
                paintLines(g, xs, ys);
                Game.helpReq = true;
                break;

            case 11: // '\013'
                paintLines(g, xs, ys);
                Game.creditsReq = true;
                break;

            case 4: // '\004'
                paintClockLines(g, xs, ys);
                break;

            case 1: // '\001'
                paintLines(g, xs, ys);
                break;

            case 9: // '\t'
                paintKindLines(g, xs, ys);
                break;

            case 6: // '\006'
                paintNameLines(g, xs, ys);
                break;
        }
        // The soft-key labels are drawn last so they sit above the dialog.
        Game.hud.drawLabels(g, Game.dialog.items[Game.dialog.items.length - 2], Game.dialog.items[Game.dialog.items.length - 1]);
    }

    /**
     * Draws each body line at its precomputed centred spot, with no values appended.
     */
    private static void paintLines(Graphics g, int xs[], int ys[]) {
        for(int i = 0; i < Game.dialog.items.length - 2; i++) {
            BitmapFont.drawText(Game.dialog.items[i], xs[i], ys[i], 0, 0, false, g);
        }

    }

    private void paintSelectionLines(Graphics g, int xs[], int ys[]) {
        for(int i = 0; i < Game.dialog.items.length - 2; i++) {
            if(i == 0) {
                BitmapFont.drawText(Game.dialog.items[i] + " " + Game.level, (Screen.width - BitmapFont.getTextWidth(Game.dialog.items[i] + " " + Game.level)) / 2, ys[i], 0, 0, false, g);
                continue;
            }
            BitmapFont.drawText(Game.dialog.items[i], xs[i], ys[i], 0, 0, false, g);
        }

        // Each known option shows its icon centred on the icon line and its name from
        // Game.bonusNames. Any other value shows only the text lines.
        switch(Game.level) {
            // The icon x is xs of the last body line minus half the icon width, which centres it
            // on the screen when that line's text has zero width. The name is placed the same way
            // from the line before it. These lookups need at least four items. The levels map to
            // bonusNames 0 to 6 in the order 1, 2, 3, 5, 8, 12, 14.
            case 1: // '\001'
                g.setClip(xs[Game.dialog.items.length - 3] - game.bonusDrawer.bonusX2Image.getWidth() / 2, ys[Game.dialog.items.length - 3], game.bonusDrawer.bonusX2Image.getWidth(), game.bonusDrawer.bonusX2Image.getHeight());
                g.drawImage(game.bonusDrawer.bonusX2Image, xs[Game.dialog.items.length - 3] - game.bonusDrawer.bonusX2Image.getWidth() / 2, ys[Game.dialog.items.length - 3], 0);
                BitmapFont.drawText(Game.bonusNames[0], xs[Game.dialog.items.length - 4] - BitmapFont.getTextWidth(Game.bonusNames[0]) / 2, ys[Game.dialog.items.length - 4], 0, 0, false, g);
                return;

            case 2: // '\002'
                g.setClip(xs[Game.dialog.items.length - 3] - game.bonusDrawer.bonusX3Image.getWidth() / 2, ys[Game.dialog.items.length - 3], game.bonusDrawer.bonusX3Image.getWidth(), game.bonusDrawer.bonusX3Image.getHeight());
                g.drawImage(game.bonusDrawer.bonusX3Image, xs[Game.dialog.items.length - 3] - game.bonusDrawer.bonusX3Image.getWidth() / 2, ys[Game.dialog.items.length - 3], 0);
                BitmapFont.drawText(Game.bonusNames[1], xs[Game.dialog.items.length - 4] - BitmapFont.getTextWidth(Game.bonusNames[1]) / 2, ys[Game.dialog.items.length - 4], 0, 0, false, g);
                return;

            case 3: // '\003'
                g.setClip(xs[Game.dialog.items.length - 3] - game.bonusDrawer.multicolorImage.getWidth() / 2, ys[Game.dialog.items.length - 3], game.bonusDrawer.multicolorImage.getWidth(), game.bonusDrawer.multicolorImage.getHeight());
                g.drawImage(game.bonusDrawer.multicolorImage, xs[Game.dialog.items.length - 3] - game.bonusDrawer.multicolorImage.getWidth() / 2, ys[Game.dialog.items.length - 3], 0);
                BitmapFont.drawText(Game.bonusNames[2], xs[Game.dialog.items.length - 4] - BitmapFont.getTextWidth(Game.bonusNames[2]) / 2, ys[Game.dialog.items.length - 4], 0, 0, false, g);
                return;

            case 14: // '\016'
                // These icons are clipped to one cell, cellWidth by cellHeight, not to the image
                // size.
                g.setClip(xs[Game.dialog.items.length - 3] - game.cellWidth / 2, ys[Game.dialog.items.length - 3], game.cellWidth, game.cellHeight);
                g.drawImage(game.bonusDrawer.timeMoveImage, xs[Game.dialog.items.length - 3] - game.cellWidth / 2, ys[Game.dialog.items.length - 3], 0);
                BitmapFont.drawText(Game.bonusNames[6], xs[Game.dialog.items.length - 4] - BitmapFont.getTextWidth(Game.bonusNames[6]) / 2, ys[Game.dialog.items.length - 4], 0, 0, false, g);
                return;

            case 12: // '\f'
                g.setClip(xs[Game.dialog.items.length - 3] - game.cellWidth / 2, ys[Game.dialog.items.length - 3], game.cellWidth, game.cellHeight);
                g.drawImage(game.bonusDrawer.quakeImage, xs[Game.dialog.items.length - 3] - game.cellWidth / 2, ys[Game.dialog.items.length - 3], 0);
                BitmapFont.drawText(Game.bonusNames[5], xs[Game.dialog.items.length - 4] - BitmapFont.getTextWidth(Game.bonusNames[5]) / 2, ys[Game.dialog.items.length - 4], 0, 0, false, g);
                return;

            case 5: // '\005'
                game.bonusPainter.animIndex = 0;
                // bonusPainter is shared, so its frame is forced to index 0 and tick 3 before
                // drawing.
                game.bonusPainter.tick = 3;
                // Centred with frameWidth because the icon is a sprite frame, not an image.
                game.bonusPainter.drawFrame(g, xs[Game.dialog.items.length - 3] - game.bonusPainter.frameWidth / 2, ys[Game.dialog.items.length - 3]);
                BitmapFont.drawText(Game.bonusNames[3], xs[Game.dialog.items.length - 4] - BitmapFont.getTextWidth(Game.bonusNames[3]) / 2, ys[Game.dialog.items.length - 4], 0, 0, false, g);
                return;

            case 8: // '\b'
                g.setClip(xs[Game.dialog.items.length - 3] - game.cellWidth / 2, ys[Game.dialog.items.length - 3], game.cellWidth, game.cellHeight);
                g.drawImage(game.bonusDrawer.bombImage, xs[Game.dialog.items.length - 3] - game.cellWidth / 2, ys[Game.dialog.items.length - 3], 0);
                BitmapFont.drawText(Game.bonusNames[4], xs[Game.dialog.items.length - 4] - BitmapFont.getTextWidth(Game.bonusNames[4]) / 2, ys[Game.dialog.items.length - 4], 0, 0, false, g);
                return;
        }
    }

    private void paintClockLines(Graphics g, int xs[], int ys[]) {
        for(int i = 0; i < Game.dialog.items.length - 2; i++)
            if(i == 2) {
                BitmapFont.drawText(Game.dialog.items[i] + " " + game.roundScore, (Screen.width - BitmapFont.getTextWidth(Game.dialog.items[i] + " " + game.roundScore)) / 2, ys[i], 0, 0, false, g);
            } else {
            	if(i == 3) {
                    // The limit is 60 seconds when stageFlags bit 0x100000 is set, otherwise 240.
                    // Example: 240 - 75 = 165 seconds, giving minutes 2 and seconds 45, shown as
                    // "02:45" after both fields are zero-padded below 10.
                    int seconds = (game.stageFlags & 0x100000) != 0x100000 ? 240 - Game.elapsedSeconds : 60 - Game.elapsedSeconds;
                    int minutes = seconds / 60;
                    seconds -= minutes * 60;
                    String s = "";
                    s = minutes < 10 ? s + "0" : s;
                    s = s + minutes + ":";
                    s = seconds < 10 ? s + "0" : s;
                    s = s + seconds;
                    BitmapFont.drawText(Game.dialog.items[i] + " " + s, (Screen.width - BitmapFont.getTextWidth(Game.dialog.items[i] + " " + s)) / 2, ys[i], 0, 0, false, g);
            	} else if(i == 4) {
                    BitmapFont.drawText(Game.dialog.items[i] + " " + game.bestCombo, (Screen.width - BitmapFont.getTextWidth(Game.dialog.items[i] + " " + game.bestCombo)) / 2, ys[i], 0, 0, false, g);
                } else {
                    BitmapFont.drawText(Game.dialog.items[i], xs[i], ys[i], 0, 0, false, g);
                }
            }

    }

    private void paintStatLines(Graphics g, int xs[], int ys[]) {
        for(int i = 0; i < Game.dialog.items.length - 2; i++)
            if(i == 2) {
                BitmapFont.drawText(Game.dialog.items[i] + " " + game.roundScore, (Screen.width - BitmapFont.getTextWidth(Game.dialog.items[i] + " " + game.roundScore)) / 2, ys[i], 0, 0, false, g);
            } else if(i == 3) {
                BitmapFont.drawText(Game.dialog.items[i] + " " + game.bestCombo, (Screen.width - BitmapFont.getTextWidth(Game.dialog.items[i] + " " + game.bestCombo)) / 2, ys[i], 0, 0, false, g);
            } else if(i == 4) {
                BitmapFont.drawText(Game.dialog.items[i] + " +" + game.earnedMoves, (Screen.width - BitmapFont.getTextWidth(Game.dialog.items[i] + " +" + game.earnedMoves)) / 2, ys[i], 0, 0, false, g);
            } else {
                BitmapFont.drawText(Game.dialog.items[i], xs[i], ys[i], 0, 0, false, g);
            }

    }

    private void paintNameLines(Graphics g, int xs[], int ys[]) {
        for(int i = 0; i < Game.dialog.items.length - 2; i++) {
            if(i == 0) {
                BitmapFont.drawText(Game.dialog.items[i] + " " + Game.score, (Screen.width - BitmapFont.getTextWidth(Game.dialog.items[i] + " " + Game.score)) / 2, ys[i], 0, 0, false, g);
                continue;
            }
            BitmapFont.drawText(Game.dialog.items[i], xs[i], ys[i], 0, 0, false, g);
        }

    }

    private void paintKindLines(Graphics g, int xs[], int ys[]) {
        String s = "";
        if((game.stageFlags & 0x10000) == 0x10000) {
            s = Game.seasonNames[0];
        } else
        if((game.stageFlags & 0x20000) == 0x20000) {
            s = Game.seasonNames[1];
        } else
        if((game.stageFlags & 0x40000) == 0x40000) {
            s = Game.seasonNames[2];
        } else
        if((game.stageFlags & 0x80000) == 0x80000) {
            s = Game.seasonNames[3];
        }
        for(int i = 0; i < Game.dialog.items.length - 2; i++)
            if(i == 1) {
                BitmapFont.drawText(Capabilities.buffer + " " + Game.dialog.items[i] + " (" + s + ")", (Screen.width - BitmapFont.getTextWidth(Capabilities.buffer + " " + Game.dialog.items[i] + " (" + s + ")")) / 2, ys[i], 0, 0, false, g);
            } else {
                BitmapFont.drawText(Game.dialog.items[i], xs[i], ys[i], 0, 0, false, g);
            }

    }

    /**
     * Builds the cached layer in backBuffer: background, HUD corners, HUD and the cell overlay
     * frames only. Tiles that change from frame to frame are drawn live by paintWorld.
     */
    private void renderTiles(Graphics g) {
        paintBackground(g);
        Game.hud.drawCorners(g);
        Game.hud.drawHud(g);
        paintTiles(g, true);
    }

    /**
     * Draw order matters here. It goes cached layer, backdrop sprites, live tiles, score popups
     * (skipped while paused), cursor, items, and the timer last, so each layer covers the one
     * before. The backBuffer null check only skips the blit. The layers drawn after it still run.
     */
    private void paintWorld(Graphics g) {
        if(game.backBuffer != null) {
            g.drawImage(game.backBuffer, 0, 0, 0);
        }
        paintSprites(g);
        paintTiles(g, false);
        if(!game.paused) {
            paintDamageNumbers(g);
        }
        paintCursorSprite(g);
        
        paintItems(g);
        Game.hud.drawTimer(g);

        if(Game.cheatActive) 
        {
            String s = "";
            // The frame-rate text is clipped to a 60x20 box just above the bottom-left corner.
            g.setClip(5, Screen.height - BitmapFont.lineHeight - 20, 60, 20);
            // Draw number in game in left down corner
            BitmapFont.drawPlainText(s + game.fps, 5, Screen.height - BitmapFont.lineHeight - 20, g);
        }

    }

    // When the sprite overlaps a blocked cell, the free cells under it are restored from the back buffer
    private void paintSpriteAt(Graphics g, int v, int w, AnimatedSprite sprite) {
        // In state 12 the sprite's four corners and two top and bottom mid-points are each mapped
        // to a cell. Example: boardX 4, cellWidth 13, v 30 gives column 26/13 = 2. With frameWidth
        // 16 the right edge gives (26 + 16)/13 = 3. A point counts as free when it lies in the
        // 13x11 board on a cell with neither bit of 0x120000 set.
        boolean topLeftFree = false;
        boolean topRightFree = false;
        boolean bottomRightFree = false;
        boolean bottomLeftFree = false;
        int x0 = 0;
        int y0 = 0;
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        int x3 = 0;
        int y3 = 0;
        int x4 = 0;
        int y4 = 0;
        int x5 = 0;
        int y5 = 0;
        if(Game.state == 12) {
            // Integer division rounds toward zero, so a point up to one cell left of or above the
            // board still maps to column or row 0.
            int col = (v - game.boardX) / game.cellWidth;
            int row = (w - game.boardY) / game.cellHeight;
            if(col >= 0 && row >= 0 && col <= 12 && row <= 10 && (Game.cells[row][col] & 0x120000) == 0) {
                topLeftFree = true;
                x0 = game.boardX + col * game.cellWidth;
                y0 = game.boardY + row * game.cellHeight;
            }
            col = ((v - game.boardX) + sprite.frameWidth) / game.cellWidth;
            row = (w - game.boardY) / game.cellHeight;
            if(col >= 0 && row >= 0 && col <= 12 && row <= 10 && (Game.cells[row][col] & 0x120000) == 0) {
                topRightFree = true;
                if(x0 != col || y0 != row) {
                    x1 = game.boardX + col * game.cellWidth;
                    y1 = game.boardY + row * game.cellHeight;
                }
            }
            col = ((v - game.boardX) + sprite.frameWidth) / game.cellWidth;
            row = ((w - game.boardY) + sprite.frameHeight) / game.cellHeight;
            if(col >= 0 && row >= 0 && col <= 12 && row <= 10 && (Game.cells[row][col] & 0x120000) == 0) {
                bottomRightFree = true;
                if((x0 != col || y0 != row) && (x1 != col || y1 != row)) {
                    x2 = game.boardX + col * game.cellWidth;
                    y2 = game.boardY + row * game.cellHeight;
                }
            }
            col = (v - game.boardX) / game.cellWidth;
            row = ((w - game.boardY) + sprite.frameHeight) / game.cellHeight;
            if(col >= 0 && row >= 0 && col <= 12 && row <= 10 && (Game.cells[row][col] & 0x120000) == 0) {
                bottomLeftFree = true;
                if((x0 != col || y0 != row) && (x1 != col || y1 != row) && (x2 != col || y2 != row)) {
                    x3 = game.boardX + col * game.cellWidth;
                    y3 = game.boardY + row * game.cellHeight;
                }
            }
            col = ((v - game.boardX) + sprite.frameWidth / 2) / game.cellWidth;
            row = (w - game.boardY) / game.cellHeight;
            if(col >= 0 && row >= 0 && col <= 12 && row <= 10 && (Game.cells[row][col] & 0x120000) == 0 && (x0 != col || y0 != row) && (x1 != col || y1 != row) && (x2 != col || y2 != row) && (x3 != col || y3 != row)) {
                x4 = game.boardX + col * game.cellWidth;
                y4 = game.boardY + row * game.cellHeight;
            }
            col = ((v - game.boardX) + sprite.frameWidth / 2) / game.cellWidth;
            row = ((w - game.boardY) + sprite.frameHeight) / game.cellHeight;
            if(col >= 0 && row >= 0 && col <= 12 && row <= 10 && (Game.cells[row][col] & 0x120000) == 0 && (x0 != col || y0 != row) && (x1 != col || y1 != row) && (x2 != col || y2 != row) && (x3 != col || y3 != row) && (x4 != col || y4 != row)) {
                x5 = game.boardX + col * game.cellWidth;
                y5 = game.boardY + row * game.cellHeight;
            }
            // The sprite is drawn only when at least one corner is off the board or on a flagged
            // cell. If all four corners are free, nothing is drawn in state 12. After drawing,
            // each recorded free cell is repainted from backBuffer through a one-cell clip. A
            // recorded origin of (0,0) counts as none.
            if(!topLeftFree || !topRightFree || !bottomRightFree || !bottomLeftFree) {
                sprite.drawFrame(g, v, w);
                if(x0 != 0 || y0 != 0) {
                    g.setClip(x0, y0, game.cellWidth, game.cellHeight);
                    g.drawImage(game.backBuffer, 0, 0, 0);
                }
                if(x1 != 0 || y1 != 0) {
                    g.setClip(x1, y1, game.cellWidth, game.cellHeight);
                    g.drawImage(game.backBuffer, 0, 0, 0);
                }
                if(x2 != 0 || y2 != 0) {
                    g.setClip(x2, y2, game.cellWidth, game.cellHeight);
                    g.drawImage(game.backBuffer, 0, 0, 0);
                }
                if(x3 != 0 || y3 != 0) {
                    g.setClip(x3, y3, game.cellWidth, game.cellHeight);
                    g.drawImage(game.backBuffer, 0, 0, 0);
                }
                if(x4 != 0 || y4 != 0) {
                    g.setClip(x4, y4, game.cellWidth, game.cellHeight);
                    g.drawImage(game.backBuffer, 0, 0, 0);
                }
                if(x5 != 0 || y5 != 0) {
                    g.setClip(x5, y5, game.cellWidth, game.cellHeight);
                    g.drawImage(game.backBuffer, 0, 0, 0);
                }
            }
        } else {
            // Outside state 12 there is no back buffer masking, and the sprite is drawn as given.
            sprite.drawFrame(g, v, w);
        }
    }

    /**
     * Runs only when settingsFlags bit 1 is set. backdropMode selects the set. 0x10000 draws 8
     * rows of effectPainter. 0x20000 draws 3 rows, where column 5 picks spark (0), bubble (1) or
     * nothing. 0x40000 draws 10 rows as popup (0), leaf (1) or help (other). 0x80000 draws 20 rows
     * of creditsPainter. Each bonusTable row gives x in [0], y in [1] and tick in [4], and needs
     * at least as many rows as the mode reads.
     */
    private void paintSprites(Graphics g) {
        if((Game.settingsFlags & 1) == 1) {
            if(game.backdropMode == 0x10000) {
                for(int i = 0; i < 8; i++) {
                    game.effectPainter.animIndex = 0;
                    game.effectPainter.tick = game.bonusTable[i][4];
                    // Culls sprites more than one frame outside the screen. Example: frameWidth 16
                    // on a 176-pixel screen draws any x from -16 to 192.
                    if(game.bonusTable[i][0] >= -game.effectPainter.frameWidth && game.bonusTable[i][0] <= Screen.width + game.effectPainter.frameWidth && game.bonusTable[i][1] >= -game.effectPainter.frameHeight && game.bonusTable[i][1] <= Screen.height + game.effectPainter.frameHeight) {
                        paintSpriteAt(g, game.bonusTable[i][0], game.bonusTable[i][1], game.effectPainter);
                    }
                }

            } else
            if(game.backdropMode == 0x20000) {
                for(int j = 0; j < 3; j++) {
                    if(game.bonusTable[j][5] == 0) {
                        game.sparkPainter.animIndex = 1;
                        game.sparkPainter.tick = game.bonusTable[j][4];
                        if(game.bonusTable[j][0] >= -game.sparkPainter.frameWidth && game.bonusTable[j][0] <= Screen.width + game.sparkPainter.frameWidth && game.bonusTable[j][1] >= -game.sparkPainter.frameHeight && game.bonusTable[j][1] <= Screen.height + game.sparkPainter.frameHeight) {
                            paintSpriteAt(g, game.bonusTable[j][0], game.bonusTable[j][1], game.sparkPainter);
                        }
                    } else
                    if(game.bonusTable[j][5] == 1) {
                        game.bubblePainter.animIndex = 2;
                        game.bubblePainter.tick = game.bonusTable[j][4];
                        if(game.bonusTable[j][0] >= -game.bubblePainter.frameWidth && game.bonusTable[j][0] <= Screen.width + game.bubblePainter.frameWidth && game.bonusTable[j][1] >= -game.bubblePainter.frameHeight && game.bonusTable[j][1] <= Screen.height + game.bubblePainter.frameHeight) {
                            paintSpriteAt(g, game.bonusTable[j][0], game.bonusTable[j][1], game.bubblePainter);
                        }
                    }
                }

            } else
            if(game.backdropMode == 0x40000) {
                for(int k = 0; k < 10; k++) {
                    if(game.bonusTable[k][5] == 0) {
                        game.popupPainter.animIndex = 3;
                        game.popupPainter.tick = game.bonusTable[k][4];
                        if(game.bonusTable[k][0] >= -game.popupPainter.frameWidth && game.bonusTable[k][0] <= Screen.width + game.popupPainter.frameWidth && game.bonusTable[k][1] >= -game.popupPainter.frameHeight && game.bonusTable[k][1] <= Screen.height + game.popupPainter.frameHeight) {
                            paintSpriteAt(g, game.bonusTable[k][0], game.bonusTable[k][1], game.popupPainter);
                        }
                    } else
                    if(game.bonusTable[k][5] == 1) {
                        game.leafPainter.animIndex = 4;
                        game.leafPainter.tick = game.bonusTable[k][4];
                        if(game.bonusTable[k][0] >= -game.leafPainter.frameWidth && game.bonusTable[k][0] <= Screen.width + game.leafPainter.frameWidth && game.bonusTable[k][1] >= -game.leafPainter.frameHeight && game.bonusTable[k][1] <= Screen.height + game.leafPainter.frameHeight) {
                            paintSpriteAt(g, game.bonusTable[k][0], game.bonusTable[k][1], game.leafPainter);
                        }
                    } else {
                        game.helpPainter.animIndex = 5;
                        game.helpPainter.tick = game.bonusTable[k][4];
                        if(game.bonusTable[k][0] >= -game.helpPainter.frameWidth && game.bonusTable[k][0] <= Screen.width + game.helpPainter.frameWidth && game.bonusTable[k][1] >= -game.helpPainter.frameHeight && game.bonusTable[k][1] <= Screen.height + game.helpPainter.frameHeight) {
                            paintSpriteAt(g, game.bonusTable[k][0], game.bonusTable[k][1], game.helpPainter);
                        }
                    }
                }

            } else
            if(game.backdropMode == 0x80000) {
                for(int l = 0; l < 20; l++) {
                    game.creditsPainter.animIndex = 6;
                    game.creditsPainter.tick = game.bonusTable[l][4];
                    if(game.bonusTable[l][0] >= -game.creditsPainter.frameWidth && game.bonusTable[l][0] <= Screen.width + game.creditsPainter.frameWidth && game.bonusTable[l][1] >= -game.creditsPainter.frameHeight && game.bonusTable[l][1] <= Screen.height + game.creditsPainter.frameHeight) {
                        paintSpriteAt(g, game.bonusTable[l][0], game.bonusTable[l][1], game.creditsPainter);
                    }
                }

            }
        }
    }

    private void paintBackdrop(Graphics g) {
        g.drawImage(game.introImage, 0, 0, 0);
    }

    private void paintBackground(Graphics g) {
        // With no background image loaded, the layer is skipped and whatever was drawn before
        // shows through.
        if(game.backImage != null) {
            g.drawImage(game.backImage, 0, 0, 0);
        }
    }

    /**
     * With flag true it draws only the overlay frames, for the cached layer. With flag false it
     * draws each cell's live content. The cursor highlight goes first so the tile lands over it.
     * While the board is changing and not paused, cells flagged 0x10000 in cellFlags get
     * boardSprite one pixel left of the cell. The tile under that sprite is painted only when tick
     * <= 1 or the cell has bit 0x200000.
     */
    private void paintTiles(Graphics g, boolean flag) {
        for(int y = 0; y < 11; y++) {
            for(int x = 0; x < 13; x++) {
                if(flag) {
                    if((Game.cells[y][x] & 0x40000) == 0x40000 || (Game.cells[y][x] & 0x200000) == 0x200000) {
                        g.setClip(game.boardX + x * game.cellWidth, game.boardY + y * game.cellHeight, game.cellWidth + 1, game.cellHeight + 1);
                        g.drawImage(Game.cellImage, (game.boardX + x * game.cellWidth) - 2 * (game.cellWidth + 1), game.boardY + y * game.cellHeight, 0);
                    }
                    if((Game.cells[y][x] & 0x80000) == 0x80000 || (Game.cells[y][x] & 0x400000) == 0x400000) {
                        g.setClip(game.boardX + x * game.cellWidth, game.boardY + y * game.cellHeight, game.cellWidth + 1, game.cellHeight + 1);
                        g.drawImage(Game.cellImage, (game.boardX + x * game.cellWidth) - 3 * (game.cellWidth + 1), game.boardY + y * game.cellHeight, 0);
                    }
                    if((Game.cells[y][x] & 0x10000) == 0x10000) {
                        g.setClip(game.boardX + x * game.cellWidth, game.boardY + y * game.cellHeight, game.cellWidth + 1, game.cellHeight + 1);
                        g.drawImage(Game.cellImage, (game.boardX + x * game.cellWidth) - 1 * (game.cellWidth + 1), game.boardY + y * game.cellHeight, 0);
                    }
                    continue;
                }
                if(Game.inGrid && y == Game.cursorRow && x == Game.cursorCol) {
                    paintSelectionCursor(g);
                }
                if(Game.boardChanged && !game.paused) {
                    if((Game.cellFlags[y][x] & 0x10000) == 0x10000) {
                        if(game.boardSprite.tick <= 1 || (Game.cells[y][x] & 0x200000) == 0x200000) {
                            paintCell(g, y, x);
                        }
                        game.boardSprite.drawFrame(g, (game.boardX + x * game.cellWidth) - 1, game.boardY + y * game.cellHeight);
                    } else {
                        paintCell(g, y, x);
                    }
                } else {
                    paintCell(g, y, x);
                }
                // A label sprite is shown only when settingsFlags bit 2 is set, the board is
                // still, hasMoves is false and the cell has cellFlags bit 0x20000. Its frame is
                // the low 16 bits of cellFlags.
                if((Game.settingsFlags & 2) == 2 && !Game.boardChanged && !Game.hasMoves && (Game.cellFlags[y][x] & 0x20000) == 0x20000) {
                    game.labelSprite.animIndex = 0;
                    game.labelSprite.tick = Game.cellFlags[y][x] & 0xffff;
                    int u = game.boardX + x * game.cellWidth;
                    // Horizontal placement: bit 0x40000 puts it 1 pixel in from the left, 0x80000
                    // centres it, and otherwise it sits 1 pixel in from the right. Example: cell x
                    // 30, cellWidth 13, frameWidth 5 gives 31, 34 or 37.
                    if((Game.cellFlags[y][x] & 0x40000) == 0x40000) {
                        u++;
                    } else
                    if((Game.cellFlags[y][x] & 0x80000) == 0x80000) {
                        u += (game.cellWidth - game.labelSprite.frameWidth) / 2;
                    } else {
                        u = (u + game.cellWidth) - game.labelSprite.frameWidth - 1;
                    }
                    int v = game.boardY + y * game.cellHeight;
                    // Vertical placement follows the same pattern: 0x200000 for the top, 0x400000
                    // for the centre, otherwise the bottom.
                    if((Game.cellFlags[y][x] & 0x200000) == 0x200000) {
                        v++;
                    } else
                    if((Game.cellFlags[y][x] & 0x400000) == 0x400000) {
                        v += (game.cellHeight - game.labelSprite.frameHeight) / 2;
                    } else {
                        v = (v + game.cellHeight) - game.labelSprite.frameHeight - 1;
                    }
                    game.labelSprite.drawFrame(g, u, v);
                }
            }
        }

        // levelReady is cleared after one full pass, so it holds for at most one tile paint.
        if(game.levelReady) {
            game.levelReady = false;
        }
    }

    /**
     * The tile frame comes from the lowest set bit among bits 0 to 10, mapping to frames 6 to 16.
     * For example, value 0x0A matches bit 2 first and gives frame 7. A value with none of these
     * bits leaves tile 0 and draws no tile.
     */
    private void paintCell(Graphics g, int row, int col) {
        int tile = 0;
        if((Game.cells[row][col] & 1) == 1) {
            tile = 6;
        } else
        if((Game.cells[row][col] & 2) == 2) {
            tile = 7;
        } else
        if((Game.cells[row][col] & 4) == 4) {
            tile = 8;
        } else
        if((Game.cells[row][col] & 8) == 8) {
            tile = 9;
        } else
        if((Game.cells[row][col] & 16) == 16) {
            tile = 10;
        } else
        if((Game.cells[row][col] & 32) == 32) {
            tile = 11;
        } else
        if((Game.cells[row][col] & 64) == 64) {
            tile = 12;
        } else
        if((Game.cells[row][col] & 128) == 128) {
            tile = 13;
        } else
        if((Game.cells[row][col] & 256) == 256) {
            tile = 14;
        } else
        if((Game.cells[row][col] & 512) == 512) {
            tile = 15;
        } else
        if((Game.cells[row][col] & 1024) == 1024) {
            tile = 16;
        }
        // The halo goes on first so the tile and bonus icons cover it.
        if((Game.cells[row][col] & 0x8000000) == 0x8000000) {
            game.bonusDrawer.drawChameleonHalo(g, row, col);
        }
        // Bits 0x2000000 and 0x1000000 suppress the plain tile, since their own icons are drawn
        // for the cell further down.
        if(tile != 0 && (Game.cells[row][col] & 0x2000000) != 0x2000000 && (Game.cells[row][col] & 0x1000000) != 0x1000000) {
            // The cursor cell and the swap target are shifted by their own offsets, so during a
            // swap both cells slide independently.
            if(Game.cursorRow == row && Game.cursorCol == col) {
                g.setClip(game.boardX + col * game.cellWidth + game.swapFromX, game.boardY + row * game.cellHeight + game.swapFromY, game.cellWidth + 1, game.cellHeight + 1);
                g.drawImage(Game.cellImage, ((game.boardX + col * game.cellWidth) - tile * (game.cellWidth + 1)) + game.swapFromX, game.boardY + row * game.cellHeight + game.swapFromY, 0);
            } else
            if(Game.swapRow == row && Game.swapCol == col) {
                g.setClip(game.boardX + col * game.cellWidth + game.swapToX, game.boardY + row * game.cellHeight + game.swapToY, game.cellWidth + 1, game.cellHeight + 1);
                g.drawImage(Game.cellImage, ((game.boardX + col * game.cellWidth) - tile * (game.cellWidth + 1)) + game.swapToX, game.boardY + row * game.cellHeight + game.swapToY, 0);
            } else {
                int offsetX = 0;
                int offsetY = 0;
                // While paused, the 0x1e000000 bits of cellFlags nudge the tile by one pixel.
                // 0x2000000 moves it left, 0x4000000 right, and both together cancel. 0x8000000
                // and 0x10000000 do the same for up and down.
                if(game.paused && (Game.cellFlags[row][col] & 0x1e000000) != 0) {
                    if((Game.cellFlags[row][col] & 0x6000000) == 0x6000000) {
                        offsetX = 0;
                    } else
                    if((Game.cellFlags[row][col] & 0x2000000) == 0x2000000) {
                        offsetX = -1;
                    } else
                    if((Game.cellFlags[row][col] & 0x4000000) == 0x4000000) {
                        offsetX = 1;
                    }
                    if((Game.cellFlags[row][col] & 0x18000000) == 0x18000000) {
                        offsetY = 0;
                    } else
                    if((Game.cellFlags[row][col] & 0x8000000) == 0x8000000) {
                        offsetY = -1;
                    } else
                    if((Game.cellFlags[row][col] & 0x10000000) == 0x10000000) {
                        offsetY = 1;
                    }
                    g.setClip(game.boardX + col * game.cellWidth + offsetX, game.boardY + row * game.cellHeight + offsetY, game.cellWidth + 1, game.cellHeight + 1);
                    g.drawImage(Game.cellImage, ((game.boardX + col * game.cellWidth) - tile * (game.cellWidth + 1)) + offsetX, game.boardY + row * game.cellHeight + offsetY, 0);
                }
                g.setClip(game.boardX + col * game.cellWidth + offsetX, game.boardY + row * game.cellHeight + offsetY, game.cellWidth + 1, game.cellHeight + 1);
                g.drawImage(Game.cellImage, ((game.boardX + col * game.cellWidth) - tile * (game.cellWidth + 1)) + offsetX, game.boardY + row * game.cellHeight + offsetY, 0);
            }
        }
        // Bonus icons are layered in a fixed order after the tile: x2, x3, multicolour, bomb,
        // quake, then the time icon. A later icon covers an earlier one in the same cell.
        if((Game.cells[row][col] & 0x20000000) == 0x20000000) {
            game.bonusDrawer.drawX2(g, row, col);
        }
        if((Game.cells[row][col] & 0x40000000) == 0x40000000) {
            game.bonusDrawer.drawX3(g, row, col);
        }
        if((Game.cells[row][col] & 0x2000000) == 0x2000000) {
            game.bonusDrawer.drawMulticolor(g, row, col);
        }
        if((Game.cells[row][col] & 0x1000000) == 0x1000000) {
            game.bonusDrawer.drawBombAt(g, row, col);
        }
        if((Game.cells[row][col] & 0x4000000) == 0x4000000) {
        	int offsetX = 0;
        	int offsetY = 0;
            if(game.paused && (Game.cellFlags[row][col] & 0x1e000000) != 0) {
                if((Game.cellFlags[row][col] & 0x6000000) == 0x6000000) {
                    offsetX = 0;
                } else
                if((Game.cellFlags[row][col] & 0x2000000) == 0x2000000) {
                    offsetX = -1;
                } else
                if((Game.cellFlags[row][col] & 0x4000000) == 0x4000000) {
                    offsetX = 1;
                }
                if((Game.cellFlags[row][col] & 0x18000000) == 0x18000000) {
                    offsetY = 0;
                } else
                if((Game.cellFlags[row][col] & 0x8000000) == 0x8000000) {
                    offsetY = -1;
                } else
                if((Game.cellFlags[row][col] & 0x10000000) == 0x10000000) {
                    offsetY = 1;
                }
            }
            // The quake icon uses the same paused one-pixel nudge as the tile, so the two stay
            // aligned.
            game.bonusDrawer.drawQuakeAt(g, row, col, offsetX, offsetY);
        }
        if((Game.cells[row][col] & 0x10000000) == 0x10000000) {
            game.bonusDrawer.drawTimeIcon(g, row, col);
        }
        if((Game.cells[row][col] & 0x200000) == 0x200000 && game.bubbleData != null) {
            // bubbleData holds records of four ints, with column in [1], row in [2] and frame tick
            // in [3]. The first record matching this cell is drawn and the search stops there.
            for(int n = 0; n < game.bubbleData.length / 4; n++) {
                int base = n * 4;
                if(game.bubbleData[base + 1] == col && game.bubbleData[base + 2] == row) {
                    game.dialogPainter.animIndex = 0;
                    game.dialogPainter.tick = game.bubbleData[base + 3];
                    game.dialogPainter.drawFrame(g, game.boardX + col * game.cellWidth, game.boardY + row * game.cellHeight);
                    break;
                }
            }
        }
        if((Game.cells[row][col] & 0x400000) == 0x400000 && game.bubbleData != null) {
            for(int n = 0; n < game.bubbleData.length / 4; n++) {
                int base = n * 4;
                if(game.bubbleData[base + 1] == col && game.bubbleData[base + 2] == row) {
                    game.dialogPainter.animIndex = 1;
                    game.dialogPainter.tick = game.bubbleData[base + 3];
                    game.dialogPainter.drawFrame(g, game.boardX + col * game.cellWidth, game.boardY + row * game.cellHeight);
                    break;
                }
            }
        }
        // While checkingMove is set, hintPainter's animation replaces the static look. Otherwise
        // frame 2 is drawn and the tile is laid over it again so it stays visible.
        if((Game.cells[row][col] & 0x800000) == 0x800000) {
            if(game.checkingMove) {
                game.hintPainter.drawFrame(g, game.boardX + col * game.cellWidth, game.boardY + row * game.cellHeight);
            } else {
                g.setClip(game.boardX + col * game.cellWidth, game.boardY + row * game.cellHeight, game.cellWidth + 1, game.cellHeight + 1);
                g.drawImage(Game.cellImage, (game.boardX + col * game.cellWidth) - 2 * (game.cellWidth + 1), game.boardY + row * game.cellHeight, 0);
                if(tile != 0) {
                    g.setClip(game.boardX + col * game.cellWidth, game.boardY + row * game.cellHeight, game.cellWidth + 1, game.cellHeight + 1);
                    g.drawImage(Game.cellImage, (game.boardX + col * game.cellWidth) - tile * (game.cellWidth + 1), game.boardY + row * game.cellHeight, 0);
                }
            }
        }
    }

    /**
     * Shown only when settingsFlags bit 8 is set. popupData holds records of five ints: x in [0],
     * y in [1], an x shift of |[2]| - 1, and the value in [4], which is drawn with a plus sign.
     * Example: x 40 with [2] = -3 draws at x 42.
     */
    private void paintDamageNumbers(Graphics g) {
        if((Game.settingsFlags & 8) == 8 && game.popupData != null) {
            for(int i = 0; i < game.popupData.length / 5; i++) {
                int j = i * 5;
                BitmapFont.drawPlainText("+" + game.popupData[j + 4], game.popupData[j + 0] + (Math.abs(game.popupData[j + 2]) - 1), game.popupData[j + 1], g);
            }

        }
    }

    /**
     * For aimMode 0, the cursor image's top-left corner is placed at the centre of the cursor
     * cell. aimMode 1 hands the drawing to the HUD. Any other mode draws no cursor.
     */
    private void paintCursorSprite(Graphics g) {
        int x;
        int y;
        if(Game.aimMode == 0) {
            x = game.boardX + Game.cursorCol * game.cellWidth + game.cellWidth / 2;
            y = game.boardY + Game.cursorRow * game.cellHeight + game.cellHeight / 2;
            g.setClip(x, y, game.cursorImage.getWidth(), game.cursorImage.getHeight());
            g.drawImage(game.cursorImage, x, y, 0);
        } else
        if(Game.aimMode == 1) {
            Game.hud.drawCursor(g);
        }
    }

    private void paintItems(Graphics g) {
        // Shown only when settingsFlags bit 4 is set. sparkData holds records of four ints: kind
        // in [0], x and y in [1] and [2], and tick in [3]. Kind 1 uses boardPainter and kind 0
        // uses buttonPainter. Any other kind is not drawn.
        if((Game.settingsFlags & 4) == 4 && game.sparkData != null) {
            for(int i = 0; i < game.sparkData.length / 4; i++) {
                int j = i * 4;
                if(game.sparkData[j + 0] == 1) {
                    game.boardPainter.animIndex = 0;
                    game.boardPainter.tick = game.sparkData[j + 3];
                    game.boardPainter.drawFrame(g, game.sparkData[j + 1], game.sparkData[j + 2]);
                }
                if(game.sparkData[j + 0] == 0) {
                    game.buttonPainter.animIndex = 0;
                    game.buttonPainter.tick = game.sparkData[j + 3];
                    game.buttonPainter.drawFrame(g, game.sparkData[j + 1], game.sparkData[j + 2]);
                }
            }

        }
    }

    /**
     * Frame 0 of the cell strip is the selection highlight. paintTiles draws it before the tile,
     * so the tile sits on top of it.
     */
    private void paintSelectionCursor(Graphics g) {
        g.setClip(game.boardX + Game.cursorCol * game.cellWidth, game.boardY + Game.cursorRow * game.cellHeight, game.cellWidth + 1, game.cellHeight + 1);
        g.drawImage(Game.cellImage, (game.boardX + Game.cursorCol * game.cellWidth) - 0 * (game.cellWidth + 1), game.boardY + Game.cursorRow * game.cellHeight, 0);
    }
}
