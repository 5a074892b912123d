/*
 * Holds shared static sprite and animation state and the routines that drive it. Each sprite's
 * data lives in spriteData, indexed by sprite number, with null marking an empty slot.
 * configureSprite sets a sprite's point and flags, then calls applyAnimState, and then sizes its
 * box attributes 9 to 12. applyAnimState picks an animation from animTable by the sprite's type,
 * direction and action attributes and passes it to initSprite. onAnimEvent reacts to animation
 * events according to the action attribute (attribute 5), often by changing that action and
 * re-running applyAnimState; advanceAll steps every live sprite.
 */
import javax.microedition.lcdui.Image;

public final class SpriteAnimator {
    private static long[] frameDuration;
    private static int[] frameIndex;
    private static int[] frameOffset;
    private static int[] frameCount;
    private static int[] animationTables;
    public static boolean[] bestList;
    private static int[] animationCounts;
    private static int[] animationPoints;
    private static String text;
    private static boolean busy = false;
    private static int tick = 0;
    private static int cursor = 0;
    private static int offset = 0;
    private static boolean dirty;
    private static int selected = 0;
    private static byte mode;
    public static final char[] okChars = {'«'};
    public static final char[] cancelChars = {'¬'};
    public static char[] charBuffer;
    public static int[] intBuffer;
    private static Image sheetImage;
    private static short[][] animHeaders;
    private static int[] animOffsets;
    private static byte[] trackKeys;
    private static int animOffsetBase;
    private static byte[][] trackFlags;
    private static int[] trackOffsets;
    private static short[] trackValues;
    private static int trackOffsetBase;
    private static short[][] animBanks;
    private static Image[] trans;
    /**
     * One short array per sprite; data[0] holds the offset of the sprite's animation block inside
     * the same array, and a null entry is skipped by advanceAll.
     */
    public static short[][] spriteData;
    /**
     * Indexed [type][direction][action]; entry -1 means no animation, other entries are used as
     * unsigned 16-bit indices.
     */
    private static short[][][] animTable;

    /**
     * Dispatches on kind and event first, then on the sprite's action attribute; several branches
     * return early so later handling is skipped.
     */
    private static void onAnimEvent(int spriteIndex, int kind, int event) {
        if (kind == 46 || kind == 71) {
            if (event == 0) {
                CanvasHost.startEffect(19, false, false);
            }
            if (event == 1) {
                CanvasHost.startEffect(19, true, false);
            }
        }
        // The slot is nulled after removal so advanceAll no longer steps it, and the return keeps
        // the rest of the method off the freed entry.
        if (event == -1 && getSpriteValue(spriteIndex, 2) <= 0 && (getSpriteValue(spriteIndex, 3) & 0x20) != 0) {
            Game.removeSprite(spriteIndex);
            spriteData[spriteIndex] = null;
            return;
        }
        // Bit 0x200 of attribute 2 is the same bit configureSprite tests as 512; most action
        // branches below only act when it is set.
        boolean special = (getSpriteAttr(spriteIndex, 2) & 0x200) != 0;
        if (!special && event == -1 && getSpriteValue(spriteIndex, 2) == 0 && Game.isBusy(spriteIndex)) {
            return;
        }
        switch (getSpriteAttr(spriteIndex, 5)) {
            case 1:
                if (special && event == -1) {
                    int linked = Game.getLinkedId(spriteIndex);
                    // The linked id is rebased by config[46] before indexing linkInfo; when the
                    // high 16 bits of that entry equal 1024 the action becomes 2, otherwise 0.
                    if (Game.isLinkValid(linked) && (Game.linkInfo[linked - CanvasHost.config[46]] >> 16 & 0xffff) == 1024) {
                        setSpriteAttr(spriteIndex, 5, 2);
                    } else {
                        setSpriteAttr(spriteIndex, 5, 0);
                    }
                    applyAnimState(spriteIndex);
                    return;
                }
                break;
            case 3:
                if (special) {
                    if (event == -1) {
                        setSpriteAttr(spriteIndex, 5, 0);
                        applyAnimState(spriteIndex);
                        // triggerCount only grows when flag 27 is clear; event 1 then locks the
                        // sprite once the count is exactly 2.
                        if (!CanvasHost.isFlagSet(27)) {
                            Game.triggerCount++;
                            return;
                        }
                        break;
                    }
                    if (event == 1) {
                        if (Game.triggerCount == 2) {
                            setLocked(spriteIndex);
                            return;
                        }
                        break;
                    }
                    if (event == 2) {
                        // Slot values are read in triples; the sprite itself and slots whose first
                        // value is 32767 are skipped, negative values reset the other sprite to
                        // action 1 and spawn type 53, positive values spawn type 51, and zero does
                        // nothing.
                        for (int slot = 0; slot < CanvasHost.config[48]; slot++) {
                            int other = Game.slotSprites[slot];
                            int value = Game.slotValues[slot * 3];
                            if (spriteIndex != other && value != 32767) {
                                if (value < 0) {
                                    setSpriteAttr(other, 5, 1);
                                    applyAnimState(other);
                                    spawnAround(53, other, slot);
                                } else if (value > 0) {
                                    spawnAround(51, other, slot);
                                }
                            }
                        }
                        return;
                    }
                }
                break;
            case 4:
                if (special && event == 2 && Game.activeCount > 0) {
                    short[] data = spriteData[spriteIndex];
                    short base = data[0];
                    // The first short of the animation block is the animation index; a negative
                    // index leaves the track data untouched.
                    short anim = data[base];
                    if (anim >= 0) {
                        int offsetIndex = animOffsets[animOffsetBase + anim];
                        short[] header = animHeaders[anim];
                        int trackStart = trackOffsets[trackOffsetBase + anim];
                        short trackCount = header[2];
                        int keyStart = animOffsets[offsetIndex + 1 - 1];
                        // Track pairs are written after 10 header shorts plus one short per track,
                        // so with 3 tracks the first pair lands at base + 13.
                        int out = base + 10 + trackCount;
                        byte[] flags = trackFlags[anim];
                        data[base + 3] |= 0x48;
                        // Rebuild each track's key and scaled value from the animation tables.
                        for (int t = 0; t < trackCount; t++) {
                            int valueStart = trackOffsets[trackStart + t];
                            byte key = trackKeys[keyStart + t];
                            byte flag = flags[trackCount + t];
                            // Stride is 4 when bits 1-2 of the flag equal 1, else 5, plus 2 when
                            // the top bit is set; flag 0x82 gives (0x41 & 3) = 1, so 4 + 2 = 6.
                            boolean shortStride = (flag >> 1 & 3) == 1;
                            int stride = shortStride ? 4 : 5;
                            if ((flag & 0x80) != 0) {
                                stride += 2;
                            }
                            boolean positive = data[base + 1] >= 0;
                            // The product is truncated to 16 bits; with a non-negative multiplier
                            // any negative result is replaced by 32767, so 300 * 200 = 60000,
                            // which wraps to -5536, becomes 32767.
                            short value = (short) (data[base + 1] * trackValues[valueStart + key * stride]);
                            if (positive && value < 0) {
                                value = 32767;
                            }
                            // Keeps the top bit already stored in the word and replaces the rest
                            // with the key.
                            data[out] = (short) ((data[out] & 0x8000) + key);
                            data[out + 1] = value;
                            out += 2;
                        }
                    }
                    return;
                }
                break;
            case 9:
                if (special && event == -1) {
                    setSpriteAttr(spriteIndex, 5, 0);
                    applyAnimState(spriteIndex);
                }
                break;
            default:
                break;
        }
    }

    private static void spawnAround(int type, int ownerIndex, int slot) {
        // Creates CanvasHost.random(5) + 1 sprites, since the loop counts down to zero inclusive.
        for (int count = CanvasHost.random(5); count >= 0; count--) {
            int x = getSpriteValue(ownerIndex, 6);
            int y = getSpriteValue(ownerIndex, 7);
            // Each new sprite is placed at the owner's values 6 and 7, offset by random amounts
            // bounded by its values 8 and 9.
            int created = createSprite(type, null, x + CanvasHost.random(getSpriteValue(ownerIndex, 8)), y + CanvasHost.random(getSpriteValue(ownerIndex, 9)));
            setSkipped(created, 32, true);
            int registered = Game.register(created, true);
            Game.ownerSlots[registered] = slot;
        }
    }

    public static void advanceAll(int step) {
        for (int i = 0; i < spriteData.length; i++) {
            if (spriteData[i] != null) {
                advance(i, step);
            }
        }
    }

    // Loads the animation bank from the resource file on first use.
    private static short[] loadAnimFrames(int bank) {
        if (animBanks[bank] == null) {
            // Each bank uses two consecutive blocks, so bank 3 reads block 7 and its data from
            // block 8.
            int block = (bank << 1) + 1;
            CanvasHost.openResource("/animBanks.bin");
            setAnimBank(bank, CanvasHost.readBlock(null, block, 0, 0), CanvasHost.readBlockData(null, block + 1));
            CanvasHost.closeResource();
        }
        // Runs on every call, including when the bank was already cached.
        CanvasHost.afterLoad();
        return animBanks[bank];
    }

    public static void configureSprite(int spriteIndex, int pointIndex, boolean activate, int findMetric, int typeKey, boolean overwriteExisting) {
        setSpriteAttr(spriteIndex, 1, pointIndex);
        int flags = getSpriteAttr(spriteIndex, 2);
        // -3, -9 and -65 clear bits 2, 8 and 64; the custom mask below clears bits 4 and 256 in
        // attribute 13.
        flags = activate ? (flags | 2) : (flags & -3);
        flags &= -9;
        flags &= -65;
        setSpriteAttr(spriteIndex, 2, flags);
        boolean specialFlag = (flags & 512) != 0;
        if (!specialFlag) {
            int custom = getSpriteAttr(spriteIndex, 13);
            custom &= -5;
            custom &= -257;
            setSpriteAttr(spriteIndex, 13, custom);
        }
        int attr3 = getSpriteAttr(spriteIndex, 3);
        if (attr3 >= 0) {
            applyAnimState(spriteIndex);
        }
        if (!specialFlag) {
            // Read again because applyAnimState ran in between; a negative value selects the
            // branch that copies extents from the sprite values.
            attr3 = getSpriteAttr(spriteIndex, 3);
            if (attr3 >= 0) {
                int x = getPointValue(spriteIndex, 0, 0);
                int y = getPointValue(spriteIndex, 0, 1);
                int width = getPointValue(spriteIndex, 0, 2);
                int height = getPointValue(spriteIndex, 0, 3);

                // Keeps x strictly inside (-width, width); with width 4, x = 7 becomes 3 and x =
                // -9 becomes -3.
                if (x <= -width) {
                    x = -width + 1;
                } else if (x >= width) {
                    x = width - 1;
                }

                if (y <= -height) {
                    y = -height + 1;
                } else if (y >= height) {
                    y = height - 1;
                }

                // Widens to at least 5 around the centre, but grows height only upward: width 2
                // moves x left by 1, height 3 moves y up by 2.
                if (width < 5) {
                    x -= (5 - width) / 2;
                    width = 5;
                }

                if (height < 5) {
                    y -= (5 - height);
                    height = 5;
                }

                setSpriteAttr(spriteIndex, 9, x);
                setSpriteAttr(spriteIndex, 10, y);
                setSpriteAttr(spriteIndex, 11, width);
                setSpriteAttr(spriteIndex, 12, height);
            } else {
                // Copies values 4 and 5 into values 6 and 7, and uses findMetric and typeKey both
                // as the stored values 8 and 9 and as box size, with a zero box offset.
                int left = getSpriteValue(spriteIndex, 4);
                int top = getSpriteValue(spriteIndex, 5);
                setSpriteValue(spriteIndex, 6, left);
                setSpriteValue(spriteIndex, 7, top);
                setSpriteValue(spriteIndex, 8, findMetric);
                setSpriteValue(spriteIndex, 9, typeKey);
                setSpriteAttr(spriteIndex, 9, 0);
                setSpriteAttr(spriteIndex, 10, 0);
                setSpriteAttr(spriteIndex, 11, findMetric);
                setSpriteAttr(spriteIndex, 12, typeKey);
            }
        }

        if (overwriteExisting) {
            // Appends the sprite index to Game.tileList and advances Game.tileCount.
            Game.tileList[Game.tileCount++] = (short) spriteIndex;
        }
    }

    public static void applyAnimState(int spriteIndex) {
        int type = getSpriteAttr(spriteIndex, 3);
        if (type < 0) {
            return;
        }

        updateBounds(spriteIndex);
        int action = getSpriteAttr(spriteIndex, 5);
        int direction = getSpriteAttr(spriteIndex, 4);
        int animIndex = -1;
        // If any index is out of range, -1 is passed to initSprite; other entries are masked, so a
        // stored -2 becomes 65534.
        if ((type < animTable.length) && (direction < animTable[type].length) && (action < animTable[type][direction].length)) {
            animIndex = animTable[type][direction][action];
            if (animIndex != -1) {
                animIndex &= 65535;
            }
        }
        initSprite(spriteIndex, animIndex);
        if (action == 0) {
            // Action 0 scales the coordinate by a negative factor of 90 plus
            // CanvasHost.random(21).
            scaleSpriteCoord(spriteIndex, -(90 + CanvasHost.random(21)));
        }

        int flags = getSpriteAttr(spriteIndex, 2);
        if ((action == 7) && ((flags & 16) != 0)) {
            scaleSpriteCoord(spriteIndex, -200);
        }

        if ((flags & 1024) != 0) {
            setFrameFlags(spriteIndex, 1, false);
        }

        // The mover is updated only when Game.storedCount is not -1 and bit 64 of attribute 2 is
        // set.
        if (Game.storedCount != -1 && (flags & 64) != 0) {
            Game.updateMover(spriteIndex);
        }
    }

    /**
     * The parameter activate is a sprite index; setPoint runs for every point from 1 upward,
     * skipping point 0, and the results are OR-ed together.
     */
    public static void updateFlags(int activate, int overlayFlags) {
        int pointCount = getFrameCount(activate);
        boolean activatedAny = false;
        for (int point = 1; point < pointCount; ++point) {
            activatedAny |= setPoint(activate, point, 0, overlayFlags);
        }
        if (activatedAny) {
            int value = getSpriteValue(activate, 3);
            // Bit 4 of value 3 is set at most once, and updateBounds runs only when the bit was
            // newly set.
            if (((value & 4) == 0)) {
                setSpriteValue(activate, 3, value | 4);
                updateBounds(activate);
            }
        }
    }
}
