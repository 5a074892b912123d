import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Custom canvas-based game with dirty rectangle optimization.
public final class GameCanvas extends Canvas implements Runnable {
    private static int maxEnemyIndex;
    private static short[] objectIds;
    private static int glowFrame;
    private static short[] tileIds;
    private static int energyLevel;
    private static int blinkCount;
    private static int orderCount;
    private static int currentMapId;
    private static Image sheetImage;
    private static int[] saveSlots = { 1579319, 1966636, 1054222, 4857090 };
    private static int[] drawOrder = new int[50];
    private static long endTime;
    private static int stepSize = 4;
    private static byte[] levelData;
    // Per object: dirty tile rectangle packed as x, y, width, height (16 bits each), or -1.
    private static long[] activeFlags = new long[373];
    private static boolean[] collisionFlags = new boolean[373];
    private static int clipCount = 0;
    private static int[] clipStack = new int[0];
    private static Image[] tileImages;
    // Per tile frame: image index in the high 16 bits, x offset in the low 16 bits.
    private static int[] layerOffsets;
    private static short mapColumns;
    private static short mapRows;
    private static Graphics bufferGraphics;
    private static Image bufferImage;
    private static int bufferWidth;
    private static int bufferHeight;
    // Per tile: bit 0, 1 and 2 mark layers 0, 1 and 2 as already drawn.
    private static byte[][] terrainFlags;
    private static int currentLayer;
    private static int previousMapLayer;
    private static int lastLevel;
    private static int previousTileNbr1;
    private static int previousTileNbr2;
    private static int[] clipResult = new int[4];
    private static short[][][] mapLayers;
    private static String appName;
    private static short[][] enemyArrays;
    private static int renderRangeLeft;
    private static int renderRangeTop;
    private static volatile Thread gameThread;

    private static void getSpriteRangeX(int id) {
        if (getCollision(id, 3) < 0) {
            return;
        }
        // Clearing bit 0x80 lets setDirtyRect queue this object again the next time it changes.
        setCollision(id, 3, getCollisionBits(id, 3) & ~0x80);
        short[] data = enemyArrays[id];
        short frame = data[0];
        short posX = data[frame + 6];
        short posY = data[frame + 7];
        short spriteWidth = data[frame + 8];
        short spriteHeight = data[frame + 9];
        // Pixel bounds become whole 24-pixel tiles: posX 30 and width 40 give tileX 1 and a last
        // column of 69 / 24 = 2, so tilesWide is 2.
        int tileX = posX / 24;
        int tileY = posY / 24;
        int tilesWide = (posX + spriteWidth - 1) / 24 - tileX + 1;
        int tilesHigh = (posY + spriteHeight - 1) / 24 - tileY + 1;
        long rect;
        if ((rect = activeFlags[id]) != -1L) {
            // Merge with the rectangle that is already pending.
            short rectLeft = (short) ((rect & ~0xffffffffffffL) >> 48);
            short rectTop = (short) ((rect & 0xffff00000000L) >> 32);
            short rectWidth = (short) ((rect & ~0xffffL) >> 16);
            short rectHeight = (short) (rect & 0xffffL);
            int right = tileX + tilesWide >= rectLeft + rectWidth ? tileX + tilesWide : rectLeft + rectWidth;
            int bottom = tileY + tilesHigh >= rectTop + rectHeight ? tileY + tilesHigh : rectTop + rectHeight;
            tileX = tileX <= rectLeft ? tileX : (int) rectLeft;
            tileY = tileY <= rectTop ? tileY : (int) rectTop;
            tilesWide = right - tileX;
            tilesHigh = bottom - tileY;
        }
        // Each field is masked to 16 bits and read back through a short cast, so a negative tile
        // coordinate survives the round trip: tileX -1 is stored as 0xffff and unpacked as -1
        // again.
        activeFlags[id] = ((((((long) (tileX & 0xffff) << 16) + (tileY & 0xffff)) << 16) + (tilesWide & 0xffff)) << 16)
                + (tilesHigh & 0xffff);
        int flags;
        // The background under the sprite is repainted first without the top layer, then the
        // sprite, then only layer 2 on top of it, so the top layer always covers the sprite.
        // Objects with bit 1 set in field 2 get neither background pass.
        if (((flags = getCollision(id, 2)) & 1) == 0) {
            handleEvent(tileX, tileY, tilesWide, tilesHigh, tileX * 24 - renderRangeLeft, tileY * 24 - renderRangeTop,
                    true, true, id);
        }
        drawContent(bufferGraphics, id, false);
        // Marks the object as drawn, so a later background repaint over it will queue it for
        // redrawing.
        collisionFlags[id] = true;
        if ((flags & 1) == 0) {
            handleEvent(tileX, tileY, tilesWide, tilesHigh, tileX * 24 - renderRangeLeft, tileY * 24 - renderRangeTop,
                    false, false, id);
        }
    }

    private static void setDirtyRect(int id, int x, int y, int width, int height) {
        if (getCollision(id, 3) < 0) {
            return;
        }
        // Four -1 values skip the pixel-to-tile conversion and store -1 in clipStack at this id.
        if (x == -1 && y == -1 && width == -1 && height == -1) {
            clipStack[id] = -1;
            return;
        }
        long rect = activeFlags[id];
        int tileX = x / 24;
        int tileY = y / 24;
        int tilesWide = (x + width - 1) / 24 - tileX + 1;
        int tilesHigh = (y + height - 1) / 24 - tileY + 1;
        if (rect != -1L) {
            // Merge with the rectangle that is already pending.
            short rectLeft = (short) ((rect & ~0xffffffffffffL) >> 48);
            short rectTop = (short) ((rect & 0xffff00000000L) >> 32);
            short rectWidth = (short) ((rect & ~0xffffL) >> 16);
            short rectHeight = (short) (rect & 0xffffL);
            int right = tileX + tilesWide >= rectLeft + rectWidth ? tileX + tilesWide : rectLeft + rectWidth;
            int bottom = tileY + tilesHigh >= rectTop + rectHeight ? tileY + tilesHigh : rectTop + rectHeight;
            tileX = tileX <= rectLeft ? tileX : (int) rectLeft;
            tileY = tileY <= rectTop ? tileY : (int) rectTop;
            tilesWide = right - tileX;
            tilesHigh = bottom - tileY;
        }
        activeFlags[id] = ((((((long) (tileX & 0xffff) << 16) + (tileY & 0xffff)) << 16) + (tilesWide & 0xffff)) << 16)
                + (tilesHigh & 0xffff);
        // The merged area still has to be drawn, so the object counts as not drawn until
        // getSpriteRangeX runs.
        collisionFlags[id] = false;
        // Bit 0x80 marks the object as already queued, so each id sits in clipStack at most once
        // until getSpriteRangeX clears the bit.
        if ((getCollisionBits(id, 3) & 0x80) == 0) {
            setCollision(id, 3, getCollisionBits(id, 3) | 0x80);
            if (clipStack.length <= clipCount) {
                int[] oldStack = clipStack;
                // The stack grows ten entries past the current count, keeping the existing ids in
                // order.
                int newLength = clipCount + 10;
                int[] newStack = new int[newLength];
                System.arraycopy(oldStack, 0, newStack, 0, min(oldStack.length, newLength));
                clipStack = newStack;
            }
            clipStack[clipCount++] = id;
        }
    }

    private static void updateDirtyRect(int id) {
        // Fields 6 to 9 of the collision data are read as pixel x, y, width and height.
        setDirtyRect(id, getCollisionBits(id, 6), getCollisionBits(id, 7), getCollisionBits(id, 8),
                getCollisionBits(id, 9));
    }

    // Intersects the area of the given size at the origin with the second rectangle.
    private static int[] intersectRects(int x1, int y1, int width1, int height1, int x2, int y2, int width2,
            int height2) {
        int[] result;
        (result = clipResult)[0] = 0;
        result[1] = 0;
        result[2] = 0;
        result[3] = 0;
        if (width1 > 0 && width2 > 0 && height1 > 0 && height2 > 0) {
            if (width1 + 0 <= x2) {
                return result;
            }
            if (x2 + width2 <= 0) {
                return result;
            }
            if (height1 + 0 <= y2) {
                return result;
            }
            if (y2 + height2 <= 0) {
                return result;
            }
            // Example: width1 240 with x2 -10 and width2 48 gives x 0 and width 38. x2 230 gives x
            // 230 and width 240 - 230 = 10.
            result[0] = x2 < 0 ? 0 : x2;
            result[1] = y2 < 0 ? 0 : y2;
            result[2] = x2 > 0 ? width1 + 0 - x2 : x2 + width2;
            if (result[2] > width1) {
                result[2] = width1;
            }
            if (result[2] > width2) {
                result[2] = width2;
            }
            result[3] = y2 > 0 ? height1 + 0 - y2 : y2 + height2;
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

    private static void drawRegion(int tileX, int tileY, int tilesWide, int tilesHigh, int screenX, int screenY,
            boolean allLayers) {
        handleEvent(tileX, tileY, tilesWide, tilesHigh, screenX, screenY, true, false, -1);
    }

    private static void handleEvent(int tileX, int tileY, int tilesWide, int tilesHigh, int screenX, int screenY,
            boolean allLayers, boolean skipTopLayer, int objectId) {
        int[] visible;
        if ((visible = intersectRects(0, 0, bufferWidth, bufferHeight, screenX, screenY, tilesWide * 24,
                tilesHigh * 24))[2] > 0 && visible[3] > 0) {
            // When the area starts left of or above the buffer, the visible part begins further
            // into the map, so the first column and row are shifted by the clipped pixels divided
            // by 24.
            int startCol = tileX - (screenX - visible[0]) / 24;
            int startRow = tileY - (screenY - visible[1]) / 24;
            int left = visible[0];
            int top = visible[1];
            int cols = visible[2] / 24;
            int rows = visible[3] / 24;
            Graphics g;
            (g = bufferGraphics).setColor(-16777216);
            int[] frames = layerOffsets;
            for (int row = startRow; row < startRow + rows; row++) {
                int y = top + (row - startRow) * 24;
                int x = left;
                int clipY = 0;
                if (y < 0) {
                    clipY = y;
                }
                int col = startCol;
                while (col < startCol + cols) {
                    int clipX = 0;
                    if (x < 0) {
                        clipX = x;
                    }
                    if (col >= 0 && col < mapColumns && row >= 0 && row < mapRows) {
                        // Only layer 2 is drawn when allLayers is false. A layer whose
                        // terrainFlags bit is set is not drawn again until resetMap clears it.
                        layers: for (int layer = allLayers ? 0 : 2; layer < 3; layer++) {
                            // Skip layers that are already drawn on this tile.
                            switch (layer) {
                                case 0:
                                    if ((terrainFlags[col][row] & 1) != 0) {
                                        continue;
                                    }
                                    break;
                                case 1:
                                    if ((terrainFlags[col][row] & 2) != 0) {
                                        continue;
                                    }
                                    break;
                                case 2:
                                    if ((terrainFlags[col][row] & 4) == 0) {
                                        break;
                                    }
                                    continue;
                                default:
                                    break;
                            }
                            // With skipTopLayer, layer 2 is left for a later pass that draws it
                            // over the sprite.
                            if (!skipTopLayer || layer != 2) {
                                // While repainting under one object, lower layers are skipped on
                                // tiles covered by another visible object (bit 1 clear, bit 8 set
                                // in field 2) unless isBefore(objectId, other) holds.
                                if (allLayers && skipTopLayer && objectId != -1) {
                                    short[] ids = objectIds;
                                    for (int k = 0; k < maxEnemyIndex; k++) {
                                        int flags;
                                        if (objectId != ids[k] && ((flags = getCollision(ids[k], 2)) & 1) == 0
                                                && (flags & 8) != 0 && canWalkOn(ids[k], col, row)
                                                && !isBefore(objectId, ids[k])) {
                                            continue layers;
                                        }
                                    }
                                }
                                // When the top layer goes over one object, tiles covered by
                                // another object on the current layer are skipped where
                                // isBefore(objectId, other) holds.
                                if (!skipTopLayer && objectId != -1 && layer == 2) {
                                    short[] ids = objectIds;
                                    for (int k = 0; k < maxEnemyIndex; k++) {
                                        short other = ids[k];
                                        int flags;
                                        if (objectId != other && ((flags = getCollision(other, 2)) & 1) == 0
                                                && (flags & 8) != 0 && getCollision(other, 1) == currentLayer
                                                && canWalkOn(other, col, row) && isBefore(objectId, other)) {
                                            continue layers;
                                        }
                                    }
                                }
                                // In a plain region repaint, the top layer is skipped wherever any
                                // live object on the current layer overlaps the tile. Ids -1 and
                                // -2 are skipped as empty slots.
                                if (allLayers && layer == 2 && objectId == -1) {
                                    short[] ids = objectIds;
                                    for (int k = 0; k < maxEnemyIndex; k++) {
                                        short other;
                                        int flags;
                                        if ((other = ids[k]) != -1 && other != -2 && enemyArrays[other] != null
                                                && ((flags = getCollision(other, 2)) & 1) == 0 && (flags & 8) != 0
                                                && getCollision(other, 3) >= 0
                                                && getCollision(other, 1) == currentLayer
                                                && canWalkOn(other, col, row)) {
                                            continue layers;
                                        }
                                    }
                                }
                                int tile = getTileImage(col, row, layer);
                                // A missing ground tile is filled with colour 0 and still counts
                                // as drawn. Other negative values draw nothing and set no flag.
                                if (layer == 0 && tile == -1) {
                                    terrainFlags[col][row] |= 1;
                                    setClipWindow(g, clipX, clipY, bufferWidth - clipX, bufferHeight - clipY);
                                    intersectClip(g, x, y, 24, 24);
                                    g.setColor(0);
                                    g.fillRect(x, y, 24, 24);
                                } else if (tile >= 0) {
                                    int image = frames[tile] >>> 16;
                                    int offset = frames[tile] & 0xffff;
                                    setClipWindow(g, clipX, clipY, bufferWidth - clipX, bufferHeight - clipY);
                                    intersectClip(g, x, y, 24, 24);
                                    switch (layer) {
                                        case 0:
                                            terrainFlags[col][row] |= 1;
                                            break;
                                        case 1:
                                            terrainFlags[col][row] |= 2;
                                            break;
                                        case 2:
                                            terrainFlags[col][row] |= 4;
                                            break;
                                        default:
                                            break;
                                    }
                                    // The tile image is shifted left by the offset and clipped to
                                    // the 24-pixel cell: offset 48 places the frame starting 48
                                    // pixels into the image in the cell. Anchor 20 is TOP | LEFT.
                                    g.drawImage(tileImages[image], x - offset, y, 20);
                                }
                            }
                        }
                    }
                    col++;
                    x += 24;
                }
            }
            if (allLayers && !skipTopLayer) {
                // Objects drawn over the repainted area have to be redrawn as well.
                short[] ids = objectIds;
                int areaX = renderRangeLeft + left;
                int areaY = renderRangeTop + top;
                int areaWidth = cols * 24;
                int areaHeight = rows * 24;
                int count = maxEnemyIndex;
                for (int k = 0; k < count; k++) {
                    if (objectId != ids[k] && ids[k] != -1) {
                        short[] data;
                        short frame = (data = enemyArrays[ids[k]])[0];
                        // Only objects already drawn are queued again; others are still waiting in
                        // clipStack.
                        if (collisionFlags[ids[k]] && data != null && data.length > 0 && data[frame] != -1) {
                            short posX = data[frame + 6];
                            short posY = data[frame + 7];
                            short spriteWidth = data[frame + 8];
                            short spriteHeight = data[frame + 9];
                            int right = roundUpToTile(posX + spriteWidth);
                            int bottom = roundUpToTile(posY + spriteHeight);
                            // Sprite bounds are snapped to the tile grid: posX 50 becomes 48.
                            int snappedX = posX / 24 * 24;
                            int snappedY = posY / 24 * 24;
                            int snappedWidth = right - snappedX;
                            int snappedHeight = bottom - snappedY;
                            // The snapped bounds are tested one pixel wider on every side before
                            // the object is queued for redrawing.
                            if (rectsIntersect(areaX, areaY, areaWidth, areaHeight, snappedX - 1, snappedY - 1,
                                    snappedWidth + 2, snappedHeight + 2)) {
                                setDirtyRect(ids[k], snappedX, snappedY, snappedWidth, snappedHeight);
                            }
                        }
                    }
                }
            }
            // Later drawing must not inherit the last tile's clip.
            setClip(g, 0, 0, bufferWidth, bufferHeight);
            return;
        }
    }

    private static boolean canWalkOn(int id, int col, int row) {
        short[] data;
        if ((data = enemyArrays[id]) == null) {
            return false;
        }
        short frame = data[0];
        // The sprite's pixel rectangle is tested against the 24-by-24 cell of the tile. An object
        // without data never matches.
        if (data.length > 0 && data[frame] != -1
                && rectsIntersect(col * 24, row * 24, 24, 24, data[frame + 6], data[frame + 7], data[frame + 8],
                        data[frame + 9])) {
            return true;
        }
        return false;
    }

    private static void trackCurrentMapLayer(int mapLayer, int tileNbr1, int tileNbr2) {
        // The layer and both tile numbers are recorded before applyMapLayer runs.
        previousMapLayer = mapLayer;
        lastLevel = mapLayer;
        previousTileNbr1 = tileNbr1;
        previousTileNbr2 = tileNbr2;
        applyMapLayer(mapLayer);
    }

    private static boolean isNotReady() {
        // True whenever a positive map layer has been recorded by trackCurrentMapLayer.
        if (previousMapLayer > 0) {
            return true;
        }
        return false;
    }

    private static void resetMap() {
        // Clearing every drawn-layer bit makes the next pass repaint all tiles. The rows of
        // terrainFlags are taken to have equal length.
        for (int col = 0; col < terrainFlags.length; col++) {
            for (int row = 0; row < terrainFlags[0].length; row++) {
                terrainFlags[col][row] = 0;
            }
        }
    }

    private static void resetMap(int col, int row, int width, int height) {
        int[] area;
        // The area is first clipped to the map, so out-of-range columns and rows are ignored. An
        // empty result changes nothing.
        if ((area = intersectRects(0, 0, mapColumns, mapRows, col, row, width, height))[2] > 0 && area[3] > 0) {
            for (int rCol = area[0]; rCol < area[0] + area[2]; rCol++) {
                for (int rRow = area[1]; rRow < area[1] + area[3]; rRow++) {
                    terrainFlags[rCol][rRow] = 0;
                }
            }
            return;
        }
    }
}
