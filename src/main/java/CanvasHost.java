/*
 * A Canvas whose static fields hold shared game state, such as camera, map, script, sound, input
 * and sprite bookkeeping. The code shown sets up a perspective projection and uses it to draw the
 * unit scene. initView must run after screenWidth and screenHeight are set; it allocates the
 * per-layer arrays that setZoom and setTilt fill. paintMap reads the projection fields (cameraX,
 * cameraY, baseX, baseY, aspectWidth) and the static arrays in Game to place and draw units
 * through SpriteAnimator. Game.dirtyFlags is its per-pass record: once a unit is drawn, it is
 * skipped by later draw sites, and the last loop draws whatever is left.
 */
import com.samsung.util.AudioClip;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class CanvasHost extends Canvas implements Runnable
{

    /**
     * Added to the projected x of every unit that paintMap places, so it shifts them sideways;
     * offsetY on the next line does the same vertically.
     */
    public static int frameCount = 0;
    public static int offsetY = 0;

    private static byte[] byteBuffer;

    /**
     * Per-layer divisors set by initView; the array's length sets how many layers paintMap draws
     * and sizes layerScroll and cellOrder.
     */
    public static int[] scanlineData;

    /**
     * Subtracted from each unit's x before projection in paintMap; setZoom stores its argument
     * here.
     */
    public static int cameraX;

    /**
     * Vertical camera term: a unit at depth d lands at baseY + aspectWidth * cameraY / d, so every
     * unit at the same depth shares one screen row.
     */
    private static int cameraY;

    /**
     * One entry per layer, equal to screenWidth * cameraX / scanlineData[i], recomputed by
     * setZoom.
     */
    private static int[] layerScroll;

    /**
     * One entry per layer, equal to aspectWidth * cameraY / scanlineData[i], recomputed by
     * setTilt.
     */
    private static int[] cellOrder;

    /**
     * Screen x at which a unit whose x equals cameraX is drawn; baseY is the matching screen row
     * before the cameraY term is added.
     */
    private static int baseX;

    private static int baseY;

    /**
     * Four thirds of screenWidth, used as the scale for vertical projection.
     */
    private static int aspectWidth;

    private static int lastCameraX;

    private static long[] slotTimes = new long[373];
    private static boolean[] slotActive = new boolean[373];
    private static int slotCount = 0;
    private static int[] activeSlots = new int[0];
    private static Image[] images;
    private static byte[] imageData;
    private static int[] imageOffsets;
    private static int[] imageWidths;
    private static int[] imageHeights;
    private static int imageCount;
    private static int currentImage;
    private static int imageCursor;
    public static short viewLeft;
    public static short viewTop;
    public static short viewRight;
    public static short viewBottom;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static Image overlayImage;
    private static Graphics overlayGraphics;
    private static int fadeSteps = 10;
    private static boolean bufferDirty;
    private static boolean overlayDirty;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int scrollX;
    public static int scrollY;
    private static int targetScrollX;
    private static int targetScrollY;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    public static int shakeX;
    public static int shakeY;
    private static int shakeTime;
    private static int shakePower;
    private static int flashColor = 0;
    private static int flashTime = 0;
    private static int fadeColor = 0;
    private static int fadeTime = 0;
    private static int fadeLevel;
    private static int fadeTarget;
    private static boolean fading = false;
    private static int fadeSpeed = 4;
    public static int mapWidth;
    public static int mapHeight;
    private static byte[][] mapLayers;
    private static byte[] tileFlags;
    private static int tileWidth;
    private static int tileHeight;
    public static int tileCount;
    private static byte[] tileAttributes;
    private static int mapOriginX;
    private static int mapOriginY;
    private static int mapColumns;
    private static int mapRows;
    private static boolean[] flagValues;
    private static int[] rectBuffer = new int[4];
    private static boolean rectValid;
    private static int[] palette;
    public static Image fontImage;
    private static int fontCharWidth;
    private static int fontCharHeight;
    public static int[] sourcePixels;
    /**
     * paintMap only checks this for null: when it is set, the selected player unit is not drawn in
     * item modes 3 to 5.
     */
    public static int[] outputPixels;
    public static int pixelWidth;
    public static int pixelHeight;
    private static int effectX;
    private static int effectY;
    private static int[] effectData;
    private static int effectFrame;
    private static int effectLength;
    public static boolean effectRunning;
    public static int effectType;
    private static int[] resourceOffsets;
    private static DataInputStream resourceStream;
    private static int resourceIndex;
    private static String resourceName;
    public static boolean needsReload;
    private static int resourcePosition;
    private static int textIndex;
    private static char[][] textLines;
    public static int textPage;
    public static char[] textChars;
    public static int textLength;
    public static char[][] strings;
    private static short[] stringOffsets;
    public static boolean[] switches;
    public static int[] variables;
    public static byte[] scriptData;
    public static short[] scriptOffsets;
    public static int[] scriptStack;
    private static int[] callStack;
    private static int callDepth;
    public static int scriptPointer;
    public static int scriptIndex;
    public static int scriptWait;
    public static int scriptResult;
    public static int choiceIndex;
    public static int choiceCount;
    public static int choiceResult;
    public static boolean scriptRunning;
    public static boolean scriptPaused;
    private static int pendingScript;
    public static boolean scriptFinished;
    public static int messageX;
    public static int messageY;
    public static int messageWidth;
    public static int messageHeight;
    private static boolean saving;
    private static ByteArrayOutputStream saveBuffer;
    private static RecordStore recordStore;
    public static int saveSlot;
    public static boolean saveExists;
    public static short[] animIds;
    public static short[] animFrames;
    private static int[][] animParams;
    public static int[] animTimers;
    public static short[][] animSequences;
    public static int[] animStates;
    private static byte[] animData;
    private static int animCount;
    private static short[][] animTables;
    public static int[] animX;
    public static int[] animY;
    public static int animCursor;
    /**
     * paintMap reads slot 39 (the unit that takes Game.offsetX/offsetY), 40, 42, 48 (how many
     * units are depth-sorted) and 57 and 58 (sprite ids of the two cursors).
     */
    public static short[] globals;
    public static byte[] globalData;
    public static short[][] tables;
    private static short[] tableIndex;
    private static int tableCount;
    private static boolean soundOn;
    private static boolean vibrateOn;
    public static boolean musicPlaying;
    public static int currentMusic;
    private static AudioClip musicClip;
    private static AudioClip effectClip;
    private static boolean effectPlaying;
    private static char[][] menuLabels;
    public static StringBuffer textBuffer;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int[][] windowRects;
    private static boolean[] windowVisible;
    public static int windowCount;
    private static Random[] randoms;
    private static int[] sineTable;
    private static int[] speedSteps;
    private static int slowDelay;
    private static int normalDelay;
    private static char[] dashChars;
    private static Image[] iconImages;
    private static String[] iconNames;
    private static int[][] frameRects;
    private static int[][] frameOffsets;
    private static short[] frameStarts;
    private static short[] frameEnds;
    private static boolean[] frameFlippedX;
    private static boolean[] frameFlippedY;
    private static int[][][] frameSets;
    /**
     * paintMap writes slot 0 before each floating number, so the colour holds only for that
     * drawNumber call.
     */
    public static int[] fontColors;
    public static int[] fontOutlines;
    private static char[] numberChars;
    private static int[] cursorPosition;
    public static CanvasHost instance;
    public static GameApp app;
    private static Display display;
    public static volatile Thread thread;
    /**
     * Volatile, so a value written by one thread is seen by any other thread that reads it.
     */
    public static volatile int keyCode;
    public static int lastKey;
    public static int repeatKey;
    public static boolean keyHeld;
    public static volatile int keyState;
    private static volatile long keyPressTime;
    private static volatile long keyReleaseTime;
    private static int frameDelay;
    public static long frameStart;
    public static long frameTime;
    public static long totalTime;
    private static volatile boolean running;
    private static volatile boolean paused;
    /**
     * paintMap draws on this Graphics, so it must be set before each paint.
     */
    public static Graphics currentGraphics;
    public static int screenWidth;
    public static int screenHeight;
    private static Image screenImage;
    public static boolean repaintNeeded;
    public static int touchX;
    public static int touchY;
    private static volatile int pointerX;
    public static volatile int pointerState;
    public static volatile int pointerY;
    public static volatile int pointerAction;
    public static volatile boolean pointerDown;
    public static boolean dragging;
    private static int bufferSize;

    static
    {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        resourceIndex = -1;
        needsReload = true;
        resourcePosition = 0;
        textIndex = -1;
        textLines = null;
        textPage = -1;
        scriptRunning = false;
        scriptPaused = false;
        pendingScript = -1;
        scriptFinished = false;
        messageY = -999;
        // Sixteen animation slots; each parallel array is indexed by the same slot number, and
        // animParams gives each slot 30 ints.
        animIds = new short[16];
        animFrames = new short[16];
        animParams = new int[16][30];
        animTimers = new int[16];
        animSequences = new short[16][16];
        animStates = new int[16];
        animTables = new short[16][];
        animX = new int[16];
        animY = new int[16];
        soundOn = true;
        vibrateOn = false;
        musicPlaying = false;
        currentMusic = -1;
        effectPlaying = false;
        textBuffer = new StringBuffer();
        // Room for ten windows of eight ints each; windowVisible runs parallel to it.
        windowRects = new int[10][8];
        windowVisible = new boolean[10];
        windowCount = 0;
        randoms = new Random[]{new Random()};
        // quarter sine wave scaled to 0..255
        sineTable = new int[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44, 48, 53, 57, 61, 65, 70, 74, 78, 83, 87, 91, 95, 99,
                103, 107, 111, 115, 119, 123, 127, 131, 135, 138, 142, 146, 149, 153, 156, 160, 163, 167, 170, 173, 177,
                180, 183, 186, 189, 192, 195, 198, 200, 203, 206, 208, 211, 213, 216, 218, 220, 223, 225, 227, 229, 231,
                232, 234, 236, 238, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 251, 252, 253, 254, 254, 254,
                255, 255, 255};
        // slowDelay becomes 3 * 500 = 1500 and normalDelay 500, both taken from the middle step.
        speedSteps = new int[]{750, 500, 250};
        slowDelay = 3 * speedSteps[1];
        normalDelay = speedSteps[1];
        dashChars = new char[]{'-'};
        cursorPosition = new int[]{0, 0};
        lastKey = -1;
        repeatKey = -1;
        keyHeld = false;
        keyState = 0;
        keyPressTime = 0L;
        keyReleaseTime = 0L;
        running = true;
        paused = false;
        repaintNeeded = false;
        pointerX = -9999;
        pointerState = 0;
        pointerY = -9999;
        pointerAction = 0;
        pointerDown = false;
        dragging = false;
        bufferSize = 1024;
    }

    /**
     * Must be called after the screen size is known and before setZoom, setTilt or paintMap, which
     * index the arrays it allocates.
     */
    public static void initView()
    {
        // For example, a width of 240 gives 320; integer division truncates, so 176 gives 234.
        aspectWidth = 4 * screenWidth / 3;
        lastCameraX = -1;
        scanlineData = (new int[]
        {
            4096, 2048, 1536, 256, 128
        });
        byteBuffer = (new byte[]
        {
            1, 2, 3, 4, 5
        });
        cameraX = 0;
        cameraY = 0;
        // Both arrays start zero-filled and stay so until setZoom or setTilt is called with a
        // value that differs from the current one.
        layerScroll = new int[scanlineData.length];
        cellOrder = new int[scanlineData.length];
        // The origin starts at the horizontal centre, a quarter of the way down; setPanY later
        // replaces baseY.
        baseX = screenWidth >> 1;
        baseY = screenHeight >> 2;
    }

    /**
     * Returns early when the value is unchanged; otherwise each layer's scroll is screenWidth *
     * zoom / divisor, e.g. 240 * 512 / 4096 = 30 for layer 0 and 240 * 512 / 128 = 960 for layer
     * 4.
     */
    public static void setZoom(int zoom)
    {
        if(cameraX == zoom)
        {
            return;
        }
        cameraX = zoom;
        for(int i = 0; i < layerScroll.length; i++)
        {
            layerScroll[i] = scaleValue(true, zoom, scanlineData[i]);
        }

    }

    /**
     * Returns early when the value is unchanged; with aspectWidth 320 and tilt 256, layer 0 gets
     * 320 * 256 / 4096 = 20.
     */
    public static void setTilt(int tilt)
    {
        if(cameraY == tilt)
        {
            return;
        }
        cameraY = tilt;
        for(int i = 0; i < cellOrder.length; i++)
        {
            cellOrder[i] = aspectWidth * tilt / scanlineData[i];
        }

    }

    public static void setPanY(int panY)
    {
        baseY = panY;
    }

    /**
     * Perspective divide: value is scaled by the screen width (horizontal) or aspectWidth
     * (vertical) and divided by depth. For example, 240 * 100 / 400 = 60, so an offset of 100 at
     * depth 400 moves 60 pixels. A depth of zero yields 0 rather than throwing.
     */
    private static int scaleValue(boolean horizontal, int value, int divisor)
    {
        if(divisor == 0)
        {
            return 0;
        }
        int range = horizontal ? screenWidth : aspectWidth;
        return (range * value) / divisor;
    }

    /**
     * Returns value * factor / screenWidth, e.g. 60 * 480 / 240 = 120; screenWidth must be
     * nonzero.
     */
    public static int toScreen(boolean horizontal, int value, int factor)
    {
        return (value * factor) / screenWidth;
    }

    /**
     * Draws one frame of the unit scene in order: background, depth-sorted units with their
     * attached sprites and cursors, floating numbers, then any leftovers. A true dirtyFlags entry
     * means the unit has been drawn this pass.
     */
    public static void paintMap()
    {
        Graphics g = currentGraphics;
        intersectClip(g, 0, 0, screenWidth, screenHeight);
        // In command 19, particles replace the layers, and units already dispatched are counted as
        // drawn, so no later loop draws them this pass.
        if(Game.lastCommand == 19)
        {
            drawParticles(currentGraphics);
            int i = Game.dirtyFlags.length - 1;
            do
            {
                if(i < 0)
                {
                    break;
                }
                if(Game.dispatched[i])
                {
                    Game.dirtyFlags[i] = true;
                } else
                {
                    Game.dirtyFlags[i] = false;
                }
                i--;
            } while(true);
        } else
        {
            // Otherwise every layer is drawn and all units are marked undrawn.
            for(int i = 0; i < scanlineData.length; i++)
            {
                drawLayer(g, i);
            }

            for(int i = Game.dirtyFlags.length - 1; i >= 0; i--)
            {
                Game.dirtyFlags[i] = false;
            }

        }
        short extraLast = globals[48];
        short playerUnitIndex = globals[39];
        boolean flag;
        // Bubble sort of turnOrder, repeated until a pass makes no swap; equal keys keep their
        // order.
        do
        {
            flag = false;
            for(int j = 1; j < Game.turnOrder.length; j++)
            {
                int i1 = Game.turnOrder[j - 1];
                // The key is depth * 1024 + x, so depth decides first while x stays within 0 to
                // 1023; the globals[39] unit also adds Game.offsetY to its depth.
                int k1 = (SpriteAnimator.getSpriteAttr(Game.unitIds[i1], 9) << 10) + SpriteAnimator.getSpriteAttr(Game.unitIds[i1], 7);
                if(i1 == playerUnitIndex)
                {
                    k1 += Game.offsetY << 10;
                }
                int i2 = Game.turnOrder[j];
                int l2 = (SpriteAnimator.getSpriteAttr(Game.unitIds[i2], 9) << 10) + SpriteAnimator.getSpriteAttr(Game.unitIds[i2], 7);
                if(i2 == playerUnitIndex)
                {
                    l2 += Game.offsetY << 10;
                }
                // Swaps so that larger keys come first, putting deeper units earlier in the draw
                // order: depth 6, x 0 (6144) goes before depth 5, x 100 (5220).
                if(k1 < l2)
                {
                    int k = Game.turnOrder[j];
                    Game.turnOrder[j] = Game.turnOrder[j - 1];
                    Game.turnOrder[j - 1] = k;
                    // The decrement is undone by the loop's increment, so the same pair is checked
                    // again, now in order.
                    if(j > 1)
                    {
                        j--;
                    }
                    flag = true;
                }
            }

        } while(flag);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Units from index globals[48] + 2 up that have a target other than -1 are drawn before
        // the sorted units, so they sit behind them.
        for(int j = extraLast + 2; j < Game.unitCount; j++)
        {
            if(Game.targets[j] == -1)
            {
                continue;
            }
            int unitId = Game.unitIds[j];
            if(SpriteAnimator.frameTables[unitId] != null && !Game.dirtyFlags[j])
            {
                SpriteAnimator.draw(g, unitId, false);
                Game.dirtyFlags[j] = true;
            }
        }

        // Ready units are placed by projection alone; units that are not ready are moved later,
        // together with the unit they follow.
        for(int j = 0; j < Game.moveTargets.length; j++)
        {
            int unitId = Game.unitIds[j];
            if(SpriteAnimator.frameTables[unitId] == null || !Game.ready[j])
            {
                continue;
            }
            int unitX = SpriteAnimator.getSpriteAttr(unitId, 7);
            int unitY = SpriteAnimator.getSpriteAttr(unitId, 9);
            int screenX = scaleValue(true, unitX - cameraX, unitY) + baseX;
            int screenY = baseY + scaleValue(false, cameraY, unitY);
            SpriteAnimator.setPosition(unitId, screenX + frameCount, screenY + offsetY);
        }

        // Only sets the colour to white when a sorted unit is still undrawn; nothing is drawn in
        // this loop.
        if(Game.lastCommand == 19)
        {
            for(int j = 0; j < extraLast; j++)
            {
                int i4 = Game.turnOrder[j];
                if(!Game.dirtyFlags[i4])
                {
                    g.setColor(0xffffff);
                }
            }

        }
        // Walks the sorted units from deepest to nearest and places and draws each one along with
        // the sprites tied to it.
        for(int j = 0; j < extraLast; j++)
        {
            int i4 = Game.turnOrder[j];
            int j4 = Game.unitIds[i4];
            if(SpriteAnimator.getSpriteValue(j4, 0) < 0)
            {
                continue;
            }
            int spriteZ = SpriteAnimator.getSpriteAttr(j4, 7);
            int spriteCollW = SpriteAnimator.getSpriteAttr(j4, 8);
            int spriteCollH = SpriteAnimator.getSpriteAttr(j4, 9);
            // The globals[39] unit is shifted by Game.offsetX in x and Game.offsetY in depth
            // before projection.
            if(globals[39] == i4)
            {
                spriteZ += Game.offsetX;
                spriteCollH += Game.offsetY;
            }
            int i6 = scaleValue(true, spriteZ - cameraX, spriteCollH) + baseX;
            int i7 = baseY + scaleValue(false, cameraY, spriteCollH);
            // A positive attribute 8 lifts the unit: with aspectWidth 320, lift 80 and depth 400,
            // the unit rises 64 pixels, and the point gets 64 - 320 * 10 / 400 = 56.
            if(spriteCollW > 0)
            {
                int j7 = scaleValue(false, spriteCollW, spriteCollH);
                i7 -= j7;
                SpriteAnimator.setPoint(j4, 0, 0, j7 - scaleValue(false, spriteCollW / 8, spriteCollH));
            } else
            {
                SpriteAnimator.setPoint(j4, 0, 0, 0);
            }
            // Cursor A is drawn before the enemy it marks, so it appears beneath it, and it is
            // drawn once per pass.
            if(Game.isEnemy(i4) && i4 == globals[39] && !Game.dirtyFlags[Game.cursorSlotA])
            {
                SpriteAnimator.draw(g, globals[57], false);
                Game.dirtyFlags[Game.cursorSlotA] = true;
            }
            boolean flag3 = true;
            if(i4 == globals[40] && Game.isPlayer(i4) && Game.busy)
            {
                switch(Game.selectedItem)
                {
                case 0: // '\0'
                    // Clips to the rows above the unit's original baseline and pushes it down by
                    // (10 - waitTicks) * 3: at waitTicks 4 it drops 18 pixels and its lower part
                    // is clipped.
                    if(Game.waitTicks >= 0)
                    {
                        g.setClip(0, 0, screenWidth, i7);
                        i7 += (10 - Game.waitTicks) * 3;
                    }
                    break;

                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                    // Marking the unit drawn keeps the final catch-all loop from drawing it
                    // either.
                    if(outputPixels != null)
                    {
                        flag3 = false;
                        Game.dirtyFlags[i4] = true;
                    }
                    break;
                }
            }
            if(flag3)
            {
                byte i10 = 0;
                byte j10 = 0;
                // Each sorted unit has a two-byte x, y nudge in Game.offsetBuffer at index 2 *
                // unit.
                if(i4 < globals[48])
                {
                    i10 = Game.offsetBuffer[i4 << 1];
                    j10 = Game.offsetBuffer[(i4 << 1) + 1];
                }
                int k10 = i6 + frameCount + i10;
                int j11 = (i7 + offsetY + j10);
                int i12 = k10;
                int k11 = i4;
                int j5 = j4;
                // The movement since the last position is applied to every not-ready sprite whose
                // moveTarget is this unit, so followers keep their offset from it.
                if(k11 < globals[48])
                {
                    int k = i12 - SpriteAnimator.getSpriteValue(j5, 4);
                    int i3 = j11 - SpriteAnimator.getSpriteValue(j5, 5);
                    for(int k3 = 0; k3 < Game.moveTargets.length; k3++)
                    {
                        if(Game.moveTargets[k3] != k11)
                        {
                            continue;
                        }
                        int spr = Game.unitIds[k3];
                        if(SpriteAnimator.frameTables[spr] != null && !Game.ready[k3])
                        {
                            SpriteAnimator.setPosition(spr, SpriteAnimator.getSpriteValue(spr, 4) + k, SpriteAnimator.getSpriteValue(spr, 5) + i3);
                        }
                    }

                }
                SpriteAnimator.setPosition(j5, i12, j11);
                if(!Game.dirtyFlags[i4])
                {
                    SpriteAnimator.draw(g, j4, false);
                    Game.dirtyFlags[i4] = true;
                }
                // The bar shows only for grounded player units in states 0, 1, 2 or 9, and not for
                // the offset unit while Game.offsetX is nonzero.
                if(Game.isPlayer(i4) && isFlagSet(9) && Game.lastCommand != 19)
                {
                    // health bar above the unit
                    int spriteState = SpriteAnimator.getSpriteAttr(j4, 5);
                    if(SpriteAnimator.getSpriteAttr(j4, 8) == 0 && (Game.offsetX == 0 || i4 != globals[39])
                            && (spriteState == 0 || spriteState == 1 || spriteState == 2 || spriteState == 9))
                    {
                        int hp = SpriteAnimator.getSpriteAttr(j4, 11);
                        int maxHp = SpriteAnimator.getSpriteAttr(j4, 12);
                        if(hp > 0 && maxHp > 0)
                        {
                            int barColor = 0xffff0000;
                            // With maxHp 30, hp 20 meets the 20 threshold and is green, hp 11 is
                            // above 10 and is yellow, and hp 10 stays red.
                            if(hp >= (maxHp << 1) / 3)
                            {
                                barColor = 0xff90ee90;
                            } else
                            if(hp > maxHp / 3)
                            {
                                barColor = 0xffffff00;
                            }
                            int barOffset = 8;
                            if(Game.isPlayer(i4))
                            {
                                barOffset = -12;
                            }
                            // The bar grows upward from 8 pixels above the foot and reaches 12
                            // pixels at full hp; hp 20 of 30 gives 8 pixels.
                            int barHeight = (hp * 12) / maxHp;
                            g.setColor(barColor);
                            g.fillRect(i6 + barOffset, i7 - barHeight - 8, 4, barHeight);
                            g.setColor(0xff000000);
                            // The outline is sized for a full 12-pixel bar, whatever the current
                            // height.
                            g.drawRect(i6 + barOffset - 1, i7 - 12 - 1 - 8, 5, 13);
                        }
                    }
                }
            }
            // Restores the full clip in case the sinking case narrowed it.
            g.setClip(0, 0, screenWidth, screenHeight);
            // Attached sprites whose attack target is this unit are drawn right after it, on top
            // of it.
            for(int j12 = extraLast + 2; j12 < Game.unitCount; j12++)
            {
                if(Game.attackTargets[j12] != i4)
                {
                    continue;
                }
                int k12 = Game.unitIds[j12];
                if(SpriteAnimator.frameTables[k12] != null && !Game.dirtyFlags[j12])
                {
                    SpriteAnimator.draw(g, k12, false);
                    Game.dirtyFlags[j12] = true;
                }
            }

            // Cursor B is drawn over the unit in globals[42], after its attack sprites.
            if(i4 == globals[42] && !Game.dirtyFlags[Game.cursorSlotB])
            {
                SpriteAnimator.draw(g, globals[58], false);
                Game.dirtyFlags[Game.cursorSlotB] = true;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // Followers of this unit are drawn last in its group, above the cursor.
            for(int l12 = extraLast + 2; l12 < Game.unitCount; l12++)
            {
                if(Game.moveTargets[l12] != i4)
                {
                    continue;
                }
                int l5 = Game.unitIds[l12];
                if(SpriteAnimator.frameTables[l5] != null && !Game.dirtyFlags[l12])
                {
                    SpriteAnimator.draw(g, l5, false);
                    Game.dirtyFlags[l12] = true;
                }
            }

        }
        // floating damage and heal numbers
        if(Game.waitTicks >= 0 && (Game.state == 5 || Game.state == 9))
        {
            // The timers array holds three ints per unit, and the first is the signed amount to
            // show.
            for(int l = 0; l < Game.timers.length / 3; l++)
            {
                // Animation progress: waitTicks 45 gives 5 and anything up to 40 gives 0.
                int k1 = maxValue(Game.waitTicks - 50 + 10, 0);
                int j3;
                if((j3 = Game.timers[l * 3]) == 0)
                {
                    continue;
                }
                int k3 = Game.unitIds[l];
                int l3;
                // 32767 is a special marker shown in blue, negatives in red and positives in
                // green.
                if(j3 == 32767)
                {
                    l3 = 0xff0000ff;
                } else
                if(j3 < 0)
                {
                    l3 = 0xffff0000;
                } else
                {
                    l3 = 0xff008000;
                }
                fontColors[0] = l3;
                // The vertical bounce uses 19 degrees per step, e.g. 95 at progress 5; the
                // horizontal drift uses weight 100 - 10 * progress and goes right for players and
                // left otherwise.
                int i4 = sinDegrees(k1 * 19) >> 3;
                int j4 = lerp(0, Game.isPlayer(l) ? 16 : -16, 100 - k1 * 10);
                int k4 = absValue(j3);
                int l4 = k4;
                if(k4 == 0)
                {
                    continue;
                }
                // The marker value is drawn as the number 0.
                if(l4 == 32767)
                {
                    k4 = l4 = 0;
                }
                int l5 = SpriteAnimator.getSpriteAttr(k3, 7);
                int i6 = SpriteAnimator.getSpriteAttr(k3, 9);
                if(globals[39] == l)
                {
                    l5 += Game.offsetX;
                    i6 += Game.offsetY;
                }
                int i7 = scaleValue(true, l5 - cameraX, i6) + baseX;
                int i8 = baseY + scaleValue(false, cameraY, i6);
                int j7 = 0;
                // Counts decimal digits by repeated division, e.g. 125 gives 3, and zero counts as
                // one digit.
                if(l4 == 0)
                {
                    j7 = 1;
                } else
                {
                    for(; l4 != 0; l4 /= 10)
                    {
                        j7++;
                    }

                }
                // For enemies, the number is moved left by its digit count times the width of '0',
                // so it ends at the anchor instead of starting there.
                if(Game.isEnemy(l))
                {
                    j4 -= j7 * measureChar(0, '0', true);
                }
                drawNumber(0, k4, j7, i7 + j4, i8 - i4 - getFontAdvance(0), false, false);
            }

        }

        // Catch-all that draws, from the last index down, every unit with a frame table not yet
        // drawn this pass.
        for(int l = Game.unitCount - 1; l >= 0; l--)
        {
            int k3 = Game.unitIds[l];
            if(!Game.dirtyFlags[l] && SpriteAnimator.frameTables[k3] != null)
            {
                SpriteAnimator.draw(g, k3, false);
                Game.dirtyFlags[l] = true;
            }
        }

    }

}
