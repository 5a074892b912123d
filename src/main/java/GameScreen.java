import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas implements Runnable {
    private static int energy;
    private static int frameCount;
    private static short[] candidateIds;
    private static int currentSlot;
    private static short[] slotCodes;
    private static int focusEntity;
    private static int maxEnergy;
    private static int activeCount;
    private static int bufferOffset;
    private static short[] objectSlots;
    private static int scratchCount;
    private static int lastObject = -1;
    private static short[] trackSlots;
    private static short[] ruleSlots;
    private static int pendingObject;
    private static int activeEvent;
    private static short[] doorSlots;
    private static int[] aiBuffer;
    private static int pauseDepth;
    private static int idleFrames = 0;
    private static int[] palette = {1579319, 1966636, 1054222, 4857090};
    private static int[] activeIds = new int[50];
    private static int[] endTimes = new int[50];
    private static boolean[] entityActive = new boolean[50];
    private static int slotCount = 0;
    private static int[] layerIndices = new int[4];
    private static int[] entityX = new int[50];
    private static int[] distanceBuffer = new int[50];
    private static int[] pendingValues = new int[50];
    private static int[] itemKeys = new int[50];
    private static boolean[] entityVisible = new boolean[50];
    private static boolean[] dyingFlags = new boolean[50];
    private static int[][] layerData = new int[4][];
    private static short[] attackTable;
    private static short[] defenseTable;
    private static short[] frameData3;
    private static short[] frameData4;
    private static short[] frameData5;
    private static short[] costStat;
    private static byte[] blockStates;
    private static int tickCount = 0;
    private static byte[] animData;
    private static short cursorId;
    private static short cardId;
    private static Image spriteSheet;
    private static int playerX;
    private static int playerY;
    private static int scrollMaxX;
    private static int scrollMaxY;
    private static int activeTool;
    private static boolean[] dirtyFlags;
    private static RecordStore recordStore;
    private static short[][] effectPool;
    private static Player musicPlayer;

    /**
     * Moves an actor one step for a direction code: 1-4 are up, right, down and left, and 5-8 are
     * diagonals. If the actor hits something it tries to start a link, or slides sideways toward a
     * gap. Facing values are 0 up, 1 right, 2 down and 3 left.
     */
    private static void moveActor(int actor, int dirCode, int maxDx, int maxDy, int minX, int maxX, int minY, int maxY, int preferredDir, int stateCode, int speed) {
        int flags = getSpriteField(actor, 2);
        // Bit 0x10 without 0x40 halves the step. With speed 1 the straight steps are 4/3 normally
        // and 2/2 crouched, and the diagonal steps are 3/2 and 1/1.
        boolean crouching = (flags & 0x10) != 0 && (flags & 0x40) == 0;
        int bigStepX = (crouching ? 2 : 4) * speed;
        int bigStepY = (crouching ? 2 : 3) * speed;
        int smallStepX = (crouching ? 1 : 3) * speed;
        int smallStepY = (crouching ? 1 : 2) * speed;
        int dx = 0;
        int dy = 0;
        int dir = -1;
        int side = -1;
        switch (dirCode) {
            case 1:
                dy = 0 - bigStepY;
                dir = 0;
                side = 0;
                break;
            case 2:
                dx = bigStepX + 0;
                dir = 1;
                side = 1;
                break;
            case 3:
                dy = bigStepY + 0;
                dir = 2;
                side = 2;
                break;
            case 4:
                dx = 0 - bigStepX;
                dir = 3;
                side = 3;
                break;
            case 5:
                dx = 0 - smallStepX;
                dy = 0 - smallStepY;
                dir = 3;
                // For diagonals, side is the vertical direction, so a blocked diagonal slides
                // along x.
                side = 0;
                break;
            case 6:
                dx = smallStepX + 0;
                dy = 0 - smallStepY;
                dir = 1;
                side = 0;
                break;
            case 7:
                dx = 0 - smallStepX;
                dy = smallStepY + 0;
                dir = 3;
                side = 2;
                break;
            case 8:
                dx = smallStepX + 0;
                dy = smallStepY + 0;
                dir = 1;
                side = 2;
                break;
        }
        if (preferredDir >= 0) {
            dir = preferredDir;
        }
        boolean alignMoveDir = (flags & 32) != 0;
        // Unless field 2 bit 32 is set, a change of facing costs the whole call: the actor turns
        // and does not move.
        if (dir >= 0 && !alignMoveDir && dir != getSpriteField(actor, 4)) {
            setSpriteField(actor, 4, dir);
            if (stateCode >= 0) {
                setSpriteField(actor, 5, stateCode);
            }
            refreshEntityAnimation(actor);
            return;
        }
        if (dx > maxDx) {
            dx = maxDx;
        } else if (dx < -maxDx) {
            dx = -maxDx;
        }
        if (dy > maxDy) {
            dy = maxDy;
        } else if (dy < -maxDy) {
            dy = -maxDy;
        }
        int bounded = clampOffset(actor, dx, dy, minX, maxX, minY, maxY);
        // The two bytes are sign-extended back, so -3 packed as 0xFD comes back as -3. Offsets
        // must stay within -128..127.
        byte outDx = (byte) (bounded >>> 8 & 255);
        byte outDy = (byte) bounded;
        boolean spriteUpdated = false;
        if (outDx != 0 || outDy != 0) {
            // Low 16 bits hold the reachable dx/dy, 0x10000 marks a free step, 0x20000 a started link.
            int freeOffset = findFreeOffset(actor, outDx, outDy);
            // Once a link has started, the actor stays put this step.
            if ((freeOffset & 131072) != 0) {
                outDx = 0;
                outDy = 0;
            } else {
                outDx = (byte) (freeOffset >>> 8 & 255);
                outDy = (byte) freeOffset;
            }
            if ((freeOffset & 65536) == 0 && (freeOffset & 131072) == 0) {
                // Blocked: search sideways for a gap to slide through.
                int startX = getSpriteValue(actor, 4);
                int startY = getSpriteValue(actor, 5);
                int slideDx = 0;
                int slideDy = 0;
                boolean blocked = false;
                switch (side) {
                    case 0:
                    case 2: {
                        slideDx = -1;
                        int checkY = startY + (side == 2 ? 1 : -1);
                        blocked = true;
                        if (checkY >= minY && checkY <= maxY) {
                            // Tries lateral offsets nearest first, alternating -1, +1, -2, +2, and
                            // so on up to ±48, in the row one step ahead.
                            do {
                                int checkX = startX + slideDx;
                                if (checkX >= minX && checkX <= maxX && findObjectAt(actor, checkX, checkY, true, false, true) == 0) {
                                    blocked = false;
                                    break;
                                }
                                slideDx = slideDx < 0 ? -slideDx : -(slideDx + 1);
                            } while (slideDx >= -48);
                        }
                        break;
                    }
                    case 1:
                    case 3: {
                        slideDy = -1;
                        int checkX = startX + (side == 1 ? 1 : -1);
                        blocked = true;
                        if (checkX >= minX && checkX <= maxX) {
                            do {
                                int checkY = startY + slideDy;
                                if (checkY >= minY && checkY <= maxY && findObjectAt(actor, checkX, checkY, true, false, true) == 0) {
                                    blocked = false;
                                    break;
                                }
                                slideDy = slideDy < 0 ? -slideDy : -(slideDy + 1);
                            } while (slideDy >= -48);
                        }
                        break;
                    }
                }
                // Only one step toward the gap is taken, not the whole distance. When blocked,
                // slideDx ends at -49, but slideResult discards it.
                if (slideDx > bigStepX) {
                    slideDx = bigStepX;
                } else if (slideDx < -bigStepX) {
                    slideDx = -bigStepX;
                }
                if (slideDy > bigStepY) {
                    slideDy = bigStepY;
                } else if (slideDy < -bigStepY) {
                    slideDy = -bigStepY;
                }
                int slideResult = blocked ? 262144 : (slideDx & 255) << 8 | slideDy & 255;
                if ((slideResult & 262144) != 0) {
                    outDx = 0;
                    outDy = 0;
                } else {
                    int clampedDelta = clampOffset(actor, (byte) (slideResult >>> 8 & 255), (byte) slideResult, minX, maxX, minY, maxY);
                    outDx = (byte) (clampedDelta >>> 8 & 255);
                    outDy = (byte) clampedDelta;
                }
                if (outDx != 0 || outDy != 0) {
                    int slideFreeOffset = findFreeOffset(actor, outDx, outDy);
                    // A slide is kept only if it is free and did not start a link. Otherwise the
                    // actor stands still.
                    if ((slideFreeOffset & 65536) != 0 && (slideFreeOffset & 131072) == 0) {
                        outDx = (byte) (slideFreeOffset >>> 8 & 255);
                        outDy = (byte) slideFreeOffset;
                    } else {
                        outDx = 0;
                        outDy = 0;
                    }
                }
            }
            if (outDx != 0 || outDy != 0) {
                int currentX = getSpriteValue(actor, 4);
                int currentY = getSpriteValue(actor, 5);
                moveSprite(actor, currentX + outDx, currentY + outDy);
            }
            if (alignMoveDir && (outDx != 0 || outDy != 0)) {
                if (preferredDir < 0) {
                    int absDx = abs(outDx);
                    int absDy = abs(outDy);
                    // Facing follows the real motion. On a tie such as (2,2), the current axis is
                    // kept.
                    if (absDx > absDy || absDx == absDy && absDx > 0 && (dir == 1 || dir == 3)) {
                        dir = outDx > 0 ? 1 : 3;
                    } else if (absDy > absDx || absDy == absDx && absDy > 0 && (dir == 0 || dir == 2)) {
                        dir = outDy > 0 ? 2 : 0;
                    }
                }
                spriteUpdated |= setSpriteField(actor, 4, dir);
            }
        }
        // Without an explicit state, 7 is used when the actor moved and 0 when it did not.
        int finalState = stateCode >= 0 ? stateCode : outDx != 0 || outDy != 0 ? 7 : 0;
        spriteUpdated |= setSpriteField(actor, 5, finalState);
        if (spriteUpdated) {
            refreshEntityAnimation(actor);
        }
    }

    private static int clampOffset(int actor, int dx, int dy, int minX, int maxX, int minY, int maxY) {
        int x = getSpriteValue(actor, 4);
        int y = getSpriteValue(actor, 5);
        if (x + dx < minX) {
            dx = minX - x;
        } else if (x + dx > maxX) {
            dx = maxX - x;
        }
        if (y + dy < minY) {
            dy = minY - y;
        } else if (y + dy > maxY) {
            dy = maxY - y;
        }
        // dx goes in bits 8-15 and dy in bits 0-7. For example, (-3, 2) becomes 0xFD02.
        return (dx & 255) << 8 | dy & 255;
    }

    /**
     * Shrinks (dx, dy) toward zero until findObjectAt reports nothing. The result packs bit 17
     * when a link started, bit 16 when a free offset was found, dx in bits 8-15 and dy in bits
     * 0-7.
     */
    private static int findFreeOffset(int actor, int dx, int dy) {
        int outDx = dx;
        int outDy = dy;
        int x = getSpriteValue(actor, 4);
        int y = getSpriteValue(actor, 5);
        boolean found = true;
        while (findObjectAt(actor, x + dx, y + dy, true, false, false) != 0) {
            // found turns false only when a single orthogonal unit step (or zero) is still
            // occupied. Larger or diagonal steps are shrunk first.
            if (dx < -1 || dx > 1 || dy < -1 || dy > 1 || dx != 0 && dy != 0) {
                // A diagonal with one unit component shrinks the other component. For example,
                // (3,1) goes through (2,1), (1,1) and (0,1).
                if (dx != 0 && dy != 0 && (dx >= -1 && dx <= 1 || dy >= -1 && dy <= 1)) {
                    if (dy >= -1 && dy <= 1) {
                        if (dx > 0) {
                            --dx;
                        } else if (dx < 0) {
                            ++dx;
                        }
                    } else if (dy > 0) {
                        --dy;
                    } else if (dy < 0) {
                        ++dy;
                    }
                } else {
                    if (dx > 0) {
                        --dx;
                    } else if (dx < 0) {
                        ++dx;
                    }
                    if (dy > 0) {
                        --dy;
                        continue;
                    }
                    if (dy < 0) {
                        ++dy;
                    }
                }
                continue;
            }
            found = false;
            break;
        }
        // If a diagonal collapsed onto an axis, the search reruns from the original offset,
        // emptying x before y. The rerun's result replaces the first pass. For example, (3,2) is
        // tried as (2,2), (1,2), (0,2) and (0,1).
        if (outDx != 0 && outDy != 0 && (dx == 0 || dy == 0)) {
            dx = outDx;
            dy = outDy;
            found = true;
            while (findObjectAt(actor, x + dx, y + dy, true, false, false) != 0) {
                if (dx < -1 || dx > 1 || dy < -1 || dy > 1 || dx != 0 && dy != 0) {
                    if (dx > 0) {
                        --dx;
                        continue;
                    }
                    if (dx < 0) {
                        ++dx;
                        continue;
                    }
                    if (dy > 0) {
                        --dy;
                        continue;
                    }
                    if (dy < 0) {
                        ++dy;
                        continue;
                    }
                    continue;
                }
                found = false;
                break;
            }
        }
        // exactPath means the whole requested offset was free.
        boolean exactPath = found && dx == outDx && dy == outDy;
        boolean linkTarget = false;
        // The link is first attempted at the requested target. After a shortened but free move, it
        // is attempted again at the reached spot, this time ignoring flag 1024.
        if (found || (getSpriteField(actor, 2) & 32) == 0 || findObjectAt(actor, x + dx, y + dy, false, false, false) == 0) {
            linkTarget = tryLinkObjects(actor, x + outDx, y + outDy, exactPath);
        }
        if (!linkTarget && !exactPath && found) {
            linkTarget = tryLinkObjects(actor, x + dx, y + dy, true);
        }
        return (linkTarget ? 131072 : 0) | (found ? 65536 : 0) | (dx & 255) << 8 | dy & 255;
    }

    /**
     * Walks each object findTargetObject reports at (x, y) and links the first pair that
     * qualifies. Returns false when the list is exhausted.
     */
    private static boolean tryLinkObjects(int actor, int x, int y, boolean byGroup) {
        int start = 0;
        while (true) {
            int target = findTargetObject(actor, x, y, start, true, false, false);
            if (target == -1) {
                return false;
            }
            start = target + 1;
            int actorFlags = getSpriteField(actor, 13);
            int targetFlags = getSpriteField(target, 13);
            // Unless byGroup is set, flag 1024 on either side rules the pair out.
            if (byGroup || (actorFlags & 1024) == 0 && (targetFlags & 1024) == 0) {
                int tempTarget;
                int tempActorFlags;
                boolean swapped = (actorFlags & 16) != 0;
                if (swapped) {
                    // The swap carries over into the following search rounds.
                    tempTarget = actor;
                    tempActorFlags = actorFlags;
                    actor = target;
                    actorFlags = targetFlags;
                    target = tempTarget;
                    targetFlags = tempActorFlags;
                }
                // Only actors with flag 8 link. The target needs field 7 >= 0, and neither side
                // may already carry bit 4. While an event is active, the focus and pending objects
                // are excluded.
                if ((actorFlags & 8) != 0) {
                    int linkIndex = getSpriteField(target, 7);
                    if (linkIndex >= 0 && (actorFlags & 4) == 0 && (targetFlags & 4) == 0 && (activeEvent == -1 || actor != focusEntity && target != focusEntity && actor != pendingObject && target != pendingObject)) {
                        setSpriteField(actor, 13, actorFlags | 4);
                        // Both sides get bit 4, and the target also gets bit 256. A target with
                        // bit 32 triggers saveGameState.
                        int actorCornerState = targetFlags |= 4;
                        setSpriteField(target, 13, actorCornerState |= 256);
                        if ((actorCornerState & 32) != 0) {
                            saveGameState(-1, -1, -1);
                        }
                        int slot = findFreeThread();
                        effectPool[slot][3] = (short) actor;
                        effectPool[slot][2] = (short) target;
                        effectPool[slot][4] = (short) linkIndex;
                        effectPool[slot][5] = (short) (swapped ? 1 : 0);
                        startThread(18, false, slot, true);
                        return true;
                    }
                }
            }
        }
    }

    /**
     * Clears the bit 4 link mark set by tryLinkObjects. A negative index is skipped.
     */
    private static void clearLinkFlags(int first, int second) {
        if (first >= 0) {
            setSpriteField(first, 13, getSpriteField(first, 13) & -5);
        }
        if (second >= 0) {
            setSpriteField(second, 13, getSpriteField(second, 13) & -5);
        }
    }

    private static void shiftActors(int dx, int dy) {
        // The loop walks a copy, so it visits the entries as they were on entry even if the calls
        // below change candidateIds.
        short[] actors = new short[frameCount];
        System.arraycopy((Object) candidateIds, (int)0, (Object)actors, (int)0, (int)frameCount);
        for (int i = 0; i < actors.length; ++i) {
            int actor = actors[i];
            if (getSpriteField(actor, 3) < 0) continue;
            if (getSpriteField(actor, 1) != activeTool) continue;
            int left = getSpriteValue(actor, 4) + getSpriteField(actor, 9);
            int top = getSpriteValue(actor, 5) + getSpriteField(actor, 10);
            int width = getSpriteField(actor, 11);
            int height = getSpriteField(actor, 12);
            // The box is the position plus the field 9/10 offset, with the field 11/12 size. It
            // must stay within 0..cursorId by 0..cardId. Bit 128 from findObjectAt also stops the
            // move.
            boolean canMove = left + dx >= 0 && left + dx + width <= cursorId && top + dy >= 0 && top + dy + height <= cardId;
            if (canMove) {
                int newX = getSpriteValue(actor, 4) + dx;
                int newY = getSpriteValue(actor, 5) + dy;
                int target = findObjectAt(actor, newX, newY, false, false, false);
                canMove = (target & 128) == 0;
            }
            if (!canMove) {
                int j;
                boolean handled = false;

                // An actor that cannot move is removed if it sits in trackSlots (stride 5) or
                // ruleSlots. Otherwise it is handed to thread 19.
                for(j = 0; j < 3; ++j) {
                    int index = j * 5;
                    if (trackSlots[index] == actor) {
                        removeObject(actor);
                        trackSlots[index] = -1;
                        handled = true;
                        break;
                    }
                }

                if (!handled) {
                    for(j = 0; j < 12; ++j) {
                        if (ruleSlots[j] == actor) {
                            removeObject(actor);
                            ruleSlots[j] = -1;
                            handled = true;
                            break;
                        }
                    }
                }

                if (!handled) {
                    int slot = findFreeThread();
                    effectPool[slot][2] = (short)actor;
                    effectPool[slot][5] = 0;
                    startThread(19, true, slot, false);
                }
                continue;
            }
            moveSprite(actor, getSpriteValue(actor, 4) + dx, getSpriteValue(actor, 5) + dy);
            // The focus actor drags the view and scroll bounds by the same amount.
            if (actor == focusEntity) {
                playerX += dx;
                playerY += dy;
                scrollMaxX += dx;
                scrollMaxY += dy;
            }
            // objectSlots has stride 19. Fields 10/11 and 13/14 are coordinate pairs that move
            // with the actor.
            for (int j = 0; j < 16; ++j) {
                int base = j * 19;
                if (objectSlots[base] != actor) continue;
                objectSlots[base + 10] = (short)(objectSlots[base + 10] + (short)dx);
                objectSlots[base + 11] = (short)(objectSlots[base + 11] + (short)dy);
                objectSlots[base + 13] = (short)(objectSlots[base + 13] + (short)dx);
                objectSlots[base + 14] = (short)(objectSlots[base + 14] + (short)dy);
            }
            for (int j = 0; j < 15; ++j) {
                int base = j << 2;
                if (doorSlots[base] != actor) continue;
                doorSlots[base + 2] = (short)(doorSlots[base + 2] + (short)dx);
                doorSlots[base + 3] = (short)(doorSlots[base + 3] + (short)dy);
            }
        }
        // Positions changed, so the candidate order is rebuilt.
        sortCandidates(true);
    }

    private static void beginBusy() {
        ++pauseDepth;
    }

    private static void endBusy() {
        // Extra endBusy calls cannot drive the depth below zero.
        if (--pauseDepth < 0) {
            pauseDepth = 0;
        }
    }

    private static void loadStatTables() {
        // Only attackTable is checked, so all seven tables count as loaded once it is set.
        if (attackTable != null) {
            return;
        }
        openResource("/stats.bin");
        attackTable = (short[])readArray(openStream((String)null, (int)0), (int)2, (int)2);
        defenseTable = (short[])readArray(openStream((String)null, (int)1), (int)2, (int)2);
        frameData3 = (short[])readArray(openStream((String)null, (int)2), (int)2, (int)2);
        frameData4 = (short[])readArray(openStream((String)null, (int)3), (int)2, (int)2);
        frameData5 = (short[])readArray(openStream((String)null, (int)4), (int)2, (int)2);
        costStat = (short[])readArray(openStream((String)null, (int)5), (int)2, (int)2);
        blockStates = (byte[])readArray(openStream((String)null, (int)6), (int)1, (int)1);
        closeResource();
    }

    /**
     * Appends an entry and returns its index. The parallel arrays hold 50 entries, so a 51st add
     * overflows them.
     */
    private static int addSlot(int slot, boolean flag) {
        activeIds[slotCount] = slot;
        endTimes[slotCount] = getSpriteValue(slot, 9);
        entityActive[slotCount] = flag;
        entityX[slotCount] = -1;
        distanceBuffer[slotCount] = -1;
        pendingValues[slotCount] = -1;
        itemKeys[slotCount] = -1;
        entityVisible[slotCount] = false;
        dyingFlags[slotCount] = false;
        return slotCount++;
    }

    /**
     * Removes the first entry for slot by moving the last entry into its place, so order is not
     * kept. An unknown slot changes nothing. When the last entry itself is removed, it copies onto
     * itself and is then reset.
     */
    private static void removeSlot(int slot) {
        for (int i = 0; i < slotCount; ++i) {
            if (activeIds[i] != slot) continue;
            // Move the last entry into the freed position.
            entityActive[i] = entityActive[--slotCount];
            activeIds[i] = activeIds[slotCount];
            entityX[i] = entityX[slotCount];
            distanceBuffer[i] = distanceBuffer[slotCount];
            pendingValues[i] = pendingValues[slotCount];
            itemKeys[i] = itemKeys[slotCount];
            entityVisible[i] = entityVisible[slotCount];
            endTimes[i] = endTimes[slotCount];
            dyingFlags[i] = dyingFlags[slotCount];
            entityX[slotCount] = -1;
            distanceBuffer[slotCount] = -1;
            pendingValues[slotCount] = -1;
            itemKeys[slotCount] = -1;
            dyingFlags[slotCount] = false;
            entityVisible[slotCount] = false;
            endTimes[slotCount] = -1;
            return;
        }
    }

}
