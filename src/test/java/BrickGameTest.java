/*
 * Plays the brick-breaker by reading and writing GameScreen's static fields between key events.
 * play polls every 5 ms: it serves whenever the ball rests on the paddle in phase 4, predicts the
 * landing point with landingX and steers through steer. The test follows the game's own order:
 * intro (phase 1), play (4), lost ball (5), board cleared (6), next board (2) and game over (7).
 * During the lost-ball pause it edits the board to force a quick clear.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Minigame 0, the brick-breaker, played through the real MIDlet: intro waits for the start key,
 * the paddle follows held keys, served balls break bricks and score, a cleared board moves to the
 * next level, lost balls cost lives and the last one ends the game at the score step.
 */
public class BrickGameTest {
    /**
     * The direction key steer last pressed and has not yet released, 0 when none; steer(0) runs
     * before play returns or throws, so no key stays down for the next step.
     */
    private static int held;

    /** Holds one direction key (0 = none), releasing the one held before. */
    private static void steer(int key) {
        if (held == key) {
            return;
        }
        if (held != 0) {
            GameScreen.instance.keyReleased(held);
        }
        if (key != 0) {
            GameScreen.instance.keyPressed(key);
        }
        held = key;
    }

    /** Where the ball will cross the paddle line (20.12 fixed point), following wall bounces. */
    private static int landingX() {
        int x = GameScreen.ballX, vx = GameScreen.ballVelX, vy = GameScreen.ballVelY;
        // A ball that is not falling has no landing point yet, so the paddle just follows its x.
        if (vy <= 0) {
            return x;
        }
        // Frames left to the paddle line come from integer division of the remaining height by vy;
        // times vx they give the unfolded x, computed in long.
        long p = x + (long) (368639 - GameScreen.ballY) / vy * vx;
        long lo = 15 << 12, w = (114 << 12) - lo;
        // Mirrors the unfolded x back between the walls at 15 and 114 px, with period 2w = 198 px:
        // 120 px gives 105 mod 198 = 105 > 99, so 198 - 105 = 93 and 108 px; 5 px gives -10, then
        // 188, then 10, so 25 px. The double modulo keeps negative values positive.
        p = ((p - lo) % (2 * w) + 2 * w) % (2 * w);
        return (int) (lo + (p <= w ? p : 2 * w - p));
    }

    /** Serves when the ball waits on the paddle, then steers to catch it (or to miss it) until c holds. */
    private static void play(String what, boolean catchIt, Phone.Condition c) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                steer(0);
                throw new AssertionError("timed out waiting for " + what);
            }
            if (GameScreen.phase == 4 && !GameScreen.ballLaunched) {
                steer(0);
                Phone.press(Phone.FIRE);
            }
            int target = landingX();
            if (!catchIt) {
                // To miss, aim 40 px from the landing point, toward the side of the 64 px middle,
                // so the target stays between the walls.
                target += target < (64 << 12) ? (40 << 12) : -(40 << 12);
            }
            int d = target - GameScreen.paddleX;
            // 8192 is 2 px in 20.12, so a key is held only while the target is more than 2 px
            // away, and none outside phase 4.
            steer(GameScreen.phase != 4 ? 0 : d < -8192 ? Phone.LEFT : d > 8192 ? Phone.RIGHT : 0);
            Thread.sleep(5);
        }
        steer(0);
    }

    private static Phone.Condition phaseIs(final int phase) {
        return new Phone.Condition() {
            public boolean holds() {
                return GameScreen.phase == phase;
            }
        };
    }

    @Test
    public void bricksScoreLevelsClearAndLivesRunOut() throws Exception {
        Phone.toMainMenu();
        Phone.startGame(0);
        assertEquals(0, GameScreen.selectedGame);
        // Slide-in and board reveal, then the first level waits for the start key.
        Phone.waitFor("intro waiting", phaseIs(1), 20000);
        assertEquals(3, GameScreen.livesLeft);
        assertEquals(18, GameScreen.bricksLeft);
        // Half a second later the phase is still 1: the level does not start by itself.
        Thread.sleep(500);
        assertEquals(1, GameScreen.phase);
        Phone.press(Phone.FIRE);
        Phone.waitFor("countdown then play", phaseIs(4), 10000);

        // The paddle (and the ball waiting on it) moves only while a key is held.
        int x0 = GameScreen.paddleX;
        Phone.hold(Phone.LEFT, 300);
        int x1 = GameScreen.paddleX;
        // 8 << 12 is 8 px in the 20.12 format.
        assertTrue("left moves the paddle", x1 < x0 - (8 << 12));
        assertEquals(x1, GameScreen.ballX);
        Thread.sleep(200);
        assertEquals(x1, GameScreen.paddleX);
        Phone.hold(Phone.RIGHT, 300);
        assertTrue("right moves the paddle", GameScreen.paddleX > x1 + (8 << 12));

        // Served, the ball bounces and breaks bricks: 10 points each.
        play("a brick scored", true, new Phone.Condition() {
            public boolean holds() {
                return GameScreen.bricksLeft < 18;
            }
        });
        assertTrue(GameScreen.brickScore >= 10);

        // A missed ball costs a life after a pause; the ball waits on the paddle again.
        play("ball lost", false, phaseIs(5));
        assertEquals(3, GameScreen.livesLeft);
        // During the pause no physics runs: leave only the bottom row, which every rising ball hits.
        int left = 0;
        // Zeroes the first 18 board cells and counts the live cells of all 45, so bricksLeft
        // matches the edited board and the clear check still fires.
        for (int i = 0; i < 45; i++) {
            if (i < 18 && GameScreen.board[i] > 0) {
                GameScreen.board[i] = 0;
            }
            left += GameScreen.board[i] > 0 ? 1 : 0;
        }
        GameScreen.bricksLeft = left;
        Phone.waitFor("next ball", phaseIs(4), 5000);
        assertEquals(2, GameScreen.livesLeft);
        assertTrue(!GameScreen.ballLaunched);

        // Clearing the board moves to level 1.
        final int score = GameScreen.brickScore;
        final int bricks = GameScreen.bricksLeft;
        play("board cleared", true, new Phone.Condition() {
            public boolean holds() {
                return GameScreen.brickLevel == 1 && GameScreen.phase == 6;
            }
        });
        // Every brick left at the snapshot had to break for the clear, at 10 points each.
        assertTrue(GameScreen.brickScore >= score + 10 * bricks);
        Phone.waitFor("level 1 board", phaseIs(2), 10000);
        assertEquals(27, GameScreen.bricksLeft);
        Phone.waitFor("level 1 play", phaseIs(4), 15000);

        // The last lives run out: game over, then the score step.
        final int lives = GameScreen.livesLeft;
        play("game over", false, phaseIs(7));
        assertTrue(lives <= 2);
        Phone.waitFor("score step", new Phone.Condition() {
            public boolean holds() {
                return !GameScreen.gameScreenActive && GameScreen.menuKind == 2 && GameScreen.screenStack[GameScreen.menuDepth] == 12;
            }
        }, 15000);
        // Name entry follows exactly when the score beats 640.
        assertEquals(GameScreen.brickScore > 640, GameScreen.enteringName);
    }
}
