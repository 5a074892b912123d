/*
 * Loads packed map blobs and reads their header into map size, pixel extents and a data offset,
 * then keeps a camera target inside the map around a chosen sprite. checkPlacement tests a
 * sprite's box against per-cell tile flags. A second blob of the same size can be preloaded and
 * swapped in. The background effects lazily copy backgroundImage into backgroundPixels and write
 * results to outputPixels. drawParticles uses backgroundPixels as its particle store and allocates
 * it only when it is null. The resource helpers read either a numbered packed entry or a whole
 * stream, and readArray decodes length-prefixed arrays.
 */
import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State is held in static fields so that the static methods below share it between calls.
 */
public final class CanvasHost extends Canvas implements Runnable {
    public static int status = 0;
    private static byte[] byteBuffer;
    /**
     * Parallel to cacheValid; loadMap resets both to -1 and false and moves cacheCursor back to 0.
     */
    private static long[] cacheStamps = new long[373];
    private static boolean[] cacheValid = new boolean[373];
    private static int cacheCursor = 0;
    private static int[] emptyInts = new int[0];
    private static Image[] tileImages;
    private static int[] bufferY;
    private static int[] bufferZ;
    private static int minDistance;
    private static int lastTarget;
    public static short mapWidth;
    public static short mapHeight;
    /**
     * Map width in pixels, mapWidth * 12. It is the right-hand bound for placement checks and
     * camera clamping.
     */
    public static short mapEndIndex;
    /**
     * Map height in pixels, mapHeight * 12. It is the bottom bound for placement checks and camera
     * clamping.
     */
    public static short layerCount;
    private static boolean dirty;
    public static int viewWidth;
    public static int viewHeight;
    public static int cameraX2;
    public static int cameraY2;
    public static int flags;
    public static int repaintCount;
    /**
     * View size capped to the map's pixel size, so a map smaller than the screen clamps the camera
     * origin to 0.
     */
    private static int clampedWidth;
    private static int clampedHeight;
    private static int halfWidth;
    private static int halfHeight;
    /**
     * Current camera origin; targetX/targetY hold the origin that centerOn asks for.
     */
    public static int cameraX3;
    public static int cameraY3;
    private static int targetX;
    private static int targetY;
    private static int alignedX;
    private static int alignedY;
    private static boolean idle = false;
    private static byte[][] cellFlags;
    /**
     * Blob of the active map; musicData holds a pending blob that swapPendingMap can exchange with
     * it.
     */
    private static byte[] mapData;
    private static int mapDataOffset;
    private static int dataOffset;
    public static int currentMap;
    private static byte[] musicData;
    private static int fadeStart;
    private static int[] cellCache;
    public static Image backgroundImage;
    private static int imageWidth;
    private static int imageHeight;
    public static int[] backgroundPixels;
    public static int[] outputPixels;
    private static int waveNumber;
    private static int animOffset;
    private static int[] columnMap;
    private static int bossTimer;
    private static int bossPhase;
    public static boolean active;
    public static int blinkTick;
    public static boolean[] pressedKeys;
    public static int frameTick;
    public static boolean fastMode;
    private static AudioClip bgmClip;
    public static long frameStartTime;
    public static long accumulatedTime;
    public static long elapsedTime;
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Indices outside 0..27 are ignored. The header holds big-endian width and height in cells,
     * then a count of 2-byte entries, and the data starts after them. For example, a count of 10
     * gives dataOffset 6 + 20 = 26.
     */
    public static final void loadMap(int i) {
        if (i >= 0 && i < 28) {
            // Both blob references are dropped before the runGc calls and the load, so the old map
            // is no longer referenced while the new one is read.
            mapData = null;
            musicData = null;
            runGc();
            runGc();
            SpriteAnimator.setProgress(65);
            mapData = loadResource("/maps.bin", i);
            SpriteAnimator.setProgress(77);
            currentMap = i;
            fadeStart = 0;
            stopVibrate();
            // An unsigned 16-bit read. Bytes 0x00, 0x28 give 40 cells, and mapEndIndex is then 480
            // pixels.
            mapWidth = (short) (((mapData[0] & 255) << 8) + (mapData[1] & 255));
            mapHeight = (short) (((mapData[2] & 255) << 8) + (mapData[3] & 255));
            mapEndIndex = (short) (mapWidth * 12);
            layerCount = (short) (mapHeight * 12);
            short i5 = (short) (((mapData[4] & 255) << 8) + (mapData[5] & 255));
            mapDataOffset = 6;
            int i6 = 6 + (i5 << 1);
            dataOffset = i6;
            cellFlags = new byte[mapWidth][mapHeight];
            clearCellFlags();
            // Example: a view 176 wide on a map 120 pixels wide is capped to 120, so halfWidth is
            // 60 and the clamped camera origin stays at 0.
            clampedWidth = (short) viewWidth;
            clampedHeight = (short) viewHeight;
            if (clampedWidth > mapEndIndex) {
                clampedWidth = mapEndIndex;
            }
            if (clampedHeight > layerCount) {
                clampedHeight = layerCount;
            }
            halfWidth = (short) (clampedWidth >> 1);
            halfHeight = (short) (clampedHeight >> 1);
            dirty = true;
            tileImages = null;
            bufferY = new int[23];
            // one bit per map cell
            bufferZ = new int[((mapWidth * mapHeight) + 31) / 32];
            minDistance = 32767;
            lastTarget = 0;
            SpriteAnimator.setProgress(82);
            queueThread(14, true, -1, false);
            SpriteAnimator.setProgress(95);
            // A forced recentre sets targetX/targetY. Copying them into the camera makes it start
            // at the target.
            centerOnSelected(true);
            cameraX3 = targetX;
            cameraY3 = targetY;
            alignedX = cameraX3 - 12;
            alignedY = cameraY3 - 12;
            for (int i7 = 0; i7 < cacheStamps.length; i7++) {
                cacheStamps[i7] = -1L;
                cacheValid[i7] = false;
            }
            for (int i8 = 0; i8 < emptyInts.length; i8++) {
                emptyInts[i8] = -1;
            }
            cacheCursor = 0;
            updateFrame(-1);
            Game.refreshVisible();
            clearCellFlags();
            updateFrame(-1);
            // The load time is added to both totals and frameStartTime is moved to now, so the
            // next frame's delta is measured from the end of the load.
            long currentTimeMillis = System.currentTimeMillis();
            int i9 = (int) (currentTimeMillis - frameStartTime);
            elapsedTime += i9;
            accumulatedTime += i9;
            frameStartTime = currentTimeMillis;
        }
    }

    /**
     * Fills the pending slot only; the active map and its dimensions are untouched until
     * swapPendingMap.
     */
    public static final void preloadMap(int i) {
        musicData = loadResource("/maps.bin", i);
    }

    /**
     * Swaps only when the pending blob's width and height equal the current map's. cellFlags and
     * the pixel extents stay valid, and only dataOffset is recomputed. The old blob becomes the
     * pending one, so a second call swaps back.
     */
    public static final void swapPendingMap() {
        if (musicData != null) {
            int i = ((musicData[0] & 255) << 8) | (musicData[1] & 255);
            if (i == mapWidth) {
                int i2 = ((musicData[2] & 255) << 8) | (musicData[3] & 255);
                if (i2 == mapHeight) {
                    int i3 = ((musicData[4] & 255) << 8) | (musicData[5] & 255);
                    int i4 = 6 + (i3 << 1);
                    byte[] bArr = mapData;
                    mapData = musicData;
                    musicData = bArr;
                    dataOffset = i4;
                    dirty = true;
                }
            }
        }
    }

    /**
     * Tests sprite i at pixel position (i2, i3). It returns 0 when the sprite fits or there is
     * nothing to check. It returns 132 when the box leaves the map, a tile flag ORed with 128 for
     * a blocking flag, 129 when both layers are flagged 1, and 131 when z is set and
     * Game.findTarget reports a hit.
     */
    public static final int checkPlacement(int i, int i2, int i3, boolean z, boolean z2, boolean z3) {
        if (mapEndIndex == 0) {
            return 0;
        }
        short[] sArr = SpriteAnimator.frameTables[i];
        if ((sArr[3] & 65) != 0) {
            return 0;
        }
        int spriteAttr = SpriteAnimator.getSpriteAttr(i, 9);
        int spriteAttr2 = SpriteAnimator.getSpriteAttr(i, 10);
        int spriteAttr3 = SpriteAnimator.getSpriteAttr(i, 11);
        int spriteAttr4 = SpriteAnimator.getSpriteAttr(i, 12);
        // The box comes from attributes 9 to 12 as offset and size. With i2 = 100, offset 2 and
        // width 10 it spans pixels 102..111, which is cells 8..9.
        int left = i2 + spriteAttr;
        int i5 = (left + spriteAttr3) - 1;
        int top = i3 + spriteAttr2;
        int i6 = (top + spriteAttr4) - 1;
        if (left < 0 || top < 0 || i5 >= mapEndIndex || i6 >= layerCount) {
            return 132;
        }
        // sArr[0] is an offset into the table; the sprite's stored position sits at offsets +4 and
        // +5 from it.
        short s = sArr[0];
        int i7 = sArr[s + 4];
        int i8 = sArr[s + 5];
        // An unchanged position is accepted without checks unless z2 forces a full test.
        if (z2 || i2 != i7 || i3 != i8) {
            int i9 = left / 12;
            int i10 = i5 / 12;
            int i11 = top / 12;
            int i12 = i6 / 12;
            // cells covered at the previous position are skipped unless z2 is set
            int i13 = i7 + spriteAttr;
            int i14 = i13 + spriteAttr3;
            int i15 = i8 + spriteAttr2;
            int i16 = (i14 - 1) / 12;
            int i17 = i13 / 12;
            int i18 = (i15 + spriteAttr4) - 1;
            int i19 = i18 / 12;
            int i20 = i15 / 12;
            for (int i21 = i11; i21 <= i12; i21++) {
                for (int i22 = i9; i22 <= i10; i22++) {
                    // A cell inside the old footprint is skipped, because the sprite already
                    // covers it. Only newly entered cells, or every cell when z2 is set, are
                    // tested.
                    if (z2 || i22 < i17 || i22 > i16 || i21 < i20 || i21 > i19) {
                        int i23 = getTileFlag(i22, i21, 0);
                        if (i23 != 0 && i23 != 1) {
                            return i23 | 128;
                        }
                        int i24 = getTileFlag(i22, i21, 1);
                        if (i24 != 0 && i24 != 1) {
                            return i24 | 128;
                        }
                        // Flag 1 on a single layer passes; only flag 1 on both layers blocks.
                        if (i23 == 1 && i24 == 1) {
                            return 129;
                        }
                    }
                }
            }
            // The target search runs only after every tile test has passed.
            if (z && Game.findTarget(i, i2, i3, 0, false, z2, z3) != -1) {
                return 131;
            }
            return 0;
        }
        return 0;
    }

    /**
     * True only when the sprite is on the current map, bit 0 of attribute 2 is clear, its cell
     * lies inside the map, and the layer-2 tile id there is non-negative. Division truncates
     * toward zero, so a position of -5 maps to cell 0 and passes the range check.
     */
    public static final boolean isReachable(int i) {
        if (SpriteAnimator.getSpriteAttr(i, 1) != currentMap || (SpriteAnimator.getSpriteAttr(i, 2) & 1) != 0) {
            return false;
        }
        int spriteValue = SpriteAnimator.getSpriteValue(i, 4) / 12;
        if (spriteValue < 0 || spriteValue >= mapWidth) {
            return false;
        }
        int spriteValue2 = SpriteAnimator.getSpriteValue(i, 5) / 12;
        if (spriteValue2 < 0 || spriteValue2 >= mapHeight) {
            return false;
        }
        if (getTileId(spriteValue, spriteValue2, 2) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * A negative index is ignored. The target is aimed at the centre of the sprite's box. Unless z
     * forces it, an on-screen sprite only moves the target when it nears the screen edge it faces.
     */
    public static final void centerOn(int i, boolean z, int i2) {
        if (i < 0) {
            return;
        }
        int spriteValue = SpriteAnimator.getSpriteValue(i, 4) + SpriteAnimator.getSpriteAttr(i, 9) + (SpriteAnimator.getSpriteAttr(i, 11) / 2);
        int spriteValue2 = SpriteAnimator.getSpriteValue(i, 5) + SpriteAnimator.getSpriteAttr(i, 10) + (SpriteAnimator.getSpriteAttr(i, 12) / 2);
        int spriteAttr = SpriteAnimator.getSpriteAttr(i, 4);
        // When the centre is visible, a band along the edge in the sprite's direction is chosen
        // (attribute 4: 0 top, 1 right, 2 bottom, 3 left). Returning early leaves the target
        // unchanged.
        if (!z && rectsOverlap(0, 0, viewWidth, viewHeight, spriteValue - cameraX3, spriteValue2 - cameraY3, 1, 1)) {
            int i3 = 0;
            int i4 = 0;
            int i5 = 0;
            int i6 = 0;
            // edge band on the side the sprite faces
            switch (spriteAttr) {
                case 0:
                    i4 = viewWidth;
                    i5 = (halfHeight << 1) / 3;
                    i3 = 0;
                    i6 = 0;
                    break;
                case 1:
                    // Side bands are 2*halfWidth/5 wide. With halfWidth 88 the band is 35 pixels.
                    i3 = viewWidth - ((halfWidth << 1) / 5);
                    i6 = 0;
                    i4 = (halfWidth << 1) / 5;
                    i5 = viewHeight;
                    break;
                case 2:
                    i4 = viewWidth;
                    i5 = (halfHeight << 1) / 5;
                    i3 = 0;
                    i6 = viewHeight - ((halfHeight << 1) / 5);
                    break;
                case 3:
                    i4 = (halfWidth << 1) / 5;
                    i5 = viewHeight;
                    i3 = 0;
                    i6 = 0;
                    break;
            }
            if (!rectsOverlap(i3, i6, i4, i5, (spriteValue - cameraX3) - 3, (spriteValue2 - cameraY3) - 3, 6, 6)) {
                return;
            }
        }
        // The low two bits of i2 pick the horizontal lead: 0 keeps the old targetX, 1 moves the
        // origin right by 3/5 of halfWidth (52 when halfWidth is 88), 3 moves it left, 2 centres.
        // Bits 8 and 9 do the same vertically, but 256 shifts by halfHeight/3 and 768 by 3/5 of
        // halfHeight.
        int i7 = spriteValue - halfWidth;
        int i8 = spriteValue2 - halfHeight;
        switch (i2 & 3) {
            case 0:
                i7 = targetX;
                break;
            case 1:
                i7 += (halfWidth * 3) / 5;
                break;
            case 3:
                i7 -= (halfWidth * 3) / 5;
                break;
        }
        switch (i2 & 768) {
            case 0:
                i8 = targetY;
                break;
            case 256:
                i8 += halfHeight / 3;
                break;
            case 768:
                i8 -= (halfHeight * 3) / 5;
                break;
        }
        // Clamps the target so the view stays inside the map. Because clampedWidth never exceeds
        // mapEndIndex, the upper clamp cannot go below 0.
        if (i7 < 0) {
            i7 = 0;
        } else if (i7 + clampedWidth > mapEndIndex) {
            i7 = mapEndIndex - clampedWidth;
        }
        if (i8 < 0) {
            i8 = 0;
        } else if (i8 + clampedHeight > layerCount) {
            i8 = layerCount - clampedHeight;
        }
        targetX = i7;
        targetY = i8;
    }

    /**
     * Forces a recentre on Game.selectedTile, with Game.currentSpeed() supplying the lead bits.
     */
    public static void centerOnSelected(boolean z) {
        centerOn(Game.selectedTile, true, Game.currentSpeed());
    }

    /**
     * Moves the camera and its target together, so the gap between them stays the same.
     */
    public static void scrollBy(int i, int i2) {
        cameraX3 += i;
        cameraY3 += i2;
        targetX += i;
        targetY += i2;
    }

    /**
     * The source pixels are captured from backgroundImage once and reused by every effect. Returns
     * silently when there is no image.
     */
    public static void tintBackground(int i) {
        if (backgroundPixels == null) {
            if (backgroundImage == null) {
                return;
            }
            imageWidth = backgroundImage.getWidth();
            imageHeight = backgroundImage.getHeight();
            backgroundPixels = new int[imageWidth * imageHeight];
            backgroundImage.getRGB(backgroundPixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        }
        if (outputPixels == null || outputPixels.length < imageWidth * imageHeight) {
            outputPixels = new int[imageWidth * imageHeight];
        }
        // For non-negative i the divisor follows a triangle wave. (i>>1)%6 gives 0..5, folded to
        // 0,1,2,2,1,0 and raised to 2..4. For example, i = 7 gives 3, folded to 2, then 4.
        waveNumber = i >> 1;
        waveNumber %= 6;
        if (waveNumber > 2) {
            waveNumber = 5 - waveNumber;
        }
        waveNumber += 2;
        int i2 = 0;
        for (int i3 = 0; i3 < backgroundPixels.length; i3++) {
            // Brightness is (r+g+b)/2 plus the previous pixel's result divided by waveNumber. The
            // carry runs through the whole array, row ends included, which smears each pixel into
            // the next.
            int i4 = (((((backgroundPixels[i3] >> 16) & 255) + ((backgroundPixels[i3] >> 8) & 255)) + (backgroundPixels[i3] & 255)) >> 1) + (i2 / waveNumber);
            if (i4 > 255) {
                i4 = 255;
            }
            if (i4 < 0) {
                i4 = 0;
            }
            i2 = i4;
            int i5 = i4 + 42;
            if (i5 > 255) {
                i5 = 255;
            }
            int i6 = i4;
            if (i4 > 32) {
                i6 = 32;
            }
            // A fixed base plus green (brightness + 42, capped at 255) and blue (brightness capped
            // at 32). Both fit in 8 bits, so the fields do not overlap.
            outputPixels[i3] = -2097152 + (i5 << 8) + i6;
        }
    }

    public static void fadeBackground(int i) {
        if (backgroundPixels == null) {
            if (backgroundImage == null) {
                return;
            }
            imageWidth = backgroundImage.getWidth();
            imageHeight = backgroundImage.getHeight();
            backgroundPixels = new int[imageWidth * imageHeight];
            backgroundImage.getRGB(backgroundPixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        }
        // Passing 1 restarts the fade; other values add SpriteAnimator.deadline to animOffset.
        if (i == 1) {
            animOffset = 0;
        } else {
            animOffset = (int) (animOffset + SpriteAnimator.deadline);
        }
        if (outputPixels == null || outputPixels.length < imageWidth * imageHeight) {
            outputPixels = new int[imageWidth * imageHeight];
        }
        // The affected brightness window starts at 255*animOffset/1000 and is 128 wide, capped at
        // 255. At animOffset 500 it spans 127..255. From 1004 on the start passes 255 and every
        // pixel keeps its original colour.
        int i2 = (255 * animOffset) / 1000;
        int i3 = i2 + 128;
        if (i3 > 255) {
            i3 = 255;
        }
        // brightness -> colour lookup; -1 keeps the original pixel
        int[] iArr = new int[256];
        for (int i4 = 0; i4 < iArr.length; i4++) {
            if (i4 < i2 || i4 > i3) {
                iArr[i4] = -1;
            } else {
                int i5 = ((i4 - i2) * 100) / 128;
                // Position in the window becomes 0..99. Up to 50 it blends toward the second
                // constant, and above 50 it blends back, so both branches meet near 50.
                iArr[i4] = i5 > 50 ? blendArgb(-84, -2590706, (i5 - 50) << 1) : blendArgb(-2590706, -84, i5 << 1);
            }
        }
        for (int i8 = 0; i8 < backgroundPixels.length; i8++) {
            // The unscaled r+g+b sum is used, so any pixel whose channels add up to more than 255
            // is treated as 255.
            int i9 = (((backgroundPixels[i8] >> 16) & 255) + ((backgroundPixels[i8] >> 8) & 255)) + (backgroundPixels[i8] & 255);
            if (i9 > 255) {
                i9 = 255;
            }
            if (i9 < 0) {
                i9 = 0;
            }
            if (iArr[i9] != -1) {
                outputPixels[i8] = iArr[i9];
            } else {
                outputPixels[i8] = backgroundPixels[i8];
            }
        }
    }

    public static void rippleBackground(int i) {
        if (backgroundPixels == null) {
            if (backgroundImage == null) {
                return;
            }
            imageWidth = backgroundImage.getWidth();
            imageHeight = backgroundImage.getHeight();
            backgroundPixels = new int[imageWidth * imageHeight];
            backgroundImage.getRGB(backgroundPixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        }
        // Left-half columns map to themselves. Right-half columns repeat source columns: the index
        // i3 advances only when the countdown i2 runs out, and the countdown is reloaded from
        // sinDegrees.
        columnMap = new int[imageWidth];
        int i2 = 0;
        int i3 = imageWidth >> 1;
        // Wave period in columns. Width 176 with i = 2 gives (176+16)/9 = 21.
        int i4 = (imageWidth + (i << 3)) / 9;
        for (int i5 = 0; i5 < imageWidth >> 1; i5++) {
            if (i2 <= 0) {
                i2 = sinDegrees((i5 - (i << 2)) * 360 / i4) / (40 + (i << 1));
                i3++;
            }
            columnMap[(imageWidth >> 1) - 1 - i5] = (imageWidth >> 1) - 1 - i5;
            columnMap[(imageWidth >> 1) + i5] = i3;
            i2--;
        }
        if (outputPixels == null || outputPixels.length < imageWidth * imageHeight) {
            outputPixels = new int[imageWidth * imageHeight];
        }
        int i6 = 0;
        int i7 = 0;
        // Stops one row short of the array, so the last row of outputPixels keeps whatever it
        // held.
        for (int i8 = 0; i8 < backgroundPixels.length - imageWidth; i8++) {
            if (i7 >= imageWidth - 1) {
                i7 = 0;
                i6 += imageWidth;
            } else {
                i7++;
            }
            outputPixels[i8] = backgroundPixels[i6 + columnMap[i7]];
        }
    }

    public static void warpBackground(int i) {
        if (backgroundPixels == null) {
            if (backgroundImage == null) {
                return;
            }
            imageWidth = backgroundImage.getWidth();
            imageHeight = backgroundImage.getHeight();
            backgroundPixels = new int[imageWidth * imageHeight];
            backgroundImage.getRGB(backgroundPixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        }
        columnMap = new int[imageWidth];
        int[] iArr = new int[imageWidth];
        // Width 176 with i = 1 gives a period of (176+22)/3 = 66 columns. The amplitude divisor 11
        // + 2i shrinks the shift as i grows.
        int i2 = (imageWidth + (i * 22)) / 3;
        for (int i3 = 0; i3 < imageWidth; i3++) {
            int i4 = sinDegrees((i3 - (i << 2)) * 360 / i2) / (11 + (i << 1));
            columnMap[i3] = i4;
            // The row shift is premultiplied by the width so that it can be added straight to a
            // pixel index.
            iArr[i3] = i4 * imageWidth;
        }
        if (outputPixels == null || outputPixels.length < imageWidth * imageHeight) {
            outputPixels = new int[imageWidth * imageHeight];
        }
        int i4 = 0;
        int i5 = 0;
        int i6 = 0;
        for (int i7 = 0; i7 < backgroundPixels.length - imageWidth; i7++) {
            if (i6 >= imageWidth - 1) {
                i6 = 0;
                i4++;
                i5 += imageWidth;
            } else {
                i6++;
            }
            int i8;
            // columnMap[i6] + i4 is the shifted source row. A row outside 1..imageHeight-1 takes
            // pixel 0 instead.
            if (columnMap[i6] + i4 > 0 && columnMap[i6] + i4 < imageHeight) {
                i8 = i6 + iArr[i6] + i5;
            } else {
                i8 = 0;
            }
            outputPixels[i7] = backgroundPixels[i8];
        }
    }

    // Each particle takes 10 ints: speed, size, length, grey, style, age, lifetime, x, y, spare
    private static void initParticle(int i) {
        // Example: with screenHeight 320, length 200, speed 41 and a start y of -300, the fall
        // covers 320 + 300 + 200 = 820 pixels. Lifetime is then nextRandom(400) + 50*20.
        int i2 = i * 10;
        backgroundPixels[i2] = nextRandom(30) + 30;
        backgroundPixels[i2 + 1] = nextRandom(3) + 1;
        backgroundPixels[i2 + 2] = (nextRandom(screenHeight) + screenHeight) >> 1;
        backgroundPixels[i2 + 3] = 0;
        backgroundPixels[i2 + 4] = 0;
        backgroundPixels[i2 + 9] = nextRandom(3);
        backgroundPixels[i2 + 7] = nextRandom(screenWidth);
        backgroundPixels[i2 + 8] = -backgroundPixels[i2 + 2] - nextRandom(screenHeight >> 1);
        backgroundPixels[i2 + 5] = 0;
        backgroundPixels[i2 + 6] = nextRandom(400) + 50 * ((screenHeight - backgroundPixels[i2 + 8] + backgroundPixels[i2 + 2]) / backgroundPixels[i2]);
    }

    private static void drawParticles(Graphics graphics) {
        // The array is created only when null, as 400 ints, which is 40 slots of 10. Values
        // already there are read as particle data.
        if (backgroundPixels == null) {
            bossTimer = 0;
            bossPhase = 0;
            backgroundPixels = new int[400];
        }
        bossTimer = (int) (bossTimer + SpriteAnimator.deadline);
        if (bossTimer <= 800) {
            // Over the first 800 ms the active count grows in step with time, with at least 3. At
            // bossTimer 400 it is 20, and new slots are initialised as they join.
            int i = (bossTimer * 40) / 800;
            if (i < 3) {
                i = 3;
            }
            for (int i2 = bossPhase; i2 < i; i2++) {
                initParticle(i2);
            }
            bossPhase = i;
        }
        for (int i3 = 0; i3 < bossPhase; i3++) {
            int i4 = i3 * 10;
            // Age grows with frame time, but y grows by the speed value once per call, not scaled
            // by time. Past its lifetime a particle is respawned. Passing the bottom sends it back
            // above the top.
            backgroundPixels[i4 + 5] = (int) (backgroundPixels[i4 + 5] + SpriteAnimator.deadline);
            if (backgroundPixels[i4 + 5] > backgroundPixels[i4 + 6]) {
                initParticle(i3);
            } else {
                int i5 = i4 + 8;
                backgroundPixels[i5] = backgroundPixels[i5] + backgroundPixels[i4];
                if (backgroundPixels[i4 + 8] > screenHeight) {
                    backgroundPixels[i4 + 8] = (-backgroundPixels[i4 + 2]) - nextRandom(screenHeight >> 1);
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // While active, blinkTick cycles 0..7 and particles are drawn only on ticks 4..7, after
        // the white fill.
        if (active) {
            if (blinkTick < 7) {
                blinkTick++;
            } else {
                blinkTick = 0;
            }
            if (blinkTick < 4) {
                return;
            }
        }
        for (int i6 = 0; i6 < bossPhase; i6++) {
            int i7 = i6 * 10;
            int i8 = backgroundPixels[i7 + 1];
            if (backgroundPixels[i7 + 4] == 0) {
                graphics.setColor(backgroundPixels[i7 + 3], backgroundPixels[i7 + 3], backgroundPixels[i7 + 3]);
                graphics.fillRect(backgroundPixels[i7 + 7], backgroundPixels[i7 + 8], i8, backgroundPixels[i7 + 2]);
            } else {
                graphics.setColor(backgroundPixels[i7 + 3], backgroundPixels[i7 + 3], backgroundPixels[i7 + 3]);
                graphics.fillRect(backgroundPixels[i7 + 7], 0, i8, screenHeight);
                graphics.setColor(16777215);
                graphics.fillRect(backgroundPixels[i7 + 7], backgroundPixels[i7 + 8], i8, i8);
            }
        }
    }

    // Blends two ARGB colours; i3 is the percentage of the second colour
    public static final int blendArgb(int i, int i2, int i3) {
        // i4 is the weight of the first colour. The unsigned shift keeps alpha from
        // sign-extending. Channels 200 and 100 at i3 = 25 give (200*75 + 100*25)/100 = 175. i3
        // must stay in 0..100, or channel sums spill into neighbouring bytes.
        int i4 = 100 - i3;
        return ((((i >>> 24) * i4 + (i2 >>> 24) * i3) / 100) << 24)
                + (((((i >>> 16) & 255) * i4 + ((i2 >>> 16) & 255) * i3) / 100) << 16)
                + (((((i >>> 8) & 255) * i4 + ((i2 >>> 8) & 255) * i3) / 100) << 8)
                + (((i & 255) * i4 + (i2 & 255) * i3) / 100);
    }

    /**
     * A non-negative i selects entry i of a packed file; a negative i reads the whole resource.
     */
    public static final byte[] loadResource(String str, int i) {
        if (i >= 0) {
            return loadPackedResource(str, i);
        }
        return readResource(str);
    }

    /**
     * Copies the stream one byte at a time. Any exception is swallowed, so the result holds the
     * bytes read so far and may be empty. The overlay is set to 0 before the read and back to -1
     * after it.
     */
    private static final byte[] readResource(String str) {
        setOverlayImage(0);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            InputStream openResource = SpriteAnimator.openResource(str);
            while (true) {
                int read = openResource.read();
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(read);
            }
            openResource.close();
        } catch (Exception e) {
        }
        setOverlayImage(-1);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * A packed entry is loaded fully into memory and wrapped; otherwise the resource stream is
     * returned directly for the caller to read and close.
     */
    public static DataInputStream openStream(String str, int i) {
        setOverlayImage(0);
        setOverlayImage(-1);
        if (i >= 0) {
            return new DataInputStream(new ByteArrayInputStream(loadResource(str, i)));
        }
        return new DataInputStream(SpriteAnimator.openResource(str));
    }

    /**
     * An empty or null result passes null to passThroughImage. Image.createImage throws on bytes
     * it cannot decode, and nothing here catches that.
     */
    public static final Image loadImage(String str, int i, int i2, int i3) {
        byte[] loadResource = loadResource(str, i);
        return SpriteAnimator.passThroughImage((loadResource == null || loadResource.length == 0) ? null : Image.createImage(loadResource, 0, loadResource.length));
    }

    /**
     * Widths 1 and 2 are zero-extended. Width 4 is returned as a signed int. Any other width reads
     * nothing and yields 0.
     */
    private static int readUnsigned(DataInputStream dataInputStream, int i) throws IOException {
        switch (i) {
            case 1:
                return dataInputStream.readByte() & 255;
            case 2:
                return dataInputStream.readShort() & 65535;
            case 4:
                return dataInputStream.readInt();
            default:
                return 0;
        }
    }

    /**
     * Reads an unsigned 16-bit count, so at most 65535 elements, then that many values of i2 bytes
     * each, stored in an array whose element size is i (1, 2 or 4). Casting narrows wider values:
     * i = 1 with i2 = 2 stores 0x23 from 0x0123. An unknown i yields null. Any read failure also
     * returns null, with the stream left partway through.
     */
    public static final Object readArray(DataInputStream dataInputStream, int i, int i2) {
        byte[] bArr = null;
        short[] sArr = null;
        int[] iArr = null;
        Object obj = null;
        try {
            int readUnsigned = readUnsigned(dataInputStream, 2);
            switch (i) {
                case 1:
                    obj = bArr = new byte[readUnsigned];
                    break;
                case 2:
                    obj = sArr = new short[readUnsigned];
                    break;
                case 4:
                    obj = iArr = new int[readUnsigned];
                    break;
            }
            for (int i3 = 0; i3 < readUnsigned; i3++) {
                switch (i) {
                    case 1:
                        bArr[i3] = (byte) readUnsigned(dataInputStream, i2);
                        break;
                    case 2:
                        sArr[i3] = (short) readUnsigned(dataInputStream, i2);
                        break;
                    case 4:
                        iArr[i3] = readUnsigned(dataInputStream, i2);
                        break;
                }
            }
            return obj;
        } catch (Exception e) {
            return null;
        }
    }
}
