/*
 * Plays the catcher by polling GameScreen's static fields between key presses. nextLane picks the
 * nearest oncoming object in catcherObjects, and the level-0 loop maps its lane to a pose key and
 * holds it. bouncing and shownAtRight check the effects of a catch and the HUD image. Steps follow
 * the game's order: intro (phase 1), play (3), pause menu and back, level end (6), next level
 * intro (2), game over (7) and screen 12.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Minigame 1, the lane catcher, through the real MIDlet: the intro waits for the start key, the
 * quit key opens the pause menu, a new pose's single-digit bonus shows on the HUD, the pose keys
 * catch objects (score), a whole level is played to the next one, objects that get through cost
 * lives, and the last life leads to the high-score step.
 */
public class CatcherGameTest {
    /**
     * Timeout in ms for each wait; the level-0 loop allows three times this.
     */
    private static final long LONG = 60000;

    private static int screen() {
        return GameScreen.screenStack[GameScreen.menuDepth];
    }

    /** The lane (0 low, 1 mid, 2 high) of the live object nearest the catch zone, or -1. */
    private static int nextLane() {
        // The object with the largest x below 444053, among those in states 1 to 5 with positive
        // speed, counts as nearest; -1 when none qualifies or the array is not built yet.
        int lane = -1;
        int bestX = Integer.MIN_VALUE;
        GameScreen.BoardSlot[] catcherObjects = GameScreen.catcherObjects;
        if (catcherObjects == null) {
            return -1;
        }
        // Scans the slots from firstActive up to nextSpawn inclusive, never past slot 99.
        for (int i = GameScreen.firstActive; i <= Math.min(GameScreen.nextSpawn, 99); i++) {
            GameScreen.BoardSlot s = catcherObjects[i];
            if (s.state >= 1 && s.state <= 5 && s.speed > 0 && s.x < 444053 && s.x > bestX) {
                bestX = s.x;
                lane = s.lane;
            }
        }
        return lane;
    }

    /**
     * Any slot in states 13 to 16 with negative speed counts as bouncing back; the whole array is
     * scanned, not just the active window.
     */
    private static boolean bouncing() {
        GameScreen.BoardSlot[] catcherObjects = GameScreen.catcherObjects;
        for (int i = 0; catcherObjects != null && i < catcherObjects.length; i++) {
            if (catcherObjects[i].state >= 13 && catcherObjects[i].state <= 16 && catcherObjects[i].speed < 0) {
                return true;
            }
        }
        return false;
    }

    /** Whether the screen image holds the colour right of x 100, in rows 0..69. */
    private static boolean shownAtRight(javax.microedition.lcdui.Image screen, int rgb) {
        int[] pixels = new int[28 * 70];
        // Reads a 28 by 70 block starting at x 100, y 0, with scan length 28 so rows are packed
        // one after another; the mask drops alpha so only RGB is compared.
        screen.getRGB(pixels, 0, 28, 100, 0, 28, 70);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void catchesScoreLevelsAdvanceMissesCostLivesAndGameOverGoesToScores() throws Exception {
        Phone.toMainMenu();
        Phone.startGame(1);
        assertEquals(1, GameScreen.selectedGame);

        // The intro waits for the start key: nothing spawns meanwhile.
        Phone.waitFor("press-to-start phase", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.phase == 1;
            }
        }, LONG);
        // After 1.5 s the phase is unchanged and nothing has spawned, with the starting 3 lives
        // and no score.
        Thread.sleep(1500);
        assertEquals(1, GameScreen.phase);
        assertEquals(0, GameScreen.nextSpawn);
        assertEquals(3, GameScreen.lives);
        assertEquals(0, GameScreen.catcherScore);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.phase == 3;
            }
        }, LONG);

        // The quit key opens pause menu 2; its first row resumes the same game.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("pause menu", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameInProgress && !GameScreen.gameScreenActive && screen() == 2;
            }
        }, LONG);
        Phone.press(Phone.FIRE);
        Phone.waitFor("resumed", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameScreenActive && GameScreen.phase == 3;
            }
        }, LONG);
        assertEquals(0, GameScreen.catcherLevel);

        // A new pose starts the power fill from 0: while it is a single digit, the HUD draws it in
        // green at the right edge, right-aligned with two digits.
        java.lang.reflect.Field buffer = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        final javax.microedition.lcdui.Image screen = (javax.microedition.lcdui.Image) buffer.get(GameScreen.instance);
        // Picks the pose key other than the current pose (pose 1 is the UP pose, per the level
        // loop's mapping), so a new pose begins and its bonus starts from 0.
        int poseKey = GameScreen.gestureY == 1 ? Phone.DOWN : Phone.UP;
        GameScreen.instance.keyPressed(poseKey);
        Phone.waitFor("single-digit bonus drawn on screen", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.shownBonus > 0 && GameScreen.shownBonus < 10 && shownAtRight(screen, 0x0D790F);
            }
        }, 600);
        GameScreen.instance.keyReleased(poseKey);

        // Level 0: hold the pose of the lane of the next object. Catches score at least 15 each and
        // bounce the object back; the level ends only when all its objects are spawned and done.
        int catches = 0;
        boolean sawBounce = false;
        long end = System.currentTimeMillis() + 3 * LONG;
        while (GameScreen.phase != 6 && GameScreen.catcherLevel == 0) {
            assertTrue("level 0 did not end", System.currentTimeMillis() < end);
            assertTrue("game ended during level 0", GameScreen.gameScreenActive);
            int before = GameScreen.catcherScore;
            int lane = GameScreen.phase == 3 ? nextLane() : -1;
            // Lane 2 needs pose 1 (UP), lane 1 pose 2 (FIRE), lane 0 pose 3 (DOWN); a key is held
            // 120 ms only when the pose differs, otherwise the loop waits 30 ms.
            int pose = lane == 2 ? 1 : lane == 1 ? 2 : lane == 0 ? 3 : -1;
            if (pose > 0 && GameScreen.gestureY != pose) {
                Phone.hold(lane == 2 ? Phone.UP : lane == 1 ? Phone.FIRE : Phone.DOWN, 120);
            } else {
                Thread.sleep(30);
            }
            // Score gained in this pass counts as one catch, and bouncing is checked at once while
            // the caught object is still flying back.
            int gained = GameScreen.catcherScore - before;
            if (gained > 0) {
                // 15 for the catch plus a bonus, bounded here at 130 in all.
                assertTrue("a catch scores 15 plus the power bonus: " + gained, gained >= 15 && gained <= 65 + 65);
                catches++;
                sawBounce |= bouncing();
            }
        }
        // The loop can end on phase 6 or on the level counter; either way every object of the
        // layout must have spawned.
        assertEquals("level cleared with every object spawned", GameScreen.layoutLength, GameScreen.nextSpawn);
        assertTrue("catches scored: " + catches, catches >= 3 && GameScreen.catcherScore >= 45);
        assertTrue("a caught object bounces back", sawBounce);
        Phone.waitFor("level 1", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.catcherLevel == 1 && GameScreen.phase == 2;
            }
        }, LONG);
        final int score = GameScreen.catcherScore;

        // Level 1 without a pose: objects get through and cost lives until the game is over.
        Phone.press(Phone.FIRE); // skips the level intro
        // No pose keys are pressed from here on, so objects get through.
        Phone.waitFor("a life lost", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.lives < 3;
            }
        }, LONG);
        Phone.waitFor("game over", new Phone.Condition() {
            public boolean holds() {
                // Accepts either sign of game over, in case phase 7 has already passed when
                // polled.
                return GameScreen.phase == 7 || !GameScreen.gameScreenActive;
            }
        }, 3 * LONG);
        assertEquals(0, GameScreen.lives);
        assertTrue(GameScreen.catcherScore >= score);

        // After the game-over pause: the high-score step, screen 12 (name entry for a record).
        Phone.waitFor("high-score screen", new Phone.Condition() {
            public boolean holds() {
                return !GameScreen.gameScreenActive && screen() == 12;
            }
        }, LONG);
        // Mode 1's default table ends at 5000, so a short game is no record: the score screen.
        assertEquals(GameScreen.catcherScore > 5000, GameScreen.enteringName);
        System.out.println("catches " + catches + ", score " + GameScreen.catcherScore + ", name entry " + GameScreen.enteringName);
    }
}
