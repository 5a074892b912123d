/*
 * Runs a turn-based battle scene and a tile-based room of movable objects, with all state held in
 * static fields that CanvasHost and SpriteAnimator also read and write. For battles, initBattle
 * loads images and stats and places units on a small grid, and queueCommand collects effect
 * commands that drawBattle renders on every call. updateBattle advances a numbered state machine,
 * and chooseTarget and chooseArea run their own blocking input loops until a key ends them. For
 * rooms, initObjects must allocate the per-room tables before loadRoom and loadObjects create
 * sprites from a data stream. updateRoom then moves the player, projectiles, movers and pushed
 * blocks through moveObject, clampStep and resolveStep, and triggerContact queues script events
 * when sprites touch. A depth-sorted visible list, kept by rebuildVisibleList, updateVisibility
 * and sortVisibleList, sets draw order and marks the overlap areas that need redrawing.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game {
    public static Image titleImage;
    public static Image backgroundImage;
    public static Image overlayImage;
    public static Image frameImage;
    public static int imageIndex;
    /**
     * One seed per 8 pixels of canvas width, built in initBattle only when overlayImage loaded.
     * The low part is 256 plus nextRandom(1180). Because + binds tighter than <<, the whole sum of
     * level and a random term is shifted into the upper 16 bits, so two values travel in one int.
     * updateBattle refills both halves the same way, using nextRandom(2048) for the upper term,
     * when the zoom tweens are cut short.
     */
    public static int[] particleSeeds;
    public static int stageIndex = 0;
    public static final int[] paletteA = {2698293, 3156530, 2831909, 5448453};
    public static final int[] paletteB = {5660009, 7100267, 3886386, 8536603};
    public static final int[] paletteC = {1579319, 1966636, 1054222, 4857090};
    public static final int[] paletteD = {5662910, 16720978, 1054222, 12469762};
    /**
     * Parallel per-slot tables with room for 50 entries, indexed by the slot number addUnit
     * returns; unitCount is the number in use. Code here treats slots below vars[48] as
     * combatants, split by isEnemy at vars[46], and appends cursors, markers and effect sprites
     * after them. removeUnit fills a hole by moving the last slot into it, so slot numbers of
     * other entries can change.
     */
    public static int[] unitIds = new int[50];
    /**
     * Sprite value 9 cached when a slot is added. evaluateArea and chooseTarget subtract it from a
     * non-enemy unit's y to place a marker above it, and removeUnit writes -1 into the vacated
     * tail slot.
     */
    private static int[] unitTypes = new int[50];
    /**
     * True when clearBattle must release the slot's sprite. drawBattle's status panel leaves out
     * units whose flag is set but still reserves their layout position.
     */
    private static boolean[] unitMarked = new boolean[50];
    /**
     * Two signed bytes per slot, x at 2*slot and y at 2*slot+1, written by drawBattle's kind-1
     * command as random jitter for the units in its bitmask; 100 bytes cover the 50 slots.
     */
    public static byte[] offsetBuffer = new byte[100];
    public static int unitCount = 0;
    /**
     * Identity order 0..n-1 over vars[49]+vars[50] units, built in initBattle.
     */
    public static int[] turnOrder;
    public static boolean[] dirtyFlags;
    /**
     * Slot numbers of the two cursor sprites added in initBattle; their sprite ids also sit in
     * CanvasHost.vars[57] and vars[58], which chooseTarget moves around.
     */
    public static int cursorSlotA;
    public static int cursorSlotB;
    public static int[] slots = new int[4];
    /**
     * Per-slot links that hold a unit index or -1 for none. queueCommand kinds 4, 13, 15 and 17
     * store their target unit in one of them, and addUnit and removeUnit reset them so a reused
     * slot does not inherit a link. moveTargets also ties a kind-47 marker to the downed unit it
     * sits over, which is how updateBattle finds the marker to remove on revival.
     */
    public static int[] targets = new int[50];
    public static int[] attackTargets = new int[50];
    public static int[] moveTargets = new int[50];
    private static int[] linkTargets = new int[50];
    /**
     * Set by the kind-19 command: every slot is flagged, then the acting unit and the units in the
     * command's bitmask are cleared again.
     */
    public static boolean[] dispatched = new boolean[50];
    public static boolean[] ready = new boolean[50];
    /**
     * CanvasHost.randomSeed as captured at initBattle. setResult uses it as the event slot index,
     * and postResult copies it into field 4 of the events it posts.
     */
    private static int savedLevel;
    /**
     * One packed placement per unit: the high byte is the band and the low byte the position
     * within it, as built by placeUnit, and -1 marks a free entry. placeUnit refuses a code that
     * another index already holds, which keeps placements unique.
     */
    public static int[] tileCodes = new int[12];
    /**
     * Three ints per unit: a nonzero flag while its value animates, the starting value, and the
     * goal. updateBattle walks the value from start toward goal during wait states 5 and 9.
     */
    public static int[] timers;
    /**
     * Tables loaded once by loadStats from separate streams of the stats resource; drawRanking
     * reads statsD indexed by the next level.
     */
    public static short[] statsA;
    public static short[] statsB;
    public static short[] statsC;
    public static short[] statsD;
    public static short[] statsE;
    public static short[] statsF;
    public static byte[] statsBytes;
    /**
     * Sprites created by commands 4/15 (pendingSlot and up to four queueSlots) and 17
     * (pendingSlot2), kept so commands 10, 16 and 18 can release them or switch them to pose 1. -1
     * means empty.
     */
    private static int pendingSlot = -1;
    private static int pendingSlot2 = -1;
    private static int[] queueSlots = new int[4];
    /**
     * Commands waiting for drawBattle, created on first use with 40 entries and dropped by
     * clearBattle. Entries are not removed one by one except kind 4's own entry; kind 5 retires
     * itself by overwriting its kind with -1.
     */
    public static int commandCount;
    public static short[][] commandQueue;
    public static boolean loaded = false;
    /**
     * Most recent transition kind (8, 9, 11 or 21) or 19. drawBattle reads it to choose the screen
     * effect and keeps advancing frameTick while it stays set.
     */
    public static int lastCommand = -1;
    /**
     * Frames drawn while a transition kind or kind 19 is current; the transition effects receive
     * it as their progress value.
     */
    public static int frameTick = 0;
    public static boolean paused = false;
    public static boolean skipRequested = false;
    private static int rankIndex = 0;
    private static int[] rankOrder = null;
    /**
     * Time in milliseconds at which the battle message is cleared, or -1 for none. setState treats
     * a positive value as a message still on screen and defers the state change through state 10.
     */
    public static long deadline = -1L;
    /**
     * Time of the last scroll step; drawBattle moves the message only when more than 20 ms have
     * passed since then.
     */
    private static long lastTick;
    /**
     * True while a wide message is on its first pass across the box; the message's deadline cannot
     * clear it until the pass finishes.
     */
    public static boolean scrolling;
    /**
     * Current message text with its layout colors and font table, filled by startMessage and
     * nulled by clearMessage; drawBattle draws the box only while message is not null.
     */
    private static char[] message;
    private static int messageWidth;
    /**
     * Horizontal scroll of the message relative to its centered position, moving by scrollSpeed
     * per 20 ms and reversing at scrollMin and scrollMax.
     */
    private static int scrollX;
    private static int scrollSpeed;
    private static int scrollMin;
    private static int scrollMax;
    private static int[] messageColors;
    private static int[] messageFont;
    /**
     * Battle state for updateBattle: -1 idle, 0 and 1 play sounds, 2 attack approach, 3 impact, 4
     * return, 5 wait, 6 resolve downed units, 7 to 9 end states, and 10 waiting for a message
     * before entering pendingState.
     */
    public static int state = -1;
    private static int pendingState = -1;
    /**
     * -1 while no jump is in progress. Otherwise it is added to the attacker's attribute 8 on each
     * update and lowered by 16 afterwards, so the attribute rises and falls back to 0, which ends
     * the leg.
     */
    private static int attackTicks = -1;
    /**
     * Per-update move (step) and accumulated move (offset) applied during the attack; delta holds
     * the full distance computed by prepareAttack and reused for the return leg.
     */
    private static int stepX = 0;
    public static int offsetX = 0;
    private static int stepY = 0;
    public static int offsetY = 0;
    private static int deltaX = 0;
    private static int deltaY = 0;
    /**
     * Which of three fall animations state 6 plays for a downed ally: 0 wait only, 1 scatter
     * points, 2 rise; -1 when no animation applies.
     */
    public static int selectedItem = -1;
    /**
     * Countdown for the timed states; -1 means the current state has not started its wait yet, and
     * state code uses that value to initialize its own duration.
     */
    public static int waitTicks = -1;
    /**
     * True while state 6 is playing a fall animation for the current target instead of picking the
     * next one.
     */
    public static boolean busy = false;
    /**
     * Time of the previous tickWait call, so tickWait can turn elapsed milliseconds into ticks.
     */
    private static long lastTickTime;
    /**
     * While true, the attack legs shift CanvasHost.level along with the attacker and savedRate
     * holds the level to restore when the return leg ends.
     */
    private static boolean chargeMode;
    private static int savedRate;
    /**
     * Base y for non-front bands in placeUnit, set by setFormation from the slot count: 824, 874,
     * 1024 or 1224 for one to four slots.
     */
    private static int boardHeight = 1224;
    private static int slotCount = 4;
    /**
     * Amount subtracted from the base y for low-byte positions 0 to 3 in placeUnit, so later
     * positions sit further up.
     */
    public static int[] levelOffsets = {0, 300, 500, 650};
    /**
     * True while chooseArea's rotation dialog is open, so drawBattle shows the rotation glyph box.
     */
    private static boolean showingMessage = false;
    /**
     * Result mask built by evaluateArea and chooseArea: one bit per unit index reached by the
     * pattern, plus higher bits added by chooseArea.
     */
    private static int occupancy;
    /**
     * Shared index: chooseArea and evaluateArea use it as the pattern rotation 0 to 3, and
     * drawBattle uses the same value to pick the glyph from hintChars.
     */
    private static int messageIndex;
    /**
     * Four glyphs indexed by messageIndex; drawBattle draws the one for the current rotation.
     */
    private static char[] hintChars = {'\u00a6', '\u00ab', '\u00a7', '\u00aa'};
    public static boolean inBattle = false;
    /**
     * Transition style 0 to 3 chosen by setTransition; drawTransition draws a different fill for
     * each, and any nonzero value makes isTransitioning depend on tween 3.
     */
    public static int currentScreen = 0;
    /**
     * Brightness 0 to 255 fed by tween 3; screens 1 and 2 draw it as a gray level, and screen 3
     * turns it into letterbox bar height.
     */
    private static int fadeLevel = 0;
    public static boolean muted = false;
    /**
     * Overlay gray level from tween 4, or -1 when no overlay is drawn. When overlayTarget is not
     * -1 a second tween back to it runs after the first, lasting overlayStep.
     */
    private static int overlayAlpha = -1;
    private static int overlayTarget = -1;
    private static int overlayStep = 0;
    /**
     * Sprite index drawTransition draws on top of the transition fill, or -1; setTransition clears
     * it.
     */
    private static int pendingScreen = -1;
    /**
     * Visible sprites in draw order; the first visibleCount entries are live, and array length can
     * exceed the count after growth.
     */
    public static int visibleCount;
    public static short[] visibleList;
    /**
     * Sprite indexes of the objects in the current room, appended by loadRoom, loadObjects and
     * moveToRoom and removed by swapping the last entry in.
     */
    public static int tileCount;
    public static short[] tileList;
    /**
     * One bitmask per page (28 pages): bit i set means item i on that page was collected, so
     * loadObjects releases that item instead of placing it.
     */
    public static short[] tileFlags;
    /**
     * Sprite index of each of up to 16 items on the current page, in the order loadObjects met
     * them; markCollected maps a sprite back to its bit through this table.
     */
    public static short[] slotMap;
    public static int currentPage;
    /**
     * 129 shorts. Entries 0 to 27 hold each page's start offset into this same array (-1 until
     * first visit), entry 28 holds the next free offset, starting at 29, and entries from there
     * hold packed tile positions of saved objects.
     */
    public static short[] pageCodes;
    public static int pageIndex;
    /**
     * Sprites whose positions are saved for the current page; entry i is stored at
     * pageCodes[pageCodes[page] + i], and -1 marks an object that was not placed.
     */
    public static short[] pageSlots;
    /**
     * Sprite index of the player-controlled object, or -1; updateRoom moves it from key input.
     */
    public static int selectedTile;
    /**
     * Animation index for a follower sprite (dragTile) and the sprite created for it (dragHandle);
     * updateRoom creates the handle on demand and keeps it under the selected object.
     */
    public static int dragTile;
    private static int dragHandle;
    /**
     * Gauge value and gauge maximum set by setFollower. adjustGauge clamps the value to the
     * maximum, and updateRoom turns their ratio into how many frames of the follower are shown.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * The follower's own value 9, captured when it was created and added to the player's y when
     * positioning it.
     */
    private static int dragOffset;
    /**
     * Direction code override returned by currentDirectionCode while it differs from the starting
     * sentinel 64764.
     */
    public static int cursorX;
    /**
     * Hold counter raised by acquireHold and lowered by releaseHold; updateRoom moves the selected
     * object only while it is 0.
     */
    public static int cursorY;
    public static boolean hovering;
    /**
     * 16 mover records of 19 shorts: sprite (-1 free), kind, key, two step limits, minX, maxX,
     * minY, maxY, then arguments; updateRoom passes fields 2 to 8 to moveObject.
     */
    private static short[] unitRecords;
    /**
     * Milliseconds left over from the last speed calculation in updateRoom, kept only while the
     * computed speed lies in range.
     */
    private static int tickCarry;
    /**
     * 33 samples rising from 0 to 100 and back to 0, used by applyWave for a single hump.
     */
    private static int[] arcTable = {0, 10, 20, 29, 38, 47, 56, 63, 71, 77, 83, 88, 92, 96, 98, 100, 100, 100, 98, 96, 92, 88, 83, 77, 71, 63, 56, 47, 38, 29, 20, 10, 0};
    /**
     * 33 samples rising from 0 to 100 in an S-shape, used by applyWave for easing in or out.
     */
    private static int[] curveTable = {0, 0, 1, 2, 4, 6, 8, 11, 15, 18, 22, 26, 31, 35, 40, 45, 50, 55, 60, 65, 69, 74, 78, 82, 85, 89, 92, 94, 96, 98, 99, 100, 100};
    /**
     * Active wave mode 0 to 6 or -1; modes 0 to 4 run on time (moveProgress toward moveLimit ms),
     * and modes 5 and 6 run on position between moveFrom and moveTo.
     */
    public static int mode = -1;
    private static int moveLimit;
    private static int moveProgress;
    private static int moveFrom;
    private static int moveTo;
    private static int moveSpeed;
    /**
     * Three projectile records of five shorts: sprite (-1 free), target sprite, speed, remaining
     * range, script id; updateRoom advances them.
     */
    private static short[] buttons;
    /**
     * Ring of 12 effect sprites; spawnEffect writes at recentIndex and destroys whatever was
     * there.
     */
    private static short[] recentItems;
    private static int recentIndex;
    /**
     * Object the player faces and could push (hoverTile) and the marker sprite shown over it
     * (hoverMarker), both -1 when absent.
     */
    private static int hoverTile;
    private static int hoverMarker;
    /**
     * Push sequence: -1 idle, 0 initial delay, 1 aligning, 2 pushing, 3 pulling, 4 blocked hold, 5
     * finished until keys are released.
     */
    private static int dragState;
    private static int dragDirection;
    private static int dragTimer;
    /**
     * Positions the player (dragTarget) and the block (dragStart) move to during a push;
     * Integer.MAX_VALUE marks an axis that does not move.
     */
    private static int dragTargetX;
    private static int dragTargetY;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragHoldTicks;
    /**
     * 15 spawn records of four shorts: sprite (-1 free), permission mask, x and y. cooldowns holds
     * one millisecond countdown per record.
     */
    private static short[] stackRecords;
    private static int[] cooldowns;
    /**
     * Pairs of (source object, companion sprite) built by loadRoom for up to 40 links; linkTimes
     * holds the respawn time per link, Long.MAX_VALUE when none is pending.
     */
    private static short[] linkSlots;
    private static long[] linkTimes;
    private static int linkCount;
    /**
     * Three floating texts; textTimes holds four ints for each text (font, color, x, y), and
     * textIndex is the slot the next one overwrites.
     */
    private static char[][] textLines;
    private static int[] textTimes;
    private static int textIndex;
    /**
     * Nesting count from beginPause and endPause; while above 0, updateRoom skips projectiles and
     * pushes and the player stands still.
     */
    private static int lockDepth;

    public static void initBattle() {
        // The loaded flag makes repeated calls no-ops until clearBattle resets it. The setProgress
        // calls step a loading indicator from 20 up to 100.
        if (!loaded) {
            loaded = true;
            SpriteAnimator.setMode(100);
            SpriteAnimator.setProgress(20);
            deadline = -1L;
            CanvasHost.resetCanvas();
            SpriteAnimator.setProgress(23);
            // Saved so postResult and setResult can address the event slot that started this
            // battle.
            savedLevel = CanvasHost.randomSeed;
            SpriteAnimator.offsetY = 0;
            SpriteAnimator.offsetX = 0;
            SpriteAnimator.setProgress(27);
            loadStats();
            SpriteAnimator.setProgress(35);
            pendingSlot = -1;
            pendingSlot2 = -1;
            for (int slot = 0; slot < queueSlots.length; ++slot) {
                queueSlots[slot] = -1;
            }
            stageIndex = CanvasHost.getSetting(32);
            // Images are loaded only for settings that hold an index of 0 or more; a negative
            // setting leaves the field as it was.
            short imageId;
            if ((imageId = CanvasHost.getSetting(33)) >= 0) {
                Game.titleImage = CanvasHost.loadImage("/b.bin", imageId, 0, 0);
            }
            short imageId2;
            if ((imageId2 = CanvasHost.getSetting(34)) >= 0) {
                Game.backgroundImage = CanvasHost.loadImage("/b.bin", imageId2, 0, 0);
            }
            short imageId3;
            if ((imageId3 = CanvasHost.getSetting(35)) >= 0) {
                Game.overlayImage = CanvasHost.loadImage("/b.bin", imageId3, 0, 0);
            }
            short imageId4 = CanvasHost.getSetting(36);
            Game.imageIndex = 0;
            if (imageId4 >= 0) {
                Game.frameImage = CanvasHost.loadImage("/b.bin", imageId4, 0, 0);
            }
            SpriteAnimator.setProgress(45);
            CanvasHost.loadResources();
            SpriteAnimator.setProgress(55);
            if (Game.overlayImage != null) {
                // Particles exist only when an overlay image was loaded.
                Game.particleSeeds = new int[CanvasHost.canvasWidth >> 3];
                for (int k = 0; k < Game.particleSeeds.length; ++k) {
                    // The shift binds after the addition, so level plus the mixed value lands in
                    // the upper 16 bits and the 256-based value stays in the low bits.
                    Game.particleSeeds[k] = 256 + CanvasHost.nextRandom(1180);
                    Game.particleSeeds[k] += CanvasHost.level + CanvasHost.mixValue(true, CanvasHost.nextRandom(CanvasHost.canvasWidth << 1), Game.particleSeeds[k]) << 16;
                }
            }
            // Tween 1 drives CanvasHost.level and tween 2 the board width. setLevel(350) and
            // setBoardWidth(sceneWidth) below apply the same values given as the tweens' first
            // value, so the scene starts where the tweens start.
            SpriteAnimator.startTween(1, 350, 3072, 5000, 0, 1, false);
            int sceneWidth = 900;
            int sceneHeight = 280;
            // Landscape screens get a smaller starting width and target; for example 600 and 186
            // instead of 900 and 280.
            if (CanvasHost.canvasWidth > CanvasHost.canvasHeight) {
                sceneWidth = 600;
                sceneHeight = 186;
            }
            SpriteAnimator.startTween(2, sceneWidth, sceneHeight, 5000, 0, 1, false);
            CanvasHost.setLevel(350);
            CanvasHost.setBoardWidth(sceneWidth);
            CanvasHost.setBoardHeight(CanvasHost.canvasHeight >> 3);
            Game.dirtyFlags = new boolean[Game.unitIds.length];
            SpriteAnimator.setProgress(60);
            // The two cursor sprites start at -100,-100, off screen. Their sprite ids go into
            // vars[57] and vars[58] for chooseTarget, and their slots are marked so clearBattle
            // releases them.
            Game.cursorSlotA = addUnit(CanvasHost.vars[57] = (short) SpriteAnimator.createSprite(68, null, -100, -100), true);
            Game.cursorSlotB = addUnit(CanvasHost.vars[58] = (short) SpriteAnimator.createSprite(69, null, -100, -100), true);
            SpriteAnimator.setProgress(70);
            // vars[49] and vars[50] count the standing units on the two sides, and their sum sizes
            // the timers table at three ints per unit.
            int unitTotal = CanvasHost.vars[49] + CanvasHost.vars[50];
            Game.timers = new int[unitTotal * 3];
            Game.turnOrder = new int[unitTotal];
            for (int t = 0; t < unitTotal; ++t) {
                Game.turnOrder[t] = t;
            }
            for (int t = 0; t < Game.targets.length; ++t) {
                Game.targets[t] = -1;
            }
            for (int t = 0; t < Game.ready.length; ++t) {
                Game.ready[t] = false;
            }
            for (int t = 0; t < Game.attackTargets.length; ++t) {
                Game.attackTargets[t] = -1;
            }
            for (int t = 0; t < Game.moveTargets.length; ++t) {
                Game.moveTargets[t] = -1;
            }
            // Reorders ally placements so that a lower-numbered unit id ends up at the smaller
            // band, then the smaller position. Both codes are cleared first because placeUnit
            // refuses a code held by another index. Setting t to -1 restarts the scan from 0 after
            // any swap. Example: unit 3 at band 1 position 2 and unit 7 at band 0 position 3 swap,
            // so unit 3 gets (0,3) and unit 7 gets (1,2).
            for (int t = 0; t < CanvasHost.vars[46] - 1; ++t) {
                final int unitA = Game.unitIds[t];
                final int unitB = Game.unitIds[t + 1];
                final int codeA = Game.tileCodes[t] >> 8;
                final int rowA = Game.tileCodes[t] & 0xFF;
                final int codeB = Game.tileCodes[t + 1] >> 8;
                final int rowB = Game.tileCodes[t + 1] & 0xFF;
                if (unitA < unitB && ((codeA == codeB && rowA > rowB) || codeA > codeB)) {
                    Game.tileCodes[t] = -1;
                    Game.tileCodes[t + 1] = -1;
                    placeUnit(t, rowB, codeB);
                    placeUnit(t + 1, rowA, codeA);
                    t = -1;
                }
            }
            // Units from vars[46] to vars[48] go to band 2 in positions 0, 1, 2 and so on, shifted
            // by one when vars[47] is 2.
            for (int t = CanvasHost.vars[46]; t < CanvasHost.vars[48]; ++t) {
                placeUnit(t, t - CanvasHost.vars[46] + ((CanvasHost.vars[47] == 2) ? 1 : 0), 2);
                int unitC;
                // A unit whose attribute 11 is 0 or less gets a kind-47 marker at its top edge (y
                // minus value 9), linked to it through moveTargets, and is taken off the standing
                // count vars[50].
                if (SpriteAnimator.getSpriteAttr(unitC = Game.unitIds[t], 11) <= 0) {
                    int marker = SpriteAnimator.createSprite(47, null, SpriteAnimator.getSpriteValue(unitC, 4), SpriteAnimator.getSpriteValue(unitC, 5) - SpriteAnimator.getSpriteValue(unitC, 9));
                    int slotIndex = addUnit(marker, true);
                    Game.moveTargets[slotIndex] = t;
                    CanvasHost.vars[50]--;
                }
            }
            SpriteAnimator.setProgress(77);
            // Clears the acting unit (39), target (40), cursor (42) and remembered target (43).
            CanvasHost.vars[43] = (CanvasHost.vars[42] = (CanvasHost.vars[40] = (CanvasHost.vars[39] = -1)));
            Game.state = -1;
            Game.slots = new int[4];
            SpriteAnimator.setProgress(97);
            SpriteAnimator.setProgress(100);
            SpriteAnimator.setMode(-1);
            CanvasHost.setDelayTicks(150);
        }
    }

    public static final void loadStats() {
        // The stats tables load once per run and are not reset by clearBattle; showRanking also
        // calls this so the tables exist before drawRanking uses them.
        if (Game.statsA == null) {
            CanvasHost.setStatsPath("/stats.bin");
            // Streams 0 to 6 of the stats resource are read as short tables, except the last,
            // which is read as bytes.
            Game.statsA = (short[]) CanvasHost.readArray(CanvasHost.openStream(null, 0), 2, 2);
            Game.statsB = (short[]) CanvasHost.readArray(CanvasHost.openStream(null, 1), 2, 2);
            Game.statsC = (short[]) CanvasHost.readArray(CanvasHost.openStream(null, 2), 2, 2);
            Game.statsD = (short[]) CanvasHost.readArray(CanvasHost.openStream(null, 3), 2, 2);
            Game.statsE = (short[]) CanvasHost.readArray(CanvasHost.openStream(null, 4), 2, 2);
            Game.statsF = (short[]) CanvasHost.readArray(CanvasHost.openStream(null, 5), 2, 2);
            Game.statsBytes = (byte[]) CanvasHost.readArray(CanvasHost.openStream(null, 6), 1, 1);
            CanvasHost.endFrame();
        }
    }

    public static int addUnit(final int unit, final boolean flag) {
        // Appends at unitCount without a capacity check, so at most 50 slots can exist. All link
        // tables for the slot are reset to -1 and the flags to false, and the new slot number is
        // returned.
        Game.unitIds[Game.unitCount] = unit;
        Game.unitTypes[Game.unitCount] = SpriteAnimator.getSpriteValue(unit, 9);
        Game.unitMarked[Game.unitCount] = flag;
        Game.targets[Game.unitCount] = -1;
        Game.attackTargets[Game.unitCount] = -1;
        Game.moveTargets[Game.unitCount] = -1;
        Game.linkTargets[Game.unitCount] = -1;
        Game.dispatched[Game.unitCount] = false;
        Game.ready[Game.unitCount] = false;
        return Game.unitCount++;
    }

    public static void removeUnit(final int n) {
        // Finds the first slot holding sprite id n, moves the last slot's entries into it and
        // clears the link tables of the vacated tail. Slot order is not preserved: the unit
        // formerly last now answers at n2. Does nothing when the id is absent.
        for (int n2 = 0; Game.unitCount > n2; ++n2) {
            if (Game.unitIds[n2] == n) {
                Game.unitMarked[n2] = Game.unitMarked[--Game.unitCount];
                Game.unitIds[n2] = Game.unitIds[Game.unitCount];
                Game.targets[n2] = Game.targets[Game.unitCount];
                Game.attackTargets[n2] = Game.attackTargets[Game.unitCount];
                Game.moveTargets[n2] = Game.moveTargets[Game.unitCount];
                Game.linkTargets[n2] = Game.linkTargets[Game.unitCount];
                Game.dispatched[n2] = Game.dispatched[Game.unitCount];
                Game.unitTypes[n2] = Game.unitTypes[Game.unitCount];
                Game.ready[n2] = Game.ready[Game.unitCount];
                Game.targets[Game.unitCount] = -1;
                Game.attackTargets[Game.unitCount] = -1;
                Game.moveTargets[Game.unitCount] = -1;
                Game.linkTargets[Game.unitCount] = -1;
                Game.ready[Game.unitCount] = false;
                Game.dispatched[Game.unitCount] = false;
                Game.unitTypes[Game.unitCount] = -1;
                break;
            }
        }
    }

    public static int indexOfUnit(final int n) {
        // Linear search over the live slots; -1 when the id is not present.
        for (int n2 = 0; Game.unitCount > n2; ++n2) {
            if (Game.unitIds[n2] == n) {
                return n2;
            }
        }
        return -1;
    }

    public static int queueCommand(final short[] command) {
        // Transition kinds and kind 19 act immediately and return -1. Kind 4 spawns a sprite and
        // removes its own entry. Every other kind is queued, runs its spawn or cleanup code below,
        // and returns its queue index so drawBattle keeps rendering it.
        switch (command[0]) {
            case 8:
            case 9:
            case 11:
            case 21: {
                // Dropping the cached pixels and snapshot makes drawBattle capture a new scene
                // image for the transition effect.
                lastCommand = command[0];
                CanvasHost.pixelCache = null;
                CanvasHost.snapshotPixels = null;
                CanvasHost.snapshot = null;
                return -1;
            }
            case 19: {
                // command[3] selects the action: 0 sets the dispatch flags, 1 starts scripted mode
                // at position 0, -1 stops it, and other values do nothing.
                if (command[3] == 0) {
                    lastCommand = 19;
                    for (int i = 0; i < Game.dispatched.length; ++i) {
                        Game.dispatched[i] = true;
                    }
                    Game.dispatched[command[1]] = false;
                    final short mask = command[2];
                    // Bit j of the mask re-enables slot j; with mask 5 (binary 101) slots 0 and 2
                    // are cleared as well as command[1].
                    for (int j = 0; j < CanvasHost.vars[48]; ++j) {
                        if ((mask & 1 << j) != 0x0) {
                            Game.dispatched[j] = false;
                        }
                    }
                    CanvasHost.pixelCache = null;
                    CanvasHost.snapshotPixels = null;
                    CanvasHost.snapshot = null;
                    CanvasHost.scripted = false;
                    return -1;
                }
                if (command[3] == 1) {
                    CanvasHost.scripted = true;
                    CanvasHost.scriptPos = 0;
                    return -1;
                }
                if (command[3] == -1) {
                    CanvasHost.scripted = false;
                }
                return -1;
            }
            default: {
                // The queue is created on first use with 40 entries and never grows.
                if (Game.commandQueue == null) {
                    Game.commandQueue = new short[40][];
                    Game.commandCount = 0;
                }
                Game.commandQueue[Game.commandCount++] = command;
                switch (command[0]) {
                    case 0: {
                        // Extended copy with a flag marking which flash is active
                        short[] extended = new short[5];
                        System.arraycopy(Game.commandQueue[Game.commandCount - 1], 0, extended, 0, 4);
                        Game.commandQueue[Game.commandCount - 1] = extended;
                        extended[4] = (short) CanvasHost.nextRandom(2);
                        // All queued kind-0 commands share one averaged strength: with earlier
                        // values 10 and 20 and a new value of 30, count is 3, sum is 60, and every
                        // kind-0 entry's field 3 becomes 20.
                        int count = 1;
                        int sum = extended[3];
                        for (int l = 0; l < Game.commandCount - 1; ++l) {
                            if (Game.commandQueue[l][0] == 0) {
                                ++count;
                                sum += Game.commandQueue[l][3];
                            }
                        }
                        // Only the first extended kind-0 entry gets flag 1, so exactly one of them
                        // draws in drawBattle.
                        boolean first = true;
                        for (int n5 = 0; n5 < Game.commandCount; ++n5) {
                            if (Game.commandQueue[n5][0] == 0) {
                                Game.commandQueue[n5][3] = (short) (sum / count);
                                if (Game.commandQueue[n5].length > 4) {
                                    if (first) {
                                        Game.commandQueue[n5][4] = 1;
                                        first = false;
                                    } else {
                                        Game.commandQueue[n5][4] = 0;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 4: {
                        final short source = command[1];
                        final short target = command[2];
                        final short kind = command[3];
                        // The new sprite starts at the source sprite's values 4 and 5 and is then
                        // offset according to its kind.
                        int x = SpriteAnimator.getSpriteValue(source, 4);
                        int y = SpriteAnimator.getSpriteValue(source, 5);
                        final int sprite = SpriteAnimator.createSprite(kind, null, x, y);
                        if (kind == 61) {
                            Game.pendingSlot = sprite;
                            // Kind 61 sits on top of the source: y drops by the source's value 9
                            // plus its own. It also becomes pendingSlot so command 10 can release
                            // it.
                            y -= SpriteAnimator.getSpriteValue(source, 9) + SpriteAnimator.getSpriteValue(sprite, 9);
                        } else if (kind == 54 || kind == 57) {
                            SpriteAnimator.setSkipped(sprite, 32, true);
                        } else if (kind == 58) {
                            // The shift applies to the difference, since - binds tighter than >>.
                            // With sprite value 9 of 20 and source value 9 of 40, y moves by (20 -
                            // 40) >> 1 = -10.
                            y += SpriteAnimator.getSpriteValue(sprite, 9) - SpriteAnimator.getSpriteValue(source, 9) >> 1;
                            SpriteAnimator.setSkipped(sprite, 32, true);
                        } else if (kind == 52) {
                            y += SpriteAnimator.getSpriteValue(sprite, 9) - SpriteAnimator.getSpriteValue(source, 9) >> 1;
                            SpriteAnimator.setSkipped(sprite, 32, true);
                        } else if (kind == 74) {
                            // Raises the sprite by three quarters of the source's value 9: with 40
                            // the shift is 40 - 10 = 30.
                            y -= SpriteAnimator.getSpriteValue(source, 9) - (SpriteAnimator.getSpriteValue(source, 9) >> 2);
                            SpriteAnimator.setSkipped(sprite, 32, true);
                        } else if (kind == 71) {
                            x += SpriteAnimator.getSpriteValue(source, 8) >> 2;
                            y -= SpriteAnimator.getSpriteValue(source, 9) >> 3;
                            SpriteAnimator.setSkipped(sprite, 32, true);
                        } else if (kind == 46) {
                            x -= SpriteAnimator.getSpriteValue(source, 8) + (SpriteAnimator.getSpriteValue(sprite, 8) >> 2);
                            y -= SpriteAnimator.getSpriteValue(source, 9) + (SpriteAnimator.getSpriteValue(sprite, 9) >> 2);
                            SpriteAnimator.setSkipped(sprite, 32, true);
                        } else if (kind == 78) {
                            // Kind 78 is centered on the source's value 9 and, like kind 61, is
                            // kept as pendingSlot.
                            y -= (SpriteAnimator.getSpriteValue(source, 9) - SpriteAnimator.getSpriteValue(sprite, 9)) / 2;
                            Game.pendingSlot = sprite;
                        } else {
                            SpriteAnimator.setSkipped(sprite, 32, true);
                        }
                        SpriteAnimator.setSpriteValue(sprite, 4, x);
                        SpriteAnimator.setSpriteValue(sprite, 5, y);
                        final int slot = addUnit(sprite, true);
                        // Kinds 54 and 57 link through targets and the rest through moveTargets.
                        if (kind != 54 && kind != 57) {
                            Game.moveTargets[slot] = target;
                        } else {
                            Game.targets[slot] = target;
                        }
                        // Kind 4 is a one-shot spawn, so its queue entry is removed before
                        // returning and drawBattle never sees it.
                        Game.commandQueue[--Game.commandCount] = null;
                        return -1;
                    }
                    case 10: {
                        // Stops at the first empty entry, since case 15 fills queueSlots from the
                        // front. A queued sprite that is also pendingSlot is not released a second
                        // time below.
                        for (int n14 = 0; n14 < Game.queueSlots.length && Game.queueSlots[n14] != -1; ++n14) {
                            SpriteAnimator.releaseSprite(Game.queueSlots[n14]);
                            removeUnit(Game.queueSlots[n14]);
                            if (Game.queueSlots[n14] == Game.pendingSlot) {
                                Game.pendingSlot = -1;
                            }
                            Game.queueSlots[n14] = -1;
                        }
                        if (Game.pendingSlot != -1) {
                            SpriteAnimator.releaseSprite(Game.pendingSlot);
                            removeUnit(Game.pendingSlot);
                            Game.pendingSlot = -1;
                        }
                        break;
                    }
                    case 13: {
                        final short source = command[1];
                        final short target = command[2];
                        // Created one canvas width to the right of the source and linked through
                        // both moveTargets and linkTargets; drawBattle's kind-13 handler later
                        // slides it left.
                        final int sprite = SpriteAnimator.createSprite(command[3], null, SpriteAnimator.getSpriteValue(source, 4) + CanvasHost.canvasWidth, SpriteAnimator.getSpriteValue(source, 5));
                        final int slot = addUnit(sprite, true);
                        Game.moveTargets[slot] = target;
                        Game.linkTargets[slot] = target;
                        break;
                    }
                    case 14: {
                        final short link = command[2];
                        // Scans all 50 slots, not just live ones; the unitIds check skips entries
                        // whose id is 0.
                        for (int n19 = 0; n19 < 50; ++n19) {
                            if (Game.linkTargets[n19] == link && Game.unitIds[n19] != 0) {
                                int sprite;
                                removeUnit(sprite = Game.unitIds[n19]);
                                SpriteAnimator.releaseSprite(sprite);
                                // removeUnit moved the last unit into this slot; look at it again.
                                if (Game.unitIds[n19] != sprite) --n19;
                            }
                        }
                        break;
                    }
                    case 15: {
                        final short source = command[1];
                        final short target = command[2];
                        int sprite;
                        SpriteAnimator.configureSprite(sprite = SpriteAnimator.createSprite(-1, SpriteAnimator.animTables[command[3]], 0, 0), -1, false, -1, -1, false);
                        // Uses the first free queue entry; when all four are in use the sprite is
                        // still created and tracked as pendingSlot, but not queued.
                        for (int n23 = 0; n23 < Game.queueSlots.length; ++n23) {
                            if (Game.queueSlots[n23] == -1) {
                                Game.queueSlots[n23] = sprite;
                                break;
                            }
                        }
                        Game.pendingSlot = sprite;
                        // Copies the source's attribute 9 and places the new sprite 168 units
                        // before it on attribute 7.
                        SpriteAnimator.setSpriteAttr(sprite, 7, SpriteAnimator.getSpriteAttr(source, 7) - 168);
                        SpriteAnimator.setSpriteAttr(sprite, 9, SpriteAnimator.getSpriteAttr(source, 9));
                        final int slot = addUnit(sprite, true);
                        Game.ready[slot] = true;
                        Game.attackTargets[slot] = target;
                        break;
                    }
                    case 16: {
                        for (int n24 = 0; n24 < Game.queueSlots.length; ++n24) {
                            // setSpriteAttr reports whether pose 1 was accepted; only then is the
                            // animation refreshed, the sprite hidden from drawing and its queue
                            // entry freed.
                            if (Game.queueSlots[n24] != -1 && SpriteAnimator.setSpriteAttr(Game.queueSlots[n24], 5, 1)) {
                                SpriteAnimator.applyAnimState(Game.queueSlots[n24]);
                                SpriteAnimator.setSkipped(Game.queueSlots[n24], 32, true);
                                Game.queueSlots[n24] = -1;
                            }
                        }
                        break;
                    }
                    case 17: {
                        final short source = command[1];
                        final short target = command[2];
                        int sprite;
                        SpriteAnimator.configureSprite(sprite = SpriteAnimator.createSprite(-1, SpriteAnimator.animTables[command[3]], 0, 0), -1, false, -1, -1, false);
                        Game.pendingSlot2 = sprite;
                        // The kind-17 sprite sits 264 units past the source on attribute 7 and is
                        // kept as pendingSlot2 for kind 18.
                        SpriteAnimator.setSpriteAttr(sprite, 7, SpriteAnimator.getSpriteAttr(source, 7) + 264);
                        SpriteAnimator.setSpriteAttr(sprite, 9, SpriteAnimator.getSpriteAttr(source, 9));
                        final int slot = addUnit(sprite, true);
                        Game.ready[slot] = true;
                        Game.moveTargets[slot] = target;
                        break;
                    }
                    case 18: {
                        // Mirrors kind 16 for the single pendingSlot2 sprite.
                        if (Game.pendingSlot2 != -1 && SpriteAnimator.setSpriteAttr(Game.pendingSlot2, 5, 1)) {
                            SpriteAnimator.applyAnimState(Game.pendingSlot2);
                            SpriteAnimator.setSkipped(Game.pendingSlot2, 32, true);
                            Game.pendingSlot2 = -1;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Index of the queued command, which stays in commandQueue until clearBattle or,
                // for kind 5, until it retires itself.
                return Game.commandCount - 1;
            }
        }
    }

    public static final void clearBattle() {
        // Releases sprites only for marked slots, then resets the count, images, queue and
        // message. loaded becomes false, so the next initBattle runs in full.
        for (int i = 0; i < Game.unitCount; ++i) {
            if (Game.unitMarked[i]) {
                SpriteAnimator.releaseSprite(Game.unitIds[i]);
            }
        }
        Game.unitCount = 0;
        Game.backgroundImage = null;
        Game.titleImage = null;
        Game.overlayImage = null;
        Game.frameImage = null;
        Game.imageIndex = 0;
        Game.particleSeeds = null;
        Game.loaded = false;
        Game.commandQueue = null;
        Game.commandCount = 0;
        clearMessage();
        SpriteAnimator.setFlag(false);
        Game.offsetY = 0;
        Game.offsetX = 0;
    }

    public static void drawBattle() {
        // The transition capture needs the offscreen buffer; without it the scene and commands are
        // drawn straight away.
        if (CanvasHost.offscreen != null) {
            final Graphics graphics = CanvasHost.graphics;
            // For transition kinds, the scene is rendered into a fresh canvas-sized image by
            // pointing CanvasHost.graphics at it before beginFrame. The original graphics kept in
            // the local variable is restored afterwards.
            if (Game.lastCommand == 8 || Game.lastCommand == 9 || Game.lastCommand == 11 || Game.lastCommand == 21) {
                CanvasHost.savedWidth = CanvasHost.canvasWidth;
                CanvasHost.savedHeight = CanvasHost.canvasHeight;
                CanvasHost.graphics = (CanvasHost.snapshot = Image.createImage(CanvasHost.canvasWidth, CanvasHost.canvasHeight)).getGraphics();
                CanvasHost.graphics.setClip(0, 0, CanvasHost.canvasWidth, CanvasHost.canvasHeight);
                final int frameTick = Game.frameTick + 1;
                Game.frameTick = frameTick;
            } else if (Game.lastCommand == 19) {
                final int frameTick2 = Game.frameTick + 1;
                Game.frameTick = frameTick2;
            }
            // beginFrame draws the scene into whatever CanvasHost.graphics currently is, which
            // during a transition is the snapshot image.
            CanvasHost.beginFrame();
            if (Game.lastCommand == 8 || Game.lastCommand == 9 || Game.lastCommand == 11 || Game.lastCommand == 21) {
                // After capture, the real graphics is restored and the transition effect is drawn
                // with frameTick as its progress: kind 11 fades, 9 wipes, 21 zooms and 8 slides.
                CanvasHost.graphics = graphics;
                graphics.setClip(0, 0, CanvasHost.canvasWidth, CanvasHost.canvasHeight);
                if (Game.lastCommand == 11) {
                    CanvasHost.drawFade(Game.frameTick);
                } else if (Game.lastCommand == 9) {
                    CanvasHost.drawWipe(Game.frameTick);
                } else if (Game.lastCommand == 21) {
                    CanvasHost.drawZoom(Game.frameTick);
                } else {
                    CanvasHost.drawSlide(Game.frameTick);
                }
                // When the host has prepared pixel data, it is drawn at the size saved before the
                // capture.
                if (CanvasHost.snapshotPixels != null) {
                    CanvasHost.graphics.setClip(0, 0, CanvasHost.canvasWidth, CanvasHost.canvasHeight);
                    CanvasHost.graphics.drawRGB(CanvasHost.snapshotPixels, 0, CanvasHost.savedWidth, 0, 0, CanvasHost.savedWidth, CanvasHost.savedHeight, false);
                }
                CanvasHost.pixelCache = null;
            }
        }
        // Commands render into the restored graphics, on top of the scene.
        final Graphics graphics2 = CanvasHost.graphics;
        if (Game.commandCount > 0) {
            for (int n = 0; n < Game.commandCount; ++n) {
                final short[] array;
                switch ((array = Game.commandQueue[n])[0]) {
                    case 0: {
                        // Only the flagged kind-0 entry draws a jittered stripe. The flag is then
                        // handed to a random kind-0 entry: the outer loop repeats until one entry
                        // wins a 1-in-5 roll, and every other extended entry is cleared, so
                        // exactly one remains flagged.
                        if (array[4] == 1) {
                            CanvasHost.drawStripe(graphics2, array[3], 0, array[1] - 8 + CanvasHost.nextRandom(16), array[2] + CanvasHost.nextRandom(16), 5609983, 12369904, 10, true);
                            if (CanvasHost.nextRandom(5) == 0) {
                                array[4] = 0;
                            }
                            int n2 = 1;
                            while (n2 != 0) {
                                for (int i = 0; i < Game.commandCount; ++i) {
                                    if (Game.commandQueue[i][0] == 0 && Game.commandQueue[i].length > 4) {
                                        if (n2 != 0 && CanvasHost.nextRandom(5) == 0) {
                                            Game.commandQueue[i][4] = 1;
                                            n2 = 0;
                                        } else {
                                            Game.commandQueue[i][4] = 0;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 1: {
                        final short n3 = array[3];
                        for (int j = 0; j < CanvasHost.vars[48]; ++j) {
                            // Jitters units whose bit is set in field 3, except units with
                            // attribute 3 equal to 18. Subtracting half the range centers the
                            // random value on zero: a range of 6 gives nextRandom(6) - 3.
                            if ((n3 & 1 << j) != 0x0 && SpriteAnimator.getSpriteAttr(Game.unitIds[j], 3) != 18) {
                                Game.offsetBuffer[j << 1] = (byte) (CanvasHost.nextRandom(array[1]) - array[1] / 2);
                                Game.offsetBuffer[(j << 1) + 1] = (byte) (CanvasHost.nextRandom(array[2]) - array[2] / 2);
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Screen shake offsets are centered on zero the same way as the unit
                        // jitter.
                        CanvasHost.shakeX = CanvasHost.nextRandom(array[1]) - array[1] / 2;
                        CanvasHost.shakeY = CanvasHost.nextRandom(array[2]) - array[2] / 2;
                        break;
                    }
                    case 3: {
                        int n4 = 0;
                        int n5;
                        // Field 3 is a percent chance of a full-screen flash in color (field1 <<
                        // 16) + field2. A negative value decrements by one per call, so its size,
                        // and with it the chance, grows: -30 becomes -31.
                        if ((n5 = array[3]) < 0) {
                            n4 = 1;
                            n5 = -n5;
                        }
                        if (CanvasHost.nextRandom(100) < n5) {
                            graphics2.setColor((array[1] << 16) + array[2]);
                            graphics2.fillRect(0, 0, CanvasHost.canvasWidth, CanvasHost.canvasHeight);
                        }
                        if (n4 != 0) {
                            array[3]--;
                        }
                        break;
                    }
                    case 5: {
                        final short n7 = array[1];
                        final int n8 = SpriteAnimator.getSpriteAttr(n7, 8);
                        int n9 = n8 + array[2];
                        // Bounces attribute 8. It rises by field 2 until passing field 3, then
                        // clamps, sets the floor to 0 and reverses at twice the speed; on reaching
                        // the floor it sets its kind to -1 so later calls ignore it. Example: step
                        // 4, peak 12 gives 4, 8, 12, then step -8 gives 4, then 0 and done.
                        if (array[2] > 0 && n9 > array[3]) {
                            n9 = array[3];
                            array[3] = 0;
                            array[2] *= -2;
                        } else if (array[2] < 0 && n9 < array[3]) {
                            n9 = array[3];
                            array[0] = -1;
                        }
                        SpriteAnimator.setSpriteAttr(n7, 8, n9);
                        break;
                    }
                    case 6: {
                        // Bar width is 24 minus field 3, which drops by 5 per call: from 24 the
                        // widths are 0, 5, 10, 15, 20. Once field 3 goes negative it flips between
                        // -2 and -1, drawing width 0 and 24 on alternate calls, so the bar blinks.
                        int n11 = 24 - array[3];
                        if (array[3] < 0) {
                            array[3] = (short) ((array[3] == -1) ? -2 : -1);
                            n11 = ((array[3] == -1) ? 24 : 0);
                        }
                        CanvasHost.drawBar(graphics2, array[1] - (n11 >> 1), 0, n11 >> 1, array[2], -1, -65536, 5, false);
                        CanvasHost.drawBar(graphics2, array[1], 0, n11 >> 1, array[2], -65536, -1, 5, false);
                        if (array[3] >= 0) {
                            array[3] -= 5;
                        }
                        break;
                    }
                    case 7: {
                        graphics2.setColor(-16711681);
                        final int canvasWidth = CanvasHost.canvasWidth;
                        // Streaks are clipped to the top two thirds of the screen. The first call
                        // seeds field 3 from the clock (truncated to a short) and starts the
                        // vertical origin one clip height above.
                        final int n13 = (CanvasHost.canvasHeight << 1) / 3;
                        graphics2.setClip(0, 0, canvasWidth, n13);
                        CanvasHost.starFlag = 1;
                        if (array[3] == 0) {
                            array[3] = (short) (int) System.currentTimeMillis();
                            array[2] = (short) (-n13);
                        }
                        // setClock is given the stored field 3 value on every call, before the 20
                        // random streaks are drawn.
                        CanvasHost.setClock(1, (long) array[3]);
                        for (int n14 = 0; n14 < 20; ++n14) {
                            int n15 = CanvasHost.nextRandom(canvasWidth) + array[1];
                            int n16 = CanvasHost.nextRandom(n13) + array[2] + ((CanvasHost.nextRandom(2) == 0 && array[2] > 0) ? (array[2] / 2) : 0);
                            final int n17 = 3 + CanvasHost.nextRandom(3);
                            final int n18 = n17 >> 1;
                            // Wrapping keeps the streaks inside the clip: x below 0 gains the
                            // canvas width and y past the clip height loses it.
                            while (n15 < 0) {
                                n15 += canvasWidth;
                            }
                            while (n16 > n13) {
                                n16 -= n13;
                            }
                            graphics2.drawLine(n15, n16, n15 - n18, n16 + n17);
                        }
                        // The origin drifts 3 left and 6 down per call, so the streak field moves
                        // diagonally.
                        array[1] -= 3;
                        array[2] += 6;
                        CanvasHost.starFlag = 0;
                        graphics2.setClip(0, 0, CanvasHost.canvasWidth, CanvasHost.canvasHeight);
                        break;
                    }
                    case 12: {
                        int n21 = 24 - array[3];
                        if (array[3] < 0) {
                            array[3] = (short) ((array[3] == -1) ? -2 : -1);
                            n21 = ((array[3] == -1) ? 24 : 0);
                        }
                        // Width is ((4n + n + n) << 1) = 12n and the bars start 6n left of field
                        // 1, so they grow symmetrically around it; the two bars are stacked above
                        // field 2.
                        CanvasHost.drawBar(graphics2, array[1] - n21 - n21 - (n21 << 2), array[2] - 12 - n21, (n21 << 2) + n21 + n21 << 1, n21, -1, -65536, 5, true);
                        CanvasHost.drawBar(graphics2, array[1] - n21 - n21 - (n21 << 2), array[2] - 12, (n21 << 2) + n21 + n21 << 1, n21, -65536, -1, 5, true);
                        if (array[3] >= 0) {
                            array[3] -= 5;
                        }
                        break;
                    }
                    case 13: {
                        // While SpriteAnimator.deadline is not -1, the first sprite linked to
                        // field 2 moves left by 2 * canvasWidth * deadline / 2500; with width 240
                        // and deadline 500 that is 96.
                        if (SpriteAnimator.deadline != -1L) {
                            final short n23 = array[2];
                            for (int k = 0; k < 50; ++k) {
                                if (Game.linkTargets[k] == n23) {
                                    final int sprite = Game.unitIds[k];
                                    final int shift = (int) ((CanvasHost.canvasWidth << 1) * SpriteAnimator.deadline / 2500L);
                                    SpriteAnimator.setSpriteValue(sprite, 4, SpriteAnimator.getSpriteValue(sprite, 4) - shift);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        // Counts unmarked units from vars[46] to vars[48]; more than two needs a two-row panel.
        int n26 = 0;
        for (int l = CanvasHost.vars[46]; l < CanvasHost.vars[48]; ++l) {
            if (!Game.unitMarked[l]) {
                ++n26;
            }
        }
        final int lineHeight = SpriteAnimator.lineHeight;
        // Panel height is one or two rows of lineHeight + 3 plus 6 pixels of border; n30 and n31
        // center the number boxes and their text vertically within a row.
        final int n27 = (lineHeight + 2 + 1) * ((n26 > 2) ? 2 : 1) + 6;
        final int n28 = CanvasHost.textHeight(1) + CanvasHost.textDescent(1);
        final int n29 = n28 + 4;
        final int n30 = lineHeight + 2 + 1 - n29 >> 1;
        final int n31 = n30 + (n29 - n28 >> 1);
        final int n32 = CanvasHost.canvasWidth;
        // Two columns fill the width with a 2-pixel gap; each number box is as wide as "0000" plus
        // 2.
        final int n34 = (n32 - 2 - 3) / 2;
        final int n35 = CanvasHost.textWidth(1, "0000") + 2;
        if (CanvasHost.currentStage == -1) {
            SpriteAnimator.drawBox(graphics2, 0, 0, 0, CanvasHost.canvasHeight - n27 - 1, n32, n27);
            CanvasHost.setFontColor(0, SpriteAnimator.checkMark);
            CanvasHost.setClip(graphics2, 0, 0, 1000, 1000);
            final StringBuffer sb = new StringBuffer();
            for (int n36 = CanvasHost.vars[46]; n36 < CanvasHost.vars[48]; ++n36) {
                int v = n36 - CanvasHost.vars[46];
                int column = v >> 1;
                int row = v & 0x1;
                // Layout uses the unit's index, not a running count, so a marked unit leaves its
                // slot empty. With three or more units, pairs stack vertically: offsets 0 and 1
                // fill column 0, rows 0 and 1, and offsets 2 and 3 fill column 1.
                if (n26 < 3) {
                    column = v;
                    row = 0;
                }
                if (!Game.unitMarked[n36]) {
                    final int unitId = Game.unitIds[n36];
                    final int n39 = 2 + column * (n34 + 2);
                    final int n40 = CanvasHost.canvasHeight - n27 + 3 + row * (lineHeight + 1 + 2);
                    SpriteAnimator.drawPanel(graphics2, 1, 15, n39, n40, n34, lineHeight + 2, true);
                    int n41 = SpriteAnimator.getSpriteAttr(unitId, 6);
                    final int spriteAttr = SpriteAnimator.getSpriteAttr(unitId, 13);
                    boolean b = false;
                    // For four attribute-6 values the label is shifted by four text ids, and b
                    // records whether attribute 13 reached that value's threshold; b later enables
                    // the special gauge color.
                    switch (n41) {
                        case 167: {
                            n41 = 171;
                            b = (spriteAttr >= 15);
                            break;
                        }
                        case 168: {
                            n41 = 172;
                            b = (spriteAttr >= 14);
                            break;
                        }
                        case 169: {
                            n41 = 173;
                            b = (spriteAttr >= 18);
                            break;
                        }
                        case 170: {
                            n41 = 174;
                            b = (spriteAttr >= 19);
                            break;
                        }
                        default:
                            break;
                    }
                    final char[] text = SpriteAnimator.formatText(CanvasHost.getText(n41), SpriteAnimator.checkMark);
                    CanvasHost.setFontColor(0, SpriteAnimator.colorBuffer[1]);
                    CanvasHost.drawChars(0, text, 0, text.length, n39 + 2, n40 + 1);
                    final int spriteAttr2 = SpriteAnimator.getSpriteAttr(unitId, 11);
                    final int spriteAttr3 = SpriteAnimator.getSpriteAttr(unitId, 12);
                    int n42 = -65536;
                    // Bar color depends on attribute 11 against maximum attribute 12: at least two
                    // thirds, more than one third, or otherwise.
                    if (spriteAttr2 >= (spriteAttr3 << 1) / 3) {
                        n42 = -7278960;
                    } else if (spriteAttr2 > spriteAttr3 / 3) {
                        n42 = -256;
                    }
                    sb.setLength(0);
                    sb.append(spriteAttr2);
                    final char[] array3 = new char[sb.length()];
                    sb.getChars(0, sb.length(), array3, 0);
                    final int textWidth = CanvasHost.charsWidth(1, array3, 0, array3.length);
                    final int n43 = n39 + n34 - 2 * (n35 + 2);
                    graphics2.setColor(11447982);
                    // The number is drawn over the empty bar, then the clip is narrowed to the
                    // filled fraction and the fill and number are drawn again in the other color,
                    // so the digits change color across the bar edge. With box width 30 and 50 of
                    // 100, the clip is 15 wide.
                    graphics2.fillRect(n43, n40 + n30, n35, n29);
                    CanvasHost.setFontColor(1, -1);
                    CanvasHost.drawChars(1, array3, 0, array3.length, n43 + (n35 - textWidth >> 1), n40 + n31);
                    CanvasHost.setClip(graphics2, n43, n40 + n30, n35 * spriteAttr2 / spriteAttr3, n29);
                    graphics2.setColor(n42);
                    graphics2.fillRect(n43, n40 + n30, n35, n29);
                    CanvasHost.setFontColor(1, -16777216);
                    CanvasHost.drawChars(1, array3, 0, array3.length, n43 + (n35 - textWidth >> 1), n40 + n31);
                    CanvasHost.setClip(graphics2, 0, 0, 1000, 1000);
                    final int spriteAttr4 = SpriteAnimator.getSpriteAttr(unitId, 14);
                    final int spriteAttr5 = SpriteAnimator.getSpriteAttr(unitId, 19);
                    final boolean b2 = b && CanvasHost.isKeyDown(23);
                    int n44 = 3505407;
                    // The alternate gauge color needs attribute 19 at 1300 or more, a full gauge
                    // and b with key 23 held.
                    if (spriteAttr5 >= 1300 && spriteAttr4 >= spriteAttr5 && b2) {
                        n44 = 9584301;
                    }
                    sb.setLength(0);
                    sb.append(spriteAttr4 / 100);
                    final char[] array4 = new char[sb.length()];
                    sb.getChars(0, sb.length(), array4, 0);
                    final int textWidth2 = CanvasHost.charsWidth(1, array4, 0, array4.length);
                    final int n45 = n39 + n34 - 1 * (n35 + 2);
                    graphics2.setColor(-5658199);
                    graphics2.fillRect(n45, n40 + n30, n35, n29);
                    CanvasHost.setFontColor(1, -1);
                    CanvasHost.drawChars(1, array4, 0, array4.length, n45 + (n35 - textWidth2 >> 1), n40 + n31);
                    if (spriteAttr5 > 0 && spriteAttr4 / 100 > 0) {
                        // Gauge values are shown divided by 100. The fill keeps at least 1 pixel
                        // while the shown value is positive, and it is skipped when the maximum is
                        // 0.
                        int n46 = n35 * spriteAttr4 / spriteAttr5;
                        if (n46 <= 0) {
                            n46 = 1;
                        }
                        CanvasHost.setClip(graphics2, n45, n40 + n30, n46, n29);
                        graphics2.setColor(n44);
                        graphics2.fillRect(n45, n40 + n30, n35, n29);
                        CanvasHost.setFontColor(1, -16777216);
                        CanvasHost.drawChars(1, array4, 0, array4.length, n45 + (n35 - textWidth2 >> 1), n40 + n31);
                    }
                    CanvasHost.setClip(graphics2, 0, 0, 1000, 1000);
                }
            }
        }
        if (Game.message != null) {
            SpriteAnimator.drawBox(graphics2, 0, 0, 1, 1, CanvasHost.canvasWidth - 2, lineHeight * 5 / 4);
            CanvasHost.setFontColor(0, -9852928);
            CanvasHost.setClip(graphics2, 5, 0, CanvasHost.canvasWidth - 10, 1000);
            CanvasHost.drawScrollText((CanvasHost.canvasWidth - Game.messageWidth >> 1) + Game.scrollX, 2, 16711935, 0, Game.message, Game.messageColors, Game.messageFont);
            final long currentTimeMillis = System.currentTimeMillis();
            // An expired deadline clears the message only after a scrolling message's first pass,
            // so long text is read in full once.
            if (Game.deadline > 0L && currentTimeMillis > Game.deadline && !Game.scrolling) {
                clearMessage();
            }
            final int n47 = (int) (currentTimeMillis - Game.lastTick);
            // Movement scales with elapsed time in 20 ms units and is applied only after more than
            // 20 ms. Passing scrollMax while moving left, or scrollMin while moving right,
            // reverses the direction and ends the first pass.
            if (Game.scrollSpeed != 0 && n47 > 20) {
                Game.scrollX += Game.scrollSpeed * n47 / 20;
                if ((Game.scrollSpeed < 0 && Game.scrollX < Game.scrollMax) || (Game.scrollSpeed > 0 && Game.scrollX > Game.scrollMin)) {
                    Game.scrolling = false;
                    Game.scrollSpeed = -Game.scrollSpeed;
                }
                Game.lastTick = currentTimeMillis;
            }
        }
        // A centered square box showing the glyph for the current rotation, with a side one and a
        // half text heights.
        if (Game.showingMessage) {
            final int charHeight = CanvasHost.textHeight(0) + CanvasHost.textDescent(0);
            final int n49 = charHeight * 3 / 2;
            final int n50 = CanvasHost.canvasWidth - n49 >> 1;
            final int n51 = CanvasHost.canvasHeight - n49 >> 1;
            final int textWidth3 = CanvasHost.charWidth(0, Game.hintChars[Game.messageIndex], false);
            SpriteAnimator.drawBox(graphics2, 0, 0, n50, n51, n49, n49);
            CanvasHost.setFontColor(0, -9852928);
            CanvasHost.drawChars(0, Game.hintChars, Game.messageIndex, 1, CanvasHost.canvasWidth - textWidth3 >> 1, n51 + 4);
        }
    }

    public static void setCaptionText(final int n) {
        // Only non-negative caption ids reset the view before the screen is set.
        if (n >= 0) {
            CanvasHost.resetView();
        }
        CanvasHost.setScreen(n, false);
    }

    public static void showSpeaker(final int n, final int n2, final int n3) {
        // Mode 1 pans straight to the position; other modes go through stepCamera with a last
        // argument of 0.
        if (n3 == 1) {
            CanvasHost.pan(n, n2);
            return;
        }
        CanvasHost.stepCamera(n, n2, 0);
    }

    public static void showMessage(final int n, final int n2) {
        setCaptionText(n);
        startMessage(n2);
    }

    public static void startMessage(final int n) {
        // Text id -2 is formatted and laid out on one line of unlimited width, and messageWidth is
        // the pixel width of the laid-out characters.
        Game.messageColors = CanvasHost.layoutText(Game.message = SpriteAnimator.formatText(CanvasHost.getText(-2), -9852928), '\0', Integer.MAX_VALUE, CanvasHost.textHeight(0), 0, 0, false);
        // Text that fits within 10 pixels of the canvas width stays centered with no scrolling.
        if ((Game.messageWidth = CanvasHost.charsWidth(0, Game.message, 0, Game.message.length)) < CanvasHost.canvasWidth - 10) {
            Game.scrollMin = 0;
            Game.scrollMax = 0;
            Game.scrollSpeed = 0;
            Game.scrollX = 0;
            Game.scrolling = false;
        } else {
            // Start and end are chosen so the text enters from the right edge and leaves fully
            // past the left. Example: width 240, text 400: start is 80 + 240 = 320 so the drawn x
            // is -80 + 320 = 240, and scrollMax is 320 - 400 - 240 = -320 so the drawn x ends at
            // -400.
            final int scrollStart = -(CanvasHost.canvasWidth - Game.messageWidth >> 1) + CanvasHost.canvasWidth;
            Game.scrollX = scrollStart;
            Game.scrollMin = scrollStart;
            Game.scrollMax = scrollStart - Game.messageWidth - CanvasHost.canvasWidth;
            Game.scrollSpeed = -1;
            Game.scrolling = true;
            Game.lastTick = System.currentTimeMillis();
        }
        Game.messageFont = SpriteAnimator.colorBuffer;
        // A positive duration sets the deadline n ms from now; 0 or less keeps the message until
        // something clears it.
        if (n > 0) {
            Game.deadline = System.currentTimeMillis() + n;
            return;
        }
        Game.deadline = -1L;
    }

    public static void clearMessage() {
        Game.message = null;
        Game.deadline = -1L;
        Game.messageFont = null;
        Game.messageColors = null;
    }

    private static void tickWait() {
        // Elapsed time since the last call is scaled into ticks by scaleTime, and the count stops
        // at 0. lastTickTime is updated afterwards, so the next call measures only its own
        // interval.
        if ((Game.waitTicks -= SpriteAnimator.scaleTime((int) (System.currentTimeMillis() - Game.lastTickTime), 60, 8)) < 0) {
            Game.waitTicks = 0;
        }
        Game.lastTickTime = System.currentTimeMillis();
    }

    public static void updateBattle(final int n) {
        // While a screen transition runs, the zoom tweens are restarted on every call, so the zoom
        // begins only once the transition has finished.
        if (isTransitioning()) {
            SpriteAnimator.startTween(1, 350, 3072, 5000, 0, 1, false);
            int width = 900;
            int height = 280;
            if (CanvasHost.canvasWidth > CanvasHost.canvasHeight) {
                width = 600;
                height = 186;
            }
            SpriteAnimator.startTween(2, width, height, 5000, 0, 1, false);
        } else {
            // While tween 1 is unfinished, level and board width follow tweens 1 and 2. When
            // CanvasHost input is locked, the tweens stop, the particles are reseeded from the
            // final level and the frame is flushed.
            if (!SpriteAnimator.flags[1]) {
                CanvasHost.setLevel(SpriteAnimator.updateTween(1));
                CanvasHost.setBoardWidth(SpriteAnimator.updateTween(2));
                if (CanvasHost.inputLocked) {
                    SpriteAnimator.stopTween(1);
                    SpriteAnimator.stopTween(2);
                    if (Game.particleSeeds != null) {
                        for (int particleSeed = 0; particleSeed < Game.particleSeeds.length; ++particleSeed) {
                            Game.particleSeeds[particleSeed] = 256 + CanvasHost.nextRandom(1180);
                            Game.particleSeeds[particleSeed] += CanvasHost.level + CanvasHost.nextRandom(2048) << 16;
                        }
                    }
                    CanvasHost.flushFrame();
                }
            }
            // Holding key 8 skips the zoom the same way, without the flush.
            if (!SpriteAnimator.flags[1] && CanvasHost.isKeyDown(8)) {
                SpriteAnimator.stopTween(1);
                SpriteAnimator.stopTween(2);
                if (Game.particleSeeds != null) {
                    for (int particleSeed2 = 0; particleSeed2 < Game.particleSeeds.length; ++particleSeed2) {
                        Game.particleSeeds[particleSeed2] = 256 + CanvasHost.nextRandom(1180);
                        Game.particleSeeds[particleSeed2] += CanvasHost.level + CanvasHost.nextRandom(2048) << 16;
                    }
                }
            }
        }
        SpriteAnimator.updateAll(n);
        // Plays sound 7 once the scene is idle with no acting unit and both tweens 1 and 3 report
        // done; waitTicks goes to -1 so the next timed state starts fresh.
        if (Game.state == -1 && CanvasHost.vars[39] == -1 && SpriteAnimator.flags[3] && SpriteAnimator.flags[1]) {
            Game.waitTicks = -1;
            SpriteAnimator.playSound(7, true, false);
        }
        int unitA;
        // vars[39] and vars[40] hold slot numbers; they are turned into sprite ids here and stay
        // negative when unset.
        if ((unitA = CanvasHost.vars[39]) >= 0) {
            unitA = Game.unitIds[unitA];
        }
        int unitB;
        if ((unitB = CanvasHost.vars[40]) >= 0) {
            unitB = Game.unitIds[unitB];
        }
        // Animates unit values during the waits of states 5 and 9. The step passed to stepToward
        // grows as waitTicks falls (30 minus waitTicks, clamped by clampRange and capped at 10,
        // times 10), and the stored start is never overwritten, so each call recomputes the value
        // from the start. At waitTicks 0 or with key 8, the flag is cleared and the step becomes
        // 100.
        if (Game.waitTicks >= 0 && (Game.state == 5 || Game.state == 9)) {
            for (int unitTimer = 0; unitTimer < Game.timers.length / 3; ++unitTimer) {
                int speed = CanvasHost.minOf(CanvasHost.clampRange(30 - Game.waitTicks, -1), 10);
                if (Game.timers[unitTimer * 3] != 0) {
                    if (Game.waitTicks == 0 || CanvasHost.isKeyDown(8)) {
                        Game.timers[unitTimer * 3] = 0;
                        speed = 10;
                    }
                    final int unitD = Game.unitIds[unitTimer];
                    if (speed >= 0) {
                        int goal = Game.timers[unitTimer * 3 + 2];
                        final int maxHealth = SpriteAnimator.getSpriteAttr(unitD, 12);
                        // The goal is clamped to 0..attribute 12 before stepping.
                        if (goal < 0) {
                            goal = 0;
                        } else if (goal > maxHealth) {
                            goal = maxHealth;
                        }
                        final int health = CanvasHost.stepToward(Game.timers[unitTimer * 3 + 1], goal, speed * 10);
                        final int oldHealth = SpriteAnimator.getSpriteAttr(unitD, 11);
                        SpriteAnimator.setSpriteAttr(unitD, 11, health);
                        // A unit rising from 0 or less to a positive value returns to pose 0,
                        // counts again in vars[50] and loses the kind-47 marker linked to it.
                        if (oldHealth <= 0 && health > 0 && SpriteAnimator.setSpriteAttr(unitD, 5, 0)) {
                            SpriteAnimator.applyAnimState(unitD);
                            CanvasHost.vars[50]++;
                            for (int n7 = 0; n7 < Game.moveTargets.length; ++n7) {
                                int unitE;
                                if (Game.moveTargets[n7] == unitTimer && SpriteAnimator.getSpriteValue(unitE = Game.unitIds[n7], 0) == 47) {
                                    removeUnit(unitE);
                                    SpriteAnimator.releaseSprite(unitE);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        switch (Game.state) {
            case 0: {
                SpriteAnimator.playSound(6, true, false);
                return;
            }
            case 1: {
                SpriteAnimator.playSound(8, true, false);
                return;
            }
            case 2: {
                // On the first call of the approach, chargeMode starts unless key 8 is held,
                // prepareAttack computes the path and the attacker takes pose 3. Later calls lower
                // attackTicks by 16 and move the offset by one step.
                if (Game.attackTicks == -1) {
                    if (!CanvasHost.isKeyDown(8)) {
                        Game.chargeMode = true;
                        Game.savedRate = CanvasHost.level;
                    }
                    prepareAttack(unitA, unitB, true);
                    SpriteAnimator.setSpriteAttr(unitA, 5, 3);
                    SpriteAnimator.applyAnimState(unitA);
                } else {
                    Game.attackTicks -= 16;
                    Game.offsetX += Game.stepX;
                    Game.offsetY += Game.stepY;
                }
                // Adding attackTicks makes attribute 8 rise and fall: with 64 the increments are
                // 64, 48, 32, 16, 0, -16, -32, -48, -64, giving 64, 112, 144, 160, 160, 144, 112,
                // 64, 0. It lands on the ninth call, after eight offset steps covering the full
                // delta.
                SpriteAnimator.setSpriteAttr(unitA, 8, SpriteAnimator.getSpriteAttr(unitA, 8) + Game.attackTicks);
                if (Game.chargeMode) {
                    // In chargeMode, level moves by 3/8 of the step per call (half minus an
                    // eighth); the return leg undoes it.
                    CanvasHost.setLevel(CanvasHost.level + (Game.stepX >> 1) - (Game.stepX >> 3));
                }
                // Landing resets the jump and moves to state 3. waitTicks 0 lets state 3 play its
                // sound on the next call.
                if (SpriteAnimator.getSpriteAttr(unitA, 8) <= 0) {
                    Game.attackTicks = -1;
                    SpriteAnimator.setSpriteAttr(unitA, 8, 0);
                    setState(Game.state + 1, true);
                    Game.waitTicks = 0;
                    SpriteAnimator.setSpriteAttr(unitA, 5, 3);
                    SpriteAnimator.applyAnimState(unitA);
                    return;
                }
                break;
            }
            case 3: {
                // State 3 only plays its sound once waitTicks is 0 and marks it consumed with -1;
                // this method does not leave state 3 on its own.
                if (Game.waitTicks == 0) {
                    SpriteAnimator.playSound(1, true, false);
                    Game.waitTicks = -1;
                    return;
                }
                break;
            }
            case 4: {
                // The return leg reuses deltaX and deltaY from the approach (prepareAttack with
                // false), with the offsets moving back toward 0.
                if (Game.attackTicks == -1) {
                    prepareAttack(unitA, unitB, false);
                } else {
                    Game.attackTicks -= 16;
                    Game.offsetX -= Game.stepX;
                    Game.offsetY -= Game.stepY;
                }
                SpriteAnimator.setSpriteAttr(unitA, 8, SpriteAnimator.getSpriteAttr(unitA, 8) + Game.attackTicks);
                if (Game.chargeMode) {
                    CanvasHost.setLevel(CanvasHost.level - (Game.stepX >> 1) + (Game.stepX >> 3));
                }
                // On landing, the offsets are zeroed for exact placement and state 5 begins. The
                // level saved at the start of the charge is restored.
                if (SpriteAnimator.getSpriteAttr(unitA, 8) <= 0) {
                    SpriteAnimator.setSpriteAttr(unitA, 8, 0);
                    Game.offsetX = 0;
                    Game.offsetY = 0;
                    Game.attackTicks = -1;
                    setState(Game.state + 1, true);
                    if (Game.chargeMode) {
                        Game.chargeMode = false;
                        CanvasHost.setLevel(Game.savedRate);
                        return;
                    }
                }
                break;
            }
            case 5: {
                // The wait starts at 50 and is cut to 15 when key 8 is held and there is no target
                // or its attribute 0 is not 5.
                if (Game.waitTicks == -1) {
                    Game.waitTicks = 50;
                    if (CanvasHost.isKeyDown(8)) {
                        if (CanvasHost.vars[40] == -1) {
                            Game.waitTicks = 15;
                        } else if (SpriteAnimator.getSpriteAttr(unitB, 0) != 5) {
                            Game.waitTicks = 15;
                        }
                    }
                }
                if (--Game.waitTicks < 0) {
                    SpriteAnimator.playSound(9, true, false);
                    if (Game.state == 5) {
                        setState(Game.state + 1, true);
                        return;
                    }
                    Game.waitTicks = -1;
                    setState(5, true);
                    return;
                }
                break;
            }
            case 6: {
                // While busy, the selected fall animation runs until waitTicks reaches 0; key 8
                // forces that at once.
                if (Game.busy) {
                    switch (Game.selectedItem) {
                        case 0: {
                            if (Game.waitTicks == -1) {
                                Game.waitTicks = 10;
                            }
                            tickWait();
                            break;
                        }
                        case 1: {
                            if (Game.waitTicks == -1) {
                                Game.waitTicks = 20;
                            }
                            // Walks the bits of the target's flag mask from bit 1 upward, with
                            // point indexes starting at 1. A point whose height plus lift is below
                            // 0 has its outward velocity raised by 2, or gets a random -1..1 when
                            // still, and is lifted by at most twice lift.
                            final int flagMask = SpriteAnimator.getFlagMask(unitB);
                            int bit = 2;
                            int point = 1;
                            while (bit < flagMask) {
                                if ((flagMask & bit) != 0x0) {
                                    int velocity = SpriteAnimator.getPointValue(unitB, point, 4);
                                    final int lift = CanvasHost.clampRange(SpriteAnimator.getPointValue(unitB, point, 5), 1);
                                    int height;
                                    if ((height = SpriteAnimator.getPointValue(unitB, point, 1) + SpriteAnimator.getPointValue(unitB, point, 3)) + lift < 0) {
                                        if (velocity < 0) {
                                            velocity -= 2;
                                        } else if (velocity > 0) {
                                            velocity += 2;
                                        } else {
                                            velocity = CanvasHost.nextRandom(3) - 1;
                                        }
                                        SpriteAnimator.setPoint(unitB, point, velocity, CanvasHost.minOf(lift << 1, -height));
                                    }
                                }
                                bit <<= 1;
                                ++point;
                            }
                            tickWait();
                            // After the scatter phase the plain wait (item 0) runs for another 10
                            // ticks.
                            if (Game.waitTicks == 0) {
                                Game.selectedItem = 0;
                                Game.waitTicks = -1;
                            }
                            break;
                        }
                        case 2: {
                            if (Game.waitTicks == -1) {
                                Game.waitTicks = 20;
                            }
                            // The rise animation adds 128 to attribute 8 per call.
                            SpriteAnimator.setSpriteAttr(unitB, 8, SpriteAnimator.getSpriteAttr(unitB, 8) + 128);
                            tickWait();
                            break;
                        }
                        default:
                            break;
                    }
                    if (CanvasHost.isKeyDown(8)) {
                        Game.waitTicks = 0;
                    }
                    // At the end, the unit takes pose 5, leaves the standing count vars[49] and
                    // the next downed unit is looked for.
                    if (Game.waitTicks == 0) {
                        SpriteAnimator.setSpriteAttr(unitB, 5, 5);
                        SpriteAnimator.applyAnimState(unitB);
                        CanvasHost.vars[49]--;
                        selectNextTarget();
                        Game.busy = false;
                    }
                } else {
                    // selectNextTarget points vars[40] at the first unit in pose 0 or 2 with
                    // attribute 11 at 0 or less, or returns the battle to idle when none exists.
                    selectNextTarget();
                    if (CanvasHost.vars[40] >= 0) {
                        unitB = Game.unitIds[CanvasHost.vars[40]];
                    }
                    if (unitB >= 0 && SpriteAnimator.getSpriteAttr(unitB, 11) <= 0) {
                        // A downed ally plays a fall animation: none when its attribute 0 is 5,
                        // otherwise a random one of three. The caption 82 message then runs for
                        // 2000 ms.
                        if (isAlly(CanvasHost.vars[40])) {
                            Game.busy = true;
                            if (SpriteAnimator.getSpriteAttr(unitB, 0) == 5) {
                                Game.waitTicks = 0;
                                Game.selectedItem = -1;
                            } else {
                                SpriteAnimator.setLocked(unitB);
                                Game.selectedItem = CanvasHost.nextRandom(3);
                                CanvasHost.snapshot = null;
                                CanvasHost.snapshotPixels = null;
                                Game.waitTicks = -1;
                            }
                            setCaptionText(82);
                            showSpeaker(0, SpriteAnimator.getSpriteAttr(unitB, 6), 1);
                            startMessage(2000);
                        } else {
                            // A downed unit on the other side leaves vars[50], takes pose 5 and,
                            // when isEnemy holds, gets a kind-47 marker with attribute 14 set to
                            // 0. The caption 81 message runs and the next target is picked.
                            CanvasHost.vars[50]--;
                            SpriteAnimator.setSpriteAttr(unitB, 5, 5);
                            SpriteAnimator.applyAnimState(unitB);
                            if (isEnemy(CanvasHost.vars[40])) {
                                final int marker = SpriteAnimator.createSprite(47, null, SpriteAnimator.getSpriteValue(unitB, 4), SpriteAnimator.getSpriteValue(unitB, 5) - SpriteAnimator.getSpriteValue(unitB, 9));
                                final int slotIdx = addUnit(marker, true);
                                Game.moveTargets[slotIdx] = CanvasHost.vars[40];
                                SpriteAnimator.setSpriteAttr(unitB, 14, 0);
                            }
                            setCaptionText(81);
                            showSpeaker(0, SpriteAnimator.getSpriteAttr(unitB, 6), 1);
                            startMessage(2000);
                            selectNextTarget();
                        }
                    } else {
                        CanvasHost.vars[40] = -1;
                        CanvasHost.vars[39] = -1;
                        setState(-1, true);
                    }
                }
                // When either standing count reaches 0 the battle ends. vars[50] is checked last,
                // so state 8 wins when both reach 0 together.
                if (CanvasHost.vars[49] == 0) {
                    Game.waitTicks = -1;
                    setState(7, true);
                }
                if (CanvasHost.vars[50] == 0) {
                    Game.waitTicks = -1;
                    setState(8, true);
                    return;
                }
                break;
            }
            // State 7 posts result 1 once; the unit loop below runs on every call.
            case 7: {
                if (Game.waitTicks == -1) {
                    Game.waitTicks = 0;
                    postResult(1);
                }
                for (int n12 = 0; n12 < CanvasHost.vars[47]; ++n12) {
                    int unitC;
                    int pose;
                    // One unit per call switches from pose 0 to pose 6 and is scaled by a random
                    // -80 to -119.
                    if ((pose = SpriteAnimator.getSpriteAttr(unitC = Game.unitIds[n12 + CanvasHost.vars[46]], 5)) == 0) {
                        SpriteAnimator.setSpriteAttr(unitC, 5, 6);
                        SpriteAnimator.applyAnimState(unitC);
                        SpriteAnimator.scaleSprite(unitC, -(80 + CanvasHost.nextRandom(40)));
                        return;
                    }
                    // Pose-6 units slide toward goalX by a twentieth of the remaining distance
                    // while they are still past it. Example: at 3302 with goal 2688, the step is
                    // 614 / 20 = 30, giving 3272.
                    if (pose == 6) {
                        final int goalX = 2688 + n12 * 640 / 4;
                        int currentX;
                        final int step = ((currentX = SpriteAnimator.getSpriteAttr(unitC, 7)) - goalX) / 20;
                        if (currentX > goalX) {
                            SpriteAnimator.setSpriteAttr(unitC, 7, currentX - step);
                        }
                    }
                }
                return;
            }
            case 8: {
                if (Game.waitTicks == -1) {
                    Game.waitTicks = 0;
                    postResult(2);
                }
                // State 8 posts result 2 once and finishes on the first key press after that.
                if (CanvasHost.lastKey != 0) {
                    CanvasHost.flushFrame();
                    setResult(2);
                    return;
                }
                break;
            }
            case 9: {
                // State 9 waits 50 calls (10 with key 8). At the end waitTicks becomes 0, which
                // also makes the value animation jump to its goal, and result 3 is posted and
                // stored.
                if (Game.waitTicks == -1) {
                    Game.waitTicks = 50;
                    if (CanvasHost.isKeyDown(8)) {
                        Game.waitTicks = 10;
                    }
                }
                if (--Game.waitTicks < 0) {
                    Game.waitTicks = 0;
                    postResult(3);
                    setResult(3);
                }
                break;
            }
            case 10: {
                // setState may defer again to state 10 while the message deadline is still
                // positive, so state 10 repeats until the message clears, key 8 is held or input
                // is locked.
                setState(Game.pendingState, true);
                return;
            }
            default:
                break;
        }
    }

    private static void postResult(final int result) {
        // Posts event 10 carrying the result in field 1 and the starting event slot in field 4;
        // exceptions from postEvent are ignored.
        final int event = CanvasHost.allocEvent();
        CanvasHost.events[event][1] = (short) result;
        CanvasHost.events[event][4] = (short) Game.savedLevel;
        try {
            CanvasHost.postEvent(10, true, event, true, false);
        } catch (Exception ex) {}
    }

    private static void selectNextTarget() {
        // Scans all combatant slots in index order, so the lowest-numbered downed unit is handled
        // first.
        int n = -1;
        for (int i = 0; i < CanvasHost.vars[48]; ++i) {
            int unit;
            int pose;
            if (((pose = SpriteAnimator.getSpriteAttr(unit = Game.unitIds[i], 5)) == 0 || pose == 2) && SpriteAnimator.getSpriteAttr(unit, 11) <= 0) {
                n = i;
                break;
            }
        }
        if (n < 0) {
            CanvasHost.vars[40] = -1;
            CanvasHost.vars[39] = -1;
            setState(-1, true);
            return;
        }
        CanvasHost.setVar(40, n, false);
    }

    public static final void setState(final int state, boolean b) {
        // Key 8 makes the change immediate. A change requested while a message deadline is
        // positive and input is not locked is parked in pendingState behind state 10.
        if (CanvasHost.isKeyDown(8)) {
            b = false;
        }
        if (b && Game.deadline > 0L && !CanvasHost.inputLocked) {
            Game.pendingState = state;
            Game.state = 10;
        } else {
            Game.state = state;
            Game.pendingState = -1;
            // An immediate change flushes the frame and clears the message.
            CanvasHost.flushFrame();
            clearMessage();
        }
    }

    private static void prepareAttack(final int n, final int n2, final boolean b) {
        // The attacker stops on the near side of the target: at the target's attribute 7 plus or
        // minus the mixed reach plus 16. Reach is 1.5 times larger when the acting unit is on the
        // isEnemy side. deltaY is the difference in attribute 9.
        if (b) {
            final int spriteAttr = SpriteAnimator.getSpriteAttr(n, 7);
            final int spriteAttr2 = SpriteAnimator.getSpriteAttr(n2, 7);
            final int spriteAttr3 = SpriteAnimator.getSpriteAttr(n, 9);
            final int spriteAttr4 = SpriteAnimator.getSpriteAttr(n2, 9);
            int reach = SpriteAnimator.getPointValue(n, 0, 2);
            if (isEnemy(CanvasHost.vars[39])) {
                reach = reach * 3 / 2;
            }
            final int mixValue2 = CanvasHost.mixValue(true, reach, spriteAttr4);
            int n3;
            if (spriteAttr > spriteAttr2) {
                n3 = spriteAttr2 + (mixValue2 + 16);
            } else {
                n3 = spriteAttr2 - (mixValue2 + 16);
            }
            Game.deltaX = n3 - spriteAttr;
            Game.deltaY = spriteAttr4 - spriteAttr3;
        }
        if (b) {
            Game.offsetX = 0;
            Game.offsetY = 0;
        }
        // The path is split into 2 steps with 16 ticks when key 8 is held, otherwise 8 steps with
        // 64 ticks. Integer division drops the remainder: deltaX 100 gives step 12 and 96 in
        // total.
        if (CanvasHost.isKeyDown(8)) {
            Game.stepX = Game.deltaX / 2;
            Game.stepY = Game.deltaY / 2;
            Game.attackTicks = 16;
            return;
        }
        Game.stepX = Game.deltaX / 8;
        Game.stepY = Game.deltaY / 8;
        Game.attackTicks = 64;
    }

    private static void setResult(final int n) {
        // Writes the outcome into field 0 of the event slot recorded at initBattle.
        CanvasHost.events[Game.savedLevel][0] = (short) n;
    }

    public static boolean isEnemy(final int n) {
        // Indexes at or above vars[46] count as the isEnemy side, the rest as the isAlly side, so
        // -1 counts as an ally.
        if (n >= CanvasHost.vars[46]) {
            return true;
        }
        return false;
    }

    public static boolean isAlly(final int n) {
        if (n < CanvasHost.vars[46]) {
            return true;
        }
        return false;
    }

    public static void setFormation(final int slotCount, final int n) {
        // slotCount is stored even when it lies outside 1 to 4, in which case boardHeight keeps
        // its previous value.
        Game.slotCount = slotCount;
        switch (slotCount) {
            case 1: {
                Game.boardHeight = 824;
                break;
            }
            case 2: {
                Game.boardHeight = 874;
                break;
            }
            case 3: {
                Game.boardHeight = 1024;
                break;
            }
            case 4: {
                Game.boardHeight = 1224;
                break;
            }
            default:
                break;
        }
        // All placements are cleared and vars[56] receives n - 1; chooseTarget's grid movement for
        // allies needs vars[56] equal to 1.
        for (int i = 0; i < Game.tileCodes.length; ++i) {
            Game.tileCodes[i] = -1;
        }
        CanvasHost.setVar(56, n - 1, true);
    }

    public static final boolean placeUnit(final int n, final int n2, final int n3) {
        // The code packs band n3 and position n2 as (n3 << 8) + n2. It is refused when another
        // index holds it, in which case nothing changes and false is returned.
        final int n4 = (n3 << 8) + n2;
        boolean b = true;
        for (int i = 0; i < Game.tileCodes.length; ++i) {
            if (i != n && Game.tileCodes[i] == n4) {
                b = false;
                break;
            }
        }
        if (b) {
            Game.tileCodes[n] = n4;
            SpriteAnimator.setSpriteAttr(Game.unitIds[n], 8, 0);
            // Band 2 sits at a fixed attribute 7 of 3302, and its attribute 9 is 1224 minus the
            // position offset.
            if (n3 == 2) {
                SpriteAnimator.setSpriteAttr(Game.unitIds[n], 7, 3302);
                SpriteAnimator.setSpriteAttr(Game.unitIds[n], 9, 1224 - Game.levelOffsets[n2]);
            } else {
                // Other bands start 238 (four slots) or 260 before 3072 and move 150 per band;
                // band 0 also shifts 30 per position toward the front. Example: four slots, band
                // 1, position 2 gives x 3072 - 238 + 150 = 2984 and y 1224 - 500 * 4 / 4 = 724.
                final int n5 = (Game.slotCount == 4) ? 238 : 260;
                SpriteAnimator.setSpriteAttr(Game.unitIds[n], 7, 3072 - n5 + n3 * 150 + ((n3 == 0) ? (-30 * (Game.slotCount - n2 - 1)) : 0));
                SpriteAnimator.setSpriteAttr(Game.unitIds[n], 9, Game.boardHeight - Game.levelOffsets[n2] * Game.slotCount / 4);
            }
        }
        return b;
    }

    public static final int chooseArea(final int n, final int n2) {
        // Shape 0 is the unit alone, so the result is just its bit.
        if (n2 == 0) {
            return 1 << n;
        }
        final byte[] hits = new byte[12];
        int[] weights = null;
        int[] offsets = null;
        // Each shape lists a weight per cell and (band offset, position offset) pairs, two per
        // cell.
        switch (n2) {
            case 1: {
                weights = new int[] { 2, 1 };
                offsets = new int[] { 0, 0, 0, 1 };
                break;
            }
            case 2: {
                weights = new int[] { 2, 2 };
                offsets = new int[] { 0, 0, 0, 1 };
                break;
            }
            case 3: {
                weights = new int[] { 1, 1, 2 };
                offsets = new int[] { -1, -1, 0, -1, 0, 0 };
                break;
            }
            case 4: {
                weights = new int[] { 2, 2, 1 };
                offsets = new int[] { -1, 0, 0, 0, 0, 1 };
                break;
            }
            case 5: {
                weights = new int[] { 1, 2, 2, 1 };
                offsets = new int[] { 0, -1, 0, 0, 0, 1, 0, 2 };
                break;
            }
            case 6: {
                weights = new int[] { 2, 1, 1, 1 };
                offsets = new int[] { 0, 0, 1, 0, 0, 1, 1, 1 };
                break;
            }
            case 7: {
                weights = new int[] { 2, 2, 2 };
                offsets = new int[] { -1, 0, 0, 0, 0, 1 };
                break;
            }
            case 8: {
                weights = new int[] { 2, 2, 1, 1 };
                offsets = new int[] { 0, 0, 1, 0, 0, 1, 1, 1 };
                break;
            }
            case 9: {
                weights = new int[] { 2, 2, 2, 1 };
                offsets = new int[] { 0, 0, 1, 0, 0, 1, 1, 1 };
                break;
            }
            case 10: {
                weights = new int[] { 2, 2, 2, 2 };
                offsets = new int[] { 0, 0, 1, 0, 0, 1, 1, 1 };
                break;
            }
            default:
                break;
        }
        final int[] markerSlots = new int[4];
        // One marker sprite per cell, kind 69 for weight 1 and kind 70 otherwise; markers start
        // off screen and evaluateArea moves them.
        for (int i = 0; i < weights.length; ++i) {
            markerSlots[i] = -1;
            if (weights[i] > 0) {
                markerSlots[i] = addUnit(SpriteAnimator.createSprite(weights[i] == 1 ? 69 : 70, null, -100, -100), true);
            }
        }
        // Tries the four rotations and keeps the first one scoring above the best so far, which
        // starts at 1. Rotation 0 is kept unless some rotation reaches at least 2.
        int n4 = 1;
        int bestRotation = 0;
        Game.messageIndex = 0;
        while (Game.messageIndex < 4) {
            final int score = evaluateArea(n, offsets, weights, markerSlots, hits);
            if (n4 < score) {
                bestRotation = Game.messageIndex;
                n4 = score;
            }
            ++Game.messageIndex;
        }
        Game.messageIndex = bestRotation;
        int n5 = -1;
        int timeLeft = 50;
        // When the acting unit is on the isEnemy side, a blocking loop lets the player rotate the
        // pattern. Keys 2 and 4 turn it one step either way (modulo 4), 9 accepts, 10 cancels and
        // requests -2, and 11 cancels with -1.
        if (isEnemy(CanvasHost.vars[39])) {
            CanvasHost.inDialog = true;
            CanvasHost.flushFrame();
            CanvasHost.finished = false;
            CanvasHost.cancelled = false;
            Game.showingMessage = true;
            showMessage(80, -1);
            SpriteAnimator.active = true;
            SpriteAnimator.flagB = false;
            while (!CanvasHost.finished) {
                CanvasHost.beginTick();
                SpriteAnimator.updateScroll(timeLeft);
                CanvasHost.endTick();
                timeLeft = CanvasHost.tickDelay();
                final int lastKey = CanvasHost.lastKey;
                CanvasHost.flushFrame();
                // Markers are repositioned only when the rotation actually changed.
                if (n5 != Game.messageIndex) {
                    evaluateArea(n, offsets, weights, markerSlots, hits);
                    n5 = Game.messageIndex;
                }
                switch (lastKey) {
                    case 2: {
                        Game.messageIndex = (Game.messageIndex + 1 & 0x3);
                        break;
                    }
                    case 4: {
                        Game.messageIndex = (Game.messageIndex + 3 & 0x3);
                        break;
                    }
                    case 9: {
                        CanvasHost.finished = true;
                        CanvasHost.cancelled = false;
                        break;
                    }
                    case 10: {
                        CanvasHost.finished = true;
                        CanvasHost.cancelled = true;
                        SpriteAnimator.flagB = true;
                        break;
                    }
                    case 11: {
                        CanvasHost.finished = true;
                        CanvasHost.cancelled = true;
                        break;
                    }
                    default:
                        break;
                }
                CanvasHost.waitFrames(-1);
            }
            CanvasHost.flushFrame();
            Game.showingMessage = false;
            CanvasHost.beginTick();
            CanvasHost.inDialog = false;
            clearMessage();
        } else {
            evaluateArea(n, offsets, weights, markerSlots, hits);
        }
        // Marker units are released and removed before the result is built.
        for (int j = 0; j < weights.length; ++j) {
            if (markerSlots[j] >= 0) {
                int unitD2;
                SpriteAnimator.releaseSprite(unitD2 = Game.unitIds[markerSlots[j]]);
                removeUnit(unitD2);
            }
        }
        // Bits from 12 upward get one position per unit reached, in index order, and a position is
        // set when that unit's cell weight was 1. Example: units 1 (weight 2) and 3 (weight 1)
        // give 2 + 8 = 10, plus bit 13 for unit 3, 8202 in total.
        int n6 = 12;
        for (int k = 0; k < CanvasHost.vars[48]; ++k) {
            if (hits[k] > 0) {
                if (hits[k] == 1) {
                    Game.occupancy |= 1 << n6;
                }
                ++n6;
            }
        }
        SpriteAnimator.active = false;
        if (SpriteAnimator.flagB) {
            SpriteAnimator.flagB = false;
            return -2;
        }
        if (CanvasHost.cancelled) {
            return -1;
        }
        return Game.occupancy;
    }

    private static int evaluateArea(final int unit, final int[] offsets, final int[] weights, final int[] markerSlots, final byte[] hits) {
        // A negative unit reaches nothing and scores 0.
        if (unit < 0) {
            return 0;
        }
        int score = 0;
        final int row = Game.tileCodes[unit] >> 8;
        final int column = Game.tileCodes[unit] & 0xFF;
        // A cell counts only on the same side of band 2 as the acting unit (band below 2 on both
        // or on neither).
        final boolean front = row < 2;
        Game.occupancy = 0;
        for (int i = 0; i < hits.length; ++i) {
            hits[i] = 0;
        }
        for (int j = 0; j < offsets.length; j += 2) {
            int marker;
            // The cell's marker is parked off screen first, so cells that reach nothing stay
            // hidden.
            SpriteAnimator.setPosition(marker = Game.unitIds[markerSlots[j / 2]], -100, -100);
            int targetRow = row;
            int targetColumn = column;
            // Rotations are quarter turns of the offset pair (dr, dc): 0 gives (r+dr, c+dc), 1
            // gives (r-dc, c+dr), 2 gives (r-dr, c-dc), 3 gives (r+dc, c-dr).
            switch (Game.messageIndex) {
                case 0: {
                    targetRow = row + offsets[j];
                    targetColumn = column + offsets[j + 1];
                    break;
                }
                case 1: {
                    targetRow = row - offsets[j + 1];
                    targetColumn = column + offsets[j];
                    break;
                }
                case 2: {
                    targetRow = row - offsets[j];
                    targetColumn = column - offsets[j + 1];
                    break;
                }
                case 3: {
                    targetRow = row + offsets[j + 1];
                    targetColumn = column - offsets[j];
                    break;
                }
                default:
                    break;
            }
            final boolean targetFront = targetRow < 2;
            for (int k = 0; k < CanvasHost.vars[48]; ++k) {
                final int otherRow = Game.tileCodes[k] >> 8;
                final int otherColumn = Game.tileCodes[k] & 0xFF;
                if (otherRow == targetRow && otherColumn == targetColumn && front == targetFront) {
                    final int other = Game.unitIds[k];
                    // When the actor is on the isEnemy side, its own side's units count even when
                    // down; other units count only with attribute 11 above 0.
                    if (isEnemy(CanvasHost.vars[39]) && isEnemy(k) || SpriteAnimator.getSpriteAttr(other, 11) > 0) {
                        final int x = SpriteAnimator.getSpriteValue(other, 4);
                        final int y = SpriteAnimator.getSpriteValue(other, 5);
                        int top;
                        // Markers go above the unit: non-enemies use the cached value 9, enemies
                        // their current one.
                        if (!isEnemy(k)) {
                            top = y - Game.unitTypes[k];
                        } else {
                            top = y - SpriteAnimator.getSpriteValue(other, 9);
                        }
                        SpriteAnimator.setPosition(marker, x, top);
                        Game.moveTargets[markerSlots[j / 2]] = k;
                        // Sets the unit's mask bit and records its cell weight; the score is the
                        // sum of the weights reached.
                        Game.occupancy |= 1 << k;
                        hits[k] = (byte) weights[j / 2];
                        score += weights[j / 2];
                    }
                }
            }
        }
        return score;
    }

    public static int chooseTarget(final int actor, final boolean allies) {
        Game.inBattle = true;
        CanvasHost.inDialog = true;
        CanvasHost.flushFrame();
        CanvasHost.finished = false;
        CanvasHost.cancelled = false;
        int timeLeft = 50;
        SpriteAnimator.setPosition(CanvasHost.vars[57], -100, -100);
        short first = 0;
        // Allies range over 0..vars[46]-1 and the others over vars[46]..vars[48]-1, where the
        // cursor starts on the acting unit.
        int last = CanvasHost.vars[46] - 1;
        if (!allies) {
            first = CanvasHost.vars[46];
            last = CanvasHost.vars[48] - 1;
            CanvasHost.vars[42] = CanvasHost.vars[39];
        }
        // With no cursor, the remembered target vars[43] is used. Failing that, the start is the
        // unit in the highest band and, within it, the lowest position, though band 0 counts only
        // for positions below 3.
        if (CanvasHost.vars[42] == -1) {
            CanvasHost.vars[42] = CanvasHost.vars[43];
            if (CanvasHost.vars[42] == -1) {
                int bestColumn = 3;
                int bestRow = 0;
                int best = -1;
                for (int j = first; j <= last; ++j) {
                    final int row = Game.tileCodes[j] >> 8;
                    final int column = Game.tileCodes[j] & 0xFF;
                    if (row > bestRow || (row == bestRow && column < bestColumn)) {
                        bestColumn = column;
                        bestRow = row;
                        best = j;
                    }
                }
                CanvasHost.vars[42] = (short) best;
            }
        }
        // When picking allies, a cursor left on the other side moves to the last ally.
        if (allies && isEnemy(CanvasHost.vars[42])) {
            CanvasHost.vars[42] = (short) last;
        }
        CanvasHost.vars[40] = -1;
        SpriteAnimator.active = true;
        SpriteAnimator.flagB = false;
        // Blocking selection loop: it drives CanvasHost ticks itself and reads
        // CanvasHost.scriptKey until finished is set.
        while (!CanvasHost.finished) {
            CanvasHost.beginTick();
            SpriteAnimator.updateScroll(timeLeft);
            CanvasHost.endTick();
            timeLeft = CanvasHost.tickDelay();
            int scriptKey = CanvasHost.scriptKey;
            CanvasHost.flushFrame();
            boolean done = false;
            while (!done) {
                switch (scriptKey) {
                    case 1: {
                        // Key 1 steps back and wraps to last; hiding cursor sprite vars[57] makes
                        // the code at the end of the pass place both cursors and the name again.
                        CanvasHost.vars[42]--;
                        if (CanvasHost.vars[42] < first) {
                            CanvasHost.vars[42] = (short) last;
                        }
                        SpriteAnimator.setPosition(CanvasHost.vars[57], -100, -100);
                        break;
                    }
                    case 2:
                    case 4: {
                        // With allies on a two-band layout (vars[56] equal to 1), keys 2 and 4
                        // walk the grid: key 2 moves to the next band, wrapping to band 0 in the
                        // next position (positions wrap 3 to 0); key 4 does the reverse. The
                        // search continues until a unit occupies the cell, and reaching the start
                        // cell again leaves the cursor unchanged.
                        if (allies && CanvasHost.vars[56] == 1) {
                            final short current = CanvasHost.vars[42];
                            final int startRow = Game.tileCodes[current] >> 8;
                            final int startColumn = Game.tileCodes[current] & 0xFF;
                            int column = startColumn;
                            int row = startRow;
                            boolean found = false;
                            while (!found) {
                                if (scriptKey == 2) {
                                    row++;
                                    if (row > CanvasHost.vars[56]) {
                                        row = 0;
                                        if (++column > 3) {
                                            column = 0;
                                        }
                                    }
                                } else if (scriptKey == 4 && --row < 0) {
                                    row = CanvasHost.vars[56];
                                    if (--column < 0) {
                                        column = 3;
                                    }
                                }
                                for (int l = first; l <= last; ++l) {
                                    if (row == Game.tileCodes[l] >> 8 && column == (Game.tileCodes[l] & 0xFF)) {
                                        CanvasHost.vars[42] = (short) l;
                                        found = true;
                                    }
                                }
                            }
                            if (row == startRow && column == startColumn) {
                                break;
                            }
                            SpriteAnimator.setPosition(CanvasHost.vars[57], -100, -100);
                            break;
                        }
                        // Otherwise keys 2 and 4 step through indexes like 3 and 1, wrapping at
                        // the range ends.
                        if (scriptKey == 4) {
                            CanvasHost.vars[42]--;
                            if (CanvasHost.vars[42] < first) {
                                CanvasHost.vars[42] = (short) last;
                            }
                        } else {
                            CanvasHost.vars[42]++;
                            if (CanvasHost.vars[42] > last) {
                                CanvasHost.vars[42] = first;
                            }
                        }
                        SpriteAnimator.setPosition(CanvasHost.vars[57], -100, -100);
                        break;
                    }
                    case 3: {
                        CanvasHost.vars[42]++;
                        if (CanvasHost.vars[42] > last) {
                            CanvasHost.vars[42] = first;
                        }
                        SpriteAnimator.setPosition(CanvasHost.vars[57], -100, -100);
                        break;
                    }
                    case 9:
                    case 10: {
                        if (scriptKey == 10) {
                            SpriteAnimator.setPosition(CanvasHost.vars[58], -100, -100);
                            CanvasHost.finished = true;
                            CanvasHost.cancelled = true;
                            SpriteAnimator.flagB = true;
                            break;
                        }
                        // Key 9 confirms: the chosen index goes to vars[40] and is remembered in
                        // vars[43] for the next dialog. Key 10 cancels with -2 and key 11 with -1,
                        // both hiding the target cursor.
                        CanvasHost.vars[40] = CanvasHost.vars[42];
                        CanvasHost.vars[43] = CanvasHost.vars[42];
                        CanvasHost.vars[42] = -1;
                        CanvasHost.finished = true;
                        CanvasHost.cancelled = false;
                        break;
                    }
                    case 11: {
                        SpriteAnimator.setPosition(CanvasHost.vars[58], -100, -100);
                        CanvasHost.finished = true;
                        CanvasHost.cancelled = true;
                        break;
                    }
                    default:
                        break;
                }
                done = true;
                short chosen = CanvasHost.vars[42];
                if (CanvasHost.vars[40] >= 0) {
                    chosen = CanvasHost.vars[40];
                }
                if (!CanvasHost.cancelled && chosen >= 0) {
                    // Skip over allies that are already down
                    if (allies && SpriteAnimator.getSpriteAttr(Game.unitIds[chosen], 11) <= 0) {
                        done = false;
                        CanvasHost.vars[42] = chosen;
                        CanvasHost.vars[40] = -1;
                    }
                    // A confirm or the initial pass on a downed ally turns into a forward step and
                    // the pass repeats, so the cursor lands on the next standing ally.
                    if (!done && (scriptKey == 0 || scriptKey == 9)) {
                        scriptKey = 3;
                    }
                }
                if (!done) {
                    CanvasHost.finished = false;
                }
                // Cursors are drawn again only while vars[57] is off screen. The actor cursor goes
                // 3 below the actor and the target cursor above the target, and the target's
                // attribute 6 text is shown.
                if (CanvasHost.vars[42] >= 0 && SpriteAnimator.getSpriteValue(CanvasHost.vars[57], 4) < 0) {
                    final short n18 = CanvasHost.vars[42];
                    final int n19 = Game.unitIds[CanvasHost.vars[42]];
                    SpriteAnimator.setPosition(CanvasHost.vars[57], SpriteAnimator.getSpriteValue(actor, 4), SpriteAnimator.getSpriteValue(actor, 5) + 3);
                    SpriteAnimator.setPosition(CanvasHost.vars[58], SpriteAnimator.getSpriteValue(n19, 4), SpriteAnimator.getSpriteValue(n19, 5) - (!isEnemy(n18) ? Game.unitTypes[n18] : SpriteAnimator.getSpriteValue(n19, 9)));
                    showMessage(SpriteAnimator.getSpriteAttr(n19, 6), -1);
                }
            }
            CanvasHost.waitFrames(-1);
        }
        SpriteAnimator.setPosition(CanvasHost.vars[57], -100, -100);
        SpriteAnimator.setPosition(CanvasHost.vars[58], -100, -100);
        CanvasHost.flushFrame();
        CanvasHost.beginTick();
        CanvasHost.inDialog = false;
        clearMessage();
        Game.inBattle = false;
        SpriteAnimator.active = false;
        if (SpriteAnimator.flagB) {
            SpriteAnimator.flagB = false;
            return -2;
        }
        if (CanvasHost.cancelled) {
            return -1;
        }
        // Returns the confirmed index, -1 on plain cancel, or -2 when key 10 set flagB.
        return CanvasHost.vars[40];
    }

    public static final void showRanking() {
        // The current seed and the values captureSeed returns for seeds 0 to 15 are recorded. At
        // the end they are handed back through restoreSeed and the seed restored, undoing whatever
        // the dialog did to that state.
        final int randomSeed = CanvasHost.randomSeed;
        final int[] array = new int[16];
        for (int i = 0; i < 16; ++i) {
            CanvasHost.randomSeed = i;
            array[i] = CanvasHost.captureSeed();
        }
        // beginPause raises lockDepth, so updateRoom stops player and projectile movement while
        // the dialog runs; endPause below lowers it again.
        beginPause();
        Game.rankOrder = new int[4];
        // Orders units 0 to 3 by attribute 10, highest first, with lower indexes first on ties.
        // Each pass swaps out-of-order neighbours and repeats until a pass makes no swap. Example:
        // values 5, 9, 9, 2 give order 1, 2, 0, 3.
        for (int n = 0; n < Game.rankOrder.length; ++n) {
            Game.rankOrder[n] = n + 0;
        }
        boolean swapped;
        do {
            swapped = false;
            for (int n2 = 1; n2 < Game.rankOrder.length; ++n2) {
                final int spriteAttr = SpriteAnimator.getSpriteAttr(Game.rankOrder[n2 - 1], 10);
                final int spriteAttr2 = SpriteAnimator.getSpriteAttr(Game.rankOrder[n2], 10);
                if (spriteAttr < spriteAttr2 || (spriteAttr == spriteAttr2 && Game.rankOrder[n2 - 1] > Game.rankOrder[n2])) {
                    final int n4 = Game.rankOrder[n2];
                    Game.rankOrder[n2] = Game.rankOrder[n2 - 1];
                    Game.rankOrder[n2 - 1] = n4;
                    if (n2 > 1) {
                        n2--;
                    }
                    swapped = true;
                }
            }
        } while (swapped);
        Game.paused = false;
        loadStats();
        CanvasHost.inDialog = true;
        CanvasHost.flushFrame();
        CanvasHost.finished = false;
        CanvasHost.cancelled = false;
        int timeLeft = 50;
        Game.rankIndex = 0;
        SpriteAnimator.setLabels(SpriteAnimator.getSpriteAttr(Game.rankOrder[Game.rankIndex], 6), -1, true);
        Game.skipRequested = true;
        while (!CanvasHost.finished) {
            CanvasHost.beginTick();
            SpriteAnimator.updateScroll(timeLeft);
            CanvasHost.endTick();
            timeLeft = CanvasHost.tickDelay();
            final int lastKey = CanvasHost.lastKey;
            CanvasHost.flushFrame();
            switch (lastKey) {
                case 2: {
                    // Keys 2 and 4 cycle through five pages: the four ranked units and a summary
                    // page (index 4) labelled with text 356. Keys 9, 10 and 11 close the dialog.
                    if (++Game.rankIndex > 4) {
                        Game.rankIndex = 0;
                    }
                    if (Game.rankIndex == 4) {
                        SpriteAnimator.setLabels(356, -1, true);
                        break;
                    }
                    SpriteAnimator.setLabels(SpriteAnimator.getSpriteAttr(Game.rankOrder[Game.rankIndex], 6), -1, true);
                    break;
                }
                case 4: {
                    if (--Game.rankIndex < 0) {
                        Game.rankIndex = 4;
                    }
                    if (Game.rankIndex == 4) {
                        SpriteAnimator.setLabels(356, -1, true);
                        break;
                    }
                    SpriteAnimator.setLabels(SpriteAnimator.getSpriteAttr(Game.rankOrder[Game.rankIndex], 6), -1, true);
                    break;
                }
                case 9:
                case 10:
                case 11: {
                    CanvasHost.finished = true;
                    CanvasHost.cancelled = false;
                    break;
                }
                default:
                    break;
            }
        }
        CanvasHost.flushFrame();
        Game.skipRequested = false;
        Game.paused = false;
        CanvasHost.inDialog = false;
        endPause();
        for (int m = 0; m < array.length; ++m) {
            CanvasHost.restoreSeed(array[m]);
        }
        CanvasHost.randomSeed = randomSeed;
    }

    public static void drawRanking() {
        final Graphics graphics = CanvasHost.graphics;
        final int lineHeight = SpriteAnimator.lineHeight;
        final int n = lineHeight * 3 / 2;
        // The stats box holds two rows of lineHeight + 3 plus the label strip and 6 pixels of
        // border; the label box sits directly above it.
        final int n2 = (lineHeight + 2 + 1 << 1) + n + 6;
        final int saveClip = CanvasHost.saveClip(graphics);
        SpriteAnimator.drawBox(graphics, 1, 12, 1, CanvasHost.canvasHeight - n2 - n - 1, CanvasHost.canvasWidth - 2, n);
        final int n3 = CanvasHost.canvasHeight - n2 - n + 3;
        CanvasHost.drawScrollText(CanvasHost.canvasWidth >> 1, n3, 16711935, SpriteAnimator.scrolling ? 9 : 0, SpriteAnimator.textChars, SpriteAnimator.labelMetrics, SpriteAnimator.fontWidths);
        CanvasHost.setFontColor(0, -9852928);
        CanvasHost.drawChars(0, SpriteAnimator.leftArrow, 0, 1, 6, n3);
        CanvasHost.drawChars(0, SpriteAnimator.rightArrow, 0, 1, CanvasHost.canvasWidth - 6 - CanvasHost.charWidth(0, SpriteAnimator.rightArrow[0], false), n3);
        CanvasHost.restoreClip(graphics, saveClip);
        SpriteAnimator.drawBox(graphics, 0, 3, 1, CanvasHost.canvasHeight - n2 - 1, CanvasHost.canvasWidth - 2, n2);
        CanvasHost.setFontColor(0, SpriteAnimator.checkMark);
        CanvasHost.setClip(graphics, 0, 0, 1000, 1000);
        final int n4 = CanvasHost.canvasHeight - n2 + 3;
        // Values in the left column are right-aligned at the middle of the screen less the margin.
        int n5 = 3 + (CanvasHost.canvasWidth >> 1) - 6;
        final StringBuffer stringBuffer = new StringBuffer();
        int rightEdge;
        int lastY;
        if (Game.rankIndex != 4) {
            final int unit = Game.rankOrder[Game.rankIndex];
            final char[] text5 = CanvasHost.getText(95);
            CanvasHost.drawChars(0, text5, 0, text5.length, 3, n4);
            stringBuffer.setLength(0);
            stringBuffer.append(SpriteAnimator.getSpriteAttr(unit, 10));
            final char[] array5 = new char[stringBuffer.length()];
            stringBuffer.getChars(0, stringBuffer.length(), array5, 0);
            CanvasHost.drawChars(0, array5, 0, array5.length, n5 - CanvasHost.charsWidth(0, array5, 0, array5.length), n4);
            final int n11 = n4 + lineHeight;
            final char[] text6 = CanvasHost.getText(96);
            CanvasHost.drawChars(0, text6, 0, text6.length, 3, n11);
            stringBuffer.setLength(0);
            stringBuffer.append(SpriteAnimator.getSpriteAttr(unit, 15));
            final char[] array6 = new char[stringBuffer.length()];
            stringBuffer.getChars(0, stringBuffer.length(), array6, 0);
            CanvasHost.drawChars(0, array6, 0, array6.length, n5 - CanvasHost.charsWidth(0, array6, 0, array6.length), n11);
            final int n12 = n11 + lineHeight;
            final char[] text7 = CanvasHost.getText(97);
            CanvasHost.drawChars(0, text7, 0, text7.length, 3, n12);
            stringBuffer.setLength(0);
            stringBuffer.append(SpriteAnimator.getSpriteAttr(unit, 16));
            final char[] array7 = new char[stringBuffer.length()];
            stringBuffer.getChars(0, stringBuffer.length(), array7, 0);
            CanvasHost.drawChars(0, array7, 0, array7.length, n5 - CanvasHost.charsWidth(0, array7, 0, array7.length), n12);
            final int n13 = n12 + lineHeight;
            final char[] text8 = CanvasHost.getText(98);
            final int textWidth = CanvasHost.charsWidth(0, text8, 0, text8.length);
            CanvasHost.drawChars(0, text8, 0, text8.length, 3, n13);
            stringBuffer.setLength(0);
            // Shows (statsD[level + 1] - attribute 17) * 100 + attribute 18, clamped at 0, over
            // statsD[level + 1] * 100. Example: table value 20, attribute 17 of 15, attribute 18
            // of 40 gives 540/2000.
            final int nextLevel = SpriteAnimator.getSpriteAttr(unit, 13) + 1;
            short levelExperience;
            int experience;
            if ((experience = ((levelExperience = Game.statsD[nextLevel]) - SpriteAnimator.getSpriteAttr(unit, 17)) * 100 + SpriteAnimator.getSpriteAttr(unit, 18)) < 0) {
                experience = 0;
            }
            stringBuffer.append(experience);
            stringBuffer.append('/');
            stringBuffer.append(levelExperience * 100);
            final char[] array8 = new char[stringBuffer.length()];
            stringBuffer.getChars(0, stringBuffer.length(), array8, 0);
            final int textWidth2 = CanvasHost.charsWidth(0, array8, 0, array8.length);
            // When the value would run into its label, the right edge moves out to label width
            // plus value width plus margins.
            if (n5 - textWidth2 < textWidth + 3 + 6) {
                n5 = textWidth + 3 + textWidth2 + 6;
            }
            CanvasHost.drawChars(0, array8, 0, array8.length, n5 - textWidth2, n13);
            final int n16 = CanvasHost.canvasHeight - n2 + 3;
            final int columnX = (CanvasHost.canvasWidth >> 1) + 3;
            rightEdge = columnX + (CanvasHost.canvasWidth >> 1) - 6;
            final char[] text9 = CanvasHost.getText(99);
            CanvasHost.drawChars(0, text9, 0, text9.length, columnX, n16);
            stringBuffer.setLength(0);
            stringBuffer.append(SpriteAnimator.getSpriteAttr(unit, 11));
            stringBuffer.append('/');
            stringBuffer.append(SpriteAnimator.getSpriteAttr(unit, 12));
            final char[] array9 = new char[stringBuffer.length()];
            stringBuffer.getChars(0, stringBuffer.length(), array9, 0);
            CanvasHost.drawChars(0, array9, 0, array9.length, rightEdge - CanvasHost.charsWidth(0, array9, 0, array9.length), n16);
            final int n18 = n16 + lineHeight;
            final char[] text10 = CanvasHost.getText(101);
            CanvasHost.drawChars(0, text10, 0, text10.length, columnX, n18);
            stringBuffer.setLength(0);
            stringBuffer.append(SpriteAnimator.getSpriteAttr(unit, 14) / 100);
            stringBuffer.append('/');
            stringBuffer.append(SpriteAnimator.getSpriteAttr(unit, 19) / 100);
            final char[] array10 = new char[stringBuffer.length()];
            stringBuffer.getChars(0, stringBuffer.length(), array10, 0);
            CanvasHost.drawChars(0, array10, 0, array10.length, rightEdge - CanvasHost.charsWidth(0, array10, 0, array10.length), n18);
            final int n19 = n18 + lineHeight;
            final char[] text11 = CanvasHost.getText(100);
            CanvasHost.drawChars(0, text11, 0, text11.length, columnX, n19);
            stringBuffer.setLength(0);
            // The displayed level is attribute 13 plus setting 71.
            stringBuffer.append(SpriteAnimator.getSpriteAttr(unit, 13) + CanvasHost.getSetting(71));
            final char[] array11 = new char[stringBuffer.length()];
            stringBuffer.getChars(0, stringBuffer.length(), array11, 0);
            CanvasHost.drawChars(0, array11, 0, array11.length, rightEdge - CanvasHost.charsWidth(0, array11, 0, array11.length), n19);
            lastY = n19 + lineHeight;
        } else {
            rightEdge = CanvasHost.canvasWidth - 3;
            final char[] text = CanvasHost.getText(357);
            CanvasHost.drawChars(0, text, 0, text.length, 3, n4);
            stringBuffer.setLength(0);
            stringBuffer.append(CanvasHost.vars[67]);
            final char[] array = new char[stringBuffer.length()];
            stringBuffer.getChars(0, stringBuffer.length(), array, 0);
            CanvasHost.drawChars(0, array, 0, array.length, rightEdge - CanvasHost.charsWidth(0, array, 0, array.length), n4);
            final int n7 = n4 + lineHeight;
            final char[] text2 = CanvasHost.getText(359);
            CanvasHost.drawChars(0, text2, 0, text2.length, 3, n7);
            stringBuffer.setLength(0);
            stringBuffer.append(CanvasHost.vars[68]);
            final char[] array2 = new char[stringBuffer.length()];
            stringBuffer.getChars(0, stringBuffer.length(), array2, 0);
            CanvasHost.drawChars(0, array2, 0, array2.length, rightEdge - CanvasHost.charsWidth(0, array2, 0, array2.length), n7);
            final int n8 = n7 + lineHeight;
            final char[] text3 = CanvasHost.getText(355);
            CanvasHost.drawChars(0, text3, 0, text3.length, 3, n8);
            stringBuffer.setLength(0);
            stringBuffer.append(CanvasHost.vars[69]);
            stringBuffer.append('/');
            stringBuffer.append(CanvasHost.vars[70]);
            final char[] array3 = new char[stringBuffer.length()];
            stringBuffer.getChars(0, stringBuffer.length(), array3, 0);
            CanvasHost.drawChars(0, array3, 0, array3.length, rightEdge - CanvasHost.charsWidth(0, array3, 0, array3.length), n8);
            lastY = n8 + lineHeight;
            final char[] text4 = CanvasHost.getText(358);
            stringBuffer.setLength(0);
            stringBuffer.append(text4);
            stringBuffer.append(' ');
            final long elapsed = CanvasHost.elapsedMillis;
            // Elapsed time is shown as zero-padded hh:mm:ss. Example: 3725000 ms gives 1 hour,
            // remainder 125000 ms giving 2 minutes, remainder 5000 ms giving 5 seconds, so
            // 01:02:05.
            final int hourMillis = 3600000;
            int hours;
            if ((hours = (int) (elapsed / hourMillis)) < 10) {
                stringBuffer.append('0');
            }
            stringBuffer.append(hours);
            stringBuffer.append(':');
            final long rest = elapsed % hourMillis;
            final int minuteMillis = 60000;
            int minutes;
            if ((minutes = (int) (rest / minuteMillis)) < 10) {
                stringBuffer.append('0');
            }
            stringBuffer.append(minutes);
            stringBuffer.append(':');
            int seconds;
            if ((seconds = (int) ((rest % minuteMillis) / 1000)) < 10) {
                stringBuffer.append('0');
            }
            stringBuffer.append(seconds);
            final char[] array4 = new char[stringBuffer.length()];
            stringBuffer.getChars(0, stringBuffer.length(), array4, 0);
            CanvasHost.drawChars(0, array4, 0, array4.length, 3, lastY);
        }
        CanvasHost.setFontColor(0, -65536);
        final int textWidth3 = CanvasHost.charsWidth(0, SpriteAnimator.downArrow, 0, 1);
        // The down-arrow glyph sits at the right edge on the line after the last entry.
        CanvasHost.drawChars(0, SpriteAnimator.downArrow, 0, 1, rightEdge - textWidth3, lastY);
    }

    public static void setTransition(int n, final boolean b, final boolean b2) {
        // Screen 0 starts no tween. Screen 4 is treated as 3.
        if (n != 0) {
            if (n == 4) {
                n = 3;
            }
            // Switching to a different screen starts the fade from 255 when b is set and from 0
            // otherwise; repeating the current screen continues from the present level.
            if (n != Game.currentScreen) {
                Game.fadeLevel = (b ? 255 : 0);
            }
            int n3 = b ? 0 : 255;
            // Screen 3 fades toward 228 instead of 255 while muted.
            if (n == 3 && Game.muted && n3 == 255) {
                n3 = 228;
            }
            // Without b2 the level jumps straight to its target, so the tween has nothing left to
            // animate.
            if (!b2) {
                Game.fadeLevel = n3;
            }
            // Screen 1 fades over 2500 and the others over 750.
            SpriteAnimator.startTween(3, Game.fadeLevel, n3, (n == 1) ? 2500 : 750, -1, 1, false);
        }
        Game.currentScreen = n;
        Game.pendingScreen = -1;
    }

    public static boolean setMuted(final boolean muted) {
        // Returns the previous setting. On screen 3, only a tween whose flags2[3] value equals the
        // opposite end (255 when muting, 228 when unmuting) is redirected.
        final boolean muted2 = Game.muted;
        Game.muted = muted;
        if (Game.currentScreen != 3) {
            return muted2;
        }
        int n;
        if (Game.muted) {
            if (SpriteAnimator.flags2[3] != 255) {
                return muted2;
            }
            n = 228;
        } else {
            if (SpriteAnimator.flags2[3] != 228) {
                return muted2;
            }
            n = 255;
        }
        SpriteAnimator.startTween(3, Game.fadeLevel, n, 750, -1, 1, false);
        return muted2;
    }

    public static void setOverlay(int max, int n, int n2, final boolean b) {
        // Percentages are clamped to 0..100 and mapped to 0..255: 40 gives 102.
        if (max < 0) {
            max = 0;
        } else if (max > 100) {
            max = 100;
        }
        if (n < 0) {
            n = 0;
        } else if (n > 100) {
            n = 100;
        }
        int from = max * 255 / 100;
        final int n3 = n * 255 / 100;
        // With b, the tween runs in half the time and updateTransition then runs a second half
        // back to the start level, giving a pulse. Example: 100, 0, 1000 goes 255 to 0 in 500 and
        // back to 255 in 500.
        if (b) {
            n2 /= 2;
            Game.overlayTarget = from;
            Game.overlayStep = n2;
        } else {
            Game.overlayTarget = -1;
        }
        // A brighter overlay already on screen is used as the start so the level does not jump
        // down.
        if (Game.overlayAlpha >= 0 && Game.overlayAlpha > from) {
            from = Game.overlayAlpha;
        }
        Game.overlayAlpha = from;
        SpriteAnimator.startTween(4, Game.overlayAlpha, n3, n2, -1, 1, false);
    }

    public static void clearOverlay() {
        Game.overlayAlpha = -1;
    }

    public static void setPendingScreen(final int pendingScreen) {
        Game.pendingScreen = pendingScreen;
    }

    public static boolean isTransitioning() {
        // Screen 0 never counts as transitioning; other screens do until tween 3 reports done.
        if (Game.currentScreen != 0 && !SpriteAnimator.flags[3]) {
            return true;
        }
        return false;
    }

    public static boolean hasOverlay() {
        if (Game.overlayAlpha >= 0) {
            return true;
        }
        return false;
    }

    public static void updateTransition() {
        // The fade level follows tween 3 only while a screen style is active.
        if (Game.currentScreen != 0) {
            Game.fadeLevel = SpriteAnimator.updateTween(3);
        }
        if (Game.overlayAlpha >= 0) {
            // When tween 4 finishes, a queued second half starts from the current level; otherwise
            // the overlay ends and hasOverlay turns false.
            if (SpriteAnimator.flags[4]) {
                if (Game.overlayTarget >= 0) {
                    SpriteAnimator.startTween(4, Game.overlayAlpha, Game.overlayTarget, Game.overlayStep, -1, 1, false);
                    Game.overlayTarget = -1;
                } else {
                    Game.overlayAlpha = -1;
                }
            } else {
                Game.overlayAlpha = SpriteAnimator.updateTween(4);
            }
        }
    }

    public static void drawTransition() {
        final Graphics graphics = CanvasHost.graphics;
        if (Game.overlayAlpha >= 0) {
            // The overlay is a full-screen opaque gray whose channels all equal the overlay level.
            graphics.setColor(0xff000000 | Game.overlayAlpha << 16 | Game.overlayAlpha << 8 | Game.overlayAlpha);
            graphics.fillRect(0, 0, CanvasHost.canvasWidth, CanvasHost.canvasHeight);
        }
        switch (Game.currentScreen) {
            case 0: {
                graphics.setColor(2105376);
                graphics.fillRect(0, 0, CanvasHost.canvasWidth, CanvasHost.canvasHeight);
                break;
            }
            case 1: {
                // Screen 1 fills with a gray equal to the fade level.
                graphics.setColor(0xff000000 | Game.fadeLevel << 16 | Game.fadeLevel << 8 | Game.fadeLevel);
                graphics.fillRect(0, 0, CanvasHost.canvasWidth, CanvasHost.canvasHeight);
                break;
            }
            case 2: {
                // Screen 2 ORs half the fade level into 0x80 per channel, so the gray stays
                // between 128 and 255; fade 200 gives 0x80 | 100 = 228.
                final int n = Game.fadeLevel >>> 1;
                graphics.setColor(0xff808080 | n << 16 | n << 8 | n);
                graphics.fillRect(0, 0, CanvasHost.canvasWidth, CanvasHost.canvasHeight);
                break;
            }
            case 3: {
                // Screen 3 draws letterbox bars from the top and bottom, each up to half the
                // screen height: fade 255 gives none, fade 0 covers everything, and on a 320-pixel
                // screen fade 51 gives bars of 160 * 204 / 255 = 128.
                final int n2 = (CanvasHost.canvasHeight + 1 >> 1) * (255 - Game.fadeLevel) / 255;
                graphics.setColor(2105376);
                graphics.fillRect(0, 0, CanvasHost.canvasWidth, n2);
                graphics.fillRect(0, CanvasHost.canvasHeight - n2, CanvasHost.canvasWidth, n2);
                break;
            }
            default:
                break;
        }
        if (Game.pendingScreen >= 0) {
            final int n3 = SpriteAnimator.offsetX;
            final int n4 = SpriteAnimator.offsetY;
            // When the focus kind (or its alternate when the kind is 2) is 6, the pending sprite
            // is drawn relative to the focus point. The camera offsets are swapped in for the call
            // and put back afterwards.
            final int focusKind = CanvasHost.focusKind == 2 ? CanvasHost.focusKindAlt : CanvasHost.focusKind;
            if (focusKind == 6) {
                SpriteAnimator.offsetX = CanvasHost.focusX + CanvasHost.focusOffsetX;
                SpriteAnimator.offsetY = CanvasHost.focusY + CanvasHost.focusOffsetY;
            }
            SpriteAnimator.draw(graphics, Game.pendingScreen, false);
            SpriteAnimator.offsetX = n3;
            SpriteAnimator.offsetY = n4;
        }
    }

    public static final void rebuildVisibleList() {
        // The count is a byte and sizes the new list exactly.
        byte count = 0;
        final int length = SpriteAnimator.frameTables.length;
        final short[] found = new short[length];
        for (int i = 0; i < length; ++i) {
            final short[] table;
            // Sprites on screen gain flag 0x8 and are marked dirty; the others lose it. The list
            // is then sorted fully.
            if ((table = SpriteAnimator.frameTables[i]) != null && table.length != 0) {
                final boolean visible = isOnScreen(table);
                final int spriteAttr = SpriteAnimator.getSpriteAttr(i, 2);
                if (visible) {
                    SpriteAnimator.setSpriteAttr(i, 2, spriteAttr | 0x8);
                    CanvasHost.markObjectDirty(i);
                    found[count++] = (short) i;
                } else {
                    SpriteAnimator.setSpriteAttr(i, 2, spriteAttr & ~0x8);
                }
            }
        }
        Game.visibleCount = count;
        Game.visibleList = new short[count];
        System.arraycopy(found, 0, Game.visibleList, 0, Game.visibleCount);
        sortVisibleList(true);
    }

    public static final boolean isDrawnBefore(final int n, final int n2) {
        // True when n appears earlier in the list than n2, including when n2 is absent but n is
        // present; false when n is absent.
        int firstIndex = -1;
        int secondIndex = -1;
        for (int i = 0; i < Game.visibleCount; ++i) {
            if (Game.visibleList[i] == n2) {
                secondIndex = i;
            }
            if (Game.visibleList[i] == n) {
                firstIndex = i;
            }
            if (secondIndex != -1 && firstIndex != -1) {
                break;
            }
        }
        if (firstIndex < secondIndex) {
            return true;
        }
        return false;
    }

    // Sorts the visible list by depth, marking overlapping areas dirty when two entries swap
    private static void sortVisibleList(boolean full) {
        // Depth is the value at table[0] + 5 of the sprite's table, biased upward by flag 0x1,
        // downward by 0x80 and upward by 0x100. Entries that lost flag 0x8 get Integer.MAX_VALUE,
        // which moves them to the end, and force full sorting.
        final short[] visibleList = Game.visibleList;
        final short[][] frameTables = SpriteAnimator.frameTables;
        boolean removed = false;
        final int visibleCount = Game.visibleCount;
        boolean swapped;
        do {
            swapped = false;
            for (int i = 1; i < visibleCount; ++i) {
                final short first;
                final short[] array;
                final short n2 = (array = frameTables[first = visibleList[i - 1]])[0];
                final short second;
                final short[] array2;
                final short n3 = (array2 = frameTables[second = visibleList[i]])[0];
                int depth = Integer.MAX_VALUE;
                if (array != null && array.length > 0) {
                    final int spriteAttr;
                    if (((spriteAttr = SpriteAnimator.getSpriteAttr(first, 2)) & 0x8) == 0x0) {
                        full = true;
                        removed = true;
                    } else {
                        depth = array[n2 + 5];
                        if ((spriteAttr & 0x1) != 0x0) {
                            depth += 1073741823;
                        }
                        if ((spriteAttr & 0x80) != 0x0) {
                            depth -= 357913941;
                        }
                        if ((spriteAttr & 0x100) != 0x0) {
                            depth += 357913941;
                        }
                    }
                }
                int depth2 = Integer.MAX_VALUE;
                if (array2 != null && array2.length > 0) {
                    final int spriteAttr3;
                    if (((spriteAttr3 = SpriteAnimator.getSpriteAttr(second, 2)) & 0x8) == 0x0) {
                        full = true;
                        removed = true;
                    } else {
                        depth2 = array2[n3 + 5];
                        if ((spriteAttr3 & 0x1) != 0x0) {
                            depth2 += 1073741823;
                        }
                        if ((spriteAttr3 & 0x80) != 0x0) {
                            depth2 -= 357913941;
                        }
                        if ((spriteAttr3 & 0x100) != 0x0) {
                            depth2 += 357913941;
                        }
                    }
                }
                // Swapping two visible entries whose rectangles overlap marks the intersection
                // dirty on both. Example: A at (10,10,20,20) and B at (20,15,20,20) give x 20, y
                // 15, width 30 - 20 = 10, height 30 - 15 = 15.
                if (depth > depth2) {
                    if (depth != Integer.MAX_VALUE && depth2 != Integer.MAX_VALUE) {
                        final short n5 = array[n2 + 6];
                        final short n6 = array[n2 + 8];
                        final short n7 = array[n2 + 7];
                        final short n8 = array[n2 + 9];
                        final short n9 = array2[n3 + 6];
                        final short n10 = array2[n3 + 8];
                        final short n11 = array2[n3 + 7];
                        final short n12 = array2[n3 + 9];
                        if (CanvasHost.rectsOverlap(n5, n7, n6, n8, n9, n11, n10, n12)) {
                            final int n13 = n5 + n6;
                            final int n14 = n7 + n8;
                            final int n15 = n9 + n10;
                            final int n16 = n11 + n12;
                            final int n17 = n13 < n15 ? n13 : n15;
                            final int n18 = n14 < n16 ? n14 : n16;
                            final short n19 = n5 > n9 ? n5 : n9;
                            final short n20 = n7 > n11 ? n7 : n11;
                            final int n21 = n17 - n19;
                            final int n22 = n18 - n20;
                            CanvasHost.markDirty(first, n19, n20, n21, n22);
                            CanvasHost.markDirty(second, n19, n20, n21, n22);
                        }
                    }
                    final short n23 = visibleList[i - 1];
                    visibleList[i - 1] = visibleList[i];
                    visibleList[i] = n23;
                    // After a swap the index is decremented and the loop increment brings it back
                    // to the same pair, so a pass is a single forward bubble. In full mode passes
                    // repeat until none swaps; in incremental mode one pass is made.
                    if (i > 1) {
                        i--;
                    }
                    swapped = full;
                }
            }
        } while (swapped);
        // Entries without flag 0x8 collected at the end are dropped by lowering the count.
        if (removed) {
            int visibleCount2 = visibleCount - 1;
            while (visibleCount2 >= 0 && (SpriteAnimator.getSpriteAttr(visibleList[visibleCount2] & 0xFF, 2) & 0x8) == 0x0) {
                --visibleCount2;
            }
            Game.visibleCount = visibleCount2 + 1;
        }
    }

    private static void updateVisibility(final int n) {
        final short[] table;
        if ((table = SpriteAnimator.frameTables[n]) != null && table.length != 0) {
            final boolean visible = isOnScreen(table);
            int spriteAttr2;
            // Nothing changes when the sprite's visibility already matches its flag 0x8.
            if (visible == (((spriteAttr2 = SpriteAnimator.getSpriteAttr(n, 2)) & 0x8) != 0x0)) {
                return;
            }
            if (visible) {
                // The list grows five entries beyond the count when full, and the new entry is
                // sorted in with one pass.
                if (Game.visibleCount >= Game.visibleList.length) {
                    Game.visibleList = CanvasHost.growArray(Game.visibleList, Game.visibleCount + 5);
                }
                Game.visibleList[Game.visibleCount++] = (short) n;
                SpriteAnimator.setSpriteAttr(n, 2, spriteAttr2 | 0x8);
                sortVisibleList(false);
                return;
            }
            // Removes every occurrence by moving the last entry into its place; more than one
            // removal disturbs the order enough for a full sort.
            int n2 = 0;
            int i = 0;
            while (i < Game.visibleCount) {
                if (Game.visibleList[i] == n) {
                    Game.visibleList[i] = Game.visibleList[--Game.visibleCount];
                    ++n2;
                } else {
                    ++i;
                }
            }
            SpriteAnimator.setSpriteAttr(n, 2, spriteAttr2 & ~0x8);
            if (n2 > 1) {
                sortVisibleList(true);
                return;
            }
            if (n2 == 1) {
                sortVisibleList(false);
            }
        }
    }

    private static int directionFromKey(final int n) {
        // Keys 1 to 4 give directions 0 to 3, matching moveObject, where direction 0 is negative
        // y, 1 positive x, 2 positive y and 3 negative x; other keys give -1.
        switch (n) {
            case 1: {
                return 0;
            }
            case 2: {
                return 1;
            }
            case 3: {
                return 2;
            }
            case 4: {
                return 3;
            }
            default: {
                return -1;
            }
        }
    }

    public static int directionCode(final int n) {
        // Fixed code per direction 0 to 3, with 514 for anything else; currentDirectionCode
        // reports these.
        switch (n) {
            case 0: {
                return 770;
            }
            case 1: {
                return 513;
            }
            case 2: {
                return 258;
            }
            case 3: {
                return 515;
            }
            default: {
                return 514;
            }
        }
    }

    public static int tileCenter(final int n) {
        // Tiles are 12 pixels: tile 3 has center 42 and last pixel 47.
        return n * 12 + 6;
    }

    public static int tileBottom(final int n) {
        return (n + 1) * 12 - 1;
    }

    private static boolean isOnScreen(final short[] array) {
        // The table's first entry is the offset of its rectangle, x and y at +6 and +7, width and
        // height at +8 and +9. A sprite is on screen when its room at index 2 is the player's and
        // the rectangle overlaps the view; touching edges do not count.
        final int n = array[0];
        final short n2 = array[n + 6];
        final short n3 = array[n + 7];
        final short n4 = array[n + 8];
        final short n5 = array[n + 9];
        return array[2] == CanvasHost.playerId && n2 + n4 > SpriteAnimator.offsetX && n2 < SpriteAnimator.offsetX + CanvasHost.viewWidth && n3 + n5 > SpriteAnimator.offsetY && n3 < SpriteAnimator.offsetY + CanvasHost.viewHeight;
    }

    public static int distance(final int n, final int n2) {
        // Euclidean distance between the two sprites' positions (values 4 and 5) using integer
        // square root.
        final int n3 = SpriteAnimator.getSpriteValue(n2, 4) - SpriteAnimator.getSpriteValue(n, 4);
        final int n4 = SpriteAnimator.getSpriteValue(n2, 5) - SpriteAnimator.getSpriteValue(n, 5);
        return CanvasHost.isqrt(n3 * n3 + n4 * n4);
    }

    private static boolean overlaps(final int n, final int n2, final int n3, final int n4, final int n5) {
        // Tests a rectangle against the sprite's collision box: position plus attributes 9 and 10,
        // size from attributes 11 and 12.
        return CanvasHost.rectsOverlap(n, n2, n3, n4, SpriteAnimator.getSpriteValue(n5, 4) + SpriteAnimator.getSpriteAttr(n5, 9), SpriteAnimator.getSpriteValue(n5, 5) + SpriteAnimator.getSpriteAttr(n5, 10), SpriteAnimator.getSpriteAttr(n5, 11), SpriteAnimator.getSpriteAttr(n5, 12));
    }

    public static int findCollision(final int n, final int n2, final int n3, final int n4, final boolean includeAll, final boolean includeOverlapping, final boolean checkPushable) {
        final int spriteAttr;
        // Sprites with flags 0x1 or 0x40 collide with nothing.
        if (((spriteAttr = SpriteAnimator.getSpriteAttr(n, 2)) & 0x41) != 0x0) {
            return -1;
        }
        final int room = SpriteAnimator.getSpriteAttr(n, 1);
        final boolean pushable = (spriteAttr & 0x20) != 0x0;
        final int spriteAttr3 = SpriteAnimator.getSpriteAttr(n, 9);
        final int spriteAttr4 = SpriteAnimator.getSpriteAttr(n, 10);
        final int spriteAttr5 = SpriteAnimator.getSpriteAttr(n, 11);
        final int spriteAttr6 = SpriteAnimator.getSpriteAttr(n, 12);
        final int n5 = SpriteAnimator.getSpriteValue(n, 4) + spriteAttr3;
        final int n6 = SpriteAnimator.getSpriteValue(n, 5) + spriteAttr4;
        final int n7 = n2 + spriteAttr3;
        final int n8 = n3 + spriteAttr4;
        short found = -1;
        int count;
        short[] list;
        // When the moved box lies wholly inside the view, only visible sprites can touch it, so
        // the shorter visible list is searched; otherwise the whole room list is.
        if (n7 >= SpriteAnimator.offsetX && n7 + spriteAttr5 <= SpriteAnimator.offsetX + CanvasHost.viewWidth && n8 >= SpriteAnimator.offsetY && n8 + spriteAttr6 <= SpriteAnimator.offsetY + CanvasHost.viewHeight) {
            count = Game.visibleCount;
            list = Game.visibleList;
        } else {
            count = Game.tileCount;
            list = Game.tileList;
        }
        for (int i = 0; i < count; ++i) {
            final short n14;
            final short[] array;
            final int spriteAttr7;
            // A candidate needs an index of at least n4, the same room and neither flag 0x1 nor
            // 0x40. Unless includeAll is set, sprites flagged 0x4 are also skipped, as are 0x800
            // ones when the mover is pushable (0x20) and checkPushable is set.
            if ((n14 = list[i]) != n && n14 >= n4 && (array = SpriteAnimator.frameTables[n14]) != null && array.length > 1 && SpriteAnimator.getSpriteAttr(n14, 1) == room
                    && ((spriteAttr7 = SpriteAnimator.getSpriteAttr(n14, 2)) & 0x41) == 0x0 && (includeAll || ((spriteAttr7 & 0x4) == 0x0 && (!pushable || !checkPushable || (spriteAttr7 & 0x800) == 0x0)))) {
                final int n15 = SpriteAnimator.getSpriteValue(n14, 4) + SpriteAnimator.getSpriteAttr(n14, 9);
                final int n16 = SpriteAnimator.getSpriteValue(n14, 5) + SpriteAnimator.getSpriteAttr(n14, 10);
                final int spriteAttr8 = SpriteAnimator.getSpriteAttr(n14, 11);
                final int spriteAttr9 = SpriteAnimator.getSpriteAttr(n14, 12);
                final boolean hitsNew = n7 + spriteAttr5 > n15 && n15 + spriteAttr8 > n7 && n8 + spriteAttr6 > n16 && n16 + spriteAttr9 > n8;
                // Without includeOverlapping, sprites that already overlap the current position
                // are ignored, so only new contacts are reported. Of the matches, the lowest index
                // wins, so callers can continue from index + 1.
                if (hitsNew && (includeOverlapping || !(n5 + spriteAttr5 > n15 && n15 + spriteAttr8 > n5 && n6 + spriteAttr6 > n16 && n16 + spriteAttr9 > n6)) && (found < 0 || n14 < found)) {
                    found = n14;
                }
            }
        }
        return found;
    }

    public static void initObjects() {
        Game.visibleCount = 0;
        Game.visibleList = null;
        Game.tileList = new short[100];
        Game.tileCount = 0;
        Game.tileFlags = new short[28];
        Game.slotMap = new short[16];
        // Slot, page and mover tables start at -1; entry 28 of pageCodes is the next free offset
        // and starts at 29, just past the page table.
        for (int i = 0; i < 16; ++i) {
            Game.slotMap[i] = -1;
        }
        Game.currentPage = -1;
        Game.pageCodes = new short[129];
        for (int j = 0; j < 28; ++j) {
            Game.pageCodes[j] = -1;
        }
        Game.pageCodes[28] = 29;
        Game.pageSlots = new short[32];
        for (int k = 0; k < 32; ++k) {
            Game.pageSlots[k] = -1;
        }
        Game.pageIndex = -1;
        Game.selectedTile = -1;
        Game.dragTile = -1;
        Game.dragHandle = -1;
        // 64764 is the sentinel currentDirectionCode compares against.
        Game.cursorX = 64764;
        Game.cursorY = 0;
        Game.hovering = false;
        Game.unitRecords = new short[304];
        for (int l = 0; l < 16; ++l) {
            setMoverField(l, 0, -1);
        }
        Game.mode = -1;
        Game.buttons = new short[15];
        Game.recentItems = new short[12];
        Game.stackRecords = new short[60];
        Game.cooldowns = new int[15];
        Game.linkSlots = new short[80];
        Game.linkTimes = new long[80];
        Game.linkCount = 0;
        Game.textLines = new char[3][];
        Game.textTimes = new int[12];
        Game.lockDepth = 0;
        // Persistent objects are created once here from their own resource and are not added to
        // the room list.
        loadObjects(true, -1, false);
    }

    public static void releaseObjects() {
        // Releases every existing sprite and drops the room tables; initObjects must run again
        // before the room code is used.
        for (int i = 0; i < SpriteAnimator.frameTables.length; ++i) {
            if (SpriteAnimator.frameTables[i] != null) {
                SpriteAnimator.releaseSprite(i);
            }
        }
        Game.visibleList = null;
        Game.visibleCount = 0;
        Game.tileList = null;
        Game.tileCount = 0;
        Game.tileFlags = null;
        Game.slotMap = null;
        Game.currentPage = -1;
        Game.pageCodes = null;
        Game.pageSlots = null;
        Game.pageIndex = -1;
        Game.selectedTile = -1;
        Game.dragTile = -1;
        Game.dragHandle = -1;
        Game.unitRecords = null;
        Game.buttons = null;
        Game.recentItems = null;
        Game.stackRecords = null;
        Game.cooldowns = null;
        Game.linkSlots = null;
        Game.linkTimes = null;
        Game.linkCount = 0;
        Game.textLines = null;
        Game.textTimes = null;
    }

    public static void loadRoom(final int n) {
        Game.tileCount = 0;
        // Sprites flagged 0x2 survive a room change and join the list when they belong to the new
        // room; all other sprites are released.
        for (int i = 0; i < SpriteAnimator.frameTables.length; ++i) {
            final short[] array;
            if ((array = SpriteAnimator.frameTables[i]) != null && array.length > 1) {
                if ((SpriteAnimator.getSpriteAttr(i, 2) & 0x2) != 0x0) {
                    if (SpriteAnimator.getSpriteAttr(i, 1) == n) {
                        Game.tileList[Game.tileCount++] = (short) i;
                    }
                } else {
                    SpriteAnimator.releaseSprite(i);
                }
            }
        }
        SpriteAnimator.setProgress(15);
        Game.visibleCount = 0;
        Game.visibleList = null;
        Game.tickCarry = 0;
        // The room's objects are created and appended to the room list.
        loadObjects(false, n, true);
        SpriteAnimator.setProgress(50);
        Game.dragHandle = -1;
        // Effect ring, projectiles, hover and push state, and spawn records belong to the room and
        // are cleared.
        for (int j = 0; j < 12; ++j) {
            Game.recentItems[j] = -1;
        }
        for (int k = 0; k < 3; ++k) {
            Game.buttons[k * 5] = -1;
        }
        Game.hoverTile = -1;
        Game.hoverMarker = -1;
        Game.dragState = -1;
        for (int l = 0; l < 15; ++l) {
            Game.stackRecords[l << 2] = -1;
        }
        Game.linkCount = 0;
        // Each kind-79 object in the room gets a companion sprite from its attribute 14 animation,
        // with attributes 4 and 5 copied and attribute 15 ORed into 13. The companion stays
        // outside the room until respawnLinked places it. At most 40 links are made.
        for (int n2 = 0; n2 < SpriteAnimator.frameTables.length; ++n2) {
            final short[] array2;
            if ((array2 = SpriteAnimator.frameTables[n2]) != null && array2.length != 0 && SpriteAnimator.getSpriteAttr(n2, 1) == n && SpriteAnimator.getSpriteAttr(n2, 0) == 79) {
                if (Game.linkCount >= 40) {
                    break;
                }
                final int spriteAttr = SpriteAnimator.getSpriteAttr(n2, 14);
                int linked;
                SpriteAnimator.setSpriteAttr(linked = SpriteAnimator.createSprite(-1, SpriteAnimator.animTables[spriteAttr], 0, 0), 4, SpriteAnimator.getSpriteAttr(n2, 4));
                SpriteAnimator.setSpriteAttr(linked, 5, SpriteAnimator.getSpriteAttr(n2, 5));
                final int spriteAttr2 = SpriteAnimator.getSpriteAttr(n2, 15);
                SpriteAnimator.setSpriteAttr(linked, 13, SpriteAnimator.getSpriteAttr(linked, 13) | spriteAttr2);
                SpriteAnimator.configureSprite(linked, -1, false, -1, -1, false);
                final int n3 = Game.linkCount << 1;
                Game.linkSlots[n3] = (short) n2;
                Game.linkSlots[n3 + 1] = (short) linked;
                Game.linkTimes[Game.linkCount] = Long.MAX_VALUE;
                ++Game.linkCount;
            }
        }
        for (int n4 = 0; n4 < 3; ++n4) {
            Game.textLines[n4] = null;
        }
        Game.textIndex = 0;
        SpriteAnimator.setProgress(60);
    }

    private static void loadObjects(final boolean b, final int n, final boolean b2) {
        final DataInputStream openStream;
        final short[][] array = (short[][]) CanvasHost.readTable(openStream = CanvasHost.openStream(b ? "/persobjs.bin" : "/objects.bin", -1), 2, 2);
        try {
            openStream.close();
        } catch (Exception ex) {}
        SpriteAnimator.setProgress(10);
        SpriteAnimator.setProgress(20);
        CanvasHost.setDelayTicks(50);
        SpriteAnimator.setProgress(25);
        CanvasHost.setDelayTicks(200);
        SpriteAnimator.setProgress(30);
        CanvasHost.setDelayTicks(100);
        SpriteAnimator.setProgress(35);
        CanvasHost.objectsReady = false;
        System.gc();
        int itemIndex = 0;
        int slotIndex = 0;
        boolean known = false;
        // Room loading resets the item slots and page slots. On the first visit to a page, its
        // saved-position block starts at the next free offset.
        if (!b) {
            for (int i = 0; i < 16; ++i) {
                Game.slotMap[i] = -1;
            }
            Game.currentPage = n;
            if (!(known = Game.pageCodes[n] >= 0)) {
                Game.pageCodes[n] = Game.pageCodes[28];
            }
            for (int j = 0; j < 32; ++j) {
                Game.pageSlots[j] = -1;
            }
            Game.pageIndex = n;
        }
        for (int k = 0; k < array.length; ++k) {
            final short[] array2;
            final short n4 = (array2 = array[k])[0];
            // Rows are [room, animation, x, y, two configure arguments, then attribute id and
            // value pairs]; persistent loading takes every row, room loading only rows for room n.
            if (b || n4 == n) {
                final short n5 = array2[1];
                final short n6 = array2[2];
                final short n7 = array2[3];
                final short n8 = array2[4];
                final short n9 = array2[5];
                final int sprite = SpriteAnimator.createSprite(-1, SpriteAnimator.animTables[n5], n6, n7);
                for (int field = 6; field + 1 < array2.length; field += 2) {
                    SpriteAnimator.setSpriteAttr(sprite, array2[field], array2[field + 1]);
                }
                SpriteAnimator.configureSprite(sprite, n4, b, n8, n9, false);
                boolean collected = false;
                final boolean fixed = (SpriteAnimator.getSpriteAttr(sprite, 2) & 0x200) != 0x0;
                // Non-fixed sprites with attribute 7 equal to 16 are items numbered in file order;
                // a set bit in the page's collected mask means the item is released instead of
                // placed.
                if (!b && !fixed && SpriteAnimator.getSpriteAttr(sprite, 7) == 16) {
                    if ((Game.tileFlags[n] & 1 << itemIndex) != 0x0) {
                        collected = true;
                    } else {
                        Game.slotMap[itemIndex] = (short) sprite;
                    }
                    ++itemIndex;
                }
                int codeIndex;
                // Non-fixed objects with flag 0x40 in attribute 13 keep positions per page. The
                // first visit records their tile, later visits put them back at tile * 12 minus
                // their box offset, so code 0x0503 gives x 60 minus attribute 9 and y 36 minus
                // attribute 10.
                if (!b && !fixed && (SpriteAnimator.getSpriteAttr(sprite, 13) & 0x40) != 0x0 && (codeIndex = Game.pageCodes[n] + slotIndex) < 129 && slotIndex < 32) {
                    if (!known) {
                        Game.pageCodes[codeIndex] = packTilePosition(sprite);
                        // The next free offset advances past each recorded object.
                        Game.pageCodes[28] = (short) (codeIndex + 1);
                    }
                    if (!collected) {
                        final short code = Game.pageCodes[codeIndex];
                        SpriteAnimator.setPosition(sprite, (code >>> 8 & 0xFF) * 12 - SpriteAnimator.getSpriteAttr(sprite, 9), (code & 0xFF) * 12 - SpriteAnimator.getSpriteAttr(sprite, 10));
                        Game.pageSlots[slotIndex] = (short) sprite;
                    }
                    ++slotIndex;
                }
                if (collected) {
                    SpriteAnimator.releaseSprite(sprite);
                } else if (b2) {
                    Game.tileList[Game.tileCount++] = (short) sprite;
                }
            }
        }
        CanvasHost.objectsReady = true;
        System.gc();
    }

    public static boolean moveToRoom(final int n, final int n2) {
        final int spriteAttr;
        // Moving to the same room returns false. Entering the player's room adds the sprite to the
        // visible and room lists; leaving it removes it from both and marks its area for redraw.
        if ((spriteAttr = SpriteAnimator.getSpriteAttr(n, 1)) == n2) {
            return false;
        }
        SpriteAnimator.setSpriteAttr(n, 1, n2);
        if (n2 == CanvasHost.playerId) {
            rebuildVisibleList();
            Game.tileList[Game.tileCount++] = (short) n;
        } else if (spriteAttr == CanvasHost.playerId) {
            rebuildVisibleList();
            CanvasHost.markObjectDirty(n);
            for (int i = 0; i < Game.tileCount; ++i) {
                if (Game.tileList[i] == n) {
                    Game.tileList[i] = Game.tileList[--Game.tileCount];
                }
            }
        }
        return true;
    }

    public static void destroyObject(final int n) {
        // Area marking and list updates are needed only when the object was in the player's room.
        final boolean b = SpriteAnimator.getSpriteAttr(n, 1) == CanvasHost.playerId;
        if (b) {
            CanvasHost.markObjectDirty(n);
        }
        SpriteAnimator.releaseSprite(n);
        // Clears every table entry that names the object, so later lookups do not reach the
        // released sprite.
        for (int i = 0; i < 16; ++i) {
            if (Game.slotMap[i] == n) {
                Game.slotMap[i] = -1;
            }
        }
        for (int j = 0; j < 32; ++j) {
            if (Game.pageSlots[j] == n) {
                Game.pageSlots[j] = -1;
            }
        }
        if (Game.selectedTile == n) {
            Game.selectedTile = -1;
        }
        for (int k = 0; k < 16; ++k) {
            final int n2;
            if (Game.unitRecords[(n2 = k * 19)] == n) {
                Game.unitRecords[n2] = -1;
            }
        }
        for (int l = 0; l < 3; ++l) {
            final int n3;
            if (Game.buttons[(n3 = l * 5)] == n || Game.buttons[n3 + 1] == n) {
                Game.buttons[n3] = -1;
            }
        }
        for (int n4 = 0; n4 < 12; ++n4) {
            if (Game.recentItems[n4] == n) {
                Game.recentItems[n4] = -1;
            }
        }
        for (int n5 = 0; n5 < 15; ++n5) {
            final int n6;
            if (Game.stackRecords[(n6 = n5 << 2)] == n) {
                Game.stackRecords[n6] = -1;
            }
        }
        if (b) {
            rebuildVisibleList();
            for (int n7 = 0; n7 < Game.tileCount; ++n7) {
                if (Game.tileList[n7] == n) {
                    Game.tileList[n7] = Game.tileList[--Game.tileCount];
                }
            }
        }
    }

    public static void markCollected(final int n) {
        // Sets bit i of the current page's mask for the item slot holding n; loadObjects skips
        // such items on later visits. Item in slot 3 sets 8.
        for (int i = 0; i < 16; ++i) {
            if (Game.slotMap[i] == n) {
                Game.tileFlags[Game.currentPage] |= (short) (1 << i);
            }
        }
    }

    private static short packTilePosition(final int n) {
        // Tile of the box corner: (x + attribute 9) / 12 in the high byte and (y + attribute 10) /
        // 12 in the low byte; a corner at 61,40 gives 0x0503.
        final int n2 = SpriteAnimator.getSpriteValue(n, 4) + SpriteAnimator.getSpriteAttr(n, 9);
        final int n3 = SpriteAnimator.getSpriteValue(n, 5) + SpriteAnimator.getSpriteAttr(n, 10);
        return (short) ((n2 / 12 & 0xFF) << 8 | (n3 / 12 & 0xFF));
    }

    public static void savePositions() {
        // Writes the current tiles of the page's saved objects back into pageCodes, so loadObjects
        // restores them on the next visit.
        if (Game.pageIndex >= 0) {
            for (int i = 0; i < 32; ++i) {
                final short unitS;
                if ((unitS = Game.pageSlots[i]) >= 0) {
                    final int n = Game.pageCodes[Game.pageIndex] + i;
                    Game.pageCodes[n] = packTilePosition(unitS);
                }
            }
        }
    }

    public static int findObject(final int n, int i, final boolean b) {
        // Returns the first index from i upward with animation n that is not fixed, optionally
        // restricted to the player's room; callers continue from the result plus one.
        while (i < SpriteAnimator.frameTables.length) {
            final short[] array;
            if ((array = SpriteAnimator.frameTables[i]) != null && array.length != 0 && SpriteAnimator.getSpriteAttr(i, 0) == n && (SpriteAnimator.getSpriteAttr(i, 2) & 0x200) == 0x0 && (!b || SpriteAnimator.getSpriteAttr(i, 1) == CanvasHost.playerId)) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    public static int findNearest(final int unit, final int n, final int n2) {
        final int spriteAttr = SpriteAnimator.getSpriteAttr(unit, 1);
        final int spriteValue = SpriteAnimator.getSpriteValue(unit, 4);
        final int spriteValue2 = SpriteAnimator.getSpriteValue(unit, 5);
        int n3 = -1;
        int n4 = Integer.MAX_VALUE;
        for (int i = 0; i < SpriteAnimator.frameTables.length; ++i) {
            final short[] array;
            // The nearest sprite of type n in the same room whose attribute 5 differs from n2.
            // Ties go to the later index, and the unit itself is not excluded.
            if ((array = SpriteAnimator.frameTables[i]) != null && array.length != 0 && SpriteAnimator.getSpriteAttr(i, 0) == n && SpriteAnimator.getSpriteAttr(i, 5) != n2 && SpriteAnimator.getSpriteAttr(i, 1) == spriteAttr) {
                final int n5 = SpriteAnimator.getSpriteValue(i, 4) - spriteValue;
                final int n6 = SpriteAnimator.getSpriteValue(i, 5) - spriteValue2;
                final int isqrt;
                if ((isqrt = CanvasHost.isqrt(n5 * n5 + n6 * n6)) <= n4) {
                    n3 = i;
                    n4 = isqrt;
                }
            }
        }
        return n3;
    }

    private static void resetWalkState(final int attr) {
        final int pose;
        boolean b;
        // Walking pose 7 goes back to standing, as do push poses 3 and 4 of the selected object
        // during push states 2 to 4.
        if (!(b = (pose = SpriteAnimator.getSpriteAttr(attr, 5)) == 7) && attr == Game.selectedTile && (Game.dragState == 2 || Game.dragState == 3 || Game.dragState == 4) && (pose == 3 || pose == 4)) {
            b = true;
        }
        if (b) {
            SpriteAnimator.setSpriteAttr(attr, 5, 0);
            SpriteAnimator.applyAnimState(attr);
        }
    }

    public static void setPlayer(final int selectedTile) {
        // The previous selection stops walking before the new one takes over.
        if (selectedTile == Game.selectedTile) {
            return;
        }
        if (Game.selectedTile >= 0) {
            resetWalkState(Game.selectedTile);
        }
        Game.selectedTile = selectedTile;
    }

    public static void setFollower(final int n, final int gauge) {
        // Any old follower sprite is destroyed; updateRoom creates a new one from animation n. The
        // gauge starts full, current equal to maximum.
        Game.dragTile = n;
        if (Game.dragHandle >= 0) {
            destroyObject(Game.dragHandle);
        }
        Game.dragHandle = -1;
        Game.cameraX = gauge;
        Game.cameraY = gauge;
    }

    public static int adjustGauge(final int n) {
        // Clamps to 0..maximum: maximum 10, current 8, plus 5 gives 10.
        if ((Game.cameraX += n) < 0) {
            Game.cameraX = 0;
        } else if (Game.cameraX > Game.cameraY) {
            Game.cameraX = Game.cameraY;
        }
        return Game.cameraX;
    }

    public static int currentDirectionCode() {
        // Priority: push direction, then the override in cursorX, then the selected object's
        // facing, else 0.
        if (Game.dragState != -1) {
            return directionCode(Game.dragDirection);
        }
        if (Game.cursorX != 64764) {
            return Game.cursorX;
        }
        if (Game.selectedTile >= 0) {
            return directionCode(SpriteAnimator.getSpriteAttr(Game.selectedTile, 4));
        }
        return 0;
    }

    public static void releaseHold() {
        if (--Game.cursorY < 0) {
            Game.cursorY = 0;
        }
    }

    public static void acquireHold() {
        // The first hold stops the selected object walking.
        if (Game.cursorY++ == 0 && Game.selectedTile >= 0) {
            resetWalkState(Game.selectedTile);
        }
    }

    public static int addMover(final int n, final int n2, final int n3, final int n4, final int n5) {
        for (int i = 0; i < 16; ++i) {
            final int n6;
            // Takes the first free record of 16 and returns its number, or -1 when all are used.
            // Key 0 and wide-open limits mean the mover stands still until fields are set.
            if (Game.unitRecords[(n6 = i * 19)] < 0) {
                Game.unitRecords[n6] = (short) n;
                Game.unitRecords[n6 + 1] = (short) n2;
                Game.unitRecords[n6 + 2] = 0;
                Game.unitRecords[n6 + 3] = 32767;
                Game.unitRecords[n6 + 4] = 32767;
                Game.unitRecords[n6 + 5] = -32768;
                Game.unitRecords[n6 + 6] = 32767;
                Game.unitRecords[n6 + 7] = -32768;
                Game.unitRecords[n6 + 8] = 32767;
                Game.unitRecords[n6 + 9] = 0;
                Game.unitRecords[n6 + 10] = (short) n3;
                Game.unitRecords[n6 + 11] = (short) n4;
                Game.unitRecords[n6 + 12] = (short) n5;
                Game.unitRecords[n6 + 13] = 0;
                Game.unitRecords[n6 + 14] = 0;
                Game.unitRecords[n6 + 15] = 0;
                Game.unitRecords[n6 + 16] = -1;
                Game.unitRecords[n6 + 17] = 0;
                Game.unitRecords[n6 + 18] = 0;
                return i;
            }
        }
        return -1;
    }

    public static void removeMover(final int n) {
        final int n2 = n * 19;
        short unitRecord;
        if ((unitRecord = Game.unitRecords[n2]) < 0) {
            return;
        }
        // The sprite stops walking before its record is freed.
        resetWalkState(unitRecord);
        Game.unitRecords[n2] = -1;
    }

    public static int getMoverField(final int n, final int n2) {
        return Game.unitRecords[n * 19 + n2];
    }

    public static void setMoverField(final int n, final int n2, final int n3) {
        Game.unitRecords[n * 19 + n2] = (short) n3;
    }

    public static void startWave(final int mode, final int from, final int to, final int speed) {
        // Any running wave is cleared first, even when the new mode is rejected.
        stopWave();
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                // Modes 0 to 4 run for from milliseconds, advanced in updateRoom.
                Game.moveProgress = 0;
                Game.moveLimit = from;
                break;
            }
            case 5:
            case 6: {
                // Position modes need from and to to differ, since applyWave divides by to - from.
                if (from == to) {
                    return;
                }
                Game.moveFrom = from;
                Game.moveTo = to;
                break;
            }
            default: {
                return;
            }
        }
        Game.mode = mode;
        Game.moveSpeed = speed;
        // Visible waving sprites take their first offset at once.
        for (int i = 0; i < Game.visibleCount; ++i) {
            applyWave(Game.visibleList[i]);
        }
    }

    public static void stopWave() {
        if (Game.mode == -1) {
            return;
        }
        // Offsets are reset for sprites flagged 0x40.
        for (int i = 0; i < SpriteAnimator.frameTables.length; ++i) {
            final short[] array;
            if ((array = SpriteAnimator.frameTables[i]) != null && array.length != 0 && (SpriteAnimator.getSpriteAttr(i, 2) & 0x40) != 0x0) {
                SpriteAnimator.setOffset(i, 0);
            }
        }
        Game.mode = -1;
    }

    public static void setWaving(final int n, final boolean b) {
        final int spriteAttr = SpriteAnimator.getSpriteAttr(n, 2);
        int n2;
        if (b) {
            n2 = (spriteAttr | 0x40);
        } else {
            n2 = (spriteAttr & ~0x40);
        }
        SpriteAnimator.setSpriteAttr(n, 2, n2);
        // While a wave runs, a newly flagged sprite joins it at once.
        if (Game.mode != -1) {
            applyWave(n);
        }
    }

    public static void spawnProjectile(final int n, final int n2, final int n3, final int n4, final int direction, final int speed, final int range, final int script) {
        int freeSlot = -1;
        // Uses the first of three projectile slots; when all are busy the call does nothing.
        for (int i = 0; i < 3; ++i) {
            if (Game.buttons[i * 5] < 0) {
                freeSlot = i;
                break;
            }
        }
        if (freeSlot < 0) {
            return;
        }
        int sprite;
        SpriteAnimator.setSpriteAttr(sprite = SpriteAnimator.createSprite(-1, SpriteAnimator.animTables[n], n3, n4), 4, direction);
        // Projectiles are created walking (pose 7) in the player's room.
        SpriteAnimator.setSpriteAttr(sprite, 5, 7);
        SpriteAnimator.configureSprite(sprite, CanvasHost.playerId, false, -1, -1, true);
        final int n6 = freeSlot * 5;
        Game.buttons[n6] = (short) sprite;
        Game.buttons[n6 + 1] = (short) n2;
        Game.buttons[n6 + 2] = (short) speed;
        Game.buttons[n6 + 3] = (short) range;
        Game.buttons[n6 + 4] = (short) script;
    }

    public static void spawnEffect(final int n, final int n2, final int n3, final int direction, final int setFlags, final int clearFlags) {
        int sprite;
        SpriteAnimator.setSpriteAttr(sprite = SpriteAnimator.createSprite(-1, SpriteAnimator.animTables[n], n2, n3), 4, direction);
        final int flags = SpriteAnimator.getSpriteAttr(sprite, 2);
        // setFlags bits are added and clearFlags bits removed from the sprite's flags.
        SpriteAnimator.setSpriteAttr(sprite, 2, (flags | setFlags) & ~clearFlags);
        SpriteAnimator.configureSprite(sprite, CanvasHost.playerId, false, -1, -1, true);
        // The ring holds 12 effects; the oldest is destroyed when its slot is reused.
        if (Game.recentItems[Game.recentIndex] >= 0) {
            destroyObject(Game.recentItems[Game.recentIndex]);
        }
        Game.recentItems[Game.recentIndex] = (short) sprite;
        Game.recentIndex = (Game.recentIndex + 1) % 12;
    }

    public static void removeEffectsOfType(final int n) {
        for (int i = 0; i < 12; ++i) {
            if (Game.recentItems[i] >= 0 && SpriteAnimator.getSpriteAttr(Game.recentItems[i], 0) == n) {
                destroyObject(Game.recentItems[i]);
                Game.recentItems[i] = -1;
            }
        }
    }

    public static boolean removeEffect(final int n) {
        for (int i = 0; i < 12; ++i) {
            if (Game.recentItems[i] == n) {
                destroyObject(Game.recentItems[i]);
                Game.recentItems[i] = -1;
                return true;
            }
        }
        return false;
    }

    public static void cancelPush() {
        if (Game.dragState == -1) {
            return;
        }
        // States 2 and 3 snap both objects to their target positions, keeping the current
        // coordinate on an axis marked Integer.MAX_VALUE, so an interrupted push ends on whole
        // tiles.
        if (Game.dragState == 2 || Game.dragState == 3) {
            if (Game.selectedTile >= 0) {
                final int n = (Game.dragTargetX != Integer.MAX_VALUE) ? Game.dragTargetX : SpriteAnimator.getSpriteValue(Game.selectedTile, 4);
                final int n2 = (Game.dragTargetY != Integer.MAX_VALUE) ? Game.dragTargetY : SpriteAnimator.getSpriteValue(Game.selectedTile, 5);
                SpriteAnimator.setPosition(Game.selectedTile, n, n2);
            }
            if (Game.hoverTile >= 0) {
                final int n3 = (Game.dragStartX != Integer.MAX_VALUE) ? Game.dragStartX : SpriteAnimator.getSpriteValue(Game.hoverTile, 4);
                final int n4 = (Game.dragStartY != Integer.MAX_VALUE) ? Game.dragStartY : SpriteAnimator.getSpriteValue(Game.hoverTile, 5);
                SpriteAnimator.setPosition(Game.hoverTile, n3, n4);
            }
        }
        if (Game.selectedTile >= 0) {
            resetWalkState(Game.selectedTile);
        }
        if (Game.hoverTile >= 0) {
            resetWalkState(Game.hoverTile);
        }
        Game.dragState = -1;
    }

    public static void collectSpawnPoints() {
        int n = 0;
        // Clears all 15 records, then records up to 15 non-fixed, non-persistent sprites in the
        // player's room whose attribute 13 has flag 0x80, with mask -1 and their current position.
        for (int i = 0; i < 15; ++i) {
            Game.stackRecords[n] = -1;
            n += 4;
        }
        int pos = 0;
        int count = 0;
        for (int j = 0; j < SpriteAnimator.frameTables.length; ++j) {
            final short[] array;
            final int n4;
            if ((array = SpriteAnimator.frameTables[j]) != null && array.length != 0 && ((n4 = SpriteAnimator.getSpriteAttr(j, 2)) & 0x200) == 0x0 && SpriteAnimator.getSpriteAttr(j, 1) == CanvasHost.playerId && (SpriteAnimator.getSpriteAttr(j, 13) & 0x80) != 0x0 && (n4 & 0x2) == 0x0) {
                if (count >= 15) {
                    return;
                }
                Game.stackRecords[pos] = (short) j;
                Game.stackRecords[pos + 1] = -1;
                Game.stackRecords[pos + 2] = (short) SpriteAnimator.getSpriteValue(j, 4);
                Game.stackRecords[pos + 3] = (short) SpriteAnimator.getSpriteValue(j, 5);
                Game.cooldowns[count] = 0;
                pos += 4;
                ++count;
            }
        }
    }

    public static int findSpawnPoint(int i, final int n) {
        while (i < 15) {
            final short n2;
            // A record matches when its sprite is in the player's room and its mask is a subset of
            // n: mask 2 fits n 6, mask 8 does not, and mask -1 fits only n equal to -1.
            if ((n2 = Game.stackRecords[i << 2]) >= 0 && SpriteAnimator.getSpriteAttr(n2, 1) == CanvasHost.playerId && (n | Game.stackRecords[(i << 2) + 1]) == n) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    public static int pickSpawnPoint() {
        final int n = (Game.selectedTile >= 0) ? SpriteAnimator.getSpriteValue(Game.selectedTile, 4) : 0;
        final int n2 = (Game.selectedTile >= 0) ? SpriteAnimator.getSpriteValue(Game.selectedTile, 5) : 0;
        int best = -1;
        int bestScore = -1;
        for (int i = 0; i < 15; ++i) {
            final short n6;
            // Candidates need a cooldown of 0 or less. A random base up to 536870911 gets a bonus
            // that shrinks with tile distance from the player: 1 tile gives 536870904, 3 tiles
            // 460175064. Pose 0 adds 1073741823. The largest sum stays below Integer.MAX_VALUE.
            if ((n6 = Game.stackRecords[i << 2]) >= 0 && SpriteAnimator.getSpriteAttr(n6, 1) == CanvasHost.playerId && Game.cooldowns[i] <= 0) {
                int score = CanvasHost.nextRandom(536870911);
                if (Game.selectedTile >= 0) {
                    final int n7 = SpriteAnimator.getSpriteValue(n6, 4) - n;
                    final int n8 = SpriteAnimator.getSpriteValue(n6, 5) - n2;
                    int n9;
                    if ((n9 = (CanvasHost.isqrt(n7 * n7 + n8 * n8) + 12 - 1) / 12) <= 0) {
                        n9 = 1;
                    }
                    score += 536870911 / (n9 + 11) * 12;
                }
                if (SpriteAnimator.getSpriteAttr(n6, 5) == 0) {
                    score += 1073741823;
                }
                if (score > bestScore) {
                    best = i;
                    bestScore = score;
                }
            }
        }
        return best;
    }

    public static int getSpawnField(final int n, final int n2) {
        return Game.stackRecords[(n << 2) + n2];
    }

    public static boolean isSpawnPoint(final int n) {
        if (n < 0) {
            return false;
        }
        for (int i = 0; i < 15; ++i) {
            if (Game.stackRecords[i << 2] == n) {
                return true;
            }
        }
        return false;
    }

    public static void setSpawnMask(final int n, final int n2) {
        Game.stackRecords[(n << 2) + 1] = (short) n2;
    }

    public static void setSpawnCooldown(final int n, final int n2) {
        // Sets the cooldown on every record for sprite n; updateRoom lowers it by elapsed
        // milliseconds.
        for (int i = 0; i < 15; ++i) {
            if (Game.stackRecords[i << 2] == n) {
                Game.cooldowns[i] = n2;
            }
        }
    }

    public static void respawnLinked(final int n) {
        final long currentTimeMillis = System.currentTimeMillis();
        for (int i = 0; i < Game.linkCount; ++i) {
            final short linked;
            // Only companions outside the player's room respawn. With n positive and a pending
            // time still ahead, the time moves earlier to now plus n when that is sooner, and the
            // link waits. Example: arming at 10000 with 3000 gives 13000, a later call with 5000
            // keeps 13000, and any call after 13000 respawns.
            if (SpriteAnimator.getSpriteAttr(linked = Game.linkSlots[(i << 1) + 1], 1) != CanvasHost.playerId) {
                if (n > 0 && Game.linkTimes[i] > currentTimeMillis) {
                    if (currentTimeMillis + n < Game.linkTimes[i]) {
                        Game.linkTimes[i] = currentTimeMillis + n;
                    }
                    continue;
                }
                final short source;
                // The companion appears centered on the source's tile, on its bottom row, facing
                // and posing as the source, with flags, attribute 13 and attribute 7 reset from
                // its animation defaults.
                final int column = SpriteAnimator.getSpriteValue(source = Game.linkSlots[i << 1], 4) / 12;
                final int row = SpriteAnimator.getSpriteValue(source, 5) / 12;
                final int x = column * 12 + 6;
                final int y = tileBottom(row);
                SpriteAnimator.setPosition(linked, x, y);
                SpriteAnimator.setSpriteAttr(linked, 4, SpriteAnimator.getSpriteAttr(source, 4));
                SpriteAnimator.setSpriteAttr(linked, 5, SpriteAnimator.getSpriteAttr(source, 5));
                SpriteAnimator.applyAnimState(linked);
                final int anim = SpriteAnimator.getSpriteAttr(linked, 0);
                final short[] defaults = SpriteAnimator.animTables[anim];
                SpriteAnimator.setSpriteAttr(linked, 2, defaults[2]);
                SpriteAnimator.setSpriteAttr(linked, 13, defaults[13] | SpriteAnimator.getSpriteAttr(source, 15));
                SpriteAnimator.setSpriteAttr(linked, 7, defaults[7]);
                moveToRoom(linked, CanvasHost.playerId);
                // Spawn records for the companion take its new position and lose their cooldown.
                for (int j = 0; j < 15; ++j) {
                    final int n4 = j << 2;
                    if (Game.stackRecords[n4] == linked) {
                        Game.stackRecords[n4 + 2] = (short) x;
                        Game.stackRecords[n4 + 3] = (short) y;
                        Game.cooldowns[j] = 0;
                    }
                }
            }
            // Handled links, including companions already in the room, reset to no pending time.
            Game.linkTimes[i] = Long.MAX_VALUE;
        }
    }

    public static void addFloatingText(final char[] array, final int n, final int n2, final int n3, final int n4) {
        // Three slots in rotation: the fourth call overwrites the first. Font slot 0 is stored for
        // drawFloatingTexts.
        Game.textLines[Game.textIndex] = array;
        final int n5 = Game.textIndex << 2;
        Game.textTimes[n5] = 0;
        Game.textTimes[n5 + 1] = n2;
        Game.textTimes[n5 + 2] = n3;
        Game.textTimes[n5 + 3] = n4;
        Game.textIndex = (Game.textIndex + 1) % 3;
    }

    public static void setStateInArea(final int n, final int n2, final int n3, final int n4, final int value) {
        for (int i = 0; i < Game.tileCount; ++i) {
            final short n5;
            // Applies to non-fixed room objects with flag 0x200 in attribute 13 whose position
            // lies in the half-open rectangle; the animation refreshes only when the direction
            // actually changed.
            if (SpriteAnimator.getSpriteAttr(n5 = Game.tileList[i], 1) == CanvasHost.playerId && (SpriteAnimator.getSpriteAttr(n5, 2) & 0x200) == 0x0 && (SpriteAnimator.getSpriteAttr(n5, 13) & 0x200) != 0x0) {
                final int n8 = SpriteAnimator.getSpriteValue(n5, 4);
                final int n9 = SpriteAnimator.getSpriteValue(n5, 5);
                if (n8 >= n && n8 < n + n3 && n9 >= n2 && n9 < n2 + n4 && SpriteAnimator.setSpriteAttr(n5, 4, value)) {
                    SpriteAnimator.applyAnimState(n5);
                }
            }
        }
    }

    public static void updateRoom(final int n) {
        final int length = SpriteAnimator.frameTables.length;
        // Visibility is refreshed for every sprite slot first, so the passes below work on a
        // current list.
        for (int i = 0; i < length; ++i) {
            updateVisibility(i);
        }
        if (Game.lockDepth == 0) {
            for (int j = 0; j < 3; ++j) {
                final int n2 = j * 5;
                final short n3;
                if ((n3 = Game.buttons[n2]) >= 0) {
                    // Projectiles move speed * ms / 1000 pixels: speed 120 over 50 ms is 6. Their
                    // box is stretched along the direction by that distance so the sweep cannot
                    // skip a target.
                    int n4 = SpriteAnimator.getSpriteValue(n3, 4) + SpriteAnimator.getSpriteAttr(n3, 9);
                    int n5 = SpriteAnimator.getSpriteValue(n3, 5) + SpriteAnimator.getSpriteAttr(n3, 10);
                    int n6 = SpriteAnimator.getSpriteAttr(n3, 11);
                    int n7 = SpriteAnimator.getSpriteAttr(n3, 12);
                    final int n8 = Game.buttons[n2 + 2] * n / 1000;
                    int n9 = 0;
                    int n10 = 0;
                    switch (SpriteAnimator.getSpriteAttr(n3, 4)) {
                        case 0: {
                            n10 = 0 - n8;
                            n5 -= n8;
                            n7 += n8;
                            break;
                        }
                        case 1: {
                            n9 = n8 + 0;
                            n6 += n8;
                            break;
                        }
                        case 2: {
                            n10 = n8 + 0;
                            n7 += n8;
                            break;
                        }
                        case 3: {
                            n9 = 0 - n8;
                            n4 -= n8;
                            n6 += n8;
                            break;
                        }
                        default:
                            break;
                    }
                    SpriteAnimator.setPosition(n3, SpriteAnimator.getSpriteValue(n3, 4) + n9, SpriteAnimator.getSpriteValue(n3, 5) + n10);
                    final short target;
                    final boolean hit = (target = Game.buttons[n2 + 1]) >= 0 ? overlaps(n4, n5, n6, n7, target) : false;
                    Game.buttons[n2 + 3] -= n8;
                    // A hit or a spent range destroys the projectile. A hit with a script on a
                    // target not yet in contact latches flag 0x4 and queues event 18.
                    if (hit || Game.buttons[n2 + 3] <= 0) {
                        destroyObject(n3);
                    }
                    final short n11 = Game.buttons[n2 + 4];
                    if (hit && n11 >= 0 && (SpriteAnimator.getSpriteAttr(target, 13) & 0x4) == 0x0) {
                        SpriteAnimator.setSpriteAttr(target, 13, SpriteAnimator.getSpriteAttr(target, 13) | 0x4);
                        final int event = CanvasHost.allocEvent();
                        final short[] array;
                        (array = CanvasHost.events[event])[3] = -1;
                        array[2] = target;
                        array[4] = n11;
                        array[5] = 0;
                        CanvasHost.queueEvent(18, false, event, true);
                    }
                }
            }
        }
        int n16 = -1;
        int n12 = -1;
        int n13 = -1;
        int n14 = -1;
        int n15 = -1;
        int n17 = 0;
        // An object in contact (flag 0x4) neither pushes nor moves the hover logic.
        if (Game.selectedTile >= 0 && (SpriteAnimator.getSpriteAttr(Game.selectedTile, 13) & 0x4) == 0x0) {
            n12 = SpriteAnimator.getSpriteValue(Game.selectedTile, 4) + SpriteAnimator.getSpriteAttr(Game.selectedTile, 9);
            n13 = SpriteAnimator.getSpriteValue(Game.selectedTile, 5) + SpriteAnimator.getSpriteAttr(Game.selectedTile, 10);
            n14 = SpriteAnimator.getSpriteAttr(Game.selectedTile, 11);
            n15 = SpriteAnimator.getSpriteAttr(Game.selectedTile, 12);
            // Outside a push, the drag direction follows the object's facing; during a push it
            // stays fixed. The key for that direction is the direction plus one.
            if (Game.dragState == -1) {
                Game.dragDirection = SpriteAnimator.getSpriteAttr(Game.selectedTile, 4);
            }
            switch (Game.dragDirection) {
                case 0: {
                    n17 = 1;
                    break;
                }
                case 1: {
                    n17 = 2;
                    break;
                }
                case 2: {
                    n17 = 3;
                    break;
                }
                case 3: {
                    n17 = 4;
                    break;
                }
                default:
                    break;
            }
            // During a push the hover object stays. Otherwise a 12-pixel strip in front of the
            // object is searched for a pushable one: flag 0x2 for vertical directions, 0x1 for
            // horizontal.
            if (Game.dragState != -1) {
                n16 = Game.hoverTile;
            } else {
                int n18 = n12;
                int n19 = n13;
                int n20 = n14;
                int n21 = n15;
                switch (Game.dragDirection) {
                    case 0: {
                        n19 -= 12;
                        n21 = 12;
                        break;
                    }
                    case 1: {
                        n18 = n12 + n14;
                        n20 = 12;
                        break;
                    }
                    case 2: {
                        n19 = n13 + n15;
                        n21 = 12;
                        break;
                    }
                    case 3: {
                        n18 -= 12;
                        n20 = 12;
                        break;
                    }
                    default:
                        break;
                }
                final int n22 = (Game.dragDirection != 1 && Game.dragDirection != 3) ? 2 : 1;
                for (int k = 0; k < Game.tileCount; ++k) {
                    final short n24;
                    final int n23;
                    if (((n23 = SpriteAnimator.getSpriteAttr(n24 = Game.tileList[k], 13)) & n22) != 0x0 && (n23 & 0x4) == 0x0 && overlaps(n18, n19, n20, n21, n24)) {
                        int n25 = SpriteAnimator.getSpriteValue(n24, 4);
                        int n26 = SpriteAnimator.getSpriteValue(n24, 5);
                        switch (Game.dragDirection) {
                            case 0: {
                                // The candidate is taken only if the player could stand adjacent
                                // to it on the push axis (probe returns 0); of those, the nearest
                                // wins.
                                n26 += SpriteAnimator.getSpriteAttr(n24, 10) - SpriteAnimator.getSpriteAttr(Game.selectedTile, 10) + SpriteAnimator.getSpriteAttr(n24, 12);
                                break;
                            }
                            case 1: {
                                n25 += SpriteAnimator.getSpriteAttr(n24, 9) - SpriteAnimator.getSpriteAttr(Game.selectedTile, 9) - SpriteAnimator.getSpriteAttr(Game.selectedTile, 11);
                                break;
                            }
                            case 2: {
                                n26 += SpriteAnimator.getSpriteAttr(n24, 10) - SpriteAnimator.getSpriteAttr(Game.selectedTile, 10) - SpriteAnimator.getSpriteAttr(Game.selectedTile, 12);
                                break;
                            }
                            case 3: {
                                n25 += SpriteAnimator.getSpriteAttr(n24, 9) - SpriteAnimator.getSpriteAttr(Game.selectedTile, 9) + SpriteAnimator.getSpriteAttr(n24, 11);
                                break;
                            }
                            default:
                                break;
                        }
                        if (CanvasHost.probe(Game.selectedTile, n25, n26, true, false, false) == 0 && (n16 < 0 || distance(Game.selectedTile, n16) > distance(Game.selectedTile, n24))) {
                            n16 = n24;
                        }
                    }
                }
            }
        }
        // A change of hover object removes the old marker.
        if (Game.hoverTile != n16) {
            if (Game.hoverMarker >= 0) {
                destroyObject(Game.hoverMarker);
                Game.hoverMarker = -1;
            }
            Game.hoverTile = n16;
        }
        // The marker over the hover object is recreated when missing, except in states 2 and 3.
        if (Game.hoverTile >= 0 && Game.hoverMarker < 0 && (Game.dragState != 2 && Game.dragState != 3)) {
            SpriteAnimator.configureSprite(Game.hoverMarker = SpriteAnimator.createSprite(-1, SpriteAnimator.animTables[41], SpriteAnimator.getSpriteValue(Game.hoverTile, 6) + SpriteAnimator.getSpriteValue(Game.hoverTile, 8) / 2, SpriteAnimator.getSpriteValue(Game.hoverTile, 7)), CanvasHost.playerId, false, -1, -1, true);
            updateVisibility(Game.hoverMarker);
        }
        boolean pushing = Game.selectedTile >= 0 && Game.hoverTile >= 0;
        // Starting a push needs the matching key held and the boxes within 1 pixel of each other.
        if (Game.dragState == -1 || Game.dragState == 0) {
            pushing = pushing && CanvasHost.lastKey == n17 && overlaps(n12 - 1, n13 - 1, n14 + 2, n15 + 2, Game.hoverTile);
        }
        if (!pushing) {
            Game.dragState = -1;
        }
        boolean walking = false;
        int walkKey = 0;
        int walkLimit = 32767;
        int facing = -1;
        int pose = -1;
        boolean pushBlock = false;
        int blockKey = 0;
        int blockLimit = 32767;
        boolean blockAfter = false;
        if (pushing) {
            final int spriteValue = SpriteAnimator.getSpriteValue(Game.selectedTile, 4);
            final int spriteValue2 = SpriteAnimator.getSpriteValue(Game.selectedTile, 5);
            // A fresh push waits 500 ms (the timer includes this call's n) with the player
            // standing still.
            if (Game.dragState == -1) {
                Game.dragTimer = n + 500;
                Game.dragState = 0;
            }
            if (Game.dragState == 0) {
                if ((Game.dragTimer -= n) <= 0) {
                    Game.dragState = 1;
                } else {
                    walking = true;
                    walkKey = 0;
                }
            }
            if (Game.dragState == 1) {
                walking = true;
                // Vertical pushes first align x with the block and horizontal ones align y,
                // walking at most the remaining difference.
                if (n17 != 4 && n17 != 2) {
                    final int spriteValue4 = SpriteAnimator.getSpriteValue(Game.hoverTile, 4);
                    if (spriteValue < spriteValue4) {
                        walkKey = 2;
                        walkLimit = spriteValue4 - spriteValue;
                    } else if (spriteValue > spriteValue4) {
                        walkKey = 4;
                        walkLimit = spriteValue - spriteValue4;
                    } else {
                        walking = false;
                    }
                } else {
                    final int spriteValue3 = SpriteAnimator.getSpriteValue(Game.hoverTile, 5);
                    if (spriteValue2 < spriteValue3) {
                        walkKey = 3;
                        walkLimit = spriteValue3 - spriteValue2;
                    } else if (spriteValue2 > spriteValue3) {
                        walkKey = 1;
                        walkLimit = spriteValue2 - spriteValue3;
                    } else {
                        walking = false;
                    }
                }
                // Once aligned, the block's next tile is probed: if free the push proceeds (state
                // 2). Otherwise, if the tile behind the player is free, the player pulls (state
                // 3). Otherwise it holds in place for 1500 ms (state 4).
                if (!walking) {
                    final int spriteValue5 = SpriteAnimator.getSpriteValue(Game.hoverTile, 4);
                    final int spriteValue6 = SpriteAnimator.getSpriteValue(Game.hoverTile, 5);
                    int n32 = 0;
                    int n33 = 0;
                    switch (n17) {
                        case 1: {
                            n33 = -12;
                            break;
                        }
                        case 2: {
                            n32 = 12;
                            break;
                        }
                        case 3: {
                            n33 = 12;
                            break;
                        }
                        case 4: {
                            n32 = -12;
                            break;
                        }
                        default:
                            break;
                    }
                    if ((CanvasHost.probe(Game.hoverTile, spriteValue5 + n32, spriteValue6 + n33, true, false, false) & 0x80) == 0x0) {
                        Game.dragTargetX = Integer.MAX_VALUE;
                        Game.dragTargetY = Integer.MAX_VALUE;
                        Game.dragStartX = Integer.MAX_VALUE;
                        Game.dragStartY = Integer.MAX_VALUE;
                        if (n32 != 0) {
                            Game.dragTargetX = spriteValue + n32;
                            Game.dragStartX = spriteValue5 + n32;
                        }
                        if (n33 != 0) {
                            Game.dragTargetY = spriteValue2 + n33;
                            Game.dragStartY = spriteValue6 + n33;
                        }
                        Game.dragState = 2;
                    } else if ((CanvasHost.probe(Game.selectedTile, spriteValue - n32, spriteValue2 - n33, true, false, false) & 0x80) == 0x0) {
                        Game.dragTargetX = Integer.MAX_VALUE;
                        Game.dragTargetY = Integer.MAX_VALUE;
                        Game.dragStartX = Integer.MAX_VALUE;
                        Game.dragStartY = Integer.MAX_VALUE;
                        if (n32 != 0) {
                            Game.dragTargetX = spriteValue - n32;
                            Game.dragStartX = spriteValue5 - n32;
                        }
                        if (n33 != 0) {
                            Game.dragTargetY = spriteValue2 - n33;
                            Game.dragStartY = spriteValue6 - n33;
                        }
                        Game.dragState = 3;
                    } else {
                        Game.dragHoldTicks = n + 1500;
                        Game.dragState = 4;
                    }
                }
            }
            // Reaching both targets finishes the push (state 5).
            if ((Game.dragState == 2 || Game.dragState == 3) && (Game.dragTargetX == Integer.MAX_VALUE || Game.dragTargetX == spriteValue) && (Game.dragTargetY == Integer.MAX_VALUE || Game.dragTargetY == spriteValue2)) {
                Game.dragState = 5;
            }
            if (Game.dragState == 2 || Game.dragState == 3) {
                if (Game.hoverMarker >= 0) {
                    destroyObject(Game.hoverMarker);
                    Game.hoverMarker = -1;
                }
                walking = true;
                // The player walks toward the target limited by speedFor of the remaining
                // distance. For a pull the key is reversed and pose 4 is used, and the block moves
                // after the player, so the player first clears the tile the block enters.
                walkKey = n17;
                if (Game.dragTargetX != Integer.MAX_VALUE) {
                    walkLimit = CanvasHost.speedFor(Game.dragTargetX - spriteValue);
                } else if (Game.dragTargetY != Integer.MAX_VALUE) {
                    walkLimit = CanvasHost.speedFor(Game.dragTargetY - spriteValue2);
                }
                facing = directionFromKey(n17);
                pose = 3;
                if (Game.dragState == 3) {
                    switch (n17) {
                        case 1: {
                            walkKey = 3;
                            break;
                        }
                        case 2: {
                            walkKey = 4;
                            break;
                        }
                        case 3: {
                            walkKey = 1;
                            break;
                        }
                        case 4: {
                            walkKey = 2;
                            break;
                        }
                        default:
                            break;
                    }
                    pose = 4;
                    blockAfter = true;
                }
                pushBlock = true;
                blockKey = walkKey;
                blockLimit = walkLimit;
                if (SpriteAnimator.setSpriteAttr(Game.selectedTile, 4, facing)) {
                    SpriteAnimator.applyAnimState(Game.selectedTile);
                }
                if (SpriteAnimator.setSpriteAttr(Game.hoverTile, 4, directionFromKey(blockKey))) {
                    SpriteAnimator.applyAnimState(Game.hoverTile);
                }
            }
            if (Game.dragState == 4) {
                if ((Game.dragHoldTicks -= n) <= 0) {
                    Game.dragState = 5;
                } else {
                    walking = true;
                    walkKey = 0;
                    facing = directionFromKey(n17);
                    pose = 4;
                    if (SpriteAnimator.setSpriteAttr(Game.selectedTile, 4, facing)) {
                        SpriteAnimator.applyAnimState(Game.selectedTile);
                    }
                }
            }
            // After finishing, the push stays idle until every key is released, so one held key
            // does not start another push.
            if (Game.dragState == 5 && CanvasHost.lastKey == 0) {
                Game.dragState = -1;
            }
            if (Game.dragState == 5) {
                walking = true;
                walkKey = 0;
            }
        }
        for (int n44 = 0; n44 < 15; ++n44) {
            if (Game.cooldowns[n44] > 0) {
                Game.cooldowns[n44] -= n;
            }
        }
        if (Game.mode != -1) {
            for (int n45 = 0; n45 < Game.visibleCount; ++n45) {
                applyWave(Game.visibleList[n45]);
            }
            if ((Game.mode == 0 || Game.mode == 1 || Game.mode == 2 || Game.mode == 3 || Game.mode == 4) && Game.moveProgress < Game.moveLimit) {
                Game.moveProgress += n;
            }
        }
        final int total;
        int speed;
        // Speed in units per call from elapsed time plus carry, clamped to 1..2. The remainder is
        // kept only in range: 90 ms gives 1 with 30 carried, then 120 gives 2.
        if ((speed = (total = n + Game.tickCarry) / 60) <= 0) {
            speed = 1;
            Game.tickCarry = 0;
        } else if (speed > 2) {
            speed = 2;
            Game.tickCarry = 0;
        } else {
            Game.tickCarry = total % 60;
        }
        // In a push the block moves before the player so the player follows into the space it
        // left; in a pull this step waits until after the player.
        if (Game.lockDepth == 0 && pushBlock && !blockAfter) {
            moveObject(Game.hoverTile, blockKey, blockLimit, blockLimit, -32768, 32767, -32768, 32767, -1, -1, speed);
            sortVisibleList(false);
        }
        if (Game.cursorY == 0 && Game.selectedTile >= 0) {
            int limit = 32767;
            int face = -1;
            int walkPose = -1;
            int key;
            if (Game.lockDepth <= 0) {
                // Push steps override input. In hovering mode the object moves up and drifts
                // diagonally with left or right. Otherwise raw diagonal keys 5 to 8 are ignored.
                if (walking) {
                    key = walkKey;
                    limit = walkLimit;
                    face = facing;
                    walkPose = pose;
                } else if (Game.hovering) {
                    switch (CanvasHost.lastKey) {
                        case 2: {
                            key = 6;
                            break;
                        }
                        case 4: {
                            key = 5;
                            break;
                        }
                        default: {
                            key = 1;
                            break;
                        }
                    }
                } else if ((key = CanvasHost.lastKey) == 5 || key == 6 || key == 7 || key == 8) {
                    key = 0;
                }
            } else {
                key = 0;
            }
            moveObject(Game.selectedTile, key, limit, limit, -32768, 32767, -32768, 32767, face, walkPose, speed);
            sortVisibleList(false);
        }
        if (Game.lockDepth == 0 && pushBlock && blockAfter) {
            moveObject(Game.hoverTile, blockKey, blockLimit, blockLimit, -32768, 32767, -32768, 32767, -1, -1, speed);
            sortVisibleList(false);
        }
        int n54 = 0;
        for (int n55 = 0; n55 < 16; ++n55) {
            final int sprite;
            if ((sprite = getMoverField(n55, 0)) >= 0) {
                final int kind = getMoverField(n55, 1);
                // Movers whose kind lacks flag 0x2 in flagTable stand still; active ones move
                // within their record's limits and bounds.
                if ((CanvasHost.flagTable[kind] & 0x2) == 0x0) {
                    resetWalkState(sprite);
                } else {
                    moveObject(sprite, getMoverField(n55, 2), getMoverField(n55, 3), getMoverField(n55, 4), getMoverField(n55, 5), getMoverField(n55, 6), getMoverField(n55, 7), getMoverField(n55, 8), -1, -1, speed);
                    ++n54;
                }
            }
        }
        if (n54 > 1) {
            sortVisibleList(true);
        } else if (n54 == 1) {
            sortVisibleList(false);
        }
        if (Game.dragTile >= 0) {
            if (Game.dragHandle < 0) {
                SpriteAnimator.configureSprite(Game.dragHandle = SpriteAnimator.createSprite(-1, SpriteAnimator.animTables[Game.dragTile], 0, 0), -1, false, -1, -1, false);
                Game.dragOffset = SpriteAnimator.getSpriteValue(Game.dragHandle, 9);
            }
            // The follower leaves the room when nothing is selected, and otherwise stays under the
            // selected object offset by its own value 9.
            final int n56 = (Game.selectedTile >= 0) ? CanvasHost.playerId : -1;
            boolean changed = moveToRoom(Game.dragHandle, n56);
            if (Game.selectedTile >= 0) {
                final int spriteValue7 = SpriteAnimator.getSpriteValue(Game.selectedTile, 4);
                final int spriteValue8 = SpriteAnimator.getSpriteValue(Game.selectedTile, 5) + Game.dragOffset;
                if (SpriteAnimator.getSpriteValue(Game.dragHandle, 4) != spriteValue7 || SpriteAnimator.getSpriteValue(Game.dragHandle, 5) != spriteValue8) {
                    SpriteAnimator.setPosition(Game.dragHandle, spriteValue7, spriteValue8);
                    changed = true;
                }
                // Frames shown equal ceiling(gauge * (frames - 1) / maximum) + 1 as low bits: 5
                // frames and 3 of 10 gives 21 / 10 = 2, plus 1, so mask 7.
                final int n57 = ~(-1 << (Game.cameraX * (SpriteAnimator.getFrameCount(Game.dragHandle) - 1) + (Game.cameraY - 1)) / Game.cameraY + 1);
                if (SpriteAnimator.getFlagMask(Game.dragHandle) != n57) {
                    SpriteAnimator.setFrameFlags(Game.dragHandle, n57, true);
                    SpriteAnimator.setFrameFlags(Game.dragHandle, ~n57, false);
                    changed = true;
                }
            }
            if (changed) {
                sortVisibleList(false);
            }
        }
        // Floating texts rise by canvas height per 3000 ms (5 pixels per 50 ms on a 300-pixel
        // screen) and vanish when their y drops below 0.
        final int n58 = CanvasHost.canvasHeight * n / 3000;
        for (int n59 = 0; n59 < 3; ++n59) {
            if (Game.textLines[n59] != null) {
                final int n60 = (n59 << 2) + 3;
                Game.textTimes[n60] -= n58;
                if (Game.textTimes[n60] < 0) {
                    Game.textLines[n59] = null;
                }
            }
        }
        SpriteAnimator.updateAll(n);
    }

    public static void applyWave(final int sprite) {
        if ((SpriteAnimator.getSpriteAttr(sprite, 2) & 0x40) == 0x0) {
            return;
        }
        // Mode 0 uses the hump over time, 1 the rising curve, 2 the falling curve; 3 and 4 fall
        // through to 1 and 2 with the sign inverted. Modes 5 and 6 use the hump along x or y
        // between moveFrom and moveTo.
        int n = 1;
        int[] array;
        int n2;
        int n3;
        switch (Game.mode) {
            case 0: {
                n2 = Game.moveProgress;
                n3 = Game.moveLimit;
                array = Game.arcTable;
                break;
            }
            case 3: {
                n = -1;
            }
            case 1: {
                n2 = Game.moveProgress;
                n3 = Game.moveLimit;
                array = Game.curveTable;
                break;
            }
            case 4: {
                n = -1;
            }
            case 2: {
                n2 = Game.moveLimit - Game.moveProgress;
                n3 = Game.moveLimit;
                array = Game.curveTable;
                break;
            }
            case 5: {
                n2 = SpriteAnimator.getSpriteValue(sprite, 4) - Game.moveFrom;
                n3 = Game.moveTo - Game.moveFrom;
                array = Game.arcTable;
                break;
            }
            case 6: {
                n2 = SpriteAnimator.getSpriteValue(sprite, 5) - Game.moveFrom;
                n3 = Game.moveTo - Game.moveFrom;
                array = Game.arcTable;
                break;
            }
            default: {
                return;
            }
        }
        int n4;
        // Progress maps to a table index 0 to 32: from 0 to 120 with x 30 gives 8, table value 71,
        // and a speed of 10 gives offset -7.
        if ((n4 = (n2 << 5) / n3) < 0) {
            n4 = 0;
        } else if (n4 > 32) {
            n4 = 32;
        }
        SpriteAnimator.setOffset(sprite, -(array[n4] * Game.moveSpeed / 100) * n);
    }

    private static void moveObject(final int n, final int key, final int limitX, final int limitY, final int minX, final int maxX, final int minY, final int maxY, final int facing, final int pose, final int speed) {
        final int spriteAttr;
        // A step is twice speed, or once with flag 0x10 and without 0x40; a diagonal move uses
        // half the vertical step.
        final boolean slow = ((spriteAttr = SpriteAnimator.getSpriteAttr(n, 2)) & 0x10) != 0x0 && (spriteAttr & 0x40) == 0x0;
        final int stepX = speed * (slow ? 1 : 2);
        final int stepY = speed * (slow ? 1 : 2);
        final int diagonalX = speed * (slow ? 1 : 2);
        final int diagonalY = speed;
        int n11 = 0;
        int n12 = 0;
        int n13 = -1;
        int n14 = -1;
        switch (key) {
            case 1: {
                n12 = 0 - stepY;
                n13 = 0;
                n14 = 0;
                break;
            }
            case 2: {
                n11 = stepX + 0;
                n13 = 1;
                n14 = 1;
                break;
            }
            case 3: {
                n12 = stepY + 0;
                n13 = 2;
                n14 = 2;
                break;
            }
            case 4: {
                n11 = 0 - stepX;
                n13 = 3;
                n14 = 3;
                break;
            }
            case 5: {
                n11 = 0 - diagonalX;
                n12 = 0 - diagonalY;
                n13 = 3;
                n14 = 0;
                break;
            }
            case 6: {
                n11 = diagonalX + 0;
                n12 = 0 - diagonalY;
                n13 = 1;
                n14 = 0;
                break;
            }
            case 7: {
                n11 = 0 - diagonalX;
                n12 = diagonalY + 0;
                n13 = 3;
                n14 = 2;
                break;
            }
            case 8: {
                n11 = diagonalX + 0;
                n12 = diagonalY + 0;
                n13 = 1;
                n14 = 2;
                break;
            }
            default:
                break;
        }
        if (facing >= 0) {
            n13 = facing;
        }
        // A sprite without flag 0x20 first turns to the new facing and does not move that call.
        // Sprites with 0x20 take their facing from the actual move further down.
        final boolean b2 = (spriteAttr & 0x20) != 0x0;
        if (n13 >= 0 && !b2 && n13 != SpriteAnimator.getSpriteAttr(n, 4)) {
            SpriteAnimator.setSpriteAttr(n, 4, n13);
            if (pose >= 0) {
                SpriteAnimator.setSpriteAttr(n, 5, pose);
            }
            SpriteAnimator.applyAnimState(n);
            return;
        }
        // The step is capped by the caller's limits, then clamped to the bounds, and each
        // component travels as a signed byte.
        if (n11 > limitX) {
            n11 = limitX;
        } else if (n11 < -limitX) {
            n11 = -limitX;
        }
        if (n12 > limitY) {
            n12 = limitY;
        } else if (n12 < -limitY) {
            n12 = -limitY;
        }
        final int a = clampStep(n, n11, n12, minX, maxX, minY, maxY);
        byte b3 = (byte) (a >>> 8 & 0xFF);
        byte b4 = (byte) a;
        boolean b5 = false;
        if (b3 != 0 || b4 != 0) {
            final int b_9 = resolveStep(n, b3, b4);
            // A triggered contact stops the move; a clear path takes the step as resolveStep
            // shortened it.
            if ((b_9 & 0x20000) != 0x0) {
                b3 = 0;
                b4 = 0;
            } else {
                b3 = (byte) (b_9 >>> 8 & 0xFF);
                b4 = (byte) b_9;
            }
            if ((b_9 & 0x10000) == 0x0 && (b_9 & 0x20000) == 0x0) {
                // Blocked: try sliding sideways around the obstacle
                final int x = SpriteAnimator.getSpriteValue(n, 4);
                final int y = SpriteAnimator.getSpriteValue(n, 5);
                int slideX = 0;
                int slideY = 0;
                int slide;
                search: {
                    // When blocked, the code tries moving one row in the step direction while
                    // shifting -1, +1, -2, +2 and so on up to 24 sideways, and takes the first
                    // free spot. That slide is capped to the step size and must then pass
                    // clampStep and resolveStep without triggering anything.
                    found: switch (n14) {
                        case 0:
                        case 2: {
                            slideX = -1;
                            final int nextY;
                            if ((nextY = y + (n14 == 2 ? 1 : -1)) >= minY && nextY <= maxY) {
                                do {
                                    final int nextX;
                                    if ((nextX = x + slideX) >= minX && nextX <= maxX && CanvasHost.probe(n, nextX, nextY, true, false, true) == 0) {
                                        break found;
                                    }
                                    if (slideX < 0) {
                                        slideX = -slideX;
                                    } else {
                                        slideX = -(slideX + 1);
                                    }
                                } while (slideX >= -24);
                                slide = 262144;
                                break search;
                            }
                            slide = 262144;
                            break search;
                        }
                        case 1:
                        case 3: {
                            slideY = -1;
                            final int nextX;
                            if ((nextX = x + (n14 == 1 ? 1 : -1)) >= minX && nextX <= maxX) {
                                do {
                                    final int nextY;
                                    if ((nextY = y + slideY) >= minY && nextY <= maxY && CanvasHost.probe(n, nextX, nextY, true, false, true) == 0) {
                                        break found;
                                    }
                                    if (slideY < 0) {
                                        slideY = -slideY;
                                    } else {
                                        slideY = -(slideY + 1);
                                    }
                                } while (slideY >= -24);
                                slide = 262144;
                                break search;
                            }
                            slide = 262144;
                            break search;
                        }
                        default:
                            break;
                    }
                    if (slideX > stepX) {
                        slideX = stepX;
                    } else if (slideX < -stepX) {
                        slideX = -stepX;
                    }
                    if (slideY > stepY) {
                        slideY = stepY;
                    } else if (slideY < -stepY) {
                        slideY = -stepY;
                    }
                    slide = (slideX & 0xff) << 8 | slideY & 0xff;
                }
                if ((slide & 0x40000) != 0x0) {
                    b3 = 0;
                    b4 = 0;
                } else {
                    final int a2 = clampStep(n, (byte) (slide >>> 8 & 0xFF), (byte) slide, minX, maxX, minY, maxY);
                    b3 = (byte) (a2 >>> 8 & 0xFF);
                    b4 = (byte) a2;
                }
                if (b3 != 0 || b4 != 0) {
                    final int b_10 = resolveStep(n, b3, b4);
                    if ((b_10 & 0x10000) != 0x0 && (b_10 & 0x20000) == 0x0) {
                        b3 = (byte) (b_10 >>> 8 & 0xFF);
                        b4 = (byte) b_10;
                    } else {
                        b3 = 0;
                        b4 = 0;
                    }
                }
            }
            if (b3 != 0 || b4 != 0) {
                SpriteAnimator.setPosition(n, SpriteAnimator.getSpriteValue(n, 4) + b3, SpriteAnimator.getSpriteValue(n, 5) + b4);
            }
            // A sprite with flag 0x20 faces along the larger moved component, and on a tie keeps
            // the axis it had.
            if (b2 && (b3 != 0 || b4 != 0)) {
                if (facing < 0) {
                    final int j = CanvasHost.speedFor(b3);
                    final int speedFor = CanvasHost.speedFor(b4);
                    if (j <= speedFor && (j != speedFor || j <= 0 || (n13 != 1 && n13 != 3))) {
                        if (speedFor > j || (speedFor == j && speedFor > 0 && (n13 == 0 || n13 == 2))) {
                            n13 = b4 > 0 ? 2 : 0;
                        }
                    } else {
                        n13 = b3 > 0 ? 1 : 3;
                    }
                }
                b5 = SpriteAnimator.setSpriteAttr(n, 4, n13);
            }
        }
        int n10;
        // The pose is the given one, standing when nothing moved, or walking (7).
        if (pose >= 0) {
            n10 = pose;
        } else if (b3 == 0 && b4 == 0) {
            n10 = 0;
        } else {
            n10 = 7;
        }
        if (b5 | SpriteAnimator.setSpriteAttr(n, 5, n10)) {
            SpriteAnimator.applyAnimState(n);
        }
    }

    private static int clampStep(final int n, int dx, int dy, final int minX, final int maxX, final int minY, final int maxY) {
        // Shortens each component so the sprite stays within the bounds, then packs both as bytes:
        // dx -3 becomes 0xFD and reads back as -3 through a byte cast.
        final int x = SpriteAnimator.getSpriteValue(n, 4);
        final int y = SpriteAnimator.getSpriteValue(n, 5);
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
        return (dx & 0xFF) << 8 | (dy & 0xFF);
    }

    private static int resolveStep(final int n, int i, int j) {
        final int n2 = i;
        final int n3 = j;
        final int s_17 = SpriteAnimator.getSpriteValue(n, 4);
        final int s_18 = SpriteAnimator.getSpriteValue(n, 5);
        boolean free = true;
        // Shrinks the step until probe reports free. A diagonal with one small component loses the
        // other first; otherwise both shrink. A blocked single-pixel orthogonal step gives up and
        // clears the free flag.
        while (CanvasHost.probe(n, s_17 + i, s_18 + j, true, false, false) != 0) {
            if (i >= -1 && i <= 1 && j >= -1 && j <= 1 && (i == 0 || j == 0)) {
                free = false;
                break;
            }
            if (i != 0 && j != 0 && ((i >= -1 && i <= 1) || (j >= -1 && j <= 1))) {
                if (j >= -1 && j <= 1) {
                    if (i > 0) {
                        --i;
                        continue;
                    }
                    if (i < 0) {
                        ++i;
                    }
                    continue;
                }
                if (j > 0) {
                    --j;
                    continue;
                }
                if (j < 0) {
                    ++j;
                }
                continue;
            }
            if (i > 0) {
                --i;
            } else if (i < 0) {
                ++i;
            }
            if (j > 0) {
                --j;
                continue;
            }
            if (j < 0) {
                ++j;
            }
        }
        // When a diagonal collapsed onto an axis, the step is retried reducing x first and then y,
        // and that result replaces the first.
        if (n2 != 0 && n3 != 0 && (i == 0 || j == 0)) {
            i = n2;
            j = n3;
            free = true;
            while (CanvasHost.probe(n, s_17 + i, s_18 + j, true, false, false) != 0) {
                if (i >= -1 && i <= 1 && j >= -1 && j <= 1 && (i == 0 || j == 0)) {
                    free = false;
                    break;
                }
                if (i > 0) {
                    --i;
                    continue;
                }
                if (i < 0) {
                    ++i;
                    continue;
                }
                if (j > 0) {
                    --j;
                    continue;
                }
                if (j < 0) {
                    ++j;
                }
            }
        }
        // b is true only when the full step was clear. Contacts are triggered at the full target
        // first, then at the shortened spot when nothing fired. The result packs triggered
        // (0x20000), free (0x10000), dx and dy.
        final boolean b = free && i == n2 && j == n3;
        boolean triggered = false;
        if (free || (SpriteAnimator.getSpriteAttr(n, 2) & 0x20) == 0x0 || CanvasHost.probe(n, s_17 + i, s_18 + j, false, false, false) == 0) {
            triggered = triggerContact(n, s_17 + n2, s_18 + n3, b);
        }
        if (!triggered && !b && free) {
            triggered = triggerContact(n, s_17 + i, s_18 + j, true);
        }
        return (triggered ? 131072 : 0) | (free ? 65536 : 0) | (i & 0xFF) << 8 | (j & 0xFF);
    }

    private static boolean triggerContact(int n, final int n2, final int n3, final boolean b) {
        int start = 0;
        int other;
        // Visits new contacts at the target in index order; contacts flagged 0x400 count only when
        // the full step was clear.
        while ((other = findCollision(n, n2, n3, start, true, false, false)) != -1) {
            start = other + 1;
            int flags = SpriteAnimator.getSpriteAttr(n, 13);
            int otherFlags = SpriteAnimator.getSpriteAttr(other, 13);
            if (!b && ((flags & 0x400) != 0x0 || (otherFlags & 0x400) != 0x0)) {
                continue;
            }
            final boolean swapped;
            // When the mover has flag 0x10, the two sprites swap roles, so the script check reads
            // the other sprite's flags.
            if (swapped = (flags & 0x10) != 0x0) {
                final int tmp = n;
                n = other;
                other = tmp;
                final int tmpFlags = flags;
                flags = otherFlags;
                otherFlags = tmpFlags;
            }
            final int script;
            // Fires when the acting side has flag 0x8, the other has a non-negative script id in
            // attribute 7 and neither is already in contact. During a push the pushed pair is
            // excluded. Both get the 0x4 latch, which clearContact removes.
            if ((flags & 0x8) != 0x0 && (script = SpriteAnimator.getSpriteAttr(other, 7)) >= 0 && (flags & 0x4) == 0x0 && (otherFlags & 0x4) == 0x0
                    && (Game.dragState == -1 || (n != Game.selectedTile && other != Game.selectedTile && n != Game.hoverTile && other != Game.hoverTile))) {
                SpriteAnimator.setSpriteAttr(n, 13, flags | 0x4);
                final int newFlags = (otherFlags | 0x4) | 0x100;
                SpriteAnimator.setSpriteAttr(other, 13, newFlags);
                if ((newFlags & 0x20) != 0x0) {
                    SpriteAnimator.setSpriteAttr2(-1, -1, -1);
                }
                final int event = CanvasHost.allocEvent();
                final short[] array;
                (array = CanvasHost.events[event])[3] = (short) n;
                array[2] = (short) other;
                array[4] = (short) script;
                array[5] = (short) (swapped ? 1 : 0);
                CanvasHost.queueEvent(18, false, event, true);
                return true;
            }
            if (swapped) {
                n = other;
            }
        }
        return false;
    }

    public static void clearContact(final int n, final int n2) {
        if (n >= 0) {
            SpriteAnimator.setSpriteAttr(n, 13, SpriteAnimator.getSpriteAttr(n, 13) & ~0x4);
        }
        if (n2 >= 0) {
            SpriteAnimator.setSpriteAttr(n2, 13, SpriteAnimator.getSpriteAttr(n2, 13) & ~0x4);
        }
    }

    public static void shiftObjects(final int n, final int n2) {
        // A copy is iterated because destroyObject edits the room list.
        final short[] array = new short[Game.tileCount];
        System.arraycopy(Game.tileList, 0, array, 0, Game.tileCount);
        for (int i = 0; i < array.length; ++i) {
            final short unitS;
            if (SpriteAnimator.getSpriteAttr(unitS = array[i], 3) >= 0 && SpriteAnimator.getSpriteAttr(unitS, 1) == CanvasHost.playerId) {
                final int n3 = SpriteAnimator.getSpriteValue(unitS, 4) + SpriteAnimator.getSpriteAttr(unitS, 9);
                final int n4 = SpriteAnimator.getSpriteValue(unitS, 5) + SpriteAnimator.getSpriteAttr(unitS, 10);
                final int spriteAttr = SpriteAnimator.getSpriteAttr(unitS, 11);
                final int spriteAttr2 = SpriteAnimator.getSpriteAttr(unitS, 12);
                boolean fits;
                // An object may shift only if its box stays on the board and the new spot probes
                // clear of bit 0x80.
                if (fits = n3 + n >= 0 && n3 + n + spriteAttr <= CanvasHost.boardWidth && n4 + n2 >= 0 && n4 + n2 + spriteAttr2 <= CanvasHost.boardDepth) {
                    fits = (CanvasHost.probe(unitS, SpriteAnimator.getSpriteValue(unitS, 4) + n, SpriteAnimator.getSpriteValue(unitS, 5) + n2, false, false, false) & 0x80) == 0;
                }
                // Projectiles and effects that cannot shift are destroyed; other objects raise
                // event 19 instead.
                if (!fits) {
                    boolean removed = false;
                    for (int n22 = 0; n22 < 3; ++n22) {
                        final int n23 = n22 * 5;
                        if (Game.buttons[n23] == unitS) {
                            destroyObject(unitS);
                            Game.buttons[n23] = -1;
                            removed = true;
                            break;
                        }
                    }
                    if (!removed) {
                        for (int n24 = 0; n24 < 12; ++n24) {
                            if (Game.recentItems[n24] == unitS) {
                                destroyObject(unitS);
                                Game.recentItems[n24] = -1;
                                removed = true;
                                break;
                            }
                        }
                    }
                    if (!removed) {
                        final int event = CanvasHost.allocEvent();
                        final short[] array4;
                        (array4 = CanvasHost.events[event])[2] = unitS;
                        array4[5] = 0;
                        CanvasHost.queueEvent(19, true, event, false);
                    }
                    continue;
                }
                SpriteAnimator.setPosition(unitS, SpriteAnimator.getSpriteValue(unitS, 4) + n, SpriteAnimator.getSpriteValue(unitS, 5) + n2);
                // The view follows when the selected object shifts, as do mover position fields
                // and spawn records.
                if (unitS == Game.selectedTile) {
                    CanvasHost.setView(n, n2);
                }
                for (int l = 0; l < 16; ++l) {
                    final int n12 = l * 19;
                    if (Game.unitRecords[n12] == unitS) {
                        Game.unitRecords[n12 + 10] += (short) n;
                        Game.unitRecords[n12 + 11] += (short) n2;
                        Game.unitRecords[n12 + 13] += (short) n;
                        Game.unitRecords[n12 + 14] += (short) n2;
                    }
                }
                for (int n17 = 0; n17 < 15; ++n17) {
                    final int n18 = n17 << 2;
                    if (Game.stackRecords[n18] == unitS) {
                        Game.stackRecords[n18 + 2] += (short) n;
                        Game.stackRecords[n18 + 3] += (short) n2;
                    }
                }
            }
        }
        sortVisibleList(true);
    }

    public static void drawFloatingTexts() {
        for (int i = 0; i < 3; ++i) {
            final char[] array;
            if ((array = Game.textLines[i]) != null) {
                final int n = i << 2;
                final int n2;
                // Font from field 0 and opaque color from field 1; text is centered on x with its
                // bottom at y.
                CanvasHost.setFontColor(n2 = Game.textTimes[n], 0xff000000 | Game.textTimes[n + 1]);
                final int textWidth = CanvasHost.charsWidth(n2, array, 0, array.length);
                CanvasHost.drawChars(n2, array, 0, array.length, Game.textTimes[n + 2] - textWidth / 2, Game.textTimes[n + 3] - CanvasHost.textHeight(n2) + 1);
            }
        }
    }

    public static void beginPause() {
        ++Game.lockDepth;
    }

    public static void endPause() {
        // Extra endPause calls leave the depth at 0.
        if (--Game.lockDepth < 0) {
            Game.lockDepth = 0;
        }
    }
}
