import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * These are the values of phase. updateGame2 also compares phase against the raw numbers 0 to
     * 7, so renumbering a constant means updating those comparisons too.
     */
    private static final int INTRO = 0;
    private static final int MENU = 1;
    private static final int LEVEL_INTRO = 2;
    private static final int PLAYING = 3;
    private static final int DEATH = 4;
    private static final int NEW_HIGH_SCORE = 5;
    private static final int LEVEL_CLEAR = 6;
    private static final int GAME_OVER = 7;
    /**
     * Positions such as menuOption, animTotal and paddleX use 12 fractional bits. For example,
     * 262144 >> 12 = 64 pixels.
     */
    private static final int FIXED_POINT_SHIFT = 12;
    private static final int MOVE_ROW_LEFT = 0;
    private static final int MOVE_ROW_RIGHT = 1;
    private static final int MOVE_COLUMN_UP = 2;
    private static final int MOVE_COLUMN_DOWN = 3;
    private static final int MOVE_FALLING = 4;
    private static final int MOVE_ROTATE_LEFT_RIGHT = 5;
    private static final int MOVE_ROTATE_UP_DOWN = 6;

    public static int[] intTable;
    public static int readOffset;
    public static int readLength;
    public static final byte[] IEND_MARKER = "IEND".getBytes();
    public static boolean loaded = false;
    public static byte[] resourceData = new byte[17786];
    public static int resourceSize;
    public static int imageCount;
    public static Image[] images = new Image[64];
    public static PlayerListener playerListener;
    public static VolumeControl volumeControl;
    public static int currentSound = -1;
    public static int canvasSize = 128;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static byte[] saveData;
    public static short[] shortTable;
    public static boolean running;
    public static int frameCount;
    public static boolean firstRun = true;
    public static boolean[] keyFlags = new boolean[110];
    public static boolean suspended;
    public static Graphics graphics;
    public static boolean exitRequested = false;
    public static boolean shown;
    public static boolean repaintPending;
    public static boolean canUpdate;
    public static boolean needsRedraw;
    public static int[] keyCodes = new int[5];
    public static int[] keyActions = new int[5];
    public static int menuIndex;
    public static String[] texts;
    public static String[] lineSuffixes = new String[160];
    public static short[] sinTable;
    public static int now;
    public static int frameDelta;
    public static int phase;
    public static int phaseStart;
    public static int boundsWidth;
    public static int boundsHeight;
    public static int menuCursor;
    public static int menuScroll;
    public static int menuItemCount;
    public static int textScroll;
    public static int textLineCount;
    public static int keyCode;
    public static int keyRepeat;
    public static int lastKey;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int heldKeys;
    public static int screenId;
    public static int nextScreen;
    public static int transitionStart;
    public static int selectedGame;
    public static int gameCount;
    public static int buttonState;
    public static int buttonTimer;
    public static int buttonHold;
    public static int highScore;
    public static int scoreX;
    public static int scoreY;
    public static int[] board;
    public static int[] levelBoard0;
    public static int[] levelBoard1;
    public static int[] levelBoard2;
    public static int[] levelBoard3;
    public static int[] levelBoard4;
    public static int[] levelBoard5;
    public static int[] levelBoard6;
    public static int[] levelBoard7;
    public static int[] levelBoard8;
    public static int[] levelBoard9;
    public static int hitCount;
    public static int bounceCount;
    public static int bonusValue;
    public static int levelIndex2;
    public static int blockCount;
    public static boolean bonusGiven;
    public static boolean hasDropped;
    public static int extraLives;
    public static int[] blockSprite;
    public static int animTimer;
    public static int menuOption;
    public static int animTotal;
    public static int animPhase2;
    public static int ballSpeedY;
    public static boolean animLatch;
    public static int paddleX;
    public static int accumulator;
    public static boolean newHighScore;
    public static int blinkCount;
    public static int blinkInterval;
    public static int[] bounceSpriteX;
    public static boolean introActive;
    public static int cursorX;
    public static int[] bounceSpriteY;
    public static int cursorY;
    public static int cursorSlot;
    public static int cursorState;
    public static boolean flashDone;
    public static int[] digitWidths;
    public static int[] levelLayout2;
    public static int[] levelLayout3;
    public static int[] levelLayout4;
    public static int[] bigFont;
    public static int[] dialogFrame;
    public static int[] iconSet;
    public static int cursorTimer;
    public static int cursorAnimStart;
    public static int comboLimit;
    public static int cursorHold;
    public static int cursorRepeat;
    public static int bonusRight;
    public static int animFrame2;
    public static int sessionCounter;
    public static int lives;
    public static int gestureY;
    public static boolean gestureActive;
    public static int airTicks;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragY;
    public static int[] dragHistory;
    public static int fadeLevel2;
    public static int fadeTarget;
    public static int[] framesType2;
    public static int fadeSpeed;
    public static int comboCount3;
    public static int[] frameSprite;
    public static int comboTimer;
    public static int comboBonus;
    public static int[] hudIcons;
    public static int[] buttonSprite;
    public static int buttonWidth;
    public static int buttonHeight;
    public static int[] framesType4;
    public static int flashTimer;
    public static int flashColor;
    public static int bestHeight;
    public static int bestWidth;
    public static BoardSlot[] layers;
    public static int[] layerOrder;
    public static int resultCode;
    public static int pauseTime;
    public static boolean[] unlockedFlags;
    public static boolean[] achievedFlags;
    public static int[] arrowLeft;
    public static int[] arrowRight;
    public static boolean dirty;

    /** Per-slot state for one of the 100 board layers. */
    static final class BoardSlot {
        public int slotIdx;
        public int slotX;
        public int velX;
        public int velY;
        public int slotWidth;
        public int slotHeight;
        public int slotY;
        public int slotDestX;
        public int slotDestY;
        public int slotW;
        public int slotH;
    }

    private static void nextLevel() {
        levelIndex2++;
        // From index 99 the game goes straight to GAME_OVER, without resetting the cursor or slide
        // state.
        if (levelIndex2 >= 99) {
            phase = GAME_OVER;
            phaseStart = now;
            return;
        }

        resetCursor(true);
        resetSlideState();
        phase = LEVEL_CLEAR;
        phaseStart = now;
        playSound(3, 1);
    }

    private static void loadLevel2() {
        if (levelIndex2 == 0) {
            for (int i = 0; i < 45; i++) {
                board[i] = levelBoard0[i];
            }
        } else if (levelIndex2 == 1) {
            for (int i = 0; i < 45; i++) {
                board[i] = levelBoard1[i];
            }
        } else if (levelIndex2 == 2) {
            for (int i = 0; i < 45; i++) {
                board[i] = levelBoard2[i];
            }
        } else if (levelIndex2 == 3) {
            for (int i = 0; i < 45; i++) {
                board[i] = levelBoard3[i];
            }
        } else if (levelIndex2 == 4) {
            for (int i = 0; i < 45; i++) {
                board[i] = levelBoard4[i];
            }
        } else if (levelIndex2 == 5) {
            for (int i = 0; i < 45; i++) {
                board[i] = levelBoard5[i];
            }
        } else if (levelIndex2 == 6) {
            for (int i = 0; i < 45; i++) {
                board[i] = levelBoard6[i];
            }
        } else if (levelIndex2 == 7) {
            for (int i = 0; i < 45; i++) {
                board[i] = levelBoard7[i];
            }
        } else if (levelIndex2 == 8) {
            for (int i = 0; i < 45; i++) {
                board[i] = levelBoard8[i];
            }
        } else if (levelIndex2 >= 9) {
            for (int i = 0; i < 45; i++) {
                board[i] = levelBoard9[i];
            }
        }
        // Empty cells must be filled before counting, so that blockCount includes the random
        // tiles.
        fillEmptyCells();
        blockCount = countFilledCells();

        bonusGiven = false;
        hasDropped = false;
        cursorY = 0;
        cursorSlot = 0;
        cursorState = now;
        flashDone = false;
    }

    private static void fillEmptyCells() {
        for (int x = 0; x <= 8; x++) {
            for (int y = 0; y <= 4; y++) {
                // Cells are stored row-major, 9 columns by 5 rows, so board needs at least 45
                // entries.
                if (board[y * 9 + x] == -1) {
                    // Given a non-negative randomPositive(), this yields 1, 2 or 3. These are the
                    // only tile values colorForTile maps to a colour.
                    board[y * 9 + x] = 1 + randomPositive() % 3;
                }
            }
        }
    }

    private static int countFilledCells() {
        int filledCells = 0;
        for (int x = 0; x <= 8; x++) {
            for (int y = 0; y <= 4; y++) {
                if (board[y * 9 + x] > 0) {
                    filledCells++;
                }
            }
        }
        return filledCells;
    }

    private static void resetCursor(boolean isState) {
        // This places the cursor at pixel (64, 89), since 262144 >> 12 = 64 and 368639 >> 12 = 89.
        menuOption = 262144;
        animTotal = 368639;
        if (isState) {
            // The vertical speed grows with the level: level 0 gives -3557 and level 3 gives
            // -4556, both in 12-bit fixed point.
            animPhase2 = -(3557 + levelIndex2 * 333);
            ballSpeedY = -(3557 + levelIndex2 * 333);
        }
        animLatch = false;
        accumulator = 0;
    }

    private static void resetSlideState() {
        paddleX = 262144;
        blinkCount = 0;
        blinkInterval = paddleX;
        introActive = false;
        cursorX = 0;
    }

    private static void startIntroAnim() {
        // animLatch stops the animation from restarting until resetCursor clears it.
        if (animLatch) {
            return;
        }

        introActive = true;
        cursorX = now;
        animPhase2 = -(3557 + levelIndex2 * 333);
        ballSpeedY = -(3557 + levelIndex2 * 333);
        animLatch = true;
        playSound(14, 1);
    }

    private static void drawFrame2() {
        drawScene();
        if (phase == DEATH || phase == INTRO) {
        } else if (phase == LEVEL_INTRO) {
            drawBoard();
        } else if (phase == MENU) {
            drawKeyHints();
        } else if (phase == PLAYING) {
            if (levelIndex2 <= 0) {
                graphics.setColor(0xffba00);
                drawCountdown(3000);
            } else {
                graphics.setColor(0);
                drawTimer(levelIndex2 + 1, 1000);
            }
        } else if (phase == NEW_HIGH_SCORE) {
            if (now - phaseStart <= 1550) {
                // The circle shows during 0-399 ms and 800-1199 ms. It is hidden after that,
                // because the 1550 ms limit cuts off the next visible window.
                if (((now - phaseStart) / 400) % 2 == 0) {
                    drawGreenCircle(64, 57, 4);
                }
            }
        } else if (phase == LEVEL_CLEAR) {
            if (now - phaseStart <= 1550) {
                if (((now - phaseStart) / 400) % 2 == 0) {
                    drawYellowCircle(64, 57, 3);
                }
            }
        } else if (phase == GAME_OVER) {
            if (now - phaseStart <= 1550) {
                if (((now - phaseStart) / 400) % 2 == 0) {
                    drawGreenCircle(64, 57, 4);
                }
            }
        }

        needsRedraw = false;
    }

    private static void drawScene() {
        drawTimerBarsStatic();
        drawBanner();
        if (phase == LEVEL_INTRO || phase == INTRO) {
        } else {
            drawTiles();
        }
        if (phase == LEVEL_INTRO || phase == LEVEL_CLEAR || phase == INTRO || phase == MENU || phase == PLAYING) {
        } else {
            drawCursor();
        }
        drawScoreCounter();
        drawLives();
        drawBonusText();
    }

    private static void enterFailState() {
        phase = DEATH;
        phaseStart = now;
        // The bars are drawn faded straight away, without waiting for the next frame.
        drawTimerBars(true);
    }

    private static void drawTimerBarsStatic() {
        drawTimerBars(false);
    }

    private static void drawTimerBars(boolean ignoreTimer) {
        graphics.setColor(0xffffff);
        graphics.fillRect(10, 3, 109, 109);

        int topBarY = 74;
        int bottomBarY = 88;
        if (phase == NEW_HIGH_SCORE || phase == GAME_OVER) {
            int animTime = (now - phaseStart) / 7;
            if (now - phaseStart > 600) {
                // After 600 ms the bounce amplitude is halved by the extra >> 1. The "% 360" keeps
                // the index in 0..359, so sinTable needs at least 360 entries.
                topBarY = 105 - abs(sinTable[(animTime + 90) % 360] * 31 >> 1 >> 14);
                bottomBarY = 105 - abs(sinTable[(animTime + 90) % 360] * 17 >> 1 >> 14);
            } else {
                topBarY = 105 - abs(sinTable[(animTime + 90) % 360] * 31 >> 14);
                bottomBarY = 105 - abs(sinTable[(animTime + 90) % 360] * 17 >> 14);
            }
        }

        int intensity = 50;
        int barHeight = 7;
        if (phase == INTRO && levelIndex2 == 0) {
            // During the first 1000 ms of the first level's intro, the bar height shrinks from 14
            // to 7 and the fade goes from 256 to 0. At 500 ms the height is 10, topBarY is 65,
            // bottomBarY is 85 and intensity is 128. These ranges hold only because updateGame2
            // leaves INTRO after 1000 ms.
            barHeight = 14 - (now - phaseStart) * 7 / 1000;
            bottomBarY = (topBarY -= (1000 - (now - phaseStart)) * 18 / 1000) + 2 * barHeight;
            intensity = 256 - (now - phaseStart << 8) / 1000;
            ignoreTimer = true;
        }

        graphics.setColor(!ignoreTimer ? 4016846 : blendColor(4016846, 0xffffff, intensity));
        graphics.fillRect(10, topBarY, 109, barHeight);
        graphics.setColor(!ignoreTimer ? 13253948 : blendColor(13253948, 0xffffff, intensity));
        graphics.fillRect(10, bottomBarY, 109, barHeight);
    }

    private static void drawBoard() {
        int lastRow;
        int lastCol;

        // Once flashDone is set, all five rows are considered, but the column limit from
        // cursorSlot and cursorY still applies.
        if (flashDone) {
            lastRow = 4;
        } else {
            lastRow = cursorSlot;
        }

        int drawX;
        int drawY;
        for (int y = 0; y <= lastRow; y++) {
            // Rows before cursorSlot are drawn in full. Later rows are drawn only up to column
            // cursorY, which reveals the board cell by cell.
            if (y < cursorSlot) {
                lastCol = 8;
            } else {
                lastCol = cursorY;
            }
            for (int x = 0; x <= lastCol; x++) {
                int cell;
                if ((cell = board[y * 9 + x]) <= 0) {
                    continue;
                }
                graphics.setColor(colorForTile(cell));
                // Shifting left and then right by 12 leaves these small pixel values unchanged.
                drawY = 19 + y * 7 << 12 >> 12;
                drawX = 16 + x * 11 << 12 >> 12;
                graphics.fillRect(drawX, drawY, 9, 5);
            }
        }
    }

    private static void drawKeyHints() {
        boolean blink = ((now - phaseStart) / 400) % 2 != 0;

        // The hints show only during odd 400 ms intervals, so they blink.
        if (blink) {
            int leftKey;
            if ((leftKey = digitFromKey(47)) != -1) {
                graphics.setColor(0);
                graphics.fillRect(43, 48, 12, 15);
                graphics.setColor(0xffffff);
                drawNumber(leftKey, 47, 56, 256);
            }

            graphics.setColor(0);
            drawSprites(43, 56, arrowLeft, 0, arrowLeft.length, 512, 0);

            int rightKey;
            if ((rightKey = digitFromKey(46)) != -1) {
                graphics.setColor(0);
                graphics.fillRect(95, 48, 12, 15);
                graphics.setColor(0xffffff);
                drawNumber(rightKey, 99, 56, 256);
            }

            graphics.setColor(0);
            drawSprites(107, 56, arrowRight, 0, arrowRight.length, 512, 0);
        }
    }

    private static void drawTiles() {
        for (int x = 0; x <= 8; x++) {
            for (int y = 0; y <= 4; y++) {
                int cell;
                if ((cell = board[y * 9 + x]) > 0) {
                    graphics.setColor(colorForTile(cell));
                    graphics.fillRect(16 + x * 11 << 12 >> 12, 19 + y * 7 << 12 >> 12, 9, 5);
                } else if (cell == -5 || cell == -6 || cell == -7 || cell == -8) {
                    int animationState = 0;
                    if (cell == -5) {
                        animationState = 1;
                    } else if (cell == -6) {
                        animationState = 3;
                    } else if (cell == -7) {
                        animationState = 6;
                    } else if (cell == -8) {
                        animationState = 9;
                    }
                    graphics.setColor(0xffba00);
                    drawSprites((16 + x * 11 << 12 >> 12) + 4, (19 + y * 7 << 12 >> 12) + 2, blockSprite, 0, blockSprite.length, 512, animationState);
                }
            }
        }
    }

    private static int colorForTile(int tile) {
        if (tile == 1) {
            return 4016846;
        } else if (tile == 2) {
            return 13253948;
        } else if (tile == 3) {
            return 16221451;
        }

        return 0;
    }

    private static void drawScoreCounter() {
        int hitDiff;
        if ((hitDiff = hitCount - bounceCount) > 0) {
            // The displayed score catches up by a third of the gap each frame, and by at least 1.
            // A gap of 10 adds 3, and a gap of 2 adds 1, so it never overshoots hitCount.
            bounceCount += ((hitDiff / 3 > 0) ? (hitDiff / 3) : 1);
        }

        graphics.setColor(0);
        int x = 19;
        int y = 13;
        if (phase == GAME_OVER && newHighScore) {
            int scoreWidth = String.valueOf(hitCount).length() * 8;
            // On a new high score the counter slides over 3000 ms from (19, 13) towards the right
            // edge and y 48. The min calls hold it there once the time runs past.
            int newX = 19 + (now - phaseStart) * (101 - (scoreWidth + 0) - 19) / 3000;
            int newY = 13 + (now - phaseStart) * 35 / 3000;
            int highScoreWidth = String.valueOf(highScore).length() * 8;
            x = min(101 - (highScoreWidth + 0), newX);
            y = min(48, newY);
        }
        drawNumberAt(bounceCount, x, y, 256, 8);
    }

    private static void drawLives() {
        boolean invis = false;
        if ((phase == DEATH && now - phaseStart <= 2000) && ((now - phaseStart) / 400) % 2 == 0) {
            invis = true;
        }
        if (!invis) {
            graphics.setColor(0);
            int count = extraLives - 1;
            // On the first level, before the first drop, one more life marker is shown than
            // extraLives - 1.
            if (!hasDropped && levelIndex2 == 0) {
                count++;
            }
            for (int livesLeft = 0; livesLeft < count; livesLeft++) {
                graphics.fillRect(105 - livesLeft * 6, 13, 4, 4);
            }
        }
    }

    private static void drawBonusText() {
        int animationTimerGap;
        // The bonus stays on screen for 1000 ms after animTimer. After that it is cleared, so it
        // is not shown again.
        if (bonusValue > 0 && (animationTimerGap = now - animTimer) <= 1000) {
            graphics.setColor(0);
            drawNumber(bonusValue, 64, 57, 256);
        } else {
            bonusValue = 0;
        }
    }

    private static void drawCursor() {
        boolean invis = false;
        if (phase == DEATH && !animLatch) {
            if ((((now - phaseStart) / 400) % 2) == 0) {
                invis = true;
            }
        }

        graphics.setColor(0xffffff);
        if (!invis) {
            graphics.setColor(0);
        }
        // Subtracting 8192 (2 pixels) centres the 4x4 square on the fixed-point position. For
        // example, (262144 - 8192) >> 12 = 62.
        graphics.fillRect(menuOption - 8192 >> FIXED_POINT_SHIFT, animTotal - 8192 >> FIXED_POINT_SHIFT, 4, 4);
    }

    private static void drawBanner() {
        if (phase == DEATH || phase == PLAYING || phase == INTRO || phase == LEVEL_INTRO) {
            if (introActive) {
                int df;
                // The frame cycles every 133 ms through three entries of bounceSpriteY, so that
                // array needs at least 3 entries. After 400 ms the animation ends and the offset
                // drops to 0.
                int frame = (df = now - cursorX) / 133 % 3;
                int activeHeight = bounceSpriteY[frame];
                if (df > 400) {
                    introActive = false;
                    activeHeight = 0;
                }

                drawFrameTransformed(29 + activeHeight, (paddleX >> FIXED_POINT_SHIFT), 116, 33, 0);
                blinkCount = 0;
            } else {
                drawFrameTransformed(22, (paddleX >> FIXED_POINT_SHIFT), 49, 17, 0);
                drawFrameTransformed(26 + bounceSpriteX[blinkCount], (paddleX >> FIXED_POINT_SHIFT), 90, 17, 0);
            }

        } else if (phase == NEW_HIGH_SCORE || phase == GAME_OVER) {
            drawFrameTransformed(23, (paddleX >> FIXED_POINT_SHIFT), 49, 17, 0);
            drawFrameTransformed(26, (paddleX >> FIXED_POINT_SHIFT), 90, 17, 0);
        } else if (phase == LEVEL_CLEAR || phase == MENU) {
            drawFrameTransformed(24 + (now - phaseStart) / 500 % 2, paddleX >> FIXED_POINT_SHIFT, 49, 17, 0);
        }
    }

    private static void drawHint() {
        int left = -1;
        if (phase == MENU || phase == INTRO || phase == LEVEL_INTRO) {
            left = 27;
            // dirty is set only in the phases that show the left soft key.
            dirty = true;
        }
        drawSoftKeys(left, -1);
    }

    private static int getSlotLeft() {
        if (gestureY == MOVE_ROW_LEFT) {
            return 363818;
        } else if (gestureY == MOVE_ROW_RIGHT) {
            return 347771;
        } else if (gestureY == MOVE_COLUMN_UP) {
            return 326375;
        } else if (gestureY == MOVE_COLUMN_DOWN) {
            return 331724;
        } else if (gestureY == MOVE_FALLING) {
            return 369167;
        } else if (gestureY == MOVE_ROTATE_LEFT_RIGHT) {
            return 363818;
        } else if (gestureY == MOVE_ROTATE_UP_DOWN) {
            return 363818;
        }

        return 0;
    }

    private static int getSlotRight() {
        if (gestureY == MOVE_ROW_LEFT) {
            return 253118;
        } else if (gestureY == MOVE_ROW_RIGHT) {
            return 253118;
        } else if (gestureY == MOVE_COLUMN_UP) {
            return 253118;
        } else if (gestureY == MOVE_COLUMN_DOWN) {
            return 307352;
        } else if (gestureY == MOVE_FALLING) {
            return 253118;
        } else if (gestureY == MOVE_ROTATE_LEFT_RIGHT) {
            return 259144;
        } else if (gestureY == MOVE_ROTATE_UP_DOWN) {
            return 253118;
        }
        return 0;
    }

    private static int getSlotRow() {
        if (gestureY == MOVE_ROW_RIGHT) {
            return 2;
        } else if (gestureY == MOVE_COLUMN_UP) {
            return 1;
        } else if (gestureY == MOVE_COLUMN_DOWN) {
            return 0;
        }
        return -1;
    }

    private static boolean isFalling(int slot) {
        // Only these three gestures have a row in getSlotRow. Every other gesture returns false
        // here, and would otherwise compare against row -1.
        if (gestureY != MOVE_ROW_RIGHT && gestureY != MOVE_COLUMN_UP && gestureY != MOVE_COLUMN_DOWN) {
            return false;
        }
        boolean slotFrame = false;
        // The test uses the slot's horizontal centre (slotX plus half of scaledHeight). That
        // centre must lie between getSlotLeft() and 444053, and slotY must equal the gesture's
        // row.
        if (layers[slot].slotX + (scaledHeight(slot) >> 1) >= getSlotLeft() && layers[slot].slotX + (scaledHeight(slot) >> 1) <= 444053 && layers[slot].slotY == getSlotRow()) {
            slotFrame = true;
        }
        return slotFrame;
    }

    private static int getBonusScale() {
        // The divisor falls by 40 per cursorTimer step, from 800 down to a floor of 300. At step
        // 12 it is 320, and from step 13 on it is 300.
        return max(300, 800 - cursorTimer * 40);
    }

    private static int getProgressX() {
        if (cursorTimer <= 4) {
            // The two branches meet at cursorTimer 4, where both give 334494. Beyond that, each
            // step adds 11534, up to the cap of 2306864.
            return 288358 + cursorTimer * 11534;
        }
        int x;
        return min(x = 334494 + (cursorTimer - 4) * 11534, 2306864);
    }

    private static int getPowerFill() {
        // The fill is held at 50 or below. For example, airTicks 400 with scale 800 gives 25.
        int fill = min(50, airTicks * 50 / getBonusScale());
        return fill;
    }

    private static void loadResources() {
        digitWidths = loadIntArray(0, 7378, 64, (int[]) null);
        levelLayout2 = loadIntArray(0, 7442, 64, (int[]) null);
        levelLayout3 = loadIntArray(0, 7506, 92, (int[]) null);
        levelLayout4 = loadIntArray(0, 7598, 100, (int[]) null);
        bigFont = loadIntArray(0, 7698, 256, (int[]) null);
        dialogFrame = loadIntArray(0, 7954, 112, (int[]) null);
        iconSet = newFilledArray(100, 0);
        bestWidth = 0;
        bestHeight = 0;

        dragHistory = loadIntArray(0, 1042, 80, (int[]) null);
        // computeBounds reports its result through boundsWidth and boundsHeight. Each result must
        // be copied before the next call overwrites it.
        computeBounds(dragHistory);
        fadeLevel2 = boundsWidth;
        fadeTarget = boundsHeight;

        framesType2 = loadIntArray(0, 8258, 112, (int[]) null);
        computeBounds(framesType2);
        fadeSpeed = boundsWidth;
        comboCount3 = boundsHeight;

        frameSprite = loadIntArray(0, 8066, 112, (int[]) null);
        computeBounds(frameSprite);
        comboTimer = boundsWidth;
        comboBonus = boundsHeight;

        hudIcons = loadIntArray(0, 8178, 80, (int[]) null);
        computeBounds(hudIcons);

        buttonSprite = loadIntArray(0, 8466, 96, (int[]) null);
        computeBounds(buttonSprite);
        buttonWidth = boundsWidth;
        buttonHeight = boundsHeight;

        framesType4 = loadIntArray(0, 8370, 96, (int[]) null);
        computeBounds(framesType4);
        flashTimer = boundsWidth;
        flashColor = boundsHeight;

        // The best size is taken from the frameSprite bounds read above.
        bestWidth = comboTimer;
        bestHeight = comboBonus;

        // Every slot starts zeroed. Later code indexes layers by slot number up to 99.
        layers = new BoardSlot[100];
        for (int i = 0; i < 100; i++) {
            BoardSlot bs;
            (bs = new BoardSlot()).slotIdx = 0;
            bs.slotX = 0;
            bs.velX = 0;
            bs.velY = 0;
            bs.slotWidth = 0;
            bs.slotHeight = 0;
            bs.slotY = 0;
            bs.slotDestX = 0;
            bs.slotDestY = 0;
            bs.slotH = 0;

            layers[i] = bs;
        }

        layerOrder = newFilledArray(7, 0);
        layerOrder[0] = 882959;
        layerOrder[1] = 8350209;
        layerOrder[2] = 9964306;
        layerOrder[3] = 8323200;
        layerOrder[4] = 397458;
        layerOrder[5] = 25961;
        layerOrder[6] = 0;
    }

    /**
     * After this call the arrays are null, so loadResources must run again before any drawing or
     * update that uses them.
     */
    private static void releaseResources() {
        digitWidths = null;
        levelLayout2 = null;
        levelLayout3 = null;
        levelLayout4 = null;
        bigFont = null;
        dialogFrame = null;
        iconSet = null;
        dragHistory = null;
        framesType2 = null;
        frameSprite = null;
        hudIcons = null;
        buttonSprite = null;
        framesType4 = null;
        layers = null;
        layerOrder = null;
    }

    private static void resetGame() {
        cursorTimer = 0;
        animFrame2 = 0;
        sessionCounter = 0;
        gestureActive = false;
        airTicks = 0;
        dragStartX = 0;
        dragY = 0;
        dragStartY = 0;
        bonusRight = 0;
        resetResult();
        lives = 3;
        // The level is loaded before the phase changes, so INTRO starts from a fully built board
        // and a fresh blockCount.
        loadLevel();
        phase = INTRO;
        phaseStart = now;
    }

    private static void handleKey3(int keyCode) {
        if (!(phase == INTRO || phase == MENU || phase == LEVEL_INTRO) && matchKey(keyCode, 131079)) {
            showAndRedraw();
        } else if (phase == LEVEL_INTRO) {
            // In LEVEL_INTRO, confirming skips the 3000 ms wait and starts play the same way the
            // timeout does, including setting bonusRight.
            if (matchKey(keyCode, 43)) {
                showAndRedraw();
            } else if (matchKey(keyCode, 196612)) {
                playSound(1, 1);
                bonusRight = now;
                phase = PLAYING;
                phaseStart = now;
            }
        } else if (phase == MENU || phase == INTRO) {
            if (matchKey(keyCode, 43)) {
                showAndRedraw();
                return;
            }
            if (matchKey(keyCode, 196612)) {
                phase = LEVEL_INTRO;
                phaseStart = now;
            }
        }
    }

    private static boolean updateGame2() {
        int prevGestureY;
        if (phase == PLAYING) {
            expireAlert();
            prevGestureY = gestureY;
            // Gesture keys are ignored for 200 ms after bonusRight, which is set when play begins,
            // so the key that started play does not also move.
            if (now - bonusRight > 200) {
                if (isKeyDown(393254)) {
                    gestureY = MOVE_COLUMN_UP;
                } else if (isKeyDown(262178)) {
                    gestureY = MOVE_ROW_RIGHT;
                } else if (isKeyDown(262188)) {
                    gestureY = MOVE_COLUMN_DOWN;
                }
            }

            if (gestureY == MOVE_ROW_RIGHT || gestureY == MOVE_COLUMN_UP || gestureY == MOVE_COLUMN_DOWN) {
                if (prevGestureY == gestureY) {
                    // airTicks counts milliseconds only while the same gesture stays selected. Any
                    // change of gesture, or a gesture other than these three, resets it and the
                    // fill to 0.
                    airTicks += frameDelta;
                    dragStartY = getPowerFill();
                } else {
                    airTicks = 0;
                    dragStartY = 0;
                }
            } else {
                airTicks = 0;
                dragStartY = 0;
            }

            advanceAnimations();
            // && binds tighter than ||, so the level ends when cursorHold equals cursorAnimStart,
            // or when comboLimit equals it and more than 2400 ms have passed since cursorRepeat.
            if (cursorHold == cursorAnimStart || comboLimit == cursorAnimStart && now - cursorRepeat > 2400) {
                playSound(3, 1);
                phase = LEVEL_CLEAR;
                phaseStart = now;
            } else {
                spawnNext();
                moveSprites();
            }
        } else if (phase == 0) {
            if (now - phaseStart > 1000) {
                phase = 1;
                phaseStart = now;
            }
        } else if (phase != 1) {
            if (phase == 2) {
                if (now - phaseStart > 3000) {
                    playSound(1, 1);
                    bonusRight = now;
                    phase = 3;
                    phaseStart = now;
                }
            } else if (phase == 4) {
                // The death phase lasts 1550 ms. After that the game either ends when no lives
                // remain, or resumes play with the gesture reset.
                if (now - phaseStart > 1550) {
                    if (lives <= 0) {
                        phase = 7;
                        phaseStart = now;
                        playSound(5, 1);
                        gestureActive = hasChar(animFrame2);
                    } else {
                        gestureY = 0;
                        phase = 3;
                        phaseStart = now;
                    }
                }
            } else if (phase == 5) {
                // NEW_HIGH_SCORE returns to PLAYING on the first update in which any time has
                // passed.
                if (now - phaseStart > 0) {
                    phase = 3;
                    phaseStart = now;
                }
            } else if (phase == 6) {
                // While the level-clear screen is shown, gestureY alternates every 400 ms between
                // MOVE_ROW_LEFT and MOVE_ROTATE_UP_DOWN.
                if (((now - phaseStart) / 400) % 2 == 0) {
                    gestureY = 0;
                } else {
                    gestureY = 6;
                }
                if (now - phaseStart > 3000) {
                    // After 3000 ms, advanceLevel decides between the next level's intro and
                    // GAME_OVER.
                    if (advanceLevel()) {
                        phase = 2;
                        phaseStart = now;
                    } else {
                        phase = 7;
                        phaseStart = now;
                    }
                }
            } else if (phase == 7) {
                // GAME_OVER waits 3000 ms before ending the game. gestureActive, set on entry,
                // chooses which sound and follow-up runs.
                if (now - phaseStart > 3000) {
                    if (gestureActive) {
                        playSound(3, 1);
                        beginSession(animFrame2, cursorTimer);
                    } else {
                        buttonState = 0;
                        buttonHold = -1;
                        playSound(4, 1);
                    }
                    endGame();
                }
            }
        }
        // Every path sets canUpdate and returns true.
        canUpdate = true;
        return true;
    }
}
