import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] lookupTable;
    public static int readOffset;
    public static int writeOffset;
    /**
     * PNG chunk type tags.
     */
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static byte[] ioBuffer = new byte[4096];
    public static byte[] pngBuffer = new byte[17786];
    public static byte[] pngWorkBuffer = new byte[17786];
    public static int bufferLength;
    public static int clipLeft = 0;
    public static int clipTop = 0;
    public static int clipSize = 128;
    public static int animStart;
    public static int cursorY2;
    public static int pendingKeys;
    public static int heldKeys;
    public static int[] scoreTable;
    public static int scoreCount;
    public static DataInputStream dataStream;
    public static String[] stringTable = new String[63];
    public static Graphics graphics;
    public static boolean needsRedraw;
    public static GameState gameState;
    public static Thread gameThread;
    public static GameScreen instance;
    public static boolean running;
    public static int lastKey;
    public static int keyRepeat;
    public static int frameCounter;
    public static int tickCounter;
    public static int screenState;
    public static int nextScreenState;
    public static int menuIndex;
    public static int[] highScores;
    public static String[] menuLabels;
    public static int selectedItem;
    public static int scrollOffset;
    public static int itemCount;
    public static short[] sineTable;
    public static int now;
    public static int frameDelta;
    public static int phase;
    public static int phaseStart;
    public static int menuOption;
    public static int soundId;
    public static int soundLoops;
    public static int vibrateTime;
    public static int vibrateStart;
    public static boolean hasBest;
    public static int bestScore;
    public static int lastScore;
    public static String statusText;
    public static int targetX;
    public static int targetY;
    public static int targetSpeed;
    public static int playerX;
    public static int playerY;
    public static int playerSpeed;
    public static int bonusTimer;
    public static int hitCount;
    public static int missCount;
    public static int streak;
    public static int timeLeft;
    public static int roundTime;
    public static int roundCount;
    public static int markerX;
    public static int markerY;
    public static int markerSpeed;
    public static int powerLevel;
    public static int powerStep;
    public static int powerMax;
    public static int aimX;
    public static int aimY;
    public static int aimStep;
    public static int windSpeed;
    public static int windDir;
    public static int distance;
    public static int bestDistance;
    public static int attemptCount;
    public static int attemptMax;
    public static int resultTimer;
    public static int resultScore;
    public static int totalScore;
    public static int scoreShown;
    public static int scoreStep;
    public static int flashTimer;
    public static int flashCount;
    public static int shakeTimer;
    public static int shakeX;
    public static int shakeY;
    public static int fadeLevel;
    public static boolean[] keyDown;
    public static boolean[] keyHit;
    public static int gameMode;
    public static int modeStartTicks;
    public static int modeCountdown;
    public static int cameraRotation;
    public static boolean blinkOn2;
    public static int achievementCount;
    public static int achievementPoints;
    public static int achievementId;
    public static int achievementTimer;
    public static int achievementFlag;
    public static int ropeFlag;
    public static int swingState;
    public static int swingAngle;
    public static int objectY;
    public static int swingRange;
    public static int scrollStep;
    public static int modeEntryTime;
    public static int saveVersion;
    public static int saveChecksum;
    public static int lastSwingTick;
    public static int waitStart;
    public static int loadSlot;
    public static int dropCount;
    public static int dropDistance;
    public static int fallSpeed;
    public static int recoilOffset;
    public static int swingPos;
    public static int swingMin;
    public static int swingMax;
    public static int swingPixel;
    public static int swingDirection;
    public static int dropPhase;
    public static int dropHeight;
    public static int dropSpeed;
    public static int dropStartTicks;
    public static boolean blinkFlag;
    public static int cheatTimer;
    public static int[] cheatKeys;
    public static int[] cheatHits;
    public static int creditsY;
    public static int creditsSpeed;
    public static int dropPos;
    public static int dropLimit;
    public static int bonusLevel;
    public static int bonusFlag;
    public static int endingStep;
    public static int dropGoal;
    public static int bonusCarry;
    public static int endingCount;
    public static int demoTimer;
    public static int angleOffset;
    public static int balance;
    public static int balanceMax;
    public static boolean debugOn;
    public static int debugCounter;
    public static boolean debugPaused;
    public static int[] tileIndices;
    public static int[] arrowLeft;
    public static int[] arrowRight;
    public static int[] digitMaskB;
    public static int[] spriteGreen;
    public static int[] spriteGreenEdge;
    public static int[] spriteYellow;
    public static int[] spriteYellowEdge;
    public static int[] barHeights;
    public static int barCount;
    public static int[] glyphAtlas;
    public static int[] glyphPositions;
    public static int glyphAtlasLength;
    public static int glyphOffset;
    public static int glyphWidth;
    public static boolean busy;
    public static int lastDigit;
    public static boolean dirty;

    private static void beginRound() {
        if (dropGoal > 0) {
            // A goal below 10 gives 0 here, so the floor of 1 below protects the division into
            // saveVersion. For example, dropGoal 500 gives 50 * 22 = 1100.
            scrollStep = (dropGoal / 10) * 22;
            if (scrollStep == 0) {
                scrollStep = 1;
            }
            creditsSpeed += dropGoal;
            swingRange = 743511 + (creditsSpeed * 2826) - swingAngle;
            if (swingRange <= 0) {
                swingRange = 1;
            }
            // Both swingRange and scrollStep are kept at 1 or more, so this division never divides
            // by zero.
            saveVersion = swingRange / scrollStep;
            loadSlot = swingAngle;
            // Evaluated left to right. For example, dropGoal 500 gives 50 * 373612 / 100 = 186806.
            dropDistance = dropGoal / 10 * 373612 / 100;
        } else {
            // Without a goal, fixed pacing is used. 220 is the scrollStep a goal of 100 would
            // give.
            scrollStep = 220;
            swingRange = 743511 + (creditsSpeed * 2826) - swingAngle;
            if (swingRange <= 0) {
                swingRange = 1;
            }
            saveVersion = swingRange / scrollStep;
            loadSlot = swingAngle;
            dropDistance = 74722;
        }
        saveChecksum = 0;
        // State 6 measures its elapsed time from here, so this must be set before swingState
        // changes.
        modeEntryTime = now;
        dropPhase = 2;
        swingState = 6;
        playSound(30, 1);
    }

    private static void updateRound() {
        if (swingState == 0) {
            return;
        }
        if (swingState == 1) {
            int elapsed = now - lastSwingTick;
            // Steps only when more than 75 ms have passed. lastSwingTick advances only when a step
            // happens.
            if (creditsY / 4 <= 500 && elapsed > 75) {
                handleLowPowerSwing();
            } else if (creditsY / 4 > 500 && elapsed > 75) {
                if (swingDirection == 0) {
                    loseLife2();
                } else if (swingDirection > 0) {
                    // Each step moves 64188 units. Every bounce at swingMax pulls that bound in by
                    // one step. Once it drops below 545598, direction becomes 0 and the next step
                    // calls loseLife2.
                    swingPos += 64188;
                    if (creditsY / 4 >= 750 && swingPos >= swingMax) {
                        handleFullPowerSwing();
                    } else if (swingPos > swingMax) {
                        swingDirection = -1;
                        swingMax -= 64188;
                        if (swingMax < 545598) {
                            swingDirection = 0;
                        }
                        achievementCount = 0;
                        achievementId = 0;
                        achievementPoints = 0;
                    }
                } else {
                    swingPos -= 64188;
                    if (swingPos <= swingMin) {
                        swingDirection = 1;
                        swingMin += 64188;
                        // swingMin rises by one step per bounce but is capped at 545598, the same
                        // value swingMax is tested against.
                        if (swingMin > 545598) {
                            swingMin = 545598;
                        }
                    }
                }
                int scaled = scaleToScreen(545598 - swingPos);
                swingPixel = scaled / 1961;
                lastSwingTick = now;
            }
        } else if (swingState == 4) {
            int elapsed = now - modeEntryTime;
            if (elapsed >= 500) {
                if (elapsed < 1500) {
                    elapsed -= 500;
                    // elapsed was shifted to start at 0, so from 500 to 1499 ms objectY moves by
                    // (800 - fallSpeed) per ms.
                    recoilOffset = elapsed * 800;
                    objectY = 355534 - elapsed * fallSpeed + recoilOffset;
                } else if (elapsed >= 1700) {
                    // loseLife2 sets gameMode 2, and enterFinalStage then overrides it to 3. The
                    // resets and the modeCountdown decrement from loseLife2 still apply.
                    loseLife2();
                    enterFinalStage();
                }
            }
        } else if (swingState == 2) {
            int elapsed = now - modeEntryTime;
            if (dropPhase != 3) {
                resetSliderState();
            }
            swingAngle = 743511 + elapsed * saveVersion;
            int step = swingRange / 130;
            // degree advances by roughly 130 / scrollStep per ms. For example, swingRange 743511
            // and scrollStep 220 give saveVersion 3379 and step 5719, so after 100 ms it is 337900
            // / 5719 + 50 = 109.
            int degree = ((swingAngle - 743511) / step + 50) % 360;
            objectY = 391690 - scaleToScreen((sineTable[degree] * 62 >> 14) * 6026);
            if (degree < 60) {
                saveChecksum = 0;
            } else if (degree < 120) {
                saveChecksum = 1;
            } else if (degree < 180) {
                saveChecksum = 2;
            } else {
                saveChecksum = 0;
            }
            // Maps the angle to a non-positive offset, which is clamped to -5336..0 at the end of
            // the method. For example, swingAngle 743511 gives 743511 / 5349 = 139, so the offset
            // is -(139 - 36) = -103.
            angleOffset = -1 * (swingAngle / 5349 - 36);
        } else if (swingState == 5) {
            int elapsed = now - modeEntryTime;
            swingAngle = loadSlot + elapsed * saveVersion;
            int step = swingRange / 150;
            int degree = (swingAngle - loadSlot) / step % 360 + 30;
            objectY = 391690 - scaleToScreen((sineTable[degree] * (dropDistance / 6026) >> 14) * 6026);
            if (degree < 60) {
                saveChecksum = 0;
            } else if (degree < 120) {
                saveChecksum = 1;
            } else if (degree < 180) {
                saveChecksum = 2;
            } else {
                saveChecksum = 0;
            }
            angleOffset = -1 * (swingAngle / 5349 - 36);
        } else if (swingState == 6) {
            int elapsed = now - modeEntryTime;
            swingAngle = loadSlot + elapsed * saveVersion;
            // A swingRange below 90 makes step 0. That case ends the arc at once instead of
            // dividing by zero.
            int step = swingRange / 90;
            if (step > 0) {
                // The arc starts at index 90 and ends once it passes 180, so saveChecksum here is
                // only ever 1 or 2.
                int degree = (swingAngle - loadSlot) / step + 90;
                if (degree <= 180) {
                    objectY = 391690 - scaleToScreen((sineTable[degree] * (dropDistance / 6026) >> 14) * 6026);
                    if (degree < 60) {
                        saveChecksum = 0;
                    } else if (degree < 120) {
                        saveChecksum = 1;
                    } else {
                        saveChecksum = 2;
                    }
                } else {
                    endArc();
                }
            } else {
                endArc();
            }
            angleOffset = -1 * (swingAngle / 5349 - 36);
        } else if (swingState == 3 && now - waitStart >= 4000) {
            // Reached 4000 ms after waitStart. With one life or fewer left this moves to the final
            // stage instead of losing a life.
            if (modeCountdown <= 1) {
                enterFinalStage();
            } else {
                loseLife2();
            }
        }
        if (angleOffset > 0) {
            angleOffset = 0;
            return;
        }
        if (angleOffset < -5336) {
            angleOffset = -5336;
        }
    }

    // Color used to show a score value
    private static int colorForScore(int score) {
        int color = 16646144;
        if (score >= 950) {
            color = 2279939;
        } else if (score >= 800) {
            color = 10678784;
        } else if (score >= 500) {
            color = 16580352;
        } else if (score >= 100) {
            color = 16751104;
        }
        return color;
    }

    private static void updateDrop() {
        if (dropPhase != 0 && dropPhase != 2) {
            if (dropPhase == 1) {
                int i;
                int clampedFrame = frameDelta;
                // Caps a single frame at 150 ms, so a long stall cannot drop dropHeight in one
                // large jump.
                if (clampedFrame > 150) {
                    clampedFrame = 150;
                }
                dropHeight -= clampedFrame * dropSpeed;
                for (i = 0; i < 4; i++) {
                    // cheatTimer holds the highest threshold already passed, starting at -1. Each
                    // threshold fires once and in order, and the break allows at most one per
                    // frame.
                    if (cheatTimer < i && dropHeight + 720896 < cheatHits[i]) {
                        cheatTimer = i;
                        for (int j = 0; j <= cheatTimer; j++) {
                            // Slots still at -1 from the resets are set to 0 here. Each one lowers
                            // dropSpeed by 600 * (0 - 500) / 750 = -400, with a floor of 1029.
                            if (cheatKeys[j] < 0) {
                                cheatKeys[j] = 0;
                                dropSpeed += ((600 * (cheatKeys[j] - 500)) / 750);
                                if (dropSpeed < 1029) {
                                    dropSpeed = 1029;
                                }
                            }
                        }
                        // achievementId is 4 - i, so the first threshold gives 4 and the last
                        // gives 1.
                        if (i == 0) {
                            achievementId = 4;
                        } else if (i == 1) {
                            achievementId = 3;
                        } else if (i == 2) {
                            achievementId = 2;
                        } else {
                            achievementId = 1;
                        }
                        achievementTimer = 0;
                        achievementFlag = now;
                        break;
                    }
                }
                if (dropHeight <= 65536) {
                    dropPhase = 2;
                    achievementId = 1;
                    achievementFlag = now;
                    achievementPoints = 2;
                    ropeFlag = 1;
                    playSound(25, 1);
                }
            } else if (dropPhase == 3) {
                int i2 = 6160384;
                // Speed per ms. For example, scrollStep 220 gives 28001, so dropPos falls below
                // 1638400 after about 246 ms.
                int i3 = 6160384 / scrollStep;
                int i4 = now - dropStartTicks;
                dropPos = 8519680 - (i4 * i3);
                if (dropLimit > -1) {
                    dropLimit = 1638400 - (i4 * i3);
                }
                // Skipped while the arc of swingState 6 still runs. beginRound sets dropPhase to
                // 2, so each crossing is handled once.
                if (swingState != 6 && dropPos < 1638400) {
                    // endingStep is -1 after every reset, so a round with no score restarts with
                    // the default pacing.
                    if (endingStep <= 0) {
                        endingStep = 0;
                        dropGoal = 0;
                        bonusCarry = 0;
                        beginRound();
                        return;
                    }
                    dropCount++;
                    bonusLevel = colorForScore(endingStep);
                    if (endingStep >= 0) {
                        bonusFlag = 0;
                    } else {
                        bonusFlag = 0;
                    }
                    if (dropCount == 1) {
                        dropGoal = endingStep;
                        bonusCarry = creditsSpeed;
                    } else {
                        // Decays the goal on each later drop. For example, 500 and 500 give 250000
                        // / 1000 = 250, then 800 * 250 / 1000 = 200. The next pass gives 200 * 200
                        // / 1000 = 40, then 32.
                        dropGoal = 800 * ((dropGoal * bonusCarry) / 1000) / 1000;
                        bonusCarry = dropGoal;
                    }
                    dropLimit = dropPos;
                    // Returns before beginRound, so the upgrade mode starts with dropPos back at
                    // its top value.
                    if (dropGoal > 400) {
                        enterUpgradeMode();
                        resetSliderState();
                        dropPos = 8519680;
                        return;
                    }
                    beginRound();
                }
            }
        }
    }

    /**
     * Every reset sets cheatKeys to -1, cheatTimer to -1 and endingStep to -1, so updateDrop
     * starts fresh. phase mirrors gameMode, and phaseStart feeds drawTimer and drawCountdown.
     */
    private static void resetGame3() {
        resetCounters();
        achievementCount = 0;
        achievementId = 0;
        achievementPoints = 0;
        ropeFlag = 0;
        dropHeight = 6684672;
        for (int i = 0; i < 4; i++) {
            cheatKeys[i] = -1;
        }
        cheatTimer = -1;
        endingStep = -1;
        blinkFlag = true;
        dropPhase = 0;
        angleOffset = 0;
        modeCountdown = 1;
        balanceMax = 0;
        balance = 0;
        modeStartTicks = now;
        gameMode = 0;
        phase = gameMode;
        phaseStart = now;
    }

    /**
     * Unlike the other resets, this keeps resetCounters state and angleOffset.
     */
    private static void restartLevel() {
        dropHeight = 6684672;
        for (int i = 0; i < 4; i++) {
            cheatKeys[i] = -1;
        }
        cheatTimer = -1;
        endingStep = -1;
        blinkFlag = true;
        dropPhase = 0;
        achievementId = 5;
        achievementFlag = now;
        achievementPoints = 1;
        ropeFlag = 0;
        modeStartTicks = now;
        gameMode = 1;
        phase = gameMode;
        phaseStart = now;
    }

    private static void loseLife2() {
        angleOffset = 0;
        // The sound plays only below the 750 level tested in updateRound.
        if (creditsY / 4 < 750) {
            playSound(29, 1);
        }
        achievementCount = 0;
        achievementId = 0;
        achievementPoints = 0;
        ropeFlag = 2;
        resetCounters();
        dropHeight = 6684672;
        for (int i = 0; i < 4; i++) {
            cheatKeys[i] = -1;
        }
        cheatTimer = -1;
        endingStep = -1;
        blinkFlag = true;
        dropPhase = 0;
        // updateRound state 3 compares this count against 1.
        modeCountdown--;
        modeStartTicks = now;
        gameMode = 2;
        phase = gameMode;
        phaseStart = now;
    }

    private static void startTimedMode() {
        cameraRotation = 0;
        blinkOn2 = true;
        resetCounters();
        achievementCount = 0;
        achievementId = 0;
        achievementPoints = 0;
        ropeFlag = 0;
        dropHeight = 6684672;
        for (int i = 0; i < 4; i++) {
            cheatKeys[i] = -1;
        }
        cheatTimer = -1;
        endingStep = -1;
        blinkFlag = true;
        dropPhase = 0;
        angleOffset = 0;
        balanceMax = 100;
        balance = 100;
        endingCount = -1;
        demoTimer = 0;
        modeCountdown = 1;
        modeStartTicks = now;
        gameMode = 4;
        phase = gameMode;
        phaseStart = now;
    }

    private static void enterFinalStage() {
        gameMode = 3;
        modeStartTicks = now;
        phase = gameMode;
        phaseStart = now;
    }

    private static void drawTitle2() {
        drawGradientRect(10, 3, 109, 109, 16777215, 16711935, 10);
    }

    private static void showResult() {
        int i = -1;
        if (gameMode == 4) {
            i = 27;
            dirty = true;
        }
        drawSoftKeys(i, -1);
    }

    private static void resetMenu() {
        menuOption = -1;
        resetState();
        debugCounter = 0;
        debugPaused = false;
        glyphOffset = 0;
        glyphWidth = 0;
        dirty = true;
    }

    private static void startPlay() {
        now = animStart;
        frameDelta = cursorY2;
        // debugCounter picks one of four variants. showMenuItem releases the same groups, so both
        // must list the same cases.
        if (debugCounter == 0) {
            initTables();
            loadSoundGroup(2);
            loadFrameGroup(2);
            resetGame2();
        } else if (debugCounter == 1) {
            loadResources();
            loadFrameGroup(3);
            loadSoundGroup(3);
            resetGame();
        } else if (debugCounter == 2) {
            initGameState();
            loadFrameGroup(4);
            loadSoundGroup(4);
            resetSession2();
        } else if (debugCounter == 3) {
            initGame();
            loadFrameGroup(5);
            loadSoundGroup(5);
            resumeGame();
        }
        playSound(6, 1);
        lastDigit = 0;
        dirty = true;
        // Clearing this lets processInput run the variant's update again.
        debugOn = false;
        needsRedraw = true;
    }

    private static void showMenuItem() {
        if (debugCounter == 0) {
            stopSoundGroupIfActive(2);
            releaseTables();
        } else if (debugCounter == 1) {
            stopSoundGroupIfActive(3);
            releaseResources();
        } else if (debugCounter == 2) {
            stopSoundGroupIfActive(4);
            clearArrays();
        } else if (debugCounter == 3) {
            stopSoundGroupIfActive(5);
            freeResources();
        }
    }

    /**
     * Must run before any glyph or circle is drawn, since loadGlyph and the circle painters read
     * these arrays.
     */
    private static void loadSprites() {
        tileIndices = loadIntBlock(0, 2834, 64, (int[]) null);
        arrowLeft = loadIntBlock(0, 2898, 64, (int[]) null);
        arrowRight = loadIntBlock(0, 2962, 64, (int[]) null);
        digitMaskB = loadIntBlock(0, 3026, 64, (int[]) null);
        spriteGreen = loadIntBlock(0, 1122, 528, (int[]) null);
        spriteGreenEdge = loadIntBlock(0, 1650, 768, (int[]) null);
        barHeights = loadIntBlock(0, 722, 320, (int[]) null);
        barCount = barHeights.length;
        spriteYellow = loadIntBlock(0, 2418, 48, (int[]) null);
        spriteYellowEdge = loadIntBlock(0, 2466, 368, (int[]) null);
        glyphAtlas = loadIntBlock(0, 3090, 2272, (int[]) null);
        glyphAtlasLength = glyphAtlas.length;
        glyphPositions = loadIntBlock(0, 5362, 152, (int[]) null);
    }

    private static void showAndRedraw() {
        busy = true;
        markRedraw(true);
    }

    private static void markRedraw(boolean redraw) {
        // Setting this stops processInput from running updates.
        debugOn = true;
        if (redraw) {
            setPendingScreen(12);
            hasBest = true;
        }
    }

    private static void handleKey(int key) {
        if (debugCounter == 0) {
            handleGameInput(key);
        } else if (debugCounter == 1) {
            handleKey3(key);
        } else if (debugCounter == 2) {
            handleKeyInput(key);
        } else if (debugCounter == 3) {
            handleKeyPress(key);
        }
    }

    private static boolean processInput() {
        // updateWobble runs even while updates are paused by debugOn.
        updateWobble();
        if (debugOn) {
            return false;
        }
        if (debugCounter == 0) {
            return updateGame();
        }
        if (debugCounter == 1) {
            return updateGame2();
        }
        if (debugCounter == 2) {
            return updateState();
        }
        if (debugCounter == 3) {
            return updateState2();
        }
        // A variant outside 0..3 updates nothing.
        return false;
    }

    private static void drawFrame3() {
        if (dirty) {
            drawBackground2();
        }
        // Each variant draws inside the inner clip. The clip is then reset to the full 128 by 128
        // screen for the footer.
        setClipRect(10, 3, 109, 109);
        if (debugCounter == 0) {
            drawFrame2();
            setClipRect(0, 0, 128, 128);
            drawFooter();
            drawHint();
        } else if (debugCounter == 1) {
            drawFrame();
            setClipRect(0, 0, 128, 128);
            drawFooter();
            resetSelection2();
        } else if (debugCounter == 2) {
            render();
            setClipRect(0, 0, 128, 128);
            drawFooter();
            showNextScreen();
        } else if (debugCounter == 3) {
            paintGame();
            setClipRect(0, 0, 128, 128);
            drawFooter();
            showResult();
        }
    }

    private static void drawBackground2() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        drawFrameTransformed(0, 64, -1, 33, 0);
        drawFrameTransformed(1, 14, -1, 24, 0);
        drawFrameTransformed(2, 112, -1, 20, 0);
        graphics.setColor(0);
        graphics.fillRect(0, -7, 129, 129);
    }

    private static void drawMenuItems() {
        setClipRect(10, 3, 109, 109);
        if (debugCounter == 0) {
            enterFailState();
        } else if (debugCounter == 1) {
            refreshBackground();
        } else if (debugCounter == 2) {
            drawPanelBackground();
        } else if (debugCounter == 3) {
            drawTitle2();
        }
        setClipRect(0, 0, 128, 128);
    }

    private static void drawHeader(int offset, int y) {
        drawButtons(offset);
        drawLabel(58 + offset + 54, y);
    }

    private static void drawFooter() {
        drawButtons(0);
        drawLabel(112, 24);
    }

    private static void drawButtons(int offset) {
        if (dirty) {
            drawFrameTransformed(3, 64, 3 + offset + 5, 33, 0);
            drawFrameTransformed(6, 9, 3 + offset + 5, 24, 0);
            drawFrameTransformed(7, 119, 3 + offset + 5, 20, 0);
            drawFrameTransformed(4, 64, (112 + offset) - 5, 17, 0);
            drawFrameTransformed(5, 64, (112 + offset + 33) - 5, 17, 0);
        }
    }

    private static void drawLabel(int x, int y) {
        if (dirty && debugPaused) {
            setClipRect(42, x, 45, y);
            drawFrameTransformed(8 + debugCounter, 64, x, 17, 0);
            setClipRect(0, 0, 128, 128);
        }
    }

    private static void drawGreenCircle(int x, int y, int scale) {
        graphics.setColor(15138816);
        // The fill comes first and the black outline is drawn over it.
        drawSprites(x, y, spriteGreen, 0, spriteGreen.length, scale << 8, 0);
        graphics.setColor(0);
        drawSprites(x, y, spriteGreenEdge, 0, spriteGreenEdge.length, scale << 8, 0);
    }

    private static void drawYellowCircle(int x, int y, int scale) {
        graphics.setColor(16763971);
        drawSprites(x, y, spriteYellow, 0, spriteYellow.length, scale << 8, 0);
        graphics.setColor(0);
        drawSprites(x, y, spriteYellowEdge, 0, spriteYellowEdge.length, scale << 8, 0);
    }

    private static void drawTimer(int value, int duration) {
        if (now - phaseStart >= duration) {
            return;
        }
        // The scale grows from 1 at the start to 14 near the end of duration. After duration,
        // nothing is drawn.
        int scale = 1 + ((((now - phaseStart) * 30) / duration) * 14) / 30;
        // Centres the number at x 64, using 8 px per digit per scale unit. For example, value 3 at
        // scale 2 is 16 px wide, so x is 56.
        drawNumber(value, 64 - ((new StringBuffer().append(value).toString().length() << 3) * scale >> 1), 56, scale << 8);
    }

    private static void drawCountdown(int duration) {
        int previousDigit = lastDigit;
        // Counts tenths of each third of duration, so duration must be at least 30 or the divisor
        // is zero.
        lastDigit = ((now - phaseStart) / ((duration / 3) / 10)) % 10;
        // The glyph shrinks from 12 at digit 0 to 1 at digit 9.
        int size = ((100 - (lastDigit * 10)) * 12) / 100;
        // A wrap from 9 back to 0 marks the frame a new third begins, and that frame draws
        // nothing.
        if (previousDigit > lastDigit) {
            return;
        }
        int ch = 51;
        // Characters '3', '2' and '1' are shown, one per third of duration.
        if (now - phaseStart > ((duration * 2) / 3)) {
            ch = 49;
        } else if (now - phaseStart > (duration / 3)) {
            ch = 50;
        }
        if (loadGlyph((char) ch)) {
            drawSprites(64, 56, glyphAtlas, glyphOffset, glyphWidth, size << 8, 0);
        }
    }

    private static void drawNumber(int value, int x, int y, int scale) {
        // The spacing is 8 px per whole scale unit, because scale carries 8 fractional bits.
        drawNumberAt(value, x, y, scale, scale >> 8 << 3);
    }

    private static void drawNumberAt(int value, int x, int y, int scale, int spacing) {
        // Negative values draw nothing.
        if (value < 0) {
            return;
        }
        String str = new StringBuffer().append(value).toString();
        int length = str.length();
        // The first glyph is offset by half a glyph width, 4 px per scale unit.
        int px = x + ((scale >> 8) << 2);
        for (int k = 0; k < length; k++) {
            if (loadGlyph(str.charAt(k))) {
                drawSprites(px, y, glyphAtlas, glyphOffset, glyphWidth, scale, 0);
            }
            px += spacing;
        }
    }

    private static int drawDigits(int value) {
        // The width at scale 1, 8 px per character. For example, 1234 gives 32.
        return new StringBuffer().append(value).toString().length() << 3;
    }

    private static void drawText(String text, int x, int y, int scale, int spacing) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (loadGlyph(ch)) {
                drawSprites(x, y, glyphAtlas, glyphOffset, glyphWidth, scale << 8, 0);
            }
            // Digits advance one pixel less than other characters. measureText must use the same
            // rule.
            if (ch < '0' || ch > '9') {
                x += (scale << 3) + spacing;
            } else {
                x += (scale << 3) + spacing - 1;
            }
        }
    }

    /**
     * Must stay in step with drawText. For example, "a1" at scale 1 with spacing 1 measures 9 + 8
     * = 17.
     */
    private static int measureText(String text, int scale, int spacing) {
        int width = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (ch < '0' || ch > '9') {
                width += (scale << 3) + spacing;
            } else {
                width += (scale << 3) + spacing - 1;
            }
        }
        return width;
    }

    private static String getCurrentLabel() {
        if (debugCounter == 0) {
            return stringTable[46];
        }
        if (debugCounter == 1) {
            return stringTable[47];
        }
        if (debugCounter == 2) {
            return stringTable[48];
        }
        if (debugCounter == 3) {
            return stringTable[49];
        }
        // There is no label for a variant outside 0..3.
        return null;
    }

    // Finds the glyph's range in the atlas; sets glyphOffset and glyphWidth
    private static boolean loadGlyph(char c) {
        // Only lowercase letters, digits, '.' and '-' have glyphs. Other characters return false
        // and draw nothing, though callers still advance x.
        int indexOf = "abcdefghijklmnopqrstuvwxyz0123456789.-".indexOf(c);
        if (indexOf == -1) {
            return false;
        }
        int start = glyphPositions[indexOf];
        // The width is the next glyph's start minus this one. The last glyph ends at the atlas
        // length.
        int end = indexOf < "abcdefghijklmnopqrstuvwxyz0123456789.-".length() - 1 ? glyphPositions[indexOf + 1] : glyphAtlasLength;
        glyphWidth = end - start;
        glyphOffset = start;
        return true;
    }

    private static void resetAndRedraw() {
        playSound(0, 1);
        dirty = true;
        resetGame5();
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameState state) {
        super(false);
        gameState = state;
        // Lets static code reach the canvas. The thread is created here but not started.
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }
}
