import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private static int objectCount;
	private static int hoverObject;
	private static short[] slotMasks;
	private static int objectIndex;
	private static short[] objectSlots;
	private static int lastObject = -1;

	private static int[] tileColorsA = { 0x00292C35, 0x00302A32, 0x002B3625, 0x00532305 };

	private static int[] fadeSteps = new int[50];
	private static int[] barHeights = new int[4];
	private static int[] statBuffer = new int[12];

	private static int hintSlot = -1;
	private static int lowerSlot = -1;
	private static int streak;
	private static boolean initialized = false;
	private static int confirmSlot = -1;
	private static int frameCounter = 0;
	private static boolean dirty = false;
	private static int animTick = 0;
	private static int baseOffset;
	private static int maxGlyphHeight;
	private static int comboCount = 0;

	private static long startTime;
	private static int budget = 1224;
	private static int tweenHeight;
	private static char[] buttonGlyphs = { '\u00a6', '\u00ab', '\u00a7', '\u00aa' };

	private static boolean isAnimating = false;

	private static int coinCount = 0;
	private static Image backgroundImage2;

	private static short fillMode;

	private static Image backgroundImage3;

	private static Graphics bufferGraphics;

	private static boolean[] enabledFlags;

	private static int achievedMask = 0;
	private static int lastBestScore = 0;
	private static int bonusLevel = 0;
	private static int bonusCount = 0;
	private static int bonusTimer = 0;
	private static int bonusStreak = 0;
	private static int bonusTotal = 0;

	private static byte difficulty = 0;

	private static byte fontId2 = 0;

	private static byte climate = 0;

	private static boolean isNight;

	private static boolean hidden = false;

	private static int lastSessionId;

	private static boolean finished = false;

	private static int backgroundColor = 0xFF69A800;

	private static int lineWidth, lineHeight, lineX, lineY, menuStart, lineHeight2, lineCount, caretPosition;

	private static boolean firstRun = true;

	private static int listCount;

	private static char[] currentLabel;

	private static boolean isLabelShown = false;

	private static int labelWidth;

	private static char[] labelChars;

	// Nine-part frame tiles, three tiles per row for each style.
	private static Image frameImage;

	private static Image arrowImage;

	private static char[] charSeparator = { '\u00a6' };

	private static char[] charColon = { '\u00a7' };

	private static char[] charMenu = { '\u00a8' };

	private static char[] cancelSymbol = { '\u00a9' };

	private static char[] charCaret = { '\u00ac' };

	private static char[] charOpenBracket = { '[' };

	private static int[] lineLayout;

	private static boolean isAutoRepeat = true;

	private static int layoutMode = 0;

	private static char[] hudChars;

	private static int[] sliderSteps;

	private static int[] colOffsets;
	private static int[] sliderBounds;
	private static boolean isDragging;

	private static int cursorLeft, cursorTop, cursorRight;

	private static int cursorBottom = 0;

	private static int cursorStep = 7;

	private static int cursorTarget = -1;

	private static int cursorSource = -1;

	private static boolean isConfirming;

	private static int[][] gridCells;

	private static int[] columnCounts;

	private static int pathIndex;
	private static int pathCount;
	private static int pathSpeed;
	private static int elapsedSec;
	private static int rowHeight, itemHeight;

	private static boolean compactMode;

	private static int bestTime;
	private static int contentWidth2;

	private static int deltaTime, frameBudget;

	private static int[] itemWidths, itemOffsets;

	private static int columnsTotal;

	private static int maxListHeight = -1;

	private static boolean hasScroll = false;

	private static int lastHeight = -1;
	private static boolean isHudVisible = false;
	private static int animPhase;

	private static short[][] entityTable;

	private static int textOffset;

	private static int dialogActive;

	private static char[] charBuffer;

	private static char[][] itemLabels;

	private static byte[] itemTypes;

	private static int activeSlider;

	private static int itemCount;

	private static int columnCount3;

	private static int cursorPos;

	private static int labelPad;

	private static int columnCount4;
	private static boolean debugMode;

	private static int effectiveMode;

	private static int[][][] glyphKerning;

	private static int[] fontColors;

	private static Display display;

	private static volatile int gameState;

	private static Graphics screenGraphics;
	private static int screenWidth;
	private static int screenHeight;

	private static boolean isPanelBusy;

	// Draws the right soft key label at the bottom of the screen.
	private static void drawHintBar() {
		// cursorSource works as a delay counter: every early return below leaves it at 2, and only
		// once all checks pass is the old value restored and counted down, so the bar first
		// appears on the third call in a row that passes them. At -1 or 0 it draws on every
		// passing call.
		int slot = cursorSource;
		cursorSource = 2;
		if (animPhase == 100) {
			return;
		}
		if (initialized && (dirty || !isAnimating)) {
			return;
		}
		if (dirty) {
			return;
		}
		if (layoutMode == 1) {
			return;
		}
		if (currentLabel.length <= 0) {
			return;
		}
		if (coinCount != 0 && !enabledFlags[3] && !firstRun) {
			return;
		}
		if (!debugMode && !finished && (coinCount == 0 || coinCount == 4)) {
			return;
		}
		cursorSource = slot;
		if (slot > 0) {
			cursorSource--;
			return;
		}
		int top = screenHeight - itemHeight;
		int saved = pushClip(screenGraphics);
		setClipAndSave(screenGraphics, 0, 0, screenWidth, screenHeight);
		int width = listCount + 16;
		if (top >= screenHeight) {
			return;
		}
		// Extends 8 px past the right edge so the right frame edge lies off screen.
		paintTiles(screenGraphics, 0, 14, screenWidth - width, top, width + 8, itemHeight + 1);
		addEffect(67108857, screenWidth - width, top - 1, width + 8, itemHeight + 2);
		int colour = currentLabel == charCaret ? 0xFFFF0000 : 0xFF69A800;
		fontColors[0] = colour;
		// Centres the label in the box. Example: listCount 30 gives width 46 and an 8 px inset.
		drawText(0, currentLabel, 0, currentLabel.length, screenWidth - width + (width - listCount >> 1),
				top + (itemHeight - lineHeight2 >> 1) + 1);
		popClip(screenGraphics, saved);
	}

	private static void updateLabel(boolean shown) {
		isLabelShown = shown;
		System.currentTimeMillis();

		if (shown) {
			if (finished && gameState != 9) {
				labelChars = gameState == 5 ? charOpenBracket : new char[0];
			} else
				switch (layoutMode) {
				case 0:
					labelChars = charMenu;
					break;

				case 1:
					labelChars = new char[0];
					break;

				case 2:
					if ((gameState == 2 ? effectiveMode : gameState) == 6) {
						labelChars = new char[0];
						break;
					}
					labelChars = charColon;
					break;

				default:
					labelChars = charOpenBracket;
					break;
				}

			labelWidth = measureText(0, labelChars, 0, labelChars.length);

			return;
		}

		// Hiding the label also ends confirmation.
		isConfirming = false;
	}

	// Draws the left soft key label at the bottom of the screen.
	private static void drawLowerBar() {
		// Same delay counter as in drawHintBar, kept in cursorTarget: any early return resets it
		// to 2, and the label is drawn only once it has counted down to 0 or below.
		int slot = cursorTarget;
		cursorTarget = 2;
		if (animPhase == 100) {
			return;
		}
		// Flag 20 is consumed here: it turns confirmation on once and is then cleared.
		if (getFlag(20)) {
			isConfirming = true;
			setFlag(20, false, false);
		}
		if (initialized && !isConfirming && (dirty || !isAnimating)) {
			return;
		}
		if (labelChars.length <= 0) {
			return;
		}
		if (!debugMode && isConfirming || !initialized) {
			if (!debugMode && coinCount == 4) {
				return;
			}
			cursorTarget = slot;
			if (slot > 0) {
				cursorTarget--;
				return;
			}
			int top = screenHeight - itemHeight;
			int saved = pushClip(screenGraphics);
			setClipAndSave(screenGraphics, 0, 0, screenWidth, screenHeight);
			int width = labelWidth + 4;
			if (top >= screenHeight) {
				return;
			}
			// Starts at x -8 so the left frame edge lies off screen.
			paintTiles(screenGraphics, 0, 13, -8, top, width + 8 + 2, itemHeight + 2);
			addEffect(67108858, 0, top - 1, width + 2, itemHeight + 2);
			int colour = currentLabel == charCaret && !isConfirming ? 0xFFFF0000 : 0xFF69A800;
			fontColors[0] = colour;
			drawText(0, labelChars, 0, labelChars.length, 3, top + (itemHeight - lineHeight2 >> 1) + 1);
			popClip(screenGraphics, saved);
			return;
		}
	}

	// Draws the scroll arrows and the scroll bar at the right side of the panel.
	private static void paintPanel(Graphics graphics, boolean showUp, boolean showDown, int thumbPercent, int positionPercent,
			boolean framed, boolean showCancel) {
		int top = framed ? 0 : rowHeight - 2;
		int pad = framed ? 4 : 3;
		// Track height leaves room for an arrow glyph plus padding at both ends. Example:
		// lineHeight 100, top 0, pad 4, lineHeight2 10 gives 100 - 2 * 17 = 66.
		int track = lineHeight - top - (pad + 3 + lineHeight2 << 1);
		int thumb;

		if ((thumb = thumbPercent * track / 100) > 120)
			thumb = 120;

		// Thumb offset from lineY. With track 66, thumb 33 and position 100 this gives 33 + 17 =
		// 50, so the thumb ends exactly at the track bottom (17 + 66).
		int thumbY = positionPercent * (track - thumb) / 100 + top + pad + lineHeight2 + 3;

		setClipAndSave(graphics, 0, 0, screenWidth, screenHeight);

		int colour = framed ? 0xFFFFCC00 : 0xFF69A800;
		fontColors[0] = colour;

		if (showUp) {
			int glyphWidth = charWidth(0, charSeparator[0], false);
			addEffect(67108863, lineX + lineWidth - 18 + (18 - glyphWidth >> 1), lineY + top + pad, glyphWidth, glyphSpan(0));
			drawText(0, charSeparator, 0, 1, lineX + lineWidth - 18 + (18 - charWidth(0, charSeparator[0], false) >> 1),
					lineY + top + pad);
		}

		if (!framed && showDown || framed && (showDown || !showDown && showCancel)) {
			int glyphWidth = charWidth(0, showDown ? charColon[0] : cancelSymbol[0], false);
			addEffect(67108862,
					lineX + lineWidth - 18 + (18 - charWidth(0, showDown ? charColon[0] : cancelSymbol[0], false) >> 1),
					lineY + top + pad + track + 6 + lineHeight2, glyphWidth, glyphSpan(0));
			drawText(0, showDown ? charColon : cancelSymbol, 0, 1,
					lineX + lineWidth - 18 + (18 - charWidth(0, showDown ? charColon[0] : cancelSymbol[0], false) >> 1),
					lineY + top + pad + track + 6 + lineHeight2);
		}

		if (thumb > 3 && thumbPercent < 100 && thumb < track && (labelPad & 0x8000000) == 0) {
			int barX = lineX + lineWidth - 18 + 5;
			paintTilesClipped(graphics, 0, 15, barX - 1, lineY + top + pad + lineHeight2 + 3 - 1, 9, track + 2, true);
			setClipAndSave(graphics, 0, 0, screenWidth, screenHeight);
			graphics.setColor(framed ? 0xFFFFCC00 : 0xFF69A800);
			graphics.fillRect(barX, lineY + thumbY, 7, thumb);
		}
	}

	// Draws the title strip above the panel, scrolling it back and forth when it is too wide.
	private static boolean updateScroll() {
		if (hudChars != null && hudChars.length != 0) {
			int colourIndex = sliderBounds[13];
			int colour = backgroundColor;
			fontColors[colourIndex] = colour;
			// 16 px of margin on each side of the title text, matching the clip below.
			int width = sliderBounds[5] + 32;
			boolean scrolling = false;

			// isDragging forces the scrolling layout even for short titles; the text then starts
			// from the middle of the strip.
			if (width > lineWidth || isDragging) {
				width = lineWidth;
				int visible = lineWidth - 32;
				scrolling = true;

				// Ping-pong scroll: pathCount is the direction (-1 or 1). The text moves left
				// until its right end shows, then right until pathIndex is back at 0. At each end
				// the direction flips and it pauses for 20 ticks.
				if (pathCount == -1 && visible - pathIndex < sliderBounds[5] || pathCount == 1 && pathIndex < 0) {
					isDragging = false;

					if (pathSpeed == 0)
						pathIndex += pathCount;
					else
						pathSpeed--;
				} else {
					pathCount = -pathCount;
					pathSpeed = 20;
				}
			}

			Graphics gfx;
			paintTiles(gfx = screenGraphics, 1, 12, lineX, lineY - rowHeight, width, rowHeight);

			int saved = pushClip(gfx);
			setClipAndSave(gfx, lineX + 16, lineY - rowHeight + 2, width - 32, elapsedSec);
			drawTextBlock(lineX + pathIndex + (isDragging ? lineWidth >> 1 : 16), lineY - rowHeight + 2, 0xFF00FF,
					isDragging ? 9 : 0, hudChars, sliderBounds, sliderSteps);
			popClip(gfx, saved);

			return scrolling;
		}

		return false;
	}

	private static void drawLabelPanel() {
		Graphics gfx;

		setClipAndSave(gfx = screenGraphics, 0, 0, screenWidth, screenHeight);

		if (hasScroll) {
			paintMenu(gfx);
		}

		// The title strip is painted inside updateScroll before this panel. Edge bits 1 and 2 open
		// the panel's top corners so it joins the strip above.
		paintTiles(gfx, 0, (hudChars != null && hudChars.length != 0 ? 1 : 0) | (updateScroll() ? 2 : 0), lineX, lineY,
				lineWidth, lineHeight);

		fontColors[0] = 0xFFFFCC00;

		drawTextBlock(lineX + 16, lineY + 3, 0xFF00FF, 0, charBuffer, lineLayout, colOffsets);
		addEffect(67108862, lineX + 16, lineY + 3, lineLayout[5], lineLayout[8]);

		if (hudChars == null) {
			rowHeight = 0;
		}

		// The down arrow shows while the last visible line is not the last line. Example:
		// lineCount 4 and caretPosition 2 give a 25% thumb at position 66. The lineCount > 1 guard
		// avoids dividing by zero.
		paintPanel(gfx, lineLayout[3] != 0, lineLayout[3] + lineLayout[2] != lineLayout[0], lineCount > 1 ? 100 / lineCount : 100,
				lineCount > 1 ? 100 * caretPosition / (lineCount - 1) : 0, true, labelPad != 3);

		drawLowerBar();

		drawHintBar();
	}

	private static void paintTiles(Graphics graphics, int style, int edges, int x, int y, int width, int height) {
		paintTilesClipped(graphics, style, edges, x, y, width, height, false);
	}

	// Fills the rectangle with a nine-part frame; edge bits 1, 2, 4 and 8 replace the corners with side tiles.
	private static void paintTilesClipped(Graphics graphics, int style, int edges, int x, int y, int width, int height,
			boolean clipping) {
		int saved = pushClip(graphics);
		int tile = frameImage.getWidth() / 3;

		// Without clipping, the caller's clip is replaced and only restored by popClip. With
		// clipping, the rectangle grows by 1 px per side, so its outer frame line falls outside
		// the clip.
		if (!clipping) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
		} else {
			setClipAndSave(graphics, x, y, width, height);
			x--;
			y--;
			width += 2;
			height += 2;
		}

		int right = x + width;
		int bottom = y + height;
		// Each style takes nine tiles, three rows of the frame image; frame % 3 and frame / 3 pick
		// the tile column and row.
		int base = style * 9;

		for (int tileY = y; tileY < bottom; tileY += tile) {
			int row = 1;
			if (tileY == y) {
				row--;
			} else if (tileY + tile >= bottom) {
				row++;
				tileY = bottom - tile;
			}

			int clipHeight = tile;
			// The tile just before the last one is clipped to end where the last tile begins,
			// because the last tile is pulled back to finish flush with the edge. Example with
			// tile 8 and height 20: rows at 0 (8 high), 8 (4 high) and 12 (8 high).
			if (bottom - tileY > tile && bottom - tileY < tile * 2) {
				clipHeight = bottom - tileY - tile;
			}

			for (int tileX = x; tileX < right; tileX += tile) {
				int column = 1;
				if (tileX == x) {
					column--;
				} else if (tileX + tile >= right) {
					column++;
					tileX = right - tile;
				}

				int clipWidth = tile;
				if (right - tileX > tile && right - tileX < tile * 2) {
					clipWidth = right - tileX - tile;
				}

				int part;
				// Corner substitution: bit 1 turns the top-left corner into a left side, bit 2
				// top-right into right side, bit 4 bottom-left into left side, bit 8 bottom-right
				// into right side. This lets stacked frames join without corners between them.
				if ((part = row * 3 + column) == 0 && (edges & 1) != 0) {
					part += 3;
				} else if (part == 2 && (edges & 2) != 0) {
					part += 3;
				} else if (part == 6 && (edges & 4) != 0) {
					part -= 3;
				} else if (part == 8 && (edges & 8) != 0) {
					part -= 3;
				}

				int frame = part + base;
				if (!clipping) {
					graphics.setClip(tileX, tileY, clipWidth, clipHeight);
				} else {
					intersectClip(graphics, tileX, tileY, clipWidth, clipHeight);
				}

				graphics.drawImage(frameImage, tileX - frame % 3 * tile, tileY - frame / 3 * tile,
						Graphics.TOP | Graphics.LEFT);
			}
		}

		popClip(graphics, saved);
	}

	private static void tickAnimation(int elapsed) {

		if (dialogActive == 2 && columnCount3 == 0) {
			// Flips on every tick while this holds.
			isAutoRepeat = !isAutoRepeat;
		}

		// Pulse the cursor brightness between 0 and 100.
		if (cursorStep == -7 && cursorBottom > 0 || cursorStep == 7 && cursorBottom < 100) {
			if ((cursorBottom += cursorStep * computeSteps(elapsed, 60, 5)) > 100) {
				cursorBottom = 100;
			}

			if (cursorBottom < 0) {
				cursorBottom = 0;
			}
		} else {
			cursorStep = -cursorStep;
		}

		resetScreen(elapsed);
		boolean busy = updateState(elapsed);

		// Sprites move only when updateState reports idle and no dialog is open.
		if (!busy && dialogActive == 0 && entityTable != null) {
			for (int index = 0; index < entityTable.length; index++) {
				updateSprite(index, elapsed);
			}
		}
	}

	private static void resetCursor() {
		cursorTop = -1;
		cursorRight = 20;
		cursorLeft = 0;

		if (getFlag(28)) {
			showText(getText(activeSlider + textOffset));
		}
	}

	private static int swapScreenMode(int state, int dialog) {
		// Returns the previous state so the caller can restore it.
		int previous = gameState;
		dialogActive = dialog;
		gameState = state;
		return previous;
	}

	private static void layoutList() {

		isHudVisible = true;

		if (frameImage == null) {
			loadIcons(64);
		}

		loadIcons(128);

		int glyphHeight = lineHeight2;

		itemHeight = glyphHeight + 2;

		if (labelPad != 3) {
			isAutoRepeat = true;
			hasScroll = false;

			layoutHeights();

			if (lineLayout != null && lineLayout[0] > 1) {
				rowHeight *= lineLayout[0];
				lineHeight += rowHeight - 1;
			}

			// Side margin is 3 px for labelPad 1 and 8 px otherwise; on a 240 px screen that gives
			// 234 or 224.
			lineWidth = screenWidth - ((labelPad != 1 ? 8 : 3) << 1);
			lineX = screenWidth - lineWidth >> 1;

			if (labelPad == 0 || labelPad == 6) {
				hasScroll = labelPad == 0;

				int available;
				if (labelPad == 6) {
					available = screenHeight / 4;
				} else {
					available = screenHeight - 8 - rowHeight - getMenuHeight();
				}

				// compactMode marks that not all items fit, and then 18 px is reserved for the
				// scroll bar column.
				compactMode = (cursorPos = min(available / itemHeight, itemCount)) < itemCount;
				bestTime = lineWidth - 2 - 32 - (compactMode ? 18 : 0);
				lineHeight = cursorPos * itemHeight + 8 + rowHeight;

				if (labelPad == 6) {
					lineY = screenHeight - lineHeight - 2;
					lineWidth = screenWidth - 6;
					lineX = screenWidth - lineWidth >> 1;
				} else {
					lineY = (screenHeight - lineHeight - getMenuHeight() >> 1) + getMenuHeight();
				}
			}
		}

		itemWidths = new int[itemCount];
		itemOffsets = new int[itemCount];

		deltaTime = 0;
		frameBudget = 0;
		for (int item = 0; item < itemCount; item++) {

			itemWidths[item] = measureText(0, itemLabels[item], 0, itemLabels[item].length);

			itemOffsets[item] = 0;
			// Only item types 1, 2 and 4 reserve a leading offset. deltaTime only grows, so an
			// item gets an offset only when it raises the maximum.
			if (itemTypes[item] == 1 || itemTypes[item] == 2 || itemTypes[item] == 4) {
				if (itemWidths[item] > frameBudget)
					frameBudget = itemWidths[item];

				if (itemTypes[item] == 1 && deltaTime < 15)
					itemOffsets[item] = deltaTime = 15;

				if (itemTypes[item] == 2 && deltaTime < 45)
					itemOffsets[item] = deltaTime = 45;

				if (itemTypes[item] == 4 && deltaTime < arrowImage.getHeight())
					itemOffsets[item] = deltaTime = 40;
			}
		}

		contentWidth2 = deltaTime + frameBudget;

		cursorTop = -1;
		cursorLeft = 0;
		cursorRight = 20;

		if (labelPad != 0 && labelPad != 6) {
			if (labelPad == 1) {
				if (maxListHeight == -1) {
					initListHeight(-1);
				}

				bestTime = 0;

				for (int item = 0; item < itemCount; item++) {
					if (itemWidths[item] > bestTime) {
						bestTime = itemWidths[item];
					}
				}

				int repeat = 1;
				compactMode = false;
				int passes = 0;

				// Fit the grid once, then once more if a scroll bar became necessary.
				while (repeat != 0) {
					passes++;

					// Each cell is the widest label plus 6 px. Example: lineWidth 234 and bestTime
					// 50 give 230 / 56 = 4 columns; 10 items then need 3 rows.
					if ((columnCount4 = (lineWidth - 4 - (compactMode ? 18 : 0)) / (2 + bestTime + 2 + 2)) == 0) {
						columnCount4 = 1;
					}

					columnCount3 = columnsTotal = itemCount / columnCount4 + min(itemCount % columnCount4, 1);

					if ((cursorPos = min((maxListHeight - rowHeight) / itemHeight, columnsTotal)) <= 0) {
						initListHeight(-1);
					}

					if (cursorPos > itemCount) {
						cursorPos = itemCount;
					}

					if (cursorPos <= 0) {
						cursorPos = 1;
					}

					if (cursorPos < columnsTotal) {
						compactMode = true;
						repeat = 1;
					} else {
						compactMode = false;
						repeat = 0;
					}

					if (passes > 1) {
						repeat = 0;
					}
				}

				// A single column lets an item span the whole line except margins and the bar.
				if (columnCount4 == 1) {
					bestTime = lineWidth - 32 - 2 - (compactMode ? 18 : 0);
				}

				int columns = columnCount4;
				int rows = columnsTotal;
				int count = itemCount;
				int row = 0;
				int column = 0;

				gridCells = new int[columns][rows];
				columnCounts = new int[rows];

				for (int r = 0; r < rows; r++) {
					columnCounts[r] = 0;
					for (int c = 0; c < columns; c++) {
						gridCells[c][r] = -1;
					}
				}

				// Items fill column by column. A column stops growing once the items left equal
				// the columns left, so no column stays empty. Example with 4 columns, 3 rows and
				// 10 items: columns get 3, 3, 3 and 1.
				for (int item = 0; item < count; item++) {
					gridCells[column][row] = item;
					columnCounts[row]++;

					if (row < rows - 1 && count - item > columns - column) {
						row++;
					} else {
						row = 0;
						column++;
					}
				}

				lineHeight = cursorPos * itemHeight + 8 + rowHeight;
				lineY = screenHeight - lineHeight - 2;
			}

			return;
		}

		// Only labelPad 0 and 6 reach here; they always lay out one column.
		columnCount4 = 1;
		sliderSteps = new int[2];
	}

	private static void initListHeight(int unused) {
		maxListHeight = screenHeight / 3;
	}

	private static void layoutHeights() {
		elapsedSec = lineHeight2;
		// Example: lineHeight2 12 gives rowHeight 16 and menuStart 30. lineHeight accumulates, so
		// calling this again grows it again.
		menuStart = lineHeight2 + 3 << 1;
		rowHeight = elapsedSec + 4;
		lineHeight += rowHeight;
	}

	private static void runMenu() {
		prepareLoop(0, 0, 3, 160, -1, 0, false);

		// 20 ms per frame until flag 0 is set; bit 0 of the key state drives auto-repeat.
		while (!enabledFlags[0]) {
			int keys = stepTween(0);
			repaintNow();
			waitFrame(20);

			isAutoRepeat = (keys & 1) == 1;
			tickAnimation(20);
		}

		isAutoRepeat = true;
	}

	private static void saveConfig() {
		setOverlay(2);

		try {
			DataOutputStream rms_handler;

			(rms_handler = openOutputStream("config", false)).writeBoolean(getFlag(2));
			rms_handler.writeBoolean(getFlag(3));
			rms_handler.writeBoolean(getFlag(0));
			// Written as a short, so lastHeight keeps only its low 16 bits.
			rms_handler.writeShort(lastHeight);

			rms_handler.writeBoolean(getFlag(9));
			rms_handler.writeBoolean(getFlag(8));

			rms_handler.writeInt(achievedMask);
			rms_handler.writeInt(bonusLevel);
			rms_handler.writeInt(bonusCount);
			rms_handler.writeInt(bonusTimer);
			rms_handler.writeInt(bonusStreak);
			rms_handler.writeInt(bonusTotal);

			rms_handler.writeByte(difficulty);
			rms_handler.writeByte(fontId2);
			rms_handler.writeByte(climate);
			rms_handler.writeBoolean(isNight);

			rms_handler.writeBoolean(hidden);
			rms_handler.writeInt(lastSessionId);

			flushRecords();
		} catch (Exception e) {
		}

		setOverlay(-1);
	}

	private static boolean hasConfig() {
		return hasRecordStore("config");
	}

	private static boolean loadConfig() {

		boolean loaded = false;

		// Defaults for flags 9 and 8 apply when no record exists. If a read fails partway, the
		// values read so far stay applied and false is returned.
		setFlag(9, true, false);
		setFlag(8, false, false);
		if (hasRecordStore("config")) {
			try {
				DataInputStream reader;

				boolean sound = (reader = openInputStream("config")).readBoolean();
				boolean wall = reader.readBoolean();
				isPanelBusy = reader.readBoolean();

				setFlag(2, sound, false);
				setFlag(3, wall, false);
				setFlag(0, isPanelBusy, false);

				lastHeight = reader.readShort();

				setFlag(9, reader.readBoolean(), false);
				setFlag(8, reader.readBoolean(), false);

				lastBestScore = achievedMask = reader.readInt();

				bonusLevel = reader.readInt();
				bonusCount = reader.readInt();
				bonusTimer = reader.readInt();
				bonusStreak = reader.readInt();
				bonusTotal = reader.readInt();

				difficulty = reader.readByte();
				fontId2 = reader.readByte();
				climate = reader.readByte();

				isNight = reader.readBoolean();

				hidden = reader.readBoolean();
				lastSessionId = reader.readInt();

				reader.close();

				loaded = true;
			} catch (Exception error) {

			}
		}

		return loaded;
	}
}
