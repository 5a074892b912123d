import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
	private static int gameState;
	private static int nextGameState;
	private static short[] shortTable;
	private static short[] scratchShorts;
	private static short[] indexShorts;
	private static int tickCount;
	private static int keyState;
	private static int selectionIndex;
	private static int scrollOffset;
	private static int menuIndex;
	private static Image groundImage;
	private static Image skyImage;
	private static Image cloudImage;
	private static Image silhouetteImage;
	private static int bandHeight;
	private static int[] stars;
	private static int frameCount = 0;
	private static int[] skyBlendColors = {2698293, 3156530, 2831909, 5448453};
	private static int[] colorPalette = {5660009, 7100267, 3886386, 8536603};
	private static int[] colorsLight = {1579319, 1966636, 1054222, 4857090};
	private static int[] skyColorPalette = {5662910, 16720978, 1054222, 12469762};
	private static int[] queueProgress = new int[50];
	private static byte[] musicProgress = new byte[100];
	private static int queueTotal = 0;
	private static int[] queueActionRefs;
	private static boolean[] queueRunPhases;
	private static int cameraScale;
	private static int cameraRoll;
	private static int[] statusValues = new int[4];
	private static int[] queueBackingBits = new int[50];
	private static int[] queueTargetRefs = new int[50];
	private static int[] queueStepFrames = new int[50];
	private static boolean[] keptRunPhases = new boolean[50];
	private static boolean[] queueSegmentBits = new boolean[50];
	private static int[] slotValues = new int[4];
	private static int[] damagePopups;
	private static byte[] resourceBytes;
	private static int musicQueueHead = -1;
	private static int hudMode = -1;
	private static int clipY = 0;
	private static int effectTimer = 0;
	private static int bonusValue = 0;
	private static int isAnimating = -1;
	private static int saveStep = -1;
	private static boolean blinkEnabled = false;
	private static boolean pausedFlag = false;
	private static boolean redrawFlag = false;
	private static int[] rgbFrame;
	private static int rgbFrameWidth;
	private static int rgbFrameHeight;
	private static int cameraTick = 0;
	private static int cameraTile = 0;
	private static byte[] layerTypes;
	private static int[] queueStepRefs;
	private static int cameraUnit;
	private static int cameraTileY;
	private static int[] stageProgress;
	private static int[] stageLengths;
	private static int cameraX;
	private static int cameraY;
	private static int baseSize;
	private static int lastCameraUnit;
	private static Image[] frameImages;
	private static byte[] animData;                   // tile id to block type table
	private static int[] stripOffsets;
	private static int[] coin;                        // bit set of tile ids in use
	private static int[] offsetTable;                 // bit set of map cells whose tile ids are shifted
	private static int bossHealth;                    // first shifted tile id (inclusive)
	private static int bossShots;                     // last shifted tile id (exclusive)
	private static int bossPhase;                     // value added to shifted tile ids
	private static short fontId;                      // map width in tiles
	private static short fillMode;                    // map height in tiles
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static Image cacheImage;
	private static Graphics cacheGraphics;
	private static boolean dirty3;
	private static byte[][] slotStreams;
	private static byte[] saveData;                   // map layer data (tile index +1, 0 = empty) and tile table
	private static int tileTableOffset;
	private static int tileLayerOffset;
	private static boolean[] dy_flags;
	private static Image overlayImage;
	private static int minTrackedUnit;
	private static int maxTrackedUnit;
	private static short[][] queueTargetBits;
	private static int[] recordOffsets;
	private static DataInputStream inputStream;
	private static int levelVersion;
	private static String levelPatterns;
	private static boolean assetsReady;
	private static ByteArrayOutputStream outputBuffer;
	private static short[] globalVars;
	private static Player player;
	private static int[] bufferArgb;
	private static Graphics screenGraphics;
	private static int screenWidth;
	private static int screenHeight;
	
	/**
	 * 67108864 is 0x4000000, the same tag drawUnit ORs into the ids it passes to track, so boxes
	 * from the last frame are cleared before units register again.
	 */
	private static void drawScene() {
		clearTracked(67108864);
		
		Graphics g = screenGraphics;
		
		clearArea(g, 0, 0, screenWidth, screenHeight);
		
		// queueRunPhases marks entries already drawn this frame. In mode 19 the layers are skipped
		// and entries flagged in keptRunPhases start out as drawn, so every later pass leaves them
		// out.
		if (musicQueueHead == 19) {
			drawParticles(screenGraphics);
			
			for (int i = queueRunPhases.length - 1; i >= 0; --i) {
				if (keptRunPhases[i]) {
					queueRunPhases[i] = true;
				} else {
					queueRunPhases[i] = false;
				}
			}
		} else {
			for (int i = 0; i < queueStepRefs.length; ++i) {
				drawLayer(g, i);
			}
			
			for (int i = queueRunPhases.length - 1; i >= 0; --i) {
				queueRunPhases[i] = false;
			}
		}
		
		short unitCount = globalVars[48];
		
		short p_focus = globalVars[39];
		
		boolean moved_;
		
		// Determine the draw order of the units with a bubble sort on depth.
		do {
			moved_ = false;
			
			// Passes repeat until one makes no swap, leaving queueActionRefs in descending key
			// order: larger keys are painted first and smaller ones over them.
			for (int j = 1; j < queueActionRefs.length; ++j) {
				int prev_ent = queueActionRefs[j - 1];
				
				// Depth first, then horizontal position; the focused unit is offset by its bonus depth.
				int zOrder_prev = (getSpriteField(queueProgress[prev_ent], 0x09) << 10) + getSpriteField(queueProgress[prev_ent], 0x07);
				// Key example: depth 3, x 100 gives 3 * 1024 + 100 = 3172. Depth outweighs x only
				// while field 0x07 stays below 1024. The focused unit sorts as if bonusValue depth
				// steps further.
				if (prev_ent == p_focus) zOrder_prev += (bonusValue << 10);
				
				int ent = queueActionRefs[j];
				int zOrder = (getSpriteField(queueProgress[ent], 0x09) << 10) + getSpriteField(queueProgress[ent], 0x07);
				if (ent == p_focus) zOrder += (bonusValue << 10);
				
				if (zOrder_prev < zOrder) {
					// swap the positions
					int temp = queueActionRefs[j];
					
					queueActionRefs[j] = queueActionRefs[j - 1];
					
					queueActionRefs[j - 1] = temp;
					
					if (j > 1)
						j--;
					
					moved_ = true;
				}
			}
			
		} while (moved_);
		
		g.setClip(0, 0, screenWidth, screenHeight);
		
		// Sprites that are not attached to a unit.
		for (int l = unitCount + 2; l < queueTotal; ++l) {
			// Entries below unitCount + 2 are left to the per-unit passes; these free sprites are
			// drawn first, under every unit.
			if (queueBackingBits[l] != -1) {
				int ent = queueProgress[l];
				
				if (queueTargetBits[ent] != null && !queueRunPhases[l]) // not yet drawn this frame
				{
					drawSprite(g, ent, false);
					
					queueRunPhases[l] = true;
				}
			}
		}
		
		for (int m = 0; m < queueStepFrames.length; ++m) {
			int ent = queueProgress[m];
			
			// Sprites with queueSegmentBits set are placed from their own world position here;
			// drawUnit moves only those without it along with their unit.
			if (queueTargetBits[ent] != null && queueSegmentBits[m]) {
				int x = getSpriteField(ent, 0x07);
				int y = getSpriteField(ent, 0x09);
				int scaledX = computeScaled(true, x - cameraUnit, y) + cameraX;
				int scaledY = cameraY + computeScaled(false, cameraTileY, y);
				
				moveSprite(ent, scaledX + cameraTick, scaledY + cameraTile);
			}
		}
		
		if (musicQueueHead == 19) {
			for (int k = 0; k < unitCount; ++k) {
				int idx = queueActionRefs[k];
				
				if (!queueRunPhases[idx]) g.setColor(0xFFFFFF);
			}
		}
		
		for (int n = 0; n < unitCount; ++n) {
			int idx = queueActionRefs[n];
			
			int ent = queueProgress[idx];
			
			if (getSpriteValue(ent, 0) >= 0) {
				int x = getSpriteField(ent, 0x07);
				int height = getSpriteField(ent, 0x08);
				int y = getSpriteField(ent, 0x09);
				
				// The focused unit is shifted by its current offsets.
				if (globalVars[39] == idx) {
					x += clipY;
					y += bonusValue;
				}
				
				int drawX = computeScaled(true, x - cameraUnit, y) + cameraX;
				int drawY = cameraY + computeScaled(false, cameraTileY, y);
				
				// Units above the ground are lifted by their scaled height.
				if (height > 0) {
					// heightPx is the height scaled at this depth. Part 0 is moved back down by
					// heightPx less an eighth of the height, so it stays near the ground point
					// while the body is lifted.
					int heightPx = computeScaled(false, height, y);
					
					drawY -= heightPx;
					
					setPartPosition(ent, 0, 0, heightPx - computeScaled(false, height / 8, y));
				} else {
					setPartPosition(ent, 0, 0, 0);
				}
				
				if (isSelected(idx) && idx == globalVars[39] && !queueRunPhases[cameraScale]) {
					drawSprite(g, globalVars[57], false);
					queueRunPhases[cameraScale] = true;
				}
				
				boolean draw = true;
				
				if (idx == globalVars[40] && isPlayerSide(idx) && blinkEnabled) {
					switch (isAnimating) {
						case 0:
							if (saveStep >= 0) {
								// Cut the unit off at its position and let it sink down.
								g.setClip(0, 0, screenWidth, drawY);
								
								// At saveStep 10 the shift is 0, at 0 it is 30 pixels; the clip
								// set above hides everything below the old drawY.
								drawY += (10 - saveStep) * 3;
							}
							break;
						
						case 3:
						case 4:
						case 5:
							// A prepared RGB frame replaces the normal sprite.
							if (rgbFrame != null) {
								draw = false;
								
								// The frame is centered on sprite values 4 and 5: a 40 pixel wide
								// frame starts 20 pixels left of that point.
								g.drawRGB(rgbFrame, 0, rgbFrameWidth,
										getSpriteValue(queueProgress[globalVars[40]], 4) - (rgbFrameWidth >> 1),
										getSpriteValue(queueProgress[globalVars[40]], 5) - (rgbFrameHeight >> 1),
										rgbFrameWidth, rgbFrameHeight, true);
								
								queueRunPhases[idx] = true;
							}
							break;
						
						default:
							break;
					}
				}
				
				if (draw) {
					byte sparkleXbit = 0;
					byte margin = 0;
					
					if (idx < globalVars[48]) {
						// musicProgress holds two signed bytes per unit, an x and a y pixel
						// offset, so 100 bytes cover 50 units.
						sparkleXbit = musicProgress[idx << 1];
						
						margin = musicProgress[(idx << 1) + 1];
					}
					
					drawUnit(ent, idx, drawX + cameraTick + sparkleXbit, drawY + cameraTile + margin);
					
					if (!queueRunPhases[idx]) {
						drawSprite(g, ent, false);
						
						queueRunPhases[idx] = true;
					}
					
					// Life bar above the unit.
					if (isPlayerSide(idx) && getFlag(9) && musicQueueHead != 19) {
						int scenario = getSpriteField(ent, 0x05);
						
						int attack = getSpriteField(ent, 0x08);
						
						if (attack == 0
								&& (clipY == 0 || idx != globalVars[39])
								&& (scenario == 0 || scenario == 1 || scenario == 2 || scenario == 9)) {
							int damage = getSpriteField(ent, 0x0B);
							
							int defend = getSpriteField(ent, 0x0C);
							
							if (damage > 0 && defend > 0) {
								// Bar color (fill)
								int color = 0xFFFF0000;
								
								// With defend 30: damage 20 or more is green, 11 to 19 yellow, 10
								// or less red.
								if (damage >= (defend << 1) / 3) // 2/3 or more
								{
									color = 0xFF90EE90;
								} else if (damage > defend / 3) // more than 1/3
								{
									color = 0xFFFFFF00;
								}
								
								int barX = 16;
								
								if (isPlayerSide(idx))
									barX = -20;
								
								// Bar length scales to 24 pixels at full value, e.g. 15 of 30
								// gives 12. The fill grows up from 16 pixels above drawY, inside a
								// 6 by 26 border.
								int barDisp = damage * 24 / defend;
								
								// Fill
								g.setColor(color);
								g.fillRect(drawX + barX, drawY - barDisp - 16, 4, barDisp);
								
								// Border
								g.setColor(0xFF000000);
								g.drawRect(drawX + barX - 1, drawY - 24 - 1 - 16, 5, 25);
							}
						}
					}
				}
				
				// Resets the clip the sinking case may have narrowed before attached sprites are
				// drawn.
				g.setClip(0, 0, screenWidth, screenHeight);
				
				for (int l = unitCount + 2; l < queueTotal; ++l) {
					int target = queueTargetRefs[l];
					
					if (target == idx) {
						int id = queueProgress[l];
						
						if (queueTargetBits[id] != null && !queueRunPhases[l]) // not yet drawn this frame
						{
							drawSprite(g, id, false);
							
							queueRunPhases[l] = true;
						}
					}
				}
				
				if (idx == globalVars[42] && !queueRunPhases[cameraRoll]) {
					drawSprite(g, globalVars[58], false);
					queueRunPhases[cameraRoll] = true;
				}
				
				g.setClip(0, 0, screenWidth, screenHeight);
				
				for (int l = unitCount + 2; l < queueTotal; ++l) {
					int target = queueStepFrames[l];
					
					if (target == idx) {
						int id = queueProgress[l];
						
						if (queueTargetBits[id] != null && !queueRunPhases[l]) // not yet drawn this frame
						{
							drawSprite(g, id, false);
							
							queueRunPhases[l] = true;
						}
					}
				}
			}
		}
		
		// Floating damage numbers.
		if (saveStep >= 0 && (hudMode == 5 || hudMode == 9)) {
			for (int l = 0; l < damagePopups.length / 3; ++l) {
				// tick stays 0 until saveStep passes 40, then rises by one per step.
				int tick = max(saveStep - 50 + 10, 0);
				
				// damagePopups holds three ints per unit; only the first is read here, and l is
				// also the queueProgress index.
				int dmg = damagePopups[l * 3];
				
				if (dmg != 0) {
					int ent = queueProgress[l];
					
					// Color
					int rgb;
					
					// 32767 is a special value: drawn blue as the single digit 0, since cnt and
					// decomp are cleared below.
					if (dmg == 32767) rgb = 0xFF0000FF;
					else rgb = (dmg < 0 ? 0xFFFF0000 : 0xFF008000);
					
					bufferArgb[0] = rgb;
					
					int moveY = sine(tick * 19) >> 3;
					
					int dirX;
					
					if (isPlayerSide(l)) dirX = 32;
					else dirX = -32;
					
					// The third argument is 100 at tick 0 and 0 at tick 10.
					int moveX = lerp(0, dirX, 100 - tick * 10);
					
					int num = abs(dmg);
					
					int cnt = num;
					
					int decomp = num;
					
					if (num != 0) {
						if (decomp == 32767) {
							decomp = 0;
							cnt = 0;
						}
						
						int x = getSpriteField(ent, 0x07);
						
						int y = getSpriteField(ent, 0x09);
						
						if (globalVars[39] == l) {
							x += clipY;
							y += bonusValue;
						}
						
						int drawX_ = computeScaled(true, x - cameraUnit, y) + cameraX;
						
						int drawY_ = cameraY + computeScaled(false, cameraTileY, y);
						
						int len = 0;
						
						if (decomp == 0) len = 1;
						else
							while (decomp != 0) // number of digits
							{
								// Digit count, e.g. 125 gives 3; 0 counts as one digit.
								decomp /= 10;
								len += 1;
							}
						
						// isSelected units shift the number left by its width in '0' glyphs.
						if (isSelected(l))
							moveX -= len * charWidth(0, '0', true);
						
						drawNumber(0, cnt, len, drawX_ + moveX, drawY_ - moveY - glyphSpan(0), false, false);
					}
				}
			}
		}
		
		// Anything not drawn yet.
		for (int n = queueTotal - 1; n >= 0; --n) {
			// Reverse order catches anything no earlier pass drew, such as entries whose target
			// unit was not drawn.
			int ent = queueProgress[n];
			
			if (!queueRunPhases[n] && queueTargetBits[ent] != null) {
				drawSprite(g, ent, false);
				
				queueRunPhases[n] = true;
			}
		}
	}
	
	/**
	 * Draws one background layer: a gradient band with a filled floor, or a
	 * flat floor, or the sky with clouds and silhouette, topped by a tiled
	 * ground or sky strip.
	 */
	private static void drawLayer(Graphics g, int layerFlag) {
		final int i = layerFlag;
		
		// rootY is the screen row of this layer's ground line.
		int rootY = cameraY + stageLengths[i] + cameraTile;
		
		switch (layerTypes[i]) {
			case 1:
				// bandHeight only grows, so the gradient keeps the tallest band seen.
				if (rootY > bandHeight) {
					bandHeight = rootY;
				}
				if (bandHeight > 0) {
					// One step per 20 pixels, rounded: a band of 90 gives 5.
					fillGradientBar(g, 0, rootY - bandHeight, screenWidth, bandHeight, colorsLight[frameCount], skyColorPalette[frameCount], (bandHeight + 10) / 20, true);
				}
				
				if (rootY < screenHeight) {
					g.setColor(skyColorPalette[frameCount]);
					g.fillRect(0, rootY, screenWidth, screenHeight - rootY);
					return;
				}
				break;
			
			case 2:
			case 3:
			{
				boolean flat_ = (layerTypes[i] != 3);
				
				if (flat_) {
					// Black area below the layer.
					int lowerH = screenHeight - rootY;
					
					if (lowerH > 0) {
						screenGraphics.setColor(0xFF000000);
						screenGraphics.fillRect(0, rootY, screenWidth, lowerH);
					}
				} else {
					// Sky gradient, from far to near.
					for (int frameY_ = 1536; frameY_ > 256; frameY_ -= 51) {
						// 26 bands, depth 1536 down to 261, with blend weight falling from 100 to
						// 0. frameY_ stays above 256, so frameY_ - 51 never reaches zero.
						int color = blendColor(colorPalette[frameCount], skyBlendColors[frameCount], 100 * (frameY_ - 256) / 1280);
						
						// Rows follow baseSize * cameraTileY / depth, so far bands crowd near the
						// horizon and near ones spread out.
						int skyTop_ = cameraY + cameraTile + baseSize * cameraTileY / frameY_;
						
						int skyBottom_ = cameraY + cameraTile + baseSize * cameraTileY / (frameY_ - 51) - skyTop_;
						
						g.setColor(color);
						g.fillRect(0, skyTop_, screenWidth, skyBottom_);
					}
					
					// Clouds
					if (cloudImage != null) {
						// After a large camera jump every cloud is placed anew.
						boolean moccasinInvisible = ((lastCameraUnit != -1) && (abs(cameraUnit - lastCameraUnit) > screenWidth));
						
						// Each entry packs the world x in the high 16 bits and the depth in the
						// low 16; the arithmetic shift keeps a negative x.
						for (int j = 0; j < stars.length; ++j) {
							int starX = stars[j] >> 16;
							
							int starY = stars[j] & 0xFFFF;
							
							int x_ = computeScaled(true, starX - cameraUnit, starY) + cameraX + cameraTick;
							
							int y_ = cameraY + cameraTile + computeScaled(false, cameraTileY, starY);
							
							// A cloud is replaced once it lies more than half a screen left of the
							// edge, or after a jump; only those within -10 to screenWidth are
							// drawn.
							if (x_ > -(screenWidth >> 1) && !moccasinInvisible) {
								if (x_ > -10 && x_ < screenWidth) {
									// Cloud frames are 8 pixels wide.
									final int frame_ = starY % (cloudImage.getWidth() >> 3);
									
									// The 8 by 8 clip shows one frame of the strip; the frame
									// comes from the depth, so each cloud keeps it.
									g.setClip(x_, y_, 8, 8);
									
									g.drawImage(cloudImage, x_ - (frame_ * 8), y_, (Graphics.LEFT | Graphics.TOP));
								}
							} else {
								// Place the cloud again: depth in the low half, position in the high half.
								stars[j] = 256 + nextRandom(1180);
								
								// The shift covers the whole sum, as + binds tighter than <<.
								// After a jump the cloud lands from half a screen left to the
								// right edge, otherwise one to two screens right, converted to
								// world units at its depth. x must fit in 16 bits.
								if (moccasinInvisible) stars[j] += (cameraUnit + computeProportion(true, -(screenWidth >> 1) + nextRandom(screenWidth + (screenWidth >> 1)), stars[j]) << 16);
								else stars[j] += (cameraUnit + computeProportion(true, screenWidth + nextRandom(screenWidth), stars[j]) << 16);
							}
						}
						
						g.setClip(0, 0, screenWidth, screenHeight);
						
						// lastCameraUnit starts at -1, which turns off the jump test on the first
						// frame.
						lastCameraUnit = cameraUnit;
					}
					
					// Silhouette
					if (silhouetteImage != null) {
						Image face_ = silhouetteImage;
						
						int scaledY = cameraY + cameraTile + baseSize * cameraTileY / 768;
						
						// The silhouette scrolls as if at depth 768; starting at minus the
						// remainder keeps the tiles seamless.
						for (int scaledX = -(computeScaled(true, cameraUnit, 768) % face_.getWidth()); scaledX < screenWidth; scaledX += face_.getWidth()) {
							screenGraphics.drawImage(face_, scaledX, scaledY, (Graphics.LEFT | Graphics.TOP));
						}
					}
				}
				
				Image img = (flat_ ? groundImage : skyImage);
				
				if (img != null) {
					for (int x = -(stageProgress[i] % img.getWidth()); x < screenWidth; x += img.getWidth()) {
						screenGraphics.drawImage(img, x, rootY - img.getHeight(), (Graphics.LEFT | Graphics.TOP));
					}
				}
			}
				break;
			
			default:
				break;
		}
	}
	
	/**
	 * Moves a unit's sprite, together with the sprites attached to it, and
	 * registers its box for the tracked units.
	 */
	private static void drawUnit(int in, int idx, int x, int y) {
		int j = in;
		
		if (idx < globalVars[48]) {
			// Attached sprites move by the unit's delta, keeping their offsets to it.
			int offsetX = x - getSpriteValue(j, 0x04);
			
			int offsetY = y - getSpriteValue(j, 0x05);
			
			for (int f = 0; f < queueStepFrames.length; ++f) {
				if (queueStepFrames[f] == idx) {
					int ent = queueProgress[f];
					
					if (queueTargetBits[ent] != null && !queueSegmentBits[f])
						moveSprite(ent, getSpriteValue(ent, 0x04) + offsetX, getSpriteValue(ent, 0x05) + offsetY);
				}
			}
		}
		
		moveSprite(in, x, y);
		
		if (idx >= minTrackedUnit && idx <= maxTrackedUnit) {
			int h_ = getSpriteValue(j, 0x09);
			
			int w_ = getSpriteValue(j, 0x08);
			
			// The box is centered on x with its bottom at y; the id keeps its low 24 bits and
			// carries the 0x4000000 tag.
			track(idx & 0xFFFFFF | 0x4000000, x - (w_ >> 1), y - h_, w_, h_);
		}
	}
	
	/**
	 * Rounds up to a multiple of 24: 50 gives 72, 48 stays 48. Negative values round toward zero,
	 * e.g. -5 gives 0.
	 */
	private static int roundUpTo24(int value) {
		return value / 24 * 24 + (value % 24 > 0 ? 24 : 0);
	}
	
	// Frees memory before large images are loaded.
	private static void releaseImages() {
		animData = null;
		frameImages = null;
		bufferImage = null;
		cacheImage = null;
		bufferGraphics = null;
		cacheGraphics = null;
	}
	
	/**
	 * Both ends inclusive; bit i lives in word i >>> 5, so coin must reach b.
	 */
	private static void markRange(int a, int b) {
		for (int i = a; i <= b; ++i) {
			coin[i >>> 5] |= (1 << (i & 31));
		}
	}
	
	/**
	 * Marks the tiles of the given map area whose ids lie in [tileA, tileB],
	 * shifted by tileId.
	 */
	private static void markRegion(int dx, int dy, int w, int h, int tileA, int tileB, int tileId) {
		// The area is clipped to the map; ids come from getTileId, so they already include any
		// current shift.
		int x0 = dx, x1 = dx + w, y0 = dy, y1 = dy + h;
		
		if (dx < 0) x0 = 0;
		
		if (x1 > fontId) x1 = fontId;
		
		if (dy < 0) y0 = 0;
		
		if (y1 > fillMode) y1 = fillMode;
		
		for (int x = x0; x < x1; ++x) {
			for (int y = y0; y < y1; ++y) {
				for (int z = 0; z < 3; ++z) {
					final int k = getTileId(x, y, z);
					
					if (k >= 0 && k >= tileA && k <= tileB) {
						final int m = k + tileId;
						coin[m >>> 5] |= (1 << (m & 31));
					}
				}
			}
		}
	}
	
	/**
	 * Load the level resources.
	 */
	private static void loadLevel() {
		dy_flags = null;
		
		assetsReady = false;
		
		System.gc();
		
		// Load the tile collision definition file
		openResource("/tiles.bin");
		
		animData = loadBytes((String) null, 0);
		
		boolean restored = false;
		
		String loadedStrTPat = levelPatterns;
		if (inputStream == null || levelVersion == -1 || !loadedStrTPat.equals(levelPatterns)) {
			openResource(loadedStrTPat);
			
			restored = true;
		}
		
		// Record count; image 0 is not kept, so there is one image fewer.
		final int o7_count = recordOffsets.length - 1;
		
		if (restored) closeResource();
		
		frameImages = new Image[o7_count - 1];
		
		// Each image holds 7 strips of 24 pixels.
		if (stripOffsets == null) {
			// stripOffsets packs the image index in the high 16 bits and the strip row in the low:
			// n = 9 gives image 1, row 48. Built on the first call only, it keeps that size.
			final int i = frameImages.length * 7;
			
			if (i > 0) {
				stripOffsets = new int[i];
				
				for (int n = 0; n < i; ++n) {
					stripOffsets[n] = (n / 7 << 16) + (n % 7) * 24;
				}
			}
		}
		
		// Only the images used by the map or marked tiles are loaded.
		for (int n = 0; n < frameImages.length; ++n) {
			int i = n;
			
			// Built once, while n is 0.
			if (dy_flags == null) {
				dy_flags = new boolean[frameImages.length];
				
				for (int m = 0; m < frameImages.length; ++m)
					dy_flags[m] = false;
				
				// Look up the tiles without the id shift.
				int p_tileReplaceOldMin = bossHealth;
				int p_tileReplaceOldMax = bossShots;
				
				// An empty range, 32767 up to 0, turns the shift off, so flags follow the ids
				// stored in the map.
				bossHealth = 32767;
				bossShots = 0;
				
				for (int x = 0; x < fontId; ++x) {
					for (int y = 0; y < fillMode; ++y) {
						for (int z = 0; z < 3; ++z) {
							int tileId = getTileId(x, y, z);
							
							if (tileId >= 0) {
								dy_flags[stripOffsets[tileId] >>> 16] = true;
							}
						}
					}
				}
				
				bossHealth = p_tileReplaceOldMin;
				bossShots = p_tileReplaceOldMax;
				
				// Ids 0 to 724 are checked, so coin needs 23 words and stripOffsets at least 725
				// entries, that is 104 images.
				for (int m = 0; m < 725; ++m) {
					if ((coin[m >>> 5] & (1 << (m & 31))) != 0) {
						dy_flags[stripOffsets[m] >>> 16] = true;
					}
				}
			}
			
			if (dy_flags[i]) {
				// Image 0 is the empty one, so images start at 1.
				frameImages[n] = loadImage(null, n + 1, 0, -1);
			}
		}
		
		closeResource();
		
		assetsReady = true;
		
		System.gc();
	}
	
	private static int getTileId(int x, int y, int z) {
		// Three bytes per cell, one per layer, row-major: cell (2, 1) in a 10-wide map starts 36
		// bytes in.
		int offset_ = tileLayerOffset + ((y * fontId + x) * 3) + z;
		
		int tabIdx = (saveData[offset_] & 0xFF) - 1;
		
		if (tabIdx == -1) // empty cell
			return -1;
		
		offset_ = tileTableOffset + (tabIdx << 1);
		
		// Tile table entries are two bytes, big-endian.
		int tileId = ((saveData[offset_] & 0xFF) << 8) | (saveData[offset_ + 1] & 0xFF);
		
		// Shift the id when the cell is marked.
		if (tileId >= bossHealth && tileId < bossShots) {
			// The shifted range is [bossHealth, bossShots).
			int tabIdx2 = (y * fontId + x);
			
			if ((offsetTable[tabIdx2 >>> 5] & (1 << (tabIdx2 & 31))) != 0)
				tileId += bossPhase;
		}
		
		return tileId;
	}
	
	/**
	 * Table index stored in the cell, without lookup or shift.
	 */
	private static int getRawTileId(int x, int y, int z) {
		int offset_ = tileLayerOffset + ((y * fontId + x) * 3) + z;
		
		return (saveData[offset_] & 0xFF) - 1;
	}
	
	private static int setTileId(int x, int y, int z, int id) {
		int offset_ = tileLayerOffset + ((y * fontId + x) * 3) + z;
		
		int prevTabIdx = (saveData[offset_] & 0xFF) - 1;
		
		// Stores a table index plus one; negative ids clear the cell. Index 255 would wrap to 0
		// and read as empty.
		saveData[offset_] = (byte) ((id >= 0) ? (id + 1) : 0);
		
		dirty3 = true;
		
		return prevTabIdx;
	}
	
	private static int getTileFlag(int x, final int in, final int z) {
		// Returns 1 when no table is loaded or the id is unknown, 2 for type 0, else 0.
		if (animData == null) return 1;
		
		int y = in;
		
		int idx_ = getTileId(x, y, z);
		
		if (idx_ < 0 || animData.length <= idx_) // undefined id
			return (1);
		
		switch (animData[idx_] & 0xFF) {
			case 0:
				return (2);
			
			default:
				return (0);
		}
	}
	
	/**
	 * Sets the range of tile ids that are shifted in marked cells.
	 */
	private static void setHighlight(int so, int tileN, int shift_) {
		bossHealth = so;
		// tileN is inclusive; the stored bound is exclusive.
		bossShots = tileN + 1;
		bossPhase = shift_;
		
		dirty3 = true;
	}
	
	/**
	 * Sets or clears the shift mark of the cells in the given map area.
	 */
	private static void fillRegion(int x, int y, int w, int h, boolean set_) {
		// Clip to the map
		if (x < 0) {
			w += x;
			x = 0;
		}
		if (x + w > fontId) {
			w = (fontId - x);
		}
		if (y < 0) {
			h += y;
			y = 0;
		}
		if (y + h > fillMode) {
			h = (fillMode - y);
		}
		
		// If clipping leaves w or h at zero or below, no cell changes.
		for (int x_ = x; x_ < x + w; ++x_) // Column
		{
			for (int y_ = y; y_ < y + h; ++y_) // Line
			{
				// One bit per cell, in the same row-major order getTileId reads.
				int tabIdx2 = (y_ * fontId + x_);
				
				if (set_) {
					offsetTable[tabIdx2 >>> 5] |= (1 << (tabIdx2 & 31));
				} else {
					offsetTable[tabIdx2 >>> 5] &= ~(1 << (tabIdx2 & 31));
				}
			}
		}
		
		dirty3 = true;
	}
}
