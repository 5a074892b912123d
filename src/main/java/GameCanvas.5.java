import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int scrollX;
    private static int scrollY;
    private static short[] levelData;
    private static short[] tileData;
    private static int tickCount;
    private static int stepCount;
    private static int phase;
    private static Image backgroundImage;
    private static Image foregroundImage;
    private static Image overlayImage;
    private static Image frameImage;
    private static int sceneImageCount;
    private static int[] scenePixels;
    private static int activeCount = 0;
    private static int[] palette = {1579319, 1966636, 1054222, 4857090};
    private static int[] slotEntities = new int[50]; // entity held by each slot
    private static boolean[] slotOwned = new boolean[50];
    private static int slotCount = 0;
    private static int[] slotAltCommandIds = new int[50];
    private static int[] slotMirrorCommandIds = new int[50];
    private static int[] slotCommandIds = new int[50];
    private static int[] slotGroupIds = new int[50];
    private static boolean[] hiddenFlags = new boolean[50];
    private static boolean[] slotLinked = new boolean[50];
    private static int[][] slotGroups = new int[4][];
    private static int attachedEntity = -1;
    private static int sideEntity = -1;
    private static int[] mirrorEntities = new int[4];
    private static int commandCount;
    private static short[][] commands;
    private static boolean sceneLoaded = false;
    private static int runtimeType = -1;
    private static int scrollOffset = 0;
    private static int scrollTimer = 0;
    private static Image transitionImage;
    private static int[] transitionPixels;
    private static int[] transitionBuffer;
    private static boolean blinking;
    private static int blinkTimer;
    private static byte[] entityData;
    private static byte[] entityFlags;
    private static Image iconImage;
    private static short[][] entityTemplates;
    private static short[][] entities;
    private static short[] config;
    private static int entityOffsetX;

    // Runs one script command; returns its index in the command list, or -1 if it was not kept.
    private static int processCommand(short[] command) {
        // Types 8, 9, 11, 21 and 19 act at once and never enter the command list, so they return
        // -1 and leave commandCount unchanged.
        switch (command[0]) {
            case 8:
            case 9:
            case 11:
            case 21:
                runtimeType = command[0];
                transitionPixels = null;
                transitionBuffer = null;
                transitionImage = null;
                return -1;

            case 19:
                if (command[3] == 0) {
                    runtimeType = 19;
                    // Every slot starts hidden; only slot command[1] and the slots whose bit is
                    // set in command[2] stay visible.
                    for (int i = 0; i < hiddenFlags.length; i++) hiddenFlags[i] = true;
                    hiddenFlags[command[1]] = false;
                    short bitmask = command[2];
                    // The mask is a sign-extended short, so when its bit 15 is set, every j from
                    // 15 upward also matches.
                    for (int j = 0; j < config[48]; j++) {
                        if ((bitmask & (1 << j)) != 0) hiddenFlags[j] = false;
                    }
                    transitionPixels = null;
                    transitionBuffer = null;
                    transitionImage = null;
                    blinking = false;
                } else if (command[3] == 1) {
                    blinking = true;
                    blinkTimer = 0;
                } else if (command[3] == -1) {
                    blinking = false;
                }
                return -1;
        }

        int index;
        // The list is created on first use and again after resetScene sets it to null.
        if (commands == null) {
            commands = new short[40][];
            commandCount = 0;
        }
        index = commandCount++;
        commands[index] = command;

        switch (command[0]) {
            case 0: {
                // Type 0 gets a fifth entry, so it needs at least four entries of its own.
                short ext[] = new short[5];
                System.arraycopy(commands[index], 0, ext, 0, 4);
                commands[index] = ext;
                ext[4] = (short) randomInt(2);

                // all commands of type 0 share the average duration
                int count = 1;
                // Every stored type 0 command gets the truncated mean duration; 10, 15 and 30 give
                // 55 / 3 = 18.
                int totalDuration = ext[3];
                for (int i = 0; i < index; i++) {
                    if (commands[i][0] == 0) {
                        count++;
                        totalDuration += commands[i][3];
                    }
                }
                // Only the earliest type 0 command with a fifth entry gets 1; all later ones get
                // 0, whatever randomInt returned.
                int polarity = 1;
                for (int i = 0; i <= index; i++) {
                    if (commands[i][0] == 0) {
                        commands[i][3] = (short) (totalDuration / count);
                        if (commands[i].length > 4) {
                            if (polarity != 0) {
                                commands[i][4] = 1;
                                polarity = 0;
                            } else {
                                commands[i][4] = 0;
                            }
                        }
                    }
                }
                break;
            }

            case 4: {
                short srcEnt = command[1];
                short aIndex = command[2];
                short textId = command[3];
                int baseX = getEntityValue(srcEnt, 4);
                int baseY = getEntityValue(srcEnt, 5);
                int linkedId = createEntity((int) textId, (short[]) null, baseX, baseY);
                // Types 61 and 78 become attachedEntity and do not get flag 32; every other type
                // gets flag 32.
                if (textId == 61) {
                    attachedEntity = linkedId;
                    baseY -= getEntityValue(srcEnt, 9) + getEntityValue(linkedId, 9);
                } else if (textId == 54 || textId == 57) {
                    setEntityFlag(linkedId, 32, true);
                } else if (textId == 58) {
                    // The shift rounds toward negative infinity, so a difference of -5 moves by
                    // -3, while the /2 used for type 78 gives -2.
                    baseY += (getEntityValue(linkedId, 9) - getEntityValue(srcEnt, 9)) >> 1;
                    setEntityFlag(linkedId, 32, true);
                } else if (textId == 52) {
                    baseY += (getEntityValue(linkedId, 9) - getEntityValue(srcEnt, 9)) >> 1;
                    setEntityFlag(linkedId, 32, true);
                } else if (textId == 74) {
                    baseY -= getEntityValue(srcEnt, 9) - (getEntityValue(srcEnt, 9) >> 2);
                    setEntityFlag(linkedId, 32, true);
                } else if (textId == 71) {
                    baseX += getEntityValue(srcEnt, 8) >> 2;
                    baseY -= getEntityValue(srcEnt, 9) >> 3;
                    setEntityFlag(linkedId, 32, true);
                } else if (textId == 46) {
                    baseX -= getEntityValue(srcEnt, 8) + (getEntityValue(linkedId, 8) >> 2);
                    baseY -= getEntityValue(srcEnt, 9) + (getEntityValue(linkedId, 9) >> 2);
                    setEntityFlag(linkedId, 32, true);
                } else if (textId == 78) {
                    baseY -= (getEntityValue(srcEnt, 9) - getEntityValue(linkedId, 9)) / 2;
                    attachedEntity = linkedId;
                } else {
                    setEntityFlag(linkedId, 32, true);
                }
                setEntityValue(linkedId, 4, baseX);
                setEntityValue(linkedId, 5, baseY);
                int slot = addSlot(linkedId, true);
                // For types 54 and 57 the index goes to the alternate table instead.
                if (textId != 54 && textId != 57) {
                    slotCommandIds[slot] = aIndex;
                } else {
                    slotAltCommandIds[slot] = aIndex;
                }
                // one-shot command, not kept in the list
                commands[--commandCount] = null;
                return -1;
            }

            case 10:
                // The walk stops at the first -1, so only entries packed at the front are removed.
                for (int i = 0; i < mirrorEntities.length && mirrorEntities[i] != -1; i++) {
                    int entityId = mirrorEntities[i];
                    entities[entityId] = null;
                    removeEntity(mirrorEntities[i]);
                    // Clearing attachedEntity here keeps the check below from removing the same
                    // entity a second time.
                    if (mirrorEntities[i] == attachedEntity) attachedEntity = -1;
                    mirrorEntities[i] = -1;
                }
                if (attachedEntity != -1) {
                    int entityId = attachedEntity;
                    entities[entityId] = null;
                    removeEntity(attachedEntity);
                    attachedEntity = -1;
                }
                break;

            case 13: {
                short sourceId = command[1];
                short groupId = command[2];
                int entityId = createEntity((int) command[3], (short[]) null,
                        getEntityValue(sourceId, 4) + entityOffsetX, getEntityValue(sourceId, 5));
                int slot = addSlot(entityId, true);
                slotCommandIds[slot] = groupId;
                slotGroupIds[slot] = groupId;
                break;
            }

            case 14: {
                short instanceID = command[2];
                for (int i = 0; i < 50; i++) {
                    // All 50 slots are scanned, not just slotCount; a slot holding entity 0 is
                    // skipped, and the slot entries themselves stay.
                    if (slotGroupIds[i] == instanceID && slotEntities[i] != 0) {
                        int entityId = slotEntities[i];
                        removeEntity(entityId);
                        entities[entityId] = null;
                    }
                }
                break;
            }

            case 15: {
                short mirrorOf = command[1];
                short bIndex = command[2];

                int linkedId = createEntity(-1, entityTemplates[command[3]], 0, 0);
                initEntity(linkedId, -1, false, -1, -1, false);

                // If all four mirror places are taken, the new entity is not recorded there but
                // still becomes attachedEntity.
                for (int i = 0; i < mirrorEntities.length; i++) {
                    if (mirrorEntities[i] == -1) {
                        mirrorEntities[i] = linkedId;
                        break;
                    }
                }

                attachedEntity = linkedId;
                // Property 7 is set 216 below mirrorOf's; for type 17 it is 288 above.
                setEntityProperty(linkedId, 7, getEntityProperty(mirrorOf, 7) - 216);
                setEntityProperty(linkedId, 9, getEntityProperty(mirrorOf, 9));

                int slot = addSlot(linkedId, true);
                slotLinked[slot] = true;
                slotMirrorCommandIds[slot] = bIndex;
                break;
            }

            case 16:
                for (int part = 0; part < mirrorEntities.length; part++) {
                    // Only entries for which setting property 5 returns true are released and
                    // cleared; the rest stay for a later type 16.
                    if (mirrorEntities[part] != -1 && setEntityProperty(mirrorEntities[part], 5, 1)) {
                        releaseEntity(mirrorEntities[part]);
                        setEntityFlag(mirrorEntities[part], 32, true);
                        mirrorEntities[part] = -1;
                    }
                }
                break;

            case 17: {
                short mirrorOf = command[1];
                short aIndex = command[2];

                int linkedId = createEntity(-1, entityTemplates[command[3]], 0, 0);
                initEntity(linkedId, -1, false, -1, -1, false);

                sideEntity = linkedId;
                setEntityProperty(linkedId, 7, getEntityProperty(mirrorOf, 7) + 288);
                setEntityProperty(linkedId, 9, getEntityProperty(mirrorOf, 9));

                int slot = addSlot(linkedId, true);
                slotLinked[slot] = true;
                slotCommandIds[slot] = aIndex;
                break;
            }

            case 18:
                // sideEntity stays set when setting property 5 returns false, so a later type 18
                // can retry it.
                if (sideEntity != -1 && setEntityProperty(sideEntity, 5, 1)) {
                    releaseEntity(sideEntity);
                    setEntityFlag(sideEntity, 32, true);
                    sideEntity = -1;
                }
                break;
        }

        return index;
    }

    private static void resetScene() {
        // Only slots created as owned have their entity dropped; the others keep it.
        for (int i = 0; i < slotCount; i++) {
            if (slotOwned[i]) {
                int entityId = slotEntities[i];
                entities[entityId] = null;
            }
        }
        slotCount = 0;
        foregroundImage = null;
        backgroundImage = null;
        overlayImage = null;
        frameImage = null;
        sceneImageCount = 0;
        scenePixels = null;
        sceneLoaded = false;
        // Dropping the list makes the next kept command start a fresh 40-entry list at index 0.
        commands = null;
        commandCount = 0;
        resetEffects();
        setInputLocked(false);
        scrollTimer = 0;
        scrollOffset = 0;
    }
}
