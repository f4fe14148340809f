/*
 * Plays one slots game from start to finish: three correct presses, then two wrong keys and one
 * timeout, checking score and lives after each round. It then waits for the game to hand over to
 * the high-score step. waitForLitSlot waits on both slotsState and roundCount, so each press goes
 * to a new round and never to the one just finished. Lives start at 3, so the three misses end the
 * game with the score still at 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SlotsGameTest {
    /** The key for slot 0 up, 1 right, 2 down, 3 left. */
    private static final int[] KEYS = {Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.LEFT};

    @Test
    public void playsSlotsFromCarouselToScoreScreen() throws Exception {
        Phone.toMainMenu();
        Phone.startGame(2);
        // The intro can take a while to appear, so this wait gets a longer 20000 ms limit.
        Phone.waitFor("slots intro", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameScreenActive && GameScreen.selectedGame == 2 && GameScreen.slotsState == 3;
            }
        }, 20000);
        assertEquals(3, GameScreen.slotsLives);
        Phone.press(Phone.FIRE);

        // Three hits: each scores one.
        for (int i = 1; i <= 3; i++) {
            // Before hit i, i - 1 rounds have finished.
            waitForLitSlot(i - 1);
            Phone.press(KEYS[GameScreen.selectedSlot]);
            final int score = i;
            Phone.waitFor("hit " + i, new Phone.Condition() {
                public boolean holds() {
                    return GameScreen.roundCount == score;
                }
            });
            assertEquals(i, GameScreen.roundScore);
            assertEquals(3, GameScreen.slotsLives);
        }

        // Two wrong keys and one timeout: each costs a life.
        for (int i = 1; i <= 3; i++) {
            waitForLitSlot(2 + i);
            // No key is pressed on the third miss, so that round has to time out.
            if (i < 3) {
                // Adding 2 picks the opposite slot, which is always wrong.
                Phone.press(KEYS[(GameScreen.selectedSlot + 2) % 4]);
            }
            final int lives = 3 - i;
            Phone.waitFor("miss " + i, new Phone.Condition() {
                public boolean holds() {
                    return GameScreen.slotsLives == lives;
                }
            });
            assertEquals(3, GameScreen.roundScore);
        }
        // Once lives reach zero the game is in slotsState 4.
        assertEquals(4, GameScreen.slotsState);

        Phone.waitFor("high-score step", new Phone.Condition() {
            public boolean holds() {
                // The step counts as reached when either screen 12 is on top of the stack or name
                // entry has begun.
                return !GameScreen.gameScreenActive
                        && (GameScreen.screenStack[GameScreen.menuDepth] == 12 || GameScreen.enteringName);
            }
        }, 20000);
        assertEquals(3, GameScreen.roundScore);
    }

    /** Waits for the round after `finished` finished rounds to light its slot. */
    private static void waitForLitSlot(final int finished) throws Exception {
        Phone.waitFor("round " + (finished + 1), new Phone.Condition() {
            public boolean holds() {
                // Checking roundCount as well keeps the test from acting on an earlier round that
                // is still in state 1.
                return GameScreen.slotsState == 1 && GameScreen.roundCount == finished;
            }
        });
        assertTrue(GameScreen.selectedSlot >= 0 && GameScreen.selectedSlot < 4);
    }
}
