/*
 * Draws a tile-map scene and its parallax background onto a Canvas, and tracks which sprite areas
 * need repainting. The map is a byte array: getTile turns each cell's layer byte into a slot,
 * looks the slot up in a 16-bit tile-id table, and can shift ids for cells flagged in
 * overrideBits. loadTiles uses getTile and the usedTileBits set to load only the tile images in
 * use. invalidateSpriteRect merges a sprite's area, in tile units, into spriteDirtyRects and
 * queues the sprite once in dirtySprites; redrawSprite later paints tiles, the sprite, then tiles
 * again into bufferGraphics. All state is static and shared by every caller.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CanvasHost extends Canvas implements Runnable {
    public static int offsetX = 0;
    public static int offsetY = 0;
    private static byte[] layerTypes;
    public static int[] data;
    public static int cameraX;
    private static int cameraY;
    private static int[] layerScrollX;
    private static int[] layerOffsetY;
    private static int viewX;
    private static int viewY;
    private static int depthScale;
    private static int lastCloudCameraX;
    /**
     * One packed rectangle per sprite slot: left, top, width and height in tile units, 16 bits
     * each from high to low; -1 means nothing is pending.
     */
    private static long[] spriteDirtyRects = new long[373];
    static {
        // Each slot must start at -1, because a 0 would unpack as a real 0x0 rectangle at the
        // origin and the next merge would stretch to include tile 0,0.
        for (int i = 0; i < spriteDirtyRects.length; i++) {
            spriteDirtyRects[i] = -1L;
        }
    }
    /**
     * Set true once redrawSprite has painted the sprite, and set false again by each invalidation.
     */
    private static boolean[] spriteDrawn = new boolean[373];
    private static int dirtySpriteCount = 0;
    /**
     * Queue of sprites waiting for redraw; only the first dirtySpriteCount entries are valid, and
     * it grows by 10 when full.
     */
    private static int[] dirtySprites = new int[0];
    private static Image[] tileImages;
    private static byte[] tileAttributes;
    /**
     * For each tile id: image index in the high 16 bits and the pixel offset of its frame inside
     * that image in the low bits.
     */
    private static int[] tileSources;
    /**
     * Bit set of tile ids, 32 ids per int, used by loadTiles to decide which images to load.
     */
    private static int[] usedTileBits;
    /**
     * One bit per map cell at index y * mapWidth + x; a set bit lets getTile apply overrideShift
     * at that cell.
     */
    private static int[] overrideBits;
    private static int overrideFrom;
    /**
     * Exclusive upper bound, because setTileOverride stores its inclusive argument plus one.
     */
    private static int overrideTo;
    private static int overrideShift;
    public static short mapWidth;
    public static short mapHeight;
    public static short mapParam;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static Image backImage;
    private static Graphics backGraphics;
    private static boolean fastMode;
    public static int status;
    private static byte[] mapData;
    private static int tileIdTableOffset;
    private static int tileLayerOffset;
    private static boolean[] tileImageNeeded;
    /**
     * Shared result array for intersect, so a caller must read it before the next call overwrites
     * it.
     */
    private static int[] rectResult = new int[4];
    private static DataInputStream resourceStream;
    private static String resourceName;
    public static boolean tilesLoaded;
    private static short[] shortData;
    private static int[] intData;
    public static boolean active;
    public static short[] shortValues;
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Screen y of the layer's top edge, from the view origin, the layer's own offset and the
     * global shake offset.
     */
    private static void drawLayer(Graphics graphics, int layer) {
        int y = viewY + layerOffsetY[layer] + offsetY;
        switch (layerTypes[layer]) {
            case 1:
                // The gradient only grows, so it always reaches down to the layer edge; the step
                // count (gradientHeight + 10) / 20 gives 3 bands for a height of 50.
                if (y > FrameInfo.gradientHeight) {
                    FrameInfo.gradientHeight = y;
                }
                if (FrameInfo.gradientHeight > 0) {
                    drawBar(graphics, 0, y - FrameInfo.gradientHeight, screenWidth, FrameInfo.gradientHeight,
                            FrameInfo.fadeColors[FrameInfo.paletteIndex], FrameInfo.groundColors[FrameInfo.paletteIndex],
                            (FrameInfo.gradientHeight + 10) / 20, true);
                }
                // Ground fills from the edge to the bottom of the screen, and this branch returns
                // early so no edge strip is drawn for it.
                if (y < screenHeight) {
                    graphics.setColor(FrameInfo.groundColors[FrameInfo.paletteIndex]);
                    graphics.fillRect(0, y, screenWidth, screenHeight - y);
                    return;
                }
                break;
            case 2:
            case 3:
                {
                    // Type 2 paints solid black below the edge; type 3 paints sky, clouds and
                    // horizon instead.
                    boolean solid = layerTypes[layer] != 3;
                    if (solid) {
                        int height = screenHeight - y;
                        if (height > 0) {
                            screenGraphics.setColor(-16777216);
                            screenGraphics.fillRect(0, y, screenWidth, height);
                        }
                    } else {
                        // sky bands from far (1536) to near (256) depth
                        for (int depth = 1536; depth > 256; depth -= 128) {
                            int color = blendArgb(FrameInfo.skyBaseColors[FrameInfo.paletteIndex],
                                    FrameInfo.skyFadeColors[FrameInfo.paletteIndex], 100 * (depth - 256) / 1280);
                            // Each band runs from the projection of cameraY at this depth to the
                            // projection at the next nearer depth, so nearer bands move further as
                            // the camera moves vertically.
                            int bandY = viewY + offsetY + depthScale * cameraY / depth;
                            int bandHeight = viewY + offsetY + depthScale * cameraY / (depth - 128) - bandY;
                            graphics.setColor(color);
                            graphics.fillRect(0, bandY, screenWidth, bandHeight);
                        }
                        if (FrameInfo.cloudImage != null) {
                            // A camera jump of more than one screen width since the last frame
                            // scatters every cloud again; -1 marks that no frame has been drawn
                            // yet.
                            boolean respawnAll = lastCloudCameraX != -1 && abs(cameraX - lastCloudCameraX) > screenWidth;
                            for (int i = 0; i < FrameInfo.clouds.length; i++) {
                                // each cloud is packed as (x << 16) + depth
                                int cloudX = FrameInfo.clouds[i] >> 16;
                                int cloudDepth = FrameInfo.clouds[i] & 0xffff;
                                int x = worldToScreen(true, cloudX - cameraX, cloudDepth) + viewX + offsetX;
                                int cloudY = viewY + offsetY + worldToScreen(false, cameraY, cloudDepth);
                                // Clouds stay alive until they drift half a screen past the left
                                // edge, but are drawn only between -10 and screenWidth.
                                if (x > -(screenWidth >> 1) && !respawnAll) {
                                    if (x > -10 && x < screenWidth) {
                                        // The cloud image is a strip of 8-pixel frames; depth
                                        // modulo the frame count picks one, and the clip shows
                                        // only that 8x8 cell.
                                        int frame = cloudDepth % (FrameInfo.cloudImage.getWidth() >> 3);
                                        graphics.setClip(x, cloudY, 8, 8);
                                        graphics.drawImage(FrameInfo.cloudImage, x - frame * 8, cloudY, 20);
                                    }
                                } else {
                                    // The new depth is stored first so that screenToWorld below
                                    // projects at that depth, and the packed x is then added into
                                    // the high half.
                                    FrameInfo.clouds[i] = 256 + nextRandom(1180);
                                    if (respawnAll) {
                                        // After a jump, clouds are spread over a random screen x
                                        // starting half a screen left of the view.
                                        FrameInfo.clouds[i] += cameraX + screenToWorld(true,
                                                -(screenWidth >> 1) + nextRandom(screenWidth + (screenWidth >> 1)),
                                                FrameInfo.clouds[i]) << 16;
                                    } else {
                                        // Otherwise the replaced cloud is placed off the right
                                        // edge, between one and two screen widths in, so it drifts
                                        // in later.
                                        FrameInfo.clouds[i] += cameraX + screenToWorld(true,
                                                screenWidth + nextRandom(screenWidth), FrameInfo.clouds[i]) << 16;
                                    }
                                }
                            }
                            // Restores the full clip after the per-cloud 8x8 clips.
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            lastCloudCameraX = cameraX;
                        }
                        if (FrameInfo.horizonImage != null) {
                            Image horizon = FrameInfo.horizonImage;
                            int horizonY = viewY + offsetY + depthScale * cameraY / 768;
                            // Tiling starts at minus the scroll modulo the image width; a scroll
                            // of 250 with a 100-pixel image draws at -50, 50, 150 and onward until
                            // past the screen.
                            for (int x = -(worldToScreen(true, cameraX, 768) % horizon.getWidth()); x < screenWidth; x += horizon.getWidth()) {
                                screenGraphics.drawImage(horizon, x, horizonY, 20);
                            }
                        }
                    }
                    // Edge strip hangs above the layer edge: the near image for solid layers, the
                    // far image for sky layers.
                    Image edge = solid ? FrameInfo.edgeImageNear : FrameInfo.edgeImageFar;
                    if (edge != null) {
                        for (int x = -(layerScrollX[layer] % edge.getWidth()); x < screenWidth; x += edge.getWidth()) {
                            screenGraphics.drawImage(edge, x, y - edge.getHeight(), 20);
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Tiles are 12 pixels square; 25 maps to tile 2, and integer division sends -5 to 0, not -1.
     */
    public static final int toTile(int pixel) {
        return pixel / 12;
    }

    /**
     * Rounds down to a tile boundary: 25 gives 24.
     */
    public static final int snapToTile(int pixel) {
        return pixel / 12 * 12;
    }

    /**
     * Rounds up to a tile boundary: 25 gives 36 and 24 stays 24; a negative remainder adds
     * nothing.
     */
    private static int ceilToTile(int pixel) {
        return pixel / 12 * 12 + (pixel % 12 > 0 ? 12 : 0);
    }

    /**
     * Drops the tile images, attributes and both off-screen buffers so the garbage collector can
     * reclaim them.
     */
    public static final void releaseImages() {
        tileAttributes = null;
        tileImages = null;
        bufferImage = null;
        backImage = null;
        bufferGraphics = null;
        backGraphics = null;
    }

    /**
     * Inclusive range; tile 37 sets bit 5 of word 1.
     */
    public static void markTileIds(int first, int last) {
        for (int tile = first; tile <= last; tile++) {
            usedTileBits[tile >>> 5] |= 1 << (tile & 0x1f);
        }
    }

    /**
     * Clips the rectangle to the map, then marks every non-empty tile on all three layers whose
     * id, after any override, lies in minTile..maxTile, stored as id plus shift.
     */
    public static void markTileIdsInRect(int x, int y, int width, int height, int minTile, int maxTile, int shift) {
        int left = x;
        int right = x + width;
        int top = y;
        int bottom = y + height;
        if (x < 0) {
            left = 0;
        }
        if (right > mapWidth) {
            right = mapWidth;
        }
        if (y < 0) {
            top = 0;
        }
        if (bottom > mapHeight) {
            bottom = mapHeight;
        }
        for (int column = left; column < right; column++) {
            for (int row = top; row < bottom; row++) {
                for (int layer = 0; layer < 3; layer++) {
                    int tile;
                    if ((tile = getTile(column, row, layer)) >= 0 && tile >= minTile && tile <= maxTile) {
                        int marked = tile + shift;
                        usedTileBits[marked >>> 5] |= 1 << (marked & 0x1f);
                    }
                }
            }
        }
    }

    /**
     * Clearing tileImageNeeded forces the needed-image scan below to run again for this map.
     */
    private static void loadTiles() {
        tileImageNeeded = null;
        tilesLoaded = false;
        System.gc();
        selectResource("/tiles.bin");
        // Resource entry 0 holds the per-tile attribute bytes, so the images are entries 1 onward
        // and there is one fewer image than entries.
        tileAttributes = loadResource((String) null, 0);
        tileImages = new Image[resourceCount(null) - 1];
        int count;
        // Built only once: 7 tiles per image, so tile 15 maps to image 2 at pixel offset 12.
        if (tileSources == null && (count = tileImages.length * 7) > 0) {
            tileSources = new int[count];
            for (int i = 0; i < count; i++) {
                // image index in the high half, offset of the 12-pixel frame in the low half
                tileSources[i] = (i / 7 << 16) + i % 7 * 12;
            }
        }
        for (int i = 0; i < tileImages.length; i++) {
            // True only on the first loop pass, so the scan of the whole map runs once per load.
            if (tileImageNeeded == null) {
                tileImageNeeded = new boolean[tileImages.length];
                for (int j = 0; j < tileImages.length; j++) {
                    tileImageNeeded[j] = false;
                }
                int savedFrom = overrideFrom;
                int savedTo = overrideTo;
                // A from bound above the to bound turns overrides off, so getTile returns base
                // ids; the saved bounds are restored right after the scan.
                overrideFrom = 32767;
                overrideTo = 0;
                for (int x = 0; x < mapWidth; x++) {
                    for (int y = 0; y < mapHeight; y++) {
                        for (int layer = 0; layer < 3; layer++) {
                            int tile;
                            if ((tile = getTile(x, y, layer)) >= 0) {
                                tileImageNeeded[tileSources[tile] >>> 16] = true;
                            }
                        }
                    }
                }
                overrideFrom = savedFrom;
                overrideTo = savedTo;
                // Also keeps the images of ids marked in usedTileBits, such as ids reached only
                // through an override shift; ids 0 to 724 are checked.
                for (int tile = 0; tile < 725; tile++) {
                    if ((usedTileBits[tile >>> 5] & 1 << (tile & 0x1f)) != 0) {
                        tileImageNeeded[tileSources[tile] >>> 16] = true;
                    }
                }
            }
            if (tileImageNeeded[i]) {
                // Image i lives in resource entry i + 1; images not needed stay null.
                tileImages[i] = loadImage(null, i + 1, 0, -1);
            }
        }
        finishLoad();
        tilesLoaded = true;
        System.gc();
    }

    /**
     * Each cell holds three bytes, one per layer, in row-major order; byte 0 means empty, and byte
     * n points to slot n - 1 of a table of big-endian 16-bit tile ids.
     */
    public static final int getTile(int x, int y, int layer) {
        int index = tileLayerOffset + (y * mapWidth + x) * 3 + layer;
        int slot;
        if ((slot = (mapData[index] & 0xff) - 1) == -1) {
            return -1;
        }
        int position = tileIdTableOffset + (slot << 1);
        int tile;
        // An id inside the override range is shifted only if its cell's bit is set; with range
        // 100..109 and shift 50, id 105 becomes 155.
        if ((tile = (mapData[position] & 0xff) << 8 | mapData[position + 1] & 0xff) >= overrideFrom && tile < overrideTo) {
            int cell = y * mapWidth + x;
            if ((overrideBits[cell >>> 5] & 1 << (cell & 0x1f)) != 0) {
                tile += overrideShift;
            }
        }
        return tile;
    }

    /**
     * Returns the stored slot without the id lookup or any override, or -1 for an empty cell.
     */
    public static final int getRawTile(int x, int y, int layer) {
        int index = tileLayerOffset + (y * mapWidth + x) * 3 + layer;
        return (mapData[index] & 0xff) - 1;
    }

    /**
     * Stores slot + 1, or 0 for any negative slot so the cell becomes empty, and returns the slot
     * that was there.
     */
    public static final int setTile(int x, int y, int layer, int slot) {
        int index = tileLayerOffset + (y * mapWidth + x) * 3 + layer;
        int previous = (mapData[index] & 0xff) - 1;
        mapData[index] = (byte) (slot >= 0 ? slot + 1 : 0);
        fastMode = true;
        return previous;
    }

    /**
     * Returns 1 when no attributes are loaded or the cell has no id within the attribute table, 2
     * when the tile's attribute byte is 0, and 0 otherwise.
     */
    private static int getTileFlag(int x, int y, int layer) {
        if (tileAttributes == null) {
            return 1;
        }
        int tile;
        if ((tile = getTile(x, y, layer)) >= 0 && tileAttributes.length > tile) {
            switch (tileAttributes[tile] & 0xff) {
                case 0:
                    return 2;
                default:
                    return 0;
            }
        }
        return 1;
    }

    public static final void setTileOverride(int from, int to, int shift) {
        overrideFrom = from;
        overrideTo = to + 1;
        overrideShift = shift;
        fastMode = true;
    }

    /**
     * Clips the area to the map first; x = -2 with width 5 becomes x = 0 with width 3.
     */
    public static final void setOverrideArea(int x, int y, int width, int height, boolean set) {
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (x + width > mapWidth) {
            width = mapWidth - x;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (y + height > mapHeight) {
            height = mapHeight - y;
        }
        for (int column = x; column < x + width; column++) {
            for (int row = y; row < y + height; row++) {
                int cell = row * mapWidth + column;
                if (set) {
                    overrideBits[cell >>> 5] |= 1 << (cell & 0x1f);
                } else {
                    overrideBits[cell >>> 5] &= ~(1 << (cell & 0x1f));
                }
            }
        }
        fastMode = true;
    }

    private static void redrawSprite(int sprite) {
        // A negative attribute 3 means the sprite takes no part in dirty-rectangle drawing.
        if (SpriteAnimator.getSpriteAttr(sprite, 3) < 0) {
            return;
        }
        // Clears the queued flag 0x80 so the next invalidation can put the sprite back on the
        // queue.
        SpriteAnimator.setSpriteValue(sprite, 3, SpriteAnimator.getSpriteValue(sprite, 3) & ~0x80);
        short[] spriteInfo = SpriteAnimator.spriteData[sprite];
        short base = spriteInfo[0];
        short spriteX = spriteInfo[base + 6];
        short spriteY = spriteInfo[base + 7];
        short spriteWidth = spriteInfo[base + 8];
        short spriteHeight = spriteInfo[base + 9];
        // Converts the sprite's pixel box to tiles; x = 30 with width 20 covers tiles 2 through 4,
        // so tilesWide is 3.
        int left = spriteX / 12;
        int top = spriteY / 12;
        int tilesWide = (spriteX + spriteWidth - 1) / 12 - left + 1;
        int width = tilesWide;
        int tilesHigh = (spriteY + spriteHeight - 1) / 12 - top + 1;
        int height = tilesHigh;
        long previous;
        if ((previous = spriteDirtyRects[sprite]) != -1L) {
            // merge with the rectangle packed as left, top, width, height in 16-bit fields
            short prevLeft = (short) (int) ((previous & ~0xffffffffffffL) >> 48);
            short prevTop = (short) (int) ((previous & 0xffff00000000L) >> 32);
            short prevWidth = (short) (int) ((previous & ~0xffffL) >> 16);
            short prevHeight = (short) (int) (previous & 0xffffL);
            // The stored rectangle becomes the union of the old one and the sprite's current
            // tiles.
            int right = left + tilesWide >= prevLeft + prevWidth ? left + tilesWide : prevLeft + prevWidth;
            int bottom = top + tilesHigh >= prevTop + prevHeight ? top + tilesHigh : prevTop + prevHeight;
            left = left <= prevLeft ? left : (int) prevLeft;
            top = top <= prevTop ? top : (int) prevTop;
            width = right - left;
            height = bottom - top;
        }
        long packed = left & 0xffff;
        packed = (packed << 16) + (top & 0xffff);
        packed = (packed << 16) + (width & 0xffff);
        packed = (packed << 16) + (height & 0xffff);
        spriteDirtyRects[sprite] = packed;
        int flags;
        // When bit 0 of attribute 2 is clear, the tile region is painted before the sprite with
        // both flags true and after it with both flags false, at the tile's pixel position minus
        // the sprite layer's scroll offset.
        if (((flags = SpriteAnimator.getSpriteAttr(sprite, 2)) & 1) == 0) {
            drawTileRegion(left, top, width, height, left * 12 - SpriteAnimator.offsetX,
                    top * 12 - SpriteAnimator.offsetY, true, true, sprite);
        }
        SpriteAnimator.draw(bufferGraphics, sprite, false);
        spriteDrawn[sprite] = true;
        if ((flags & 1) == 0) {
            drawTileRegion(left, top, width, height, left * 12 - SpriteAnimator.offsetX,
                    top * 12 - SpriteAnimator.offsetY, false, false, sprite);
        }
    }

    /**
     * Passing -1 for all four values drops any pending rectangle for the sprite without queueing
     * it.
     */
    public static final void invalidateSpriteRect(int sprite, int x, int y, int width, int height) {
        if (SpriteAnimator.getSpriteAttr(sprite, 3) < 0) {
            return;
        }
        if (x == -1 && y == -1 && width == -1 && height == -1) {
            spriteDirtyRects[sprite] = -1L;
            return;
        }
        long previous = spriteDirtyRects[sprite];
        int left = x / 12;
        int top = y / 12;
        // Tile span of the pixel box: y = 10 with height 5 covers only tile 0, so tilesHigh is 1.
        int tilesWide = (x + width - 1) / 12 - left + 1;
        int tilesHigh = (y + height - 1) / 12 - top + 1;
        // Merges with a pending rectangle so repeated moves before a redraw grow one union, not a
        // list.
        if (previous != -1L) {
            short prevLeft = (short) (int) ((previous & ~0xffffffffffffL) >> 48);
            short prevTop = (short) (int) ((previous & 0xffff00000000L) >> 32);
            short prevWidth = (short) (int) ((previous & ~0xffffL) >> 16);
            short prevHeight = (short) (int) (previous & 0xffffL);
            int right = left + tilesWide >= prevLeft + prevWidth ? left + tilesWide : prevLeft + prevWidth;
            int bottom = top + tilesHigh >= prevTop + prevHeight ? top + tilesHigh : prevTop + prevHeight;
            left = left <= prevLeft ? left : (int) prevLeft;
            top = top <= prevTop ? top : (int) prevTop;
            tilesWide = right - left;
            tilesHigh = bottom - top;
        }
        long packed = left & 0xffff;
        packed = (packed << 16) + (top & 0xffff);
        packed = (packed << 16) + (tilesWide & 0xffff);
        packed = (packed << 16) + (tilesHigh & 0xffff);
        spriteDirtyRects[sprite] = packed;
        spriteDrawn[sprite] = false;
        // Flag 0x80 on value 3 marks the sprite as queued, so it enters dirtySprites at most once
        // until redrawSprite clears the flag.
        if ((SpriteAnimator.getSpriteValue(sprite, 3) & 0x80) == 0) {
            SpriteAnimator.setSpriteValue(sprite, 3, SpriteAnimator.getSpriteValue(sprite, 3) | 0x80);
            // Full queue: a new array 10 entries longer gets the old entries copied in.
            if (dirtySprites.length <= dirtySpriteCount) {
                int[] oldSprites = dirtySprites;
                int newLength = dirtySpriteCount + 10;
                int[] grown = new int[newLength];
                System.arraycopy(oldSprites, 0, grown, 0, min(oldSprites.length, newLength));
                dirtySprites = grown;
            }
            dirtySprites[dirtySpriteCount++] = sprite;
        }
    }

    public static final void invalidateSprite(int sprite) {
        // Values 6 to 9 are the sprite's x, y, width and height in pixels, the same fields
        // redrawSprite reads.
        invalidateSpriteRect(sprite, SpriteAnimator.getSpriteValue(sprite, 6), SpriteAnimator.getSpriteValue(sprite, 7),
                SpriteAnimator.getSpriteValue(sprite, 8), SpriteAnimator.getSpriteValue(sprite, 9));
    }

    /**
     * Clips the second rectangle against the first, taken as starting at 0,0; with width1 = 100,
     * x2 = 80 and width2 = 50 the result is x 80 and width 20.
     */
    private static int[] intersect(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        int[] result = rectResult;
        result[0] = 0;
        result[1] = 0;
        result[2] = 0;
        result[3] = 0;
        // Any rectangle with zero or negative size, or no overlap at all, leaves the result at all
        // zeros.
        if (width1 > 0 && width2 > 0 && height1 > 0 && height2 > 0) {
            if (width1 <= x2) {
                return result;
            }
            if (x2 + width2 <= 0) {
                return result;
            }
            if (height1 <= y2) {
                return result;
            }
            if (y2 + height2 <= 0) {
                return result;
            }
            result[0] = x2 < 0 ? 0 : x2;
            result[1] = y2 < 0 ? 0 : y2;
            // A negative x2 keeps only the part past 0: x2 = -10 with width2 = 50 gives width 40,
            // then capped at both widths.
            result[2] = x2 > 0 ? width1 - x2 : x2 + width2;
            if (result[2] > width1) {
                result[2] = width1;
            }
            if (result[2] > width2) {
                result[2] = width2;
            }
            result[3] = y2 > 0 ? height1 - y2 : y2 + height2;
            if (result[3] > height1) {
                result[3] = height1;
            }
            if (result[3] > height2) {
                result[3] = height2;
            }
            return result;
        }
        return result;
    }

    private static void redrawTileRegion(int left, int top, int width, int height, int screenX, int screenY, boolean unused) {
        // Repaints the tiles with the first flag true and the second false, tied to no sprite
        // (-1).
        drawTileRegion(left, top, width, height, screenX, screenY, true, false, -1);
    }
}
