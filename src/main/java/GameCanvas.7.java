import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private static int logicLeft;
	private static int logicRight;
	private static short[] slotCodes;
	private static short[] itemObjects;
	private static int logicTop;
	private static int energy;
	private static int logicBottom;
	private static int cursorX2;
	private static short[] doorSlots;
	private static int cursor;
	private static int lastObject = -1;
	private static int bufferRow;
	private static int cursorX3;
	private static int heldKeys;
	private static int frameCounter;
	private static int cameraUnit;
	private static int idleFrames;
	private static int animStep;
	private static short[] objectSlots;
	private static Image iconImage;
	private static int pauseDepth;
	private static int[] lengthTable;
	private static int animTimer = 0;
	private static int[] tileColorsB = {1579319, 1966636, 1054222, 4857090};
	private static int[] tileColorsA = {5662910, 16720978, 1054222, 12469762};
	private static int[] fadeSteps = new int[50];
	private static int slotCount = 0;
	private static boolean[] activeFlags;
	private static int hoverObject;
	private static int[] entityX = new int[50];
	private static int[] pendingValues = new int[50];
	private static int[][] layerData = new int[4][];
	private static int[] frameTimings = new int[4];
	private static int columnCount;
	private static int[] statBuffer = new int[12];
	private static int[] ownerData;
	private static byte[] blockStates;
	private static int frameSpeed = 0;
	private static long deadline = -1L;
	private static char[] textBuffer;
	private static int lastLevel = -1;
	private static int anchorIndex = -1;
	private static int focusIndex = -1;
	private static int clipX = 0;
	private static int clipY = 0;
	private static int clipW = 0;
	private static int bonusValue = 0;
	private static int bonusPoints = 0;
	private static int comboCount = 0;
	private static int activeKey = -1;
	private static int activeSound = -1;
	private static boolean dirty2 = false;
	private static boolean isReady;
	private static int loadGeneration;
	private static int budget = 1224;
	private static int cellShift = 4;
	private static int[] levelThresholds = {0, 300, 500, 650};
	private static boolean blinkEnabled = false;
	private static int layoutMask;
	private static int animationStep;
	private static boolean isAnimating = false;
	private static int pendingEffect = 0;
	private static int cameraX;
	private static byte[] tileData;
	private static short cardId;
	private static Image iconImage2;
	private static boolean[] dirtyFlags;
	private static byte[] animData;
	private static boolean[] enabledFlags;
	private static Image sceneBuffer;
	private static boolean exitRequested2 = false;
	private static boolean cancelRequested2;
	private static short[][] entityTable;
	private static boolean isPanelLocked;
	private static boolean menuDone;
	private static boolean exitAll;
	private static ByteArrayOutputStream recordBuffer;
	private static short[][] effectPool;
	private static short[] constants;
	private static long lastTimeMillis;
	private static int viewLogicalWidth;
	private static int viewLogicalHeight;
	private static volatile int gameKey;
	private static volatile boolean skipRequested;

	/***	Methode zum Aktualisieren von Objekten.	***/
	private static void updateState(int frameId) {
		if (pendingEffect != 0 && !enabledFlags[3]) {
			startTween(1, 350, 3072, 5000, 0, 1, false);
			int x = 900;
			int y = 300;
			if (viewLogicalWidth > viewLogicalHeight) {
				x = 600;
				y = 200;
			}
			startTween(2, x, y, 5000, 0, 1, false);
		} else {
			if (!enabledFlags[1]) {
				setTone(stepTween(1));
				setSize(stepTween(2));

				if (skipRequested) {
					finishTween(1);
					finishTween(2);

					if (lengthTable != null) {
						for (int i = 0; i < lengthTable.length; i++) {
							// The low 16 bits start at 256 plus nextRandom(1180). The upper bits
							// hold cameraX plus nextRandom(2048).
							lengthTable[i] = 256 + nextRandom(1180) + ((cameraX + nextRandom(2048)) << 16);
						}
					}

					resetKeyState();
				}
			}
			if (!enabledFlags[1] && getFlag(8)) {
				finishTween(1);
				finishTween(2);

				if (lengthTable != null) {
					for (int i = 0; i < lengthTable.length; i++) {
						lengthTable[i] = 256 + nextRandom(1180) + ((cameraX + nextRandom(2048)) << 16);
					}
				}
			}
		}
		updateAllEntities(frameId);
		// Both flags set with no state and no first target means the level event 7 is raised.
		if (lastLevel == -1 && constants[39] == -1 && enabledFlags[3] && enabledFlags[1]) {
			activeSound = -1;
			raiseLevelEvent(7, true, false);
		}
		int slotIndex4 = constants[39];
		if (slotIndex4 >= 0) {
			slotIndex4 = fadeSteps[slotIndex4];
		}
		int slotIndex2 = constants[40];
		if (slotIndex2 >= 0) {
			slotIndex2 = fadeSteps[slotIndex2];
		}
		// each owner entry is a triple: active flag, start value, target value
		if (activeSound >= 0 && (lastLevel == 5 || lastLevel == 9)) {
			for (int i = 0; i < ownerData.length / 3; i++) {
				// The blend factor stays at -1 while activeSound is above 30, so nothing moves
				// yet. It then ramps up to 10 and holds there from 20 down. For example,
				// activeSound 25 gives offset 5, a blend argument of 50.
				int offset = min(max(30 - activeSound, -1), 10);
				if (ownerData[i * 3] != 0) {

					if (activeSound == 0 || getFlag(8)) {
						ownerData[i * 3] = 0;
						offset = 10;
					}
					int slotIndex3 = fadeSteps[i];

					if (offset >= 0) {
						int progress = ownerData[i * 3 + 2];
						int maxRange = getSpriteField(slotIndex3, 12);
						if (progress < 0) {
							progress = 0;
						} else if (progress > maxRange) {
							progress = maxRange;
						}
						int value = lerp(ownerData[i * 3 + 1], progress, offset * 10);
						int helth = getSpriteField(slotIndex3, 11);
						setSpriteField(slotIndex3, 11, value);
						// A revived entity counts as present again in constants[50]. The type-47
						// marker whose pendingValues entry points at this owner is also removed.
						if (helth <= 0 && value > 0 && setSpriteField(slotIndex3, 5, 0)) {
							refreshEntityAnimation(slotIndex3);
							constants[50]++;
							search_enemy: for (int j = 0; j < pendingValues.length; j++) {
								int slotIndex;
								if (pendingValues[j] == i) {
									slotIndex = fadeSteps[j];
									int type2 = getSpriteValue(slotIndex, 0);
									if (type2 == 47) {
										removeSlot(slotIndex);
										removeSprite(slotIndex);
										break search_enemy;
									}
								}
							}
						}
					}
				}
			}
		}
		switch (lastLevel) {
		case 0:
			raiseLevelEvent(6, true, false);
			return;
		case 1:
			raiseLevelEvent(8, true, false);
			return;
		case 2:
			if (focusIndex == -1) {
				if (!getFlag(8)) {
					isReady = true;
					loadGeneration = cameraX;
				}
				prepareMove(slotIndex4, slotIndex2, true);
				setSpriteField(slotIndex4, 5, 3);
				refreshEntityAnimation(slotIndex4);
			} else {
				// Each frame the vertical step shrinks by 16, so the height in field 8 rises and
				// then falls back. At the normal step of 64 it adds 64, 48, ..., 0, ..., -64 and
				// returns to zero on the ninth frame. Over those frames clipY gains clipX eight
				// times, so it reaches bonusPoints. In fast mode the step is 16, which adds 16, 0,
				// -16 over three frames, with two increments of half the distance each.
				focusIndex -= 16;
				clipY += clipX;
				bonusValue += clipW;
			}
			setSpriteField(slotIndex4, 8, getSpriteField(slotIndex4, 8) + focusIndex);

			if (isReady) {
				setTone(cameraX + (clipX >> 1) - (clipX >> 3));
			}

			if (getSpriteField(slotIndex4, 8) <= 0) {
				focusIndex = -1;
				setSpriteField(slotIndex4, 8, 0);
				changeLevel(lastLevel + 1, true);
				activeSound = 0;
				setSpriteField(slotIndex4, 5, 3);
				refreshEntityAnimation(slotIndex4);
				return;
			}
			break;
		case 3:
			if (activeSound == 0) {
				raiseLevelEvent(1, true, false);
				activeSound = -1;
				return;
			}
			break;
		case 4:
			if (focusIndex == -1) {
				prepareMove(slotIndex4, slotIndex2, false);
			} else {
				// This is the return trip. It reuses bonusPoints and comboCount from the outward
				// move, and subtracting clipX walks clipY back towards zero.
				focusIndex -= 16;
				clipY -= clipX;
				bonusValue -= clipW;
			}
			setSpriteField(slotIndex4, 8, getSpriteField(slotIndex4, 8) + focusIndex);

			if (isReady) {
				setTone(cameraX - (clipX >> 1) + (clipX >> 3));
			}

			if (getSpriteField(slotIndex4, 8) <= 0) {
				setSpriteField(slotIndex4, 8, 0);

				clipY = 0;
				bonusValue = 0;
				focusIndex = -1;
				changeLevel(lastLevel + 1, true);
				if (isReady) {
					isReady = false;
					setTone(loadGeneration);
					return;
				}
			}
			break;
		case 5:
			if (activeSound == -1) {
				activeSound = 50;

				if (getFlag(8)) {
					if (constants[40] == -1) {
						activeSound = 15;
					} else if (getSpriteField(slotIndex2, 0) != 5) {
						activeSound = 15;
					}
				}
			}
			// The countdown is 50 frames, or 15 in fast mode when no target is set or the target's
			// field 0 is not 5.
			activeSound--;
			if (activeSound < 0) {
				raiseLevelEvent(9, true, false);
				// If the raised event left the state at 5, this moves on to 6. Otherwise state 5
				// is set again with a fresh counter.
				if (lastLevel == 5) {
					changeLevel(lastLevel + 1, true);
					return;
				}
				activeSound = -1;
				changeLevel(5, true);
				return;
			}
			break;
		case 6:
			if (dirty2) {
				switch (activeKey) {
				case 0:
					if (activeSound == -1) {
						activeSound = 10;
					}
					updateWobble();
					break;

				case 1: {
					if (activeSound == -1) {
						activeSound = 20;
					}

					// push every part whose bit is set in the mask back above the baseline
					int mask = getPartMask(slotIndex2);
					int bit = 2;
					int k = 1;
					while (bit < mask) {
						if ((mask & bit) != 0) {
							int posX = getPartCoord(slotIndex2, k, 4);
							int posY = max(getPartCoord(slotIndex2, k, 5), 1);

							int tempPosY = getPartCoord(slotIndex2, k, 1) + getPartCoord(slotIndex2, k, 3);
							if (tempPosY + posY < 0) {
								if (posX < 0) {
									posX = posX - 2;
								} else if (posX > 0) {
									posX = posX + 2;
								} else {
									posX = nextRandom(3) - 1;
								}
								setPartPosition(slotIndex2, k, posX, min(posY << 1, -tempPosY));
							}
						}
						bit <<= 1;
						k++;
					}

					updateWobble();
					if (activeSound == 0) {
						activeKey = 0;
						activeSound = -1;
					}
					break;
				}

				case 2:
					if (activeSound == -1) {
						activeSound = 20;
					}
					setSpriteField(slotIndex2, 8, getSpriteField(slotIndex2, 8) + 128);
					updateWobble();
					break;

				case 3: {
					if (activeSound == -1) {
						activeSound = 16;
						setSpriteField(slotIndex2, 7, getSpriteValue(slotIndex2, 6) + (getSpriteValue(slotIndex2, 8) >> 1));
						setSpriteField(slotIndex2, 8, getSpriteValue(slotIndex2, 7) + (getSpriteValue(slotIndex2, 9) >> 1));
						bakeEntityImage(slotIndex2);
					}
					// Each step removes 20 from the alpha. After 13 steps it would go negative, so
					// it is clamped to 0 and the counter is forced to 1. The blend reaches 100
					// after 8 steps; for example, activeSound 12 gives frac 50 and alpha 175.
					int alpha = 0xFF - 20 * (16 - activeSound);
					if (alpha < 0) {
						alpha = 0;
						activeSound = 1;
					}
					int frac = min(100, (16 - activeSound) * 200 / 16);
					moveSprite(slotIndex2, lerp(getSpriteField(slotIndex2, 7), viewLogicalWidth >> 1, frac), lerp(getSpriteField(slotIndex2, 8),
							viewLogicalHeight >> 1, frac));
					renderRotated(viewLogicalWidth, viewLogicalHeight, 0x100 + 256 * (16 - activeSound), 50 * (16 - activeSound) % 360, alpha);
					updateWobble();
					break;
				}

				case 4:
					if (activeSound == -1) {
						activeSound = 20;
						bakeEntityImage(slotIndex2);
						moveSprite(slotIndex2, getSpriteValue(slotIndex2, 6) + (getSpriteValue(slotIndex2, 8) >> 1),
								getSpriteValue(slotIndex2, 7) + (getSpriteValue(slotIndex2, 9) >> 1));
					}
					// After 20 steps, 255 - 260 falls below zero and is clamped to 0.
					int fade = max(0, 0xFF - 13 * (20 - activeSound));
					applyAlphaMask(fade);
					updateWobble();
					break;
				case 5:
					if (activeSound == -1) {
						activeSound = 12;
						bakeEntityImage(slotIndex2);
						moveSprite(slotIndex2, getSpriteValue(slotIndex2, 6) + (getSpriteValue(slotIndex2, 8) >> 1),
								getSpriteValue(slotIndex2, 7) + (getSpriteValue(slotIndex2, 9) >> 1));
					}
					// After 12 steps, 255 - 264 is clamped to 0.
					fillOverlay(0xFFFFFF, max(0, 0xFF - 22 * (12 - activeSound)));
					updateWobble();
					break;
				default:
					break;
				}

				if (getFlag(8)) {
					activeSound = 0;
				}
				if (activeSound == 0) {
					setSpriteField(slotIndex2, 5, 5);
					refreshEntityAnimation(slotIndex2);
					constants[49]--;
					selectNextTarget();
					dirty2 = false;

					clearAll();
				}
			} else {

				selectNextTarget();
				if (constants[40] >= 0) {
					slotIndex2 = fadeSteps[constants[40]];
				}
				if (slotIndex2 >= 0 && getSpriteField(slotIndex2, 11) <= 0) {

					if (isBeforeBoundary(constants[40])) {
						dirty2 = true;
						if (getSpriteField(slotIndex2, 0) == 5) {
							activeSound = 0;
							activeKey = -1;
						} else {
							initEntity(slotIndex2);
							// any effect except 3
							while ((activeKey = nextRandom(6)) == 3) {
							}
							activeSound = -1;
						}
						setPhase(82);
						showItem(0, getSpriteField(slotIndex2, 6), 1);
						initMessage(2000);
					} else {
						constants[50]--;
						setSpriteField(slotIndex2, 5, 5);
						refreshEntityAnimation(slotIndex2);

						if (isAfterBoundary(constants[40])) {
							// Past the boundary, the defeated entity leaves a type-47 marker.
							// pendingValues records its owner index, which is how the revive loop
							// above finds the marker again.
							int slot2 = addSlot(addSprite(47, null, getSpriteValue(slotIndex2, 4), getSpriteValue(slotIndex2, 5)
									- getSpriteValue(slotIndex2, 9)), true);
							pendingValues[slot2] = constants[40];

							setSpriteField(slotIndex2, 14, 0);
						}

						setPhase(81);
						showItem(0, getSpriteField(slotIndex2, 6), 1);
						initMessage(2000);

						selectNextTarget();
					}
				} else {
					constants[39] = constants[40] = -1;
					changeLevel(-1, true);
				}
			}
			if (constants[49] == 0) {
				activeSound = -1;
				changeLevel(7, true);
			}
			// This check runs after the constants[49] check. If both counters reach zero in the
			// same frame, state 8 wins.
			if (constants[50] == 0) {
				activeSound = -1;
				changeLevel(8, true);
				return;
			}
			break;

		case 7:
			if (activeSound == -1) {
				activeSound = 0;
				startPhase(1);
			}
			for (int i = 0; i < constants[47]; i++) {
				int slotIndex;
				int type;
				// Only the first entity still in state 0 is switched to state 6 on each frame,
				// because of the return that follows.
				if ((type = getSpriteField(slotIndex = fadeSteps[i + constants[46]], 5)) == 0) {

					setSpriteField(slotIndex, 5, 6);
					refreshEntityAnimation(slotIndex);

					scaleSprite(slotIndex, -(80 + nextRandom(40)));

					return;
				} else if (type == 6) {
					// slide towards the slot's resting position
					int idealY = 2688 + i * 640 / 4;
					int posY = getSpriteField(slotIndex, 7);
					int steps = (posY - idealY) / 20;
					if (posY > idealY) {
						setSpriteField(slotIndex, 7, posY - steps);
					}
				}
			}
			return;
		case 8:
			if (activeSound == -1) {
				activeSound = 0;
				startPhase(2);
			}
			// Any key press leaves the result screen.
			if (gameKey != 0) {
				resetKeyState();

				setRecordType(2);
				return;
			}
			break;
		case 9:
			if (activeSound == -1) {
				activeSound = 50;
				if (getFlag(8)) {
					activeSound = 10;
				}
			}
			activeSound--;
			if (activeSound < 0) {
				activeSound = 0;
				startPhase(3);

				setRecordType(3);
			}
			break;
		case 10:
			changeLevel(anchorIndex, true);
			return;
		default:
			break;
		}
	}

	private static void startPhase(int phaseId) {
		int i = findFreeThread();
		effectPool[i][1] = (short) phaseId;
		effectPool[i][4] = (short) columnCount;
		try {
			spawnThread(10, true, i, true, false);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/***	Methode zum Auswählen des nächsten Ziels **/
	private static void selectNextTarget() {
		int slotIndex = -1;
		search: for (int i = 0; i < constants[48]; i++) {
			int type;
			int slotIndex2;
			// Picks the first of the constants[48] slots whose state is 0 or 2 and whose field 11
			// is at or below zero. If none matches, both target indices are cleared and the state
			// becomes -1.
			if (((type = getSpriteField(slotIndex2 = fadeSteps[i], 5)) == 0 || type == 2)
					&& getSpriteField(slotIndex2, 11) <= 0) {
				slotIndex = i;
				break search;
			}
		}
		if (slotIndex < 0) {
			constants[40] = constants[39] = -1;
			changeLevel(-1, true);
		} else {
			setVariable(40, slotIndex, false);
		}
	}

	private static void changeLevel(int newLevel, boolean pause) {
		// In fast mode a change is never deferred through state 10.
		if (getFlag(8)) {
			pause = false;
		}
		// while a deadline is running, the change is deferred through state 10
		if (pause && deadline > 0L && !skipRequested) {
			// The target state is kept in anchorIndex, and state 10 applies it on its next update.
			anchorIndex = newLevel;
			lastLevel = 10;
		} else {
			lastLevel = newLevel;
			anchorIndex = -1;
			resetKeyState();
			clearMessage();
		}
	}

	/***	Methode zum Berechnen der Parameter für eine Bewegung von einem Objekt zum anderen	***/
	private static void prepareMove(int slotA, int slotB, boolean prepare) {
		if (prepare) {
			int x0 = getSpriteField(slotA, 7);
			int x1 = getSpriteField(slotB, 7);
			int y0 = getSpriteField(slotA, 9);
			int y1 = getSpriteField(slotB, 9);
			int dist = getPartCoord(slotA, 0, 2);
			if (isAfterBoundary(constants[39])) {
				// Past the boundary the approach distance is 1.5 times larger.
				dist = dist * 3 / 2;
			}
			int dist2 = computeProportion(true, dist, y1);
			// The landing point stays 32 units plus the scaled distance short of the target, on
			// the side the attacker comes from.
			if (x0 > x1) {
				dist2 = x1 + (dist2 + 32);
			} else {
				dist2 = x1 - (dist2 + 32);
			}
			bonusPoints = dist2 - x0;
			comboCount = y1 - y0;
		}

		if (prepare) {
			clipY = bonusValue = 0;
		}
		// The divisor must match the number of horizontal increments in the arc. Eight increments
		// go with a step of 64 and two with a step of 16, so either way the full distance is
		// covered.
		if (getFlag(8)) {
			clipX = bonusPoints / 2;
			clipW = comboCount / 2;
			focusIndex = 16;
		} else {
			clipX = bonusPoints / 8;
			clipW = comboCount / 8;
			focusIndex = (16 << 2);
		}
	}

	private static void setRecordType(int type) {
		effectPool[columnCount][0] = (short) type;
	}

	/***	True if the id lies at or past the boundary index in constants[46]	***/
	private static boolean isAfterBoundary(final int id) {
		if (id >= constants[46])
			return true;
		return false;
	}

	/***	True if the id lies before the boundary index in constants[46]	***/
	private static boolean isBeforeBoundary(final int id) {
		if (id < constants[46])
			return true;
		return false;
	}

	/***	Methode um die Budgetstärken anzupassen	***/
	private static void setSpeedLevel(int newSpeed, int budgetWindowCenterX) {
		// Speeds other than 1 to 4 still set cellShift but keep the previous budget.
		cellShift = newSpeed;

		switch (newSpeed) {
		case 1:
			budget = 824;
			break;
		case 2:
			budget = 874;
			break;
		case 3:
			budget = 1024;
			break;
		case 4:
			budget = 1224;
			break;
		default:
			break;
		}

		{
			// Clearing to -1 means no slot claim from an earlier speed can block a new one.
			for (int i = 0; i < statBuffer.length; i++) {
				statBuffer[i] = -1;
			}
		}

		setVariable(56, budgetWindowCenterX - 1, true);
	}

	private static boolean tryClaimSlot(int index, int budgetHigh, int budgetWindow) {
		// budgetHigh indexes levelThresholds, so it must be 0 to 3. The window sits in the bits
		// above 8, so the key stays unique per pair.
		int id = (budgetWindow << 8) + budgetHigh;
		boolean flag = true;
		int i = 0;
		{
			for (; i < statBuffer.length; i++)
				if (i != index && statBuffer[i] == id) {
					flag = false;
					break;
				}
		}
		if (flag) {
			statBuffer[index] = id;
			setSpriteField(fadeSteps[index], 8, 0);

			if (budgetWindow == 2) {
				setSpriteField(fadeSteps[index], 7, 3302);
				setSpriteField(fadeSteps[index], 9, (1224 - levelThresholds[budgetHigh]));
			} else {
				int offsetX = (cellShift == 4 ? 238 : 260);
				// For example, with cellShift 4, window 1 and budgetHigh 2, x is 3072 - 238 + 150
				// = 2984 and y is 1224 - 500 = 724.
				setSpriteField(fadeSteps[index], 7, 3072 - offsetX + (budgetWindow * 150) + (budgetWindow == 0 ? -30 * (cellShift - budgetHigh - 1) : 0));
				setSpriteField(fadeSteps[index], 9, (budget - levelThresholds[budgetHigh] * cellShift / 4));
			}
		}
		return flag;
	}

	private static int solveLayout(int infrastructureResult, int numItem) {
		// With no items, the result is just the single bit for infrastructureResult.
		if (numItem == 0) {
			return 1 << infrastructureResult;
		}
		byte[] encoded = new byte[12];
		int animId = 0;
		int count;
		int[] sizes = null;
		int[] itemType = null;
		// Only 1 to 10 have layouts; any other count leaves sizes null.
		switch (numItem) {
		case 1:
			sizes = new int[]{2, 1};
			itemType = new int[]{0, 0, 0, 1};
			break;
		case 2:
			sizes = new int[]{2, 2};
			itemType = new int[]{0, 0, 0, 1};
			break;
		case 3:
			sizes = new int[]{1, 1, 2};
			itemType = new int[]{-1, -1, 0, -1, 0, 0};
			break;
		case 4:
			sizes = new int[]{2, 2, 1};
			itemType = new int[]{-1, 0, 0, 0, 0, 1};
			break;
		case 5:
			sizes = new int[]{1, 2, 2, 1};
			itemType = new int[]{0, -1, 0, 0, 0, 1, 0, 2};
			break;
		case 6:
			sizes = new int[]{2, 1, 1, 1};
			itemType = new int[]{0, 0, 1, 0, 0, 1, 1, 1};
			break;
		case 7:
			sizes = new int[]{2, 2, 2};
			itemType = new int[]{-1, 0, 0, 0, 0, 1};
			break;
		case 8:
			sizes = new int[]{2, 2, 1, 1};
			itemType = new int[]{0, 0, 1, 0, 0, 1, 1, 1};
			break;
		case 9:
			sizes = new int[]{2, 2, 2, 1};
			itemType = new int[]{0, 0, 1, 0, 0, 1, 1, 1};
			break;
		case 10:
			sizes = new int[]{2, 2, 2, 2};
			itemType = new int[]{0, 0, 1, 0, 0, 1, 1, 1};
			break;
		default:
			break;
		}
		int[] spriteIndices = new int[4];
		for (count = 0; count < sizes.length; count++) {
			spriteIndices[count] = -1;

			if (sizes[count] > 0) {
				// Size-1 and size-2 parts use different sprite types. They are placed at -100,
				// -100 until laid out.
				spriteIndices[count] = addSlot(addSprite((sizes[count] == 1 ? 69 : 70), null, -100, -100), true);
			}
		}
		// try all four orientations and keep the best scoring one
		int animStepMax = 1;
		animationStep = 0;
		while (animationStep < 4) {
			int value = layoutSprites(infrastructureResult, itemType, sizes, spriteIndices, encoded);

			if (animStepMax < value) {
				animId = animationStep;
				animStepMax = value;
			}
			animationStep++;
		}
		animationStep = animId;
		{
			int temp = -1;
			int animDelay = 50;
			if (isAfterBoundary(constants[39])) {

				isPanelLocked = true;
				resetKeyState();
				menuDone = false;
				exitAll = false;
				blinkEnabled = true;

				startMessage(80, -1);
				exitRequested2 = true;
				cancelRequested2 = false;
				// let the player rotate the layout until it is confirmed or cancelled
				while (!menuDone) {
					lastTimeMillis = System.currentTimeMillis();
					tickAnimation(animDelay);
					repaintNow();
					animDelay = frameDelay();
					int keyState = gameKey;
					resetKeyState();
					// The layout is rebuilt only when the orientation has changed since the last
					// pass.
					if (temp != animationStep) {
						layoutSprites(infrastructureResult, itemType, sizes, spriteIndices, encoded);
						temp = animationStep;
					}
					switch (keyState) {
					case 2:
						// Keys 2 and 4 rotate forward and back through the four orientations; "&
						// 3" wraps the value.
						animationStep = (animationStep + 1) & 3;
						break;
					case 4:
						animationStep = (animationStep + 3) & 3;
						break;
					case 9:
						menuDone = true;
						exitAll = false;
						break;
					case 10:
						menuDone = true;
						exitAll = true;
						cancelRequested2 = true;
						break;
					case 11:
					case 14:
						menuDone = true;
						exitAll = true;
						break;
					default:
						break;
					}

					advanceTimers(-1);
				}

				resetKeyState();
				blinkEnabled = false;
				lastTimeMillis = System.currentTimeMillis();
				isPanelLocked = false;

				clearMessage();
			} else {
				layoutSprites(infrastructureResult, itemType, sizes, spriteIndices, encoded);
			}
		}

		for (int i = 0; i < sizes.length; i++) {
			if (spriteIndices[i] >= 0) {
				{
					int j;
					int index = j = fadeSteps[spriteIndices[i]];
					// The temporary layout sprites are dropped from the entity table and their
					// slots are freed before the result is returned.
					entityTable[index] = null;
					removeSlot(j);
				}
			}
		}
		int windowMenu = 12;
		{
			// Every encoded entry above zero uses up one bit, counting up from bit 12. Only
			// entries equal to 1 set their bit. For example, {0, 2, 1} leaves bit 12 clear and
			// sets bit 13. encoded holds 12 entries, so constants[48] must not exceed 12.
			for (int i = 0; i < constants[48]; i++) {
				if (encoded[i] > 0) {
					if (encoded[i] == 1) {
						layoutMask |= 1 << windowMenu;
					}
					windowMenu++;
				}
			}
		}

		exitRequested2 = false;
		// Cancel also sets exitAll, so it has to be checked first to return -2 instead of -1.
		if (cancelRequested2) {
			cancelRequested2 = false;
			return -2;
		}

		if (exitAll) {
			return -1;
		} else {
			return layoutMask;
		}
	}
}
