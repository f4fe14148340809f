import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * CRC-32 table of 256 entries, built on first use by updateCrc. crc holds the running value of
     * the chunk being written: writeChunk starts it at -1 and stores its complement.
     */
    public static int crcTable[];
    public static int crc;
    /**
     * pngWritePos is where the next PNG byte goes in imageBuffer. pngLength is the size of the
     * last finished PNG, which readFrame passes to decodeImage.
     */
    public static int pngWritePos;
    public static int pngLength;
    public static final byte IHDR_TAG[] = "IHDR".getBytes();
    public static final byte PLTE_TAG[] = "PLTE".getBytes();
    public static final byte TRNS_TAG[] = "tRNS".getBytes();
    public static final byte IEND_TAG[] = "IEND".getBytes();
    public static final byte IDAT_TAG[] = "IDAT".getBytes();
    public static short paletteTable[][];
    public static boolean palettesLoaded = false;
    /**
     * Staging area for one chunk's data. writeChunk copies it after the length and type and feeds
     * it to the CRC. The stored deflate blocks in encodePng are sized so that a block plus its
     * 5-byte header fits these 4096 bytes.
     */
    public static byte chunkData[] = new byte[4096];
    /**
     * Shared work buffer of 17786 bytes. readFrame reads a frame's raw pixels into its tail, and
     * encodePng builds the PNG from offset 0 toward them.
     */
    public static byte imageBuffer[] = new byte[17786];
    public static int framePalette;
    public static boolean frameTransposed;
    public static int frameWidth;
    public static int frameHeight;
    public static byte frameCopy[] = new byte[17786];
    public static int frameOffset;
    /**
     * One decoded image per slot. A group's frames fill consecutive slots from dataTable[54 +
     * group], and each base frame is followed by the variants built from it.
     */
    public static Image imageCache[] = new Image[64];
    public static int frameFlags[] = new int[64];
    public static int frameHeaderSize;
    public static boolean soundGroupLoaded[];
    public static Player players[];
    public static ToneControl toneControls[];
    public static PlayerListener playerListener;
    public static boolean initialized = false;
    public static VolumeControl volumeControl;
    public static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int cursor;
    public static int lastSoundId = -1;
    public static int cachedFontFrame = -1;
    public static Graphics cachedGraphics = null;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int screenW = 128;
    public static int clipHeight = 128;
    public static int frameCount;
    public static int frameTime;
    public static int previousTime;
    public static int clockDelta;
    public static boolean blinkState;
    public static int lastBlinkTime;
    public static boolean paused;
    public static int cursorX2;
    public static int cursorY3;
    public static int level;
    public static int averageDelta;
    public static int ammo;
    public static int cornerValues[] = new int[4];
    public static byte saveData[];
    public static byte packedBytes[];
    public static short dataTable[];
    public static int frameTable[];
    public static boolean fadeOut;
    public static byte defaultVolume;
    public static boolean musicOn;
    public static int resourcePos;
    public static DataInputStream resourceStream;
    public static boolean soundEnabled = true;
    /**
     * Up to 63 strings filled by loadStrings. Each string goes to the index stored with it in the
     * resource, so a later group overwrites an earlier one at the same index.
     */
    public static String stringTable[] = new String[63];
    /**
     * Pending key codes, already offset by 50. keyPressed writes them under lock and processKeys
     * drains them. At most 20 can wait, and further presses are dropped until the next drain.
     */
    public static int keyQueue[] = new int[20];
    /**
     * Held state per offset key code. The 110 entries cover raw codes -50 to 59, which includes
     * the MIDP digit codes 48 to 57 at indices 98 to 107.
     */
    public static boolean keysDown[] = new boolean[110];
    public static boolean flagsSmall[] = new boolean[20];
    public static int keyQueueLength = 0;
    public static boolean dirty2;
    public static Graphics graphics;
    public static boolean saveExists = false;
    public static boolean paintFinished;
    public static ByteArrayOutputStream byteBufOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteBufIn;
    public static DataInputStream dataIn;
    public static boolean gameInProgress;
    public static boolean gameScreenActive;
    public static boolean isMuted;
    public static boolean hidden;
    public static boolean paintRequested;
    public static boolean needsRedraw;
    public static GameState gameState;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int lastActivityTime;
    /**
     * Guards keyQueue, keyQueueLength and keysDown between the UI thread and the game thread. run
     * also waits on it while idle, so keyPressed's notify wakes the loop.
     */
    public static Object lock = new Object();
    public static boolean drawing;
    public static boolean menuClosed;
    public static boolean introShowing;
    public static boolean confirmShowing;
    public static boolean introStarted;
    public static boolean sessionStarted;
    public static int confirmItem;
    public static String statusText;
    public static int screenStack[] = new int[5];
    public static int savedSelections[] = new int[5];
    public static int menuItems[] = new int[6];
    public static int menuDepth;
    public static int menuSelection;
    public static int itemCount;
    public static int menuKind;
    public static int menuTitle;
    public static int listFirstRow;
    public static int pendingMenu;
    public static int pendingPauseMenu;
    public static int textFirstLine;
    public static int listVisibleRows;
    public static String entryNames[];
    public static int nameIndex;
    public static int charMode;
    public static int lastLetterKey;
    public static int lastLetterTime;
    public static byte charIndex;
    public static int nameListFirstRow;
    public static int nameListVisibleRows;
    public static int nameCount;
    public static int maxNames;
    public static byte charOffsets[];
    public static byte charData[];
    public static int currentPage;
    public static int lastSelection;
    public static int shownScores[];
    public static String highScoreNames[];
    public static int textScrollStep;
    public static int textScrollCount;
    public static int scrollSpeed;
    public static int maxFirstLine;
    public static int lineFlags[] = new int[160];
    public static String lineSuffixes[] = new String[160];
    public static String lineTexts[] = new String[160];
    public static byte lineBreaks[];
    public static int wrapFont;
    public static int wrapWidth;
    public static boolean drawing2;
    public static int wrapHeight;
    public static int ballDirY;
    public static int ballY2;
    public static int ballVelocity;
    public static int messageWidth;
    public static String wrappedText;
    public static Random random;
    /** Sine table indexed in degrees (0..359), scaled by 16384. */
    public static short sinTable[];
    public static int now;
    public static int frameDelta;
    public static int phase;
    public static int phaseStart;
    public static int boundsWidth;
    public static int boundsHeight;
    public static int loadedScoreMode;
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
    public static boolean carouselActive;
    public static int lastTimerTick;
    public static int introTime;
    public static boolean introComplete;
    public static int introPoints[];
    public static int introPointCount;
    public static int introPointIndex;
    public static boolean viewingScores;
    public static boolean showingGameResult;
    public static int listScroll;
    public static int scoreScrollCount;
    public static boolean enteringName;
    public static String playerName;
    public static int scoreRank;
    public static int entryScore;
    public static int scoreExtra;
    public static boolean nameConfirmed;
    public static boolean nameLettersLoaded;
    public static int nameSlot;
    public static int nameLetters[];
    /**
     * Brick grid of 9 columns by 5 rows, indexed row * 9 + col. A positive value is a brick's
     * remaining hit points (1 to 3), which also picks its colour. 0 is empty, and -5 to -8 are the
     * steps of a break animation.
     */
    public static int board[];
    public static boolean boardAllocated;
    public static int levelBoard0[];
    public static int levelBoard1[];
    public static int levelBoard2[];
    public static int levelBoard3[];
    public static int levelBoard4[];
    public static int levelBoard5[];
    public static int levelBoard6[];
    public static int levelBoard7[];
    public static int levelBoard8[];
    public static int levelBoard9[];
    public static int brickScore;
    public static int shownBrickScore;
    public static int bonusValue;
    public static int brickLevel;
    public static int bricksLeft;
    public static boolean bricksCleared;
    public static boolean hasDropped;
    public static int livesLeft;
    public static int blockSprite[];
    public static int animTimer;
    public static int breakingBricks;
    public static int ballX;
    public static int ballY;
    public static int prevBallX;
    public static int prevBallY;
    public static int ballVelX;
    public static int ballVelY;
    public static int lastSpeedUpTime;
    public static boolean ballLaunched;
    public static int paddleX;
    public static int accumulator;
    public static boolean newHighScore;
    public static int walkFrame;
    public static int walkFrameX;
    public static int walkFrames[];
    public static boolean hitAnimActive;
    public static int hitAnimStart;
    public static int hitAnimFrames[];
    public static int revealCol;
    public static int revealRow;
    public static int lastRevealTime;
    public static boolean revealDone;
    // Level layouts, one per level 0-4 plus the one used by every later level
    public static int layoutLevel0[];
    public static int layoutLevel1[];
    public static int layoutLevel2[];
    public static int layoutLevel3[];
    public static int layoutLevel4[];
    public static int layoutLaterLevels[];
    public static int currentLayout[];
    public static int catcherLevel;
    public static int layoutLength;
    public static int firstActive;
    public static int nextSpawn;
    public static int finishedCount;
    public static int lastSpawnTime;
    public static int retiredInRange;
    public static int lastAnimStepTime;
    public static int playStartTime;
    public static int catcherScore;
    public static int shownScore;
    public static int lives;
    public static int gestureY;
    public static int fiveCount;
    public static int rangeStart;
    public static boolean scoreQualifies;
    public static int poseHeldMs;
    public static int lastCatchTime;
    public static int powerFill;
    public static int shownBonus;
    public static int framesType1[];
    public static int type1Width;
    public static int type1Height;
    public static int framesType2[];
    public static int type2Width;
    public static int type2Height;
    public static int framesType5[];
    public static int type5Width;
    public static int type5Height;
    public static int hudIcons[];
    public static int framesType3[];
    public static int type3Width;
    public static int type3Height;
    public static int framesType4[];
    public static int type4Width;
    public static int type4Height;
    public static int refHeight;
    public static int refWidth;
    public static BoardSlot catcherObjects[];
    public static int objectColors[];
    public static boolean dangerSfxPlaying;
    public static int dangerSfxStartMs;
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
    public static int roundCount;
    public static int roundScore;
    public static int bonusScore;
    public static int slotsLives;
    public static boolean inputLocked;
    public static int resetTime;
    public static int pressScale;
    public static int hudScore;
    public static int entryX[];
    public static int entryY[];
    public static int entryType[];
    public static int debugY[];
    public static int debugFlags[];
    public static boolean entryActive[];
    public static int slotMarkerRects[];
    public static int stepCount;
    public static int startTime;
    public static int slotsState;
    public static int selectionTime;
    public static int slotsStateTime;
    public static int menuOffset;
    public static int scrollOffset;
    public static boolean hudBlink;
    public static boolean hudShown;
    public static int menuStartTime;
    public static int timeBarColor;
    public static int highlightColor;
    public static int progressWidth;
    public static int progressDivisor;
    public static int flashTime2;
    public static int bannerColor;
    public static int bannerAltColor;
    public static int lastLitButton;
    public static boolean slotUsed[];
    public static int selectedSlot;
    public static int menuScrollX;
    public static int menuScrollY;
    public static int progressValue;
    public static int gamePhase;
    public static int modeStartTicks;
    public static int triesLeft;
    public static int totalScore;
    public static int scoreBlinkTime;
    public static boolean scoreBlinkOn;
    public static int poseOffset;
    public static int poseMode;
    public static int poseFrame;
    public static int poseStep;
    public static int poseTime;
    public static int ropeFlag;
    public static int jumpPhase;
    public static int jumperX;
    public static int bodyY;
    public static int flightSpan;
    public static int flightHeight;
    public static int flightDuration;
    public static int modeEntryTime;
    public static int flightSpeed;
    public static int flightFrame;
    public static int lastSwingTick;
    public static int landingTime;
    public static int arcStartX;
    public static int dropCount;
    public static int bonusArcHeight;
    public static int initialOffset;
    public static int recoilOffset;
    public static int swingPos;
    public static int swingMin;
    public static int swingMax;
    public static int angle;
    public static int swingDirection;
    public static int meterPhase;
    public static int cursorPos;
    public static int meterSpeed;
    public static int meterStartTime;
    public static int flashStartTime;
    public static boolean panelFlashOn;
    public static int blinkTime;
    public static boolean blinkFlag;
    public static int lastBlockIndex;
    public static int blockScores[];
    public static int blockPositions[];
    public static int scoreSum;
    public static int distance;
    public static int markerPos;
    public static int ghostPos;
    public static int ghostColor;
    public static int ghostOutlineColor;
    public static int markerScore;
    public static int bonusDistance;
    public static int bonusCarry;
    public static int flashBlock;
    public static int flashCount;
    public static int flashTime;
    public static int cameraX;
    public static int characterOffset;
    public static int rigOffset;
    public static int standSprite[];
    public static int flightSprite1[];
    public static int landSprite[];
    public static int flightSprite0[];
    public static int flightSprite2[];
    public static int scenerySpriteNear[];
    public static int scenerySpriteFar[];
    public static boolean gameFinished;
    public static int selectedGame;
    public static boolean selectionDone;
    public static int arrowLeft[];
    public static int arrowRight[];
    public static int digitMaskB[];
    public static int digitMaskC[];
    public static int spriteGreen[];
    public static int spriteGreenEdge[];
    public static int spriteYellow[];
    public static int spriteYellowEdge[];
    public static int logoRects[];
    public static int logoRectCount;
    public static int glyphAtlas[];
    public static int glyphPositions[];
    public static int glyphAtlasLength;
    public static int glyphOffset;
    public static int glyphWidth;
    public static boolean overlayVisible;
    public static int lastDigit;
    public static boolean dirty;
    /** ms of System.currentTimeMillis at the first resetTimer; frameTime counts from it. */
    public static long startMs;
    /** Set by showNotify; processKeys then pauses a running game. */
    public static boolean resumed;
    /** Data block 0, read once by loadIntBlock and loadByteBlock. */
    public static byte blockData[];
    /** The sound group each player was loaded from. */
    public static byte soundGroups[] = new byte[34];
    /** Score tables of modes 0..3: scores in 0..9 and extras in 10..19, best first. */
    public static int scoreTables[][];
    public static String scoreNames[][];

    /**
     * These are the values of phase. updateCatcher also compares phase against the raw numbers 0 to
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
     * Positions such as ballX, ballY and paddleX use 12 fractional bits. For example,
     * 262144 >> 12 = 64 pixels.
     */
    private static final int FIXED_POINT_SHIFT = 12;
    /**
     * Values of gestureY, the pose the catcher player holds. Only 1 to 3 are chosen by keys and
     * can catch. 0 is the rest pose, 4 is set when a life is lost, and 6 alternates with 0 while a
     * level is cleared.
     */
    private static final int MOVE_ROW_LEFT = 0;
    private static final int MOVE_ROW_RIGHT = 1;
    private static final int MOVE_COLUMN_UP = 2;
    private static final int MOVE_COLUMN_DOWN = 3;
    private static final int MOVE_FALLING = 4;
    private static final int MOVE_ROTATE_LEFT_RIGHT = 5;
    private static final int MOVE_ROTATE_UP_DOWN = 6;

	// ── Game Engine ──────────────────────────────────────────────────────────

	private static final int FADE_STATE_START=17;   // states 17-20 play the hit fade
	private static final int LIFE_OBJECT_TYPE=         5;
	private static final int STRAIGHT_OBJECT_TYPE=           4;

	/**
	 * Catcher phases under their own names. drawFrame uses these, while updateCatcher and
	 * handleCatcherKey use the brick names and raw numbers for the same values.
	 */
	private static final int PHASE_INTRO                 = 0;
	private static final int PHASE_WAIT_START                 = 1;
	private static final int PHASE_COUNTDOWN                     = 2;
	private static final int PHASE_RUNNING                 = 3;
	private static final int PHASE_LIFE_LOST      = 4;
	private static final int PHASE_MISS      = 5;
	private static final int PHASE_LEVEL_CLEAR                     = 6;
	private static final int PHASE_END                     = 7;

	/** Fixed-point fraction bits of the sine table. */
	private static final int FP                          = 14;

    /** State of one of the 100 catcher objects. */
    static final class BoardSlot {
        /**
         * Starts as the object's type from the layout (1 to 5, or -3). It becomes 13 to 16 while
         * bouncing after a catch, 17 to 20 while fading, 21 when finished, and -64 marks an unused
         * slot.
         */
        public int state;
        /**
         * World units. drawSprites divides x by 5349 and y by 6026 to get pixels, then adds the
         * field origin (15, 13).
         */
        public int x;
        /**
         * World units per 1024 ms, added by moveSprites as speed * frameDelta >> 10. A catch
         * negates it so the object flies back.
         */
        public int speed;
        public int y;
        /**
         * Arc length picked at spawn. It sets the start offset through computeOffset and, with
         * startX, the arc period.
         */
        public int span;
        /**
         * 0 for the high arc, which peaks 39 px above the bottom lane, and 1 for the low arc,
         * which peaks 20 px above it.
         */
        public int arc;
        /**
         * 0 is the bottom lane, 1 the middle and 2 the top. A catch needs this to equal getSlotRow
         * for the current pose.
         */
        public int lane;
        /**
         * Spawn x minus the start offset. projectX adds its magnitude to the distance travelled,
         * so objects can enter part way along their arc.
         */
        public int startX;
        /**
         * The type from the layout. It is kept while state changes, so drawing still knows which
         * shape and blink rule to use.
         */
        public int type;
        /**
         * World units per degree of the sine arc, chosen in initSpawned.
         */
        public int period;
        public int color;
    }

    // CRC-32 lookup table (reflected polynomial)
    private static void buildCrcTable() {
        crcTable = new int[256];
        // Each entry is the CRC of one byte value, found by eight shift-and-xor steps with the
        // reflected polynomial. This is the CRC that PNG chunks use.
        for (int n = 0; n < 256; n++) {
            int value = n;
            for (int k = 0; k < 8; k++) {
                if ((value & 1) != 0) {
                    value = (0xedb88320 ^ (value >>> 1));
                } else {
                    value = (value >>> 1);
                }
            }
            crcTable[n] = value;
        }
    }

    /**
     * Table-driven CRC-32 over the first count bytes, continuing from the global crc. writeChunk
     * sets crc to -1 first and stores ~crc, which gives the standard PNG chunk CRC.
     */
    private static void updateCrc(byte[] data, int count) {
        if (crcTable == null) {
            buildCrcTable();
        }
        for (int i = 0; i < count; i++) {
            crc = (crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8));
        }
    }

    /**
     * Stores value big-endian at chunkData[pos], the byte order PNG uses for all integers.
     */
    private static void putIntAt(int pos, int value) {
        chunkData[pos] = (byte) (value >>> 24);
        chunkData[pos + 1] = (byte) ((value >>> 16) & 0xff);
        chunkData[pos + 2] = (byte) ((value >>> 8) & 0xff);
        chunkData[pos + 3] = (byte) (value & 0xff);
    }

    private static void appendBytes(byte[] data, int count) {
        for (int i = 0; i < count; i++) {
            // pngWritePos is the write position in imageBuffer.
            imageBuffer[pngWritePos++] = data[i];
        }
    }

    /**
     * Big-endian write of value into imageBuffer, moving pngWritePos on by 4.
     */
    private static void appendInt(int value) {
        imageBuffer[pngWritePos++] = (byte) (value >>> 24);
        imageBuffer[pngWritePos++] = (byte) (value >>> 16);
        imageBuffer[pngWritePos++] = (byte) (value >>> 8);
        imageBuffer[pngWritePos++] = (byte) value;
    }

    // Writes one PNG chunk: length, type, data from chunkData, CRC
    private static void writeChunk(byte[] type, int length) {
        // The CRC covers the type and the data but not the length, so the length is written
        // outside it.
        crc = -1;
        appendInt(length);
        appendBytes(type, 4);
        // Data always comes from chunkData, so length must not exceed 4096.
        appendBytes(chunkData, length);
        updateCrc(type, 4);
        updateCrc(chunkData, length);
        appendInt(~crc);
    }

    // Builds an indexed PNG at the start of imageBuffer from the pixels at dataOffset,
    // using uncompressed deflate blocks; returns the offset after the consumed pixels
    private static int encodePng(int dataOffset) throws Exception {
        pngWritePos = 0;
        // The fixed 8-byte PNG signature that starts every PNG file.
        byte[] signature = {
                (byte) 0x89, 'P', 'N', 'G', (byte) 0x0D, (byte) 0x0A, (byte) 0x1A, (byte) 0x0A};
        appendBytes(signature, signature.length);

        // frameTransposed is set by the transposed copies, which swap width and height. frameWidth holds
        // the frame width and frameHeight its height.
        final int width = frameTransposed ? frameHeight : frameWidth;
        final int height = frameTransposed ? frameWidth : frameHeight;
        final int paletteIndex = framePalette;

        // IHDR holds width, height, bit depth 8 and colour type 3 (palette), then the compression,
        // filter and interlace methods, all 0.
        putIntAt(0, width);
        putIntAt(4, height);

        chunkData[8] = 8; // bit depth
        chunkData[9] = 3; // color type (indexed)
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(IHDR_TAG, 13);

        // Palette entries are RGB565. Each channel is widened to 8 bits by repeating its top bits
        // below it. So red 31 becomes (31 << 3) + (31 >> 2) = 255, and green 63 becomes 252 + 3 =
        // 255.
        for (int entryIdx = 1; entryIdx < paletteTable[paletteIndex].length; entryIdx++) {
            short entry = paletteTable[paletteIndex][entryIdx];
            int red = (entry >> 11) & 0x1f;
            chunkData[entryIdx * 3] = (byte) ((red << 3) + (red >> 2));
            int green = (entry >> 5) & 0x3f;
            chunkData[(entryIdx * 3) + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = entry & 0x1f;
            chunkData[(entryIdx * 3) + 2] = (byte) ((blue << 3) + (blue >> 2));
        }
        writeChunk(PLTE_TAG, (paletteTable[paletteIndex].length * 3) + 3);
        // One alpha byte for palette index 0, taken from chunkData[0]. That is the top byte of
        // width, which is 0 for any width read as an unsigned short, so index 0 is fully
        // transparent.
        writeChunk(TRNS_TAG, 1);

        // Bytes ahead of the pixels in the copied frame, which the blits and renderFrame skip.
        // readFrame and renderFrame both pass frameOffset, so it is 0.
        frameHeaderSize = dataOffset - frameOffset;
        // The zlib stream header 0x78 0xda is sent as its own IDAT chunk. PNG decoders join the
        // data of consecutive IDAT chunks, so the stream may be split at any byte.
        chunkData[0] = 0x78;
        chunkData[1] = (byte) 0xda;
        writeChunk(IDAT_TAG, 2);

        // Adler-32 sums over the raw scanlines
        int sumA = 1;
        int sumB = 0;
        // Each scanline is one filter byte plus width pixel bytes. A 16 x 16 frame gives (1 + 16)
        // * 16 = 272 bytes, sent as one final block.
        int remaining = (1 + width) * height;
        int pixelCount = 0;
        do {
            int block = remaining;
            // 4087 keeps the block plus its 5-byte header within the 4096-byte chunkData.
            if (remaining > 4087) {
                block = 4087;
            }
            remaining -= block;
            for (int j = 0; j < block; j++) {
                int value = 0;
                // first byte of each scanline is the filter type (0)
                if ((pixelCount % (1 + width)) != 0) {
                    // Pixels are moved into chunkData before each chunk is written, so the
                    // growing PNG may overwrite pixels already consumed but never unread ones.
                    // This holds as long as the finished PNG fits in imageBuffer.
                    value = imageBuffer[dataOffset];
                    dataOffset++;
                }
                pixelCount++;

                chunkData[j + 5] = (byte) value;
                // Java bytes are signed, so a negative pixel value is shifted back into 0..255
                // before it goes into the sums.
                if (value < 0) {
                    value += 256;
                }

                // Adler-32 as zlib defines it: sumA adds each byte and sumB adds each running
                // sumA, both modulo 65521. Filter bytes are counted as well.
                sumA += value;
                sumB += sumA;
                sumA %= 65521;
                sumB %= 65521;
            }
            if (remaining == 0) {
                // Stored deflate block header. Byte 0 holds BFINAL with block type 00 (stored) and
                // is 1 only on the last block. Then come LEN and its ones' complement NLEN, both
                // little-endian. For 272 bytes the header is 1, 0x10, 0x01, 0xEF, 0xFE.
                chunkData[0] = 1;
            } else {
                chunkData[0] = 0;
            }
            chunkData[1] = (byte) (block & 0xff);
            chunkData[2] = (byte) ((block >>> 8) & 0xff);
            chunkData[3] = (byte) (0xffff - block & 0xff);
            chunkData[4] = (byte) ((0xffff - block >>> 8) & 0xff);
            writeChunk(IDAT_TAG, block + 5);
        } while (remaining > 0);

        // The Adler-32 of the raw data closes the zlib stream, big-endian with sumB in the high
        // half, again in its own IDAT chunk.
        putIntAt(0, (sumB << 16) + sumA);
        writeChunk(IDAT_TAG, 4);
        writeChunk(IEND_TAG, 0);

        pngLength = pngWritePos;
        return dataOffset;
    }

    private static void loadPalettes() {
        // palettesLoaded marks the palettes as loaded. It is set only after every entry is read, so a
        // failed read leaves it false and the next call retries.
        if (palettesLoaded) {
            return;
        }
        try {
            openResource("p", 0L);
            // Resource p starts with an unsigned count byte. Each palette then has an unsigned
            // length byte followed by length - 1 big-endian shorts. Entry 0 is never read and
            // stays 0, the index that tRNS makes transparent.
            int count = resourceStream.readByte();
            if (count < 0) {
                count += 256;
            }
            paletteTable = new short[count][];
            for (int palette = 0; palette < count; palette++) {
                int len = resourceStream.readByte();
                if (len < 0) {
                    len += 256;
                }
                paletteTable[palette] = new short[len];
                for (int entry = 1; entry < len; entry++) {
                    paletteTable[palette][entry] = resourceStream.readShort();
                }
            }
            palettesLoaded = true;
        } catch (Exception e1) {
        }
    }

    private static Image decodeImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    private static void copyFrame(int frameStart, int count) {
        // frameCopy keeps the untransformed frame, so every variant is built from the original
        // rather than from the previous variant.
        frameOffset = frameStart;
        for (int i = 0; i < count; i++) {
            frameCopy[i] = imageBuffer[i + frameStart];
        }
    }

    private static void blitFrame(boolean flipX, boolean flipY) {
        int step;
        int skip;
        frameTransposed = false;
        step = 1;
        skip = 0;
        int pos = frameOffset + frameHeaderSize;
        int srcPos = frameHeaderSize;
        // With flipX each row starts at its last pixel and is written backwards. After a row, pos
        // is one before the row start, so a skip of 2 * frameWidth lands on the end of the next
        // row.
        if (flipX) {
            step = -1;
            pos += frameWidth - 1;
            if (!flipY) {
                skip = frameWidth * 2;
            }
        }
        // With flipY the copy starts at the last row and moves up by -2 * frameWidth after each
        // row. With both flips the frame is written in fully reversed order with no skip, which
        // turns it by 180 degrees.
        if (flipY) {
            pos += frameWidth * (frameHeight - 1);
            if (!flipX) {
                skip = -frameWidth * 2;
            }
        }
        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < frameWidth; col++) {
                imageBuffer[pos] = frameCopy[srcPos];
                pos += step;
                srcPos++;
            }
            pos += skip;
        }
    }

    // Transposed copy (90-degree rotations); swaps the stored width and height
    private static void blitFrameTransposed(boolean flipX, boolean flipY) {
        int stepX;
        int stepY;
        // Makes encodePng write frameHeight as the width and frameWidth as the height.
        frameTransposed = true;
        imageBuffer[frameOffset] = frameCopy[2];
        imageBuffer[frameOffset + 1] = frameCopy[3];
        imageBuffer[frameOffset + 2] = frameCopy[0];
        imageBuffer[frameOffset + 3] = frameCopy[1];
        // Without flips, source pixel (row r, column c) lands at c * frameHeight + r, so each
        // source row becomes a destination column. After a row, stepY (1 - width * height) brings
        // pos back to the top of the next column. Output rows are frameHeight long, as encodePng
        // expects when frameTransposed is set.
        stepX = frameHeight;
        stepY = (-frameWidth * frameHeight) + 1;
        int pos = frameOffset + frameHeaderSize;
        int srcPos = frameHeaderSize;
        // The flip cases change the start corner and the signs of the steps, so the same column
        // walk writes the columns mirrored. With both flips the first source pixel goes to the
        // last position.
        if (flipX && flipY) {
            stepX = -frameHeight;
            stepY = (frameHeight * frameWidth) - 1;
            pos += (frameWidth * frameHeight) - 1;
        } else if (flipX) {
            stepY = (-frameHeight * frameWidth) - 1;
            pos += frameHeight - 1;
        } else if (flipY) {
            stepY = (frameHeight * frameWidth) + 1;
            stepX = -frameHeight;
            pos += frameHeight * (frameWidth - 1);
        }
        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < frameWidth; col++) {
                imageBuffer[pos] = frameCopy[srcPos];
                pos += stepX;
                srcPos++;
            }
            pos += stepY;
        }
    }

    private static void renderFrame(int transform) throws Exception {
        for (int i = 0; i < frameHeaderSize; i++) {
            imageBuffer[i + frameOffset] = frameCopy[i];
        }
        // Codes 1, 3, 6 and 7 go through the transposed copy, and 2, 4 and 5 through the plain
        // one. drawFrameTransformed swaps width and height for exactly 1, 3, 6 and 7, so the two
        // lists must change together.
        switch (transform) {
            case 1:
                blitFrameTransposed(true, false);
                break;

            case 2:
                blitFrame(true, true);
                break;

            case 3:
                blitFrameTransposed(false, true);
                break;

            case 4:
                blitFrame(true, false);
                break;

            case 5:
                blitFrame(false, true);
                break;

            case 6:
                blitFrameTransposed(false, false);
                break;

            case 7:
                blitFrameTransposed(true, true);
                break;
        }
        encodePng(frameOffset);
    }

    private static int findFrameIndex(int frameType, int transform) {
        // dataTable[61 + frameType] gives the slot of the type's base image.
        int index = dataTable[61 + frameType];
        // frameFlags[i] holds the transform code of slot i+1, so the walk returns the slot after
        // the matching transform. A 15 marks a group's last slot and ends the walk there when no code
        // matched.
        if (transform != 0) {
            int flags;
            // For example, take base slot 10 with variants read for codes 1 and 4. Then
            // frameFlags[10] = 1, frameFlags[11] = 4 and frameFlags[12] = 15. Asking for code 4
            // checks slot 10 (1), then slot 11 (4), and returns 12, the image built for code 4.
            do {
                if ((flags = frameFlags[index]) == 15) {
                    return index;
                }
                index++;
            } while (flags != transform);
            return index;
        }
        return index;
    }

    /**
     * Height of the untransformed image. drawFrameTransformed swaps it with the width for the
     * rotated codes.
     */
    private static int getFrameHeight(int frameType) {
        return imageCache[findFrameIndex(frameType, 0)].getHeight();
    }

    private static int getFrameWidth(int frameType) {
        return imageCache[findFrameIndex(frameType, 0)].getWidth();
    }

    private static void loadFrameGroup(int groupIndex) {
        // Group g owns the slots from dataTable[54 + g] up to, but not including, dataTable[55 +
        // g]. A filled first slot marks the whole group as loaded, so a group is read again only
        // if its first image failed.
        int slot = dataTable[54 + groupIndex];
        loadPalettes();
        if (imageCache[slot] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(groupIndex).toString(), 0L);
            // readFrame returns the slot after a frame and its variants, so the loop walks the
            // group's slots in file order until the next group's first slot.
            while (slot < dataTable[54 + (groupIndex + 1)]) {
                onTick(2, slot);
                slot = readFrame(slot);
            }
            closeResource();
        } catch (Exception e1) {
        }
    }

    private static int readFrame(int frameIndex) {
        try {
            // Frame record: unsigned width and height shorts, a palette byte, the pixel bytes,
            // then a byte whose low 4 bits count the transform codes that follow.
            frameWidth = resourceStream.readUnsignedShort();
            frameHeight = resourceStream.readUnsignedShort();
            framePalette = resourceStream.readUnsignedByte();
            int size = (framePalette == 255 ? frameWidth * 4 : frameWidth) * frameHeight;
            // Pixels are read to the end of imageBuffer, one byte short of it. encodePng can then
            // write the PNG from offset 0 forward over pixels it has already consumed.
            int start = 17786 - size - 1;
            readFully(start, size, imageBuffer);
            // The base image is untransformed, so encodePng uses the width and height as read.
            frameTransposed = false;
            copyFrame(start, size);
            encodePng(start);
            imageCache[frameIndex] = decodeImage(imageBuffer, 0, pngLength);
            int count = resourceStream.readByte() & 0xf;
            if (count > 0) {
                int[] indices = new int[count];
                for (int k = 0; k < count; k++) {
                    indices[k] = resourceStream.readByte();
                }
                // Each variant is built from frameCopy into imageBuffer, encoded and stored in the
                // slot after the previous image, in the order the codes were read.
                for (int k = 0; k < count; k++) {
                    renderFrame(indices[k]);
                    imageCache[frameIndex + 1] = decodeImage(imageBuffer, 0, pngLength);
                    frameFlags[frameIndex] = indices[k];
                    frameIndex++;
                }
                frameFlags[frameIndex] = 15;
            }
        } catch (Exception exception) {
        }
        // Returns the first slot after this frame's images: base + count + 1, or base + 1 when
        // there are no variants. On a read error it still moves on by one slot.
        return frameIndex + 1;
    }

    private static void drawFrameTransformed(int frameType, int x, int y, int anchor, int transform) {
        int frameW = getFrameWidth(frameType);
        int frameH = getFrameHeight(frameType);
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = frameW;
            frameW = frameH;
            frameH = swap;
        }
        // Anchors are resolved by hand and the image is drawn with anchor 0 (top-left), using the
        // size after rotation. With HCENTER | BOTTOM at (64, -1), a 40 x 20 image goes to (44,
        // -21).
        int dx = x - anchorOffsetX(anchor, frameW);
        int dy = y - anchorOffsetY(anchor, frameH);
        int frameIndex = findFrameIndex(frameType, transform);
        graphics.drawImage(imageCache[frameIndex], dx, dy, 0);
    }

    private static void setVolume(int level) {
        if (players != null) {
            // level runs 0..64 and maps to 0..99. ((level * 100) >> 6) * 256 >> 8 equals (level *
            // 100) >> 6, so 32 gives 50 and 64 gives 100, clamped to 99. Every loaded player gets
            // the same level.
            int vol = ((level * 100) >> 6) * 256 >> 8;
            if (vol > 99) {
                vol = 99;
            } else if (vol < 0) {
                vol = 0;
            }
            for (int id = 0; id < players.length; id++) {
                if (players[id] != null) {
                    volumeControl = (VolumeControl) players[id].getControl("VolumeControl");
                    volumeControl.setLevel(vol);
                }
            }
        }
    }

    private static void initSound() {
        int group;
        soundGroupLoaded = new boolean[6];
        // Every player that loadSoundGroup creates is given this listener, which ignores all
        // events.
        playerListener = new PlayerListener() {
            public final void playerUpdate(Player player, String event, Object data) {
            }
        };
        // One slot per sound id 0..33, and all start empty.
        players = new Player[34];
        for (group = 0; group < 6; group++) {
            soundGroupLoaded[group] = false;
        }
        initialized = true;
    }

    public final void run() {
        fadeOut = false;
        lastSelection = -1;
        paintFinished = true;
        // Game data and saved options load first, because initRuntime's loadSoundGroup calls
        // setVolume with saveData[3], and the menus read dataTable.
        loadGameData();
        initRuntime();
        gameInProgress = false;
        gameScreenActive = false;
        isMuted = false;
        paintRequested = false;
        needsRedraw = true;
        musicOn = false;
        hidden = false;

        // The first refreshMenu runs with introShowing set by initState. So it loads frame group 1
        // and the intro strings, and may open item 9's confirmation instead of a menu.
        refreshMenu();
        resetKeys();
        while (true) {
            // shutdown clears gameThread. The loop checks it after every step that can take time and
            // returns, which ends the thread.
            if (gameThread == null) return;
            drawing = false;
            while (hidden) {
                try { Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) return;
            }
            // Each pass reads the clock, handles queued keys, then updates either the running game
            // or the menu before painting.
            updateClock();
            processKeys();
            if (gameThread == null) return;
            if (gameScreenActive) {
                // updateCurrentGame returns false once gameFinished is set, which is how every
                // minigame ends. The game's sound group and tables are then released, and
                // refreshMenu reopens the menu, with the score screen pending when haltGame asked
                // for it.
                if (updateCurrentGame()) {
                } else {
                    if (gameThread == null) return;
                    releaseGameResources();
                    resetTimer();
                    gameInProgress = false;
                    gameScreenActive = false;
                    needsRedraw = true;
                    paintRequested = false;
                    refreshMenu();
                    resetKeys();
                }
            } else {
                // advanceFrame returns false only after a menu action set menuClosed. With no game
                // in progress a new one of selectedGame starts. Otherwise play resumes where the
                // pause menu left it, and the lines of the last wrapped text are rebuilt from the
                // saved arguments.
                if (advanceFrame()) {

                } else {
                    if (gameThread == null) return;
                    paintRequested = false;
                    needsRedraw = true;
                    gameScreenActive = true;
                    if (!gameInProgress){
                        clearStatus();
                        resetTimer();
                        gameInProgress = true;
                        startPlay();
                    } else {
                        if (wrappedText != null) {
                            wrapText(wrapFont, wrappedText, wrapWidth, wrapHeight, false);
                        }
                    }
                    resetKeys();
                }
            }
            if (gameThread == null) return;
            if (paintRequested) {
                instance.requestPaint();
                // Repeats until paintFinished is set and dirty2 stays false through a whole yield.
                // dirty2 is cleared at the start of each pass, so setting it during the yield
                // forces another round.
                do {
                    dirty2 = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {
                    }
                } while (!paintFinished || dirty2);
                paintRequested = false;
            } else {
                if (gameThread == null) return;
                try {
                    Thread.yield();
                } catch (Exception e) {
                }
            }
            // idle outside the menu: wait up to ten seconds unless woken
            if (!(gameScreenActive&drawing)) {
                // Waits only when drawing is set and more than 10000 ms have passed since
                // lastActivityTime. A notify on lock ends the wait early.
                if (drawing&((lastActivityTime+10000) < (int)System.currentTimeMillis())) {
                    synchronized (lock) {
                        try {
                            lock.wait(10000L);
                        } catch (Exception e) {
                            lastActivityTime = (int)System.currentTimeMillis();
                        }
                    }
                }
            }
        }
    }

    /**
     * Clearing gameThread makes run return at its next check. Sounds stop and options are written
     * at once, on the caller's thread.
     */
    public static void shutdown() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void exitApp() {
        gameState.exit();
    }

    /**
     * With gameInProgress still true, refreshMenu opens the pause menu (menu 2, or
     * pendingPauseMenu) instead of the main menu. Clearing gameScreenActive stops run from calling
     * updateCurrentGame, so the game clock stands still.
     */
    private static void openPauseMenu() {
        stopAllSounds();
        gameScreenActive = false;
        needsRedraw = true;
        refreshMenu();
    }

    /**
     * -1 in pendingMenu or pendingPauseMenu means no pending submenu. Each is consumed once by refreshMenu.
     */
    private static void initState() {
        introShowing = true;
        pendingMenu = -1;
        introStarted = false;
        sessionStarted = false;
        menuTitle = -1;
        pendingPauseMenu = -1;
        confirmShowing = false;
        nameCount = 1;
    }

    /**
     * The next time refreshMenu opens the main menu, it pushes this menu on top. haltGame uses it
     * to show the score screen (12) after a game.
     */
    private static void setPendingScreen(int menuId) {
        pendingMenu = menuId;
    }

    private static void refreshMenu() {
        if (!introShowing) {
            // Rows that fit between y 43 and the soft key line: with a 12 px font, (127 - 12 - 43)
            // / 12 = 6. fontHeight(0) and fontHeight(1024) both measure the small bold font,
            // because font only picks the medium one for id 1.
            listVisibleRows = (127 - fontHeight(0) - 43) / fontHeight(1024);
            menuClosed = false;
            // The stack is emptied first, so every refresh rebuilds the menu path from the root.
            clearMenuStack();
            // In play, the pending submenu or menu 2 is opened. Otherwise menu 0 is opened, with
            // any pending pendingMenu pushed on top.
            if (gameInProgress){
                if (pendingPauseMenu != -1) {
                    pushMenu(pendingPauseMenu);
                    pendingPauseMenu = -1;
                } else {
                    pushMenu(2);
                }
                stopAllSounds();
            } else {
                loadStrings(2);
                loadSoundGroup(1);
                if (!sessionStarted){
                    // resetMenu runs once per session. It selects game 0 and clears the loaded
                    // score mode, so later returns to the main menu keep the player's selection.
                    resetMenu();
                    sessionStarted = true;
                }
                pushMenu(0);
                if (pendingMenu != -1){
                    pushMenu(pendingMenu);
                    pendingMenu = -1;
                }
            }
        } else {
            // Intro branch: saveData[0], the sound switch that playSound checks, is cleared before
            // proceedOrConfirm(9). If item 9 needs confirming, accepting it runs handleCommand
            // case 9, which turns sound on and restores the saved volume.
            loadFrameGroup(1);
            loadStrings(1);
            saveData[0] = 0;
            proceedOrConfirm(9);
        }
    }

    private static void clearStatus() {
        // Runs as a game starts. It stops the menu's sound group 1 and drops the confirmation
        // text.
        stopSoundGroupIfActive(1);
        statusText = null;
    }

    private static boolean advanceFrame() {
        boolean stayInMenu = true;
        if (!introShowing) {
            if (menuClosed) {
                stayInMenu = false;
            } else {
                // Shifts the window of listVisibleRows rows so the selection stays visible. For
                // example, with 6 rows, selection 7 and listFirstRow 0, listFirstRow becomes 2 and rows 2 to
                // 7 are shown.
                while (listFirstRow > menuSelection) {
                    listFirstRow--;
                }
                while (listFirstRow + listVisibleRows <= menuSelection) {
                    listFirstRow++;
                }
                if (menuKind == 0) {
                    fontHeight(1024);
                } else if (menuKind == 3) {
                    // Same clamp for the name list. Here nameIndex can be -2 or -1, so nameListFirstRow
                    // may go negative.
                    while (nameListFirstRow > nameIndex) {
                        nameListFirstRow--;
                    }
                    while (nameListFirstRow + nameListVisibleRows <= nameIndex) {
                        nameListFirstRow++;
                    }
                    fontHeight(1024);
                }
                paintRequested = true;
            }
        } else {
            // While the confirmation is open the intro clock is frozen, because updateIntro is
            // skipped. initIntro runs once, on the first pass after the confirmation closes.
            if (!confirmShowing) {
                if (!introStarted) {
                    initIntro();
                    introStarted = true;
                }
                updateIntro();
            }
            paintRequested = true;
        }
        return stayInMenu;
    }

    /**
     * Items whose second field is 1 need confirming. The first activation saves the item in
     * confirmItem, shows string 5 filled with the item's text (fourth field) and returns false, so
     * the caller skips the action. While a confirmation is open, this returns true.
     */
    private static boolean proceedOrConfirm(int item) {
        boolean proceedOrConfirm = true;
        short needsConfirm = dataTable[249 + (item * 4 + 1)];
        if (!confirmShowing && needsConfirm == 1) {
            confirmShowing = true;
            confirmItem = item;
            statusText = replacePlaceholder(stringTable[5], stringTable[dataTable[249+(item*4+3)]], 1);
            // The text is wrapped to 122 px and to the height above the soft keys. handleMenuKey
            // pages through it with currentPage.
            wrapText(1024, statusText, 122, 127 - fontHeight(0) - 43, false);
            currentPage = 0;
            proceedOrConfirm = false;
        }
        return proceedOrConfirm ;
    }

    private static void activateItem(int itemIdx, int op) {
        // Item records are four shorts from dataTable[249 + item * 4]: type, argument,
        // availability (0 selectable, 2 hidden by loadMenuLevel) and label string. op is 1 to
        // activate, and 2 and 3 come from the two adjust key groups.
        short type = dataTable[249 + itemIdx*4];
        short arg = dataTable[249+(itemIdx*4+1)];
        if (type == 1) {
            if (op==1) {
                pushMenu(arg);
            }
        }
        // Type 4 flips a saveData switch and saves it. Switch 0 is sound: everything stops and
        // sound 33 plays, which is heard only if sound is now on. Switch 1 vibrates once when
        // turned on, and switch 2 reapplies the backlight.
        if (type==4) {
            if (op==1) {
                saveData[arg] = (byte) (1-saveData[arg]);
                saveOptions();
                if (arg==0) {
                    stopAllSounds();
                    playSound(33,1); }
                if (arg==1) {
                    if (saveData[1]!=0) vibrate(400);
                }
                if (arg==2) {
                    updateLights();
                }
            }
        }
        // Type 5 is a slider. Activating it wraps upward by one notch, and the adjust keys step by
        // one notch within range. Slider 0 at 0 silences everything, and the new value is saved
        // each time.
        if (type == 5) {
            if (op==1) {
                adjustVolume(arg, 100);
            }
            if (op==2) {
                adjustVolume(arg, 1);
            }
            if (op ==3) {
                adjustVolume(arg, -1);
            }
            if (arg == 0) {
                if (saveData[arg]==0) {
                    stopAllSounds();
                }
            }
            saveOptions();
        }
        // Types 2 and 3 pass through proceedOrConfirm. An item marked for confirmation therefore
        // acts only when activated again from the confirmation's accept, through handleCommand
        // case 15.
        if (type==2) {
            if (op==1) {
                if (proceedOrConfirm(itemIdx)) handleCommand(itemIdx);
            }
        }
        if (type ==3) {
            if (op==1) {
                if (proceedOrConfirm(itemIdx)) runMenuCommand(itemIdx);
            }
        }
    }

    private static void handleCommand(int idx) {

        // Command numbers are item numbers. 12 leaves the menu (resuming play), 5 exits the
        // application, 14 goes back one level, 15 and 16 accept and cancel a confirmation, 7
        // resets every score table and 9 turns sound on.
        switch (idx) {
            case 12 :
                menuClosed = true;
                break;
            case 5 :
                exitApp();
                break;
            case 14 :
                popMenu();
                break;
            case 15 :
                // This runs the item saved in confirmItem while confirmShowing is still true, so proceedOrConfirm
                // lets it through instead of asking again. Clearing confirmShowing first would reopen
                // the confirmation.
                activateItem(confirmItem, 1);
                confirmShowing = false;
                break;
            case 16 :
                confirmShowing = false;
                break;
            case 7 :
                initAllScores();
                break;
            case 9 :
                saveData[3] = defaultVolume;
                // A saved volume of 0 would leave sound on but silent, so it is raised to 64, the
                // top of the range.
                if (saveData[3]==0) saveData[3]=64;
                saveData[0] = 1;
                setVolume(saveData[3]);
                break;
        }
    }

    private static void handleMenuKey(int key) {
        if (confirmShowing) {
            // Key ids of 65536 or more are groups in dataTable (see matchKey), and the same id
            // means the same keys on every screen. 196612 (0x30004) is the accept group used
            // everywhere. 131072 and 131074 move up and down.
            if (matchKey(key, 196612)) {
                playSound(1, 1);
                activateItem(15, 1);
            }
            if (matchKey(key, 43)) {
                playSound(1, 1);
                activateItem(16, 1);
            }
            // Keeps the confirmation page within 0 to textScrollCount-1. Returning afterwards blocks
            // all other keys while it is open.
            if (matchKey(key, 131072) && --currentPage < 0) {
                currentPage = 0;
            }
            if (matchKey(key, 131074) && ++currentPage >= textScrollCount - 1) {
                currentPage = textScrollCount-1;
            }
            return;
        }
        if (introShowing){
            // Leaves the intro only after initIntro has run and the key is a fire key.
            if (introStarted && !isNotFireKey(key)) {
                introShowing = false;
                refreshMenu();
                resetKeys();
            }
            return;
        }
        switch (menuKind) {
            case 0: {
                int offset = 0;
                if (matchKey(key, 131072)) {
                    offset = -1;
                    playSound(0,1);
                }
                if (matchKey(key, 131074)) {
                    offset = 1;
                    playSound(0,1);
                }
                // Moves the selection in the chosen direction with wrap-around, and keeps moving
                // while the item's third field is not 0, so unavailable rows are skipped.
                // Restarting the blink makes the new selection visible at once.
                while (offset != 0) {
                    blinkState = true;
                    lastBlinkTime = frameTime;
                    menuSelection += offset;
                    if (menuSelection < 0) {
                        menuSelection = itemCount - 1;
                    }
                    if (menuSelection >= itemCount) {
                        menuSelection = 0;
                    }
                    if (dataTable[249 + (menuItems[menuSelection] * 4 + 2)] == 0) {
                        offset = 0;
                    }
                }
                int itemIdx = menuItems[menuSelection];
                // Only accept and the two adjust groups act on the selected item. The switch then
                // breaks, and the shared back-key check after it still runs.
                if (!matchKey(key, 196612) && !matchKey(key, 131085) && !matchKey(key, 131087)) {
                    break;
                }
                int operation = 1;
                if (matchKey(key, 196612)) {
                    playSound(1,1);
                } else if (matchKey(key, 131085)) {
                    operation = 2;
                } else if (matchKey(key, 131087)) {
                    operation = 3;
                }
                activateItem(itemIdx, operation);
                break;
            }
            // Text pages scroll by textScrollStep lines, clamped to 0..maxFirstLine as set by
            // wrapText.
            case 1: {
                if (matchKey(key, 131074)) {
                    textFirstLine += textScrollStep;
                    playSound(0,1);
                }
                if (matchKey(key, 131072)) {
                    textFirstLine -= textScrollStep;
                    playSound(0,1);
                }
                if (textFirstLine > maxFirstLine) {
                    textFirstLine = maxFirstLine;
                }
                if (textFirstLine < 0) {
                    textFirstLine = 0;
                }
                break;
            }
            case 2: {
                // Custom screens (carousel, score summary, score table and name entry) handle
                // their own keys and return, so the shared back key below does not apply to them.
                handleScreenKey(key, screenStack[menuDepth]);
                if(matchKey(key, 131072) || matchKey(key, 131074))
                {
                    blinkState = true;
                    lastBlinkTime = frameTime;
                }
                return;
            }
            case 3: {
                // charMode 1 moves between rows: -2 is save, -1 the number of names, and 0 and up
                // are the names. charMode 2 edits the selected name with the digit keys.
                if (charMode == 1) {
                    if (matchKey(key, 43)) {
                        activateItem(14, 1);
                        return;
                    }
                    if (matchKey(key, 131072)) {
                        nameIndex--;
                        // Up wraps from the save row to the last name, and down wraps from the
                        // last name to the save row.
                        if (nameIndex < -2) {
                            nameIndex = nameCount - 1;
                        }
                        blinkState = true;
                    } else if (matchKey(key, 131074)) {
                        nameIndex++;
                        if (nameIndex == nameCount) {
                            nameIndex = -2;
                        }
                        blinkState = true;
                    } else if (nameIndex == -1) {
                        // On the count row the adjust keys, or accept, change how many names are
                        // used, wrapping between 1 and maxNames.
                        if (matchKey(key, 131087)) {
                            if (--nameCount == 0) {
                                nameCount = maxNames;
                            }
                            blinkState = true;
                        } else if (matchKey(key, 131085) || matchKey(key, 196612)) {
                            if (++nameCount > maxNames) {
                                nameCount = 1;
                            }
                            blinkState = true;
                        }
                    } else if (matchKey(key, 196612)) {
                        if (nameIndex == -2) {
                            // Saving writes the count and that many names to record mrgdefnames.
                            // An empty name is written as the default label plus its number. The
                            // letter tables are then freed and the menu's follow-up item runs.
                            try {
                                byteBufOut = new ByteArrayOutputStream();
                                dataOut = new DataOutputStream(byteBufOut);
                                dataOut.writeByte(nameCount);
                                for (int i = 0; i < nameCount; i++) {
                                    String s = entryNames[i];
                                    if (s.equals("")) {
                                        s = stringTable[25] + (i + 1);
                                    }
                                    dataOut.writeUTF(s);
                                }
                                byte[] data = byteBufOut.toByteArray();
                                byteBufOut = null;
                                dataOut = null;
                                writeRecord("mrgdefnames", data);
                            } catch (Exception e) {
                            }
                            charData = null;
                            charOffsets = null;
                            // menuItems[0] was loaded from the fifth field of this menu's record.
                            activateItem(menuItems[0], 1);
                            return;
                        }
                        if (nameIndex >= 0 ) {
                            // Starting an edit clears a name that still holds the default label,
                            // so typing replaces it instead of adding to it.
                            if (entryNames[nameIndex].startsWith(stringTable[25])){
                                entryNames[nameIndex]="";
                            }
                            charMode = 2;
                            charIndex = 0;
                        }
                    }
                    return;
                }
                // Key 46 only ends the current multi-tap run, so pressing the same digit again
                // starts a new letter.
                if (matchKey(key, 46)) {
                    lastLetterKey = -1;
                    return;
                }
                int digit = digitFromKey(key);
                if (digit != -1) {
                    String name = entryNames[nameIndex];
                    // the same digit key pressed again soon cycles through its letters
                    if ((lastLetterKey == digit) && (frameTime - lastLetterTime) < 5000 )  {
                        if (++charIndex == charOffsets[digit+1]-charOffsets[digit]) {
                            charIndex = 0;
                        }
                        if (name.length() > 0) {
                            name = name.substring(0, name.length() - 1);
                        }
                        entryNames[nameIndex] = name + ((char) charData[charOffsets[digit] + charIndex]);
                    } else if (lastLetterKey != digit || (frameTime - lastLetterTime) >= 5000) {
                        charIndex = 0;
                        if (name.length()==8) {
                            name = name.substring(0,name.length()-1);
                        }
                        entryNames[nameIndex] = name + ((char) charData[charOffsets[digit] + charIndex]);
                    }
                    lastLetterTime = frameTime;
                    lastLetterKey = digit;
                    return;
                }
                // Accept ends editing. An empty name falls back to the default label plus its
                // number, so no entry is left blank.
                if (matchKey(key, 196612)) {
                    if (entryNames[nameIndex].length()==0) {
                        entryNames[nameIndex] = stringTable[25] + (nameIndex + 1);
                    }
                    charMode = 1;
                    blinkState = true;
                    return;
                }
                // Key 43 deletes the last letter and ends the multi-tap run, so the next digit
                // starts a fresh letter.
                if(matchKey(key, 43)){
                    if (entryNames[nameIndex].length()>0) {
                        entryNames[nameIndex] = entryNames[nameIndex].substring(0,entryNames[nameIndex].length()-1);
                        charIndex = 0;
                        blinkState = true;
                    }
                    lastLetterTime = frameTime;
                    lastLetterKey = -1;
                }
                return;
            }
            default: break;
        }
        // The back key. At the root it resumes play if a game is paused or exits the application
        // otherwise. Deeper in the stack it pops one level.
        if (matchKey(key, 43)){
            playSound(32, 1);
            if (menuDepth==0) {
                if (gameInProgress) {
                    activateItem(12,1);
                } else {
                    activateItem(5,1);
                }
                return;
            }
            activateItem(14, 1);
        }
    }

    private static void clearMenuStack() {
        menuDepth = -1;
    }

    private static void loadMenuLevel() {
        // Menu records start at dataTable[168 + id], with id looked up at dataTable[235 + menu].
        // They hold the kind, the title string, then kind-specific shorts from the third on.
        int idx = screenStack[menuDepth];
        short id = dataTable[235 + idx];
        menuKind = dataTable[168 + id];
        menuTitle = dataTable[168 + (id+1)];
        itemCount = 0;
        listFirstRow = 0;

        if (menuKind==0) {
            int firstItem = -1;
            // List menus: the third short counts the item ids that follow. Entries of -1 and items
            // whose availability is 2 are left out, so itemCount can be below the record's count.
            for (int i = 3 ; i < dataTable[168 + (id + 2)] + 3; i++) {
                short itemId = dataTable[168 + (id + i)];
                if (itemId != -1) {
                    if (dataTable[249 + (itemId*4+2)]!=2) {
                        menuItems[itemCount] = itemId;
                        if (firstItem == -1) {
                            firstItem = itemCount;
                        }
                        itemCount++;
                    }
                }
            }
            // The restored selection is kept while it is in range. Otherwise the first kept item
            // is used. With no items, menuSelection is left unchanged.
            if (menuSelection >= itemCount) {
                if (firstItem>-1) menuSelection = firstItem;
            }
        } else if (menuKind ==1) {
            // Text menus: page kind 1 shows string pageArg, and menu 3 gets string 57 appended.
            // Kind 2 shows the score table of mode pageArg. The page counts as a single item.
            String text = "";
            short pageKind = dataTable[168 + (id + 2)];
            short pageArg = dataTable[168 + (id + 3)];
            switch (pageKind) {
                case 1:
                    text = stringTable[pageArg];
                    if (idx==3) {
                        text += "\n\n" + stringTable[57];
                    }
                    break;
                case 2:
                    if (pageArg<256) {
                        text = formatModeScores(pageArg);
                    }
                    break;
                default: break;
            }
            wrapText(1024, text, 122, 127 - fontHeight(0) - 43, false);
            textFirstLine = 0;
            itemCount++;
        } else if (menuKind==3) {
            // Name menus: the third short is the most names allowed, and the fifth is the item to
            // run after saving. The list starts on the save row (-2), with the two control rows
            // shown above the names.
            maxNames = dataTable[168 + (id + 2)];
            menuItems[itemCount] = dataTable[168 + (id + 4)];
            if (entryNames==null) {
                entryNames = new String[10];
            }
            nameIndex = -2;
            charMode = 1;
            lastLetterKey=-1;
            lastLetterTime = frameTime;
            nameListFirstRow = -2;
            nameListVisibleRows = (127 - fontHeight(0) - 43) / fontHeight(1024);
            // 51 bytes of letters and 11 offsets from block 0: one offset per digit 0 to 9 plus
            // the end of the last run.
            charData = loadByteBlock(0,0,51, null);
            charOffsets = loadByteBlock(0,51,11, null);
            byte storedCount = 0;
                // The stored count decides how many names are read, and it becomes nameCount.
                byte[] data = readRecord("mrgdefnames");
                if (data != null) {
                    try {
                        byteBufIn = new ByteArrayInputStream(data);
                        dataIn = new DataInputStream( byteBufIn);
                        storedCount = dataIn.readByte();
                        for (int i = 0; i < storedCount; i ++) {
                            entryNames[i] = dataIn.readUTF();
                        }
                        if (storedCount >= 1) nameCount = storedCount;
                        byteBufIn = null;
                        dataIn = null;
                    } catch (Exception e) {}
                }
                // Names not read from the record get the default label with their number, so all
                // 10 entries are non-null.
                for (int i = storedCount; i < 10; i++) {
                    entryNames[i] = stringTable[25] + (i + 1);
                }
        } else if (menuKind ==2) {
            initScreen(idx);
        }
    }

    /**
     * Menus form a stack of at most 5 levels in screenStack. The selection of the level being left
     * is saved in savedSelections and restored by popMenu.
     */
    private static void pushMenu(int menuId) {
        if (menuDepth >= 0) {
            savedSelections[menuDepth] = menuSelection;
        }
        menuDepth++;
        screenStack[menuDepth] = menuId;
        menuSelection = 0;
        loadMenuLevel();
    }

    private static void popMenu() {
        // Leaving a name menu frees its letter tables. The restored selection is checked against
        // the rebuilt item list in loadMenuLevel.
        if (menuKind ==3) {
            charData = null;
            charOffsets = null;
        }
        menuDepth--;
        menuSelection = savedSelections[menuDepth];
        loadMenuLevel();
    }

    private static void drawArrows(boolean up, boolean down) {
        if(musicOn) return;
        // Subtraction binds tighter than the shift, so arrowHeight = (fontHeight(0)+1)>>1. For example,
        // height 12 gives arrowHeight = 6 and midY = 122.
        int arrowHeight = 128 - (127 - fontHeight(0)) >> 1;
        int midY = 128 - arrowHeight;
        graphics.setColor(0);
        if (up) {
            fillTriangle(64-arrowHeight,midY-1,64,midY-arrowHeight-1,64+arrowHeight,midY-1);
        }
        if (down) {
            fillTriangle(64-arrowHeight,midY+1,64,midY+arrowHeight+1,64+arrowHeight,midY+1);
        }
        midY--;
        graphics.setColor(0xFFFFFF);
        if (up) {
            fillTriangle(65-arrowHeight,midY-1,65,midY-arrowHeight-1,65+arrowHeight,midY-1);
        }
        if (down) {
            fillTriangle(65-arrowHeight,midY+1,65,midY+arrowHeight+1,65+arrowHeight,midY+1);
        }
    }

    private static void drawScrollArrows(boolean left, boolean right, int w, int y) {
        if(musicOn) return;
        int midY = y + (fontHeight(1024) >> 1);
        int hSize = fontHeight(1024) >> 1;
        int halfWidth = w>> 1;
        int leftEdge = 64 - halfWidth;
        int rightEdge = 64 + halfWidth;

        // The arrow width is kept odd, so the point sits on a whole pixel. A 12 px font gives
        // hSize 6 and width 7.
        int arrowWidth = (hSize & 1) != 0 ? hSize : hSize + 1;
        boolean flashing = false;
        if (leftEdge-arrowWidth < 0) {
            leftEdge = arrowWidth;
            flashing = true;
        }
        if (rightEdge+arrowWidth >= 128) {
            rightEdge = 128 - arrowWidth;
            flashing = true;
        }

        // Arrows pushed in from the screen edge are drawn only while blinkState is set, so they
        // flash. For example, w 120 and arrowWidth 7 move rightEdge from 124 to 121.
        if (!flashing || blinkState) {
            graphics.setColor(0xFFFFFF);
            if (left) {
                fillTriangle(leftEdge - 1, midY - hSize, leftEdge - arrowWidth, midY, leftEdge - 1, midY + hSize);
            }
            if (right) {
                fillTriangle(rightEdge + 1, midY - hSize, rightEdge + arrowWidth, midY, rightEdge + 1, midY + hSize);
            }
        }
    }

    private static void drawSoftKeys(int leftLabel, int rightLabel) {
        if (musicOn) return;
        cursor = 0;
        // Soft keys are grey while introShowing is set.
        graphics.setColor(introShowing ? 0x808080 : 0xFFFFFF);
        if (leftLabel != -1) {
            drawText(1024, stringTable[leftLabel], 2, 127 - fontHeight(0), Graphics.LEFT|Graphics.TOP);
        }
        if (rightLabel != -1) {
            drawText(1024, stringTable[rightLabel], 126, 127 - fontHeight(0), Graphics.RIGHT|Graphics.TOP);
        }
    }

    private static void drawTitle() {
        // Titles use font 1, the medium bold font, centred at the top.
        cursor = 0;
        graphics.setColor(0xFF0000);
        drawText(1, stringTable[menuTitle], 64, 8, Graphics.HCENTER|Graphics.TOP);
    }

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
        // Builds the line through the first segment as a * x + b * y + c = 0 and checks that the
        // second segment's ends do not lie strictly on one side of it. The same test then runs
        // with the roles swapped. shift scales products back for fixed-point input, and the brick
        // game passes 0 for plain pixels.
        int edgeDy = y2 - y1;
        int edgeDx = x1 - x2;
        int edgeC = (x2 * y1 >> shift) - (x1 * y2 >> shift);
        int side3 = (edgeDy * x3 >> shift) + (edgeDx * y3 >> shift) + edgeC;
        int side4 = (edgeDy * x4 >> shift) + (edgeDx * y4 >> shift) + edgeC;
        // Two non-zero values of the same sign give a non-negative xor, so this test means both
        // ends lie on one side and the segments cannot cross. A zero counts as touching.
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
        // Parallel segments, with a zero denominator, report no crossing even when they overlap.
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

    private static int copyInts(int[] source, int[] target) {
        // Copies all of source and returns its length, or returns 0 when either array is null.
        // target must be at least as long as source.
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
        // The bounds start at the origin, so the result always includes (0, 0). A single rect (2,
        // 2, 3, 3) gives 5 x 5.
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
     * Draws rects, as groups of (x, y, w, h), from rects[offset] for count ints, relative to (x,
     * y). scale is 8.8 fixed point, so 256 is 1:1 and 512 doubles. A rect (-2, 1, 3, 2) at scale
     * 512 fills 6 x 4 pixels from (x - 4, y + 2).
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
            // gap moves rects away from the origin before scaling. Horizontally, a rect wholly
            // left of 0 moves left, one wholly right of it moves right, and one spanning 0 stays.
            // Vertically, only rects starting above 0 move, upward. The brick break animation uses
            // gaps 1, 3, 6 and 9 to spread its pieces.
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
            // << 8 >> 8 sign-extends the low 24 bits of each value before it is multiplied by the
            // scale.
            graphics.fillRect(x + (scale * ((gapX << 8 >> 8) + (rectX << 8 >> 8)) >> 8),
                    y + (scale * ((gapY << 8 >> 8) + (rectY << 8 >> 8)) >> 8), scale * (rectW << 8) >> 8 >> 8,
                    scale * (rectH << 8) >> 8 >> 8);
        }
    }

    private static void drawLogo(int x, int y, int scale, int gap) {
        // Unlike fillRectsScaled, scale here is a whole-pixel multiplier. Each rect is coloured by
        // its position in the list, blending from the first colour at rect 0 toward the second.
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
            graphics.setColor(blendColor(16191259, 16487683, (index << 8) / logoRectCount));
            graphics.fillRect(x + scale * (gapX + rectX), y + scale * (gapY + rectY), scale * rectW, scale * rectH);
        }
    }

    private static boolean isHighScore(int entry) {
        // loadedScoreMode caches which mode's table is loaded, so it is reloaded only when the
        // selection has changed.
        if (loadedScoreMode != selectedGame) {
            loadedScoreMode = selectedGame;
            loadScores(loadedScoreMode);
        }
        // findEntry needs a score strictly greater than a table entry, so equalling the tenth
        // score does not qualify.
        return findEntry(loadedScoreMode, entry) != -1;
    }

    private static int submitScore(String name, int value, int extra) {
        // Inserts into the table of loadedScoreMode, which isHighScore set when the game ended,
        // and returns the rank or -1.
        return insertScore(loadedScoreMode, name, value, extra, 0, "");
    }

    private static String formatHighScores() {
        StringBuffer buffer = new StringBuffer();
        // Ten rows are built, so shownScores needs at least 20 entries and highScoreNames at least
        // 10.
        for (int row = 0; row < 10; row++) {
            String[] values = {new StringBuffer().append(shownScores[row + 10]).toString(),
                    highScoreNames[row].toUpperCase(), new StringBuffer().append(shownScores[row]).toString()};
            // stringTable[24] is a template filled with %1 = rank, %2 = the name in upper case and
            // %3 = the score.
            buffer.append(formatText(stringTable[24], values));
        }
        return buffer.toString();
    }

    private static int scoreThreshold(int mode, int rank) {
        // Default table entries, falling with rank. Mode 0 runs 1000, 960 and down to 640. Mode 1
        // runs 14000 down to 5000.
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
        return stringTable[25];
    }

    private static void initCarousel() {
        carouselActive = true;
        if (selectedGame < 0 || selectedGame > 3) {
            selectedGame = 0;
        }
        // Four items in a ring. leftItem and rightItem are the neighbours of selectedGame, and
        // backItem is the one opposite, drawn at both far positions.
        leftItem = selectedGame - 1;
        if (leftItem < 0) {
            leftItem = 3;
        }
        rightItem = selectedGame + 1;
        if (rightItem > 3) {
            rightItem = 0;
        }
        backItem = (selectedGame + 2) % 4;
        // 16.16 fixed point: 4194304 is 64 px, the screen centre, with the neighbours 64 px to
        // either side and the far copies 128 px away. selectedY 3801088 is 58 px.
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
        drawing = false;
        updateCarousel();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        int color = graphics.getColor();
        drawFrameTransformed(0, 64, -1, Graphics.HCENTER | Graphics.BOTTOM, 0);
        drawFrameTransformed(1, 14, -1, Graphics.RIGHT | Graphics.TOP, 0);
        drawFrameTransformed(2, 112, -1, Graphics.LEFT | Graphics.TOP, 0);
        graphics.setColor(0);
        graphics.fillRect(0, -7, 129, 129);
        // The header moves up from 30 to 24 once the selected item has dropped during a zoom.
        // (selectedY >> 16) + 30 reaches 142 when selectedY is 112 px, the zoom's end position.
        drawHeader(0, (selectedY >> 16) + 30 < 142 ? 30 : 24);
        graphics.setColor(16711680);
        cursor = 0;
        // maxOf(3, 8) is 8. The title bobs by two thirds of bounceOffset, about 2 px either way.
        drawText(1, stringTable[45], 64, maxOf(3, 8) + (bounceOffset(1) << 1) / 3, Graphics.HCENTER | Graphics.TOP);
        drawFrameTransformed(8 + leftItem, leftX >> 16, 58, Graphics.HCENTER | Graphics.TOP, 0);
        drawFrameTransformed(8 + rightItem, rightX >> 16, 58, Graphics.HCENTER | Graphics.TOP, 0);
        drawFrameTransformed(8 + backItem, farRightX >> 16, 58, Graphics.HCENTER | Graphics.TOP, 0);
        drawFrameTransformed(8 + backItem, farLeftX >> 16, 58, Graphics.HCENTER | Graphics.TOP, 0);
        // The side arrows show only while nothing moves, and they blink with blinkState.
        if (rotateDir == 0 && !zooming && blinkState && selectedY <= 3801088) {
            graphics.setColor(16711680);
            fillRectsScaled(38, 73, arrowLeft, 0, arrowLeft.length, 512, 0);
            fillRectsScaled(90, 73, arrowRight, 0, arrowRight.length, 512, 0);
        }
        // At rest the centre item is clipped to the 45 px window around x 64. Only while rotating
        // can it slide out of that window.
        if (rotateDir == 0) {
            setClipRect(42, 58, 45, 78);
        }
        drawFrameTransformed(8 + selectedGame, centerX >> 16, selectedY >> 16, Graphics.HCENTER | Graphics.TOP, 0);
        setClipRect(0, 0, 128, 128);
        drawSoftKeys(6, 7);
        graphics.setColor(color);
    }

    // Advances the rotate and zoom animations of the item carousel (positions in 16.16 fixed point)
    private static void updateCarousel() {
        // Elapsed time is in the same milliseconds as frameTime.
        int elapsed = frameTime - animStart;
        if (rotateDir != 0) {
            if (rotateDir > 0) {
                // 24672 per ms moves an item 64 px (4194304) in about 170 ms, since 24672 * 170 =
                // 4194240. The ring then snaps to its rest layout with the indices moved on.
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
            if (elapsed >= 170) {
                // rotateDir -1, from key group 131091, moves selectedGame and the ring forward by
                // one, and +1 moves them back. All four indices wrap within 0 to 3.
                if (rotateDir < 0) {
                    selectedGame++;
                    if (selectedGame > 3) {
                        selectedGame = 0;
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
                    selectedGame--;
                    if (selectedGame < 0) {
                        selectedGame = 3;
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
            // Zoom: for 300 ms the selected item drops by 11796 per ms, about 54 px to roughly 112
            // px, while the others slide out. It then holds at 112 px until 800 ms, when the
            // chosen screen opens.
            if (elapsed < 300) {
                selectedY = 3801088 + elapsed * 11796;
                leftX = -(elapsed * 24672);
                rightX = 8388608 + elapsed * 24672;
                farLeftX = -4194304 - elapsed * 24672;
                farRightX = 12582912 + elapsed * 24672;
                return;
            }
            if (elapsed >= 800) {
                zooming = false;
                selectionDone = true;
                if (viewingScores) {
                    pushMenu(12);
                } else {
                    finishMenu();
                }
                return;
            }
            selectedY = 7340032;
        }
    }

    private static void handleCarouselKey(int key) {
        // Keys are ignored while a rotation or zoom runs, so a second press cannot start over an
        // animation.
        if (!zooming && rotateDir == 0) {
            if (matchKey(key, 131091)) {
                rotateDir = -1;
                animStart = frameTime;
                playSound(9, 1);
                updateCarousel();
                return;
            }
            if (matchKey(key, 131089)) {
                rotateDir = 1;
                animStart = frameTime;
                playSound(9, 1);
                updateCarousel();
                return;
            }
            if (matchKey(key, 196612)) {
                zooming = true;
                animStart = frameTime;
                playSound(8, 1);
                carouselActive = false;
                return;
            }
            if (matchKey(key, 43)) {
                rotateDir = 0;
                playSound(32, 1);
                activateItem(14, 1);
                carouselActive = false;
                return;
            }
        }
    }

    private static void updateTimer() {
        // Fires at most once per frame. Resetting to frameTime, not adding 100, means a late
        // frame delays every later tick instead of catching up.
        if (frameTime - lastTimerTick >= 100) {
            lastTimerTick = frameTime;
            updateBlink();
        }
    }

    // Fills the screen (or the menu window) with random coloured stripes
    private static void drawNoise() {
        boolean windowed = false;
        if (gameInProgress || carouselActive || overlayVisible) {
            windowed = true;
        }
        if (windowed) {
            beginWindow();
        }
        int bottom = windowed ? 110 : 128;
        int stripeHeight;
        for (int top = windowed ? 3 : 0; top <= bottom; top += stripeHeight) {
            // Each stripe is 3 to 7 px tall in a random 24-bit colour. The last one is cut so it
            // ends on the bottom line.
            stripeHeight = 5 + (-2 + randomPositive() % 5);
            int stripeColor = randomPositive() % 16777216;
            graphics.setColor(stripeColor);
            if (top + stripeHeight > bottom) {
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
        introPoints = loadIntBlock(0, 62, 660, null);
        // The block holds the clip width and height, one more int, then x, y pairs. 660 bytes are
        // 165 ints, giving (165 - 3) >> 1 = 81 points.
        introPointCount = introPoints.length - 3 >> 1;
        introPointIndex = 0;
    }

    private static boolean isNotFireKey(int key) {
        if (!matchKey(key, 196612)) {
            return true;
        }
        return false;
    }

    private static void updateIntro() {
        introTime += clockDelta;
        // Plays sound 2 on the frame that crosses 7800 ms. introTime has already been advanced, so
        // the test looks one delta back: with a 50 ms delta it fires when introTime lands between
        // 7750 and 7800.
        if (introTime <= 7800 && introTime + clockDelta >= 7800) {
            playSound(2, 1);
        }
    }

    private static void drawIntro() {
        if (introTime >= 13000) {
            // After 13 s the intro presses a key itself. keyPressed adds the 50 back, so the queue
            // receives dataTable[4], the first key of the accept group 0x30004, which
            // handleMenuKey treats as leaving the intro.
            instance.keyPressed(dataTable[4] - 50);
        }
        if (needsRedraw) {
            introComplete = false;
        }
        if (!introComplete) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
        }
        // Timeline in ms: three full-screen frames of 1500 ms each, stripes appearing one by one
        // until 5000, widening until 7500, a fade until 8100, the bar and frame 12 until 9500,
        // then the point reveal.
        if (introTime <= 1500) {
            drawFrameTransformed(15, 64, 64, Graphics.HCENTER | Graphics.VCENTER, 0);
            return;
        }
        if (introTime <= 3000) {
            drawFrameTransformed(16, 64, 64, Graphics.HCENTER | Graphics.VCENTER, 0);
            return;
        }
        if (introTime <= 4500) {
            drawFrameTransformed(17, 64, 64, Graphics.HCENTER | Graphics.VCENTER, 0);
            return;
        }
        if (introTime <= 5000) {
            // The stripe count grows from 1 to 5 over 500 ms. At 4700 ms it is 1 + 200 * 5 / 500 =
            // 3.
            drawStripes(10, 1 + (introTime - 4500) * 5 / 500);
            return;
        }
        if (introTime <= 7500) {
            // The angle goes 0 to 90 over 2.5 s. The >> FP treats table entries as 2.14 fixed
            // point, so the width grows from 10 to 101, the white block's width.
            int angle = (introTime - 5000) * 90 / 2500;
            drawStripes(maxOf(10 + (sinTable[angle % 360] * 91 >> FP), 10), 5);
            return;
        }
        if (introTime <= 8100) {
            drawWhiteBlock();
            int topColor;
            int middleColor;
            int bottomColor;
            if (introTime <= 7800) {
                // First 300 ms: the three bars go from black to white. fadeLevel negates its
                // input, so at 7650 ms (7500 - 7650) << 8 / 300 = -128 gives 128, a mid grey.
                int fade = fadeLevel((7500 - introTime << 8) / 300);
                int grey = fade | fade << 8 | fade << 16;
                topColor = grey;
                middleColor = grey;
                bottomColor = grey;
            } else {
                // Next 300 ms: the weight rises toward 256, blending the bars from white to their
                // final colours.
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
                drawFrameTransformed(12, 64, 82, Graphics.HCENTER | Graphics.TOP, 0);
            }
            return;
        }
        // The still parts are drawn once and kept in the off-screen buffer while introComplete is
        // set. needsRedraw clears it, so everything is drawn again, including every point shown so
        // far.
        if (!introComplete) {
            drawWhiteBlock();
            drawIntroFlag();
            drawFrameTransformed(12, 64, 82, Graphics.HCENTER | Graphics.TOP, 0);
            introComplete = true;
        }
        if (!needsRedraw && introPointIndex >= introPointCount) {
            setClipRect(0, 0, 128, 128);
            return;
        }
        // All points take about 2.5 s. With 81 points each takes 2500 / 81 = 30 ms, so a 50 ms
        // frame reveals 50 / 30 + 1 = 2. After a full redraw the count also covers every point
        // already shown.
        int pointsThisFrame = clockDelta / (2500 / introPointCount) + 1;
        if (needsRedraw) {
            pointsThisFrame += introPointIndex;
            introPointIndex = 0;
        }
        for (int drawn = 0; drawn < pointsThisFrame && introPointIndex < introPointCount; drawn++) {
            // Each point sets a clip of the block's size at its offset and redraws frame 18
            // through it, so the image appears piece by piece.
            setClipRect(64 - (getFrameWidth(18) >> 1) + introPoints[3 + (introPointIndex << 1)],
                    23 + introPoints[3 + (introPointIndex << 1) + 1], introPoints[0], introPoints[1]);
            drawFrameTransformed(18, 64 - (getFrameWidth(18) >> 1), 23, Graphics.LEFT | Graphics.TOP, 0);
            introPointIndex++;
        }
        setClipRect(0, 0, 128, 128);
    }

    private static void drawIntroFlag() {
        drawFlag(39679, 13261, 13261);
    }

    private static void drawFlag(int topColor, int middleColor, int bottomColor) {
        graphics.setColor(topColor);
        // Three 5 px bars from y 57, 55 px wide, with frame 19 drawn over them.
        graphics.fillRect(37, 57, 55, 5);
        graphics.setColor(middleColor);
        graphics.fillRect(37, 62, 55, 5);
        graphics.setColor(bottomColor);
        graphics.fillRect(37, 67, 55, 5);
        drawFrameTransformed(19, 64, 52, Graphics.HCENTER | Graphics.TOP, 0);
    }

    private static void drawWhiteBlock() {
        drawStripes(101, 5);
    }

    private static void drawStripes(int width, int count) {
        // Up to five 5 px bars from y 52 downward, the first two white. count limits how many are
        // drawn, and frame 21 is drawn over them whatever the count.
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
        drawFrameTransformed(21, 64, 52, Graphics.HCENTER | Graphics.TOP, 0);
    }

    private static void initMenu() {
        lastTimerTick = 0;
        resetTimer();
        showingGameResult = false;
        viewingScores = false;
        resetScoreView();
        enteringName = false;
        playerName = "";
        scoreRank = -1;
        entryScore = 0;
        scoreExtra = 0;
    }

    private static void runMenuCommand(int command) {
        // Commands: 1 opens the game carousel (menu 11), 18 opens menu 6, 27 opens the score
        // summary (menu 13) in score-viewing mode, 17 starts the game of selectedGame, and 13
        // quits the running game.
        if (command == 1) {
            viewingScores = false;
            pushMenu(11);
            return;
        }
        if (command == 18) {
            pushMenu(6);
            return;
        }
        if (command == 27) {
            viewingScores = true;
            pushMenu(13);
            return;
        }
        if (command == 17) {
            // An item outside 0..3 starts no mode, but menuClosed is still set.
            if (selectedGame == 0) {
                startFirstMode();
            } else if (selectedGame == 1) {
                startSecondMode();
            } else if (selectedGame == 2) {
                startThirdMode();
            } else if (selectedGame == 3) {
                startFourthMode();
            }
            menuClosed = true;
            return;
        }
        if (command == 13) {
            menuClosed = true;
            quitToMainMenu(false);
        }
    }

    private static void finishMenu() {
        // Closing the menu makes advanceFrame return false. run then starts a new game of
        // selectedGame if none is in progress.
        enterGame();
        menuClosed = true;
    }

    private static void paintBackground() {
        drawMenuBackground();
    }

    private static void drawScreen(int screen) {
        if (screen == 11) {
            drawCarousel();
            return;
        }
        if (screen == 13) {
            drawScoreSummary();
            return;
        }
        if (screen == 12) {
            // Name entry runs inside the score screen. Once updateNameEntry reports the name
            // confirmed, the three letters are saved as the next default and the score is
            // inserted. A rank of 5 or lower on the table scrolls it to its last position, so the
            // new row is visible.
            if (enteringName) {
                if (!updateNameEntry()) {
                    playerName = "";
                    for (int letter = 0; letter < 3; letter++) {
                        playerName = new StringBuffer().append(playerName).append(indexToLetter(nameLetters[letter]))
                                .toString();
                    }
                    saveData[5] = (byte) nameLetters[0];
                    saveData[6] = (byte) nameLetters[1];
                    saveData[7] = (byte) nameLetters[2];
                    saveOptions();
                    scoreRank = submitScore(playerName, entryScore, scoreExtra);
                    if (scoreRank >= 5) {
                        listScroll = scoreScrollCount;
                        listScroll--;
                    } else {
                        listScroll = 0;
                    }
                    enteringName = false;
                    return;
                }
                drawNameEntry();
                return;
            }
            drawFrameTransformed(0, 64, -1, Graphics.HCENTER | Graphics.BOTTOM, 0);
            drawFrameTransformed(1, 14, -1, Graphics.RIGHT | Graphics.TOP, 0);
            drawFrameTransformed(2, 112, -1, Graphics.LEFT | Graphics.TOP, 0);
            graphics.setColor(0);
            graphics.fillRect(0, -7, 129, 129);
            drawGameBackdrop();
            endWindow();
            graphics.setColor(5483007);
            cursor = 0;
            drawScoreTable();
            int lastPage = scoreScrollCount - 1;
            boolean canScrollUp = false;
            if (listScroll > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (listScroll < lastPage) {
                canScrollDown = true;
            }
            drawArrows(canScrollUp, canScrollDown);
            int leftSoftKey = -1;
            int rightSoftKey;
            // After a game the soft keys read strings 35 and 33, and accept starts another game of
            // the same kind through handleScoreTableKey. Otherwise only string 7 shows, on the
            // right.
            if (showingGameResult) {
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
            handleScoreSummaryKey(key);
            return;
        }
        if (screen == 12) {
            if (enteringName) {
                handleNameEntryKey(key);
                return;
            }
            handleScoreTableKey(key);
        }
    }

    private static void initScreen(int screen) {
        if (screen == 11) {
            initCarousel();
            return;
        }
        if (screen == 13) {
            loadScoreSummary();
            return;
        }
        if (screen == 12) {
            initScoreScreen();
        }
    }

    private static void drawMenuBackground() {
        overlayVisible = false;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        // The score screen and item 9's confirmation get a plain black background without the menu
        // frames.
        if (screenStack[menuDepth] == 12) {
            return;
        }
        if (confirmShowing && confirmItem == 9) {
            return;
        }
        drawFrameTransformed(13, 64, 64, Graphics.HCENTER | Graphics.VCENTER, 0);
        if (screenStack[menuDepth] == 0 || screenStack[menuDepth] == 13) {
            drawFrameTransformed(14, 64, 2, Graphics.HCENTER | Graphics.TOP, 0);
            if (screenStack[menuDepth] == 0) {
                drawFrameTransformed(12, 64, 30, Graphics.HCENTER | Graphics.TOP, 0);
            }
        }
    }

    /**
     * loadedScoreMode remembers which score table is loaded. The summary is built while the table is
     * loaded. The table is then cleared, and -1 forces a reload the next time it is drawn.
     */
    private static void loadScoreSummary() {
        if(loadedScoreMode != selectedGame) {
            loadedScoreMode = selectedGame;
            loadScores(loadedScoreMode);
        }

        String summary = formatHighScores();
        loadedScoreMode = -1;
        clearScores();
        // Wrapped to 97 px and to the height between the label row and the soft keys.
        // formatHighScores gives one template line per rank.
        wrapText(1024, summary, 97, 127 - fontHeight(0) - (30 + fontHeight(1024) + 2), true);
        listScroll = 0;
    }

    private static void drawScoreSummary() {
        paintBackground();
        // The side arrows blink every 400 ms around the game's name. They stand for the left and
        // right keys that change the mode in handleScoreSummaryKey.
        boolean blink = (frameTime / 400 % 2) != 0;
        graphics.setColor(0x00FF0000);
        if(blink) fillRectsScaled(13, 36, arrowLeft, 0, arrowLeft.length, 0x0100, 0);
        drawText(1024, getCurrentLabel(), 64, 30, Graphics.HCENTER | Graphics.TOP);
        if(blink) fillRectsScaled(115, 36, arrowRight, 0, arrowRight.length, 0x0100, 0);

        graphics.setColor(0x0053A9FF);
        cursor = 0;
        int textTop = 30 + fontHeight(1024) + 2;
        drawTextPage(1024, 16, textTop, listScroll);

        if(listScroll > 0) {
            fillRectsScaled(64, 127 - fontHeight(0) + (fontHeight(1024) >> 1) - 1, digitMaskB, 0, digitMaskB.length, 0x0100, 0);
        }

        if(listScroll < maxFirstLine) {
            fillRectsScaled(64, 127 - fontHeight(0) + (fontHeight(1024) >> 1) - 1 + 2, digitMaskC, 0, digitMaskC.length, 0x0100, 0);
        }

        drawSoftKeys(-1, 7);
    }

    private static void handleScoreSummaryKey(int event) {
        if(listScroll < maxFirstLine && matchKey(event, 0x20002)) listScroll++;
        if(listScroll > 0 && matchKey(event, 0x20000)) listScroll--;

        // selectedGame cycles through 0 to 3 in both directions.
        if(matchKey(event, 0x20011)) {

            playSound(0, 1);
            selectedGame--;
            if(selectedGame < 0) selectedGame = 3;
            loadScoreSummary();
        }

        if(matchKey(event, 0x20013)) {
            playSound(0, 1);
            selectedGame++;
            selectedGame = selectedGame % 4;
            loadScoreSummary();
        }

        if(matchKey(event, '+')) {
            playSound(20 + 12, 1);
            activateItem(13 + 1, 1);
        }
    }

    private static void resetMenuLimit() {
        // The score table scrolls over 3 positions, 0 to 2.
        scoreScrollCount = 3;
        if(scoreScrollCount < 0) scoreScrollCount = 0;
    }

    /**
     * With scoreScrollCount at 3, the selection stays within 0 to 2.
     */
    private static void handleScoreTableKey(int event) {
        int lastScroll = scoreScrollCount - 1;
        if(listScroll < lastScroll && matchKey(event, 0x20002)) listScroll++;
        if(listScroll > 0 && matchKey(event, 0x20000)) listScroll--;

        // After a game, accept starts another game of the same kind. The back key leaves the table
        // and ends the result view.
        if(matchKey(event, 0x30004)) {
            if(showingGameResult) finishMenu();
        } else if(matchKey(event, '+')) {
            showingGameResult = false;
            playSound(20 + 12, 1);
            popMenu();
        }
    }

    private static void drawScoreTable() {
        if(loadedScoreMode != selectedGame) {
            loadedScoreMode = selectedGame;
            loadScores(loadedScoreMode);
        }

        int y = 14;
        int minScore = shownScores[9];
        int i = listScroll;

        while(i < 10) {
            // Ranks below 10 get a leading zero, so rank 3 shows as 03.
            String rank = "" + shownScores[i + 10];
            String rankStr;
            if(shownScores[i + 10] < 10) {
                rankStr = new StringBuffer("0").append(rank).append('.').toString();
            } else {
                rankStr = new StringBuffer().append(rank).append('.').toString();
            }

            String entry = new StringBuffer().append(rankStr).append(highScoreNames[i]).toString();
            // The row at scoreRank is highlighted only during a session whose score reaches the lowest
            // table entry (shownScores[9]).
            if(showingGameResult && entryScore >= minScore) {
                graphics.setColor(colorForState(i == scoreRank));
            } else {
                graphics.setColor(colorForState(false));
            }

            drawText(entry, 15, y + 3, 0x01, 0x02);
            String scoreStr = "" + shownScores[i];
            // The score is right-aligned: it is drawn at scoreX + 3 = 122 minus its width.
            int scoreX = 113 - measureText(scoreStr, 0x01, 0x02) + 4 + 2;
            drawText(scoreStr, scoreX + 3, y + 3, 0x01, 0x02);
            // Rows are 11 px apart from y 17. Drawing stops once y reaches 100 or the soft key
            // line, whichever comes first.
            y += 11;
            if(y >= minOf(100, 127 - fontHeight(0) - 2)) return;
            i++;
        }
    }

    /**
     * Starts name entry for this score. The letters are loaded again on the next updateNameEntry.
     */
    private static void beginNameEntry(int score, int extra) {
        enteringName = true;
        nameConfirmed = false;
        nameLettersLoaded = false;
        entryScore = score;
        scoreExtra = extra;
    }

    private static void loadNameLetters() {
        // nameLettersLoaded makes the letters load only once per entry session.
        if(nameLettersLoaded) return;

        nameSlot = 0;
        nameLetters = new int[3];
        // Without a previous name, the letters saved in saveData[5..7] are used. Otherwise the
        // last entered name, always three letters from this screen, is turned back into indices,
        // with a space as 26.
        if(playerName == null || playerName.equals("")) {
            nameLetters[0] = saveData[5];
            nameLetters[1] = saveData[6];
            nameLetters[2] = saveData[7];
        } else {
            for(int i = 0; i < 3; i++) {
                char letter = playerName.charAt(i);
                nameLetters[i] = letterToIndex(letter);
            }
        }

        nameLettersLoaded = true;
    }

    private static void handleNameEntryKey(int event) {
        // 0x40019 and 0x40015 move between the three slots with wrap-around. Accept moves to the
        // next slot and confirms the name on the last one.
        if(matchKey(event, 0x40019)) {
            nameSlot = (nameSlot + 1) % 3;
            playSound(1, 1);
            return;
        }
        if(matchKey(event, 0x40015)) {
            nameSlot--;
            if(nameSlot < 0) nameSlot = 2;
            playSound(1, 1);
            return;
        }
        // Letters cycle through 27 values: 0 to 25 for a to z and 26 for a space.
        if(matchKey(event, 0x4002C)) {
            nameLetters[nameSlot] = (nameLetters[nameSlot] + 1) % 27;
            return;
        }
        if(matchKey(event, 0x40022)) {
            nameLetters[nameSlot]--;
            if(nameLetters[nameSlot] < 0) nameLetters[nameSlot] = 26;
            return;
        }

        if(matchKey(event, 0x30004)) {
            if(nameSlot == 2) {
                nameConfirmed = true;
            } else {
                nameSlot = (nameSlot + 1) % 3;
            }
            playSound(1, 1);
        }
    }

    private static boolean updateNameEntry() {
        // Returns true, and asks for a paint, while the name is being edited. Once it is confirmed
        // it returns false and clears nameLettersLoaded, so the next entry loads its letters
        // again.
        if(!nameConfirmed) {
            loadNameLetters();
        } else {
            nameLettersLoaded = false;
        }

        boolean handled = !nameConfirmed;
        paintRequested = handled;
        return handled;
    }

    private static void drawNameEntry() {
        if(!nameLettersLoaded) return;

        drawFrameTransformed(0, 64, -1, Graphics.HCENTER | Graphics.BOTTOM, 0);
        drawFrameTransformed(1, 14, -1, Graphics.RIGHT | Graphics.TOP, 0);
        drawFrameTransformed(2, 112, -1, Graphics.LEFT | Graphics.TOP, 0);
        graphics.setColor(0);
        graphics.fillRect(0, -7, 129, 129);
        drawGameBackdrop();

        // Three letter slots 9 px apart from x 31. The selected one gets the up and down markers
        // above and below it.
        int x = 27;
        for(int j = 0; j < 3; j++) {
            boolean selected = j == nameSlot;
            if(selected) {
                graphics.setColor(0);
                fillRectsScaled(x + 4, 40, digitMaskB, 0, digitMaskB.length, 0x0100, 0);
                fillRectsScaled(x + 4, 56, digitMaskC, 0, digitMaskC.length, 0x0100, 0);
            }

            graphics.setColor(colorForState(j == nameSlot));
            char letter = indexToLetter(nameLetters[j]);
            boolean glyphLoaded = loadGlyph(letter);
            if(glyphLoaded) {
                fillRectsScaled(x + 4, 48, glyphAtlas, glyphOffset, glyphWidth, 0x0100, 0);
            }

            x += 9;
        }

        graphics.setColor(colorForState(false));
        int width = numberWidth(entryScore);
        drawNumber(entryScore, 101 - width, 48, 0x0100);
        drawFooter();
        int lastSlot = 0;
        if(nameSlot == 2) lastSlot = 1;
        // The left soft key reads string 31, or string 30 on the last slot, where accept confirms
        // the name.
        drawSoftKeys(31 - lastSlot, -1);
    }

    /**
     * selectedGame (0 to 3) picks the colour used for the selected item.
     */
    private static int colorForState(boolean selected) {
        if(selectedGame == 0) {
            return selected ? 0x00F7850B : 0x000000;
        }
        if(selectedGame == 1) {
            return selected ? 0x000D790F : 0x000000;
        }
        if(selectedGame == 2) {
            return selected ? 0x00ffff00 : 0x000000;
        }
        return selected ? 0x000000ff : 0x00000000;
    }

    private static char indexToLetter(int value) {
        // 0 to 25 map to a to z (97 is a) and 26 maps to a space. letterToIndex is the inverse.
        return value == 26 ? ' ' : (char)(97 + value);
    }

    private static int letterToIndex(char c) {
        return c == ' ' ? 26 : c - 97;
    }

    private static int replaceBrickRange(int startHex, int endHex, int value) {
        // Sets every cell whose value lies in startHex..endHex to value, and returns how many
        // cells changed.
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
        // Ten brick layouts of 45 ints (180 bytes) each, end to end in block 0, followed by the
        // brick-break sprite.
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
        // walkFrames cycles the paddle figure through frames 0, 1, 0, 2 as walkFrame steps from 0
        // to 3.
        walkFrames = new int[4];
        walkFrames[0] = 0;
        walkFrames[1] = 1;
        walkFrames[2] = 0;
        walkFrames[3] = 2;
        // hitAnimFrames gives frame offsets 1, 0, 0 for the three 133 ms steps of the hit pose.
        hitAnimFrames = new int[3];
        hitAnimFrames[0] = 1;
        hitAnimFrames[1] = 0;
        hitAnimFrames[2] = 0;
        // board is allocated once and kept across games. Only the level tables and sprite data are
        // released.
        if(!boardAllocated) {
            board = new int[45];
            boardAllocated = true;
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
        walkFrames = null;
        hitAnimFrames = null;
    }

    private static void resetBrickGame() {
        brickLevel = 0;
        brickScore = 0;
        shownBrickScore = 0;
        bonusValue = 0;
        livesLeft = 3;
        loadBrickLevel();
        resetPaddle();
        // resetBall(true) runs after brickLevel is set to 0, so the ball starts at the level 0
        // speed of 3557 per 20 ms step on each axis.
        resetBall(true);
        phase = 0;
        phaseStart = now;
        newHighScore = false;
        breakingBricks = 0;
        animTimer = 0;
        lastSpeedUpTime = now;
        revealCol = 0;
        revealRow = 0;
        revealDone = false;
        lastRevealTime = 0;
    }

    private static void handleBrickKey(int event) {
        // The pause group works only in phases 4 to 7. In phases 0 to 3, key 43 pauses instead.
        if(phase != 0 && phase != 1 && phase != 2 && phase != 3 && matchKey(event, 0x20007)) {
            pauseGame();
            return;
        }

        // Phase 4: the launch group fires the ball from the paddle. Phase 3: accept or launch
        // skips the rest of the countdown. Phases 0 and 1: accept jumps straight to the countdown.
        // Phase 2: accept ends the board reveal.
        if(phase == 4) {
            if(matchKey(event, 0x5001D)) {
                launchBall();
            }
        } else if(phase == 3) {
            if(matchKey(event, 0x30004) || matchKey(event, 0x5001D)) {
                playSound(1, 1);
                hasDropped = true;
                phase = 4;
                phaseStart = now;
            } else if(matchKey(event, '+')) {
                pauseGame();
            }
        } else if(phase == 1 || phase == 0) {
            if(matchKey(event, '+')) {
                pauseGame();
            } else if(matchKey(event, 0x30004) || matchKey(event, 0x5001D)) {
                resetPaddle();
                phase = 3;
                phaseStart = now;
            }
        } else if(phase == 2 && (matchKey(event, 0x30004) || matchKey(event, 0x5001D))) {
            phase = 3;
            phaseStart = now;
        }
    }

    private static boolean updateBrickGame() {
        if(phase == 4) {
            // The level only ends when every brick is scored (bricksCleared) and breakingBricks shows no
            // break animation still running.
            if(!bricksCleared || breakingBricks > 0) {
                // Once ballLaunched is set, both velocity parts grow by 131/128 every 1300 ms. For
                // example, 3557 becomes 3640.
                if(ballLaunched && now - lastSpeedUpTime > 1300) {
                    ballVelX = ballVelX * 131 >> 7;
                    ballVelY = ballVelY * 131 >> 7;
                    lastSpeedUpTime = now;
                }

                if(breakingBricks > 0) updateCooldowns();

                accumulator += frameDelta;
                int paddleStep = 0;
                // Holding 0x40015 moves left and 0x40019 moves right, by 7114 per 20 ms step
                // (about 1.7 px). If both are held, right wins.
                if(isKeyDown(0x40015)) {
                    paddleStep = -7114;
                }

                if(isKeyDown(0x40019)) {
                    paddleStep = 7114;
                }

                if(paddleStep == 0) walkFrame = 0;

                // Physics runs in fixed 20 ms steps. A frame with frameDelta 50 runs 2 steps and
                // carries 10 over. A -1 from moveBall means a life was lost or the ball bounced
                // off the paddle. In that case the rest of the frame's time is dropped.
                while(accumulator >= 20) {
                    prevBallX = ballX;
                    prevBallY = ballY;
                    paddleX += paddleStep;
                    // The paddle centre stays between 13 and 116 px, which are 53248 and 475136 in
                    // 20.12 fixed point.
                    paddleX = clamp(paddleX, 53248, 475136);
                    updateWalkFrame();
                    if(ballLaunched) {
                        ballX += ballVelX;
                        ballY += ballVelY;
                        int moveResult = moveBall();
                        if(moveResult == -1) {
                            accumulator = 0;
                            break;
                        }
                    } else {
                        // Before launch the ball rides along on the paddle.
                        ballX = paddleX;
                    }

                    accumulator -= 20;
                }
            } else {
                nextLevel();
            }
        } else if(phase == 0) {
            // Phase 0 slides the paddle in from 157 px to the centre at 64 px over 1000 ms. At 500
            // ms it is at 64 + 47 = 111 px.
            paddleX = 262144 + (93 - (now - phaseStart) * 93 / 1000 << 12);
            updateWalkFrame();
            if(now - phaseStart > 1000) {
                resetPaddle();
                phase = 2;
                phaseStart = now;
            }

        } else if(phase == 2) {
            // Phase 2 reveals the board one cell per 24 ms, row by row. A late frame reveals
            // several cells at once.
            int elapsed = now - lastRevealTime;
            if(elapsed > 24) {
                lastRevealTime = now;
                revealCol += elapsed / 24;
                if(revealCol > 8) {
                    revealCol = 0;
                    revealRow++;
                    if(revealRow > 4) {
                        revealDone = true;
                    }
                }
            }

            // After 2000 ms, level 0 shows the key hints (phase 1, which waits for a key), and
            // later levels go straight to the countdown (phase 3).
            if(now - phaseStart > 2000) {
                if(brickLevel == 0) {
                    phase = 1;
                    phaseStart = now;
                } else {
                    phase = 3;
                    phaseStart = now;
                }
            }
        } else if(phase != 1) {
            if(phase == 3) {
                // The countdown drops the ball into play after 3000 ms unless a key already did.
                if(now - phaseStart > 3000) {
                    playSound(1, 1);
                    hasDropped = true;
                    phase = 4;
                    phaseStart = now;
                }
            } else if(phase == 5) {
                // After a lost life the wait is 1500 ms. A life is then taken off, and play
                // resumes with the ball back on the paddle at its current speed.
                if(now - phaseStart > 1500) {
                    resetPaddle();
                    resetBall(false);
                    --livesLeft;
                    phase = 4;
                    phaseStart = now;
                }
            } else if(phase == 6) {
                // Level clear waits 3000 ms, then loads the next board and reveals it in phase 2.
                if(now - phaseStart > 3000) {
                    loadBrickLevel();
                    phase = 2;
                    phaseStart = now;
                }
            } else if(phase == 7 && now - phaseStart > 3000) {
                // Game over waits 3000 ms. A qualifying score opens name entry with the level as
                // the extra value.
                if(newHighScore) {
                    playSound(3, 1);
                    beginNameEntry(brickScore, brickLevel);
                } else {
                    listScroll = 0;
                    scoreRank = -1;
                    playSound(4, 1);
                }

                finishGame();
            }
        }

        paintRequested = true;
        return true;
    }

    private static void updateWalkFrame() {
        // walkFrame moves on one step (0 to 3) for every 9 px of paddle travel. It is reset to 0
        // while no direction key is held.
        if(abs(walkFrameX - paddleX) > 36864) {
            walkFrame = (walkFrame + 1) % 4;
            walkFrameX = paddleX;
        }

    }

    /**
     * Runs only when more than 50 ms have passed. Broken bricks step -5, -6, -7, -8 and then 0.
     * The -8 cells are cleared first and -5 is handled last, so each cell moves just one step per
     * call. cleared counts the bricks that finished, and breakingBricks drops by the same amount.
     */
    private static void updateCooldowns() {
        if(now - animTimer > 50) {
            int cleared = replaceBrickRange(-8, -8, 0);
            breakingBricks -= cleared;
            int changed = cleared + replaceBrickRange(-7, -7, -8);
            changed += replaceBrickRange(-6, -6, -7);
            changed += replaceBrickRange(-5, -5, -6);
            if(changed > 0) {
                animTimer = now;
            }
        }
    }

    // Positions are 20.12 fixed point; bricks form a 9 x 5 grid.
    private static int moveBall() {
        // The ball is treated as 2 px (8192) on each side of its centre. Moving down past 112 px
        // loses a life. The paddle test is passed when the ball's vertical span crosses 368639
        // (just under 90 px). The ball's horizontal span must also overlap the paddle centre
        // paddleX plus or minus 9 px (36864).
        if(ballVelY > 0 && ballY + 8192 >= (112 << 12)) {
            loseLife();
            return -1;
        } else if(ballVelY > 0 && ballY - 8192 < 368639 && ballY + 8192 >= 368639 && ballX + 8192 >= paddleX - 36864 && ballX - 8192 <= paddleX + 36864) {
            bounceOffPaddle();
            return -1;
        } else {
            int rowMax;
            // The side walls at 13 and 116 px and the ceiling at 7 px reflect the ball and put it
            // back 2 px inside, so it does not stay in a wall.
            if(ballX - 8192 <= (13 << 12)) {
                ballX = (15 << 12);
                ballVelX = -ballVelX;
            }

            if(ballX + 8192 >= (116 << 12)) {
                ballX = 114 << 12;
                ballVelX = -ballVelX;
            }

            if(ballY - 8192 <= (7 << 12)) {
                ballY = (9 << 12);
                ballVelY = -ballVelY;
            }

            // Return values: -1 after a lost life or a paddle bounce, 0 after a brick hit and 1
            // otherwise. updateBrickGame only checks for -1.
            if(ballY < (3 << 12)) {
                return 1;
            }

            int curX = ballX >> 12;
            int curY = ballY >> 12;
            int prevX = prevBallX >> 12;
            int prevY = prevBallY >> 12;
            int colCur = columnIndex(ballX);
            int rowCur = rowIndex(ballY);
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
                rowMax = rowCur;
            } else {
                rowMin = rowCur;
                rowMax = rowPrev;
            }

            int rowStep = 1;
            int colStep = 1;
            int rowFrom = rowMin;
            int rowTo = rowMax;
            if(ballVelY < 0) {
                rowFrom = rowMax;
                rowTo = rowMin;
                rowStep = -1;
            }

            int colFrom = colMin;
            int colTo = colMax;
            if(ballVelX < 0) {
                colFrom = colMax;
                colTo = colMin;
                colStep = -1;
            }

            rowTo += rowStep;
            colTo += colStep;

            // Rows are walked in the direction of vertical motion (the sign of ballVelY) and
            // columns in the direction of horizontal motion (the sign of ballVelX). That way the
            // first brick reached along the path is the one tested first. The end bounds were
            // widened by one step so that the loop includes them.
            for(int row = rowFrom; row != rowTo; row += rowStep) {
                for(int col = colFrom; col != colTo; col += colStep) {
                    if(board[row * 9 + col] > 0 && row >= 0 && col >= 0) {
                        int cell = board[row * 9 + col];
                        // Cell rectangle in pixels: columns are 11 px apart from x 16 and rows 7
                        // px apart from y 19. The << 12 >> 12 pairs leave the values unchanged.
                        int left = 16 + col * 11 << 12 >> 12;
                        int right = (16 + col * 11 << 12) + (11 << 12) >> 12;
                        int top = 19 + row * 7 << 12 >> 12;
                        int bottom = (19 + row * 7 << 12) + (7 << 12) >> 12;
                        boolean hit;
                        // The path is first tested against the face it can enter, the top when
                        // moving down and the bottom when moving up, then against the side faces.
                        // The test that hits also reverses that axis of the velocity.
                        if(!(hit = ballHitsBrick(curX, curY, prevX, prevY, left, right, top, bottom))) {
                            hit = ballHitsBrickSide(curX, curY, prevX, prevY, left, right, top, bottom);
                        }

                        if(hit) {
                            // The ball goes back to its previous position, and at most one brick
                            // is hit per step.
                            ballX = prevBallX;
                            ballY = prevBallY;
                            int newCell;
                            // A brick at 1 hit point breaks, scoring 10 and starting the -5
                            // animation. A stronger brick loses a point, scores 1 and plays the
                            // sound for its old strength.
                            if((newCell = cell - 1) <= 0) {
                                newCell = -5;
                                addPoints(1);
                            } else {
                                brickScore++;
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

    private static boolean ballHitsBrick(int curX, int curY, int prevX, int prevY, int left, int right, int top, int bottom) {
        boolean hit = false;
        if(ballVelY > 0) {
            hit = segmentsIntersect(curX, curY, prevX, prevY, left, top, right, top, 0);
        }

        if(!hit && ballVelY < 0) {
            hit = segmentsIntersect(curX, curY, prevX, prevY, left, bottom, right, bottom, 0);
        }

        if(hit) {
            ballVelY = -ballVelY;
        }

        return hit;
    }

    private static boolean ballHitsBrickSide(int curX, int curY, int prevX, int prevY, int left, int right, int top, int bottom) {
        boolean hit = false;
        if(ballVelX > 0) {
            hit = segmentsIntersect(curX, curY, prevX, prevY, left, top, left, bottom, 0);
        }

        if(!hit && ballVelX < 0) {
            hit = segmentsIntersect(curX, curY, prevX, prevY, right, top, right, bottom, 0);
        }

        if(hit) {
            ballVelX = -ballVelX;
        }

        return hit;
    }

    private static int columnIndex(int x) {
        if(x < 53248) return 0;
        if(x > 475136) return 8;

        int col;
        if((col = x / (11 << 12)) > 8) col = 8;
        return col;
    }

    private static int rowIndex(int y) {
        if(y < 77824) return 0;
        if(y > 192512) return 4;

        int row;
        if((row = y / (7 << 12)) > 4) row = 4;
        return row;
    }

    /**
     * Each scored brick is worth 10 points and is added to the break animations being tracked.
     * Clearing the last brick sets bricksCleared.
     */
    private static void addPoints(int count) {
        breakingBricks += count;
        bricksLeft -= count;
        brickScore += 10 * count;
        playSound(10, 1);
        if(bricksLeft <= 0) {
            bricksCleared = true;
        }

    }

    private static void bounceOffPaddle() {
        // Starts the 400 ms hit pose and scores 1 point per return.
        hitAnimStart = now;
        hitAnimActive = true;
        ballVelY = -ballVelY;
        ++brickScore;
        int delta = ballX - paddleX;
        int sign = 1;
        if(delta < 0) sign = -1;
        int dist;
        // The horizontal speed depends on where the ball met the paddle. The base is 3557 + 333 *
        // brickLevel. Within about 1.2 px of the centre the speed is a quarter of the base. Up to
        // 4.75 px it is half, up to about 7.1 px it is three quarters, and further out it is the
        // full base. The sign follows the side that was hit. At level 0, a centre hit gives 889.
        if((dist = abs(delta)) <= 4864) {
            ballVelX = sign * (abs(3557 + brickLevel * 333) >> 2);
        } else if(dist <= 19456) {
            ballVelX = sign * (abs(3557 + brickLevel * 333) >> 1);
        } else if(dist <= 29184) {
            ballVelX = sign * (abs((3557 + brickLevel * 333) * 3) >> 2);
        } else {
            ballVelX = sign * abs(3557 + brickLevel * 333);
        }

        // Adds a random -3 % to +3 % to the horizontal speed. At 3557 the change is at most 106
        // either way.
        ballVelX += ballVelX * (-3 + randomPositive() % 7) / 100;
        // ballVelY was just made negative, so adding 222 slows the rise while a direction key is
        // held.
        if(isKeyDown(0x40015)) {
            ballVelX -= 889;
            ballVelY += 222;
        }

        if(isKeyDown(0x40019)) {
            ballVelX += 889;
            ballVelY += 222;
        }

        playSound(11 + 3, 1);
    }

    private static void loseLife() {
        vibrate(800);
        // Lives are not reduced here. Phase 5 takes one off after 1500 ms. When the last life
        // goes, the game moves to phase 7 instead, and isHighScore on the score decides whether name
        // entry follows.
        if(livesLeft - 1 <= 0) {
            phase = 7;
            phaseStart = now;
            playSound(5, 1);
            newHighScore = isHighScore(brickScore);
        } else {
            phase = 5;
            phaseStart = now;
            playSound(11 + 4, 1);
        }

    }

    private static void nextLevel() {
        brickLevel++;
        // Level 99 is never played: reaching it goes straight to the game-over phase.
        if (brickLevel >= 99) {
            phase = GAME_OVER;
            phaseStart = now;
            return;
        }

        // Speed goes back to the new level's base, 3557 + 333 * level, so level 3 starts at 4556.
        resetBall(true);
        resetPaddle();
        phase = LEVEL_CLEAR;
        phaseStart = now;
        playSound(3, 1);
    }

    private static void loadBrickLevel() {
        // Levels 0 to 8 have their own board, and every level from 9 on reuses levelBoard9.
        if (brickLevel == 0) {
            for (int i = 0; i < 45; i++) {
                board[i] = levelBoard0[i];
            }
        } else if (brickLevel == 1) {
            for (int i = 0; i < 45; i++) {
                board[i] = levelBoard1[i];
            }
        } else if (brickLevel == 2) {
            for (int i = 0; i < 45; i++) {
                board[i] = levelBoard2[i];
            }
        } else if (brickLevel == 3) {
            for (int i = 0; i < 45; i++) {
                board[i] = levelBoard3[i];
            }
        } else if (brickLevel == 4) {
            for (int i = 0; i < 45; i++) {
                board[i] = levelBoard4[i];
            }
        } else if (brickLevel == 5) {
            for (int i = 0; i < 45; i++) {
                board[i] = levelBoard5[i];
            }
        } else if (brickLevel == 6) {
            for (int i = 0; i < 45; i++) {
                board[i] = levelBoard6[i];
            }
        } else if (brickLevel == 7) {
            for (int i = 0; i < 45; i++) {
                board[i] = levelBoard7[i];
            }
        } else if (brickLevel == 8) {
            for (int i = 0; i < 45; i++) {
                board[i] = levelBoard8[i];
            }
        } else if (brickLevel >= 9) {
            for (int i = 0; i < 45; i++) {
                board[i] = levelBoard9[i];
            }
        }
        // Empty cells must be filled before counting, so that bricksLeft includes the random
        // tiles.
        fillEmptyCells();
        bricksLeft = countFilledCells();

        bricksCleared = false;
        hasDropped = false;
        revealCol = 0;
        revealRow = 0;
        lastRevealTime = now;
        revealDone = false;
    }

    private static void fillEmptyCells() {
        // -1 in a layout is a random brick of strength 1 to 3, chosen again each time the level
        // loads.
        for (int x = 0; x <= 8; x++) {
            for (int y = 0; y <= 4; y++) {
                if (board[y * 9 + x] == -1) {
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

    private static void resetBall(boolean resetVelocity) {
        // The ball starts on the paddle line (368639, just under 90 px) at x 64 px.
        ballX = 262144;
        ballY = 368639;
        if (resetVelocity) {
            ballVelX = -(3557 + brickLevel * 333);
            ballVelY = -(3557 + brickLevel * 333);
        }
        ballLaunched = false;
        accumulator = 0;
    }

    private static void resetPaddle() {
        paddleX = 262144;
        walkFrame = 0;
        walkFrameX = paddleX;
        hitAnimActive = false;
        hitAnimStart = 0;
    }

    private static void launchBall() {
        // ballLaunched stops the animation from restarting until resetBall clears it.
        if (ballLaunched) {
            return;
        }

        hitAnimActive = true;
        hitAnimStart = now;
        // Both axes start negative, so the ball leaves up and to the left at the level's base
        // speed.
        ballVelX = -(3557 + brickLevel * 333);
        ballVelY = -(3557 + brickLevel * 333);
        ballLaunched = true;
        playSound(14, 1);
    }

    private static void drawBrickGame() {
        drawScene();
        // Overlays per phase: 2 the board reveal, 1 the key hints, 3 a countdown on level 0 or the
        // level number later, 5 and 7 a blinking green symbol, and 6 a blinking yellow one.
        if (phase == DEATH || phase == INTRO) {
        } else if (phase == LEVEL_INTRO) {
            drawBoard();
        } else if (phase == MENU) {
            drawKeyHints();
        } else if (phase == PLAYING) {
            if (brickLevel <= 0) {
                graphics.setColor(0xffba00);
                drawCountdown(3000);
            } else {
                graphics.setColor(0);
                drawTimer(brickLevel + 1, 1000);
            }
        } else if (phase == NEW_HIGH_SCORE) {
            if (now - phaseStart <= 1550) {
                // The symbol shows from 0 to 399 ms and from 800 to 1199 ms. The next visible slot
                // would start at 1600, past the 1550 ms limit, so it flashes twice.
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
        drawBrickPlayer();
        // Phases 0 and 2 skip drawTiles, and phase 2 shows the board through drawBoard instead.
        // The ball is drawn only in phases 4, 5 and 7.
        if (phase == LEVEL_INTRO || phase == INTRO) {
        } else {
            drawTiles();
        }
        if (phase == LEVEL_INTRO || phase == LEVEL_CLEAR || phase == INTRO || phase == MENU || phase == PLAYING) {
        } else {
            drawBall();
        }
        drawScoreCounter();
        drawLives();
        drawBonusText();
    }

    private static void enterFailState() {
        // Serves as the brick game's backdrop behind the score and name screens. It switches phase
        // to 4 and paints the bars blended toward white.
        phase = DEATH;
        phaseStart = now;
        drawTimerBars(true);
    }

    private static void drawTimerBarsStatic() {
        drawTimerBars(false);
    }

    private static void drawTimerBars(boolean ignoreTimer) {
        graphics.setColor(0xffffff);
        graphics.fillRect(10, 3, 109, 109);

        // Two bars across the play area, 7 px tall at y 74 and 88. In phases 5 and 7 they bounce
        // on a cosine: sinTable[(t / 7 + 90) % 360] is cos(t / 7 degrees), so one bounce takes 7 *
        // 180 = 1260 ms, and after 600 ms the height is halved.
        int topBarY = 74;
        int bottomBarY = 88;
        if (phase == NEW_HIGH_SCORE || phase == GAME_OVER) {
            int animTime = (now - phaseStart) / 7;
            if (now - phaseStart > 600) {
                topBarY = 105 - abs(sinTable[(animTime + 90) % 360] * 31 >> 1 >> FP);
                bottomBarY = 105 - abs(sinTable[(animTime + 90) % 360] * 17 >> 1 >> FP);
            } else {
                topBarY = 105 - abs(sinTable[(animTime + 90) % 360] * 31 >> FP);
                bottomBarY = 105 - abs(sinTable[(animTime + 90) % 360] * 17 >> FP);
            }
        }

        int intensity = 50;
        int barHeight = 7;
        if (phase == INTRO && brickLevel == 0) {
            // During the first 1000 ms of the first level's intro, the bar height shrinks from 14
            // to 7 and the fade goes from 256 to 0. At 500 ms the height is 10, topBarY is 65,
            // bottomBarY is 85 and intensity is 128. These ranges hold only because updateBrickGame
            // leaves INTRO after 1000 ms.
            barHeight = 14 - (now - phaseStart) * 7 / 1000;
            bottomBarY = (topBarY -= (1000 - (now - phaseStart)) * 18 / 1000) + 2 * barHeight;
            intensity = 256 - (now - phaseStart << 8) / 1000;
            ignoreTimer = true;
        }

        // ignoreTimer paints the bars blended toward white by intensity / 256, with 50 as the
        // default.
        graphics.setColor(!ignoreTimer ? 4016846 : blendColor(4016846, 0xffffff, intensity));
        graphics.fillRect(10, topBarY, 109, barHeight);
        graphics.setColor(!ignoreTimer ? 13253948 : blendColor(13253948, 0xffffff, intensity));
        graphics.fillRect(10, bottomBarY, 109, barHeight);
    }

    private static void drawBoard() {
        int lastRow;
        int lastCol;

        // Once revealDone is set, all five rows are considered, but the column limit from
        // revealRow and revealCol still applies.
        if (revealDone) {
            lastRow = 4;
        } else {
            lastRow = revealRow;
        }

        int drawX;
        int drawY;
        for (int y = 0; y <= lastRow; y++) {
            // Rows before revealRow are drawn in full. Later rows are drawn only up to column
            // revealCol, which reveals the board cell by cell.
            if (y < revealRow) {
                lastCol = 8;
            } else {
                lastCol = revealCol;
            }
            for (int x = 0; x <= lastCol; x++) {
                int cell;
                if ((cell = board[y * 9 + x]) <= 0) {
                    continue;
                }
                graphics.setColor(colorForTile(cell));
                drawY = 19 + y * 7 << 12 >> 12;
                drawX = 16 + x * 11 << 12 >> 12;
                graphics.fillRect(drawX, drawY, 9, 5);
            }
        }
    }

    private static void drawKeyHints() {
        // During phase 1 the digits of the left and right key groups blink beside the arrows.
        // digitFromKey(47) and (46) return -1 when a group holds no digit key, and then only the
        // arrow is drawn.
        boolean blink = ((now - phaseStart) / 400) % 2 != 0;

        if (blink) {
            int leftKey;
            if ((leftKey = digitFromKey(47)) != -1) {
                graphics.setColor(0);
                graphics.fillRect(43, 48, 12, 15);
                graphics.setColor(0xffffff);
                drawNumber(leftKey, 47, 56, 256);
            }

            graphics.setColor(0);
            fillRectsScaled(43, 56, arrowLeft, 0, arrowLeft.length, 512, 0);

            int rightKey;
            if ((rightKey = digitFromKey(46)) != -1) {
                graphics.setColor(0);
                graphics.fillRect(95, 48, 12, 15);
                graphics.setColor(0xffffff);
                drawNumber(rightKey, 99, 56, 256);
            }

            graphics.setColor(0);
            fillRectsScaled(107, 56, arrowRight, 0, arrowRight.length, 512, 0);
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
                    fillRectsScaled((16 + x * 11 << 12 >> 12) + 4, (19 + y * 7 << 12 >> 12) + 2, blockSprite, 0, blockSprite.length, 512, animationState);
                }
            }
        }
    }

    private static int colorForTile(int tile) {
        // Brick colours by strength. Strengths 1 and 2 use the same colours as the two bars.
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
        if ((hitDiff = brickScore - shownBrickScore) > 0) {
            // The displayed score catches up by a third of the gap each frame, and by at least 1.
            // A gap of 10 adds 3, and a gap of 2 adds 1, so it never overshoots brickScore.
            shownBrickScore += ((hitDiff / 3 > 0) ? (hitDiff / 3) : 1);
        }

        graphics.setColor(0);
        int x = 19;
        int y = 13;
        // On a qualifying game over the score slides for 3000 ms from (19, 13) toward the spot
        // where drawNameEntry prints it, 101 minus its width at y 48.
        if (phase == GAME_OVER && newHighScore) {
            int scoreWidth = numberWidth(brickScore);
            int newX = 19 + (now - phaseStart) * (101 - scoreWidth - 19) / 3000;
            int newY = 13 + (now - phaseStart) * 35 / 3000;
            int highScoreWidth = numberWidth(entryScore);
            x = minOf(101 - highScoreWidth, newX);
            y = minOf(48, newY);
        }
        drawNumberAt(shownBrickScore, x, y, 256, 8);
    }

    private static void drawLives() {
        boolean invis = false;
        // Spare lives are 4 px squares from x 105 leftward, 6 px apart. They blink during the
        // first 2000 ms of phase 4.
        if ((phase == DEATH && now - phaseStart <= 2000) && ((now - phaseStart) / 400) % 2 == 0) {
            invis = true;
        }
        if (!invis) {
            graphics.setColor(0);
            int count = livesLeft - 1;
            // On the first level, before the first drop, one more life marker is shown than
            // livesLeft - 1.
            if (!hasDropped && brickLevel == 0) {
                count++;
            }
            for (int i = 0; i < count; i++) {
                graphics.fillRect(105 - i * 6, 13, 4, 4);
            }
        }
    }

    private static void drawBonusText() {
        // bonusValue shows for 1000 ms after animTimer and is then cleared.
        if (bonusValue > 0 && now - animTimer <= 1000) {
            graphics.setColor(0);
            drawNumber(bonusValue, 64, 57, 256);
        } else {
            bonusValue = 0;
        }
    }

    private static void drawBall() {
        boolean invis = false;
        // The ball is a 4 px square centred on its position. In phase 4 before launch it
        // alternates between black and white every 400 ms.
        if (phase == DEATH && !ballLaunched) {
            if ((((now - phaseStart) / 400) % 2) == 0) {
                invis = true;
            }
        }

        graphics.setColor(0xffffff);
        if (!invis) {
            graphics.setColor(0);
        }
        graphics.fillRect(ballX - 8192 >> FIXED_POINT_SHIFT, ballY - 8192 >> FIXED_POINT_SHIFT, 4, 4);
    }

    private static void drawBrickPlayer() {
        // During play the figure is drawn in parts: frame 22 on top and walk frame 26 +
        // walkFrames[walkFrame] below, or one of the hit poses 29 and 30 while hitAnimActive is
        // set.
        if (phase == DEATH || phase == PLAYING || phase == INTRO || phase == LEVEL_INTRO) {
            if (hitAnimActive) {
                int elapsed;
                // The frame cycles every 133 ms through three entries of hitAnimFrames, so that
                // array needs at least 3 entries. After 400 ms the animation ends and the offset
                // drops to 0.
                int frame = (elapsed = now - hitAnimStart) / 133 % 3;
                int hitFrame = hitAnimFrames[frame];
                if (elapsed > 400) {
                    hitAnimActive = false;
                    hitFrame = 0;
                }

                drawFrameTransformed(29 + hitFrame, (paddleX >> FIXED_POINT_SHIFT), 116, Graphics.HCENTER | Graphics.BOTTOM, 0);
                walkFrame = 0;
            } else {
                drawFrameTransformed(22, (paddleX >> FIXED_POINT_SHIFT), 49, Graphics.HCENTER | Graphics.TOP, 0);
                drawFrameTransformed(26 + walkFrames[walkFrame], (paddleX >> FIXED_POINT_SHIFT), 90, Graphics.HCENTER | Graphics.TOP, 0);
            }

        } else if (phase == NEW_HIGH_SCORE || phase == GAME_OVER) {
            drawFrameTransformed(23, (paddleX >> FIXED_POINT_SHIFT), 49, Graphics.HCENTER | Graphics.TOP, 0);
            drawFrameTransformed(26, (paddleX >> FIXED_POINT_SHIFT), 90, Graphics.HCENTER | Graphics.TOP, 0);
        } else if (phase == LEVEL_CLEAR || phase == MENU) {
            // Phases 1 and 6 alternate frames 24 and 25 every 500 ms.
            drawFrameTransformed(24 + (now - phaseStart) / 500 % 2, paddleX >> FIXED_POINT_SHIFT, 49, Graphics.HCENTER | Graphics.TOP, 0);
        }
    }

    private static void drawHint() {
        // Shows string 27 on the left soft key in phases 0 to 2, and sets dirty so the frame
        // around the play area is repainted.
        int left = -1;
        if (phase == MENU || phase == INTRO || phase == LEVEL_INTRO) {
            left = 27;
            dirty = true;
        }
        drawSoftKeys(left, -1);
    }

    private static int getSlotLeft() {
        // Player x in world units for each pose. 363818 / 5349 = 68, so pose 0 is drawn at 15 + 68
        // = 83 px.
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
        // The hit line per pose. An object that is not caught hits the player once its centre is
        // in the bottom zone and its lower edge reaches this y.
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
        // The lane each catching pose covers: pose 1 the top lane (2), pose 2 the middle (1) and
        // pose 3 the bottom (0). Other poses catch nothing.
        if (gestureY == MOVE_ROW_RIGHT) {
            return 2;
        } else if (gestureY == MOVE_COLUMN_UP) {
            return 1;
        } else if (gestureY == MOVE_COLUMN_DOWN) {
            return 0;
        }
        return -1;
    }

    private static boolean isInCatchZone(int slot) {
        if (gestureY != MOVE_ROW_RIGHT && gestureY != MOVE_COLUMN_UP && gestureY != MOVE_COLUMN_DOWN) {
            return false;
        }
        boolean slotFrame = false;
        // The test uses the slot's horizontal centre (x plus half of objectWidth). That
        // centre must lie between getSlotLeft() and 444053, and lane must equal the gesture's
        // row.
        if (catcherObjects[slot].x + (objectWidth(slot) >> 1) >= getSlotLeft() && catcherObjects[slot].x + (objectWidth(slot) >> 1) <= 444053 && catcherObjects[slot].lane == getSlotRow()) {
            slotFrame = true;
        }
        return slotFrame;
    }

    private static int getBonusScale() {
        // The divisor falls by 40 per catcherLevel step, from 800 down to a floor of 300. At step
        // 12 it is 320, and from step 13 on it is 300.
        return maxOf(300, 800 - catcherLevel * 40);
    }

    private static int levelBaseSpeed() {
        if (catcherLevel <= 4) {
            // The two branches meet at catcherLevel 4, where both give 334494. Beyond that, each
            // step adds 11534, up to the cap of 2306864.
            return 288358 + catcherLevel * 11534;
        }
        return minOf(334494 + (catcherLevel - 4) * 11534, 2306864);
    }

    private static int getPowerFill() {
        // The fill is held at 50 or below. For example, poseHeldMs 400 with scale 800 gives 25.
        return minOf(50, poseHeldMs * 50 / getBonusScale());
    }

    private static void loadResources() {
        // Catcher layouts of 16, 16, 23, 25, 64 and 28 object types, for levels 0 to 4 and for
        // every later level.
        layoutLevel0 = loadIntBlock(0, 7378, 64, null);
        layoutLevel1 = loadIntBlock(0, 7442, 64, null);
        layoutLevel2 = loadIntBlock(0, 7506, 92, null);
        layoutLevel3 = loadIntBlock(0, 7598, 100, null);
        layoutLevel4 = loadIntBlock(0, 7698, 256, null);
        layoutLaterLevels = loadIntBlock(0, 7954, 112, null);
        currentLayout = filledArray(100, 0);
        refWidth = 0;
        refHeight = 0;

        framesType1 = loadIntBlock(0, 1042, 80, null);
        // measureRects reports its result through boundsWidth and boundsHeight. Each result must
        // be copied before the next call overwrites it.
        measureRects(framesType1);
        type1Width = boundsWidth;
        type1Height = boundsHeight;

        framesType2 = loadIntBlock(0, 8258, 112, null);
        measureRects(framesType2);
        type2Width = boundsWidth;
        type2Height = boundsHeight;

        framesType5 = loadIntBlock(0, 8066, 112, null);
        measureRects(framesType5);
        type5Width = boundsWidth;
        type5Height = boundsHeight;

        hudIcons = loadIntBlock(0, 8178, 80, null);
        measureRects(hudIcons);

        framesType3 = loadIntBlock(0, 8466, 96, null);
        measureRects(framesType3);
        type3Width = boundsWidth;
        type3Height = boundsHeight;

        framesType4 = loadIntBlock(0, 8370, 96, null);
        measureRects(framesType4);
        type4Width = boundsWidth;
        type4Height = boundsHeight;

        // The best size is taken from the framesType5 bounds read above.
        refWidth = type5Width;
        refHeight = type5Height;

        // Every slot starts zeroed. Later code indexes catcherObjects by slot number up to 99.
        catcherObjects = new BoardSlot[100];
        for (int i = 0; i < 100; i++) {
            BoardSlot bs;
            (bs = new BoardSlot()).state = 0;
            bs.x = 0;
            bs.speed = 0;
            bs.y = 0;
            bs.span = 0;
            bs.arc = 0;
            bs.lane = 0;
            bs.startX = 0;
            bs.type = 0;
            bs.color = 0;

            catcherObjects[i] = bs;
        }

        // Seven colours for plain objects. initSpawned picks one at random, including 0.
        objectColors = filledArray(7, 0);
        objectColors[0] = 882959;
        objectColors[1] = 8350209;
        objectColors[2] = 9964306;
        objectColors[3] = 8323200;
        objectColors[4] = 397458;
        objectColors[5] = 25961;
        objectColors[6] = 0;
    }

    private static void releaseResources() {
        layoutLevel0 = null;
        layoutLevel1 = null;
        layoutLevel2 = null;
        layoutLevel3 = null;
        layoutLevel4 = null;
        layoutLaterLevels = null;
        currentLayout = null;
        framesType1 = null;
        framesType2 = null;
        framesType5 = null;
        hudIcons = null;
        framesType3 = null;
        framesType4 = null;
        catcherObjects = null;
        objectColors = null;
    }

    private static void resetCatcher() {
        catcherLevel = 0;
        catcherScore = 0;
        shownScore = 0;
        scoreQualifies = false;
        poseHeldMs = 0;
        lastCatchTime = 0;
        shownBonus = 0;
        powerFill = 0;
        playStartTime = 0;
        resetPose();
        lives = 3;
        // The level is loaded before the phase changes, so INTRO starts from a fully built board
        // and a fresh bricksLeft.
        loadLevel();
        phase = INTRO;
        phaseStart = now;
    }

    private static void handleCatcherKey(int keyCode) {
        // The pause group (131079) works outside phases 0 to 2. In phases 0 and 1 key 43 pauses,
        // and accept starts the countdown.
        if (!(phase == INTRO || phase == MENU || phase == LEVEL_INTRO) && matchKey(keyCode, 131079)) {
            pauseGame();
        } else if (phase == LEVEL_INTRO) {
            // In LEVEL_INTRO, confirming skips the 3000 ms wait and starts play the same way the
            // timeout does, including setting playStartTime.
            if (matchKey(keyCode, 43)) {
                pauseGame();
            } else if (matchKey(keyCode, 196612)) {
                playSound(1, 1);
                playStartTime = now;
                phase = PLAYING;
                phaseStart = now;
            }
        } else if (phase == MENU || phase == INTRO) {
            if (matchKey(keyCode, 43)) {
                pauseGame();
                return;
            }
            if (matchKey(keyCode, 196612)) {
                phase = LEVEL_INTRO;
                phaseStart = now;
            }
        }
    }

    private static boolean updateCatcher() {
        int prevGestureY;
        if (phase == PLAYING) {
            updateDangerSfx();
            prevGestureY = gestureY;
            // Gesture keys are ignored for 200 ms after playStartTime, which is set when play begins,
            // so the key that started play does not also move.
            if (now - playStartTime > 200) {
                // The three gesture groups choose the top, middle and bottom catching poses: 1 for
                // 0x40022, 2 for 0x60026 and 3 for 0x4002C. With none held, the last pose stays.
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
                    // poseHeldMs counts milliseconds only while the same gesture stays selected. Any
                    // change of gesture, or a gesture other than these three, resets it and the
                    // fill to 0.
                    poseHeldMs += frameDelta;
                    powerFill = getPowerFill();
                } else {
                    poseHeldMs = 0;
                    powerFill = 0;
                }
            } else {
                poseHeldMs = 0;
                powerFill = 0;
            }

            animateSprites();
            // && binds tighter than ||, so the level ends when finishedCount equals layoutLength,
            // or when nextSpawn equals it and more than 2400 ms have passed since lastSpawnTime.
            if (finishedCount == layoutLength || nextSpawn == layoutLength && now - lastSpawnTime > 2400) {
                playSound(3, 1);
                phase = LEVEL_CLEAR;
                phaseStart = now;
            } else {
                spawnNext();
                moveSprites();
            }
        } else if (phase == 0) {
            // Phase 0, the player sliding in, lasts 1000 ms. Phase 1 then waits for a key.
            if (now - phaseStart > 1000) {
                phase = 1;
                phaseStart = now;
            }
        } else if (phase != 1) {
            if (phase == 2) {
                if (now - phaseStart > 3000) {
                    playSound(1, 1);
                    playStartTime = now;
                    phase = 3;
                    phaseStart = now;
                }
            } else if (phase == 4) {
                // A lost life pauses for 1550 ms, the length of the blink in drawFrame. With lives
                // left, play resumes in the rest pose.
                if (now - phaseStart > 1550) {
                    if (lives <= 0) {
                        phase = 7;
                        phaseStart = now;
                        playSound(5, 1);
                        scoreQualifies = isHighScore(catcherScore);
                    } else {
                        gestureY = 0;
                        phase = 3;
                        phaseStart = now;
                    }
                }
            } else if (phase == 5) {
                // After a miss (phase 5) play resumes on the first update in which any time has
                // passed.
                if (now - phaseStart > 0) {
                    phase = 3;
                    phaseStart = now;
                }
            } else if (phase == 6) {
                // During a level clear the pose alternates between 0 and 6 every 400 ms. After
                // 3000 ms the next level's countdown starts, or the game ends at level 99.
                if (((now - phaseStart) / 400) % 2 == 0) {
                    gestureY = 0;
                } else {
                    gestureY = 6;
                }
                if (now - phaseStart > 3000) {
                    if (advanceLevel()) {
                        phase = 2;
                        phaseStart = now;
                    } else {
                        phase = 7;
                        phaseStart = now;
                    }
                }
            } else if (phase == 7) {
                // GAME_OVER waits 3000 ms before ending the game. scoreQualifies, set on entry,
                // chooses which sound and follow-up runs.
                if (now - phaseStart > 3000) {
                    if (scoreQualifies) {
                        playSound(3, 1);
                        beginNameEntry(catcherScore, catcherLevel);
                    } else {
                        listScroll = 0;
                        scoreRank = -1;
                        playSound(4, 1);
                    }
                    finishGame();
                }
            }
        }
        // Every path sets paintRequested and returns true.
        paintRequested = true;
        return true;
    }

	/** Play one of the game's sound effects. */
	private static void playSfx(int i) {
		playSound(16 + i, 1);
	}

	/** Clear the danger alert flag 300 ms after it was raised. */
	private static void updateDangerSfx() {
		if (dangerSfxPlaying && now - dangerSfxStartMs >= 300) {
			dangerSfxPlaying = false;
		}
	}

	/**
	 * Step the bounce (13-16) and hit (17-20) animations every 50 ms and move
	 * the start of the active range past sprites that have finished (state 21).
	 */
	private static void animateSprites() {
		if (retiredInRange > 0) {
			for (int slot = firstActive; slot <= nextSpawn; slot++) {
				if (catcherObjects[slot].state >= 13 && catcherObjects[slot].state <= 16
						|| catcherObjects[slot].state >= FADE_STATE_START && catcherObjects[slot].state <= FADE_STATE_START + 3) {
					// lastAnimStepTime is one timer shared by all sprites. Once one sprite steps, it is
					// reset to now, so the rest of this pass fails the test. As a result only one
					// sprite advances per 50 ms.
					if (now - lastAnimStepTime > 50) {
						catcherObjects[slot].state++;
						if (catcherObjects[slot].state - 1 == 16 || catcherObjects[slot].state - 1 == 20) {
							catcherObjects[slot].state = 21;
						}
						lastAnimStepTime = now;
					}
				}
			}
			// retiredInRange counts sprites put into bounce, fade or done state by bounceSprite,
			// setStateEnding and setStateDone. The start of the active range moves only past the
			// finished sprites at its front, so a sprite still flying stays in range, and each
			// sprite is taken off retiredInRange once, when it leaves the range. finishedCount counts
			// every finished sprite.
			int run = 0;
			while (firstActive <= nextSpawn && catcherObjects[firstActive].state == 21) {
				firstActive++;
				run++;
			}
			retiredInRange -= run;
			finishedCount = firstActive;
			for (int slot = firstActive; slot <= nextSpawn; slot++) {
				if (catcherObjects[slot].state == 21) {
					finishedCount++;
				}
			}
			return;
		}
	}

	/** Bring the next object of the level into play once the spawn delay has passed. */
	private static void spawnNext() {
		// Spawning stops at the end of the layout (layoutLength entries) and at unused slots
		// (-64).
		if (nextSpawn <= layoutLength - 1 && catcherObjects[nextSpawn].state != -64
				&& now - lastSpawnTime > spawnDelay()) {
			initSpawned(nextSpawn);
			nextSpawn++;
			lastSpawnTime = now;
			// Looks at the slot after the one just spawned, so sound 18 announces that the next
			// object is a life object.
			if (catcherObjects[nextSpawn].state == 5) {
				playSfx(2);
			}
		}
	}

	/**
	 * Initialize a freshly spawned object.
	 *
	 * Objects in state -3 only get a start offset, period and speed.
	 * All others get speed, arc span, lane, arc shape, start position and color.
	 */
	private static void initSpawned(int i) {
		if (catcherObjects[i].state == -3) {
			catcherObjects[i].x = 0;
			catcherObjects[i].startX = abs(-160470) + 326375 >> 3;
			catcherObjects[i].period = (abs(-160470) + 326375 >> 2) * 5
					/ (catcherObjects[i].lane == 0 ? 360 : catcherObjects[i].lane == 1 ? 315 : 450);
			catcherObjects[i].y = 0;
			catcherObjects[i].speed = randomSpeed();
			return;
		}
		int state = catcherObjects[i].state;
		if (state < 0) {
			catcherObjects[i].speed = randomSpeed();
		} else {
			catcherObjects[i].speed = randomSpeed();
		}
		if (state != 4 && catcherObjects[i].state != 3) {
			switch (randomPositive() % 3) {
				case 0:
					// Span choices are 121711 times 3, 5 or 7, that is 365133, 608555 or 851977.
					// From level 7 on they double.
					catcherObjects[i].span = (abs(-160470) + 326375 >> 2) * 3;
					break;
				case 1:
					catcherObjects[i].span = (abs(-160470) + 326375 >> 2) * 5;
					break;
				case 2:
					catcherObjects[i].span = (abs(-160470) + 326375 >> 2) * 7;
					break;
				default:
					break;
			}
		} else {
			catcherObjects[i].span = (abs(-160470) + 326375 >> 2) * 7;
		}
		if (catcherLevel >= 7) {
			catcherObjects[i].span *= 2;
		}
		catcherObjects[i].lane = pickLane(state);
		if (catcherObjects[i].lane == 2) {
			catcherObjects[i].arc = 0;
		} else {
			catcherObjects[i].arc = randomPositive() % 2;
		}
		if (catcherObjects[i].arc == 0) {
			if (catcherObjects[i].state == 1) {
				catcherObjects[i].span = (abs(-160470) + 326375 >> 2) * 7;
			} else if (catcherObjects[i].state == 2) {
				catcherObjects[i].span = (abs(-160470) + 326375 >> 2) * 5;
			}
		}
		// Every object spawns at x -160470, 30 px left of the field, and startX lies a further
		// start offset behind it.
		catcherObjects[i].x = -160470;
		int startOffset = computeOffset(catcherObjects[i].lane, catcherObjects[i].arc, catcherObjects[i].span);
		catcherObjects[i].startX = catcherObjects[i].x - startOffset;
		// period is chosen so that the arc angle equals the lane's divisor (360, 315 or 450
		// degrees) when x reaches 326375, 61 px. For lane 0 the object is then at the foot of a
		// hump.
		catcherObjects[i].period = (326375 - catcherObjects[i].startX)
				/ (catcherObjects[i].lane == 0 ? 360 : catcherObjects[i].lane == 1 ? 315 : 450);
		catcherObjects[i].y = initialY(i);
		// Types 5, 4, 3 and 2 get fixed colours. Others get a random entry of objectColors.
		if (state == 5) {
			catcherObjects[i].color = 12388107;
			return;
		}
		if (state == 4) {
			catcherObjects[i].color = 3394798;
			return;
		}
		if (state == 3) {
			catcherObjects[i].color = 8323200;
			return;
		}
		if (state == 2) {
			catcherObjects[i].color = 0;
			return;
		}
		catcherObjects[i].color = objectColors[randomPositive() % 7];
	}

	/**
	 * Move all active sprites one frame and resolve their collisions.
	 *
	 * For each sprite this tick:
	 *   1. Advance along x (x += speed * frameDelta >> 10).
	 *   2. Compute y from a sine arc over the travelled distance (type 4 keeps its y).
	 *   3. A catch (isInCatchZone) scores and bounces the sprite back.
	 *   4. Touching the bottom zone costs a life, unless it is type 5 which gives one.
	 *   5. Leaving the field on the right retires the sprite.
	 */
	private static void moveSprites() {
		for (int slot=firstActive; slot <= nextSpawn; slot++) {

			if ((catcherObjects[slot].state < FADE_STATE_START
					|| catcherObjects[slot].state > FADE_STATE_START + 3)
					&& catcherObjects[slot].state != 21) {
				// speed is per 1024 ms. At level 0 (288358) an object covers about 54 px per 1024
				// ms, so it reaches the player at 83 px about 2 s after spawning.
				catcherObjects[slot].x += catcherObjects[slot].speed * frameDelta >> 10;

				if (catcherObjects[slot].state != STRAIGHT_OBJECT_TYPE) {
					// y follows a sine arc over the travelled distance

					int state = catcherObjects[slot].state;
					int divisor = 1;                   // default divisor

					if (catcherObjects[slot].period > 0)
						divisor = catcherObjects[slot].period;

					int x = projectX(slot);          // distance travelled along the arc

					if (state == 3) {
						// 378218 and 263603 are the lane 1 and lane 2 heights from fixedYForLane.
						// Type 3 rises from its lane height by up to this amount.
						int riseScale = objectHeight(slot) * 3 / 6026;         // scaling factor
						int rise = sinTable[abs(x) / divisor % 360] * riseScale >> FP;

						if (catcherObjects[slot].lane == 1)
							catcherObjects[slot].y = 378218 - abs(rise) * 6026;
						else
							catcherObjects[slot].y = 263603 - abs(rise) * 6026;
					} else {
						catcherObjects[slot].y = projectY(x, slot);

						// danger alert when the object passes the low point of its arc
						int arcIndex = abs(x) / divisor;
						if ((catcherObjects[slot].state == 1 || catcherObjects[slot].state == 2
								|| catcherObjects[slot].state == LIFE_OBJECT_TYPE) && catcherObjects[slot].x >= 0
								&& (arcIndex % 180 <= 10 || arcIndex % 180 >= 170)
								&& !dangerSfxPlaying) {
							dangerSfxPlaying = true;
							dangerSfxStartMs = now;
							playSfx(0);
						}
					}
				}

				if (catcherObjects[slot].state != -3
						&& (catcherObjects[slot].state < 13 || catcherObjects[slot].state > 16)
						&& (catcherObjects[slot].state < FADE_STATE_START
						|| catcherObjects[slot].state > FADE_STATE_START + 3)
						&& catcherObjects[slot].state != 21) {
					if (isInCatchZone(slot)) {
						// A catch is worth 15 plus the current power fill (up to 50), and that
						// fill is then shown as shownBonus.
						catcherScore += 15;
						bounceSprite(slot);
						catcherScore += powerFill;
						poseHeldMs = 0;
						lastCatchTime = now;
						shownBonus = powerFill;
					} else if (catcherObjects[slot].x + (objectWidth(slot) >> 1) >= 444053
							&& catcherObjects[slot].x - (objectWidth(slot) >> 1) <= 524288
							&& catcherObjects[slot].y + (objectHeight(slot) >> 1) >= getSlotRight()) {
						powerFill = 0;
						poseHeldMs = 0;
						if (catcherObjects[slot].state == LIFE_OBJECT_TYPE) {
							catcherScore += 65;
							catcherScore += powerFill;
							catcherObjects[slot].speed = 0;
							if (catcherObjects[slot].state == LIFE_OBJECT_TYPE && lives < 5) {
								lives++;
							}
							setStateEnding(slot);
							playSfx(3);
						} else {
							vibrate(800);
							lives--;
							gestureY = 4;
							phase = PHASE_LIFE_LOST;
							phaseStart = now;
							setStateEnding(slot);
							settleFrom(slot + 1);
							playSfx(4);
						}
					} else if (catcherObjects[slot].x >= 631268) {
						setStateDone(slot);
						phase = PHASE_MISS;
						phaseStart = now;
						if (catcherObjects[slot].state != -3) {
							poseHeldMs = 0;
							powerFill = 0;
						}
					}
				} else if (catcherObjects[slot].x >= 631268) {
					setStateDone(slot);
					phase = PHASE_MISS;
					phaseStart = now;
					if (catcherObjects[slot].state != -3 && catcherObjects[slot].state != 21) {
						poseHeldMs = 0;
						powerFill = 0;
					}
				}
			}
		}
	}

	/**
	 * Retire every active object from startIndex on, stopping at the first one
	 * that has not yet entered the field or that is in state -3.
	 *
	 * Used when a life is lost to clear the playfield quickly.
	 */
	private static void settleFrom(int startIndex) {
		for (int i=startIndex; i <= nextSpawn; i++) {
			if (catcherObjects[i].x <= 0)
				return;        // not yet in the field
			if (catcherObjects[i].state == -3)
				return;
			setStateDone(i);
		}
	}

	/**
	 * Distance travelled along the arc: the start offset plus the current x,
	 * or minus its magnitude while x is still negative.
	 */
	private static int projectX(int slot) {
		return catcherObjects[slot].x > 0 ? abs(catcherObjects[slot].startX) + catcherObjects[slot].x
				: abs(catcherObjects[slot].startX) - abs(catcherObjects[slot].x);
	}

	/**
	 * Compute the y position for the object in slot on its sine arc.
	 *
	 * The arc height depends on the arc shape: 0 gives the higher arc, 1 the lower one.
	 *
	 * The formula: y = 504584 - abs(sin(distance / period) * arcHeight >> FP) * 6026
	 */
	private static int projectY(int x, int slot) {
		int peakHeight = catcherObjects[slot].arc == 0 ? 240981 : 126366;
		// Dividing by 6026 first keeps the product with the sine entry in range. Arc 0 peaks 39 px
		// above 504584, and arc 1 peaks 20 px above it.
		peakHeight /= 6026;

		int degrees = 0;
		if (catcherObjects[slot].period > 0)
			degrees = abs(x) / catcherObjects[slot].period;

		degrees %= 360;
		return 504584 - abs(sinTable[degrees] * peakHeight >> FP) * 6026;
	}

	/** Start the hit fade (states 17-20) for sprite i. */
	private static void setStateEnding(int i) {
		catcherObjects[i].state = FADE_STATE_START;
		retiredInRange++;
	}

	/** Mark sprite i as finished (state 21). */
	private static void setStateDone(int i) {
		catcherObjects[i].state = 21;
		retiredInRange++;
	}

	/**
	 * Bounce the object in slot back after a catch.
	 *
	 * Starts the bounce animation (state 13), undoes this frame's step
	 * and reverses the x velocity.
	 */
	private static void bounceSprite(int slot) {
		catcherObjects[slot].state = 13;
		catcherObjects[slot].x -= catcherObjects[slot].speed * frameDelta >> 10;
		catcherObjects[slot].speed = -catcherObjects[slot].speed;
		retiredInRange++;
		playSfx(1);
	}

	private static int objectHeight(int slot) {
		int state = catcherObjects[slot].state;
		int height = state==4 ? type4Height: state==5 ? type5Height
				: state==3 ? type3Height :state==2 ? type2Height : type1Height;
		// refHeight must not be 0. 16384 equals 1 << FP.
		return 16384 * height / refHeight;
	}

	private static int objectWidth(int slot) {
		int state = catcherObjects[slot].state;
		int width = state==4 ? type4Width: state==5 ? type5Width
				: state==3 ? type3Width :state==2 ? type2Width : type1Width;
		// Widths are relative to type 5, where 16384 means the same width. drawSprites divides by
		// 5349 to get a scale, so a type 5 object is drawn at 3x.
		return 16384 * width / refWidth;
	}

	// ── Move to next level ───────────────────────────────────────────────────────

	/** Advance to the next level. Returns false once level 99 is reached. */
	private static boolean advanceLevel() {
		// The level is raised before the check, so reaching 99 leaves catcherLevel at 99 without
		// loading a layout.
		catcherLevel++;
		if (catcherLevel >= 99) {
			return false;
		}
		resetPose();
		loadLevel();
		return true;
	}

	/** Put the player back in pose 0. */
	private static void resetPose() {
		gestureY = 0;
	}

	/**
	 * Load the layout for the current level and reset the per-level counters.
	 *
	 * Levels 0-4 each have their own layout; every later level uses the last one.
	 */
	private static void loadLevel() {
		// copyInts returns the layout length, which initSprites and spawnNext use as the object
		// count. It must therefore run before initSprites.
		if (catcherLevel == 0) layoutLength = copyInts(layoutLevel0, currentLayout);
		else if (catcherLevel == 1) layoutLength = copyInts(layoutLevel1, currentLayout);
		else if (catcherLevel == 2) layoutLength = copyInts(layoutLevel2, currentLayout);
		else if (catcherLevel == 3) layoutLength = copyInts(layoutLevel3, currentLayout);
		else if (catcherLevel == 4) layoutLength = copyInts(layoutLevel4, currentLayout);
		else layoutLength = copyInts(layoutLaterLevels, currentLayout);

		playStartTime =now;
		fiveCount =0;
		nextSpawn =0;
		firstActive=0;
		finishedCount=0;
		lastSpawnTime=now;
		retiredInRange = 0;
		lastAnimStepTime =0;
		initSprites();
		powerFill = 0;
		shownBonus = 0;
	}

	/**
	 * Initialise the sprite pool for a new level.
	 *
	 * Each sprite's type is copied from the level layout; -1 and -2 pick a
	 * random type, and no more than two type-5 objects are allowed per level.
	 */
	private static void initSprites() {
		// -64 marks an unused slot
		for (int i=0; i < 100; i++) {
			catcherObjects[i].state = -64;
		}
		// Activate sprites from the level layout
		for (int i = 0; i < layoutLength; i++) {
			int j = currentLayout[i];

			if (j == -1) {
				// random type 1..5
				j = 1 + (randomPositive() % 5);
			} else if (j == -2) {
				// random type 1..4
				j = 1 + (randomPositive() % 4);
			}
			// Limit LIFE_OBJECT_TYPE to two per level
			if (j == LIFE_OBJECT_TYPE) {
				fiveCount++;
				if (fiveCount > 2)
					j = 1 + (randomPositive() % 4);
			}

			catcherObjects[i].state = j;
			catcherObjects[i].type = j;
			catcherObjects[i].x = -160470;
			catcherObjects[i].startX = catcherObjects[i].x;
			catcherObjects[i].y = 504584;
			catcherObjects[i].speed = 0;
			catcherObjects[i].lane = 0;
			catcherObjects[i].span = 0;
			catcherObjects[i].arc = 0;
			catcherObjects[i].color = 0;
		}
	}

	// ── Sprite placement helpers ─────────────────────────────────────────────────

	/**
	 * Pre-compute the starting y position for a freshly spawned sprite.
	 *
	 * Types 4 and 3 start at the fixed height of their lane; all others
	 * start on their arc.
	 */
	private static int initialY(int slot) {
		if (catcherObjects[slot].state == STRAIGHT_OBJECT_TYPE
				|| catcherObjects[slot].state == 3) {
			return fixedYForLane(catcherObjects[slot].lane);
		}
		return projectY(projectX(slot), slot);
	}

	/**
	 * Choose a random lane for a spawned object of type j.
	 *
	 * Type 4 uses lanes 0-2, type 3 lanes 1-2, all others lane 0 or 2.
	 */
	private static int pickLane(int type) {
		if (type == STRAIGHT_OBJECT_TYPE)
			return randomPositive() % 3;
		if (type == 3)
			return 1 + randomPositive() % 2;

		return randomPositive() % 2 == 0 ? 0 : 2;
	}

	/**
	 * Compute the start offset on the arc for a spawned sprite.
	 *
	 * Lane 0 with arc 0, lane 1 with arc 1 and lane 2 start half a span back;
	 * lane 1 with arc 0 starts an eighth of a span back; lane 0 with arc 1 not at all.
	 */
	private static int computeOffset(int group, int direction, int maxAngle) {
		if (group == 0 && direction == 0)
			return maxAngle >> 1;
		if (group == 0 )
			return 0;

		if (group == 1 && direction == 0)
			return maxAngle >> 3;
		if (group == 1 && direction == 1)
			return maxAngle >> 1;

		if (group == 2)
			return maxAngle >> 1;

		return 0;
	}

	/** Return the fixed y position for an object based on its lane. */
	private static int fixedYForLane(int group) {
		// Lane heights: 504584, 378218 and 263603 are 83, 62 and 43 px below the field top, so
		// lane 0 is the lowest.
		if (group == 0)
			return 504584;
		if (group == 1)
			return 378218;
		if (group == 2)
			return 263603;
		return 0;
	}

	/** Paint one complete frame of the game screen. */
	private static void drawFrame() {
		drawBackground();
		if (phase != PHASE_INTRO)		drawCatcherPlayer();    // player
		if (phase !=PHASE_LEVEL_CLEAR)			drawSprites();  // objects
		drawHud();
		if (phase != PHASE_RUNNING) {
			if (phase == PHASE_INTRO) {
				// For pose 0 this is 128 - 68 = 60 px, so the player slides in from 60 px to the
				// right of its resting place.
				int i = 128 - getSlotLeft() / 5349;
				// The player slides in from offset i and reaches 0 after 1000 ms.
				drawCatcherPlayerAt(i - (now - phaseStart) * i / 1000);
			} else if (phase == PHASE_WAIT_START) {
				drawLaneKeyDigits();
			} else if (phase == PHASE_COUNTDOWN) {
				if (catcherLevel <= 0) {
					graphics.setColor(0xD790F);
					drawCountdown(3000);
				} else {
					graphics.setColor(0);
					drawTimer(catcherLevel + 1, 1000);
				}
			} else if (phase == PHASE_LIFE_LOST) {
				if (now - phaseStart <= 1550 && (now - phaseStart) / 400 % 2 == 0) {
					drawGreenCircle(64, 57, 4);
				}
			} else if (phase == PHASE_LEVEL_CLEAR) {
				if (now - phaseStart <= 1550 && (now - phaseStart) / 400 % 2 == 0) {
					drawYellowCircle(64, 57, 3);
				}
			} else if (phase == PHASE_END) {
				if (now - phaseStart <= 1550 && (now - phaseStart) / 400 % 2 == 0) {
					drawGreenCircle(64, 57, 4);
				}
			}
		}

		needsRedraw =false;
	}

	/** Repaint only the game area background. */
	private static void refreshBackground() {
		drawBackground();
	}

	private static void drawBackground() {
		// The white field, the logo at triple size in its centre and a 17 px strip along the
		// bottom.
		graphics.setColor(0xffffff);
		graphics.fillRect(10,3,109,109);
		drawLogo(64, 57, 3, 0);

		graphics.setColor(0x40C74A);
		graphics.fillRect(10, 95, 109, 17);
	}

	/**
	 * Draw all active sprites.
	 *
	 * Bouncing sprites (13-16) get an animation frame, fading ones (17-20) are
	 * tinted toward white, and type 5 blinks while in play.
	 */
	private static void drawSprites() {
		// nextSpawn can reach layoutLength after the last spawn, so drawing is capped at the
		// last layout entry.
		int endIdx = minOf(nextSpawn, layoutLength - 1);
		for (int slot=firstActive; slot <= endIdx; slot++) {
			if (catcherObjects[slot].state == 21)
				continue;
			if (catcherObjects[slot].state == -3)
				continue;

			int frame = 0;
			// Bounce states 13 to 16 use a gap of (state - 10) * 4, from 12 to 24, so a caught
			// object breaks apart as it bounces back.
			if (catcherObjects[slot].state >= 13 && catcherObjects[slot].state <= 16)
				frame = catcherObjects[slot].state - 10 << 2;

			// World to screen: x / 5349 and y / 6026, plus the field origin (15, 13).
			int i = 15 + catcherObjects[slot].x / 5349;
			int k = 13 + catcherObjects[slot].y / 6026;

			int size = objectWidth(slot);
			size /= 5349;

			int[] img = framesForType(catcherObjects[slot].type);

			int colorKey = catcherObjects[slot].state;
			if (catcherObjects[slot].state >= 13 && catcherObjects[slot].state <= 16)
				colorKey = catcherObjects[slot].type;

			// Color selection: type 5 blinks; others use their stored color
			if (colorKey == 5) {
				if ((now - phaseStart) / 400 % 2 == 0)
					graphics.setColor(0xFFA3A3);
				else
					graphics.setColor(0xBD070B);
			} else if (catcherObjects[slot].state >= FADE_STATE_START
					&& catcherObjects[slot].state <= FADE_STATE_START + 3) {
				if (catcherObjects[slot].type == 5) {
					graphics.setColor(0xBD070B);
				} else {
					int clr = 0;
					if (colorKey == FADE_STATE_START)
						clr = 0;
					else if (colorKey == FADE_STATE_START + 1)
						clr = blendColor(0, 0xffffff, 51);
					else if (colorKey == FADE_STATE_START + 2)
						clr = blendColor(0, 0xffffff, 102);
					else if (colorKey == FADE_STATE_START + 3)
						clr = blendColor(0, 0xffffff, 153);
					graphics.setColor(clr);
				}
				if (catcherObjects[slot].type == 3)
					size++;

			} else {
				graphics.setColor(catcherObjects[slot].color);
			}
			// A life object is drawn one size smaller in play. Once it fades it grows by 4 sizes,
			// and its stored y shrinks to 70 % each frame, so it rises toward the top.
			if (catcherObjects[slot].type == 5) {
				if (colorKey == catcherObjects[slot].type) {
					size--;
				} else {
					size += 4;
					catcherObjects[slot].y = (catcherObjects[slot].y * 70) / 100;
				}
			}

			// Sizes are passed as 8-bit fixed point (size << 8).
			fillRectsScaled(i, k, img, 0, img.length, size << 8, frame);

		}
	}

	/** Return the shape data for an object type. */
	private static int[] framesForType(int type) {
		if (type==5)return framesType5;
		if (type==4)return framesType4;
		if (type==3)return framesType3;
		if (type==2)return framesType2;
		return framesType1;
	}

	// ── Paint helpers: static content ───────────────────────────────────────────

	/** Draw the player at its resting position. */
	private static void drawCatcherPlayer() {
		drawCatcherPlayerAt(0);
	}

	/**
	 * Draw the player in the pose selected by gestureY.
	 *
	 * `offset` shifts the player horizontally to animate the slide-in.
	 */
	private static void drawCatcherPlayerAt(int offset) {
		if (gestureY == 0) {
			drawFrameTransformed(31, 15 + getSlotLeft() / 5349 + offset, 55, Graphics.LEFT | Graphics.TOP, 0);
			return;
		}
		if (gestureY == 1) {
			drawFrameTransformed(32, 15 + getSlotLeft() / 5349 + offset, 55, Graphics.LEFT | Graphics.TOP, 0);
			return;
		}
		if (gestureY == 2) {
			drawFrameTransformed(33, 15 + getSlotLeft() / 5349 + offset, 55, Graphics.LEFT | Graphics.TOP, 0);
			return;
		}
		if (gestureY == 3) {
			drawFrameTransformed(34, 15 + getSlotLeft() / 5349 + offset, 64, Graphics.LEFT | Graphics.TOP, 0);
			return;
		}
		if (gestureY == 4) {
			drawFrameTransformed(35, 15 + getSlotLeft() / 5349 + offset, 55, Graphics.LEFT | Graphics.TOP, 0);
			return;
		}
		if (gestureY == 5) {
			drawFrameTransformed(36, 15 + getSlotLeft() / 5349 + offset, 56, Graphics.LEFT | Graphics.TOP, 0);
			return;
		}
		if (gestureY == 6) {
			drawFrameTransformed(37, 15 + getSlotLeft() / 5349 + offset, 55, Graphics.LEFT | Graphics.TOP, 0);
		}
	}

	/**
	 * Draw the HUD: the score (counting up toward its target), the remaining
	 * lives and the last catch bonus.
	 */
	private static void drawHud() {
		boolean showScore = true;

		// The score blinks every 400 ms during the first 2 s after play starts.
		if ((phase == PHASE_RUNNING || phase == PHASE_COUNTDOWN)
				&& now - playStartTime <= 2000 && (now - playStartTime) / 400 % 2 == 0) {
			showScore = false;
		}

		if (showScore) {
			int numClicks= catcherScore - shownScore;
			if (numClicks > 0) {
				int numClicksAdded = numClicks / 3;
				shownScore += numClicksAdded > 0 ? numClicksAdded : 1;
			}
			int startPositionX = 15;
			int hudSpace = 16;

			// On a qualifying game over the score slides to where drawNameEntry prints it.
			if (phase == PHASE_END && scoreQualifies) {
				int achieveMaxZero = 15 + (now - phaseStart) * (101 - numberWidth(catcherScore) - 15) / 3000;
				int achieveMaxOne = 16 + (now - phaseStart) * 32 / 3000;
				int startPositionX1 = 101 - numberWidth(entryScore);
				startPositionX = minOf(startPositionX1, achieveMaxZero);
				hudSpace = minOf(48, achieveMaxOne);
			}

			graphics.setColor(0);
			drawNumberAt(shownScore, startPositionX, hudSpace, 256, 8);
		}

		boolean showLives = true;
		if (phase == PHASE_LIFE_LOST) {
			if ((now - phaseStart) / 400 % 2 == 0)
				showLives = false;
		}

		if (showLives) {
			graphics.setColor(0xff0000);
			// Spare lives (lives - 1) are drawn from x 110 leftward, 12 px apart, at double size.
			for (int icon = 0; icon < lives - 1; icon++) {
				fillRectsScaled(113 - icon * 12 - 3, 16,hudIcons, 0, hudIcons.length, 512, 0);
			}
		}

		boolean showBonus = true;
		if (phase != PHASE_LIFE_LOST && phase != PHASE_MISS && phase != PHASE_RUNNING)
			showBonus = false;

		if (showBonus) {
			int type = 1;
			int bonusX = 98;
			int bonusY = 13 + getSlotRight() / 6026 - 5;
			bonusY -= 3;

			// For 350 ms after a catch, the bonus just scored is shown at double size in black.
			// Otherwise the current fill is shown and copied into shownBonus.
			if (!(now - lastCatchTime > 350)) {
				bonusX -= 11;
				type = 2;
				graphics.setColor(0);
			} else {
				graphics.setColor(0xD790F);
				shownBonus = powerFill;
			}

			if (shownBonus > 0) {
				// Single digits move right by one digit width, so the number stays right-aligned.
				if (shownBonus < 10) {
					drawNumber(shownBonus, bonusX + (type << 3), bonusY, type << 8);
					return;
				}
				drawNumber(shownBonus, bonusX, bonusY, type << 8);
			}
		}
	}

	// Resets most game variables to their default values.
	private static void resetGameState() {
		roundScore = 0;
		roundCount = 0;
		resetRoundState();
		slotsLives = 3;
		for (int i = 0; i < 4; ++i) {
			slotUsed[i] = false;
		}

		selectedSlot = -1;
		menuOffset = 0;
		scrollOffset = 0;
		bonusScore = 0;
		stepCount = 5;
		startTime = now;
		menuStartTime = now;
		timeBarColor = 16777215;
		highlightColor = 16777215;
		progressValue = 101;
		selectionTime = now;

		// The 30-entry arrays must already exist, so initSlotsGame has to run before this.
		for (int i = 0; i < 30; i++) {
			entryX[i] = -1;
			entryY[i] = -1;
			entryType[i] = -1;
			entryActive[i] = false;
		}

		inputLocked = false;
		resetTime = now;
		// The game starts in state 3, the intro. phase mirrors slotsState, so the shared timers
		// and soft key code see the same state.
		slotsState = 3;
		slotsStateTime = now;
		phase = slotsState;
		phaseStart = now;
	}

	// Prepares the menu selection state.
	private static void lightNextSlot() {
		pickRandomSlot();
		selectionTime = now;
		slotsState = 1;
		stepCount = 5;
		slotsStateTime = now;
		phase = slotsState;
		phaseStart = now;
	}

	// Resets scrolling position and transitions to the next menu state.
	private static void startRoundPause() {
		menuScrollX = 0;
		menuScrollY = 0;
		scrollOffset = 56;
		slotsState = 2;
		slotsStateTime = now;
		phase = slotsState;
		phaseStart = now;
	}

	// Draws the background panel.
	private static void drawPanelBackground() {
		drawGradientRect(10, 3, 109, 109, 3394815, 13311, 10);
	}

	// Sets the soft keys, with an extra label in menu state 3.
	private static void drawSlotsSoftKeys() {
		int label = -1;

		if (slotsState == 3) {
			label = 27;
			dirty = true;
		}

		drawSoftKeys(label, -1);
	}

	// Resets the value slider component.
	private static void resetSliderState() {
		// markerPos 8519680 is 130 px in 16.16 fixed point, just right of the field. The target
		// box it is scored against is drawn at x 36.
		markerPos = 8519680;
		markerScore = -1;
		meterSpeed = 1029;
		blinkTime = now;
		meterStartTime = modeEntryTime;
		meterPhase = 3;
	}

	// Releases all slider-related arrays.
	private static void releaseJumpArrays() {
		blockScores = null;
		blockPositions = null;
		standSprite = null;
		flightSprite1 = null;
		landSprite = null;
		flightSprite0 = null;
		flightSprite2 = null;
		scenerySpriteNear = null;
		scenerySpriteFar = null;
	}

	// Sets up the meter blocks and loads the sprite data.
	private static void allocateJumpArrays() {
		blockScores = new int[4];
		for (int i = 0; i < 4; ++i) {
			blockScores[i] = -1;
		}

		blockPositions = new int[4];
		// Meter boxes at 80, 58, 36 and 14 px in 16.16 fixed point. The cursor starts at 102 px
		// and moves left, so the boxes are reached in index order.
		blockPositions[0] = 5242880;
		blockPositions[1] = 3801088;
		blockPositions[2] = 2359296;
		blockPositions[3] = 917504;
		standSprite = loadIntBlock(0, 8674, 80, null);
		flightSprite1 = loadIntBlock(0, 8754, 80, null);
		landSprite = loadIntBlock(0, 8834, 48, null);
		flightSprite0 = loadIntBlock(0, 8882, 112, null);
		flightSprite2 = loadIntBlock(0, 8994, 112, null);
		scenerySpriteNear = loadIntBlock(0, 9106, 288, null);
		scenerySpriteFar = loadIntBlock(0, 9394, 256, null);
	}

	// Sets up the mini game state.
	private static void initGame() {
		allocateJumpArrays();
		// initialOffset -355 makes a fall in jumpPhase 4 move bodyY by 800 + 355 = 1155 units per
		// ms.
		initialOffset = -355;
		cameraX = 0;
		totalScore = 0;
		scoreBlinkOn = true;
		gamePhase = 4;
		modeStartTicks = 0;
		triesLeft = 1;
		swingDirection = 0;
	}

	// Frees objects that are no longer needed.
	private static void freeResources() {
		releaseJumpArrays();
	}

	private static void startJumpGame() {
		startJumpIntro();
	}

	// Handles an input key during the mini game.
	private static void handleKeyPress(int key) {
		// In phase 4 a key pauses only if it is 43 and also in the pause group. In every other
		// phase the pause group alone is enough.
		if (matchKey(key, 131079) && (gamePhase != 4 || matchKey(key, 43))) {
			pauseGame();
		} else if (gamePhase == 1 && (meterPhase == 1 || meterPhase == 3)) {
			if (matchKey(key, 131120)) {
				handleMeterPress();
			}
		} else if (gamePhase == 1 && meterPhase == 0) {
			if (matchKey(key, 131120)) {
				cursorPos = 6684672;

				for (int i = 0; i < 4; ++i) {
					blockScores[i] = -1;
				}

				lastBlockIndex = -1;
				markerScore = -1;
				blinkFlag = true;
				meterPhase = 0;
				scoreSum = 0;
				distance = 0;
				blinkFlag = false;
				meterSpeed = 1029;
				meterPhase = 1;
			}
		} else if (gamePhase == 1 && jumpPhase == 3) {
			enterGameOver();
		} else if (gamePhase == 2) {
			if (matchKey(key, 131120)) {
				playSound(1, 1);
				startTry();
				cursorPos = 6684672;

				for (int i = 0; i < 4; ++i) {
					blockScores[i] = -1;
				}

				lastBlockIndex = -1;
				markerScore = -1;
				blinkFlag = true;
				meterPhase = 0;
				scoreSum = 0;
				distance = 0;
				blinkFlag = false;
				meterSpeed = 1029;
				meterPhase = 1;
			}
		} else if (gamePhase == 0) {
			if (matchKey(key, 196612) || matchKey(key, 131120)) {
				playSound(7, 1);
				startTry();
				cursorPos = 6684672;

				for (int i = 0; i < 4; ++i) {
					blockScores[i] = -1;
				}

				lastBlockIndex = -1;
				markerScore = -1;
				blinkFlag = true;
				meterPhase = 0;
				scoreSum = 0;
				distance = 0;
				blinkFlag = false;
				meterSpeed = 1029;
				meterPhase = 1;
			}
		} else if (gamePhase == 4 && (matchKey(key, 196612) || matchKey(key, 131120))) {
			startCountdown();
		}

	}

	// Scores a key press against the timing meter blocks or the marker.
	private static void handleMeterPress() {
		int hitBlock;
		if (meterPhase == 1) {
			hitBlock = -1;

			// Boxes are tested from index 3 down. A box at or below lastBlockIndex was already
			// passed or scored and cannot score again.
			for (int i = 3; i >= 0; --i) {
				if (cursorPos <= blockPositions[i] + 720896 && cursorPos + 720896 >= blockPositions[i]) {
					hitBlock = i;
					break;
				}
			}

			if (hitBlock >= 0 && hitBlock > lastBlockIndex) {
				playSound(31, 1);
				// The score is 1000 minus 1000 per 11 px of distance, so 2 px off gives 1000 -
				// 1000 * 131072 / 720896 = 819. Each score changes meterSpeed by 600 * (score -
				// 500) / 750, +255 for 819, with a floor of 1029.
				blockScores[hitBlock] = 1000 - abs(1000 * (cursorPos - blockPositions[hitBlock]) / 720896);
				scoreSum += blockScores[hitBlock];
				meterSpeed += 600 * (blockScores[hitBlock] - 500) / 750;
				if (meterSpeed < 1029) {
					meterSpeed = 1029;
				}

				// A score of 950 or more flashes the box three times.
				if (blockScores[hitBlock] >= 950) {
					flashBlock = hitBlock;
					flashTime = now;
					flashCount = 0;
				}

				lastBlockIndex = hitBlock;
				if (hitBlock == 0) {
					poseFrame = 4;
				} else if (hitBlock == 1) {
					poseFrame = 3;
				} else if (hitBlock == 2) {
					poseFrame = 2;
				} else {
					poseFrame = 1;
					meterPhase = 2;
					poseFrame = 1;
					poseTime = now;
					poseMode = 2;
					ropeFlag = 1;
					playSound(25, 1);
				}

				poseStep = 0;
				poseTime = now;
			}
		} else if (meterPhase == 3 && markerScore < 0) {
			// A marker press is scored against the target at 36 px with the same 11 px window,
			// once per run (markerScore < 0).
			if (markerPos <= 3080192 && markerPos + 720896 >= 2359296) {
				markerScore = 1000 - abs(1000 * (markerPos - 2359296) / 720896);
				if (markerScore > 0) {
					panelFlashOn = true;
					flashStartTime = now;
					if (markerScore >= 950) {
						flashBlock = 4;
						flashTime = now;
						flashCount = 0;
					}

					playSound(31, 1);
				}
			}
		}

	}

	// Advances the mini game by one step; returns false once it has ended.
	private static boolean updateJumpGame() {
		if (gamePhase == 4) {
			updateFadeOffset();
		} else if (gamePhase == 0) {
			// The countdown starts the first try after 3000 ms, the same as pressing accept.
			if (now - modeStartTicks > 3000) {
				playSound(7, 1);
				startTry();
				cursorPos = 6684672;

				for (int i = 0; i < 4; ++i) {
					blockScores[i] = -1;
				}

				lastBlockIndex = -1;
				markerScore = -1;
				blinkFlag = true;
				meterPhase = 0;
				scoreSum = 0;
				distance = 0;
				blinkFlag = false;
				meterSpeed = 1029;
				meterPhase = 1;
			}
		} else if (gamePhase == 1) {
			updateMeter();
			advancePose();
			updateJumper();
		} else if (gamePhase == 2) {
			if (triesLeft <= 0) {
				enterGameOver();
			}
		} else if (gamePhase == 3) {
			// When isHighScore accepts the total, it is passed to beginNameEntry. Otherwise the score
			// table's scroll and rank are cleared. Both paths stop further updates by returning false.
			if (isHighScore(totalScore)) {
				playSound(3, 1);
				beginNameEntry(totalScore, 0);
			} else {
				listScroll = 0;
				scoreRank = -1;
				playSound(4, 1);
			}

			finishGame();
			paintRequested = false;
			return false;
		}

		paintRequested = true;
		return true;
	}

	// Slides the intro offsets back to zero during the first second.
	private static void updateFadeOffset() {
		int elapsed;
		if ((elapsed = now - modeStartTicks) < 1000) {
			// The rig and figure slide in from 100 px: (534900 - elapsed * 534) / 5349 is 100 at 0
			// ms and 50 at 500 ms.
			rigOffset = (534900 - elapsed * 534) / 5349;
			characterOffset = (534900 - elapsed * 534) / 5349;
		} else {
			rigOffset = 0;
			characterOffset = 0;
		}

	}

	// Draws the whole mini game.
	private static void paintGame() {
		int savedColor = graphics.getColor();
		// Scenery and marks are drawn only when their world x lies within 54 px beyond either edge
		// of the visible span, which moves with cameraX.
		int viewLeft = 10 - cameraX - 54;
		int viewRight = 119 - cameraX + 54;
		int pos;
		int delta;
		int value;
		int index;
		int drawX;
		int boxX;
		int drawY;
		int markX;
		int inset;
		int step;
		int frameY;
		// The field is filled with one flat colour while a launching run averages 750 or more, and
		// for 100 ms after a marker hit.
		if (jumpPhase == 1 && scoreSum / 4 >= 750 || panelFlashOn) {
			graphics.setColor(16759296);
			graphics.fillRect(10, 3, 109, 109);
			if (panelFlashOn && now - flashStartTime > 100) {
				panelFlashOn = false;
			}
		} else {
			drawJumpBackground();
		}

		if (jumpPhase == 2 || jumpPhase == 5 || jumpPhase == 6 || jumpPhase == 3) {
			graphics.setColor(16777215);
			if (555 >= viewLeft && 555 <= viewRight) {
				fillRectsScaled(555 + cameraX, 24, scenerySpriteNear, 0, scenerySpriteNear.length, 768, 0);
			}

			if (1100 >= viewLeft && 1100 <= viewRight) {
				fillRectsScaled(1100 + cameraX, 24, scenerySpriteFar, 0, scenerySpriteFar.length, 768, 0);
			}
		}

		if (119 <= viewRight) {
			drawFrameTransformed(49, 21 + poseOffset + cameraX - characterOffset, 67, Graphics.LEFT | Graphics.TOP, 0);
			pos = 26 + poseOffset + cameraX - characterOffset;
			value = 0;
			if (ropeFlag == 1) {
				if (scoreSum / 4 > 750) {
					value = 2;
				} else {
					value = 1;
				}
			} else if (ropeFlag == 2 && scoreSum / 4 > 750) {
				value = 3;
			}

			drawFrameTransformed(56 + value, pos, 33, Graphics.LEFT | Graphics.TOP, 0);
		}

		if (jumpPhase == 2 || jumpPhase == 5 || jumpPhase == 6 || jumpPhase == 3) {
			index = 0;
			graphics.setColor(0);

			// Distance labels every 100 units along the track
			for (step = 1; step <= 100; ++step) {
				if ((markX = 139 + step * 52 - 9) >= viewLeft && markX <= viewRight) {
					drawNumber(step * 100, markX + cameraX, 81, 256);
				}
			}
		}

		graphics.setColor(0);
		graphics.fillRect(91 + cameraX + rigOffset, 29, 48, 4);
		graphics.fillRect(135 + cameraX + rigOffset, 29, 4, 82);
		if (jumpPhase == 0 || jumpPhase == 4 || jumpPhase == 1) {
			// Rope end: sinTable[(angle + 90) % 360] is cos(angle), so the 26 px rope hangs from y
			// 33 and swings with angle. Before the swing its end stays at x 102.
			pos = 33 + (sinTable[(angle + 90) % 360] * 26 >> FP);
			delta = swingPos / 5349;
			if (swingDirection == 0) {
				delta = 102;
			}

			for (int thickness = 0; thickness < 2; ++thickness) {
				graphics.drawLine(102 + thickness + cameraX + rigOffset, 33, delta + thickness + cameraX + rigOffset, pos);
			}

			graphics.setColor(7798784);
			drawX = swingPos / 5349 - 12;
			if (swingDirection == 0) {
				drawX = 91;
			}

			drawY = bodyY / 6026;
			if (jumpPhase == 1) {
				drawY = pos;
			}

			fillRectsScaled(drawX + cameraX + rigOffset, drawY, standSprite, 0, standSprite.length, 1024, 0);
		} else if (jumpPhase == 2 || jumpPhase == 5 || jumpPhase == 6) {
			graphics.setColor(7798784);
			drawX = jumperX / 5349 + cameraX;
			drawY = bodyY / 6026;
			if (flightFrame == 0) {
				fillRectsScaled(drawX, drawY, flightSprite0, 0, flightSprite0.length, 768, 0);
			} else if (flightFrame == 1) {
				fillRectsScaled(drawX, drawY, flightSprite1, 0, flightSprite1.length, 768, 0);
			} else if (flightFrame == 2) {
				fillRectsScaled(drawX, drawY, flightSprite2, 0, flightSprite2.length, 768, 0);
			}
		} else if (jumpPhase == 3) {
			graphics.setColor(7798784);
			fillRectsScaled(jumperX / 5349 + cameraX, bodyY / 6026, landSprite, 0, landSprite.length, 768, 0);
		}

		if (jumpPhase == 2 || jumpPhase == 5 || jumpPhase == 6 || jumpPhase == 3) {
			graphics.setColor(26112);
			graphics.fillRect(10, 89, 109, 23);
		}

		if (119 <= viewRight) {
			delta = 0;
			// During the run-up, frames 4, 3 and 2 show one frame lower for the second 100 ms
			// after they appear, then stay on their own frame.
			if (poseMode == 1 && poseStep < 2 && (poseFrame == 4 || poseFrame == 3 || poseFrame == 2)) {
				if (poseStep == 1) {
					delta = -1;
				} else {
					delta = 0;
				}

				if (now - poseTime >= 100) {
					++poseStep;
					poseTime = now;
				}
			}

			if (poseFrame + delta == 5) {
				value = 26 + poseOffset + cameraX - characterOffset;
				frameY = 71;
			} else if (poseFrame + delta == 4) {
				value = 27 + poseOffset + cameraX - characterOffset;
				frameY = 71;
			} else if (poseFrame + delta == 3) {
				value = 27 + poseOffset + cameraX - characterOffset;
				frameY = 69;
			} else if (poseFrame + delta == 2) {
				value = 7 + poseOffset + cameraX - characterOffset;
				frameY = 73;
			} else if (poseFrame + delta == 1) {
				value = 2 + poseOffset + cameraX - characterOffset;
				frameY = 74;
			} else {
				value = 22 + poseOffset + cameraX - characterOffset;
				frameY = 75;
			}

			drawFrameTransformed(50 + poseFrame + delta, value, frameY, Graphics.LEFT | Graphics.TOP, 0);

			// Scored boxes take the colour of their score, with an outline that flashes after a
			// 950+ hit. Unscored boxes are black with a white outline, and the cursor is a black
			// outline over them.
			for (index = 0; index < 4; ++index) {
				boxX = (blockPositions[index] >> 16) + cameraX;
				if (blockScores[index] >= 0) {
					graphics.setColor(colorForScore(blockScores[index]));
					graphics.fillRect(boxX, 92, 11, 13);
					if (flashBlock == index) {
						if (now - flashTime < 100) {
							graphics.setColor(16759296);
						} else {
							graphics.setColor(0);
							++flashCount;
							flashTime = now;
							if (flashCount >= 3) {
								flashBlock = -1;
								flashCount = 0;
							}
						}
					} else {
						graphics.setColor(0);
					}
				} else {
					graphics.setColor(0);
					graphics.fillRect(boxX, 92, 11, 13);
					graphics.setColor(16777215);
				}

				graphics.drawRect(boxX, 92, 11, 13);

				for (inset = 1; inset < 2; ++inset) {
					graphics.drawRect(boxX + inset, 92 + inset, 11 - 2 * inset, 13 - 2 * inset);
				}
			}

			graphics.setColor(0);
			graphics.drawRect((cursorPos >> 16) + cameraX, 92, 11, 13);

			for (step = 1; step < 2; ++step) {
				graphics.drawRect((cursorPos >> 16) + step + cameraX, 92 + step, 11 - 2 * step, 13 - 2 * step);
			}
		}

		// In meter phase 3 the marker box runs leftward across the target at x 36. ghostPos shows
		// where the previous drop was, in the colour of its score.
		if (meterPhase == 3) {
			if (ghostPos > -1) {
				graphics.setColor(ghostColor);
				graphics.fillRect(ghostPos >> 16, 91, 11, 13);
				graphics.setColor(ghostOutlineColor);
				graphics.drawRect(ghostPos >> 16, 91, 11, 13);

				for (index = 1; index < 2; ++index) {
					graphics.drawRect((ghostPos >> 16) + index, 91 + index, 11 - 2 * index, 13 - 2 * index);
				}
			}

			if (markerScore >= 0) {
				graphics.setColor(colorForScore(markerScore));
				graphics.fillRect(markerPos >> 16, 91, 11, 13);
				if (flashBlock == 4) {
					if (now - flashTime < 100) {
						graphics.setColor(16759296);
					} else {
						graphics.setColor(0);
						++flashCount;
						flashTime = now;
						if (flashCount >= 3) {
							flashBlock = -1;
							flashCount = 0;
						}
					}
				} else {
					graphics.setColor(0);
				}
			} else {
				graphics.setColor(0);
				graphics.fillRect(markerPos >> 16, 91, 11, 13);
				graphics.setColor(16777215);
			}

			graphics.drawRect(markerPos >> 16, 91, 11, 13);

			for (index = 1; index < 2; ++index) {
				graphics.drawRect((markerPos >> 16) + index, 91 + index, 11 - 2 * index, 13 - 2 * index);
			}

			graphics.setColor(0);
			graphics.drawRect(36, 91, 11, 13);

			for (index = 1; index < 2; ++index) {
				graphics.drawRect(36 + index, 91 + index, 11 - 2 * index, 13 - 2 * index);
			}

			if (now - blinkTime >= 400) {
				blinkFlag = !blinkFlag;
				blinkTime = now;
			}

			if ((drawX = digitFromKey(103)) >= 0 && blinkFlag) {
				graphics.setColor(16777215);

				for (markX = 0; markX < 4; ++markX) {
					drawNumber(drawX, (markerPos >> 16) + 2, 98, 256);
				}
			}
		}

		if (jumpPhase != 2 && jumpPhase != 3) {
			graphics.setColor(0);
			drawNumberAt(totalScore, 19 + cameraX, 21, 256, 8);
		}

		if (jumpPhase == 2 || jumpPhase == 5 || jumpPhase == 6 || jumpPhase == 3) {
			graphics.setColor(0);
			// This converts jumperX back to distance points. Values under 100 are not shown.
			index = (jumperX - 743511) / 2826;
			if (jumpPhase == 3) {
				index = distance;
			}

			boxX = 1;
			if (jumpPhase == 3) {
				boxX = 2;
				if (now - scoreBlinkTime >= 400) {
					scoreBlinkOn = !scoreBlinkOn;
					scoreBlinkTime = now;
				}
			}

			if (index >= 100 && scoreBlinkOn) {
				drawNumberAt(index, 19, 21, boxX << 8, boxX << 3);
			}
		}

		// Before the first press, the key's digit blinks in each box every 400 ms.
		if (meterPhase == 0) {
			if (frameTime - blinkTime >= 400) {
				blinkFlag = !blinkFlag;
				blinkTime = frameTime;
			}

			if ((drawX = digitFromKey(103)) >= 0 && blinkFlag) {
				graphics.setColor(16777215);

				for (markX = 0; markX < 4; ++markX) {
					drawNumber(drawX, (blockPositions[markX] >> 16) + 2 + cameraX, 99, 256);
				}
			}
		}

		if (gamePhase == 0) {
			graphics.setColor(16777215);
			drawCountdown(3000);
		}

		graphics.setColor(savedColor);
		needsRedraw = false;
	}

	// Steps the pose animation once the meter is finished.
	private static void advancePose() {
		if (poseMode == 0 || poseMode == 1 || poseMode == 3) {
			return;
		}

		// Pose mode 2 steps through frames 1, 2, 4 and 5 on successive updates, then starts the
		// swing. A strong run (750 or more) moves the figure back 44 px over the first two steps
		// and forward again on the third.
		if (poseMode == 2) {
			if (poseFrame == 1) {
				if (scoreSum / 4 >= 750) {
					poseOffset -= 22;
				}

				poseFrame = 2;
				poseTime = now;
				return;
			}

			if (poseFrame == 2) {
				if (scoreSum / 4 >= 750) {
					poseOffset -= 22;
				}

				poseFrame = 4;
				poseTime = now;
				return;
			}

			if (poseFrame == 4) {
				if (scoreSum / 4 >= 750) {
					poseOffset += 44;
				}

				poseFrame = 5;
				poseTime = now;
				return;
			}

			if (poseFrame == 5) {
				startSwing();
				poseFrame = 5;
				poseTime = now;
				poseMode = 3;
			}
		}
	}

	// Resets the jumper's position and phase.
	private static void resetJumper() {
		// jumperX 486759 and swingPos 545598 are 91 and 102 px. bodyY 355534 is 59 px.
		jumperX = 486759;
		bodyY = 355534;
		swingPos = 545598;
		angle = 0;
		jumpPhase = 0;
	}

	// Starts the launch phase.
	private static void startSwing() {
		lastSwingTick = now;
		swingDirection = 1;
		swingMax = 673974;
		swingMin = 417222;
		// Only weaker runs are scored here. Runs of 750 or more score their flight distance in
		// startLanding instead.
		if (scoreSum / 4 < 750) {
			totalScore += scoreSum / 4;
		}

		jumpPhase = 1;
		playSound(26, 1);
		vibrate(800);
	}

	// Starts the flight phase from the averaged meter score.
	private static void startFlight() {
		distance = scoreSum / 4;
		flightDuration = distance / 10 * 22;
		jumperX = 743511;
		bodyY = 177462;
		flightFrame = 0;
		// jumperX uses 5349 units per pixel and 2826 units per distance point, about 52 px per 100
		// points. That matches the distance labels drawn every 52 px from x 139. The 282600
		// removes 100 points. For example, an average of 800 gives a duration of 1760, a flight of
		// 1978200 units and a speed of 1123.
		flightSpan = distance * 2826 - 282600;
		flightHeight = 214228;
		modeEntryTime = now;
		flightSpeed = flightSpan / flightDuration;
		ghostPos = -1;
		dropCount = 0;
		bonusDistance = 0;
		jumpPhase = 2;
		playSound(27, 1);
	}

	// Starts the landing phase and adds the distance to the total.
	private static void startLanding() {
		// This places the landing 9 px (48141 = 9 * 5349) short of the flight end. The camera then
		// scrolls so the jumper sits at screen x 36. For example, distance 800 gives jumperX
		// 2956170, pixel 552 and cameraX -516.
		jumperX = 743511 + distance * 2826 - 48141;
		bodyY = 427846;
		cameraX = -1 * (jumperX / 5349 - 36);
		if (cameraX < -5336) {
			cameraX = -5336;
		}

		landingTime = now;
		totalScore += distance;
		scoreBlinkTime = now;
		scoreBlinkOn = true;
		jumpPhase = 3;
		playSound(28, 1);
	}

	// Resets the jumper's position and switches to phase 4.
	private static void startFall() {
		jumperX = 486759;
		bodyY = 355534;
		recoilOffset = 0;
		modeEntryTime = now;
		jumpPhase = 4;
	}

	// Starts a further flight with the bonus distance.
	private static void startBonusArc() {
		flightDuration = bonusDistance / 10 * 22;
		if (flightDuration == 0) {
			flightDuration = 1;
		}

		distance += bonusDistance;
		flightFrame = 0;
		flightSpan = bonusDistance * 2826 - 282600;
		modeEntryTime = now;
		flightSpeed = flightSpan / flightDuration;
		arcStartX = jumperX;
		bonusArcHeight = bonusDistance / 10 * 373612 / 100;
		jumpPhase = 5;
		playSound(30, 1);
	}

    private static void startFinalArc() {
        if (bonusDistance > 0) {
            // A goal below 10 gives 0 here, so the floor of 1 below protects the division into
            // flightSpeed. For example, bonusDistance 500 gives 50 * 22 = 1100.
            flightDuration = (bonusDistance / 10) * 22;
            if (flightDuration == 0) {
                flightDuration = 1;
            }
            distance += bonusDistance;
            flightSpan = 743511 + (distance * 2826) - jumperX;
            if (flightSpan <= 0) {
                flightSpan = 1;
            }
            // Both flightSpan and flightDuration are kept at 1 or more, so this division never divides
            // by zero.
            flightSpeed = flightSpan / flightDuration;
            arcStartX = jumperX;
            // Evaluated left to right. For example, bonusDistance 500 gives 50 * 373612 / 100 = 186806.
            bonusArcHeight = bonusDistance / 10 * 373612 / 100;
        } else {
            // Without a goal, fixed pacing is used. 220 is the flightDuration a goal of 100 would
            // give.
            flightDuration = 220;
            flightSpan = 743511 + (distance * 2826) - jumperX;
            if (flightSpan <= 0) {
                flightSpan = 1;
            }
            flightSpeed = flightSpan / flightDuration;
            arcStartX = jumperX;
            bonusArcHeight = 74722;
        }
        flightFrame = 0;
        // State 6 measures its elapsed time from here, so this must be set before jumpPhase
        // changes.
        modeEntryTime = now;
        meterPhase = 2;
        jumpPhase = 6;
        playSound(30, 1);
    }

    private static void updateJumper() {
        if (jumpPhase == 0) {
            return;
        }
        if (jumpPhase == 1) {
            int elapsed = now - lastSwingTick;
            // Swing updates come every 75 ms. An average of 500 or less falls off at once.
            if (scoreSum / 4 <= 500 && elapsed > 75) {
                startFall();
            } else if (scoreSum / 4 > 500 && elapsed > 75) {
                if (swingDirection == 0) {
                    loseTry();
                } else if (swingDirection > 0) {
                    // Each step moves 64188 units. Every bounce at swingMax pulls that bound in by
                    // one step. Once it drops below 545598, direction becomes 0 and the next step
                    // calls loseTry.
                    swingPos += 64188;
                    if (scoreSum / 4 >= 750 && swingPos >= swingMax) {
                        startFlight();
                    } else if (swingPos >= swingMax) {
                        swingDirection = -1;
                        swingMax -= 64188;
                        if (swingMax < 545598) {
                            swingDirection = 0;
                        }
                        poseOffset = 0;
                        poseFrame = 0;
                        poseMode = 0;
                    }
                } else {
                    swingPos -= 64188;
                    if (swingPos <= swingMin) {
                        swingDirection = 1;
                        swingMin += 64188;
                        if (swingMin > 545598) {
                            swingMin = 545598;
                        }
                    }
                }
                // The rope angle in degrees. swingPos 673974, two steps past the start, gives
                // (545598 - 673974) / 1961 = -65 degrees.
                angle = scaleToScreen(545598 - swingPos) / 1961;
                lastSwingTick = now;
            }
        } else if (jumpPhase == 4) {
            int elapsed = now - modeEntryTime;
            if (elapsed >= 500) {
                if (elapsed < 1500) {
                    elapsed -= 500;
                    // elapsed was shifted to start at 0, so from 500 to 1499 ms bodyY moves by
                    // (800 - initialOffset) per ms.
                    recoilOffset = elapsed * 800;
                    bodyY = 355534 - elapsed * initialOffset + recoilOffset;
                } else if (elapsed >= 1700) {
                    // loseTry sets gamePhase 2, and enterGameOver then overrides it to 3. The
                    // resets and the triesLeft decrement from loseTry still apply.
                    loseTry();
                    enterGameOver();
                }
            }
        } else if (jumpPhase == 2) {
            int elapsed = now - modeEntryTime;
            if (meterPhase != 3) {
                resetSliderState();
            }
            jumperX = 743511 + elapsed * flightSpeed;
            int step = flightSpan / 130;
            // degree advances by roughly 130 / flightDuration per ms. For example, flightSpan 743511
            // and flightDuration 220 give flightSpeed 3379 and step 5719, so after 100 ms it is 337900
            // / 5719 + 50 = 109.
            int degree = ((jumperX - 743511) / step + 50) % 360;
            bodyY = 391690 - scaleToScreen((sinTable[degree] * 62 >> FP) * 6026);
            if (degree < 60) {
                flightFrame = 0;
            } else if (degree < 120) {
                flightFrame = 1;
            } else if (degree < 180) {
                flightFrame = 2;
            } else {
                flightFrame = 0;
            }
            // Maps the angle to a non-positive offset, which is clamped to -5336..0 at the end of
            // the method. For example, jumperX 743511 gives 743511 / 5349 = 139, so the offset
            // is -(139 - 36) = -103.
            cameraX = -1 * (jumperX / 5349 - 36);
        } else if (jumpPhase == 5) {
            int elapsed = now - modeEntryTime;
            jumperX = arcStartX + elapsed * flightSpeed;
            int step = flightSpan / 150;
            int degree = (jumperX - arcStartX) / step % 360 + 30;
            bodyY = 391690 - scaleToScreen((sinTable[degree] * (bonusArcHeight / 6026) >> FP) * 6026);
            if (degree < 60) {
                flightFrame = 0;
            } else if (degree < 120) {
                flightFrame = 1;
            } else if (degree < 180) {
                flightFrame = 2;
            } else {
                flightFrame = 0;
            }
            cameraX = -1 * (jumperX / 5349 - 36);
        } else if (jumpPhase == 6) {
            int elapsed = now - modeEntryTime;
            jumperX = arcStartX + elapsed * flightSpeed;
            // A flightSpan below 90 makes step 0. That case ends the arc at once instead of
            // dividing by zero.
            int step = flightSpan / 90;
            if (step > 0) {
                // The arc starts at index 90 and ends once it passes 180, so flightFrame here is
                // only ever 1 or 2.
                int degree = (jumperX - arcStartX) / step + 90;
                if (degree <= 180) {
                    bodyY = 391690 - scaleToScreen((sinTable[degree] * (bonusArcHeight / 6026) >> FP) * 6026);
                    if (degree < 60) {
                        flightFrame = 0;
                    } else if (degree < 120) {
                        flightFrame = 1;
                    } else {
                        flightFrame = 2;
                    }
                } else {
                    startLanding();
                }
            } else {
                startLanding();
            }
            cameraX = -1 * (jumperX / 5349 - 36);
        } else if (jumpPhase == 3 && now - landingTime >= 4000) {
            // Reached 4000 ms after landingTime. With one life or fewer left this moves to the final
            // stage instead of losing a life.
            if (triesLeft <= 1) {
                enterGameOver();
            } else {
                loseTry();
            }
        }
        if (cameraX > 0) {
            cameraX = 0;
            return;
        }
        if (cameraX < -5336) {
            cameraX = -5336;
        }
    }

    // Color used to show a score value
    private static int colorForScore(int score) {
        // Five colour bands: 950 and up, 800 and up, 500 and up, 100 and up, and below 100.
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

    private static void updateMeter() {
        if (meterPhase != 0 && meterPhase != 2) {
            if (meterPhase == 1) {
                int i;
                int clampedFrame = frameDelta;
                // Caps a single frame at 150 ms, so a long stall cannot drop cursorPos in one
                // large jump.
                if (clampedFrame > 150) {
                    clampedFrame = 150;
                }
                // cursorPos is in 16.16 pixels. At the floor speed of 1029, going from 102 px down
                // to 1 px takes 6619136 / 1029, about 6.4 s.
                cursorPos -= clampedFrame * meterSpeed;
                for (i = 0; i < 4; i++) {
                    // lastBlockIndex holds the highest threshold already passed, starting at -1. Each
                    // threshold fires once and in order, and the break allows at most one per
                    // frame.
                    if (lastBlockIndex < i && cursorPos + 720896 < blockPositions[i]) {
                        lastBlockIndex = i;
                        for (int j = 0; j <= lastBlockIndex; j++) {
                            // Slots still at -1 from the resets are set to 0 here. Each one lowers
                            // meterSpeed by 600 * (0 - 500) / 750 = -400, with a floor of 1029.
                            if (blockScores[j] < 0) {
                                blockScores[j] = 0;
                                meterSpeed += ((600 * (blockScores[j] - 500)) / 750);
                                if (meterSpeed < 1029) {
                                    meterSpeed = 1029;
                                }
                            }
                        }
                        // poseFrame is 4 - i, so the first threshold gives 4 and the last
                        // gives 1.
                        if (i == 0) {
                            poseFrame = 4;
                        } else if (i == 1) {
                            poseFrame = 3;
                        } else if (i == 2) {
                            poseFrame = 2;
                        } else {
                            poseFrame = 1;
                        }
                        poseStep = 0;
                        poseTime = now;
                        break;
                    }
                }
                // Reaching 1 px ends the meter the same way as scoring the last box.
                if (cursorPos <= 65536) {
                    meterPhase = 2;
                    poseFrame = 1;
                    poseTime = now;
                    poseMode = 2;
                    ropeFlag = 1;
                    playSound(25, 1);
                }
            } else if (meterPhase == 3) {
                // Speed per ms. For example, flightDuration 220 gives 28001, so markerPos falls below
                // 1638400 after about 246 ms.
                int markerSpeed = 6160384 / flightDuration;
                int elapsed = now - meterStartTime;
                markerPos = 8519680 - (elapsed * markerSpeed);
                if (ghostPos > -1) {
                    ghostPos = 1638400 - (elapsed * markerSpeed);
                }
                // Skipped while the arc of jumpPhase 6 still runs. startFinalArc sets meterPhase to
                // 2, so each crossing is handled once.
                if (jumpPhase != 6 && markerPos < 1638400) {
                    // markerScore is -1 after every reset, so a round with no score restarts with
                    // the default pacing.
                    if (markerScore <= 0) {
                        markerScore = 0;
                        bonusDistance = 0;
                        bonusCarry = 0;
                        startFinalArc();
                        return;
                    }
                    dropCount++;
                    ghostColor = colorForScore(markerScore);
                    if (markerScore >= 0) {
                        ghostOutlineColor = 0;
                    } else {
                        ghostOutlineColor = 0;
                    }
                    if (dropCount == 1) {
                        bonusDistance = markerScore;
                        bonusCarry = distance;
                    } else {
                        bonusDistance = 800 * ((bonusDistance * bonusCarry) / 1000) / 1000;
                        bonusCarry = bonusDistance;
                    }
                    ghostPos = markerPos;
                    // Returns before startFinalArc, so the bonus arc starts with markerPos back at
                    // its top value.
                    if (bonusDistance > 400) {
                        startBonusArc();
                        resetSliderState();
                        markerPos = 8519680;
                        return;
                    }
                    startFinalArc();
                }
            }
        }
    }

    /**
     * Every reset sets blockScores to -1, lastBlockIndex to -1 and markerScore to -1, so updateMeter
     * starts fresh. phase mirrors gamePhase, and phaseStart feeds drawTimer and drawCountdown.
     */
    private static void startCountdown() {
        resetJumper();
        poseOffset = 0;
        poseFrame = 0;
        poseMode = 0;
        ropeFlag = 0;
        cursorPos = 6684672;
        for (int i = 0; i < 4; i++) {
            blockScores[i] = -1;
        }
        lastBlockIndex = -1;
        markerScore = -1;
        blinkFlag = true;
        meterPhase = 0;
        cameraX = 0;
        triesLeft = 1;
        rigOffset = 0;
        characterOffset = 0;
        modeStartTicks = now;
        gamePhase = 0;
        phase = gamePhase;
        phaseStart = now;
    }

    /**
     * Unlike the other resets, this keeps resetJumper state and cameraX.
     */
    private static void startTry() {
        cursorPos = 6684672;
        for (int i = 0; i < 4; i++) {
            blockScores[i] = -1;
        }
        lastBlockIndex = -1;
        markerScore = -1;
        blinkFlag = true;
        meterPhase = 0;
        poseFrame = 5;
        poseTime = now;
        poseMode = 1;
        ropeFlag = 0;
        modeStartTicks = now;
        gamePhase = 1;
        phase = gamePhase;
        phaseStart = now;
    }

    private static void loseTry() {
        cameraX = 0;
        // The sound plays only below the 750 level tested in updateJumper.
        if (scoreSum / 4 < 750) {
            playSound(29, 1);
        }
        poseOffset = 0;
        poseFrame = 0;
        poseMode = 0;
        ropeFlag = 2;
        resetJumper();
        cursorPos = 6684672;
        for (int i = 0; i < 4; i++) {
            blockScores[i] = -1;
        }
        lastBlockIndex = -1;
        markerScore = -1;
        blinkFlag = true;
        meterPhase = 0;
        // updateJumper state 3 compares this count against 1.
        triesLeft--;
        modeStartTicks = now;
        gamePhase = 2;
        phase = gamePhase;
        phaseStart = now;
    }

    private static void startJumpIntro() {
        totalScore = 0;
        scoreBlinkOn = true;
        resetJumper();
        poseOffset = 0;
        poseFrame = 0;
        poseMode = 0;
        ropeFlag = 0;
        cursorPos = 6684672;
        for (int i = 0; i < 4; i++) {
            blockScores[i] = -1;
        }
        lastBlockIndex = -1;
        markerScore = -1;
        blinkFlag = true;
        meterPhase = 0;
        cameraX = 0;
        // The rig and figure start 100 px to the right, and updateFadeOffset slides them in during
        // phase 4.
        rigOffset = 100;
        characterOffset = 100;
        flashBlock = -1;
        flashCount = 0;
        triesLeft = 1;
        modeStartTicks = now;
        gamePhase = 4;
        phase = gamePhase;
        phaseStart = now;
    }

    private static void enterGameOver() {
        gamePhase = 3;
        modeStartTicks = now;
        phase = gamePhase;
        phaseStart = now;
    }

    private static void drawJumpBackground() {
        drawGradientRect(10, 3, 109, 109, 16777215, 16711935, 10);
    }

    private static void drawJumpSoftKeys() {
        int label = -1;
        if (gamePhase == 4) {
            label = 27;
            dirty = true;
        }
        drawSoftKeys(label, -1);
    }

    private static void resetMenu() {
        loadedScoreMode = -1;
        initMenu();
        selectedGame = 0;
        selectionDone = false;
        glyphOffset = 0;
        glyphWidth = 0;
        dirty = true;
    }

    private static void startPlay() {
        now = frameTime;
        frameDelta = clockDelta;
        // selectedGame picks one of four variants. releaseGameResources releases the same groups, so both
        // must list the same cases.
        if (selectedGame == 0) {
            initTables();
            loadSoundGroup(2);
            loadFrameGroup(2);
            resetBrickGame();
        } else if (selectedGame == 1) {
            loadResources();
            loadFrameGroup(3);
            loadSoundGroup(3);
            resetCatcher();
        } else if (selectedGame == 2) {
            initSlotsGame();
            loadFrameGroup(4);
            loadSoundGroup(4);
            startSlotsGame();
        } else if (selectedGame == 3) {
            initGame();
            loadFrameGroup(5);
            loadSoundGroup(5);
            startJumpGame();
        }
        playSound(6, 1);
        lastDigit = 0;
        dirty = true;
        // Clearing this lets updateCurrentGame run the variant's update again.
        gameFinished = false;
        needsRedraw = true;
    }

    private static void releaseGameResources() {
        if (selectedGame == 0) {
            stopSoundGroupIfActive(2);
            releaseTables();
        } else if (selectedGame == 1) {
            stopSoundGroupIfActive(3);
            releaseResources();
        } else if (selectedGame == 2) {
            stopSoundGroupIfActive(4);
            freeSlotsGame();
        } else if (selectedGame == 3) {
            stopSoundGroupIfActive(5);
            freeResources();
        }
    }

    private static void loadSprites() {
        // Shared shapes from block 0. Each arrow and marker is 64 bytes, which is 16 ints or four
        // rects.
        arrowLeft = loadIntBlock(0, 2834, 64, null);
        arrowRight = loadIntBlock(0, 2898, 64, null);
        digitMaskB = loadIntBlock(0, 2962, 64, null);
        digitMaskC = loadIntBlock(0, 3026, 64, null);
        spriteGreen = loadIntBlock(0, 1122, 528, null);
        spriteGreenEdge = loadIntBlock(0, 1650, 768, null);
        logoRects = loadIntBlock(0, 722, 320, null);
        logoRectCount = logoRects.length;
        spriteYellow = loadIntBlock(0, 2418, 48, null);
        spriteYellowEdge = loadIntBlock(0, 2466, 368, null);
        // The glyph atlas holds rects for the 38 characters of loadGlyph's alphabet.
        // glyphPositions (152 bytes, 38 ints) gives where each one starts.
        glyphAtlas = loadIntBlock(0, 3090, 2272, null);
        glyphAtlasLength = glyphAtlas.length;
        glyphPositions = loadIntBlock(0, 5362, 152, null);
    }

    private static void finishGame() {
        overlayVisible = true;
        haltGame(true);
    }

    private static void haltGame(boolean redraw) {
        // Setting this stops updateCurrentGame from running updates.
        gameFinished = true;
        if (redraw) {
            setPendingScreen(12);
            showingGameResult = true;
        }
    }

    private static void handleKey(int key) {
        if (selectedGame == 0) {
            handleBrickKey(key);
        } else if (selectedGame == 1) {
            handleCatcherKey(key);
        } else if (selectedGame == 2) {
            handleSlotsKey(key);
        } else if (selectedGame == 3) {
            handleKeyPress(key);
        }
    }

    private static boolean updateCurrentGame() {
        // advanceGameClock runs even while updates are paused by gameFinished.
        advanceGameClock();
        if (gameFinished) {
            return false;
        }
        if (selectedGame == 0) {
            return updateBrickGame();
        }
        if (selectedGame == 1) {
            return updateCatcher();
        }
        if (selectedGame == 2) {
            return updateSlotsGame();
        }
        if (selectedGame == 3) {
            return updateJumpGame();
        }
        return false;
    }

    private static void drawGameScreen() {
        // dirty repaints the frame around the play area. The game itself is drawn clipped to the
        // 109 px square at (10, 3).
        if (dirty) {
            drawGameBackground();
        }
        setClipRect(10, 3, 109, 109);
        if (selectedGame == 0) {
            drawBrickGame();
            setClipRect(0, 0, 128, 128);
            drawFooter();
            drawHint();
        } else if (selectedGame == 1) {
            drawFrame();
            setClipRect(0, 0, 128, 128);
            drawFooter();
            drawHint();
        } else if (selectedGame == 2) {
            drawSlotsGame();
            setClipRect(0, 0, 128, 128);
            drawFooter();
            drawSlotsSoftKeys();
        } else if (selectedGame == 3) {
            paintGame();
            setClipRect(0, 0, 128, 128);
            drawFooter();
            drawJumpSoftKeys();
        }
    }

    private static void drawGameBackground() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        drawFrameTransformed(0, 64, -1, Graphics.HCENTER | Graphics.BOTTOM, 0);
        drawFrameTransformed(1, 14, -1, Graphics.RIGHT | Graphics.TOP, 0);
        drawFrameTransformed(2, 112, -1, Graphics.LEFT | Graphics.TOP, 0);
        graphics.setColor(0);
        graphics.fillRect(0, -7, 129, 129);
    }

    private static void drawGameBackdrop() {
        setClipRect(10, 3, 109, 109);
        if (selectedGame == 0) {
            enterFailState();
        } else if (selectedGame == 1) {
            refreshBackground();
        } else if (selectedGame == 2) {
            drawPanelBackground();
        } else if (selectedGame == 3) {
            drawJumpBackground();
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
            drawFrameTransformed(3, 64, 3 + offset + 5, Graphics.HCENTER | Graphics.BOTTOM, 0);
            drawFrameTransformed(6, 9, 3 + offset + 5, Graphics.RIGHT | Graphics.TOP, 0);
            drawFrameTransformed(7, 119, 3 + offset + 5, Graphics.LEFT | Graphics.TOP, 0);
            drawFrameTransformed(4, 64, (112 + offset) - 5, Graphics.HCENTER | Graphics.TOP, 0);
            drawFrameTransformed(5, 64, (112 + offset + 33) - 5, Graphics.HCENTER | Graphics.TOP, 0);
        }
    }

    private static void drawLabel(int x, int y) {
        if (dirty && selectionDone) {
            setClipRect(42, x, 45, y);
            drawFrameTransformed(8 + selectedGame, 64, x, Graphics.HCENTER | Graphics.TOP, 0);
            setClipRect(0, 0, 128, 128);
        }
    }

    private static void drawGreenCircle(int x, int y, int scale) {
        graphics.setColor(15138816);
        fillRectsScaled(x, y, spriteGreen, 0, spriteGreen.length, scale << 8, 0);
        graphics.setColor(0);
        fillRectsScaled(x, y, spriteGreenEdge, 0, spriteGreenEdge.length, scale << 8, 0);
    }

    private static void drawYellowCircle(int x, int y, int scale) {
        graphics.setColor(16763971);
        fillRectsScaled(x, y, spriteYellow, 0, spriteYellow.length, scale << 8, 0);
        graphics.setColor(0);
        fillRectsScaled(x, y, spriteYellowEdge, 0, spriteYellowEdge.length, scale << 8, 0);
    }

    private static void drawTimer(int value, int duration) {
        if (now - phaseStart >= duration) {
            return;
        }
        // The number grows from 1x to 15x over the duration. At half time it is 1 + (15 * 14) / 30
        // = 8.
        int scale = 1 + ((((now - phaseStart) * 30) / duration) * 14) / 30;
        drawNumber(value, 64 - (numberWidth(value) * scale >> 1), 56, scale << 8);
    }

    private static void drawCountdown(int duration) {
        int previousDigit = lastDigit;
        // lastDigit counts tenths within each third of the duration: with 3000 ms each tenth is
        // 100 ms. The glyph shrinks from 12x toward 1x within each third, showing 3, 2 and 1
        // (character codes 51, 50 and 49). The frame on which the counter wraps draws nothing.
        lastDigit = ((now - phaseStart) / ((duration / 3) / 10)) % 10;
        int size = ((100 - (lastDigit * 10)) * 12) / 100;
        if (previousDigit > lastDigit) {
            return;
        }
        int ch = 51;
        if (now - phaseStart > ((duration * 2) / 3)) {
            ch = 49;
        } else if (now - phaseStart > (duration / 3)) {
            ch = 50;
        }
        if (loadGlyph((char) ch)) {
            fillRectsScaled(64, 56, glyphAtlas, glyphOffset, glyphWidth, size << 8, 0);
        }
    }

    private static void drawNumber(int value, int x, int y, int scale) {
        drawNumberAt(value, x, y, scale, scale >> 8 << 3);
    }

    private static void drawNumberAt(int value, int x, int y, int scale, int spacing) {
        if (value < 0) {
            return;
        }
        String str = new StringBuffer().append(value).toString();
        int length = str.length();
        // Negative values are not drawn. Digits start half a digit in from x and are spacing
        // apart.
        int px = x + ((scale >> 8) << 2);
        for (int k = 0; k < length; k++) {
            if (loadGlyph(str.charAt(k))) {
                fillRectsScaled(px, y, glyphAtlas, glyphOffset, glyphWidth, scale, 0);
            }
            px += spacing;
        }
    }

    private static int numberWidth(int value) {
        // 8 px per digit at 1x.
        return new StringBuffer().append(value).toString().length() << 3;
    }

    private static void drawText(String text, int x, int y, int scale, int spacing) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (loadGlyph(ch)) {
                fillRectsScaled(x, y, glyphAtlas, glyphOffset, glyphWidth, scale << 8, 0);
            }
            // Digits advance 1 px less than other characters, and measureText uses the same rule,
            // so measured widths match what is drawn.
            if (ch < '0' || ch > '9') {
                x += (scale << 3) + spacing;
            } else {
                x += (scale << 3) + spacing - 1;
            }
        }
    }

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
        if (selectedGame == 0) {
            return stringTable[46];
        }
        if (selectedGame == 1) {
            return stringTable[47];
        }
        if (selectedGame == 2) {
            return stringTable[48];
        }
        if (selectedGame == 3) {
            return stringTable[49];
        }
        return null;
    }

    // Finds the glyph's range in the atlas; sets glyphOffset and glyphWidth
    private static boolean loadGlyph(char c) {
        int indexOf = "abcdefghijklmnopqrstuvwxyz0123456789.-".indexOf(c);
        if (indexOf == -1) {
            return false;
        }
        int start = glyphPositions[indexOf];
        // A glyph's rects run from its own position to the next glyph's, and the last glyph runs
        // to the end of the atlas. Characters outside the alphabet, including capitals, return
        // false and are skipped by the callers.
        int end = indexOf < "abcdefghijklmnopqrstuvwxyz0123456789.-".length() - 1 ? glyphPositions[indexOf + 1] : glyphAtlasLength;
        glyphWidth = end - start;
        glyphOffset = start;
        return true;
    }

    private static void pauseGame() {
        playSound(0, 1);
        dirty = true;
        openPauseMenu();
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(GameState state) {
        super(false);
        // The game thread is created on this canvas here. run returns once shutdown clears it.
        gameState = state;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    // ---- Resources ----

    private static DataInputStream openData(String name) throws Exception {
        // Resources are read from the root of the application's resources. A missing one throws an
        // exception that carries its name.
        InputStream in = GameScreen.class.getResourceAsStream("/" + name);
        if (in == null) {
            throw new Exception(name);
        }
        return new DataInputStream(in);
    }

    private static void openResource(String name, long skip) throws Exception {
        // Only one resource stream is open at a time, so opening a new one closes the previous
        // one.
        closeResource();
        resourceStream = openData(name);
        resourceStream.skip(skip);
    }

    private static void closeResource() {
        try {
            if (resourceStream != null) {
                resourceStream.close();
            }
        } catch (Exception e) {
        }
        resourceStream = null;
    }

    private static void readFully(int offset, int length, byte[] target) throws Exception {
        resourceStream.readFully(target, offset, length);
    }

    private static void onTick(int kind, int value) {
        // Nothing in the game shows load progress, so this hook does nothing.
    }

    private static int anchorOffsetX(int anchor, int width) {
        // HCENTER is checked before RIGHT. With neither set, the offset is 0, as for LEFT.
        if ((anchor & Graphics.HCENTER) != 0) {
            return width / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return width;
        }
        return 0;
    }

    private static int anchorOffsetY(int anchor, int height) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return height / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return height;
        }
        return 0;
    }

    private static byte[] loadByteBlock(int block, int offset, int length, byte[] target) {
        // The block number only names the file on the first load. Later calls copy from the cached
        // 9650 bytes.
        if (blockData == null) {
            try {
                DataInputStream in = openData("b" + block);
                blockData = new byte[9650];
                in.readFully(blockData);
                in.close();
            } catch (Exception e) {
            }
        }
        // A new array is made unless target is already long enough.
        if (target == null || target.length < length) {
            target = new byte[length];
        }
        System.arraycopy(blockData, offset, target, 0, length);
        return target;
    }

    /** Block offsets and lengths are in bytes; each value is a 4-byte big-endian int. */
    private static int[] loadIntBlock(int block, int byteOffset, int byteLength, int[] target) {
        byte[] b = loadByteBlock(block, byteOffset, byteLength, null);
        int count = byteLength / 4;
        if (target == null || target.length < count) {
            target = new int[count];
        }
        for (int i = 0; i < count; i++) {
            // Only the lower three bytes are masked. The top byte keeps its sign, so negative ints
            // come out right.
            target[i] = b[i * 4] << 24 | (b[i * 4 + 1] & 255) << 16 | (b[i * 4 + 2] & 255) << 8 | b[i * 4 + 3] & 255;
        }
        return target;
    }

    private static void loadStrings(int group) {
        try {
            DataInputStream in = openData("s" + group);
            // Resource s followed by the group number: an unsigned count, then pairs of index byte
            // and UTF string.
            int count = in.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                int index = in.readUnsignedByte();
                stringTable[index] = in.readUTF();
            }
            in.close();
        } catch (Exception e) {
        }
    }

    private static void loadGameData() {
        try {
            DataInputStream in = openData("t");
            // Resource t: an unsigned short count followed by that many signed shorts. The table
            // holds menu and item records, key groups and frame slot indices.
            dataTable = new short[in.readUnsignedShort()];
            for (int i = 0; i < dataTable.length; i++) {
                dataTable[i] = in.readShort();
            }
            in.close();
        } catch (Exception e) {
        }
        saveData = readRecord("opts");
        if (saveData == null || saveData.length < 8) {
            // Defaults: sound off (0), vibration and lights on, volume 64, and name letters a, a,
            // a.
            saveData = new byte[] {0, 1, 1, 64, 0, 0, 0, 0};
        }
        defaultVolume = saveData[3];
        // Each mode has 20 ints: scores in 0..9 and extras in 10..19. Defaults go in before the
        // saved record is read, so a missing or short record leaves default entries in place.
        scoreTables = new int[4][20];
        scoreNames = new String[4][10];
        for (int mode = 0; mode < 4; mode++) {
            resetScoreTable(mode);
        }
        byte[] data = readRecord("scores");
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int mode = 0; mode < 4; mode++) {
                    for (int rank = 0; rank < 10; rank++) {
                        scoreTables[mode][rank] = in.readInt();
                        scoreTables[mode][10 + rank] = in.readInt();
                        scoreNames[mode][rank] = in.readUTF();
                    }
                }
            } catch (Exception e) {
            }
        }
        loadScores(0);
    }

    private static void initRuntime() {
        random = new Random();
        sinTable = new short[360];
        for (int i = 0; i < 360; i++) {
            // sin(i degrees) * 16384, rounded, so sinTable[90] is 16384 and sinTable[30] is 8192.
            sinTable[i] = (short) Math.floor(Math.sin(Math.toRadians(i)) * 16384 + 0.5);
        }
        initSound();
        loadSoundGroup(0);
        loadSprites();
        initState();
        resetTimer();
        graphics = instance.getGraphics();
    }

    // ---- Record stores ----

    private static byte[] readRecord(String name) {
        try {
            // Only record 1 of each store is used. A missing store, or any failure, gives null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = null;
            if (store.getNumRecords() > 0) {
                data = store.getRecord(1);
            }
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord(String name, byte[] data) {
        try {
            // The store is created if needed. The first write adds record 1, and later writes
            // replace it.
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void saveOptions() {
        writeRecord("opts", saveData);
    }

    // ---- Sound, vibration, lights ----

    private static void loadSoundGroup(int group) {
        if (soundGroupLoaded[group]) {
            return;
        }
        try {
            DataInputStream in = openData("a" + group);
            int count = in.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                // Resource a followed by the group number: a count, then per sound its id, its
                // kind (0 a tone sequence, 1 MIDI, anything else WAV), a length and the data.
                int id = in.readUnsignedByte();
                int kind = in.readUnsignedByte();
                byte[] data = new byte[in.readUnsignedShort()];
                in.readFully(data);
                try {
                    Player p;
                    if (kind == 0) {
                        p = Manager.createPlayer(Manager.TONE_DEVICE_LOCATOR);
                        p.realize();
                        ((ToneControl) p.getControl("ToneControl")).setSequence(data);
                    } else {
                        p = Manager.createPlayer(new ByteArrayInputStream(data), kind == 1 ? "audio/midi" : "audio/x-wav");
                        p.realize();
                    }
                    p.prefetch();
                    p.addPlayerListener(playerListener);
                    players[id] = p;
                    soundGroups[id] = (byte) group;
                } catch (Exception e) {
                }
            }
            in.close();
        } catch (Exception e) {
        }
        try {
            setVolume(saveData[3]);
        } catch (Exception e) {
        }
        // The group is marked loaded even if reading failed, so it is not retried.
        soundGroupLoaded[group] = true;
    }

    private static void stopSoundGroupIfActive(int group) {
        // Stops and deallocates the players of one group. They stay in players, and MMAPI's start
        // acquires their resources again when they next play.
        if (!soundGroupLoaded[group]) {
            return;
        }
        for (int id = 0; id < players.length; id++) {
            if (players[id] != null && soundGroups[id] == group) {
                try {
                    players[id].stop();
                    players[id].deallocate();
                } catch (Exception e) {
                }
            }
        }
    }

    private static void stopAllSounds() {
        for (int id = 0; players != null && id < players.length; id++) {
            if (players[id] != null) {
                try {
                    players[id].stop();
                } catch (Exception e) {
                }
            }
        }
    }

    private static void playSound(int id, int loops) {
        if (saveData[0] == 0 || players[id] == null) {
            return;
        }
        try {
            // Handsets often cannot mix, so the last sound started is stopped first.
            if (lastSoundId >= 0 && players[lastSoundId] != null) {
                players[lastSoundId].stop();
            }
            lastSoundId = id;
            players[id].setMediaTime(0);
            players[id].setLoopCount(loops);
            players[id].start();
        } catch (Exception e) {
        }
    }

    /** Volume (option 3) runs 0..64 in notches of 8, other sliders 0..1; step 100 wraps upward. */
    private static void adjustVolume(int option, int step) {
        int max = option == 3 ? 64 : 1;
        int notch = option == 3 ? 8 : 1;
        int value = saveData[option];
        if (step == 100) {
            value += notch;
            if (value > max) {
                value = 0;
            }
        } else {
            value = clamp(value + step * notch, 0, max);
        }
        saveData[option] = (byte) value;
        if (option == 3) {
            setVolume(value);
        }
    }

    private static void vibrate(int ms) {
        // Vibrates only while switch 1 is on.
        if (saveData[1] != 0) {
            Display.getDisplay(gameState).vibrate(ms);
        }
    }

    private static void updateLights() {
        Display.getDisplay(gameState).flashBacklight(saveData[2] != 0 ? 10000 : 0);
    }

    // ---- Fonts and text ----

    private static Font font(int id) {
        // Only id 1 selects the medium font. 0 and 1024 both give the small bold font.
        return id == 1 ? mediumBoldFont : smallBoldFont;
    }

    private static int fontHeight(int id) {
        return font(id).getHeight();
    }

    private static void drawText(int font, String text, int x, int y, int anchor) {
        if (text != null) {
            graphics.setFont(font(font));
            graphics.drawString(text, x, y, anchor);
        }
    }

    /**
     * Breaks text at '\n' and spaces into lineTexts so each line fits width. The arguments are kept
     * (wrapFont, wrappedText, wrapWidth, wrapHeight) for the run loop to wrap again.
     */
    private static void wrapText(int font, String text, int width, int height, boolean flag) {
        wrapFont = font;
        wrappedText = text;
        wrapWidth = width;
        wrapHeight = height;
        Font f = font(font);
        int count = 0;
        int i = 0;
        int length = text.length();
        while (i < length && count < 160) {
            int end = i;
            int lastSpace = -1;
            // The line grows while it still fits, remembering the last space. A line that
            // overflows is cut at that space. When not even the first character fits, one
            // character is taken anyway so the loop moves on.
            while (end < length && text.charAt(end) != '\n' && f.substringWidth(text, i, end + 1 - i) <= width) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end < length && text.charAt(end) != '\n') {
                if (lastSpace > i) {
                    end = lastSpace;
                } else if (end == i) {
                    end++;
                }
            }
            lineTexts[count++] = text.substring(i, end);
            i = end;
            // The break character itself, a newline or a space, is dropped.
            if (i < length && (text.charAt(i) == '\n' || text.charAt(i) == ' ')) {
                i++;
            }
        }
        if (count < 160) {
            lineTexts[count] = null;
        }
        // maxFirstLine is the last first line that still fills a page. 20 lines with 6 rows give
        // 14.
        int rows = maxOf(1, height / fontHeight(font));
        maxFirstLine = maxOf(0, count - rows);
        textScrollStep = 1;
        textScrollCount = maxFirstLine + 1;
    }

    private static void drawTextPage(int font, int x, int y, int firstLine) {
        int rows = maxOf(1, wrapHeight / fontHeight(font));
        graphics.setFont(font(font));
        for (int row = 0; row < rows && firstLine + row < 160 && lineTexts[firstLine + row] != null; row++) {
            graphics.drawString(lineTexts[firstLine + row], x, y + row * fontHeight(font), Graphics.LEFT | Graphics.TOP);
        }
    }

    private static String replacePlaceholder(String template, String value, int n) {
        // Replaces only the first %n. A missing token leaves the template unchanged.
        String token = "%" + n;
        int at = template.indexOf(token);
        if (at < 0) {
            return template;
        }
        return template.substring(0, at) + value + template.substring(at + token.length());
    }

    private static String formatText(String template, String[] values) {
        for (int k = 0; k < values.length; k++) {
            template = replacePlaceholder(template, values[k], k + 1);
        }
        return template;
    }

    // ---- Drawing primitives ----

    private static void setClipRect(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    private static void beginWindow() {
        setClipRect(10, 3, 109, 109);
    }

    private static void endWindow() {
        setClipRect(0, 0, 128, 128);
    }

    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** Per channel from + (to - from) * w / 256: w 0 gives from, 256 gives to. */
    private static int blendColor(int from, int to, int w) {
        int result = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int cf = from >> shift & 255;
            int ct = to >> shift & 255;
            // Channels are blended separately. blendColor(0, 0xffffff, 51) gives 50 in each
            // channel.
            result |= (cf + ((ct - cf) * w >> 8)) << shift;
        }
        return result;
    }

    private static void drawGradientRect(int x, int y, int w, int h, int c1, int c2, int steps) {
        // Bands cover the rect exactly: band i spans h * i / steps to h * (i + 1) / steps, and
        // with more than one step the last band is c2.
        for (int i = 0; i < steps; i++) {
            graphics.setColor(blendColor(c1, c2, i * 256 / maxOf(1, steps - 1)));
            int top = y + h * i / steps;
            graphics.fillRect(x, top, w, y + h * (i + 1) / steps - top);
        }
    }

    private static void updateDisplay() {
        instance.requestPaint();
    }

    // ---- Keys ----

    private static boolean matchKey(int event, int id) {
        if (id < 65536) {
            return event == id;
        }
        // An id of 65536 or more is a group: the high half counts its entries and the low half is
        // where they start in dataTable. 0x30004 matches any of dataTable[4], [5] and [6]. Smaller
        // ids are compared with the event directly.
        int start = id & 0xFFFF;
        for (int i = 0; i < id >>> 16; i++) {
            if (dataTable[start + i] == event) {
                return true;
            }
        }
        return false;
    }

    private static boolean isKeyDown(int id) {
        if (id < 65536) {
            return keysDown[id];
        }
        // The same group encoding as matchKey, checked against the held state in keysDown.
        int start = id & 0xFFFF;
        for (int i = 0; i < id >>> 16; i++) {
            if (keysDown[dataTable[start + i]]) {
                return true;
            }
        }
        return false;
    }

    /** The digit of the first digit key in a key group, or -1. */
    private static int groupDigit(int id) {
        int start = id & 0xFFFF;
        for (int i = 0; i < id >>> 16; i++) {
            if (dataTable[start + i] >= 98 && dataTable[start + i] <= 107) {
                return dataTable[start + i] - 98;
            }
        }
        return -1;
    }

    private static int digitFromKey(int code) {
        // 98 to 107 are MIDP KEY_NUM0 to KEY_NUM9 (48 to 57) after keyPressed's offset of 50. 47
        // and 46 ask for the digit key in the left and right key groups.
        if (code >= 98 && code <= 107) {
            return code - 98;
        }
        if (code == 47) {
            return groupDigit(0x40015);
        }
        if (code == 46) {
            return groupDigit(0x40019);
        }
        return -1;
    }

    private static void processKeys() {
        int[] events;
        // The queue is copied and emptied under lock and handled outside it, so keyPressed never
        // waits on game logic.
        synchronized (lock) {
            events = new int[keyQueueLength];
            System.arraycopy(keyQueue, 0, events, 0, keyQueueLength);
            keyQueueLength = 0;
        }
        // After the canvas is shown again, a running game is paused and the clock restarted, so
        // the time spent hidden does not pass in the game.
        if (resumed) {
            resumed = false;
            if (gameScreenActive && !gameFinished) {
                pauseGame();
            }
            resetTimer();
        }
        for (int i = 0; i < events.length; i++) {
            if (gameScreenActive) {
                handleKey(events[i]);
            } else {
                handleMenuKey(events[i]);
            }
        }
    }

    private static void resetKeys() {
        // Dropping queued keys and held state keeps a press on one screen from carrying into the
        // next.
        synchronized (lock) {
            keyQueueLength = 0;
            for (int i = 0; i < keysDown.length; i++) {
                keysDown[i] = false;
            }
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (lock) {
            if (keyQueueLength < keyQueue.length) {
                // The +50 offset maps negative platform key codes to non-negative queue values and
                // keysDown indices.
                keyQueue[keyQueueLength++] = keyCode + 50;
            }
            if (keyCode + 50 >= 0 && keyCode + 50 < keysDown.length) {
                keysDown[keyCode + 50] = true;
            }
            lastActivityTime = (int) System.currentTimeMillis();
            lock.notify();
        }
    }

    protected void keyReleased(int keyCode) {
        if (keyCode + 50 >= 0 && keyCode + 50 < keysDown.length) {
            keysDown[keyCode + 50] = false;
        }
    }

    protected void hideNotify() {
        // hidden makes run sleep in 100 ms steps until showNotify clears it.
        hidden = true;
        stopAllSounds();
        resetKeys();
    }

    protected void showNotify() {
        hidden = false;
        resumed = true;
    }

    // ---- Clocks ----

    private static void updateClock() {
        previousTime = frameTime;
        frameTime = (int) (System.currentTimeMillis() - startMs);
        // A stall or a forward jump of the system clock advances the frame by at most 200 ms, and
        // a backward jump by 0.
        clockDelta = clamp(frameTime - previousTime, 0, 200);
        updateTimer();
        // The backlight is flashed for 10 s, so it is refreshed every 8 s while lights are on.
        if (saveData[2] != 0 && frameTime / 8000 != previousTime / 8000) {
            updateLights();
        }
    }

    private static void resetTimer() {
        // startMs is set only once, so frameTime keeps counting from the first call. Later calls
        // only zero the delta.
        long ms = System.currentTimeMillis();
        if (startMs == 0) {
            startMs = ms;
        }
        frameTime = (int) (ms - startMs);
        previousTime = frameTime;
        clockDelta = 0;
    }

    private static void updateBlink() {
        // blinkState toggles every 500 ms. updateTimer checks it at most every 100 ms.
        if (frameTime - lastBlinkTime >= 500) {
            blinkState = !blinkState;
            lastBlinkTime = frameTime;
        }
    }

    /** Advances the game clock by the frame delta, so time in the pause menu is left out. */
    private static void advanceGameClock() {
        frameDelta = clockDelta;
        now += frameDelta;
    }

    // ---- Math ----

    private static int abs(int v) {
        return v < 0 ? -v : v;
    }

    private static int maxOf(int a, int b) {
        return a > b ? a : b;
    }

    private static int randomPositive() {
        // Dropping the sign bit keeps % results at 0 or above.
        return random.nextInt() >>> 1;
    }

    private static int fadeLevel(int x) {
        // Negative inputs map to 0..256, and positive ones to 0.
        return clamp(-x, 0, 256);
    }

    private static int bounceOffset(int amplitudeScale) {
        // ±3 * amplitudeScale px on a sine that repeats every 1080 ms, 3 ms per degree.
        return sinTable[frameTime / 3 % 360] * 3 * amplitudeScale >> FP;
    }

    // ---- Scores and session ----

    private static void resetScoreTable(int mode) {
        for (int rank = 0; rank < 10; rank++) {
            // Default names are aaa, the same as three letters at index 0 in name entry.
            scoreTables[mode][rank] = scoreThreshold(mode, rank);
            scoreTables[mode][10 + rank] = 0;
            scoreNames[mode][rank] = "aaa";
        }
    }

    private static void saveScores() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int mode = 0; mode < 4; mode++) {
                for (int rank = 0; rank < 10; rank++) {
                    // Written in the order loadGameData reads it: per mode and rank, the score,
                    // the extra and the name.
                    out.writeInt(scoreTables[mode][rank]);
                    out.writeInt(scoreTables[mode][10 + rank]);
                    out.writeUTF(scoreNames[mode][rank]);
                }
            }
            writeRecord("scores", bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /** Copies a mode's table for display: scores in shownScores[0..9], ranks 1..10 in shownScores[10..19]. */
    private static void loadScores(int mode) {
        if (shownScores == null) {
            shownScores = new int[20];
        }
        if (highScoreNames == null) {
            highScoreNames = new String[10];
        }
        for (int i = 0; i < 10; i++) {
            shownScores[i] = scoreTables[mode][i];
            shownScores[10 + i] = i + 1;
            highScoreNames[i] = scoreNames[mode][i];
        }
        loadedScoreMode = mode;
    }

    private static int findEntry(int mode, int score) {
        // Returns the first rank whose score is beaten. The table is best first, so that is where
        // the new score belongs.
        for (int rank = 0; rank < 10; rank++) {
            if (score > scoreTables[mode][rank]) {
                return rank;
            }
        }
        return -1;
    }

    private static int insertScore(int mode, String name, int score, int extra, int unusedInt, String unusedText) {
        int rank = findEntry(mode, score);
        if (rank >= 0) {
            int[] table = scoreTables[mode];
            // Entries below the rank move down one place and the tenth drops off. Extras and names
            // move with their scores, and the table is then saved and reloaded for display.
            for (int i = 9; i > rank; i--) {
                table[i] = table[i - 1];
                table[10 + i] = table[9 + i];
                scoreNames[mode][i] = scoreNames[mode][i - 1];
            }
            table[rank] = score;
            table[10 + rank] = extra;
            scoreNames[mode][rank] = name;
            saveScores();
            loadScores(mode);
        }
        return rank;
    }

    private static void initAllScores() {
        for (int mode = 0; mode < 4; mode++) {
            resetScoreTable(mode);
        }
        saveScores();
        loadScores(selectedGame);
    }

    private static String formatModeScores(int mode) {
        // Loads the mode into the shown table as a side effect.
        loadScores(mode);
        return formatHighScores();
    }

    private static void clearScores() {
        shownScores = null;
        highScoreNames = null;
    }

    private static void enterGame() {
        menuClosed = true;
    }

    private static void startMode(int mode) {
        // Sets the game and closes the menu, and run then starts it.
        selectedGame = mode;
        menuClosed = true;
    }

    private static void startFirstMode() {
        startMode(0);
    }

    private static void startSecondMode() {
        startMode(1);
    }

    private static void startThirdMode() {
        startMode(2);
    }

    private static void startFourthMode() {
        startMode(3);
    }

    /** Quits the running game from the pause menu back to the main menu. */
    private static void quitToMainMenu(boolean flag) {
        stopAllSounds();
        // gameInProgress is cleared before refreshMenu, so the main menu opens instead of the
        // pause menu, and the next menu close starts a fresh game.
        releaseGameResources();
        gameInProgress = false;
        gameScreenActive = false;
        refreshMenu();
    }

    private static void initScoreScreen() {
        resetMenuLimit();
    }

    private static void resetScoreView() {
        listScroll = 0;
        scoreRank = -1;
        showingGameResult = false;
    }

    // ---- Minigame helpers ----

    /** World units per 1024 ms, the level's base speed with up to 10 % jitter. */
    private static int randomSpeed() {
        int base = levelBaseSpeed();
        return base + base * (randomPositive() % 21 - 10) / 100;
    }

    private static int spawnDelay() {
        // 1500 ms at level 0 and 60 ms less per level, held at 500 from level 17 on.
        return maxOf(500, 1500 - 60 * catcherLevel);
    }

    /** Blinks the digit of each pose key beside its lane while minigame 1 waits to start. */
    private static void drawLaneKeyDigits() {
        if ((now - phaseStart) / 400 % 2 != 0) {
            // Digits at y 57, 76 and 97 line up with the top, middle and bottom lanes, whose poses
            // those groups select.
            graphics.setColor(0);
            drawNumber(groupDigit(0x40022), 100, 57, 256);
            drawNumber(groupDigit(0x60026), 100, 76, 256);
            drawNumber(groupDigit(0x4002C), 100, 97, 256);
        }
    }

    private static int scaleToScreen(int v) {
        // Identity. Positions are already in world units.
        return v;
    }

    // ---- Painting ----

    void requestPaint() {
        // Paints on the calling thread into the canvas's off-screen buffer and shows it with
        // flushGraphics. paintFinished is false only while this runs.
        paintFinished = false;
        if (graphics == null) {
            graphics = getGraphics();
        }
        renderScreen();
        flushGraphics();
        paintFinished = true;
    }

    private static void renderScreen() {
        // The order sets priority: the intro first, then a running game, then a confirmation over
        // any menu, then the menu by its kind.
        if (introShowing) {
            if (confirmShowing) {
                drawConfirm();
            } else {
                drawIntro();
            }
        } else if (gameScreenActive) {
            drawGameScreen();
        } else if (confirmShowing) {
            drawConfirm();
        } else if (menuKind == 2) {
            drawScreen(screenStack[menuDepth]);
        } else if (menuKind == 0) {
            drawListMenu();
        } else if (menuKind == 1) {
            drawTextMenu();
        } else if (menuKind == 3) {
            drawNameList();
        }
    }

    /** A list row, yellow when selected and grey when it cannot be selected. */
    private static void drawRow(String text, int row, boolean selected, boolean enabled) {
        graphics.setColor(!enabled ? 0x808080 : selected ? 0xFFFF00 : 0xFFFFFF);
        drawText(1024, text, 64, 43 + row * fontHeight(1024), Graphics.HCENTER | Graphics.TOP);
    }

    private static void drawListMenu() {
        paintBackground();
        drawTitle();
        for (int r = listFirstRow; r < listFirstRow + listVisibleRows && r < itemCount; r++) {
            // Each row reads its item record. Toggles append string 0 when on and string 1 when
            // off. Sliders append their value and, when selected, arrows showing whether it can go
            // lower or higher.
            int record = 249 + menuItems[r] * 4;
            int optionIndex = dataTable[record + 1];
            String label = stringTable[dataTable[record + 3]];
            if (dataTable[record] == 4) {
                label += " " + stringTable[saveData[optionIndex] != 0 ? 0 : 1];
            } else if (dataTable[record] == 5) {
                label += " " + saveData[optionIndex];
                if (r == menuSelection) {
                    drawScrollArrows(saveData[optionIndex] > 0, saveData[optionIndex] < (optionIndex == 3 ? 64 : 1),
                            font(1024).stringWidth(label) + 4, 43 + (r - listFirstRow) * fontHeight(1024));
                }
            }
            drawRow(label, r - listFirstRow, r == menuSelection, dataTable[record + 2] == 0);
        }
        drawArrows(listFirstRow > 0, listFirstRow + listVisibleRows < itemCount);
        drawSoftKeys(6, 7);
    }

    private static void drawTextMenu() {
        paintBackground();
        drawTitle();
        graphics.setColor(0xFFFFFF);
        drawTextPage(1024, 3, 43, textFirstLine);
        drawArrows(textFirstLine > 0, textFirstLine < maxFirstLine);
        drawSoftKeys(-1, 7);
    }

    /** Rows: -2 save, -1 the player count, then the names; the edited name shows a blinking cursor. */
    private static void drawNameList() {
        paintBackground();
        drawTitle();
        for (int r = nameListFirstRow; r < nameListFirstRow + nameListVisibleRows && r < nameCount; r++) {
            String text = r == -2 ? stringTable[2] : r == -1 ? stringTable[3] + ": " + nameCount : entryNames[r];
            if (r == nameIndex && charMode == 2 && blinkState) {
                text += "_";
            }
            drawRow(text, r - nameListFirstRow, r == nameIndex, true);
        }
        drawArrows(nameListFirstRow > -2, nameListFirstRow + nameListVisibleRows < nameCount);
        drawSoftKeys(6, 7);
    }

    private static void drawConfirm() {
        paintBackground();
        graphics.setColor(0xFFFFFF);
        drawTextPage(1024, 3, 43, currentPage);
        drawArrows(currentPage > 0, currentPage < textScrollCount - 1);
        // The soft keys take the labels of items 15 (accept) and 16 (cancel), the items
        // handleMenuKey runs for those keys.
        drawSoftKeys(dataTable[249 + 15 * 4 + 3], dataTable[249 + 16 * 4 + 3]);
    }

    // ---- Minigame 2: light-the-slot reaction game ----
    //
    // State: slotsState 3 intro, 1 a slot is lit, 2 short pause
    // after a round, 4 game over. selectedSlot is the lit slot (0 up, 1 right, 2 down, 3 left),
    // roundScore the hits, roundCount the finished rounds, slotsLives the lives left,
    // slotsStateTime the start of the current state, progressValue the time bar (101 px, full at
    // the start of a round), highlightColor the lit slot's colour. slotMarkerRects holds the
    // lit-slot marker shape from block 0 @8562.

    // Allocates what resetGameState writes, and loads the marker shape.
    private static void initSlotsGame() {
        entryX = new int[30];
        entryY = new int[30];
        entryType = new int[30];
        entryActive = new boolean[30];
        slotUsed = new boolean[4];
        // 28 ints = 7 rects (x, y, w, h) around the slot centre; zero-size rects draw nothing.
        slotMarkerRects = loadIntBlock(0, 8562, 112, null);
    }

    // Starts a new game in the intro (slotsState 3), which waits for the start key.
    private static void startSlotsGame() {
        resetGameState();
    }

    // Resets the fields of one round.
    private static void resetRoundState() {
        progressValue = 101;
        highlightColor = 0xFFFF00;
    }

    // Lights one of the slots not yet used in this run of four; after four rounds all are free
    // again.
    private static void pickRandomSlot() {
        int free = 0;
        for (int i = 0; i < 4; ++i) {
            if (!slotUsed[i]) {
                free++;
            }
        }
        if (free == 0) {
            for (int i = 0; i < 4; ++i) {
                slotUsed[i] = false;
            }
            free = 4;
        }
        // n counts through the free slots in order. With slots 1 and 3 free, n = 1 selects slot 3.
        int n = randomPositive() % free;
        for (int i = 0; i < 4; ++i) {
            if (!slotUsed[i]) {
                if (n == 0) {
                    selectedSlot = i;
                    slotUsed[i] = true;
                    return;
                }
                n--;
            }
        }
    }

    // Ends the lit round: a hit scores, a miss (wrong key or time out) costs a life. The last
    // life goes straight to game over (slotsState 4); otherwise startRoundPause starts the pause.
    private static void finishRound(boolean hit) {
        roundCount++;
        if (hit) {
            roundScore++;
            highlightColor = 0x00FF00;
            playSound(21, 1);
        } else {
            slotsLives--;
            highlightColor = 0xFF0000;
            playSound(22, 1);
        }
        if (slotsLives <= 0) {
            slotsState = 4;
            slotsStateTime = now;
            phase = slotsState;
            phaseStart = now;
        } else {
            startRoundPause();
        }
    }

    private static void handleSlotsKey(int key) {
        // The quit group works in every state; in the intro 43 (right soft key) quits as well.
        if (matchKey(key, 0x20007) || (slotsState == 3 && matchKey(key, 43))) {
            pauseGame();
        } else if (slotsState == 3) {
            if (matchKey(key, 0x30004)) {
                playSound(1, 1);
                resetRoundState();
                lightNextSlot();
            }
        } else if (slotsState == 1) {
            // Up, right/next, down and left/previous answer slots 0 to 3. Other keys are ignored.
            int slot = -1;
            if (matchKey(key, 0x20000)) {
                slot = 0;
            } else if (matchKey(key, 0x20013)) {
                slot = 1;
            } else if (matchKey(key, 0x20002)) {
                slot = 2;
            } else if (matchKey(key, 0x20011)) {
                slot = 3;
            }
            if (slot >= 0) {
                finishRound(slot == selectedSlot);
            }
        }
    }

    private static boolean updateSlotsGame() {
        if (slotsState == 1) {
            // The time limit is 2000 ms in the first round and 50 ms less after each round,
            // down to 600 ms.
            int limit = clamp(2000 - 50 * roundCount, 600, 2000);
            int elapsed = now - slotsStateTime;
            // The bar shrinks linearly. Halfway through a 2000 ms limit it is 101 - 1000 * 101 /
            // 2000 = 51 px.
            progressValue = clamp(101 - elapsed * 101 / limit, 0, 101);
            if (elapsed >= limit) {
                finishRound(false);
            }
        } else if (slotsState == 2) {
            // A 600 ms pause separates rounds.
            if (now - slotsStateTime > 600) {
                resetRoundState();
                lightNextSlot();
            }
        } else if (slotsState == 4) {
            // Both paths stop further updates by returning false.
            if (now - slotsStateTime > 3000) {
                if (isHighScore(roundScore)) {
                    playSound(3, 1);
                    beginNameEntry(roundScore, roundCount);
                } else {
                    listScroll = 0;
                    scoreRank = -1;
                    playSound(4, 1);
                }

                finishGame();
                paintRequested = false;
                return false;
            }
        }

        paintRequested = true;
        return true;
    }

    private static void drawSlotsGame() {
        drawPanelBackground();
        // Slots 0..3 sit up, right, down and left of (64, 57), 24 px away.
        for (int i = 0; i < 4; ++i) {
            int x = 64 + (i == 1 ? 24 : (i == 3 ? -24 : 0));
            int y = 57 + (i == 0 ? -24 : (i == 2 ? 24 : 0));
            boolean lit = i == selectedSlot && slotsState != 3;
            if (lit) {
                graphics.setColor(highlightColor);
                graphics.fillRect(x - 11, y - 11, 22, 22);
            }
            // Frames 38 to 41 are the four slots. A lit slot gets a 22 px square of its colour
            // behind it and the marker at double size on top.
            drawFrameTransformed(38 + i, x, y, Graphics.HCENTER | Graphics.VCENTER, 0);
            if (lit) {
                graphics.setColor(highlightColor);
                fillRectsScaled(x, y, slotMarkerRects, 0, slotMarkerRects.length, 512, 0);
            }
        }

        // The time left in the round, 101 px wide when full.
        if (slotsState == 1) {
            graphics.setColor(timeBarColor);
            graphics.fillRect(14, 100, progressValue, 3);
        }

        graphics.setColor(0);
        drawNumberAt(roundScore, 19, 21, 256, 8);
        // Every remaining life is drawn here, not lives - 1 as in the brick and catcher games.
        for (int i = 0; i < slotsLives; ++i) {
            graphics.fillRect(105 - i * 6, 13, 4, 4);
        }

        // Game over: the end symbol blinks like in the other minigames.
        if (slotsState == 4 && now - slotsStateTime <= 1550 && (now - slotsStateTime) / 400 % 2 == 0) {
            drawGreenCircle(64, 57, 4);
        }

        needsRedraw = false;
    }

    private static void freeSlotsGame() {
        // Releases what initSlotsGame made, so resetGameState must not run again until
        // initSlotsGame has.
        entryX = null;
        entryY = null;
        entryType = null;
        entryActive = null;
        slotUsed = null;
        slotMarkerRects = null;
    }
}
