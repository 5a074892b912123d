import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all instances of this canvas share one game state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int activeCount;
    private static int entryCount;
    private static short[] entries;
    private static short[] tileData;
    private static short[] tileFlags;
    private static int scrollOffset;
    private static short[] cellTable;
    private static int coins;
    private static int focusOffset;
    private static int cursorRow;
    private static int bonus;
    private static short[] actorTable;
    private static int extraBonus;
    /**
     * −1 means no entity is focused.
     */
    private static int focusedEntity = -1;
    private static short[] slotEntities;
    private static int bufferOffset;
    private static int frameTick;
    private static int progressValue = 0;
    private static int[] paletteColors = {1579319, 1966636, 1054222, 4857090};
    /**
     * slotIds, slotTargets and slotSources are parallel arrays indexed by slot, with up to 50
     * slots.
     */
    private static int[] slotIds = new int[50];
    private static int slotCount = 0;
    private static int slotCursor;
    private static int[] specialSlotInfo = new int[4];
    private static int[] slotTargets = new int[50];
    private static int[] slotSources = new int[50];
    private static int[][] slotLayers = new int[4][];
    private static int[] slotVectors;
    private static byte[] blockStates;
    private static int chargeLevel;
    private static boolean busy;
    private static int stepValue;
    /**
     * Starts at −1; handleEntityEvent action 3 counts up from here.
     */
    private static int triggerCount = -1;
    private static int pendingIndex = -1;
    private static int resourceDepth = 0;
    private static int transparentColor = 16711935;
    private static byte[] tileData2;
    private static byte[] animData;
    private static Image tileImage;
    private static int alignedWidth;
    private static int alignedHeight;
    private static int widthTiles;
    private static int heightTiles;
    private static short[][][] walkAnimations;
    private static short[][] objectTemplates;
    private static byte[] animBankIds;
    private static long[] tweenStartTimes;
    private static int[] tweenDurations;
    private static int[] tweenElapsed;
    private static int[] tweenSteps;
    private static int[] tweenTicks;
    private static int[] tweenDeltas;
    private static int[] tweenRepeats;
    private static boolean[] tweenFinished;
    private static boolean[] tweenPingPong;
    private static boolean[] tweenStopped;
    private static int[] tweenStartValues;
    private static int[] tweenEndValues;
    private static int[] tweenValues;
    private static int[] charRanges;
    private static byte difficulty = 0;
    private static Image backgroundImage;
    private static short[][] animHeaders;
    private static int[] animOffsets;
    private static byte[] animFrameBytes;
    private static int animOffsetsBase;
    private static int animOffsetsNext;
    private static int animOffsetsUsed;
    private static byte[][] animFlags;
    private static int[] partOffsets;
    private static short[] partData;
    private static int partOffsetsBase;
    private static int partOffsetsNext;
    private static int partDataUsed;
    private static short[][] animBanks;
    private static Image[] bankImages;
    private static int bankCount;
    private static short[][] entities;
    private static int entityCursor;
    private static int entityCount;
    private static int viewWidth;
    private static int viewHeight;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static boolean assetsReady;
    private static ByteArrayOutputStream recordBuffer;
    private static RecordStore recordStore;
    private static short[] constants;
    private static Player player;
    private static StringBuffer logBuffer;
    private static Image[] fontImages;
    private static String[] fontChars;
    private static int[][] fontGlyphData;
    private static int[][] fontGlyphMetrics;
    private static short[] fontSpacings;
    private static short[] fontHeights;
    private static boolean[] fontSingleCharKeys;
    private static boolean[] fontHasKerning;
    private static int[][][] fontKerning;
    private static int[] fontColors;
    private static int[] fontStyles;
    private static long lastTimeMillis;
    private static int screenWidth;
    private static int screenHeight;

    private static void handleEntityEvent(int entity, int type, int event) {
        // Types 46 and 71 fire effect 19 on events 0 and 1 and still go through the rest of the
        // handling.
        if (type == 46 || type == 71) {
            if (event == 0) {
                triggerEffect(19, false, false);
            }
            if (event == 1) {
                triggerEffect(19, true, false);
            }
        }
        // Removal comes before any other handling. The entry is nulled, so loops over entities,
        // such as broadcastToEntities, skip it from then on.
        if (event == -1 && getEntityValue(entity, 2) <= 0 && (getEntityValue(entity, 3) & 0x20) != 0) {
            removeEntity(entity);
            entities[entity] = null;
            return;
        }
        boolean anchored = (getEntityState(entity, 2) & 0x200) != 0;
        if (!anchored && event == -1 && getEntityValue(entity, 2) == 0) {
            // A tracked entity that dies frees its slot instead of playing an animation
            for (int slot = 0; slot < 12; slot++) {
                if (slotEntities[slot] == entity) {
                    releaseEntity(slotEntities[slot]);
                    slotEntities[slot] = -1;
                    return;
                }
            }
        }
        switch (getEntityState(entity, 5)) {
            case 1:
                if (anchored && event == -1) {
                    int index = -1;
                    for (int slot = 0; slot < slotCount; slot++) {
                        if (slotIds[slot] == entity) {
                            index = slot;
                            break;
                        }
                    }
                    // Special slots are counted from constants[46], so their info index is the
                    // slot minus that base. A high half-word of 1024 sends the entity to action 2
                    // instead of 0. If the entity is in no slot, index stays −1 and is passed to
                    // isSpecialSlot as it is.
                    if (isSpecialSlot(index) && (specialSlotInfo[index - constants[46]] >> 16 & 0xffff) == 1024) {
                        setEntityState(entity, 5, 2);
                    } else {
                        setEntityState(entity, 5, 0);
                    }
                    updateEntityAnim(entity);
                    return;
                }
                break;
            case 3:
                if (anchored) {
                    if (event == -1) {
                        setEntityState(entity, 5, 0);
                        updateEntityAnim(entity);
                        if (!isFlagSet(27)) {
                            triggerCount++;
                            return;
                        }
                    } else if (event == 1) {
                        // triggerCount starts at −1 and rises once per action-3 event −1 while
                        // flag 27 is clear. Completion therefore needs three such events first:
                        // −1, 0, 1, 2.
                        if (triggerCount == 2) {
                            completeEntity(entity);
                            return;
                        }
                    } else if (event == 2) {
                        // Each slot has three vector words, and only the first is read. 32767
                        // marks a slot with no vector, and 0 does nothing. A negative value
                        // switches that entity to action 1 with particle type 53, and a positive
                        // value only emits type 51. The entity that sent the event is skipped.
                        for (int slot = 0; slot < constants[48]; slot++) {
                            int other = slotIds[slot];
                            int vector = slotVectors[slot * 3];
                            if (entity != other && vector != 32767) {
                                if (vector < 0) {
                                    setEntityState(other, 5, 1);
                                    updateEntityAnim(other);
                                    spawnParticles(53, other, slot);
                                } else if (vector > 0) {
                                    spawnParticles(51, other, slot);
                                }
                            }
                        }
                        return;
                    }
                }
                break;
            case 4:
                if (anchored && event == 2 && chargeLevel > 0) {
                    short[] data = entities[entity];
                    short header = data[0];
                    short anim = data[header];
                    if (anim >= 0) {
                        int animOffset = animOffsets[animOffsetsBase + anim];
                        short[] animHeader = animHeaders[anim];
                        int partOffset = partOffsets[partOffsetsBase + anim];
                        short partCount = animHeader[2];
                        int frameOffset = animOffsets[animOffset];
                        // data[0] gives the header position and data[header] the animation. The
                        // (frame, value) word pairs are written from ten words past the header
                        // plus one word per part, so that block must already exist in the entity
                        // array.
                        int out = header + 10 + partCount;
                        byte[] flags = animFlags[anim];
                        data[header + 3] |= 0x48;
                        for (int part = 0; part < partCount; part++) {
                            int partStart = partOffsets[partOffset + part];
                            byte frame = animFrameBytes[frameOffset + part];
                            byte partFlags = flags[partCount + part];
                            boolean compact = (partFlags >> 1 & 3) == 1;
                            // Each frame row of a part takes 4 words, or 5 when bits 1–2 of its
                            // flags are not 1, and 2 more when bit 0x80 is set. The frame byte
                            // picks the row, and that row's first word is scaled.
                            int stride = compact ? 4 : 5;
                            if ((partFlags & 0x80) != 0) {
                                stride += 2;
                            }
                            // The sign of the scale is read before multiplying, so a product that
                            // wraps to a negative short can be detected.
                            boolean positive = data[header + 1] >= 0;
                            // For example, 300 × 200 = 60000 becomes −5536 as a short and is
                            // pinned to 32767.
                            short value = (short) (data[header + 1] * partData[partStart + frame * stride]);
                            // Clamp values that overflowed the short range
                            if (positive && value < 0) {
                                value = 32767;
                            }
                            // The top bit of the existing word is kept, and only the low bits take
                            // the frame number.
                            data[out] = (short) ((data[out] & 0x8000) + frame);
                            data[out + 1] = value;
                            out += 2;
                        }
                    }
                    return;
                }
                break;
            case 9:
                if (anchored && event == -1) {
                    setEntityState(entity, 5, 0);
                    updateEntityAnim(entity);
                }
                break;
            default:
                break;
        }
    }

    private static void spawnParticles(int type, int source, int slot) {
        // The loop runs from random(5) down to 0 inclusive, so it makes one more particle than
        // random(5) returns.
        for (int count = random(5); count >= 0; count--) {
            int x = getEntityValue(source, 6);
            int y = getEntityValue(source, 7);
            // Particles spread over the source's box, with values 6 and 7 as the origin and 8 and
            // 9 as the random range.
            int created = createEntity(type, null, x + random(getEntityValue(source, 8)), y + random(getEntityValue(source, 9)));
            setEntityFlag(created, 32, true);
            int createdSlot = allocateSlot(created, true);
            // slotSources links each particle's slot back to the slot that spawned it.
            slotSources[createdSlot] = slot;
        }
    }

    private static void broadcastToEntities(int message) {
        for (int entity = 0; entity < entities.length; entity++) {
            if (entities[entity] != null) {
                sendToEntity(entity, message);
            }
        }
    }

    private static void loadAssets() {
        walkAnimations = (short[][][]) readShortArray3(openStream("/walkAnimations.bin", -1), 2, 2);
        objectTemplates = (short[][]) readShortArray2(openStream("/objectTemplates.bin", -1), 2, 2);
        for (int template = 0; template < objectTemplates.length; template++) {
            short[] data = objectTemplates[template];
            if (data.length > 0) {
                // Word 0 of every non-empty template is overwritten with the template's own index.
                data[0] = (short) template;
            }
        }
        animBankIds = loadBytes("/animBanks.bin", 0);
        animHeaders = new short[373][];
        animFlags = new byte[373][];
        animOffsets = new int[808];
        animFrameBytes = new byte[954];
        // animOffsets[0] holds the animation count. Entries base + anim (1 to 373) hold each
        // animation's start, and data is appended from 374 on. partOffsets uses the same layout.
        // These fixed sizes must fit the contents of anims.bin.
        animOffsets[0] = 373;
        animOffsetsBase = 1;
        animOffsetsNext = 374;
        animOffsetsUsed = 0;
        partOffsets = new int[4206];
        partData = new short[79886];
        partOffsets[0] = 373;
        partOffsetsBase = 1;
        partOffsetsNext = 374;
        partDataUsed = 0;
        animBanks = new short[24][];
        bankImages = new Image[24];
        bankCount = 0;
        entities = new short[16][];
        entityCount = 0;
        entityCursor = 0;
        cameraOffsetY = 0;
        cameraOffsetX = 0;
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        assetsReady = false;
        System.gc();
        openResource("/anims.bin");
        for (int anim = 0; anim < 373; anim++) {
            loadAnim(openStream(null, anim), animBankIds[anim]);
            // Progress rises by 3 after every 23 animations: 373 animations give 16 steps, 48 in
            // all.
            if ((anim + 1) % 23 == 0) {
                advanceProgress(3);
            }
        }
        closeResource();
        System.gc();
        // assetsReady is set before banks 5, 4 and 3 load, so those loads already see it as true.
        assetsReady = true;
        loadAnimBank(5);
        loadAnimBank(4);
        loadAnimBank(3);
    }

    private static short[] loadAnimBank(int bank) {
        if (animBanks[bank] == null) {
            // animBanks.bin holds the bank id table at index 0, then an image and a data entry per
            // bank; bank 3 reads entries 7 and 8. Loaded banks stay cached in animBanks.
            int index = (bank << 1) + 1;
            openResource("/animBanks.bin");
            storeAnimBank(bank, loadImage(null, index, 0, 0), openStream(null, index + 1));
            closeResource();
        }
        // lastTimeMillis is reset on every call, whether the bank was cached or not.
        lastTimeMillis = System.currentTimeMillis();
        return animBanks[bank];
    }

    private static void initEntity(int entity, int type, boolean flag, int width, int height, boolean queue) {
        setEntityState(entity, 1, type);
        int state = getEntityState(entity, 2);
        if (flag) {
            state |= 2;
        } else {
            state &= ~2;
        }
        // Bits 8 and 0x40 are always cleared here, so the focus attach in updateEntityAnim never
        // runs from this call.
        state = state & ~8 & ~0x40;
        setEntityState(entity, 2, state);
        boolean anchored = (state & 0x200) != 0;
        if (!anchored) {
            setEntityState(entity, 13, getEntityState(entity, 13) & ~4 & ~0x100);
        }
        if (getEntityState(entity, 3) >= 0) {
            updateEntityAnim(entity);
        }
        if (!anchored) {
            if (getEntityState(entity, 3) >= 0) {
                int boundsX = getBoundsValue(entity, 0, 0);
                int boundsY = getBoundsValue(entity, 0, 1);
                int boundsWidth = getBoundsValue(entity, 0, 2);
                int boundsHeight = getBoundsValue(entity, 0, 3);
                // Bounds offsets are kept strictly inside (−size, size). For example, an x of −20
                // with width 10 becomes −9.
                if (boundsX <= -boundsWidth) {
                    boundsX = -boundsWidth + 1;
                } else if (boundsX >= boundsWidth) {
                    boundsX = boundsWidth - 1;
                }
                if (boundsY <= -boundsHeight) {
                    boundsY = -boundsHeight + 1;
                } else if (boundsY >= boundsHeight) {
                    boundsY = boundsHeight - 1;
                }
                // Bounds are at least 9 pixels wide and high
                if (boundsWidth < 9) {
                    // Width grows evenly about the box, while height grows only upward. A width of
                    // 5 shifts x by 2, and a height of 5 shifts y by 4.
                    boundsX -= (9 - boundsWidth) / 2;
                    boundsWidth = 9;
                }
                if (boundsHeight < 9) {
                    boundsY -= 9 - boundsHeight;
                    boundsHeight = 9;
                }
                setEntityState(entity, 9, boundsX);
                setEntityState(entity, 10, boundsY);
                setEntityState(entity, 11, boundsWidth);
                setEntityState(entity, 12, boundsHeight);
            } else {
                // Entities without an animation bank take their box from the given width and
                // height at their position.
                int x = getEntityValue(entity, 4);
                int y = getEntityValue(entity, 5);
                setEntityValue(entity, 6, x);
                setEntityValue(entity, 7, y);
                setEntityValue(entity, 8, width);
                setEntityValue(entity, 9, height);
                setEntityState(entity, 9, 0);
                setEntityState(entity, 10, 0);
                setEntityState(entity, 11, width);
                setEntityState(entity, 12, height);
            }
        }
        if (queue) {
            entries[entryCount++] = (short) entity;
        }
    }

    private static void updateEntityAnim(int entity) {
        int bankId = getEntityState(entity, 3);
        if (bankId >= 0) {
            refreshEntity(entity);
            int action = getEntityState(entity, 5);
            int direction = getEntityState(entity, 4);
            int anim = -1;
            if (bankId < walkAnimations.length && direction < walkAnimations[bankId].length
                    && action < walkAnimations[bankId][direction].length
                    && (anim = walkAnimations[bankId][direction][action]) != -1) {
                // Animation numbers are stored as shorts, and masking keeps numbers above 32767
                // non-negative. An out-of-range index or a −1 entry leaves anim at −1.
                anim &= 0xffff;
            }
            setEntityAnim(entity, anim);
            if (action == 0) {
                // Idle timers add random(21), so they differ between entities.
                setEntityTimer(entity, -(90 + random(21)));
            }
            int state = getEntityState(entity, 2);
            if (action == 7 && (state & 0x10) != 0) {
                // Action 7 with bit 0x10 uses a fixed timer of −200 instead.
                setEntityTimer(entity, -200);
            }
            if ((state & 0x400) != 0) {
                setEntityMirror(entity, 1, false);
            }
            if (focusedEntity != -1 && (state & 0x40) != 0) {
                attachFocus(entity);
            }
        }
    }

    private static void renderEntityImage(int entity) {
        int left = getEntityValue(entity, 6);
        int top = getEntityValue(entity, 7);
        int width = getEntityValue(entity, 8);
        int height = getEntityValue(entity, 9);
        // Image.createImage throws on a width or height below 1, so empty boxes become 1×1.
        if (width <= 0) {
            width = 1;
        }
        if (height <= 0) {
            height = 1;
        }
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(-65281);
        graphics.fillRect(0, 0, width, height);
        // Read back the fill colour as the device stores it, to use as the transparent key
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        transparentColor = pixel[0] & 0xffffff;
        // The camera offsets are zeroed and the entity is moved by its box origin, so the box's
        // top-left lands at image (0,0). For example, position (100,50) with the box at (90,40)
        // draws at (10,10). Position and offsets are both restored before the image is stored.
        int savedOffsetX = cameraOffsetX;
        int savedOffsetY = cameraOffsetY;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        int x = getEntityValue(entity, 4);
        int y = getEntityValue(entity, 5);
        moveEntity(entity, x - left, y - top);
        drawEntity(graphics, entity, false);
        moveEntity(entity, x, y);
        cameraOffsetX = savedOffsetX;
        cameraOffsetY = savedOffsetY;
        setEntityImage(image, 0, 0, image.getWidth(), image.getHeight());
    }

    private static void updateParts(int entity, int value) {
        int partCount = getPartCount(entity);
        boolean changed = false;
        // Part 0 is skipped.
        for (int part = 1; part < partCount; part++) {
            changed |= updatePart(entity, part, 0, value);
        }
        int flags;
        // Flag 4 is set and the entity refreshed once, and only when some part changed while the
        // flag was clear.
        if (changed && ((flags = getEntityValue(entity, 3)) & 4) == 0) {
            setEntityValue(entity, 3, flags | 4);
            refreshEntity(entity);
        }
    }

    private static void startTween(int tween, int from, int to, int duration, int steps, int repeats, boolean pingPong) {
        // A repeat count of 0 is treated as 1, so every tween runs at least once.
        if (repeats == 0) {
            repeats = 1;
        }
        tweenStartTimes[tween] = System.currentTimeMillis();
        tweenStartValues[tween] = from;
        tweenValues[tween] = from;
        tweenEndValues[tween] = to;
        tweenStopped[tween] = false;
        tweenFinished[tween] = false;
        tweenDurations[tween] = duration;
        tweenSteps[tween] = steps;
        tweenTicks[tween] = 0;
        tweenRepeats[tween] = repeats;
        tweenPingPong[tween] = pingPong;
        // Step tweens move by a whole-number delta per tick and snap to the end value on the last
        // tick. For example, 0 to 10 in 3 steps gives 3, 6, then 10. Timed tweens keep the full
        // range as their delta.
        tweenDeltas[tween] = steps > 0 ? (to - from) / steps : to - from;
    }

    private static int updateTween(int tween) {
        tweenTicks[tween]++;
        if (tweenStopped[tween]) {
            tweenFinished[tween] = true;
        } else if (tweenSteps[tween] > 0) {
            tweenValues[tween] += tweenDeltas[tween];
            tweenFinished[tween] = tweenTicks[tween] >= tweenSteps[tween];
        } else {
            long currentTimeMillis = System.currentTimeMillis();
            tweenElapsed[tween] = (int) (currentTimeMillis - tweenStartTimes[tween]);
            if (tweenElapsed[tween] < 0) {
                tweenElapsed[tween] = 0;
            }
            tweenFinished[tween] = tweenElapsed[tween] >= tweenDurations[tween];
            // With steps of 0 or less, duration must be above 0, or this division throws
            // ArithmeticException. A clock that runs backwards counts as 0 elapsed.
            tweenValues[tween] = tweenStartValues[tween] + tweenElapsed[tween] * tweenDeltas[tween] / tweenDurations[tween];
        }
        if (tweenFinished[tween]) {
            tweenValues[tween] = tweenEndValues[tween];
            // A repeat count of -1 repeats forever
            int repeats = tweenRepeats[tween];
            if (repeats > 1 || repeats == -1) {
                int from = tweenStartValues[tween];
                int to = tweenEndValues[tween];
                // A count of N gives N runs, because each restart passes one fewer until 1, which
                // ends the tween. Ping-pong swaps the ends on each restart. Each restart takes its
                // start time from the moment of the restart.
                if (repeats > 1) {
                    repeats--;
                }
                if (tweenPingPong[tween]) {
                    to = tweenStartValues[tween];
                    from = tweenEndValues[tween];
                }
                startTween(tween, from, to, tweenDurations[tween], tweenSteps[tween], repeats, tweenPingPong[tween]);
            }
        }
        return tweenValues[tween];
    }

    private static void stopTween(int tween) {
        tweenTicks[tween]++;
        tweenRepeats[tween] = 0;
        // The next updateTween call sees the stop flag, reports the tween finished and returns the
        // end value. A repeat count of 0 prevents a restart.
        tweenStopped[tween] = true;
        if (tweenSteps[tween] > 0) {
            tweenElapsed[tween] = (int) (System.currentTimeMillis() - tweenStartTimes[tween]);
            if (tweenElapsed[tween] > 60000) {
                tweenElapsed[tween] -= 60000;
                tweenStartTimes[tween] += 60000L;
            }
            tweenTicks[tween] = tweenSteps[tween] - 1;
            return;
        }
        tweenElapsed[tween] = tweenDurations[tween];
    }

    private static void loadFonts() {
        fontImages = new Image[2];
        fontChars = new String[2];
        fontGlyphData = new int[2][];
        fontHeights = new short[2];
        fontSingleCharKeys = new boolean[2];
        fontGlyphMetrics = new int[2][];
        fontSpacings = new short[2];
        fontHasKerning = new boolean[2];
        fontKerning = new int[2][][];
        fontColors = new int[2];
        fontStyles = new int[2];
        openResource("/fonts.bin");
        for (int font = 0; font < 2; font++) {
            // fonts.bin holds each font's image at 2 × font and its table at 2 × font + 1.
            int index = font << 1;
            Image image = loadImage(null, index, 0, 0);
            byte[] data = loadBytes((String) null, index + 1);
            fontImages[font] = image;
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            try {
                // Each entry is big-endian: a glyph count (short), flags (byte: bit 0 one-char
                // keys, bit 1 kerning), then height and spacing (shorts). After that come, per
                // glyph, its key chars, an optional byte count of int kerning pairs, and two ints
                // for glyph data and metrics.
                short glyphCount = stream.readShort();
                byte flags = stream.readByte();
                fontSingleCharKeys[font] = (flags & 1) == 1;
                fontHasKerning[font] = (flags & 2) == 2;
                fontHeights[font] = stream.readShort();
                fontSpacings[font] = stream.readShort();
                int[] metrics = fontGlyphMetrics[font] = new int[glyphCount];
                // Each glyph is keyed by one character, or by two when the flag is clear
                int shift = fontSingleCharKeys[font] ? 0 : 1;
                char[] keys = new char[glyphCount << shift];
                int[] glyphData = fontGlyphData[font] = new int[glyphCount];
                int[][] kerning = fontKerning[font] = new int[glyphCount][];
                for (int glyph = 0; glyph < glyphCount; glyph++) {
                    keys[glyph << shift] = stream.readChar();
                    if (shift > 0) {
                        keys[(glyph << shift) + 1] = stream.readChar();
                    }
                    if (fontHasKerning[font]) {
                        byte pairCount = stream.readByte();
                        kerning[glyph] = new int[pairCount];
                        for (int pair = 0; pair < pairCount; pair++) {
                            kerning[glyph][pair] = stream.readInt();
                        }
                    }
                    glyphData[glyph] = stream.readInt();
                    metrics[glyph] = stream.readInt();
                }
                // fontChars holds one or two chars per glyph. A glyph's index is its key position
                // shifted right by shift.
                fontChars[font] = String.valueOf(keys);
                stream.close();
            } catch (Exception e) {
                // A damaged font keeps whatever tables were read
            }
            // Colour and style are set even when reading failed.
            fontColors[font] = 11296276;
            fontStyles[font] = 0;
        }
        closeResource();
    }

    private static char[] extractColorRuns(char[] chars, int defaultColor) {
        // With null input the method edits logBuffer in place and returns null. Otherwise it works
        // on a copy and returns the text with the codes removed.
        StringBuffer buffer = (chars == null) ? logBuffer : new StringBuffer();
        int[] runs = new int[60];
        int runColor = defaultColor;
        int runIndex = 0;
        int runStart = 0;
        if (chars != null) {
            buffer.setLength(0);
            buffer.append(chars);
        }
        char[] color = new char[6];
        // Colour codes are "::" followed by six hex digits; FF00FF restores the default colour
        for (int i = 0; i < buffer.length() - 7; i++) {
            if (buffer.charAt(i) == ':' && buffer.charAt(i + 1) == ':') {
                int off;
                for (off = 2; off < 8; off++) {
                    char c = buffer.charAt(i + off);
                    if (c >= '0' && c <= '9') {
                        color[off - 2] = (char) (c - '0');
                    } else if (c >= 'A' && c <= 'F') {
                        color[off - 2] = (char) (10 + (c - 'A'));
                    } else if ((byte) c < 0x10) {
                        color[off - 2] = c;
                    } else {
                        break;
                    }
                }
                if (off >= 8) {
                    buffer.delete(i, i + 8);
                    if (i - runStart > 0) {
                        // Each run packs its start shifted left 16 plus its length, followed by
                        // its colour. For example, "ab::FF0000cd" yields text "abcd" with runs
                        // (0,2) in the default colour and (2,2) in FF0000. charRanges stays null
                        // when no run was closed, which means one colour throughout.
                        runs[runIndex << 1] = (runStart << 16) + i - runStart;
                        runs[(runIndex << 1) + 1] = runColor;
                        runStart = i;
                        runIndex++;
                    }
                    runColor = (((color[0] << 4) + color[1]) << 16) + (((color[2] << 4) + color[3]) << 8)
                            + ((color[4] << 4) + color[5]);
                    if (runColor == 0xff00ff) {
                        runColor = defaultColor;
                    }
                }
            }
        }
        if (runIndex > 0) {
            runs[runIndex << 1] = (runStart << 16) + buffer.length() - runStart;
            runs[(runIndex << 1) + 1] = runColor;
            runIndex++;
            charRanges = new int[runIndex << 1];
            System.arraycopy(runs, 0, charRanges, 0, charRanges.length);
        } else {
            charRanges = null;
        }
        if (chars != null) {
            chars = new char[buffer.length()];
            buffer.getChars(0, chars.length, chars, 0);
            buffer.setLength(0);
        }
        return chars;
    }

    // Rounds the screen size up to whole 24-pixel tiles
    private static void computeAlignedSize() {
        // For example, a width of 240 stays 240 (10 tiles), and 250 becomes 264 (11 tiles).
        int w = screenWidth + 24 - 1;
        alignedWidth = w / 24 * 24;
        widthTiles = alignedWidth / 24;
        int h = screenHeight + 24 - 1;
        alignedHeight = h / 24 * 24;
        heightTiles = alignedHeight / 24;
    }
}
