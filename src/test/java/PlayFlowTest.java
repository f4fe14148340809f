/*
 * Drives the phone with key presses through Phone and reads GameScreen's static fields to check
 * the flow around the minigames: turning the carousel, pausing and quitting, and saving a new high
 * score. Each test first calls Phone.toMainMenu so it starts from a known screen. Rotation, rounds
 * and screen changes happen over time, so the tests poll with Phone.waitFor instead of checking
 * right after a key press. All state sits in static GameScreen fields, so a test can edit it
 * directly, as the score-table test does before it plays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The carousel, the pause menu and the high-score step around the minigames. */
public class PlayFlowTest {
    /**
     * Holds while slotsState is 1, the state in which a round has lit its slot and waits for a
     * key.
     */
    private static final Phone.Condition ROUND = new Phone.Condition() {
        public boolean holds() {
            return GameScreen.slotsState == 1;
        }
    };

    @Test
    public void carouselRotatesAndStartsTheChosenGame() throws Exception {
        Phone.toMainMenu();
        Phone.startGameMenu();
        assertEquals(0, GameScreen.selectedGame);
        Phone.press(Phone.RIGHT);
        // The selection is read only after rotateDir falls back to 0, once the turn has finished.
        Phone.waitFor("rotation", () -> GameScreen.rotateDir == 0);
        assertEquals(1, GameScreen.selectedGame);
        // With four icons the back item is two steps on, so choosing 1 gives (1 + 2) % 4 = 3;
        // after choosing 3 below it is (3 + 2) % 4 = 1.
        assertEquals("the icon opposite the chosen one", 3, GameScreen.backItem);
        // The right soft key leaves the carousel for menu 0, and FIRE reopens it as menu 11 with
        // the earlier choice kept.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.menu());
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.menu());
        assertEquals("the carousel opens on the last choice", 3, GameScreen.backItem);
        Phone.press(Phone.LEFT);
        Phone.waitFor("rotation", () -> GameScreen.rotateDir == 0);
        // Two left steps from game 1 wrap round, 1 to 0 to 3.
        Phone.press(Phone.LEFT);
        Phone.waitFor("rotation", () -> GameScreen.rotateDir == 0);
        assertEquals(3, GameScreen.selectedGame);
        assertEquals(1, GameScreen.backItem);
        Phone.press(Phone.FIRE);
        Phone.waitFor("minigame 3", () -> GameScreen.gameScreenActive);
        assertEquals(3, GameScreen.selectedGame);
    }

    @Test
    public void pauseFreezesTheGameClockResumesAndQuits() throws Exception {
        Phone.toMainMenu();
        Phone.startGame(2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("a round", ROUND);
        // Key code -8 opens the same pause menu that the right soft key opens later.
        Phone.press(-8);
        Phone.waitFor("pause menu", () -> GameScreen.gameInProgress && !GameScreen.gameScreenActive && Phone.menu() == 2);
        int now = GameScreen.now;
        // If the clock kept running, now would move during this 500 ms sleep.
        Thread.sleep(500);
        assertEquals("the game clock stands still", now, GameScreen.now);
        Phone.choose(12);
        Phone.waitFor("resumed", () -> GameScreen.gameScreenActive);
        assertEquals(2, GameScreen.selectedGame);
        Phone.waitFor("game clock runs", () -> GameScreen.now > now + 100);
        // After resuming, the clock must pass now + 100 but stay below now + 3000, so the 500 ms
        // pause was not counted.
        assertTrue("no time passed while paused", GameScreen.now < now + 3000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("pause menu", () -> Phone.menu() == 2);
        // Choice 13 asks for confirmation first, and FIRE accepts it, which ends the game at menu
        // depth 0.
        Phone.choose(13);
        assertTrue(GameScreen.confirmShowing);
        Phone.press(Phone.FIRE);
        Phone.waitFor("main menu", () -> !GameScreen.gameInProgress && Phone.menu() == 0 && GameScreen.menuDepth == 0);
        assertFalse(GameScreen.gameScreenActive);
    }

    @Test
    public void recordAsksForANameAndIsKept() throws Exception {
        Phone.toMainMenu();
        // Clearing all ten ranks for game 2 means a score of one must take rank 0.
        for (int rank = 0; rank < 10; rank++) {
            GameScreen.scoreTables[2][rank] = 0;
        }
        Phone.startGame(2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("a round", ROUND);
        int[] slotKeys = {Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.LEFT};
        // The key that matches the lit slot scores one point.
        Phone.press(slotKeys[GameScreen.selectedSlot]);
        assertEquals(1, GameScreen.roundScore);
        for (int miss = 0; miss < 3; miss++) {
            Phone.waitFor("a round", ROUND);
            // (selectedSlot + 1) % 4 is always a different slot, so each press is a miss, and
            // three misses end the game.
            Phone.press(slotKeys[(GameScreen.selectedSlot + 1) % 4]);
        }
        // The test also waits for nameLettersLoaded so that the key presses are not lost before
        // name entry can take them.
        Phone.waitFor("name entry", () -> !GameScreen.gameScreenActive && GameScreen.enteringName && GameScreen.nameLettersLoaded && Phone.menu() == 12);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("score table", () -> !GameScreen.enteringName);
        assertEquals(0, GameScreen.scoreRank);
        // The key presses above are expected to spell "cb " as the name.
        assertEquals("cb ", GameScreen.highScoreNames[0]);
        assertEquals(1, GameScreen.shownScores[0]);

        // Back at the main menu, the score and name must now sit in game 2's stored table.
        Phone.toMainMenu(false);
        assertEquals(1, GameScreen.scoreTables[2][0]);
        assertEquals("cb ", GameScreen.scoreNames[2][0]);
        assertEquals(26, GameScreen.saveData[7]);
        // Choice 27 opens menu 13, where left and right change selectedGame and lineTexts shows
        // that game's table in upper case.
        Phone.choose(27);
        assertEquals(13, Phone.menu());
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(2, GameScreen.selectedGame);
        assertTrue(GameScreen.lineTexts[0].startsWith("1. CB  1"));
        Phone.press(Phone.LEFT);
        assertEquals(1, GameScreen.selectedGame);
        // Game 1's table was not cleared, so its existing top entry is expected.
        assertTrue(GameScreen.lineTexts[0].startsWith("1. AAA 14000"));
    }
}
