import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] values;
    public static int valueCount;
    public static int valueIndex;
    public static final byte[] pngEndChunk = "IEND".getBytes();
    public static boolean isPaused = false;
    public static byte[] readBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[17786];
    public static int bitDepth;
    public static int cursorIndex;
    public static Image[] imageCache = new Image[64];
    public static int frameStride;
    public static Font smallFont = Font.getFont(64, 1, 8);
    public static Font fontBold = Font.getFont(64, 1, 16);
    public static int cursor;
    public static int lastKey = -1;
    public static int cachedFontFrame = -1;
    public static Graphics cachedGraphics = null;
    public static int frameTime;
    public static boolean blinkState;
    public static int cursorX2;
    public static int cursorY3;
    public static int level;
    public static int averageDelta;
    public static int ammo;
    public static byte[] saveData;
    public static short[] dataTable;
    public static int[] frameTable;
    public static boolean fadeOut;
    public static DataInputStream resourceStream;
    public static boolean[] flagsLarge = new boolean[110];
    public static boolean[] flagsSmall = new boolean[20];
    public static Graphics graphics;
    public static boolean canUpdate;
    public static int comboCount;
    public static int animPhase;
    public static int currentPage;
    public static int limitY;
    public static int[] digits;
    public static String[] labels;
    public static int lineCount;
    public static int lineHeight;
    public static int mapOriginY;
    public static String[] lineTexts = new String[160];
    public static int ballX;
    public static int ballY;
    public static int ballDirX;
    public static int ballDirY;
    public static int ballY2;
    public static int ballVelocity;
    public static int messageWidth;
    public static int tickCounter;
    public static int deltaTime;
    public static int phase;
    public static int timer;
    public static int xOffset;
    public static int enemyCount;
    public static int centerX;
    public static boolean hasBest;
    public static int buttonState;
    public static int buttonHold;
    public static boolean enteringName;
    public static String playerName;
    public static int combo;
    public static int highScore;
    public static int bonus;
    public static boolean bossAlive;
    public static boolean bossEnter;
    public static int bonusCounter;
    public static int[] bossX;
    public static int[] board;
    public static boolean bossPhase;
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
    public static int bricksLeft;
    public static boolean ballLost;
    public static boolean hasDropped;
    public static int livesLeft;
    public static int[] blockSprite;
    public static int animTimer;
    public static int animFrame;
    public static int animSpeed;
    public static int animLoops;
    public static int animDelay;
    public static int animStep;
    public static int animPhase2;
    public static int animTotal;
    public static int animIndex;
    public static boolean animLatch;
    public static int menuOption;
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
    public static int endTime;
    public static int drawFlagX;
    public static int drawFlagY;
    public static int blinkTime;
    public static int debugCounter;
    public static int[] arrowLeft;
    public static int[] arrowRight;
    public static int[] digitMaskB;
    public static int[] digitMaskC;
    public static int[] glyphAtlas;
    public static int glyphOffset;
    public static int glyphWidth;

    /**
     * enemyCount remembers which score table is loaded. The summary is built while the table is
     * loaded. The table is then cleared, and -1 forces a reload the next time it is drawn.
     */
    private static void refreshSelection() {
        if(enemyCount != debugCounter) {
            enemyCount = debugCounter;
            loadScores(enemyCount);
        }

        String summary = buildSummary();
        enemyCount = -1;
        clearScores();
        wrapText(1024, summary, 97, 127 - fontHeight(0) - (30 + fontHeight(1024) + 2), true);
        buttonState = 0;
    }

    private static void drawMenu2() {
        showSplash();
        // The arrows blink, switching every 400 ms.
        boolean blink = (frameTime / 400 % 2) != 0;
        graphics.setColor(0x00FF0000);
        if(blink) drawSprites(13, 36, arrowLeft, 0, arrowLeft.length, 0x0100, 0);
        drawText(1024, getCurrentLabel(), 64, 30, 17);
        if(blink) drawSprites(115, 36, arrowRight, 0, arrowRight.length, 0x0100, 0);

        graphics.setColor(0x0053A9FF);
        cursor = 0;
        int maxItems = 30 + fontHeight(1024) + 2;
        drawTextPage(1024, 16, maxItems, buttonState);

        // Scroll markers appear only when there is more to see above or below.
        if(buttonState > 0) {
            drawSprites(64, 127 - fontHeight(0) + (fontHeight(1024) >> 1) - 1, digitMaskB, 0, digitMaskB.length, 0x0100, 0);
        }

        if(buttonState < mapOriginY) {
            drawSprites(64, 127 - fontHeight(0) + (fontHeight(1024) >> 1) - 1 + 2, digitMaskC, 0, digitMaskC.length, 0x0100, 0);
        }

        drawSoftKeys(-1, 7);
    }

    private static void handleMenuInput(int event) {
        if(buttonState < mapOriginY && matchKey(event, 0x20002)) buttonState++;
        if(buttonState > 0 && matchKey(event, 0x20000)) buttonState--;

        // debugCounter cycles through 0 to 3 in both directions.
        if(matchKey(event, 0x20011)) {

            playSound(0, 1);
            debugCounter--;
            if(debugCounter < 0) debugCounter = 3;
            refreshSelection();
        }

        if(matchKey(event, 0x20013)) {
            playSound(0, 1);
            debugCounter++;
            debugCounter = debugCounter % 4;
            refreshSelection();
        }

        if(matchKey(event, '+')) {
            playSound(20 + 12, 1);
            activateItem(13 + 1, 1);
        }
    }

    private static void resetMenuLimit() {
        buttonHold = 3;
        if(buttonHold < 0) buttonHold = 0;
    }

    /**
     * With buttonHold at 3, the selection stays within 0 to 2.
     */
    private static void handleOptionsInput(int event) {
        int maxItems = buttonHold - 1;
        if(buttonState < maxItems && matchKey(event, 0x20002)) buttonState++;
        if(buttonState > 0 && matchKey(event, 0x20000)) buttonState--;

        if(matchKey(event, 0x30004)) {
            if(hasBest) endTransition();
        } else if(matchKey(event, '+')) {
            hasBest = false;
            playSound(20 + 12, 1);
            popMenu();
        }
    }

    private static void drawScoreTable() {
        if(enemyCount != debugCounter) {
            enemyCount = debugCounter;
            loadScores(enemyCount);
        }

        int y = 14;
        String valStr = "" + digits[0];
        int minScore = digits[9];
        valStr.length();
        int i = buttonState;

        // The list starts at the scroll position. Rows are 11 px apart and drawing stops before
        // the footer area. Ranks under 10 get a leading zero.
        while(i < 10) {
            String rank = "" + digits[i + 10];
            String rankStr;
            if(digits[i + 10] < 10) {
                rankStr = new StringBuffer("0").append(rank).append('.').toString();
            } else {
                rankStr = new StringBuffer().append(rank).append('.').toString();
            }

            String entry = new StringBuffer().append(rankStr).append(labels[i]).toString();
            // The row at combo is highlighted only during a session whose score reaches the lowest
            // table entry (digits[9]).
            if(hasBest && highScore >= minScore) {
                graphics.setColor(colorForState(i == combo));
            } else {
                graphics.setColor(colorForState(false));
            }

            drawText(entry, 15, y + 3, 0x01, 0x02);
            String scoreStr = "" + digits[i];
            int scoreX = 113 - measureText(scoreStr, 0x01, 0x02) + 4 + 2;
            drawText(scoreStr, scoreX + 3, y + 3, 0x01, 0x02);
            y += 11;
            if(y >= min(100, 127 - fontHeight(0) - 2)) return;
            i++;
        }
    }

    /**
     * Starts name entry for this score. The letters are loaded again on the next checkCodeEntry.
     */
    private static void beginSession(int score, int mode) {
        enteringName = true;
        bossAlive = false;
        bossEnter = false;
        highScore = score;
        bonus = mode;
    }

    private static void loadCodeWord() {
        // bossEnter makes the letters load only once per entry session.
        if(bossEnter) return;

        bonusCounter = 0;
        bossX = new int[3];
        // A non-empty playerName must have at least 3 characters, each one a-z or a space.
        // Otherwise the saved letters in saveData[5..7] are used.
        if(playerName == null || playerName.equals("")) {
            bossX[0] = saveData[5];
            bossX[1] = saveData[6];
            bossX[2] = saveData[7];
        } else {
            for(int i = 0; i < 3; i++) {
                char letter = playerName.charAt(i);
                bossX[i] = letterToIndex(letter);
            }
        }

        bossEnter = true;
    }

    /**
     * The slot moves with wraparound over 0 to 2 and the letter over 0 to 26. Confirming on the
     * last slot ends the entry.
     */
    private static void handleCodeInput(int event) {
        if(matchKey(event, 0x40019)) {
            bonusCounter = (bonusCounter + 1) % 3;
            playSound(1, 1);
            return;
        }
        if(matchKey(event, 0x40015)) {
            bonusCounter--;
            if(bonusCounter < 0) bonusCounter = 2;
            playSound(1, 1);
            return;
        }
        if(matchKey(event, 0x4002C)) {
            bossX[bonusCounter] = (bossX[bonusCounter] + 1) % 27;
            return;
        }
        if(matchKey(event, 0x40022)) {
            bossX[bonusCounter]--;
            if(bossX[bonusCounter] < 0) bossX[bonusCounter] = 26;
            return;
        }

        if(matchKey(event, 0x30004)) {
            if(bonusCounter == 2) {
                bossAlive = true;
            } else {
                bonusCounter = (bonusCounter + 1) % 3;
            }
            playSound(1, 1);
        }
    }

    /**
     * Returns true while name entry is still going on. Once it is confirmed, the drawing stops.
     */
    private static boolean checkCodeEntry() {
        if(!bossAlive) {
            loadCodeWord();
        } else {
            bossEnter = false;
        }

        boolean handled = !bossAlive;
        canUpdate = handled;
        return handled;
    }

    private static void drawCodeEntry() {
        if(!bossEnter) return;

        drawFrameTransformed(0, 64, -1, 33, 0);
        drawFrameTransformed(1, 14, -1, 24, 0);
        drawFrameTransformed(2, 112, -1, 20, 0);
        graphics.setColor(0);
        graphics.fillRect(0, -7, 129, 129);
        drawMenuItems();

        int x = 27;
        for(int j = 0; j < 3; j++) {
            boolean selected = j == bonusCounter;
            if(selected) {
                graphics.setColor(0);
                drawSprites(x + 4, 40, digitMaskB, 0, digitMaskB.length, 0x0100, 0);
                drawSprites(x + 4, 56, digitMaskC, 0, digitMaskC.length, 0x0100, 0);
            }

            graphics.setColor(colorForState(j == bonusCounter));
            char letter = indexToLetter(bossX[j]);
            boolean glyphLoaded = loadGlyph(letter);
            if(glyphLoaded) {
                drawSprites(x + 4, 48, glyphAtlas, glyphOffset, glyphWidth, 0x0100, 0);
            }

            x += 9;
        }

        graphics.setColor(colorForState(false));
        // The score is right-aligned at x 101 assuming 8 px per digit. For example, 1234 is drawn
        // from x 69.
        String scoreText = "" + highScore;
        int width = 8 * scoreText.length();
        ("" + highScore).length();
        drawNumber(highScore, 101 - width, 48, 0x0100);
        drawFooter();
        int lastSlot = 0;
        if(bonusCounter == 2) lastSlot = 1;
        drawSoftKeys(31 - lastSlot, -1);
    }

    /**
     * debugCounter (0 to 3) picks the colour used for the selected item.
     */
    private static int colorForState(boolean selected) {
        if(debugCounter == 0) {
            return selected ? 0x00F7850B : 0x000000;
        }
        if(debugCounter == 1) {
            return selected ? 0x000D790F : 0x000000;
        }
        if(debugCounter == 2) {
            return selected ? 0x00ffff00 : 0x000000;
        }
        return selected ? 0x000000ff : 0x00000000;
    }

    /**
     * Index 26 is a space. The others map to 'a' + index.
     */
    private static char indexToLetter(int value) {
        return value == 26 ? ' ' : (char)(97 + value);
    }

    private static int letterToIndex(char c) {
        return c == ' ' ? 26 : c - 97;
    }

    /**
     * Every board cell with a value in [startHex, endHex] is replaced by value. The return value
     * is the number of cells changed.
     */
    private static int replaceBrickRange(int startHex, int endHex, int value) {
        int count = 0;
        for(int i = 0; i < 45; i++) {
            if(board[i] >= startHex && board[i] <= endHex) {
                board[i] = value;
                count++;
            }
        }
        return count;
    }

    private static void initTables() {
        // The level blocks sit one after another, 180 apart, from 5514 to 7134.
        levelBoard0 = loadIntBlock(0, 5514, 180, null);
        levelBoard1 = loadIntBlock(0, 5694, 180, null);
        levelBoard2 = loadIntBlock(0, 5874, 180, null);
        levelBoard3 = loadIntBlock(0, 6054, 180, null);
        levelBoard4 = loadIntBlock(0, 6234, 180, null);
        levelBoard5 = loadIntBlock(0, 6414, 180, null);
        levelBoard6 = loadIntBlock(0, 6594, 180, null);
        levelBoard7 = loadIntBlock(0, 6774, 180, null);
        levelBoard8 = loadIntBlock(0, 6954, 180, null);
        levelBoard9 = loadIntBlock(0, 7134, 180, null);
        blockSprite = loadIntBlock(0, 7314, 64, null);
        bounceSpriteX = new int[4];
        bounceSpriteX[0] = 0;
        bounceSpriteX[1] = 1;
        bounceSpriteX[2] = 0;
        bounceSpriteX[3] = 2;
        bounceSpriteY = new int[3];
        bounceSpriteY[0] = 1;
        bounceSpriteY[1] = 0;
        bounceSpriteY[2] = 0;
        // The board is allocated once and kept afterwards. It is zeroed on every call.
        if(!bossPhase) {
            board = new int[45];
            bossPhase = true;
        }

        for(int i = 0; i < 45; i++) {
            board[i] = 0;
        }
    }

    private static void releaseTables() {
        levelBoard0 = null;
        levelBoard1 = null;
        levelBoard2 = null;
        levelBoard3 = null;
        levelBoard4 = null;
        levelBoard5 = null;
        levelBoard6 = null;
        levelBoard7 = null;
        levelBoard8 = null;
        levelBoard9 = null;
        blockSprite = null;
        bounceSpriteX = null;
        bounceSpriteY = null;
    }

    /**
     * A new game starts with 3 lives in phase 0, the paddle slide-in.
     */
    private static void resetGame2() {
        levelIndex2 = 0;
        hitCount = 0;
        bounceCount = 0;
        bonusValue = 0;
        livesLeft = 3;
        loadLevel2();
        resetSlideState();
        resetCursor(true);
        phase = 0;
        timer = tickCounter;
        newHighScore = false;
        animFrame = 0;
        animTimer = 0;
        animIndex = tickCounter;
        cursorY = 0;
        cursorSlot = 0;
        flashDone = false;
        cursorState = 0;
    }

    private static void handleGameInput(int event) {
        // This key resets the game only once play has started (phases 4 to 7).
        if(phase != 0 && phase != 1 && phase != 2 && phase != 3 && matchKey(event, 0x20007)) {
            resetAndRedraw();
            return;
        }

        if(phase == 4) {
            if(matchKey(event, 0x5001D)) {
                startIntroAnim();
            }
        } else if(phase == 3) {
            if(matchKey(event, 0x30004) || matchKey(event, 0x5001D)) {
                playSound(1, 1);
                hasDropped = true;
                phase = 4;
                timer = tickCounter;
            } else if(matchKey(event, '+')) {
                resetAndRedraw();
            }
        } else if(phase == 1 || phase == 0) {
            if(matchKey(event, '+')) {
                resetAndRedraw();
            } else if(matchKey(event, 0x30004) || matchKey(event, 0x5001D)) {
                resetSlideState();
                phase = 3;
                timer = tickCounter;
            }
        } else if(phase == 2 && (matchKey(event, 0x30004) || matchKey(event, 0x5001D))) {
            phase = 3;
            timer = tickCounter;
        }
    }

    private static boolean updateGame() {
        if(phase == 4) {
            // The level only ends when every brick is scored (ballLost) and animFrame shows no
            // break animation still running.
            if(!ballLost || animFrame > 0) {
                // Once animLatch is set, both velocity parts grow by 131/128 every 1300 ms. For
                // example, 3557 becomes 3640.
                if(animLatch && tickCounter - animIndex > 1300) {
                    animPhase2 = animPhase2 * 131 >> 7;
                    animTotal = animTotal * 131 >> 7;
                    animIndex = tickCounter;
                }

                if(animFrame > 0) updateCooldowns();

                accumulator += deltaTime;
                int paddleStep = 0;
                if(isKeyDown(0x40015)) {
                    paddleStep = -7114;
                }

                if(isKeyDown(0x40019)) {
                    paddleStep = 7114;
                }

                if(paddleStep == 0) blinkCount = 0;

                // Physics runs in fixed 20 ms steps. A frame with deltaTime 50 runs 2 steps and
                // carries 10 over. A -1 from moveBall means a life was lost or the ball bounced
                // off the paddle. In that case the rest of the frame's time is dropped.
                while(accumulator >= 20) {
                    animDelay = animSpeed;
                    animStep = animLoops;
                    menuOption += paddleStep;
                    // The paddle centre is kept between 13 px and 116 px.
                    menuOption = clamp(menuOption, 53248, 475136);
                    updateWobble2();
                    if(animLatch) {
                        animSpeed += animPhase2;
                        animLoops += animTotal;
                        int moveResult = moveBall();
                        if(moveResult == -1) {
                            accumulator = 0;
                            break;
                        }
                    } else {
                        animSpeed = menuOption;
                    }

                    accumulator -= 20;
                }
            } else {
                nextLevel();
            }
        } else if(phase == 0) {
            // The paddle slides in over 1000 ms from 157 px to 64 px. At 500 ms it is at 64 + (93
            // - 46) = 111 px.
            menuOption = 262144 + (93 - (tickCounter - timer) * 93 / 1000 << 12);
            updateWobble2();
            if(tickCounter - timer > 1000) {
                resetSlideState();
                phase = 2;
                timer = tickCounter;
            }

        } else if(phase == 2) {
            int elapsed = tickCounter - cursorState;
            if(elapsed > 24) {
                cursorState = tickCounter;
                cursorY += elapsed / 24;
                if(cursorY > 8) {
                    cursorY = 0;
                    cursorSlot++;
                    if(cursorSlot > 4) {
                        flashDone = true;
                    }
                }
            }

            // After 2000 ms, the first level waits in phase 1 for a key. Later levels go to phase
            // 3, which starts by itself after 3000 ms.
            if(tickCounter - timer > 2000) {
                if(levelIndex2 == 0) {
                    phase = 1;
                    timer = tickCounter;
                } else {
                    phase = 3;
                    timer = tickCounter;
                }
            }
        } else if(phase != 1) {
            if(phase == 3) {
                if(tickCounter - timer > 3000) {
                    playSound(1, 1);
                    hasDropped = true;
                    phase = 4;
                    timer = tickCounter;
                }
            } else if(phase == 5) {
                if(tickCounter - timer > 1500) {
                    resetSlideState();
                    resetCursor(false);
                    --livesLeft;
                    phase = 4;
                    timer = tickCounter;
                }
            } else if(phase == 6) {
                if(tickCounter - timer > 3000) {
                    loadLevel2();
                    phase = 2;
                    timer = tickCounter;
                }
            } else if(phase == 7 && tickCounter - timer > '\u0bb8') {
                if(newHighScore) {
                    playSound(3, 1);
                    beginSession(hitCount, levelIndex2);
                } else {
                    buttonState = 0;
                    combo = -1;
                    playSound(4, 1);
                }

                showAndRedraw();
            }
        }

        canUpdate = true;
        return true;
    }

    private static void updateWobble2() {
        // blinkCount moves on one step (0 to 3) for every 9 px of paddle travel. It is reset to 0
        // while no direction key is held.
        if(abs(blinkInterval - menuOption) > 36864) {
            blinkCount = (blinkCount + 1) % 4;
            blinkInterval = menuOption;
        }

    }

    /**
     * Runs only when more than 50 ms have passed. Broken bricks step -5, -6, -7, -8 and then 0.
     * The -8 cells are cleared first and -5 is handled last, so each cell moves just one step per
     * call. cleared counts the bricks that finished, and animFrame drops by the same amount.
     */
    private static void updateCooldowns() {
        if(tickCounter - animTimer > 50) {
            int cleared = replaceBrickRange(-8, -8, 0);
            animFrame -= cleared;
            int changed = cleared + replaceBrickRange(-7, -7, -8);
            changed += replaceBrickRange(-6, -6, -7);
            changed += replaceBrickRange(-5, -5, -6);
            if(changed > 0) {
                animTimer = tickCounter;
            }
        }
    }

    // Positions are 20.12 fixed point; bricks form a 9 x 5 grid.
    private static int moveBall() {
        // The ball is treated as 2 px (8192) on each side of its centre. Moving down past 112 px
        // loses a life. The paddle test is passed when the ball's vertical span crosses 368639
        // (just under 90 px). The ball's horizontal span must also overlap the paddle centre
        // menuOption plus or minus 9 px (36864).
        if(animTotal > 0 && animLoops + 8192 >= (112 << 12)) {
            loseLife();
            return -1;
        } else if(animTotal > 0 && animLoops - 8192 < 368639 && animLoops + 8192 >= 368639 && animSpeed + 8192 >= menuOption - 36864 && animSpeed - 8192 <= menuOption + 36864) {
            bounceOffPaddle();
            return -1;
        } else {
            int maxY;
            // The walls are at 13 px (left), 116 px (right) and 7 px (top). The ball is pushed
            // back 2 px inside the wall and that velocity part is reversed.
            if(animSpeed - 8192 <= (13 << 12)) {
                animSpeed = (15 << 12);
                animPhase2 = -animPhase2;
            }

            if(animSpeed + 8192 >= (116 << 12)) {
                animSpeed = 114 << 12;
                animPhase2 = -animPhase2;
            }

            if(animLoops - 8192 <= (7 << 12)) {
                animLoops = (9 << 12);
                animTotal = -animTotal;
            }

            if(animLoops < (3 << 12)) {
                return 1;
            }

            int curX = animSpeed >> 12;
            int curY = animLoops >> 12;
            int prevX = animDelay >> 12;
            int prevY = animStep >> 12;
            int colCur = columnIndex(animSpeed);
            int rowCur = rowIndex(animLoops);
            int colPrev = columnIndex(prevX);
            int rowPrev = rowIndex(prevY);

            int colMin;
            int colMax;
            if(colCur > colPrev) {
                colMin = colPrev;
                colMax = colCur;
            } else {
                colMin = colCur;
                colMax = colPrev;
            }

            int rowMin;
            if(rowCur > rowPrev) {
                rowMin = rowPrev;
                maxY = rowCur;
            } else {
                rowMin = rowCur;
                maxY = rowPrev;
            }

            int stepX = 1;
            int stepY = 1;
            int rowFrom = rowMin;
            int rowTo = maxY;
            if(animTotal < 0) {
                rowFrom = maxY;
                rowTo = rowMin;
                stepX = -1;
            }

            int colFrom = colMin;
            int colTo = colMax;
            if(animPhase2 < 0) {
                colFrom = colMax;
                colTo = colMin;
                stepY = -1;
            }

            rowTo += stepX;
            colTo += stepY;

            // Rows are walked in the direction of vertical motion (the sign of animTotal) and
            // columns in the direction of horizontal motion (the sign of animPhase2). That way the
            // first brick reached along the path is the one tested first. The end bounds were
            // widened by one step so that the loop includes them.
            for(int row = rowFrom; row != rowTo; row += stepX) {
                for(int col = colFrom; col != colTo; col += stepY) {
                    if(board[row * 9 + col] > 0 && row >= 0 && col >= 0) {
                        int cell = board[row * 9 + col];
                        // Each brick is 11 x 7 px and the grid starts at (16, 19). For example,
                        // col 2, row 1 gives left 38, right 49, top 26 and bottom 33.
                        int left = 16 + col * 11 << 12 >> 12;
                        int right = (16 + col * 11 << 12) + (11 << 12) >> 12;
                        int top = 19 + row * 7 << 12 >> 12;
                        int bottom = (19 + row * 7 << 12) + (7 << 12) >> 12;
                        boolean hit;
                        if(!(hit = ballHitsBrick(curX, curY, prevX, prevY, left, right, top, bottom))) {
                            hit = ballHitsPaddleSide(curX, curY, prevX, prevY, left, right, top, bottom);
                        }

                        // On a hit, the ball goes back to its position before the step. Only the
                        // first brick hit in a step changes. A cell at 1 becomes -5 and scores. A
                        // higher cell loses one hit point, adds 1 to the score and picks its sound
                        // from its old value.
                        if(hit) {
                            animSpeed = animDelay;
                            animLoops = animStep;
                            int newCell;
                            if((newCell = cell - 1) <= 0) {
                                newCell = -5;
                                addPoints(1);
                            } else {
                                hitCount++;
                                playSound(11 + (cell - 1), 1);
                            }

                            board[row * 9 + col] = newCell;
                            return 0;
                        }
                    }
                }
            }

            return 1;
        }
    }

    /**
     * The ball's path is tested against the edge it is moving toward: the top edge when moving
     * down, the bottom edge when moving up. A hit reverses the vertical velocity.
     */
    private static boolean ballHitsBrick(int curX, int curY, int prevX, int prevY, int left, int right, int top, int bottom) {
        boolean hit = false;
        if(animTotal > 0) {
            hit = linesIntersect(curX, curY, prevX, prevY, left, top, right, top, 0);
        }

        if(!hit && animTotal < 0) {
            hit = linesIntersect(curX, curY, prevX, prevY, left, bottom, right, bottom, 0);
        }

        if(hit) {
            animTotal = -animTotal;
        }

        return hit;
    }

    /**
     * Tests against the left edge when moving right and the right edge when moving left. A hit
     * reverses the horizontal velocity.
     */
    private static boolean ballHitsPaddleSide(int curX, int curY, int prevX, int prevY, int left, int right, int top, int bottom) {
        boolean hit = false;
        if(animPhase2 > 0) {
            hit = linesIntersect(curX, curY, prevX, prevY, left, top, left, bottom, 0);
        }

        if(!hit && animPhase2 < 0) {
            hit = linesIntersect(curX, curY, prevX, prevY, right, top, right, bottom, 0);
        }

        if(hit) {
            animPhase2 = -animPhase2;
        }

        return hit;
    }

    /**
     * Values below 13 << 12 map to column 0 and values above 116 << 12 map to column 8. Anything
     * else becomes floor(x / (11 << 12)), capped at 8.
     */
    private static int columnIndex(int x) {
        if(x < 53248) return 0;
        if(x > 475136) return 8;

        int col;
        if((col = x / (11 << 12)) > 8) col = 8;
        return col;
    }

    /**
     * Values below 19 << 12 map to row 0 and values above 47 << 12 map to row 4. Anything else
     * becomes floor(y / (7 << 12)), capped at 4.
     */
    private static int rowIndex(int y) {
        if(y < 77824) return 0;
        if(y > 192512) return 4;

        int row;
        if((row = y / (7 << 12)) > 4) row = 4;
        return row;
    }

    /**
     * Each scored brick is worth 10 points and is added to the break animations being tracked.
     * Clearing the last brick sets ballLost.
     */
    private static void addPoints(int count) {
        animFrame += count;
        bricksLeft -= count;
        hitCount += 10 * count;
        playSound(10, 1);
        if(bricksLeft <= 0) {
            ballLost = true;
        }

    }

    private static void bounceOffPaddle() {
        cursorX = tickCounter;
        introActive = true;
        animTotal = -animTotal;
        ++hitCount;
        int delta = animSpeed - menuOption;
        int sign = 1;
        if(delta < 0) sign = -1;
        int dist;
        // The horizontal speed depends on where the ball met the paddle. The base is 3557 + 333 *
        // levelIndex2. Within about 1.2 px of the centre the speed is a quarter of the base. Up to
        // 4.75 px it is half, up to about 7.1 px it is three quarters, and further out it is the
        // full base. The sign follows the side that was hit. At level 0, a centre hit gives 889.
        if((dist = abs(delta)) <= 4864) {
            animPhase2 = sign * (abs(3557 + levelIndex2 * 333) >> 2);
        } else if(dist <= 19456) {
            animPhase2 = sign * (abs(3557 + levelIndex2 * 333) >> 1);
        } else if(dist <= 29184) {
            animPhase2 = sign * (abs((3557 + levelIndex2 * 333) * 3) >> 2);
        } else {
            animPhase2 = sign * abs(3557 + levelIndex2 * 333);
        }

        // For a non-negative random value, this adds -3 to +3 percent of the horizontal speed.
        animPhase2 += animPhase2 * (-3 + randomPositive() % 7) / 100;
        // animTotal was just made negative, so adding 222 slows the rise while a direction key is
        // held.
        if(isKeyDown(0x40015)) {
            animPhase2 -= 889;
            animTotal += 222;
        }

        if(isKeyDown(0x40019)) {
            animPhase2 += 889;
            animTotal += 222;
        }

        playSound(11 + 3, 1);
    }

    private static void loseLife() {
        vibrate(800);
        // Lives are not reduced here. Phase 5 takes one off after 1500 ms. When the last life
        // goes, the game moves to phase 7 instead, and hasChar on the score decides whether name
        // entry follows.
        if(livesLeft - 1 <= 0) {
            phase = 7;
            timer = tickCounter;
            playSound(5, 1);
            newHighScore = hasChar(hitCount);
        } else {
            phase = 5;
            timer = tickCounter;
            playSound(11 + 4, 1);
        }

    }

}
