import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intBuffer;
    public static int baseValue;
    public static int offsetValue;
    public static final byte[] iendTag = "IEND".getBytes();
    public static final byte[] idatTag = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static byte[] pngData = new byte[17786];
    public static int pngDataLength;
    public static byte[] pngWork = new byte[17786];
    public static int pngWorkLength;
    public static Image[] images = new Image[64];
    public static PlayerListener playerListener;
    public static VolumeControl volumeControl;
    public static Font smallBoldFont = Font.getFont(64, 1, 8);
    public static Font largeBoldFont = Font.getFont(64, 1, 16);
    public static Font smallPlainFont = Font.getFont(0, 0, 8);
    public static int textLine;
    public static int lastIndex = -1;
    public static int nextIndex = -1;
    public static Graphics screenGraphics = null;
    public static int frameCount = 0;
    public static int screenSize = 128;
    public static int currentTime;
    public static int previousTime;
    public static int frameTime;
    public static boolean arrowsVisible;
    public static int timerCount;
    public static boolean pendingAction;
    public static int pointerX;
    public static int pointerY;
    public static int pointerState;
    public static int[] cornerValues = new int[4];
    public static byte[] saveData;
    public static short[] keyCodes;
    public static boolean dirtyFlag;
    public static boolean holdFlag;
    public static String[] texts = new String[63];
    public static int[] slotValues = new int[20];
    public static boolean[] flags = new boolean[110];
    public static boolean[] options = new boolean[20];
    public static Graphics graphics;
    public static DataInputStream input;
    public static boolean menuOpen;
    public static boolean skipRequested;
    public static GameScreen instance;
    public static boolean redrawNeeded;
    public static boolean stateChanged;
    public static boolean inGame;
    public static int stage;
    public static int[] screenStack = new int[5];
    public static int screenDepth;
    public static int level;
    public static int score;
    public static int lives;
    public static int bonus;
    public static int combo;
    public static int rounds;
    public static int streak;
    public static int bestScore;
    public static int totalScore;
    public static int turns;
    public static int moves;
    public static int hits;
    public static int misses;
    public static int retries;
    public static int steps;
    public static int[] highScores;
    public static String[] highScoreNames;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static int cursorIndex;
    public static int cursorTimer;
    public static int listOffset;
    public static int listSize;
    public static int menuCount;
    public static short[] sineTable;
    public static int boundsWidth;
    public static int boundsHeight;
    public static int loadedMode;
    public static int centerX;
    public static int animStart;
    public static int rotateDir;
    public static int leftX;
    public static int rightX;
    public static int farLeftX;
    public static int farRightX;
    public static int leftItem;
    public static int rightItem;
    public static int backItem;
    public static int selectedY;
    public static boolean zooming;
    public static boolean menuReady;
    public static int lastTimerTick;
    public static int introTime;
    public static boolean introComplete;
    public static int[] introPoints;
    public static int introPointCount;
    public static int introPointIndex;
    public static boolean fromScoreEntry;
    public static boolean confirmMode;
    public static int scorePage;
    public static int scorePageCount;
    public static boolean enteringName;
    public static String playerName;
    public static int scoreRank;
    public static int scoreValue;
    public static int scoreExtra;
    public static int[] nameLetters;
    public static int pauseTime;
    public static int resumeTime;
    public static int loadStep;
    public static int loadTotal;
    public static int windowX;
    public static int windowY;
    public static int selectedItem;
    public static boolean selectionDone;
    public static int[] leftArrowRects;
    public static int[] rightArrowRects;
    public static int[] logoRects;
    public static int logoRectCount;
    public static boolean overlayVisible;

    private static int minOf(int first, int second) {
        if (first < second) {
            return first;
        }
        return second;
    }

    private static int clamp(int value, int low, int high) {
        if (value < low) {
            return low;
        }
        if (value > high) {
            return high;
        }
        return value;
    }

    private static void refreshDisplay() {
        updateDisplay();
    }

    // Fixed-point test whether segment (x1,y1)-(x2,y2) crosses segment (x3,y3)-(x4,y4)
    private static boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4,
            int shift) {
        // Each line is kept as a*x + b*y + c with every product shifted right by shift on its own,
        // so inputs in fixed point stay in that format and the products stay small. A side value
        // of zero means that endpoint lies on the other segment's line.
        int edgeDy = y2 - y1;
        int edgeDx = x1 - x2;
        // For the line through (x1,y1) and (x2,y2), this constant makes the side value zero at
        // both endpoints.
        int edgeC = (x2 * y1 >> shift) - (x1 * y2 >> shift);
        int side3 = (edgeDy * x3 >> shift) + (edgeDx * y3 >> shift) + edgeC;
        int side4 = (edgeDy * x4 >> shift) + (edgeDx * y4 >> shift) + edgeC;
        // The XOR of two ints is non-negative exactly when their sign bits match, so this rejects
        // only when both points are strictly on the same side; touching counts as crossing.
        if (side3 != 0 && side4 != 0 && (side3 ^ side4) >= 0) {
            return false;
        }
        int otherDy = y4 - y3;
        int otherDx = x3 - x4;
        int otherC = (x4 * y3 >> shift) - (x3 * y4 >> shift);
        int side1 = (otherDy * x1 >> shift) + (otherDx * y1 >> shift) + otherC;
        int side2 = (otherDy * x2 >> shift) + (otherDx * y2 >> shift) + otherC;
        if (side1 != 0 && side2 != 0 && (side1 ^ side2) >= 0) {
            return false;
        }
        // This is the cross product of the two direction vectors. Zero means parallel or collinear
        // segments, which return false even when they overlap.
        int denominator = (edgeDy * otherDx >> shift) - (otherDy * edgeDx >> shift);
        if (denominator != 0) {
            return true;
        }
        return false;
    }

    private static int[] filledArray(int size, int value) {
        int[] result = new int[size];
        for (int index = 0; index < size; index++) {
            result[index] = value;
        }
        return result;
    }

    /**
     * target must hold at least source.length entries. Returns the count copied, or 0 when either
     * array is null.
     */
    private static int copyInts(int[] source, int[] target) {
        if (source != null && target != null) {
            int length = source.length;
            for (int index = 0; index < length; index++) {
                target[index] = source[index];
            }
            return length;
        }
        return 0;
    }

    // Computes the bounding size of a list of rectangles (x, y, w, h) into boundsWidth/boundsHeight
    private static void measureRects(int[] rects) {
        // The extremes start at 0, so the origin is always inside the bounds. An empty array gives
        // 0 by 0, and a length that is not a multiple of 4 overruns the array.
        int minX = 0;
        int maxX = 0;
        int minY = 0;
        int maxY = 0;
        int length = rects.length;
        for (int index = 0; index < length; index += 4) {
            int rectX = rects[index];
            int rectY = rects[index + 1];
            int rectW = rects[index + 2];
            int rectH = rects[index + 3];
            if (rectX < minX) {
                minX = rectX;
            }
            if (rectY < minY) {
                minY = rectY;
            }
            if (rectX + rectW > maxX) {
                maxX = rectX + rectW;
            }
            if (rectY + rectH > maxY) {
                maxY = rectY + rectH;
            }
        }
        boundsWidth = maxX - minX;
        boundsHeight = maxY - minY;
    }

    /**
     * Draws groups of four values (x, y, w, h) from offset, with scale in 8.8 fixed point (256 is
     * 1x). For example scale 512 and width 3 gives 512 * 768 >> 16 = 6 pixels. Horizontally,
     * rectangles that span x = 0 get no gap, those left of 0 move left by gap, and the rest move
     * right by gap.
     */
    private static void fillRectsScaled(int x, int y, int[] rects, int offset, int count, int scale, int gap) {
        int end = offset + count;
        for (int index = offset; index < end; index += 4) {
            int rectX = rects[index];
            int rectY = rects[index + 1];
            int rectW = rects[index + 2];
            int rectH = rects[index + 3];
            int gapX = gap;
            int gapY = gap;
            if (rectX < 0 && rectX + rectW > 0) {
                gapX = 0;
            } else if (rectX < 0) {
                gapX = -gapX;
            }
            if (rectY < 0) {
                gapY = -gapY;
            } else if (rectY + rectH > 0) {
                gapY = 0;
            }
            // "<< 8 >> 8" keeps the low 24 bits with sign extension, so it leaves the small
            // coordinates used here unchanged.
            graphics.fillRect(x + (scale * ((gapX << 8 >> 8) + (rectX << 8 >> 8)) >> 8),
                    y + (scale * ((gapY << 8 >> 8) + (rectY << 8 >> 8)) >> 8), scale * (rectW << 8) >> 8 >> 8,
                    scale * (rectH << 8) >> 8 >> 8);
        }
    }

    private static void drawLogo(int x, int y, int scale, int gap) {
        // Here scale is a plain integer multiplier, not fixed point. A gap only applies to
        // rectangles with a negative coordinate, or to those with no positive extent.
        for (int index = 0; index < logoRectCount; index += 4) {
            int rectX = logoRects[index];
            int rectY = logoRects[index + 1];
            int rectW = logoRects[index + 2];
            int rectH = logoRects[index + 3];
            int gapX = gap;
            int gapY = gap;
            if (rectX < 0) {
                gapX = -gapX;
            } else if (rectX + rectW > 0) {
                gapX = 0;
            }
            if (rectY < 0) {
                gapY = -gapY;
            } else if (rectY + rectH > 0) {
                gapY = 0;
            }
            // (index << 8) / logoRectCount runs from 0 up toward 256 across the list. For example,
            // rectangle 8 of 32 values gives 64.
            graphics.setColor(blendColor(16191259, 16487683, (index << 8) / logoRectCount));
            graphics.fillRect(x + scale * (gapX + rectX), y + scale * (gapY + rectY), scale * rectW, scale * rectH);
        }
    }

    private static boolean hasEntry(int entry) {
        // loadedMode caches which mode's table is loaded, so it is reloaded only when the
        // selection has changed.
        if (loadedMode != selectedItem) {
            loadedMode = selectedItem;
            loadMode(loadedMode);
        }
        boolean found = false;
        if (findEntry(loadedMode, entry) != -1) {
            found = true;
        }
        return found;
    }

    private static int submitScore(String name, int value, int extra) {
        return insertScore(loadedMode, name, value, extra, 0, "");
    }

    private static String formatHighScores() {
        StringBuffer buffer = new StringBuffer();
        // Ten rows are built, so highScores needs at least 20 entries and highScoreNames at least
        // 10.
        for (int row = 0; row < 10; row++) {
            String[] values = {new StringBuffer().append(highScores[row + 10]).toString(),
                    highScoreNames[row].toUpperCase(), new StringBuffer().append(highScores[row]).toString()};
            buffer.append(formatText(texts[24], values));
        }
        return buffer.toString();
    }

    /**
     * Thresholds fall linearly with rank. For example mode 1, rank 3 gives 14000 - 3000 = 11000.
     * Modes outside 0..3 give 0.
     */
    private static int scoreThreshold(int mode, int rank) {
        if (mode == 0) {
            return 1000 - 40 * rank;
        }
        if (mode == 1) {
            return 14000 - 1000 * rank;
        }
        if (mode == 2) {
            return 65 - 2 * rank;
        }
        if (mode == 3) {
            return 3100 - 145 * rank;
        }
        return 0;
    }

    private static int defaultValue() {
        return 0;
    }

    private static String titleText() {
        return texts[25];
    }

    private static void initCarousel() {
        menuReady = true;
        // Only items 0..3 exist. Neighbours wrap around, so item 0 has item 3 on its left.
        if (selectedItem < 0 || selectedItem > 3) {
            selectedItem = 0;
        }
        leftItem = selectedItem - 1;
        if (leftItem < 0) {
            leftItem = 3;
        }
        rightItem = selectedItem + 1;
        if (rightItem > 3) {
            rightItem = 0;
        }
        backItem = 2;
        // Positions are 16.16 fixed point. 4194304 is 64 << 16, so the slots sit at x = 0, 64, 128
        // and -64, 192 pixels. 3801088 is 58 << 16.
        centerX = 4194304;
        leftX = centerX - 4194304;
        rightX = centerX + 4194304;
        farLeftX = centerX - 8388608;
        farRightX = centerX + 8388608;
        zooming = false;
        selectedY = 3801088;
        selectionDone = false;
    }

    private static void drawCarousel() {
        redrawNeeded = false;
        updateCarousel();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        int color = graphics.getColor();
        drawSprite(0, 64, -1, 33, 0);
        drawSprite(1, 14, -1, 24, 0);
        drawSprite(2, 112, -1, 20, 0);
        graphics.setColor(0);
        graphics.fillRect(0, -7, 129, 129);
        // The header moves up once the zoomed item reaches y = 112.
        drawHeader(0, (selectedY >> 16) + 30 < 142 ? 30 : 24);
        graphics.setColor(16711680);
        textLine = 0;
        drawText(1, texts[45], 64, maxOf(3, 8) + (bounceOffset(1) << 1) / 3, 17);
        drawSprite(8 + leftItem, leftX >> 16, 58, 17, 0);
        drawSprite(8 + rightItem, rightX >> 16, 58, 17, 0);
        drawSprite(8 + backItem, farRightX >> 16, 58, 17, 0);
        drawSprite(8 + backItem, farLeftX >> 16, 58, 17, 0);
        // Arrows are drawn only while the carousel is idle and unzoomed.
        if (rotateDir == 0 && !zooming && arrowsVisible && selectedY <= 3801088) {
            graphics.setColor(16711680);
            fillRectsScaled(38, 73, leftArrowRects, 0, leftArrowRects.length, 512, 0);
            fillRectsScaled(90, 73, rightArrowRects, 0, rightArrowRects.length, 512, 0);
        }
        if (rotateDir == 0) {
            // While not rotating, the selected sprite is clipped to a fixed window. The zoom
            // therefore slides it out of view instead of over the rest of the screen.
            clipTo(42, 58, 45, 78);
        }
        drawSprite(8 + selectedItem, centerX >> 16, selectedY >> 16, 17, 0);
        clipTo(0, 0, 128, 128);
        drawSoftKeys(6, 7);
        graphics.setColor(color);
    }

    // Advances the rotate and zoom animations of the item carousel (positions in 16.16 fixed point)
    private static void updateCarousel() {
        // Elapsed time is in the same milliseconds as currentTime.
        int elapsed = currentTime - animStart;
        if (rotateDir != 0) {
            if (rotateDir > 0) {
                // 24672 units per ms for 170 ms is 4194240, just under 64 << 16. One rotation
                // therefore moves every sprite by one slot.
                centerX = 4194304 + elapsed * 24672;
                leftX = elapsed * 24672;
                rightX = 8388608 + elapsed * 24672;
                farLeftX = -4194304 + elapsed * 24672;
                farRightX = 12582912 + elapsed * 24672;
            } else {
                centerX = 4194304 - elapsed * 24672;
                leftX = -(elapsed * 24672);
                rightX = 8388608 - elapsed * 24672;
                farLeftX = -4194304 - elapsed * 24672;
                farRightX = 12582912 - elapsed * 24672;
            }
            // When a rotation finishes, the indices shift and the positions snap to exact slots.
            // This removes the 64-unit shortfall and any overshoot from a late frame.
            if (elapsed >= 170) {
                // Sprites moving left (rotateDir < 0) bring the next item into the centre, so the
                // indices increase.
                if (rotateDir < 0) {
                    selectedItem++;
                    if (selectedItem > 3) {
                        selectedItem = 0;
                    }
                    leftItem++;
                    if (leftItem > 3) {
                        leftItem = 0;
                    }
                    rightItem++;
                    if (rightItem > 3) {
                        rightItem = 0;
                    }
                    backItem++;
                    if (backItem > 3) {
                        backItem = 0;
                    }
                } else {
                    selectedItem--;
                    if (selectedItem < 0) {
                        selectedItem = 3;
                    }
                    leftItem--;
                    if (leftItem < 0) {
                        leftItem = 3;
                    }
                    rightItem--;
                    if (rightItem < 0) {
                        rightItem = 3;
                    }
                    backItem--;
                    if (backItem < 0) {
                        backItem = 3;
                    }
                }
                rotateDir = 0;
                centerX = 4194304;
                leftX = centerX - 4194304;
                rightX = centerX + 4194304;
                farLeftX = -4194304;
                farRightX = 12582912;
            }
        }
        if (zooming) {
            // Over 300 ms the item drops by 300 * 11796 = 3538800, from 58 to almost 112 pixels,
            // while the neighbours slide off both edges.
            if (elapsed < 300) {
                selectedY = 3801088 + elapsed * 11796;
                leftX = -(elapsed * 24672);
                rightX = 8388608 + elapsed * 24672;
                farLeftX = -4194304 - elapsed * 24672;
                farRightX = 12582912 + elapsed * 24672;
                return;
            }
            // From 300 to 800 ms the item holds at 112 << 16 (7340032), then the selection
            // completes.
            if (elapsed >= 800) {
                zooming = false;
                selectionDone = true;
                if (fromScoreEntry) {
                    showScreen(12);
                } else {
                    finishMenu();
                }
                return;
            }
            selectedY = 7340032;
        }
    }

    private static void handleCarouselKey(int key) {
        // Keys are ignored while a rotation or zoom is running, so a second press cannot restart
        // the animation part way through.
        if (!zooming && rotateDir == 0) {
            if (isKey(key, 131091)) {
                rotateDir = -1;
                animStart = currentTime;
                playSound(9, 1);
                // Updating at once applies the elapsed = 0 positions before the next draw.
                updateCarousel();
                return;
            }
            if (isKey(key, 131089)) {
                rotateDir = 1;
                animStart = currentTime;
                playSound(9, 1);
                updateCarousel();
                return;
            }
            if (isKey(key, 196612)) {
                zooming = true;
                animStart = currentTime;
                playSound(8, 1);
                menuReady = false;
                return;
            }
            if (isKey(key, 43)) {
                rotateDir = 0;
                playSound(32, 1);
                playEffect(14, 1);
                menuReady = false;
                return;
            }
        }
    }

    private static void updateTimer() {
        // Fires at most once per frame. Resetting to currentTime, not adding 100, means a late
        // frame delays every later tick instead of catching up.
        if (currentTime - lastTimerTick >= 100) {
            lastTimerTick = currentTime;
            onTimer();
        }
    }

    // Fills the screen (or the menu window) with random coloured stripes
    private static void drawNoise() {
        boolean windowed = false;
        if (menuOpen || menuReady || overlayVisible) {
            windowed = true;
        }
        if (windowed) {
            beginWindow();
        }
        int bottom = windowed ? 110 : 128;
        int stripeHeight;
        for (int top = windowed ? 3 : 0; top <= bottom; top += stripeHeight) {
            // For a non-negative random value, stripes are 3 to 7 pixels high.
            stripeHeight = 5 + (-2 + nextRandom() % 5);
            int stripeColor = nextRandom() % 16777216;
            graphics.setColor(stripeColor);
            if (top + stripeHeight > bottom) {
                // The last stripe is cut to end on the bottom row itself, because the bottom is
                // inclusive.
                stripeHeight = bottom - top + 1;
            }
            if (windowed) {
                graphics.fillRect(10, top, 109, stripeHeight);
            } else {
                graphics.fillRect(0, top, 128, stripeHeight);
            }
        }
        if (windowed) {
            endWindow();
        }
    }

    private static void initIntro() {
        introTime = 0;
        introComplete = false;
        introPoints = loadInts(0, 62, 660, (int[]) null);
        // Entries 0 and 1 are the clip width and height, and point pairs start at index 3, hence
        // (length - 3) >> 1. Note that "-" binds tighter than ">>".
        introPointCount = introPoints.length - 3 >> 1;
        introPointIndex = 0;
    }

    private static boolean isNotFireKey(int key) {
        if (!isKey(key, 196612)) {
            return true;
        }
        return false;
    }

    private static void updateIntro() {
        introTime += frameTime;
        // Tested after the increment, this fires on the frame whose next step would pass 7800 ms.
        if (introTime <= 7800 && introTime + frameTime >= 7800) {
            playSound(2, 1);
        }
    }

    private static void drawIntro() {
        if (introTime >= 13000) {
            // After 13 seconds the intro ends itself by feeding a key press through the normal
            // handler.
            instance.keyPressed(keyCodes[4] - 50);
        }
        if (skipRequested) {
            introComplete = false;
        }
        if (!introComplete) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
        }
        // Timeline: three sprites each for 1.5 s, then stripes, flag fades, the banner, and
        // finally the point reveal after 9.5 s.
        if (introTime <= 1500) {
            drawSprite(15, 64, 64, 3, 0);
            return;
        }
        if (introTime <= 3000) {
            drawSprite(16, 64, 64, 3, 0);
            return;
        }
        if (introTime <= 4500) {
            drawSprite(17, 64, 64, 3, 0);
            return;
        }
        if (introTime <= 5000) {
            // (introTime - 4500) * 5 / 500 runs from 0 to 5, so 1 to 6 stripes appear over half a
            // second. Five or more draws them all.
            drawStripes(10, 1 + (introTime - 4500) * 5 / 500);
            return;
        }
        if (introTime <= 7500) {
            // The angle goes 0 to 90 over 2.5 s. The >> 14 treats table entries as 2.14 fixed
            // point, so the width grows from 10 to 101, the white block's width.
            int angle = (introTime - 5000) * 90 / 2500;
            drawStripes(maxOf(10 + (sineTable[angle % 360] * 91 >> 14), 10), 5);
            return;
        }
        if (introTime <= 8100) {
            drawWhiteBlock();
            int topColor;
            int middleColor;
            int bottomColor;
            if (introTime <= 7800) {
                // Both fade halves pass an argument from 0 down to -256 over their 300 ms.
                int fade = fadeLevel((7500 - introTime << 8) / 300);
                int grey = fade | fade << 8 | fade << 16;
                topColor = grey;
                middleColor = grey;
                bottomColor = grey;
            } else {
                int fade = fadeLevel((7800 - introTime << 8) / 300);
                topColor = blendColor(16777215, 39679, fade);
                middleColor = blendColor(16777215, 13261, fade);
                bottomColor = blendColor(16777215, 13261, fade);
            }
            drawFlag(topColor, middleColor, bottomColor);
            return;
        }
        if (introTime <= 9500) {
            drawWhiteBlock();
            drawIntroFlag();
            if (introTime <= 8250) {
                int fade = fadeLevel((8250 - introTime << 8) / 700);
                graphics.setColor(blendColor(16711680, 16777215, fade));
                graphics.fillRect(13, 82, 102, fade * 7 / 256);
            } else {
                drawSprite(12, 64, 82, 17, 0);
            }
            return;
        }
        if (!introComplete) {
            drawWhiteBlock();
            drawIntroFlag();
            drawSprite(12, 64, 82, 17, 0);
            introComplete = true;
        }
        if (!skipRequested && introPointIndex >= introPointCount) {
            clipTo(0, 0, 128, 128);
            return;
        }
        // 2500 / introPointCount ms per point reveals every point in about 2.5 s. The + 1
        // guarantees progress each frame. introPointCount must be between 1 and 2500, or the
        // divisor is zero.
        int pointsThisFrame = frameTime / (2500 / introPointCount) + 1;
        if (skipRequested) {
            // A skip redraws every point already revealed, starting from the first, in this same
            // frame, because the screen was just cleared.
            pointsThisFrame += introPointIndex;
            introPointIndex = 0;
        }
        for (int drawn = 0; drawn < pointsThisFrame && introPointIndex < introPointCount; drawn++) {
            clipTo(64 - (spriteWidth(18) >> 1) + introPoints[3 + (introPointIndex << 1)],
                    23 + introPoints[3 + (introPointIndex << 1) + 1], introPoints[0], introPoints[1]);
            drawSprite(18, 64 - (spriteWidth(18) >> 1), 23, 20, 0);
            introPointIndex++;
        }
        clipTo(0, 0, 128, 128);
    }

    private static void drawIntroFlag() {
        drawFlag(39679, 13261, 13261);
    }

    private static void drawFlag(int topColor, int middleColor, int bottomColor) {
        graphics.setColor(topColor);
        graphics.fillRect(37, 57, 55, 5);
        graphics.setColor(middleColor);
        graphics.fillRect(37, 62, 55, 5);
        graphics.setColor(bottomColor);
        graphics.fillRect(37, 67, 55, 5);
        drawSprite(19, 64, 52, 17, 0);
    }

    private static void drawWhiteBlock() {
        drawStripes(101, 5);
    }

    private static void drawStripes(int width, int count) {
        int left = 64 - (width >> 1);
        if (count >= 1) {
            graphics.setColor(16777215);
            graphics.fillRect(left, 52, width, 5);
        }
        if (count >= 2) {
            graphics.setColor(16777215);
            graphics.fillRect(left, 57, width, 5);
        }
        if (count >= 3) {
            graphics.setColor(39679);
            graphics.fillRect(left, 62, width, 5);
        }
        if (count >= 4) {
            graphics.setColor(13261);
            graphics.fillRect(left, 67, width, 5);
        }
        if (count >= 5) {
            graphics.setColor(102);
            graphics.fillRect(left, 72, width, 5);
        }
        drawSprite(21, 64, 52, 17, 0);
    }

    private static void initMenu() {
        lastTimerTick = 0;
        resetTimers();
        confirmMode = false;
        fromScoreEntry = false;
        resetScoreView();
        enteringName = false;
        playerName = "";
        scoreRank = -1;
        scoreValue = 0;
        scoreExtra = 0;
    }

    private static void handleCommand(int command) {
        if (command == 1) {
            fromScoreEntry = false;
            showScreen(11);
            return;
        }
        if (command == 18) {
            showScreen(6);
            return;
        }
        if (command == 27) {
            fromScoreEntry = true;
            showScreen(13);
            return;
        }
        if (command == 17) {
            // An item outside 0..3 starts no mode, but stateChanged is still set.
            if (selectedItem == 0) {
                startFirstMode();
            } else if (selectedItem == 1) {
                startSecondMode();
            } else if (selectedItem == 2) {
                startThirdMode();
            } else if (selectedItem == 3) {
                startFourthMode();
            }
            stateChanged = true;
            return;
        }
        if (command == 13) {
            stateChanged = true;
            leaveScreen(false);
        }
    }

    private static void finishMenu() {
        enterGame();
        stateChanged = true;
    }

    private static void paintBackground() {
        drawBackground();
    }

    private static void drawScreen(int screen) {
        if (screen == 11) {
            drawCarousel();
            return;
        }
        if (screen == 13) {
            drawInfoScreen();
            return;
        }
        if (screen == 12) {
            if (enteringName) {
                if (!nameEntryPending()) {
                    playerName = "";
                    for (int letter = 0; letter < 3; letter++) {
                        playerName = new StringBuffer().append(playerName).append(letterAt(nameLetters[letter]))
                                .toString();
                    }
                    // The chosen letters are stored before the score is submitted, so the next
                    // entry starts from them.
                    saveData[5] = (byte) nameLetters[0];
                    saveData[6] = (byte) nameLetters[1];
                    saveData[7] = (byte) nameLetters[2];
                    saveRecords();
                    scoreRank = submitScore(playerName, scoreValue, scoreExtra);
                    // Ranks 5 and above open on the last page and lower ranks on the first.
                    if (scoreRank >= 5) {
                        scorePage = scorePageCount;
                        scorePage--;
                    } else {
                        scorePage = 0;
                    }
                    enteringName = false;
                    return;
                }
                drawNameEntry();
                return;
            }
            int row = 0;
            drawSprite(0, 64, -1, 33, 0);
            drawSprite(1, 14, -1, 24, 0);
            drawSprite(2, 112, -1, 20, 0);
            graphics.setColor(0);
            graphics.fillRect(0, -7, 129, 129);
            drawWindowFrame();
            endWindow();
            graphics.setColor(5483007);
            textLine = 0;
            drawScoreList();
            int lastPage = scorePageCount - 1;
            boolean canScrollUp = false;
            if (scorePage > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (scorePage < lastPage) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
            int column = 0;
            int leftSoftKey = -1;
            int rightSoftKey;
            if (confirmMode) {
                leftSoftKey = 35;
                rightSoftKey = 33;
            } else {
                rightSoftKey = 7;
            }
            drawSoftKeys(leftSoftKey, rightSoftKey);
        }
    }

    private static void handleScreenKey(int key, int screen) {
        if (screen == 11) {
            handleCarouselKey(key);
            return;
        }
        if (screen == 13) {
            handleInfoKey(key);
            return;
        }
        if (screen == 12) {
            if (enteringName) {
                handleNameKey(key);
                return;
            }
            handleScoreKey(key);
        }
    }

    private static void initScreen(int screen) {
        if (screen == 11) {
            initCarousel();
            return;
        }
        if (screen == 13) {
            initInfoScreen();
            return;
        }
        if (screen == 12) {
            initScoreScreen();
        }
    }

    private static void drawBackground() {
        overlayVisible = false;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        // The score screen, and stage 9 in game, keep a plain black background.
        if (screenStack[screenDepth] == 12) {
            return;
        }
        if (inGame && stage == 9) {
            return;
        }
        drawSprite(13, 64, 64, 3, 0);
        if (screenStack[screenDepth] == 0 || screenStack[screenDepth] == 13) {
            drawSprite(14, 64, 2, 17, 0);
            if (screenStack[screenDepth] == 0) {
                drawSprite(12, 64, 30, 17, 0);
            }
        }
    }
}
