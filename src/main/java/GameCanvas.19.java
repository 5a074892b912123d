import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    private static int modeValue;
    private static int modeParam;
    private static short[] codeTable;
    private static short[] auxTable;
    private static short[] valueTable;
    private static int focusEntity;
    private static int selectedItem;
    private static int pauseDepth;
    private static int pendingCount;
    private static int pendingIndex = -1;
    private static int pendingValue;
    private static short[] slotCodes;
    private static int gameMode;
    private static int[] palette = {1579319, 1966636, 1054222, 4857090};
    private static boolean optionFlag = false;
    private static int cursorX;
    private static int cursorY;
    private static int touchX;
    private static int touchY;
    private static int anchorIndex = -1;
    private static int focusIndex = -1;
    private static int lastObject = -1;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static long startTime;
    private static boolean isFirstRun;
    private static int frameMs;
    private static byte[] resourceData;
    private static long[] longTable = new long[373];
    private static byte[] layoutData;
    private static Image spriteSheet;
    private static short[][] commandTemplates;
    private static boolean finished = false;
    private static boolean isHudVisible = false;
    private static int animPhase;
    private static int animElapsed;
    private static int animDuration;
    private static volatile boolean animRunning;
    private static Image fontImage;
    private static Image menuImage;
    private static Image backgroundImage4;
    private static Image bannerTop;
    private static Image bannerBottom;
    private static Image buttonImage;
    private static Image headerImage;
    private static Image footerImage;
    private static int posX;
    private static int animTargetY;
    private static int titleHeight;
    private static int rightPanelX;
    private static int accX;
    private static int accY;
    private static int animOffsetY;
    private static int animStartOffset;
    private static int hoverSlot = -1;
    private static int hoverX2;
    private static int animSpan;
    private static int animDelta;
    private static int creditsScroll = -1;
    private static boolean isSelecting = false;
    private static int layoutFlags = -1;
    private static long lastAnimTime;
    private static int baseHeight;
    private static Image hudImage;
    private static Image hudOverlay;
    private static int hudX;
    private static int hudY;
    private static int dragX2;
    private static int dragY2;
    private static boolean horizontalOnly;
    private static boolean pointerHeld;
    private static int activeRegion;
    private static int heldKey;
    private static short[][] spriteFrames;
    private static int[] frameIndex;
    private static byte[] frameBytes;
    private static int frameBase;
    private static int frameIndexCount;
    private static int frameDataCount;
    private static byte[][] frameFlags;
    private static int[] frameStarts;
    private static short[] frameData;
    private static int partBase;
    private static int partIndexCount;
    private static int partDataCount;
    private static short[][] cachedBanks;
    private static Image[] bankImages;
    private static int scaleFactor;
    private static int bankCursor;
    private static short[][] entityTable;
    private static int[][] effectSlots;
    private static int dragX;
    private static int dragY;
    private static int inputValue;
    private static int currentLanguage;
    private static boolean debugMode;
    private static StringBuffer textBuffer;
    private static GameCanvas instance;
    private static Display display;
    private static volatile int gameState;
    private static volatile int pauseFlags;
    private static int screenWidth;
    private static int screenHeight;

    private static void queueAction(final int index, final boolean flag, final boolean option) {
        try {
            // The thread number is five times the index, so index 3 starts thread 15. Any failure
            // is ignored.
            spawnThread(index * 5, true, -1, true, false);
            return;
        }
        catch (final Exception ex) {
            return;
        }
    }

    private static boolean canContinue(final int state) {
        switch (state) {
            case 3:
                // Only state 3 allows continuing, and only outside debug mode.
                if (!debugMode) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private static void resetScreen(final int value) {
        setVariable(28, value, false);
        setVariable(29, getVariable(29) + 1, false);
        // The depth is remembered before running threads so a change from paused to unpaused can
        // be detected afterwards.
        final int previousDepth = pauseDepth;
        try {
            // Failures in runThreads are ignored so the HUD and pending-thread steps below still
            // run.
            runThreads(-1, value);
        }
        catch (final Exception ex) {}
        if (previousDepth > 0 && pauseDepth == 0 && focusEntity >= 0) {
            saveGameState(-1, -1, -1);
        }
        if (isHudVisible) {
            // Thread 126 starts unless the state is 5 and the game has not finished; the HUD flag
            // is cleared either way.
            if (gameState != 5 || finished) {
                startThread(126, false, -1, false);
            }
            isHudVisible = false;
        }
        short variable;
        if (gameState == 5 && (variable = getVariable(95)) >= 0) {
            // Variable 95 is cleared before its thread starts, so the queued thread runs only
            // once.
            setVariable(95, -1, false);
            startThread(variable, false, -1, false);
        }
    }

    private static void loadImages(final int mask) {
        if ((mask & 0x1) > 0 && fontImage == null) {
            fontImage = loadImage("/w.bin", 0, 0, 0);
        }
        if ((mask & 0x2) > 0 && menuImage == null) {
            menuImage = loadImage("/w.bin", 1, 0, 0);
        }
        // Bit 0x400 reloads the font even when it is already loaded, unlike bit 0x1.
        if ((mask & 0x400) > 0) {
            fontImage = loadImage("/w.bin", 0, 0, 0);
        }
        if ((mask & 0x4) > 0) {
            backgroundImage4 = loadImage("/w.bin", 2, 0, 0);
        }
        if ((mask & 0x200) > 0) {
            backgroundImage4 = loadImage("/w.bin", 3, 0, 0);
        }
        // Bits 0x4, 0x200 and 0x100 all write backgroundImage4; when several are set, the last one
        // checked (0x100) wins.
        if ((mask & 0x100) > 0) {
            backgroundImage4 = loadImage("/w.bin", 4, 0, 0);
        }
        if ((mask & 0x10) > 0) {
            headerImage = loadImage("/s.bin", 0, 0, 0);
        }
        if ((mask & 0x8) > 0) {
            buttonImage = loadImage("/s.bin", 1, 0, 0);
        }
        if ((mask & 0x800) > 0) {
            // The footer comes from /s.bin only when no language is chosen and inputValue exceeds
            // 1; otherwise it comes from the localized resource.
            if (currentLanguage == -1 && inputValue > 1) {
                footerImage = loadImage("/s.bin", 2, 0, 0);
            }
            else {
                footerImage = loadImage(String.valueOf(getLocalizedText(0)), getTextFlag(0), 0, 0);
            }
        }
        if ((mask & 0x20) > 0) {
            bannerBottom = loadImage("/m2.bin", 3, 0, 0);
            bannerTop = loadImage("/m2.bin", 2, 0, 0);
        }
    }

    private static void layoutScreen() {
        switch (layoutFlags) {
            case 0: {
                layoutFlags = 4;
                break;
            }
            case 1: {
                layoutFlags = 512;
                break;
            }
            case 2: {
                layoutFlags = 256;
                break;
            }
            case 3:
            case 4:
            case 5: {
                // 2072 is 0x800 | 0x10 | 0x8, the footer, header and button images; 0x20 adds both
                // banners.
                layoutFlags = 2072;
                layoutFlags |= 0x20;
                break;
            }
            default:
                break;
        }
        // Images must be loaded before their sizes are used for the centring below.
        loadImages(layoutFlags);
        if (buttonImage != null) {
            posX = ((isAtMost(screenWidth, screenHeight) ? screenWidth : screenHeight) - buttonImage.getWidth() >> 1);
            animTargetY = ((isAtMost(screenWidth, screenHeight) ? screenHeight : screenWidth) - buttonImage.getHeight() >> 1);
            titleHeight = buttonImage.getHeight();
        }
        if (footerImage != null) {
            rightPanelX = ((isAtMost(screenWidth, screenHeight) ? screenWidth : screenHeight) - footerImage.getWidth() >> 1);
            accX = footerImage.getHeight();
        }
        if (headerImage != null) {
            accY = ((isAtMost(screenWidth, screenHeight) ? screenWidth : screenHeight) - headerImage.getWidth() >> 1);
            animStartOffset = headerImage.getHeight();
            hoverX2 = ((isAtMost(screenWidth, screenHeight) ? screenHeight : screenWidth) - titleHeight);
        }
        animRunning = true;
        animPhase = -1;
    }

    private static void setScreenState(final int phase) {
        animPhase = phase;
        if (phase == -1) {
            creditsScroll = -1;
        }
        animRunning = false;
        lastAnimTime = System.currentTimeMillis();
        animElapsed = 0;
        switch (animPhase) {
            case 0:
            case 1:
            case 2: {
                animDuration = 2000;
                break;
            }
            case 3: {
                animSpan = hoverX2;
                animDelta = (isAtMost(screenWidth, screenHeight) ? screenHeight : screenWidth) - hoverX2;
                animOffsetY = -animStartOffset;
                animTargetY = (isAtMost(screenWidth, screenHeight) ? screenHeight : screenWidth);
                animDuration = 800;
                break;
            }
            case 4: {
                animOffsetY = hoverX2 - animStartOffset;
                animTargetY = hoverX2;
                animDuration = 1000;
                break;
            }
            case 5: {
                animOffsetY = -animStartOffset;
                animTargetY = 0;
                animDuration = 1000;
                break;
            }
            case 6: {
                animDuration = 1000;
                break;
            }
            case 100: {
                // Re-entering phase 100 keeps the existing progress instead of restarting at 0.
                if (creditsScroll == -1) {
                    creditsScroll = 0;
                    break;
                }
                break;
            }
            default:
                break;
        }
    }

    private static void advanceProgress(final int step) {
        setProgress(creditsScroll + step);
    }

    private static void setProgress(int progress) {
        // Progress is ignored outside phase 100.
        if (animPhase != 100) {
            return;
        }
        // Progress is capped at 100, and reaching the cap marks the animation as finished.
        if (progress > 100) {
            animRunning = true;
            progress = 100;
        }
        // Progress only ever increases, and a repaint happens only when it does.
        if (progress > creditsScroll) {
            creditsScroll = progress;
            repaintNow();
        }
    }

    private static void paintScreen(final Graphics graphics) {
        if (animPhase == -1) {
            return;
        }
        setClipAndSave(graphics, 0, 0, screenWidth, screenHeight);
        switch (animPhase) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (backgroundImage4 != null) {
                    graphics.drawImage(backgroundImage4, screenWidth - backgroundImage4.getWidth() >> 1, screenHeight - backgroundImage4.getHeight() >> 1, 0);
                }
                break;
            }
            default:
                break;
        }
        switch (animPhase) {
            case 3: {
                if (animOffsetY > 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, animOffsetY);
                }
                if (animTargetY + titleHeight < screenHeight) {
                    graphics.setColor(0);
                    graphics.fillRect(0, animTargetY + titleHeight, screenWidth, screenHeight - (animTargetY + titleHeight));
                }
                graphics.drawImage(headerImage, accY, animOffsetY, 0);
                graphics.drawImage(buttonImage, posX, animTargetY, 0);
                graphics.drawImage(footerImage, rightPanelX, animTargetY + titleHeight - accX, 0);
                break;
            }
            case 4:
            case 5: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                tileImage(graphics, 0, animTargetY + titleHeight, screenWidth, bannerBottom.getHeight(), bannerTop);
                tileImage(graphics, 0, animTargetY + titleHeight + bannerTop.getHeight(), screenWidth, screenHeight, bannerBottom);
                if (headerImage != null) {
                    graphics.drawImage(headerImage, accY, animOffsetY, 0);
                }
                if (buttonImage != null) {
                    graphics.drawImage(buttonImage, posX, animTargetY, 0);
                }
                if (footerImage != null) {
                    graphics.drawImage(footerImage, rightPanelX, animTargetY + titleHeight - accX, 0);
                }
                break;
            }
            case 6: {
                graphics.setColor(0);
                // Bars grow from the top and bottom together. For example, at 500 ms on a
                // 320-pixel screen each bar is 160 pixels, so the screen is fully covered halfway
                // through.
                final int barHeight = screenHeight * animElapsed / 1000;
                if (barHeight > 0) {
                    graphics.fillRect(0, 0, screenWidth, barHeight);
                    graphics.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
                    break;
                }
                break;
            }
            case 100: {
                if (isSelecting) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                final int width = fontImage.getWidth();
                // The gap is one sixth of the icon width, rounded up. For example, width 12 gives
                // gap 2, and on a 240-pixel screen (200 + 2) / 14 = 14 icons fit.
                final int gap = (width + 5) / 6;
                int count = (screenWidth * 5 / 6 + gap) / (width + gap);
                if (count <= 0) {
                    count = 1;
                }
                // Rounds to the nearest icon. For example, 14 icons at 50% fill (14 × 50 + 50) /
                // 100 = 7.
                final int filled = (count * creditsScroll + 50) / 100;
                final int y = screenHeight - 2 * fontImage.getHeight();
                // Centres the row. With the example above, (240 − 168 − 26) / 2 = 23.
                int x = (screenWidth - count * width - (count - 1) * gap) / 2;
                for (int i = 0; i < count; ++i) {
                    // Anchor 20 is TOP | LEFT. Filled icons use fontImage and the rest use
                    // menuImage.
                    graphics.drawImage((i < filled) ? fontImage : menuImage, x, y, 20);
                    x += width + gap;
                }
                break;
            }
            default:
                break;
        }
    }

    private static void tileImage(final Graphics graphics, final int x, final int y, final int areaWidth, final int areaHeight, final Image image) {
        final int savedClip = pushClip(graphics);
        setClipAndSave(graphics, 0, y, areaWidth, areaHeight);
        final int width = image.getWidth();
        final int height = image.getHeight();
        for (int i = 0; i < areaWidth; i += width) {
            for (int j = y; j < y + areaHeight; j += height) {
                // Each tile is clipped to the area. For example, a 100-pixel-wide area with
                // 32-pixel tiles draws at 0, 32, 64 and 96, the last trimmed to 4 pixels.
                intersectClip(graphics, i, j, (i + width < areaWidth) ? width : (areaWidth - i), (j + height < y + areaHeight) ? height : (y + areaHeight - j));
                graphics.drawImage(image, i, j, 0);
            }
        }
        // Restores the clip saved before tiling so callers keep their own clip.
        popClip(graphics, savedClip);
    }

    private static void paintMenu(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, animTargetY, screenWidth, animTargetY + titleHeight);
        // Missing images are loaded here before drawing, since the tiling below needs both
        // banners.
        if (bannerTop == null || bannerBottom == null) {
            loadImages(32);
        }
        if (buttonImage == null) {
            loadImages(8);
        }
        if (footerImage == null) {
            loadImages(2048);
        }
        tileImage(graphics, 0, animTargetY + titleHeight, screenWidth, bannerBottom.getHeight(), bannerTop);
        tileImage(graphics, 0, animTargetY + titleHeight + bannerTop.getHeight(), screenWidth, screenHeight, bannerBottom);
        graphics.drawImage(buttonImage, posX, animTargetY, 0);
        graphics.drawImage(footerImage, rightPanelX, animTargetY + titleHeight - accX, 0);
    }

    private static int getMenuHeight() {
        // -1 means not yet computed. The value is a quarter of the banner height, cached, so 40
        // gives 10.
        if (hoverSlot == -1) {
            if (bannerTop == null || bannerBottom == null) {
                loadImages(32);
            }
            hoverSlot = bannerTop.getHeight() >> 2;
        }
        return titleHeight + hoverSlot;
    }

    private static void paintOverlay(final Graphics graphics) {
        if (gameState == 3) {
            return;
        }
        if ((pauseFlags & 0x8) != 0) {
            return;
        }
        // The overlay covers the band between screenHeight and baseHeight.
        final int overlayHeight = baseHeight - screenHeight;
        graphics.setClip(0, screenHeight, screenWidth, overlayHeight);
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight, screenWidth, overlayHeight);
        if (hudImage != null) {
            graphics.drawImage(hudImage, hudX, hudY, 20);
        }
        // Only region ids whose top byte is 0x01 draw the overlay. Each effect slot row is {id, x,
        // y, width, height}, used as the clip.
        if (effectSlots != null && hudOverlay != null && activeRegion != 0 && (activeRegion & 0xFF000000) == 0x1000000) {
            for (int i = 0; i < effectSlots.length; ++i) {
                final int[] region = effectSlots[i];
                if (region != null && region[0] == activeRegion) {
                    graphics.setClip(region[1], region[2], region[3], region[4]);
                    graphics.drawImage(hudOverlay, hudX, hudY, 20);
                }
            }
        }
    }

    private static void clampScroll() {
        // Coordinates within 25 pixels of an edge snap to that edge. For example, on a
        // 320-pixel-high screen, dragY 300 becomes 320 and 20 becomes 0.
        if (dragY < 25) {
            dragY = 0;
        }
        if (dragX < 25) {
            dragX = 0;
        }
        if (dragY > screenHeight - 25) {
            dragY = screenHeight;
        }
        if (dragX > screenWidth - 25) {
            dragX = screenWidth;
        }
    }

    private static void releaseKey() {
        dragX2 = -1;
        dragY2 = -1;
        pointerHeld = false;
        // -9999 marks that no key is held, so keyReleased is sent once per press.
        if (heldKey != -9999) {
            instance.keyReleased(heldKey);
            heldKey = -9999;
        }
    }

    // Maps a drag vector onto the key codes -1 (up), -2 (down), -3 (left) and -4 (right).
    private static int directionFromDrag(final int deltaX, final int deltaY, final boolean flag) {
        // In horizontal-only mode, a zero deltaX counts as left.
        if (horizontalOnly) {
            if (deltaX > 0) {
                return -4;
            }
            return -3;
        }
        // The two diagonals split the plane into quarters. On a diagonal tie, (5, 5) gives down
        // and (5, -5) gives up.
        if (deltaX + deltaY > 0) {
            if (deltaX - deltaY > 0) {
                return -4;
            }
            return -2;
        }
        if (deltaX - deltaY > 0) {
            return -1;
        }
        return -3;
    }

    private static int readSprite(final DataInputStream stream, final int spriteType) {
        int slot = -1;
        for (int i = 0; i < spriteFrames.length; ++i) {
            if (spriteFrames[i] == null) {
                slot = i;
                break;
            }
        }
        if (slot >= 0) {
            try {
                // The part count is read unsigned (0–255), while the header flags and frame count
                // stay signed bytes.
                final short partCount = (short) (stream.readByte() & 0xFF);
                final short headerValue = stream.readShort();
                final short headerFlags = (short) stream.readByte();
                // The flag array holds 2 × partCount bytes: the first half is read here and the
                // second half only after all frames.
                final byte[] flags = frameFlags[slot] = new byte[partCount << 1];
                for (int i = 0; i < partCount; ++i) {
                    flags[i] = stream.readByte();
                }
                final short frameCount = (short) stream.readByte();
                final short[] header = new short[4];
                spriteFrames[slot] = header;
                header[2] = partCount;
                header[1] = headerFlags;
                header[0] = headerValue;
                header[3] = (short) spriteType;
                // frameIndex stores the frame count and then records the position just past it for
                // this slot, so the count is always at frameIndex[frameIndex[frameBase + slot] -
                // 1].
                frameIndex[frameIndexCount++] = frameCount;
                frameIndex[frameBase + slot] = frameIndexCount;
                for (int i = 0; i < frameCount; ++i) {
                    frameBytes[frameDataCount++] = (byte) partCount;
                    frameIndex[frameIndexCount++] = frameDataCount;
                    for (int j = 0; j < partCount; ++j) {
                        frameBytes[frameDataCount++] = stream.readByte();
                    }
                }
                for (int i = 0; i < partCount; ++i) {
                    flags[partCount + i] = stream.readByte();
                }
                final byte[] pointCounts = new byte[partCount];
                for (int i = 0; i < partCount; ++i) {
                    pointCounts[i] = stream.readByte();
                }
                frameStarts[partIndexCount++] = partCount;
                frameStarts[partBase + slot] = partIndexCount;
                for (int i = 0; i < partCount; ++i) {
                    final byte partFlags = flags[partCount + i];
                    // Each point uses 4 shorts when bits 1–2 of the part flags equal 1, otherwise
                    // 5, plus 2 more when bit 0x80 is set. For example, flags 0x82 with 3 points
                    // gives 6 × 3 = 18 shorts.
                    int stride = ((partFlags >> 1 & 0x3) == 0x1) ? 4 : 5;
                    if ((partFlags & 0x80) != 0) {
                        stride += 2;
                    }
                    final int valueCount = pointCounts[i] * stride;
                    frameData[partDataCount++] = (short) valueCount;
                    frameStarts[partIndexCount++] = partDataCount;
                    for (int j = 0; j < valueCount; ++j) {
                        frameData[partDataCount++] = stream.readShort();
                    }
                }
            }
            catch (final Exception ex) {
                // A failed read frees the slot and returns -1; the shared counters keep whatever
                // they reached before the failure.
                spriteFrames[slot] = null;
                frameFlags[slot] = null;
                slot = -1;
            }
        }
        return slot;
    }

    private static int readFrame(int slot, final Image image, final DataInputStream stream) {
        if (slot < 0) {
            for (int i = 0; i < cachedBanks.length; ++i) {
                if (cachedBanks[i] == null) {
                    slot = i;
                    break;
                }
            }
        }
        if (slot >= 0) {
            try {
                // The length byte is read unsigned and counts groups of four shorts, so a byte of
                // 3 reads 12 shorts.
                final int count = (stream.readByte() & 0xFF) << 2;
                final short[] bank = cachedBanks[slot] = new short[count];
                for (int i = 0; i < count; ++i) {
                    bank[i] = stream.readShort();
                }
                bankImages[slot] = image;
                // bankCursor advances only on a successful read.
                ++bankCursor;
            }
            catch (final Exception ex) {
                bankImages[slot] = null;
                cachedBanks[slot] = null;
                slot = -1;
            }
        }
        return slot;
    }

    // An entity entry holds entry[0] leading values, then at entry[0] the sprite index,
    // followed by size, sprite flags, state flags, x and y.
    private static int addSprite(final int spriteIndex, final short[] prefix, final int x, final int y) {
        int slot = -1;
        for (int i = 0; i < entityTable.length; ++i) {
            if (entityTable[i] == null) {
                slot = i;
                break;
            }
        }
        // When no slot is free, the table grows by four and the first new slot is used.
        if (slot == -1) {
            final short[][] oldTable = entityTable;
            entityTable = new short[oldTable.length + 4][];
            System.arraycopy(oldTable, 0, entityTable, 0, oldTable.length);
            slot = oldTable.length;
        }
        short[] entry;
        short base;
        if (prefix != null) {
            final short[] created = new short[1 + prefix.length + 10];
            entityTable[slot] = created;
            entry = created;
            base = created[0] = (short) (prefix.length + 1);
            System.arraycopy(prefix, 0, entry, 1, prefix.length);
        }
        else {
            final short[] created = new short[11];
            entityTable[slot] = created;
            entry = created;
            created[0] = 1;
            base = 1;
        }
        entry[base + 1] *= scaleFactor;
        entry[base + 4] = (short) x;
        entry[base + 5] = (short) y;
        entry[base] = (short) spriteIndex;
        if (spriteIndex >= 0) {
            initSprite(slot, spriteIndex);
        }
        return slot;
    }

    private static void removeSprite(final int slot) {
        entityTable[slot] = null;
    }

    private static int getSpriteValue(final int slot, final int field) {
        // The field is relative to the sprite base entry[0], unlike getSpriteField, which indexes
        // the leading values.
        return entityTable[slot][entityTable[slot][0] + field];
    }

    private static boolean setSpriteValue(final int slot, final int field, final int value) {
        final short[] entry = entityTable[slot];
        final short previous = entry[entry[0] + field];
        entry[entry[0] + field] = (short) value;
        // The comparison uses the int before truncation, so a value outside the short range always
        // reports a change.
        return value != previous;
    }

    private static int getSpriteField(final int slot, final int index) {
        return entityTable[slot][index + 1];
    }

    private static boolean setSpriteField(final int slot, final int index, final int value) {
        final short[] entry = entityTable[slot];
        final short previous = entry[index + 1];
        entry[index + 1] = (short) value;
        return value != previous;
    }

    private static void initSprite(final int slot, final int spriteIndex) {
        final short[] oldEntry = entityTable[slot];
        short base = 1;
        short x = 0;
        short y = 0;
        if (oldEntry != null) {
            base = oldEntry[0];
            x = oldEntry[base + 4];
            y = oldEntry[base + 5];
        }
        short partCount = 0;
        short[] header = null;
        byte[] flags = null;
        if (spriteIndex >= 0) {
            header = spriteFrames[spriteIndex];
            flags = frameFlags[spriteIndex];
            partCount = header[2];
        }
        // The entry holds 9 shorts per part: one flag, one value/size pair and six bounds values.
        // For example, base 1 with 2 parts gives 1 + 10 + 18 = 29 shorts.
        final short[] entry = entityTable[slot] = new short[base + 10 + partCount * 9];
        // The leading values, including entry[0] itself, are carried over; position and size are
        // re-read from the old entry before it is replaced.
        System.arraycopy(oldEntry, 0, entry, 0, base);
        entry[base] = (short) spriteIndex;
        if (spriteIndex < 0) {
            return;
        }
        entry[base + 1] = (short) (header[0] * scaleFactor);
        entry[base + 2] = header[1];
        entry[base + 4] = x;
        entry[base + 5] = y;
        // Bit 0x2 is set only when the sprite has at least one frame; it reads the count stored by
        // readSprite.
        entry[base + 3] = (short) (0x1 | ((frameIndex[frameIndex[frameBase + spriteIndex] - 1] > 0) ? 2 : 0));
        short pos = (short) (base + 10);
        for (int i = 0; i < partCount; ++i) {
            entry[pos++] = flags[i];
        }
        // Each part gets a value/size pair; only the first value is set here.
        for (int i = 0; i < partCount; ++i) {
            // When bit 0 of the part's second flag byte is set, 0x7FFF | 0x8000 truncates to -1;
            // otherwise the value starts at 32767.
            entry[pos] = (short) (0x7FFF | (((flags[partCount + i] & 0x1) == 0x1) ? 32768 : 0));
            pos += 2;
        }
        // Each part gets empty bounds followed by two zeroed values.
        for (int i = 0; i < partCount; ++i) {
            // The minimum starts at the largest short and the maximum at the smallest, so the
            // first real coordinate replaces both.
            entry[pos++] = 32767;
            entry[pos++] = 32767;
            entry[pos++] = -32768;
            entry[pos++] = -32768;
            entry[pos++] = 0;
            entry[pos++] = 0;
        }
        // activateSprite runs only if updateSprite did not already set bit 0x4, so it is reached
        // at most once per init.
        entry[base + 3] |= 0x48;
        updateSprite(slot, 0);
        if ((entry[base + 3] & 0x4) == 0) {
            entry[base + 3] |= 4;
            activateSprite(slot);
        }
    }

    private static void scaleSprite(final int slot, int size) {
        final short[] entry = entityTable[slot];
        final short base = entry[0];
        final short spriteIndex = entry[base];
        if (spriteIndex < 0) {
            return;
        }
        final short[] header = spriteFrames[spriteIndex];
        final int baseSize = header[0] * scaleFactor;
        if (size < 0) {
            // A negative size is a percentage of the base size. For example, header size 20 at
            // scale 2 with size -150 gives 40 × 150 / 100 = 60.
            size = baseSize * -size / 100;
        }
        // baseSize must be nonzero here, since it is the divisor below.
        if (size != baseSize) {
            entry[base + 1] = (short) size;
            final short partCount = header[2];
            for (int i = 0; i < partCount; ++i) {
                // This indexes the second short of each part's value/size pair.
                final int index = base + 10 + partCount + (i << 1) + 1;
                final boolean wasPositive = entry[index] >= 0;
                entry[index] = (short) (entry[index] * size / baseSize);
                // The product is computed in int but stored as a short; a positive value that
                // wraps negative is clamped to 32767.
                if (wasPositive && entry[index] < 0) {
                    entry[index] = 32767;
                }
            }
        }
    }

    private static void markVisible(final int slot) {
        final short[] entry = entityTable[slot];
        if (entry != null && entry.length != 0) {
            entry[entry[0] + 3] |= 0x10;
            return;
        }
    }

    private static void markSpriteFlag(final int slot, final int value, final boolean flag) {
        final short[] entry = entityTable[slot];
        if (entry != null && entry.length != 0) {
            entry[entry[0] + 3] |= 0x20;
            return;
        }
    }

    private static void rescaleSprites(final int newScale) {
        for (int i = 0; i < entityTable.length; ++i) {
            final short[] entry = entityTable[i];
            if (entry != null && entry.length != 0) {
                final short base = entry[0];
                // Dividing and then multiplying truncates. For example, 25 at scale 2 becomes 12
                // and then 36 at scale 3, so the remainder is lost.
                entry[base + 1] /= scaleFactor;
                entry[base + 1] *= newScale;
                final short spriteIndex = entry[base];
                if (spriteIndex >= 0) {
                    final short partCount = spriteFrames[spriteIndex][2];
                    int index = base + 10 + partCount;
                    for (int j = 0; j < partCount; ++j) {
                        entry[index + 1] /= scaleFactor;
                        entry[index + 1] *= newScale;
                        index += 2;
                    }
                }
            }
        }
        // scaleFactor is replaced only after the loop, because every entry is divided by the old
        // value.
        scaleFactor = newScale;
    }
}
