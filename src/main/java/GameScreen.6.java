import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {

	// ── Game Engine ──────────────────────────────────────────────────────────

	private static final int GLOWING_BRICK_STATE_START=17;   // states 17-20 play the hit fade
	private static final int GLOWING_BRICK_TYPE=         5;
	private static final int GREEN_BRICK_TYPE=           4;

	private static final int PHASE_NAME                 = 0;
	private static final int PHASE_CLOCK                 = 1;
	private static final int PHASE_COUNTDOWN                     = 2;
	private static final int PHASE_RUNNING                 = 3;
	private static final int PHASE_END_TREATURE_HIT      = 4;
	private static final int PHASE_TREATURE_MISS      = 5;
	private static final int PHASE_STARTING                     = 6;
	private static final int PHASE_END                     = 7;

	/** Fixed-point fraction bits of the sine table. */
	private static final int FP                          = 14;

	public static int[] table;
	public static int status;
	public static final byte[] pngEndChunk = "IEND".getBytes();
	public static int offset;
	public static PlayerListener playerListener;
	public static int selection = -1;
	public static int threshold = 128;
	public static boolean ready;
	public static byte mode;
	public static boolean[] flags = new boolean[110];
	public static int total = 0;
	public static boolean enabled;

	// ── Game engine state ───────────────────────────────────────────────────────

	public static Graphics graphics;
	public static boolean running = false;
	public static boolean started;
	public static boolean loaded;
	public static boolean visible;
	public static boolean waiting;
	public static boolean finished;
	public static boolean needsRedraw;
	public static int tick;
	public static boolean blocked;
	public static int cursor;
	public static int[] keyPressTimes = new int[5];
	public static int[] slotValues = new int[5];
	public static int[] slotLimits = new int[6];
	public static int lastKey;
	public static int keyCode;
	public static int repeatCount;
	public static int holdTime;
	public static int menuIndex;
	public static byte[] rawData;
	public static String[] texts;

	/** Sine table indexed in degrees (0..359), scaled by 16384. */
	public static short[] sinTable;

	public static int now;
	public static int frameDelta;
	public static int phase;
	public static int phaseStartMs;
	public static int points;
	public static int highScore;
	public static int bonus;
	public static int streak;
	public static int hits;
	public static int misses;
	public static int round;
	public static int stage;
	public static int timer;
	public static int delay;
	public static int elapsed;
	public static int duration;
	public static int interval;
	public static int cycle;

	// Level layouts, one per level 0-4 plus the one used by every later level
	public static int[] digitWidths;
	public static int[] levelLayout2;
	public static int[] levelLayout3;
	public static int[] levelLayout4;
	public static int[] bigFont;
	public static int[] dialogFrame;
	public static int[] iconSet;

	public static int bestHeight;
	public static int cursorAnimStart;
	public static int expectedVelY;
	public static int levelLayout5;
	public static int cursorHold;
	public static int cursorRepeat;
	public static int bgScrollOffset;
	public static int bonusTotal;
	public static int cursorTimer;
	public static int airTicks;
	public static int bonusLeft;
	public static int lives;
	public static int gestureY;
	public static int fiveCount;
	public static boolean gestureActive;
	public static int chain;
	public static int dragY;
	public static int dragStartX;
	public static int dragStartY;
	public static int[] treatureEaten;
	public static int fadeLevel1;
	public static int fadeLevel2;
	public static int[] boost;
	public static int backMinRadius;
	public static int backMaxRadius;
	public static int[] ImageDrone;
	public static int droneWidth;
	public static int droneYRange;
	public static int[] hudIcons;
	public static int[] imgCrown;
	public static int buttonHeight;
	public static int buttonWidth;
	public static int[] treature;
	public static int droneHeight;
	public static int treatureSize;
	public static int baseWidth;
	public static int baseHeight;
	public static Layer[] layers;
	public static int[] ballColors;
	public static boolean dangerSfxPlaying;
	public static int dangerSfxStartMs;
	public static boolean[] keyFlags;

	/** Play one of the game's sound effects. */
	private static void playSfx(int i) {
		// Effect i is played as sound 16 + i, so effect 0 is sound 16 and effect 4 is sound 20.
		playSound(16 + i, 1);
	}

	/** Clear the danger alert flag 300 ms after it was raised. */
	private static void updateDangerSfx() {
		// Together with the check in moveSprites, this keeps the danger alert from restarting more
		// than once every 300 ms.
		if (dangerSfxPlaying && now - dangerSfxStartMs >= 300) {
			dangerSfxPlaying = false;
		}
	}

	/**
	 * Step the bounce (13-16) and hit (17-20) animations every 50 ms and move
	 * the start of the active range past sprites that have finished (state 21).
	 */
	private static void animateSprites() {
		if (bgScrollOffset > 0) {
			int done = 0;
			for (int j1 = expectedVelY; j1 <= levelLayout5; j1++) {
				if (layers[j1].state >= 13 && layers[j1].state <= 16
						|| layers[j1].state >= GLOWING_BRICK_STATE_START && layers[j1].state <= GLOWING_BRICK_STATE_START + 3) {
					// bonusTotal is one timer shared by all sprites. Once one sprite steps, it is
					// reset to now, so the rest of this pass fails the test. As a result only one
					// sprite advances per 50 ms.
					if (now - bonusTotal > 50) {
						layers[j1].state++;
						// When the bounce ends (16 to 17) or the fade ends (20 to 21), the sprite
						// goes to 21. Without this, a bounce would run on into the hit fade.
						if (layers[j1].state - 1 == 16 || layers[j1].state - 1 == 20) {
							layers[j1].state = 21;
						}
						bonusTotal = now;
					}
				} else if (layers[j1].state == 21) {
					done++;
				}
			}
			// bgScrollOffset counts sprites put into bounce, fade or done state by bounceSprite,
			// setStateEnding and setStateDone. Here it is lowered by the finished sprites, and the
			// start of the active range moves past them.
			bgScrollOffset -= done;
			expectedVelY += done;
			cursorHold += done;
			return;
		}
	}

	/** Bring the next object of the level into play once the spawn delay has passed. */
	private static void spawnNext() {
		// Spawning stops at the end of the layout (cursorAnimStart entries) and at unused slots
		// (-64).
		if (levelLayout5 <= cursorAnimStart - 1 && layers[levelLayout5].state != -64
				&& now - cursorRepeat > spawnDelay()) {
			initSpawned(levelLayout5);
			levelLayout5++;
			cursorRepeat = now;
			// This tests the slot after the one just spawned, so the cue plays one spawn before a
			// type-5 object enters.
			if (layers[levelLayout5].state == 5) {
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
		if (layers[i].state == -3) {
			layers[i].x = 0;
			// abs(-160470) + 326375 = 486845. Shifted right by 3 this gives 60855, and by 2 it
			// gives 121711.
			layers[i].startX = abs(-160470) + 326375 >> 3;
			// With lane 0: 121711 * 5 / 360 = 1690. Lane 1 divides by 315 and lane 2 by 450.
			layers[i].period = (abs(-160470) + 326375 >> 2) * 5
					/ (layers[i].lane == 0 ? 360 : layers[i].lane == 1 ? 315 : 450);
			layers[i].y = 0;
			layers[i].speed = randomSpeed();
			return;
		}
		int state = layers[i].state;
		if (state < 0) {
			layers[i].speed = randomSpeed();
		} else {
			layers[i].speed = randomSpeed();
		}
		// Types 3 and 4 always get the widest span, 121711 * 7 = 851977. Other types pick 365133,
		// 608555 or 851977 at random.
		if (state != 4 && layers[i].state != 3) {
			switch (randomPositive() % 3) {
				case 0:
					layers[i].span = (abs(-160470) + 326375 >> 2) * 3;
					break;
				case 1:
					layers[i].span = (abs(-160470) + 326375 >> 2) * 5;
					break;
				case 2:
					layers[i].span = (abs(-160470) + 326375 >> 2) * 7;
					break;
				default:
					break;
			}
		} else {
			layers[i].span = (abs(-160470) + 326375 >> 2) * 7;
		}
		// From level 7 on, spans are doubled.
		if (bestHeight >= 7) {
			layers[i].span *= 2;
		}
		// The lane must be set before computeOffset, the period divisor and initialY, since all
		// three read it.
		layers[i].lane = pickDirection(state);
		// Lane 2 always uses arc 0.
		if (layers[i].lane == 2) {
			layers[i].arc = 0;
		} else {
			layers[i].arc = randomPositive() % 2;
		}
		// This runs after the level doubling, so states 1 and 2 on arc 0 get the undoubled span.
		if (layers[i].arc == 0) {
			if (layers[i].state == 1) {
				layers[i].span = (abs(-160470) + 326375 >> 2) * 7;
			} else if (layers[i].state == 2) {
				layers[i].span = (abs(-160470) + 326375 >> 2) * 5;
			}
		}
		layers[i].x = -160470;
		int startOffset = computeOffset(layers[i].lane, layers[i].arc, layers[i].span);
		layers[i].startX = layers[i].x - startOffset;
		// Example: lane 0, arc 0, span 365133 gives an offset of 182566 and startX = -343036. The
		// period is then (326375 + 343036) / 360 = 1859.
		layers[i].period = (326375 - layers[i].startX)
				/ (layers[i].lane == 0 ? 360 : layers[i].lane == 1 ? 315 : 450);
		layers[i].y = initialY(i);
		if (state == 5) {
			layers[i].color = 12388107;
			return;
		}
		if (state == 4) {
			layers[i].color = 3394798;
			return;
		}
		if (state == 3) {
			layers[i].color = 8323200;
			return;
		}
		if (state == 2) {
			layers[i].color = 0;
			return;
		}
		layers[i].color = ballColors[randomPositive() % 7];
	}

	/**
	 * Move all active sprites one frame and resolve their collisions.
	 *
	 * For each sprite this tick:
	 *   1. Advance along x (x += speed * frameDelta >> 10).
	 *   2. Compute y from a sine arc over the travelled distance (type 4 keeps its y).
	 *   3. A catch (collideBottom1) scores and bounces the sprite back.
	 *   4. Touching the bottom zone costs a life, unless it is type 5 which gives one.
	 *   5. Leaving the field on the right retires the sprite.
	 */
	private static void moveSprites() {
		for (int j1=expectedVelY; j1 <= levelLayout5; j1++) {

			if ((layers[j1].state < GLOWING_BRICK_STATE_START
					|| layers[j1].state > GLOWING_BRICK_STATE_START + 3)
					&& layers[j1].state != 21) {
				// Example: speed 1024 with frameDelta 40 moves 40 units. The product must fit in
				// an int.
				layers[j1].x += layers[j1].speed * frameDelta >> 10;

				if (layers[j1].state != GREEN_BRICK_TYPE) {
					// y follows a sine arc over the travelled distance

					int j2 = layers[j1].state;
					// A period of 0 would divide by zero below, so 1 is used instead.
					int k2 = 1;                   // default divisor

					if (layers[j1].period > 0)
						k2 = layers[j1].period;

					int x = projectX(j1);          // distance travelled along the arc

					if (j2 == 3) {
						// 378218 and 263603 are the lane 1 and lane 2 heights from fixedYForGroup.
						// Type 3 rises from its lane height by up to this amount.
						int l3 = scaledWidth(j1) * 3 / 6026;         // scaling factor
						// The index is always in 0..359.
						int k1 = sinTable[abs(x) / k2 % 360] * l3 >> FP;

						if (layers[j1].lane == 1)
							layers[j1].y = 378218 - abs(k1) * 6026;
						else
							layers[j1].y = 263603 - abs(k1) * 6026;
					} else {
						layers[j1].y = projectY(x, j1);

						// danger alert when the object passes the low point of its arc
						int l2 = abs(x) / k2;
						// y is at its lowest where the sine is near 0, which is an index within 10
						// of a multiple of 180.
						if ((layers[j1].state == 1 || layers[j1].state == 2
								|| layers[j1].state == GLOWING_BRICK_TYPE) && layers[j1].x >= 0
								&& (l2 % 180 <= 10 || l2 % 180 >= 170)
								&& !dangerSfxPlaying) {
							dangerSfxPlaying = true;
							dangerSfxStartMs = now;
							playSfx(0);
						}
					}
				}

				if (layers[j1].state != -3
						&& (layers[j1].state < 13 || layers[j1].state > 16)
						&& (layers[j1].state < GLOWING_BRICK_STATE_START
						|| layers[j1].state > GLOWING_BRICK_STATE_START + 3)
						&& layers[j1].state != 21) {
					// A catch takes priority over the bottom zone and the right edge in the same
					// frame.
					if (collideBottom1(j1)) {
						airTicks += 15;
						bounceSprite(j1);
						airTicks += dragStartX;
						chain = 0;
						dragY = now;
						dragStartY = dragStartX;
					} else if (layers[j1].x + (scaledHeight(j1) >> 1) >= 444053
							&& layers[j1].x - (scaledHeight(j1) >> 1) <= 524288
							&& layers[j1].y + (scaledWidth(j1) >> 1) >= getSlotRight()) {
						dragStartX = 0;
						chain = 0;
						// Type 5 reaching the bottom adds a life, up to 5, and never costs one.
						if (layers[j1].state == GLOWING_BRICK_TYPE) {
							airTicks += 65;
							airTicks += dragStartX;
							layers[j1].speed = 0;
							if (layers[j1].state == GLOWING_BRICK_TYPE && lives < 5) {
								lives++;
							}
							setStateEnding(j1);
							playSfx(3);
						} else {
							vibrate(800);
							lives--;
							gestureY = 4;
							phase = PHASE_END_TREATURE_HIT;
							phaseStartMs = now;
							setStateEnding(j1);
							// Later sprites already in the field are retired with this one.
							settleFrom(j1 + 1);
							playSfx(4);
						}
					} else if (layers[j1].x >= 631268) {
						setStateDone(j1);
						phase = PHASE_TREATURE_MISS;
						phaseStartMs = now;
						if (layers[j1].state != -3) {
							chain = 0;
							dragStartX = 0;
						}
					}
				} else if (layers[j1].x >= 631268) {
					setStateDone(j1);
					phase = PHASE_TREATURE_MISS;
					phaseStartMs = now;
					if (layers[j1].state != -3 && layers[j1].state != 21) {
						chain = 0;
						dragStartX = 0;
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
		for (int i=startIndex; i <= levelLayout5; i++) {
			// Slots are spawned in index order. The first slot not yet past x 0 therefore ends the
			// scan, since later slots are behind it.
			if (layers[i].x <= 0)
				return;        // not yet in the field
			if (layers[i].state == -3)
				return;
			setStateDone(i);
		}
	}

	/**
	 * Distance travelled along the arc: the start offset plus the current x,
	 * or minus its magnitude while x is still negative.
	 */
	private static int projectX(int j1) {
		// Example: startX -343036. At x -100000 this gives 243036, and at x 50000 it gives 393036,
		// so the distance keeps growing across x = 0.
		int k1 = layers[j1].x > 0 ? abs(layers[j1].startX) + layers[j1].x
				: abs(layers[j1].startX) - abs(layers[j1].x);
		return k1;
	}

	/**
	 * Compute the y position for sprite j1 on its sine arc.
	 *
	 * The arc height depends on the arc shape: 0 gives the higher arc, 1 the lower one.
	 *
	 * The formula: y = 504584 - abs(sin(distance / period) * arcHeight >> FP) * 6026
	 */
	private static int projectY(int x, int j1) {
		int k2 = layers[j1].arc == 0 ? 240981 : 126366;
		// 240981 / 6026 = 39 for arc 0 and 126366 / 6026 = 20 for arc 1, which is the peak height
		// in units of 6026.
		k2 /= 6026;

		int k3 = 0;
		if (layers[j1].period > 0)
			k3 = abs(x) / layers[j1].period;

		k3 %= 360;
		// At the arc 0 peak, y = 504584 - 39 * 6026 = 269570. With sine 0 (or a period of 0), y
		// stays at 504584, the lane 0 height.
		return 504584 - abs(sinTable[k3] * k2 >> FP) * 6026;
	}

	/** Start the hit fade (states 17-20) for sprite i. */
	private static void setStateEnding(int i) {
		layers[i].state = GLOWING_BRICK_STATE_START;
		bgScrollOffset++;
	}

	/** Mark sprite i as finished (state 21). */
	private static void setStateDone(int i) {
		layers[i].state = 21;
		bgScrollOffset++;
	}

	/**
	 * Bounce sprite j1 back after a catch.
	 *
	 * Starts the bounce animation (state 13), undoes this frame's step
	 * and reverses the x velocity.
	 */
	private static void bounceSprite(int j1) {
		layers[j1].state = 13;
		// This step is taken back first so the reversed sprite does not stay inside the catch
		// zone.
		layers[j1].x -= layers[j1].speed * frameDelta >> 10;
		layers[j1].speed = -layers[j1].speed;
		bgScrollOffset++;
		playSfx(1);
	}

	private static int scaledWidth(int j1) {
		int k = layers[j1].state;
		int l = k==4 ? treatureSize: k==5 ? droneYRange
				: k==3 ? buttonWidth :k==2 ? backMaxRadius : fadeLevel2;
		// baseWidth must not be 0. 16384 equals 1 << FP.
		return 16384 * l / baseWidth;
	}

	private static int scaledHeight(int j1) {
		int k = layers[j1].state;
		int l = k==4 ? droneHeight: k==5 ? droneWidth
				: k==3 ? buttonHeight :k==2 ? backMinRadius : fadeLevel1;
		return 16384 * l / baseHeight;
	}

	// ── Move to next level ───────────────────────────────────────────────────────

	/** Advance to the next level. Returns false once level 99 is reached. */
	private static boolean nextLevel() {
		// The level is raised before the check, so reaching 99 leaves bestHeight at 99 without
		// loading a layout.
		bestHeight++;
		if (bestHeight >= 99) {
			return false;
		}
		resetResult();
		loadLevel();
		return true;
	}

	/** Reset the level banner to its first entry. */
	private static void resetResult() {
		gestureY = 0;
	}

	/**
	 * Load the layout for the current level and reset the per-level counters.
	 *
	 * Levels 0-4 each have their own layout; every later level uses the last one.
	 */
	private static void loadLevel() {
		// copyArray returns the layout length, which initSprites and spawnNext use as the object
		// count. It must therefore run before initSprites.
		if (bestHeight == 0) cursorAnimStart = copyArray(digitWidths, iconSet);
		else if (bestHeight == 1) cursorAnimStart = copyArray(levelLayout2, iconSet);
		else if (bestHeight == 2) cursorAnimStart = copyArray(levelLayout3, iconSet);
		else if (bestHeight == 3) cursorAnimStart = copyArray(levelLayout4, iconSet);
		else if (bestHeight == 4) cursorAnimStart = copyArray(bigFont, iconSet);
		else cursorAnimStart = copyArray(dialogFrame, iconSet);

		// This starts the 2000 ms score blink in drawHud.
		cursorTimer =now;
		fiveCount =0;
		levelLayout5 =0;
		expectedVelY=0;
		cursorHold=0;
		// This delays the first spawn of the level by spawnDelay().
		cursorRepeat=now;
		bgScrollOffset = 0;
		bonusTotal =0;
		initSprites();
		dragStartX = 0;
		dragStartY = 0;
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
			layers[i].state = -64;
		}
		// Activate sprites from the level layout
		for (int i = 0; i < cursorAnimStart; i++) {
			int j = iconSet[i];

			if (j == -1) {
				// random type 1..5
				j = 1 + (randomPositive() % 5);
			} else if (j == -2) {
				// random type 1..4
				j = 1 + (randomPositive() % 4);
			}
			// Limit GLOWING_BRICK_TYPE to two per level
			if (j == GLOWING_BRICK_TYPE) {
				// Every 5 is counted, including rejected ones. A third or later 5 is swapped for
				// 1..4, and -2 never gives 5.
				fiveCount++;
				if (fiveCount > 2)
					j = 1 + (randomPositive() % 4);
			}

			layers[i].state = j;
			// type keeps the object kind while state moves through the bounce, fade and done
			// states.
			layers[i].type = j;
			layers[i].x = -160470;
			layers[i].startX = layers[i].x;
			layers[i].y = 504584;
			layers[i].speed = 0;
			layers[i].lane = 0;
			layers[i].span = 0;
			layers[i].arc = 0;
			layers[i].color = 0;
		}
	}

	// ── Sprite placement helpers ─────────────────────────────────────────────────

	/**
	 * Pre-compute the starting y position for a freshly spawned sprite.
	 *
	 * Types 4 and 3 start at the fixed height of their lane; all others
	 * start on their arc.
	 */
	private static int initialY(int j1) {
		if (layers[j1].state == GREEN_BRICK_TYPE
				|| layers[j1].state == 3) {
			return fixedYForGroup(layers[j1].lane);
		}
		int x = projectX(j1);
		return projectY(x, j1);
	}

	/**
	 * Choose a random lane for a spawned object of type j.
	 *
	 * Type 4 uses lanes 0-2, type 3 lanes 1-2, all others lane 0 or 2.
	 */
	private static int pickDirection(int j) {
		if (j == GREEN_BRICK_TYPE)
			return randomPositive() % 3;
		if (j == 3)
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
	private static int fixedYForGroup(int group) {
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
		if (phase != PHASE_NAME)		drawStatus();    // level banner
		if (phase !=PHASE_STARTING)			drawSprites();  // objects
		drawHud();
		if (phase != PHASE_RUNNING) {
			if (phase == PHASE_NAME) {
				int i = 128 - getSlotLeft() / 5349;
				// The banner slides in from offset i and reaches 0 after 1000 ms.
				int k = i - (now - phaseStartMs) * i / 1000;
				drawStatusLabel(k);
			} else if (phase == PHASE_CLOCK) {
				drawClock();
			} else if (phase == PHASE_COUNTDOWN) {
				if (bestHeight <= 0) {
					graphics.setColor(0xD790F);
					drawCountdown(3000);
				} else {
					graphics.setColor(0);
					drawTimer(bestHeight + 1, 1000);
				}
			} else if (phase == PHASE_END_TREATURE_HIT) {
				// Blinks visible for 0-399 ms and 800-1199 ms, then stays hidden after 1550 ms.
				if (now - phaseStartMs <= 1550 && (now - phaseStartMs) / 400 % 2 == 0) {
					drawGreenCircle(64, 57, 4);
				}
			} else if (phase == PHASE_STARTING) {
				if (now - phaseStartMs <= 1550 && (now - phaseStartMs) / 400 % 2 == 0) {
					drawYellowCircle(64, 57, 3);
				}
			} else if (phase == PHASE_END) {
				if (now - phaseStartMs <= 1550 && (now - phaseStartMs) / 400 % 2 == 0) {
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
		graphics.setColor(0xffffff);
		graphics.fillRect(10,3,109,109);
		drawBarGraph(64, 57, 3, 0);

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
		// levelLayout5 can reach cursorAnimStart after the last spawn, so drawing is capped at the
		// last layout entry.
		int endIdx = min(levelLayout5, cursorAnimStart - 1);
		for (int j1=expectedVelY; j1 <= endIdx; j1++) {
			if (layers[j1].state == 21)
				continue;
			if (layers[j1].state == -3)
				continue;

			int frame = 0;
			if (layers[j1].state >= 13 && layers[j1].state <= 16)
				frame = layers[j1].state - 10 << 2;

			int i = 15 + layers[j1].x / 5349;
			int k = 13 + layers[j1].y / 6026;

			int l = scaledHeight(j1);
			l /= 5349;

			int[] img = getImageForTypeX(layers[j1].type);

			int k1 = layers[j1].state;
			// A bouncing sprite is colored by its type, so type 5 keeps blinking during its
			// bounce.
			if (layers[j1].state >= 13 && layers[j1].state <= 16)
				k1 = layers[j1].type;

			// Color selection: type 5 blinks; others use their stored color
			if (k1 == 5) {
				if ((now - phaseStartMs) / 400 % 2 == 0)
					graphics.setColor(0xFFA3A3);
				else
					graphics.setColor(0xBD070B);
			} else if (layers[j1].state >= GLOWING_BRICK_STATE_START
					&& layers[j1].state <= GLOWING_BRICK_STATE_START + 3) {
				if (layers[j1].type == 5) {
					graphics.setColor(0xBD070B);
				} else {
					int clr = 0;
					if (k1 == GLOWING_BRICK_STATE_START)
						clr = 0;
					else if (k1 == GLOWING_BRICK_STATE_START + 1)
						clr = blendColor(0, 0xffffff, 51);
					else if (k1 == GLOWING_BRICK_STATE_START + 2)
						clr = blendColor(0, 0xffffff, 102);
					else if (k1 == GLOWING_BRICK_STATE_START + 3)
						clr = blendColor(0, 0xffffff, 153);
					graphics.setColor(clr);
				}
				if (layers[j1].type == 3)
					l++;

			} else {
				graphics.setColor(layers[j1].color);
			}
			if (layers[j1].type == 5) {
				if (k1 == layers[j1].type) {
					l--;
				} else {
					l += 4;
					// This writes to the sprite's y itself, so the 70% reduction repeats every
					// frame drawn while type 5 bounces or fades.
					layers[j1].y = (layers[j1].y * 70) / 100;
				}
			}

			// Sizes are passed as 8-bit fixed point (l << 8).
			drawShape(i, k, img, 0, img.length, l << 8, frame);

		}
	}

	/** Return the shape data for an object type. */
	private static int[] getImageForTypeX(int j) {
		if (j==5)return ImageDrone;
		if (j==4)return treature;
		if (j==3)return imgCrown;
		if (j==2)return boost;
		return treatureEaten;
	}

	// ── Paint helpers: static content ───────────────────────────────────────────

	/** Draw the level banner at its resting position. */
	private static void drawStatus() {
		drawStatusLabel(0);
	}

	/**
	 * Draw the level banner selected by gestureY.
	 *
	 * `offset` shifts the banner horizontally to animate the slide-in.
	 */
	private static void drawStatusLabel(int offset) {
		if (gestureY == 0) {
			// gestureY values 0-6 select frames 31-37. Any other value draws nothing.
			drawFrameTransformed(31, 15 + getSlotLeft() / 5349 + offset, 55, 20, 0);
			return;
		}
		if (gestureY == 1) {
			drawFrameTransformed(32, 15 + getSlotLeft() / 5349 + offset, 55, 20, 0);
			return;
		}
		if (gestureY == 2) {
			drawFrameTransformed(33, 15 + getSlotLeft() / 5349 + offset, 55, 20, 0);
			return;
		}
		if (gestureY == 3) {
			drawFrameTransformed(34, 15 + getSlotLeft() / 5349 + offset, 64, 20, 0);
			return;
		}
		if (gestureY == 4) {
			drawFrameTransformed(35, 15 + getSlotLeft() / 5349 + offset, 55, 20, 0);
			return;
		}
		if (gestureY == 5) {
			drawFrameTransformed(36, 15 + getSlotLeft() / 5349 + offset, 56, 20, 0);
			return;
		}
		if (gestureY == 6) {
			drawFrameTransformed(37, 15 + getSlotLeft() / 5349 + offset, 55, 20, 0);
		}
	}

	/**
	 * Draw the HUD: the score (counting up toward its target), the remaining
	 * lives and the last catch bonus.
	 */
	private static void drawHud() {
		boolean flag = true;

		if ((phase == PHASE_RUNNING || phase == PHASE_COUNTDOWN)
				&& now - cursorTimer <= 2000 && (now - cursorTimer) / 400 % 2 == 0) {
			flag = false;
		}

		if (flag) {
			int numClicks= airTicks - bonusLeft;
			if (numClicks > 0) {
				// The shown score closes a third of the gap each frame, and at least 1. A gap of
				// 30 adds 10, and a gap of 2 adds 1.
				int numClicksAdded = numClicks / 3;
				bonusLeft = (bonusLeft += numClicksAdded > 0 ? numClicksAdded : 1);
			}
			int startPositionX = 15;
			int hudSpace = 16;

			if (phase == PHASE_END && gestureActive) {
				// Over 3000 ms the score moves right so that it ends right-aligned at 101. Digits
				// are 8 wide, so 1234 ends at 69.
				int achieveMaxZero = 15 + (now - phaseStartMs) * (101 - (new StringBuffer()
						.append(airTicks).toString().length() * 8 + 0) - 15) / 3000;
				int achieveMaxOne = 16 + (now - phaseStartMs) * 32 / 3000;
				int startPositionX1 = 101 - (new StringBuffer()
						.append(highScore).toString().length() * 8 + 0);
				startPositionX = min(startPositionX1, achieveMaxZero);
				int hudSpace1 = 48;
				hudSpace = min(hudSpace1, achieveMaxOne);
			}

			int i3 = bonusLeft;

			graphics.setColor(0);
			drawNumberAt(i3, startPositionX, hudSpace, 256, 8);
		}

		boolean flag1 = true;
		if (phase == PHASE_END_TREATURE_HIT) {
			int flash = (now - phaseStartMs) / 400;
			if (flash % 2 == 0)
				flag1 = false;
		}

		if (flag1) {
			graphics.setColor(0xff0000);
			// One icon fewer than lives is drawn, spaced 12 apart leftward from x 110.
			for (int l1 = 0; l1 < lives - 1; l1++) {
				int j2 = 113 - l1 * 12 - 3;
				drawShape(j2, 16,hudIcons, 0, hudIcons.length, 512, 0);
			}
		}

		boolean flag2 = true;
		if (phase != PHASE_END_TREATURE_HIT && phase != PHASE_TREATURE_MISS && phase != PHASE_RUNNING)
			flag2 = false;

		if (flag2) {
			int type = 1;
			drawDigits(dragStartY);
			int j3 = 98;
			int k3 = 13 + getSlotRight() / 6026 - 5 * 1;
			k3 -= 3;

			// For 350 ms after a catch, the bonus is drawn in black, 11 further left and at double
			// scale.
			if (!(now - dragY > 350)) {
				j3 -= 11 * 1;
				type = 2;
				graphics.setColor(0);
			} else {
				graphics.setColor(0xD790F);
				dragStartY = dragStartX;
			}

			if (dragStartY > 0) {
				if (dragStartY < 10) {
					drawNumber(dragStartY, j3 + type << 3, k3, type << 8);
					return;
				}
				drawNumber(dragStartY, j3, k3, type << 8);
			}
		}
	}
}
