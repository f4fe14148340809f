import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	public static int[] intTable;
	public static int frameCounter;
	public static final byte[] IEND_TAG = "IEND".getBytes();
	public static byte[] dataBuffer = new byte[17786];
	public static int dataOffset;
	public static int dataLength;
	public static Image[] images = new Image[64];
	public static int imageIndex = -1;
	public static int nextImageIndex = -1;
	public static int frameTime;
	public static boolean optionFlag;
	public static Graphics graphics;
	public static boolean canUpdate;
	public static boolean needsRedraw;
	public static int screenState;
	public static int menuSelection;
	public static short[] sinTable;
	public static int currentTime;
	public static int previousMenuState;
	public static int previousMenuStateTime;
	public static int buttonState;
	public static int combo;
	public static int slotValue;
	public static int roundValue;
	public static int storedValue;
	public static int baseScore;
	public static int bonusCount;
	public static int stageIndex;
	public static int stageTimer;
	public static int itemCount;
	public static int itemIndex;
	public static int cursorX;
	public static int cursorY;
	public static int viewOffsetX;
	public static int viewOffsetY;
	public static int targetX;
	public static int targetY;
	public static int velocityX;
	public static int velocityY;
	public static int animFrame;
	public static int animTime;
	public static int levelIndex;
	public static int levelTimer;
	public static int highScore;
	public static int lastScore;
	public static int comboCount;
	public static int comboTime;
	public static int waveIndex;
	public static int waveTimer;
	public static int timeLimit;
	public static int timeLeft;
	public static int pauseTime;
	public static int roundCount;
	public static int roundScore;
	public static int bonusScore;
	public static int livesLeft;
	public static boolean inputLocked;
	public static int resetTime;
	public static int[] entryX;
	public static int[] entryY;
	public static int[] entryType;
	public static boolean[] entryActive;
	public static int stepCount;
	public static int startTime;
	public static int menuState;
	public static int selectionTime;
	public static int menuStateTime;
	public static int menuOffset;
	public static int scrollOffset;
	public static int menuStartTime;
	public static int textColor;
	public static int highlightColor;
	public static boolean[] slotUsed;
	public static int selectedSlot;
	public static int menuScrollX;
	public static int menuScrollY;
	public static int progressValue;
	public static int gamePhase;
	public static int phaseStartTime;
	public static int attemptsLeft;
	public static int totalScore;
	public static int scoreBlinkTime;
	public static boolean blinkOn2;
	public static int poseOffset;
	public static int poseMode;
	public static int poseFrame;
	public static int poseStep;
	public static int poseTime;
	public static int poseStyle;
	public static int jumpPhase;
	public static int bodyX;
	public static int bodyY;
	public static int flightDistance;
	public static int flightHeight;
	public static int flightDuration;
	public static int flightStartTime;
	public static int flightSpeed;
	public static int flightFrame;
	public static int launchTime;
	public static int landingTime;
	public static int bounceStartX;
	public static int flightTick;
	public static int bounceHeight;
	public static int initialOffset;
	public static int resultStep;
	public static int ropeEndX;
	public static int launchY;
	public static int launchX;
	public static int angle;
	public static int releaseState;
	public static int meterPhase;
	public static int cursorPos;
	public static int meterSpeed;
	public static int meterStartTime;
	public static int flashStartTime;
	public static boolean settingsDirty;
	public static int blinkTime;
	public static boolean blinkFlag;
	public static int lastHitBlock;
	public static int[] blockScores;
	public static int[] blockPositions;
	public static int scoreSum;
	public static int distance;
	public static int markerPos;
	public static int ghostPos;
	public static int ghostColor;
	public static int bonusFlag;
	public static int markerScore;
	public static int bonusDistance;
	public static int flashBlock;
	public static int flashCount;
	public static int flashTime;
	public static int cameraX;
	public static int characterOffset;
	public static int rigOffset;
	public static int[] standSprite;
	public static int[] flightSprite1;
	public static int[] landSprite;
	public static int[] flightSprite0;
	public static int[] flightSprite2;
	public static int[] scenerySpriteNear;
	public static int[] scenerySpriteFar;
	public static boolean dirty;

	// Resets most game variables to their default values.
	private static void resetGameState() {
		roundScore = 0;
		roundCount = 0;
		resetRoundState();
		livesLeft = 3;
		// slotUsed needs at least 4 entries and the entry arrays at least 30. They are not
		// allocated here.
		for (int i = 0; i < 4; ++i) {
			slotUsed[i] = false;
		}

		selectedSlot = -1;
		menuOffset = 0;
		scrollOffset = 0;
		bonusScore = 0;
		stepCount = 5;
		startTime = currentTime;
		menuStartTime = currentTime;
		textColor = 16777215;
		highlightColor = 16777215;
		progressValue = 101;
		selectionTime = currentTime;

		for (int i = 0; i < 30; i++) {
			entryX[i] = -1;
			entryY[i] = -1;
			entryType[i] = -1;
			entryActive[i] = false;
		}

		inputLocked = false;
		resetTime = currentTime;
		menuState = 3;
		menuStateTime = currentTime;
		previousMenuState = menuState;
		previousMenuStateTime = currentTime;
	}

	// Prepares the menu selection state.
	private static void prepareMenu() {
		pickRandomSlot();
		selectionTime = currentTime;
		menuState = 1;
		stepCount = 5;
		menuStateTime = currentTime;
		previousMenuState = menuState;
		previousMenuStateTime = currentTime;
	}

	// Resets scrolling position and transitions to the next menu state.
	private static void resetScrollState() {
		menuScrollX = 0;
		menuScrollY = 0;
		scrollOffset = 56;
		menuState = 2;
		menuStateTime = currentTime;
		previousMenuState = menuState;
		previousMenuStateTime = currentTime;
	}

	// Draws the background panel.
	private static void drawPanelBackground() {
		drawGradientRect(10, 3, 109, 109, 3394815, 13311, 10);
	}

	// Sets the soft keys, with an extra label in menu state 3.
	private static void showNextScreen() {
		int label = -1;

		if (menuState == 3) {
			label = 27;
			dirty = true;
		}

		drawSoftKeys(label, -1);
	}

	// Resets the value slider component.
	private static void resetSliderState() {
		// The marker starts at x 130 (8519680 = 130 << 16).
		markerPos = 8519680;
		markerScore = -1;
		meterSpeed = 1029;
		blinkTime = currentTime;
		// The meter clock is tied to the start of the flight.
		meterStartTime = flightStartTime;
		meterPhase = 3;
	}

	// Releases all slider-related arrays.
	private static void releaseArrays2() {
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
	private static void allocateArrays2() {
		blockScores = new int[4];
		for (int i = 0; i < 4; ++i) {
			blockScores[i] = -1;
		}

		blockPositions = new int[4];
		// These are 16.16 fixed-point x positions 80, 58, 36 and 14.
		blockPositions[0] = 5242880;
		blockPositions[1] = 3801088;
		blockPositions[2] = 2359296;
		blockPositions[3] = 917504;
		// The blocks lie back to back in the data, each starting where the previous one ends (8674
		// + 80 = 8754, and so on). Changing one length shifts every later offset.
		standSprite = loadIntBlock(0, 8674, 80, (int[])null);
		flightSprite1 = loadIntBlock(0, 8754, 80, (int[])null);
		landSprite = loadIntBlock(0, 8834, 48, (int[])null);
		flightSprite0 = loadIntBlock(0, 8882, 112, (int[])null);
		flightSprite2 = loadIntBlock(0, 8994, 112, (int[])null);
		scenerySpriteNear = loadIntBlock(0, 9106, 288, (int[])null);
		scenerySpriteFar = loadIntBlock(0, 9394, 256, (int[])null);
	}

	// Sets up the mini game state.
	private static void initGame() {
		allocateArrays2();
		initialOffset = -355;
		cameraX = 0;
		totalScore = 0;
		blinkOn2 = true;
		gamePhase = 4;
		phaseStartTime = 0;
		attemptsLeft = 1;
		releaseState = 0;
	}

	// Frees objects that are no longer needed.
	private static void freeResources() {
		releaseArrays2();
	}

	private static void resumeGame() {
		startTimedMode();
	}

	// Handles an input key during the mini game.
	private static void handleKeyPress(int key) {
		// This key ends the game in any phase except 4, where key 43 must also match.
		if (matchKey(key, 131079) && (gamePhase != 4 || matchKey(key, 43))) {
			resetAndRedraw();
		} else if (gamePhase == 1 && (meterPhase == 1 || meterPhase == 3)) {
			if (matchKey(key, 131120)) {
				handleSliderTouch();
			}
		} else if (gamePhase == 1 && meterPhase == 0) {
			if (matchKey(key, 131120)) {
				// The cursor restarts at x 102 (6684672 = 102 << 16), to the right of block 0.
				cursorPos = 6684672;

				for (int i = 0; i < 4; ++i) {
					blockScores[i] = -1;
				}

				lastHitBlock = -1;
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
			enterFinalStage();
		} else if (gamePhase == 2) {
			if (matchKey(key, 131120)) {
				playSound(1, 1);
				restartLevel();
				cursorPos = 6684672;

				for (int i = 0; i < 4; ++i) {
					blockScores[i] = -1;
				}

				lastHitBlock = -1;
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
				restartLevel();
				cursorPos = 6684672;

				for (int i = 0; i < 4; ++i) {
					blockScores[i] = -1;
				}

				lastHitBlock = -1;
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
			resetGame3();
		}

	}

	// Scores a key press against the timing meter blocks or the marker.
	private static void handleSliderTouch() {
		int hitBlock;
		if (meterPhase == 1) {
			hitBlock = -1;

			for (int i = 3; i >= 0; --i) {
				// The scan runs from index 3 down, so where the cursor overlaps two blocks the
				// higher index wins.
				if (cursorPos <= blockPositions[i] + 720896 && cursorPos + 720896 >= blockPositions[i]) {
					hitBlock = i;
					break;
				}
			}

			// Blocks only count in increasing index order, 0 (x 80) through 3 (x 14). A block at
			// or below the last hit one is ignored, and each block scores at most once.
			if (hitBlock >= 0 && hitBlock > lastHitBlock) {
				playSound(31, 1);
				// Positions are 16.16 fixed point and 720896 is 11 << 16, the block width. Score
				// falls linearly from 1000 at exact alignment to 0 at a full block off. For
				// example, 5 px off (327680) gives 1000 - 454 = 546.
				blockScores[hitBlock] = 1000 - abs(1000 * (cursorPos - blockPositions[hitBlock]) / 720896);
				scoreSum += blockScores[hitBlock];
				// A score of 1000 adds 400 to the meter speed and a score of 0 subtracts 400. The
				// clamp keeps the speed from dropping below the starting 1029.
				meterSpeed += 600 * (blockScores[hitBlock] - 500) / 750;
				if (meterSpeed < 1029) {
					meterSpeed = 1029;
				}

				if (blockScores[hitBlock] >= 950) {
					flashBlock = hitBlock;
					flashTime = currentTime;
					flashCount = 0;
				}

				lastHitBlock = hitBlock;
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
					poseTime = currentTime;
					poseMode = 2;
					poseStyle = 1;
					playSound(25, 1);
				}

				poseStep = 0;
				poseTime = currentTime;
			}
		} else if (meterPhase == 3 && markerScore < 0) {
			// The marker target is the box at x 36 (2359296 = 36 << 16). It accepts marker x from
			// 25 to 47 and scores at most once, while markerScore is still negative.
			if (markerPos <= 3080192 && markerPos + 720896 >= 2359296) {
				markerScore = 1000 - abs(1000 * (markerPos - 2359296) / 720896);
				if (markerScore > 0) {
					settingsDirty = true;
					flashStartTime = currentTime;
					if (markerScore >= 950) {
						flashBlock = 4;
						flashTime = currentTime;
						flashCount = 0;
					}

					playSound(31, 1);
				}
			}
		}

	}

	// Advances the mini game by one step; returns false once it has ended.
	private static boolean updateState2() {
		if (gamePhase == 4) {
			updateFadeOffset();
		} else if (gamePhase == 0) {
			// After the 3 second countdown drawn in paintGame, the meter starts by itself, as it
			// would on a key press.
			if (currentTime - phaseStartTime > 3000) {
				playSound(7, 1);
				restartLevel();
				cursorPos = 6684672;

				for (int i = 0; i < 4; ++i) {
					blockScores[i] = -1;
				}

				lastHitBlock = -1;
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
			updateDrop();
			advanceMenuStep();
			updateRound();
		} else if (gamePhase == 2) {
			// The phase is left only once no attempts remain.
			if (attemptsLeft <= 0) {
				enterFinalStage();
			}
		} else if (gamePhase == 3) {
			// When hasChar accepts the total, it is passed to beginSession. Otherwise the button
			// and combo state is cleared. Both paths stop further updates by returning false.
			if (hasChar(totalScore)) {
				playSound(3, 1);
				beginSession(totalScore, 0);
			} else {
				buttonState = 0;
				combo = -1;
				playSound(4, 1);
			}

			showAndRedraw();
			canUpdate = false;
			return false;
		}

		canUpdate = true;
		return true;
	}

	// Slides the intro offsets back to zero during the first second.
	private static void updateFadeOffset() {
		int elapsed;
		if ((elapsed = currentTime - phaseStartTime) < 1000) {
			// This moves linearly from 100 to 0 over the first second, since 534900 is 100 * 5349.
			// For example, 500 ms gives 50.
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
		// The visible panel spans x 10 to 119. A 54 px margin on each side lets items only partly
		// on screen still be drawn.
		int viewLeft = 10 + -1 * cameraX - 54;
		int viewRight = 119 + -1 * cameraX + 54;
		int spareX = 0;
		int spareY = 0;
		int spareW = 0;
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
		if (jumpPhase == 1 && scoreSum / 4 >= 750 || settingsDirty) {
			graphics.setColor(16759296);
			graphics.fillRect(10, 3, 109, 109);
			// The full-panel flash lasts about 100 ms and is cleared by the first redraw after
			// that.
			if (settingsDirty && currentTime - flashStartTime > 100) {
				settingsDirty = false;
			}
		} else {
			drawTitle2();
		}

		if (jumpPhase == 2 || jumpPhase == 5 || jumpPhase == 6 || jumpPhase == 3) {
			graphics.setColor(16777215);
			if (555 >= viewLeft && 555 <= viewRight) {
				drawSprites(555 + cameraX, 24, scenerySpriteNear, 0, scenerySpriteNear.length, 768, 0);
			}

			if (1100 >= viewLeft && 1100 <= viewRight) {
				drawSprites(1100 + cameraX, 24, scenerySpriteFar, 0, scenerySpriteFar.length, 768, 0);
			}
		}

		if (119 <= viewRight) {
			drawFrameTransformed(49, 21 + poseOffset + cameraX - characterOffset, 67, 20, 0);
			pos = 26 + poseOffset + cameraX - characterOffset;
			value = 0;
			if (poseStyle == 1) {
				if (scoreSum / 4 > 750) {
					value = 2;
				} else {
					value = 1;
				}
			} else if (poseStyle == 2 && scoreSum / 4 > 750) {
				value = 3;
			}

			drawFrameTransformed(56 + value, pos, 33, 20, 0);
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
			// sinTable is read in degrees with entries scaled by 2^14, so adding 90 reads the
			// cosine. The rope end y swings between 7 and 59. The index needs angle to be
			// non-negative, because % keeps the sign.
			pos = 33 + (sinTable[(angle + 90) % 360] * 26 >> 14);
			delta = ropeEndX / 5349;
			// Before release, the rope and body stay fixed at the rig, x 102 and 91.
			if (releaseState == 0) {
				delta = 102;
			}

			for (int thickness = 0; thickness < 2; ++thickness) {
				graphics.drawLine(102 + thickness + cameraX + rigOffset, 33, delta + thickness + cameraX + rigOffset, pos);
			}

			graphics.setColor(7798784);
			drawX = ropeEndX / 5349 - 12;
			if (releaseState == 0) {
				drawX = 91;
			}

			drawY = bodyY / 6026;
			if (jumpPhase == 1) {
				drawY = pos;
			}

			drawSprites(drawX + cameraX + rigOffset, drawY, standSprite, 0, standSprite.length, 1024, 0);
		} else if (jumpPhase == 2 || jumpPhase == 5 || jumpPhase == 6) {
			graphics.setColor(7798784);
			drawX = bodyX / 5349 + cameraX;
			drawY = bodyY / 6026;
			if (flightFrame == 0) {
				drawSprites(drawX, drawY, flightSprite0, 0, flightSprite0.length, 768, 0);
			} else if (flightFrame == 1) {
				drawSprites(drawX, drawY, flightSprite1, 0, flightSprite1.length, 768, 0);
			} else if (flightFrame == 2) {
				drawSprites(drawX, drawY, flightSprite2, 0, flightSprite2.length, 768, 0);
			}
		} else if (jumpPhase == 3) {
			graphics.setColor(7798784);
			drawSprites(bodyX / 5349 + cameraX, bodyY / 6026, landSprite, 0, landSprite.length, 768, 0);
		}

		if (jumpPhase == 2 || jumpPhase == 5 || jumpPhase == 6 || jumpPhase == 3) {
			graphics.setColor(26112);
			graphics.fillRect(10, 89, 109, 23);
		}

		if (119 <= viewRight) {
			delta = 0;
			if (poseMode == 1 && poseStep < 2 && (poseFrame == 4 || poseFrame == 3 || poseFrame == 2)) {
				if (poseStep == 1) {
					delta = -1;
				} else {
					delta = 0;
				}

				if (currentTime - poseTime >= 100) {
					++poseStep;
					poseTime = currentTime;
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

			drawFrameTransformed(50 + poseFrame + delta, value, frameY, 20, 0);

			for (index = 0; index < 4; ++index) {
				boxX = (blockPositions[index] >> 16) + cameraX;
				if (blockScores[index] >= 0) {
					graphics.setColor(colorForScore(blockScores[index]));
					graphics.fillRect(boxX, 92, 11, 13);
					// A block scoring 950 or more blinks its outline every 100 ms, and the blink
					// stops after three toggles. flashBlock 4 stands for the marker box.
					if (flashBlock == index) {
						if (currentTime - flashTime < 100) {
							graphics.setColor(16759296);
						} else {
							graphics.setColor(0);
							++flashCount;
							flashTime = currentTime;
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

		if (meterPhase == 3) {
			if (ghostPos > -1) {
				graphics.setColor(ghostColor);
				graphics.fillRect(ghostPos >> 16, 91, 11, 13);
				graphics.setColor(bonusFlag);
				graphics.drawRect(ghostPos >> 16, 91, 11, 13);

				for (index = 1; index < 2; ++index) {
					graphics.drawRect((ghostPos >> 16) + index, 91 + index, 11 - 2 * index, 13 - 2 * index);
				}
			}

			if (markerScore >= 0) {
				graphics.setColor(colorForScore(markerScore));
				graphics.fillRect(markerPos >> 16, 91, 11, 13);
				if (flashBlock == 4) {
					if (currentTime - flashTime < 100) {
						graphics.setColor(16759296);
					} else {
						graphics.setColor(0);
						++flashCount;
						flashTime = currentTime;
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

			if (currentTime - blinkTime >= 400) {
				blinkFlag = !blinkFlag;
				blinkTime = currentTime;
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

		if (jumpPhase == 2 || jumpPhase == 5 || jumpPhase == 3) {
			graphics.setColor(0);
			// This converts bodyX back to distance points. Values under 100 are not shown.
			index = (bodyX - 743511) / 2826;
			if (jumpPhase == 3) {
				index = distance;
			}

			boxX = 1;
			if (jumpPhase == 3) {
				boxX = 2;
				if (currentTime - scoreBlinkTime >= 400) {
					blinkOn2 = !blinkOn2;
					scoreBlinkTime = currentTime;
				}
			}

			if (index >= 100 && blinkOn2) {
				int scaleBits;
				// On landing, boxX is 2, so the number is drawn at scale 512 with a spacing of 16
				// instead of 256 and 8.
				drawNumberAt(index, 19, 21, boxX << 8, (scaleBits = boxX << 8) >> 8 << 3);
			}
		}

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
	private static void advanceMenuStep() {
		if (poseMode == 0 || poseMode == 1 || poseMode == 3) {
			return;
		}

		// Each call moves one frame along 1, 2, 4, 5 and then launches. With an average of 750 or
		// more the offsets -22, -22 and +44 cancel out, so the pose ends where it started.
		if (poseMode == 2) {
			if (poseFrame == 1) {
				if (scoreSum / 4 >= 750) {
					poseOffset -= 22;
				}

				poseFrame = 2;
				poseTime = currentTime;
				return;
			}

			if (poseFrame == 2) {
				if (scoreSum / 4 >= 750) {
					poseOffset -= 22;
				}

				poseFrame = 4;
				poseTime = currentTime;
				return;
			}

			if (poseFrame == 4) {
				if (scoreSum / 4 >= 750) {
					poseOffset += 44;
				}

				poseFrame = 5;
				poseTime = currentTime;
				return;
			}

			if (poseFrame == 5) {
				startGameMode();
				poseFrame = 5;
				poseTime = currentTime;
				poseMode = 3;
			}
		}
	}

	// Resets the jumper's position and phase.
	private static void resetCounters() {
		bodyX = 486759;
		bodyY = 355534;
		ropeEndX = 545598;
		angle = 0;
		jumpPhase = 0;
	}

	// Starts the launch phase.
	private static void startGameMode() {
		launchTime = currentTime;
		releaseState = 1;
		launchX = 673974;
		launchY = 417222;
		// An average of 750 or more adds nothing here, while the landing always adds the distance.
		if (scoreSum / 4 < 750) {
			totalScore += scoreSum / 4;
		}

		jumpPhase = 1;
		playSound(26, 1);
		vibrate(800);
	}

	// Starts the flight phase from the averaged meter score.
	private static void enterShopMode() {
		// This is the average of the four block scores. A missed block adds nothing to scoreSum,
		// so it counts as 0.
		distance = scoreSum / 4;
		flightDuration = distance / 10 * 22;
		bodyX = 743511;
		bodyY = 177462;
		flightFrame = 0;
		// bodyX uses 5349 units per pixel and 2826 units per distance point, about 52 px per 100
		// points. That matches the distance labels drawn every 52 px from x 139. The 282600
		// removes 100 points. For example, an average of 800 gives a duration of 1760, a flight of
		// 1978200 units and a speed of 1123.
		flightDistance = distance * 2826 - 282600;
		flightHeight = 214228;
		flightStartTime = currentTime;
		flightSpeed = flightDistance / flightDuration;
		ghostPos = -1;
		flightTick = 0;
		bonusDistance = 0;
		jumpPhase = 2;
		playSound(27, 1);
	}

	// Starts the landing phase and adds the distance to the total.
	private static void enterBattleMode() {
		// This places the landing 9 px (48141 = 9 * 5349) short of the flight end. The camera then
		// scrolls so the jumper sits at screen x 36. For example, distance 800 gives bodyX
		// 2956170, pixel 552 and cameraX -516.
		bodyX = 743511 + distance * 2826 - 48141;
		bodyY = 427846;
		cameraX = -1 * (bodyX / 5349 - 36);
		// The clamp stops the camera scrolling beyond the end of the track.
		if (cameraX < -5336) {
			cameraX = -5336;
		}

		landingTime = currentTime;
		totalScore += distance;
		scoreBlinkTime = currentTime;
		blinkOn2 = true;
		jumpPhase = 3;
		playSound(28, 1);
	}

	// Resets the jumper's position and switches to phase 4.
	private static void enterResultMode() {
		bodyX = 486759;
		bodyY = 355534;
		resultStep = 0;
		flightStartTime = currentTime;
		jumpPhase = 4;
	}

	// Starts a further flight with the bonus distance.
	private static void enterUpgradeMode() {
		flightDuration = bonusDistance / 10 * 22;
		// A bonus under 10 would give a duration of 0, so it is raised to 1 before dividing.
		if (flightDuration == 0) {
			flightDuration = 1;
		}

		distance += bonusDistance;
		flightFrame = 0;
		flightDistance = bonusDistance * 2826 - 282600;
		flightStartTime = currentTime;
		flightSpeed = flightDistance / flightDuration;
		bounceStartX = bodyX;
		// For example, a bonus of 200 gives 20 * 373612 / 100 = 74722, about 12 px at 6026 units
		// per pixel in y.
		bounceHeight = bonusDistance / 10 * 373612 / 100;
		jumpPhase = 5;
		playSound(30, 1);
	}
}
