/*
 * Loads packed animation data and images, and draws the splash, title and loading screens.
 * loadFrames and loadImageData read binary records from a DataInputStream into shared static
 * tables. createSprite and initSprite build one short array per sprite from those tables, which
 * the get/set accessors and scaleSprite then read and patch. For the screens, layoutScreen loads
 * and positions images, setMode picks an animation state with its duration and start positions,
 * setProgress moves the bar in state 100, and paint draws the current state. All state is static,
 * so every caller shares one set of tables and one screen animation.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SpriteAnimator {
    private static long[] frameTimes;
    private static int[] frameIndices;
    private static int[] frameCounts;
    private static int[] frameStarts;
    private static int[] frameEnds;
    public static int[] colorBuffer;
    private static boolean paused = false;
    private static int animFrame = 0;
    private static int cursorX = 0;
    private static int cursorY = 0;
    private static int activeCount = 0;
    private static boolean dirty;
    private static int defaultHeight = 140;

    public static int buttonColor = -9852928;

    private static char[] bannerChars;
    public static final char[] okChars = { '\u00ab' };
    public static final char[] cancelChars = { '\u00ac' };
    private static byte[] buffer;
    private static boolean hintShown = false;
    private static int animationState;
    private static int modeElapsed;
    private static int modeDuration;
    /**
     * Declared volatile. layoutScreen and setProgress's clamp at 100 set it; setMode clears it.
     */
    private static volatile boolean busy;
    private static Image spriteSheet;
    private static Image bubbleImage;
    private static Image background;
    private static Image buttonImage;
    private static Image groundEdge;
    private static Image pointerImage;
    private static Image logoImage;
    private static Image overlayImage;
    private static int titleX;
    private static int titleY;
    private static int titleHeight;
    private static int subtitleX;
    private static int subtitleHeight;
    private static int logoX;
    private static int logoSlideY;
    private static int logoHeight;
    private static int groundHeightCache = -1;
    private static int titleBottom;
    private static int slideStartY;
    private static int slideDistance;
    /**
     * Progress bar value from 0 to 100. It is -1 until mode 100 is entered, and setMode(-1) sets
     * it back to -1.
     */
    private static int progress = -1;
    private static boolean backgroundDrawn = false;
    /**
     * Holds a screen id before layoutScreen runs, and the image flag mask that layoutScreen passed
     * to loadImages afterwards.
     */
    private static int lastScreenId = -1;
    private static long startTime;
    public static final String[] appPropertyKeys = { "MIDlet-Version", "GET_MORE_GAMES_URL" };
    /**
     * One entry per loaded keyframe set, each {width, numTrans, kfCount, index} as written by
     * loadFrames. A null entry marks a free slot.
     */
    private static short[][] frameData2;
    /**
     * Shared by two kinds of entry: appended runs of frame counts and frame offsets, and at
     * frameBase + slot the index of a slot's first frame entry.
     */
    private static int[] frameIndexTable;
    private static byte[] frameBytes;
    private static int frameBase;
    private static int frameTableCount;
    private static int frameByteCount;
    /**
     * Per slot, kfCount per-part bytes followed by kfCount flag bytes.
     */
    private static byte[][] frameFlags;
    /**
     * Laid out like frameIndexTable: appended part counts and data offsets, plus a per-slot entry
     * at dataBase + slot.
     */
    private static int[] dataOffsets;
    private static short[] frameData;
    private static int dataBase;
    private static int partTableCount;
    private static int partDataCount;
    private static short[][] animCache;
    private static Image[] images;
    private static int scale;
    private static int loadedImageCount;
    /**
     * Per-sprite tables. Entry 0 holds the offset of the sprite block, entries 1 up to that offset
     * hold caller attributes, and the block starts at the offset with kfIndex.
     */
    public static short[][] frameTables;

    /**
     * The engine gets sound * 5 with fixed flags, so sound 2 becomes 10. Any exception from the
     * engine is discarded and the caller carries on.
     */
    public static void playSound(int sound, boolean loop, boolean restart) {
        try {
            GameEngine.playSound(sound * 5, true, -1, true, false);
        } catch (Exception e) {
        }
    }

    /**
     * Only id 3 can report true, and only while the engine has no load pending. Every other id
     * reports false.
     */
    public static final boolean isLoaded(int id) {
        switch (id) {
            case 3:
                return !GameEngine.loadPending;
            default:
                return false;
        }
    }

    /**
     * Stores the score in var 28 and counts calls in var 29. Board.cursorY is read before
     * applyScore so a drop to exactly 0 can be detected: with 3 before and 0 after, and a tile
     * selected, the game is saved.
     */
    private static void updateCounters(int score) {
        GameEngine.setVar(28, score, false);
        GameEngine.setVar(29, GameEngine.getVar(29) + 1, false);
        int previousY = Board.cursorY;
        try {
            GameEngine.applyScore(-1, score);
        } catch (Exception e) {
        }
        if (previousY > 0 && Board.cursorY == 0 && Board.selectedTile >= 0) {
            saveGame(-1, -1, -1);
        }
        // A pending hint is cleared whether or not message 126 was shown. It is suppressed only
        // when the state is 5 and isIdle holds.
        if (hintShown) {
            if (GameEngine.gameState != 5 || !isIdle()) {
                GameEngine.showMessage(126, false, -1, false);
            }
            hintShown = false;
        }
        short pendingMsg;
        // Var 95 is reset to -1 before the message is shown, so each queued message is shown once.
        if (GameEngine.gameState == 5 && (pendingMsg = GameEngine.getVar(95)) >= 0) {
            GameEngine.setVar(95, -1, false);
            GameEngine.showMessage(pendingMsg, false, -1, false);
        }
    }

    /**
     * Each bit in flags selects images. Bits 1 and 2 load only when the image is still null, while
     * bit 1024 reloads the sprite sheet. Bits 4, 512 and 256 all write background and run in that
     * order, so with 4 and 256 both set, entry 4 wins.
     */
    private static void loadImages(int flags) {
        if ((flags & 1) != 0) {
            if (spriteSheet == null) {
                spriteSheet = GameEngine.loadImage("/w.bin", 0, 0, 0);
            }
        }
        if ((flags & 2) != 0) {
            if (bubbleImage == null) {
                bubbleImage = GameEngine.loadImage("/w.bin", 1, 0, 0);
            }
        }
        if ((flags & 1024) != 0) {
            spriteSheet = GameEngine.loadImage("/w.bin", 0, 0, 0);
        }
        if ((flags & 4) != 0) {
            background = GameEngine.loadImage("/w.bin", 2, 0, 0);
        }
        if ((flags & 512) != 0) {
            background = GameEngine.loadImage("/w.bin", 3, 0, 0);
        }
        if ((flags & 256) != 0) {
            background = GameEngine.loadImage("/w.bin", 4, 0, 0);
        }
        if ((flags & 16) != 0) {
            logoImage = GameEngine.loadImage("/s.bin", 0, 0, 0);
        }
        if ((flags & 8) != 0) {
            pointerImage = GameEngine.loadImage("/s.bin", 1, 0, 0);
        }
        if ((flags & 2048) != 0) {
            // With no variant chosen and more than one to choose from, entry 2 of /s.bin is used.
            // Otherwise the overlay comes from variant 0's own resource.
            if (GameEngine.selectedVariant() == -1 && GameEngine.variantCount() > 1) {
                overlayImage = GameEngine.loadImage("/s.bin", 2, 0, 0);
            } else {
                overlayImage = GameEngine.loadImage(String.valueOf(GameEngine.variantName(0)), GameEngine.variantImageIndex(0), 0, 0);
            }
        }
        if ((flags & 32) != 0) {
            groundEdge = GameEngine.loadImage("/m2.bin", 3, 0, 0);
            buttonImage = GameEngine.loadImage("/m2.bin", 2, 0, 0);
        }
    }

    private static void layoutScreen() {
        // Screen ids 0 to 5 map to flag masks. Ids 3 to 5 give 2072 | 32 = 2104: overlay, logo,
        // pointer, and the ground and button images.
        switch (lastScreenId) {
            case 0:
                lastScreenId = 4;
                break;
            case 1:
                lastScreenId = 512;
                break;
            case 2:
                lastScreenId = 256;
                break;
            case 3:
            case 4:
            case 5:
                lastScreenId = 2072;
                lastScreenId |= 32;
                break;
        }
        loadImages(lastScreenId);
        if (pointerImage != null) {
            // Centers on the shorter side horizontally and the longer side vertically. A 100-pixel
            // image on a 240 side gives x = 70.
            titleX = (shorterSide() - pointerImage.getWidth()) >> 1;
            titleY = (longerSide() - pointerImage.getHeight()) >> 1;
            titleHeight = pointerImage.getHeight();
        }
        if (overlayImage != null) {
            subtitleX = (shorterSide() - overlayImage.getWidth()) >> 1;
            subtitleHeight = overlayImage.getHeight();
        }
        if (logoImage != null) {
            logoX = (shorterSide() - logoImage.getWidth()) >> 1;
            logoHeight = logoImage.getHeight();
            // titleBottom is the y where the title top rests, with its bottom touching the far
            // edge. setMode uses it as the slide target and start.
            titleBottom = longerSide() - titleHeight;
        }
        busy = true;
        // State -1 makes paint return at once until setMode picks a state.
        animationState = -1;
    }

    /**
     * Resets the timer and elapsed time for the new state. Durations are 2000 ms for states 0 to
     * 2, 800 ms for state 3, and 1000 ms for states 4 to 6.
     */
    public static void setMode(int mode) {
        animationState = mode;
        if (mode == -1) {
            progress = -1;
        }
        busy = false;
        startTime = System.currentTimeMillis();
        modeElapsed = 0;
        switch (animationState) {
            case 0:
            case 1:
            case 2:
                modeDuration = 2000;
                break;
            case 3:
                // State 3 starts with the logo just above the top (y = -logoHeight) and the title
                // just below the bottom (y = longerSide()).
                slideStartY = titleBottom;
                slideDistance = longerSide() - titleBottom;
                logoSlideY = -logoHeight;
                titleY = longerSide();
                modeDuration = 800;
                break;
            case 4:
                // State 4 rests the logo directly on top of the title, with the title at
                // titleBottom.
                logoSlideY = titleBottom - logoHeight;
                titleY = titleBottom;
                modeDuration = 1000;
                break;
            case 5:
                logoSlideY = -logoHeight;
                titleY = 0;
                modeDuration = 1000;
                break;
            case 6:
                modeDuration = 1000;
                break;
            case 100:
                // Re-entering state 100 keeps any progress already made. Only a value of -1 starts
                // the bar at 0.
                if (progress == -1) {
                    progress = 0;
                }
                break;
        }
    }

    /**
     * Goes through setProgress, so the same state check and clamp apply.
     */
    private static void advanceProgress(int ms) {
        setProgress(progress + ms);
    }

    /**
     * Accepted only in state 100, and only when the value goes up: with progress at 40, 30 is
     * ignored and 130 becomes 100 and sets busy. Each accepted rise requests a repaint.
     */
    public static final void setProgress(int value) {
        if (animationState != 100) {
            return;
        }
        if (value > 100) {
            busy = true;
            value = 100;
        }
        if (value > progress) {
            progress = value;
            GameEngine.requestRepaint();
        }
    }

    /**
     * A first switch clears the screen to white and centers the background for states 0 to 3 and
     * 5. A second switch then draws what is specific to each state.
     */
    private static void paint(Graphics g) {
        if (animationState == -1) {
            return;
        }
        GameEngine.setClip(g, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        switch (animationState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
                g.setColor(-1);
                g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                if (background != null) {
                    g.drawImage(background, (GameEngine.screenWidth - background.getWidth()) >> 1, (GameEngine.screenHeight - background.getHeight()) >> 1, 0);
                }
                break;
        }
        switch (animationState) {
            case 100:
                if (backgroundDrawn) {
                    g.setColor(-16777216);
                    g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                }
                // Gap between cells is the sprite width divided by 6, rounded up. Width 12 gives
                // (12 + 5) / 6 = 2.
                int cellSpacing = (spriteSheet.getWidth() + 5) / 6;
                // Fits cells into about five sixths of the screen width. Width 240 with 12-pixel
                // cells and gap 2 gives (200 + 2) / 14 = 14 cells, and at least one cell is drawn.
                int cellCount = (GameEngine.screenWidth * 5 / 6 + cellSpacing) / (spriteSheet.getWidth() + cellSpacing);
                if (cellCount <= 0) {
                    cellCount = 1;
                }
                // Filled cell count, rounded to nearest: 14 cells at 50% gives (700 + 50) / 100 =
                // 7.
                int cellX = (cellCount * progress + 50) / 100;
                int cellY = GameEngine.screenHeight - 2 * spriteSheet.getHeight();
                // Centers the row. With the numbers above, (240 - 168 - 26) / 2 = 23. Anchor 20 is
                // TOP|LEFT.
                int cellStartX = (GameEngine.screenWidth - cellCount * spriteSheet.getWidth() - (cellCount - 1) * cellSpacing) / 2;
                for (int i = 0; i < cellCount; i++) {
                    g.drawImage(i < cellX ? spriteSheet : bubbleImage, cellStartX, cellY, 20);
                    cellStartX += spriteSheet.getWidth() + cellSpacing;
                }
                break;
            case 3:
                // Black bars cover whatever the sliding logo and title have not yet reached. The
                // bottom of the overlay lines up with the bottom of the title image.
                if (logoSlideY > 0) {
                    g.setColor(-16777216);
                    g.fillRect(0, 0, GameEngine.screenWidth, logoSlideY);
                }
                if (titleY + titleHeight < GameEngine.screenHeight) {
                    g.setColor(-16777216);
                    g.fillRect(0, titleY + titleHeight, GameEngine.screenWidth, GameEngine.screenHeight - (titleY + titleHeight));
                }
                g.drawImage(logoImage, logoX, logoSlideY, 0);
                g.drawImage(pointerImage, titleX, titleY, 0);
                g.drawImage(overlayImage, subtitleX, titleY + titleHeight - subtitleHeight, 0);
                break;
            case 4:
            case 5:
                g.setColor(-16777216);
                g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                // A strip of buttonImage runs under the title, with groundEdge tiles below it down
                // to the clipped bottom of the screen.
                fillTiled(g, 0, titleY + titleHeight, GameEngine.screenWidth, groundEdge.getHeight(), buttonImage);
                fillTiled(g, 0, titleY + titleHeight + buttonImage.getHeight(), GameEngine.screenWidth, GameEngine.screenHeight, groundEdge);
                if (logoImage != null) {
                    g.drawImage(logoImage, logoX, logoSlideY, 0);
                }
                if (pointerImage != null) {
                    g.drawImage(pointerImage, titleX, titleY, 0);
                }
                if (overlayImage != null) {
                    g.drawImage(overlayImage, subtitleX, titleY + titleHeight - subtitleHeight, 0);
                }
                break;
            case 6:
                g.setColor(-16777216);
                // Bars close from the top and the bottom. On a 320-pixel screen at 500 ms elapsed,
                // each is 160 pixels and the screen is covered.
                int barHeight = (GameEngine.screenHeight * modeElapsed) / 1000;
                if (barHeight > 0) {
                    g.fillRect(0, 0, GameEngine.screenWidth, barHeight);
                    g.fillRect(0, GameEngine.screenHeight - barHeight, GameEngine.screenWidth, barHeight);
                }
                break;
        }
    }

    // Tiles always start at the left edge; x is not used.
    private static void fillTiled(Graphics g, int x, int y, int w, int h, Image img) {
        // The caller's clip is saved and restored, so the strip clip does not leak into later
        // drawing.
        int savedClip = GameEngine.saveClip(g);
        GameEngine.setClip(g, 0, y, w, h);
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        for (int cx = 0; cx < w; cx += imgW) {
            for (int cy = y; cy < y + h; cy += imgH) {
                // The last tile in a row or column gets only the remaining size: w = 100 with
                // 30-pixel tiles gives widths 30, 30, 30, 10.
                GameEngine.clipRect(g, cx, cy, (cx + imgW < w) ? imgW : w - cx, (cy + imgH < y + h) ? imgH : (y + h) - cy);
                g.drawImage(img, cx, cy, 0);
            }
        }
        GameEngine.restoreClip(g, savedClip);
    }

    /**
     * Draws the ground strip, title and overlay without the logo. Any of these images still null
     * is loaded first.
     */
    private static void paintLoading(Graphics g) {
        g.setColor(-16777216);
        g.fillRect(0, titleY, GameEngine.screenWidth, titleY + titleHeight);
        if (buttonImage == null || groundEdge == null) {
            loadImages(32);
        }
        if (pointerImage == null) {
            loadImages(8);
        }
        if (overlayImage == null) {
            loadImages(2048);
        }
        fillTiled(g, 0, titleY + titleHeight, GameEngine.screenWidth, groundEdge.getHeight(), buttonImage);
        fillTiled(g, 0, titleY + titleHeight + buttonImage.getHeight(), GameEngine.screenWidth, GameEngine.screenHeight, groundEdge);
        g.drawImage(pointerImage, titleX, titleY, 0);
        g.drawImage(overlayImage, subtitleX, titleY + titleHeight - subtitleHeight, 0);
    }

    /**
     * A quarter of the button image height is computed on the first call and cached. Height 20
     * caches 5 and returns titleHeight + 5.
     */
    private static int getLogoBottom() {
        if (groundHeightCache == -1) {
            if (buttonImage == null || groundEdge == null) {
                loadImages(32);
            }
            groundHeightCache = buttonImage.getHeight() >> 2;
        }
        return titleHeight + groundHeightCache;
    }

    public static final MIDlet getMidlet() {
        return GameEngine.midlet;
    }

    /**
     * Takes the first free slot in frameData2 and returns -1 when none is free. Reads in order:
     * part count, width, numTrans, per-part bytes, frames, flag bytes, per-part counts, then the
     * part data.
     */
    private static int loadFrames(DataInputStream stream, int index) {
        short numFrames;
        int slot = -1;
        for (int i = 0; i < frameData2.length; i++) {
            if (frameData2[i] == null) {
                slot = i;
                break;
            }
        }
        if (slot >= 0) {
            try {
                // Read unsigned, so a stored byte value of -1 still gives 255 parts.
                short kfCount = (short) (stream.readByte() & 255);
                short width = stream.readShort();
                short numTrans = (short) stream.readByte();
                byte[] hitPolyRef = frameFlags[slot] = new byte[kfCount * 2];
                for (int i = 0; i < kfCount; i++) {
                    hitPolyRef[i] = stream.readByte();
                }
                numFrames = (short) stream.readByte();
                frameData2[slot] = new short[]{width, numTrans, kfCount, (short) index};
                frameIndexTable[frameTableCount++] = numFrames;
                // The slot's entry points just past the frame count, and initSprite reads the
                // count at that index minus 1.
                frameIndexTable[frameBase + slot] = frameTableCount;
                for (int m = 0; m < numFrames; m++) {
                    // Each frame gets a length prefix of kfCount in frameBytes, and its table
                    // entry points just after the prefix.
                    frameBytes[frameByteCount++] = (byte) kfCount;
                    frameIndexTable[frameTableCount++] = frameByteCount;
                    for (int i = 0; i < kfCount; i++) {
                        frameBytes[frameByteCount++] = stream.readByte();
                    }
                }
                for (int i = 0; i < kfCount; i++) {
                    hitPolyRef[kfCount + i] = stream.readByte();
                }
                byte[] hull = new byte[kfCount];
                for (int i = 0; i < kfCount; i++) {
                    hull[i] = stream.readByte();
                }
                dataOffsets[partTableCount++] = kfCount;
                dataOffsets[dataBase + slot] = partTableCount;
                for (int i = 0; i < kfCount; i++) {
                    int len;
                    byte flag = hitPolyRef[kfCount + i];
                    // Flag bits 1 and 2 equal to 1 give 4 shorts per item, otherwise 5, and bit 7
                    // adds 2. Flag 0x82 gives 4 + 2 = 6, so a count of 3 reads 18 shorts.
                    boolean shifted = (flag >> 1 & 0x3) == 1;
                    len = shifted ? 4 : 5;
                    boolean stretched = (flag & 0x80) != 0;
                    if (stretched) {
                        len += 2;
                    }
                    int itemCount = hull[i] * len;
                    frameData[partDataCount++] = (short) itemCount;
                    dataOffsets[partTableCount++] = partDataCount;
                    for (int j = 0; j < itemCount; j++) {
                        frameData[partDataCount++] = stream.readShort();
                    }
                }
            } catch (Exception e) {
                // A failed read frees the slot and returns -1, so the caller can tell the set was
                // not loaded.
                frameData2[slot] = null;
                frameFlags[slot] = null;
                slot = -1;
            }
        }
        return slot;
    }

    /**
     * With a negative slot, the first free animCache entry is used. A slot of 0 or more is
     * overwritten as given.
     */
    private static int loadImageData(int slot, Image image, DataInputStream stream) {
        if (slot < 0) {
            for (int i = 0; i < animCache.length; i++) {
                if (animCache[i] == null) {
                    slot = i;
                    break;
                }
            }
        }
        if (slot >= 0) {
            try {
                int qw,
                qh;
                int dim = stream.readByte();
                qw = (dim & 255);
                // The unsigned byte counts groups of four shorts: 3 reads 12 shorts.
                qh = (qw << 2);
                animCache[slot] = new short[qh];
                for (int i = 0; i < qh; i++) {
                    animCache[slot][i] = stream.readShort();
                }
                images[slot] = image;
                loadedImageCount++;
            } catch (Exception e) {
                images[slot] = null;
                animCache[slot] = null;
                slot = -1;
            }
        }
        return slot;
    }

    /**
     * Index is relative to the block offset held in entry 0, so attributes placed before the block
     * do not move it.
     */
    public static final int getSpriteValue(int sprite, int index) {
        return frameTables[sprite][frameTables[sprite][0] + index];
    }

    /**
     * Attribute index 0 is stored at entry 1, just after the offset. Returns true when the new
     * value differs from the old.
     */
    public static final boolean setSpriteAttr(int sprite, int index, int value) {
        short orig = frameTables[sprite][index + 1];
        frameTables[sprite][index + 1] = (short) value;
        if (value != orig) {
            return true;
        }
        return false;
    }

    public static final int getSpriteAttr(int sprite, int index) {
        return frameTables[sprite][index + 1];
    }

    /**
     * Rebuilds the sprite table with room for the keyframe set. It keeps the attribute header and
     * the x and y from the old table. Size is len + 10 + count * 9: count per-part bytes, count
     * pairs and count groups of six.
     */
    private static void initSprite(int sprite, int kfIndex) {
        short[] old = frameTables[sprite];
        short len = 1;
        short oldX = 0;
        short oldY = 0;
        if (old != null) {
            len = old[0];
            oldX = old[len + 4];
            oldY = old[len + 5];
        }
        short[] kf = null;
        byte[] compLen = null;
        short count = 0;
        if (kfIndex >= 0) {
            kf = frameData2[kfIndex];
            compLen = frameFlags[kfIndex];
            count = kf[2];
        }
        short[] table = frameTables[sprite] = new short[len + 10 + count * 9];
        System.arraycopy(old, 0, table, 0, len);
        table[len] = (short) kfIndex;
        if (kfIndex < 0) {
            return;
        }
        table[len + 1] = (short) (kf[0] * scale);
        table[len + 2] = kf[1];
        table[len + 4] = oldX;
        table[len + 5] = oldY;
        // Bit 1 is always set. Bit 2 is set when the set has at least one frame, checked through
        // the frame count stored just before its first frame entry.
        table[len + 3] = (short) (1 | ((frameIndexTable[frameIndexTable[frameBase + kfIndex] - 1] > 0) ? 2 : 0));
        short newIndex = (short) (len + 10);
        for (int i = 0; i < count; i++) {
            table[newIndex++] = (short) compLen[i];
        }
        // Two slots per part; only the first is written here.
        for (int i = 0; i < count; i++) {
            // Flag bit 0 of the part turns the high bit on, giving the short -1. Otherwise the
            // value is 32767.
            table[newIndex] = (short) (0x7FFF | ((compLen[count + i] & 1) == 1 ? 32768 : 0));
            newIndex += 2;
        }
        for (int i = 0; i < count; i++) {
            // Each group of six starts at the largest short twice, then the smallest short twice,
            // then two zeros.
            table[newIndex++] = (short) 32767;
            table[newIndex++] = (short) 32767;
            table[newIndex++] = (short) -32768;
            table[newIndex++] = (short) -32768;
            table[newIndex++] = 0;
            table[newIndex++] = 0;
        }
        // Bits 8 and 64 are set before advance runs. If advance leaves bit 4 clear, it is set here
        // and updateBounds runs once.
        table[len + 3] |= 72;
        advance(sprite, 0);
        if ((table[len + 3] & 4) == 0) {
            table[len + 3] |= 4;
            updateBounds(sprite);
        }
    }

    /**
     * Same block-relative indexing as getSpriteValue. Returns true when the new value differs from
     * the old.
     */
    public static final boolean setSpriteValue(int sprite, int index, int value) {
        short orig = frameTables[sprite][frameTables[sprite][0] + index];
        frameTables[sprite][frameTables[sprite][0] + index] = (short) value;
        if (value != orig) {
            return true;
        }
        return false;
    }

    /**
     * The emptied slot is the one createSprite finds first, so sprite ids get reused.
     */
    public static final void releaseSprite(int sprite) {
        frameTables[sprite] = null;
    }

    /**
     * Takes the first free sprite slot. When all are taken, the array grows by 4 and the new id is
     * the old length. For example, 8 full slots give id 8 in an array of 12.
     */
    public static final int createSprite(int kfIndex, short[] attr, int x, int y) {
        int sprite = -1;
        for (int i = 0; i < frameTables.length; i++) {
            if (frameTables[i] == null) {
                sprite = i;
                break;
            }
        }
        if (sprite == -1) {
            short[][] temp = frameTables;
            frameTables = new short[temp.length + 4][];
            System.arraycopy(temp, 0, frameTables, 0, temp.length);
            sprite = temp.length;
        }
        int offset = 1;
        if (attr != null) {
            frameTables[sprite] = new short[1 + attr.length + 10];
            // Entry 0 records where the sprite block starts: with 3 attributes it is 4, and the
            // attributes fill entries 1 to 3.
            offset = frameTables[sprite][0] = (short) (1 + attr.length);
            System.arraycopy(attr, 0, frameTables[sprite], 1, attr.length);
        } else {
            frameTables[sprite] = new short[11];
            offset = frameTables[sprite][0] = 1;
        }
        frameTables[sprite][offset + 1] *= scale;
        frameTables[sprite][offset + 4] = (short) x;
        frameTables[sprite][offset + 5] = (short) y;
        frameTables[sprite][offset] = (short) kfIndex;
        if (kfIndex >= 0) {
            // Without a keyframe set, the sprite keeps just the 10-slot block holding kfIndex and
            // its position.
            initSprite(sprite, kfIndex);
        }
        return sprite;
    }

    // A negative len is a percentage of the original length.
    public static final void scaleSprite(int sprite, int len) {
        // Returns without change when the sprite has no keyframe set or when the target equals the
        // original length. The original is width * scale, so -150 with an original of 40 becomes
        // 60.
        short offset = frameTables[sprite][0];
        int kfIndex;
        if ((kfIndex = frameTables[sprite][offset]) < 0) {
            return;
        }
        short[] kf = frameData2[kfIndex];
        int origLen = kf[0] * scale;
        if (len < 0) {
            len = (-len * origLen) / 100;
        }
        if (len == origLen) {
            return;
        }
        frameTables[sprite][offset + 1] = (short) len;
        int count = kf[2];
        for (int i = 0; i < count; i++) {
            // Points at the second slot of each pair, which initSprite leaves at zero.
            int hitPolyOffset = offset + 10 + count + (i << 1) + 1;
            boolean positive = frameTables[sprite][hitPolyOffset] >= 0;
            frameTables[sprite][hitPolyOffset] = (short) (frameTables[sprite][hitPolyOffset] * len / origLen);
            // A value that was not negative but wraps below zero in the short cast is set to
            // 32767. For example, 20000 doubled gives 40000, which wraps to -25536 and becomes
            // 32767.
            if (positive && frameTables[sprite][offset + 10 + count + (i << 1) + 1] < 0) {
                frameTables[sprite][offset + 10 + count + (i << 1) + 1] = 32767;
            }
        }
    }
}
