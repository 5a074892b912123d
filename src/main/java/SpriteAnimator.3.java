/*
 * Lays out, paints and steps a modal menu or paged text box on a MIDP canvas, with all state held
 * in static fields shared with Canvas and Game. initLayout must run first: from Canvas's menu
 * type, item count and label widths it sets the box geometry, the title strip, the visible row
 * count and, for grid menus, a column-major item map. drawOverlay and paintBlinkingTitle then
 * paint the body box, a title that scrolls back and forth, a proportional scroll bar and a hint
 * label that slides off the bottom-left corner, which setFocus chooses and drawTitleScroll draws.
 * updateScroll advances the timers each tick, and handleKeyInput moves the page or the scroll
 * window in response to Canvas.lastKey.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the class holds the state of one menu at a time.
 */
public final class SpriteAnimator {
    private static long[] menuTimes;
    private static int[] menuValues;
    private static int[] menuKeys;
    private static int[] menuStates;
    private static int[] menuCounts;
    private static int[] menuTargets;
    private static boolean menuReady = false;
    private static long lastMenuTime = -1L;
    private static int menuCounter = 0;
    private static int menuStep = 0;
    private static int menuPhase = 0;
    private static int menuTick = 0;
    private static int menuDelay = 0;
    private static boolean menuActive;
    private static int menuPosX;
    private static int menuPosY;
    private static byte menuMode = 0;
    private static long menuStartTime;
    private static boolean menuLocked = false;
    private static boolean customHint = false;
    private static boolean menuHidden = false;
    private static char[] pendingText = null;
    public static int menuBase = 104;
    /**
     * Color for the title text, passed to Canvas.setFontColor in drawScrollingTitle.
     */
    public static int titleColor = -9852928;
    private static int bodyWidth;
    private static int bodyHeight;
    private static int boxX;
    private static int boxY;
    public static int textHeight;
    private static int maxNavigation;
    private static int navigation;
    private static char[] pressedItem;
    private static boolean visible = false;
    /**
     * Vertical countdown for the hint label: while it is zero or above the hint stays put, and
     * once it goes below zero the hint is pushed down by that many pixels.
     */
    private static int currentFrame;
    private static int labelWidth;
    private static char[] currentLabel;
    /**
     * Time in milliseconds when the hint was last shown, used for its two-second timeout.
     */
    private static long visCounter = 0L;
    private static Image markerImage;
    private static char[] upGlyph = {'\u00a6'};
    private static char[] downGlyph = {'\u00a7'};
    private static char[] selectGlyph = {'\u00a8'};
    private static char[] moreGlyph = {'\u00a9'};
    public static final char[] okChars = {'\u00aa'};
    public static final char[] cancelChars = {'\u00ac'};
    private static char[] backGlyph = {'['};
    /**
     * Paging state for Canvas.drawText and nextPage. A nonzero slot 3 means there is content
     * above, and slot 3 plus slot 2 equal to slot 0 means the end is shown.
     */
    private static int[] itemPageCache;
    public static int eventIndex;
    private static boolean active = true;
    private static long animStartTime;
    public static boolean confirmPending = false;
    public static boolean confirmed;
    private static int scrollDirection = 0;
    public static char[] titleText;
    public static int[] titleLines;
    private static int[] menuHeights;
    public static int[] titleInfo;
    public static boolean titleCentered;
    private static boolean confirmEnabled = true;
    private static int repeatCount;
    private static int repeatKey;
    private static int repeatDelay;
    /**
     * Ping-pong value kept between 0 and 100 by updateScroll.
     */
    private static int skipOffset = 0;
    /**
     * Step sign for skipOffset, either +7 or -7.
     */
    private static int skipScrollDirection = 7;
    /**
     * Frames to skip before the hint is drawn again. The starting value -1 lets it draw at once.
     */
    private static int menuSwitchCounter = -1;
    /**
     * Set when key 20 forces the hint to show; cleared when the hint times out or loses focus.
     */
    private static boolean alwaysTouched;
    /**
     * Grid of item indices indexed as [column][row], with -1 in empty cells.
     */
    private static int[][] itemMap;
    /**
     * Number of filled cells in each grid row.
     */
    private static int[] rowLengths;
    private static int titleScrollX;
    private static int titleScrollDir;
    private static int titlePause;
    private static boolean blinkPhase = false;
    private static long lastBlinkTime = System.currentTimeMillis();
    private static int titleClipHeight;
    private static int scrollBarOffset;
    private static int menuItemHeight;
    private static boolean needsScrollBar;
    private static int columnWidth;
    private static int entryWidth;
    private static int iconWidth;
    private static int labelMaxWidth;
    private static int[] labelWidths;
    private static int[] iconWidths;
    private static int rowTotal;
    private static int menuHeight = -1;
    private static boolean boxVisible = false;
    private static boolean layoutDone = false;
    private static int fadeLevel;
    /**
     * Per-entry animation data; each entry is advanced in updateScroll when no state handler
     * claims the tick.
     */
    public static short[][] frames;

    /**
     * Shows or hides the hint label. Showing it restarts the timer and sets currentFrame to three
     * row heights, which drawTitleScroll counts down by 2 per frame before sliding the hint out.
     * For example, with a row height of 14 the hint holds still for 21 frames.
     */
    private static void setFocus(boolean newFocus) {
        visible = newFocus;
        visCounter = System.currentTimeMillis();
        if (newFocus) {
            currentFrame = 3 * menuItemHeight;
            // With a custom hint, the label depends only on input mode 5; otherwise
            // scrollDirection picks the glyph.
            if (customHint && Canvas.inputMode != 9) {
                currentLabel = Canvas.inputMode == 5 ? backGlyph : new char[0];
            } else {
                switch (scrollDirection) {
                    case 0:
                        currentLabel = selectGlyph;
                        break;
                    case 1:
                        currentLabel = new char[0];
                        break;
                    case 2:
                        if (currentState() == 6) {
                            currentLabel = new char[0];
                            break;
                        }
                        currentLabel = downGlyph;
                        break;
                    default:
                        currentLabel = backGlyph;
                        break;
                }
            }
            // The width is cached so drawTitleScroll can size the hint box without measuring
            // again.
            labelWidth = Canvas.strWidth(0, currentLabel, 0, currentLabel.length);
            return;
        }
        alwaysTouched = false;
    }

    /**
     * Draws the hint label chosen by setFocus. Any early return leaves menuSwitchCounter at 2, so
     * the next two calls skip drawing before the hint is painted again.
     */
    private static void drawTitleScroll() {
        int previousDelay = menuSwitchCounter;
        menuSwitchCounter = 2;
        if (fadeLevel == 100) {
            return;
        }
        // Key 20 forces the hint on and is consumed so it does not fire again.
        if (Canvas.isKeyDown(20)) {
            alwaysTouched = true;
            Canvas.setKeyState(20, false, false);
        }
        if (Game.loaded && !alwaysTouched && (Game.skipRequested || !Game.inBattle)) {
            return;
        }
        if (currentLabel.length <= 0) {
            return;
        }
        if (!Canvas.hasPointer && alwaysTouched || !Game.loaded) {
            if (!Canvas.hasPointer && Game.currentScreen == 4) {
                return;
            }
            // The saved counter is restored and counted down, giving a gap of a few frames after
            // any early return above.
            menuSwitchCounter = previousDelay;
            if (previousDelay > 0) {
                menuSwitchCounter--;
                return;
            }
            // The hint sits one row above the bottom edge. A negative currentFrame pushes it down,
            // and once dy reaches the screen height it is fully hidden and stops moving.
            int dy = Canvas.screenHeight - menuItemHeight;
            int oldClip = Canvas.saveClip(Canvas.graphics);
            Canvas.setClip(Canvas.graphics, 0, 0, Canvas.screenWidth, Canvas.screenHeight);
            int width = labelWidth + 2;
            if (currentFrame < 0) {
                dy -= currentFrame;
            }
            // The first frame after setFocus restarts the timer, so the two seconds count from the
            // first drawn frame.
            if (currentFrame == 3 * menuItemHeight) {
                visCounter = System.currentTimeMillis();
            }
            if (dy < Canvas.screenHeight) {
                currentFrame -= 2;
            }
            // Hide the hint once it has been shown for two seconds
            if (System.currentTimeMillis() - visCounter > 2000L) {
                currentFrame = -40;
                if (alwaysTouched) {
                    alwaysTouched = false;
                }
            }
            if (dy >= Canvas.screenHeight) {
                return;
            }
            // The box starts at x = -5 so that its left edge lies off screen, and it is widened by
            // 9 to keep the right side padded.
            drawBox(Canvas.graphics, 0, 13, -5, dy, width + 5 + 2 + 2, menuItemHeight + 2);
            Canvas.setFontColor(0, pressedItem == cancelChars && !alwaysTouched ? -65536 : -9852928);
            // The text is centred vertically in the row and drawn one pixel lower.
            Canvas.drawChars(0, currentLabel, 0, currentLabel.length, 3, dy + (menuItemHeight - textHeight >> 1) + 1);
            Canvas.restoreClip(Canvas.graphics, oldClip);
            return;
        }
    }

    /**
     * Finds the item in row-major order and returns the cell to its left. From column 0 it wraps
     * to the last item of the row above, and from the first row to the last item of the last row.
     * Returns the item itself if it is not in the grid.
     */
    public static final int getLeftNeighbor(int item) {
        for (int row = 0; row < itemMap[0].length; row++) {
            for (int col = 0; col < itemMap.length; col++) {
                if (itemMap[col][row] == item) {
                    if (col > 0) {
                        return itemMap[col - 1][row];
                    }
                    if (row > 0) {
                        return itemMap[rowLengths[row - 1] - 1][row - 1];
                    }
                    return itemMap[rowLengths[itemMap[0].length - 1] - 1][itemMap[0].length - 1];
                }
            }
        }
        return item;
    }

    /**
     * Returns the next item in the same row. At the end of a row it moves to column 0 of the next
     * row, and after the last row it returns 0. Returns the item itself if it is not found.
     */
    public static final int getRightNeighbor(int item) {
        for (int row = 0; row < itemMap[0].length; row++) {
            for (int col = 0; col < itemMap.length; col++) {
                if (itemMap[col][row] == item) {
                    if (col < rowLengths[row] - 1) {
                        return itemMap[col + 1][row];
                    }
                    if (row < itemMap[0].length - 1) {
                        return itemMap[0][row + 1];
                    }
                    return 0;
                }
            }
        }
        return item;
    }

    /**
     * Paints up and down glyphs in a 12-pixel column at the box's right edge, with a thumb between
     * them. Track = bodyHeight - top - 2*(padding + 3 + textHeight). For example, bodyHeight 100,
     * highlighted (top 0, padding 2) and textHeight 10 give a track of 70. Then 25% visible gives
     * a 17-pixel thumb, and a position of 50% gives 26 + 15 = 41 from the box top.
     */
    private static void drawScrollBar(Graphics g, boolean canScrollUp, boolean canScrollDown, int visiblePercent,
                                      int positionPercent, boolean highlighted, boolean showMore) {
        int top = highlighted ? 0 : scrollBarOffset - 1;
        int padding = highlighted ? 2 : 3;
        int track = bodyHeight - top - (padding + 3 + textHeight << 1);
        int thumb;
        // The thumb is capped at 120 pixels however much is visible.
        if ((thumb = visiblePercent * track / 100) > 120) {
            thumb = 120;
        }
        int thumbY = positionPercent * (track - thumb) / 100 + top + padding + textHeight + 3;
        Canvas.setClip(g, 0, 0, Canvas.screenWidth, Canvas.screenHeight);
        Canvas.setFontColor(0, highlighted ? -13312 : -9852928);
        if (canScrollUp) {
            Canvas.drawChars(0, upGlyph, 0, 1, boxX + bodyWidth - 12 + (12 - Canvas.charWidth(0, upGlyph[0], false) >> 1),
                    boxY + top + padding);
        }
        // When highlighted and at the bottom, the "more" glyph replaces the down glyph if showMore
        // is set.
        if (!highlighted && canScrollDown || highlighted && (canScrollDown || !canScrollDown && showMore)) {
            Canvas.drawChars(0, canScrollDown ? downGlyph : moreGlyph, 0, 1,
                    boxX + bodyWidth - 12 + (12 - Canvas.charWidth(0, canScrollDown ? downGlyph[0] : moreGlyph[0], false) >> 1),
                    boxY + top + padding + track + 6 + textHeight);
        }
        // The thumb is skipped when it would be tiny, fill the whole track, or when flag bit
        // 0x8000000 is set in Canvas.menuType.
        if (thumb > 2 && visiblePercent < 100 && thumb < track && (Canvas.menuType & 0x8000000) == 0) {
            int x = boxX + bodyWidth - 12 + 3;
            int y = boxY + top + padding + textHeight + 3;
            g.setColor(-14934265);
            // A dark strip one pixel wider than the thumb on each side is painted first as the
            // track background.
            g.fillRect(x - 1, y - 1, 7, track + 2);
            Canvas.setClip(g, 0, 0, Canvas.screenWidth, Canvas.screenHeight);
            g.setColor(highlighted ? -13312 : -9852928);
            g.fillRect(x, boxY + thumbY, 5, thumb);
        }
    }

    /**
     * Draws the title strip above the body box and returns true when the title is wider than the
     * box and is scrolling. drawOverlay uses that result to drop the body's top edge.
     */
    private static boolean drawScrollingTitle() {
        if (titleText != null && titleText.length != 0) {
            Canvas.setFontColor(titleInfo[13], titleColor);
            // titleInfo[5] holds the title's text width; 16 adds 8 pixels of margin on each side.
            int width = titleInfo[5] + 16;
            boolean scrolling = false;
            if (width > bodyWidth || titleCentered) {
                width = bodyWidth;
                int room = bodyWidth - 16;
                scrolling = true;
                // Scroll the title back and forth, pausing at each end
                if (titleScrollDir == -1 && room - titleScrollX < titleInfo[5] || titleScrollDir == 1 && titleScrollX < 0) {
                    titleCentered = false;
                    if (titlePause == 0) {
                        titleScrollX += titleScrollDir;
                    } else {
                        titlePause--;
                    }
                } else {
                    titleScrollDir = -titleScrollDir;
                    titlePause = 20;
                }
            }
            Graphics g = Canvas.graphics;
            drawBox(g, 1, 12, boxX, boxY - scrollBarOffset, width, scrollBarOffset);
            int oldClip = Canvas.saveClip(g);
            // The clip keeps the moving text inside the 8-pixel margins of the strip.
            Canvas.setClip(g, boxX + 8, boxY - scrollBarOffset + 2, width - 16, titleClipHeight);
            Canvas.drawText(boxX + titleScrollX + (titleCentered ? bodyWidth >> 1 : 8), boxY - scrollBarOffset + 2, 16711935,
                    titleCentered ? 9 : 0, titleText, titleInfo, titleLines);
            Canvas.restoreClip(g, oldClip);
            return scrolling;
        }
        return false;
    }

    /**
     * Paints the paged text box: an optional backdrop, the body with the title strip, the current
     * page of body text, the scroll bar, the hint and the footer.
     */
    public static final void drawOverlay() {
        Graphics g = Canvas.graphics;
        Canvas.setClip(g, 0, 0, Canvas.screenWidth, Canvas.screenHeight);
        if (boxVisible) {
            paintLoading(g);
        }
        // Border bit 1 marks a title above the body, and bit 2 is added while the title scrolls.
        // With both set, drawBox omits the top edge so the strip and body join.
        drawBox(g, 0, (titleText != null && titleText.length != 0 ? 1 : 0) | (drawScrollingTitle() ? 2 : 0), boxX, boxY,
                bodyWidth, bodyHeight);
        Canvas.setFontColor(0, -13312);
        Canvas.drawText(boxX + 8, boxY + 3, 16711935, 0, Canvas.bodyText, itemPageCache, menuHeights);
        if (titleText == null) {
            scrollBarOffset = 0;
        }
        // The scroll bar is driven by page counts. For example, with maxNavigation 4 and
        // navigation 2 the thumb covers 25% of the track and sits at 66%.
        drawScrollBar(g, itemPageCache[3] != 0, itemPageCache[3] + itemPageCache[2] != itemPageCache[0],
                maxNavigation > 1 ? 100 / maxNavigation : 100,
                maxNavigation > 1 ? 100 * navigation / (maxNavigation - 1) : 0, true,
                Canvas.menuType != 3);
        drawTitleScroll();
        drawFooter();
    }

    /**
     * Draws a box that has borders unless mode is nonzero.
     */
    public static final void drawBox(Graphics g, int mode, int borders, int x, int y, int w, int h) {
        drawBox(g, mode, borders, x, y, w, h, false);
    }

    /**
     * Mode 0 fills with the panel color and draws dark edges; any other mode fills with black and
     * draws no edges. An edge is left out only when both of its flag bits are set: top 1 and 2,
     * bottom 4 and 8, left 1 and 4, right 2 and 8. So a value of 3 drops only the top and 12 drops
     * only the bottom. The caller's clip is restored.
     */
    public static final void drawBox(Graphics g, int mode, int borders, int x, int y, int w, int h, boolean borderless) {
        int clip = Canvas.saveClip(g);
        if (mode == 0) {
            g.setColor(3159583);
        } else {
            g.setColor(0);
        }
        Canvas.setClip(g, x, y, w, h);
        g.fillRect(x, y, w, h);
        if (mode == 0 && !borderless) {
            g.setColor(0);
            if ((borders & 1) == 0 || (borders & 2) == 0) {
                g.drawLine(x, y, x + w - 1, y);
            }
            if ((borders & 4) == 0 || (borders & 8) == 0) {
                g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
            }
            if ((borders & 1) == 0 || (borders & 4) == 0) {
                g.drawLine(x, y, x, y + h - 1);
            }
            if ((borders & 2) == 0 || (borders & 8) == 0) {
                g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
            }
        }
        Canvas.restoreClip(g, clip);
    }

    /**
     * Paints a box showing the first item label as typed text with a blinking last character, such
     * as an entry field with a cursor.
     */
    public static final void paintBlinkingTitle() {
        Graphics g = Canvas.graphics;
        Canvas.setClip(g, 0, 0, Canvas.screenWidth, Canvas.screenHeight);
        if (boxVisible) {
            paintLoading(g);
        }
        computeBox(3);
        drawScrollingTitle();
        drawBox(g, 0, 3, boxX, boxY, bodyWidth, bodyHeight);
        drawSides(1, -1, 2, -1);
        long now;
        // blinkPhase flips whenever the time crosses a 250 ms boundary, whatever the frame rate.
        if ((now = System.currentTimeMillis()) / 250L != lastBlinkTime / 250L) {
            blinkPhase = !blinkPhase;
        }
        lastBlinkTime = now;
        char[] title = Canvas.itemLabels[0];
        // visibleCount + 1 characters are shown. If that is the whole label, one is dropped and
        // the label no longer blinks.
        int length = Canvas.visibleCount + 1;
        boolean full = length == title.length;
        if (full) {
            length--;
        }
        // The width is measured on the full length even when the last character is hidden, so the
        // centred text does not shift as it blinks. For example, label length 5 and visibleCount 2
        // give 3 characters, shown as 2 in the off phase.
        int width = Canvas.strWidth(0, title, 0, length);
        Canvas.setFontColor(0, -13312);
        Canvas.drawChars(0, title, 0, !blinkPhase && !full ? length - 1 : length, boxX + (bodyWidth - width) / 2,
                boxY + (bodyHeight - Canvas.fontHeight(0)) / 2);
    }

    /**
     * Per-tick update: toggles active while input state 2 has no rows, moves skipOffset, then
     * updates counters and the state handler before any frame animation.
     */
    public static final void updateScroll(int elapsed) {
        if (Canvas.inputState == 2 && Canvas.rowCount == 0) {
            active = !active;
        }
        // skipOffset moves toward the bound in its direction and is clamped to 0..100. Once it
        // sits at that bound, the next call reverses the direction instead of moving.
        if (skipScrollDirection == -7 && skipOffset > 0 || skipScrollDirection == 7 && skipOffset < 100) {
            if ((skipOffset += skipScrollDirection * pageCount(elapsed, 60, 5)) > 100) {
                skipOffset = 100;
            }
            if (skipOffset < 0) {
                skipOffset = 0;
            }
        } else {
            skipScrollDirection = -skipScrollDirection;
        }
        updateCounters(elapsed);
        boolean handled;
        if (!(handled = runState(elapsed)) && Canvas.inputState == 0 && frames != null) {
            for (int index = 0; index < frames.length; index++) {
                advance(index, elapsed);
            }
        }
    }

    public static final char[] getItemText(int index) {
        return Canvas.getText(index);
    }

    /**
     * Key 10 confirms a pending prompt. Keys 1 and 3 page back or forward in paged text, or move
     * the scroll window in list menus. Grid menus (type 1) get no scrolling here.
     */
    public static void handleKeyInput() {
        if (confirmPending && Canvas.lastKey == 10) {
            confirmed = true;
        }
        if (Canvas.menuType == 3) {
            if (Canvas.lastKey == 1 || Canvas.lastKey == 3) {
                eventIndex = 0;
                boolean forward = true;
                if (Canvas.lastKey == 1) {
                    forward = false;
                }
                // The key is consumed before paging so it is not handled again on the next frame.
                Canvas.clearInput();
                if (forward) {
                    // navigation counts pages for the scroll bar: it stops growing on the last
                    // page and never drops below 0.
                    if (!Canvas.isLastPage(itemPageCache)) {
                        Canvas.nextPage(Canvas.bodyText, itemPageCache);
                        navigation++;
                        return;
                    }
                } else {
                    Canvas.previousPage(Canvas.bodyText, itemPageCache);
                    if (navigation > 0) {
                        navigation--;
                    }
                }
                return;
            }
        } else if (Canvas.menuType != 1) {
            switch (Canvas.lastKey) {
                case 1:
                    // Moving up from the top visible row scrolls up by one. From the first item it
                    // jumps the window to the end of the list.
                    if (Canvas.selectedItem == Canvas.scrollTop) {
                        if (Canvas.selectedItem == 0) {
                            Canvas.scrollTop = Canvas.itemCount - Canvas.visibleCount;
                            return;
                        }
                        Canvas.scrollTop--;
                    }
                    break;
                case 3:
                    // If the row after the selection would fall below the window, the window
                    // scrolls down by one. From the last item it wraps to the top. For example,
                    // with 10 items, 4 visible, scrollTop 6 and selection 9, scrollTop becomes 0.
                    if (Canvas.selectedItem + 2 > Canvas.scrollTop + Canvas.visibleCount) {
                        if (Canvas.selectedItem + 2 > Canvas.itemCount) {
                            Canvas.scrollTop = 0;
                            return;
                        }
                        Canvas.scrollTop++;
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static final void selectItem(int item, int value, boolean flag) {
        Canvas.setItem(item, value, true);
    }

    public static final void pressKey(int key, boolean down, boolean repeat) {
        Canvas.setKeyState(key, down, true);
    }

    /**
     * Clears key-repeat state, with -1 meaning no key and 20 as the starting delay. If key 28 is
     * held, it shows the selected item's text.
     */
    public static final void resetNavigation() {
        repeatKey = -1;
        repeatDelay = 20;
        repeatCount = 0;
        if (Canvas.isKeyDown(28)) {
            Canvas.showText(Canvas.getText(Canvas.selectedItem + Canvas.itemBase()));
        }
    }

    public static final short getItemValue(int index) {
        return Canvas.getValue(index);
    }

    public static final boolean isKeyAvailable(int key) {
        return Canvas.isKeyDown(key);
    }

    /**
     * itemRanges packs the low bound in the lower 16 bits and the high bound in the upper bits.
     * The step is one twentieth of the span, rounded up, so 0..100 gives (100 + 19) / 20 = 5. The
     * step is returned at most once per 30 ms and only for item kinds 2 and 3; otherwise 0.
     */
    public static int computeRepeatSteps() {
        int steps = 0;
        int range = Canvas.itemRanges[Canvas.selectedItem];
        int low = range & 0xffff;
        int high = range >> 16;
        int step = (high - low + 19) / 20;
        if (System.currentTimeMillis() - animStartTime > 30
                && (Canvas.itemKinds[Canvas.selectedItem] == 2 || Canvas.itemKinds[Canvas.selectedItem] == 3)) {
            animStartTime = System.currentTimeMillis();
            steps = step;
        }
        return steps;
    }

    /**
     * Kinds 2 and 3 are never navigable. Other kinds are, except while confirm is disabled and the
     * last key was 10.
     */
    public static boolean isNavigable(int kind) {
        if (!confirmEnabled && Canvas.lastKey == 10) {
            return false;
        }
        if (kind != 2 && kind != 3) {
            return true;
        }
        return false;
    }

    /**
     * Only the previous mode is returned; callers that restore must also reset inputState
     * themselves.
     */
    public static int swapMode(int mode, int state) {
        int previous = Canvas.inputMode;
        Canvas.inputState = state;
        Canvas.inputMode = mode;
        return previous;
    }

    /**
     * Computes all box geometry from Canvas's menu type and items. Type 3 (paged text) skips the
     * box sizing, types 0 and 6 become a single-column list, and type 1 becomes a grid.
     */
    public static final void initLayout() {
        layoutDone = true;
        int maxWidth = 128;
        markerImage = Canvas.loadImage("/m2.bin", 0, 0, 0);
        int lineHeight = textHeight;
        int extra = Canvas.menuType == 6 ? 1 : 0;
        int type = Canvas.menuType;
        // Row height is the text height plus 2, plus 1 more for type 6.
        menuItemHeight = lineHeight + extra + 2;
        if (Canvas.menuType != 3) {
            active = true;
            boxVisible = false;
            layoutTitle();
            // With more than one title line, the strip height is multiplied by the line count and
            // the body grows to match.
            if (itemPageCache != null && itemPageCache[0] > 1) {
                scrollBarOffset *= itemPageCache[0];
                bodyHeight += scrollBarOffset - 1;
            }
            // The body is inset 2 pixels on each side and centred, except type 1, which spans the
            // full screen width.
            bodyWidth = Canvas.screenWidth - ((Canvas.menuType != 1 ? 2 : 0) << 1);
            boxX = Canvas.screenWidth - bodyWidth >> 1;
            if (Canvas.menuType == 0 || Canvas.menuType == 6) {
                boxVisible = Canvas.menuType == 0;
                int maxHeight;
                if (Canvas.menuType == 6) {
                    maxHeight = Canvas.screenHeight / 4;
                } else {
                    maxHeight = Canvas.screenHeight - 6 - scrollBarOffset - getLogoBottom();
                }
                // Visible rows = min(rows that fit, item count), and a scroll bar is needed only
                // when fewer rows fit than there are items. For example, a type-6 box on a
                // 320-pixel screen allows 80 pixels, so 14-pixel rows give 5.
                needsScrollBar = (Canvas.visibleCount = Canvas.min(maxHeight / menuItemHeight, Canvas.itemCount)) < Canvas.itemCount;
                // Column width leaves room for the 2-pixel border, a 12-pixel margin and, when
                // needed, the 12-pixel scroll bar.
                columnWidth = bodyWidth - 2 - 12 - (needsScrollBar ? 12 : 0);
                bodyHeight = Canvas.visibleCount * menuItemHeight + 6 + scrollBarOffset;
                // Type 6 is docked 2 pixels above the bottom at full width. Type 0 is centred in
                // the space below the logo.
                if (Canvas.menuType == 6) {
                    boxY = Canvas.screenHeight - bodyHeight - 2;
                    bodyWidth = Canvas.screenWidth;
                    boxX = Canvas.screenWidth - bodyWidth >> 1;
                } else {
                    boxY = (Canvas.screenHeight - bodyHeight - getLogoBottom() >> 1) + getLogoBottom();
                }
            }
        }
        labelWidths = new int[Canvas.itemCount];
        iconWidths = new int[Canvas.itemCount];
        iconWidth = 0;
        labelMaxWidth = 0;
        // Only kinds 1, 2 and 4 count toward labelMaxWidth. Each kind can raise the shared
        // iconWidth: kind 1 to 9 pixels, kind 2 to 22 pixels, and kind 4 to 13 pixels when the
        // marker image is taller than the current value.
        for (int i = 0; i < Canvas.itemCount; i++) {
            labelWidths[i] = Canvas.strWidth(0, Canvas.itemLabels[i], 0, Canvas.itemLabels[i].length);
            iconWidths[i] = 0;
            if (Canvas.itemKinds[i] == 1 || Canvas.itemKinds[i] == 2 || Canvas.itemKinds[i] == 4) {
                if (labelWidths[i] > labelMaxWidth) {
                    labelMaxWidth = labelWidths[i];
                }
                if (Canvas.itemKinds[i] == 1 && iconWidth < 9) {
                    iconWidth = 9;
                    iconWidths[i] = 9;
                }
                if (Canvas.itemKinds[i] == 2 && iconWidth < 22) {
                    iconWidth = 22;
                    iconWidths[i] = 22;
                }
                if (Canvas.itemKinds[i] == 4 && iconWidth < markerImage.getHeight()) {
                    iconWidth = 13;
                    iconWidths[i] = 13;
                }
            }
        }
        entryWidth = iconWidth + labelMaxWidth;
        repeatKey = -1;
        repeatCount = 0;
        repeatDelay = 20;
        if (Canvas.menuType != 0 && Canvas.menuType != 6) {
            if (Canvas.menuType == 1) {
                if (menuHeight == -1) {
                    resetTicks(-1);
                }
                columnWidth = 0;
                for (int i = 0; i < Canvas.itemCount; i++) {
                    if (labelWidths[i] > columnWidth) {
                        columnWidth = labelWidths[i];
                    }
                }
                boolean retry = true;
                needsScrollBar = false;
                int attempts = 0;
                // Second pass accounts for the space taken by the scroll bar
                while (retry) {
                    attempts++;
                    // Each cell takes columnWidth plus 4 pixels. At least one item per row is
                    // forced so the division below cannot be by zero.
                    if ((Canvas.itemsPerRow = (bodyWidth - 2 - (needsScrollBar ? 12 : 0)) / (1 + columnWidth + 1 + 2)) == 0) {
                        Canvas.itemsPerRow = 1;
                    }
                    // Rows = ceil(items / per row), using min(remainder, 1) as the round-up. For
                    // example, 10 items at 4 per row give 3 rows.
                    Canvas.rowCount = rowTotal = Canvas.itemCount / Canvas.itemsPerRow + Canvas.min(Canvas.itemCount % Canvas.itemsPerRow, 1);
                    if ((Canvas.visibleCount = Canvas.min((menuHeight - scrollBarOffset) / menuItemHeight, rowTotal)) <= 0) {
                        resetTicks(-1);
                    }
                    if (Canvas.visibleCount > Canvas.itemCount) {
                        Canvas.visibleCount = Canvas.itemCount;
                    }
                    if (Canvas.visibleCount <= 0) {
                        Canvas.visibleCount = 1;
                    }
                    if (Canvas.visibleCount < rowTotal) {
                        needsScrollBar = true;
                        retry = true;
                    } else {
                        needsScrollBar = false;
                        retry = false;
                    }
                    if (attempts > 1) {
                        retry = false;
                    }
                }
                // A single-column grid stretches the column to the full usable width.
                if (Canvas.itemsPerRow == 1) {
                    columnWidth = bodyWidth - 12 - 2 - (needsScrollBar ? 12 : 0);
                }
                int perRow = Canvas.itemsPerRow;
                int rows = rowTotal;
                int count = Canvas.itemCount;
                int row = 0;
                int col = 0;
                itemMap = new int[perRow][rows];
                rowLengths = new int[rows];
                for (int r = 0; r < rows; r++) {
                    rowLengths[r] = 0;
                    for (int c = 0; c < perRow; c++) {
                        itemMap[c][r] = -1;
                    }
                }
                // Items fill the grid down each column first. A column ends early when the items
                // left no longer exceed the columns left. For example, 5 items at 2 per row over 3
                // rows give column 0 = 0, 1, 2 and column 1 = 3, 4, -1, with row lengths 2, 2, 1.
                for (int item = 0; item < count; item++) {
                    itemMap[col][row] = item;
                    rowLengths[row]++;
                    if (row < rows - 1 && count - item > perRow - col) {
                        row++;
                    } else {
                        row = 0;
                        col++;
                    }
                }
                // The grid box is sized to its visible rows and docked 2 pixels above the bottom
                // of the screen.
                bodyHeight = Canvas.visibleCount * menuItemHeight + 6 + scrollBarOffset;
                boxY = Canvas.screenHeight - bodyHeight - 2;
            }
            return;
        }
        // List menus (types 0 and 6) always use one item per row.
        Canvas.itemsPerRow = 1;
        titleLines = new int[2];
    }
}
