/*
 * Runs the MIDlet in MicroEmulator's headless mode inside the test JVM and drives it as a phone
 * would. start launches it once and afterwards only replaces the game thread on the same
 * GameScreen instance. press sends a key through keyPressed and keyReleased, then waits until the
 * loop has emptied its key queue and moved frameTime on. waitFor polls a Condition every 20 ms,
 * and the menu helpers build on press, so each returns only after the game has reacted.
 */
import javax.microedition.rms.RecordStore;

/**
 * Test driver: runs the real MIDlet GameState in MicroEmulator's headless mode, in this JVM,
 * presses keys on its GameScreen and waits for the game's own static fields to change.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Set once the emulator thread is started; later starts only restart the game thread.
     */
    private static boolean started;

    public interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet (the first time) or runs its game thread anew, as a restart of the phone's game. */
    public static synchronized void start(boolean wipeStores) throws Exception {
        if (!started) {
            // Set before the emulator starts, so no window is needed.
            System.setProperty("java.awt.headless", "true");
            wipe();
            // The emulator runs on its own daemon thread, so the JVM can end while it still runs;
            // "memory" keeps the record stores in memory, and the system class loader lets the
            // tests see the same GameScreen statics the MIDlet uses.
            Thread t = new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameState"});
                }
            };
            t.setDaemon(true);
            t.start();
            started = true;
        } else {
            // Stops the current loop and waits up to 5 s for it to end before starting a new
            // thread on the same GameScreen instance, so the two loops never run together.
            Thread old = GameScreen.gameThread;
            GameScreen.shutdown();
            if (old != null) {
                old.join(5000);
            }
            if (wipeStores) {
                wipe();
            }
            GameScreen.gameThread = new Thread(GameScreen.instance);
            GameScreen.gameThread.start();
        }
        // The start-up prompt is confirm item 9 shown over the intro.
        waitFor("start-up prompt", new Condition() {
            public boolean holds() {
                return GameScreen.introShowing && GameScreen.confirmShowing && GameScreen.confirmItem == 9;
            }
        });
        // run() clears the keys once more after building the prompt.
        Thread.sleep(300);
    }

    private static void wipe() {
        String[] names = {"opts", "scores", "mrgdefnames"};
        for (int i = 0; i < names.length; i++) {
            // Deleting a store that does not exist throws, and that is ignored.
            try {
                RecordStore.deleteRecordStore(names[i]);
            } catch (Exception e) {
            }
        }
    }

    /** Starts afresh, answers yes to "sound?", skips the intro and waits for main menu 0. */
    public static void toMainMenu() throws Exception {
        toMainMenu(true);
    }

    /** The same, keeping the record stores when wipeStores is false: a restart of the game. */
    public static void toMainMenu(boolean wipeStores) throws Exception {
        start(wipeStores);
        press(FIRE);
        waitFor("intro", new Condition() {
            public boolean holds() {
                return !GameScreen.confirmShowing && GameScreen.introStarted;
            }
        });
        press(FIRE);
        waitFor("main menu", new Condition() {
            public boolean holds() {
                return !GameScreen.introShowing && GameScreen.menuDepth == 0 && GameScreen.screenStack[0] == 0;
            }
        });
    }

    /** Presses a key and waits until the game loop has handled it and begun its next pass. */
    public static void press(int code) throws Exception {
        GameScreen.instance.keyPressed(code);
        GameScreen.instance.keyReleased(code);
        // keyQueueLength at 0 means the loop has taken the key but may still be handling it, so
        // the next wait also needs frameTime to change, or gameThread to become null after an
        // exit.
        waitFor("the key to be taken", new Condition() {
            public boolean holds() {
                return GameScreen.keyQueueLength == 0;
            }
        });
        final int pass = GameScreen.frameTime;
        waitFor("the next pass", new Condition() {
            public boolean holds() {
                return GameScreen.frameTime != pass || GameScreen.gameThread == null;
            }
        });
        Thread.sleep(20);
    }

    /**
     * Does not wait for the loop, so a movement key acts for about ms milliseconds.
     */
    public static void hold(int code, int ms) throws Exception {
        GameScreen.instance.keyPressed(code);
        Thread.sleep(ms);
        GameScreen.instance.keyReleased(code);
    }

    public static void waitFor(String what, Condition c) throws Exception {
        waitFor(what, c, 30000);
    }

    /**
     * Polls every 20 ms and throws an AssertionError naming what was awaited when time runs out.
     */
    public static void waitFor(String what, Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The item selected in the open list menu. */
    public static int selectedItem() {
        return GameScreen.menuItems[GameScreen.menuSelection];
    }

    /** The menu on top of the menu stack. */
    public static int menu() {
        return GameScreen.screenStack[GameScreen.menuDepth];
    }

    /** Moves down the open list menu to the given item and selects it. */
    public static void choose(int item) throws Exception {
        // At most 8 DOWNs, so an item missing from the menu ends in an AssertionError instead of
        // an endless loop.
        for (int i = 0; i < 8 && selectedItem() != item; i++) {
            press(DOWN);
        }
        if (selectedItem() != item) {
            throw new AssertionError("no item " + item + " in menu " + menu());
        }
        press(FIRE);
    }

    /** From the main menu: play, rotate the carousel right to minigame n, select it and wait for play. */
    public static void startGame(int n) throws Exception {
        startGameMenu();
        for (int i = 0; i < n; i++) {
            press(RIGHT);
            // Each rotation must finish, with rotateDir back at 0, before the next RIGHT.
            waitFor("rotation", new Condition() {
                public boolean holds() {
                    return GameScreen.rotateDir == 0;
                }
            });
        }
        press(FIRE);
        // needsRedraw is set while play starts and cleared by the game's first frame, drawn after
        // the run loop has cleared the keys.
        waitFor("minigame", new Condition() {
            public boolean holds() {
                return GameScreen.gameScreenActive && !GameScreen.needsRedraw;
            }
        }, 20000);
    }

    /** From the main menu: play opens the carousel. */
    public static void startGameMenu() throws Exception {
        choose(1);
        if (menu() != 11) {
            throw new AssertionError("no carousel");
        }
    }
}
