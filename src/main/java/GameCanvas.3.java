import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int entityCount;
    private static short[] entityList;
    private static int objectCount;
    private static short[] objectList;
    private static short[] extraList;
    private static short[] drawOrder;
    private static int trackedEntity;
    private static int selectedEntity;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static short[] tileMap;
    private static int effectType = -1;
    private static int effectParam;
    private static int effectProgress;
    private static int effectFrom;
    private static int effectTo;
    private static int effectDuration;
    // 3 slots of 5 values: entity, data, data0, data1, data2
    private static short[] movers;
    // ring buffer of 12 short-lived entities
    private static short[] transients;
    private static int transientIndex;
    // 15 slots of 4 values: entity, mask, x, y
    private static short[] targets;
    private static int[] targetCooldowns;
    // pairs of (spawner, unit)
    private static short[] respawnPairs;
    private static long[] respawnTimes;
    private static int respawnCount;
    private static char[][] messages;
    private static int[] messageData;
    private static int messageIndex;
    private static Image offscreenImage;
    private static Image tilesImage;
    private static int tick = 0;
    private static int[] colors = {1579319, 1966636, 1054222, 4857090};
    private static boolean[] switches = new boolean[50];
    private static byte[] progress = new byte[100];
    private static int[] slotValues = new int[50];
    private static int[] slotTimers = new int[50];
    private static byte[] levelData;
    private static Image overlayImage;
    private static int currentOwner;
    private static short[][] entityTemplates;
    private static short[][] entities;

    // the tile map is 19 columns wide
    private static void setTile(int row, int column, int value) {
        // Rows are stored one after another, so column must be 0 to 18: row 2, column 3 is index
        // 41.
        tileMap[row * 19 + column] = (short) value;
    }

    private static void startEffect(int type, int param, int to, int duration) {
        // The running effect is stopped even when the new one is rejected below.
        stopEffect();
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                effectProgress = 0;
                effectParam = param;
                break;
            case 5:
            case 6:
                // A fade between equal values does nothing, so no effect is left running.
                if (param == to) {
                    return;
                }
                effectFrom = param;
                effectTo = to;
                break;
            default:
                return;
        }
        effectType = type;
        effectDuration = duration;
        // Only entities in entityList get the new effect, while stopEffect resets flagged entities
        // across the whole entities array.
        for (int index = 0; index < entityCount; index++) {
            applyEffect(entityList[index]);
        }
    }

    private static void stopEffect() {
        if (effectType == -1) {
            return;
        }
        for (int entity = 0; entity < entities.length; entity++) {
            short[] data;
            int flags;
            // Only entities flagged 0x40 take part in effects.
            if ((data = entities[entity]) != null && data.length != 0 && ((flags = getAttribute(entity, 2)) & 0x40) != 0) {
                setEffectState(entity, 0);
            }
        }
        effectType = -1;
    }

    private static void setEffectFlag(int entity, boolean enabled) {
        int flags = getAttribute(entity, 2);
        int newFlags;
        if (enabled) {
            newFlags = flags | 0x40;
        } else {
            newFlags = flags & ~0x40;
        }
        setAttribute(entity, 2, newFlags);
        // A running effect is applied at once, so a newly flagged entity doesn't wait for the next
        // effect.
        if (effectType != -1) {
            applyEffect(entity);
        }
    }

    private static void spawnMover(int template, int data, int x, int y, int attribute4, int data0, int data1, int data2) {
        int freeSlot = -1;
        // A slot is free when its entity value is negative. When all 3 are taken, nothing is
        // created.
        for (int slot = 0; slot < 3; slot++) {
            if (movers[slot * 5] < 0) {
                freeSlot = slot;
                break;
            }
        }
        if (freeSlot < 0) {
            return;
        }
        int entity;
        setAttribute(entity = createEntity(-1, entityTemplates[template], x, y), 4, attribute4);
        setAttribute(entity, 5, 7);
        placeEntity(entity, currentOwner, false, -1, -1, true);
        int offset = freeSlot * 5;
        movers[offset] = (short) entity;
        movers[offset + 1] = (short) data;
        movers[offset + 2] = (short) data0;
        movers[offset + 3] = (short) data1;
        movers[offset + 4] = (short) data2;
    }

    private static void spawnTransient(int template, int x, int y, int attribute4, int setFlags, int clearFlags) {
        int entity;
        setAttribute(entity = createEntity(-1, entityTemplates[template], x, y), 4, attribute4);
        int flags;
        int combined;
        // Clearing comes after setting, so a bit in both masks ends up cleared.
        setAttribute(entity, 2, (combined = (flags = getAttribute(entity, 2)) | setFlags) & ~clearFlags);
        placeEntity(entity, currentOwner, false, -1, -1, true);
        // the oldest entry in the ring is removed to make room
        if (transients[transientIndex] >= 0) {
            removeEntity(transients[transientIndex]);
        }
        transients[transientIndex] = (short) entity;
        // The index wraps from 11 back to 0.
        transientIndex = (transientIndex + 1) % 12;
    }

    private static void removeTransients(int type) {
        for (int index = 0; index < 12; index++) {
            if (transients[index] >= 0 && getAttribute(transients[index], 0) == type) {
                removeEntity(transients[index]);
                // Marking the slot -1 keeps spawnTransient from removing the entity a second time.
                transients[index] = -1;
            }
        }
    }

    private static void collectTargets() {
        int offset = 0;
        int slot = 0;
        // Every slot is cleared first, so entities that no longer qualify drop out.
        while (slot < 15) {
            targets[offset] = -1;
            slot++;
            offset += 4;
        }
        int targetOffset = 0;
        int count = 0;
        for (int entity = 0; entity < entities.length; entity++) {
            short[] data;
            int flags;
            int extraFlags;
            if ((data = entities[entity]) != null && data.length != 0 && ((flags = getAttribute(entity, 2)) & 0x200) == 0 && getAttribute(entity, 1) == currentOwner
                    && ((extraFlags = getAttribute(entity, 13)) & 0x80) != 0 && (flags & 2) == 0) {
                // At most 15 targets are kept, and later matches are ignored.
                if (count >= 15) {
                    return;
                }
                targets[targetOffset] = (short) entity;
                targets[targetOffset + 1] = -1;
                targets[targetOffset + 2] = (short) getCoordinate(entity, 4);
                targets[targetOffset + 3] = (short) getCoordinate(entity, 5);
                targetCooldowns[count] = 0;
                targetOffset += 4;
                count++;
            }
        }
    }

    private static int findTarget(int start, int mask) {
        for (int slot = start; slot < 15; slot++) {
            short entity;
            // The slot's mask must be a subset of the given mask. A slot still at -1 from
            // collectTargets only matches a mask of -1.
            if ((entity = targets[slot << 2]) >= 0 && getAttribute(entity, 1) == currentOwner && (mask | targets[(slot << 2) + 1]) == mask) {
                return slot;
            }
        }
        return -1;
    }

    // picks a random target slot, preferring ones near the selected entity and ones with attribute 5 at zero
    private static int pickTarget() {
        int originX = selectedEntity >= 0 ? getCoordinate(selectedEntity, 4) : 0;
        int originY = selectedEntity >= 0 ? getCoordinate(selectedEntity, 5) : 0;
        int bestSlot = -1;
        int bestScore = -1;
        for (int slot = 0; slot < 15; slot++) {
            short entity;
            if ((entity = targets[slot << 2]) >= 0 && getAttribute(entity, 1) == currentOwner && targetCooldowns[slot] <= 0) {
                int score = random(536870911);
                if (selectedEntity >= 0) {
                    int dx = getCoordinate(entity, 4) - originX;
                    int dy = getCoordinate(entity, 5) - originY;
                    int distance;
                    int tiles;
                    // Distance is rounded up to whole 24-pixel tiles, and 0 becomes 1: 25 pixels
                    // gives (25 + 23) / 24 = 2 tiles.
                    if ((tiles = ((distance = sqrt(dx * dx + dy * dy)) + 24 - 1) / 24) <= 0) {
                        tiles = 1;
                    }
                    // The bonus shrinks with distance: 1 tile adds 536870911 / 12 * 12 =
                    // 536870904, and 2 tiles add 536870911 / 13 * 12.
                    score += 536870911 / (tiles + 11) * 12;
                }
                // If the random part stays below 536870911, this bonus outweighs the random and
                // distance parts combined, and the total stays below Integer.MAX_VALUE.
                if (getAttribute(entity, 5) == 0) {
                    score += 1073741823;
                }
                if (score > bestScore) {
                    bestSlot = slot;
                    bestScore = score;
                }
            }
        }
        return bestSlot;
    }

    private static int getTargetValue(int slot, int offset) {
        return targets[(slot << 2) + offset];
    }

    private static boolean isTarget(int entity) {
        // Empty target slots hold -1, so a negative entity never counts as a target.
        if (entity < 0) {
            return false;
        }
        for (int slot = 0; slot < 15; slot++) {
            short target;
            if ((target = targets[slot << 2]) == entity) {
                return true;
            }
        }
        return false;
    }

    private static void setTargetMask(int slot, int mask) {
        targets[(slot << 2) + 1] = (short) mask;
    }

    private static void setTargetCooldown(int entity, int cooldown) {
        for (int slot = 0; slot < 15; slot++) {
            short target;
            // Every slot holding the entity gets the cooldown.
            if ((target = targets[slot << 2]) == entity) {
                targetCooldowns[slot] = cooldown;
            }
        }
    }

    private static void processRespawns(int delay) {
        long currentTimeMillis = System.currentTimeMillis();
        for (int index = 0; index < respawnCount; index++) {
            short unit;
            if (getAttribute(unit = respawnPairs[(index << 1) + 1], 1) != currentOwner) {
                // With a positive delay, a pending respawn is only pulled forward to at most now +
                // delay, and the unit is skipped this pass. With a delay of zero or less, it
                // respawns at once.
                if (delay > 0 && respawnTimes[index] > currentTimeMillis) {
                    if (currentTimeMillis + delay < respawnTimes[index]) {
                        respawnTimes[index] = currentTimeMillis + delay;
                    }
                    continue;
                }
                short spawner;
                int tileColumn = getCoordinate(spawner = respawnPairs[index << 1], 4) / 24;
                int tileRow = getCoordinate(spawner, 5) / 24;
                int startColumn = tileColumn;
                // The unit goes to the centre of the spawner's tile: a spawner x of 50 gives
                // column 2, so x is 60.
                int x = tileColumn * 24 + 12;
                int y = rowToY(tileRow);
                setPosition(unit, x, y);
                setAttribute(unit, 4, getAttribute(spawner, 4));
                setAttribute(unit, 5, getAttribute(spawner, 5));
                refreshEntity(unit);
                int type = getAttribute(unit, 0);
                short[] template = entityTemplates[type];
                // Attributes 2, 13 and 7 come back from the type's template, and attribute 13 also
                // takes the spawner's attribute 15 bits.
                setAttribute(unit, 2, template[2]);
                setAttribute(unit, 13, template[13] | getAttribute(spawner, 15));
                setAttribute(unit, 7, template[7]);
                assignOwner(unit, currentOwner);
                // Target slots that hold this unit follow it to its new position and become
                // pickable again.
                for (int slot = 0; slot < 15; slot++) {
                    int offset = slot << 2;
                    if (targets[offset] == unit) {
                        targets[offset + 2] = (short) x;
                        targets[offset + 3] = (short) y;
                        targetCooldowns[slot] = 0;
                    }
                }
            }
            // Units still owned by currentOwner, and units just respawned, have their pending time
            // cleared.
            respawnTimes[index] = Long.MAX_VALUE;
        }
    }

    private static void showMessage(char[] text, int style, int x, int y, int duration) {
        messages[messageIndex] = text;
        int offset = messageIndex << 2;
        messageData[offset] = 0;
        messageData[offset + 1] = x;
        messageData[offset + 2] = y;
        messageData[offset + 3] = duration;
        // The three message slots are reused in turn, overwriting the oldest.
        messageIndex = (messageIndex + 1) % 3;
    }

    private static void setAttributeInArea(int x, int y, int width, int height, int value) {
        for (int index = 0; index < objectCount; index++) {
            short entity;
            int flags;
            int extraFlags;
            if (getAttribute(entity = objectList[index], 1) == currentOwner && ((flags = getAttribute(entity, 2)) & 0x200) == 0 && ((extraFlags = getAttribute(entity, 13)) & 0x200) != 0) {
                int entityX = getCoordinate(entity, 4);
                int entityY = getCoordinate(entity, 5);
                // The area is half-open: x must be below x + width. The entity is refreshed only
                // when setAttribute returns true.
                if (entityX >= x && entityX < x + width && entityY >= y && entityY < y + height && setAttribute(entity, 4, value)) {
                    refreshEntity(entity);
                }
            }
        }
    }
}
