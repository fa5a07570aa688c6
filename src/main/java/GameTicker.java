/**
 * Advances per-frame timed state held in a Game: background sprite rows, looping painter ticks,
 * particle and bubble lists, board removal, blinking and shuffling cells. Each public method
 * compares the lastTick field, which the caller must set before calling, with its own last-run
 * time stored in Game, and it acts only when more than a fixed number of milliseconds have passed.
 * It then records lastTick as that last-run time. The four background animations all share
 * game.lastTickTime and game.bonusTable, whose rows hold x, y, a direction flag, a frame counter,
 * an animation offset and, for some modes, a sprite kind.
 */
public final class GameTicker
{
    //<editor-fold defaultstate="collapsed" desc=" Fields ">

    private static final int RADIUS = 2;
    /**
     * Column index into each bonusTable row for the animation offset, which wraps at the chosen
     * frame set's values length.
     */
    private static final int OFFSET = 4;
    /**
     * Column index for the step counter that, on reaching a per-mode limit, resets to zero and
     * re-rolls or toggles the direction flag in column RADIUS.
     */
    private static final int FRAME = 3;

    /**
     * Shared game state read and written by every method here; all timing fields and sprite tables
     * live on it.
     */
    public Game game;
    /**
     * Current time in milliseconds, compared with Game's last-run times; each method records it as
     * its own last-run time after running.
     */
    public long lastTick;

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Logic ">

    public GameTicker( Game game )
    {
        this.game = game;
    }

    //<editor-fold defaultstate="collapsed" desc=" Tasks ">

    public final void update()
    {
        // Background animation runs only when bit 0 of settingsFlags is set; otherwise update
        // changes nothing.
        if ((Game.settingsFlags & 1) != 1)
        {
            // do nothing
        }
        else
        {
            // Picks one background animation by backdropMode; any value other than the four listed
            // cases animates nothing.
            switch ( game.backdropMode )
            {
                // The mode values are matched exactly, so a backdropMode with several of these
                // bits set matches no case.
                case 65536:
                {
                    this.animateRowsSlow();

                    break;
                }
                case 131072:
                {
                    this.animateRowsMedium();

                    break;
                }
                case 262144:
                {
                    this.animateRowsFast();

                    break;
                }
                case 524288:
                {
                    this.animateBands();

                    break;
                }
            }
        }
    }

    /**
     * animateRowsSlow
     *  animate eight background sprites falling down
     *  while drifting left or right
     */
    private void animateRowsSlow()
    {
        // Runs at most once per 100 ms gap. The gap is measured from the last run, not the last
        // call, so calling more often does not speed it up.
        if (this.lastTick - this.game.lastTickTime > 100)
        {
            for ( int i = 0; i < 8; i++ )
            {
                //offset
                this.game.bonusTable[i][OFFSET]++;
                // The offset wraps at the length of frame set 0, e.g. with 6 values it cycles
                // 0..5.
                this.game.bonusTable[i][OFFSET] %= this.game.effectPainter.frames[0].values.length;

                //frame
                this.game.bonusTable[i][FRAME]++;
                // Every 8 steps the counter restarts and the drift direction is re-rolled, so a
                // sprite can change direction no more often than once per 8 runs.
                if (this.game.bonusTable[i][FRAME] == 8)
                {
                    this.game.bonusTable[i][FRAME] = 0;
                    // randomBelow(2) gives 0 or 1; 0 drifts right by 2, 1 drifts left by 2.
                    this.game.bonusTable[i][RADIUS] = RandomUtil.randomBelow( 2 );
                }

                //y - translation
                this.game.bonusTable[i][1] += 2;
                // After falling past the bottom, the sprite restarts one frame height above the
                // top at a random x from 20 up to Screen.width + 19.
                if (this.game.bonusTable[i][1] >= Screen.height)
                {
                    this.game.bonusTable[i][1] = -this.game.effectPainter.frameHeight;
                    this.game.bonusTable[i][0] = 20 + RandomUtil.randomBelow( Screen.width );
                }

                //x - horizontal drift
                this.game.bonusTable[i][0] = this.game.bonusTable[i][RADIUS] == 0 ?
                    this.game.bonusTable[i][0] + 2 : this.game.bonusTable[i][0] - 2;

                //reset when out of horizontal bounds
                if ((this.game.bonusTable[i][0] < -(this.game.effectPainter.frameWidth << 1)) ||
                    (this.game.bonusTable[i][0] > Screen.width + (this.game.effectPainter.frameWidth << 1)))
                {
                    // Sprites that drift more than two frame widths past either side are reset.
                    // With frameWidth 16 and width 240 the bounds are -32 and 272, and sprite i
                    // restarts at x = i * 30.
                    this.game.bonusTable[i][0] = i * (Screen.width / 8); // row align
                    this.game.bonusTable[i][1] = -this.game.effectPainter.frameHeight;
                    this.game.bonusTable[i][RADIUS] = RandomUtil.randomBelow( 2 );
                    this.game.bonusTable[i][3] = 0;
                    // The offset restart range comes from fillTable[0], while the wrap above uses
                    // effectPainter.frames[0].
                    this.game.bonusTable[i][4] = RandomUtil.randomBelow( game.fillTable[0].length );
                }
            }

            // Only the timer for a step that ran is updated, so a skipped call keeps the earlier
            // reference time.
            this.game.lastTickTime = this.lastTick;
        }
    }

    /**
     * animateRowsMedium
     *  animate three background sprites moving
     *  horizontally while bobbing up and down
     */
    private void animateRowsMedium()
    {
        // Runs at most once per 75 ms gap, sharing lastTickTime with the other background modes.
        if (this.lastTick - this.game.lastTickTime > 75)
        {
            for ( int i = 0; i < 3; i++ )
            {
                int j;
                AnimatedSprite animatedsprite;
                // Column 5 picks the sprite kind: 0 uses sparkPainter and frame set 0 and moves
                // right; any other value uses bubblePainter and frame set 1 and moves left.
                if (this.game.bonusTable[i][5] == 0)
                {
                    j = 0;
                    animatedsprite = this.game.sparkPainter;
                }
                else
                {
                    j = 1;
                    animatedsprite = this.game.bubblePainter;
                }

                //offset
                this.game.bonusTable[i][OFFSET]++;
                // The offset wraps at the length of the selected painter's frame set j.
                this.game.bonusTable[i][OFFSET] %= animatedsprite.frames[j].values.length;

                //frame
                this.game.bonusTable[i][FRAME]++;
                // Every 10 steps the counter restarts and the vertical bob direction is re-rolled.
                if (this.game.bonusTable[i][FRAME] == 10)
                {
                    this.game.bonusTable[i][FRAME] = 0;
                    this.game.bonusTable[i][RADIUS] = RandomUtil.randomBelow( 2 );
                }

                // Horizontal speed is 1 pixel per run, while vertical bobbing is 2 pixels per run
                // in the direction given by column RADIUS.
                if (this.game.bonusTable[i][5] == 0) //moves right
                {
                    this.game.bonusTable[i][0]++;
                    if (this.game.bonusTable[i][0] >= Screen.width)
                    {
                        // On leaving the right edge the kind is re-rolled, the sprite re-enters
                        // just off the left edge, and y is set from 20 up to Screen.height + 19.
                        this.game.bonusTable[i][5] = RandomUtil.randomBelow( 2 );
                        this.game.bonusTable[i][0] = -animatedsprite.frameWidth;
                        this.game.bonusTable[i][1] = 20 + RandomUtil.randomBelow( Screen.height );
                    }

                    //y-
                    this.game.bonusTable[i][1] = this.game.bonusTable[i][RADIUS] == 0 ?
                        this.game.bonusTable[i][1] + 2 : this.game.bonusTable[i][1] - 2;
                }
                else //moves left
                {
                    this.game.bonusTable[i][0]--;
                    // A left-moving sprite wraps once it is a full frame width past the left edge,
                    // re-entering at x = Screen.width.
                    if (this.game.bonusTable[i][0] <= -animatedsprite.frameWidth)
                    {
                        this.game.bonusTable[i][5] = RandomUtil.randomBelow( 2 );
                        this.game.bonusTable[i][0] = Screen.width;
                        this.game.bonusTable[i][1] = 20 + RandomUtil.randomBelow( Screen.height );
                    }

                    //y-
                    this.game.bonusTable[i][1] = this.game.bonusTable[i][RADIUS] == 0 ?
                        this.game.bonusTable[i][1] + 2 : this.game.bonusTable[i][1] - 2;
                }

                //reset when out of vertical bounds
                if ((this.game.bonusTable[i][1] < -(animatedsprite.frameHeight << 1)) ||
                    (this.game.bonusTable[i][1] > Screen.height + (animatedsprite.frameHeight << 1)))
                {
                    // Sprites that bob more than two frame heights above or below the screen are
                    // reset to band i of three equal horizontal bands, e.g. height 320 gives y =
                    // 0, 106 or 212.
                    this.game.bonusTable[i][1] = i * (Screen.height / 3); // row align
                    this.game.bonusTable[i][RADIUS] = RandomUtil.randomBelow( 2 );
                    this.game.bonusTable[i][3] = 0;
                    this.game.bonusTable[i][4] = RandomUtil.randomBelow( game.fillTable[j].length );
                    this.game.bonusTable[i][5] = RandomUtil.randomBelow( 2 );
                    // The re-rolled kind decides the entry side: kind 0 starts just off the left
                    // edge, and any other kind starts at the right edge.
                    this.game.bonusTable[i][0] = this.game.bonusTable[i][5] == 0 ? -animatedsprite.frameWidth : Screen.width;
                }
            }

            this.game.lastTickTime = this.lastTick;
        }
    }

    /**
     * animateRowsFast
     *  animate ten background sprites of three kinds
     *  falling down while drifting left or right
     */
    private void animateRowsFast()
    {
        // Same falling-and-drifting motion as animateRowsSlow, with ten sprites and a kind per
        // sprite, gated by 100 ms.
        if (this.lastTick - this.game.lastTickTime > 100)
        {
            for ( int i = 0; i < 10; i++ )
            {
                int j;
                AnimatedSprite animatedsprite;
                // Column 5 value 0 selects popupPainter with frame set 3, 1 selects leafPainter
                // with set 4, and anything else selects helpPainter with set 5.
                if (this.game.bonusTable[i][5] == 0)
                {
                    j = 3;
                    animatedsprite = this.game.popupPainter;
                }
                else if (this.game.bonusTable[i][5] == 1)
                {
                    j = 4;
                    animatedsprite = this.game.leafPainter;
                }
                else
                {
                    j = 5;
                    animatedsprite = this.game.helpPainter;
                }

                //offset
                this.game.bonusTable[i][OFFSET]++;
                // The offset wraps at the length of frame set 3, 4 or 5, depending on the kind
                // chosen above.
                this.game.bonusTable[i][OFFSET] %= animatedsprite.frames[j].values.length;

                //frame
                this.game.bonusTable[i][FRAME]++;
                // Direction is re-rolled every 6 steps, more often than in the 8-step slow mode.
                if (this.game.bonusTable[i][FRAME] == 6)
                {
                    this.game.bonusTable[i][FRAME] = 0;
                    this.game.bonusTable[i][RADIUS] = RandomUtil.randomBelow( 2 );
                }

                //y - translation
                this.game.bonusTable[i][1] += 2;
                // Wrapping at the bottom keeps the kind and re-enters one frame height above the
                // top of the screen.
                if (this.game.bonusTable[i][1] >= Screen.height)
                {
                    this.game.bonusTable[i][1] = -animatedsprite.frameHeight;
                    this.game.bonusTable[i][0] = 20 + RandomUtil.randomBelow( Screen.width );
                }

                //x - horizontal drift
                this.game.bonusTable[i][0] = this.game.bonusTable[i][RADIUS] == 0 ?
                    this.game.bonusTable[i][0] + 2 : this.game.bonusTable[i][0] - 2;

                //reset when out of horizontal bounds
                if ((this.game.bonusTable[i][0] < -(animatedsprite.frameWidth << 1)) ||
                    (this.game.bonusTable[i][0] > Screen.width + (animatedsprite.frameWidth << 1)))
                {
                    // Horizontal reset spaces sprite i at i * (Screen.width / 10), e.g. 24-pixel
                    // steps for width 240.
                    this.game.bonusTable[i][0] = i * (Screen.width / 10); //row align
                    this.game.bonusTable[i][1] = -animatedsprite.frameHeight;
                    this.game.bonusTable[i][RADIUS] = RandomUtil.randomBelow( 2 );
                    this.game.bonusTable[i][3] = 0;
                    this.game.bonusTable[i][4] = RandomUtil.randomBelow( game.fillTable[j].length );
                    // randomBelow(3) returns 0, 1 or 2, so all three kinds chosen above can appear
                    // after a reset.
                    this.game.bonusTable[i][5] = RandomUtil.randomBelow( 3 );
                }
            }

            this.game.lastTickTime = this.lastTick;
        }
    }

    /**
     * animateBands
     *  animate twenty background sprites falling down
     *  while swaying left and right
     */
    private void animateBands()
    {
        // Runs at most once per 75 ms gap over twenty sprites, all drawn from creditsPainter frame
        // set 6.
        if (this.lastTick - this.game.lastTickTime > 75)
        {
            for ( int i = 0; i < 20; i++ )
            {
                //offset
                this.game.bonusTable[i][OFFSET]++;
                // The offset wraps at the length of frame set 6.
                this.game.bonusTable[i][OFFSET] %= this.game.creditsPainter.frames[6].values.length;

                //frame
                this.game.bonusTable[i][FRAME]++;
                // Every 12 steps the direction toggles instead of being re-rolled, so each sprite
                // sways left and right in a fixed rhythm.
                if (this.game.bonusTable[i][FRAME] == 12)
                {
                    this.game.bonusTable[i][FRAME] = 0;
                    // Toggling also nudges x by 2 toward the new direction, adding to the 2-pixel
                    // drift applied below on this step.
                    if (this.game.bonusTable[i][RADIUS] == 0)
                    {
                        this.game.bonusTable[i][RADIUS] = 1;
                        this.game.bonusTable[i][0] += 2;
                    }
                    else
                    {
                        this.game.bonusTable[i][RADIUS] = 0;
                        this.game.bonusTable[i][0] -= 2;
                    }
                }

                //y - translation
                this.game.bonusTable[i][1] += 2;
                // Falling past the bottom restarts the sprite one frame height above the top at a
                // random x from 20 up to Screen.width + 19.
                if (this.game.bonusTable[i][1] >= Screen.height)
                {
                    this.game.bonusTable[i][1] = -this.game.creditsPainter.frameHeight;
                    this.game.bonusTable[i][0] = 20 + RandomUtil.randomBelow( Screen.width );
                }

                //x - horizontal drift
                this.game.bonusTable[i][0] = this.game.bonusTable[i][RADIUS] == 0 ?
                    this.game.bonusTable[i][0] + 2 : this.game.bonusTable[i][0] - 2;

                //reset when out of horizontal bounds
                if ((this.game.bonusTable[i][0] < -(this.game.creditsPainter.frameWidth << 1)) ||
                    (this.game.bonusTable[i][0] > Screen.width + (this.game.creditsPainter.frameWidth << 1)))
                {
                    // The reset places sprite i at i * (Screen.width / 20), e.g. 12-pixel steps
                    // for width 240.
                    this.game.bonusTable[i][0] = i * (Screen.width / 20); // row align
                    this.game.bonusTable[i][1] = -this.game.creditsPainter.frameHeight;
                    this.game.bonusTable[i][RADIUS] = RandomUtil.randomBelow( 2 );
                    // A random start between 0 and 11 staggers when each sprite's 12-step sway
                    // toggles, so the band does not sway in unison.
                    this.game.bonusTable[i][3] = RandomUtil.randomBelow( 12 );
                    this.game.bonusTable[i][4] = RandomUtil.randomBelow( game.fillTable[6].length );
                }
            }

            // Recorded only when the batch ran, keeping a steady 75 ms minimum pace.
            this.game.lastTickTime = this.lastTick;
        }
    }

    /**
     * advanceSpriteA
     *  increase tick and prepare repaint of sprite
     */
    public final void advanceSpriteA()
    {
        // Advances the bonusPainter tick every 150 ms, wrapping at the length of frames[0].values.
        if (this.lastTick - this.game.lastSpriteTime > 150)
        {
            this.game.bonusPainter.tick++;
            this.game.bonusPainter.tick %= this.game.bonusPainter.frames[0].values.length;
            this.game.lastSpriteTime = this.lastTick;
        }
    }

    /**
     * advanceSpriteB
     *  increase tick and prepare repaint of sprite
     */
    public final void advanceSpriteB()
    {
        // Same pattern as advanceSpriteA: timerPainter's tick steps every 200 ms gap using
        // lastScrollTime and wraps at the length of its frame set 0.
        if (this.lastTick - this.game.lastScrollTime > 200)
        {
            this.game.timerPainter.tick++;
            this.game.timerPainter.tick %= this.game.timerPainter.frames[0].values.length;
            this.game.lastScrollTime = this.lastTick;
        }
    }

    /**
     * advanceSpriteC
     *  increase tick and prepare repaint of sprite
     */
    public final void advanceSpriteC()
    {
        // hintPainter cycles on its own 200 ms timer, lastPulseTime, so the three painters advance
        // independently of each other.
        if (this.lastTick - this.game.lastPulseTime > 200)
        {
            this.game.hintPainter.tick++;
            this.game.hintPainter.tick %= this.game.hintPainter.frames[0].values.length;
            this.game.lastPulseTime = this.lastTick;
        }
    }

    /**
     * updateParticles
     *  updates particles data during animation boosters
     */
    public final void updateParticles()
    {
        // sparkData must be non-null here because its length is read; it holds four ints per
        // particle, with the animation stage at offset 3.
        if (this.lastTick - this.game.lastClockTime > 100)
        {
            int y = 0;

            // The loop bound is recomputed each pass because removals shrink the array while it is
            // being walked.
            while ( y < (this.game.sparkData.length / 4) )
            {
                int index = y << 2; // four entries per particle

                // Stages 0 and 1 jump at random to 2 or 3, stages 2 and 3 to 4 or 5, stages 4 and
                // 5 to 6, and stages 6 to 8 step by one. Any other value is left unchanged.
                switch ( this.game.sparkData[3 + index] )
                {
                    case 0:
                    case 1:
                        if (RandomUtil.randomBelow( 2 ) == 1)
                        {
                            this.game.sparkData[3 + index] = 2;
                        }
                        else
                        {
                            this.game.sparkData[3 + index] = 3;
                        }

                        break;
                    case 2:
                    case 3:
                        if (RandomUtil.randomBelow( 2 ) == 1)
                        {
                            this.game.sparkData[3 + index] = 4;
                        }
                        else
                        {
                            this.game.sparkData[3 + index] = 5;
                        }

                        break;
                    case 4:
                    case 5:
                        this.game.sparkData[3 + index] = 6;

                        break;
                    case 6:
                    case 7:
                    case 8:
                        this.game.sparkData[3 + index]++;

                        break;
                }

                // A particle whose stage has not reached the frame count of boardPainter frame set
                // 0 is kept, and the loop moves to the next one.
                if (this.game.sparkData[3 + index] != this.game.boardPainter.frames[0].values.length)
                {
                    y++;

                    continue;
                }

                // animation finished: remove this particle's four entries
                this.game.sparkTemp = null;
                // Removing the last remaining particle sets sparkData to null and leaves the loop,
                // so callers must handle a null list.
                if (this.game.sparkData.length == 4)
                {
                    this.game.sparkData = null;

                    break;
                }
                // Builds a copy four shorter. For particles A,B,C, removing B (index 4) copies
                // entries 0..3, then 8..11 into 4..7.
                this.game.sparkTemp = new int[this.game.sparkData.length - 4];
                System.arraycopy( this.game.sparkData, 0, this.game.sparkTemp, 0, index );
                // y is not incremented after a removal, because the next particle has shifted into
                // the same index and still needs checking.
                System.arraycopy( this.game.sparkData, index + 4, this.game.sparkTemp, index,
                    this.game.sparkData.length - index - 4 );
                this.game.sparkData = null;
                this.game.sparkData = this.game.sparkTemp;
            }

            this.game.lastClockTime = this.lastTick;
        }
    }

    /**
     * updateEffects
     *  counts down each bubble's hold time, then steps its animation
     */
    public final void updateEffects()
    {
        // bubbleData holds four ints per bubble: offset 0 is a hold countdown and offset 3 is the
        // animation frame, stepped once per 150 ms gap.
        if (this.lastTick - this.game.lastShakeTime > 150)
        {
            for ( int i = 0; i < (this.game.bubbleData.length / 4); i++ )
            {
                int index = i * 4; // four entries per bubble

                // While the hold count is above zero the bubble stays idle and only the count
                // drops by one per step.
                if (this.game.bubbleData[index] != 0)
                {
                    this.game.bubbleData[index]--;
                }
                else
                {
                    // With the hold at zero, the frame advances each step until it reaches
                    // dialogPainter's frame count.
                    this.game.bubbleData[3 + index]++;

                    if (this.game.bubbleData[3 + index] == this.game.dialogPainter.frames[0].values.length)
                    {
                        this.game.bubbleData[3 + index] = 0;
                        // After a full cycle the frame restarts and the bubble rests for 13 to 39
                        // steps, roughly 2 to 6 seconds at 150 ms per step.
                        this.game.bubbleData[index] = 13 + RandomUtil.randomBelow( 27 );
                    }
                }
            }

            this.game.lastShakeTime = this.lastTick; // refresh
        }
    }

    // <editor-fold defaultstate="collapsed" desc=" timerOne "> 

    /**
     * updateRemoval
     *  updates if delay has passed
     */
    public final void updateRemoval()
    {
        // Steps boardSprite at most once per 50 ms gap; the tick is not reset here, so each
        // equality check below fires only when the count first reaches that value.
        if (this.lastTick - this.game.lastMoveTime > 50)
        {
            // set timers
            this.game.boardSprite.tick++;

            // update data
            if (this.game.boardSprite.tick == 2)
            {
                // At tick 2 a pending touch highlight is cleared first, then updateCells runs once
                // for this sequence.
                if (this.game.cellTouched == true)
                {
                    Game.clearHighlight();
                    this.game.cellTouched = false;
                }

                this.game.updateCells();
            }

            //<editor-fold defaultstate="collapsed" desc=" End of Sequence ">
            if (this.game.boardSprite.tick == this.game.boardSprite.frames[0].values.length)
            {
                // When the tick reaches the length of boardSprite frame set 0 the sequence ends:
                // boardChanged is cleared and the marks are removed.
                Game.boardChanged = false;
                Game.clearMarks();
            }

            //</editor-fold>

            //restart
            this.game.lastMoveTime = this.lastTick;
        }
    }

    //</editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" timerTwo "> 

    /**
     * updateHighlight
     */
    public final void updateHighlight()
    {
        // wait a random delay before selecting tiles again
        if (this.lastTick - this.game.lastSelectTime > 250 + this.game.bubbleTimer)
        {
            // select tiles
            Game.spawnRandomBonus();

            //refresh
            this.game.clearPending = true;

            // new random delay
            this.game.bubbleTimer = RandomUtil.randomBelow( 1000 );

            //time of last reset
            this.game.lastSelectTime = this.lastTick;
        }
        // time tile blinks
        if (this.lastTick - this.game.lastBlinkTime > 100)
        {
            // The fixed bounds walk an 11 by 13 grid, x from 10 to 0 and y from 12 to 0; cellFlags
            // must be at least that large.
            for ( int x = 10; x >= 0; x-- )
            {
                for ( int y = 12; y >= 0; y-- )
                {
                    // A set 0x020000 bit marks the cell as blinking, and its low bits act as a
                    // counter that rises by one per 100 ms step.
                    if ((Game.cellFlags[x][y] & 0x020000) == 0x020000) // blinking
                    {
                        Game.cellFlags[x][y]++;

                        // Blinking ends by clearing only bit 0x020000 once every bit of
                        // colOffsets.length is also set in the flag word; the counter bits keep
                        // their value.
                        if ((Game.cellFlags[x][y] & this.game.colOffsets.length) == this.game.colOffsets.length)
                        {
                            // full reset
                            Game.cellFlags[x][y] &= 0xfffdffff;
                        }
                    }
                }
            }
            this.game.lastBlinkTime = this.lastTick;
        }
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" updateTilesShuffle ">

    /**
     * updatePaused
     */
    public final void updatePaused()
    {
        // Each run past a 50 ms gap is one shuffle step, counted in scoreTotal.
        if (this.lastTick - this.game.lastHintTime > 50)
        {
            // set timers
            this.game.scoreTotal++;

            // check every cells and run shuffle transition
            for ( int x = 10; x >= 0; x-- )
            {
                for ( int y = 12; y >= 0; y-- )
                {
                    // Shuffling cells get fresh random direction bits each step. Clearing with
                    // 0xe1ffffff first removes bits 25 to 28, so old and new codes never mix.
                    if ((Game.cellFlags[x][y] & 0x010000) == 0x010000) // shuffling
                    {
                        // reset
                        Game.cellFlags[x][y] &= 0xe1ffffff;

                        // set direction bits -1, 0, 1
                        int left = RandomUtil.randomBelow( 3 ) - 1;
                        int top = RandomUtil.randomBelow( 3 ) - 1;

                        // Horizontal codes use bits 25 and 26 and vertical codes use bits 27 and
                        // 28, each with three distinct values for -1, 0 and +1.
                        left = left == -1 ? 0x02000000 : left == 0 ? 0x06000000 : 0x04000000;
                        top = top == -1 ? 0x08000000 : top == 0 ? 0x18000000 : 0x10000000;

                        // left
                        Game.cellFlags[x][y] |= left;
                        // top
                        Game.cellFlags[x][y] |= top;
                    }
                }
            }

            // Set on every step so the board is redrawn with the new directions.
            this.game.boardDirty = true;

            //check if 15 shuffle steps passed
            if (this.game.scoreTotal == 15)
            {
                // The step count is compared with == 15, so the shuffle ends only if scoreTotal
                // reaches exactly 15 from below.
                this.game.paused = false;

                // clear the direction bits of every shuffling cell
                for ( int x = 10; x >= 0; x-- )
                {
                    for ( int y = 12; y >= 0; y-- )
                    {
                        // Only the direction bits are cleared; the 0x010000 shuffling bit itself
                        // stays set.
                        if ((Game.cellFlags[x][y] & 0x010000) == 0x010000) // shuffle
                        {
                            // reset
                            Game.cellFlags[x][y] &= 0xe1ffffff;
                        }
                    }
                }
            }

            //restart
            this.game.lastHintTime = this.lastTick;
        }
    }

    //</editor-fold>

    //</editor-fold>
}
