import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private static int activeCount2;
    private static short[] activeIndices;
    private static int frameCount;
    private static short[] entries;
    private static short[] collectedMasks;
    private static short[] tileFlags;
    private static int scrollOffset;
    private static short[] actorIndex;
    private static short[] cellTable;
    private static int cameraX2;
    private static int currentLevel2;
    private static int focusIndex2;
    private static int focusEntity;
    private static int heldCode;
    private static int coins;
    private static int maxEnergy;
    private static int pauseDepth;
    private static boolean soundEnabled;
    private static short[] actorTable;
    private static int bonus2;
    private static int[] arcTable = {0, 10, 20, 29, 38, 47, 56, 63, 71, 77, 83, 88, 92, 96, 98, 100, 100, 100, 98, 96, 92,
            88, 83, 77, 71, 63, 56, 47, 38, 29, 20, 10, 0};
    private static int[] curveTable = {0, 0, 1, 2, 4, 6, 8, 11, 15, 18, 22, 26, 31, 35, 40, 45, 50, 55, 60, 65, 69, 74, 78,
            82, 85, 89, 92, 94, 96, 98, 99, 100, 100};
    private static int lastKey = -1;
    private static short[] effectSlots2;
    private static short[] animTable;
    private static int cursorId2;
    private static int colIndex;
    private static int cameraX3;
    private static int cycleCount;
    private static short[] linkTable;
    private static int[] colorTable;
    private static short[] entityPositions;
    private static long[] retryTimes;
    private static int energyLevel;
    private static char[][] textLines;
    private static int[] damageTable;
    private static int fadeLevel;
    private static int busyDepth;
    private static Image cachedImage;
    private static int tickCount = 0;
    private static int[] themeColors = {1579319, 1966636, 1054222, 4857090};
    private static int[] scratchValues = new int[50];
    private static int[] scratchSlots = new int[12];
    private static int progressStage = -1;
    private static byte[] animData;
    private static Image loadingImage;
    private static int selectedRow;
    private static int selectedCol;
    private static int activeTool;
    private static short[][] commandTemplates;
    private static short[][] entityData;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static boolean assetsReady;
    private static RecordStore fileStore;
    private static volatile Thread gameThread;

    // Sorts the visible objects by depth and marks the regions where swapped neighbours overlap.
    private static void sortVisible(boolean resort) {
        short[] list = activeIndices;
        short[][] data = entityData;
        boolean hiddenFound = false;
        int count = activeCount2;
        boolean again;
        do {
            again = false;
            for (int i = 1; i < count; i++) {
                short firstId = list[i - 1];
                short[] first = data[firstId];
                short firstBase = first[0];
                short secondId = list[i];
                short[] second = data[secondId];
                short secondBase = second[0];
                // Flag 8 marks an object as listed in activeIndices. An unlisted object keeps
                // depth Integer.MAX_VALUE and forces a full resort, so it sinks to the end.
                int firstDepth = Integer.MAX_VALUE;
                if (first != null && first.length > 0) {
                    int flags;
                    if (((flags = getSpriteField(firstId, 2)) & 8) == 0) {
                        resort = true;
                        hiddenFound = true;
                    } else {
                        firstDepth = first[firstBase + 5];
                        if ((flags & 1) != 0) {
                            // Flag 1 adds about 2^30 to the depth, which places the object behind
                            // every object without it. Flags 0x80 and 0x100 move it about a third
                            // of that forward or back.
                            firstDepth += 1073741823;
                        }
                        if ((flags & 0x80) != 0) {
                            firstDepth -= 357913941;
                        }
                        if ((flags & 0x100) != 0) {
                            firstDepth += 357913941;
                        }
                    }
                }
                int secondDepth = Integer.MAX_VALUE;
                if (second != null && second.length > 0) {
                    int flags;
                    if (((flags = getSpriteField(secondId, 2)) & 8) == 0) {
                        resort = true;
                        hiddenFound = true;
                    } else {
                        secondDepth = second[secondBase + 5];
                        if ((flags & 1) != 0) {
                            secondDepth += 1073741823;
                        }
                        if ((flags & 0x80) != 0) {
                            secondDepth -= 357913941;
                        }
                        if ((flags & 0x100) != 0) {
                            secondDepth += 357913941;
                        }
                    }
                }
                // Two visible objects that are out of order and overlap both get the shared
                // rectangle invalidated. For example, x1=10 with w1=20 and x2=25 with w2=10 give
                // left=25 and right=30, so width=5.
                if (firstDepth > secondDepth) {
                    if (firstDepth != Integer.MAX_VALUE && secondDepth != Integer.MAX_VALUE) {
                        short x1 = first[firstBase + 6];
                        short w1 = first[firstBase + 8];
                        short y1 = first[firstBase + 7];
                        short h1 = first[firstBase + 9];
                        short x2 = second[secondBase + 6];
                        short w2 = second[secondBase + 8];
                        short y2 = second[secondBase + 7];
                        short h2 = second[secondBase + 9];
                        if (rectsIntersect(x1, y1, w1, h1, x2, y2, w2, h2)) {
                            int right1 = x1 + w1;
                            int bottom1 = y1 + h1;
                            int right2 = x2 + w2;
                            int bottom2 = y2 + h2;
                            int right = right1 < right2 ? right1 : right2;
                            int bottom = bottom1 < bottom2 ? bottom1 : bottom2;
                            short left = x1 > x2 ? x1 : x2;
                            short top = y1 > y2 ? y1 : y2;
                            int width = right - left;
                            int height = bottom - top;
                            invalidateRegion(firstId, left, top, width, height);
                            invalidateRegion(secondId, left, top, width, height);
                        }
                    }
                    short tmp = list[i - 1];
                    list[i - 1] = list[i];
                    list[i] = tmp;
                    if (i > 1) {
                        i--;
                    }
                    // When resort is false, a single pass is made. When it is true, passes repeat
                    // until one runs with no swap.
                    again = resort;
                }
            }
        } while (again);
        if (hiddenFound) {
            int i;
            // hidden objects end up at the tail of the list; drop them
            for (i = count - 1; i >= 0 && (getSpriteField(list[i] & 0xff, 2) & 8) == 0; i--) {
            }
            activeCount2 = i + 1;
        }
    }

    private static void updateVisibility(int id) {
        short[] data;
        if ((data = entityData[id]) != null && data.length != 0) {
            boolean visible = isInView(data);
            int flags;
            // Flag 8 already matches the view test, so the list and the sort need no change.
            if (visible == (((flags = getSpriteField(id, 2)) & 8) != 0)) {
                return;
            }
            if (visible) {
                if (activeCount2 >= activeIndices.length) {
                    // The list grows five slots at a time.
                    activeIndices = growArray(activeIndices, activeCount2 + 5);
                }
                activeIndices[activeCount2++] = (short) id;
                setSpriteField(id, 2, flags | 8);
                sortVisible(false);
                return;
            }
            int removed = 0;
            int i = 0;
            // Every copy of id is removed by moving the last entry into its place. This breaks the
            // order, so a resort follows.
            while (i < activeCount2) {
                if (activeIndices[i] == id) {
                    activeIndices[i] = activeIndices[activeCount2 - 1];
                    activeCount2--;
                    removed++;
                    continue;
                }
                i++;
            }
            setSpriteField(id, 2, flags & ~8);
            // More than one copy means the list held duplicates, so a full repeated sort is asked
            // for.
            if (removed > 1) {
                sortVisible(true);
                return;
            }
            if (removed == 1) {
                sortVisible(false);
            }
        }
    }

    /**
     * Maps directions 1 to 4 onto indices 0 to 3. Any other value gives -1.
     */
    private static int directionIndex(int direction) {
        switch (direction) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            default:
                return -1;
        }
    }

    // Step of a direction packed as (dx + 2) << 8 | (dy + 2).
    private static int directionOffset(int direction) {
        switch (direction) {
            case 0:
                return 770;
            case 1:
                return 513;
            case 2:
                return 258;
            case 3:
                return 515;
            default:
                return 514;
        }
    }

    private static int tileCenter(int tile) {
        // Tiles are 24 pixels wide, so tile 2 has its centre at 60.
        return tile * 24 + 12;
    }

    private static int tileEnd(int tile) {
        // Last pixel of the tile: tile 2 ends at 71.
        return (tile + 1) * 24 - 1;
    }

    private static boolean isInView(short[] data) {
        short base = data[0];
        short x = data[base + 6];
        short y = data[base + 7];
        short w = data[base + 8];
        short h = data[base + 9];
        // The object must carry activeTool in data[2] and overlap the selectedRow by selectedCol
        // view rectangle. The tests are strict, so touching an edge does not count.
        if (data[2] == activeTool && x + w > cameraOffsetX && x < cameraOffsetX + selectedRow && y + h > cameraOffsetY
                && y < cameraOffsetY + selectedCol) {
            return true;
        }
        return false;
    }

    private static int distanceBetween(int from, int to) {
        int dx = getSpriteValue(to, 4) - getSpriteValue(from, 4);
        int dy = getSpriteValue(to, 5) - getSpriteValue(from, 5);
        // Works on the squared distance with no square root, so the result only serves for
        // comparison.
        return nextPowerOfTwo(dx * dx + dy * dy);
    }

    private static boolean rectOverlaps(int x, int y, int w, int h, int id) {
        return rectsIntersect(x, y, w, h, getSpriteValue(id, 4) + getSpriteField(id, 9),
                getSpriteValue(id, 5) + getSpriteField(id, 10), getSpriteField(id, 11), getSpriteField(id, 12));
    }

    private static int findTargetObject(int self, int x, int y, int minId, boolean passThrough,
            boolean allowStartOverlap, boolean checkMovable) {
        int flags;
        // Objects with flag 1 or 0x40 neither move into others nor block them.
        if (((flags = getSpriteField(self, 2)) & 0x41) != 0) {
            return -1;
        }
        int layer = getSpriteField(self, 1);
        boolean isDynamic = (flags & 0x20) != 0;
        int offX = getSpriteField(self, 9);
        int offY = getSpriteField(self, 10);
        int width = getSpriteField(self, 11);
        int height = getSpriteField(self, 12);
        int curX = getSpriteValue(self, 4) + offX;
        int curY = getSpriteValue(self, 5) + offY;
        int newX = x + offX;
        int newY = y + offY;
        short found = -1;
        int count;
        short[] list;
        // If the whole target box lies inside the view, only the visible list is searched.
        // Otherwise every entry on the layer is searched.
        if (newX >= cameraOffsetX && newX + width <= cameraOffsetX + selectedRow && newY >= cameraOffsetY
                && newY + height <= cameraOffsetY + selectedCol) {
            count = activeCount2;
            list = activeIndices;
        } else {
            count = frameCount;
            list = entries;
        }
        for (int i = 0; i < count; i++) {
            short other;
            short[] otherData;
            int otherFlags;
            // A blocker must share the layer and not carry 0x41. Unless passThrough is set, flag 4
            // objects are skipped, and so are 0x800 objects when a dynamic (0x20) mover has
            // checkMovable set.
            if ((other = list[i]) != self && other >= minId && (otherData = entityData[other]) != null
                    && otherData.length > 1 && getSpriteField(other, 1) == layer
                    && ((otherFlags = getSpriteField(other, 2)) & 0x41) == 0
                    && (passThrough || (otherFlags & 4) == 0 && (!isDynamic || !checkMovable || (otherFlags & 0x800) == 0))) {
                int obLeft = getSpriteValue(other, 4) + getSpriteField(other, 9);
                int obTop = getSpriteValue(other, 5) + getSpriteField(other, 10);
                int obWidth = getSpriteField(other, 11);
                int obHeight = getSpriteField(other, 12);
                boolean hitNew = newX + width > obLeft && obLeft + obWidth > newX && newY + height > obTop
                        && obTop + obHeight > newY;
                // Unless allowStartOverlap is set, objects the mover already overlaps are ignored
                // so it can move out of them. Among the hits, the lowest id wins whatever the list
                // order.
                if (hitNew && (allowStartOverlap || !(curX + width > obLeft && obLeft + obWidth > curX
                        && curY + height > obTop && obTop + obHeight > curY)) && (found < 0 || other < found)) {
                    found = other;
                }
            }
        }
        return found;
    }

    private static void resetState() {
        activeCount2 = 0;
        activeIndices = null;
        entries = new short[100];
        frameCount = 0;
        collectedMasks = new short[28];
        tileFlags = new short[16];
        for (int i = 0; i < 16; i++) {
            tileFlags[i] = -1;
        }
        scrollOffset = -1;
        // Entries 0 to 27 hold each level's start index into this table, with -1 meaning not yet
        // recorded. Entries 29 to 128 hold saved tile positions.
        actorIndex = new short[129];
        for (int i = 0; i < 28; i++) {
            actorIndex[i] = -1;
        }
        // slot 28 holds the next free position index
        actorIndex[28] = 29;
        cellTable = new short[32];
        for (int i = 0; i < 32; i++) {
            cellTable[i] = -1;
        }
        cameraX2 = -1;
        currentLevel2 = -1;
        focusIndex2 = -1;
        focusEntity = -1;
        maxEnergy = 64764;
        pauseDepth = 0;
        soundEnabled = false;
        actorTable = new short[304];
        for (int i = 0; i < 16; i++) {
            setMapTile(i, 0, -1);
        }
        lastKey = -1;
        effectSlots2 = new short[15];
        animTable = new short[12];
        linkTable = new short[60];
        colorTable = new int[15];
        entityPositions = new short[80];
        retryTimes = new long[80];
        energyLevel = 0;
        textLines = new char[3][];
        damageTable = new int[12];
        busyDepth = 0;
        // This runs last because loading relies on the tables above being allocated.
        loadObjects(true, -1, false);
    }

    private static void clearState() {
        for (int i = 0; i < entityData.length; i++) {
            short[] o;
            if ((o = entityData[i]) != null) {
                entityData[i] = null;
            }
        }
        activeIndices = null;
        activeCount2 = 0;
        entries = null;
        frameCount = 0;
        collectedMasks = null;
        tileFlags = null;
        scrollOffset = -1;
        actorIndex = null;
        cellTable = null;
        cameraX2 = -1;
        currentLevel2 = -1;
        focusIndex2 = -1;
        focusEntity = -1;
        actorTable = null;
        effectSlots2 = null;
        animTable = null;
        linkTable = null;
        colorTable = null;
        entityPositions = null;
        retryTimes = null;
        energyLevel = 0;
        textLines = null;
        damageTable = null;
    }

    private static void loadLevel2(int level) {
        frameCount = 0;
        // Only objects with flag 2 outlive a level change. Those on the new level are listed
        // again, and all others are dropped.
        for (int i = 0; i < entityData.length; i++) {
            short[] o;
            if ((o = entityData[i]) != null && o.length > 1) {
                if ((getSpriteField(i, 2) & 2) != 0) {
                    if (getSpriteField(i, 1) == level) {
                        entries[frameCount++] = (short) i;
                    }
                } else {
                    entityData[i] = null;
                }
            }
        }
        setProgress(15);
        activeCount2 = 0;
        activeIndices = null;
        bonus2 = 0;
        loadObjects(false, level, true);
        setProgress(50);
        focusEntity = -1;
        for (int i = 0; i < 12; i++) {
            animTable[i] = -1;
        }
        for (int i = 0; i < 3; i++) {
            effectSlots2[i * 5] = -1;
        }
        cursorId2 = -1;
        colIndex = -1;
        cameraX3 = -1;
        for (int i = 0; i < 15; i++) {
            linkTable[i << 2] = -1;
        }
        energyLevel = 0;
        for (int i = 0; i < entityData.length; i++) {
            short[] o;
            if ((o = entityData[i]) != null && o.length != 0 && getSpriteField(i, 1) == level
                    && getSpriteField(i, 0) == 79) {
                // At most 40 spawned pairs are kept: entityPositions holds (source, spawned) pairs
                // in its 80 slots.
                if (energyLevel >= 40) {
                    break;
                }
                int rt = getSpriteField(i, 14);
                int rti = addSprite(-1, commandTemplates[rt], 0, 0);
                setSpriteField(rti, 4, getSpriteField(i, 4));
                setSpriteField(rti, 5, getSpriteField(i, 5));
                int rtv = getSpriteField(i, 15);
                setSpriteField(rti, 13, getSpriteField(rti, 13) | rtv);
                initEntity(rti, -1, false, -1, -1, false);
                int rti2 = energyLevel << 1;
                entityPositions[rti2] = (short) i;
                entityPositions[rti2 + 1] = (short) rti;
                retryTimes[energyLevel] = Long.MAX_VALUE;
                energyLevel++;
            }
        }
        for (int i = 0; i < 3; i++) {
            textLines[i] = null;
        }
        fadeLevel = 0;
        setProgress(60);
    }

    private static void loadObjects(boolean gen, int level, boolean done) {
        DataInputStream d;
        // Each record is level, template, x, y, mx, my, then field/value pairs. A trailing odd
        // entry is ignored.
        short[][] objects = (short[][]) readArray2(d = openStream(gen ? "/persobjs.bin" : "/objects.bin", -1), 2, 2);
        try {
            // The stream is closed as soon as it has been read. A failure to close is ignored.
            d.close();
        } catch (Exception ignored) {
        }
        setProgress(10);
        setProgress(20);
        sleepFrame(50);
        setProgress(25);
        sleepFrame(200);
        setProgress(30);
        sleepFrame(100);
        setProgress(35);
        assetsReady = false;
        System.gc();
        int curLevel = 0;
        int res = 0;
        boolean levelConverted = false;
        if (!gen) {
            for (int i = 0; i < 16; i++) {
                tileFlags[i] = -1;
            }
            scrollOffset = level;
            // A level whose start index is already set has recorded positions, which are restored
            // rather than recorded again.
            levelConverted = actorIndex[level] >= 0;
            if (!levelConverted) {
                actorIndex[level] = actorIndex[28];
            }
            for (int i = 0; i < 32; i++) {
                cellTable[i] = -1;
            }
            cameraX2 = level;
        }
        for (int i = 0; i < objects.length; i++) {
            short[] object = objects[i];
            short l = object[0];
            if (gen || l == level) {
                short id = object[1];
                short x = object[2];
                short y = object[3];
                short mx = object[4];
                short my = object[5];
                int obj = addSprite(-1, commandTemplates[id], x, y);
                for (int i2 = 6; i2 + 1 < object.length; i2 += 2) {
                    setSpriteField(obj, object[i2], object[i2 + 1]);
                }
                initEntity(obj, l, gen, mx, my, false);
                boolean cancel = false;
                boolean hasKey = (getSpriteField(obj, 2) & 0x200) != 0;
                // Objects with field 7 equal to 16 are numbered in file order. Bit n of
                // collectedMasks[level] drops the nth one, and tileFlags has room for 16.
                if (!gen && !hasKey && getSpriteField(obj, 7) == 16) {
                    // already collected objects of this level are dropped
                    if ((collectedMasks[level] & 1 << curLevel) != 0) {
                        cancel = true;
                    } else {
                        tileFlags[curLevel] = (short) obj;
                    }
                    curLevel++;
                }
                int close;
                if (!gen && !hasKey && (getSpriteField(obj, 13) & 0x40) != 0
                        && (close = actorIndex[level] + res) < 129 && res < 32) {
                    if (!levelConverted) {
                        actorIndex[close] = encodeSlot(obj);
                        actorIndex[28] = (short) (close + 1);
                    }
                    if (!cancel) {
                        short pos = actorIndex[close];
                        // A saved pos of 0x0305 puts the object's box corner at pixel (72, 120).
                        moveSprite(obj, (pos >>> 8 & 0xff) * 24 - getSpriteField(obj, 9),
                                (pos & 0xff) * 24 - getSpriteField(obj, 10));
                        cellTable[res] = (short) obj;
                    }
                    // The slot counter advances even for dropped objects, so the later indices
                    // stay aligned.
                    res++;
                }
                if (cancel) {
                    entityData[obj] = null;
                } else if (done) {
                    entries[frameCount++] = (short) obj;
                }
            }
        }
        assetsReady = true;
        System.gc();
    }

    private static boolean setUnitFlagHelper(int idx, int type) {
        int prevType;
        // Returns false and changes nothing when the object is already on that layer.
        if ((prevType = getSpriteField(idx, 1)) == type) {
            return false;
        }
        setSpriteField(idx, 1, type);
        // Entering the active layer adds the object to entries. Leaving it clears its bounds and
        // takes it out of entries.
        if (type == activeTool) {
            collectActive();
            entries[frameCount++] = (short) idx;
        } else if (prevType == activeTool) {
            collectActive();
            resetSpriteBounds(idx);
            for (int i = 0; i < frameCount; i++) {
                if (entries[i] == idx) {
                    entries[i] = entries[--frameCount];
                }
            }
        }
        return true;
    }

    private static void removeObject(int obj) {
        boolean focus = getSpriteField(obj, 1) == activeTool;
        if (focus) {
            resetSpriteBounds(obj);
        }
        entityData[obj] = null;
        // Every table that refers to the object by index is cleared, so none points at the freed
        // entry.
        for (int i = 0; i < 16; i++) {
            if (tileFlags[i] == obj) {
                tileFlags[i] = -1;
            }
        }
        for (int i = 0; i < 32; i++) {
            if (cellTable[i] == obj) {
                cellTable[i] = -1;
            }
        }
        if (currentLevel2 == obj) {
            currentLevel2 = -1;
        }
        for (int i = 0; i < 16; i++) {
            int id = i * 19;
            if (actorTable[id] == obj) {
                actorTable[id] = -1;
            }
        }
        for (int i = 0; i < 3; i++) {
            int off = i * 5;
            // An effect slot is freed when either of its two objects is the one removed.
            if (effectSlots2[off] == obj || effectSlots2[off + 1] == obj) {
                effectSlots2[off] = -1;
            }
        }
        for (int i = 0; i < 12; i++) {
            if (animTable[i] == obj) {
                animTable[i] = -1;
            }
        }
        for (int i = 0; i < 15; i++) {
            int off = i << 2;
            if (linkTable[off] == obj) {
                linkTable[off] = -1;
            }
        }
        if (focus) {
            collectActive();
            for (int i = 0; i < frameCount; i++) {
                if (entries[i] == obj) {
                    entries[i] = entries[--frameCount];
                }
            }
        }
    }

    private static void markSlotUsed(int idx) {
        for (int i = 0; i < 16; i++) {
            if (tileFlags[i] == idx) {
                // Sets the collected bit for the current level, so later loads of this level drop
                // the object.
                collectedMasks[scrollOffset] |= 1 << i;
            }
        }
    }

    // Packs the object's tile column and row (24-pixel tiles) into one short.
    private static short encodeSlot(int erre) {
        int x = getSpriteValue(erre, 4) + getSpriteField(erre, 9);
        int y = getSpriteValue(erre, 5) + getSpriteField(erre, 10);
        // For example, a box corner at (100, 50) gives column 4 and row 2, which is 0x0402. Only 8
        // bits are kept for each.
        return (short) ((x / 24 & 0xff) << 8 | y / 24 & 0xff);
    }

    private static void syncSlots() {
        // cameraX2 is the loaded level, or -1 when none is loaded. Current tile positions of the
        // tracked objects are written back to that level's saved slots.
        if (cameraX2 >= 0) {
            for (int i = 0; i < 32; i++) {
                short erre;
                if ((erre = cellTable[i]) >= 0) {
                    int close = actorIndex[cameraX2] + i;
                    actorIndex[close] = encodeSlot(erre);
                }
            }
        }
    }

    private static int findObjectByType(int type, int start, boolean focused) {
        for (int i = start; i < entityData.length; i++) {
            short[] o;
            // Objects with flag 0x200 are skipped. Passing the last result plus one continues the
            // search.
            if ((o = entityData[i]) != null && o.length != 0 && getSpriteField(i, 0) == type
                    && (getSpriteField(i, 2) & 0x200) == 0 && (!focused || getSpriteField(i, 1) == activeTool)) {
                return i;
            }
        }
        return -1;
    }

    private static int findNearestObject(int op1, int op2, int op3) {
        int op1id = getSpriteField(op1, 1);
        int op1x = getSpriteValue(op1, 4);
        int op1y = getSpriteValue(op1, 5);
        int res = -1;
        int maxd = Integer.MAX_VALUE;
        for (int i = 0; i < entityData.length; i++) {
            short[] o;
            if ((o = entityData[i]) != null && o.length != 0 && getSpriteField(i, 0) == op2
                    && getSpriteField(i, 5) != op3 && getSpriteField(i, 1) == op1id) {
                int dx = getSpriteValue(i, 4) - op1x;
                int dy = getSpriteValue(i, 5) - op1y;
                int d;
                // With <=, ties go to the later index. op1 itself can match.
                if ((d = nextPowerOfTwo(dx * dx + dy * dy)) <= maxd) {
                    res = i;
                    maxd = d;
                }
            }
        }
        return res;
    }

    private static void releaseObject(int op) {
        int type = getSpriteField(op, 5);
        boolean done = type == 7;
        // Field 5 goes back to 0 when it is 7, or when it is 3 or 4 for the focused object while
        // cameraX3 is between 2 and 4.
        if (!done && op == currentLevel2 && (cameraX3 == 2 || cameraX3 == 3 || cameraX3 == 4)
                && (type == 3 || type == 4)) {
            done = true;
        }
        if (done) {
            setSpriteField(op, 5, 0);
            refreshEntityAnimation(op);
        }
    }

    private static void setFocus(int op) {
        if (op == currentLevel2) {
            return;
        }

        // The previous focus is released before it is replaced.
        if (currentLevel2 >= 0) {
            releaseObject(currentLevel2);
        }

        currentLevel2 = op;
    }

    private static void beginPhase(int id, int op2) {
        focusIndex2 = id;

        if (focusEntity >= 0) {
            removeObject(focusEntity);
        }

        focusEntity = -1;

        // coins becomes the cap that addEnergy clamps heldCode to.
        coins = heldCode = op2;
    }

    private static int addEnergy(int op) {
        // Clamped to the range 0 to coins. For example, with coins 10 and heldCode 8, adding 5
        // gives 10.
        if ((heldCode += op) < 0) {
            heldCode = 0;
        } else if (heldCode > coins) {
            heldCode = coins;
        }

        return heldCode;
    }

    private static void decrementPause() {
        // Extra calls never push the depth below zero.
        if (--pauseDepth < 0) {
            pauseDepth = 0;
        }
    }

    private static void incrementPause() {
        // Only the first pause releases the focused object.
        if ((pauseDepth++ == 0) && (currentLevel2 >= 0)) {
            releaseObject(currentLevel2);
        }
    }

    // Each actor slot holds 19 shorts; a negative first entry marks a free slot.
    private static int allocateObjectSlot(int a, int bundle, int b, int c, int aRate) {
        // Sixteen slots exist, and -1 is returned when all are taken. Fields 3 to 8 start at the
        // extreme short values, and field 16 starts at -1.
        for (int i = 0; i < 16; i++) {
            int id = (i * 19);

            if (actorTable[id + 0] < 0) {
                actorTable[id + 0] = (short) a;
                actorTable[id + 1] = (short) bundle;
                actorTable[id + 2] = (short) 0;
                actorTable[id + 3] = (short) 0x7FFF;
                actorTable[id + 4] = (short) 0x7FFF;
                actorTable[id + 5] = (short) 0x8000;
                actorTable[id + 6] = (short) 0x7FFF;
                actorTable[id + 7] = (short) 0x8000;
                actorTable[id + 8] = (short) 0x7FFF;
                actorTable[id + 9] = (short) 0;
                actorTable[id + 10] = (short) b;
                actorTable[id + 11] = (short) c;
                actorTable[id + 12] = (short) aRate;
                actorTable[id + 13] = (short) 0;
                actorTable[id + 14] = (short) 0;
                actorTable[id + 15] = (short) 0;
                actorTable[id + 16] = (short) 0xFFFF;
                actorTable[id + 17] = (short) 0;
                actorTable[id + 18] = (short) 0;

                return i;
            }
        }

        return -1;
    }

    private static void freeObjectSlot(int id) {
        int off = (id * 19);
        short obj;

        // An already free slot is ignored. The object is released before the slot is marked free.
        if ((obj = actorTable[off + 0]) < 0) {
            return;
        }

        releaseObject(obj);

        actorTable[off + 0] = -1;
    }

    private static int getObjectField(int id, int obj) {
        // obj must be below 19, or the read lands in the next slot.
        return actorTable[(id * 19) + obj];
    }
}
