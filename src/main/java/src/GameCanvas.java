import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static and shared through the single instance that the callbacks use.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int tickA;
    private static int tickB;
    private static short[] slotMasks;
    private static short[] slotObjects;
    private static short[] slotCodes;
    private static int maxEnergy;
    private static int lastObject = -1;
    private static int phase;
    private static int animTimer;
    private static int holdCount;
    private static int attackTarget;
    private static Image bannerImage;
    private static Image backgroundImage;
    private static Image iconImage;
    private static Image bannerImage2;
    private static int frameTick;
    private static int[] lengthTable;
    private static int idleFrames = 0;
    private static int[] palette = {1579319, 1966636, 1054222, 4857090};
    private static int[] fadeSteps = new int[50];
    private static int slotCount = 0;
    private static int[] angleTable;
    private static boolean[] activeFlags;
    private static int cameraUnit;
    private static int currentLevel;
    private static int[] buttonWidths = new int[4];
    private static int[] entityX = new int[50];
    private static int[] distanceBuffer = new int[50];
    private static int[] pendingValues = new int[50];
    private static boolean[] visibleFlags = new boolean[50];
    private static int[][] layerData = new int[4][];
    private static int[] barHeights = new int[4];
    private static int cursorRow;
    private static int[] frameTimings = new int[4];
    private static int columnCount;
    private static int[] cellRecords = new int[12];
    private static int[] ownerData;
    private static int lastSlot = -1;
    private static int lastRow = -1;
    private static int[] gridSlots = new int[4];
    private static int combo;
    private static boolean initialized = false;
    private static int lastState = -1;
    private static boolean fadeDone = false;
    private static long deadline = -1L;
    private static char[] textBuffer;
    private static int cursorX;
    private static int cursorY;
    private static int activeSlot = -1;
    private static int clipX = 0;
    private static int clipY = 0;
    private static int budget = 1224;
    private static int cellShift = 4;
    private static int bonusPoints;
    private static int animationStep;
    private static char[] buttonGlyphs = {'\u00a6', '\u00ab', '\u00a7', '\u00aa'};
    private static boolean isAnimating = false;
    private static int coinCount = 0;
    private static int enemyCount = 0;
    private static boolean hintShown = false;
    private static byte[] tileData2;
    private static int[] factorTable;
    private static int cameraX;
    private static int cameraY;
    private static int[] itemTable;
    private static int[] echoLevels;
    private static int centerX;
    private static int centerY;
    private static int baseSize;
    private static int clockD;
    private static Image spriteSheet;
    private static short[][] commandTemplates;
    private static boolean[] enabledFlags;
    private static boolean[] isVisible;
    private static boolean exitRequested = false;
    private static boolean isWet = false;
    private static int lineWidth;
    private static int lineHeight;
    private static int lineX;
    private static int lineY;
    private static boolean firstRun = true;
    private static boolean exitRequested2 = false;
    private static boolean blinkPhase = false;
    private static long lastBlinkMillis = System.currentTimeMillis();
    private static boolean hasScroll = false;
    private static boolean isHudVisible = false;
    private static Image fontImage;
    private static int invalidValue;
    private static boolean isDisabled;
    private static int dragStartX;
    private static boolean showFocus;
    private static boolean focusEnabled;
    private static boolean isBlinking;
    private static int activeRegion;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int[][] effectSlots;
    private static int touchX2;
    private static int touchY2;
    private static int dialogActive;
    private static char[][] itemLabels;
    private static byte[] itemTypes;
    private static short[] itemValues;
    private static int[] itemBounds;
    private static int[] itemLinkIndexes;
    private static int activeSlider;
    private static int cursorPos;
    private static int currentSlot;
    private static short[] constants;
    private static int clipX2;
    private static int clipY2;
    private static int clipW2;
    private static int clipH;
    private static boolean[] clipInUse;
    private static int[] fontColors;
    private static GameCanvas instance;
    private static Display display;
    /**
     * Key and pointer callbacks arrive on the event thread, so the fields shared with other
     * threads are volatile.
     */
    private static volatile int gameState;
    private static int nextState;
    private static int delayFrames;
    private static int frameMinMs;
    private static long lastTimeMillis;
    private static long elapsedMillisA;
    private static long elapsedMillisB;
    private static volatile boolean isReadyA;
    private static volatile boolean isReadyB;
    private static Graphics screenGraphics;
    private static int viewLogicalWidth;
    private static int viewLogicalHeight;
    private static Image overlayImage;
    private static boolean isPanelOpen;
    private static int overlayX;
    private static int leftMargin;
    private static volatile int panelTarget;
    private static volatile int gameKey;
    private static volatile int lastRawKey;
    private static volatile int keyAction;
    private static volatile boolean isPanelLocked;
    private static boolean isPanelBusy;
    private static int panelScale;

    // Switches to the queued state (delayFrames) and runs the setup that state needs.
    private static void applyStateChange() {
        // A negative delayFrames means no change is queued. It is set back to -1 after the switch,
        // so the change is applied once.
        if (delayFrames >= 0) {
            nextState = gameState;
            gameState = delayFrames;
            delayFrames = -1;
            if (nextState != gameState) {
                setVariable(31, gameState, false);
                isHudVisible = true;
                switch (gameState) {
                case 6:
                    // The state-6 setup runs only when arriving from state 7.
                    if (nextState == 7) {
                        setScreenState(100);
                        setProgress(5);
                        reset();
                        setProgress(25);
                        setProgress(60);
                        advanceProgress(10);
                        setProgress(98);
                        setProgress(100);
                        sleepFrame(150);
                        setScreenState(-1);
                    }
                    break;
                // initialized makes the state-7 setup run only once, even on later entries to
                // state 7.
                case 7: if (!initialized) {
                        initialized = true;
                        setScreenState(100);
                        setProgress(20);
                        deadline = -1L;
                        releaseImages();
                        setProgress(23);
                        columnCount = currentSlot;
                        cameraOffsetY = 0;
                        cameraOffsetX = 0;
                        setProgress(27);
                        loadStatTables();
                        setProgress(35);
                        lastSlot = -1;
                        lastRow = -1;
                        for (int k = 0; k < gridSlots.length; k++) {
                            gridSlots[k] = -1;
                        }

                        idleFrames = getVariable(32);
                        short wallTile;
                        if ((wallTile = getVariable(33)) >= 0) {
                            bannerImage = loadImage("/b.bin", wallTile, 0, 0);
                        }

                        short bgTile;
                        if ((bgTile = getVariable(34)) >= 0) {
                            backgroundImage = loadImage("/b.bin", bgTile, 0, 0);
                        }

                        short iconTile;
                        if ((iconTile = getVariable(35)) >= 0) {
                            iconImage = loadImage("/b.bin", iconTile, 0, 0);
                        }

                        short banner2Tile = getVariable(36);
                        frameTick = 0;
                        if (banner2Tile >= 0) {
                            bannerImage2 = loadImage("/b.bin", banner2Tile, 0, 0);
                        }

                        setProgress(45);
                        // Example: a logical width of 240 gives 320.
                        baseSize = 4 * viewLogicalWidth / 3;
                        clockD = -1;
                        factorTable = new int[]{4096, 2048, 1536, 256, 128};
                        tileData2 = new byte[]{1, 2, 3, 4, 5};
                        cameraX = 0;
                        cameraY = 0;
                        itemTable = new int[factorTable.length];
                        echoLevels = new int[factorTable.length];
                        centerX = viewLogicalWidth >> 1;
                        centerY = viewLogicalHeight >> 2;
                        setProgress(55);
                        if (iconImage != null) {
                            // One entry per 8 pixels of width. Example: a width of 240 gives 30
                            // entries.
                            lengthTable = new int[viewLogicalWidth >> 3];

                            for (int k = 0; k < lengthTable.length; k++) {
                                lengthTable[k] = 256 + nextRandom(1180);
                                // Shift binds looser than +, so (cameraX + proportion) is shifted
                                // into the high 16 bits while the low 16 bits keep the length
                                // drawn above. Example: length 300 and proportion 5 give 300 + (5
                                // << 16) = 327980.
                                lengthTable[k] += cameraX + computeProportion(true, nextRandom(viewLogicalWidth << 1), lengthTable[k]) << 16;
                            }
                        }

                        startTween(1, 350, 3072, 5000, 0, 1, false);
                        int tileW = 900;
                        int tileH = 300;
                        // Landscape views use a smaller tween range.
                        if (viewLogicalWidth > viewLogicalHeight) {
                            tileW = 600;
                            tileH = 200;
                        }

                        startTween(2, tileW, tileH, 5000, 0, 1, false);
                        setTone(350);
                        setCameraY(tileW);
                        int rowH;
                        centerY = rowH = viewLogicalHeight >> 3;
                        activeFlags = new boolean[fadeSteps.length];
                        setProgress(60);
                        // The sprite id is stored in constants[57] and the slot index in
                        // cameraUnit.
                        cameraUnit = addSlot(constants[57] = (short) addSprite(68, (short[]) null, -100, -100), true);
                        currentLevel = addSlot(constants[58] = (short) addSprite(69, (short[]) null, -100, -100), true);
                        setProgress(70);
                        int slotTotal;
                        // Three ints per slot. Example: 10 + 5 slots give 45 ints.
                        ownerData = new int[(slotTotal = constants[49] + constants[50]) * 3];
                        angleTable = new int[slotTotal];

                        // Starts as the identity order, with each index mapping to itself.
                        for (int j = 0; j < slotTotal; j++) {
                            angleTable[j] = j;
                        }

                        // -1 and false mark every per-slot entry as empty before the slots are
                        // linked.
                        for (int j = 0; j < entityX.length; j++) {
                            entityX[j] = -1;
                        }

                        for (int j = 0; j < visibleFlags.length; j++) {
                            visibleFlags[j] = false;
                        }

                        for (int j = 0; j < distanceBuffer.length; j++) {
                            distanceBuffer[j] = -1;
                        }

                        for (int j = 0; j < pendingValues.length; j++) {
                            pendingValues[j] = -1;
                        }

                        cursorRow = 0;

                        // Swap neighbouring records that are out of order and restart the scan.
                        int fb;
                        for (int j = 0; j < constants[46] - 1; j++) {
                            int fa = fadeSteps[j];
                            fb = fadeSteps[j + 1];
                            int ha = cellRecords[j] >> 8;
                            int la = cellRecords[j] & 255;
                            int hb = cellRecords[j + 1] >> 8;
                            int lb = cellRecords[j + 1] & 255;
                            // Records hold a high part (bits 8 and up) and a low byte, and are
                            // ordered by high part, then low byte. A pair is swapped only when its
                            // fadeSteps values rise, so pairs with falling or equal steps stay as
                            // they are.
                            if (fa < fb && (ha == hb && la > lb || ha > hb)) {
                                // Both positions are set to -1, and each is then relinked with the
                                // other record's low and high parts.
                                cellRecords[j] = -1;
                                cellRecords[j + 1] = -1;
                                linkEntry(j, lb, hb);
                                linkEntry(j + 1, la, ha);
                                // Setting -1 lets the loop increment return the scan to index 0.
                                // cellRecords has 12 entries, so constants[46] must not exceed 12.
                                j = -1;
                            }
                        }

                        int fadeId;
                        for (int j = constants[46]; j < constants[48]; j++) {
                            // Entries from constants[46] up to constants[48] get high part 2.
                            // Their low part counts from 0, or from 1 when constants[47] is 2.
                            // Example: constants[46] = 4 and constants[47] = 2 give entry 4 the
                            // low part 1.
                            linkEntry(j, j - constants[46] + (constants[47] == 2 ? 1 : 0), 2);
                            if (getSpriteField(fadeId = fadeSteps[j], 11) <= 0) {
                                int gy;
                                int slot;
                                // The new sprite is placed at value 4 across and at value 5 minus
                                // value 9 down.
                                fb = addSprite(47, (short[]) null, getSpriteValue(fadeId, 4), (gy = getSpriteValue(fadeId, 5)) - getSpriteValue(fadeId, 9));
                                int slotIndex = addSlot(slot = fb, true);
                                // pendingValues has 50 entries, so every slot index returned here
                                // must be below 50.
                                pendingValues[slotIndex] = j;
                                // ownerData and angleTable were already sized from the larger
                                // count, so this decrement does not shrink them.
                                --constants[50];
                            }
                        }
                        setProgress(77);
                        short[] constantsA = constants;
                        short[] constantsB = constants;
                        short[] constantsC = constants;
                        // All three aliases refer to the same array, so entries 39, 40, 42 and 43
                        // are reset to -1.
                        constants[43] = -1;
                        constantsC[42] = -1;
                        constantsB[40] = -1;
                        constantsA[39] = -1;
                        activeSlot = -1;
                        buttonWidths = new int[4];
                        setProgress(97);
                        setProgress(100);
                        setScreenState(-1);
                        sleepFrame(150);
                    }
                }
            }
        }
    }

    private static void markFrameStart() {
        lastTimeMillis = System.currentTimeMillis();
    }

    private static int advanceTimers(int ticks) {
        // -1 means the time since markFrameStart is measured.
        if (ticks == -1) {
            ticks = (int)(System.currentTimeMillis() - lastTimeMillis);
        }

        elapsedMillisB += (long)ticks;
        elapsedMillisA += (long)ticks;
        // While paused, a fixed 50 ms step is returned, although the totals above still receive
        // the real time.
        if (waitWhilePaused()) {
            ticks = 50;
        }

        return ticks;
    }

    // Sleeps for a scaled time and adapts the scale to how long the sleep really took.
    private static int sleepFrame(int ms) {
        long currentTimeMillis = System.currentTimeMillis();
        // panelScale is fixed point, with 1024 meaning 1.0. The + 1 keeps every sleep above zero.
        // Example: 150 ms at scale 1024 sleeps 151 ms.
        int sleepMs = (ms * panelScale >> 10) + 1;

        try {
            Thread.sleep((long)sleepMs);
        } catch (Exception ignored) {
        }

        int elapsed;
        if ((elapsed = (int)(System.currentTimeMillis() - currentTimeMillis)) > 0) {
            // The scale is recalibrated only for sleeps long enough to measure. Example: if 151 ms
            // actually took 302 ms, the scale becomes 151 * 1024 / 302 = 512, which halves later
            // sleeps.
            if (sleepMs > frameMinMs && elapsed > frameMinMs << 1) {
                panelScale = sleepMs * 1024 / elapsed;
            }
        } else {
            // A zero reading within the clock's resolution reports the requested time instead.
            elapsed = sleepMs;
        }

        return elapsed;
    }

    private static void setOverlay(int mode) {
        // The overlay is left unchanged while the panel is open.
        if (isPanelOpen) {
            return;
        }

        // -1 clears the overlay. Only mode 2 shows an image and repaints at once. Any other mode
        // clears it.
        if (mode == -1) {
            overlayImage = null;
        } else {
            int mode2 = mode;
            if ((overlayImage = mode != 2 ? null : fontImage) != null) {
                repaintNow();
            }

            sleepFrame(1);
        }
    }

    public final void paint(Graphics g) {
        // paint draws only while isReadyA is false. repaintNow clears it just for its own repaint,
        // so system-triggered paints between those calls are skipped.
        if (isReadyA) {
            return;
        }

        // isReadyB marks a paint in progress, so repaintNow called from inside paint returns
        // instead of re-entering.
        isReadyB = true;

        try {
            screenGraphics = g;
            Graphics graphics = g;
            clipX2 = g.getClipX();
            clipY2 = graphics.getClipY();
            clipW2 = graphics.getClipWidth();
            Graphics graphicsAlias = graphics;
            int clipHeight;
            clipH = clipHeight = graphics.getClipHeight();
            setClipAndSave(g, 0, 0, viewLogicalWidth, viewLogicalHeight);

            // clipInUse must hold at least 10 entries.
            for (int k = 0; k < 10; k++) {
                clipInUse[k] = false;
            }

            if (overlayImage != null) {
                // Anchor 20 is TOP | LEFT.
                screenGraphics.drawImage(overlayImage, overlayX, leftMargin, 20);
            } else {
                renderFrame();
                if (gameState == 2) {
                    switch (dialogActive) {
                        case 0:
                            paintItems();
                            break;
                        case 1:
                            updateCombo();
                            break;
                        case 2:
                            {
                                Graphics menuGraphics;
                                setClipAndSave(menuGraphics = screenGraphics, 0, 0, viewLogicalWidth, viewLogicalHeight);
                                if (hasScroll) {
                                    paintMenu(menuGraphics);
                                }

                                updateDialog(3);
                                isReady();
                                paintTiles(menuGraphics, 0, 3, lineX, lineY, lineWidth, lineHeight);
                                paintScoreBar(1, -1, 2, -1);
                                // Toggle the text cursor every 250 ms.
                                long currentTimeMillis;
                                // Compares 250 ms buckets, not raw gaps. Example: 1249 and 1251
                                // fall in buckets 4 and 5, so the cursor toggles.
                                if ((currentTimeMillis = System.currentTimeMillis()) / 250L != lastBlinkMillis / 250L) {
                                    blinkPhase = !blinkPhase;
                                }

                                lastBlinkMillis = currentTimeMillis;
                                char[] label = itemLabels[0];
                                int labelEnd;
                                int atEnd;
                                // When the cursor is on the last character, the end is pulled back
                                // so it stays within the label length.
                                if ((atEnd = (labelEnd = cursorPos + 1) == label.length ? 1 : 0) != 0) {
                                    --labelEnd;
                                }

                                // Width is measured on the full span, so the text does not shift
                                // when the cursor character blinks off.
                                int labelWidth = measureText(0, label, 0, labelEnd);
                                fontColors[0] = -13312;
                                // Unless the cursor is at the end, the character at the cursor is
                                // hidden in the off phase. The text is centred in the line box.
                                drawText(0, label, 0, !blinkPhase && atEnd == 0 ? labelEnd - 1 : labelEnd, lineX + (lineWidth - labelWidth) / 2, lineY + (lineHeight - glyphSpan(0)) / 2);
                            }
                        default:
                    }
                }

                paintOverlay(screenGraphics);
            }
        } catch (Throwable ignored) {
        }

        // Dropping the reference keeps anything from drawing with this Graphics outside paint.
        screenGraphics = null;
        isReadyB = false;
    }

    private static void repaintNow() {
        if (isReadyB) {
            return;
        }

        isReadyA = false;
        ((Canvas)instance).repaint();
        ((Canvas)instance).serviceRepaints();
        isReadyA = true;
    }

    public final void sizeChanged(int width, int height) {
        // Sizes with a zero dimension are ignored.
        if (width != 0 && height != 0) {
            updateSize();
            handleAction(6);
        }
    }

    public final void keyPressed(int keyCode) {
        isPanelLocked = true;
        lastRawKey = keyCode;
        panelTarget = keyCode;
        // 35 and 42 are '#' and '*'. Digits '2', '4', '6', '8' and '5' map to the same codes as
        // the UP, LEFT, RIGHT, DOWN and FIRE game actions below.
        switch (keyCode) {
            case -16:
                gameKey = 14;
                break;
            case -7:
                gameKey = 11;
                break;
            case -6:
                gameKey = 10;
                break;
            case 35:
                gameKey = 13;
                break;
            case 42:
                gameKey = 12;
                break;
            case 49:
                gameKey = 5;
                break;
            case 50:
                gameKey = 1;
                break;
            case 51:
                gameKey = 6;
                break;
            case 52:
                gameKey = 4;
                break;
            case 53:
                gameKey = 9;
                break;
            case 54:
                gameKey = 2;
                break;
            case 55:
                gameKey = 7;
                break;
            case 56:
                gameKey = 3;
                break;
            case 57:
                gameKey = 8;
                break;
            default:
                try {
                    int gameAction;
                    // getGameAction throws for codes it does not know. In that case gameKey keeps
                    // its previous value.
                    switch (gameAction = ((Canvas)instance).getGameAction(keyCode)) {
                        case 1:
                            gameKey = 1;
                            break;
                        case 2:
                            gameKey = 4;
                            break;
                        case 5:
                            gameKey = 2;
                            break;
                        case 6:
                            gameKey = 3;
                            break;
                        case 8:
                            gameKey = 9;
                            break;
                        default:
                            gameKey = 17;
                    }
                } catch (Exception ignored) {
                }
        }

        // && binds tighter than ||, so the menu opens in state 6, in state 5, or in state 7 while
        // not animating.
        if ((keyAction = gameKey) == 10 && (gameState == 6 || gameState == 7 && !isAnimating || gameState == 5) && !exitRequested2) {
            isWet = true;
            toggleMenu(false);
        }

        if (keyAction == 11 && gameState == 6) {
            if (firstRun) {
                exitRequested = true;
            } else {
                // Since coinCount must equal 3, the first clause holds only when enabledFlags[3]
                // is set.
                if ((coinCount == 0 || enabledFlags[3]) && coinCount == 3 && !hintShown) {
                    fadeDone = true;
                }
            }
        }
    }

    public final void keyReleased(int keyCode) {
        // Only the held key is cleared here. keyAction persists until resetKeyState.
        gameKey = 0;
        panelTarget = -9999;
    }

    private static void resetKeyState() {
        keyAction = 0;
        gameKey = 0;
        lastRawKey = -9999;
        panelTarget = -9999;
        isPanelLocked = false;
    }

    protected final void pointerPressed(int x, int y) {
        touchX2 = x;
        touchY2 = y;
        int px = touchX2;
        int py = touchY2;

        for (int k = 0; k < effectSlots.length; k++) {
            // Region rows are {packed, x, y, width, height}, and both edges count as inside.
            if (effectSlots[k] != null && px >= effectSlots[k][1] && px <= effectSlots[k][1] + effectSlots[k][3] && py >= effectSlots[k][2] && py <= effectSlots[k][2] + effectSlots[k][4]) {
                // High byte: region kind; low 24 bits: key code or item index.
                int packed = effectSlots[k][0];
                isBlinking = true;
                activeRegion = packed;
                int kind = packed >> 24;
                short code;
                // Casting to short keeps only the low 16 of the 24 code bits. Example: 0x01000035
                // gives kind 1 and code 53.
                invalidValue = code = (short)(packed & 16777215);
                boolean handled;
                switch (kind) {
                    case 1:
                        instance.keyPressed(invalidValue);
                        handled = true;
                        break;
                    case 2:
                        activeSlider = code;
                        invalidValue = -5;
                        instance.keyPressed(invalidValue);
                        if (itemTypes[code] == 2) {
                            isDisabled = true;
                            int lo = itemBounds[activeSlider] & 255;
                            int hi = itemBounds[activeSlider] >> 16;
                            // The slider track spans 45 pixels, and hi must exceed lo. The start
                            // point is the touch minus the pixel offset of the current value.
                            // Example: lo 0, hi 90, value 30, x 100 gives (9000 - 1350) / 90 = 85.
                            dragStartX = (x * (hi - lo) - (itemValues[code] - lo) * 45) / (hi - lo);
                        }

                        handled = true;
                        break;
                    case 3:
                        invalidValue = -5;
                        // The code itself is pressed, but -5 is recorded as the key that the
                        // release sends.
                        instance.keyPressed(code);
                        handled = true;
                        break;
                    case 4:
                        // The first touch on a kind-4 region only selects it and moves sprite
                        // constants[57] off screen. Touching the selected one again presses -5. In
                        // both cases the scan goes on to later regions.
                        if (code != constants[42]) {
                            constants[42] = (short)code;
                            moveSprite(constants[57], -100, -100);
                            handled = false;
                            break;
                        }

                        invalidValue = -5;
                        instance.keyPressed(invalidValue);
                        handled = false;
                        break;
                    default:
                        handled = true;
                }

                if (handled) {
                    break;
                }
            }
        }

        // The focus and scroll path runs only when no region took the press. isBlinking is cleared
        // otherwise, so it lasts for one press only.
        if (!isBlinking && showFocus && touchY2 <= viewLogicalHeight) {
            clampScroll();
            focusEnabled = true;
        } else {
            isBlinking = false;
        }
    }

    protected final void pointerReleased(int x, int y) {
        touchX2 = x;
        touchY2 = y;
        int px = touchX2;
        int py = touchY2;

        for (int k = 0; k < effectSlots.length; k++) {
            if (effectSlots[k] != null && px >= effectSlots[k][1] && px <= effectSlots[k][1] + effectSlots[k][3] && py >= effectSlots[k][2] && py <= effectSlots[k][2] + effectSlots[k][4]) {
                activeRegion = 0;
                break;
            }
        }

        // -9999 means that no touch-generated key is waiting for release.
        if (invalidValue != -9999) {
            instance.keyReleased(invalidValue);
            invalidValue = -9999;
        }

        isDisabled = false;
        activeRegion = 0;
        releaseKey();
    }

    protected final void pointerDragged(int x, int y) {
        touchX2 = x;
        touchY2 = y;
        boolean handled;
        if (isDisabled) {
            int lo = itemBounds[activeSlider] & 255;
            int hi = itemBounds[activeSlider] >> 16;
            int raw;
            int clampedMax;
            // Maps the drag distance back to a value and clamps it to [lo, hi]. Example: lo 0, hi
            // 90, start 85, x 115 gives 0 + 30 * 90 / 45 = 60.
            int min = Math.min(clampedMax = Math.max(raw = lo + (touchX2 - dragStartX) * (hi - lo) / 45, lo), hi);
            itemValues[activeSlider] = (short)min;
            int slot = itemLinkIndexes[activeSlider];
            int one = 1;
            int value = min;
            int slotCopy = slot;
            setVariable(slot, value, true);
            handled = true;
        } else {
            handled = false;
        }

        if (handled) {
            return;
        } else {
            int px = touchX2;
            int py = touchY2;

            for (int k = 0; k < effectSlots.length; k++) {
                if (effectSlots[k] != null && px >= effectSlots[k][1] && px <= effectSlots[k][1] + effectSlots[k][3] && py >= effectSlots[k][2] && py <= effectSlots[k][2] + effectSlots[k][4]) {
                    int packed;
                    // While dragging, only kind-4 regions change the selection. Any other kind
                    // ends the scan.
                    int kind = (packed = effectSlots[k][0]) >> 24;
                    short code = (short)(packed & 16777215);
                    boolean stop;
                    switch (kind) {
                        case 4:
                            constants[42] = (short)code;
                            moveSprite(constants[57], -100, -100);
                            stop = false;
                            break;
                        default:
                            stop = true;
                    }

                    if (stop) {
                        break;
                    }
                }
            }

            if (showFocus && touchY2 <= viewLogicalHeight && activeRegion == 0) {
                clampScroll();
                focusEnabled = true;
            }
        }
    }

    private static void vibrateFor(int millis) {
        // isPanelBusy gates vibration. When it is false, nothing vibrates.
        if (!isPanelBusy) {
            return;
        }

        try {
            if (display != null) {
                display.vibrate(millis);
            }
        } catch (Exception ignored) {
        }
    }

    private static void stopVibration() {
        try {
            if (display != null) {
                // vibrate(0) stops any running vibration.
                display.vibrate(0);
            }
        } catch (Exception ignored) {
        }
    }
}
