import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int mainState;
    private static int subState;
    private static short[] tileData;
    private static int tickCounter;
    private static short[] mapTiles;
    private static int menuCursor;
    private static int menuTop;
    private static int menuSize;
    private static int textScroll;
    private static int textLength;
    private static int waitTime;
    private static int animFrame;
    private static int animTimer;
    private static int soundId;
    private static int vibrationTime;
    private static int[] panelColors = {1579319, 1966636, 1054222, 4857090};
    private static int[] slotObjects = new int[50];
    private static int[] slotOffsets = new int[50];
    private static int[] markerTargets = new int[50];
    private static int[] teamCounts = new int[4];
    private static int[] teamScores = new int[4];
    // Packed grid position of each slot: column << 8 | row
    private static int[] slotPositions = new int[12];
    private static short[] experienceTable;
    private static byte[] recordData;
    private static boolean paused = false;
    private static int currentPage = 0;
    private static int selectedUnit = 0;
    private static int[] unitObjects = null;
    /**
     * One bit per slot hit by the last markTargets call.
     */
    private static int targetMask;
    private static int facing;
    private static boolean targetingActive = false;
    private static int transitionType = 0;
    private static int transitionLevel = 0;
    private static boolean dimmed = false;
    /**
     * -1 means no flash is running; otherwise 0..255.
     */
    private static int flashLevel = -1;
    /**
     * -1 means the flash does not return.
     */
    private static int flashReturnLevel = -1;
    private static int flashReturnDuration = 0;
    private static int zoomObject = -1;
    // Zoom progress in 1/256 steps; 256 means fully zoomed
    private static int zoomProgress = 256;
    private static int[] screenBuffer;
    private static int bufferWidth;
    private static int bufferHeight;
    private static Image[] images;
    private static short imageCount;
    private static short spriteCount;
    private static short objectCount;
    private static Image backgroundImage;
    private static int scrollX;
    private static int scrollY;
    private static int mapOriginX;
    private static int mapOriginY;
    private static short[][] spriteFrames;
    private static boolean[] fadeFinished;
    private static int[] fadeTargets;
    private static byte language = 0;
    private static int defaultTextColor = -9852928;
    private static int lineHeight;
    private static char[] leftArrow = {'\u00aa'};
    private static char[] rightArrow = {'\u00ab'};
    private static char[] nextArrow = {'\u00ac'};
    private static boolean selectionShown = false;
    private static boolean selectionAborted;
    private static char[] messageText;
    private static int[] messageLineEnds;
    private static int[] messageLineStarts;
    private static boolean textHighlighted;
    private static int selectRangeStart;
    private static int selectRangeEnd;
    private static int cameraX;
    private static int cameraY;
    private static boolean cursorVisible;
    private static boolean selectionDone;
    private static boolean selectionCancelled;
    private static int previousState;
    private static short[] state;
    private static int[] fontColors;
    private static Display display;
    private static volatile int gameState;
    private static long lastFrameTime;
    private static long playTime;
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    private static volatile int pressedKey;

    /**
     * Places one marker per (column, row) offset pair around the slot and returns the summed
     * amounts of all hits, or 0 for a negative slot. markers and amounts need at least
     * offsets.length / 2 entries.
     */
    private static int markTargets(int slot, int[] offsets, int[] amounts, int[] markers, byte[] hits) {
        if (slot < 0) {
            return 0;
        }
        int total = 0;
        int column = slotPositions[slot] >> 8;
        int row = slotPositions[slot] & 0xff;
        // Columns 0 and 1 form one side and column 2 upward the other. Only cells on the slot's
        // own side can be hit.
        int side = column < 2 ? 1 : 0;
        targetMask = 0;
        for (int k = 0; k < hits.length; k++) {
            hits[k] = 0;
        }
        for (int k = 0; k < offsets.length; k += 2) {
            int marker = slotObjects[markers[k / 2]];
            // The marker is hidden first and comes back only if a slot occupies its target cell.
            setObjectPosition(marker, -100, -100);
            int targetColumn = column;
            int targetRow = row;
            // Rotate the offset according to the facing direction
            switch (facing) {
                // Each facing turns the offset a quarter turn. Offset (1, 0) lands at (+1, 0), (0,
                // +1), (-1, 0) and (0, -1) for facings 0 to 3. Any other facing leaves the target
                // on the slot's own cell.
                case 0:
                    targetColumn = column + offsets[k];
                    targetRow = row + offsets[k + 1];
                    break;
                case 1:
                    targetColumn = column - offsets[k + 1];
                    targetRow = row + offsets[k];
                    break;
                case 2:
                    targetColumn = column - offsets[k];
                    targetRow = row - offsets[k + 1];
                    break;
                case 3:
                    targetColumn = column + offsets[k + 1];
                    targetRow = row - offsets[k];
                    break;
                default:
                    break;
            }
            int targetSide = targetColumn < 2 ? 1 : 0;
            for (int other = 0; other < state[48]; other++) {
                int otherColumn = slotPositions[other] >> 8;
                int otherRow = slotPositions[other] & 0xff;
                if (otherColumn == targetColumn && otherRow == targetRow && side == targetSide) {
                    int object = slotObjects[other];
                    // Reserve slots count even with stat 11 at zero or below, but only when
                    // state[39] is a reserve slot too.
                    if (isReserveSlot(state[39]) && isReserveSlot(other) || getStat(object, 11) > 0) {
                        int x = getAttribute(object, 4);
                        int baseY = getAttribute(object, 5);
                        int y;
                        if (!isReserveSlot(other)) {
                            y = baseY - slotOffsets[other];
                        } else {
                            y = baseY - getAttribute(object, 9);
                        }
                        setObjectPosition(marker, x, y);
                        markerTargets[markers[k / 2]] = other;
                        // targetMask holds one bit per slot. Java uses only the low five bits of a
                        // shift count, so only slots 0 to 31 get distinct bits.
                        targetMask |= 1 << other;
                        // The byte cast keeps hits within -128..127, while total adds the full
                        // int. If two slots share a target cell, both are counted and the marker
                        // stays on the later one.
                        hits[other] = (byte) amounts[k / 2];
                        total += amounts[k / 2];
                    }
                }
            }
        }
        return total;
    }

    private static int selectTarget(int source, boolean ownSide) {
        targetingActive = true;
        cursorVisible = true;
        clearKeys();
        selectionDone = false;
        selectionCancelled = false;
        int delay = 50;
        // Parking the source marker off-screen makes the first loop pass place both markers and
        // show the label.
        setObjectPosition(state[57], -100, -100);
        short first = 0;
        int last = state[46] - 1;
        // Enemy selection covers slots state[46]..state[48]-1 and starts the cursor from
        // state[39]. The own side covers 0..state[46]-1.
        if (!ownSide) {
            first = state[46];
            last = state[48] - 1;
            state[42] = state[39];
        }
        // With no cursor kept, reuse state[43], the last confirmed slot. Failing that, take the
        // greatest column and, within it, the smallest row. best stays -1 if no slot beats column
        // 0, row 3.
        if (state[42] == -1) {
            state[42] = state[43];
            if (state[42] == -1) {
                int bestRow = 3;
                int bestColumn = 0;
                int best = -1;
                for (int k = first; k <= last; k++) {
                    int column = slotPositions[k] >> 8;
                    int row = slotPositions[k] & 0xff;
                    if (column > bestColumn || column == bestColumn && row < bestRow) {
                        bestRow = row;
                        bestColumn = column;
                        best = k;
                    }
                }
                state[42] = (short) best;
            }
        }
        // On the own side a reserve slot is not kept as the start, so the cursor moves to the last
        // slot in range.
        if (ownSide && isReserveSlot(state[42])) {
            state[42] = (short) last;
        }
        state[40] = -1;
        selectRangeEnd = last;
        selectRangeStart = first;
        selectionShown = true;
        selectionAborted = false;
        while (!selectionDone) {
            lastFrameTime = System.currentTimeMillis();
            waitFrame(delay);
            repaintNow();
            delay = measureFrameDelay();
            int key = pressedKey;
            clearKeys();
            boolean settled = false;
            while (!settled) {
                switch (key) {
                    case 1:
                        state[42]--;
                        if (state[42] < first) {
                            state[42] = (short) last;
                        }
                        setObjectPosition(state[57], -100, -100);
                        break;
                    case 2:
                    case 4:
                        if (ownSide && state[56] == 1) {
                            // Walk the grid until another occupied slot is found
                            short current = state[42];
                            int startColumn = slotPositions[current] >> 8;
                            int startRow = slotPositions[current] & 0xff;
                            int row = startRow;
                            int column = startColumn;
                            boolean found = false;
                            // The walk covers columns 0..state[56] and rows 0..3, in reading order
                            // for key 2 and in reverse for key 4, wrapping at both ends. It stops
                            // at the latest on the current slot's own cell, as long as that slot
                            // lies in first..last.
                            while (!found) {
                                if (key == 2) {
                                    column++;
                                    if (column > state[56]) {
                                        column = 0;
                                        if (++row > 3) {
                                            row = 0;
                                        }
                                    }
                                } else if (key == 4 && --column < 0) {
                                    column = state[56];
                                    if (--row < 0) {
                                        row = 3;
                                    }
                                }
                                // There is no break, so when two slots share a cell the highest
                                // index wins.
                                for (int k = first; k <= last; k++) {
                                    if (column == slotPositions[k] >> 8 && row == (slotPositions[k] & 0xff)) {
                                        state[42] = (short) k;
                                        found = true;
                                    }
                                }
                            }
                            // Landing back on the starting cell means no other slot was found, so
                            // the cursor and markers stay as they are.
                            if (column == startColumn && row == startRow) {
                                break;
                            }
                            setObjectPosition(state[57], -100, -100);
                            break;
                        }
                        if (key == 4) {
                            state[42]--;
                            if (state[42] < first) {
                                state[42] = (short) last;
                            }
                        } else {
                            state[42]++;
                            if (state[42] > last) {
                                state[42] = (short) first;
                            }
                        }
                        setObjectPosition(state[57], -100, -100);
                        break;
                    case 3:
                        state[42]++;
                        if (state[42] > last) {
                            state[42] = (short) first;
                        }
                        setObjectPosition(state[57], -100, -100);
                        break;
                    case 9:
                    case 10:
                        if (key == 10) {
                            setObjectPosition(state[58], -100, -100);
                            selectionDone = true;
                            selectionCancelled = true;
                            selectionAborted = true;
                            break;
                        }
                        // Confirm stores the pick in state[40] and in state[43], which is reused
                        // as the next start, and clears the cursor.
                        state[40] = state[42];
                        state[43] = state[42];
                        state[42] = -1;
                        selectionDone = true;
                        selectionCancelled = false;
                        break;
                    case 11:
                    case 14:
                        setObjectPosition(state[58], -100, -100);
                        selectionDone = true;
                        selectionCancelled = true;
                        break;
                    default:
                        break;
                }
                settled = true;
                short chosen = state[42];
                if (state[40] >= 0) {
                    chosen = state[40];
                }
                // An own-side pick whose stat 11 is zero or below is rejected and the same key is
                // replayed. A confirm (9) or no key (0) becomes key 3, so the cursor steps
                // forward. The loop only exits once a slot passes, so at least one own-side slot
                // in range must have stat 11 above zero.
                if (!selectionCancelled && chosen >= 0) {
                    // Defeated units on the own side cannot be chosen; move on
                    if (ownSide && getStat(slotObjects[chosen], 11) <= 0) {
                        settled = false;
                        state[42] = chosen;
                        state[40] = -1;
                    }
                    if (!settled && (key == 0 || key == 9)) {
                        key = 3;
                    }
                }
                if (!settled) {
                    selectionDone = false;
                }
                // Markers are placed only while the source marker is parked at -100, which every
                // cursor move does first. An unmoved cursor therefore does not call showLabel
                // again.
                if (state[42] >= 0 && getAttribute(state[57], 4) < 0) {
                    short current = state[42];
                    int object = slotObjects[state[42]];
                    setObjectPosition(state[57], getAttribute(source, 4), getAttribute(source, 5) + 3);
                    setObjectPosition(state[58], getAttribute(object, 4),
                            getAttribute(object, 5) - (!isReserveSlot(current) ? slotOffsets[current] : getAttribute(object, 9)));
                    showLabel(getStat(object, 6), -1);
                }
            }
            updateAnimations(-1);
        }
        selectRangeEnd = -1;
        selectRangeStart = -1;
        setObjectPosition(state[57], -100, -100);
        setObjectPosition(state[58], -100, -100);
        clearKeys();
        // Restart the frame clock from the exit moment rather than from the last selection frame.
        lastFrameTime = System.currentTimeMillis();
        cursorVisible = false;
        refreshScreen();
        targetingActive = false;
        selectionShown = false;
        // Return codes are -2 after key 10, -1 after key 11 or 14, and otherwise the confirmed
        // slot index.
        if (selectionAborted) {
            selectionAborted = false;
            return -2;
        }
        if (selectionCancelled) {
            return -1;
        }
        return state[40];
    }

    private static void drawStatusPanel() {
        Graphics g = graphics;
        int line = lineHeight;
        int headerHeight = line * 3 / 2;
        int panelHeight = (line + 2 + 1 << 1) + headerHeight + 8;
        int clip = saveClip(g);
        drawPanel(g, 1, 12, 1, screenHeight - panelHeight - headerHeight - 1, screenWidth - 2, headerHeight);
        int headerY = screenHeight - panelHeight - headerHeight + 4;
        drawWrappedText(screenWidth >> 1, headerY, 16711935, textHighlighted ? 9 : 0, messageText, messageLineStarts,
                messageLineEnds);
        fontColors[0] = -9852928;
        drawChars(0, leftArrow, 0, 1, 16, headerY);
        drawChars(0, rightArrow, 0, 1, screenWidth - 16 - charWidth(0, rightArrow[0], false), headerY);
        addTouchRegion(67108861, 16, headerY, charWidth(0, leftArrow[0], false), getFontHeight(0));
        addTouchRegion(67108860, screenWidth - 16 - charWidth(0, rightArrow[0], false), headerY,
                charWidth(0, rightArrow[0], false), getFontHeight(0));
        restoreClip(g, clip);
        drawPanel(g, 0, 3, 1, screenHeight - panelHeight - 1, screenWidth - 2, panelHeight);
        int textColor = defaultTextColor;
        fontColors[0] = textColor;
        setClipRect(g, 0, 0, 1000, 1000);
        int y = screenHeight - panelHeight + 4;
        // Right edge for the left column's values, screenWidth / 2 - 8, which is 112 on a 240-wide
        // screen.
        int rightEdge = 8 + (screenWidth >> 1) - 16;
        StringBuffer buffer = new StringBuffer();
        int arrowRight;
        int arrowY;
        // Unit index 4 shows the summary page; any other index reads unitObjects.
        if (selectedUnit != 4) {
            char[] label = getText(95);
            drawChars(0, label, 0, label.length, 8, y);
            int value = getStat(unitObjects[selectedUnit], 10);
            buffer.setLength(0);
            buffer.append(value);
            char[] text = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), text, 0);
            int width = textWidth(0, text, 0, text.length);
            drawChars(0, text, 0, text.length, rightEdge - width, y);
            y += line;
            label = getText(96);
            drawChars(0, label, 0, label.length, 8, y);
            value = getStat(unitObjects[selectedUnit], 15);
            buffer.setLength(0);
            buffer.append(value);
            text = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), text, 0);
            width = textWidth(0, text, 0, text.length);
            drawChars(0, text, 0, text.length, rightEdge - width, y);
            y += line;
            label = getText(97);
            drawChars(0, label, 0, label.length, 8, y);
            value = getStat(unitObjects[selectedUnit], 16);
            buffer.setLength(0);
            buffer.append(value);
            text = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), text, 0);
            width = textWidth(0, text, 0, text.length);
            drawChars(0, text, 0, text.length, rightEdge - width, y);
            y += line;
            label = getText(98);
            int labelWidth = textWidth(0, label, 0, label.length);
            drawChars(0, label, 0, label.length, 8, y);
            buffer.setLength(0);
            // experienceTable needs an entry at stat 13 plus one.
            int nextLevel = getStat(unitObjects[selectedUnit], 13) + 1;
            short needed = experienceTable[nextLevel];
            // Shown as (needed - stat 17) * 100 + stat 18 out of needed * 100, clamped at 0.
            int experience = (needed - getStat(unitObjects[selectedUnit], 17)) * 100
                    + getStat(unitObjects[selectedUnit], 18);
            if (experience < 0) {
                experience = 0;
            }
            buffer.append(experience);
            buffer.append('/');
            buffer.append(needed * 100);
            text = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), text, 0);
            width = textWidth(0, text, 0, text.length);
            // A long value pushes the right edge out so it stays 16 pixels clear of the label.
            if (rightEdge - width < labelWidth + 8 + 16) {
                rightEdge = labelWidth + 8 + width + 16;
            }
            drawChars(0, text, 0, text.length, rightEdge - width, y);
            y = screenHeight - panelHeight + 4;
            int columnX = (screenWidth >> 1) + 8;
            // Works out to screenWidth - 8, the right edge of the second column and of the arrow.
            arrowRight = columnX + (screenWidth >> 1) - 16;
            label = getText(99);
            drawChars(0, label, 0, label.length, columnX, y);
            buffer.setLength(0);
            buffer.append(getStat(unitObjects[selectedUnit], 11));
            buffer.append('/');
            buffer.append(getStat(unitObjects[selectedUnit], 12));
            text = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), text, 0);
            width = textWidth(0, text, 0, text.length);
            drawChars(0, text, 0, text.length, arrowRight - width, y);
            y += line;
            label = getText(101);
            drawChars(0, label, 0, label.length, columnX, y);
            buffer.setLength(0);
            // Integer division drops the last two digits.
            buffer.append(getStat(unitObjects[selectedUnit], 14) / 100);
            buffer.append('/');
            buffer.append(getStat(unitObjects[selectedUnit], 19) / 100);
            text = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), text, 0);
            width = textWidth(0, text, 0, text.length);
            drawChars(0, text, 0, text.length, arrowRight - width, y);
            y += line;
            label = getText(100);
            drawChars(0, label, 0, label.length, columnX, y);
            buffer.setLength(0);
            buffer.append(getStat(unitObjects[selectedUnit], 13) + lookupValue(71));
            text = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), text, 0);
            width = textWidth(0, text, 0, text.length);
            drawChars(0, text, 0, text.length, arrowRight - width, y);
            arrowY = y + line;
        } else {
            arrowRight = screenWidth - 8;
            char[] label = getText(357);
            drawChars(0, label, 0, label.length, 8, y);
            short count = state[67];
            buffer.setLength(0);
            buffer.append(count);
            char[] text = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), text, 0);
            int width = textWidth(0, text, 0, text.length);
            drawChars(0, text, 0, text.length, arrowRight - width, y);
            y += line;
            label = getText(359);
            drawChars(0, label, 0, label.length, 8, y);
            count = state[68];
            buffer.setLength(0);
            buffer.append(count);
            text = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), text, 0);
            width = textWidth(0, text, 0, text.length);
            drawChars(0, text, 0, text.length, arrowRight - width, y);
            y += line;
            label = getText(355);
            drawChars(0, label, 0, label.length, 8, y);
            count = state[69];
            buffer.setLength(0);
            buffer.append(count);
            buffer.append('/');
            buffer.append(state[70]);
            text = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), text, 0);
            width = textWidth(0, text, 0, text.length);
            drawChars(0, text, 0, text.length, arrowRight - width, y);
            arrowY = y + line;
            label = getText(358);
            buffer.setLength(0);
            buffer.append(label);
            buffer.append(' ');
            // Play time as hh:mm:ss
            long time = playTime;
            int hourMillis = 3600000;
            // Hours are not capped, so 100 hours or more print three digits. 3,725,000 ms gives
            // 01:02:05.
            int hours = (int) (time / hourMillis);
            if (hours < 10) {
                buffer.append('0');
            }
            buffer.append(hours);
            buffer.append(':');
            long rest = time % hourMillis;
            int minuteMillis = 60000;
            int minutes = (int) (rest / minuteMillis);
            if (minutes < 10) {
                buffer.append('0');
            }
            buffer.append(minutes);
            buffer.append(':');
            int seconds = (int) ((rest % minuteMillis) / 1000);
            if (seconds < 10) {
                buffer.append('0');
            }
            buffer.append(seconds);
            text = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), text, 0);
            drawChars(0, text, 0, text.length, 8, arrowY);
        }
        fontColors[0] = -65536;
        int arrowWidth = textWidth(0, nextArrow, 0, 1);
        drawChars(0, nextArrow, 0, 1, arrowRight - arrowWidth, arrowY);
        // The next-arrow sits below the last row of either page and is also a touch target.
        addTouchRegion(67108857, arrowRight - arrowWidth, arrowY, arrowWidth, getFontHeight(0));
    }

    /**
     * Type 0 only records the type and starts no fade. Every call resets the zoom target.
     */
    private static void startTransition(int type, boolean fadeIn, boolean animate) {
        if (type != 0) {
            int duration = 750;
            // Type 4 runs in the opposite direction, over 1500 ms, starting from a captured
            // screen.
            if (type == 4) {
                fadeIn = !fadeIn;
                duration = 1500;
                if (type == 4) {
                    captureScreen();
                }
            }
            // Switching type restarts from the fully faded end. Repeating the same type continues
            // from the current level.
            if (type != transitionType) {
                transitionLevel = fadeIn ? 255 : 0;
            }
            int target = fadeIn ? 0 : 255;
            // A dimmed curtain opens only to 228, the same level setDimmed uses.
            if (type == 3 && dimmed && target == 255) {
                target = 228;
            }
            // Without animation the level jumps to the target, and the fade then runs from target
            // to target.
            if (!animate) {
                transitionLevel = target;
            }
            startFade(3, transitionLevel, target, type == 1 ? 2500 : duration, -1, 1, false);
        }
        transitionType = type;
        setZoomTarget(-1);
    }

    private static boolean setDimmed(boolean dim) {
        boolean previous = dimmed;
        dimmed = dim;
        // Only the curtain transition (type 3) reacts. The fade is retargeted only when aimed
        // exactly at 255 or 228, so an open or close still running is left alone. Returns the
        // earlier setting.
        if (transitionType != 3) {
            return previous;
        }
        int target;
        if (dimmed) {
            if (fadeTargets[3] != 255) {
                return previous;
            }
            target = 228;
        } else {
            if (fadeTargets[3] != 228) {
                return previous;
            }
            target = 255;
        }
        startFade(3, transitionLevel, target, 750, -1, 1, false);
        return previous;
    }

    private static void startFlash(int fromPercent, int toPercent, int duration, boolean returnBack) {
        if (fromPercent < 0) {
            fromPercent = 0;
        } else if (fromPercent > 100) {
            fromPercent = 100;
        }
        if (toPercent < 0) {
            toPercent = 0;
        } else if (toPercent > 100) {
            toPercent = 100;
        }
        // Percent maps to 0..255, so 50 gives 127.
        int from = fromPercent * 255 / 100;
        int to = toPercent * 255 / 100;
        // With a return, each leg takes half the duration and the flash comes back to the clamped
        // start level.
        if (returnBack) {
            duration /= 2;
            flashReturnLevel = from;
            flashReturnDuration = duration;
        } else {
            flashReturnLevel = -1;
        }
        // A brighter running flash is not cut down; the new fade starts from its current level.
        if (flashLevel >= 0 && flashLevel > from) {
            from = flashLevel;
        }
        flashLevel = from;
        startFade(4, flashLevel, to, duration, -1, 1, false);
    }

    private static void clearFlash() {
        flashLevel = -1;
    }

    private static void setZoomTarget(int object) {
        // The screen buffer is held only while a zoom is part-way.
        if (zoomObject >= 0 && zoomProgress != 256) {
            releaseScreenBuffer();
        }
        zoomObject = object;
        zoomProgress = 256;
    }

    private static void setZoomPercent(int percent) {
        // 50 percent gives 128 and 100 gives 256.
        int progress = percent * 256 / 100;
        if (zoomProgress == progress) {
            return;
        }
        zoomProgress = progress;
        if (zoomObject >= 0) {
            if (progress == 256) {
                releaseScreenBuffer();
                return;
            }
            prepareZoomBuffer();
        }
    }

    private static void updateTransitions() {
        if (transitionType != 0) {
            transitionLevel = getFadeLevel(3);
        }
        if (flashLevel >= 0) {
            if (fadeFinished[4]) {
                // A finished flash either starts its way back once or switches off.
                if (flashReturnLevel >= 0) {
                    startFade(4, flashLevel, flashReturnLevel, flashReturnDuration, -1, 1, false);
                    flashReturnLevel = -1;
                } else {
                    flashLevel = -1;
                }
            } else {
                flashLevel = getFadeLevel(4);
            }
        }
        if (zoomObject >= 0 && zoomProgress != 256) {
            prepareZoomBuffer();
        }
        if (transitionType == 4) {
            if (!fadeFinished[3]) {
                // Scale grows with the level, 256 at level 0 and 512 at level 32, while the last
                // argument falls from 255 toward 0.
                renderScaledScreen(screenWidth, screenHeight, 256 + 256 * transitionLevel / 32, 0, 255 - transitionLevel);
                return;
            }
            // Scaling finished: continue as a curtain transition
            releaseScreenBuffer();
            transitionType = 3;
            // The level and fadeTargets[3] are both inverted, so the target checks in setDimmed
            // see the curtain's own target.
            transitionLevel = fadeTargets[3] = 255 - transitionLevel;
            lastFrameTime = System.currentTimeMillis();
        }
    }

    private static void drawTransitions() {
        Graphics g = graphics;
        if (flashLevel >= 0) {
            // A negative flashLevel means no flash. Otherwise the whole screen is filled grey at
            // that level.
            g.setColor(0xff000000 | flashLevel << 16 | flashLevel << 8 | flashLevel);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        switch (transitionType) {
            case 0:
                g.setColor(2105376);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 1:
                g.setColor(0xff000000 | transitionLevel << 16 | transitionLevel << 8 | transitionLevel);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 2:
                {
                    // Halving the level and OR-ing with 0x80 keeps each channel in 128..255.
                    int level = transitionLevel >>> 1;
                    g.setColor(0xff808080 | level << 16 | level << 8 | level);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                }
            case 3:
                {
                    // Bars closing from top and bottom
                    int barHeight = (screenHeight + 1 >> 1) * (255 - transitionLevel) / 255;
                    g.setColor(2105376);
                    g.fillRect(0, 0, screenWidth, barHeight);
                    g.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
                    break;
                }
            case 4:
                if (transitionLevel > 0) {
                    g.setColor(2105376);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (screenBuffer != null) {
                        g.drawRGB(screenBuffer, 0, bufferWidth, (bufferWidth - screenWidth) / 2,
                                (bufferHeight - screenHeight) / 2, bufferWidth, bufferHeight, true);
                    }
                }
                break;
            default:
                break;
        }
        if (zoomObject >= 0) {
            int savedCameraX = cameraX;
            int savedCameraY = cameraY;
            // In state 2 the camera rules of the state underneath apply.
            int currentState = gameState == 2 ? previousState : gameState;
            if (currentState == 6) {
                cameraX = mapOriginX + scrollX;
                cameraY = mapOriginY + scrollY;
            }
            // A part-way zoom draws the buffer between the object's start (attributes 4, 5) and
            // end (6, 7). Start 100, end 40 at progress 128 gives 70.
            if (zoomProgress != 256) {
                int startX = getAttribute(zoomObject, 4);
                int startY = getAttribute(zoomObject, 5);
                int endX = getAttribute(zoomObject, 6);
                int endY = getAttribute(zoomObject, 7);
                graphics.drawRGB(screenBuffer, 0, bufferWidth, startX - (startX - endX) * zoomProgress / 256 - cameraX,
                        startY - (startY - endY) * zoomProgress / 256 - cameraY, bufferWidth, bufferHeight, true);
            } else {
                drawObject(g, zoomObject, false);
            }
            // The camera is restored so that later drawing is not shifted.
            cameraX = savedCameraX;
            cameraY = savedCameraY;
        }
    }
}
