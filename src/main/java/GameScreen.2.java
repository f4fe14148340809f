import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.ToneControl;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] tileIndices;
    public static int imageIndex;
    public static final byte[] TRNS_TAG = "tRNS".getBytes();
    public static final byte[] pngEndChunk = "IEND".getBytes();
    public static final byte[] IDAT_TAG = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[17786];
    public static int imageWidth;
    public static int imageHeight;
    public static int imageDataLength;
    public static byte[] dataBlockB = new byte[17786];
    public static Image[] imageCache = new Image[64];
    public static int[] frameFlags = new int[64];
    public static boolean[] drawFlags;
    public static ToneControl[] toneControls;
    public static int cursor;
    public static int focusX = -1;
    public static int focusY = -1;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int screenW = 128;
    public static int screenH = 128;
    public static int animStart;
    public static int frameTime;
    public static int frameCount;
    public static boolean blinkState;
    public static int lastBlinkTime;
    public static int mapX;
    public static int tileW;
    public static int mapY;
    public static int mapW;
    public static int mapH;
    public static byte[] saveData;
    public static short[] dataTable;
    public static boolean fadeOut;
    public static byte defaultOption;
    public static boolean musicOn;
    public static int selectedTile;
    public static String[] stringTable = new String[63];
    public static int[] keyBuffer = new int[20];
    public static int actionCount = 0;
    public static boolean dirty2;
    public static Graphics graphics;
    public static boolean canvasReady2;
    public static ByteArrayOutputStream byteBufOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteBufIn;
    public static DataInputStream dataIn;
    public static boolean inMenu;
    public static boolean boardDirty;
    public static boolean isMuted;
    public static boolean hidden;
    public static boolean canUpdate;
    public static boolean needsRedraw;
    public static GameMidlet gameState;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int bonusCount;
    public static Object lock = new Object();
    public static boolean drawing;
    public static boolean menuClosed;
    public static boolean hasListener;
    public static boolean gameOver;
    public static boolean saveLoaded;
    public static boolean sessionStarted;
    public static int cellHeight;
    public static String statusText;
    public static int[] lastKeyTime = new int[5];
    public static int[] lastScrollSmall = new int[5];
    public static int[] selectionY = new int[6];
    public static int lanesLeft;
    public static int cellButtonW;
    public static int itemCount;
    public static int stepIndex;
    public static int levelIndex;
    public static int cursorY;
    public static int cellX;
    public static int cellY;
    public static int fontSize;
    public static int cursorOffsetX;
    public static String[] entryNames;
    public static int nameIndex;
    public static int charMode;
    public static int colCount;
    public static int lastCharTime;
    public static byte charIndex;
    public static int entryOffset;
    public static int barHeight;
    public static int nameCount;
    public static int maxNames;
    public static byte[] charOffsets;
    public static byte[] charData;
    public static int currentPage;
    public static int lastSelection;
    public static int[] values;
    public static int barWidth;
    public static int lineHeight;
    public static int lastPressed2;
    public static int tileH;
    public static int cursorOffsetY;
    public static int alphaLevel;
    public static String pendingText;
    public static int rangeStart;
    public static int rangeEnd;

    public final void run() {
        fadeOut = false;
        lastSelection = -1;
        canvasReady2 = true;
        loadGameData();
        initGame2();
        inMenu = false;
        boardDirty = false;
        isMuted = false;
        canUpdate = false;
        needsRedraw = true;
        musicOn = false;
        hidden = false;

        refreshMenu();
        resetKeys();
        while (true) {
            // stop2 clears gameThread. The loop checks it after every step that can take time and
            // returns, which ends the thread.
            if (gameThread == null) return;
            drawing = false;
            while (hidden) {
                try { Thread.sleep(100L);
                } catch (Exception e) {}
                if (gameThread == null) return;
            }
            updateTimer2();
            processKeys();
            if (gameThread == null) return;
            if (boardDirty) {
                if (processInput()) {
                } else {
                    if (gameThread == null) return;
                    showMenuItem();
                    resetTimer();
                    inMenu = false;
                    boardDirty = false;
                    needsRedraw = true;
                    canUpdate = false;
                    refreshMenu();
                    resetKeys();
                }
            } else {
                if (advanceFrame()) {

                } else {
                    if (gameThread == null) return;
                    canUpdate = false;
                    needsRedraw = true;
                    boardDirty = true;
                    if (!inMenu){
                        clearStatus();
                        resetTimer();
                        inMenu = true;
                        startPlay();
                    } else {
                        if (pendingText != null) {
                            wrapText(tileH, pendingText, cursorOffsetY, alphaLevel, false);
                        }
                    }
                    resetKeys();
                }
            }
            if (gameThread == null) return;
            if (canUpdate) {
                instance.requestPaint();
                // Repeats until canvasReady2 is set and dirty2 stays false through a whole yield.
                // dirty2 is cleared at the start of each pass, so setting it during the yield
                // forces another round.
                do {
                    dirty2 = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {
                    }
                } while (!canvasReady2 || dirty2);
                canUpdate = false;
            } else {
                if (gameThread == null) return;
                try {
                    Thread.yield();
                } catch (Exception e) {
                }
            }
            // idle outside the menu: wait up to ten seconds unless woken
            if (!(boardDirty&drawing)) {
                // Waits only when drawing is set and more than 10000 ms have passed since
                // bonusCount. A notify on lock ends the wait early.
                if (drawing&((bonusCount+10000) < (int)System.currentTimeMillis())) {
                    synchronized (lock) {
                        try {
                            lock.wait(10000L);
                        } catch (Exception e) {
                            bonusCount = (int)System.currentTimeMillis();
                        }
                    }
                }
            }
        }
    }

    /**
     * Clearing gameThread first makes the loop stop before sounds are stopped and options saved.
     */
    public static void stop2() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void updateMenu() {
        gameState.exit();
    }

    private static void resetGame5() {
        stopAllSounds();
        boardDirty = false;
        needsRedraw = true;
        refreshMenu();
    }

    /**
     * -1 in cellX or cellY means no pending submenu. Each is consumed once by refreshMenu.
     */
    private static void initState() {
        hasListener = true;
        cellX = -1;
        saveLoaded = false;
        sessionStarted = false;
        levelIndex = -1;
        cellY = -1;
        gameOver = false;
        nameCount = 1;
    }

    private static void setPendingScreen(int in) {
        cellX = in;
    }

    private static void refreshMenu() {
        if (!hasListener) {
            // Number of list rows that fit between the title and soft keys. For example, heights
            // 12 and 12 give (127-12-43)/12 = 6.
            cursorOffsetX = (127 - fontHeight(0) - 43) / fontHeight(1024);
            menuClosed = false;
            resetSelection();
            // In play, the pending submenu or menu 2 is opened. Otherwise menu 0 is opened, with
            // any pending cellX pushed on top.
            if (inMenu){
                if (cellY != -1) {
                    pushMenu(cellY);
                    cellY = -1;
                } else {
                    pushMenu(2);
                }
                stopAllSounds();
            } else {
                loadStrings(2);
                loadSoundGroup(1);
                // The session is reset only once per run.
                if (!sessionStarted){
                    resetSession();
                    sessionStarted = true;
                }
                pushMenu(0);
                if (cellX != -1){
                    pushMenu(cellX);
                    cellX = -1;
                }
            }
        } else {
            loadFrameGroup(1);
            loadStrings(1);
            saveData[0] = 0;
            showHint(9);
        }
    }

    private static void clearStatus() {
        stopSoundGroupIfActive(1);
        statusText = null;
    }

    private static boolean advanceFrame() {
        boolean r = true;
        if (!hasListener) {
            if (menuClosed) {
                r = false;
            } else {
                // Shifts the window of cursorOffsetX rows so the selection stays visible. For
                // example, with 6 rows, selection 7 and cursorY 0, cursorY becomes 2 and rows 2 to
                // 7 are shown.
                while (cursorY > cellButtonW) {
                    cursorY--;
                }
                while (cursorY + cursorOffsetX <= cellButtonW) {
                    cursorY++;
                }
                if (stepIndex == 0) {
                    fontHeight(1024);
                } else if (stepIndex == 3) {
                    // Same clamp for the name list. Here nameIndex can be -2 or -1, so entryOffset
                    // may go negative.
                    while (entryOffset > nameIndex) {
                        entryOffset--;
                    }
                    while (entryOffset + barHeight <= nameIndex) {
                        entryOffset++;
                    }
                    fontHeight(1024);
                }
                canUpdate = true;
            }
        } else {
            if (!gameOver) {
                if (!saveLoaded) {
                    initWords();
                    saveLoaded = true;
                }
                advanceTimeline();
            }
            canUpdate = true;
        }
        return r;
    }

    /**
     * Items whose second field is 1 need confirming. The first activation saves the item in
     * cellHeight, shows string 5 filled with the item's text (fourth field) and returns false, so
     * the caller skips the action. While a confirmation is open, this returns true.
     */
    private static boolean showHint(int r) {
        boolean showHint = true;
        short t = dataTable[249 + (r * 4 + 1)];
        if (!gameOver && t == 1) {
            gameOver = true;
            cellHeight = r;
            statusText = replacePlaceholder(stringTable[5], stringTable[dataTable[249+(r*4+3)]], 1);
            wrapText(1024, statusText, 122, 127 - fontHeight(0) - 43, false);
            currentPage = 0;
            showHint = false;
        }
        return showHint ;
    }

    private static void activateItem(int itemIdx, int op) {
        short type = dataTable[249 + itemIdx*4];
        short arg = dataTable[249+(itemIdx*4+1)];
        if (type == 1) {
            if (op==1) {
                pushMenu(arg);
            }
        }
        if (type==4) {
            if (op==1) {
                // Flips the option between 0 and 1. Option 0 restarts sound, option 1 vibrates
                // when turned on, and option 2 refreshes the lights.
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
        if (type == 5) {
            if (op==1) {
                // Action 1 passes 100, while actions 2 and 3 step by +1 and -1.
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
        if (type==2) {
            if (op==1) {
                if (showHint(itemIdx)) handleCommand(itemIdx);
            }
        }
        if (type ==3) {
            if (op==1) {
                if (showHint(itemIdx)) listStep(itemIdx);
            }
        }
    }

    private static void handleCommand(int idx) {

        switch (idx) {
            case 12 :
                menuClosed = true;
                break;
            case 5 :
                updateMenu();
                break;
            case 14 :
                popMenu();
                break;
            case 15 :
                // This runs the item saved in cellHeight while gameOver is still true, so showHint
                // lets it through instead of asking again. Clearing gameOver first would reopen
                // the confirmation.
                activateItem(cellHeight, 1);
                gameOver = false;
                break;
            case 16 :
                gameOver = false;
                break;
            case 7 :
                initAllScores();
                break;
            case 9 :
                saveData[3] = defaultOption;
                // A default volume of 0 is replaced by 64.
                if (saveData[3]==0) saveData[3]=64;
                saveData[0] = 1;
                setVolume(saveData[3]);
                break;
        }
    }

    private static void handleKey2(int key) {
        if (gameOver) {
            if (matchKey(key, 196612)) {
                playSound(1, 1);
                activateItem(15, 1);
            }
            if (matchKey(key, 43)) {
                playSound(1, 1);
                activateItem(16, 1);
            }
            // Keeps the confirmation page within 0 to lineHeight-1. Returning afterwards blocks
            // all other keys while it is open.
            if (matchKey(key, 131072) && --currentPage < 0) {
                currentPage = 0;
            }
            if (matchKey(key, 131074) && ++currentPage >= lineHeight - 1) {
                currentPage = lineHeight-1;
            }
            return;
        }
        if (hasListener){
            // Leaves this screen only after initWords has run and a key passes isNotConfirm.
            if (saveLoaded && !isNotConfirm(key)) {
                hasListener = false;
                refreshMenu();
                resetKeys();
            }
            return;
        }
        switch (stepIndex) {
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
                // Steps in the chosen direction, wrapping at both ends, until it lands on an item
                // whose third field is 0. Other items are shown but skipped. The loop ends only on
                // such an item, so every list reached here must contain one.
                while (offset != 0) {
                    blinkState = true;
                    lastBlinkTime = frameTime;
                    cellButtonW += offset;
                    if (cellButtonW < 0) {
                        cellButtonW = itemCount - 1;
                    }
                    if (cellButtonW >= itemCount) {
                        cellButtonW = 0;
                    }
                    // Item records are four shorts from offset 249: type, argument, selectable
                    // flag and text index.
                    if (dataTable[249 + (selectionY[cellButtonW] * 4 + 2)] == 0) {
                        offset = 0;
                    }
                }
                int itemIdx = selectionY[cellButtonW];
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
            case 1: {
                if (matchKey(key, 131074)) {
                    fontSize += barWidth;
                    playSound(0,1);
                }
                if (matchKey(key, 131072)) {
                    fontSize -= barWidth;
                    playSound(0,1);
                }
                if (fontSize > lastPressed2) {
                    fontSize = lastPressed2;
                }
                if (fontSize < 0) {
                    fontSize = 0;
                }
                break;
            }
            case 2: {
                dispatchKey(key, lastKeyTime[lanesLeft]);
                if(matchKey(key, 131072) || matchKey(key, 131074))
                {
                    blinkState = true;
                    lastBlinkTime = frameTime;
                }
                return;
            }
            case 3: {
                // In list mode, nameIndex -2 is the save row, -1 the count row and 0 up to
                // nameCount-1 are names. Moving wraps between the last name and -2.
                if (charMode == 1) {
                    if (matchKey(key, 43)) {
                        activateItem(14, 1);
                        return;
                    }
                    if (matchKey(key, 131072)) {
                        nameIndex--;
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
                        if (matchKey(key, 131087)) {
                            // On the count row, nameCount cycles from 1 to maxNames in both
                            // directions.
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
                        // The record holds one byte with the count, then nameCount UTF strings.
                        // Empty names are stored as string 25 plus their 1-based number, for
                        // example "…3" for the third. A write failure is ignored and the menu
                        // still moves on.
                        if (nameIndex == -2) {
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
                            // selectionY[0] was loaded from the fifth field of this menu's record.
                            activateItem(selectionY[0], 1);
                            return;
                        }
                        if (nameIndex >= 0 ) {
                            // Any name starting with the default prefix is cleared, so typing
                            // starts empty.
                            if (entryNames[nameIndex].startsWith(stringTable[25])){
                                entryNames[nameIndex]="";
                            }
                            charMode = 2;
                            charIndex = 0;
                        }
                    }
                    return;
                }
                // Ends the current letter, so the same digit starts a new one.
                if (matchKey(key, 46)) {
                    colCount = -1;
                    return;
                }
                int ck = digitFromKey(key);
                if (ck != -1) {
                    String f = entryNames[nameIndex];
                    // the same digit key pressed again soon cycles through its letters
                    if ((colCount == ck) && (frameTime - lastCharTime) < 5000 )  {
                        if (++charIndex == charOffsets[ck+1]-charOffsets[ck]) {
                            charIndex = 0;
                        }
                        if (f.length() > 0) {
                            f = f.substring(0, f.length() - 1);
                        }
                        entryNames[nameIndex] = f + ((char) charData[charOffsets[ck] + charIndex]);
                    } else if (colCount != ck || (frameTime - lastCharTime) >= 5000) {
                        charIndex = 0;
                        // A new letter at 8 characters replaces the last one, so names never
                        // exceed 8.
                        if (f.length()==8) {
                            f = f.substring(0,f.length()-1);
                        }
                        entryNames[nameIndex] = f + ((char) charData[charOffsets[ck] + charIndex]);
                    }
                    lastCharTime = frameTime;
                    colCount = ck;
                    return;
                }
                // Leaving edit mode with an empty name restores the default name.
                if (matchKey(key, 196612)) {
                    if (entryNames[nameIndex].length()==0) {
                        entryNames[nameIndex] = stringTable[25] + (nameIndex + 1);
                    }
                    charMode = 1;
                    blinkState = true;
                    return;
                }
                if(matchKey(key, 43)){
                    if (entryNames[nameIndex].length()>0) {
                        entryNames[nameIndex] = entryNames[nameIndex].substring(0,entryNames[nameIndex].length()-1);
                        charIndex = 0;
                        blinkState = true;
                    }
                    lastCharTime = frameTime;
                    colCount = -1;
                }
                return;
            }
            default: break;
        }
        if (matchKey(key, 43)){
            playSound(32, 1);
            // At the root there is no level to pop, so item 12 or 5 is activated instead.
            if (lanesLeft==0) {
                if (inMenu) {
                    activateItem(12,1);
                } else {
                    activateItem(5,1);
                }
                return;
            }
            activateItem(14, 1);
        }
    }

    private static void resetSelection() {
        lanesLeft = -1;
    }

    /**
     * Menu records start at 168 plus an offset found at 235 plus the menu id. Their fields are
     * kind, title string, count or parameter, then data from the fourth field on.
     */
    private static void loadMenuLevel() {
        int idx = lastKeyTime[lanesLeft];
        short id = dataTable[235 + idx];
        stepIndex = dataTable[168 + id];
        levelIndex = dataTable[168 + (id+1)];
        itemCount = 0;
        cursorY = 0;

        if (stepIndex==0) {
            int j = -1;
            // Entries of -1 are skipped, and items whose flag is 2 are left out entirely.
            for (int i = 3 ; i < dataTable[168 + (id + 2)] + 3; i++) {
                short ti = dataTable[168 + (id + i)];
                if (ti != -1) {
                    if (dataTable[249 + (ti*4+2)]!=2) {
                        selectionY[itemCount] = ti;
                        if (j == -1) {
                            j = itemCount;
                        }
                        itemCount++;
                    }
                }
            }
            // The restored selection is kept while it is in range. Otherwise the first kept item
            // is used. With no items, cellButtonW is left unchanged.
            if (cellButtonW >= itemCount) {
                if (j>-1) cellButtonW = j;
            }
        } else if (stepIndex ==1) {
            String s = "";
            short t = dataTable[168 + (id + 2)];
            short s2 = dataTable[168 + (id + 3)];
            switch (t) {
                case 1:
                    s = stringTable[s2];
                    if (idx==3) {
                        s += "\n\n" + stringTable[57];
                    }
                    break;
                case 2:
                    if (s2<256) {
                        s = serializeScores(s2);
                    }
                    break;
                default: break;
            }
            wrapText(1024, s, 122, 127 - fontHeight(0) - 43, false);
            fontSize = 0;
            // A text page counts as a single item.
            itemCount++;
        } else if (stepIndex==3) {
            maxNames = dataTable[168 + (id + 2)];
            selectionY[itemCount] = dataTable[168 + (id + 4)];
            if (entryNames==null) {
                entryNames = new String[10];
            }
            nameIndex = -2;
            charMode = 1;
            colCount=-1;
            lastCharTime = frameTime;
            entryOffset = -2;
            barHeight = (127 - fontHeight(0) - 43) / fontHeight(1024);
            charData = loadByteBlock(0,0,51, (byte[]) null);
            charOffsets = loadByteBlock(0,51,11, (byte[]) null);
            byte offset = 0;
                // The stored count only decides how many names are read. nameCount keeps its
                // current value.
                byte[] data = readRecord("mrgdefnames");
                if (data != null) {
                    try {
                        byteBufIn = new ByteArrayInputStream(data);
                        dataIn = new DataInputStream( byteBufIn);
                        offset = dataIn.readByte();
                        for (int i = 0; i < offset; i ++) {
                            entryNames[i] = dataIn.readUTF();
                        }
                        byteBufIn = null;
                        dataIn = null;
                    } catch (Exception e) {}
                }
                // Slots beyond those read get default names, so all 10 are non-null after a
                // complete read.
                for (int i = offset; i < 10; i++) {
                    entryNames[i] = stringTable[25] + (i + 1);
                }
        } else if (stepIndex ==2) {
            dispatchCommand(idx);
        }
    }

    /**
     * Menus form a stack of at most 5 levels in lastKeyTime. The selection of the level being left
     * is saved in lastScrollSmall and restored by popMenu.
     */
    private static void pushMenu(int in) {
        if (lanesLeft >= 0) {
            lastScrollSmall[lanesLeft] = cellButtonW;
        }
        lanesLeft++;
        lastKeyTime[lanesLeft] = in;
        cellButtonW = 0;
        loadMenuLevel();
    }

    private static void popMenu() {
        if (stepIndex ==3) {
            charData = null;
            charOffsets = null;
        }
        lanesLeft--;
        cellButtonW = lastScrollSmall[lanesLeft];
        loadMenuLevel();
    }

    private static void drawArrows(boolean left, boolean right) {
        if(musicOn) return;
        // Subtraction binds tighter than the shift, so d = (fontHeight(0)+1)>>1. For example,
        // height 12 gives d = 6 and by = 122.
        int d = 128 - (127 - fontHeight(0)) >> 1;
        int by = 128 - d;
        int hSize = d;
        graphics.setColor(0);
        if (left) {
            fillTriangle(64-hSize,by-1,64,by-d-1,64+hSize,by-1);
        }
        if (right) {
            fillTriangle(64-hSize,by+1,64,by+d+1,64+hSize,by+1);
        }
        by--;
        // The white copy is one pixel right and one up from the black one, which leaves a shadow.
        graphics.setColor(0xFFFFFF);
        if (left) {
            fillTriangle(65-hSize,by-1,65,by-d-1,65+hSize,by-1);
        }
        if (right) {
            fillTriangle(65-hSize,by+1,65,by+d+1,65+hSize,by+1);
        }
    }

    private static void drawScrollArrows(boolean left, boolean right, int w, int y) {
        if(musicOn) return;
        int ay = y + (fontHeight(1024) >> 1);
        int hSize = fontHeight(1024) >> 1;
        int d = w>> 1;
        int ax1 = 64 - d;
        int ax2 = 64 + d;

        // Arrow width is forced odd. For example, hSize 6 gives 7.
        int ah = (hSize & 1) != 0 ? hSize : hSize + 1;
        boolean flashing = false;
        if (ax1-ah < 0) {
            ax1 = ah;
            flashing = true;
        }
        if (ax2+ah >= 128) {
            ax2 = 128 - ah;
            flashing = true;
        }

        // Arrows pushed in from the screen edge are drawn only while blinkState is set, so they
        // flash. For example, w 120 and ah 7 move ax2 from 124 to 121.
        if (!flashing || blinkState) {
            graphics.setColor(0xFFFFFF);
            if (left) {
                fillTriangle(ax1 - 1, ay - hSize, ax1 - ah, ay, ax1 - 1, ay + hSize);
            }
            if (right) {
                fillTriangle(ax2 + 1, ay - hSize, ax2 + ah, ay, ax2 + 1, ay + hSize);
            }
        }
    }

    private static void drawSoftKeys(int a, int b) {
        if (musicOn) return;
        cursor = 0;
        // Soft keys are grey while hasListener is set.
        graphics.setColor(hasListener ? 0x808080 : 0xFFFFFF);
        if (a != -1) {
            drawText(1024, stringTable[a], 2, 127 - fontHeight(0), Graphics.LEFT|Graphics.TOP);
        }
        if (b != -1) {
            drawText(1024, stringTable[b], 126, 127 - fontHeight(0), Graphics.RIGHT|Graphics.TOP);
        }
    }

    private static void drawTitle() {
        cursor = 0;
        graphics.setColor(0xFF0000);
        drawText(1, stringTable[levelIndex], 64, 8, Graphics.HCENTER|Graphics.TOP);
    }
}
