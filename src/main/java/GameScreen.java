import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int tileIndices[];
    public static int crc;
    public static int clockBase;
    public static int frameCounter;
    public static final byte ihdrType[] = "IHDR".getBytes();
    public static final byte plteType[] = "PLTE".getBytes();
    public static final byte TRNS_TAG[] = "tRNS".getBytes();
    public static final byte pngEndChunk[] = "IEND".getBytes();
    public static final byte IDAT_TAG[] = "IDAT".getBytes();
    public static short levelTable[][];
    public static boolean isPaused = false;
    /**
     * Holds one PNG chunk's data at a time. The largest is a 4092-byte IDAT (4087 pixel bytes plus
     * a 5-byte block header).
     */
    public static byte readBuffer[] = new byte[4096];
    /**
     * The PNG is built from offset 0 while the raw frame pixels sit at the end, so output and
     * input share this buffer.
     */
    public static byte imageBuffer[] = new byte[17786];
    public static int musicVolume;
    public static boolean canvasReady;
    public static int bitDepth;
    public static int frameHeight;
    public static byte dataBlockB[] = new byte[17786];
    public static int cursorIndex;
    public static Image imageCache[] = new Image[64];
    public static int frameFlags[] = new int[64];
    public static int frameStride;
    public static boolean drawFlags[];
    public static Player players[];
    public static ToneControl toneControls[];
    public static PlayerListener playerListener;
    public static boolean initialized = false;
    public static VolumeControl volumeControl;
    /**
     * MIDP constants: face 64 is proportional and 0 is system, style 1 is bold and 0 is plain, and
     * size 8 is small, 0 medium and 16 large.
     */
    public static Font smallFont = Font.getFont(64, 1, 8);
    public static Font boldMediumFont = Font.getFont(64, 1, 0);
    public static Font fontBold = Font.getFont(64, 1, 16);
    public static Font fontSmall = Font.getFont(0, 0, 8);
    public static int cursor;
    public static int lastKey = -1;
    public static int cachedFontFrame = -1;
    public static Graphics cachedGraphics = null;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int alphaLevel = 128;
    public static int clipHeight = 128;
    public static int frameCount;
    public static int frameTime;
    public static int animStart;
    public static int cursorY2;
    public static boolean blinkState;
    public static int lastBlinkTime;
    public static boolean paused;
    public static int cursorX2;
    public static int cursorY3;
    public static int level;
    public static int averageDelta;
    public static int ammo;
    public static int cursorPos[] = new int[4];
    public static byte rawBytes[];
    public static byte packedBytes[];
    public static short dataTable[];
    public static int frameTable[];
    public static boolean fadeOut;
    public static byte defaultOption;
    public static boolean musicOn;
    public static int resourcePos;
    public static DataInputStream resourceStream;
    public static boolean soundEnabled = true;
    public static String stringTable[] = new String[63];
    public static int itemCounts[] = new int[20];
    public static boolean unlocked[] = new boolean[110];
    public static boolean flagsSmall[] = new boolean[20];
    public static int actionCount = 0;
    public static boolean repaintPending;
    public static Graphics graphics;
    public static boolean saveExists = false;
    public static boolean saveDirty;
    public static ByteArrayOutputStream byteBufOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteBufIn;
    public static DataInputStream dataIn;
    public static boolean gameOver;
    public static boolean stateW2;
    public static boolean menuActive;
    public static boolean dialogActive;
    public static boolean loadingActive;
    public static boolean transitionActive;
    public static GameState gameState;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int tickCount;
    public static Object lock = new Object();
    public static boolean introDone;
    public static boolean enteringName;
    public static boolean bossAlive;
    public static boolean newHighScore;
    public static boolean introActive;
    public static boolean pausedLatch;
    public static int sleepTime;
    public static String statusText;
    public static int keyPressTimes[] = new int[5];
    public static int keyHoldTimes[] = new int[5];
    public static int laneOffsets[] = new int[6];
    public static int menuCursor;
    public static int cursorRow;
    public static int animPhase;
    public static int selectedItem;
    public static int inputMode;
    public static int lastCharTime;
    public static int rowTotal;
    public static int fadeLevel;
    public static int menuOffset;
    public static int menuCount;
    public static String entryNames[];
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    public static byte textAlign;
    public static int pageCount;
    public static int pageIndex;
    public static int lineIndex;
    public static int charIndex;
    public static byte charOffsets[];
    public static byte charData[];
    public static int currentPage;
    public static int limitY;
    public static int digits[];
    public static String labels[];
    public static int listStep;
    public static int lineCount;
    public static int lineHeight;
    public static int mapOriginY;
    public static int lineFlags[] = new int[160];
    public static String lineSuffixes[] = new String[160];
    public static String lineTexts[] = new String[160];
    public static byte lineBreaks[];
    public static int ballX;
    public static int ballY;
    public static boolean drawing;
    public static int ballDirX;
    public static int ballDirY;
    public static int ballY2;
    public static int ballVelocity;
    public static int messageWidth;
    public static String messageText;
    public static Random random;
    public static short sinTable[];
    public static int now;
    public static int frameDelta;
    public static int phase;
    public static int phaseStart;
    public static int boundsWidth;
    public static int boundsHeight;
    public static int centerX;
    public static int explosionX;
    public static int explosionY;
    public static int explosionTimer;
    public static int bonusCount;
    public static int offsetB;
    public static int moveSteps;
    public static int comboCount;
    public static int moveCount;
    public static int hitCount2;
    public static int nextIndex;
    public static int comboCount2;
    public static boolean dirty3;
    public static boolean introDone2;
    public static int bonusTimer;
    public static int continuesLeft;
    public static boolean hurtFlag;
    public static int waveSizes[];
    public static int jumpCount;
    public static int hintCount;
    public static boolean hasBest;
    public static boolean bossEnter;
    public static int deaths;
    public static int buttonState;
    public static boolean bossPhase;
    public static String hintText;
    public static int combo;
    public static int highScore;
    public static int bonus;
    public static boolean animLatch;
    public static boolean dirty2;
    public static int bonusCounter;
    public static int bossPathX[];
    public static int board[];
    public static boolean musicOn2;
    public static int blockSprite[];
    public static int bounceSpriteX[];
    public static int bounceSpriteY[];
    public static int digitWidths[];
    public static int levelLayout2[];
    public static int levelLayout3[];
    public static int levelLayout4[];
    public static int bigFont[];
    public static int dialogFrame[];
    public static int iconSet[];
    public static int hitCount;
    public static int bounceCount;
    public static int bonusValue;
    public static int levelIndex2;
    public static int bricksLeft;
    public static boolean inMenu;
    public static boolean boardDirty;
    public static int livesLeft;
    public static int dragHistory[];
    public static int animTimer;
    public static int animFrame;
    public static int animSpeed;
    public static int animLoops;
    public static int animDelay;
    public static int animStep;
    public static int animPhase2;
    public static int animTotal;
    public static int animIndex;
    public static boolean isMuted;
    public static int bounceCount2;
    public static int bonusValue2;
    public static boolean hidden;
    public static int levelIndex3;
    public static int bricksLeft2;
    public static int framesType2[];
    public static boolean canUpdate;
    public static int livesLeft2;
    public static int frameSprite[];
    public static int blinkCount;
    public static int blinkInterval;
    public static int cursorX;
    public static boolean needsRedraw;
    public static int hudIcons[];
    public static int buttonSprite[];
    public static int framesType4[];
    public static int cameraHistory[];
    public static int buttonBackgroundMask[];
    public static int buttonOutlineMask[];
    public static int enemyXs[];
    public static int cursorY;
    public static int cursorSlot;
    public static int cursorState;
    public static int cursorTimer;
    public static int cursorAnimStart;
    public static int cursorAnimEnd;
    public static int cursorHold;
    public static int cursorRepeat;
    public static int bgScrollOffset;
    public static int animFrame2;
    public static int animTimer2;
    public static int lives;
    public static int gestureY;
    public static int fiveCount;
    public static int airTicks;
    public static boolean gestureActive;
    public static int dragY;
    public static int dragStartX;
    public static int dragStartY;
    public static int fadeLevel2;
    public static int enemyYs[];
    public static int fadeTarget;
    public static int fadeSpeed;
    public static int enemyTypes[];
    public static int comboCount3;
    public static int comboTimer;
    public static int ghostTimers[];
    public static int comboBonus;
    public static int buttonWidth;
    public static int cheatKeys[];
    public static int cheatHits[];
    public static int buttonHeight;
    public static int flashTimer;
    public static int demoKeys[];
    public static int flashColor;
    public static int bestHeight;
    public static int bestWidth;
    public static int alertStart;
    public static BoardSlot layers[];
    public static int layerOrder[];
    public static boolean alertActive;
    public static int cameraTargetY;
    public static int bombCount;
    public static int bombTimer;
    public static int cameraZoom;
    public static int cameraRotation;
    public static int cameraBounds;
    public static int enemyCount2;
    public static int demoDurations[];
    public static int endTime;
    public static int enemySpeed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean glowOn;
    public static boolean blurOn;
    public static int buttonPhase;
    public static int drawFlagX;
    public static int drawFlagY;
    public static int blinkTime;
    public static boolean blinkOn;
    public static int pressStartTime;
    public static int pressScale;
    public static int hudScore;
    public static int demoX[];
    public static int demoY[];
    public static int debugX[];
    public static int debugY[];
    public static int debugFlags[];
    public static boolean enemyAlive[];
    public static int arrowLeft[];
    public static int animFrame3;
    public static int animTime;
    public static int hudTimer;
    public static int hudCombo;
    public static int hudLevelText;
    public static int hudMessageTimer;
    public static int gameState2;
    public static boolean hudBlink;
    public static boolean hudShown;
    public static int phaseStart2;
    public static int phaseEnd;
    public static int round;
    public static int progressWidth;
    public static int progressDivisor;
    public static int flashTime;
    public static int bannerColor;
    public static int bannerAltColor;
    public static int lastLitButton;
    public static boolean buttonLit[];
    public static int offsetX;
    public static int offsetY;
    public static int offsetFade;
    public static int gameMode;
    public static int modeStartTicks;
    public static int modeCountdown;
    public static int distanceTravelled;
    public static int blinkTime2;
    public static int achievementCount;
    public static boolean blinkOn2;
    public static int achievementPoints;
    public static int achievementId;
    public static int achievementTimer;
    public static int ropeFlag;
    public static int swingState;
    public static int swingAngle;
    public static int swingTarget;
    public static int swingRange;
    public static int targetY;
    public static int scrollStep;
    public static int modeEntryTime;
    public static int saveVersion;
    public static int saveChecksum;
    public static int cityEnterTime;
    public static int battleEnterTime;
    public static int loadSlot;
    public static int dropCount;
    public static int dropDistance;
    public static int dropLimit;
    public static int dropX;
    public static int dropPos;
    public static int dropTarget;
    public static int dropGoal;
    public static int angle;
    public static int bounceDir;
    public static int dropPhase;
    public static int dropHeight;
    public static int dropSpeed;
    public static int dropStartTicks;
    public static int settingFlag;
    public static int cheatCode;
    public static int cheatTimer;
    public static boolean achievementFlag;
    public static int creditsY;
    public static boolean settingsDirty;
    public static int creditsSpeed;
    public static int arrowRight[];
    public static int digitMaskB[];
    public static int creditsTimer;
    public static int creditsIndex;
    public static int bonusLevel;
    public static int bonusFlag;
    public static int endingStep;
    public static int endingTimer;
    public static int bonusCarry;
    public static int endingCount;
    public static int demoTimer;
    public static int demoStep;
    public static int angleOffset;
    public static int balance;
    public static int balanceMax;
    public static int debugCounter;
    public static int barCount;
    public static int digitMaskC[];
    public static int spriteGreen[];
    public static int spriteGreenEdge[];
    public static int spriteYellow[];
    public static int spriteYellowEdge[];
    public static int barHeights[];
    public static int glyphAtlas[];
    public static boolean debugOn;
    public static int glyphWidth;
    public static boolean debugPaused;
    public static int glyphPositions[];
    public static int shakeOffsets[];
    public static int starX[];
    public static int starY[];
    public static int starSpeed[];
    public static int particleX[];
    public static int particleY[];
    public static int particleLife[];
    public static int scoreDigits[];
    public static int lastDigit;
    public static int trailX[];
    public static int trailY[];
    public static int timerStart;
    public static int timerEnd;
    public static int comboLimit;
    public static boolean busy;
    public static int exitTimer;
    public static boolean exitRequested;

    // CRC-32 lookup table (reflected polynomial)
    private static void buildCrcTable() {
        tileIndices = new int[256];
        for (int n = 0; n < 256; n++) {
            int value = n;
            for (int k = 0; k < 8; k++) {
                if ((value & 1) != 0) {
                    // 0xEDB88320 is the bit-reversed CRC-32 polynomial of PNG and zlib, so bits
                    // are taken low bit first.
                    value = (0xedb88320 ^ (value >>> 1));
                } else {
                    value = (value >>> 1);
                }
            }
            tileIndices[n] = value;
        }
    }

    private static void updateCrc(byte[] data, int count) {
        // The table is built on first use and kept.
        if (tileIndices == null) {
            buildCrcTable();
        }
        for (int i = 0; i < count; i++) {
            // data[i] is sign-extended for bytes above 127, and & 0xff keeps the index in 0..255.
            crc = (tileIndices[(crc ^ data[i]) & 0xff] ^ (crc >>> 8));
        }
    }

    private static void putIntAt(int pos, int value) {
        readBuffer[pos] = (byte) (value >>> 24);
        readBuffer[pos + 1] = (byte) ((value >>> 16) & 0xff);
        readBuffer[pos + 2] = (byte) ((value >>> 8) & 0xff);
        readBuffer[pos + 3] = (byte) (value & 0xff);
    }

    private static void appendBytes(byte[] data, int count) {
        for (int i = 0; i < count; i++) {
            // clockBase is the write position in imageBuffer.
            imageBuffer[clockBase++] = data[i];
        }
    }

    private static void appendInt(int value) {
        imageBuffer[clockBase++] = (byte) (value >>> 24);
        imageBuffer[clockBase++] = (byte) (value >>> 16);
        imageBuffer[clockBase++] = (byte) (value >>> 8);
        imageBuffer[clockBase++] = (byte) value;
    }

    // Writes one PNG chunk: length, type, data from readBuffer, CRC
    private static void writeChunk(byte[] type, int length) {
        // The CRC covers type and data but not the length. It starts at all ones and is inverted
        // when written, as PNG requires.
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        // Data always comes from readBuffer, so length must not exceed 4096.
        appendBytes(readBuffer, length);
        updateCrc(type, 4);
        updateCrc(readBuffer, length);
        appendInt(~crc);
    }

    // Builds an indexed PNG at the start of imageBuffer from the pixels at dataOffset,
    // using uncompressed deflate blocks; returns the offset after the consumed pixels
    private static int encodePng(int dataOffset) throws Exception {
        clockBase = 0;
        byte[] signature = {
                (byte) 0x89, 'P', 'N', 'G', (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A};
        appendBytes(signature, signature.length);

        // canvasReady is set by the transposed copies, which swap width and height. bitDepth holds
        // the frame width and frameHeight its height.
        final int width = canvasReady ? frameHeight : bitDepth;
        final int height = canvasReady ? bitDepth : frameHeight;
        final int paletteIndex = musicVolume;

        putIntAt(0, width);
        putIntAt(4, height);

        readBuffer[8] = 8; // bit depth
        readBuffer[9] = 3; // color type (indexed)
        readBuffer[10] = 0;
        readBuffer[11] = 0;
        readBuffer[12] = 0;
        writeChunk(ihdrType, 13);

        // Entry 0 is never filled here, and its colour bytes keep what the IHDR data left. Index 0
        // is drawn transparent by the tRNS chunk below.
        for (int entryIdx = 1; entryIdx < levelTable[paletteIndex].length; entryIdx++) {
            short entry = levelTable[paletteIndex][entryIdx];
            // Entries are RGB565, and each channel is widened to 8 bits by repeating its top bits.
            // Red 31 becomes 248+7=255, and green 63 becomes 252+3=255.
            int red = (entry >> 11) & 0x1f;
            readBuffer[entryIdx * 3] = (byte) ((red << 3) + (red >> 2));
            int green = (entry >> 5) & 0x3f;
            readBuffer[(entryIdx * 3) + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = entry & 0x1f;
            readBuffer[(entryIdx * 3) + 2] = (byte) ((blue << 3) + (blue >> 2));
        }
        writeChunk(plteType, (levelTable[paletteIndex].length * 3) + 3);
        // One alpha byte for palette index 0, taken from readBuffer[0]. That is the top byte of
        // width, which is 0 for any width read as an unsigned short, so index 0 is fully
        // transparent.
        writeChunk(TRNS_TAG, 1);

        // Bytes ahead of the pixels in the copied frame, which the blits and renderFrame skip.
        // readFrame and renderFrame both pass cursorIndex, so it is 0.
        frameStride = dataOffset - cursorIndex;
        // zlib header: 0x78 is deflate with a 32K window, and 0x78DA is a multiple of 31 as the
        // check requires. PNG allows the zlib stream to be split across IDAT chunks, so each piece
        // goes out as its own chunk.
        readBuffer[0] = 0x78;
        readBuffer[1] = (byte) 0xda;
        writeChunk(IDAT_TAG, 2);

        // Adler-32 sums over the raw scanlines
        int sumA = 1;
        int sumB = 0;
        int total;
        // Each scanline is a filter byte 0 followed by width pixel bytes. Width 3 and height 2
        // give 8 bytes, with filter bytes at 0 and 4.
        int remaining = total = (1 + width) * height;
        int pixelCount = 0;
        do {
            int block = remaining;
            // 4087 keeps the block plus its 5-byte header within the 4096-byte readBuffer.
            if (remaining > 4087) {
                block = 4087;
            }
            remaining -= block;
            for (int j = 0; j < block; j++) {
                int value = 0;
                // first byte of each scanline is the filter type (0)
                if ((pixelCount % (1 + width)) != 0) {
                    // Pixels are moved into readBuffer before each chunk is written, so the
                    // growing PNG may overwrite pixels already consumed but never unread ones.
                    // This holds as long as the finished PNG fits in imageBuffer.
                    value = imageBuffer[dataOffset];
                    dataOffset++;
                }
                pixelCount++;

                readBuffer[j + 5] = (byte) value;
                // Java bytes are signed, but Adler-32 needs 0..255.
                if (value < 0) {
                    value += 256;
                }

                // Reducing modulo 65521 after every byte keeps both sums far from overflow.
                sumA += value;
                sumB += sumA;
                sumA %= 65521;
                sumB %= 65521;
            }
            if (remaining == 0) {
                // Stored-block header: BFINAL (1 only on the last block) with BTYPE 00, then LEN
                // and its ones' complement NLEN, both little-endian. For 4087 (0x0FF7), LEN is F7
                // 0F and NLEN is 08 F0.
                readBuffer[0] = 1;
            } else {
                readBuffer[0] = 0;
            }
            readBuffer[1] = (byte) (block & 0xff);
            readBuffer[2] = (byte) ((block >>> 8) & 0xff);
            readBuffer[3] = (byte) ((char) -1 - block & 0xff);
            readBuffer[4] = (byte) (((char) -1 - block >>> 8) & 0xff);
            writeChunk(IDAT_TAG, block + 5);
        } while (remaining > 0);

        // Adler-32 of the uncompressed scanlines ends the zlib stream, big-endian. Both sums are
        // below 65521, so the shift loses no bits.
        putIntAt(0, (sumB << 16) + sumA);
        writeChunk(IDAT_TAG, 4);
        writeChunk(pngEndChunk, 0);

        // Keeps the PNG length for Image.createImage.
        frameCounter = clockBase;
        return dataOffset;
    }

    private static void loadPalettes() {
        // isPaused marks the palettes as loaded. It is set only after every entry is read, so a
        // failed read leaves it false and the next call retries.
        if (isPaused) {
            return;
        }
        try {
            openResource("p", 0L);
            // The resource stores counts as unsigned bytes, but readByte is signed, hence the
            // +256.
            int count = resourceStream.readByte();
            if (count < 0) {
                count += 256;
            }
            levelTable = new short[count][];
            for (int i1 = 0; i1 < count; i1++) {
                int len = resourceStream.readByte();
                if (len < 0) {
                    len += 256;
                }
                levelTable[i1] = new short[len];
                // Entry 0 is not read and stays 0, and encodePng skips it as well.
                for (int i2 = 1; i2 < len; i2++) {
                    levelTable[i1][i2] = resourceStream.readShort();
                }
            }
            isPaused = true;
        } catch (Exception e1) {
        }
    }

    private static Image decodeImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    private static void copyFrame(int frameStart, int count) {
        // dataBlockB keeps the untransformed frame, so every variant is built from the original
        // rather than from the previous variant.
        cursorIndex = frameStart;
        for (int i = 0; i < count; i++) {
            dataBlockB[i] = imageBuffer[i + frameStart];
        }
    }

    private static void blitFrame(boolean flipX, boolean flipY) {
        int step;
        int skip;
        canvasReady = false;
        step = 1;
        skip = 0;
        int pos = cursorIndex + frameStride;
        int srcPos = frameStride;
        if (flipX) {
            step = -1;
            // A mirrored row is written backwards and leaves pos one before its start, so skipping
            // 2*width lands on the next row's last pixel. Width 4: row 0 fills p+3..p and ends at
            // p-1, and +8 gives p+7.
            pos += bitDepth - 1;
            if (!flipY) {
                skip = bitDepth * 2;
            }
        }
        if (flipY) {
            // Starts at the last row, where -2*width after a forward row steps back to the row
            // above. With both flips, step is -1 and skip is 0, reversing the whole frame (a
            // 180-degree turn).
            pos += bitDepth * (frameHeight - 1);
            if (!flipX) {
                skip = -bitDepth * 2;
            }
        }
        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < bitDepth; col++) {
                imageBuffer[pos] = dataBlockB[srcPos];
                pos += step;
                srcPos++;
            }
            pos += skip;
        }
    }

    // Transposed copy (90-degree rotations); swaps the stored width and height
    private static void blitFrameFlipped(boolean flipX, boolean flipY) {
        int stepX;
        int stepY;
        // Makes encodePng write frameHeight as the width and bitDepth as the height.
        canvasReady = true;
        imageBuffer[cursorIndex] = dataBlockB[2];
        imageBuffer[cursorIndex + 1] = dataBlockB[3];
        imageBuffer[cursorIndex + 2] = dataBlockB[0];
        imageBuffer[cursorIndex + 3] = dataBlockB[1];
        // Plain transpose: source row r, column c goes to base + r + c*frameHeight. Each source
        // row fills one output column, and stepY returns pos to the top of the next column.
        stepX = frameHeight;
        stepY = (-bitDepth * frameHeight) + 1;
        int pos = cursorIndex + frameStride;
        int srcPos = frameStride;
        // flipX fills output columns from the right, and flipY writes each column bottom-up.
        if (flipX && flipY) {
            stepX = -frameHeight;
            stepY = (frameHeight * bitDepth) - 1;
            pos += (bitDepth * frameHeight) - 1;
        } else if (flipX) {
            stepY = (-frameHeight * bitDepth) - 1;
            pos += frameHeight - 1;
        } else if (flipY) {
            stepY = (frameHeight * bitDepth) + 1;
            stepX = -frameHeight;
            pos += frameHeight * (bitDepth - 1);
        }
        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < bitDepth; col++) {
                imageBuffer[pos] = dataBlockB[srcPos];
                pos += stepX;
                srcPos++;
            }
            pos += stepY;
        }
    }

    private static void renderFrame(int frameIndex) throws Exception {
        for (int i = 0; i < frameStride; i++) {
            imageBuffer[i + cursorIndex] = dataBlockB[i];
        }
        // Codes 1, 3, 6 and 7 are transposed, matching the swap in drawFrameTransformed. Code 2
        // flips both ways, 4 horizontally and 5 vertically.
        switch (frameIndex) {
            case 1:
                blitFrameFlipped(true, false);
                break;

            case 2:
                blitFrame(true, true);
                break;

            case 3:
                blitFrameFlipped(false, true);
                break;

            case 4:
                blitFrame(true, false);
                break;

            case 5:
                blitFrame(false, true);
                break;

            case 6:
                blitFrameFlipped(false, false);
                break;

            case 7:
                blitFrameFlipped(true, true);
                break;
        }
        encodePng(cursorIndex);
    }

    private static int findFrameIndex(int frameType, int flag) {
        // dataTable from 61 gives each frame type's base image slot.
        int index = dataTable[61 + frameType];
        // frameFlags[i] holds the transform code of slot i+1, so the walk returns the slot after
        // the matching flag. A 15 marks a group's last slot and ends the walk there when no code
        // matched.
        if (flag != 0) {
            int flags;
            do {
                if ((flags = frameFlags[index]) == 15) {
                    return index;
                }
                index++;
            } while (flags != flag);
            return index;
        }
        return index;
    }

    private static int getFrameHeight(int frameType) {
        int frameIndex = findFrameIndex(frameType, 0);
        return imageCache[frameIndex].getHeight();
    }

    private static int getFrameWidth(int frameType) {
        int frameIndex = findFrameIndex(frameType, 0);
        return imageCache[frameIndex].getWidth();
    }

    private static void loadFrameGroup(int groupIndex) {
        // dataTable from 54 gives each group's first slot, and the next group's entry is the end
        // bound.
        int i2 = dataTable[54 + groupIndex];
        loadPalettes();
        // A filled first slot means the group is already loaded, so each group is read once.
        if (imageCache[i2] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(groupIndex).toString(), 0L);
            while (i2 < dataTable[54 + (groupIndex + 1)]) {
                onTick(2, i2);
                i2 = readFrame(i2);
            }
            closeResource();
        } catch (Exception e1) {
        }
    }

    private static int readFrame(int frameIndex) {
        try {
            bitDepth = resourceStream.readUnsignedShort();
            frameHeight = resourceStream.readUnsignedShort();
            musicVolume = resourceStream.readUnsignedByte();
            int size = (musicVolume == 255 ? bitDepth * 4 : bitDepth) * frameHeight;
            // Pixels go at the end of imageBuffer so encodePng can build the PNG from offset 0.
            // The last byte stays unused.
            int start = 17786 - size - 1;
            readFully(start, size, imageBuffer);
            // Reset because a transposed variant of an earlier frame leaves it true, which would
            // swap the base image's dimensions.
            canvasReady = false;
            copyFrame(start, size);
            encodePng(start);
            imageCache[frameIndex] = decodeImage(imageBuffer, 0, frameCounter);
            byte readByte = resourceStream.readByte();
            // The low 4 bits count the transformed variants, each stored in the next slot.
            int count = readByte & 0xf;
            if (count > 0) {
                int[] indices = new int[count];
                for (int k = 0; k < count; k++) {
                    indices[k] = resourceStream.readByte();
                }
                for (int k = 0; k < count; k++) {
                    renderFrame(indices[k]);
                    imageCache[frameIndex + 1] = decodeImage(imageBuffer, 0, frameCounter);
                    // The code is recorded on the slot before its variant, and findFrameIndex
                    // relies on this one-slot offset.
                    frameFlags[frameIndex] = indices[k];
                    frameIndex++;
                }
                // 15 marks the group's last slot. It is written only when variants exist.
                frameFlags[frameIndex] = 15;
            }
        } catch (Exception exception) {
        }
        // Even on a read error this advances at least one slot, so loadFrameGroup's loop always
        // reaches its end bound.
        return frameIndex + 1;
    }

    private static void drawFrameTransformed(int frameType, int x, int y, int anchor, int transform) {
        int frameW = getFrameWidth(frameType);
        int frameH = getFrameHeight(frameType);
        // Sizes come from the base image, so transposed codes swap them before anchoring.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = frameW;
            frameW = frameH;
            frameH = swap;
        }
        int dx = x - anchorOffsetX(anchor, frameW);
        int dy = y - anchorOffsetY(anchor, frameH);
        int frameIndex = findFrameIndex(frameType, transform);
        // MIDP treats anchor 0 as TOP|LEFT, and anchoring is already applied through dx and dy.
        graphics.drawImage(imageCache[frameIndex], dx, dy, 0);
    }

    private static void setVolume(int level) {
        if (players != null) {
            // Maps 0..64 to 0..100 (level*100/64; *256>>8 leaves it unchanged), then clamps to
            // 0..99. Level 32 gives 50, and 64 gives 100, which is held at 99.
            int vol = ((level * 100) >> 6) * 256 >> 8;
            if (vol > 99) {
                vol = 99;
            } else if (vol < 0) {
                vol = 0;
            }
            for (int i3 = 0; i3 < 32; i3++) {
                if (players[i3] != null) {
                    // JSR-135 resolves a short control name in javax.microedition.media.control.
                    // volumeControl ends up holding the last player's control.
                    volumeControl = (VolumeControl) players[i3].getControl("VolumeControl");
                    volumeControl.setLevel(vol);
                }
            }
        }
    }

    private static void initSound() {
        int i1;
        drawFlags = new boolean[6];
        playerListener = new PlayerListener() {
            public final void playerUpdate(Player player, String event, Object data) {
            }
        };
        // 32 slots, matching the loop in setVolume, and all start empty.
        players = new Player[32];
        for (i1 = 0; i1 < 6; i1++) {
            drawFlags[i1] = false;
        }
        initialized = true;
    }

}
