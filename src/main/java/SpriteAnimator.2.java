/*
 * Lays out and paints dialog boxes and item menus on a MIDP canvas, keeping all layout, scroll and
 * animation state in static fields shared with `Ui`. `setContent` flows text through
 * `Ui.layoutText`, counts its pages, stores the style flags and then sizes the box with
 * `computeBox`. `moveCursor` pages that text on key input and resizes the box after each step.
 * `paint` redraws the item list or grid each frame and advances the selected label's marquee and
 * the footer soft-key slide. `setPlacement` chooses the footer glyphs that `drawFooter` later
 * shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimator {
	/**
	 * Page count found by layoutLines, one more than the number of nextPage steps it took;
	 * moveCursor never moves bottomMargin above this value.
	 */
	private static long[] frameTimes;
	private static int[] frameStarts;
	private static int[] frameEnds;
	private static int[] animIds;
	public static int[] colorBuffer;
	private static boolean paused = false;
	private static int depth = 0;
	private static int bonusCount = 0;
	private static boolean dirty;
	private static int activeCount;
	private static int bonusX;
	private static boolean footerPinned = false;
	private static boolean titlePinned = false;
	private static boolean hasMoreItems = false;
	public static int buttonY = 141;
	private static int boxWidth;
	private static int boxHeight;
	private static int boxX;
	private static int boxY;
	private static int itemOffsetX;
	private static int minBoxHeight;
	public static int lineHeight;
	private static int inputFlags;
	/**
	 * Index of the page shown, kept between 0 and inputFlags as moveCursor pages forward and back.
	 */
	private static int bottomMargin;
	private static boolean autoRepeat = true;
	/**
	 * Footer slide offset: positive values keep the label in its resting row, and negative values
	 * push it that many pixels down.
	 */
	private static int animOffset;
	private static int titleWidth;
	/**
	 * Footer label text chosen by setPlacement; an empty array stops drawFooter from drawing.
	 */
	private static char[] glyphBuffer;
	private static long lastTickMillis = 0L;
	private static boolean titleActive = false;
	private static char[] bannerChars;
	private static Image backgroundImage;
	private static char[] checkGlyph = new char[] { '\u00a8' };
	public static final char[] cancelChars = new char[] { '\u00ac' };
	private static char[] cancelGlyph = new char[] { ']' };
	/**
	 * Layout record from Ui.layoutText: index 5 is read as a width, index 7 as a height and index
	 * 14 as the sequence value copied into currentSequence.
	 */
	private static int[] layoutInfo;
	public static int currentSequence;
	private static boolean blinkOn = true;
	private static int layoutMode = 0;
	public static char[] textChars;
	public static int[] fontWidths;
	public static int[] labelMetrics;
	public static boolean titleScrolling;
	private static boolean keyEnabled = true;
	/**
	 * Horizontal scroll offset of the selected label's marquee, zero or negative.
	 */
	private static int gameState;
	/**
	 * Marquee direction, -1 or 1, added to gameState on each moving frame.
	 */
	private static int lastKey;
	private static int marqueePause;
	private static int focusPulse = 0;
	private static boolean footerDirty = false;
	/**
	 * Frames still to skip before the footer is drawn; -1 means no wait is armed.
	 */
	private static int pendingFrames = -1;
	private static int hoverIndex;
	private static int anchorIndex;
	private static int scrollDelay;
	private static int barHeight;
	private static int rowHeight;
	private static boolean dualLine;
	private static int contentWidth;
	private static int maxContentWidth;
	private static int iconWidth;
	private static int clipWidth;
	private static int[] itemWidths;
	private static int columnCount;
	private static boolean loadingVisible = false;
	private static int animationState;

	/**
	 * The mode chooses the wrap width and height. Ui.style must be set before computeBox, because
	 * in mode 2 computeBox reads the flags from it.
	 */
	public static final void setContent(char[] text, int mode, int flags) {
		layoutMode = mode;
		setFocus(true);
		setPlacement(autoRepeat);
		Ui.dialogText = text;
		if (text == null) {
			layoutInfo = null;
			return;
		}
		switch (mode) {
		case 0:
		case 3:
			layoutInfo = Ui.layoutText(text, (char) 0, Ui.screenWidth - 4, Ui.screenHeight >> 1, 0, 0, true);
			currentSequence = -1;
			break;
		case 1:
			layoutInfo = Ui.layoutText(text, (char) 0, Ui.screenWidth - 4 - 16
					- Ui.spriteWidth(4), (Ui.screenHeight - 18) / 3, 0, Ui.lineSpacing(0) + 1, true);
			layoutLines(text);
			break;
		case 2: {
			// lay out without the portrait first; if the text does not fit, lay it out again narrower
			boolean retry = true;
			boolean withPortrait = false;
			while (retry) {
				// 0x80000 gives a height of 100000, so the text is treated as having no height
				// limit, and the portrait width is not reserved.
				if ((flags & 0x80000) != 0) {
					layoutInfo = Ui.layoutText(text, (char) 0, Ui.screenWidth - 4 - 16,
							100000, 0, Ui.lineSpacing(0) + 1, true);
				} else if ((flags & 0x20000) == 0) {
					layoutInfo = Ui.layoutText(text, (char) 0,
							Ui.screenWidth - 4 - 16 - (withPortrait ? Ui.spriteWidth(4) : 0),
							Ui.screenHeight - 2 - getLogoBottom(), 0,
							Ui.lineSpacing(0) + 1, true);
				} else {
					layoutInfo = Ui.layoutText(text, (char) 0,
							Ui.screenWidth - 4 - 16 - (withPortrait ? Ui.spriteWidth(4) : 0),
							Ui.screenHeight - barHeight - 2 - 2 - getLogoBottom(), 0,
							Ui.lineSpacing(0) + 1, true);
				}
				if (!withPortrait && retry) {
					retry = withPortrait = !Ui.atEnd(layoutInfo);
					continue;
				}
				retry = false;
			}
			layoutLines(text);
			break;
		}
		default:
			break;
		}
		currentSequence = layoutInfo[14];
		Ui.style = flags;
		computeBox(mode);
	}

	/**
	 * Pages forward until Ui.atEnd, counting the steps in inputFlags. It then calls prevPage once
	 * more than that count to go back: for example, two forward steps give inputFlags 3 and three
	 * prevPage calls.
	 */
	private static void layoutLines(char[] text) {
		inputFlags = 0;
		bottomMargin = 0;
		while (!Ui.atEnd(layoutInfo)) {
			Ui.nextPage(text, layoutInfo);
			inputFlags++;
		}
		for (int i = ++inputFlags; i > 0; i--) {
			Ui.prevPage(text, layoutInfo);
		}
	}

	/**
	 * A value of -1 leaves out that part, and ", " is added only when both parts are present. For
	 * example, a price and no charges gives just the price text.
	 */
	public static final void setLabels(int mPrice, int mCharges,
			boolean scrolling) {
		titleScrolling = scrolling;
		StringBuffer temp = new StringBuffer();
		if (mPrice != -1) {
			temp.append(Ui.getText(mPrice));
		}
		if (mPrice != -1 && mCharges != -1) {
			temp.append(", ");
		}
		if (mCharges != -1) {
			temp.append(Ui.getText(mCharges));
		}
		textChars = null;
		if (temp.length() > 0) {
			textChars = new char[temp.length()];
			temp.getChars(0, temp.length(), textChars, 0);
			textChars = parseColorTags(textChars, -16731968);
			// When parseColorTags leaves no colour runs, a single run is used that spans the whole
			// text in the default colour.
			if (colorBuffer == null) {
				colorBuffer = new int[2];
				colorBuffer[0] = temp.length();
				colorBuffer[1] = -16731968;
			}
			fontWidths = colorBuffer;
		}
		if (textChars != null) {
			// Laid out with very large bounds so that it stays on one line. The width at index 5
			// is then replaced by the measured width of the characters.
			labelMetrics = Ui.layoutText(textChars, (char) 0, 10000, 1000, 0, 2, true);
			labelMetrics[5] = Ui.charsWidth(0, textChars, 0, textChars.length);
		}
		hoverIndex = 0;
		anchorIndex = -1;
		scrollDelay = 20;
		initLayout2();
	}

	/**
	 * Because subtraction binds tighter than the shift, `Ui.screenWidth - boxWidth >> 1` centres
	 * the box: a screen 176 wide with a box 172 wide gives boxX 2. Most cases keep the box 18
	 * pixels above the bottom edge.
	 */
	private static void computeBox(int mode) {
		switch (mode) {
		case 1:
			boxWidth = Ui.screenWidth - 4;
			boxHeight = layoutInfo[7] + 5;
			// The box is raised to minBoxHeight only when layoutInfo[2] is less than
			// layoutInfo[0].
			if (layoutInfo[2] < layoutInfo[0] && boxHeight < minBoxHeight) {
				boxHeight = minBoxHeight;
			}
			boxX = Ui.screenWidth - boxWidth >> 1;
			boxY = Ui.screenHeight - boxHeight - 18;
			return;
		case 2:
			switch (Ui.style & 0xf0000) {
			case 0:
				boxWidth = Ui.screenWidth - 4;
				boxHeight = layoutInfo[7] + 5;
				if (layoutInfo[2] < layoutInfo[0] && boxHeight < minBoxHeight) {
					boxHeight = minBoxHeight;
				}
				boxX = Ui.screenWidth - boxWidth >> 1;
				boxY = Ui.screenHeight - boxHeight - 18;
				return;
			case 131072:
				boxWidth = Ui.screenWidth - 4;
				// The box fills the space between the logo and the bar. Working through the
				// numbers, boxY always comes out as getLogoBottom() + 1 + barHeight, since the two
				// heights differ by 2 * barHeight.
				boxHeight = Ui.screenHeight - barHeight - 2 - getLogoBottom();
				boxY = getLogoBottom()
						+ 1
						+ (Ui.screenHeight + barHeight - 2 - getLogoBottom() - boxHeight >> 1);
				boxX = 2;
				return;
			case 262144:
				boxWidth = Ui.screenWidth - 30;
				boxHeight = layoutInfo[7];
				boxY = 15;
				boxX = 15;
				return;
			default:
				boxWidth = layoutInfo[5];
				boxHeight = layoutInfo[7];
				boxX = Ui.screenWidth - boxWidth >> 1;
				boxY = Ui.screenHeight - boxHeight - 18;
				return;
			}
		case 3:
			boxWidth = Ui.screenWidth - 4;
			boxHeight = minBoxHeight;
			boxX = Ui.screenWidth - boxWidth >> 1;
			boxY = Ui.screenHeight - boxHeight - 18;
			break;
		default:
			break;
		}
	}

	/**
	 * In mode 0 the screen is refreshed only when style 3 gets key 1 or 3, which also resets
	 * currentSequence to 0. In mode 2 only keys 1, 3, 9 and 10 page the text: key 1 goes back and
	 * the others go forward.
	 */
	public static final void moveCursor(int delta, int mode) {
		switch (mode) {
		case 0:
			currentSequence -= delta;
			if (Ui.style == 3
					&& (Ui.keyCode == 1 || Ui.keyCode == 3)) {
				currentSequence = 0;
				break;
			}
			return;
		case 2: {
			if (Ui.keyCode == Ui.backKey) {
				Ui.closeRequested = true;
				Ui.confirmed = true;
				return;
			}
			if (Ui.keyCode != 9 && Ui.keyCode != 10
					&& Ui.keyCode != 3 && Ui.keyCode != 1) {
				return;
			}
			boolean ascending = Ui.keyCode != 1;
			// Paging forward from the last page closes the dialog. Only keys 9 and 10 confirm it,
			// so key 3 closes it without confirming.
			if (ascending && Ui.atEnd(layoutInfo)) {
				Ui.closeRequested = true;
				Ui.confirmed = Ui.keyCode == 9 || Ui.keyCode == 10;
				break;
			}
			if (ascending) {
				Ui.nextPage(Ui.dialogText, layoutInfo);
				if (bottomMargin < inputFlags) {
					bottomMargin++;
				}
			} else {
				Ui.prevPage(Ui.dialogText, layoutInfo);
				if (bottomMargin > 0) {
					bottomMargin--;
				}
			}
			// The box is resized because its height comes from layoutInfo[7], which changes with
			// the page shown.
			computeBox(mode);
			System.currentTimeMillis();
			// pageMark is set only the first time, while it still holds -1.
			if (Ui.pageMark == -1) {
				Ui.pageMark = layoutInfo[14];
			}
			break;
		}
		default:
			return;
		}
		Ui.refresh();
	}

	/**
	 * Width and height of -1 mark the box as not yet sized.
	 */
	public static final void init() {
		Ui.backKey = 11;
		keyEnabled = Ui.deviceType != 7;
		lineHeight = Ui.fontHeight(0) + Ui.lineSpacing(0);
		boxHeight = -1;
		boxWidth = -1;
	}

	/**
	 * Style 3 draws the menu and the two bottom-corner labels for items 0 and 1. Other styles draw
	 * a title bar, a body box overlapping it by one pixel, and the rows or grid cells of items.
	 */
	public static final void paint() {
		if (Ui.itemLabels == null) {
			return;
		}
		Graphics g = Ui.graphics;
		if (Ui.style != 3 && loadingVisible) {
			paintLoading(g);
		}
		if (Ui.style != 3) {
			if (Ui.dialogText != null) {
				drawBox(g, 1, 12, boxX, boxY, boxWidth, barHeight);
				Ui.setTextColor(0, Ui.titleColor);
				Ui.drawLayout(boxX, boxY + 2, 16711935, 1, Ui.dialogText, layoutInfo, null);
			}
			drawBox(g, 0, 3, boxX, boxY + barHeight - 1,
					boxWidth, boxHeight - barHeight + 1);
			// In list styles the window is first moved down until the selected row is visible.
			if (Ui.style != 1 && Ui.selectedIndex > Ui.visibleRows + Ui.scrollTop - 1) {
				Ui.scrollTop = Ui.selectedIndex - (Ui.visibleRows - 1);
			}
			// Steps scrollTop one row at a time until focusRow is inside the window. For example,
			// focusRow 7, scrollTop 2 and visibleRows 4 end with scrollTop 4.
			for (boolean firstLoop = true; firstLoop;) {
				firstLoop = false;
				if (Ui.focusRow >= Ui.scrollTop + Ui.visibleRows) {
					firstLoop = true;
					Ui.scrollTop++;
				} else if (Ui.focusRow < Ui.scrollTop) {
					firstLoop = true;
					Ui.scrollTop--;
				}
			}

			int row = 0;
			int column = 0;
			int ox = boxX + (dualLine ? 12 : 3);
			int boxMax = boxWidth - (dualLine ? 24 : 6);
			// The grid (style 1) walks every item and skips rows outside the window later. List
			// styles walk only the visible rows.
			for (int index = Ui.style == 1 ? 0 : Ui.scrollTop; index < (Ui.style == 1 ? Ui.itemCount
					: Ui.scrollTop + Ui.visibleRows); index++) {
				int item = index;
				if (index > Ui.itemCount - 1) {
					break;
				}
				int itemX;
				int itemY;
				if (Ui.style != 1) {
					itemX = boxX + 6 + (dualLine ? 6 : 0);
					itemY = boxY + (index - Ui.scrollTop) * rowHeight + 3 + barHeight;
					if (Ui.itemTypes[item] != 1
							&& Ui.itemTypes[item] != 2
							&& Ui.itemTypes[item] != 4) {
						// Plain labels are centred when they fit and left-aligned when they don't.
						// For example, contentWidth 100 and label width 60 give an offset of 20.
						if (itemWidths[item] <= contentWidth) {
							itemOffsetX = contentWidth - itemWidths[item] >> 1;
						} else {
							itemOffsetX = 0;
						}
					} else {
						// maxContentWidth is clamped to contentWidth once, and clipWidth is
						// reduced by the same amount. The change persists across frames.
						if (maxContentWidth > contentWidth) {
							clipWidth -= maxContentWidth - contentWidth;
							maxContentWidth = contentWidth;
						}
						itemOffsetX = (contentWidth - maxContentWidth >> 1)
								+ (itemWidths[item] < clipWidth ? clipWidth - itemWidths[item] : 0);
					}
				} else {
					item = index;
					// Each grid cell is an equal share of the inner width, with 12 more pixels
					// removed when dualLine is set.
					int cellWidth = (boxWidth - 2 - 2 - (dualLine ? 12 : 0)) / Ui.columns;
					itemOffsetX = cellWidth - itemWidths[item] >> 1;
					if (Ui.columns == 1 && itemWidths[item] > contentWidth) {
						itemOffsetX = 0;
					}
					itemX = boxX + 1 + cellWidth * column + 1;
					itemY = boxY + (row - Ui.scrollTop) * rowHeight + 3 + barHeight;
					ox = boxX + 1 + cellWidth * column + (cellWidth - contentWidth >> 1);
					boxMax = contentWidth + 2;
				}
				if (Ui.itemTypes[item] == 0) {
					Ui.setClip(g, itemX + itemOffsetX - 1, itemY, contentWidth + 2,
							rowHeight);
				} else {
					Ui.setClip(g, itemX + itemOffsetX - 1, itemY, contentWidth
							- iconWidth + 2, rowHeight);
				}
				int drawWidth = contentWidth;
				if (Ui.itemTypes[item] != 0) {
					drawWidth = itemWidths[item] > clipWidth ? clipWidth
							: itemWidths[item];
				}
				// the selected label scrolls back and forth when it is wider than its cell
				if (item == Ui.selectedIndex
						&& itemWidths[item] - drawWidth > 2) {
					// The marquee moves one pixel per frame until the label's far edge shows, then
					// reverses and waits 20 frames. For example, label width 80 and drawWidth 60
					// moving left stop at gameState -20.
					if ((lastKey == -1 && drawWidth - gameState < itemWidths[item])
							|| (lastKey == 1 && gameState < 0)) {
						if (marqueePause == 0) {
							gameState += lastKey;
						} else {
							marqueePause--;
						}
					} else {
						lastKey = -lastKey;
						marqueePause = 20;
					}
				}
				if (Ui.style == 1) {
					int itemRow = row;
					// Cells fill down a column until columnCount rows are used or the remaining
					// items fit one per remaining column; then the next column starts.
					if (row < columnCount - 1
							&& Ui.itemCount - item > Ui.columns - column) {
						row++;
					} else {
						row = 0;
						column++;
					}
					// The row position is advanced before this skip, so hidden rows still keep the
					// grid layout consistent.
					if (itemRow < Ui.scrollTop
							|| itemRow >= Ui.scrollTop + Ui.visibleRows) {
						continue;
					}
				}
				int baseColor;
				if (Ui.itemColors[item] != -1) {
					baseColor = Ui.itemColors[item];
				} else {
					baseColor = -9852928;
				}
				int col;
				if (!Ui.itemDisabled[item]) {
					col = item == Ui.selectedIndex ? Ui.blendColor(-10240, -37632,
							focusPulse) : baseColor;
				} else {
					col = item == Ui.selectedIndex ? Ui.blendColor(-15846620,
							-11506597, focusPulse) : -11506597;
				}
				Ui.setTextColor(0, col);
				if (index == Ui.selectedIndex) {
					g.setColor(-14934265);
					Ui.setClip(g, ox - 1, itemY, boxMax + 2,
							rowHeight);
					g.fillRect(ox - 1, itemY, boxMax + 2, rowHeight);
				}
				if (Ui.itemTypes[item] == 0) {
					Ui.setClip(g, itemX + itemOffsetX, itemY, contentWidth,
							rowHeight);
				} else {
					Ui.setClip(g, itemX + itemOffsetX, itemY, contentWidth
							- iconWidth, rowHeight);
				}
				// When blinkOn is false, the selected label is hidden, which makes it blink.
				if (blinkOn || index != Ui.selectedIndex) {
					Ui.drawChars(0, Ui.itemLabels[item], 0,
							Ui.itemLabels[item].length,
							itemX
									+ itemOffsetX
									+ (item == Ui.selectedIndex ? gameState : 0),
							itemY + (rowHeight - lineHeight >> 1));
				}
				if (Ui.itemTypes[item] != 0) {
					int lx = itemWidths[item] > clipWidth ? clipWidth
							: itemWidths[item];
					switch (Ui.itemTypes[item]) {
					case 1: {
						// check box
						int left = itemX + itemOffsetX + lx + 3;
						boolean fill = Ui.itemValues[item] == 1;
						int markWidth = Ui.charWidth(0, checkGlyph[0], false);
						// The 9-pixel box is centred vertically in a text line, and the check
						// glyph is centred in its width.
						int top = itemY + 1 + (Ui.fontHeight(0) + Ui.lineSpacing(0) - 9 >> 1);
						Ui.setClip(g, left, top, 10, 10);
						g.setColor(-16777216);
						g.drawRect(left + 1, top + 1, 8, 8);
						g.setColor(col);
						g.drawRect(left, top, 8, 8);
						if (fill) {
							Ui.setTextColor(0, col);
							Ui.drawChars(0, checkGlyph, 0, 1,
									left + (9 - markWidth >> 1), top - 1);
						}
						break;
					}
					case 2: {
						// slider; the upper 16 bits of the range hold the maximum value
						int left = itemX + itemOffsetX + lx + 3;
						// fillWidth is value * 18 / maximum: value 5 out of 10 fills 9 pixels. A
						// zero maximum makes the division throw.
						int fillWidth = Ui.itemValues[item] * 18
								/ (Ui.itemRanges[item] >> 16);
						int top = itemY + 1 + (Ui.fontHeight(0) + Ui.lineSpacing(0) - 8 >> 1);
						Ui.setClip(g, left, top, 23, 9);
						g.setColor(-16777216);
						g.drawRect(left + 1, top + 1, 21, 7);
						g.fillRect(left + 3, top + 3, fillWidth, 5);
						g.setColor(col);
						g.drawRect(left, top, 21, 7);
						g.fillRect(left + 2, top + 2, fillWidth, 4);
						break;
					}
					case 4:
						// The image is a strip of frames as wide as the image is tall. Shifting it
						// left by (value + 1) frames shows frame value + 1 inside the clip, so
						// value -1 shows the first frame and values below -1 draw nothing.
						if (Ui.itemValues[item] >= -1) {
							g.setClip(itemX + itemOffsetX + lx + 3,
									itemY + 1, backgroundImage.getHeight(),
									backgroundImage.getHeight());
							g.drawImage(backgroundImage,
									itemX + itemOffsetX + lx + 3
											- (Ui.itemValues[item] + 1)
											* backgroundImage.getHeight(),
									itemY + 1, 20);
							if (index == Ui.selectedIndex) {
								g.drawImage(backgroundImage,
										itemX + itemOffsetX + lx + 3
												- (Ui.itemValues[item] + 1)
												* backgroundImage.getHeight(),
										itemY + 1, 20);
							}
						}
						break;
					default:
						break;
					}
				}
			}

			// The scroll bar takes percentages. With a single item, the divisor itemCount - 1 is
			// zero.
			if (dualLine && Ui.style != 3) {
				drawScrollBar(g, Ui.selectedIndex != 0, Ui.selectedIndex < Ui.itemCount - 1,
						100 * Ui.visibleRows / Ui.itemCount,
						100 * Ui.selectedIndex / (Ui.itemCount - 1), false, false);
			}
		} else {
			paintMenu();
			drawSides(0, itemWidths[0], 1, itemWidths[1]);
		}
		if (titleActive || titlePinned) {
			drawTitleScroll();
		}
		if (footerDirty || footerPinned) {
			drawFooter();
		}
		// The clip is reset to the full screen so that later drawing is not limited by the last
		// clip set here.
		Ui.setClip(g, 0, 0, Ui.screenWidth, Ui.screenHeight);
	}

	/**
	 * A negative width means the label is measured here. Both boxes are x wide, with x the wider
	 * label plus 10. They extend 5 pixels past the screen edges, so only their inner sides show.
	 */
	private static void drawSides(int mItem1, int mWidth1, int mItem2,
			int mWidth2) {
		Graphics g = Ui.graphics;
		if (mWidth1 < 0) {
			mWidth1 = Ui.charsWidth(0, Ui.itemLabels[mItem1], 0,
					Ui.itemLabels[mItem1].length);
		}
		if (mWidth2 < 0) {
			mWidth2 = Ui.charsWidth(0, Ui.itemLabels[mItem2], 0,
					Ui.itemLabels[mItem2].length);
		}
		int x = Ui.max(mWidth1, mWidth2) + 10;
		int y = Ui.screenHeight - rowHeight;
		Ui.setTextColor(0, -9852928);
		drawBox(g, 0, 13, -5, y - 1, x + 5, rowHeight + 2);
		if (blinkOn || mItem1 != Ui.selectedIndex) {
			Ui.drawChars(0, Ui.itemLabels[mItem1], 0,
					Ui.itemLabels[mItem1].length, x - mWidth1 >> 1, y
							+ (rowHeight - lineHeight >> 1) + 1);
		}
		drawBox(g, 0, 14, Ui.screenWidth - x, y - 1, x + 5, rowHeight + 2);
		if (blinkOn || mItem2 != Ui.selectedIndex) {
			Ui.drawChars(0, Ui.itemLabels[mItem2], 0,
					Ui.itemLabels[mItem2].length, Ui.screenWidth - x + (x - mWidth2 >> 1), y
							+ (rowHeight - lineHeight >> 1) + 1);
		}
	}

	/**
	 * Later assignments override earlier ones: option 28 always clears the glyphs, and before that
	 * a zero commandCount or state 7 forces cancelChars. animOffset is set to its start value so
	 * that drawFooter restarts its two-second timer.
	 */
	public static final void setPlacement(boolean state) {
		autoRepeat = state;
		footerDirty = true;
		animOffset = 3 * rowHeight;
		lastTickMillis = System.currentTimeMillis();
		if (!state) {
			glyphBuffer = Ui.deviceType != 5 ? cancelGlyph
					: new char[0];
		} else if (!Ui.hasOption(28)) {
			glyphBuffer = Ui.getText(148);
		}
		switch (layoutMode) {
		case 0:
		case 2:
			if (currentState() == 6) {
				glyphBuffer = new char[0];
				break;
			}
			// When there are more items and the device type is not 9, the glyphs chosen above are
			// kept.
			if (hasMoreItems && Ui.deviceType != 9) {
				break;
			}
			glyphBuffer = cancelChars;
			break;
		case 1:
			glyphBuffer = new char[0];
			break;
		default:
			break;
		}
		if (currentState() == 7) {
			glyphBuffer = cancelChars;
		}
		if (Ui.commandCount == 0) {
			glyphBuffer = cancelChars;
		}
		if (Ui.hasOption(28)) {
			glyphBuffer = new char[0];
		}
		titleWidth = Ui.charsWidth(0, glyphBuffer, 0,
				glyphBuffer.length);
	}

	/**
	 * Every early return leaves pendingFrames at 2, so after being suppressed the footer skips two
	 * drawable frames before it shows. For example, delay 2 becomes 1, delay 1 becomes 0, and then
	 * it draws.
	 */
	private static void drawFooter() {
		int delay = pendingFrames;
		pendingFrames = 2;
		if (animationState == 100) {
			return;
		}
		if (Game.loaded && (Game.skipRequested || !Game.inBattle)) {
			return;
		}
		if (Game.skipRequested) {
			return;
		}
		if (layoutMode == 1) {
			return;
		}
		if (glyphBuffer.length <= 0) {
			return;
		}
		if (Game.isMenuOpen() && !autoRepeat) {
			return;
		}
		if (!Ui.pointerEnabled
				&& !hasMoreItems
				&& (Game.currentScreen == 0 || Game.currentScreen == 4)) {
			return;
		}
		pendingFrames = delay;
		if (delay > 0) {
			pendingFrames--;
			return;
		}
		// the soft-key label slides in from the bottom edge and out again after two seconds
		int y = Ui.screenHeight - rowHeight;
		int lastClip = Ui.saveClip(Ui.graphics);
		Ui.setClip(Ui.graphics, 0, 0, Ui.screenWidth, Ui.screenHeight);
		int w = titleWidth + 10;
		if (animOffset < 0) {
			y -= animOffset;
		}
		// The first drawn frame restarts the timer, so the two seconds count from when the footer
		// first appears.
		if (animOffset == 3 * rowHeight) {
			lastTickMillis = System.currentTimeMillis();
		}
		if (y < Ui.screenHeight) {
			animOffset -= 2;
		}
		if (System.currentTimeMillis() - lastTickMillis > 2000L) {
			animOffset = -40;
		}
		if (y >= Ui.screenHeight) {
			return;
		}
		drawBox(Ui.graphics, 0, 14, Ui.screenWidth - w, y, w + 5,
				rowHeight + 1);
		Ui.setTextColor(0, glyphBuffer == cancelChars ? -65536
				: -9852928);
		Ui.drawChars(0, glyphBuffer, 0, glyphBuffer.length, Ui.screenWidth
				- w + (w - titleWidth >> 1), y
				+ (rowHeight - lineHeight >> 1) + 1);
		Ui.restoreClip(Ui.graphics, lastClip);
	}

}
