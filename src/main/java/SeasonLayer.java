/*
 * Loads seven seasonal images, turns them into seven AnimatedSprites stored on Game, and fills
 * game.bonusTable with randomized starting rows for background particles of the season picked from
 * Game's stage flags. loadImages must run before initSeasonAnimations, which
 * HudRenderer.initLevelData calls after building game.fillTable; releaseImages drops the images
 * again. The season field persists between calls to spawnSeasonParticles, so a call that picks no
 * new season reuses the last one.
 */
import javax.microedition.lcdui.Image;

public final class SeasonLayer {
    public Game game;
    public int season = 0;
    public Image springImage;
    public Image summerImage1;
    public Image summerImage2;
    public Image autumnImage1;
    public Image autumnImage2;
    public Image autumnImage3;
    public Image winterImage;

    public SeasonLayer(Game g) {
        this.game = g;
    }

    /**
     * Every sprite gets the same seven-sequence array built from game.fillTable, so fillTable must
     * be assigned before this runs. Each sprite's column count equals the length of its season's
     * row: 7 for spring (row 0), 6 for summer (rows 1 and 2), 15 for autumn (rows 3 to 5) and 10
     * for winter (row 6).
     */
    public final void initSeasonAnimations() {
        IntRow[] colorRamps = new IntRow[7];
        colorRamps[0] = new IntRow(2, 101, 10, game.fillTable[0]);
        colorRamps[1] = new IntRow(2, 101, 10, game.fillTable[1]);
        colorRamps[2] = new IntRow(2, 101, 10, game.fillTable[2]);
        colorRamps[3] = new IntRow(2, 101, 10, game.fillTable[3]);
        colorRamps[4] = new IntRow(2, 101, 10, game.fillTable[4]);
        colorRamps[5] = new IntRow(2, 101, 10, game.fillTable[5]);
        colorRamps[6] = new IntRow(2, 101, 10, game.fillTable[6]);

        game.effectPainter = new AnimatedSprite(springImage, colorRamps);
        game.effectPainter.frameWidth = 7;
        game.effectPainter.frameHeight = 6;
        game.effectPainter.columns = 7;
        game.effectPainter.tick = 0;
        game.effectPainter.animIndex = 0;

        game.sparkPainter = new AnimatedSprite(summerImage1, colorRamps);
        game.sparkPainter.frameWidth = 21;
        game.sparkPainter.frameHeight = 11;
        game.sparkPainter.columns = 6;
        game.sparkPainter.tick = 0;
        game.sparkPainter.animIndex = 0;

        game.bubblePainter = new AnimatedSprite(summerImage2, colorRamps);
        game.bubblePainter.frameWidth = 21;
        game.bubblePainter.frameHeight = 11;
        game.bubblePainter.columns = 6;
        game.bubblePainter.tick = 0;
        game.bubblePainter.animIndex = 0;

        game.popupPainter = new AnimatedSprite(autumnImage1, colorRamps);
        game.popupPainter.frameWidth = 10;
        game.popupPainter.frameHeight = 8;
        game.popupPainter.columns = 15;
        game.popupPainter.tick = 0;
        game.popupPainter.animIndex = 0;

        game.leafPainter = new AnimatedSprite(autumnImage2, colorRamps);
        game.leafPainter.frameWidth = 11;
        game.leafPainter.frameHeight = 9;
        game.leafPainter.columns = 15;
        game.leafPainter.tick = 0;
        game.leafPainter.animIndex = 0;

        game.helpPainter = new AnimatedSprite(autumnImage3, colorRamps);
        game.helpPainter.frameWidth = 7;
        game.helpPainter.frameHeight = 6;
        game.helpPainter.columns = 15;
        game.helpPainter.tick = 0;
        game.helpPainter.animIndex = 0;

        game.creditsPainter = new AnimatedSprite(winterImage, colorRamps);
        game.creditsPainter.frameWidth = 6;
        game.creditsPainter.frameHeight = 6;
        game.creditsPainter.columns = 10;
        game.creditsPainter.tick = 0;
        game.creditsPainter.animIndex = 0;
    }

    /**
     * When r is -1, the previous season is kept. Otherwise the first matching levelMode bit wins,
     * from 65536 up to 1048576. The last flag takes the season from the level: level 23 gives
     * season 2. A season outside 0 to 3 leaves backdropMode as it was, so the table below is rebuilt
     * for the old season.
     */
    public final void spawnSeasonParticles(int r) {
        // Even when r is -1 the table below is rebuilt with fresh random values; when no flag bit
        // is set, season also stays as it was.
        if (r != -1) {
            if ((game.stageFlags & 65536) == 65536) {
                season = 0;
            } else if ((game.stageFlags & 131072) == 131072) {
                season = 1;
            } else if ((game.stageFlags & 262144) == 262144) {
                season = 2;
            } else if ((game.stageFlags & 524288) == 524288) {
                season = 3;
            } else if ((game.stageFlags & 1048576) == 1048576) {
                season = Game.level / 10;
            }
        }

        if (season == 0) {
            // backdropMode reuses the same bit values as the season flags, and the branches below
            // test it instead of season.
            game.backdropMode = 65536;
        } else if (season == 1) {
            game.backdropMode = 131072;
        } else if (season == 2) {
            game.backdropMode = 262144;
        } else if (season == 3) {
            game.backdropMode = 524288;
        }

        // Rows hold x, y, a random 0 or 1, a value starting at 0 and a start frame within the
        // season's sequence. Spring places 8 particles in random columns of an 8-wide grid, each
        // 1/8 of the screen height higher than the last, so on a 320-pixel screen particle 3
        // starts at y -120.
        if (game.backdropMode == 65536) {
            game.bonusTable = new int[8][5];
            for (int j = 0; j < 8; j++) {
                game.bonusTable[j][0] = RandomUtil.randomBelow(8) * (Screen.width / 8);
                game.bonusTable[j][1] = -j * (Screen.height / 8);
                game.bonusTable[j][2] = RandomUtil.randomBelow(2);
                game.bonusTable[j][3] = 0;
                game.bonusTable[j][4] = RandomUtil.randomBelow(game.fillTable[0].length);
            }
        } else if (game.backdropMode == 131072) {
            // Summer places 3 particles, particle j at x = -j*width/3 and y = j*height/3, so each
            // one starts further left and lower, with an extra random 0 or 1 in column 5.
            game.bonusTable = new int[3][6];
            for (int j = 0; j < 3; j++) {
                game.bonusTable[j][0] = -j * (Screen.width / 3);
                game.bonusTable[j][1] = j * (Screen.height / 3);
                game.bonusTable[j][2] = RandomUtil.randomBelow(2);
                game.bonusTable[j][3] = 0;
                game.bonusTable[j][4] = RandomUtil.randomBelow(game.fillTable[1].length);
                game.bonusTable[j][5] = RandomUtil.randomBelow(2);
            }
        } else if (game.backdropMode == 262144) {
            // Autumn follows spring on a 10-wide grid, with the start frame drawn from row 3's 15
            // frames and a column 5 of 0 to 2.
            game.bonusTable = new int[10][6];
            for (int j = 0; j < 10; j++) {
                game.bonusTable[j][0] = RandomUtil.randomBelow(10) * (Screen.width / 10);
                game.bonusTable[j][1] = -j * (Screen.height / 10);
                game.bonusTable[j][2] = RandomUtil.randomBelow(2);
                game.bonusTable[j][3] = 0;
                game.bonusTable[j][4] = RandomUtil.randomBelow(game.fillTable[3].length);
                game.bonusTable[j][5] = RandomUtil.randomBelow(3);
            }
        } else if (game.backdropMode == 524288) {
            // Winter places 20 particles on a 20-wide grid and is the only case that randomizes
            // column 3, from 0 to 11.
            game.bonusTable = new int[20][5];
            for (int j = 0; j < 20; j++) {
                game.bonusTable[j][0] = RandomUtil.randomBelow(20) * (Screen.width / 20);
                game.bonusTable[j][1] = -j * (Screen.height / 20);
                game.bonusTable[j][2] = RandomUtil.randomBelow(2);
                game.bonusTable[j][3] = RandomUtil.randomBelow(12);
                game.bonusTable[j][4] = RandomUtil.randomBelow(game.fillTable[6].length);
            }
        }
    }

    /**
     * All seven loads share one try, so a failing load stops the rest and leaves those fields as
     * they were; the exception is dropped.
     */
    public final void loadImages() {
        try {
            springImage = Image.createImage("/season_spring.png");
            summerImage1 = Image.createImage("/season_summer_1.png");
            summerImage2 = Image.createImage("/season_summer_2.png");
            autumnImage1 = Image.createImage("/season_autumn_1.png");
            autumnImage2 = Image.createImage("/season_autumn_2.png");
            autumnImage3 = Image.createImage("/season_autumn_3.png");
            winterImage = Image.createImage("/season_winter.png");
        } catch (Exception e) {
        }
    }

    /**
     * Drops the image references; loadImages has to run again before initSeasonAnimations builds
     * sprites from them.
     */
    public final void releaseImages() {
        springImage = null;
        summerImage1 = null;
        summerImage2 = null;
        autumnImage1 = null;
        autumnImage2 = null;
        autumnImage3 = null;
        winterImage = null;
    }
}
