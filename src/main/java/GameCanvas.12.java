import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static int activeSpriteCount;
    private static short[] activeSprites;
    private static int spriteSlotCount;
    private static short[] spriteSlots;
    private static short[] spriteQueue;
    private static short[] spriteLayers;
    private static int focusEntity;
    private static int colorMask;
    private static int pendingAction;
    private static int targetId;
    private static int animTimer;
    private static int scrollX;
    private static int pendingLoad;
    private static int levelProgress;
    private static int eventCount;
    private static int eventIndex;
    private static int[] tileColorsA = {2698293, 3156530, 2831909, 5448453};
    private static int[] tileColorsB = {1579319, 1966636, 1054222, 4857090};
    private static int[] tileColorsC = {5662910, 16720978, 1054222, 12469762};
    private static int[] fadeSteps = new int[50];
    private static boolean[] visibleFlags = new boolean[50];
    private static int lastLevel = -1;
    private static int loadGeneration;
    private static int pendingEffect = 0;
    private static int effectTimer = 0;
    private static long[] cacheStamps = new long[373];
    private static boolean[] cacheValid = new boolean[373];
    private static int dirtyCount = 0;
    private static int[] dirtyIndices = new int[0];
    private static Image[] tileImages;
    private static int[] tileSpriteIds;
    private static int[] tileFlagBits;
    private static int minDepth;
    private static int maxDepth;
    private static short mapColumns;
    private static short mapRows;
    private static short mapWidthPx;
    private static short mapHeightPx;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static Image sceneBuffer;
    private static Graphics sceneGraphics;
    private static int shakeAmount = 10;
    private static boolean needsRedraw;
    private static boolean bufferReady;
    private static int canvasWidth;
    private static int canvasHeight;
    private static int offsetX;
    private static int offsetY;
    private static int tileGridWidth;
    private static int tileGridHeight;
    private static int viewportWidth;
    private static int viewportHeight;
    private static int halfViewportWidth;
    private static int halfViewportHeight;
    private static int playerX;
    private static int playerY;
    private static int cameraX;
    private static int cameraY;
    private static int drawOffsetX = 0;
    private static int drawOffsetY = 0;
    private static int clipOffsetX = 0;
    private static int clipOffsetY = 0;
    private static int cellOriginX;
    private static int cellOriginY;
    private static boolean paused = false;
    private static int maxMoveSteps = 4;
    private static int bufferWidth;
    private static int bufferHeight;
    private static byte[][] tileOccupancy;
    private static byte[] mapData;
    private static int mapHeaderSize;
    private static int mapDataOffset;
    private static int currentLevel;
    private static byte[] pendingMapData;
    private static int levelDelay;
    private static boolean forceRedrawCells;
    private static int[] bufferIndexTable;
    private static int focusScreenX;
    private static int focusScreenY;
    private static boolean showFocus;
    private static boolean focusEnabled;
    private static short[][] entityTable;
    private static int dirtyOriginX;
    private static int dirtyOriginY;
    private static volatile Thread gameThread;
    private static long lastTimeMillis;
    private static long elapsedMillisA;
    private static long elapsedMillisB;
    private static int viewLogicalWidth;
    private static int viewLogicalHeight;

    /**
     * Redraws the scene and scrolls it toward the camera target. An elapsed value of -1 means
     * rebuild only: nothing moves, and the call also clears paused.
     */
    private static void updateCamera(int elapsed) {
        Graphics backG = backGraphics;
        Graphics sceneG = sceneGraphics;
        boolean tilesMissing = tileImages == null;
        boolean buffersMissing = backBuffer == null | sceneBuffer == null;
        if (buffersMissing || needsRedraw || tilesMissing) {
            if (tilesMissing) {
                loadLevel();
            }

            bufferReady = true;
            if (buffersMissing) {
                backBuffer = null;
                backGraphics = null;
                sceneBuffer = null;
                sceneGraphics = null;
                // All four references are dropped before collecting, so the old images can be
                // reclaimed before two new full-size images are allocated.
                collectGarbage();
                collectGarbage();
                // Adds 48 px, one 24 px tile of margin on each side, so partly scrolled tiles at
                // the edges are already drawn.
                backBuffer = Image.createImage(canvasWidth + 48, canvasHeight + 48);
                backGraphics = backBuffer.getGraphics();
                bufferWidth = backBuffer.getWidth();
                bufferHeight = backBuffer.getHeight();
                sceneBuffer = Image.createImage(bufferWidth, bufferHeight);
                sceneGraphics = sceneBuffer.getGraphics();
                bufferIndexTable = new int[1];
                backG = backGraphics;
                sceneG = sceneGraphics;
            }

            backG.setColor(0);
            backG.setClip(0, 0, bufferWidth, bufferHeight);
            backG.fillRect(0, 0, bufferWidth, bufferHeight);
            needsRedraw = false;
            // Snaps to the 24 px tile grid: playerX 53 gives 48.
            cellOriginX = playerX / 24 * 24;
            cellOriginY = playerY / 24 * 24;
            // Subtraction binds before the shift, so a smaller map is centred. A 288 px buffer
            // with a 192 px map gives 48, and one tile of margin is taken off below, leaving 24.
            drawOffsetX = max(0, bufferWidth - mapWidthPx >> 1);
            drawOffsetY = max(0, bufferHeight - mapHeightPx >> 1);
            clipOffsetX = max(0, viewLogicalWidth - mapWidthPx >> 1);
            clipOffsetY = max(0, viewLogicalHeight - mapHeightPx >> 1);
            offsetX = clipOffsetX == 0 ? canvasWidth - viewLogicalWidth >> 1 : 0;
            offsetY = clipOffsetY == 0 ? canvasHeight - viewLogicalHeight >> 1 : 0;
            dirtyOriginX = cellOriginX - 24;
            dirtyOriginY = cellOriginY - 24;
            if (drawOffsetX > 24) {
                drawOffsetX -= 24;
            } else {
                drawOffsetX = 0;
            }

            if (drawOffsetY > 24) {
                drawOffsetY -= 24;
            } else {
                drawOffsetY = 0;
            }

            // When the buffer is wider than the view plus both margins, the offset goes negative
            // so the view stays centred.
            if (drawOffsetX == 0 && bufferWidth - viewLogicalWidth > 48) {
                drawOffsetX = -(bufferWidth - viewLogicalWidth - 48) >> 1;
            }

            if (drawOffsetY == 0 && bufferHeight - viewLogicalHeight > 48) {
                drawOffsetY = -(bufferHeight - viewLogicalHeight - 48) >> 1;
            }

            collectActive();
            clearCellFlags();
            System.currentTimeMillis();
            // If the map fits in the grid, drawing starts one tile before column 0 to fill the
            // left margin.
            int startCol = mapColumns > tileGridWidth ? playerX / 24 - 1 : -1;
            int startRow = mapRows > tileGridHeight ? playerY / 24 - 1 : -1;
            drawMapTiles(startCol, startRow, tileGridWidth + 2, tileGridHeight + 2, 0, 0, true);
            Thread.yield();
            System.currentTimeMillis();
            if (elapsed == -1) {
                paused = false;
            }

            sceneG.drawImage(backBuffer, 0, 0, 20);
        }

        dirtyOriginX = cellOriginX - 24;
        dirtyOriginY = cellOriginY - 24;
        forceRedrawCells = false;
        clearCellFlags();
        if (elapsed != -1) {
            System.currentTimeMillis();
            // shakeAmount works as a time budget: elapsed time, capped at 50 ms, is taken off, and
            // each step below gives 10 back. From 10 with 30 ms elapsed it falls to -20, which
            // allows two steps, up to maxMoveSteps.
            shakeAmount -= min(elapsed, 50);
            int steps = maxMoveSteps;
            int distX = cameraX - playerX;
            if (distX < 0) {
                distX = -distX;
            }

            int distY = cameraY - playerY;
            if (distY < 0) {
                distY = -distY;
            }

            // Jump straight to the target when it is more than a screen away
            if (distX > viewLogicalWidth || distY > viewLogicalHeight) {
                // Together with the -240 budget, this lets the loop run its full 24 steps in one
                // frame.
                steps = 24;
                shakeAmount = -240;
            }

            int stepSize = 2 * computeSteps(elapsed, 60, 4);

            // playerX/playerY is the scroll position and moves toward the target cameraX/cameraY.
            // The loop ends when the budget is used up, the step limit is reached, or the target
            // is reached, in which case the budget resets to 10.
            while (shakeAmount < 0 && steps-- > 0) {
                shakeAmount += 10;
                if (playerX == cameraX && playerY == cameraY) {
                    shakeAmount = 10;
                    break;
                }

                if (playerX < cameraX) {
                    playerX += stepSize;

                    // Clamps any overshoot so the scroll position never passes the target on this
                    // axis.
                    while (playerX > cameraX) {
                        playerX--;
                    }
                } else if (playerX > cameraX) {
                    playerX -= stepSize;

                    while (playerX < cameraX) {
                        playerX++;
                    }
                }

                if (playerY < cameraY) {
                    playerY += stepSize;

                    while (playerY > cameraY) {
                        playerY--;
                    }
                } else if (playerY > cameraY) {
                    playerY -= stepSize;

                    while (playerY < cameraY) {
                        playerY++;
                    }
                }
            }

            // Whole-tile scroll distance since the last frame. With cellOriginX 48 and playerX now
            // 75, the new origin is 72, so shiftX is -24.
            int shiftX = cellOriginX - playerX / 24 * 24;
            int shiftY = cellOriginY - playerY / 24 * 24;
            if (shiftX != 0 || shiftY != 0) {
                // Swap the buffers and scroll the previous frame into the new one
                Image oldBack = backBuffer;
                Graphics oldBackG = backGraphics;
                backBuffer = sceneBuffer;
                Graphics graphics = backGraphics = sceneGraphics;
                sceneBuffer = oldBack;
                sceneGraphics = oldBackG;
                setGraphicsClip(graphics, 0, 0, bufferWidth, bufferHeight);
                // Gives the new back buffer the same translation as the old one, so the shifted
                // copy lands in the same coordinate space.
                graphics.translate(oldBackG.getTranslateX() - graphics.getTranslateX(), oldBackG.getTranslateY() - graphics.getTranslateY());
                // Copies the previous frame offset by the tile shift. Only the strip that is
                // uncovered still needs tile drawing.
                graphics.drawImage(sceneBuffer, shiftX - graphics.getTranslateX(), shiftY - graphics.getTranslateY(), 20);
                if (pendingEffect == 4) {
                    saveStats();
                }

                int startCol = playerX / 24 - 1;
                int startRow = playerY / 24 - 1;
                int subX = playerX % 24;
                int subY = playerY % 24;
                int cols = tileGridWidth + 2;
                // A partial tile offset exposes one more column at the far edge.
                if (subX > 0) {
                    ++cols;
                }

                int rows = tileGridHeight + 2;
                if (subY > 0) {
                    ++rows;
                }

                int destX = 0;
                int destY = 0;
                cellOriginX = playerX / 24 * 24;
                cellOriginY = playerY / 24 * 24;
                dirtyOriginX = cellOriginX - 24;
                dirtyOriginY = cellOriginY - 24;
                collectActive();
                if (shiftY != 0) {
                    int absShift = shiftY;
                    if (shiftY < 0) {
                        absShift = -absShift;
                    }

                    // Rounds up to whole tiles: a 30 px shift gives 2 rows.
                    int rowCount = (absShift + 24 - 1) / 24;
                    if (shiftY < 0) {
                        // A negative shift means the view moved down, so the new rows sit at the
                        // bottom edge of the buffer.
                        startRow = (cellOriginY + viewportHeight + shiftY + 24) / 24;
                        destY = bufferHeight + shiftY;
                    } else if (shiftY < -24) {
                        destY = -24;
                        startRow = (playerY - 24) / 24;
                    }

                    clearCellFlagsRect(startCol, startRow, cols, rowCount);
                    drawMapTiles(startCol, startRow, cols, rowCount, 0, destY, true);
                    forceRedrawCells = true;
                }

                if (shiftX != 0) {
                    int absShift = shiftX;
                    if (shiftX < 0) {
                        absShift = -absShift;
                    }

                    int colCount = (absShift + 24 - 1) / 24;
                    // Column strips use the full row band, including the extra row for a partial
                    // tile, so corners are covered after a diagonal move.
                    int rowStart = playerY / 24 - 1;
                    if (shiftX < 0) {
                        // A negative shift means the view moved right, so the new columns sit at
                        // the right edge of the buffer.
                        destX = bufferWidth + shiftX;
                        startCol = (cellOriginX + viewportWidth + shiftX + 24) / 24;
                    } else if (shiftX < -24) {
                        destX = -24;
                        startCol = (playerX - 24) / 24;
                    }

                    clearCellFlagsRect(startCol, rowStart, colCount, rows);
                    drawMapTiles(startCol, rowStart, colCount, rows, destX, 0, true);
                    forceRedrawCells = true;
                }
            }

            System.currentTimeMillis();
        }

        short[] sprites = activeSprites;
        int spriteCount = activeSpriteCount;
        long[] stamps = cacheStamps;

        for (int i = 0; i < dirtyCount; ++i) {
            int slot;
            if ((slot = dirtyIndices[i]) >= 0) {
                // Packed as x:16 | y:16 | width:16 | height:16, in tiles
                long packed = stamps[slot];
                // Marks the stamp as consumed. Together with the -1 index written below, this
                // makes each dirty entry redraw only once.
                stamps[slot] = -1L;
                // Each field is taken from its 16 bits and sign-extended through the short cast,
                // so a negative left or top survives decoding.
                short left = (short) (int) ((packed & ~0xffffffffffffL) >> 48);
                short top = (short) (int) ((packed & 0xffff00000000L) >> 32);
                int width = (short) (int) ((packed & ~0xffffL) >> 16);
                int height = (short) (int) (packed & 0xffffL);
                // Clips the rectangle to the map. For example, left -2 with width 5 becomes left 0
                // with width 3. A width or height of zero or less draws nothing.
                if (left < 0) {
                    width += left;
                    left = 0;
                }

                if (left + width > mapColumns) {
                    width = mapColumns - left;
                }

                if (top < 0) {
                    height += top;
                    top = 0;
                }

                if (top + height > mapRows) {
                    height = mapRows - top;
                }

                for (int row = top; row < top + height; ++row) {
                    for (int col = left; col < left + width; ++col) {
                        tileOccupancy[col][row] = 0;
                    }
                }

                // The buffer origin sits one tile left of and above cellOrigin, so positions are
                // taken relative to dirtyOrigin.
                int pixelX = left * 24 - dirtyOriginX;
                drawMapTiles(left, top, width, height, pixelX, top * 24 - dirtyOriginY, true);
                dirtyIndices[i] = -1;
            }
        }

        dirtyCount = 0;

        for (int i = 0; i < spriteCount; ++i) {
            short sprite = sprites[i];
            // A sprite is redrawn when its cache entry is invalid, after a scroll repaint, or when
            // both flag bits are set.
            if (!cacheValid[sprite] || forceRedrawCells || (getSpriteData(sprite, 3) & 0x80) != 0 && (getScriptData(sprite, 2) & 8) != 0) {
                redrawSpritePixels(sprite);
            }
        }

        if (levelDelay > 0) {
            levelDelay -= elapsed;
        } else {
            stopVibration();
        }

        if (focusEnabled && showFocus) {
            int screenX = cellOriginX - playerX + clipOffsetX;
            int screenY = cellOriginY - playerY + clipOffsetY;
            int adjustedX = screenX - (24 + offsetX);
            int adjustedY = screenY - (24 + offsetY);
            focusScreenX = getSpriteData(focusEntity, 4) + adjustedX - dirtyOriginX;
            focusScreenY = getSpriteData(focusEntity, 5) + adjustedY - dirtyOriginY;
        }
    }

    /**
     * Only levels 0 to 27 load. The map header holds big-endian columns, rows and tileCount,
     * followed by tileCount 16-bit entries. With tileCount 10, cell data starts at 6 + 20 = 26.
     */
    private static void prepareRender(int level) {
        if (level >= 0 && level < 28) {
            mapData = null;
            pendingMapData = null;
            collectGarbage();
            collectGarbage();
            setLoadProgress(65);
            mapData = loadBytes("/maps.bin", level);
            setLoadProgress(77);
            currentLevel = level;
            levelDelay = 0;
            stopVibration();
            mapColumns = (short) ((mapData[0] & 255) << 8 | mapData[1] & 255);
            mapRows = (short) ((mapData[2] & 255) << 8 | mapData[3] & 255);
            mapWidthPx = (short) (mapColumns * 24);
            mapHeightPx = (short) (mapRows * 24);
            short tileCount = (short) ((mapData[4] & 255) << 8 | mapData[5] & 255);
            mapHeaderSize = 6;
            mapDataOffset = 6 + (tileCount << 1);
            tileOccupancy = new byte[mapColumns][mapRows];
            clearCellFlags();
            viewportWidth = (short) canvasWidth;
            viewportHeight = (short) canvasHeight;
            // The viewport never exceeds the map, so the camera clamps in initCamera cannot go
            // below 0.
            if (viewportWidth > mapWidthPx) {
                viewportWidth = mapWidthPx;
            }

            if (viewportHeight > mapHeightPx) {
                viewportHeight = mapHeightPx;
            }

            halfViewportWidth = (short) (viewportWidth >> 1);
            halfViewportHeight = (short) (viewportHeight >> 1);
            needsRedraw = true;
            tileImages = null;
            tileSpriteIds = new int[23];
            // One bit per cell, rounded up: a 20 by 15 map needs 300 bits, which is 10 ints.
            tileFlagBits = new int[(mapColumns * mapRows + 31) / 32];
            // Starts min and max at opposite extremes, so the first depth seen sets both.
            minDepth = 32767;
            maxDepth = 0;
            setLoadProgress(82);
            addEffect(14, true, -1, false);
            setLoadProgress(95);
            centerCamera(true);
            // Places the scroll position at the target, so a new level appears without a scroll
            // animation.
            playerX = cameraX;
            playerY = cameraY;
            cellOriginX = playerX - 24;
            cellOriginY = playerY - 24;

            for (int i = 0; i < cacheStamps.length; ++i) {
                cacheStamps[i] = -1L;
                cacheValid[i] = false;
            }

            for (int i = 0; i < dirtyIndices.length; ++i) {
                dirtyIndices[i] = -1;
            }

            dirtyCount = 0;
            // tileImages was cleared above, so the first pass loads tiles and builds buffers. The
            // second pass draws again after the active sprites are collected.
            updateCamera(-1);
            collectActive();
            clearCellFlags();
            updateCamera(-1);
            long now = System.currentTimeMillis();
            // The load time is added to both elapsed counters and the reference time is reset, so
            // the next frame's delta leaves out the load.
            int loadTime = (int) (now - lastTimeMillis);
            elapsedMillisB += (long) loadTime;
            elapsedMillisA += (long) loadTime;
            lastTimeMillis = now;
        }
    }

    private static void preloadLevelBytes(int level) {
        pendingMapData = loadBytes("/maps.bin", level);
    }

    /**
     * Exchanges the preloaded bytes with the current ones, keeping the old array in
     * pendingMapData, and forces a full redraw.
     */
    private static void applyPreloadMap() {
        if (pendingMapData != null) {
            if (((mapData[0] & 255) << 8 | mapData[1] & 255) == mapColumns) {
                if (((mapData[2] & 255) << 8 | mapData[3] & 255) == mapRows) {
                    int offset = 6 + (((mapData[4] & 255) << 8 | mapData[5] & 255) << 1);
                    byte[] previous = mapData;
                    mapData = pendingMapData;
                    pendingMapData = previous;
                    mapDataOffset = offset;
                    needsRedraw = true;
                }
            }
        }
    }

    /**
     * Returns 0 for free movement, a tile flag OR 0x80 for a blocking tile, 129 when both layers
     * hold flag 1, 131 for an object hit, and 132 when the box leaves the map. Entities with flag
     * bits 0x41 never collide.
     */
    private static int checkCollision(int entity, int x, int y, boolean checkObjects, boolean force, boolean objectFlag) {
        if (mapWidthPx == 0) {
            return 0;
        }
        short[] data = entityTable[entity];
        if ((data[3] & 0x41) != 0) {
            return 0;
        }
        int boxOffsetX = getScriptData(entity, 9);
        int boxOffsetY = getScriptData(entity, 10);
        int boxWidth = getScriptData(entity, 11);
        int boxHeight = getScriptData(entity, 12);
        int left = x + boxOffsetX;
        int right = left + boxWidth - 1;
        int top = y + boxOffsetY;
        int bottom = top + boxHeight - 1;
        // The whole collision box must lie inside the map, or the result is 132.
        if (left >= 0 && top >= 0 && right < mapWidthPx && bottom < mapHeightPx) {
            short base = data[0];
            short oldX = data[base + 4];
            short oldY = data[base + 5];
            // An unchanged position reports no collision unless forced.
            if (!force && x == oldX && y == oldY) {
                return 0;
            }
            int colFrom = left / 24;
            int colTo = right / 24;
            int rowFrom = top / 24;
            int rowTo = bottom / 24;
            int oldColFrom = (oldX + boxOffsetX) / 24;
            int oldColTo = (oldX + boxOffsetX + boxWidth - 1) / 24;
            int oldRowFrom = (oldY + boxOffsetY) / 24;
            int oldRowTo = (oldY + boxOffsetY + boxHeight - 1) / 24;

            // Only tiles not already covered by the previous position are tested, unless forced
            for (int row = rowFrom; row <= rowTo; ++row) {
                for (int col = colFrom; col <= colTo; ++col) {
                    // Tests only tiles that the previous position did not already cover, unless
                    // forced.
                    if (force || col < oldColFrom || col > oldColTo || row < oldRowFrom || row > oldRowTo) {
                        int lower;
                        if ((lower = getTileFlag(col, row, 0)) != 0 && lower != 1) {
                            return lower | 0x80;
                        }
                        int upper;
                        if ((upper = getTileFlag(col, row, 1)) != 0 && upper != 1) {
                            return upper | 0x80;
                        }
                        if (lower == 1 && upper == 1) {
                            return 129;
                        }
                    }
                }
            }

            if (checkObjects && findTargetObject(entity, x, y, 0, false, force, objectFlag) != -1) {
                return 131;
            }
            return 0;
        }
        return 132;
    }

    /**
     * True only for an entity on the current level, without script flag bit 1, whose tile lies
     * inside the map and has a non-negative type.
     */
    private static boolean isInLevel(int entity) {
        if (getScriptData(entity, 1) != currentLevel) {
            return false;
        } else if ((getScriptData(entity, 2) & 1) != 0) {
            return false;
        } else {
            int col = getSpriteData(entity, 4) / 24;
            if (col >= 0 && col < mapColumns) {
                int row = getSpriteData(entity, 5) / 24;
                if (row >= 0 && row < mapRows) {
                    return getBitType(col, row, 2) >= 0;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    private static void initCamera(int entity, boolean force, int anchorMode) {
        if (entity < 0) {
            return;
        }
        int centerX = getSpriteData(entity, 4) + getScriptData(entity, 9) + getScriptData(entity, 11) / 2;
        int centerY = getSpriteData(entity, 5) + getScriptData(entity, 10) + getScriptData(entity, 12) / 2;
        int facing = getScriptData(entity, 4);
        // Without force, an entity already on screen moves the camera only when its 12 by 12 box
        // around the centre touches the edge zone in its facing direction: 0 top, 1 right, 2
        // bottom, 3 left.
        if (!force) {
            int screenX = centerX - playerX;
            int screenY = centerY - playerY;
            if (rectsIntersect(0, 0, canvasWidth, canvasHeight, screenX, screenY, 1, 1)) {
                int zoneX = 0;
                int zoneY = 0;
                int zoneWidth = 0;
                int zoneHeight = 0;
                // Edge zone in the facing direction; the camera only moves when the entity enters it
                switch (facing) {
                    case 0:
                        zoneWidth = canvasWidth;
                        zoneHeight = (halfViewportHeight << 1) / 3;
                        zoneX = 0;
                        zoneY = 0;
                        break;
                    case 1:
                        // With halfViewportWidth 120, the zone is 48 px wide.
                        zoneWidth = (halfViewportWidth << 1) / 5;
                        zoneHeight = canvasHeight;
                        zoneX = canvasWidth - zoneWidth;
                        zoneY = 0;
                        break;
                    case 2:
                        zoneWidth = canvasWidth;
                        zoneHeight = (halfViewportHeight << 1) / 5;
                        zoneX = 0;
                        zoneY = canvasHeight - zoneHeight;
                        break;
                    case 3:
                        zoneWidth = (halfViewportWidth << 1) / 5;
                        zoneHeight = canvasHeight;
                        zoneX = 0;
                        zoneY = 0;
                        break;
                    default:
                        break;
                }

                if (!rectsIntersect(zoneX, zoneY, zoneWidth, zoneHeight, screenX - 6, screenY - 6, 12, 12)) {
                    return;
                }
            }
        }

        int targetX = centerX - halfViewportWidth;
        int targetY = centerY - halfViewportHeight;
        // Low two bits set horizontal anchoring: 0 keeps the current target, 1 shifts right by 3/5
        // of the half width, 3 shifts left by the same amount, and 2 centres.
        switch (anchorMode & 0x03) {
            case 0:
                targetX = cameraX;
                break;
            case 1:
                targetX += halfViewportWidth * 3 / 5;
                break;
            case 3:
                targetX -= halfViewportWidth * 3 / 5;
                break;
            default:
                break;
        }

        // Bits 8 to 9 set vertical anchoring: 0 keeps the current target, 256 shifts down by a
        // third of the half height, 768 shifts up by 3/5 of it, and 512 centres.
        switch (anchorMode & 0x300) {
            case 0:
                targetY = cameraY;
                break;
            case 256:
                targetY += halfViewportHeight / 3;
                break;
            case 768:
                targetY -= halfViewportHeight * 3 / 5;
                break;
            default:
                break;
        }

        // Keeps the view inside the map.
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX + viewportWidth > mapWidthPx) {
            targetX = mapWidthPx - viewportWidth;
        }

        if (targetY < 0) {
            targetY = 0;
        } else if (targetY + viewportHeight > mapHeightPx) {
            targetY = mapHeightPx - viewportHeight;
        }

        cameraX = targetX;
        cameraY = targetY;
    }

    private static void centerCamera(boolean force) {
        // The anchor mode is chosen in order: from targetId while an action is pending, otherwise
        // colorMask unless it equals 64764, otherwise from the focus entity's facing, and 0 when
        // there is no focus entity.
        initCamera(focusEntity, true, pendingAction != -1 ? pickMapId(targetId) : (colorMask != 64764 ? colorMask : focusEntity >= 0 ? pickMapId(getScriptData(focusEntity, 4)) : 0));
    }

    private static void updateCameraBounds(int entity) {
        short[] data = entityTable[entity];
        short base = data[0];
        if (data != null && data.length > 0 && data[base] != -1) {
            setCollisionBox(entity, data[base + 6], data[base + 7], data[base + 8], data[base + 9]);
        }
    }
}
