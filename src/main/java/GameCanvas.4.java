import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private static final int INDICATOR_SIZE = 24;

	// Milliseconds
	private static final int MAX_LOGIC_TIME = 60;
	private static final int MAX_UPDATE_CYCLES = 2;

	private static int activeCount2;
	private static short[] activeIndices;
	private static int frameCount;
	private static short[] entries;
	private static short[] chunks;
	private static int chunkCount;
	private static short[] targetIndex;
	private static int currentLevel2;
	private static int barTemplate;
	private static int barSprite;
	private static int barValue;
	private static int barMax;
	private static int barOffsetY;
	private static int actorEnd;
	private static int bonus;
	private static boolean soundEnabled;
	private static int bonus2;
	private static int[] arcTable = {0, 10, 20, 29, 38, 47, 56, 63, 71, 77, 83, 88, 92, 96, 98, 100, 100, 100, 98, 96, 92,
			88, 83, 77, 71, 63, 56, 47, 38, 29, 20, 10, 0};
	private static int[] curveTable = {0, 0, 1, 2, 4, 6, 8, 11, 15, 18, 22, 26, 31, 35, 40, 45, 50, 55, 60, 65, 69, 74, 78, 82,
			85, 89, 92, 94, 96, 98, 99, 100, 100};
	private static int lastKey = -1;
	private static int cursorColumn;
	private static int cursorX2;
	private static int cursor;
	private static int bufferRow;
	private static int bufferCol;
	private static short[] effectSlots2;
	private static short[] effectPool;
	private static int cursorId2;
	private static int colIndex;
	private static int focusIndex2;
	private static int pushFacing;
	private static int focusOffset;
	private static int pushPlayerX;
	private static int pushPlayerY;
	private static int pushObjectX;
	private static int pushObjectY;
	private static int experience;
	private static short[] actorIndex;
	private static int[] colorTable;
	private static char[][] textLines;
	private static int[] damageTable;
	private static int busyDepth;
	private static int coins;
	private static int heldCode = 0;
	private static int[] palette = {1579319, 1966636, 1054222, 4857090};
	private static int[] buttonWidths = new int[4];
	private static byte[] animData;
	private static Image cachedImage;
	private static int activeTool;
	private static boolean[] dirtyFlags;
	private static short[][] commandTemplates;
	private static boolean hasSnapshot;
	private static boolean isShuffled;
	private static boolean isRepeating;
	private static short[][] entityData;
	private static short[] scriptFlags;
	private static short[][] threads;
	private static int textFadeSpeed;
	private static volatile int gameKey;

	private static void update2(int frameTime) {
		int spriteCount = entityData.length;
		for (int index = 0; index < spriteCount; index++) {
			updateSprite(index);
		}
		// Moving effects: three slots of five values each
		if (busyDepth == 0) {
			for (int slot = 0; slot < 3; slot++) {
				int base = slot * 5;
				short effect;
				if ((effect = effectSlots2[base]) >= 0) {
					int boxX = getSpriteState(effect, 4) + getSpriteFieldValue(effect, 9);
					int boxY = getSpriteState(effect, 5) + getSpriteFieldValue(effect, 10);
					int boxWidth = getSpriteFieldValue(effect, 11);
					int boxHeight = getSpriteFieldValue(effect, 12);
					// Speed is in units per second. For example 120 at 50 ms moves 6. Integer
					// division gives 0 on very short frames.
					int step = effectSlots2[base + 2] * frameTime / 1000;
					int moveX = 0;
					int moveY = 0;
					switch (getSpriteFieldValue(effect, 4)) {
						case 0:
							moveY = 0 - step;
							// The hit box is stretched over the path just travelled, so a fast
							// effect cannot step over its target.
							boxY -= step;
							boxHeight += step;
							break;
						case 1:
							moveX = step + 0;
							boxWidth += step;
							break;
						case 2:
							moveY = step + 0;
							boxHeight += step;
							break;
						case 3:
							moveX = 0 - step;
							boxX -= step;
							boxWidth += step;
							break;
						default:
							break;
					}
					updateSpritePosition(effect, getSpriteState(effect, 4) + moveX, getSpriteState(effect, 5) + moveY);
					short target;
					boolean hit = (target = effectSlots2[base + 1]) >= 0 ? rectOverlaps(boxX, boxY, boxWidth, boxHeight, target) : false;
					// The remaining range shrinks by each step. The effect is removed when the
					// range is used up or on a hit.
					effectSlots2[base + 3] -= step;
					if (hit || effectSlots2[base + 3] <= 0) {
						removeObject(effect);
					}
					short source = effectSlots2[base + 4];
					// Bit 4 on the target is set before the thread starts. That way a target
					// starts thread 18 only once, and later hits skip it.
					if (hit && source >= 0 && (getSpriteFieldValue(target, 13) & 4) == 0) {
						setSpriteField(target, 13, getSpriteFieldValue(target, 13) | 4);
						int threadIndex = findFreeThread();
						short[] thread = threads[threadIndex];
						thread[3] = -1;
						thread[2] = (short) target;
						thread[4] = (short) source;
						thread[5] = 0;
						startThread(18, false, threadIndex, true);
					}
				}
			}
		}
		// Look for an object in front of the player
		int selected = -1;
		int playerX = -1;
		int playerY = -1;
		int playerWidth = -1;
		int playerHeight = -1;
		int direction = 0;
		if (currentLevel2 >= 0 && (getSpriteFieldValue(currentLevel2, 13) & 4) == 0) {
			playerX = getSpriteState(currentLevel2, 4) + getSpriteFieldValue(currentLevel2, 9);
			playerY = getSpriteState(currentLevel2, 5) + getSpriteFieldValue(currentLevel2, 10);
			playerWidth = getSpriteFieldValue(currentLevel2, 11);
			playerHeight = getSpriteFieldValue(currentLevel2, 12);
			if (focusIndex2 == -1) {
				pushFacing = getSpriteFieldValue(currentLevel2, 4);
			}
			// Facing 0..3 becomes direction 1..4. An unknown facing leaves 0, which gives no push
			// direction.
			switch (pushFacing) {
				case 0:
					direction = 1;
					break;
				case 1:
					direction = 2;
					break;
				case 2:
					direction = 3;
					break;
				case 3:
					direction = 4;
					break;
				default:
					break;
			}
			if (focusIndex2 != -1) {
				selected = cursorId2;
			} else {
				int probeX = playerX;
				int probeY = playerY;
				int probeWidth = playerWidth;
				int probeHeight = playerHeight;
				switch (pushFacing) {
					case 0:
						probeY -= INDICATOR_SIZE;
						probeHeight = INDICATOR_SIZE;
						break;
					case 1:
						probeX = playerX + playerWidth;
						probeWidth = INDICATOR_SIZE;
						break;
					case 2:
						probeY = playerY + playerHeight;
						probeHeight = INDICATOR_SIZE;
						break;
					case 3:
						probeX -= INDICATOR_SIZE;
						probeWidth = INDICATOR_SIZE;
						break;
					default:
						break;
				}
				// Vertical facings (0, 2) need flag bit 2 on the candidate, horizontal facings
				// need bit 1. Bit 4 excludes it.
				int mask = pushFacing != 1 && pushFacing != 3 ? 2 : 1;
				for (int index = 0; index < frameCount; index++) {
					short candidate;
					int flags;
					if (((flags = getSpriteFieldValue(candidate = entries[index], 13)) & mask) != 0 && (flags & 4) == 0
							&& rectOverlaps(probeX, probeY, probeWidth, probeHeight, candidate)) {
						int destX = getSpriteState(candidate, 4);
						int destY = getSpriteState(candidate, 5);
						switch (pushFacing) {
							case 0:
								destY += getSpriteFieldValue(candidate, 10) - getSpriteFieldValue(currentLevel2, 10) + getSpriteFieldValue(candidate, 12);
								break;
							case 1:
								destX += getSpriteFieldValue(candidate, 9) - getSpriteFieldValue(currentLevel2, 9) - getSpriteFieldValue(currentLevel2, 11);
								break;
							case 2:
								destY += getSpriteFieldValue(candidate, 10) - getSpriteFieldValue(currentLevel2, 10) - getSpriteFieldValue(currentLevel2, 12);
								break;
							case 3:
								destX += getSpriteFieldValue(candidate, 9) - getSpriteFieldValue(currentLevel2, 9) + getSpriteFieldValue(candidate, 11);
								break;
							default:
								break;
						}
						// A candidate counts only if probeTarget returns 0 for the player at the
						// derived spot. Among those, the nearest to the player wins.
						if (probeTarget(currentLevel2, destX, destY, true, false, false) == 0
								&& (selected < 0 || distanceBetween(currentLevel2, selected) > distanceBetween(currentLevel2, candidate))) {
							selected = candidate;
						}
					}
				}
			}
		}
		// A new selection discards the indicator of the old one, which is rebuilt below.
		if (cursorId2 != selected) {
			if (colIndex >= 0) {
				removeObject(colIndex);
				colIndex = -1;
			}
			cursorId2 = selected;
		}
		if (cursorId2 >= 0 && colIndex < 0 && (focusIndex2 != 2 && focusIndex2 != 3)) {
			colIndex = addSprite(-1, commandTemplates[41], getSpriteState(cursorId2, 6) + getSpriteState(cursorId2, 8) / 2, getSpriteState(cursorId2, 7));
			initEntity(colIndex, activeTool, false, -1, -1, true);
			updateSprite(colIndex);
		}
		boolean pushing = currentLevel2 >= 0 && cursorId2 >= 0;
		if (focusIndex2 == -1 || focusIndex2 == 0) {
			// Before a move starts, the key must match the facing direction and the player must
			// touch the object inside a box widened by 1 pixel.
			pushing = pushing && gameKey == direction && rectOverlaps(playerX - 1, playerY - 1, playerWidth + 2, playerHeight + 2, cursorId2);
		}
		if (!pushing) {
			focusIndex2 = -1;
		}
		boolean playerMoving = false;
		int playerDirection = 0;
		int playerDistance = 32767;
		int playerFacing = -1;
		int playerAnim = -1;
		boolean objectMoving = false;
		int objectDirection = 0;
		int objectDistance = 32767;
		boolean objectLast = false;
		// Push/pull state machine
		if (pushing) {
			int playerPosX = getSpriteState(currentLevel2, 4);
			int playerPosY = getSpriteState(currentLevel2, 5);
			if (focusIndex2 == -1) {
				// frameTime is added because it is subtracted again in this same pass, so the wait
				// is a full 500 ms.
				focusOffset = frameTime + 500;
				focusIndex2 = 0;
			}
			if (focusIndex2 == 0) {
				if ((focusOffset -= frameTime) <= 0) {
					focusIndex2 = 1;
				} else {
					playerMoving = true;
					playerDirection = 0;
				}
			}
			if (focusIndex2 == 1) {
				playerMoving = true;
				if (direction != 4 && direction != 2) {
					int objectPosX = getSpriteState(cursorId2, 4);
					if (playerPosX < objectPosX) {
						playerDirection = 2;
						playerDistance = objectPosX - playerPosX;
					} else if (playerPosX > objectPosX) {
						playerDirection = 4;
						playerDistance = playerPosX - objectPosX;
					} else {
						playerMoving = false;
					}
				} else {
					int objectPosY = getSpriteState(cursorId2, 5);
					if (playerPosY < objectPosY) {
						playerDirection = 3;
						playerDistance = objectPosY - playerPosY;
					} else if (playerPosY > objectPosY) {
						playerDirection = 1;
						playerDistance = playerPosY - objectPosY;
					} else {
						playerMoving = false;
					}
				}
				if (!playerMoving) {
					int objectPosX = getSpriteState(cursorId2, 4);
					int objectPosY = getSpriteState(cursorId2, 5);
					int offsetX = 0;
					int offsetY = 0;
					switch (direction) {
						case 1:
							offsetY = -INDICATOR_SIZE;
							break;
						case 2:
							offsetX = INDICATOR_SIZE;
							break;
						case 3:
							offsetY = INDICATOR_SIZE;
							break;
						case 4:
							offsetX = -INDICATOR_SIZE;
							break;
						default:
							break;
					}
					// First try moving the object one INDICATOR_SIZE step onward. If bit 0x80 is
					// set there, try stepping the player back instead. If both are set, the player
					// is blocked.
					if ((probeTarget(cursorId2, objectPosX + offsetX, objectPosY + offsetY, true, false, false) & 0x80) == 0) {
						// Integer.MAX_VALUE marks an axis the move does not use. Only the axis of
						// direction gets a target.
						pushPlayerX = Integer.MAX_VALUE;
						pushPlayerY = Integer.MAX_VALUE;
						pushObjectX = Integer.MAX_VALUE;
						pushObjectY = Integer.MAX_VALUE;
						if (offsetX != 0) {
							pushPlayerX = playerPosX + offsetX;
							pushObjectX = objectPosX + offsetX;
						}
						if (offsetY != 0) {
							pushPlayerY = playerPosY + offsetY;
							pushObjectY = objectPosY + offsetY;
						}
						focusIndex2 = 2;
					} else if ((probeTarget(currentLevel2, playerPosX - offsetX, playerPosY - offsetY, true, false, false) & 0x80) == 0) {
						pushPlayerX = Integer.MAX_VALUE;
						pushPlayerY = Integer.MAX_VALUE;
						pushObjectX = Integer.MAX_VALUE;
						pushObjectY = Integer.MAX_VALUE;
						if (offsetX != 0) {
							pushPlayerX = playerPosX - offsetX;
							pushObjectX = objectPosX - offsetX;
						}
						if (offsetY != 0) {
							pushPlayerY = playerPosY - offsetY;
							pushObjectY = objectPosY - offsetY;
						}
						focusIndex2 = 3;
					} else {
						// frameTime is added for the same reason: state 4 is checked later in this
						// pass and subtracts it at once.
						experience = frameTime + 1500;
						focusIndex2 = 4;
					}
				}
			}
			// The move ends once the player reaches the target on every axis in use.
			if ((focusIndex2 == 2 || focusIndex2 == 3) && (pushPlayerX == Integer.MAX_VALUE || pushPlayerX == playerPosX)
					&& (pushPlayerY == Integer.MAX_VALUE || pushPlayerY == playerPosY)) {
				focusIndex2 = 5;
			}
			if (focusIndex2 == 2 || focusIndex2 == 3) {
				if (colIndex >= 0) {
					removeObject(colIndex);
					colIndex = -1;
				}
				playerMoving = true;
				playerDirection = direction;
				if (pushPlayerX != Integer.MAX_VALUE) {
					playerDistance = abs(pushPlayerX - playerPosX);
				} else if (pushPlayerY != Integer.MAX_VALUE) {
					playerDistance = abs(pushPlayerY - playerPosY);
				}
				playerFacing = directionToFacing(direction);
				playerAnim = 3;
				if (focusIndex2 == 3) {
					// Pulling: move away from the object
					switch (direction) {
						case 1:
							playerDirection = 3;
							break;
						case 2:
							playerDirection = 4;
							break;
						case 3:
							playerDirection = 1;
							break;
						case 4:
							playerDirection = 2;
							break;
						default:
							break;
					}
					playerAnim = 4;
					objectLast = true;
				}
				objectMoving = true;
				objectDirection = playerDirection;
				objectDistance = playerDistance;
				if (setSpriteField(currentLevel2, 4, playerFacing)) {
					refreshEntity(currentLevel2);
				}
				if (setSpriteField(cursorId2, 4, directionToFacing(objectDirection))) {
					refreshEntity(cursorId2);
				}
			}
			if (focusIndex2 == 4) {
				if ((experience -= frameTime) <= 0) {
					focusIndex2 = 5;
				} else {
					playerMoving = true;
					playerDirection = 0;
					playerFacing = directionToFacing(direction);
					playerAnim = 4;
					if (setSpriteField(currentLevel2, 4, playerFacing)) {
						refreshEntity(currentLevel2);
					}
				}
			}
			if (focusIndex2 == 5 && gameKey == 0) {
				focusIndex2 = -1;
			}
			if (focusIndex2 == 5) {
				playerMoving = true;
				playerDirection = 0;
			}
		}
		// These 15 timers count down only while positive, so they can end slightly below 0.
		for (int index = 0; index < 15; index++) {
			if (colorTable[index] > 0) {
				colorTable[index] -= frameTime;
			}
		}
		if (lastKey != -1) {
			for (int index = 0; index < activeCount2; index++) {
				animateSprite(activeIndices[index]);
			}
			// cursorX2 may overshoot cursorColumn by one frame. animateSprite clamps this.
			if ((lastKey == 0 || lastKey == 1 || lastKey == 2 || lastKey == 3 || lastKey == 4) && cursorX2 < cursorColumn) {
				cursorX2 += frameTime;
			}
		}
		int elapsed;
		int cycles;
		// Fixed-step timing: cycles = (frameTime + carried remainder) / 60, capped at 2. For
		// example frameTime 130 with bonus2 20 gives elapsed 150, so 2 cycles and 30 carried.
		// Under 60 ms still runs 1 cycle, and it and the capped case drop the remainder.
		if ((cycles = (elapsed = frameTime + bonus2) / MAX_LOGIC_TIME) <= 0) {
			cycles = 1;
			bonus2 = 0;
		} else if (cycles > MAX_UPDATE_CYCLES) {
			cycles = MAX_UPDATE_CYCLES;
			bonus2 = 0;
		} else {
			bonus2 = elapsed % MAX_LOGIC_TIME;
		}
		if (busyDepth == 0 && objectMoving && !objectLast) {
			moveActor(cursorId2, objectDirection, objectDistance, objectDistance, -32768, 32767, -32768, 32767, -1, -1, cycles);
			requestRedraw(false);
		}
		if (bonus == 0 && currentLevel2 >= 0) {
			if (busyDepth == 0) {
				hasSnapshot = true;
				isShuffled = soundEnabled;
				isRepeating = focusIndex2 == 0 || focusIndex2 == 4 || focusIndex2 == 5;
			}
			int limit = 32767;
			int facingOverride = -1;
			int animOverride = -1;
			int moveDirection;
			if (busyDepth <= 0) {
				if (playerMoving) {
					moveDirection = playerDirection;
					limit = playerDistance;
					facingOverride = playerFacing;
					animOverride = playerAnim;
				} else if (soundEnabled) {
					switch (gameKey) {
						case 2:
							moveDirection = 6;
							break;
						case 4:
							moveDirection = 5;
							break;
						default:
							moveDirection = 1;
							break;
					}
				} else if ((moveDirection = gameKey) == 5 || moveDirection == 6 || moveDirection == 7 || moveDirection == 8) {
					moveDirection = 0;
				}
			} else {
				moveDirection = 0;
			}
			moveActor(currentLevel2, moveDirection, limit, limit, -32768, 32767, -32768, 32767, facingOverride, animOverride, cycles);
			requestRedraw(false);
		}
		if (busyDepth == 0 && objectMoving && objectLast) {
			moveActor(cursorId2, objectDirection, objectDistance, objectDistance, -32768, 32767, -32768, 32767, -1, -1, cycles);
			requestRedraw(false);
		}
		// Scripted movers
		int moved = 0;
		for (int slot = 0; slot < 16; slot++) {
			int sprite;
			if ((sprite = getMoverField(slot, 0)) >= 0) {
				int script = getMoverField(slot, 1);
				if ((scriptFlags[script] & 2) == 0) {
					clearMover(sprite);
				} else {
					moveActor(sprite, getMoverField(slot, 2), getMoverField(slot, 3), getMoverField(slot, 4), getMoverField(slot, 5),
							getMoverField(slot, 6), getMoverField(slot, 7), getMoverField(slot, 8), -1, -1, cycles);
					moved++;
				}
			}
		}
		// More than one scripted mover asks for requestRedraw(true), a single one for
		// requestRedraw(false).
		if (moved > 1) {
			requestRedraw(true);
		} else if (moved == 1) {
			requestRedraw(false);
		}
		// Bar shown above the player
		if (barTemplate >= 0) {
			// The bar sprite is created once. Its vertical offset comes from its initial state 9.
			if (barSprite < 0) {
				barSprite = addSprite(-1, commandTemplates[barTemplate], 0, 0);
				initEntity(barSprite, -1, false, -1, -1, false);
				barOffsetY = getSpriteState(barSprite, 9);
			}
			int tool = currentLevel2 >= 0 ? activeTool : -1;
			boolean changed = tickSprite(barSprite, tool);
			if (currentLevel2 >= 0) {
				int barX = getSpriteState(currentLevel2, 4);
				int barY = getSpriteState(currentLevel2, 5) + barOffsetY;
				if (getSpriteState(barSprite, 4) != barX || getSpriteState(barSprite, 5) != barY) {
					updateSpritePosition(barSprite, barX, barY);
					changed = true;
				}
				// Lit frame count is ceil(barValue * (frames - 1) / barMax) + 1, and the mask sets
				// that many low bits. For example barValue 5, barMax 10 and 5 frames give (20 + 9)
				// / 10 + 1 = 3, so mask 0b111. barMax must not be 0.
				int frameMask = ~(-1 << (barValue * (getFrameCount(barSprite) - 1) + (barMax - 1)) / barMax + 1);
				if (getFrameMask(barSprite) != frameMask) {
					setFrameFlags(barSprite, frameMask, true);
					setFrameFlags(barSprite, ~frameMask, false);
					changed = true;
				}
			}
			if (changed) {
				requestRedraw(false);
			}
		}
		// Fade out text lines
		int fade = textFadeSpeed * frameTime / 3000;
		for (int line = 0; line < 3; line++) {
			if (textLines[line] != null) {
				int timer = (line << 2) + 3;
				damageTable[timer] -= fade;
				if (damageTable[timer] < 0) {
					textLines[line] = null;
				}
			}
		}
		updateEffects(frameTime);
	}

	private static void animateSprite(int id) {
		// Only sprites with flag 0x40 in field 2 take part.
		if ((getSpriteFieldValue(id, 2) & 0x40) == 0) {
			return;
		}
		int sign = 1;
		int progress;
		int range;
		int[] table;
		switch (lastKey) {
			case 0:
				progress = cursorX2;
				range = cursorColumn;
				table = arcTable;
				break;
			case 3:
				// Case 3 runs the curve like case 1 but negated. Case 4 does the same for case 2,
				// which runs the curve backwards.
				sign = -1;
				// falls through
			case 1:
				progress = cursorX2;
				range = cursorColumn;
				table = curveTable;
				break;
			case 4:
				sign = -1;
				// falls through
			case 2:
				progress = cursorColumn - cursorX2;
				range = cursorColumn;
				table = curveTable;
				break;
			case 5:
				// Cases 5 and 6 take progress from the sprite's own x or y, measured from cursor
				// toward bufferRow.
				progress = getSpriteState(id, 4) - cursor;
				range = bufferRow - cursor;
				table = arcTable;
				break;
			case 6:
				progress = getSpriteState(id, 5) - cursor;
				range = bufferRow - cursor;
				table = arcTable;
				break;
			default:
				return;
		}
		int step;
		// Progress maps to 0..32 to index the 33-entry tables. Progress outside the range is
		// clamped, and range must not be 0. For example 250 of 500 gives step 16, the arcTable
		// peak of 100.
		if ((step = (progress << 5) / range) < 0) {
			step = 0;
		} else if (step > 32) {
			step = 32;
		}
		// The offset is a percentage of bufferCol, negated, then flipped by sign. For example arc
		// peak 100 with bufferCol 40 gives -40.
		markEntityChanged(id, -(table[step] * bufferCol / 100) * sign);
	}
}
