import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas: sprite animation and drawing, effects and resource loading.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int primaryCounter;
    private static int secondaryCounter;
    private static short[] primaryTable;
    private static short[] secondaryTable;
    private static int currentIndex;
    private static int selectedIndex = -1;
    private static short[] scratchTable;
    private static short[] spareTable;
    private static int tickCount;
    private static boolean activeFlag;
    private static int clipW = 0;
    private static int clipY = 0;
    private static int budget = 1224;
    private static boolean blinkEnabled = false;
    private static short shortSetting;
    private static byte[] byteData;
    private static byte difficulty = 0;
    private static short[][] spriteFrames;
    private static int[] frameIndex;
    private static byte[] frameBytes;
    private static int frameBase;
    private static byte[][] frameFlags;
    private static int[] frameStarts;
    private static short[] frameData;
    private static int blinkTimer;
    private static short[][] cachedBanks;
    private static Image[] bankImages;
    private static short[][] entityData;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int[][] effectSlots;
    private static int[] resourceOffsets;
    private static DataInputStream inputStream;
    /** Current read offset inside the open resource file, -1 when none is open. */
    private static int levelVersion;
    private static String currentResource;
    private static boolean assetsReady;
    private static ByteArrayOutputStream saveBuffer;
    private static RecordStore recordStore;
    private static Player musicPlayer;
    private static GameMidlet midlet;

    /** Advances the animation of every part of an entity by delta ticks. */
    private static void updateSprite(int entityIndex, int delta) {
        // entity[0] holds the offset of the header: +0 sprite index (negative means none), +1 step
        // cap and duration scale, +2 repeat count, +3 flag bits, +4/+5 position, +6..+9 bounds x,
        // y, w, h. From +10 come partCount slot-map entries, then partCount pairs of frame state
        // and timer, then six shorts per part: x, y, w, h and an extra x, y offset.
        short[] entity = entityData[entityIndex];
        if (entity != null && entity.length != 0) {
            short offset = entity[0];
            short maxSteps = entity[offset + 1];
            // Each part advances at most one frame per call. The cap only limits how far timers
            // fall. Example: cap 3 and delta 10 lower every timer by 3.
            if (delta > maxSteps) {
                delta = maxSteps;
            }
            short spriteIdx;
            if ((spriteIdx = entity[offset]) < 0) {
                return;
            }
            if (spriteFrames[spriteIdx] == null) {
                return;
            }
            short[] frameFlagsRow = spriteFrames[spriteIdx];
            int partBase = frameStarts[blinkTimer + spriteIdx];
            short partCount = frameFlagsRow[2];
            int partPos = offset + 10 + partCount;
            boolean moved = false;
            int slotIdx;
            short entityFlags;
            // Bit 16 marks a finished animation. While it is set, no part advances.
            if (((entityFlags = entity[offset + 3]) & 0x10) != 0) {
                return;
            } else {
                // Bit 8 is cleared here. A callback that sets it, or that replaces the entity
                // array, makes this method return at once, so no further writes go to a retired
                // entity.
                entity[offset + 3] &= -9;
                byte[] partFlags = frameFlags[spriteIdx];
                for (slotIdx = 0; slotIdx < partCount; slotIdx++) {
                    entity[partPos + 1] -= delta;
                    if (entity[partPos + 1] <= 0) {
                        boolean flipX = (partFlags[partCount + slotIdx] >> 1 & 3) == 1;
                        boolean collideMask = (partFlags[partCount + slotIdx] & 128) != 0;
                        // Row stride is 4 shorts when flag bits 1-2 equal 1, otherwise 5
                        // (duration, cell, x, y, transform). Bit 7 adds two more for a motion step
                        // at +5 and +6.
                        int partStride = flipX ? 4 : 5;
                        if (collideMask) {
                            partStride += 2;
                        }
                        moved = true;
                        short partState;
                        boolean partMirror = ((partState = entity[partPos]) & 32768) != 0;
                        // The low 15 bits count frames. A count of 32767 wraps to 32768 and
                        // restarts at frame 0.
                        int partFrame = (partState & 32767) + 1;
                        if (partFrame == 32768) {
                            partFrame = 0;
                        } else if (partFrame >= frameData[frameStarts[partBase + slotIdx] - 1] / partStride) {
                            // The end event (-1) fires only when bit 1 is set and the animation is
                            // not already finished.
                            if (entity[offset + 2] != -2
                                    && (entityFlags & 1) != 0) {
                                handleEntityEvent(entityIndex, spriteIdx, -1);
                                if (entity != entityData[entityIndex]
                                        || (entity[offset + 3] & 8) != 0) {
                                    return;
                                }
                            }
                            // Repeat count: -1 loops forever, and a positive value counts the
                            // loops left, dropping by one when the last part wraps. 0 stops at the
                            // next end, and -2 marks finished together with flag 16.
                            if (entity[offset + 2] <= 0
                                    && entity[offset + 2] != -1) {
                                entity[offset + 2] = -2;
                                entity[offset + 3] |= 16;
                                return;
                            }
                            partFrame = 0;
                            if (slotIdx == partCount - 1 && entity[offset + 2] > 0) {
                                entity[offset + 2]--;
                            }
                        }
                        if (slotIdx == 0) {
                            // Event 0 fires when the first part returns to frame 0, if bit 1 is
                            // set.
                            if (partFrame == 0 && (entityFlags & 1) != 0) {
                                handleEntityEvent(entityIndex, spriteIdx, 0);
                                if (entity != entityData[entityIndex]
                                        || (entity[offset + 3] & 8) != 0) {
                                    return;
                                }
                            }
                            // With bit 2 set, the first part's frame is matched against the
                            // sprite's key-frame list from last to first. The first match fires
                            // event keyIdx + 1 and ends the search.
                            if (partFrame > 0 && (entityFlags & 2) != 0) {
                                int keyBase = frameIndex[frameBase + spriteIdx];
                                int keyIdx = frameIndex[keyBase - 1] - 1;
                                while (keyIdx >= 0) {
                                    if (partFrame == frameBytes[frameIndex[keyBase + keyIdx]]) {
                                        handleEntityEvent(entityIndex, spriteIdx, keyIdx + 1);
                                        if (entity != entityData[entityIndex]
                                                || (entity[offset + 3] & 8) != 0) {
                                            return;
                                        }
                                        break;
                                    }
                                    keyIdx--;
                                }
                            }
                        }
                        int frameBase2 = frameStarts[partBase + slotIdx];
                        int rowBase = partFrame * partStride;
                        int dataPos = offset + 10 + partCount * 3 + slotIdx * 6;
                        boolean collide = true;
                        if (partMirror && !flipX) {
                            short transform = frameData[frameBase2 + rowBase + 4];
                            short cell;
                            if ((cell = frameData[frameBase2 + rowBase + 1]) >= 0) {
                                collide = false;
                                int paletteRow = (transform & 112) >> 4;
                                short[] paletteTable;
                                if ((paletteTable = cachedBanks[frameFlagsRow[3] + paletteRow]) == null) {
                                    paletteTable = loadCachedBank(frameFlagsRow[3] + paletteRow);
                                }
                                short moveX = entity[dataPos + 4];
                                // Stored part x and y already include the part's extra offset.
                                entity[dataPos++] = (short) (frameData[frameBase2 + rowBase + 2] + moveX);
                                short moveY = entity[dataPos + 4];
                                entity[dataPos++] = (short) (frameData[frameBase2 + rowBase + 3] + moveY);
                                entity[dataPos++] = paletteTable[(cell << 2) + 2];
                                entity[dataPos++] = paletteTable[(cell << 2) + 3];
                                dataPos += 2;
                            }
                        }
                        if (collide) {
                            // no visible frame: empty bounds
                            entity[dataPos++] = 32767;
                            entity[dataPos++] = 32767;
                            entity[dataPos++] = -32768;
                            entity[dataPos++] = -32768;
                        }
                        if (collideMask) {
                            short locX = frameData[frameBase2 + rowBase + 5];
                            short locY = frameData[frameBase2 + rowBase + 6];
                            if (locX != 0 || locY != 0) {
                                // A motion step moves the whole entity on each frame advance. The
                                // bounds below are rebuilt from the new position.
                                entity[offset + 4] = (short) (entity[offset + 4] + locX);
                                entity[offset + 5] = (short) (entity[offset + 5] + locY);
                                if (entity != entityData[entityIndex]
                                        || (entity[offset + 3] & 8) != 0) {
                                    return;
                                }
                            }
                        }
                        entity[partPos] = (short) (partFrame + (partMirror ? 32768 : 0));
                        boolean wasActive = entity[partPos + 1] >= 0;
                        // The sum is cut to a short. Starting from exactly 0, a negative result
                        // can only come from overflow, so the timer is pinned at 32767.
                        entity[partPos + 1] = (short) (entity[partPos + 1] + entity[offset + 1]
                                * frameData[frameBase2 + rowBase]);
                        if (wasActive && entity[partPos + 1] < 0) {
                            entity[partPos + 1] = 32767;
                        }
                    }
                    partPos += 2;
                }
                if (moved) {
                    // Bounds start inverted so the first part sets them. They are stored as
                    // position plus the minimum corner. Example: position (50, 80) with parts
                    // spanning x -4..12 and y -10..0 gives (46, 70, 16, 10).
                    short minX = 32767;
                    short minY = 32767;
                    int maxX = -32768;
                    int maxY = -32768;
                    int pos = offset + 10 + partCount * 3;
                    for (int i = 0; i < partCount; i++) {
                        short partX = entity[pos++];
                        short partY = entity[pos++];
                        short partW = entity[pos++];
                        short partH = entity[pos++];
                        pos += 2;
                        if (minX > partX) {
                            minX = partX;
                        }
                        if (minY > partY) {
                            minY = partY;
                        }
                        if (maxX < partX + partW) {
                            maxX = partX + partW;
                        }
                        if (maxY < partY + partH) {
                            maxY = partY + partH;
                        }
                    }
                    entity[offset + 6] = (short) (entity[offset + 4] + minX);
                    entity[offset + 7] = (short) (entity[offset + 5] + minY);
                    entity[offset + 8] = (short) (maxX - minX);
                    entity[offset + 9] = (short) (maxY - minY);
                    // Bit 64 records that the bounds were rebuilt. Bit 4 makes markDirty run only
                    // once until drawSprite clears it.
                    entity[offset + 3] |= 64;
                    if ((entity[offset + 3] & 4) == 0) {
                        entity[offset + 3] |= 4;
                        markDirty(entityIndex);
                    }
                }
            }
        }
    }

    private static void moveSprite(int entityIndex, int x, int y) {
        short[] entity;
        short offset = (entity = entityData[entityIndex])[0];
        if ((entity[offset + 3] & 4) == 0) {
            entity[offset + 3] |= 4;
            markDirty(entityIndex);
        }
        // Bounds shift by the same step as the position, so the parts need no walk. Example:
        // moving x from 10 to 15 moves bounds x from 4 to 9.
        entity[offset + 6] = (short) (entity[offset + 6] + (x - entity[offset + 4]));
        entity[offset + 7] = (short) (entity[offset + 7] + (y - entity[offset + 5]));
        entity[offset + 4] = (short) x;
        entity[offset + 5] = (short) y;
    }

    /** Sets a part's extra offset and recomputes the entity bounds; returns whether it changed. */
    private static boolean setPartPosition(int entityIndex, int partIndex, int x, int y) {
        short[] entity;
        short offset = (entity = entityData[entityIndex])[0];
        short spriteIdx;
        if ((spriteIdx = entity[offset]) < 0) {
            return false;
        }
        short[] frameFlagsRow;
        int dataPos = offset + 10 + (frameFlagsRow = spriteFrames[spriteIdx])[2] * 3 + partIndex * 6;
        // The result reports only whether the extra offset changed. Bounds are rebuilt either way,
        // from each part rectangle plus its offset, and no dirty bit is set.
        boolean changed = entity[dataPos + 4] != x || entity[dataPos + 5] != y;
        entity[dataPos + 4] = (short) x;
        entity[dataPos + 5] = (short) y;
        short maxX;
        short maxY;
        short minX = maxX = 32767;
        short minY = maxY = 32767;
        maxX = maxY = -32768;
        maxY = -32768;
        entity = entityData[entityIndex];
        spriteIdx = entity[offset = entity[0]];
        frameFlagsRow = spriteFrames[spriteIdx];
        short partCount = frameFlagsRow[2];
        dataPos = offset + 10 + partCount * 3;
        for (int i = 0; i < partCount; i++) {
            short partX = entity[dataPos + i * 6];
            short partY = entity[dataPos + i * 6 + 1];
            short partW = entity[dataPos + i * 6 + 2];
            short partH = entity[dataPos + i * 6 + 3];
            short moveX = entity[dataPos + i * 6 + 4];
            short moveY = entity[dataPos + i * 6 + 5];
            if (partX + moveX < minX) {
                minX = (short) (partX + moveX);
            }
            if (partY + moveY < minY) {
                minY = (short) (partY + moveY);
            }
            if (partX + moveX + partW > maxX) {
                maxX = (short) (partX + moveX + partW);
            }
            if (partY + moveY + partH > maxY) {
                maxY = (short) (partY + moveY + partH);
            }
        }
        entity[offset + 6] = (short) (entity[offset + 4] + minX);
        entity[offset + 7] = (short) (entity[offset + 5] + minY);
        entity[offset + 8] = (short) (maxX - minX);
        entity[offset + 9] = (short) (maxY - minY);
        return changed;
    }

    private static int getPartCount(int entityIndex) {
        short[] entity;
        short spriteIdx;
        return (spriteIdx = (entity = entityData[entityIndex])[entity[0]]) < 0 ? 0
                : spriteFrames[spriteIdx][2];
    }

    /**
     * coordIdx picks within the part's six shorts: 0 x, 1 y, 2 w, 3 h, 4 and 5 the extra offset.
     * The result is 0 when the entity has no sprite.
     */
    private static int getPartCoord(int entityIndex, int partIndex, int coordIdx) {
        short[] entity;
        short offset = (entity = entityData[entityIndex])[0];
        short spriteIdx;
        return (spriteIdx = entity[offset]) < 0 ? 0
                : entity[offset + 10 + spriteFrames[spriteIdx][2] * 3 + partIndex * 6 + coordIdx];
    }

    /** Sets or clears the visible bit of every part whose bit is set in mask. */
    private static void setPartMirror(int entityIndex, int mask, boolean mirror) {
        short[] entity;
        short offset = (entity = entityData[entityIndex])[0];
        short spriteIdx;
        if ((spriteIdx = entity[offset]) < 0) {
            return;
        }
        short[] frameFlagsRow;
        short partCount = (frameFlagsRow = spriteFrames[spriteIdx])[2];
        int partBit = 1;
        // Bit i of mask selects part i. After 32 shifts partBit is 0, so parts from index 32 on
        // are never touched. Only bit 15 changes, and the frame counter in the low bits is kept.
        for (int i = 0; i < partCount; i++) {
            if ((mask & partBit) != 0) {
                int mapIdx = offset + 10 + partCount + (i << 1);
                entity[mapIdx] = (short) (entity[mapIdx] & 32767 | (mirror ? 32768 : 0));
            }
            partBit <<= 1;
        }
    }

    private static int getMirrorMask(int entityIndex) {
        short[] entity;
        short offset = (entity = entityData[entityIndex])[0];
        short spriteIdx;
        if ((spriteIdx = entity[offset]) < 0) {
            return 0;
        }
        short[] frameFlagsRow;
        short partCount = (frameFlagsRow = spriteFrames[spriteIdx])[2];
        int partBit = 1;
        int mask = 0;
        // The mask uses the same bit order that setPartMirror takes.
        for (int i = 0; i < partCount; i++) {
            short mapped = entity[offset + 10 + partCount + (i << 1)];
            if ((mapped & 32768) != 0) {
                mask |= partBit;
            }
            partBit <<= 1;
        }
        return mask;
    }

    private static void drawSprite(Graphics g, int entityIndex, boolean outline) {
        if (entityData == null) {
            return;
        }
        short[] entity;
        short offset = (entity = entityData[entityIndex])[0];
        short spriteIdx;
        if ((spriteIdx = entity[offset]) < 0) {
            return;
        }
        short[] frameFlagsRow = spriteFrames[spriteIdx];
        int partBase = frameStarts[blinkTimer + spriteIdx];
        short partCount = frameFlagsRow[2];
        int drawX = entity[offset + 4] - cameraOffsetX;
        int drawY = entity[offset + 5] - cameraOffsetY;
        byte[] partFlags = frameFlags[spriteIdx];
        for (int i = 0; i < partCount; i++) {
            // parts are drawn in the order given by the slot map
            short spritePart = entity[offset + 10 + i];
            int statePos = offset + 10 + partCount + (spritePart << 1);
            int dataPos = offset + 10 + partCount * 3 + i * 6;
            short moveX = entity[dataPos + 4];
            short moveY = entity[dataPos + 5];
            short partState;
            if (((partState = entity[statePos]) & 32768) != 0) {
                int frame;
                // A counter of 32767 returns from the whole method, skipping the later parts and
                // the clear of bit 4.
                if ((frame = partState & 32767) == 32767) {
                    return;
                }
                byte flags = partFlags[partCount + spritePart];
                boolean flipX = (flags >> 1 & 3) == 1;
                int partStride = flipX ? 4 : 5;
                boolean collideMask = (flags & 128) != 0;
                if (collideMask) {
                    partStride += 2;
                }
                int rowStart = frameStarts[partBase + spritePart];
                int srcBase = frame * partStride;
                if (flipX) {
                    // rows of this kind are not drawn
                    if (frameData[rowStart + srcBase + 1] > 0) {
                    }
                } else {
                    short transformBits = frameData[rowStart + srcBase + 4];
                    short cell;
                    if ((cell = frameData[rowStart + srcBase + 1]) >= 0) {
                        // Bits 4-6 of the transform pick the bank row, bits 0-1 mirror x and y,
                        // and bits 2-3 count quarter turns. Example: 0x25 is bank row 2 with a
                        // 90-degree turn.
                        int imgIdx = frameFlagsRow[3] + ((transformBits & 112) >> 4);
                        int orient = transformBits & 15;
                        short[] img;
                        if ((img = cachedBanks[imgIdx]) == null) {
                            img = loadCachedBank(imgIdx);
                        }
                        int tx = frameData[rowStart + srcBase + 2] + moveX;
                        int ty = frameData[rowStart + srcBase + 3] + moveY;
                        // Each bank cell is four shorts: x, y, width and height in the bank image.
                        // Example: cell 3 reads entries 12 to 15.
                        short sx = img[cell << 2];
                        short sy = img[(cell << 2) + 1];
                        short sw = img[(cell << 2) + 2];
                        short sh = img[(cell << 2) + 3];
                        Image srcImg = bankImages[imgIdx];
                        int transform = 0;
                        boolean mirrorX = (orient & 1) != 0;
                        boolean mirrorY = (orient & 2) != 0;
                        // The values are MIDP Sprite transform constants: 5 rotates 90, 3 rotates
                        // 180, 6 rotates 270, 2 mirrors, and 1 mirrors rotated 180, a vertical
                        // flip. When a rotation is set, the mirror bits are not applied.
                        switch (orient >> 2) {
                            case 1:
                                // rotated by 90 degrees: width and height swap
                                transform = 5;
                                sw = sh;
                                sh = img[(cell << 2) + 2];
                                break;
                            case 2:
                                transform = 3;
                                break;
                            case 3:
                                // rotated by 270 degrees: width and height swap
                                transform = 6;
                                sw = sh;
                                sh = img[(cell << 2) + 2];
                                break;
                            default:
                                if (mirrorX && !mirrorY) {
                                    transform = 2;
                                    break;
                                }
                                if (!mirrorX && mirrorY) {
                                    transform = 1;
                                    break;
                                }
                                if (mirrorX && mirrorY) {
                                    transform = 3;
                                }
                                break;
                        }
                        try {
                            if (sw > 0 && sh > 0) {
                                // Anchor 20 is TOP | LEFT. Empty regions are skipped, and a
                                // failing drawRegion drops only that part.
                                g.drawRegion(srcImg, sx, sy, sw, sh, transform,
                                        drawX + tx, drawY + ty, 20);
                            }
                        } catch (Exception _ex) {
                        }
                    }
                }
            }
        }
        // Clearing bit 4 lets the next change call markDirty again.
        entity[offset + 3] &= -5;
    }

    /** Blends two ARGB colors channel by channel; t is the percentage of b. */
    private static int blendColor(int a, int b, int t) {
        // t runs from 0 to 100, and >>> keeps alpha unsigned. Example: 0xFF000000 with 0xFFFFFFFF
        // at 50 gives 0xFF7F7F7F, since 255 * 50 / 100 truncates to 127.
        return (((a >>> 24) * (100 - t) + (b >>> 24) * t) / 100 << 24)
                + (((a >>> 16 & 0xff) * (100 - t) + (b >>> 16 & 0xff) * t) / 100 << 16)
                + (((a >>> 8 & 0xff) * (100 - t) + (b >>> 8 & 0xff) * t) / 100 << 8)
                + ((a & 0xff) * (100 - t) + (b & 0xff) * t) / 100;
    }

    /** Stores an effect in the first free slot; returns the slot or -1 when all are taken. */
    private static int addEffect(int id, int mark, int frame, int delay, int blend) {
        int slot = -1;
        // Slots are searched from 0, so the lowest freed slot is reused first.
        for (int i = 0; i < effectSlots.length; i++) {
            if (effectSlots[i] == null) {
                slot = i;
                break;
            }
        }
        if (slot >= 0) {
            effectSlots[slot] = new int[]{id, mark, frame, delay, blend};
        }
        return slot;
    }

    private static void removeEffects(int entityBase) {
        for (int i = 0; i < effectSlots.length; i++) {
            // Only the top byte of the id is compared, so entityBase must have its low 24 bits
            // clear to match. Example: 0x03000000 removes every effect whose id is 0x03xxxxxx.
            if (effectSlots[i] != null && (effectSlots[i][0] & -16777216) == entityBase) {
                effectSlots[i] = null;
            }
        }
    }

    /** Reads a chunk of a packed file, or the whole resource when bank is negative. */
    private static byte[] loadBytes(String file, int bank) {
        if (bank >= 0) {
            return readChunk(file, bank);
        }
        byte[] data;
        data = readResource(file);
        return data;
    }

    private static final byte[] readResource(String name) {
        setOverlay(0);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            Object obj = midlet;
            // A missing resource gives a null stream. The exception is swallowed and an empty
            // array is returned. A read error returns the bytes read so far, so the result is
            // never null.
            InputStream in = obj.getClass().getResourceAsStream(name);
            int b;
            while ((b = in.read()) != -1) {
                stream.write(b);
            }
            in.close();
        } catch (Exception _ex) {
        }
        setOverlay(-1);
        return stream.toByteArray();
    }

    private static DataInputStream openStream(String name, int bank) {
        setOverlay(0);
        setOverlay(-1);
        // With a bank, the chunk is read fully into memory first. Without one, the stream reads
        // the resource directly.
        if (bank >= 0) {
            return new DataInputStream(
                    new ByteArrayInputStream(loadBytes(name, bank)));
        }
        Object obj = midlet;
        return new DataInputStream(obj.getClass().getResourceAsStream(name));
    }

    private static Image loadImage(String file, int bank, int index, int width) {
        byte[] data;
        Image image;
        data = loadBytes(file, bank);
        Object unused = null;
        // Missing or empty data yields null. Undecodable data throws from createImage, and it is
        // not caught here.
        image = data != null && data.length != 0 ? Image.createImage(data, 0, data.length) : null;
        Image copy1 = image;
        Image copy2 = image;
        Image copy3 = image;
        return image;
    }

    /** Reads an unsigned value of the given byte width (1, 2 or 4). */
    private static int readUnsigned(DataInputStream stream, int bytes) throws IOException {
        // Width 4 returns the int as read, so values above 0x7FFFFFFF come back negative. Any
        // other width returns 0 without consuming input. Example: byte 0xF0 gives 240.
        switch (bytes) {
            case 1:
                return stream.readByte() & 255;
            case 2:
                return stream.readShort() & '\uffff';
            case 4:
                return stream.readInt();
            default:
                return 0;
        }
    }

    /** Reads a length-prefixed array of bytes, shorts or ints; null on error. */
    private static Object readArray(DataInputStream stream, int elementType, int lengthBytes) {
        byte[] bytes = null;
        short[] shorts = null;
        int[] ints = null;
        Object arrays = null;
        try {
            // The count is a 2-byte unsigned prefix, up to 65535. Each value is read at
            // lengthBytes width and cast to the element type, keeping only its low bits. An
            // unknown elementType yields null, and on error the stream is left mid-array.
            int count = readUnsigned(stream, 2);
            switch (elementType) {
                case 1:
                    arrays = bytes = new byte[count];
                    break;
                case 2:
                    arrays = shorts = new short[count];
                    break;
                case 4:
                    arrays = ints = new int[count];
                    break;
                default:
                    break;
            }
            for (int i = 0; i < count; i++) {
                switch (elementType) {
                    case 1:
                        bytes[i] = (byte) readUnsigned(stream, lengthBytes);
                        break;
                    case 2:
                        shorts[i] = (short) readUnsigned(stream, lengthBytes);
                        break;
                    case 4:
                        ints[i] = readUnsigned(stream, lengthBytes);
                        break;
                    default:
                        break;
                }
            }
            return arrays;
        } catch (Exception _ex) {
            return null;
        }
    }

    private static Object readArray2(DataInputStream stream, int elementType, int lengthBytes) {
        byte[][] bs = null;
        short[][] ss = null;
        int[][] is = null;
        Object[] arrays = null;
        try {
            int count = readUnsigned(stream, 2);
            switch (elementType) {
                case 1:
                    arrays = bs = new byte[count][];
                    break;
                case 2:
                    arrays = ss = new short[count][];
                    break;
                case 4:
                    arrays = is = new int[count][];
                    break;
                default:
                    break;
            }
            for (int i = 0; i < count; i++) {
                // A failed inner read leaves a null row, and the outer array is still returned.
                Object substream = readArray(stream, elementType, lengthBytes);
                switch (elementType) {
                    case 1:
                        bs[i] = (byte[]) substream;
                        break;
                    case 2:
                        ss[i] = (short[]) substream;
                        break;
                    case 4:
                        is[i] = (int[]) substream;
                        break;
                    default:
                        break;
                }
            }
            return arrays;
        } catch (Exception _ex) {
            return null;
        }
    }

    private static Object readArray3(DataInputStream stream, int elementType, int lengthBytes) {
        try {
            int count = readUnsigned(stream, 2);
            short[][][] ss = new short[count][][];
            for (int i = 0; i < count; i++) {
                // Rows are always 2-byte shorts, whatever elementType and lengthBytes are.
                ss[i] = (short[][]) readArray2(stream, 2, 2);
            }
            return ss;
        } catch (Exception _ex) {
            return null;
        }
    }

    /** Opens a packed resource file and reads its offset table. */
    private static boolean openResource(String name) {
        // A null name closes the current file and still reports success.
        if (name == null) {
            closeResource();
            return true;
        }
        // Asking again for the open file keeps the stream and its read position.
        if (name.equals(currentResource)) {
            return true;
        }
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            currentResource = name;
            Object obj = midlet;
            inputStream = new DataInputStream(
                    obj.getClass().getResourceAsStream(name));
            // A missing file gives a null stream. The failure lands in the catch, which closes
            // everything and returns false.
            inputStream.skip(3L);
            levelVersion = inputStream.readInt();
            // The first offset doubles as the byte size of the offset table, so once the table is
            // read the stream sits exactly at that offset. Example: a first value of 40 gives 10
            // entries, 40 bytes read, position 40. A value below 4 gives an empty table, and the
            // store at index 0 throws into the catch.
            resourceOffsets = new int[levelVersion >> 2];
            resourceOffsets[0] = levelVersion;
            for (int i = 1; i < resourceOffsets.length; i++)
                resourceOffsets[i] = inputStream.readInt();
            return true;
        } catch (Exception _ex) {
            closeResource();
            return false;
        }
    }

    private static void closeResource() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception _ex) {
            }
        }
        inputStream = null;
        resourceOffsets = null;
        currentResource = null;
        // -1 tells readChunk that no file is positioned.
        levelVersion = -1;
    }

    /**
     * Reads one chunk of a packed resource file, reopening the file when the chunk
     * lies before the current read offset. A file opened only for this read is closed
     * again and the previously open one restored.
     */
    private static byte[] readChunk(String name, int index) {
        if (name == null) {
            name = currentResource;
        }
        byte[] data;
        setOverlay(0);
        data = null;
        // Any failure leaves data null, so callers get null rather than an exception.
        try {
            boolean bool = false;
            String previous = currentResource;
            if (inputStream == null || levelVersion == -1
                    || !name.equals(previous)) {
                openResource(name);
                bool = true;
            }
            int startOffset, endOffset;
            startOffset = resourceOffsets[index];
            // Each chunk needs the next entry as its end, so a table of n offsets describes n - 1
            // chunks.
            endOffset = resourceOffsets[index + 1];
            // The stream cannot move backwards, so an earlier chunk forces a reopen.
            // currentResource is cleared first because openResource does nothing when asked for
            // the file already open.
            if (startOffset < levelVersion) {
                currentResource = null;
                openResource(name);
            }
            // Offsets count from the end of the 3-byte prefix, and levelVersion holds the current
            // position on that scale, so only the gap is skipped. Example: at 40, a chunk from 100
            // to 160 skips 60 bytes, reads 60, and leaves the position at 160.
            inputStream.skip(startOffset - levelVersion);
            int len = endOffset - startOffset;
            data = new byte[len];
            inputStream.readFully(data);
            levelVersion = endOffset;
            // The file that was open before is reopened with its read position back at the end of
            // its offset table.
            if (bool) {
                closeResource();
                if (previous != null) {
                    openResource(previous);
                }
            }
        } catch (Exception _ex) {
        }
        if (assetsReady) {
            // Collection is requested after a chunk only once assetsReady is set.
            System.gc();
        }
        setOverlay(-1);
        return data;
    }
}
