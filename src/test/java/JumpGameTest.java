/*
 * Drives the jump game through two full games with shared helpers: startAndRunMeter leaves the
 * intro and presses the action key at each of the four blocks with a chosen pixel offset, and
 * waitHighScoreStep waits until the finished game hands over to screen 12. The offset sets the
 * average block score, which decides between a jump that lands and a swing that loses the try.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Minigame 3 (meter, swing, jump) end to end: a full-power jump adds its distance to the total and
 * the game goes on to the high-score step; "play again" then runs a weak swing, which loses the try
 * and ends the game the same way.
 */
public class JumpGameTest {
    private static final long LONG = 60000;

    @Test
    public void jumpAddsDistanceThenLostTryEndsTheGame() throws Exception {
        Phone.toMainMenu();
        Phone.startGame(3);
        assertEquals(3, GameScreen.selectedGame);

        // Game 1: every block hit dead on, so the average is 750 or more: the full-power swing and a jump.
        startAndRunMeter(0);
        Phone.waitFor("flight", new Phone.Condition() {
            public boolean holds() {
                // Phase 2 or 6 counts as the flight; distance already holds the block average at
                // this point.
                return GameScreen.jumpPhase == 2 || GameScreen.jumpPhase == 6;
            }
        }, LONG);
        final int distance = GameScreen.distance;
        assertTrue("average " + distance, distance >= 750);
        // Nothing is added to the total until the landing.
        assertEquals(0, GameScreen.totalScore);
        Phone.waitFor("landing", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.jumpPhase == 3;
            }
        }, LONG);
        assertTrue("distance " + GameScreen.distance, GameScreen.distance >= distance);
        assertEquals(GameScreen.distance, GameScreen.totalScore);
        waitHighScoreStep();
        assertEquals("a landing on the last try keeps the count", 1, GameScreen.triesLeft);
        if (GameScreen.enteringName) {
            // Three action presses confirm the name, after which the rank in the table is set.
            for (int i = 0; i < 3; i++) {
                Phone.press(Phone.FIRE);
            }
            Phone.waitFor("name confirmed", new Phone.Condition() {
                public boolean holds() {
                    return !GameScreen.enteringName;
                }
            });
            assertTrue(GameScreen.scoreRank >= 0);
        }

        // Game 2 ("play again" on the score table): each block hit 3-4 px off, so the average lies
        // between 500 and 750: the rope swings out past the rig and back until the try is lost.
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        startAndRunMeter(4);
        Phone.waitFor("swing", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.jumpPhase == 1;
            }
        }, LONG);
        // With no jump the total is the average of the four block scores summed in scoreSum.
        int average = GameScreen.scoreSum / 4;
        assertTrue("average " + average, average > 500 && average < 750);
        assertEquals(average, GameScreen.totalScore);
        Phone.waitFor("lost try", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.triesLeft == 0;
            }
        }, LONG);
        waitHighScoreStep();
        // A lost try adds no distance.
        assertEquals(0, GameScreen.distance);
        assertEquals(average, GameScreen.totalScore);
    }

    /** Waits for the game's intro, starts it, and presses the action key as the cursor crosses each block. */
    private static void startAndRunMeter(int offsetPx) throws Exception {
        Phone.waitFor("game started", new Phone.Condition() {
            public boolean holds() {
                // The intro is gamePhase 4, and the block positions must already be built because
                // the meter loop reads them.
                return GameScreen.gameScreenActive && !GameScreen.gameFinished && GameScreen.gamePhase == 4
                        && GameScreen.blockPositions != null;
            }
        }, LONG);
        // The action key leaves the intro (keys pressed while the game loads are dropped, so press
        // again if need be); the meter starts after a 3 s countdown.
        long introEnd = System.currentTimeMillis() + LONG;
        // Presses every 500 ms until the phase leaves 4, for up to a minute.
        while (GameScreen.gamePhase == 4) {
            assertTrue("intro timed out", System.currentTimeMillis() < introEnd);
            Phone.press(Phone.FIRE);
            Thread.sleep(500);
        }
        Phone.waitFor("meter", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gamePhase == 1 && GameScreen.meterPhase == 1;
            }
        }, LONG);
        long end = System.currentTimeMillis() + LONG;
        while (GameScreen.meterPhase == 1) {
            assertTrue("meter timed out", System.currentTimeMillis() < end);
            // Blocks are scored in order: lastBlockIndex is the last one scored, so next is the
            // one to aim at, and only four exist.
            int next = GameScreen.lastBlockIndex + 1;
            // Shifting by 16 keeps whole pixels; the press comes once the cursor pixel is at or
            // below the block pixel plus the offset, so a block at 100 px with offset 4 is pressed
            // from 104 px on.
            if (next < 4 && (GameScreen.cursorPos >> 16) <= (GameScreen.blockPositions[next] >> 16) + offsetPx) {
                GameScreen.instance.keyPressed(Phone.FIRE);
                GameScreen.instance.keyReleased(Phone.FIRE);
                final int block = next;
                // Waiting for the score keeps the same block from being pressed twice.
                Phone.waitFor("block " + block + " scored", new Phone.Condition() {
                    public boolean holds() {
                        return GameScreen.lastBlockIndex >= block;
                    }
                });
            }
            Thread.sleep(2);
        }
    }

    /** Game over: the update loop stops and screen 12 opens (name entry for a record, else the table). */
    private static void waitHighScoreStep() throws Exception {
        Phone.waitFor("high-score step", new Phone.Condition() {
            public boolean holds() {
                // menuDepth is checked before it is used to index screenStack.
                return GameScreen.gamePhase == 3 && GameScreen.gameFinished && !GameScreen.gameScreenActive
                        && GameScreen.menuDepth >= 0 && GameScreen.screenStack[GameScreen.menuDepth] == 12
                        && GameScreen.showingGameResult;
            }
        }, LONG);
    }
}
