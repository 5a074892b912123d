import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import javax.microedition.midlet.MIDlet;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.microedition.media.Manager;

/**
 * Every field is static, so all instances of this canvas share one set of state. The volatile
 * fields are read and written across threads without locking; the language guarantees only that
 * each single read sees the latest write.
 */
public final class GameCanvas extends Canvas implements Runnable {    private static short[] activeIndices;
    private static int drawCount;
    private static short[] drawDepths;
    private static short[] drawLayers;
    private static int visibleCount;
    private static short[] visibleIds;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int scrollStep;
    private static boolean viewDirty;
    private static short[] tileIds;
    private static int tileCount;
    /**
     * There are 33 entries, indexed 0 to 32. The table is symmetric: 0 at both ends, rising to a
     * peak of 100 at indices 15 to 17, e.g. index 8 and index 24 are both 71.
     */
    private static int[] arcTable = {0, 10, 20, 29, 38, 47, 56, 63, 71, 77, 83, 88, 92, 96, 98, 100, 100, 100, 98, 96, 92,
            88, 83, 77, 71, 63, 56, 47, 38, 29, 20, 10, 0};
    /**
     * There are also 33 entries (0 to 32), so one step counter can index either table. Values
     * never decrease, run from 0 to 100 and reach 50 at the middle index 16. Steps are small near
     * both ends and largest in the middle.
     */
    private static int[] easeTable = {0, 0, 1, 2, 4, 6, 8, 11, 15, 18, 22, 26, 31, 35, 40, 45, 50, 55, 60, 65, 69, 74, 78, 82,
            85, 89, 92, 94, 96, 98, 99, 100, 100};
    private static int selectedIndex = -1;
    private static int targetScrollX;
    private static int targetScrollY;
    private static int scrollSpeed;
    private static short[] pathNodes;
    private static short[] pathCosts;
    private static int pathLength;
    private static int pathStart;
    private static int pathEnd;
    private static int pathCursor;
    private static int messageScrollMax;
    private static int messageScrollMin;
    private static int cursorTileX;
    private static int cursorTileY;
    private static int cursorFrame;
    private static int cursorTimer;
    private static int cursorState;
    private static short[] objectTypes;
    private static int[] objectValues;
    private static short[] objectLinks;
    private static long[] objectTimes;
    private static int objectCount;
    private static char[][] textLines;
    private static int[] textLineWidths;
    private static int textLineCount;
    private static int textScroll;
    private static Image backgroundImage;

	// Nine-part frame tiles, three tiles per row for each style.
    private static Image frameImage;
    private static Image iconImage;
    private static Image fontImage;
    private static int fontHeight;
    private static int[] fontWidths;
    private static int fontIndex = 0;
    private static int[] panelDarkColors = {2698293, 3156530, 2831909, 5448453};
    private static int[] panelLightColors = {5660009, 7100267, 3886386, 8536603};
    private static int[] panelShadowColors = {1579319, 1966636, 1054222, 4857090};
    private static int[] panelHighlightColors = {5662910, 16720978, 1054222, 12469762};
    /**
     * These three are parallel arrays with one slot per particle, all 50 long. Resizing one means
     * resizing the others to match.
     */
    private static int[] particleX = new int[50];
    private static int[] particleY = new int[50];
    private static boolean[] particleAlive = new boolean[50];
    private static byte[] keyBuffer = new byte[100];
    private static int keyBufferLength = 0;
    private static boolean[] slotUsed;
    private static int slotSelected;
    private static int[] cornerOffsets = new int[4];
    /**
     * These six are parallel arrays with one slot per spark, all 50 long. An index valid in one
     * must be valid in all.
     */
    private static int[] sparkX = new int[50];
    private static int[] sparkY = new int[50];
    private static int[] sparkSpeedX = new int[50];
    private static int[] sparkSpeedY = new int[50];
    private static boolean[] sparkActive = new boolean[50];
    private static boolean[] sparkVisible = new boolean[50];
    private static int[][] layerData = new int[4][];
    private static int[] layerOffsetX = new int[4];
    private static int[] layerOffsetY = new int[4];
    private static int layerIndex;
    private static int[] layerWidths = new int[4];
    private static int layerTotal;
    private static int[] softKeyCodes = new int[12];
    private static int[] keyStates;
    private static short[] mapTiles;
    private static short[] mapFlags;
    private static short[] mapHeights;
    private static short[] mapObjects;
    private static short[] mapTriggers;
    private static short[] mapExits;
    private static byte[] mapData;
    private static int mapIndex = -1;
    private static int previousMapIndex = -1;
    private static int[] mapBounds = new int[4];
    private static boolean mapLoaded = false;
    private static int pendingMap = -1;
    private static int transitionTimer = 0;
    private static boolean transitionActive = false;
    private static boolean fadeIn = false;
    private static int fadeLevel = 0;
    private static int[] fadePalette = null;
    private static long lastTickTime = -1L;
    private static long frameStartTime;
    private static boolean timerRunning;
    private static char[] timerText;
    private static int timerMinutes;
    private static int timerSeconds;
    private static int messageScrollDir;
    private static int hudY;
    private static int hudWidth;
    private static int[] hudValues;
    private static int[] hudPrevValues;
    private static int menuSelection = -1;
    private static int menuPrevSelection = -1;
    private static int menuTarget = -1;
    private static int menuScroll = 0;
    private static int menuItemCount = 0;
    private static int menuTop = 0;
    private static int menuHeight = 0;
    private static int menuAnimFrame = 0;
    private static int menuAnimTimer = 0;
    private static int pressedKey = -1;
    private static int releasedKey = -1;
    private static boolean keyRepeat = false;
    private static long keyPressTime;
    private static boolean touchActive;
    private static int touchX;
    private static int capacity = 1224;
    private static int stepSize = 4;
    /**
     * Thresholds are kept in ascending order with 0 first, so any non-negative value is at or
     * above at least the first entry.
     */
    private static int[] rankThresholds = {0, 300, 500, 650};
    private static boolean rankChanged = false;
    private static int rankIndex;
    private static int rankTimer;
    /**
     * These are the same code points as upArrowGlyph, backGlyph, downArrowGlyph and okGlyph below,
     * in that order. Changing a glyph code in the font means updating both places.
     */
    private static char[] arrowGlyphs = {'\u00a6', '\u00ab', '\u00a7', '\u00aa'};
    private static boolean blinkOn = false;
    private static int blinkTimer = 0;
    private static int blinkCount = 0;
    private static boolean shaking = false;
    private static int shakeX = -1;
    private static int shakeY = -1;
    private static int shakeTimer = 0;
    private static int shakeTarget = -1;
    private static int zoomLevel = 256;
    private static Image zoomImage;
    private static int zoomX;
    private static int zoomY;
    private static int zoomWidth;
    private static int zoomHeight;
    // Pixels of this color are treated as transparent
    private static int transparentColor = 16711935;
    private static int[] rgbBuffer;
    private static int rgbWidth;
    private static int rgbHeight;
    private static int rgbOffset;
    private static int rgbStride;
    private static int[] maskBuffer;
    private static int maskWidth;
    private static int maskHeight;
    private static int maskOffset;
    private static int maskStride;
    private static int[] tintBuffer;
    private static int tintColor;
    private static int tintAlpha;
    private static boolean tintEnabled;
    private static int paletteShift = 0;
    private static int paletteCount = 0;
    private static byte[] paletteData;
    private static int spriteSheetWidth;
    private static int spriteSheetHeight;
    private static int[] frameOffsets;
    private static int[] frameSizes;
    private static int frameX;
    private static int frameY;
    private static int frameWidth;
    private static int frameHeight;
    /**
     * This array and resourceLoaded are parallel, both sized 373 and indexed by the same resource
     * number.
     */
    private static long[] resourceStamps = new long[373];
    private static boolean[] resourceLoaded = new boolean[373];
    private static int resourceCount = 0;
    /**
     * It starts as an empty array rather than null, so its length can be read before any ids are
     * stored.
     */
    private static int[] resourceIds = new int[0];
    private static Image[] images;
    private static byte[] imageFlags;
    private static int[] imageWidths;
    private static int[] imageHeights;
    private static int[] imageOffsets;
    private static int imageCount;
    private static int clipWidth;
    private static int clipHeight;
    private static short clipRight;
    private static short clipBottom;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static Image overlayBuffer;
    private static Graphics overlayGraphics;
    private static int lineSpacing = 10;
    private static boolean bufferDirty;
    private static boolean overlayDirty;
    private static int screenWidth;
    private static int screenHeight;
    private static int halfWidth;
    private static int halfHeight;
    private static int contentX;
    private static int contentY;
    private static int contentWidth;
    private static int contentHeight;
    private static int softKeyHeight;
    private static int titleHeight;
    private static int footerY;
    private static int marginX;
    private static int marginY;
    private static int iconSize;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int lastOffsetX = 0;
    private static int lastOffsetY = 0;
    private static int gridX;
    private static int gridY;
    private static boolean gridVisible = false;
    private static int gridSpacing = 4;
    private static int gridColumns;
    private static int gridRows;
    private static byte[] levelBuffer;
    private static int levelWidth;
    private static int levelHeight;
    private static int levelNumber;
    private static byte[] levelState;
    private static int goalX;
    private static int goalY;
    private static int startX;
    private static int startY;
    private static boolean[] goalReached;
    private static int[] goalCounts = new int[4];
    private static boolean levelComplete;
    private static int[] entityIds;
    private static short[][][] animationFrames;
    private static short[][] animationSequences;
    private static byte[] entityFlags;
    private static long[] entityTimers;
    private static int[] entityY;
    private static int[] entitySpeedX;
    private static int[] entitySpeedY;
    private static int[] entityFrame;
    private static int[] entityState;
    private static boolean[] entityFlipped;
    private static int[] entityHealth;
    private static int[] entityType;
    private static String playerName;
    private static boolean soundEnabled = false;
    private static int soundVolume = 0;
    private static long soundStartTime = -1L;
    private static int totalScore = 0;
    private static int bestScore = 0;
    private static int gamesPlayed = 0;
    private static int gamesWon = 0;
    private static int levelsUnlocked = 0;
    private static int coins = 0;
    private static int bonusPoints = 0;
    private static int moveCount = 0;
    private static int pushCount = 0;
    private static int undoCount = 0;
    private static int hintCount = 0;
    private static int streak = 0;
    private static int bestStreak = 0;
    private static boolean vibrationEnabled;
    private static boolean musicEnabled;
    private static boolean tutorialShown;
    private static boolean hintsEnabled;
    private static int languageIndex;
    private static int themeIndex;
    private static int saveSlot = 0;
    private static boolean saveRequested = false;
    private static boolean loadRequested = false;
    private static boolean resetRequested = false;
    private static int saveVersion;
    private static int saveSize;
    private static byte subMode = 0;
    private static byte nextMode = 0;
    private static boolean modeChanged;
    private static byte pauseReason;
    private static boolean paused = false;
    private static boolean pauseRequested = false;
    private static boolean resumeRequested;
    private static int pauseSelection;
    private static long pauseTime;
    private static byte exitReason;
    private static boolean hideNotified = false;
    private static boolean showNotified = false;
    private static boolean interrupted = false;
    private static boolean suspended = false;
    private static int suspendCount;
    private static long suspendTime = 0L;
    private static boolean needsRepaint = false;
    private static boolean fullRepaint = false;
    private static int[] keyCodes = {1073746176, 1073746177, 1073746178, 1073746179, 1073746180, 1073746181, 1073746182,
            1073746183, 1073746184, 1073746185, 1073746186, 1073746187, 1073746188, 1073746189, 1073746190, 1073746191,
            1073746192, 1073746193, 1073746194, 1073746195, 1073746196, 1073746197, 1073746198, 1073746199, 1073746200,
            1073746201, 1073746202, 1073746203, 1073746204, 1073746205, 1073746206, 1073746207, 1073746208, 1073746209,
            1073746210, 1073746211, 1073746212, 1073746213, 1073746214, 1073746215, 1073746216, 1073746217, 1073746218,
            1073746219, -2147479252, -2147479251, -2147479250, -2147479249, -2147479248, -2147479247, -2147479246,
            -2147479245, -2147479244};
    private static byte[][] textData;
    private static char[] textBuffer = null;
    /**
     * The inner area is 10 narrower (151 against 141) and 36 shorter (140 against 104) than the
     * outer dialog. Changing an outer size without its inner size changes that margin.
     */
    private static int dialogWidth = 151;
    private static int dialogHeight = 140;
    private static int dialogInnerWidth = 141;
    private static int dialogInnerHeight = 104;
    private static int dialogColor = -9852928;
    private static int dialogX;
    private static int dialogY;
    private static int dialogTextX;
    private static int dialogTextY;
    private static int dialogLines;
    private static int dialogPage;
    private static int dialogPages;
    private static int dialogScroll;
    private static int dialogTimer;
    private static boolean dialogVisible = true;
    private static int dialogLength;
    private static char[] dialogText;
    private static boolean dialogWaiting = false;
    private static int titleLength;
    private static char[] titleText;
    private static Image titleImage;
    private static Image logoImage;
    private static char[] upArrowGlyph = {'\u00a6'};
    private static char[] downArrowGlyph = {'\u00a7'};
    private static char[] leftArrowGlyph = {'\u00a8'};
    private static char[] rightArrowGlyph = {'\u00a9'};
    private static char[] okGlyph = {'\u00aa'};
    private static char[] backGlyph = {'\u00ab'};
    private static char[] starGlyph = {'\u00ac'};
    private static char[] openBracket = {'['};
    private static char[] closeBracket = {']'};
    private static int[] creditOffsets;
    private static int creditCount;
    private static boolean firstRun = true;
    private static long startupTime;
    private static boolean splashDone = false;
    private static boolean splashSkipped;
    private static int splashFrame = 0;
    private static char[] versionText;
    private static int[] listValues;
    private static int[] listOffsets;
    private static int[] listWidths;
    private static boolean listWrap;
    private static boolean listScrolling = false;
    private static boolean listEnabled = true;
    private static int listSelected;
    private static int listTop;
    private static int listVisibleCount;
    private static int listAnimOffset = 0;
    private static int listMaxVisible = 7;
    private static boolean popupActive = false;
    private static int popupType = -1;
    private static int popupResult = -1;
    private static boolean popupClosing;
    private static int[][] popupRects;
    private static int[] popupItems;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static boolean loadingStarted = false;
    /**
     * This is set when the class is initialised, not when an instance is constructed, so it
     * records class-load time.
     */
    private static long creationTime = System.currentTimeMillis();
    private static int loadingStep;
    private static int loadingTotal;
    private static int loadingProgress;
    private static boolean loadingDone;
    private static int hintX;
    private static int hintY;
    private static int hintTimer;
    private static int hintIndex;
    private static int[] hintQueue;
    private static int[] hintDelays;
    private static int hintQueueLength;
    private static int activeHint = -1;
    private static boolean hintShowing = false;
    private static int lastHint = -1;
    private static int[] menuItemCounts = {5, 9, 5, 7, 5, 8, 5, 10, 10};
    private static int[] menuItems;
    private static byte[] settingsData;
    private static long settingsTime = -1L;
    private static short[] settingsValues;
    private static boolean settingsChanged = false;
    private static int volumeLevel;
    private static int brightness;
    private static int backlightTimer;
    /**
     * Volatile so that a change made on one thread is seen by the loop running on another.
     */
    private static volatile boolean running;
    private static Image arrowImage;
    private static Image buttonImage;
    private static Image starImage;
    private static Image lockImage;
    private static Image checkImage;
    private static Image cursorImage;
    private static Image shadowImage;
    private static Image highlightImage;
    private static int buttonX;
    private static int buttonY;
    private static int buttonWidth;
    private static int buttonHeight;
    private static int pressedButton;
    private static int buttonTimer;
    private static int buttonCount;
    private static int buttonFocus;
    private static int dragIndex = -1;
    private static int dragX;
    private static int dragY;
    private static int dragOffset;
    private static int dropIndex = -1;
    private static boolean dragging = false;
    private static int lastTouchedItem = -1;
    private static long touchTime;
	// chaves do manifesto
    private static String[] appPropertyKeys = {"MIDlet-Version", "GET_MORE_GAMES_URL"};
    private static int moreGamesState;
    private static int moreGamesTimer;
    private static Image moreGamesImage;
    private static Image moreGamesIcon;
    private static int promptX;
    private static int promptY;
    private static int lastPointerX;
    private static boolean pointerDown;
    private static int pointerStartX;
    private static int pointerStartY;
    private static int pointerLastX;
    private static int pointerLastY;
    private static int pointerTarget;
    private static int swipeDistance;
    private static int swipeDirection;
    private static boolean swipeLeft;
    private static boolean swipeRight;
    private static boolean swipeUp;
    private static boolean swipeDown;
    private static int swipeSpeed;
    private static boolean longPress;
    private static int longPressTimer;
    private static int lastPointerY;
    private static short[][] tileLayers;
    private static int[] tileColors;
    private static byte[] tileAttributes;
    private static int tileWidth;
    private static int tileHeight;
    private static int tileColumns;
    private static byte[][] chunkData;
    private static int[] chunkOffsets;
    private static short[] chunkIds;
    private static int chunkCount;
    private static int chunkIndex;
    private static int chunkSize;
    private static Image[] spriteImages;
    private static int spriteScale;
    private static int spriteCount;
    private static short[][] entityTable;
    private static int actorCount;
    private static int actorX;
    private static int actorY;
    private static int actorWidth;
    private static int actorHeight;
    private static int actorLayer;
    private static int[][] actorScripts;
    private static int scriptIndex;
    private static int scriptTimer;
    private static int[] scriptStack;
    private static DataInputStream resourceStream;
    private static int resourceOffset;
    private static String resourceName;
    private static boolean resourceCached;
    private static int resourcePosition;
    private static int resourceLength;
    private static char[][] wrappedLines;
    private static int wrapWidth;
    private static char[] wrapBuffer;
    private static int wrapCount;
    private static char[][] messages;
    private static short[] messageIds;
    private static boolean[] messageSeen;
    private static int[] messageTimes;
    private static byte[] messageTypes;
    private static short[] messageParams;
    private static int[] messageX;
    private static int[] messageY;
    private static int messageIndex;
    private static int messageCount;
    private static int messageTimer;
    private static int messageFade;
    private static int messageWidth;
    private static int messageHeight;
    private static int messageLineCount;
    private static int messageScroll;
    private static boolean messageOpen;
    private static boolean messageClosing;
    private static int messageAnswer;
    private static boolean messageBlocking;
    private static int messageColor;
    private static int messageAnchor;
    private static int messageOffsetX;
    private static int messageOffsetY;
    private static boolean storeOpen;
    private static ByteArrayOutputStream recordBuffer;
    private static RecordStore recordStore;
    private static int recordId;
    private static boolean recordDirty;
    private static short[] soundIds;
    private static short[] soundPriorities;
    private static int[][] soundQueue;
    private static int[] soundQueueLength;
    private static short[][] soundChannels;
    private static int[] soundLoops;
    private static byte[] soundData;
    private static int soundIndex;
    private static short[][] soundSequences;
    private static int[] soundPositions;
    private static int[] soundDurations;
    private static int soundCount;
    private static short[] musicNotes;
    private static byte[] musicData;
    private static short[][] musicTracks;
    private static short[] musicTempo;
    private static int musicIndex;
    private static boolean musicAllowed;
    private static boolean musicPlaying;
    private static boolean musicPaused;
    private static int currentTrack;
    private static Player musicPlayer;
    private static Player effectPlayer;
    private static boolean playerFailed;
    private static char[][] numberStrings;
    private static StringBuffer textBuilder;
    private static int textX;
    private static int textY;
    private static int textAnchor;
    private static int textColor;
    private static int[][] effects;
    private static boolean[] effectActive;
    private static int effectCount;
    private static Random[] randoms;
    private static int[] sineTable;
    private static int[] speedDelays;
    private static int repeatDelay;
    private static int repeatInterval;
    private static char[] dashText;
    private static Image[] menuImages;
    private static String[] menuLabels;
    private static int[][] menuRects;
    private static int[][] menuLinks;
    private static short[] menuTextIds;
    private static short[] menuIconIds;
    private static boolean[] menuEnabled;
    private static boolean[] menuVisible;
    private static int[][][] menuLayouts;
    private static int[] menuX;
    private static int[] menuY;
    private static char[] menuTitle;
    private static int[] touchOrigin;
    private static GameCanvas instance;
    private static Main midlet;
    private static Display display;
    /**
     * Volatile fields shared between the game thread and the event callbacks. Each one is read and
     * written as a unit, but a group of them is not updated atomically.
     */
    private static volatile Thread gameThread;
    private static volatile int threadState;
    private static int pendingState;
    private static int currentState;
    private static boolean stateChanged;
    private static volatile int keyMask;
    private static volatile long lastFrameTime;
    private static volatile long lastPaintTime;
    private static int frameDelay;
    private static long fpsTime;
    private static long elapsedTime;
    private static long sleepTime;
    private static volatile boolean firstFrame;
    private static volatile boolean paintPending;
    private static Graphics screenGraphics;
    private static int canvasWidth;
    private static int canvasHeight;
    private static boolean doubleBuffered;
    private static int frameNumber;
    private static int frameSkip;
    private static volatile int pendingPointerX;
    private static volatile int pendingPointerEvents;
    private static volatile int pendingDragX;
    private static volatile int pendingDragEvents;
    private static volatile boolean pointerPending;
    private static boolean sizeChanged;
    private static int bufferSize;

    static {
        int[] secondsPerUnit = {31536000, 2628000, 604800, 86400, 3600, 60, 1};
        // -9999 lies far outside any screen coordinate, so it cannot be mistaken for a real
        // pointer position. The same value is used for lastPointerY and the pending pointer
        // fields.
        lastPointerX = -9999;
        pointerDown = false;
        pointerStartY = -1;
        pointerLastX = -1;
        pointerLastY = -1;
        pointerTarget = -1;
        swipeLeft = false;
        swipeRight = false;
        swipeUp = false;
        swipeDown = false;
        longPress = false;
        longPressTimer = 0;
        lastPointerY = -9999;
        scaleFactor = spriteScale = 1;
        touchRegions = actorScripts = new int[40][];
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        resourceOffset = -1;
        resourceCached = true;
        resourcePosition = 0;
        resourceLength = -1;
        wrappedLines = null;
        wrapWidth = -1;
        messageOpen = false;
        messageClosing = false;
        messageAnswer = -1;
        messageBlocking = false;
        messageAnchor = -999;
        // All script thread arrays have 16 slots and are indexed by the thread number. Call stacks
        // hold up to 30 entries and locals 16 entries per thread.
        slotFlags = threadFlags = threadStates = new short[16];
        threadWaitValues = new short[16];
        callStacks = new int[16][30];
        callStackTops = new int[16];
        threads = effectPool = localVars = new short[16][16];
        programCounters = new int[16];
        // Rows start as null and must be assigned before they are read.
        threadStacks = valueStacks = new short[16][];
        stackTops = new int[16];
        framePointers = new int[16];
        triggersEnabled = musicAllowed = true;
        musicPlaying = false;
        musicPaused = false;
        playingMusicIndex = currentTrack = -1;
        playerFailed = false;
        logBuffer = new StringBuffer();
        // There are 10 saved clips with 8 ints each. clipInUse must keep the same length of 10.
        clipStack = effects = new int[10][8];
        clipInUse = effectActive = new boolean[10];
        effectCount = 0;
        // A single generator seeded by the default Random constructor, so sequences differ from
        // run to run.
        randoms = new Random[]{new Random()};
        // quarter sine wave scaled to 0..255
        sineAngles = sineTable = new int[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44, 48, 53, 57, 61, 65, 70, 74, 78, 83, 87, 91, 95, 99,
                103, 107, 111, 115, 119, 123, 127, 131, 135, 138, 142, 146, 149, 153, 156, 160, 163, 167, 170, 173, 177,
                180, 183, 186, 189, 192, 195, 198, 200, 203, 206, 208, 211, 213, 216, 218, 220, 223, 225, 227, 229, 231,
                232, 234, 236, 238, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 251, 252, 253, 254, 254, 254,
                255, 255, 255};
        // The middle entry sets both repeat values: with 500 here, repeatDelay is 3 × 500 = 1500
        // and repeatInterval is 500.
        speedDelays = new int[]{750, 500, 250};
        repeatDelay = 3 * speedDelays[1];
        repeatInterval = speedDelays[1];
        dashChars = dashText = new char[]{'-'};
        touchOrigin = new int[]{0, 0};
        pendingState = -1;
        currentState = -1;
        stateChanged = false;
        keyMask = 0;
        lastFrameTime = 0L;
        lastPaintTime = 0L;
        firstFrame = true;
        paintPending = false;
        doubleBuffered = false;
        pendingPointerX = -9999;
        pendingPointerEvents = 0;
        pendingDragX = -9999;
        pendingDragEvents = 0;
        pointerPending = false;
        sizeChanged = false;
        bufferSize = 1024;
    }

    /**
     * Rebuilds the list of actors that are in view, setting or clearing the
     * active flag (8) in field 2 of each actor, then sorts the list.
     */
    private static void collectActive() {
        byte count = 0;
        final int limit = entityTable.length;
        // Each actor index is added at most once, so limit slots can never be exceeded.
        final short[] slots = new short[limit];
        for (int i = 0; i < limit; i++) {
            final short[] entry = entityTable[i];
            // Null or empty entries are skipped entirely, so their active flag keeps whatever
            // value it had before.
            if (entry == null || entry.length == 0) continue;
            final boolean sees = isInView(entry);
            // The flags are read once before branching, so both branches keep every bit other than
            // 8 as it was.
            final int flags = getSpriteField(i, 2);
            if (sees) {
                setSpriteField(i, 2, flags | 8);
                // Bounds are reset only for actors found in view. Actors out of view keep their
                // old bounds.
                updateDirtyRect(i);
                slots[count++] = (short) i;
            } else {
                // Only bit 8 is cleared here.
                setSpriteField(i, 2, flags & ~8);
            }
        }

        activeCount2 = activeCount = count;
        // A new array replaces the old one on every call. Any reference kept to the previous array
        // will not see this update.
        activeIndices = new short[count];
        System.arraycopy(slots, 0, activeIndices, 0, activeCount);
        // Entries are collected in ascending actor index order; the sort runs only after
        // activeCount and activeIndices agree.
        sortVisible(true);
    }

    /** Returns true when actor a comes before actor b in the active list. */
    private static boolean isBefore(int a, int b) {
        // A position of -1 means the actor was not found in the active list.
        int posA = -1;
        int posB = -1;
        for (int i = 0; i < activeCount2; i++) {
            // b is tested before a, but when a == b both positions are set at the same i, they
            // compare equal and the result is false.
            if (activeIndices[i] == b) posB = i;
            if (activeIndices[i] == a) posA = i;
            // Stop as soon as both positions are known. Later duplicates, if any, are never seen.
            if (posB != -1 && posA != -1) break;
        }
        // Worked cases with activeIndices {5, 2, 9}: isBefore(5, 9) is true (0 < 2) and
        // isBefore(9, 2) is false. If a is absent and b is present, the result is true (-1 <
        // position of b). If b is absent or both are absent, the result is false.
        if (posA < posB) return true;
        return false;
    }

    private static int activeCount2;
    private static short[] entries;
    private static short[] collectedMasks;
    private static short[] tileFlags;
    private static short[] actorIndex;
    private static short[] cellTable;
    private static int loadedLevel;
    private static int playerEntity;
    private static int pushState;
    private static int focusEntity;
    private static int maxEnergy;
    private static int pauseDepth;
    private static short[] actorTable;
    private static int logicTimeCarry;
    private static int[] curveTable = {0, 0, 1, 2, 4, 6, 8, 11, 15, 18, 22, 26, 31, 35, 40, 45, 50, 55, 60, 65, 69, 74, 78,
            82, 85, 89, 92, 94, 96, 98, 99, 100, 100};
    private static int lastKey = -1;
    private static short[] projectileSlots;
    private static short[] animTable;
    private static int pushTarget;
    private static int pushMarker;
    private static int cameraX3;
    private static int cycleCount;
    private static short[] linkTable;
    private static int[] colorTable;
    private static short[] entityPositions;
    private static long[] retryTimes;
    private static int energyLevel;
    private static int[] damageTable;
    private static int busyDepth;
    private static Image cachedImage;
    private static int tickCount = 0;
    private static int[] themeColors = {1579319, 1966636, 1054222, 4857090};
    private static int[] scratchValues = new int[50];
    private static int[] scratchSlots = new int[12];
    private static int progressStage = -1;
    private static byte[] animData;
    private static Image loadingImage;
    private static int cameraWidth;
    private static int cameraHeight;
    private static int activeLevel;
    private static short[][] commandTemplates;
    private static short[][] entityData;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static boolean assetsReady;
    private static RecordStore fileStore;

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
                            setDirtyRect(firstId, left, top, width, height);
                            setDirtyRect(secondId, left, top, width, height);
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
                    activeIndices = copyShortArray(activeIndices, activeCount2 + 5);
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
        // The object must carry activeLevel in data[2] and overlap the camera's cameraWidth by
        // cameraHeight rectangle. The tests are strict, so touching an edge does not count.
        if (data[2] == activeLevel && x + w > cameraOffsetX && x < cameraOffsetX + cameraWidth && y + h > cameraOffsetY
                && y < cameraOffsetY + cameraHeight) {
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
        if (newX >= cameraOffsetX && newX + width <= cameraOffsetX + cameraWidth && newY >= cameraOffsetY
                && newY + height <= cameraOffsetY + cameraHeight) {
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
        entries = candidateIds = new short[100];
        frameCount = 0;
        tileData = collectedMasks = new short[28];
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
        loadedLevel = -1;
        activeEntity = focusEntity = playerEntity = -1;
        barTemplate = -1;
        barSprite = -1;
        maxEnergy = markerColor = 64764;
        pauseDepth = 0;
        soundEnabled = false;
        actorTable = objectSlots = new short[304];
        for (int i = 0; i < 16; i++) {
            setTile(i, 0, -1);
        }
        lastKey = -1;
        projectileSlots = trackSlots = movers = new short[15];
        animTable = ruleSlots = transients = new short[12];
        linkTable = doorSlots = targets = new short[60];
        colorTable = targetCooldowns = new int[15];
        entityPositions = respawnPairs = new short[80];
        retryTimes = respawnTimes = new long[80];
        energyLevel = 0;
        messages = textLines = new char[3][];
        aiBuffer = messageData = damageTable = new int[12];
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
        loadedLevel = -1;
        activeEntity = focusEntity = playerEntity = -1;
        barTemplate = -1;
        barSprite = -1;
        actorTable = null;
        projectileSlots = null;
        animTable = null;
        linkTable = null;
        colorTable = null;
        entityPositions = null;
        retryTimes = null;
        energyLevel = 0;
        textLines = null;
        damageTable = null;
    }

    private static void loadLevelObjects(int level) {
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
        logicTimeCarry = 0;
        loadObjects(false, level, true);
        setProgress(50);
        barSprite = -1;
        for (int i = 0; i < 12; i++) {
            animTable[i] = -1;
        }
        for (int i = 0; i < 3; i++) {
            projectileSlots[i * 5] = -1;
        }
        pushTarget = -1;
        pushMarker = -1;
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
            loadedLevel = level;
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
        if (type == activeLevel) {
            collectActive();
            entries[frameCount++] = (short) idx;
        } else if (prevType == activeLevel) {
            collectActive();
            updateDirtyRect(idx);
            for (int i = 0; i < frameCount; i++) {
                if (entries[i] == idx) {
                    entries[i] = entries[--frameCount];
                }
            }
        }
        return true;
    }

    private static void removeObject(int obj) {
        boolean focus = getSpriteField(obj, 1) == activeLevel;
        if (focus) {
            updateDirtyRect(obj);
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
        if (playerEntity == obj) {
            activeEntity = focusEntity = playerEntity = -1;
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
            if (projectileSlots[off] == obj || projectileSlots[off + 1] == obj) {
                projectileSlots[off] = -1;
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
        // loadedLevel is the loaded level, or -1 when none is loaded. Current tile positions of the
        // tracked objects are written back to that level's saved slots.
        if (loadedLevel >= 0) {
            for (int i = 0; i < 32; i++) {
                short erre;
                if ((erre = cellTable[i]) >= 0) {
                    int close = actorIndex[loadedLevel] + i;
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
                    && (getSpriteField(i, 2) & 0x200) == 0 && (!focused || getSpriteField(i, 1) == activeLevel)) {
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
        if (!done && op == playerEntity && (cameraX3 == 2 || cameraX3 == 3 || cameraX3 == 4)
                && (type == 3 || type == 4)) {
            done = true;
        }
        if (done) {
            setSpriteField(op, 5, 0);
            updateEntityAnim(op);
        }
    }

    private static void setFocus(int op) {
        if (op == playerEntity) {
            return;
        }

        // The previous focus is released before it is replaced.
        if (playerEntity >= 0) {
            releaseObject(playerEntity);
        }

        activeEntity = focusEntity = playerEntity = op;
    }

    private static void beginPhase(int id, int op2) {
        barTemplate = id;

        if (barSprite >= 0) {
            removeObject(barSprite);
        }

        barSprite = -1;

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
        if ((pauseDepth++ == 0) && (playerEntity >= 0)) {
            releaseObject(playerEntity);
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

    private static int getMoverField(int id, int obj) {
        // obj must be below 19, or the read lands in the next slot.
        return actorTable[(id * 19) + obj];
    }
    private static short[] entityList;
    private static short[] objectList;
    private static short[] extraList;
    private static int trackedEntity;
    private static int selectedEntity;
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
    private static int[] messageData;
    private static Image offscreenImage;
    private static Image tilesImage;
    private static int tick = 0;
    private static int[] colors = {1579319, 1966636, 1054222, 4857090};
    private static boolean[] switches = new boolean[50];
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
        actorTable[row * 19 + column] = (short) value;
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
            animateSprite(entityList[index]);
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
            if ((data = entities[entity]) != null && data.length != 0 && ((flags = getSpriteField(entity, 2)) & 0x40) != 0) {
                updateParts(entity, 0);
            }
        }
        effectType = -1;
    }

    private static void setEffectFlag(int entity, boolean enabled) {
        int flags = getSpriteField(entity, 2);
        int newFlags;
        if (enabled) {
            newFlags = flags | 0x40;
        } else {
            newFlags = flags & ~0x40;
        }
        setSpriteField(entity, 2, newFlags);
        // A running effect is applied at once, so a newly flagged entity doesn't wait for the next
        // effect.
        if (effectType != -1) {
            animateSprite(entity);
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
        setSpriteField(entity = addSprite(-1, entityTemplates[template], x, y), 4, attribute4);
        setSpriteField(entity, 5, 7);
        initEntity(entity, currentOwner, false, -1, -1, true);
        int offset = freeSlot * 5;
        movers[offset] = (short) entity;
        movers[offset + 1] = (short) data;
        movers[offset + 2] = (short) data0;
        movers[offset + 3] = (short) data1;
        movers[offset + 4] = (short) data2;
    }

    private static void spawnTransient(int template, int x, int y, int attribute4, int setFlags, int clearFlags) {
        int entity;
        setSpriteField(entity = addSprite(-1, entityTemplates[template], x, y), 4, attribute4);
        int flags;
        int combined;
        // Clearing comes after setting, so a bit in both masks ends up cleared.
        setSpriteField(entity, 2, (combined = (flags = getSpriteField(entity, 2)) | setFlags) & ~clearFlags);
        initEntity(entity, currentOwner, false, -1, -1, true);
        // the oldest entry in the ring is removed to make room
        if (transients[transientIndex] >= 0) {
            removeObject(transients[transientIndex]);
        }
        transients[transientIndex] = (short) entity;
        // The index wraps from 11 back to 0.
        transientIndex = (transientIndex + 1) % 12;
    }

    private static void removeTransients(int type) {
        for (int index = 0; index < 12; index++) {
            if (transients[index] >= 0 && getSpriteField(transients[index], 0) == type) {
                removeObject(transients[index]);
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
            if ((data = entities[entity]) != null && data.length != 0 && ((flags = getSpriteField(entity, 2)) & 0x200) == 0 && getSpriteField(entity, 1) == currentOwner
                    && ((extraFlags = getSpriteField(entity, 13)) & 0x80) != 0 && (flags & 2) == 0) {
                // At most 15 targets are kept, and later matches are ignored.
                if (count >= 15) {
                    return;
                }
                targets[targetOffset] = (short) entity;
                targets[targetOffset + 1] = -1;
                targets[targetOffset + 2] = (short) getSpriteValue(entity, 4);
                targets[targetOffset + 3] = (short) getSpriteValue(entity, 5);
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
            if ((entity = targets[slot << 2]) >= 0 && getSpriteField(entity, 1) == currentOwner && (mask | targets[(slot << 2) + 1]) == mask) {
                return slot;
            }
        }
        return -1;
    }

    // picks a random target slot, preferring ones near the player and ones with attribute 5 at zero
    private static int pickTarget() {
        int originX = playerEntity >= 0 ? getSpriteValue(playerEntity, 4) : 0;
        int originY = playerEntity >= 0 ? getSpriteValue(playerEntity, 5) : 0;
        int bestSlot = -1;
        int bestScore = -1;
        for (int slot = 0; slot < 15; slot++) {
            short entity;
            if ((entity = targets[slot << 2]) >= 0 && getSpriteField(entity, 1) == currentOwner && targetCooldowns[slot] <= 0) {
                int score = nextRandom(536870911);
                if (playerEntity >= 0) {
                    int dx = getSpriteValue(entity, 4) - originX;
                    int dy = getSpriteValue(entity, 5) - originY;
                    int distance;
                    int tiles;
                    // Distance is rounded up to whole 24-pixel tiles, and 0 becomes 1: 25 pixels
                    // gives (25 + 23) / 24 = 2 tiles.
                    if ((tiles = ((distance = nextPowerOfTwo(dx * dx + dy * dy)) + 24 - 1) / 24) <= 0) {
                        tiles = 1;
                    }
                    // The bonus shrinks with distance: 1 tile adds 536870911 / 12 * 12 =
                    // 536870904, and 2 tiles add 536870911 / 13 * 12.
                    score += 536870911 / (tiles + 11) * 12;
                }
                // If the random part stays below 536870911, this bonus outweighs the random and
                // distance parts combined, and the total stays below Integer.MAX_VALUE.
                if (getSpriteField(entity, 5) == 0) {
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
        for (int index = 0; index < energyLevel; index++) {
            short unit;
            if (getSpriteField(unit = respawnPairs[(index << 1) + 1], 1) != currentOwner) {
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
                int tileColumn = getSpriteValue(spawner = respawnPairs[index << 1], 4) / 24;
                int tileRow = getSpriteValue(spawner, 5) / 24;
                int startColumn = tileColumn;
                // The unit goes to the centre of the spawner's tile: a spawner x of 50 gives
                // column 2, so x is 60.
                int x = tileColumn * 24 + 12;
                int y = tileEnd(tileRow);
                moveSprite(unit, x, y);
                setSpriteField(unit, 4, getSpriteField(spawner, 4));
                setSpriteField(unit, 5, getSpriteField(spawner, 5));
                updateEntityAnim(unit);
                int type = getSpriteField(unit, 0);
                short[] template = entityTemplates[type];
                // Attributes 2, 13 and 7 come back from the type's template, and attribute 13 also
                // takes the spawner's attribute 15 bits.
                setSpriteField(unit, 2, template[2]);
                setSpriteField(unit, 13, template[13] | getSpriteField(spawner, 15));
                setSpriteField(unit, 7, template[7]);
                setUnitFlagHelper(unit, currentOwner);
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
        for (int index = 0; index < frameCount; index++) {
            short entity;
            int flags;
            int extraFlags;
            if (getSpriteField(entity = entries[index], 1) == currentOwner && ((flags = getSpriteField(entity, 2)) & 0x200) == 0 && ((extraFlags = getSpriteField(entity, 13)) & 0x200) != 0) {
                int entityX = getSpriteValue(entity, 4);
                int entityY = getSpriteValue(entity, 5);
                // The area is half-open: x must be below x + width. The entity is refreshed only
                // when setAttribute returns true.
                if (entityX >= x && entityX < x + width && entityY >= y && entityY < y + height && setSpriteField(entity, 4, value)) {
                    updateEntityAnim(entity);
                }
            }
        }
    }


	private static final int INDICATOR_SIZE = 24;

	// Milliseconds
	private static final int MAX_LOGIC_TIME = 60;
	private static final int MAX_UPDATE_CYCLES = 2;
	private static short[] chunks;
	private static short[] targetIndex;
	private static int barTemplate;
	private static int barSprite;
	private static int barValue;
	private static int barMax;
	private static int barOffsetY;
	private static int actorEnd;
	private static int bonus;
	private static int cursorColumn;
	private static int cursorX2;
	private static int cursor;
	private static int bufferRow;
	private static int bufferCol;
	private static int pushFacing;
	private static int focusOffset;
	private static int pushPlayerX;
	private static int pushPlayerY;
	private static int pushObjectX;
	private static int pushObjectY;
	private static int experience;
	private static int heldCode = 0;
	private static int[] palette = {1579319, 1966636, 1054222, 4857090};
	private static int[] buttonWidths = new int[4];
	private static boolean[] dirtyFlags;
	private static boolean hasSnapshot;
	private static boolean isShuffled;
	private static boolean isRepeating;
	private static short[] scriptFlags;
	private static short[][] threads;
	private static int textFadeSpeed;
	private static volatile int gameKey;

	private static void update2(int frameTime) {
		int spriteCount = entityData.length;
		for (int index = 0; index < spriteCount; index++) {
			updateVisibility(index);
		}
		// Moving effects: three slots of five values each
		if (busyDepth == 0) {
			for (int slot = 0; slot < 3; slot++) {
				int base = slot * 5;
				short effect;
				if ((effect = projectileSlots[base]) >= 0) {
					int boxX = getSpriteValue(effect, 4) + getSpriteField(effect, 9);
					int boxY = getSpriteValue(effect, 5) + getSpriteField(effect, 10);
					int boxWidth = getSpriteField(effect, 11);
					int boxHeight = getSpriteField(effect, 12);
					// Speed is in units per second. For example 120 at 50 ms moves 6. Integer
					// division gives 0 on very short frames.
					int step = projectileSlots[base + 2] * frameTime / 1000;
					int moveX = 0;
					int moveY = 0;
					switch (getSpriteField(effect, 4)) {
						case 0:
							moveY = 0 - step;
							// The hit box is stretched over the path just travelled, so a fast
							// effect cannot step over its target.
							boxY -= step;
							boxHeight += step;
							break;
						case 1:
							moveX = step + 0;
							boxWidth += step;
							break;
						case 2:
							moveY = step + 0;
							boxHeight += step;
							break;
						case 3:
							moveX = 0 - step;
							boxX -= step;
							boxWidth += step;
							break;
						default:
							break;
					}
					moveSprite(effect, getSpriteValue(effect, 4) + moveX, getSpriteValue(effect, 5) + moveY);
					short target;
					boolean hit = (target = projectileSlots[base + 1]) >= 0 ? rectOverlaps(boxX, boxY, boxWidth, boxHeight, target) : false;
					// The remaining range shrinks by each step. The effect is removed when the
					// range is used up or on a hit.
					projectileSlots[base + 3] -= step;
					if (hit || projectileSlots[base + 3] <= 0) {
						removeObject(effect);
					}
					short source = projectileSlots[base + 4];
					// Bit 4 on the target is set before the thread starts. That way a target
					// starts thread 18 only once, and later hits skip it.
					if (hit && source >= 0 && (getSpriteField(target, 13) & 4) == 0) {
						setSpriteField(target, 13, getSpriteField(target, 13) | 4);
						int threadIndex = findFreeThread();
						short[] thread = threads[threadIndex];
						thread[3] = -1;
						thread[2] = (short) target;
						thread[4] = (short) source;
						thread[5] = 0;
						startScript(18, false, threadIndex, true);
					}
				}
			}
		}
		// Look for an object in front of the player
		int selected = -1;
		int playerX = -1;
		int playerY = -1;
		int playerWidth = -1;
		int playerHeight = -1;
		int direction = 0;
		if (playerEntity >= 0 && (getSpriteField(playerEntity, 13) & 4) == 0) {
			playerX = getSpriteValue(playerEntity, 4) + getSpriteField(playerEntity, 9);
			playerY = getSpriteValue(playerEntity, 5) + getSpriteField(playerEntity, 10);
			playerWidth = getSpriteField(playerEntity, 11);
			playerHeight = getSpriteField(playerEntity, 12);
			if (pushState == -1) {
				pushFacing = getSpriteField(playerEntity, 4);
			}
			// Facing 0..3 becomes direction 1..4. An unknown facing leaves 0, which gives no push
			// direction.
			switch (pushFacing) {
				case 0:
					direction = 1;
					break;
				case 1:
					direction = 2;
					break;
				case 2:
					direction = 3;
					break;
				case 3:
					direction = 4;
					break;
				default:
					break;
			}
			if (pushState != -1) {
				selected = pushTarget;
			} else {
				int probeX = playerX;
				int probeY = playerY;
				int probeWidth = playerWidth;
				int probeHeight = playerHeight;
				switch (pushFacing) {
					case 0:
						probeY -= INDICATOR_SIZE;
						probeHeight = INDICATOR_SIZE;
						break;
					case 1:
						probeX = playerX + playerWidth;
						probeWidth = INDICATOR_SIZE;
						break;
					case 2:
						probeY = playerY + playerHeight;
						probeHeight = INDICATOR_SIZE;
						break;
					case 3:
						probeX -= INDICATOR_SIZE;
						probeWidth = INDICATOR_SIZE;
						break;
					default:
						break;
				}
				// Vertical facings (0, 2) need flag bit 2 on the candidate, horizontal facings
				// need bit 1. Bit 4 excludes it.
				int mask = pushFacing != 1 && pushFacing != 3 ? 2 : 1;
				for (int index = 0; index < frameCount; index++) {
					short candidate;
					int flags;
					if (((flags = getSpriteField(candidate = entries[index], 13)) & mask) != 0 && (flags & 4) == 0
							&& rectOverlaps(probeX, probeY, probeWidth, probeHeight, candidate)) {
						int destX = getSpriteValue(candidate, 4);
						int destY = getSpriteValue(candidate, 5);
						switch (pushFacing) {
							case 0:
								destY += getSpriteField(candidate, 10) - getSpriteField(playerEntity, 10) + getSpriteField(candidate, 12);
								break;
							case 1:
								destX += getSpriteField(candidate, 9) - getSpriteField(playerEntity, 9) - getSpriteField(playerEntity, 11);
								break;
							case 2:
								destY += getSpriteField(candidate, 10) - getSpriteField(playerEntity, 10) - getSpriteField(playerEntity, 12);
								break;
							case 3:
								destX += getSpriteField(candidate, 9) - getSpriteField(playerEntity, 9) + getSpriteField(candidate, 11);
								break;
							default:
								break;
						}
						// A candidate counts only if probeTarget returns 0 for the player at the
						// derived spot. Among those, the nearest to the player wins.
						if (checkCollision(playerEntity, destX, destY, true, false, false) == 0
								&& (selected < 0 || distanceBetween(playerEntity, selected) > distanceBetween(playerEntity, candidate))) {
							selected = candidate;
						}
					}
				}
			}
		}
		// A new selection discards the indicator of the old one, which is rebuilt below.
		if (pushTarget != selected) {
			if (pushMarker >= 0) {
				removeObject(pushMarker);
				pushMarker = -1;
			}
			pushTarget = selected;
		}
		if (pushTarget >= 0 && pushMarker < 0 && (pushState != 2 && pushState != 3)) {
			pushMarker = addSprite(-1, commandTemplates[41], getSpriteValue(pushTarget, 6) + getSpriteValue(pushTarget, 8) / 2, getSpriteValue(pushTarget, 7));
			initEntity(pushMarker, activeLevel, false, -1, -1, true);
			updateVisibility(pushMarker);
		}
		boolean pushing = playerEntity >= 0 && pushTarget >= 0;
		if (pushState == -1 || pushState == 0) {
			// Before a move starts, the key must match the facing direction and the player must
			// touch the object inside a box widened by 1 pixel.
			pushing = pushing && gameKey == direction && rectOverlaps(playerX - 1, playerY - 1, playerWidth + 2, playerHeight + 2, pushTarget);
		}
		if (!pushing) {
			pushState = -1;
		}
		boolean playerMoving = false;
		int playerDirection = 0;
		int playerDistance = 32767;
		int playerFacing = -1;
		int playerAnim = -1;
		boolean objectMoving = false;
		int objectDirection = 0;
		int objectDistance = 32767;
		boolean objectLast = false;
		// Push/pull state machine
		if (pushing) {
			int playerPosX = getSpriteValue(playerEntity, 4);
			int playerPosY = getSpriteValue(playerEntity, 5);
			if (pushState == -1) {
				// frameTime is added because it is subtracted again in this same pass, so the wait
				// is a full 500 ms.
				focusOffset = frameTime + 500;
				pushState = 0;
			}
			if (pushState == 0) {
				if ((focusOffset -= frameTime) <= 0) {
					pushState = 1;
				} else {
					playerMoving = true;
					playerDirection = 0;
				}
			}
			if (pushState == 1) {
				playerMoving = true;
				if (direction != 4 && direction != 2) {
					int objectPosX = getSpriteValue(pushTarget, 4);
					if (playerPosX < objectPosX) {
						playerDirection = 2;
						playerDistance = objectPosX - playerPosX;
					} else if (playerPosX > objectPosX) {
						playerDirection = 4;
						playerDistance = playerPosX - objectPosX;
					} else {
						playerMoving = false;
					}
				} else {
					int objectPosY = getSpriteValue(pushTarget, 5);
					if (playerPosY < objectPosY) {
						playerDirection = 3;
						playerDistance = objectPosY - playerPosY;
					} else if (playerPosY > objectPosY) {
						playerDirection = 1;
						playerDistance = playerPosY - objectPosY;
					} else {
						playerMoving = false;
					}
				}
				if (!playerMoving) {
					int objectPosX = getSpriteValue(pushTarget, 4);
					int objectPosY = getSpriteValue(pushTarget, 5);
					int offsetX = 0;
					int offsetY = 0;
					switch (direction) {
						case 1:
							offsetY = -INDICATOR_SIZE;
							break;
						case 2:
							offsetX = INDICATOR_SIZE;
							break;
						case 3:
							offsetY = INDICATOR_SIZE;
							break;
						case 4:
							offsetX = -INDICATOR_SIZE;
							break;
						default:
							break;
					}
					// First try moving the object one INDICATOR_SIZE step onward. If bit 0x80 is
					// set there, try stepping the player back instead. If both are set, the player
					// is blocked.
					if ((checkCollision(pushTarget, objectPosX + offsetX, objectPosY + offsetY, true, false, false) & 0x80) == 0) {
						// Integer.MAX_VALUE marks an axis the move does not use. Only the axis of
						// direction gets a target.
						pushPlayerX = Integer.MAX_VALUE;
						pushPlayerY = Integer.MAX_VALUE;
						pushObjectX = Integer.MAX_VALUE;
						pushObjectY = Integer.MAX_VALUE;
						if (offsetX != 0) {
							pushPlayerX = playerPosX + offsetX;
							pushObjectX = objectPosX + offsetX;
						}
						if (offsetY != 0) {
							pushPlayerY = playerPosY + offsetY;
							pushObjectY = objectPosY + offsetY;
						}
						pushState = 2;
					} else if ((checkCollision(playerEntity, playerPosX - offsetX, playerPosY - offsetY, true, false, false) & 0x80) == 0) {
						pushPlayerX = Integer.MAX_VALUE;
						pushPlayerY = Integer.MAX_VALUE;
						pushObjectX = Integer.MAX_VALUE;
						pushObjectY = Integer.MAX_VALUE;
						if (offsetX != 0) {
							pushPlayerX = playerPosX - offsetX;
							pushObjectX = objectPosX - offsetX;
						}
						if (offsetY != 0) {
							pushPlayerY = playerPosY - offsetY;
							pushObjectY = objectPosY - offsetY;
						}
						pushState = 3;
					} else {
						// frameTime is added for the same reason: state 4 is checked later in this
						// pass and subtracts it at once.
						experience = frameTime + 1500;
						pushState = 4;
					}
				}
			}
			// The move ends once the player reaches the target on every axis in use.
			if ((pushState == 2 || pushState == 3) && (pushPlayerX == Integer.MAX_VALUE || pushPlayerX == playerPosX)
					&& (pushPlayerY == Integer.MAX_VALUE || pushPlayerY == playerPosY)) {
				pushState = 5;
			}
			if (pushState == 2 || pushState == 3) {
				if (pushMarker >= 0) {
					removeObject(pushMarker);
					pushMarker = -1;
				}
				playerMoving = true;
				playerDirection = direction;
				if (pushPlayerX != Integer.MAX_VALUE) {
					playerDistance = abs(pushPlayerX - playerPosX);
				} else if (pushPlayerY != Integer.MAX_VALUE) {
					playerDistance = abs(pushPlayerY - playerPosY);
				}
				playerFacing = directionIndex(direction);
				playerAnim = 3;
				if (pushState == 3) {
					// Pulling: move away from the object
					switch (direction) {
						case 1:
							playerDirection = 3;
							break;
						case 2:
							playerDirection = 4;
							break;
						case 3:
							playerDirection = 1;
							break;
						case 4:
							playerDirection = 2;
							break;
						default:
							break;
					}
					playerAnim = 4;
					objectLast = true;
				}
				objectMoving = true;
				objectDirection = playerDirection;
				objectDistance = playerDistance;
				if (setSpriteField(playerEntity, 4, playerFacing)) {
					updateEntityAnim(playerEntity);
				}
				if (setSpriteField(pushTarget, 4, directionIndex(objectDirection))) {
					updateEntityAnim(pushTarget);
				}
			}
			if (pushState == 4) {
				if ((experience -= frameTime) <= 0) {
					pushState = 5;
				} else {
					playerMoving = true;
					playerDirection = 0;
					playerFacing = directionIndex(direction);
					playerAnim = 4;
					if (setSpriteField(playerEntity, 4, playerFacing)) {
						updateEntityAnim(playerEntity);
					}
				}
			}
			if (pushState == 5 && gameKey == 0) {
				pushState = -1;
			}
			if (pushState == 5) {
				playerMoving = true;
				playerDirection = 0;
			}
		}
		// These 15 timers count down only while positive, so they can end slightly below 0.
		for (int index = 0; index < 15; index++) {
			if (colorTable[index] > 0) {
				colorTable[index] -= frameTime;
			}
		}
		if (lastKey != -1) {
			for (int index = 0; index < activeCount2; index++) {
				animateSprite(activeIndices[index]);
			}
			// cursorX2 may overshoot cursorColumn by one frame. animateSprite clamps this.
			if ((lastKey == 0 || lastKey == 1 || lastKey == 2 || lastKey == 3 || lastKey == 4) && cursorX2 < cursorColumn) {
				cursorX2 += frameTime;
			}
		}
		int elapsed;
		int cycles;
		// Fixed-step timing: cycles = (frameTime + carried remainder) / 60, capped at 2. For
		// example frameTime 130 with logicTimeCarry 20 gives elapsed 150, so 2 cycles and 30 carried.
		// Under 60 ms still runs 1 cycle, and it and the capped case drop the remainder.
		if ((cycles = (elapsed = frameTime + logicTimeCarry) / MAX_LOGIC_TIME) <= 0) {
			cycles = 1;
			logicTimeCarry = 0;
		} else if (cycles > MAX_UPDATE_CYCLES) {
			cycles = MAX_UPDATE_CYCLES;
			logicTimeCarry = 0;
		} else {
			logicTimeCarry = elapsed % MAX_LOGIC_TIME;
		}
		if (busyDepth == 0 && objectMoving && !objectLast) {
			moveActor(pushTarget, objectDirection, objectDistance, objectDistance, -32768, 32767, -32768, 32767, -1, -1, cycles);
			sortVisible(false);
		}
		if (bonus == 0 && playerEntity >= 0) {
			if (busyDepth == 0) {
				showFocus = hasSnapshot = true;
				isShuffled = soundEnabled;
				isRepeating = pushState == 0 || pushState == 4 || pushState == 5;
			}
			int limit = 32767;
			int facingOverride = -1;
			int animOverride = -1;
			int moveDirection;
			if (busyDepth <= 0) {
				if (playerMoving) {
					moveDirection = playerDirection;
					limit = playerDistance;
					facingOverride = playerFacing;
					animOverride = playerAnim;
				} else if (soundEnabled) {
					switch (gameKey) {
						case 2:
							moveDirection = 6;
							break;
						case 4:
							moveDirection = 5;
							break;
						default:
							moveDirection = 1;
							break;
					}
				} else if ((moveDirection = gameKey) == 5 || moveDirection == 6 || moveDirection == 7 || moveDirection == 8) {
					moveDirection = 0;
				}
			} else {
				moveDirection = 0;
			}
			moveActor(playerEntity, moveDirection, limit, limit, -32768, 32767, -32768, 32767, facingOverride, animOverride, cycles);
			sortVisible(false);
		}
		if (busyDepth == 0 && objectMoving && objectLast) {
			moveActor(pushTarget, objectDirection, objectDistance, objectDistance, -32768, 32767, -32768, 32767, -1, -1, cycles);
			sortVisible(false);
		}
		// Scripted movers
		int moved = 0;
		for (int slot = 0; slot < 16; slot++) {
			int sprite;
			if ((sprite = getMoverField(slot, 0)) >= 0) {
				int script = getMoverField(slot, 1);
				if ((threadStates[script] & 2) == 0) {
					releaseObject(sprite);
				} else {
					moveActor(sprite, getMoverField(slot, 2), getMoverField(slot, 3), getMoverField(slot, 4), getMoverField(slot, 5),
							getMoverField(slot, 6), getMoverField(slot, 7), getMoverField(slot, 8), -1, -1, cycles);
					moved++;
				}
			}
		}
		// More than one scripted mover asks for sortVisible(true), a single one for
		// sortVisible(false).
		if (moved > 1) {
			sortVisible(true);
		} else if (moved == 1) {
			sortVisible(false);
		}
		// Bar shown above the player
		if (barTemplate >= 0) {
			// The bar sprite is created once. Its vertical offset comes from its initial state 9.
			if (barSprite < 0) {
				barSprite = addSprite(-1, commandTemplates[barTemplate], 0, 0);
				initEntity(barSprite, -1, false, -1, -1, false);
				barOffsetY = getSpriteValue(barSprite, 9);
			}
			int tool = playerEntity >= 0 ? activeLevel : -1;
			boolean changed = setUnitFlagHelper(barSprite, tool);
			if (playerEntity >= 0) {
				int barX = getSpriteValue(playerEntity, 4);
				int barY = getSpriteValue(playerEntity, 5) + barOffsetY;
				if (getSpriteValue(barSprite, 4) != barX || getSpriteValue(barSprite, 5) != barY) {
					moveSprite(barSprite, barX, barY);
					changed = true;
				}
				// Lit frame count is ceil(heldCode * (frames - 1) / coins) + 1, and the mask sets
				// that many low bits. For example heldCode 5, coins 10 and 5 frames give (20 + 9)
				// / 10 + 1 = 3, so mask 0b111. coins must not be 0.
				int frameMask = ~(-1 << (heldCode * (getPartCount(barSprite) - 1) + (coins - 1)) / coins + 1);
				if (getMirrorMask(barSprite) != frameMask) {
					setPartMirror(barSprite, frameMask, true);
					setPartMirror(barSprite, ~frameMask, false);
					changed = true;
				}
			}
			if (changed) {
				sortVisible(false);
			}
		}
		// Fade out text lines
		int fade = textFadeSpeed * frameTime / 3000;
		for (int line = 0; line < 3; line++) {
			if (textLines[line] != null) {
				int timer = (line << 2) + 3;
				damageTable[timer] -= fade;
				if (damageTable[timer] < 0) {
					textLines[line] = null;
				}
			}
		}
		broadcastToEntities(frameTime);
	}

	private static void animateSprite(int id) {
		// Only sprites with flag 0x40 in field 2 take part.
		if ((getSpriteField(id, 2) & 0x40) == 0) {
			return;
		}
		int sign = 1;
		int progress;
		int range;
		int[] table;
		switch (lastKey) {
			case 0:
				progress = cursorX2;
				range = cursorColumn;
				table = arcTable;
				break;
			case 3:
				// Case 3 runs the curve like case 1 but negated. Case 4 does the same for case 2,
				// which runs the curve backwards.
				sign = -1;
				// falls through
			case 1:
				progress = cursorX2;
				range = cursorColumn;
				table = curveTable;
				break;
			case 4:
				sign = -1;
				// falls through
			case 2:
				progress = cursorColumn - cursorX2;
				range = cursorColumn;
				table = curveTable;
				break;
			case 5:
				// Cases 5 and 6 take progress from the sprite's own x or y, measured from cursor
				// toward bufferRow.
				progress = getSpriteValue(id, 4) - cursor;
				range = bufferRow - cursor;
				table = arcTable;
				break;
			case 6:
				progress = getSpriteValue(id, 5) - cursor;
				range = bufferRow - cursor;
				table = arcTable;
				break;
			default:
				return;
		}
		int step;
		// Progress maps to 0..32 to index the 33-entry tables. Progress outside the range is
		// clamped, and range must not be 0. For example 250 of 500 gives step 16, the arcTable
		// peak of 100.
		if ((step = (progress << 5) / range) < 0) {
			step = 0;
		} else if (step > 32) {
			step = 32;
		}
		// The offset is a percentage of bufferCol, negated, then flipped by sign. For example arc
		// peak 100 with bufferCol 40 gives -40.
		updateParts(id, -(table[step] * bufferCol / 100) * sign);
	}
    private static int stepCount;
    private static int phase;
    private static Image foregroundImage;
    private static int sceneImageCount;
    private static int[] scenePixels;

    /**
     * After collectActive runs, activeIndices holds exactly activeCount entries, and isBefore
     * scans only that many. Keep the two in step if either is changed elsewhere.
     */
    private static int activeCount = 0;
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
    private static short[][] commands;
    private static boolean sceneLoaded = false;
    private static int runtimeType = -1;
    private static int scrollOffset = 0;
    private static int scrollTimer = 0;
    private static Image transitionImage;
    private static int[] transitionPixels;
    private static int[] transitionBuffer;
    private static boolean blinking;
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
                ext[4] = (short) nextRandom(2);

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
                int baseX = getSpriteValue(srcEnt, 4);
                int baseY = getSpriteValue(srcEnt, 5);
                int linkedId = addSprite((int) textId, (short[]) null, baseX, baseY);
                // Types 61 and 78 become attachedEntity and do not get flag 32; every other type
                // gets flag 32.
                if (textId == 61) {
                    attachedEntity = linkedId;
                    baseY -= getSpriteValue(srcEnt, 9) + getSpriteValue(linkedId, 9);
                } else if (textId == 54 || textId == 57) {
                    markSpriteFlag(linkedId, 32, true);
                } else if (textId == 58) {
                    // The shift rounds toward negative infinity, so a difference of -5 moves by
                    // -3, while the /2 used for type 78 gives -2.
                    baseY += (getSpriteValue(linkedId, 9) - getSpriteValue(srcEnt, 9)) >> 1;
                    markSpriteFlag(linkedId, 32, true);
                } else if (textId == 52) {
                    baseY += (getSpriteValue(linkedId, 9) - getSpriteValue(srcEnt, 9)) >> 1;
                    markSpriteFlag(linkedId, 32, true);
                } else if (textId == 74) {
                    baseY -= getSpriteValue(srcEnt, 9) - (getSpriteValue(srcEnt, 9) >> 2);
                    markSpriteFlag(linkedId, 32, true);
                } else if (textId == 71) {
                    baseX += getSpriteValue(srcEnt, 8) >> 2;
                    baseY -= getSpriteValue(srcEnt, 9) >> 3;
                    markSpriteFlag(linkedId, 32, true);
                } else if (textId == 46) {
                    baseX -= getSpriteValue(srcEnt, 8) + (getSpriteValue(linkedId, 8) >> 2);
                    baseY -= getSpriteValue(srcEnt, 9) + (getSpriteValue(linkedId, 9) >> 2);
                    markSpriteFlag(linkedId, 32, true);
                } else if (textId == 78) {
                    baseY -= (getSpriteValue(srcEnt, 9) - getSpriteValue(linkedId, 9)) / 2;
                    attachedEntity = linkedId;
                } else {
                    markSpriteFlag(linkedId, 32, true);
                }
                setSpriteValue(linkedId, 4, baseX);
                setSpriteValue(linkedId, 5, baseY);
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
                    removeSlot(mirrorEntities[i]);
                    // Clearing attachedEntity here keeps the check below from removing the same
                    // entity a second time.
                    if (mirrorEntities[i] == attachedEntity) attachedEntity = -1;
                    mirrorEntities[i] = -1;
                }
                if (attachedEntity != -1) {
                    int entityId = attachedEntity;
                    entities[entityId] = null;
                    removeSlot(attachedEntity);
                    attachedEntity = -1;
                }
                break;

            case 13: {
                short sourceId = command[1];
                short groupId = command[2];
                int entityId = addSprite((int) command[3], (short[]) null,
                        getSpriteValue(sourceId, 4) + entityOffsetX, getSpriteValue(sourceId, 5));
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
                        removeSlot(entityId);
                        entities[entityId] = null;
                    }
                }
                break;
            }

            case 15: {
                short mirrorOf = command[1];
                short bIndex = command[2];

                int linkedId = addSprite(-1, entityTemplates[command[3]], 0, 0);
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
                setSpriteField(linkedId, 7, getSpriteField(mirrorOf, 7) - 216);
                setSpriteField(linkedId, 9, getSpriteField(mirrorOf, 9));

                int slot = addSlot(linkedId, true);
                slotLinked[slot] = true;
                slotMirrorCommandIds[slot] = bIndex;
                break;
            }

            case 16:
                for (int part = 0; part < mirrorEntities.length; part++) {
                    // Only entries for which setting property 5 returns true are released and
                    // cleared; the rest stay for a later type 16.
                    if (mirrorEntities[part] != -1 && setSpriteField(mirrorEntities[part], 5, 1)) {
                        updateEntityAnim(mirrorEntities[part]);
                        markSpriteFlag(mirrorEntities[part], 32, true);
                        mirrorEntities[part] = -1;
                    }
                }
                break;

            case 17: {
                short mirrorOf = command[1];
                short aIndex = command[2];

                int linkedId = addSprite(-1, entityTemplates[command[3]], 0, 0);
                initEntity(linkedId, -1, false, -1, -1, false);

                sideEntity = linkedId;
                setSpriteField(linkedId, 7, getSpriteField(mirrorOf, 7) + 288);
                setSpriteField(linkedId, 9, getSpriteField(mirrorOf, 9));

                int slot = addSlot(linkedId, true);
                slotLinked[slot] = true;
                slotCommandIds[slot] = aIndex;
                break;
            }

            case 18:
                // sideEntity stays set when setting property 5 returns false, so a later type 18
                // can retry it.
                if (sideEntity != -1 && setSpriteField(sideEntity, 5, 1)) {
                    updateEntityAnim(sideEntity);
                    markSpriteFlag(sideEntity, 32, true);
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
        silhouetteImage = bannerImage2 = null;
        sceneImageCount = 0;
        scenePixels = null;
        sceneLoaded = false;
        // Dropping the list makes the next kept command start a fresh 40-entry list at index 0.
        commands = null;
        commandCount = 0;
        clearMessage();
        layoutHint(false);
        scrollTimer = 0;
        scrollOffset = 0;
    }
    private static int cursorRow2;
    private static int cameraY2;
    private static int cachedX2;
    private static int[] colorPalette = {2698293, 3156530, 2831909, 5448453};
    private static int[] activeIds = new int[50];
    private static boolean[] entityActive = slotOwned = new boolean[50];
    private static byte[] byteBuffer = new byte[100];
    private static int[] entityX = new int[50];
    private static int[] itemKeys = new int[50];
    private static int[] barHeights = new int[4];
    private static int[] buttonPadding = new int[4];
    private static int combo;
    private static short[][] animations;
    private static int screenState = -1;
    private static int frameCounter = 0;
    private static long deadline = -1L;
    private static long messageScrollTime;
    private static boolean deadlineExtended;
    private static int messageScrollX;
    private static int[] messageLines;
    private static int[] messageColors;
    private static int battleTimer = -1;
    private static long startTime;
    private static boolean blinkEnabled = false;
    private static int animationStep;
    private static char[] buttonGlyphs = {'\u00a6', '\u00ab', '\u00a7', '\u00aa'};
    private static int coinCount = 0;
    private static Image effectSource;
    private static int[] bufferA;
    private static int[] bufferB;
    private static int bufferWidth;
    private static int bufferHeight;
    // The pixel-effect buffer (bufferB) size, not the map back buffer's bufferWidth/Height.
    private static int effectWidth;
    private static int effectHeight;
    private static int hiScore = 0;
    private static int deaths = 0;
    private static byte[] tileData2;
    private static int[] factorTable;
    private static byte[] objectFlags;
    private static short mapRows;
    private static Image sceneBuffer;
    private static boolean[] enabledFlags;
    private static int[] charRanges;
    private static byte fontId2 = 0;
    private static int backgroundColor = -9852928;
    private static int fontLineHeight;
    private static Image iconImage2;
    private static char[] charTilde = {'\u00aa'};
    private static char[] charBullet = {'\u00ab'};
    private static long frameDelta = -1L;
    private static int dialogActive;
    private static short[] constants;
    private static StringBuffer logBuffer;
	// indice do gerador aleatorio em uso
    private static int clipped;

    private static void paintFrame() {
        if (factorTable != null && sceneLoaded) {
            Graphics saveGraphics = screenGraphics;
            // These four states render the scene into an offscreen image first, then post-process
            // it onto the real screen: 11 wave, 9 ripple, 21 heat tint, 8 grayscale. frameCounter
            // advances only here and in state 19, giving the effects their phase.
            if (screenState == 8 || screenState == 9 || screenState == 11 || screenState == 21) {
                effectWidth = screenWidth;
                effectHeight = screenHeight;
                effectSource = Image.createImage(screenWidth, screenHeight);
                screenGraphics = effectSource.getGraphics();
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                ++frameCounter;
            } else if (screenState == 19) {
                ++frameCounter;
            }
            drawScene();
            if (screenState == 8 || screenState == 9 || screenState == 11 || screenState == 21) {
                // The real Graphics must be restored before the effect draws, or its output would
                // land in the offscreen image.
                screenGraphics = saveGraphics;
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                if (screenState == 11) {
                    applyWave(frameCounter);
                } else if (screenState == 9) {
                    applyRipple(frameCounter);
                } else if (screenState == 21) {
                    applyHeatTint(frameCounter);
                } else {
                    applyGrayscale(frameCounter);
                }
                if (bufferB != null) {
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.drawRGB(bufferB, 0, effectWidth, 0, 0, effectWidth, effectHeight, false);
                }
                bufferA = null;
            }
            if ((coinCount == 0 || enabledFlags[3]) && !enabledFlags[1]) {
                addTouchRegion(67108862, 0, 0, screenWidth, screenHeight);
            }
        }
        Graphics gc = screenGraphics;
        if (combo > 0) {
            // Each active effect entry: [0] is its type, the rest its parameters
            for (int i = 0; i < combo; i++) {
                short[] effect = animations[i];
                switch (effect[0]) {
                    case 0:
                        if (effect[4] == 1) {
                            drawJaggedLine(gc, effect[3], 0, effect[1] - 8 + nextRandom(16), effect[2] + nextRandom(16), 5609983,
                                    12369904, 10, true);
                            // A drawn bolt may drop its flag here, but the hand-off below still
                            // runs and can give the flag back to it.
                            if (nextRandom(5) == 0) {
                                effect[4] = 0;
                            }
                            // Hand the active flag to one randomly picked entry of this type
                            boolean pending = true;
                            // This loop ends only because the entry being drawn is itself of type
                            // 0 with more than four fields, so at least one candidate always
                            // exists. Each sweep clears every candidate it does not pick, and the
                            // pick may land on an entry later in this same frame.
                            while (pending) {
                                for (int j = 0; j < combo; j++) {
                                    if (animations[j][0] == 0 && animations[j].length > 4) {
                                        if (pending && nextRandom(5) == 0) {
                                            animations[j][4] = 1;
                                            pending = false;
                                        } else {
                                            animations[j][4] = 0;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 1:
                        {
                            short mask = effect[3];
                            for (int j = 0; j < constants[48]; j++) {
                                if ((mask & 1 << j) != 0 && getSpriteField(activeIds[j], 3) != 18) {
                                    // byteBuffer holds one x,y pair per slot, so slot j uses bytes
                                    // 2j and 2j+1, and 100 bytes hold 50 pairs. Subtracting half
                                    // the range centres the jitter on zero.
                                    byteBuffer[j << 1] = (byte) (nextRandom(effect[1]) - effect[1] / 2);
                                    byteBuffer[(j << 1) + 1] = (byte) (nextRandom(effect[2]) - effect[2] / 2);
                                }
                            }
                            break;
                        }
                    case 2:
                        hiScore = nextRandom(effect[1]) - effect[1] / 2;
                        deaths = nextRandom(effect[2]) - effect[2] / 2;
                        break;
                    case 3:
                        {
                            int chance = effect[3];
                            boolean fading = chance < 0;
                            if (fading) {
                                chance = -chance;
                            }
                            if (nextRandom(100) < chance) {
                                // effect[1] supplies the upper 16 colour bits and effect[2] the
                                // lower ones; a negative effect[2] borrows one from the upper
                                // part. 255 and 0 give 0xFF0000.
                                gc.setColor((effect[1] << 16) + effect[2]);
                                gc.fillRect(0, 0, screenWidth, screenHeight);
                            }
                            // A negative chance marks a growing effect: decrementing a negative
                            // value raises its magnitude, so the fill chance climbs by one each
                            // frame.
                            if (fading) {
                                effect[3]--;
                            }
                            break;
                        }
                    case 5:
                        {
                            short target = effect[1];
                            int value = getSpriteField(target, 8) + effect[2];
                            // The field rises by effect[2] per frame up to the limit in effect[3],
                            // then returns toward 0 at twice the speed and sets the type to -1,
                            // which the switch ignores. Step 4 with limit 20 climbs 4 per frame,
                            // then falls 8 per frame. The spent entry still counts toward combo.
                            if (effect[2] > 0 && value > effect[3]) {
                                value = effect[3];
                                effect[3] = 0;
                                effect[2] *= -2;
                            } else if (effect[2] < 0 && value < effect[3]) {
                                value = effect[3];
                                effect[0] = -1;
                            }
                            setSpriteField(target, 8, value);
                            break;
                        }
                    case 6:
                        {
                            int size = 48 - effect[3];
                            // Once the countdown in effect[3] goes negative, it toggles between -1
                            // and -2 each frame, so the bars alternate between full size 48 and
                            // nothing. Before that, size grows 5 per frame; starting from 48 gives
                            // 0, 5, 10 ... 45.
                            if (effect[3] < 0) {
                                effect[3] = (short) (effect[3] == -1 ? -2 : -1);
                                size = effect[3] == -1 ? 48 : 0;
                            }
                            fillGradientBar(gc, effect[1] - (size >> 1), 0, size >> 1, effect[2], -1, -65536, 5, false);
                            fillGradientBar(gc, effect[1], 0, size >> 1, effect[2], -65536, -1, 5, false);
                            if (effect[3] >= 0) {
                                effect[3] -= 5;
                            }
                            break;
                        }
                    case 7:
                        {
                            gc.setColor(-16711681);
                            int width = screenWidth;
                            int height = (screenHeight << 1) / 3;
                            gc.setClip(0, 0, width, height);
                            // Set while the clip is narrowed to the top two thirds, and cleared
                            // once the full-screen clip is restored.
                            clipped = 1;
                            // Zero marks an uninitialised entry. The seed is the low 16 bits of
                            // the clock, and effect[2] starts one clip height up so the streaks
                            // enter from the top.
                            if (effect[3] == 0) {
                                effect[3] = (short) System.currentTimeMillis();
                                effect[2] = (short) -height;
                            }
                            // Reseeding with the same value every frame redraws the same streak
                            // pattern, only shifted by effect[1] and effect[2], so the streaks
                            // drift left 6 and down 12 pixels per frame rather than flickering.
                            setRandomSeed(1, effect[3]);
                            for (int j = 0; j < 20; j++) {
                                int x = nextRandom(width) + effect[1];
                                int y = nextRandom(height) + effect[2] + (nextRandom(2) == 0 && effect[2] > 0 ? effect[2] / 2 : 0);
                                int length = 6 + nextRandom(6);
                                int slant = length >> 1;
                                // Wrap the shifted position back into the clip area, making x
                                // non-negative and y at most height.
                                for (; x < 0; x += width) {}
                                for (; y > height; y -= height) {}
                                gc.drawLine(x, y, x - slant, y + length);
                            }
                            effect[1] -= 6;
                            effect[2] += 12;
                            clipped = 0;
                            gc.setClip(0, 0, screenWidth, screenHeight);
                            break;
                        }
                    case 12:
                        {
                            int size = 48 - effect[3];
                            if (effect[3] < 0) {
                                effect[3] = (short) (effect[3] == -1 ? -2 : -1);
                                size = effect[3] == -1 ? 48 : 0;
                            }
                            fillGradientBar(gc, effect[1] - size - size - (size << 2), effect[2] - 24 - size,
                                    (size << 2) + size + size << 1, size, -1, -65536, 5, true);
                            fillGradientBar(gc, effect[1] - size - size - (size << 2), effect[2] - 24,
                                    (size << 2) + size + size << 1, size, -65536, -1, 5, true);
                            if (effect[3] >= 0) {
                                effect[3] -= 5;
                            }
                            break;
                        }
                    case 13:
                        // A frameDelta of -1 means no frame time is known, so nothing moves.
                        if (frameDelta != -1L) {
                            short key = effect[2];
                            for (int j = 0; j < 50; j++) {
                                if (itemKeys[j] == key) {
                                    int id = activeIds[j];
                                    // Moves two screen widths per 2.5 seconds of frame time: width
                                    // 240 with a 50 ms frame shifts the entity by 9 pixels. Only
                                    // the first slot with the matching key is moved.
                                    int offset = (int) ((screenWidth << 1) * frameDelta / 2500L);
                                    setSpriteValue(id, 4, getSpriteValue(id, 4) - offset);
                                    break;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        int inactive = 0;
        for (int i = constants[46]; i < constants[48]; ++i) {
            if (entityActive[i]) continue;
            ++inactive;
        }
        int lineH = fontLineHeight;
        int itemH = lineH + 2 + 1;
        int statusRows = inactive > 2 ? 2 : 1;
        int areaH = itemH * statusRows + 8;
        int textH = glyphSpan(1) + glyphOffset(1);
        int itemLineH = textH + 4;
        // Shift binds after subtraction, so this centres the bar vertically in the item line.
        int barY = itemH - itemLineH >> 1;
        int itemSizes = barY + (itemLineH - textH >> 1);
        int messageMaxChars = screenWidth - 6;
        // Pixel width of one slot: the bar width minus margins, halved. A 240-pixel screen gives
        // 112.
        int itemMaxChars = (messageMaxChars - 4 - 6) / 2;
        int barMaxChar = measureString(1, "00000");
        if (dialogActive == -1 && sceneLoaded) {
            paintTiles(gc, 0, 0, 3, screenHeight - areaH - 1, messageMaxChars, areaH);
            setFontColor(0, backgroundColor);
            setClipAndSave(gc, 0, 0, 1000, 1000);
            StringBuffer sb = new StringBuffer();
            for (int i = constants[46]; i < constants[48]; ++i) {
                int n = i - constants[46];
                // Slots are placed by index, not by the count of shown entries, so an active entry
                // leaves a gap. With three or more inactive entries, pairs of slots share an x and
                // stack in two lines; otherwise all slots sit in one line.
                int row = n >> 1;
                int col = n & 1;
                if (inactive < 3) {
                    row = n;
                    col = 0;
                }
                if (entityActive[i]) continue;
                int itemKey = activeIds[i];
                int x = 7 + row * (itemMaxChars + 2);
                int y = screenHeight - areaH + 4 + col * itemH;
                paintTilesClipped(gc, 1, 15, x, y, itemMaxChars, lineH + 2, true);
                int itemIcon = getSpriteField(itemKey, 6);
                int count = getSpriteField(itemKey, 13);
                boolean highlight = false;
                // Icons 167 to 170 are swapped for 171 to 174, each with its own count at which
                // the item is highlighted.
                switch (itemIcon) {
                    case 167: {
                        itemIcon = 171;
                        highlight = count >= 15;
                        break;
                    }
                    case 168: {
                        itemIcon = 172;
                        highlight = count >= 14;
                        break;
                    }
                    case 169: {
                        itemIcon = 173;
                        highlight = count >= 18;
                        break;
                    }
                    case 170: {
                        itemIcon = 174;
                        highlight = count >= 19;
                        break;
                    }
                }
                char[] itemText = extractColorRuns(getText(itemIcon), backgroundColor);
                setFontColor(0, charRanges[1]);
                drawText(0, itemText, 0, itemText.length, x + 6, y + 1);
                int itemLevel = getSpriteField(itemKey, 11);
                int itemMaxLevel = getSpriteField(itemKey, 12);
                int barColor = -65536;
                // Green from two thirds of the maximum, yellow above one third, red otherwise.
                // itemMaxLevel must be non-zero, because the fill width below divides by it.
                if (itemLevel >= itemMaxLevel * 2 / 3) {
                    barColor = -7278960;
                } else if (itemLevel > itemMaxLevel / 3) {
                    barColor = -256;
                }
                sb.setLength(0);
                sb.append(itemLevel);
                char[] cura = new char[sb.length()];
                sb.getChars(0, sb.length(), cura, 0);
                int maxLevelWidth = measureText(1, cura, 0, cura.length);
                int maxLevelX = x + itemMaxChars - 2 * (barMaxChar + 6);
                int barOffset = barMaxChar - maxLevelWidth >> 1;
                // The number is drawn twice: white over the empty bar, then black clipped to the
                // filled part, so it stays readable where the fill ends.
                gc.setColor(11447982);
                gc.fillRect(maxLevelX, y + barY, barMaxChar, itemLineH);
                setFontColor(1, -1);
                drawText(1, cura, 0, cura.length, maxLevelX + barOffset, y + itemSizes);
                setClipAndSave(gc, maxLevelX, y + barY, barMaxChar * itemLevel / itemMaxLevel, itemLineH);
                gc.setColor(barColor);
                gc.fillRect(maxLevelX, y + barY, barMaxChar, itemLineH);
                setFontColor(1, -16777216);
                drawText(1, cura, 0, cura.length, maxLevelX + barOffset, y + itemSizes);
                setClipAndSave(gc, 0, 0, 1000, 1000);
                int sp = getSpriteField(itemKey, 14);
                int spMax = getSpriteField(itemKey, 19);
                boolean flash = highlight && getFlag(23);
                // The alternate colour needs all of these at once: a maximum of at least 1300, a
                // full value, the highlight count from the icon switch, and flag 23.
                int maxSPColor = spMax >= 1300 && sp >= spMax && flash ? 9584301 : 3505407;
                sb.setLength(0);
                // The value is kept in hundredths, and only the whole part is shown.
                sb.append(sp / 100);
                cura = new char[sb.length()];
                sb.getChars(0, sb.length(), cura, 0);
                int spWidth = measureText(1, cura, 0, cura.length);
                int spX = x + itemMaxChars - barMaxChar - 6;
                barOffset = barMaxChar - spWidth >> 1;
                gc.setColor(-5658199);
                gc.fillRect(spX, y + barY, barMaxChar, itemLineH);
                setFontColor(1, -1);
                drawText(1, cura, 0, cura.length, spX + barOffset, y + itemSizes);
                // The fill is skipped when spMax is zero, which would divide by zero, or when the
                // shown value is 0. Any non-zero fill is widened to at least 1 pixel.
                if (spMax > 0) {
                    int v = sp / 100;
                    if (v > 0) {
                        v = barMaxChar * sp / spMax;
                        if (v <= 0) {
                            v = 1;
                        }
                        setClipAndSave(gc, spX, y + barY, v, itemLineH);
                        gc.setColor(maxSPColor);
                        gc.fillRect(spX, y + barY, barMaxChar, itemLineH);
                        setFontColor(1, -16777216);
                        drawText(1, cura, 0, cura.length, spX + barOffset, y + itemSizes);
                    }
                }
                setClipAndSave(gc, 0, 0, 1000, 1000);
            }
        }
        if (textBuffer != null) {
            paintTiles(gc, 0, 0, 1, 1, screenWidth - 2, lineH * 5 / 4);
            if (deadlineExtended) {
                addTouchRegion(67108859, 1, 1, screenWidth - 2, lineH * 5 / 4);
            }
            setFontColor(0, -9852928);
            setClipAndSave(gc, 5, 0, screenWidth - 10, 1000);
            drawText((screenWidth - contentWidth >> 1) + messageScrollX, 2, 16711935, 0, textBuffer, messageLines, messageColors);
            long t = System.currentTimeMillis();
            // A scrolling message is cleared only after its first pass, even if the deadline has
            // already passed.
            if (deadline > 0L && t > deadline && !deadlineExtended) {
                clearMessage();
            }
            int movement = (int)(t - messageScrollTime);
            if (messageScrollDir != 0 && movement > 20) {
                // Advances one pixel per 20 ms. messageScrollTime moves only once more than 20 ms have
                // passed, so shorter frames accumulate instead of being lost; 45 ms gives 2
                // pixels.
                messageScrollX += messageScrollDir * movement / 20;
                if (messageScrollDir < 0 && messageScrollX < messageScrollMin || messageScrollDir > 0 && messageScrollX > messageScrollMax) {
                    deadlineExtended = false;
                    messageScrollDir = -messageScrollDir;
                }
                messageScrollTime = t;
            }
        }
        if (blinkEnabled) {
            int selectBoxSize = (glyphSpan(0) + glyphOffset(0)) * 3 / 2;
            int selectBoxX = screenWidth - selectBoxSize >> 1;
            int selectBoxY = screenHeight - selectBoxSize >> 1;
            int selectSpacing = charWidth(0, buttonGlyphs[animationStep], false);
            paintTiles(gc, 0, 0, selectBoxX, selectBoxY, selectBoxSize, selectBoxSize);
            addTouchRegion(67108859, selectBoxX, selectBoxY, selectBoxSize, selectBoxSize);
            int selectArrowWidth = charWidth(0, charTilde[0], false);
            int selectArrowY = selectBoxY + (selectBoxSize - glyphSpan(0)) / 2;
            // The arrows sit a quarter glyph width outside the box on each side.
            int leftArrowX = selectBoxX - selectArrowWidth * 5 / 4;
            addTouchRegion(67108861, leftArrowX, selectArrowY, selectArrowWidth, glyphSpan(0) + 2);
            setFontColor(0, 33476);
            drawText(0, charTilde, 0, 1, leftArrowX, selectArrowY);
            int rightArrowX = selectBoxX + selectBoxSize + selectArrowWidth / 4;
            addTouchRegion(67108860, rightArrowX, selectArrowY, selectArrowWidth, glyphSpan(0) + 2);
            drawText(0, charBullet, 0, 1, rightArrowX, selectArrowY);
            setFontColor(0, -9852928);
            drawText(0, buttonGlyphs, animationStep, 1, screenWidth - selectSpacing >> 1, selectBoxY + 4);
        }
    }

    private static void resetText(int textId) {
        // A negative id keeps the current logBuffer contents.
        if (textId >= 0) {
            logBuffer.setLength(0);
        }
        appendText(textId, false);
    }

    private static void showItem(int itemId, int value, int mode) {
        if (mode == 1) {
            substituteText(itemId, value);
            return;
        }
        substituteNumber(itemId, value, 0);
    }

    private static void startMessage(int textId, int duration) {
        resetText(textId);
        initMessage(duration);
    }

    private static void initMessage(int duration) {
        textBuffer = extractColorRuns(getText(-2), -9852928);
        messageLines = fastWrapText(textBuffer, '\0', Integer.MAX_VALUE, glyphSpan(0), 0, 0, false);
        contentWidth = measureText(0, textBuffer, 0, textBuffer.length);
        if (contentWidth < screenWidth - 10) {
            messageScrollMax = 0;
            messageScrollMin = 0;
            messageScrollDir = 0;
            messageScrollX = 0;
            deadlineExtended = false;
        } else {
            // Text is wider than the bar: scroll it back and forth
            int contentWidthDiff = screenWidth - contentWidth;
            // The text starts just past the right edge and turns when it is just past the left
            // edge. With width 240 and text 400, the centring term is -80, messageScrollX starts at
            // 320 (draw x 240) and messageScrollMin is -320 (draw x -400).
            messageScrollMax = messageScrollX = -(contentWidthDiff >> 1) + screenWidth;
            messageScrollMin = messageScrollX - contentWidth - screenWidth;
            messageScrollDir = -1;
            // Keeps the message from expiring before one full scroll pass; the paint loop clears
            // this flag at the first bounce.
            deadlineExtended = true;
            messageScrollTime = System.currentTimeMillis();
        }
        messageColors = charRanges;
        // A duration of zero or less leaves the message up until clearMessage is called.
        if (duration > 0) {
            deadline = System.currentTimeMillis() + (long)duration;
        } else {
            deadline = -1L;
        }
    }

    private static void clearMessage() {
        textBuffer = null;
        deadline = -1L;
        messageColors = null;
        messageLines = null;
    }

    private static void updateWobble() {
        // The time elapsed since the last call reduces battleTimer, which is clamped at 0; the
        // timer restarts on every call.
        if ((battleTimer -= computeSteps((int)(System.currentTimeMillis() - startTime), 60, 8)) < 0) {
            battleTimer = 0;
        }
        startTime = System.currentTimeMillis();
    }

    private static void stub() {}


	private static int logicLeft;
	private static int logicRight;
	private static short[] slotCodes;
	private static short[] itemObjects;
	private static int logicTop;
	private static int energy;
	private static int logicBottom;
	private static short[] doorSlots;
	private static int lastObject = -1;
	private static int cursorX3;
	private static int cameraUnit;
	private static int animStep;
	private static short[] objectSlots;
	private static int[] lengthTable;
	private static int animTimer = 0;
	private static int[] tileColorsB = {1579319, 1966636, 1054222, 4857090};
	private static int[] tileColorsA = {5662910, 16720978, 1054222, 12469762};
	private static int[] fadeSteps = new int[50];
	private static int hoverObject;
	private static int[] pendingValues = new int[50];
	private static int[] frameTimings = new int[4];
	private static int columnCount;
	private static int[] statBuffer = new int[12];
	private static int[] ownerData;
	private static byte[] blockStates;
	private static int frameSpeed = 0;
	private static int battlePhase = -1;
	private static int anchorIndex = -1;
	private static int focusIndex = -1;
	private static int clipX = 0;
	private static int clipY = 0;
	private static int clipW = 0;
	private static int bonusValue = 0;
	private static int comboCount = 0;
	private static int activeKey = -1;
	private static boolean dirty2 = false;
	private static boolean isReady;
	private static int loadGeneration;
	private static int budget = 1224;
	private static int cellShift = 4;
	private static int[] levelThresholds = {0, 300, 500, 650};
	private static int layoutMask;
	private static boolean isAnimating = false;
	private static int pendingEffect = 0;
	private static int cameraX;
	private static short cardId;
	private static boolean exitRequested2 = false;
	private static boolean cancelRequested2;
	private static boolean isPanelLocked;
	private static boolean menuDone;
	private static boolean exitAll;
	private static short[][] effectPool;
	private static long lastTimeMillis;
	private static int viewLogicalWidth;
	private static int viewLogicalHeight;
	private static volatile boolean skipRequested;

	/***	Methode zum Aktualisieren von Objekten.	***/
	// Keeps the battle backdrop's pan and zoom tweens moving while a script waits in state 7,
	// as updateBattle does each frame.
	private static void processBackground() {
		if ((transitionType == 0 || enabledFlags[3]) && !enabledFlags[1]) {
			setTone(updateTween(1));
			setSize(updateTween(2));
		}
	}

	private static void updateBattle(int frameId) {
		if (transitionType != 0 && !enabledFlags[3]) {
			startTween(1, 350, 3072, 5000, 0, 1, false);
			int x = 900;
			int y = 300;
			if (viewLogicalWidth > viewLogicalHeight) {
				x = 600;
				y = 200;
			}
			startTween(2, x, y, 5000, 0, 1, false);
		} else {
			if (!enabledFlags[1]) {
				setTone(updateTween(1));
				setSize(updateTween(2));

				if (skipRequested) {
					stopTween(1);
					stopTween(2);

					if (lengthTable != null) {
						for (int i = 0; i < lengthTable.length; i++) {
							// The low 16 bits start at 256 plus nextRandom(1180). The upper bits
							// hold cameraUnit plus nextRandom(2048).
							lengthTable[i] = 256 + nextRandom(1180) + ((cameraUnit + nextRandom(2048)) << 16);
						}
					}

					resetKeyState();
				}
			}
			if (!enabledFlags[1] && getFlag(8)) {
				stopTween(1);
				stopTween(2);

				if (lengthTable != null) {
					for (int i = 0; i < lengthTable.length; i++) {
						lengthTable[i] = 256 + nextRandom(1180) + ((cameraUnit + nextRandom(2048)) << 16);
					}
				}
			}
		}
		broadcastToEntities(frameId);
		// Both flags set with no state and no first target means the level event 7 is raised.
		if (battlePhase == -1 && constants[39] == -1 && enabledFlags[3] && enabledFlags[1]) {
			battleTimer = -1;
			queueAction(7, true, false);
		}
		int slotIndex4 = constants[39];
		if (slotIndex4 >= 0) {
			slotIndex4 = fadeSteps[slotIndex4];
		}
		int slotIndex2 = constants[40];
		if (slotIndex2 >= 0) {
			slotIndex2 = fadeSteps[slotIndex2];
		}
		// each owner entry is a triple: active flag, start value, target value
		if (battleTimer >= 0 && (battlePhase == 5 || battlePhase == 9)) {
			for (int i = 0; i < ownerData.length / 3; i++) {
				// The blend factor stays at -1 while battleTimer is above 30, so nothing moves
				// yet. It then ramps up to 10 and holds there from 20 down. For example,
				// battleTimer 25 gives offset 5, a blend argument of 50.
				int offset = min(max(30 - battleTimer, -1), 10);
				if (ownerData[i * 3] != 0) {

					if (battleTimer == 0 || getFlag(8)) {
						ownerData[i * 3] = 0;
						offset = 10;
					}
					int slotIndex3 = fadeSteps[i];

					if (offset >= 0) {
						int progress = ownerData[i * 3 + 2];
						int maxRange = getSpriteField(slotIndex3, 12);
						if (progress < 0) {
							progress = 0;
						} else if (progress > maxRange) {
							progress = maxRange;
						}
						int value = lerp(ownerData[i * 3 + 1], progress, offset * 10);
						int helth = getSpriteField(slotIndex3, 11);
						setSpriteField(slotIndex3, 11, value);
						// A revived entity counts as present again in constants[50]. The type-47
						// marker whose pendingValues entry points at this owner is also removed.
						if (helth <= 0 && value > 0 && setSpriteField(slotIndex3, 5, 0)) {
							updateEntityAnim(slotIndex3);
							constants[50]++;
							search_enemy: for (int j = 0; j < pendingValues.length; j++) {
								int slotIndex;
								if (pendingValues[j] == i) {
									slotIndex = fadeSteps[j];
									int type2 = getSpriteValue(slotIndex, 0);
									if (type2 == 47) {
										removeSlot(slotIndex);
										removeSprite(slotIndex);
										break search_enemy;
									}
								}
							}
						}
					}
				}
			}
		}
		switch (battlePhase) {
		case 0:
			queueAction(6, true, false);
			return;
		case 1:
			queueAction(8, true, false);
			return;
		case 2:
			if (focusIndex == -1) {
				if (!getFlag(8)) {
					isReady = true;
					loadGeneration = cameraUnit;
				}
				prepareMove(slotIndex4, slotIndex2, true);
				setSpriteField(slotIndex4, 5, 3);
				updateEntityAnim(slotIndex4);
			} else {
				// Each frame the vertical step shrinks by 16, so the height in field 8 rises and
				// then falls back. At the normal step of 64 it adds 64, 48, ..., 0, ..., -64 and
				// returns to zero on the ninth frame. Over those frames clipY gains clipX eight
				// times, so it reaches bonusPoints. In fast mode the step is 16, which adds 16, 0,
				// -16 over three frames, with two increments of half the distance each.
				focusIndex -= 16;
				clipY += clipX;
				bonusValue += clipW;
			}
			setSpriteField(slotIndex4, 8, getSpriteField(slotIndex4, 8) + focusIndex);

			if (isReady) {
				setTone(cameraUnit + (clipX >> 1) - (clipX >> 3));
			}

			if (getSpriteField(slotIndex4, 8) <= 0) {
				focusIndex = -1;
				setSpriteField(slotIndex4, 8, 0);
				setBattlePhase(battlePhase + 1, true);
				battleTimer = 0;
				setSpriteField(slotIndex4, 5, 3);
				updateEntityAnim(slotIndex4);
				return;
			}
			break;
		case 3:
			if (battleTimer == 0) {
				queueAction(1, true, false);
				battleTimer = -1;
				return;
			}
			break;
		case 4:
			if (focusIndex == -1) {
				prepareMove(slotIndex4, slotIndex2, false);
			} else {
				// This is the return trip. It reuses bonusPoints and comboCount from the outward
				// move, and subtracting clipX walks clipY back towards zero.
				focusIndex -= 16;
				clipY -= clipX;
				bonusValue -= clipW;
			}
			setSpriteField(slotIndex4, 8, getSpriteField(slotIndex4, 8) + focusIndex);

			if (isReady) {
				setTone(cameraUnit - (clipX >> 1) + (clipX >> 3));
			}

			if (getSpriteField(slotIndex4, 8) <= 0) {
				setSpriteField(slotIndex4, 8, 0);

				clipY = 0;
				bonusValue = 0;
				focusIndex = -1;
				setBattlePhase(battlePhase + 1, true);
				if (isReady) {
					isReady = false;
					setTone(loadGeneration);
					return;
				}
			}
			break;
		case 5:
			if (battleTimer == -1) {
				battleTimer = 50;

				if (getFlag(8)) {
					if (constants[40] == -1) {
						battleTimer = 15;
					} else if (getSpriteField(slotIndex2, 0) != 5) {
						battleTimer = 15;
					}
				}
			}
			// The countdown is 50 frames, or 15 in fast mode when no target is set or the target's
			// field 0 is not 5.
			battleTimer--;
			if (battleTimer < 0) {
				queueAction(9, true, false);
				// If the raised event left the state at 5, this moves on to 6. Otherwise state 5
				// is set again with a fresh counter.
				if (battlePhase == 5) {
					setBattlePhase(battlePhase + 1, true);
					return;
				}
				battleTimer = -1;
				setBattlePhase(5, true);
				return;
			}
			break;
		case 6:
			if (dirty2) {
				switch (activeKey) {
				case 0:
					if (battleTimer == -1) {
						battleTimer = 10;
					}
					updateWobble();
					break;

				case 1: {
					if (battleTimer == -1) {
						battleTimer = 20;
					}

					// push every part whose bit is set in the mask back above the baseline
					int mask = getMirrorMask(slotIndex2);
					int bit = 2;
					int k = 1;
					while (bit < mask) {
						if ((mask & bit) != 0) {
							int posX = getPartCoord(slotIndex2, k, 4);
							int posY = max(getPartCoord(slotIndex2, k, 5), 1);

							int tempPosY = getPartCoord(slotIndex2, k, 1) + getPartCoord(slotIndex2, k, 3);
							if (tempPosY + posY < 0) {
								if (posX < 0) {
									posX = posX - 2;
								} else if (posX > 0) {
									posX = posX + 2;
								} else {
									posX = nextRandom(3) - 1;
								}
								setPartPosition(slotIndex2, k, posX, min(posY << 1, -tempPosY));
							}
						}
						bit <<= 1;
						k++;
					}

					updateWobble();
					if (battleTimer == 0) {
						activeKey = 0;
						battleTimer = -1;
					}
					break;
				}

				case 2:
					if (battleTimer == -1) {
						battleTimer = 20;
					}
					setSpriteField(slotIndex2, 8, getSpriteField(slotIndex2, 8) + 128);
					updateWobble();
					break;

				case 3: {
					if (battleTimer == -1) {
						battleTimer = 16;
						setSpriteField(slotIndex2, 7, getSpriteValue(slotIndex2, 6) + (getSpriteValue(slotIndex2, 8) >> 1));
						setSpriteField(slotIndex2, 8, getSpriteValue(slotIndex2, 7) + (getSpriteValue(slotIndex2, 9) >> 1));
						renderEntityImage(slotIndex2);
					}
					// Each step removes 20 from the alpha. After 13 steps it would go negative, so
					// it is clamped to 0 and the counter is forced to 1. The blend reaches 100
					// after 8 steps; for example, battleTimer 12 gives frac 50 and alpha 175.
					int alpha = 0xFF - 20 * (16 - battleTimer);
					if (alpha < 0) {
						alpha = 0;
						battleTimer = 1;
					}
					int frac = min(100, (16 - battleTimer) * 200 / 16);
					moveSprite(slotIndex2, lerp(getSpriteField(slotIndex2, 7), viewLogicalWidth >> 1, frac), lerp(getSpriteField(slotIndex2, 8),
							viewLogicalHeight >> 1, frac));
					renderRotated(viewLogicalWidth, viewLogicalHeight, 0x100 + 256 * (16 - battleTimer), 50 * (16 - battleTimer) % 360, alpha);
					updateWobble();
					break;
				}

				case 4:
					if (battleTimer == -1) {
						battleTimer = 20;
						renderEntityImage(slotIndex2);
						moveSprite(slotIndex2, getSpriteValue(slotIndex2, 6) + (getSpriteValue(slotIndex2, 8) >> 1),
								getSpriteValue(slotIndex2, 7) + (getSpriteValue(slotIndex2, 9) >> 1));
					}
					// After 20 steps, 255 - 260 falls below zero and is clamped to 0.
					int fade = max(0, 0xFF - 13 * (20 - battleTimer));
					applyAlphaMask(fade);
					updateWobble();
					break;
				case 5:
					if (battleTimer == -1) {
						battleTimer = 12;
						renderEntityImage(slotIndex2);
						moveSprite(slotIndex2, getSpriteValue(slotIndex2, 6) + (getSpriteValue(slotIndex2, 8) >> 1),
								getSpriteValue(slotIndex2, 7) + (getSpriteValue(slotIndex2, 9) >> 1));
					}
					// After 12 steps, 255 - 264 is clamped to 0.
					applyXorMask(0xFFFFFF, max(0, 0xFF - 22 * (12 - battleTimer)));
					updateWobble();
					break;
				default:
					break;
				}

				if (getFlag(8)) {
					battleTimer = 0;
				}
				if (battleTimer == 0) {
					setSpriteField(slotIndex2, 5, 5);
					updateEntityAnim(slotIndex2);
					constants[49]--;
					selectNextTarget();
					dirty2 = false;

					releaseScreenBuffer();
				}
			} else {

				selectNextTarget();
				if (constants[40] >= 0) {
					slotIndex2 = fadeSteps[constants[40]];
				}
				if (slotIndex2 >= 0 && getSpriteField(slotIndex2, 11) <= 0) {

					if (isBeforeBoundary(constants[40])) {
						dirty2 = true;
						if (getSpriteField(slotIndex2, 0) == 5) {
							battleTimer = 0;
							activeKey = -1;
						} else {
							markVisible(slotIndex2);
							// any effect except 3
							while ((activeKey = nextRandom(6)) == 3) {
							}
							battleTimer = -1;
						}
						resetText(82);
						showItem(0, getSpriteField(slotIndex2, 6), 1);
						initMessage(2000);
					} else {
						constants[50]--;
						setSpriteField(slotIndex2, 5, 5);
						updateEntityAnim(slotIndex2);

						if (isAfterBoundary(constants[40])) {
							// Past the boundary, the defeated entity leaves a type-47 marker.
							// pendingValues records its owner index, which is how the revive loop
							// above finds the marker again.
							int slot2 = addSlot(addSprite(47, null, getSpriteValue(slotIndex2, 4), getSpriteValue(slotIndex2, 5)
									- getSpriteValue(slotIndex2, 9)), true);
							pendingValues[slot2] = constants[40];

							setSpriteField(slotIndex2, 14, 0);
						}

						resetText(81);
						showItem(0, getSpriteField(slotIndex2, 6), 1);
						initMessage(2000);

						selectNextTarget();
					}
				} else {
					constants[39] = constants[40] = -1;
					setBattlePhase(-1, true);
				}
			}
			if (constants[49] == 0) {
				battleTimer = -1;
				setBattlePhase(7, true);
			}
			// This check runs after the constants[49] check. If both counters reach zero in the
			// same frame, state 8 wins.
			if (constants[50] == 0) {
				battleTimer = -1;
				setBattlePhase(8, true);
				return;
			}
			break;

		case 7:
			if (battleTimer == -1) {
				battleTimer = 0;
				startPhase(1);
			}
			for (int i = 0; i < constants[47]; i++) {
				int slotIndex;
				int type;
				// Only the first entity still in state 0 is switched to state 6 on each frame,
				// because of the return that follows.
				if ((type = getSpriteField(slotIndex = fadeSteps[i + constants[46]], 5)) == 0) {

					setSpriteField(slotIndex, 5, 6);
					updateEntityAnim(slotIndex);

					scaleSprite(slotIndex, -(80 + nextRandom(40)));

					return;
				} else if (type == 6) {
					// slide towards the slot's resting position
					int idealY = 2688 + i * 640 / 4;
					int posY = getSpriteField(slotIndex, 7);
					int steps = (posY - idealY) / 20;
					if (posY > idealY) {
						setSpriteField(slotIndex, 7, posY - steps);
					}
				}
			}
			return;
		case 8:
			if (battleTimer == -1) {
				battleTimer = 0;
				startPhase(2);
			}
			// Any key press leaves the result screen.
			if (gameKey != 0) {
				resetKeyState();

				setRecordType(2);
				return;
			}
			break;
		case 9:
			if (battleTimer == -1) {
				battleTimer = 50;
				if (getFlag(8)) {
					battleTimer = 10;
				}
			}
			battleTimer--;
			if (battleTimer < 0) {
				battleTimer = 0;
				startPhase(3);

				setRecordType(3);
			}
			break;
		case 10:
			setBattlePhase(anchorIndex, true);
			return;
		default:
			break;
		}
	}

	private static void startPhase(int phaseId) {
		int i = findFreeThread();
		effectPool[i][1] = (short) phaseId;
		effectPool[i][4] = (short) columnCount;
		try {
			startThreadAt(10, true, i, true, false);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/***	Methode zum Auswählen des nächsten Ziels **/
	private static void selectNextTarget() {
		int slotIndex = -1;
		search: for (int i = 0; i < constants[48]; i++) {
			int type;
			int slotIndex2;
			// Picks the first of the constants[48] slots whose state is 0 or 2 and whose field 11
			// is at or below zero. If none matches, both target indices are cleared and the state
			// becomes -1.
			if (((type = getSpriteField(slotIndex2 = fadeSteps[i], 5)) == 0 || type == 2)
					&& getSpriteField(slotIndex2, 11) <= 0) {
				slotIndex = i;
				break search;
			}
		}
		if (slotIndex < 0) {
			constants[40] = constants[39] = -1;
			setBattlePhase(-1, true);
		} else {
			setVariable(40, slotIndex, false);
		}
	}

	private static void setBattlePhase(int newPhase, boolean pause) {
		// In fast mode a change is never deferred through state 10.
		if (getFlag(8)) {
			pause = false;
		}
		// while a deadline is running, the change is deferred through state 10
		if (pause && deadline > 0L && !skipRequested) {
			// The target state is kept in anchorIndex, and state 10 applies it on its next update.
			anchorIndex = newPhase;
			battlePhase = 10;
		} else {
			battlePhase = newPhase;
			anchorIndex = -1;
			resetKeyState();
			clearMessage();
		}
	}

	/***	Methode zum Berechnen der Parameter für eine Bewegung von einem Objekt zum anderen	***/
	private static void prepareMove(int slotA, int slotB, boolean prepare) {
		if (prepare) {
			int x0 = getSpriteField(slotA, 7);
			int x1 = getSpriteField(slotB, 7);
			int y0 = getSpriteField(slotA, 9);
			int y1 = getSpriteField(slotB, 9);
			int dist = getPartCoord(slotA, 0, 2);
			if (isAfterBoundary(constants[39])) {
				// Past the boundary the approach distance is 1.5 times larger.
				dist = dist * 3 / 2;
			}
			int dist2 = computeProportion(true, dist, y1);
			// The landing point stays 32 units plus the scaled distance short of the target, on
			// the side the attacker comes from.
			if (x0 > x1) {
				dist2 = x1 + (dist2 + 32);
			} else {
				dist2 = x1 - (dist2 + 32);
			}
			bonusPoints = dist2 - x0;
			comboCount = y1 - y0;
		}

		if (prepare) {
			clipY = bonusValue = 0;
		}
		// The divisor must match the number of horizontal increments in the arc. Eight increments
		// go with a step of 64 and two with a step of 16, so either way the full distance is
		// covered.
		if (getFlag(8)) {
			clipX = bonusPoints / 2;
			clipW = comboCount / 2;
			focusIndex = 16;
		} else {
			clipX = bonusPoints / 8;
			clipW = comboCount / 8;
			focusIndex = (16 << 2);
		}
	}

	private static void setRecordType(int type) {
		effectPool[columnCount][0] = (short) type;
	}

	/***	True if the id lies at or past the boundary index in constants[46]	***/
	private static boolean isAfterBoundary(final int id) {
		if (id >= constants[46])
			return true;
		return false;
	}

	/***	True if the id lies before the boundary index in constants[46]	***/
	private static boolean isBeforeBoundary(final int id) {
		if (id < constants[46])
			return true;
		return false;
	}

	/***	Methode um die Budgetstärken anzupassen	***/
	private static void setSpeedLevel(int newSpeed, int budgetWindowCenterX) {
		// Speeds other than 1 to 4 still set cellShift but keep the previous budget.
		cellShift = newSpeed;

		switch (newSpeed) {
		case 1:
			budget = 824;
			break;
		case 2:
			budget = 874;
			break;
		case 3:
			budget = 1024;
			break;
		case 4:
			budget = 1224;
			break;
		default:
			break;
		}

		{
			// Clearing to -1 means no slot claim from an earlier speed can block a new one.
			for (int i = 0; i < statBuffer.length; i++) {
				statBuffer[i] = -1;
			}
		}

		setVariable(56, budgetWindowCenterX - 1, true);
	}

	private static boolean tryClaimSlot(int index, int budgetHigh, int budgetWindow) {
		// budgetHigh indexes levelThresholds, so it must be 0 to 3. The window sits in the bits
		// above 8, so the key stays unique per pair.
		int id = (budgetWindow << 8) + budgetHigh;
		boolean flag = true;
		int i = 0;
		{
			for (; i < statBuffer.length; i++)
				if (i != index && statBuffer[i] == id) {
					flag = false;
					break;
				}
		}
		if (flag) {
			statBuffer[index] = id;
			setSpriteField(fadeSteps[index], 8, 0);

			if (budgetWindow == 2) {
				setSpriteField(fadeSteps[index], 7, 3302);
				setSpriteField(fadeSteps[index], 9, (1224 - levelThresholds[budgetHigh]));
			} else {
				int offsetX = (cellShift == 4 ? 238 : 260);
				// For example, with cellShift 4, window 1 and budgetHigh 2, x is 3072 - 238 + 150
				// = 2984 and y is 1224 - 500 = 724.
				setSpriteField(fadeSteps[index], 7, 3072 - offsetX + (budgetWindow * 150) + (budgetWindow == 0 ? -30 * (cellShift - budgetHigh - 1) : 0));
				setSpriteField(fadeSteps[index], 9, (budget - levelThresholds[budgetHigh] * cellShift / 4));
			}
		}
		return flag;
	}

	private static int solveLayout(int infrastructureResult, int numItem) {
		// With no items, the result is just the single bit for infrastructureResult.
		if (numItem == 0) {
			return 1 << infrastructureResult;
		}
		byte[] encoded = new byte[12];
		int animId = 0;
		int count;
		int[] sizes = null;
		int[] itemType = null;
		// Only 1 to 10 have layouts; any other count leaves sizes null.
		switch (numItem) {
		case 1:
			sizes = new int[]{2, 1};
			itemType = new int[]{0, 0, 0, 1};
			break;
		case 2:
			sizes = new int[]{2, 2};
			itemType = new int[]{0, 0, 0, 1};
			break;
		case 3:
			sizes = new int[]{1, 1, 2};
			itemType = new int[]{-1, -1, 0, -1, 0, 0};
			break;
		case 4:
			sizes = new int[]{2, 2, 1};
			itemType = new int[]{-1, 0, 0, 0, 0, 1};
			break;
		case 5:
			sizes = new int[]{1, 2, 2, 1};
			itemType = new int[]{0, -1, 0, 0, 0, 1, 0, 2};
			break;
		case 6:
			sizes = new int[]{2, 1, 1, 1};
			itemType = new int[]{0, 0, 1, 0, 0, 1, 1, 1};
			break;
		case 7:
			sizes = new int[]{2, 2, 2};
			itemType = new int[]{-1, 0, 0, 0, 0, 1};
			break;
		case 8:
			sizes = new int[]{2, 2, 1, 1};
			itemType = new int[]{0, 0, 1, 0, 0, 1, 1, 1};
			break;
		case 9:
			sizes = new int[]{2, 2, 2, 1};
			itemType = new int[]{0, 0, 1, 0, 0, 1, 1, 1};
			break;
		case 10:
			sizes = new int[]{2, 2, 2, 2};
			itemType = new int[]{0, 0, 1, 0, 0, 1, 1, 1};
			break;
		default:
			break;
		}
		int[] spriteIndices = new int[4];
		for (count = 0; count < sizes.length; count++) {
			spriteIndices[count] = -1;

			if (sizes[count] > 0) {
				// Size-1 and size-2 parts use different sprite types. They are placed at -100,
				// -100 until laid out.
				spriteIndices[count] = addSlot(addSprite((sizes[count] == 1 ? 69 : 70), null, -100, -100), true);
			}
		}
		// try all four orientations and keep the best scoring one
		int animStepMax = 1;
		animationStep = 0;
		while (animationStep < 4) {
			int value = markTargets(infrastructureResult, itemType, sizes, spriteIndices, encoded);

			if (animStepMax < value) {
				animId = animationStep;
				animStepMax = value;
			}
			animationStep++;
		}
		animationStep = animId;
		{
			int temp = -1;
			int animDelay = 50;
			if (isAfterBoundary(constants[39])) {

				isPanelLocked = true;
				resetKeyState();
				menuDone = false;
				exitAll = false;
				blinkEnabled = true;

				startMessage(80, -1);
				exitRequested2 = true;
				cancelRequested2 = false;
				// let the player rotate the layout until it is confirmed or cancelled
				while (!menuDone) {
					lastTimeMillis = System.currentTimeMillis();
					tickAnimation(animDelay);
					repaintNow();
					animDelay = frameDelay();
					int keyState = gameKey;
					resetKeyState();
					// The layout is rebuilt only when the orientation has changed since the last
					// pass.
					if (temp != animationStep) {
						markTargets(infrastructureResult, itemType, sizes, spriteIndices, encoded);
						temp = animationStep;
					}
					switch (keyState) {
					case 2:
						// Keys 2 and 4 rotate forward and back through the four orientations; "&
						// 3" wraps the value.
						animationStep = (animationStep + 1) & 3;
						break;
					case 4:
						animationStep = (animationStep + 3) & 3;
						break;
					case 9:
						menuDone = true;
						exitAll = false;
						break;
					case 10:
						menuDone = true;
						exitAll = true;
						cancelRequested2 = true;
						break;
					case 11:
					case 14:
						menuDone = true;
						exitAll = true;
						break;
					default:
						break;
					}

					advanceTimers(-1);
				}

				resetKeyState();
				blinkEnabled = false;
				lastTimeMillis = System.currentTimeMillis();
				isPanelLocked = false;

				clearMessage();
			} else {
				markTargets(infrastructureResult, itemType, sizes, spriteIndices, encoded);
			}
		}

		for (int i = 0; i < sizes.length; i++) {
			if (spriteIndices[i] >= 0) {
				{
					int j;
					int index = j = fadeSteps[spriteIndices[i]];
					// The temporary layout sprites are dropped from the entity table and their
					// slots are freed before the result is returned.
					entityTable[index] = null;
					removeSlot(j);
				}
			}
		}
		int windowMenu = 12;
		{
			// Every encoded entry above zero uses up one bit, counting up from bit 12. Only
			// entries equal to 1 set their bit. For example, {0, 2, 1} leaves bit 12 clear and
			// sets bit 13. encoded holds 12 entries, so constants[48] must not exceed 12.
			for (int i = 0; i < constants[48]; i++) {
				if (encoded[i] > 0) {
					if (encoded[i] == 1) {
						targetMask |= 1 << windowMenu;
					}
					windowMenu++;
				}
			}
		}

		exitRequested2 = false;
		// Cancel also sets exitAll, so it has to be checked first to return -2 instead of -1.
		if (cancelRequested2) {
			cancelRequested2 = false;
			return -2;
		}

		if (exitAll) {
			return -1;
		} else {
			return targetMask;
		}
	}

    private static int mainState;
    private static int subState;
    private static int tickCounter;
    private static int menuCursor;
    private static int menuSize;
    private static int textLength;
    private static int waitTime;
    private static int animFrame;
    private static int soundId;
    private static int vibrationTime;
    private static int[] panelColors = {1579319, 1966636, 1054222, 4857090};
    private static int[] slotObjects = new int[50];
    private static int[] slotOffsets = new int[50];
    private static int[] markerTargets = new int[50];
    private static int[] teamCounts = new int[4];
    private static int[] teamScores = new int[4];
    // Packed grid position of each slot: column << 8 | row
    private static int[] slotPositions = new int[12];
    private static short[] experienceTable;
    private static byte[] recordData;
    private static int currentPage = 0;
    private static int selectedUnit = 0;
    private static int[] unitObjects = null;
    /**
     * One bit per slot hit by the last markTargets call.
     */
    private static int targetMask;
    private static int facing;
    private static boolean targetingActive = false;
    private static int transitionType = 0;
    private static int transitionLevel = 0;
    private static boolean dimmed = false;
    /**
     * -1 means no flash is running; otherwise 0..255.
     */
    private static int flashLevel = -1;
    /**
     * -1 means the flash does not return.
     */
    private static int flashReturnLevel = -1;
    private static int flashReturnDuration = 0;
    private static int zoomObject = -1;
    // Zoom progress in 1/256 steps; 256 means fully zoomed
    private static int zoomProgress = 256;
    private static int[] screenBuffer;
    private static int mapOriginX;
    private static int mapOriginY;
    private static boolean[] fadeFinished;
    private static int[] fadeTargets;
    private static byte language = 0;
    private static int defaultTextColor = -9852928;
    private static int lineHeight;
    private static char[] leftArrow = {'\u00aa'};
    private static char[] rightArrow = {'\u00ab'};
    private static char[] nextArrow = {'\u00ac'};
    private static boolean selectionShown = false;
    private static boolean selectionAborted;
    private static char[] messageText;
    private static int[] messageLineEnds;
    private static int[] messageLineStarts;
    private static boolean textHighlighted;
    private static int selectRangeStart;
    private static int selectRangeEnd;
    private static int cameraY;
    private static boolean cursorVisible;
    private static boolean selectionDone;
    private static boolean selectionCancelled;
    private static int previousState;
    private static short[] state;
    /**
     * Key and pointer callbacks arrive on the event thread, so the fields shared with other
     * threads are volatile.
     */
    private static volatile int gameState;
    private static long totalPlayTime;
    private static Graphics graphics;

    /**
     * Places one marker per (column, row) offset pair around the slot and returns the summed
     * amounts of all hits, or 0 for a negative slot. markers and amounts need at least
     * offsets.length / 2 entries.
     */
    private static int markTargets(int slot, int[] offsets, int[] amounts, int[] markers, byte[] hits) {
        if (slot < 0) {
            return 0;
        }
        int total = 0;
        int column = slotPositions[slot] >> 8;
        int row = slotPositions[slot] & 0xff;
        // Columns 0 and 1 form one side and column 2 upward the other. Only cells on the slot's
        // own side can be hit.
        int side = column < 2 ? 1 : 0;
        targetMask = 0;
        for (int k = 0; k < hits.length; k++) {
            hits[k] = 0;
        }
        for (int k = 0; k < offsets.length; k += 2) {
            int marker = slotObjects[markers[k / 2]];
            // The marker is hidden first and comes back only if a slot occupies its target cell.
            moveSprite(marker, -100, -100);
            int targetColumn = column;
            int targetRow = row;
            // Rotate the offset according to the facing direction
            switch (animationStep) {
                // Each facing turns the offset a quarter turn. Offset (1, 0) lands at (+1, 0), (0,
                // +1), (-1, 0) and (0, -1) for facings 0 to 3. Any other facing leaves the target
                // on the slot's own cell.
                case 0:
                    targetColumn = column + offsets[k];
                    targetRow = row + offsets[k + 1];
                    break;
                case 1:
                    targetColumn = column - offsets[k + 1];
                    targetRow = row + offsets[k];
                    break;
                case 2:
                    targetColumn = column - offsets[k];
                    targetRow = row - offsets[k + 1];
                    break;
                case 3:
                    targetColumn = column + offsets[k + 1];
                    targetRow = row - offsets[k];
                    break;
                default:
                    break;
            }
            int targetSide = targetColumn < 2 ? 1 : 0;
            for (int other = 0; other < state[48]; other++) {
                int otherColumn = slotPositions[other] >> 8;
                int otherRow = slotPositions[other] & 0xff;
                if (otherColumn == targetColumn && otherRow == targetRow && side == targetSide) {
                    int object = slotObjects[other];
                    // Reserve slots count even with stat 11 at zero or below, but only when
                    // state[39] is a reserve slot too.
                    if (isAfterBoundary(state[39]) && isAfterBoundary(other) || getSpriteField(object, 11) > 0) {
                        int x = getSpriteValue(object, 4);
                        int baseY = getSpriteValue(object, 5);
                        int y;
                        if (!isAfterBoundary(other)) {
                            y = baseY - slotOffsets[other];
                        } else {
                            y = baseY - getSpriteValue(object, 9);
                        }
                        moveSprite(marker, x, y);
                        markerTargets[markers[k / 2]] = other;
                        // targetMask holds one bit per slot. Java uses only the low five bits of a
                        // shift count, so only slots 0 to 31 get distinct bits.
                        targetMask |= 1 << other;
                        // The byte cast keeps hits within -128..127, while total adds the full
                        // int. If two slots share a target cell, both are counted and the marker
                        // stays on the later one.
                        hits[other] = (byte) amounts[k / 2];
                        total += amounts[k / 2];
                    }
                }
            }
        }
        return total;
    }

    private static int selectTarget(int source, boolean ownSide) {
        targetingActive = true;
        cursorVisible = true;
        resetKeyState();
        selectionDone = false;
        selectionCancelled = false;
        int delay = 50;
        // Parking the source marker off-screen makes the first loop pass place both markers and
        // show the label.
        moveSprite(state[57], -100, -100);
        short first = 0;
        int last = state[46] - 1;
        // Enemy selection covers slots state[46]..state[48]-1 and starts the cursor from
        // state[39]. The own side covers 0..state[46]-1.
        if (!ownSide) {
            first = state[46];
            last = state[48] - 1;
            state[42] = state[39];
        }
        // With no cursor kept, reuse state[43], the last confirmed slot. Failing that, take the
        // greatest column and, within it, the smallest row. best stays -1 if no slot beats column
        // 0, row 3.
        if (state[42] == -1) {
            state[42] = state[43];
            if (state[42] == -1) {
                int bestRow = 3;
                int bestColumn = 0;
                int best = -1;
                for (int k = first; k <= last; k++) {
                    int column = slotPositions[k] >> 8;
                    int row = slotPositions[k] & 0xff;
                    if (column > bestColumn || column == bestColumn && row < bestRow) {
                        bestRow = row;
                        bestColumn = column;
                        best = k;
                    }
                }
                state[42] = (short) best;
            }
        }
        // On the own side a reserve slot is not kept as the start, so the cursor moves to the last
        // slot in range.
        if (ownSide && isAfterBoundary(state[42])) {
            state[42] = (short) last;
        }
        state[40] = -1;
        selectRangeEnd = last;
        selectRangeStart = first;
        selectionShown = true;
        selectionAborted = false;
        while (!selectionDone) {
            lastTimeMillis = lastFrameTime = System.currentTimeMillis();
            tickAnimation(delay);
            repaintNow();
            delay = frameDelay();
            int key = keyAction;
            resetKeyState();
            boolean settled = false;
            while (!settled) {
                switch (key) {
                    case 1:
                        state[42]--;
                        if (state[42] < first) {
                            state[42] = (short) last;
                        }
                        moveSprite(state[57], -100, -100);
                        break;
                    case 2:
                    case 4:
                        if (ownSide && state[56] == 1) {
                            // Walk the grid until another occupied slot is found
                            short current = state[42];
                            int startColumn = slotPositions[current] >> 8;
                            int startRow = slotPositions[current] & 0xff;
                            int row = startRow;
                            int column = startColumn;
                            boolean found = false;
                            // The walk covers columns 0..state[56] and rows 0..3, in reading order
                            // for key 2 and in reverse for key 4, wrapping at both ends. It stops
                            // at the latest on the current slot's own cell, as long as that slot
                            // lies in first..last.
                            while (!found) {
                                if (key == 2) {
                                    column++;
                                    if (column > state[56]) {
                                        column = 0;
                                        if (++row > 3) {
                                            row = 0;
                                        }
                                    }
                                } else if (key == 4 && --column < 0) {
                                    column = state[56];
                                    if (--row < 0) {
                                        row = 3;
                                    }
                                }
                                // There is no break, so when two slots share a cell the highest
                                // index wins.
                                for (int k = first; k <= last; k++) {
                                    if (column == slotPositions[k] >> 8 && row == (slotPositions[k] & 0xff)) {
                                        state[42] = (short) k;
                                        found = true;
                                    }
                                }
                            }
                            // Landing back on the starting cell means no other slot was found, so
                            // the cursor and markers stay as they are.
                            if (column == startColumn && row == startRow) {
                                break;
                            }
                            moveSprite(state[57], -100, -100);
                            break;
                        }
                        if (key == 4) {
                            state[42]--;
                            if (state[42] < first) {
                                state[42] = (short) last;
                            }
                        } else {
                            state[42]++;
                            if (state[42] > last) {
                                state[42] = (short) first;
                            }
                        }
                        moveSprite(state[57], -100, -100);
                        break;
                    case 3:
                        state[42]++;
                        if (state[42] > last) {
                            state[42] = (short) first;
                        }
                        moveSprite(state[57], -100, -100);
                        break;
                    case 9:
                    case 10:
                        if (key == 10) {
                            moveSprite(state[58], -100, -100);
                            selectionDone = true;
                            selectionCancelled = true;
                            selectionAborted = true;
                            break;
                        }
                        // Confirm stores the pick in state[40] and in state[43], which is reused
                        // as the next start, and clears the cursor.
                        state[40] = state[42];
                        state[43] = state[42];
                        state[42] = -1;
                        selectionDone = true;
                        selectionCancelled = false;
                        break;
                    case 11:
                    case 14:
                        moveSprite(state[58], -100, -100);
                        selectionDone = true;
                        selectionCancelled = true;
                        break;
                    default:
                        break;
                }
                settled = true;
                short chosen = state[42];
                if (state[40] >= 0) {
                    chosen = state[40];
                }
                // An own-side pick whose stat 11 is zero or below is rejected and the same key is
                // replayed. A confirm (9) or no key (0) becomes key 3, so the cursor steps
                // forward. The loop only exits once a slot passes, so at least one own-side slot
                // in range must have stat 11 above zero.
                if (!selectionCancelled && chosen >= 0) {
                    // Defeated units on the own side cannot be chosen; move on
                    if (ownSide && getSpriteField(slotObjects[chosen], 11) <= 0) {
                        settled = false;
                        state[42] = chosen;
                        state[40] = -1;
                    }
                    if (!settled && (key == 0 || key == 9)) {
                        key = 3;
                    }
                }
                if (!settled) {
                    selectionDone = false;
                }
                // Markers are placed only while the source marker is parked at -100, which every
                // cursor move does first. An unmoved cursor therefore does not call showLabel
                // again.
                if (state[42] >= 0 && getSpriteValue(state[57], 4) < 0) {
                    short current = state[42];
                    int object = slotObjects[state[42]];
                    moveSprite(state[57], getSpriteValue(source, 4), getSpriteValue(source, 5) + 3);
                    moveSprite(state[58], getSpriteValue(object, 4),
                            getSpriteValue(object, 5) - (!isAfterBoundary(current) ? slotOffsets[current] : getSpriteValue(object, 9)));
                    startMessage(getSpriteField(object, 6), -1);
                }
            }
            advanceTimers(-1);
        }
        selectRangeEnd = -1;
        selectRangeStart = -1;
        moveSprite(state[57], -100, -100);
        moveSprite(state[58], -100, -100);
        resetKeyState();
        // Restart the frame clock from the exit moment rather than from the last selection frame.
        lastTimeMillis = lastFrameTime = System.currentTimeMillis();
        cursorVisible = false;
        clearMessage();
        targetingActive = false;
        selectionShown = false;
        // Return codes are -2 after key 10, -1 after key 11 or 14, and otherwise the confirmed
        // slot index.
        if (selectionAborted) {
            selectionAborted = false;
            return -2;
        }
        if (selectionCancelled) {
            return -1;
        }
        return state[40];
    }

    private static void drawStatusPanel() {
        Graphics g = graphics;
        int line = fontLineHeight;
        int headerHeight = line * 3 / 2;
        int panelHeight = (line + 2 + 1 << 1) + headerHeight + 8;
        int clip = pushClip(g);
        paintTiles(g, 1, 12, 1, screenHeight - panelHeight - headerHeight - 1, screenWidth - 2, headerHeight);
        int headerY = screenHeight - panelHeight - headerHeight + 4;
        drawText(screenWidth >> 1, headerY, 16711935, isDragging ? 9 : 0, hudChars, sliderBounds,
                sliderSteps);
        fontColors[0] = -9852928;
        drawText(0, leftArrow, 0, 1, 16, headerY);
        drawText(0, rightArrow, 0, 1, screenWidth - 16 - charWidth(0, rightArrow[0], false), headerY);
        addTouchRegion(67108861, 16, headerY, charWidth(0, leftArrow[0], false), glyphSpan(0));
        addTouchRegion(67108860, screenWidth - 16 - charWidth(0, rightArrow[0], false), headerY,
                charWidth(0, rightArrow[0], false), glyphSpan(0));
        popClip(g, clip);
        paintTiles(g, 0, 3, 1, screenHeight - panelHeight - 1, screenWidth - 2, panelHeight);
        int textColor = defaultTextColor;
        fontColors[0] = textColor;
        setClipRect(g, 0, 0, 1000, 1000);
        int y = screenHeight - panelHeight + 4;
        // Right edge for the left column's values, screenWidth / 2 - 8, which is 112 on a 240-wide
        // screen.
        int rightEdge = 8 + (screenWidth >> 1) - 16;
        StringBuffer buffer = new StringBuffer();
        int arrowRight;
        int arrowY;
        // Unit index 4 shows the summary page; any other index reads unitObjects.
        if (selectedUnit != 4) {
            char[] label = getText(95);
            drawText(0, label, 0, label.length, 8, y);
            int value = getSpriteField(unitObjects[selectedUnit], 10);
            buffer.setLength(0);
            buffer.append(value);
            char[] text = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), text, 0);
            int width = measureText(0, text, 0, text.length);
            drawText(0, text, 0, text.length, rightEdge - width, y);
            y += line;
            label = getText(96);
            drawText(0, label, 0, label.length, 8, y);
            value = getSpriteField(unitObjects[selectedUnit], 15);
            buffer.setLength(0);
            buffer.append(value);
            text = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), text, 0);
            width = measureText(0, text, 0, text.length);
            drawText(0, text, 0, text.length, rightEdge - width, y);
            y += line;
            label = getText(97);
            drawText(0, label, 0, label.length, 8, y);
            value = getSpriteField(unitObjects[selectedUnit], 16);
            buffer.setLength(0);
            buffer.append(value);
            text = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), text, 0);
            width = measureText(0, text, 0, text.length);
            drawText(0, text, 0, text.length, rightEdge - width, y);
            y += line;
            label = getText(98);
            int labelWidth = measureText(0, label, 0, label.length);
            drawText(0, label, 0, label.length, 8, y);
            buffer.setLength(0);
            // experienceTable needs an entry at stat 13 plus one.
            int nextLevel = getSpriteField(unitObjects[selectedUnit], 13) + 1;
            short needed = experienceTable[nextLevel];
            // Shown as (needed - stat 17) * 100 + stat 18 out of needed * 100, clamped at 0.
            int experience = (needed - getSpriteField(unitObjects[selectedUnit], 17)) * 100
                    + getSpriteField(unitObjects[selectedUnit], 18);
            if (experience < 0) {
                experience = 0;
            }
            buffer.append(experience);
            buffer.append('/');
            buffer.append(needed * 100);
            text = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), text, 0);
            width = measureText(0, text, 0, text.length);
            // A long value pushes the right edge out so it stays 16 pixels clear of the label.
            if (rightEdge - width < labelWidth + 8 + 16) {
                rightEdge = labelWidth + 8 + width + 16;
            }
            drawText(0, text, 0, text.length, rightEdge - width, y);
            y = screenHeight - panelHeight + 4;
            int columnX = (screenWidth >> 1) + 8;
            // Works out to screenWidth - 8, the right edge of the second column and of the arrow.
            arrowRight = columnX + (screenWidth >> 1) - 16;
            label = getText(99);
            drawText(0, label, 0, label.length, columnX, y);
            buffer.setLength(0);
            buffer.append(getSpriteField(unitObjects[selectedUnit], 11));
            buffer.append('/');
            buffer.append(getSpriteField(unitObjects[selectedUnit], 12));
            text = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), text, 0);
            width = measureText(0, text, 0, text.length);
            drawText(0, text, 0, text.length, arrowRight - width, y);
            y += line;
            label = getText(101);
            drawText(0, label, 0, label.length, columnX, y);
            buffer.setLength(0);
            // Integer division drops the last two digits.
            buffer.append(getSpriteField(unitObjects[selectedUnit], 14) / 100);
            buffer.append('/');
            buffer.append(getSpriteField(unitObjects[selectedUnit], 19) / 100);
            text = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), text, 0);
            width = measureText(0, text, 0, text.length);
            drawText(0, text, 0, text.length, arrowRight - width, y);
            y += line;
            label = getText(100);
            drawText(0, label, 0, label.length, columnX, y);
            buffer.setLength(0);
            buffer.append(getSpriteField(unitObjects[selectedUnit], 13) + getVariable(71));
            text = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), text, 0);
            width = measureText(0, text, 0, text.length);
            drawText(0, text, 0, text.length, arrowRight - width, y);
            arrowY = y + line;
        } else {
            arrowRight = screenWidth - 8;
            char[] label = getText(357);
            drawText(0, label, 0, label.length, 8, y);
            short count = state[67];
            buffer.setLength(0);
            buffer.append(count);
            char[] text = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), text, 0);
            int width = measureText(0, text, 0, text.length);
            drawText(0, text, 0, text.length, arrowRight - width, y);
            y += line;
            label = getText(359);
            drawText(0, label, 0, label.length, 8, y);
            count = state[68];
            buffer.setLength(0);
            buffer.append(count);
            text = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), text, 0);
            width = measureText(0, text, 0, text.length);
            drawText(0, text, 0, text.length, arrowRight - width, y);
            y += line;
            label = getText(355);
            drawText(0, label, 0, label.length, 8, y);
            count = state[69];
            buffer.setLength(0);
            buffer.append(count);
            buffer.append('/');
            buffer.append(state[70]);
            text = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), text, 0);
            width = measureText(0, text, 0, text.length);
            drawText(0, text, 0, text.length, arrowRight - width, y);
            arrowY = y + line;
            label = getText(358);
            buffer.setLength(0);
            buffer.append(label);
            buffer.append(' ');
            // Play time as hh:mm:ss
            long time = totalPlayTime;
            int hourMillis = 3600000;
            // Hours are not capped, so 100 hours or more print three digits. 3,725,000 ms gives
            // 01:02:05.
            int hours = (int) (time / hourMillis);
            if (hours < 10) {
                buffer.append('0');
            }
            buffer.append(hours);
            buffer.append(':');
            long rest = time % hourMillis;
            int minuteMillis = 60000;
            int minutes = (int) (rest / minuteMillis);
            if (minutes < 10) {
                buffer.append('0');
            }
            buffer.append(minutes);
            buffer.append(':');
            int seconds = (int) ((rest % minuteMillis) / 1000);
            if (seconds < 10) {
                buffer.append('0');
            }
            buffer.append(seconds);
            text = new char[buffer.length()];
            buffer.getChars(0, buffer.length(), text, 0);
            drawText(0, text, 0, text.length, 8, arrowY);
        }
        fontColors[0] = -65536;
        int arrowWidth = measureText(0, nextArrow, 0, 1);
        drawText(0, nextArrow, 0, 1, arrowRight - arrowWidth, arrowY);
        // The next-arrow sits below the last row of either page and is also a touch target.
        addTouchRegion(67108857, arrowRight - arrowWidth, arrowY, arrowWidth, glyphSpan(0));
    }

    /**
     * Type 0 only records the type and starts no fade. Every call resets the zoom target.
     */
    private static void startTransition(int type, boolean fadeIn, boolean animate) {
        if (type != 0) {
            int duration = 750;
            // Type 4 runs in the opposite direction, over 1500 ms, starting from a captured
            // screen.
            if (type == 4) {
                fadeIn = !fadeIn;
                duration = 1500;
                if (type == 4) {
                    captureScreen();
                }
            }
            // Switching type restarts from the fully faded end. Repeating the same type continues
            // from the current level.
            if (type != transitionType) {
                transitionLevel = fadeIn ? 255 : 0;
            }
            int target = fadeIn ? 0 : 255;
            // A dimmed curtain opens only to 228, the same level setDimmed uses.
            if (type == 3 && dimmed && target == 255) {
                target = 228;
            }
            // Without animation the level jumps to the target, and the fade then runs from target
            // to target.
            if (!animate) {
                transitionLevel = target;
            }
            startTween(3, transitionLevel, target, type == 1 ? 2500 : duration, -1, 1, false);
        }
        coinCount = transitionType = type;
        setZoomTarget(-1);
    }

    private static boolean setDimmed(boolean dim) {
        boolean previous = dimmed;
        dimmed = dim;
        // Only the curtain transition (type 3) reacts. The fade is retargeted only when aimed
        // exactly at 255 or 228, so an open or close still running is left alone. Returns the
        // earlier setting.
        if (transitionType != 3) {
            return previous;
        }
        int target;
        if (dimmed) {
            if (fadeTargets[3] != 255) {
                return previous;
            }
            target = 228;
        } else {
            if (fadeTargets[3] != 228) {
                return previous;
            }
            target = 255;
        }
        startTween(3, transitionLevel, target, 750, -1, 1, false);
        return previous;
    }

    private static void startFlash(int fromPercent, int toPercent, int duration, boolean returnBack) {
        if (fromPercent < 0) {
            fromPercent = 0;
        } else if (fromPercent > 100) {
            fromPercent = 100;
        }
        if (toPercent < 0) {
            toPercent = 0;
        } else if (toPercent > 100) {
            toPercent = 100;
        }
        // Percent maps to 0..255, so 50 gives 127.
        int from = fromPercent * 255 / 100;
        int to = toPercent * 255 / 100;
        // With a return, each leg takes half the duration and the flash comes back to the clamped
        // start level.
        if (returnBack) {
            duration /= 2;
            flashReturnLevel = from;
            flashReturnDuration = duration;
        } else {
            flashReturnLevel = -1;
        }
        // A brighter running flash is not cut down; the new fade starts from its current level.
        if (flashLevel >= 0 && flashLevel > from) {
            from = flashLevel;
        }
        flashLevel = from;
        startTween(4, flashLevel, to, duration, -1, 1, false);
    }

    private static void clearFlash() {
        flashLevel = -1;
    }

    private static void setZoomTarget(int object) {
        // The screen buffer is held only while a zoom is part-way.
        if (zoomObject >= 0 && zoomProgress != 256) {
            releaseScreenBuffer();
        }
        zoomObject = object;
        zoomProgress = 256;
    }

    private static void setZoomPercent(int percent) {
        // 50 percent gives 128 and 100 gives 256.
        int progress = percent * 256 / 100;
        if (zoomProgress == progress) {
            return;
        }
        zoomProgress = progress;
        if (zoomObject >= 0) {
            if (progress == 256) {
                releaseScreenBuffer();
                return;
            }
            prepareZoomBuffer();
        }
    }

    private static void updateTransitions() {
        if (transitionType != 0) {
            transitionLevel = updateTween(3);
        }
        if (flashLevel >= 0) {
            if (fadeFinished[4]) {
                // A finished flash either starts its way back once or switches off.
                if (flashReturnLevel >= 0) {
                    startTween(4, flashLevel, flashReturnLevel, flashReturnDuration, -1, 1, false);
                    flashReturnLevel = -1;
                } else {
                    flashLevel = -1;
                }
            } else {
                flashLevel = updateTween(4);
            }
        }
        if (zoomObject >= 0 && zoomProgress != 256) {
            prepareZoomBuffer();
        }
        if (transitionType == 4) {
            if (!fadeFinished[3]) {
                // Scale grows with the level, 256 at level 0 and 512 at level 32, while the last
                // argument falls from 255 toward 0.
                renderRotated(screenWidth, screenHeight, 256 + 256 * transitionLevel / 32, 0, 255 - transitionLevel);
                return;
            }
            // Scaling finished: continue as a curtain transition
            releaseScreenBuffer();
            transitionType = 3;
            // The level and fadeTargets[3] are both inverted, so the target checks in setDimmed
            // see the curtain's own target.
            transitionLevel = fadeTargets[3] = 255 - transitionLevel;
            lastFrameTime = System.currentTimeMillis();
        }
    }

    private static void drawTransitions() {
        Graphics g = graphics;
        if (flashLevel >= 0) {
            // A negative flashLevel means no flash. Otherwise the whole screen is filled grey at
            // that level.
            g.setColor(0xff000000 | flashLevel << 16 | flashLevel << 8 | flashLevel);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        switch (transitionType) {
            case 0:
                g.setColor(2105376);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 1:
                g.setColor(0xff000000 | transitionLevel << 16 | transitionLevel << 8 | transitionLevel);
                g.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 2:
                {
                    // Halving the level and OR-ing with 0x80 keeps each channel in 128..255.
                    int level = transitionLevel >>> 1;
                    g.setColor(0xff808080 | level << 16 | level << 8 | level);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                }
            case 3:
                {
                    // Bars closing from top and bottom
                    int barHeight = (screenHeight + 1 >> 1) * (255 - transitionLevel) / 255;
                    g.setColor(2105376);
                    g.fillRect(0, 0, screenWidth, barHeight);
                    g.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
                    break;
                }
            case 4:
                if (transitionLevel > 0) {
                    g.setColor(2105376);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (bufferB != null) {
                        g.drawRGB(bufferB, 0, effectWidth, (effectWidth - screenWidth) / 2,
                                (effectHeight - screenHeight) / 2, effectWidth, effectHeight, true);
                    }
                }
                break;
            default:
                break;
        }
        if (zoomObject >= 0) {
            int savedCameraX = cameraX;
            int savedCameraY = cameraY;
            // In state 2 the camera rules of the state underneath apply.
            int currentState = gameState == 2 ? previousState : gameState;
            if (currentState == 6) {
                cameraX = mapOriginX + scrollX;
                cameraY = mapOriginY + scrollY;
            }
            // A part-way zoom draws the buffer between the object's start (attributes 4, 5) and
            // end (6, 7). Start 100, end 40 at progress 128 gives 70.
            if (zoomProgress != 256) {
                int startX = getSpriteValue(zoomObject, 4);
                int startY = getSpriteValue(zoomObject, 5);
                int endX = getSpriteValue(zoomObject, 6);
                int endY = getSpriteValue(zoomObject, 7);
                graphics.drawRGB(bufferB, 0, effectWidth, startX - (startX - endX) * zoomProgress / 256 - cameraX,
                        startY - (startY - endY) * zoomProgress / 256 - cameraY, effectWidth, effectHeight, true);
            } else {
                drawSprite(g, zoomObject, false);
            }
            // The camera is restored so that later drawing is not shifted.
            cameraX = savedCameraX;
            cameraY = savedCameraY;
        }
    }
    private static int counter;
    private static int index;
    private static int offset;
    private static int count;
    private static int total;
    private static int quantity;
    private static int limit;
    private static int step;
    private static int stage;
    private static int status = 0;
    private static int[] primaryTable = new int[50];
    private static int[] secondaryTable = new int[50];
    private static boolean flagActive = false;
    private static int enemyCount = 0;
    private static int comboSlot = -1;
    private static int zoomScale = 256;
    private static int sourceX;
    private static int sourceY;
    private static int endX;
    private static int endY;
    private static int bufferSourceX;
    private static int bufferSourceY;
    private static int bufferSourceWidth;
    private static int bufferSourceHeight;
    private static int waveScale;
    private static int cameraRoll;
    private static int[] pickupTable;
    private static int lastDrawTime;
    private static int particleCount;
    private static boolean borderTimer;
    private static int ledIndex;
    private static int[] itemTable;
    private static int[] echoLevels;
    private static int baseSize;
    private static Image[] frameImages;
    private static Image backgroundImage3;
    private static int originX;
    private static int originY;
    private static int frameOffsetX;
    private static int frameOffsetY;
    private static int gridRight;
    private static int gridBottom;

    // === Zoomed entity rendering ===
    private static void prepareZoomBuffer() {
        renderEntityImage(zoomObject);
        // Output size is the source size times zoomProgress/256, rounded up: endX 100 at zoomProgress
        // 384 gives 150.
        renderRotated((endX * zoomProgress + 256 - 1) / 256, (endY * zoomProgress + 256 - 1) / 256, zoomProgress, 0, 255);
    }

    // === Render based on game state ===
    private static void captureScreen() {
        int offsetX = 0, offsetY = 0, w, h;
        Image tempImage;

        if (gameState == 6) {
            // Scroll message: use predefined offsets
            if (frameImages == null) {
                loadImages(0);
            }
            tempImage = backgroundImage3;
            offsetX = frameOffsetX + originX - gridRight;
            offsetY = frameOffsetY + originY - gridBottom;
            offsetX += 24;
            offsetY += 24;

            w = screenWidth;
            // Width and height are cut so the source rectangle does not run past the image edge.
            if (offsetX + w > tempImage.getWidth()) {
                w = tempImage.getWidth() - offsetX;
            }
            h = screenHeight;
            if (offsetY + h > tempImage.getHeight()) {
                h = tempImage.getHeight() - offsetY;
            }
        } else {
            // Full-screen capture
            tempImage = Image.createImage(screenWidth, screenHeight);
            screenGraphics = tempImage.getGraphics();
            int savedPropAlpha = transitionType;
            // transitionType is -1 only while the frame is captured and is restored afterwards, so
            // the caller's value survives.
            transitionType = -1;
            {
                renderFrameAll();
            }
            transitionType = savedPropAlpha;
            screenGraphics = null;
            offsetX = offsetY = 0;
            w = screenWidth;
            h = screenHeight;
        }

        setSource(tempImage, offsetX, offsetY, w, h);

        // Zoom the captured image
        renderRotated(screenWidth, screenHeight, 256 + 256 * transitionLevel / 8, 0, 255);

        lastFrameTime = System.currentTimeMillis();
    }

    // === Image buffer setup ===
    private static void setSource(Image img, int x, int y, int w, int h) {
        effectSource = img;
        sourceX = x;
        sourceY = y;
        endX = w;
        endY = h;
        // Dropping both buffers makes the next effect read pixels from the new source.
        bufferA = null;
        bufferB = null;
    }

    private static void releaseScreenBuffer() {
        effectSource = null;
        bufferA = null;
        bufferB = null;
    }

    // === Pixel effects ===
    private static void applyAlphaMask(int alpha) {
        if (bufferA == null) {
            bufferA = new int[endX * endY];
            bufferSourceX = sourceX;
            bufferSourceY = sourceY;
            effectWidth = endX;
            bufferSourceWidth = endX;
            effectHeight = endY;
            bufferSourceHeight = endY;
            effectSource.getRGB(bufferA, 0, endX, sourceX, sourceY, endX, endY);
            // bufferB aliases bufferA here, so the mask is applied in place and any later effect
            // reads and writes the same array.
            bufferB = bufferA;
        }
        for (int i = bufferA.length - 1; i >= 0; i--) {
            int rgb = bufferA[i] & 0xffffff;
            // The shift is arithmetic, so alpha of 128 or more comes out negative; only a zero
            // alpha counts as transparent.
            int a = bufferA[i] >> 24;
            if (a == 0 || rgb == transparentColor) {
                bufferA[i] = 0;
            } else {
                bufferA[i] = (alpha << 24) | rgb;
            }
        }
    }

    private static void applyXorMask(int xorMask, int outMask) {
        if (bufferA == null) {
            bufferA = new int[endX * endY];
            bufferSourceX = sourceX;
            bufferSourceY = sourceY;
            effectWidth = endX;
            bufferSourceWidth = endX;
            effectHeight = endY;
            bufferSourceHeight = endY;
            effectSource.getRGB(bufferA, 0, endX, sourceX, sourceY, endX, endY);
            bufferB = bufferA;
        }
        for (int i = bufferA.length - 1; i >= 0; i--) {
            int rgb = bufferA[i] & 0xffffff;
            int a = bufferA[i] >> 24;
            if (a == 0 || rgb == transparentColor) {
                bufferA[i] = 0;
            } else {
                bufferA[i] = ((rgb ^ xorMask) | (outMask << 24));
            }
        }
    }

    private static void renderRotated(int outW, int outH, int scale, int angle, int alpha) {
        effectWidth = outW;
        effectHeight = outH;
        int srcGrpW = endX;
        int srcGrpH = endY;
        // scale is 8.8 fixed point with 256 meaning 1x. This is the source span needed to fill the
        // output, rounded up: outW 240 at scale 512 needs 120 source pixels.
        int grpW = ((outW << 8) + scale - 1) / scale;
        int grpH = ((outH << 8) + scale - 1) / scale;
        int grpOffsetX = 0;
        int grpOffsetY = 0;

        if (grpW > srcGrpW) {
            grpW = srcGrpW;
        } else {
            // A smaller window is centred in the source; a larger one is clamped to the full
            // source size.
            grpOffsetX = (srcGrpW - grpW) / 2;
        }
        if (grpH > srcGrpH) {
            grpH = srcGrpH;
        } else {
            grpOffsetY = (srcGrpH - grpH) / 2;
        }

        // Pixels are re-read only when the window differs from the one last read into bufferA.
        if (bufferA == null || grpW != bufferSourceWidth || grpH != bufferSourceHeight
                || grpOffsetX != bufferSourceX || grpOffsetY != bufferSourceY) {
            if (bufferA == null) {
                // Sized for the whole source so any clamped window fits.
                bufferA = new int[srcGrpW * srcGrpH];
            }
            bufferSourceX = grpOffsetX + sourceX;
            bufferSourceY = grpOffsetY + sourceY;
            bufferSourceWidth = grpW;
            bufferSourceHeight = grpH;
            effectSource.getRGB(bufferA, 0, grpW, bufferSourceX, bufferSourceY, grpW, grpH);
        }

        int halfW = grpW >> 1;
        int halfOW = outW >> 1;

        // Rotation steps in 16.16 fixed point, scaled by 1/scale
        int invScale = 65536 / scale;
        int stepY = (sine(360 - angle) << 8) * invScale >> 8;
        int stepX = (sine(450 - angle) << 8) * invScale >> 8;

        // A larger existing bufferB is kept; only its first outW*outH entries are written.
        if (bufferB == null || bufferB.length < outW * outH) {
            bufferB = new int[outW * outH];
        }

        int idx = 0;
        int startX = -halfOW * stepX;
        int startY = -halfOW * stepY;
        int rowX = startX, rowY = startY;

        for (int row = outH - 1; row >= 0; row--) {
            int colX = startX;
            int colY = startY;
            for (int col = outW - 1; col >= 0; col--) {
                int u = (colX - rowY >> 16) + halfW;
                if (u >= 0 && u < grpW) {
                    int v = (rowX + colY >> 16) + halfW;
                    if (v >= 0 && v < grpH) {
                        int pixel = bufferA[(v * grpW) + u];
                        int result = (pixel & 0xffffff) | (alpha << 24);
                        // The colour key is tested without alpha, so keyed pixels stay fully
                        // transparent whatever alpha is passed.
                        if ((pixel & 0xffffff) == transparentColor) {
                            result = 0;
                        }
                        bufferB[idx++] = result;
                    } else {
                        bufferB[idx++] = 0;
                    }
                } else {
                    bufferB[idx++] = 0;
                }
                colX += stepX;
                colY += stepY;
            }
            rowX += stepX;
            rowY += stepY;
        }
    }

    private static void applyGrayscale(int amount) {
        if (bufferA == null) {
            if (effectSource == null) return;
            endX = effectSource.getWidth();
            endY = effectSource.getHeight();
            bufferA = new int[endX * endY];
            effectSource.getRGB(bufferA, 0, endX, 0, 0, endX, endY);
        }
        if (bufferB == null || bufferB.length < endX * endY) {
            bufferB = new int[endX * endY];
        }

        // Folds (amount >> 1) % 6 into 0,1,2,2,1,0 and adds 2, giving a divisor of 2 to 4. For
        // amount 7 this gives 3, which folds to 2 and becomes 4.
        waveScale = (amount >> 1) % 6;
        if (waveScale > 2) {
            waveScale = 5 - waveScale;
        }
        waveScale += 2;

        int phase = 0;
        for (int i = 0; i < bufferA.length; i++) {
            int gray = ((bufferA[i] >> 16) & 0xff)
                    + ((bufferA[i] >> 8) & 0xff)
                    + (bufferA[i] & 0xff);
            gray >>= 1;
            // Each pixel adds a fraction of the previous pixel's intensity, carrying across row
            // ends, so brightness smears to the right.
            int intensity = gray + (phase / waveScale);
            if (intensity > 255) intensity = 255;
            if (intensity < 0) intensity = 0;
            phase = intensity;
            int g = intensity + 42;
            if (g > 255) g = 255;
            int b = intensity;
            if (intensity > 32) b = 32;
            // The constant has its low 16 bits zero, so green up to 255 and blue up to 32 add
            // without carrying into red or alpha.
            bufferB[i] = -2097152 + (g << 8) + b;
        }
    }

    private static void applyHeatTint(int amount) {
        if (bufferA == null) {
            if (effectSource == null) return;
            endX = effectSource.getWidth();
            endY = effectSource.getHeight();
            bufferA = new int[endX * endY];
            effectSource.getRGB(bufferA, 0, endX, 0, 0, endX, endY);
        }

        if (amount == 1) {
            cameraRoll = 0;
        } else {
            cameraRoll += frameDelta;
        }

        if (bufferB == null || bufferB.length < endX * endY) {
            bufferB = new int[endX * endY];
        }

        // cameraRoll counts from the reset at amount 1. At 500 the window starts at level 127 and
        // spans 128 levels. Once shade passes 255 no level is tinted and pixels are copied
        // unchanged.
        int shade = 255 * cameraRoll / 1000;
        int startRange = shade;
        int endRange = startRange + 128;
        if (endRange > 255) endRange = 255;

        int[] toneTable = new int[256];
        for (int t = 0; t < toneTable.length; t++) {
            if (t < startRange || t > endRange) {
                // -1 marks levels outside the window, whose pixels keep their own colour.
                toneTable[t] = -1;
                continue;
            }
            // ratio runs from 0 to 100 across the window. Each half is doubled to a 0 to 100
            // blend, and the second half blends back the other way.
            int ratio = ((t - startRange) * 100) / 128;
            if (ratio > 50) {
                ratio = ratio - 50;
                toneTable[t] = blendColor(-84, -2590706, ratio << 1);
            } else {
                toneTable[t] = blendColor(-2590706, -84, ratio << 1);
            }
        }

        for (int y = 0; y < bufferA.length; y++) {
            int intensity = ((bufferA[y] >> 16) & 0xff)
                    + ((bufferA[y] >> 8) & 0xff)
                    + (bufferA[y] & 0xff);
            // The channel sum reaches 765, so everything brighter than 255 shares the top level.
            if (intensity > 255) intensity = 255;
            if (intensity < 0) intensity = 0;
            if (toneTable[intensity] != -1) {
                bufferB[y] = toneTable[intensity];
            } else {
                bufferB[y] = bufferA[y];
            }
        }
    }

    private static void applyRipple(int amount) {
        if (bufferA == null) {
            if (effectSource == null) return;
            endX = effectSource.getWidth();
            endY = effectSource.getHeight();
            bufferA = new int[endX * endY];
            effectSource.getRGB(bufferA, 0, endX, 0, 0, endX, endY);
        }

        pickupTable = new int[endX];
        int idx = endX >> 1;
        // periodTable must not be zero, which needs endX + 8 * amount to be at least 9.
        int periodTable = (endX + (amount << 3)) / 9;
        int shift = 0;

        // Left half stays in place, right half repeats columns by a sine pattern
        for (int i = 0; i < endX >> 1; i++) {
            // When a run ends, a new run length is taken from the sine and the source column
            // advances, so on the right half one column repeats across that many output columns.
            if (shift <= 0) {
                shift = (sine(360 * (i - (amount << 2)) / periodTable)
                        / (40 + (amount * 2)));
                idx++;
            }
            pickupTable[(endX >> 1) - 1 - i] = (endX >> 1) - 1 - i;
            pickupTable[(endX >> 1) + i] = idx;
            shift--;
        }

        if (bufferB == null || bufferB.length < endX * endY) {
            bufferB = new int[endX * endY];
        }

        int rowStart = 0;
        int srcIdx = 0;
        // The loop stops one row short, so the last row of bufferB keeps its earlier content.
        for (int i = 0; i < bufferA.length - endX; i++) {
            if (srcIdx >= endX - 1) {
                srcIdx = 0;
                rowStart += endX;
            } else {
                srcIdx++;
            }
            bufferB[i] = bufferA[rowStart + pickupTable[srcIdx]];
        }
    }

    private static void applyWave(int amount) {
        if (bufferA == null) {
            if (effectSource == null) return;
            endX = effectSource.getWidth();
            endY = effectSource.getHeight();
            bufferA = new int[endX * endY];
            effectSource.getRGB(bufferA, 0, endX, 0, 0, endX, endY);
        }

        pickupTable = new int[endX];
        int[] scanTable = new int[endX];
        // periodTable must not be zero, which needs endX + 22 * amount to be at least 3.
        int periodTable = (endX + (amount * 22)) / 3;

        // Vertical shift per column
        for (int i = 0; i < endX; i++) {
            int shift = sine(360 * (i - (amount << 2)) / periodTable)
                    / (11 + (amount << 1));
            pickupTable[i] = shift;
            scanTable[i] = shift * endX;
        }

        if (bufferB == null || bufferB.length < endX * endY) {
            bufferB = new int[endX * endY];
        }

        int rowBase = 0;
        int rowStart = 0;
        int srcIdx = 0;
        for (int i = 0; i < bufferA.length - endX; i++) {
            if (srcIdx >= endX - 1) {
                srcIdx = 0;
                rowBase++;
                rowStart += endX;
            } else {
                srcIdx++;
            }
            int srcPos = 0;
            // A column shifted outside the image takes the pixel at index 0 instead.
            if (pickupTable[srcIdx] + rowBase > 0 && pickupTable[srcIdx] + rowBase < endY) {
                srcPos = srcIdx + scanTable[srcIdx] + rowStart;
            }
            bufferB[i] = bufferA[srcPos];
        }
    }

    // === Particle effects ===
    // Each particle takes 10 ints in bufferA: speed, width, length, gray, kind,
    // age, lifetime, x, y, variant.
    private static void initParticle(int index) {
        int p = index * 10;
        bufferA[p] = nextRandom(30) + 30;
        bufferA[p + 1] = nextRandom(3) + 1;
        // Length lies between half the screen height and just under the full height. It must be
        // set before y and lifetime, which read it.
        bufferA[p + 2] = (nextRandom(screenHeight) + screenHeight) >> 1;
        bufferA[p + 3] = 0;
        bufferA[p + 4] = 0;
        bufferA[p + 9] = nextRandom(3);
        bufferA[p + 7] = nextRandom(screenWidth);
        // Starts wholly above the screen, up to half a screen higher still.
        bufferA[p + 8] = -bufferA[p + 2] - nextRandom(screenHeight >> 1);
        bufferA[p + 5] = 0;
        // Lifetime is a random part below 400 plus 50 for each call needed to cross the screen at
        // this speed: height 320, length 200, y -300 and speed 40 give 1000 plus the random part.
        bufferA[p + 6] = nextRandom(400) + 50
                * ((screenHeight - bufferA[p + 8] + bufferA[p + 2]) / bufferA[p]);
    }

    private static void drawParticles(Graphics g) {
        if (bufferA == null) {
            lastDrawTime = 0;
            particleCount = 0;
            // bufferA is shared with the image effects, so particles start fresh only when it is
            // null; pixels left there by an effect would be read as particle data. 40 particles of
            // 10 ints fill these 400 slots.
            bufferA = new int[400];
        }

        lastDrawTime += frameDelta;
        if (lastDrawTime <= 800) {
            // The count ramps up over the first 800 time units and is at least 3: after 400 it is
            // 20, and at 800 it reaches 40, the full capacity.
            int maxBubbles = (lastDrawTime * 40) / 800;
            if (maxBubbles < 3) maxBubbles = 3;
            for (int i = particleCount; i < maxBubbles; i++) {
                initParticle(i);
            }
            particleCount = maxBubbles;
        }

        for (int i = 0; i < particleCount; i++) {
            int p = i * 10;
            bufferA[p + 5] += frameDelta;
            if (bufferA[p + 5] > bufferA[p + 6]) {
                initParticle(i);
            } else {
                // Movement is per call, not scaled by frameDelta. Wrapping to the top does not
                // reset the age.
                bufferA[p + 8] += bufferA[p];
                if (bufferA[p + 8] > screenHeight) {
                    bufferA[p + 8] = -bufferA[p + 2] - nextRandom(screenHeight >> 1);
                }
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (borderTimer) {
            // With borderTimer set, particles are skipped on four of every eight calls after the
            // screen is cleared, so they blink.
            ledIndex = ledIndex < 7 ? ledIndex + 1 : 0;
            if (ledIndex < 4) {
                return;
            }
        }

        for (int i = 0; i < particleCount; i++) {
            int p = i * 10;
            int ls = bufferA[p + 1];
            if (bufferA[p + 4] == 0) {
                g.setColor(bufferA[p + 3], bufferA[p + 3], bufferA[p + 3]);
                g.fillRect(bufferA[p + 7], bufferA[p + 8], ls, bufferA[p + 2]);
            } else {
                g.setColor(bufferA[p + 3], bufferA[p + 3], bufferA[p + 3]);
                g.fillRect(bufferA[p + 7], 0, ls, screenHeight);
                g.setColor(16777215);
                g.fillRect(bufferA[p + 7], bufferA[p + 8], ls, ls);
            }
        }
    }

    // === Scaling utilities ===
    private static void setTone(int targetX) {
        if (cameraUnit == targetX) return;
        cameraUnit = targetX;
        // Recomputed only when the target changes. factorTable must be at least as long as
        // itemTable. Zero factors give 0.
        for (int i = 0; i < itemTable.length; i++) {
            itemTable[i] = computeScaled(true, targetX, factorTable[i]);
        }
    }

    private static void setSize(int targetY) {
        if (cameraTileY == targetY) return;
        cameraTileY = targetY;
        for (int i = 0; i < echoLevels.length; i++) {
            // There is no zero check here, unlike computeScaled, so every factorTable entry must
            // be nonzero.
            echoLevels[i] = (baseSize * targetY) / factorTable[i];
        }
    }

    private static int computeScaled(boolean origin, int a, int b) {
        if (b == 0) return 0;
        int bases = origin ? screenWidth : baseSize;
        return (bases * a) / b;
    }

    private static int computeProportion(boolean origin, int a, int b) {
        // origin is not used here, and screenWidth must be nonzero.
        return (a * b) / screenWidth;
    }
	private static int nextGameState;
	private static short[] shortTable;
	private static short[] scratchShorts;
	private static short[] indexShorts;
	private static int keyState;
	private static int selectionIndex;
	private static int menuIndex;
	private static Image groundImage;
	private static Image skyImage;
	private static Image cloudImage;
	private static Image silhouetteImage;
	private static int bandHeight;
	private static int[] stars;
	private static int frameCount = 0;
	private static int[] skyBlendColors = {2698293, 3156530, 2831909, 5448453};
	private static int[] colorsLight = {1579319, 1966636, 1054222, 4857090};
	private static int[] skyColorPalette = {5662910, 16720978, 1054222, 12469762};
	private static int[] queueProgress = new int[50];
	private static byte[] musicProgress = new byte[100];
	private static int queueTotal = 0;
	private static int[] queueActionRefs = new int[0];
	private static boolean[] queueRunPhases = new boolean[50];
	private static int cameraScale;
	private static int[] statusValues = new int[4];
	private static int[] queueBackingBits = entityX;
	private static int[] queueTargetRefs = new int[50];
	private static int[] queueStepFrames = pendingValues;
	private static boolean[] keptRunPhases = new boolean[50];
	private static boolean[] queueSegmentBits = new boolean[50];
	private static int[] damagePopups;
	private static byte[] resourceBytes;
	private static int musicQueueHead = -1;
	private static int hudMode = -1;
	private static int effectTimer = 0;
	private static int saveStep = -1;
	private static boolean pausedFlag = false;
	private static boolean redrawFlag = false;
	private static int[] rgbFrame;
	private static int rgbFrameWidth;
	private static int rgbFrameHeight;
	private static int cameraTick = 0;
	private static int cameraTile = 0;
	private static byte[] layerTypes;
	private static int[] queueStepRefs = new int[0];
	private static int cameraTileY;
	private static int[] stageProgress;
	private static int[] stageLengths;
	private static int lastCameraUnit;
	private static int[] stripOffsets;
	private static int[] usedTileIds;                        // bit set of tile ids in use
	private static int[] shiftedCells;                 // bit set of map cells whose tile ids are shifted
	private static int tileShiftMin;                    // first shifted tile id (inclusive)
	private static int tileShiftEnd;                     // last shifted tile id (exclusive)
	private static int tileShiftAmount;                     // value added to shifted tile ids
	private static short fontId;                      // map width in tiles
	private static short fillMode;                    // map height in tiles
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static Image cacheImage;
	private static Graphics cacheGraphics;
	private static boolean dirty3;
	private static byte[][] slotStreams;
	private static byte[] saveData;                   // map layer data (tile index +1, 0 = empty) and tile table
	private static int tileTableOffset;
	private static int tileLayerOffset;
	private static boolean[] tileImageNeeded;
	private static int minTrackedUnit;
	private static int maxTrackedUnit;
	private static short[][] queueTargetBits;
	private static int[] recordOffsets;
	private static DataInputStream inputStream;
    /** Current read offset inside the open resource file, -1 when none is open. */
	private static int resourceReadOffset;
	private static String levelPatterns;
	private static ByteArrayOutputStream outputBuffer;
	private static short[] globalVars;
	private static Player player;
	private static int[] bufferArgb;
	
	/**
	 * 67108864 is 0x4000000, the same tag drawUnit ORs into the ids it passes to track, so boxes
	 * from the last frame are cleared before units register again.
	 */
	private static void drawScene() {
		removeTouchRegions(67108864);
		
		Graphics g = screenGraphics;
		
		intersectClip(g, 0, 0, screenWidth, screenHeight);
		
		// queueRunPhases marks entries already drawn this frame. In mode 19 the layers are skipped
		// and entries flagged in keptRunPhases start out as drawn, so every later pass leaves them
		// out.
		if (musicQueueHead == 19) {
			drawParticles(screenGraphics);
			
			for (int i = queueRunPhases.length - 1; i >= 0; --i) {
				if (keptRunPhases[i]) {
					queueRunPhases[i] = true;
				} else {
					queueRunPhases[i] = false;
				}
			}
		} else {
			for (int i = 0; i < queueStepRefs.length; ++i) {
				drawLayer(g, i);
			}
			
			for (int i = queueRunPhases.length - 1; i >= 0; --i) {
				queueRunPhases[i] = false;
			}
		}
		
		short unitCount = globalVars[48];
		
		short p_focus = globalVars[39];
		
		boolean moved_;
		
		// Determine the draw order of the units with a bubble sort on depth.
		do {
			moved_ = false;
			
			// Passes repeat until one makes no swap, leaving queueActionRefs in descending key
			// order: larger keys are painted first and smaller ones over them.
			for (int j = 1; j < queueActionRefs.length; ++j) {
				int prev_ent = queueActionRefs[j - 1];
				
				// Depth first, then horizontal position; the focused unit is offset by its bonus depth.
				int zOrder_prev = (getSpriteField(queueProgress[prev_ent], 0x09) << 10) + getSpriteField(queueProgress[prev_ent], 0x07);
				// Key example: depth 3, x 100 gives 3 * 1024 + 100 = 3172. Depth outweighs x only
				// while field 0x07 stays below 1024. The focused unit sorts as if bonusValue depth
				// steps further.
				if (prev_ent == p_focus) zOrder_prev += (bonusValue << 10);
				
				int ent = queueActionRefs[j];
				int zOrder = (getSpriteField(queueProgress[ent], 0x09) << 10) + getSpriteField(queueProgress[ent], 0x07);
				if (ent == p_focus) zOrder += (bonusValue << 10);
				
				if (zOrder_prev < zOrder) {
					// swap the positions
					int temp = queueActionRefs[j];
					
					queueActionRefs[j] = queueActionRefs[j - 1];
					
					queueActionRefs[j - 1] = temp;
					
					if (j > 1)
						j--;
					
					moved_ = true;
				}
			}
			
		} while (moved_);
		
		g.setClip(0, 0, screenWidth, screenHeight);
		
		// Sprites that are not attached to a unit.
		for (int l = unitCount + 2; l < slotCount; ++l) {
			// Entries below unitCount + 2 are left to the per-unit passes; these free sprites are
			// drawn first, under every unit.
			if (queueBackingBits[l] != -1) {
				int ent = queueProgress[l];
				
				if (queueTargetBits[ent] != null && !queueRunPhases[l]) // not yet drawn this frame
				{
					drawSprite(g, ent, false);
					
					queueRunPhases[l] = true;
				}
			}
		}
		
		for (int m = 0; m < queueStepFrames.length; ++m) {
			int ent = queueProgress[m];
			
			// Sprites with queueSegmentBits set are placed from their own world position here;
			// drawUnit moves only those without it along with their unit.
			if (queueTargetBits[ent] != null && queueSegmentBits[m]) {
				int x = getSpriteField(ent, 0x07);
				int y = getSpriteField(ent, 0x09);
				int scaledX = computeScaled(true, x - cameraUnit, y) + centerX;
				int scaledY = centerY + computeScaled(false, cameraTileY, y);
				
				moveSprite(ent, scaledX + cameraTick, scaledY + cameraTile);
			}
		}
		
		if (musicQueueHead == 19) {
			for (int k = 0; k < unitCount; ++k) {
				int idx = queueActionRefs[k];
				
				if (!queueRunPhases[idx]) g.setColor(0xFFFFFF);
			}
		}
		
		for (int n = 0; n < unitCount; ++n) {
			int idx = queueActionRefs[n];
			
			int ent = queueProgress[idx];
			
			if (getSpriteValue(ent, 0) >= 0) {
				int x = getSpriteField(ent, 0x07);
				int height = getSpriteField(ent, 0x08);
				int y = getSpriteField(ent, 0x09);
				
				// The focused unit is shifted by its current offsets.
				if (globalVars[39] == idx) {
					x += clipY;
					y += bonusValue;
				}
				
				int drawX = computeScaled(true, x - cameraUnit, y) + centerX;
				int drawY = centerY + computeScaled(false, cameraTileY, y);
				
				// Units above the ground are lifted by their scaled height.
				if (height > 0) {
					// heightPx is the height scaled at this depth. Part 0 is moved back down by
					// heightPx less an eighth of the height, so it stays near the ground point
					// while the body is lifted.
					int heightPx = computeScaled(false, height, y);
					
					drawY -= heightPx;
					
					setPartPosition(ent, 0, 0, heightPx - computeScaled(false, height / 8, y));
				} else {
					setPartPosition(ent, 0, 0, 0);
				}
				
				if (isAfterBoundary(idx) && idx == globalVars[39] && !queueRunPhases[cameraScale]) {
					drawSprite(g, globalVars[57], false);
					queueRunPhases[cameraScale] = true;
				}
				
				boolean draw = true;
				
				if (idx == globalVars[40] && isBeforeBoundary(idx) && dirty2) {
					switch (activeKey) {
						case 0:
							if (battleTimer >= 0) {
								// Cut the unit off at its position and let it sink down.
								g.setClip(0, 0, screenWidth, drawY);
								
								// At saveStep 10 the shift is 0, at 0 it is 30 pixels; the clip
								// set above hides everything below the old drawY.
								drawY += (10 - battleTimer) * 3;
							}
							break;
						
						case 3:
						case 4:
						case 5:
							// A prepared RGB frame replaces the normal sprite.
							if (rgbFrame != null) {
								draw = false;
								
								// The frame is centered on sprite values 4 and 5: a 40 pixel wide
								// frame starts 20 pixels left of that point.
								g.drawRGB(rgbFrame, 0, rgbFrameWidth,
										getSpriteValue(queueProgress[globalVars[40]], 4) - (rgbFrameWidth >> 1),
										getSpriteValue(queueProgress[globalVars[40]], 5) - (rgbFrameHeight >> 1),
										rgbFrameWidth, rgbFrameHeight, true);
								
								queueRunPhases[idx] = true;
							}
							break;
						
						default:
							break;
					}
				}
				
				if (draw) {
					byte sparkleXbit = 0;
					byte margin = 0;
					
					if (idx < globalVars[48]) {
						// musicProgress holds two signed bytes per unit, an x and a y pixel
						// offset, so 100 bytes cover 50 units.
						sparkleXbit = musicProgress[idx << 1];
						
						margin = musicProgress[(idx << 1) + 1];
					}
					
					drawUnit(ent, idx, drawX + cameraTick + sparkleXbit, drawY + cameraTile + margin);
					
					if (!queueRunPhases[idx]) {
						drawSprite(g, ent, false);
						
						queueRunPhases[idx] = true;
					}
					
					// Life bar above the unit.
					if (isBeforeBoundary(idx) && getFlag(9) && musicQueueHead != 19) {
						int scenario = getSpriteField(ent, 0x05);
						
						int attack = getSpriteField(ent, 0x08);
						
						if (attack == 0
								&& (clipY == 0 || idx != globalVars[39])
								&& (scenario == 0 || scenario == 1 || scenario == 2 || scenario == 9)) {
							int damage = getSpriteField(ent, 0x0B);
							
							int defend = getSpriteField(ent, 0x0C);
							
							if (damage > 0 && defend > 0) {
								// Bar color (fill)
								int color = 0xFFFF0000;
								
								// With defend 30: damage 20 or more is green, 11 to 19 yellow, 10
								// or less red.
								if (damage >= (defend << 1) / 3) // 2/3 or more
								{
									color = 0xFF90EE90;
								} else if (damage > defend / 3) // more than 1/3
								{
									color = 0xFFFFFF00;
								}
								
								int barX = 16;
								
								if (isBeforeBoundary(idx))
									barX = -20;
								
								// Bar length scales to 24 pixels at full value, e.g. 15 of 30
								// gives 12. The fill grows up from 16 pixels above drawY, inside a
								// 6 by 26 border.
								int barDisp = damage * 24 / defend;
								
								// Fill
								g.setColor(color);
								g.fillRect(drawX + barX, drawY - barDisp - 16, 4, barDisp);
								
								// Border
								g.setColor(0xFF000000);
								g.drawRect(drawX + barX - 1, drawY - 24 - 1 - 16, 5, 25);
							}
						}
					}
				}
				
				// Resets the clip the sinking case may have narrowed before attached sprites are
				// drawn.
				g.setClip(0, 0, screenWidth, screenHeight);
				
				for (int l = unitCount + 2; l < slotCount; ++l) {
					int target = queueTargetRefs[l];
					
					if (target == idx) {
						int id = queueProgress[l];
						
						if (queueTargetBits[id] != null && !queueRunPhases[l]) // not yet drawn this frame
						{
							drawSprite(g, id, false);
							
							queueRunPhases[l] = true;
						}
					}
				}
				
				if (idx == globalVars[42] && !queueRunPhases[cameraRoll]) {
					drawSprite(g, globalVars[58], false);
					queueRunPhases[cameraRoll] = true;
				}
				
				g.setClip(0, 0, screenWidth, screenHeight);
				
				for (int l = unitCount + 2; l < slotCount; ++l) {
					int target = queueStepFrames[l];
					
					if (target == idx) {
						int id = queueProgress[l];
						
						if (queueTargetBits[id] != null && !queueRunPhases[l]) // not yet drawn this frame
						{
							drawSprite(g, id, false);
							
							queueRunPhases[l] = true;
						}
					}
				}
			}
		}
		
		// Floating damage numbers.
		if (battleTimer >= 0 && (battlePhase == 5 || battlePhase == 9)) {
			for (int l = 0; l < damagePopups.length / 3; ++l) {
				// tick stays 0 until saveStep passes 40, then rises by one per step.
				int tick = max(battleTimer - 50 + 10, 0);
				
				// damagePopups holds three ints per unit; only the first is read here, and l is
				// also the queueProgress index.
				int dmg = damagePopups[l * 3];
				
				if (dmg != 0) {
					int ent = queueProgress[l];
					
					// Color
					int rgb;
					
					// 32767 is a special value: drawn blue as the single digit 0, since cnt and
					// decomp are cleared below.
					if (dmg == 32767) rgb = 0xFF0000FF;
					else rgb = (dmg < 0 ? 0xFFFF0000 : 0xFF008000);
					
					bufferArgb[0] = rgb;
					
					int moveY = sine(tick * 19) >> 3;
					
					int dirX;
					
					if (isBeforeBoundary(l)) dirX = 32;
					else dirX = -32;
					
					// The third argument is 100 at tick 0 and 0 at tick 10.
					int moveX = lerp(0, dirX, 100 - tick * 10);
					
					int num = abs(dmg);
					
					int cnt = num;
					
					int decomp = num;
					
					if (num != 0) {
						if (decomp == 32767) {
							decomp = 0;
							cnt = 0;
						}
						
						int x = getSpriteField(ent, 0x07);
						
						int y = getSpriteField(ent, 0x09);
						
						if (globalVars[39] == l) {
							x += clipY;
							y += bonusValue;
						}
						
						int drawX_ = computeScaled(true, x - cameraUnit, y) + centerX;
						
						int drawY_ = centerY + computeScaled(false, cameraTileY, y);
						
						int len = 0;
						
						if (decomp == 0) len = 1;
						else
							while (decomp != 0) // number of digits
							{
								// Digit count, e.g. 125 gives 3; 0 counts as one digit.
								decomp /= 10;
								len += 1;
							}
						
						// isSelected units shift the number left by its width in '0' glyphs.
						if (isAfterBoundary(l))
							moveX -= len * charWidth(0, '0', true);
						
						drawNumber(0, cnt, len, drawX_ + moveX, drawY_ - moveY - glyphSpan(0), false, false);
					}
				}
			}
		}
		
		// Anything not drawn yet.
		for (int n = slotCount - 1; n >= 0; --n) {
			// Reverse order catches anything no earlier pass drew, such as entries whose target
			// unit was not drawn.
			int ent = queueProgress[n];
			
			if (!queueRunPhases[n] && queueTargetBits[ent] != null) {
				drawSprite(g, ent, false);
				
				queueRunPhases[n] = true;
			}
		}
	}
	
	/**
	 * Draws one background layer: a gradient band with a filled floor, or a
	 * flat floor, or the sky with clouds and silhouette, topped by a tiled
	 * ground or sky strip.
	 */
	private static void drawLayer(Graphics g, int layerFlag) {
		final int i = layerFlag;
		
		// rootY is the screen row of this layer's ground line.
		int rootY = centerY + stageLengths[i] + cameraTile;
		
		switch (layerTypes[i]) {
			case 1:
				// bandHeight only grows, so the gradient keeps the tallest band seen.
				if (rootY > bandHeight) {
					bandHeight = rootY;
				}
				if (bandHeight > 0) {
					// One step per 20 pixels, rounded: a band of 90 gives 5.
					fillGradientBar(g, 0, rootY - bandHeight, screenWidth, bandHeight, colorsLight[idleFrames], skyColorPalette[idleFrames], (bandHeight + 10) / 20, true);
				}
				
				if (rootY < screenHeight) {
					g.setColor(skyColorPalette[idleFrames]);
					g.fillRect(0, rootY, screenWidth, screenHeight - rootY);
					return;
				}
				break;
			
			case 2:
			case 3:
			{
				boolean flat_ = (layerTypes[i] != 3);
				
				if (flat_) {
					// Black area below the layer.
					int lowerH = screenHeight - rootY;
					
					if (lowerH > 0) {
						screenGraphics.setColor(0xFF000000);
						screenGraphics.fillRect(0, rootY, screenWidth, lowerH);
					}
				} else {
					// Sky gradient, from far to near.
					for (int frameY_ = 1536; frameY_ > 256; frameY_ -= 51) {
						// 26 bands, depth 1536 down to 261, with blend weight falling from 100 to
						// 0. frameY_ stays above 256, so frameY_ - 51 never reaches zero.
						int color = blendColor(colorPalette[idleFrames], skyBlendColors[idleFrames], 100 * (frameY_ - 256) / 1280);
						
						// Rows follow baseSize * cameraTileY / depth, so far bands crowd near the
						// horizon and near ones spread out.
						int skyTop_ = centerY + cameraTile + baseSize * cameraTileY / frameY_;
						
						int skyBottom_ = centerY + cameraTile + baseSize * cameraTileY / (frameY_ - 51) - skyTop_;
						
						g.setColor(color);
						g.fillRect(0, skyTop_, screenWidth, skyBottom_);
					}
					
					// Clouds
					if (cloudImage != null) {
						// After a large camera jump every cloud is placed anew.
						boolean moccasinInvisible = ((lastCameraUnit != -1) && (abs(cameraUnit - lastCameraUnit) > screenWidth));
						
						// Each entry packs the world x in the high 16 bits and the depth in the
						// low 16; the arithmetic shift keeps a negative x.
						for (int j = 0; j < stars.length; ++j) {
							int starX = stars[j] >> 16;
							
							int starY = stars[j] & 0xFFFF;
							
							int x_ = computeScaled(true, starX - cameraUnit, starY) + centerX + cameraTick;
							
							int y_ = centerY + cameraTile + computeScaled(false, cameraTileY, starY);
							
							// A cloud is replaced once it lies more than half a screen left of the
							// edge, or after a jump; only those within -10 to screenWidth are
							// drawn.
							if (x_ > -(screenWidth >> 1) && !moccasinInvisible) {
								if (x_ > -10 && x_ < screenWidth) {
									// Cloud frames are 8 pixels wide.
									final int frame_ = starY % (cloudImage.getWidth() >> 3);
									
									// The 8 by 8 clip shows one frame of the strip; the frame
									// comes from the depth, so each cloud keeps it.
									g.setClip(x_, y_, 8, 8);
									
									g.drawImage(cloudImage, x_ - (frame_ * 8), y_, (Graphics.LEFT | Graphics.TOP));
								}
							} else {
								// Place the cloud again: depth in the low half, position in the high half.
								stars[j] = 256 + nextRandom(1180);
								
								// The shift covers the whole sum, as + binds tighter than <<.
								// After a jump the cloud lands from half a screen left to the
								// right edge, otherwise one to two screens right, converted to
								// world units at its depth. x must fit in 16 bits.
								if (moccasinInvisible) stars[j] += (cameraUnit + computeProportion(true, -(screenWidth >> 1) + nextRandom(screenWidth + (screenWidth >> 1)), stars[j]) << 16);
								else stars[j] += (cameraUnit + computeProportion(true, screenWidth + nextRandom(screenWidth), stars[j]) << 16);
							}
						}
						
						g.setClip(0, 0, screenWidth, screenHeight);
						
						// lastCameraUnit starts at -1, which turns off the jump test on the first
						// frame.
						lastCameraUnit = cameraUnit;
					}
					
					// Silhouette
					if (silhouetteImage != null) {
						Image face_ = silhouetteImage;
						
						int scaledY = centerY + cameraTile + baseSize * cameraTileY / 768;
						
						// The silhouette scrolls as if at depth 768; starting at minus the
						// remainder keeps the tiles seamless.
						for (int scaledX = -(computeScaled(true, cameraUnit, 768) % face_.getWidth()); scaledX < screenWidth; scaledX += face_.getWidth()) {
							screenGraphics.drawImage(face_, scaledX, scaledY, (Graphics.LEFT | Graphics.TOP));
						}
					}
				}
				
				Image img = (flat_ ? groundImage : skyImage);
				
				if (img != null) {
					for (int x = -(stageProgress[i] % img.getWidth()); x < screenWidth; x += img.getWidth()) {
						screenGraphics.drawImage(img, x, rootY - img.getHeight(), (Graphics.LEFT | Graphics.TOP));
					}
				}
			}
				break;
			
			default:
				break;
		}
	}
	
	/**
	 * Moves a unit's sprite, together with the sprites attached to it, and
	 * registers its box for the tracked units.
	 */
	private static void drawUnit(int in, int idx, int x, int y) {
		int j = in;
		
		if (idx < globalVars[48]) {
			// Attached sprites move by the unit's delta, keeping their offsets to it.
			int offsetX = x - getSpriteValue(j, 0x04);
			
			int offsetY = y - getSpriteValue(j, 0x05);
			
			for (int f = 0; f < queueStepFrames.length; ++f) {
				if (queueStepFrames[f] == idx) {
					int ent = queueProgress[f];
					
					if (queueTargetBits[ent] != null && !queueSegmentBits[f])
						moveSprite(ent, getSpriteValue(ent, 0x04) + offsetX, getSpriteValue(ent, 0x05) + offsetY);
				}
			}
		}
		
		moveSprite(in, x, y);
		
		if (idx >= minTrackedUnit && idx <= maxTrackedUnit) {
			int h_ = getSpriteValue(j, 0x09);
			
			int w_ = getSpriteValue(j, 0x08);
			
			// The box is centered on x with its bottom at y; the id keeps its low 24 bits and
			// carries the 0x4000000 tag.
			addTouchRegion(idx & 0xFFFFFF | 0x4000000, x - (w_ >> 1), y - h_, w_, h_);
		}
	}
	
	/**
	 * Rounds up to a multiple of 24: 50 gives 72, 48 stays 48. Negative values round toward zero,
	 * e.g. -5 gives 0.
	 */
	private static int roundUpTo24(int value) {
		return value / 24 * 24 + (value % 24 > 0 ? 24 : 0);
	}
	
	// Frees memory before large images are loaded.
	private static void releaseImages() {
		animData = null;
		tileImages = frameImages = null;
		backBuffer = bufferImage = null;
		sceneBuffer = cacheImage = null;
		bufferGraphics = null;
		cacheGraphics = null;
	}
	
	/**
	 * Both ends inclusive; bit i lives in word i >>> 5, so usedTileIds must reach b.
	 */
	private static void markRange(int a, int b) {
		for (int i = a; i <= b; ++i) {
			usedTileIds[i >>> 5] |= (1 << (i & 31));
		}
	}
	
	/**
	 * Marks the tiles of the given map area whose ids lie in [tileA, tileB],
	 * shifted by tileId.
	 */
	private static void markRegion(int dx, int dy, int w, int h, int tileA, int tileB, int tileId) {
		// The area is clipped to the map; ids come from getTileId, so they already include any
		// current shift.
		int x0 = dx, x1 = dx + w, y0 = dy, y1 = dy + h;
		
		if (dx < 0) x0 = 0;
		
		if (x1 > fontId) x1 = fontId;
		
		if (dy < 0) y0 = 0;
		
		if (y1 > fillMode) y1 = fillMode;
		
		for (int x = x0; x < x1; ++x) {
			for (int y = y0; y < y1; ++y) {
				for (int z = 0; z < 3; ++z) {
					final int k = getTileId(x, y, z);
					
					if (k >= 0 && k >= tileA && k <= tileB) {
						final int m = k + tileId;
						usedTileIds[m >>> 5] |= (1 << (m & 31));
					}
				}
			}
		}
	}
	
	/**
	 * Load the level resources.
	 */
	private static void loadTileImages() {
		tileImageNeeded = null;
		
		assetsReady = false;
		
		System.gc();
		
		// Load the tile collision definition file
		openResource("/tiles.bin");
		
		animData = loadBytes((String) null, 0);
		
		boolean restored = false;
		
		String loadedStrTPat = currentResource;
		if (inputStream == null || resourceReadOffset == -1 || !loadedStrTPat.equals(currentResource)) {
			openResource(loadedStrTPat);
			
			restored = true;
		}
		
		// Record count; image 0 is not kept, so there is one image fewer.
		final int o7_count = resourceOffsets.length - 1;
		
		if (restored) closeResource();
		
		tileImages = frameImages = new Image[o7_count - 1];
		
		// Each image holds 7 strips of 24 pixels.
		if (stripOffsets == null) {
			// stripOffsets packs the image index in the high 16 bits and the strip row in the low:
			// n = 9 gives image 1, row 48. Built on the first call only, it keeps that size.
			final int i = frameImages.length * 7;
			
			if (i > 0) {
				layerOffsets = stripOffsets = new int[i];
				
				for (int n = 0; n < i; ++n) {
					stripOffsets[n] = (n / 7 << 16) + (n % 7) * 24;
				}
			}
		}
		
		// Only the images used by the map or marked tiles are loaded.
		for (int n = 0; n < frameImages.length; ++n) {
			int i = n;
			
			// Built once, while n is 0.
			if (tileImageNeeded == null) {
				tileImageNeeded = new boolean[frameImages.length];
				
				for (int m = 0; m < frameImages.length; ++m)
					tileImageNeeded[m] = false;
				
				// Look up the tiles without the id shift.
				int p_tileReplaceOldMin = tileShiftMin;
				int p_tileReplaceOldMax = tileShiftEnd;
				
				// An empty range, 32767 up to 0, turns the shift off, so flags follow the ids
				// stored in the map.
				tileShiftMin = 32767;
				tileShiftEnd = 0;
				
				for (int x = 0; x < fontId; ++x) {
					for (int y = 0; y < fillMode; ++y) {
						for (int z = 0; z < 3; ++z) {
							int tileId = getTileId(x, y, z);
							
							if (tileId >= 0) {
								tileImageNeeded[stripOffsets[tileId] >>> 16] = true;
							}
						}
					}
				}
				
				tileShiftMin = p_tileReplaceOldMin;
				tileShiftEnd = p_tileReplaceOldMax;
				
				// Ids 0 to 724 are checked, so usedTileIds needs 23 words and stripOffsets at least 725
				// entries, that is 104 images.
				for (int m = 0; m < 725; ++m) {
					if ((usedTileIds[m >>> 5] & (1 << (m & 31))) != 0) {
						tileImageNeeded[stripOffsets[m] >>> 16] = true;
					}
				}
			}
			
			if (tileImageNeeded[i]) {
				// Image 0 is the empty one, so images start at 1.
				frameImages[n] = loadImage(null, n + 1, 0, -1);
			}
		}
		
		closeResource();
		
		assetsReady = true;
		
		System.gc();
	}
	
	private static int getTileId(int x, int y, int z) {
		// Three bytes per cell, one per layer, row-major: cell (2, 1) in a 10-wide map starts 36
		// bytes in.
		int offset_ = tileLayerOffset + ((y * fontId + x) * 3) + z;
		
		int tabIdx = (saveData[offset_] & 0xFF) - 1;
		
		if (tabIdx == -1) // empty cell
			return -1;
		
		offset_ = tileTableOffset + (tabIdx << 1);
		
		// Tile table entries are two bytes, big-endian.
		int tileId = ((saveData[offset_] & 0xFF) << 8) | (saveData[offset_ + 1] & 0xFF);
		
		// Shift the id when the cell is marked.
		if (tileId >= tileShiftMin && tileId < tileShiftEnd) {
			// The shifted range is [tileShiftMin, tileShiftEnd).
			int tabIdx2 = (y * fontId + x);
			
			if ((shiftedCells[tabIdx2 >>> 5] & (1 << (tabIdx2 & 31))) != 0)
				tileId += tileShiftAmount;
		}
		
		return tileId;
	}
	
	/**
	 * Table index stored in the cell, without lookup or shift.
	 */
	private static int getRawTileId(int x, int y, int z) {
		int offset_ = tileLayerOffset + ((y * fontId + x) * 3) + z;
		
		return (saveData[offset_] & 0xFF) - 1;
	}
	
	private static int setTileId(int x, int y, int z, int id) {
		int offset_ = tileLayerOffset + ((y * fontId + x) * 3) + z;
		
		int prevTabIdx = (saveData[offset_] & 0xFF) - 1;
		
		// Stores a table index plus one; negative ids clear the cell. Index 255 would wrap to 0
		// and read as empty.
		saveData[offset_] = (byte) ((id >= 0) ? (id + 1) : 0);
		
		dirty3 = true;
		
		return prevTabIdx;
	}
	
	private static int getTileFlag(int x, final int in, final int z) {
		// Returns 1 when no table is loaded or the id is unknown, 2 for type 0, else 0.
		if (animData == null) return 1;
		
		int y = in;
		
		int idx_ = getTileId(x, y, z);
		
		if (idx_ < 0 || animData.length <= idx_) // undefined id
			return (1);
		
		switch (animData[idx_] & 0xFF) {
			case 0:
				return (2);
			
			default:
				return (0);
		}
	}
	
	/**
	 * Sets the range of tile ids that are shifted in marked cells.
	 */
	private static void setTileShift(int so, int tileN, int shift_) {
		tileShiftMin = so;
		// tileN is inclusive; the stored bound is exclusive.
		tileShiftEnd = tileN + 1;
		tileShiftAmount = shift_;
		
		dirty3 = true;
	}
	
	/**
	 * Sets or clears the shift mark of the cells in the given map area.
	 */
	private static void fillRegion(int x, int y, int w, int h, boolean set_) {
		// Clip to the map
		if (x < 0) {
			w += x;
			x = 0;
		}
		if (x + w > fontId) {
			w = (fontId - x);
		}
		if (y < 0) {
			h += y;
			y = 0;
		}
		if (y + h > fillMode) {
			h = (fillMode - y);
		}
		
		// If clipping leaves w or h at zero or below, no cell changes.
		for (int x_ = x; x_ < x + w; ++x_) // Column
		{
			for (int y_ = y; y_ < y + h; ++y_) // Line
			{
				// One bit per cell, in the same row-major order getTileId reads.
				int tabIdx2 = (y_ * fontId + x_);
				
				if (set_) {
					shiftedCells[tabIdx2 >>> 5] |= (1 << (tabIdx2 & 31));
				} else {
					shiftedCells[tabIdx2 >>> 5] &= ~(1 << (tabIdx2 & 31));
				}
			}
		}
		
		dirty3 = true;
	}

    private static int maxEnemyIndex;
    private static short[] objectIds;
    private static int glowFrame;
    private static int orderCount;
    private static int currentMapId;
    private static Image sheetImage;
    private static int[] saveSlots = { 1579319, 1966636, 1054222, 4857090 };
    private static int[] drawOrder = new int[50];
    // Per object: dirty tile rectangle packed as x, y, width, height (16 bits each), or -1.
    private static long[] spriteDirtyRects = new long[373];
    private static boolean[] spriteDrawn = new boolean[373];
    private static int clipCount = 0;
    private static int[] dirtyIds = new int[0];
    private static Image[] tileImages;
    // Per tile frame: image index in the high 16 bits, x offset in the low 16 bits.
    private static int[] layerOffsets;
    // Per tile: bit 0, 1 and 2 mark layers 0, 1 and 2 as already drawn.
    private static byte[][] terrainFlags;
    private static int currentLayer;
    private static int previousMapLayer;
    private static int previousTileNbr1;
    private static int previousTileNbr2;
    private static int[] clipResult = new int[4];
    private static short[][][] mapLayers;
    private static String appName;
    private static short[][] enemyArrays;
    private static int renderRangeLeft;
    private static int renderRangeTop;

    private static void redrawSprite(int id) {
        if (getSpriteField(id, 3) < 0) {
            return;
        }
        // Clearing bit 0x80 lets setDirtyRect queue this object again the next time it changes.
        setSpriteValue(id, 3, getSpriteValue(id, 3) & ~0x80);
        short[] data = enemyArrays[id];
        short frame = data[0];
        short posX = data[frame + 6];
        short posY = data[frame + 7];
        short spriteWidth = data[frame + 8];
        short spriteHeight = data[frame + 9];
        // Pixel bounds become whole 24-pixel tiles: posX 30 and width 40 give tileX 1 and a last
        // column of 69 / 24 = 2, so tilesWide is 2.
        int tileX = posX / 24;
        int tileY = posY / 24;
        int tilesWide = (posX + spriteWidth - 1) / 24 - tileX + 1;
        int tilesHigh = (posY + spriteHeight - 1) / 24 - tileY + 1;
        long rect;
        if ((rect = spriteDirtyRects[id]) != -1L) {
            // Merge with the rectangle that is already pending.
            short rectLeft = (short) ((rect & ~0xffffffffffffL) >> 48);
            short rectTop = (short) ((rect & 0xffff00000000L) >> 32);
            short rectWidth = (short) ((rect & ~0xffffL) >> 16);
            short rectHeight = (short) (rect & 0xffffL);
            int right = tileX + tilesWide >= rectLeft + rectWidth ? tileX + tilesWide : rectLeft + rectWidth;
            int bottom = tileY + tilesHigh >= rectTop + rectHeight ? tileY + tilesHigh : rectTop + rectHeight;
            tileX = tileX <= rectLeft ? tileX : (int) rectLeft;
            tileY = tileY <= rectTop ? tileY : (int) rectTop;
            tilesWide = right - tileX;
            tilesHigh = bottom - tileY;
        }
        // Each field is masked to 16 bits and read back through a short cast, so a negative tile
        // coordinate survives the round trip: tileX -1 is stored as 0xffff and unpacked as -1
        // again.
        spriteDirtyRects[id] = ((((((long) (tileX & 0xffff) << 16) + (tileY & 0xffff)) << 16) + (tilesWide & 0xffff)) << 16)
                + (tilesHigh & 0xffff);
        int flags;
        // The background under the sprite is repainted first without the top layer, then the
        // sprite, then only layer 2 on top of it, so the top layer always covers the sprite.
        // Objects with bit 1 set in field 2 get neither background pass.
        if (((flags = getSpriteField(id, 2)) & 1) == 0) {
            drawTileArea(tileX, tileY, tilesWide, tilesHigh, tileX * 24 - dirtyOriginX, tileY * 24 - dirtyOriginY,
                    true, true, id);
        }
        drawSprite(backGraphics, id, false);
        // Marks the object as drawn, so a later background repaint over it will queue it for
        // redrawing.
        spriteDrawn[id] = true;
        if ((flags & 1) == 0) {
            drawTileArea(tileX, tileY, tilesWide, tilesHigh, tileX * 24 - dirtyOriginX, tileY * 24 - dirtyOriginY,
                    false, false, id);
        }
    }

    private static void setDirtyRect(int id, int x, int y, int width, int height) {
        if (getSpriteField(id, 3) < 0) {
            return;
        }
        // Four -1 values skip the pixel-to-tile conversion and clear the stored rectangle.
        if (x == -1 && y == -1 && width == -1 && height == -1) {
            spriteDirtyRects[id] = -1L;
            return;
        }
        long rect = spriteDirtyRects[id];
        int tileX = x / 24;
        int tileY = y / 24;
        int tilesWide = (x + width - 1) / 24 - tileX + 1;
        int tilesHigh = (y + height - 1) / 24 - tileY + 1;
        if (rect != -1L) {
            // Merge with the rectangle that is already pending.
            short rectLeft = (short) ((rect & ~0xffffffffffffL) >> 48);
            short rectTop = (short) ((rect & 0xffff00000000L) >> 32);
            short rectWidth = (short) ((rect & ~0xffffL) >> 16);
            short rectHeight = (short) (rect & 0xffffL);
            int right = tileX + tilesWide >= rectLeft + rectWidth ? tileX + tilesWide : rectLeft + rectWidth;
            int bottom = tileY + tilesHigh >= rectTop + rectHeight ? tileY + tilesHigh : rectTop + rectHeight;
            tileX = tileX <= rectLeft ? tileX : (int) rectLeft;
            tileY = tileY <= rectTop ? tileY : (int) rectTop;
            tilesWide = right - tileX;
            tilesHigh = bottom - tileY;
        }
        spriteDirtyRects[id] = ((((((long) (tileX & 0xffff) << 16) + (tileY & 0xffff)) << 16) + (tilesWide & 0xffff)) << 16)
                + (tilesHigh & 0xffff);
        // The merged area still has to be drawn, so the object counts as not drawn until
        // redrawSprite runs.
        spriteDrawn[id] = false;
        // Bit 0x80 marks the object as already queued, so each id sits in dirtyIds at most once
        // until redrawSprite clears the bit.
        if ((getSpriteValue(id, 3) & 0x80) == 0) {
            setSpriteValue(id, 3, getSpriteValue(id, 3) | 0x80);
            if (dirtyIds.length <= clipCount) {
                int[] oldStack = dirtyIds;
                // The stack grows ten entries past the current count, keeping the existing ids in
                // order.
                int newLength = clipCount + 10;
                int[] newStack = new int[newLength];
                System.arraycopy(oldStack, 0, newStack, 0, min(oldStack.length, newLength));
                dirtyIndices = dirtyIds = newStack;
            }
            dirtyIds[clipCount++] = id;
        }
    }

    private static void updateDirtyRect(int id) {
        // Fields 6 to 9 of the collision data are read as pixel x, y, width and height.
        setDirtyRect(id, getSpriteValue(id, 6), getSpriteValue(id, 7), getSpriteValue(id, 8),
                getSpriteValue(id, 9));
    }

    // Intersects the area of the given size at the origin with the second rectangle.
    private static int[] intersectRects(int x1, int y1, int width1, int height1, int x2, int y2, int width2,
            int height2) {
        int[] result;
        (result = clipResult)[0] = 0;
        result[1] = 0;
        result[2] = 0;
        result[3] = 0;
        if (width1 > 0 && width2 > 0 && height1 > 0 && height2 > 0) {
            if (width1 + 0 <= x2) {
                return result;
            }
            if (x2 + width2 <= 0) {
                return result;
            }
            if (height1 + 0 <= y2) {
                return result;
            }
            if (y2 + height2 <= 0) {
                return result;
            }
            // Example: width1 240 with x2 -10 and width2 48 gives x 0 and width 38. x2 230 gives x
            // 230 and width 240 - 230 = 10.
            result[0] = x2 < 0 ? 0 : x2;
            result[1] = y2 < 0 ? 0 : y2;
            result[2] = x2 > 0 ? width1 + 0 - x2 : x2 + width2;
            if (result[2] > width1) {
                result[2] = width1;
            }
            if (result[2] > width2) {
                result[2] = width2;
            }
            result[3] = y2 > 0 ? height1 + 0 - y2 : y2 + height2;
            if (result[3] > height1) {
                result[3] = height1;
            }
            if (result[3] > height2) {
                result[3] = height2;
            }
            return result;
        }
        return result;
    }

    private static void drawRegion(int tileX, int tileY, int tilesWide, int tilesHigh, int screenX, int screenY,
            boolean allLayers) {
        drawTileArea(tileX, tileY, tilesWide, tilesHigh, screenX, screenY, true, false, -1);
    }

    private static void drawTileArea(int tileX, int tileY, int tilesWide, int tilesHigh, int screenX, int screenY,
            boolean allLayers, boolean skipTopLayer, int objectId) {
        int[] visible;
        if ((visible = intersectRects(0, 0, bufferWidth, bufferHeight, screenX, screenY, tilesWide * 24,
                tilesHigh * 24))[2] > 0 && visible[3] > 0) {
            // When the area starts left of or above the buffer, the visible part begins further
            // into the map, so the first column and row are shifted by the clipped pixels divided
            // by 24.
            int startCol = tileX - (screenX - visible[0]) / 24;
            int startRow = tileY - (screenY - visible[1]) / 24;
            int left = visible[0];
            int top = visible[1];
            int cols = visible[2] / 24;
            int rows = visible[3] / 24;
            Graphics g;
            (g = backGraphics).setColor(-16777216);
            int[] frames = layerOffsets;
            for (int row = startRow; row < startRow + rows; row++) {
                int y = top + (row - startRow) * 24;
                int x = left;
                int clipY = 0;
                if (y < 0) {
                    clipY = y;
                }
                int col = startCol;
                while (col < startCol + cols) {
                    int clipX = 0;
                    if (x < 0) {
                        clipX = x;
                    }
                    if (col >= 0 && col < mapColumns && row >= 0 && row < mapRows) {
                        // Only layer 2 is drawn when allLayers is false. A layer whose
                        // terrainFlags bit is set is not drawn again until resetMap clears it.
                        layers: for (int layer = allLayers ? 0 : 2; layer < 3; layer++) {
                            // Skip layers that are already drawn on this tile.
                            switch (layer) {
                                case 0:
                                    if ((terrainFlags[col][row] & 1) != 0) {
                                        continue;
                                    }
                                    break;
                                case 1:
                                    if ((terrainFlags[col][row] & 2) != 0) {
                                        continue;
                                    }
                                    break;
                                case 2:
                                    if ((terrainFlags[col][row] & 4) == 0) {
                                        break;
                                    }
                                    continue;
                                default:
                                    break;
                            }
                            // With skipTopLayer, layer 2 is left for a later pass that draws it
                            // over the sprite.
                            if (!skipTopLayer || layer != 2) {
                                // While repainting under one object, lower layers are skipped on
                                // tiles covered by another visible object (bit 1 clear, bit 8 set
                                // in field 2) unless isBefore(objectId, other) holds.
                                if (allLayers && skipTopLayer && objectId != -1) {
                                    short[] ids = activeIndices;
                                    for (int k = 0; k < activeCount2; k++) {
                                        int flags;
                                        if (objectId != ids[k] && ((flags = getSpriteField(ids[k], 2)) & 1) == 0
                                                && (flags & 8) != 0 && canWalkOn(ids[k], col, row)
                                                && !isBefore(objectId, ids[k])) {
                                            continue layers;
                                        }
                                    }
                                }
                                // When the top layer goes over one object, tiles covered by
                                // another object on the current layer are skipped where
                                // isBefore(objectId, other) holds.
                                if (!skipTopLayer && objectId != -1 && layer == 2) {
                                    short[] ids = activeIndices;
                                    for (int k = 0; k < activeCount2; k++) {
                                        short other = ids[k];
                                        int flags;
                                        if (objectId != other && ((flags = getSpriteField(other, 2)) & 1) == 0
                                                && (flags & 8) != 0 && getSpriteField(other, 1) == currentLayer
                                                && canWalkOn(other, col, row) && isBefore(objectId, other)) {
                                            continue layers;
                                        }
                                    }
                                }
                                // In a plain region repaint, the top layer is skipped wherever any
                                // live object on the current layer overlaps the tile. Ids -1 and
                                // -2 are skipped as empty slots.
                                if (allLayers && layer == 2 && objectId == -1) {
                                    short[] ids = activeIndices;
                                    for (int k = 0; k < activeCount2; k++) {
                                        short other;
                                        int flags;
                                        if ((other = ids[k]) != -1 && other != -2 && enemyArrays[other] != null
                                                && ((flags = getSpriteField(other, 2)) & 1) == 0 && (flags & 8) != 0
                                                && getSpriteField(other, 3) >= 0
                                                && getSpriteField(other, 1) == currentLayer
                                                && canWalkOn(other, col, row)) {
                                            continue layers;
                                        }
                                    }
                                }
                                int tile = getTileId(col, row, layer);
                                // A missing ground tile is filled with colour 0 and still counts
                                // as drawn. Other negative values draw nothing and set no flag.
                                if (layer == 0 && tile == -1) {
                                    terrainFlags[col][row] |= 1;
                                    setClipAndSave(g, clipX, clipY, bufferWidth - clipX, bufferHeight - clipY);
                                    intersectClip(g, x, y, 24, 24);
                                    g.setColor(0);
                                    g.fillRect(x, y, 24, 24);
                                } else if (tile >= 0) {
                                    int image = frames[tile] >>> 16;
                                    int offset = frames[tile] & 0xffff;
                                    setClipAndSave(g, clipX, clipY, bufferWidth - clipX, bufferHeight - clipY);
                                    intersectClip(g, x, y, 24, 24);
                                    switch (layer) {
                                        case 0:
                                            terrainFlags[col][row] |= 1;
                                            break;
                                        case 1:
                                            terrainFlags[col][row] |= 2;
                                            break;
                                        case 2:
                                            terrainFlags[col][row] |= 4;
                                            break;
                                        default:
                                            break;
                                    }
                                    // The tile image is shifted left by the offset and clipped to
                                    // the 24-pixel cell: offset 48 places the frame starting 48
                                    // pixels into the image in the cell. Anchor 20 is TOP | LEFT.
                                    g.drawImage(tileImages[image], x - offset, y, 20);
                                }
                            }
                        }
                    }
                    col++;
                    x += 24;
                }
            }
            if (allLayers && !skipTopLayer) {
                // Objects drawn over the repainted area have to be redrawn as well.
                short[] ids = activeIndices;
                int areaX = dirtyOriginX + left;
                int areaY = dirtyOriginY + top;
                int areaWidth = cols * 24;
                int areaHeight = rows * 24;
                int count = activeCount2;
                for (int k = 0; k < count; k++) {
                    if (objectId != ids[k] && ids[k] != -1) {
                        short[] data;
                        short frame = (data = enemyArrays[ids[k]])[0];
                        // Only objects already drawn are queued again; others are still waiting in
                        // dirtyIds.
                        if (spriteDrawn[ids[k]] && data != null && data.length > 0 && data[frame] != -1) {
                            short posX = data[frame + 6];
                            short posY = data[frame + 7];
                            short spriteWidth = data[frame + 8];
                            short spriteHeight = data[frame + 9];
                            int right = roundUpTo24(posX + spriteWidth);
                            int bottom = roundUpTo24(posY + spriteHeight);
                            // Sprite bounds are snapped to the tile grid: posX 50 becomes 48.
                            int snappedX = posX / 24 * 24;
                            int snappedY = posY / 24 * 24;
                            int snappedWidth = right - snappedX;
                            int snappedHeight = bottom - snappedY;
                            // The snapped bounds are tested one pixel wider on every side before
                            // the object is queued for redrawing.
                            if (rectsIntersect(areaX, areaY, areaWidth, areaHeight, snappedX - 1, snappedY - 1,
                                    snappedWidth + 2, snappedHeight + 2)) {
                                setDirtyRect(ids[k], snappedX, snappedY, snappedWidth, snappedHeight);
                            }
                        }
                    }
                }
            }
            // Later drawing must not inherit the last tile's clip.
            setClipRect(g, 0, 0, bufferWidth, bufferHeight);
            return;
        }
    }

    private static boolean canWalkOn(int id, int col, int row) {
        short[] data;
        if ((data = enemyArrays[id]) == null) {
            return false;
        }
        short frame = data[0];
        // The sprite's pixel rectangle is tested against the 24-by-24 cell of the tile. An object
        // without data never matches.
        if (data.length > 0 && data[frame] != -1
                && rectsIntersect(col * 24, row * 24, 24, 24, data[frame + 6], data[frame + 7], data[frame + 8],
                        data[frame + 9])) {
            return true;
        }
        return false;
    }

    private static void trackCurrentMapLayer(int mapLayer, int tileNbr1, int tileNbr2) {
        // Starts a screen shake: its length in ms and its start and end strength in percent, with a
        // vibration as long.
        levelDelay = mapLayer;
        baseDepth = mapLayer;
        fadeStep = tileNbr1;
        fadeMax = tileNbr2;
        vibrateFor(mapLayer);
    }

    private static boolean isNotReady() {
        // True while the shake started by trackCurrentMapLayer is still running.
        if (levelDelay > 0) {
            return true;
        }
        return false;
    }

    private static void resetMap() {
        // Clearing every drawn-layer bit makes the next pass repaint all tiles. The rows of
        // terrainFlags are taken to have equal length.
        for (int col = 0; col < terrainFlags.length; col++) {
            for (int row = 0; row < terrainFlags[0].length; row++) {
                terrainFlags[col][row] = 0;
            }
        }
    }

    private static void resetMap(int col, int row, int width, int height) {
        int[] area;
        // The area is first clipped to the map, so out-of-range columns and rows are ignored. An
        // empty result changes nothing.
        if ((area = intersectRects(0, 0, mapColumns, mapRows, col, row, width, height))[2] > 0 && area[3] > 0) {
            for (int rCol = area[0]; rCol < area[0] + area[2]; rCol++) {
                for (int rRow = area[1]; rRow < area[1] + area[3]; rRow++) {
                    terrainFlags[rCol][rRow] = 0;
                }
            }
            return;
        }
    }


    private static int activeSpriteCount;
    private static short[] activeSprites;
    private static int spriteSlotCount;
    private static short[] spriteSlots;
    private static short[] spriteQueue;
    private static short[] spriteLayers;
    private static int colorMask;
    private static int targetId;
    private static int pendingLoad;
    private static int levelProgress;
    private static int eventCount;
    private static int eventIndex;
    private static int[] tileColorsC = {5662910, 16720978, 1054222, 12469762};
    private static boolean[] visibleFlags = new boolean[50];
    private static long[] cacheStamps = spriteDirtyRects;
    private static boolean[] cacheValid = spriteDrawn;
    private static int dirtyCount = 0;
    private static int[] dirtyIndices = new int[0];
    private static int[] tileSpriteIds;
    private static int[] tileFlagBits;
    private static int minDepth;
    private static int maxDepth;
    private static short mapColumns;
    private static short mapWidthPx;
    private static short mapHeightPx;
    private static Graphics sceneGraphics;
    private static int shakeAmount = 10;
    private static boolean needsRedraw;
    private static boolean bufferReady;
    private static int tileGridWidth;
    private static int tileGridHeight;
    private static int viewportWidth;
    private static int viewportHeight;
    private static int halfViewportWidth;
    private static int halfViewportHeight;
    private static int playerX;
    private static int playerY;
    private static int drawOffsetX = 0;
    private static int drawOffsetY = 0;
    private static int clipOffsetX = 0;
    private static int clipOffsetY = 0;
    private static int cellOriginX;
    private static int cellOriginY;
    private static int maxMoveSteps = 4;
    private static byte[][] tileOccupancy;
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
    private static int dirtyOriginX;
    private static int dirtyOriginY;
    private static long elapsedMillisA;
    private static long elapsedMillisB;

    /**
     * Redraws the scene and scrolls it toward the camera target. An elapsed value of -1 means
     * rebuild only: nothing moves, and the call also clears paused.
     */
    // Forces a full redraw: the scene buffer is rebuilt and the frame cleared on the next paint.
    private static void refreshScreen() {
        needsRedraw = true;
    }

    private static void updateCamera(int elapsed) {
        Graphics backG = backGraphics;
        Graphics sceneG = sceneGraphics;
        boolean tilesMissing = tileImages == null;
        boolean buffersMissing = backBuffer == null | sceneBuffer == null;
        if (buffersMissing || needsRedraw || tilesMissing) {
            if (tilesMissing) {
                loadTileImages();
            }

            bufferReady = true;
            if (buffersMissing) {
                backgroundImage3 = backBuffer = null;
                backGraphics = null;
                sceneBuffer = null;
                sceneGraphics = null;
                // All four references are dropped before collecting, so the old images can be
                // reclaimed before two new full-size images are allocated.
                collectGarbage();
                collectGarbage();
                // Adds 48 px, one 24 px tile of margin on each side, so partly scrolled tiles at
                // the edges are already drawn.
                backgroundImage3 = backBuffer = Image.createImage(alignedWidth + 48, alignedHeight + 48);
                backGraphics = backBuffer.getGraphics();
                cameraWidth = bufferWidth = backBuffer.getWidth();
                cameraHeight = bufferHeight = backBuffer.getHeight();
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
            offsetX = clipOffsetX == 0 ? alignedWidth - viewLogicalWidth >> 1 : 0;
            offsetY = clipOffsetY == 0 ? alignedHeight - viewLogicalHeight >> 1 : 0;
            cameraOffsetX = dirtyOriginX = cellOriginX - 24;
            cameraOffsetY = dirtyOriginY = cellOriginY - 24;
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
            resetMap();
            System.currentTimeMillis();
            // If the map fits in the grid, drawing starts one tile before column 0 to fill the
            // left margin.
            int startCol = mapColumns > tileGridWidth ? playerX / 24 - 1 : -1;
            int startRow = mapRows > tileGridHeight ? playerY / 24 - 1 : -1;
            drawRegion(startCol, startRow, tileGridWidth + 2, tileGridHeight + 2, 0, 0, true);
            Thread.yield();
            System.currentTimeMillis();
            if (elapsed == -1) {
                paused = false;
            }

            sceneG.drawImage(backBuffer, 0, 0, 20);
        }

        cameraOffsetX = dirtyOriginX = cellOriginX - 24;
        cameraOffsetY = dirtyOriginY = cellOriginY - 24;
        forceRedrawCells = false;
        resetMap();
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
                backgroundImage3 = backBuffer = sceneBuffer;
                Graphics graphics = backGraphics = sceneGraphics;
                sceneBuffer = oldBack;
                sceneGraphics = oldBackG;
                setClipRect(graphics, 0, 0, bufferWidth, bufferHeight);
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
                cameraOffsetX = dirtyOriginX = cellOriginX - 24;
                cameraOffsetY = dirtyOriginY = cellOriginY - 24;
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

                    resetMap(startCol, startRow, cols, rowCount);
                    drawRegion(startCol, startRow, cols, rowCount, 0, destY, true);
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

                    resetMap(startCol, rowStart, colCount, rows);
                    drawRegion(startCol, rowStart, colCount, rows, destX, 0, true);
                    forceRedrawCells = true;
                }
            }

            System.currentTimeMillis();
        }

        short[] sprites = activeIndices;
        int spriteCount = activeCount2;
        long[] stamps = cacheStamps;

        for (int i = 0; i < clipCount; ++i) {
            int slot;
            if ((slot = dirtyIndices[i]) >= 0) {
                // Packed as x:16 | y:16 | width:16 | height:16, in tiles
                long packed = stamps[slot];
                // Marks the stamp as consumed. Together with the -1 index written below, this
                // makes each dirty entry redraw only once.
                stamps[slot] = -1L;
                // Each field is taken from its 16 bits and sign-extended through the short cast,
                // so a negative left or top survives decoding.
                short left = (short) ((packed & ~0xffffffffffffL) >> 48);
                short top = (short) ((packed & 0xffff00000000L) >> 32);
                int width = (short) ((packed & ~0xffffL) >> 16);
                int height = (short) (packed & 0xffffL);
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
                drawRegion(left, top, width, height, pixelX, top * 24 - dirtyOriginY, true);
                dirtyIndices[i] = -1;
            }
        }

        clipCount = 0;

        for (int i = 0; i < spriteCount; ++i) {
            short sprite = sprites[i];
            // A sprite is redrawn when its cache entry is invalid, after a scroll repaint, or when
            // both flag bits are set.
            if (!cacheValid[sprite] || forceRedrawCells || (getSpriteValue(sprite, 3) & 0x80) != 0 && (getSpriteField(sprite, 2) & 8) != 0) {
                redrawSprite(sprite);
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
            focusScreenX = getSpriteValue(focusEntity, 4) + adjustedX - dirtyOriginX;
            focusScreenY = getSpriteValue(focusEntity, 5) + adjustedY - dirtyOriginY;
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
            setProgress(65);
            saveData = mapData = loadBytes("/maps.bin", level);
            setProgress(77);
            activeLevel = currentOwner = currentLayer = controlledEntity = currentLevel = level;
            levelDelay = 0;
            stopVibration();
            fontId = mapColumns = (short) ((mapData[0] & 255) << 8 | mapData[1] & 255);
            fillMode = mapRows = (short) ((mapData[2] & 255) << 8 | mapData[3] & 255);
            cursorId = mapWidthPx = (short) (mapColumns * 24);
            cardId = mapHeightPx = (short) (mapRows * 24);
            short tileCount = (short) ((mapData[4] & 255) << 8 | mapData[5] & 255);
            tileTableOffset = mapHeaderSize = 6;
            tileLayerOffset = mapDataOffset = 6 + (tileCount << 1);
            terrainFlags = tileOccupancy = new byte[mapColumns][mapRows];
            resetMap();
            viewportWidth = (short) alignedWidth;
            viewportHeight = (short) alignedHeight;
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
            usedTileIds = tileSpriteIds = new int[23];
            // One bit per cell, rounded up: a 20 by 15 map needs 300 bits, which is 10 ints.
            shiftedCells = tileFlagBits = new int[(mapColumns * mapRows + 31) / 32];
            // Starts min and max at opposite extremes, so the first depth seen sets both.
            minDepth = 32767;
            maxDepth = 0;
            setProgress(82);
            startScript(14, true, -1, false);
            setProgress(95);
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

            clipCount = 0;
            // tileImages was cleared above, so the first pass loads tiles and builds buffers. The
            // second pass draws again after the active sprites are collected.
            updateCamera(-1);
            collectActive();
            resetMap();
            updateCamera(-1);
            long now = System.currentTimeMillis();
            // The load time is added to both elapsed counters and the reference time is reset, so
            // the next frame's delta leaves out the load.
            int loadTime = (int) (now - lastTimeMillis);
            totalPlayTime += (long) loadTime;
            elapsedTime += (long) loadTime;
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
            if (((pendingMapData[0] & 255) << 8 | pendingMapData[1] & 255) == mapColumns) {
                if (((pendingMapData[2] & 255) << 8 | pendingMapData[3] & 255) == mapRows) {
                    int offset = 6 + (((pendingMapData[4] & 255) << 8 | pendingMapData[5] & 255) << 1);
                    byte[] previous = mapData;
                    saveData = mapData = pendingMapData;
                    pendingMapData = previous;
                    tileLayerOffset = mapDataOffset = offset;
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
        int boxOffsetX = getSpriteField(entity, 9);
        int boxOffsetY = getSpriteField(entity, 10);
        int boxWidth = getSpriteField(entity, 11);
        int boxHeight = getSpriteField(entity, 12);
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
        if (getSpriteField(entity, 1) != currentLevel) {
            return false;
        } else if ((getSpriteField(entity, 2) & 1) != 0) {
            return false;
        } else {
            int col = getSpriteValue(entity, 4) / 24;
            if (col >= 0 && col < mapColumns) {
                int row = getSpriteValue(entity, 5) / 24;
                if (row >= 0 && row < mapRows) {
                    return getTileId(col, row, 2) >= 0;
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
        int centerX = getSpriteValue(entity, 4) + getSpriteField(entity, 9) + getSpriteField(entity, 11) / 2;
        int centerY = getSpriteValue(entity, 5) + getSpriteField(entity, 10) + getSpriteField(entity, 12) / 2;
        int facing = getSpriteField(entity, 4);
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
        // markerColor unless it equals 64764, otherwise from the focus entity's facing, and 0 when
        // there is no focus entity.
        initCamera(focusEntity, true, pendingAction != -1 ? directionOffset(targetId) : (markerColor != 64764 ? markerColor : focusEntity >= 0 ? directionOffset(getSpriteField(focusEntity, 4)) : 0));
    }

    private static void updateCameraBounds(int entity) {
        short[] data = entityTable[entity];
        short base = data[0];
        if (data != null && data.length > 0 && data[base] != -1) {
            setDirtyRect(entity, data[base + 6], data[base + 7], data[base + 8], data[base + 9]);
        }
    }
    private static int entryCount;
    private static int extraBonus;
    /**
     * −1 means no entity is focused.
     */
    private static int focusedEntity = -1;
    private static int bufferOffset;
    private static int frameTick;
    private static int progressValue = 0;
    private static int[] paletteColors = {1579319, 1966636, 1054222, 4857090};
    /**
     * slotIds, slotTargets and slotSources are parallel arrays indexed by slot, with up to 50
     * slots.
     */
    private static int[] slotIds = new int[50];
    private static int slotCursor;
    private static int[] specialSlotInfo = new int[4];
    private static int[] slotTargets = new int[50];
    private static int[] slotSources = new int[50];
    private static int[][] slotLayers = new int[4][];
    private static int[] slotVectors;
    private static int chargeLevel;
    private static int stepValue;
    /**
     * Starts at −1; handleEntityEvent action 3 counts up from here.
     */
    private static int triggerCount = -1;
    private static int pendingIndex = -1;
    private static int resourceDepth = 0;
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
    private static byte difficulty = 0;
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
    private static int entityCursor;
    private static Image[] fontImages;
    private static String[] fontChars;
    private static int[][] fontGlyphData;
    private static int[][] fontGlyphMetrics;
    private static short[] fontSpacings;
    private static short[] fontHeights;
    private static boolean[] fontSingleCharKeys;
    private static boolean[] fontHasKerning;
    private static int[][][] fontKerning;
    private static int[] fontStyles;

    private static void handleEntityEvent(int entity, int type, int event) {
        // Types 46 and 71 fire effect 19 on events 0 and 1 and still go through the rest of the
        // handling.
        if (type == 46 || type == 71) {
            if (event == 0) {
                setFlag(19, false, false);
            }
            if (event == 1) {
                setFlag(19, true, false);
            }
        }
        // Removal comes before any other handling. The entry is nulled, so loops over entities,
        // such as broadcastToEntities, skip it from then on.
        if (event == -1 && getSpriteValue(entity, 2) <= 0 && (getSpriteValue(entity, 3) & 0x20) != 0) {
            removeSprite(entity);
            entities[entity] = null;
            return;
        }
        boolean anchored = (getSpriteField(entity, 2) & 0x200) != 0;
        if (!anchored && event == -1 && getSpriteValue(entity, 2) == 0) {
            // A tracked entity that dies frees its slot instead of playing an animation
            for (int slot = 0; slot < 12; slot++) {
                if (slotEntities[slot] == entity) {
                    updateEntityAnim(slotEntities[slot]);
                    slotEntities[slot] = -1;
                    return;
                }
            }
        }
        switch (getSpriteField(entity, 5)) {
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
                    if (isAfterBoundary(index) && (specialSlotInfo[index - constants[46]] >> 16 & 0xffff) == 1024) {
                        setSpriteField(entity, 5, 2);
                    } else {
                        setSpriteField(entity, 5, 0);
                    }
                    updateEntityAnim(entity);
                    return;
                }
                break;
            case 3:
                if (anchored) {
                    if (event == -1) {
                        setSpriteField(entity, 5, 0);
                        updateEntityAnim(entity);
                        if (!getFlag(27)) {
                            triggerCount++;
                            return;
                        }
                    } else if (event == 1) {
                        // triggerCount starts at −1 and rises once per action-3 event −1 while
                        // flag 27 is clear. Completion therefore needs three such events first:
                        // −1, 0, 1, 2.
                        if (triggerCount == 2) {
                            markVisible(entity);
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
                                    setSpriteField(other, 5, 1);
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
                    setSpriteField(entity, 5, 0);
                    updateEntityAnim(entity);
                }
                break;
            default:
                break;
        }
    }

    private static void spawnParticles(int type, int source, int slot) {
        // The loop runs from nextRandom(5) down to 0 inclusive, so it makes one more particle than
        // nextRandom(5) returns.
        for (int count = nextRandom(5); count >= 0; count--) {
            int x = getSpriteValue(source, 6);
            int y = getSpriteValue(source, 7);
            // Particles spread over the source's box, with values 6 and 7 as the origin and 8 and
            // 9 as the random range.
            int created = addSprite(type, null, x + nextRandom(getSpriteValue(source, 8)), y + nextRandom(getSpriteValue(source, 9)));
            markSpriteFlag(created, 32, true);
            int createdSlot = addSlot(created, true);
            // slotSources links each particle's slot back to the slot that spawned it.
            slotSources[createdSlot] = slot;
        }
    }

    private static void broadcastToEntities(int message) {
        for (int entity = 0; entity < entities.length; entity++) {
            if (entities[entity] != null) {
                updateSprite(entity, message);
            }
        }
    }

    private static void loadAssets() {
        walkAnimations = (short[][][]) readArray3(openStream("/walkAnimations.bin", -1), 2, 2);
        spriteDefs = commandTemplates = entityTemplates = objectTemplates = (short[][]) readArray2(openStream("/objectTemplates.bin", -1), 2, 2);
        for (int template = 0; template < objectTemplates.length; template++) {
            short[] data = objectTemplates[template];
            if (data.length > 0) {
                // Word 0 of every non-empty template is overwritten with the template's own index.
                data[0] = (short) template;
            }
        }
        animBankIds = loadBytes("/animBanks.bin", 0);
        spriteFrames = animHeaders = new short[373][];
        frameFlags = animFlags = new byte[373][];
        frameIndex = animOffsets = new int[808];
        frameBytes = animFrameBytes = new byte[954];
        // animOffsets[0] holds the animation count. Entries base + anim (1 to 373) hold each
        // animation's start, and data is appended from 374 on. partOffsets uses the same layout.
        // These fixed sizes must fit the contents of anims.bin.
        animOffsets[0] = 373;
        frameBase = animOffsetsBase = 1;
        frameIndexCount = animOffsetsNext = 374;
        frameDataCount = animOffsetsUsed = 0;
        frameStarts = partOffsets = new int[4206];
        frameData = partData = new short[79886];
        partOffsets[0] = 373;
        partBase = partOffsetsBase = 1;
        partIndexCount = partOffsetsNext = 374;
        partDataCount = partDataUsed = 0;
        cachedBanks = animBanks = new short[24][];
        bankImages = new Image[24];
        bankCount = 0;
        queueTargetBits = enemyArrays = entityData = entityTable = entities = new short[16][];
        entityCount = 0;
        entityCursor = 0;
        cameraOffsetY = 0;
        cameraOffsetX = 0;
        cameraWidth = viewWidth = screenWidth;
        cameraHeight = viewHeight = screenHeight;
        assetsReady = false;
        System.gc();
        openResource("/anims.bin");
        for (int anim = 0; anim < 373; anim++) {
            readSprite(openStream(null, anim), animBankIds[anim]);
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
            readFrame(bank, loadImage(null, index, 0, 0), openStream(null, index + 1));
            closeResource();
        }
        // lastTimeMillis is reset on every call, whether the bank was cached or not.
        lastTimeMillis = System.currentTimeMillis();
        return animBanks[bank];
    }

    private static void initEntity(int entity, int type, boolean flag, int width, int height, boolean queue) {
        setSpriteField(entity, 1, type);
        int state = getSpriteField(entity, 2);
        if (flag) {
            state |= 2;
        } else {
            state &= ~2;
        }
        // Bits 8 and 0x40 are always cleared here, so the focus attach in updateEntityAnim never
        // runs from this call.
        state = state & ~8 & ~0x40;
        setSpriteField(entity, 2, state);
        boolean anchored = (state & 0x200) != 0;
        if (!anchored) {
            setSpriteField(entity, 13, getSpriteField(entity, 13) & ~4 & ~0x100);
        }
        if (getSpriteField(entity, 3) >= 0) {
            updateEntityAnim(entity);
        }
        if (!anchored) {
            if (getSpriteField(entity, 3) >= 0) {
                int boundsX = getPartCoord(entity, 0, 0);
                int boundsY = getPartCoord(entity, 0, 1);
                int boundsWidth = getPartCoord(entity, 0, 2);
                int boundsHeight = getPartCoord(entity, 0, 3);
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
                setSpriteField(entity, 9, boundsX);
                setSpriteField(entity, 10, boundsY);
                setSpriteField(entity, 11, boundsWidth);
                setSpriteField(entity, 12, boundsHeight);
            } else {
                // Entities without an animation bank take their box from the given width and
                // height at their position.
                int x = getSpriteValue(entity, 4);
                int y = getSpriteValue(entity, 5);
                setSpriteValue(entity, 6, x);
                setSpriteValue(entity, 7, y);
                setSpriteValue(entity, 8, width);
                setSpriteValue(entity, 9, height);
                setSpriteField(entity, 9, 0);
                setSpriteField(entity, 10, 0);
                setSpriteField(entity, 11, width);
                setSpriteField(entity, 12, height);
            }
        }
        if (queue) {
            entries[frameCount++] = (short) entity;
        }
    }

    private static void updateEntityAnim(int entity) {
        int bankId = getSpriteField(entity, 3);
        if (bankId >= 0) {
            updateCameraBounds(entity);
            int action = getSpriteField(entity, 5);
            int direction = getSpriteField(entity, 4);
            int anim = -1;
            if (bankId < walkAnimations.length && direction < walkAnimations[bankId].length
                    && action < walkAnimations[bankId][direction].length
                    && (anim = walkAnimations[bankId][direction][action]) != -1) {
                // Animation numbers are stored as shorts, and masking keeps numbers above 32767
                // non-negative. An out-of-range index or a −1 entry leaves anim at −1.
                anim &= 0xffff;
            }
            initSprite(entity, anim);
            if (action == 0) {
                // Idle timers add nextRandom(21), so they differ between entities.
                scaleSprite(entity, -(90 + nextRandom(21)));
            }
            int state = getSpriteField(entity, 2);
            if (action == 7 && (state & 0x10) != 0) {
                // Action 7 with bit 0x10 uses a fixed timer of −200 instead.
                scaleSprite(entity, -200);
            }
            if ((state & 0x400) != 0) {
                setPartMirror(entity, 1, false);
            }
            if (effectType != -1 && (state & 0x40) != 0) {
                animateSprite(entity);
            }
        }
    }

    private static void renderEntityImage(int entity) {
        int left = getSpriteValue(entity, 6);
        int top = getSpriteValue(entity, 7);
        int width = getSpriteValue(entity, 8);
        int height = getSpriteValue(entity, 9);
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
        int x = getSpriteValue(entity, 4);
        int y = getSpriteValue(entity, 5);
        moveSprite(entity, x - left, y - top);
        drawSprite(graphics, entity, false);
        moveSprite(entity, x, y);
        cameraOffsetX = savedOffsetX;
        cameraOffsetY = savedOffsetY;
        setSource(image, 0, 0, image.getWidth(), image.getHeight());
    }

    private static void updateParts(int entity, int value) {
        int partCount = getPartCount(entity);
        boolean changed = false;
        // Part 0 is skipped.
        for (int part = 1; part < partCount; part++) {
            changed |= setPartPosition(entity, part, 0, value);
        }
        int flags;
        // Flag 4 is set and the entity refreshed once, and only when some part changed while the
        // flag was clear.
        if (changed && ((flags = getSpriteValue(entity, 3)) & 4) == 0) {
            setSpriteValue(entity, 3, flags | 4);
            updateCameraBounds(entity);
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
        glyphOffsets = fontGlyphData = new int[2][];
        advanceWidths = fontHeights = new short[2];
        fontFixedWidth = fontSingleCharKeys = new boolean[2];
        glyphAdvance = fontGlyphMetrics = new int[2][];
        fontAscent = fontSpacings = new short[2];
        fontHasKerning = new boolean[2];
        glyphKerning = fontKerning = new int[2][][];
        bufferArgb = drawColors = fontColors = new int[2];
        lineInfo = fontStyles = new int[2];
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
            charRanges = lastColorRuns = new int[runIndex << 1];
            System.arraycopy(runs, 0, charRanges, 0, charRanges.length);
        } else {
            charRanges = lastColorRuns = null;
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
        tileGridWidth = widthTiles = alignedWidth / 24;
        int h = screenHeight + 24 - 1;
        alignedHeight = h / 24 * 24;
        tileGridHeight = heightTiles = alignedHeight / 24;
    }

    private static int auxCounter;

    private static short[] slotMasks;

    private static short[] trackSlots;

    private static int pendingObject;

    private static int renderFrame;

    private static int[] aiBuffer;

    private static int idleFrames = 0;

    private static int hintState = -1;

    private static int lowerBarState = -1;

    private static boolean dirty = false;

    private static short cursorId;

    private static Image spriteSheet;

    private static int baseDepth;

    private static int fadeStep;

    private static int fadeMax;

    private static long[] timestamps;

    private static String appVersion;

    private static boolean isFirstRun = false;

    private static int exitCode = 0;

    /**
     * -1 means not paused; otherwise this holds the time the pause is counted from.
     */
    private static long pauseStart = -1L;

    /**
     * One bit per even achievement id, mapped by toBitIndex; id 0 is bit 0 and id 38 is bit 19.
     */
    private static int achievedMask = 0;

    /**
     * Achievement bits already reported. When it equals achievedMask there is nothing new to
     * report.
     */
    private static int reportedAchievements = 0;

    private static int bonusLevel = 0;

    private static int bonusCount = 0;

    private static int bonusTimer = 0;

    private static int bonusStreak = 0;

    private static int bonusTotal = 0;

    private static int gestureDY = 0;

    private static int bitsA = 0;

    private static int bitsB = 0;

    private static int bitsC = 0;

    private static int bitsD = 0;

    private static int pageCount = 0;

    private static boolean isMuted;

    private static boolean isFullscreen;

    private static boolean isPortrait;

    private static boolean isLandscape;

    private static int boundsLeft;

    private static int achievementStreak;

    private static int bestAchievementStreak = 0;

    private static boolean hasStreak3 = false;

    private static boolean hasStreak4 = false;

    private static boolean hasStreak5 = false;

    private static int shortPresses;

    private static int lastScoreClass;

    private static byte climate = 0;

    private static byte comboCount2;

    private static boolean isNight;

    private static byte pressCount;

    private static boolean isRaining = false;

    private static boolean hidden = false;

    private static boolean isFoggy;

    private static int lastSessionId;

    private static long startTime2;

    private static byte tapCount;

    private static boolean hadFourTaps;

    private static boolean exitRequested = false;

    private static boolean isWet = false;

    private static int creditsScrollY;

    private static long animStart = 0L;

    // The credits scroll runs: startCredits sets it, stopCredits and the end of the text clear it.
    private static boolean creditsRunning = false;

    private static boolean inMenu = false;

    private static char[] infoText = null;

    private static boolean isLabelShown = false;

    private static int[] lineLayout;

    private static int[] colOffsets;

    private static boolean needsPaint = false;

    private static boolean isHudVisible = false;

    private static int animPhase;

    private static int animElapsed;

    private static int animDuration;

    private static volatile boolean animDone;

    private static int animTargetY;

    private static int animOffsetY;

    private static int animStartOffset;

    private static int hoverX;

    private static int animSpan;

    private static int animDelta;

    private static long lastAnimTime;

    private static int anchorX;

    private static int anchorY;

    private static int doorCount;

    private static int heldKey;

    private static int pointerPosX;

    private static int pointerPosY;

    private static char[] charBuffer;

    private static boolean debugMode;

    private static int effectiveMode;

    private static int playingMusicIndex;

    private static int nextState;

    private static volatile int pauseFlags;

    private static long currentTime;

    /**
     * Runs one update for the resolved mode, then turns the touch point into held direction keys.
     * Returns true only when the mode ran its normal update.
     */
    private static boolean updateState(int delta)
    {
        showFocus = false;
        isShuffled = false;
        isRepeating = false;
        boolean handled;
        switch (gameState == 2 ? effectiveMode : gameState)
        {
        case 5:
            updateTransitions();
            handled = true;
            break;

        case 6:
            if (showFocus && focusEnabled)
            {
                anchorX = getSpriteValue(focusEntity, 4);
                anchorY = getSpriteValue(focusEntity, 5);
            }
            update2(delta);
            centerCamera(true);
            updateCamera(delta);
            updateTransitions();
            handled = true;
            break;

        case 7:
        {
            // In delegated mode with no active dialog the menu is not updated, and the frame
            // counts as not handled.
            boolean waiting = gameState == 2 && dialogActive == 0;
            if (!waiting)
                updateBattle(delta);
            updateTransitions();
            handled = !waiting;
            break;
        }

        case 8:
            // Run the transition animation until its duration has elapsed
            switch (animPhase)
            {
            case 0:
            case 1:
            case 2:
            case 6:
                // These loops block and repaint until the duration has elapsed. The first pass
                // only sets animElapsed to 1, so later passes take the branch that adds wall-clock
                // time.
                while (animElapsed < animDuration)
                {
                    if (animElapsed > 0)
                    {
                        animElapsed = (int) (animElapsed + (System.currentTimeMillis() - lastAnimTime));
                        lastAnimTime = System.currentTimeMillis();
                    }
                    else
                    {
                        animElapsed = 1;
                    }
                    repaintNow();
                }
                lastFrameTime = System.currentTimeMillis();
                animDone = true;
                break;

            case 3:
                while (animElapsed < animDuration)
                {
                    if (animElapsed > 0)
                    {
                        animElapsed = (int) (animElapsed + (System.currentTimeMillis() - lastAnimTime));
                        lastAnimTime = System.currentTimeMillis();
                        // Offset slides up by animSpan over the duration, capped at animSpan -
                        // animStartOffset. Target falls from animSpan + animDelta to animSpan.
                        // With span 100, delta 40, duration 400 and 200 elapsed: offset = -start +
                        // 50, target = 120.
                        animOffsetY = -animStartOffset + animSpan * animElapsed / animDuration;
                        animTargetY = animSpan + animDelta - animDelta * animElapsed / animDuration;
                        if (animOffsetY > animSpan - animStartOffset)
                            animOffsetY = animSpan - animStartOffset;
                        if (animTargetY < animSpan)
                            animTargetY = animSpan;
                    }
                    else
                    {
                        animElapsed = 1;
                    }
                    repaintNow();
                }
                lastFrameTime = System.currentTimeMillis();
                animDone = true;
                break;

            case 4:
                while (animElapsed < animDuration)
                {
                    if (animElapsed > 0)
                    {
                        animElapsed = (int) (animElapsed + (System.currentTimeMillis() - lastAnimTime));
                        lastAnimTime = System.currentTimeMillis();
                        // Both values slide down by the same step from hoverX, floored at
                        // -animStartOffset and 0.
                        int step = animSpan * animElapsed / animDuration;
                        animOffsetY = hoverX - animStartOffset - step;
                        animTargetY = hoverX - step;
                        if (animOffsetY < -animStartOffset)
                            animOffsetY = -animStartOffset;
                        if (animTargetY < 0)
                            animTargetY = 0;
                    }
                    else
                    {
                        animElapsed = 1;
                    }
                    repaintNow();
                }
                animDone = true;
                break;

            case 5:
                while (animElapsed < animDuration)
                {
                    if (animElapsed > 0)
                    {
                        animElapsed = (int) (animElapsed + (System.currentTimeMillis() - lastAnimTime));
                        lastAnimTime = System.currentTimeMillis();
                        // Both values rise by the same step, capped at 0 and hoverX.
                        int step = animSpan * animElapsed / animDuration;
                        animOffsetY = -animStartOffset + step;
                        animTargetY = step;
                        if (animOffsetY > 0)
                            animOffsetY = 0;
                        if (animTargetY > hoverX)
                            animTargetY = hoverX;
                    }
                    else
                    {
                        animElapsed = 1;
                    }
                    repaintNow();
                }
                animDone = true;
                break;

            default:
                animDone = true;
                break;
            }
            handled = false;
            break;

        default:
            handled = false;
            break;
        }

        // Push touch points near the edges off screen
        if (pointerPosX < 8)
            pointerPosX = -16;
        else if (pointerPosX > screenWidth - 8)
            pointerPosX = screenWidth + 16;

        if (pointerPosY < 8)
            pointerPosY = -16;
        else if (pointerPosY > screenHeight - 8)
            pointerPosY = screenHeight + 16;

        int dx = pointerPosX - focusScreenX;
        int dy = pointerPosY - focusScreenY;

        if (showFocus && focusEnabled)
        {
            // Manhattan distance, or horizontal distance only when isShuffled is set. Within 4 px
            // of the focus point, any held key is let go.
            int distance = Math.abs(dx);
            if (!isShuffled)
                distance += Math.abs(dy);

            if (distance <= 4)
            {
                releaseKey();
            }
            else if (heldKey == -3 && dx >= 0 || heldKey == -4 && dx <= 0 || heldKey == -1 && dy >= 0
                    || heldKey == -2 && dy <= 0 || heldKey == -9999)
            {
                int key;
                if ((key = directionFromDrag(dx, dy, true)) != heldKey)
                {
                    if (heldKey != -9999)
                        instance.keyReleased(heldKey);
                    instance.keyPressed(key);
                    heldKey = key;
                }
                else
                {
                    releaseKey();
                }
            }
            else
            {
                int entityX = getSpriteValue(focusEntity, 4);
                int entityY = getSpriteValue(focusEntity, 5);
                // The held key still points the right way. If the focused entity has not moved
                // since the anchor was taken, it counts as stuck.
                boolean stuck = anchorX == entityX && anchorY == entityY;
                if (isRepeating)
                    stuck = false;

                if (stuck)
                {
                    doorCount++;
                    int key;
                    if ((key = directionFromDrag(dx, dy, true)) != heldKey)
                    {
                        if (heldKey != -9999)
                            instance.keyReleased(heldKey);
                        instance.keyPressed(key);
                        heldKey = key;
                    }
                    else if (doorCount > 3)
                    {
                        releaseKey();
                    }
                }
                else
                {
                    // The entity moved, so the stuck counter resets and the anchor follows it.
                    doorCount = 0;
                    anchorX = entityX;
                    anchorY = entityY;
                }
            }
        }
        else if (heldKey != -9999 && focusScreenX != -1)
        {
            releaseKey();
        }
        return handled;
    }

    private static void handleAction(int action)
    {
        switch (action)
        {
        case 0:
            break;
        case 1:
            // State 1 advances only to the queued nextState.
            if (gameState == 1)
                gameState = nextState;
            break;
        case 2:
            break;
        case 3:
            break;
        case 4:
            break;
        case 6:
            break;
        case 7:
            break;
        case 8:
            if (isFirstRun)
            {
                stopSounds();
                saveConfig();
                resetScreen(7);
                resetScreen(-1);
                isFirstRun = false;
                // Failures to open the request are ignored so that resume() still runs.
                try { midlet.platformRequest(appVersion); } catch (Exception ignored) {}
                instance.resume();
            }
            break;
        default:
            break;
        }
    }


    private static void setPaused(boolean paused)
    {
        if (paused)
        {
            // Repeated pause calls keep the first pause start.
            if (pauseStart == -1L)
                pauseStart = lastFrameTime + 50L;
        }
        else
        {
            if (pauseStart != -1L)
            {
                // All stored timestamps shift by the pause length, so timers do not advance while
                // paused.
                long pauseTime = System.currentTimeMillis() - pauseStart;
                pauseStart = -1L;
                // A negative length (a resume within 50 ms) counts as 0, so the music restart,
                // the HUD flag and the menu toggle below still run.
                if (pauseTime < 0L)
                    pauseTime = 0L;

                if (timestamps != null)
                    for (int i = 0; i < timestamps.length; i++)
                        timestamps[i] += pauseTime;
            }

            if (playingMusicIndex != -1)
            {
                // The index is cleared before replaying, so the call starts with no track
                // recorded.
                int i = playingMusicIndex;
                playingMusicIndex = -1;
                playSoundEffect(i);
            }

            isHudVisible = true;
        }

        int state = gameState == 2 ? effectiveMode : gameState;
        // Both pausing and resuming toggle the menu in modes 6 and 7, unless debugMode is set.
        if ((state == 6 || state == 7) && !debugMode)
            toggleMenu(false);
    }

    private static void renderFrameAll()
    {
        removeTouchRegions(33554432);
        removeTouchRegions(50331648);
        removeTouchRegions(67108864);

        Graphics g = screenGraphics;

        switch (gameState == 2 ? effectiveMode : gameState)
        {

        case 0:
            if (animPhase == 100)
                paintScreen(g);
            break;

        case 3:
        {
            // Starts as an empty text. It is replaced only when flag 8 is set and infoText is
            // non-null.
            char[] loadText = new char[0];
            if ((visibilityFlags & 8) != 0)
            {
                if (infoText != null)
                    loadText = infoText;
            }
            else
            {
                computeAlignedSize();
            }

            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);

            int[] layout = fastWrapText(loadText, '\0', screenWidth, screenHeight, 0, 2, true);
            fontColors[0] = -9852928;
            // Centered on the screen via halving with >> 1.
            drawText(screenWidth >> 1, screenHeight >> 1,
                    16711935, 41, loadText, layout, null);

            paintOverlay(g);
            break;
        }

        case 5:
            g.setColor(2105376);
            g.fillRect(0, 0, screenWidth, screenHeight);

            drawTransitions();

            if (creditsRunning)
            {
                if (inMenu)
                {
                    inMenu = false;
                    startCredits(false);
                }

                lastFrameTime = System.currentTimeMillis();

                int saved = pushClip(screenGraphics);
                // The scrolling text is clipped to a band 30 px in from the top and bottom.
                setClipAndSave(screenGraphics, 0, 30, screenWidth, screenHeight - 60);
                drawText(24, creditsScrollY, 16711935, 1, charBuffer, lineLayout, colOffsets);
                popClip(screenGraphics, saved);

                if (animStart == 0L)
                    animStart = System.currentTimeMillis();

                // Scroll the text upward until it has fully passed
                if (-creditsScrollY > lineLayout[8])
                {
                    stopCredits();
                }
                else
                {
                    // Scrolls one pixel per 30 ms. For example, 95 ms since the clock moves the
                    // text up 3 px, and the clock advances 90 ms, keeping the 5 ms remainder.
                    long steps = (System.currentTimeMillis() - animStart) / 30L;
                    creditsScrollY = (int) (creditsScrollY - steps);
                    animStart += steps * 30L;
                }
            }

            if (animPhase == 100)
                paintScreen(g);

            if (needsPaint || exitRequested)
                drawHintBar();
            if (isLabelShown || isWet)
                drawLowerBar();
            break;

        case 6:
            if (!creditsRunning && animPhase != 100)
            {
                g = screenGraphics;
                int tx = -g.getTranslateX();
                int ty = -g.getTranslateY();

                if (backgroundImage3 != null)
                {
                    if (needsRedraw || levelDelay > 0)
                    {
                        needsRedraw = false;
                        g.setClip(-100, -100, 1000, 1000);
                        g.setColor(-16777216);
                        g.fillRect(tx, ty, screenWidth, screenHeight);

                        int sc = pushClip(g);
                        int rgtx = g.getTranslateX();
                        int rgty = g.getTranslateY();
                        g.setClip(-rgtx, -rgty, screenWidth, screenHeight);
                        g.setColor(-16777216);
                        g.fillRect(-rgtx, -rgty, screenWidth, 0);
                        g.fillRect(-rgtx, -rgty + screenHeight, screenWidth, 0);
                        popClip(g, sc);
                    }

                    g.setClip(tx, ty, screenWidth, screenHeight);
                    int backgroundy = cellOriginX - playerX + clipOffsetX;
                    int maplayery = cellOriginY - playerY + clipOffsetY;
                    backgroundy = backgroundy - (24 + offsetX);
                    maplayery = maplayery - (24 + offsetY);

                    // Screen shake
                    if (levelDelay > 0)
                    {
                        // Shake strength, as a percentage, moves from fadeStep toward fadeMax as
                        // levelDelay counts down from baseDepth. baseDepth must be non-zero here.
                        int shake2 = fadeStep + (fadeMax - fadeStep) * (baseDepth - levelDelay) / baseDepth;
                        // Amplitude is that percentage of an eighth of the screen, rounded up. For
                        // example, width 240 at 10% gives (30*10+99)/100 = 3 px.
                        int shake = (screenWidth / 8 * shake2 + 99) / 100;
                        backgroundy += nextRandom(shake * 2) - shake;
                        shake = (screenHeight / 8 * shake2 + 99) / 100;
                        maplayery += nextRandom(shake * 2) - shake;
                    }

                    // When cursorId or cardId is below the screen size, the screen is blacked and
                    // drawing is clipped to that extent. The clip starts 24 px past the image
                    // origin.
                    boolean needClip = cursorId < screenWidth || cardId < screenHeight;
                    if (needClip)
                    {
                        g.setColor(-16777216);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        int cx = 0, cy = 0, cw = screenWidth, ch = screenHeight;
                        if (cursorId < screenWidth) { cx = backgroundy + 24; cw = cursorId; }
                        if (cardId < screenHeight) { cy = maplayery + 24; ch = cardId; }

                        setClipAndSave(g, cx, cy, cw, ch);
                    }

                    // Anchor 20 is TOP | LEFT.
                    g.drawImage(backgroundImage3, backgroundy, maplayery, 20);
                    if (needClip)
                    {
                        setClipAndSave(g, 0, 0, screenWidth, screenHeight);
                    }
                }
                else
                {
                    g.setColor(-16777216);
                    g.fillRect(tx, ty, screenWidth, screenHeight);
                }

                for (int line = 0; line < 3; line++)
                {
                    char[] txt;

                    if ((txt = textLines[line]) != null)
                    {
                        // aiBuffer holds four ints per line: font, RGB colour, center x and y.
                        int base = line << 2;
                        int font = aiBuffer[base];
                        // Forced opaque by the 0xff alpha byte.
                        fontColors[font] = 0xff000000 | aiBuffer[base + 1];

                        int w = measureText(font, txt, 0, txt.length);
                        // Centered horizontally on x. The glyph span is lifted off y to get the
                        // draw position.
                        drawText(font, txt, 0, txt.length, aiBuffer[base + 2] - w / 2, aiBuffer[base + 3] - glyphSpan(font) + 1);
                    }
                }
            }

            paintFrame();
            drawTransitions();

            if (animPhase != 100)
            {
                if (needsPaint || exitRequested)
                    drawHintBar();
                if (isLabelShown || isWet)
                    drawLowerBar();
            }

            if (dirty && !creditsRunning)
                drawStatusPanel();

            if (animPhase == 100)
                paintScreen(g);
            break;

        case 7:
            // The frame is skipped while a transition (phase 100) has not finished.
            if (animRunning || animPhase != 100)
                paintFrame();

            drawTransitions();

            if (!animRunning && animPhase == 100)
            {
                paintScreen(g);
                break;
            }

            if (needsPaint || exitRequested)
                drawHintBar();
            if (isLabelShown || isWet)
                drawLowerBar();
            break;

        case 8:
            paintScreen(g);
            if (animPhase == 100)
                paintScreen(g);
            break;

        default:
            break;
        }

        // Counts rendered frames.
        exitCode++;
    }

    private static int computeSteps(int total, int reserved, int max)
    {
        // Rounds up to 60-unit steps, clamped to 1..max. For example, total 130 gives 3 and total
        // 0 gives 1.
        int steps = (total + 60 - 1) / 60;
        if (steps <= 0) return 1;
        if (steps > max) return max;
        return steps;
    }

    private static int toBitIndex(int index)
    {
        // Ids 0..38 map to bits 0..19. An odd id shares the bit of the even id below it, so 7 maps
        // to bit 3. Anything else gives -1.
        if (index >= 0 && index <= 38)
            return index / 2;
        return -1;
    }


    // Returns the first achievement earned but not yet reported, marking it reported
    private static int takeUnreportedAchievement()
    {
        if (reportedAchievements != achievedMask)
            for (int i = 0; i < 20; i++)
            {
                // Only even ids 0, 2, ..., 38 are checked.
                int id = 0 + (i << 1);
                int bit;
                if (isFlagSet(id)
                        && ((bit = toBitIndex(id)) != -1
                        ? (reportedAchievements & (1 << bit)) != 0
                        : false) == false)
                {
                    int bit2;
                    if ((bit2 = toBitIndex(id)) != -1)
                        reportedAchievements |= 1 << bit2;
                    saveConfig();
                    return id;
                }
            }
        return -1;
    }

    private static boolean isFlagSet(int index)
    {
        int bit;

        if ((bit = toBitIndex(index)) != -1)
            return (achievedMask & (1 << bit)) != 0;
        else
            return false;

    }

    private static void setFlag(int index)
    {
        int bit;
        if ((bit = toBitIndex(index)) != -1)
            achievedMask |= 1 << bit;
    }

    /**
     * Event 0 is checked at level end, 1 and 2 on their counters, and 3 on level end and other
     * events.
     */
    private static void updateAchievements(int event)
    {
        if (event == 0)
        {
            // Copies the per-level masks built by onEvent type 5.
            bonusLevel = gestureDY;
            bonusCount = bitsA;
            bonusTimer = bitsB;
            bonusStreak = bitsC;
            bonusTotal = bitsD;

            // 0x3fff is bits 0..13, the fourteen values type 5 can set.
            if (!isFlagSet(6) && (bonusLevel & 0x3fff) == 0x3fff)
                setFlag(6);

            if (!isFlagSet(8) && (pageCount & 0x2b77) == 0x2b77)
                setFlag(8);

            if (!isFlagSet(10) && hadFourTaps)
                setFlag(10);

            // The byte counters grow only when every earlier condition holds. The && short-circuit
            // stops them once the flag is set, so == 5 means the fifth qualifying pass.
            if (!isFlagSet(12) && isFoggy && isMuted && !isFullscreen && !isPortrait && !isLandscape && ++climate == 5)
                setFlag(12);

            if (!isFlagSet(14) && isFoggy && !isMuted && isFullscreen && !isPortrait && !isLandscape && ++difficulty == 5)
                setFlag(14);

            if (!isFlagSet(16) && isFoggy && !isMuted && !isFullscreen && isPortrait && !isLandscape && ++fontId2 == 3)
                setFlag(16);

            if (!isFlagSet(18) && hasStreak3)
                setFlag(18);

            if (!isFlagSet(20) && hasStreak4)
                setFlag(20);

            if (!isFlagSet(22) && hasStreak5)
                setFlag(22);

            if (isFoggy && !isFlagSet(24) && boundsLeft == 0 && lastScoreClass == 19)
                setFlag(24);

            if (isFoggy && !isFlagSet(26) && shortPresses <= 12 && lastScoreClass == 2)
                setFlag(26);

            if (isFoggy && !isFlagSet(28) && !isLandscape && lastScoreClass == 6)
                setFlag(28);

            if (isFoggy && !isFlagSet(34) && lastScoreClass == 9)
                setFlag(34);

            if (isFoggy && !isFlagSet(36) && !hidden && lastScoreClass == 9)
                setFlag(36);

            if (!isFlagSet(32) && lastSessionId >= 200)
                setFlag(32);

        }

        if (event == 1 && !isFlagSet(0) && comboCount2 >= 10)
            setFlag(0);

        if (event == 2)
        {
            if (!isFlagSet(2) && pressCount >= 8)
                setFlag(2);

            if (!isFlagSet(4) && !isNight)
                setFlag(4);
        }

        if (event == 3)
        {
            if (!isFlagSet(38) && isRaining)
                setFlag(38);

            // 14400000 ms is 4 hours since startTime2.
            if (!isFlagSet(30) && totalPlayTime - startTime2 >= 14400000L)
                setFlag(30);
        }
    }

    /**
     * Records gameplay events for achievements. Types that break instead of return, which are 1,
     * 18 and 21, also run the event-3 checks.
     */
    private static void onEvent(int type, int value, int extra)
    {
        switch (type)
        {
        case 0:
            pageCount = 0;
            boundsLeft = 0;
            shortPresses = 0;
            isMuted = false;
            isFullscreen = false;
            isPortrait = false;
            isLandscape = false;
            // Per-level stats reset. reportedAchievements is synced so that only achievements earned
            // after this point get reported.
            lastScoreClass = value;
            reportedAchievements = achievedMask;
            gestureDY = 0;
            bitsA = 0;
            bitsB = 0;
            bitsC = 0;
            bitsD = 0;
            achievementStreak = 0;
            hasStreak3 = false;
            hasStreak4 = false;
            hasStreak5 = false;
            tapCount = 0;
            hadFourTaps = false;
            return;

        case 1:
            // -1 marks the qualifying outcome. The event-0 checks run next, followed by the
            // event-3 checks.
            isFoggy = (value == -1);
            updateAchievements(0);
            break;

        case 2:
            achievementStreak = 0;
            return;

        case 3:
            // Value 1 extends the streak and the session count. Any other value counts toward
            // boundsLeft.
            if (value == 1)
            {
                achievementStreak++;
                lastSessionId++;
                return;
            }
            boundsLeft++;
            return;

        case 4:
            if (achievementStreak == 3) hasStreak3 = true;
            if (achievementStreak == 4) hasStreak4 = true;
            if (achievementStreak == 5) hasStreak5 = true;
            if (achievementStreak > bestAchievementStreak) bestAchievementStreak = achievementStreak;
            return;

        case 5:
        {
            // extra 0..13 maps to '1'..'>', since ':' through '>' follow '9', and each case uses
            // bit = extra. For any other extra the bit stays 0, so bit 0 is still set.
            int ch = extra + '1';
            int bit = 0;
            switch (ch)
            {
            case '1': isFullscreen = true; bit = 0; break;
            case '2': isFullscreen = true; bit = 1; break;
            case '3': isFullscreen = true; bit = 2; break;
            // hadFourTaps is set only when tapCount reaches exactly 4. Type 9 can lower tapCount,
            // but not below 0.
            case '4': isLandscape = true; if (++tapCount == 4) hadFourTaps = true; bit = 3; break;
            case '5': isFullscreen = true; bit = 4; break;
            case '6': isFullscreen = true; bit = 5; break;
            case '7': isFullscreen = true; bit = 6; break;
            case '8': isPortrait = true; bit = 7; break;
            case '9': isFullscreen = true; bit = 8; break;
            case ':': isFullscreen = true; bit = 9; break;
            case ';': isPortrait = true; bit = 10; break;
            case '<': isFullscreen = true; bit = 11; break;
            case '=': isPortrait = true; bit = 12; break;
            case '>': isFullscreen = true; bit = 13; break;
            default: break;
            }
            gestureDY |= (1 << bit);
            pageCount |= (1 << bit);
            // value selects which per-kind mask also gets the bit. Values outside 0..3 set only
            // the shared masks.
            switch (value)
            {
            case 0: bitsA |= (1 << bit); return;
            case 1: bitsB |= (1 << bit); return;
            case 2: bitsD |= (1 << bit); return;
            case 3: bitsC |= (1 << bit); break;
            default: break;
            }
            return;
        }

        case 6:
            return;

        case 7:
            isMuted = true;
            return;

        case 8:
            shortPresses++;
            return;

        case 9:
            if (tapCount > 0)
                tapCount--;
            return;

        case 10:
            reportedAchievements = achievedMask;
            isNight = false;
            pressCount = (byte) 0;
            comboCount2 = (byte) 0;
            return;

        case 11:
            updateAchievements(1);
            return;

        case 12:
            comboCount2++;
            return;

        case 13:
            reportedAchievements = achievedMask;
            pressCount = (byte) 0;
            return;

        case 14:
            updateAchievements(2);
            return;

        case 15:
            pressCount++;
            return;

        case 16:
            isNight = true;
            return;

        case 18:
            break;

        case 20:
            hidden = true;
            return;

        case 21:
            reportedAchievements = achievedMask;
            isRaining = true;
            break;

        default:
            return;
        }
        updateAchievements(3);
    }

  private static int keyRepeatCounter;
  private static int cursorLeft;
  private static int cursorTop;
  private static int cursorRight;
  private static int lastCursorRight;
  private static int[] fontColors = {5662910, 16720978, 1054222, 12469762};
  private static int atX;
  private static int atY;
  private static int menuColumnCount;
  private static int cursorPos;
  private static int lastMode = -1;
  private static int previousMode = -1;
  private static int columnIndex;
  private static int pendingMode = -1;
  private static boolean autoPlay = false;
  private static boolean autoShow = false;
  private static int animTick = 0;
  private static short coinBase;
  private static byte[] indexData;
  private static boolean cancelRequested = false;
  private static boolean enableBackground = false;
	// efeitos sonoros pre-carregados
  private static byte[][] sfxData;
  private static int lineWidth;
  private static int lineX;
  private static int lineY;
  private static int itemOffsetX;
  private static int menuStart;
  private static int lineCount;
  private static int caretPosition;
  private static int labelCount2;
  private static char[] nextLabel;
  private static char[] charHash = {'\u00a8'};
  private static char[] charCaret = {'\u00ac'};
  private static char[] charCloseBracket = {']'};
  private static int cursorY2;
  private static boolean showAllLabels = true;
  private static int layoutMode = 0;
  private static char[] hudChars;
  private static int[] sliderSteps;
  private static int[] sliderBounds;
  private static boolean isDragging;
  private static boolean busy = false;
  private static int scrollDirection;
  private static int scrollDelay;
  private static int colorPhase = 0;
  private static int pathIndex;
  private static int pathCount;
  private static int pathSpeed;
  private static int rowHeight;
  private static int itemHeight;
  private static boolean showScrollbar;
  private static int labelWidth;
  private static int valueAreaWidth;
  private static int valueIndent;
  private static int labelMax;
  private static int[] itemWidths;
  private static boolean compactMode = false;
  private static int savedLanguage = -1;
  private static Image backgroundImage4;
  private static Image bannerTop;
  private static Image bannerBottom;
  private static Image headerImage;
  private static Image footerImage;
  private static String[] manifestKeys = {"MIDlet-Version", "GET_MORE_GAMES_URL"};
  private static int currentLanguage = -1;
  private static char[][] itemLabels;
  private static boolean[] itemDisabled;
  private static int[] itemColors;
  private static byte[] itemTypes;
  private static short[] itemValues;
  private static int[] itemRanges;
  private static int itemCount;
  private static int visibleRows;
  private static int firstVisible;
  private static int labelPad;
  private static int recordCount;
  private static int exitKey;
  private static int targetRow;
  private static int currentSlot;
  private static short[] slotFlags;
  private static int[] drawColors;
  private static volatile int keyAction;

  private static void showTitle() {
    char[] toWrite = "www.gamestudio.example".toCharArray();
    int widthMax = viewLogicalWidth - 8 * 2 - 16 * 2 - abs(2);
    int textWidth = measureText(0, toWrite, 0, toWrite.length);
    logBuffer.setLength(0);
    appendText(149, false);
    replacePlaceholder(0, getAppProperty2("MIDlet-Version"));
    // alternative form used when the address is wider than the text area
    replacePlaceholder(1, textWidth <= widthMax ? toWrite : "www.\\gamestudio\\.example".toCharArray());
    extractColorRuns((char[]) null, -13312);
    // colOffsets takes the runs that extractColorRuns left in charRanges.
    colOffsets = charRanges;
  }

  private static void startCredits(boolean animated) {
    enableBackground = creditsRunning = true;
    if (animated) {
      animStart = 0L;
      creditsScrollY = viewLogicalHeight - 30;
    } else {
      animStart = System.currentTimeMillis();
    }

    showTitle();
    setMessage(getText(-2), 2, 524288);
    // Taken after setMessage, so the layout time falls before this mark.
    lastTimeMillis = System.currentTimeMillis();
  }

  private static void stopCredits() {
    enableBackground = creditsRunning = false;
    animStart = 0L;
    colOffsets = null;
  }

  /**
   * With on true, every slot except one free slot is claimed and its state stored, the free slot
   * runs script 23 alone, and then every stored state is put back. With on false, only a cancel is
   * requested. inMenu is set either way.
   */
  private static void toggleMenu(boolean on) {
    inMenu = true;
    if (on) {
      cancelRequested = false;
      int slot = findFreeThread();
      int thread = currentThread;
      int[] stateStore = new int[16];
      int i = 0;
      while (i < 16) {
        if (i != slot) {
          // saveThreadState works on currentThread, so currentThread must point at slot i before
          // each claim.
          currentThread = i;
          stateStore[i] = saveThreadState();
        }
        ++i;
      }
      startScript(23, false, slot, false);
      // run the free slot alone until it has finished
      do {
        try {
          // The loop ends only when slotFlags[slot] reaches zero. An exception thrown by a step is
          // dropped, and the slot is simply stepped again.
          runThreads(slot, 1);
        } catch (Exception ignored) {
        }
      } while (slotFlags[slot] != 0);
      // Restores the same fifteen slots that were claimed, skipping the free one, because only
      // those have an entry in stateStore.
      i = 0;
      while (i < 16) {
        if (i != slot) {
          restoreThreadState(stateStore[i]);
        }
        ++i;
      }
      // The claim loop overwrote currentThread, so the value saved before it is put back here.
      currentThread = thread;
      cancelRequested = false;
    } else {
      cancelRequested = true;
    }
  }

  private static boolean isAtMost(int a, int b) {
    return a <= b;
  }

  private static void releaseImages(int flags) {
    // Three different bits release the same image. The collector is run once after all the
    // releases.
    if ((flags & 0x4) != 0)
      backgroundImage4 = null;
    if ((flags & 0x100) != 0)
      backgroundImage4 = null;
    if ((flags & 0x200) != 0)
      backgroundImage4 = null;
    if ((flags & 0x10) != 0)
      headerImage = null;
    if ((flags & 0x8) != 0)
      buttonImage = null;
    if ((flags & 0x800) != 0)
      footerImage = null;
    if ((flags & 0x20) != 0) {
      bannerBottom = null;
      bannerTop = null;
    }
    if ((flags & 0x80) != 0)
      arrowImage = null;
    System.gc();
  }

  private static byte[] loadSample(int sfx) {
    int sfxType;
    // Only the low byte counts. Values below 44 come from /sfx.bin, cached in sfxData when loaded,
    // and the rest index /m.bin from 0, so 50 reads entry 6.
    if ((sfxType = (sfx & 0xff)) < 44) {
      if (sfxData == null || sfxData[sfxType] == null) {
        return loadBytes("/sfx.bin", sfxType);
      } else {
        return sfxData[sfxType];
      }
    } else {
      return loadBytes("/m.bin", sfxType - 44);
    }
  }

  private static void loadTitle() {
    loadText(openStream("/t.bin", 1));
  }

  private static void loadLanguageTexts(int index) {
    // Entry 1 of /t.bin holds the title text, so the languages' texts start at entry 2.
    loadText(openStream("/t.bin", index + 2));
    infoText = getText(144);
    savedLanguage = currentLanguage;
    // The footer is reloaded only when one is already held.
    if (footerImage != null) {
      footerImage = loadImage(String.valueOf(getLocalizedText(0)), getTextFlag(0), 0, 0);
    }
  }

  private static void loadIcons(int w) {
    if ((w & 0x40) != 0) frameImage = iconImage2 = loadImage("/m2.bin", 1, 0, 0);
    if ((w & 0x80) != 0) arrowImage = loadImage("/m2.bin", 0, 0, 0);
  }

  private static void setMessage(char[] msg, int align, int showBelow) {
    layoutMode = align;
    updateLabel(true);
    layoutHint(firstRun);
    charBuffer = msg;
    // A null message clears the layout and returns before labelPad and the placement are updated,
    // so both keep their earlier values.
    if (msg == null) {
      lineLayout = null;
      return;
    }
    switch (align) {
      case 2:
        boolean iterate = true;
        boolean withTitle = false;
        // At most two passes. The first wraps at full width. If the text does not reach its end
        // inside the height, the second pass wraps again with abs(2) taken off the width, and then
        // the loop stops.
        while (iterate) {
          if ((showBelow & 0x80000) != 0) {
            // The 0x80000 form gives a height of 100000, so the whole text fits in one layout, and
            // the narrower retry width is not used here.
            lineLayout = fastWrapText(msg, '\0', viewLogicalWidth - 8 * 2 - 16 * 2, 100000, 0, glyphOffset(0) + 1, true);
          } else if ((showBelow & 0x20000) == 0) {
            lineLayout = fastWrapText(msg, '\0', viewLogicalWidth - 8 * 2 - 16 * 2 - (withTitle ? abs(2) : 0), viewLogicalHeight - 8 * 2 - getMenuHeight(), 0, glyphOffset(0) + 1, true);
          } else {
            lineLayout = fastWrapText(msg, '\0', viewLogicalWidth - 8 * 2 - 16 * 2 - (withTitle ? abs(2) : 0), viewLogicalHeight - rowHeight - 2 - 8 * 2 - getMenuHeight(), 0, glyphOffset(0) + 1, true);
          }
          if (withTitle || !iterate) {
            iterate = false;
          } else {
            iterate = (withTitle = !isTextEnd(lineLayout));
          }
        }
        scrollMessage(msg);
        break;
      case 0:
      case 3:
        lineLayout = fastWrapText(msg, '\0', viewLogicalWidth - 8 * 2, viewLogicalHeight >> 1, 0, 0, true);
        cursorY2 = -1;
        break;
      case 1:
        lineLayout = fastWrapText(msg, '\0', viewLogicalWidth - 8 * 2 - 16 * 2 - abs(2), (viewLogicalHeight - 30) / 3, 0, glyphOffset(0) + 1, true);
        scrollMessage(msg);
        break;
    }
    // This overwrites the -1 set for styles 0 and 3. Every style leaves cursorY2 equal to entry 14
    // of the layout.
    cursorY2 = lineLayout[14];
    labelPad = showBelow;
    applyLayout(align);
  }

  private static void scrollMessage(char[] msg) {
    lineCount = 0;
    caretPosition = 0;
    // Steps forward to the end to count the lines, then steps back lineCount times to return to
    // the start. For example, three forward steps give lineCount 4 and four backward steps.
    while (!isTextEnd(lineLayout)) {
      layoutLine(msg, lineLayout);
      ++lineCount;
    }
    for (int i = ++lineCount; 0 < i; --i) {
      layoutAllLines(msg, lineLayout);
    }
  }

  private static void buildHint(int labelId1, int labelId2, boolean reIndex) {
    isDragging = reIndex;
    boolean copied;
    StringBuffer resultText = null;
    StringBuffer sb = new StringBuffer();
    if (labelId1 != -1) {
      sb.append(getText(labelId1));
    }
    // -1 means the text is absent. The separator is added only when both texts are present.
    copied = labelId1 != -1 && labelId2 != -1;
    if (copied) {
      sb.append(", ");
    }
    if (labelId2 != -1) {
      sb.append(getText(labelId2));
    }
    resultText = sb;
    hudChars = null;
    if (0 < resultText.length()) {
      hudChars = new char[resultText.length()];
      resultText.getChars(0, resultText.length(), hudChars, 0);
      hudChars = extractColorRuns(hudChars, -16731968);
      // With no runs found, one run covering the whole text is used in the fixed colour.
      if (charRanges == null) {
        charRanges = new int[2];
        charRanges[0] = resultText.length();
        charRanges[1] = -16731968;
      }
      sliderSteps = charRanges;
    }
    if (hudChars != null) {
      // A width of 10000 keeps the hint on one line. Entry 5 is then replaced by the measured
      // width.
      sliderBounds = fastWrapText(hudChars, '\0', 10000, 1000, 0, 2, true);
      sliderBounds[5] = measureText(0, hudChars, 0, hudChars.length);
    }
    pathIndex = 0;
    pathCount = -1;
    pathSpeed = 20;
    layoutHeights();
  }

  private static void applyLayout(int style) {
    switch (style) {
      case 1:
        lineWidth = viewLogicalWidth - 8 * 2;
        lineHeight = lineLayout[7] + 4 * 2;
        // The box is raised to at least menuStart high when entry 2 of the layout is below entry
        // 0.
        if (lineLayout[2] < lineLayout[0] && lineHeight < menuStart) {
          lineHeight = menuStart;
        }
        // The shift binds looser than the minus, so this centres the box: (240 - 224) >> 1 = 8 on
        // a 240 wide view.
        lineX = viewLogicalWidth - lineWidth >> 1;
        // Keeps a 30 pixel band free under the box.
        lineY = viewLogicalHeight - lineHeight - 30;
        return;
      case 2:
        // The 0xf0000 bits of labelPad choose the placement. Every branch returns, so nothing
        // falls into case 3.
        switch (labelPad & 0xf0000) {
          case 0:
            lineWidth = viewLogicalWidth - 8 * 2;
            lineHeight = lineLayout[7] + 4 * 2;
            if (lineLayout[2] < lineLayout[0] && lineHeight < menuStart) {
              lineHeight = menuStart;
            }
            lineX = viewLogicalWidth - lineWidth >> 1;
            lineY = viewLogicalHeight - lineHeight - 30;
            return;
          case 0x20000:
            lineWidth = viewLogicalWidth - 8 * 2;
            lineHeight = viewLogicalHeight - rowHeight - 8 * 2 - getMenuHeight();
            lineY = getMenuHeight() + 4 * 2 + (viewLogicalHeight + rowHeight - 8 * 2 - getMenuHeight() - lineHeight >> 1);
            lineX = 8;
            return;
          case 0x40000:
            lineWidth = viewLogicalWidth - 30;
            lineHeight = lineLayout[7];
            lineY = 15;
            lineX = 15;
            return;
          default:
            lineWidth = lineLayout[5];
            lineHeight = lineLayout[7];
            lineX = viewLogicalWidth - lineWidth >> 1;
            lineY = viewLogicalHeight - lineHeight - 30;
            return;
        }
      case 3:
        lineWidth = viewLogicalWidth - 8 * 2;
        lineHeight = menuStart;
        lineX = viewLogicalWidth - lineWidth >> 1;
        lineY = viewLogicalHeight - lineHeight - 30;
        break;
      default:
        break;
    }
  }

  private static void handleKey(int key, int state) {
    switch (state) {
      case 0: {
        cursorY2 -= key;
        // In state 0 the key state is reset only when labelPad is 3 and the action is 1 or 3, and
        // cursorY2 then goes back to 0. Any other action returns with the key state untouched.
        if ((labelPad == 3) && (keyAction == 1 || keyAction == 3)) {
          cursorY2 = 0;
        } else {
          return;
        }
        break;
      }
      case 2: {
        // This exit returns before resetKeyState, unlike the page steps below.
        if (keyAction == exitKey || (busy && keyAction == 14)) {
          menuDone = true;
          exitAll = true;
          return;
        }
        if (keyAction != 9 && keyAction != 10 && keyAction != 3 && keyAction != 1) {
          return;
        }
        // Actions 9, 10 and 3 page forward and action 1 pages back. At the last page, 3 ends the
        // text with exitAll false, while 9 and 10 set it true.
        boolean next = keyAction != 1;
        if (next && isTextEnd(lineLayout)) {
          menuDone = true;
          exitAll = keyAction == 9 || keyAction == 10;
          break;
        }
        if (next) {
          layoutLine(charBuffer, lineLayout);
          // caretPosition stays within 0 to lineCount.
          if (caretPosition < lineCount) {
            ++caretPosition;
          }
        } else {
          layoutAllLines(charBuffer, lineLayout);
          if (0 < caretPosition) {
            --caretPosition;
          }
        }
        applyLayout(state);
        System.currentTimeMillis();
        // -1 marks recordCount as unset, so only the first page step stores entry 14.
        if (recordCount == -1) {
          recordCount = lineLayout[14];
        }
        break;
      }
      default: {
        return;
      }
    }
    resetKeyState();
  }

  private static void paintItems() {
    if (itemLabels == null)
      return;
    Graphics g = screenGraphics;
    if (labelPad != 3 && hasScroll) {
      paintMenu(g);
    }
    if (labelPad != 3) {
      if (charBuffer != null) {
        paintTiles(g, 1, 12, lineX, lineY, lineWidth, rowHeight);
        drawColors[0] = statusColor;
        drawText(lineX, lineY + 2, 16711935, 1, charBuffer, lineLayout, null);
      }
      paintTiles(g, 0, 3, lineX, lineY + rowHeight - 1, lineWidth, lineHeight - rowHeight + 1);
      // labelPad 1 lays the items out as a grid, 3 shows only the two-button score bar, and any
      // other value shows a scrolling list.
      if (labelPad != 1 && activeSlider > cursorPos + firstVisible - 1) {
        firstVisible = activeSlider - (cursorPos - 1);
      }
      // scroll until the target row is inside the visible rows
      while (true) {
        if (columnIndex >= firstVisible + cursorPos) {
          firstVisible++;
        } else if (columnIndex < firstVisible) {
          firstVisible--;
        } else {
          break;
        }
      }
      int row = 0;
      int column = 0;
      int highlightX = lineX + (compactMode ? 18 : 8);
      int highlightWidth = lineWidth - (compactMode ? 36 : 16);
      for (int i = labelPad == 1 ? 0 : firstVisible; i < (labelPad == 1 ? itemCount : firstVisible + cursorPos); i++) {
        int item = i;
        if (i > itemCount - 1) {
          break;
        }
        int x;
        int y;
        if (labelPad != 1) {
          x = lineX + 16 + (compactMode ? 9 : 0);
          y = lineY + (i - firstVisible) * itemHeight + 4 + rowHeight;
          if (itemTypes[item] != 1 && itemTypes[item] != 2 && itemTypes[item] != 4) {
            if (itemWidths[item] <= labelWidth) {
              itemOffsetX = labelWidth - itemWidths[item] >> 1;
            } else {
              itemOffsetX = 0;
            }
          } else {
            // This changes the shared widths during painting. valueAreaWidth is clamped to
            // labelWidth, and labelMax shrinks by the same excess, so the clamp holds on later
            // frames too.
            if (valueAreaWidth > labelWidth) {
              labelMax -= valueAreaWidth - labelWidth;
              valueAreaWidth = labelWidth;
            }
            itemOffsetX = (labelWidth - valueAreaWidth >> 1) + (itemWidths[item] < labelMax ? labelMax - itemWidths[item] : 0);
          }
        } else {
          int cellWidth = (lineWidth - 4 - 4 - (compactMode ? 18 : 0)) / menuColumnCount;
          itemOffsetX = cellWidth - itemWidths[item] >> 1;
          if (menuColumnCount == 1 && itemWidths[item] > labelWidth) {
            itemOffsetX = 0;
          }
          x = lineX + 2 + cellWidth * column + 2;
          y = lineY + (row - firstVisible) * itemHeight + 4 + rowHeight;
          highlightX = lineX + 2 + cellWidth * column + (cellWidth - labelWidth >> 1);
          highlightWidth = labelWidth + 4;
        }
        if (itemTypes[item] == 0) {
          setClipAndSave(g, x + itemOffsetX - 1, y, labelWidth + 2, itemHeight);
        } else {
          setClipAndSave(g, x + itemOffsetX - 1, y, labelWidth - deltaTime + 2, itemHeight);
        }
        int visibleWidth = labelWidth;
        if (itemTypes[item] != 0) {
          visibleWidth = itemWidths[item] > labelMax ? labelMax : itemWidths[item];
        }
        // scroll the focused label back and forth when it is wider than its area
        if (item == activeSlider && itemWidths[item] - visibleWidth > 2) {
          // The label scrolls one pixel per frame, from 0 down to visibleWidth minus its full
          // width, and waits 20 frames at each end before turning. Overflows of 2 pixels or less
          // do not scroll.
          if (cursorTop == -1 && visibleWidth - cursorLeft < itemWidths[item] || cursorTop == 1 && cursorLeft < 0) {
            if (cursorRight == 0) {
              cursorLeft += cursorTop;
            } else {
              cursorRight--;
            }
          } else {
            cursorTop = -cursorTop;
            cursorRight = 20;
          }
        }
        if (labelPad == 1) {
          int cellRow = row;
          // Cells fill column by column. A new column starts when the rows run out or when the
          // items left would no longer reach every remaining column.
          if (row < menuRowCount - 1 && itemCount - item > menuColumnCount - column) {
            row++;
          } else {
            row = 0;
            column++;
          }
          // The row is taken before the counters advance, so cells scrolled out of view still move
          // the grid along.
          if (cellRow < firstVisible || cellRow >= firstVisible + cursorPos) {
            continue;
          }
        }
        int baseColor;
        if (itemColors[item] != -1) {
          baseColor = itemColors[item];
        } else {
          baseColor = -9852928;
        }
        int color;
        if (!itemDisabled[item]) {
          color = item == activeSlider ? blendColor(-10240, -37632, cursorBottom) : baseColor;
        } else {
          color = item == activeSlider ? blendColor(-15846620, -11506597, cursorBottom) : -11506597;
        }
        drawColors[0] = color;
        if (i == activeSlider) {
          paintTilesClipped(g, 0, 15, highlightX - 1, y, highlightWidth + 2, itemHeight, true);
        }
        addTouchRegion(i | 0x2000000, highlightX - 1, y, highlightWidth + 2, itemHeight);
        if (itemTypes[item] == 0) {
          setClipAndSave(g, x + itemOffsetX, y, labelWidth, itemHeight);
        } else {
          setClipAndSave(g, x + itemOffsetX, y, labelWidth - deltaTime, itemHeight);
        }
        if (isAutoRepeat || i != activeSlider) {
          drawText(0, itemLabels[item], 0, itemLabels[item].length, x + itemOffsetX + (item == activeSlider ? cursorLeft : 0), y + (itemHeight - fontLineHeight >> 1));
        }
        if (itemTypes[item] != 0) {
          int valueX = x + itemOffsetX + (itemWidths[item] > labelMax ? labelMax : itemWidths[item]) + 6;
          switch (itemTypes[item]) {
            case 1: {
              // check box
              boolean checked = itemValues[item] == 1;
              int markWidth = charWidth(0, charHash[0], false);
              int boxY = y + 1 + (glyphSpan(0) + glyphOffset(0) - 15 >> 1);
              setClipAndSave(g, valueX, boxY, 16, 16);
              g.setColor(-16777216);
              g.drawRect(valueX + 1, boxY + 1, 14, 14);
              g.setColor(color);
              g.drawRect(valueX, boxY, 14, 14);
              if (checked) {
                drawColors[0] = color;
                drawText(0, charHash, 0, 1, valueX + (15 - markWidth >> 1), boxY - 1);
              }
              break;
            }
            case 2: {
              // slider, the upper half of the range holds its maximum
              int fill = itemValues[item] * 41 / (itemRanges[item] >> 16);
              int barY = y + 1 + (glyphSpan(0) + glyphOffset(0) - 15 >> 1);
              setClipAndSave(g, valueX, barY, 46, 16);
              g.setColor(-16777216);
              g.drawRect(valueX + 1, barY + 1, 44, 14);
              g.fillRect(valueX + 3, barY + 3, fill, 12);
              g.setColor(color);
              g.drawRect(valueX, barY, 44, 14);
              g.fillRect(valueX + 2, barY + 2, fill, 11);
              break;
            }
            case 4:
              // one frame of the icon strip
              if (itemValues[item] >= -1) {
                g.setClip(valueX, y + 1, arrowImage.getHeight(), arrowImage.getHeight());
                g.drawImage(arrowImage, valueX - (itemValues[item] + 1) * arrowImage.getHeight(), y + 1, 20);
                if (i == activeSlider) {
                  g.drawImage(arrowImage, valueX - (itemValues[item] + 1) * arrowImage.getHeight(), y + 1, 20);
                }
              }
              break;
            default:
              break;
          }
        }
      }
      if (compactMode && labelPad != 3) {
        // Both percentages need itemCount of at least 2, since the position divides by itemCount -
        // 1.
        paintPanel(g, activeSlider != 0, activeSlider < itemCount - 1, 100 * cursorPos / itemCount, 100 * activeSlider / (itemCount - 1), false, false);
      }
    } else {
      drawLabelPanel();
      paintScoreBar(0, itemWidths[0], 1, itemWidths[1]);
    }

    if (isLabelShown || isWet)
      drawLowerBar();
    if (needsPaint || exitRequested)
      drawHintBar();
    // Puts the clip back to the whole view for the drawing that follows.
    setClipAndSave(g, 0, 0, viewLogicalWidth, viewLogicalHeight);
  }

  private static void paintScoreBar(int itemFirst, int w1, int itemSecond, int w2) {

    Graphics g = screenGraphics;
    if (w1 < 0) {
      // A negative width means the label is measured here.
      w1 = measureText(0, itemLabels[itemFirst], 0, itemLabels[itemFirst].length);
    }
    if (w2 < 0) {
      w2 = measureText(0, itemLabels[itemSecond], 0, itemLabels[itemSecond].length);
    }
    // For example, widths 40 and 60 give maxW 76. Each button area is then 84 wide, and the left
    // one starts 8 pixels off screen.
    int maxW = max(w1, w2) + (4 * 2 * 2);
    int tmpLine = viewLogicalHeight - itemHeight;
    addTouchRegion(67108858, 0, tmpLine - 1, maxW + 4 * 2, itemHeight + 1 * 2);
    addTouchRegion(67108857, viewLogicalWidth - maxW - 4 * 2, tmpLine - 1, maxW + 4 * 2, itemHeight + 1 * 2);
    drawColors[0] = -9852928;
    paintTiles(g, 0, 13, -4 * 2, tmpLine - 1, maxW + 4 * 2, itemHeight + 1 * 2);
    if (isAutoRepeat || itemFirst != activeSlider) {
      drawText(0, itemLabels[itemFirst], 0, itemLabels[itemFirst].length, maxW - w1 >> 1, tmpLine + (itemHeight - fontLineHeight >> 1) + 1);
    }
    paintTiles(g, 0, 14, viewLogicalWidth - maxW, tmpLine - 1, maxW + 4 * 2, itemHeight + 1 * 2);
    if (isAutoRepeat || itemSecond != activeSlider) {
      drawText(0, itemLabels[itemSecond], 0, itemLabels[itemSecond].length, viewLogicalWidth - maxW + (maxW - w2 >> 1), tmpLine + (itemHeight - fontLineHeight >> 1) + 1);
    }
  }

  private static void layoutHint(boolean first) {
    firstRun = first;
    needsPaint = true;
    System.currentTimeMillis();
    if (!first) {
      nextLabel = gameState != 5 ? charCloseBracket : new char[0];
    } else if (!getFlag(28)) {
      nextLabel = getText(148);
    }
    // Later assignments win. Dialog state 0 forces the caret, and flag 28 always leaves the label
    // empty.
    switch (layoutMode) {
      case 0:
      case 2:
        // While gameState is 2, effectiveMode decides in its place.
        if ((gameState == 2 ? effectiveMode : gameState) == 6) {
          nextLabel = new char[0];
          break;
        }
        if (enableBackground && gameState != 9) {
          break;
        }
        nextLabel = charCaret;
        break;
      case 1:
        nextLabel = new char[0];
        break;
      default:
        break;
    }
    if ((gameState == 2 ? effectiveMode : gameState) == 7) {
      nextLabel = charCaret;
    }
    if (dialogActive == 0) nextLabel = charCaret;
    if (getFlag(28)) nextLabel = new char[0];
    // Width of whichever label won, in font 0.
    listCount = labelCount2 = measureText(0, currentLabel = nextLabel, 0, nextLabel.length);
  }
	private static int objectIndex;

	private static int hintSlot = -1;
	private static int lowerSlot = -1;
	private static boolean initialized = false;
	private static int confirmSlot = -1;
	private static int baseOffset;
	private static int maxGlyphHeight;
	private static int tweenHeight;

	private static int listCount;
	// Width of the left soft key label (labelChars).
	private static int softLabelWidth;

	private static char[] currentLabel;

	private static char[] labelChars;

	private static char[] charSeparator = { '\u00a6' };

	private static char[] charColon = { '\u00a7' };

	private static char[] charMenu = { '\u00a8' };

	private static char[] cancelSymbol = { '\u00a9' };

	private static char[] charOpenBracket = { '[' };

	private static boolean isAutoRepeat = true;

	private static int cursorBottom = 0;

	private static int cursorStep = 7;

	private static int cursorTarget = -1;

	private static int cursorSource = -1;

	private static boolean isConfirming;

	private static int[][] gridCells;

	private static int[] columnCounts;
	private static int elapsedSec;

	private static int bestTime;
	private static int contentWidth2;

	private static int deltaTime, frameBudget;

	private static int[] itemOffsets;

	private static int menuRowCount;

	private static int maxListHeight = -1;

	private static boolean hasScroll = false;

	private static int textOffset;

	private static int activeSlider;

	private static int columnCount3;

	private static int[][][] glyphKerning;

	private static boolean isPanelBusy;

	// Draws the right soft key label at the bottom of the screen.
	private static void drawHintBar() {
		// cursorSource works as a delay counter: every early return below leaves it at 2, and only
		// once all checks pass is the old value restored and counted down, so the bar first
		// appears on the third call in a row that passes them. At -1 or 0 it draws on every
		// passing call.
		int slot = cursorSource;
		cursorSource = 2;
		if (animPhase == 100) {
			return;
		}
		if (sceneLoaded && (dirty || !isAnimating)) {
			return;
		}
		if (dirty) {
			return;
		}
		if (layoutMode == 1) {
			return;
		}
		if (currentLabel.length <= 0) {
			return;
		}
		if (coinCount != 0 && !enabledFlags[3] && !firstRun) {
			return;
		}
		if (!debugMode && !creditsRunning && (coinCount == 0 || coinCount == 4)) {
			return;
		}
		cursorSource = slot;
		if (slot > 0) {
			cursorSource--;
			return;
		}
		int top = screenHeight - itemHeight;
		int saved = pushClip(screenGraphics);
		setClipAndSave(screenGraphics, 0, 0, screenWidth, screenHeight);
		int width = listCount + 16;
		if (top >= screenHeight) {
			return;
		}
		// Extends 8 px past the right edge so the right frame edge lies off screen.
		paintTiles(screenGraphics, 0, 14, screenWidth - width, top, width + 8, itemHeight + 1);
		addTouchRegion(67108857, screenWidth - width, top - 1, width + 8, itemHeight + 2);
		int colour = currentLabel == charCaret ? 0xFFFF0000 : 0xFF69A800;
		fontColors[0] = colour;
		// Centres the label in the box. Example: listCount 30 gives width 46 and an 8 px inset.
		drawText(0, currentLabel, 0, currentLabel.length, screenWidth - width + (width - listCount >> 1),
				top + (itemHeight - fontLineHeight >> 1) + 1);
		popClip(screenGraphics, saved);
	}

	private static void updateLabel(boolean shown) {
		isLabelShown = shown;
		System.currentTimeMillis();

		if (shown) {
			if (creditsRunning && gameState != 9) {
				labelChars = gameState == 5 ? charOpenBracket : new char[0];
			} else
				switch (layoutMode) {
				case 0:
					labelChars = charMenu;
					break;

				case 1:
					labelChars = new char[0];
					break;

				case 2:
					if ((gameState == 2 ? effectiveMode : gameState) == 6) {
						labelChars = new char[0];
						break;
					}
					labelChars = charColon;
					break;

				default:
					labelChars = charOpenBracket;
					break;
				}

			softLabelWidth = measureText(0, labelChars, 0, labelChars.length);

			return;
		}

		// Hiding the label also ends confirmation.
		isConfirming = false;
	}

	// Draws the left soft key label at the bottom of the screen.
	private static void drawLowerBar() {
		// Same delay counter as in drawHintBar, kept in cursorTarget: any early return resets it
		// to 2, and the label is drawn only once it has counted down to 0 or below.
		int slot = cursorTarget;
		cursorTarget = 2;
		if (animPhase == 100) {
			return;
		}
		// Flag 20 is consumed here: it turns confirmation on once and is then cleared.
		if (getFlag(20)) {
			isConfirming = true;
			setFlag(20, false, false);
		}
		if (sceneLoaded && !isConfirming && (dirty || !isAnimating)) {
			return;
		}
		if (labelChars.length <= 0) {
			return;
		}
		if (!debugMode && isConfirming || !sceneLoaded) {
			if (!debugMode && coinCount == 4) {
				return;
			}
			cursorTarget = slot;
			if (slot > 0) {
				cursorTarget--;
				return;
			}
			int top = screenHeight - itemHeight;
			int saved = pushClip(screenGraphics);
			setClipAndSave(screenGraphics, 0, 0, screenWidth, screenHeight);
			int width = softLabelWidth + 4;
			if (top >= screenHeight) {
				return;
			}
			// Starts at x -8 so the left frame edge lies off screen.
			paintTiles(screenGraphics, 0, 13, -8, top, width + 8 + 2, itemHeight + 2);
			addTouchRegion(67108858, 0, top - 1, width + 2, itemHeight + 2);
			int colour = currentLabel == charCaret && !isConfirming ? 0xFFFF0000 : 0xFF69A800;
			fontColors[0] = colour;
			drawText(0, labelChars, 0, labelChars.length, 3, top + (itemHeight - fontLineHeight >> 1) + 1);
			popClip(screenGraphics, saved);
			return;
		}
	}

	// Draws the scroll arrows and the scroll bar at the right side of the panel.
	private static void paintPanel(Graphics graphics, boolean showUp, boolean showDown, int thumbPercent, int positionPercent,
			boolean framed, boolean showCancel) {
		int top = framed ? 0 : rowHeight - 2;
		int pad = framed ? 4 : 3;
		// Track height leaves room for an arrow glyph plus padding at both ends. Example:
		// lineHeight 100, top 0, pad 4, fontLineHeight 10 gives 100 - 2 * 17 = 66.
		int track = lineHeight - top - (pad + 3 + fontLineHeight << 1);
		int thumb;

		if ((thumb = thumbPercent * track / 100) > 120)
			thumb = 120;

		// Thumb offset from lineY. With track 66, thumb 33 and position 100 this gives 33 + 17 =
		// 50, so the thumb ends exactly at the track bottom (17 + 66).
		int thumbY = positionPercent * (track - thumb) / 100 + top + pad + fontLineHeight + 3;

		setClipAndSave(graphics, 0, 0, screenWidth, screenHeight);

		int colour = framed ? 0xFFFFCC00 : 0xFF69A800;
		fontColors[0] = colour;

		if (showUp) {
			int glyphWidth = charWidth(0, charSeparator[0], false);
			addTouchRegion(67108863, lineX + lineWidth - 18 + (18 - glyphWidth >> 1), lineY + top + pad, glyphWidth, glyphSpan(0));
			drawText(0, charSeparator, 0, 1, lineX + lineWidth - 18 + (18 - charWidth(0, charSeparator[0], false) >> 1),
					lineY + top + pad);
		}

		if (!framed && showDown || framed && (showDown || !showDown && showCancel)) {
			int glyphWidth = charWidth(0, showDown ? charColon[0] : cancelSymbol[0], false);
			addTouchRegion(67108862,
					lineX + lineWidth - 18 + (18 - charWidth(0, showDown ? charColon[0] : cancelSymbol[0], false) >> 1),
					lineY + top + pad + track + 6 + fontLineHeight, glyphWidth, glyphSpan(0));
			drawText(0, showDown ? charColon : cancelSymbol, 0, 1,
					lineX + lineWidth - 18 + (18 - charWidth(0, showDown ? charColon[0] : cancelSymbol[0], false) >> 1),
					lineY + top + pad + track + 6 + fontLineHeight);
		}

		if (thumb > 3 && thumbPercent < 100 && thumb < track && (labelPad & 0x8000000) == 0) {
			int barX = lineX + lineWidth - 18 + 5;
			paintTilesClipped(graphics, 0, 15, barX - 1, lineY + top + pad + fontLineHeight + 3 - 1, 9, track + 2, true);
			setClipAndSave(graphics, 0, 0, screenWidth, screenHeight);
			graphics.setColor(framed ? 0xFFFFCC00 : 0xFF69A800);
			graphics.fillRect(barX, lineY + thumbY, 7, thumb);
		}
	}

	// Draws the title strip above the panel, scrolling it back and forth when it is too wide.
	private static boolean updateScroll() {
		if (hudChars != null && hudChars.length != 0) {
			int colourIndex = sliderBounds[13];
			int colour = backgroundColor;
			fontColors[colourIndex] = colour;
			// 16 px of margin on each side of the title text, matching the clip below.
			int width = sliderBounds[5] + 32;
			boolean scrolling = false;

			// isDragging forces the scrolling layout even for short titles; the text then starts
			// from the middle of the strip.
			if (width > lineWidth || isDragging) {
				width = lineWidth;
				int visible = lineWidth - 32;
				scrolling = true;

				// Ping-pong scroll: pathCount is the direction (-1 or 1). The text moves left
				// until its right end shows, then right until pathIndex is back at 0. At each end
				// the direction flips and it pauses for 20 ticks.
				if (pathCount == -1 && visible - pathIndex < sliderBounds[5] || pathCount == 1 && pathIndex < 0) {
					isDragging = false;

					if (pathSpeed == 0)
						pathIndex += pathCount;
					else
						pathSpeed--;
				} else {
					pathCount = -pathCount;
					pathSpeed = 20;
				}
			}

			Graphics gfx;
			paintTiles(gfx = screenGraphics, 1, 12, lineX, lineY - rowHeight, width, rowHeight);

			int saved = pushClip(gfx);
			setClipAndSave(gfx, lineX + 16, lineY - rowHeight + 2, width - 32, elapsedSec);
			drawText(lineX + pathIndex + (isDragging ? lineWidth >> 1 : 16), lineY - rowHeight + 2, 0xFF00FF,
					isDragging ? 9 : 0, hudChars, sliderBounds, sliderSteps);
			popClip(gfx, saved);

			return scrolling;
		}

		return false;
	}

	private static void drawLabelPanel() {
		Graphics gfx;

		setClipAndSave(gfx = screenGraphics, 0, 0, screenWidth, screenHeight);

		if (hasScroll) {
			paintMenu(gfx);
		}

		// The title strip is painted inside updateScroll before this panel. Edge bits 1 and 2 open
		// the panel's top corners so it joins the strip above.
		paintTiles(gfx, 0, (hudChars != null && hudChars.length != 0 ? 1 : 0) | (updateScroll() ? 2 : 0), lineX, lineY,
				lineWidth, lineHeight);

		fontColors[0] = 0xFFFFCC00;

		drawText(lineX + 16, lineY + 3, 0xFF00FF, 0, charBuffer, lineLayout, dialogColors);
		addTouchRegion(67108862, lineX + 16, lineY + 3, lineLayout[5], lineLayout[8]);

		if (hudChars == null) {
			rowHeight = 0;
		}

		// The down arrow shows while the last visible line is not the last line. Example:
		// lineCount 4 and caretPosition 2 give a 25% thumb at position 66. The lineCount > 1 guard
		// avoids dividing by zero.
		paintPanel(gfx, lineLayout[3] != 0, lineLayout[3] + lineLayout[2] != lineLayout[0], lineCount > 1 ? 100 / lineCount : 100,
				lineCount > 1 ? 100 * caretPosition / (lineCount - 1) : 0, true, labelPad != 3);

		drawLowerBar();

		drawHintBar();
	}

	private static void paintTiles(Graphics graphics, int style, int edges, int x, int y, int width, int height) {
		paintTilesClipped(graphics, style, edges, x, y, width, height, false);
	}

	// Fills the rectangle with a nine-part frame; edge bits 1, 2, 4 and 8 replace the corners with side tiles.
	private static void paintTilesClipped(Graphics graphics, int style, int edges, int x, int y, int width, int height,
			boolean clipping) {
		int saved = pushClip(graphics);
		int tile = frameImage.getWidth() / 3;

		// Without clipping, the caller's clip is replaced and only restored by popClip. With
		// clipping, the rectangle grows by 1 px per side, so its outer frame line falls outside
		// the clip.
		if (!clipping) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
		} else {
			setClipAndSave(graphics, x, y, width, height);
			x--;
			y--;
			width += 2;
			height += 2;
		}

		int right = x + width;
		int bottom = y + height;
		// Each style takes nine tiles, three rows of the frame image; frame % 3 and frame / 3 pick
		// the tile column and row.
		int base = style * 9;

		for (int tileY = y; tileY < bottom; tileY += tile) {
			int row = 1;
			if (tileY == y) {
				row--;
			} else if (tileY + tile >= bottom) {
				row++;
				tileY = bottom - tile;
			}

			int clipHeight = tile;
			// The tile just before the last one is clipped to end where the last tile begins,
			// because the last tile is pulled back to finish flush with the edge. Example with
			// tile 8 and height 20: rows at 0 (8 high), 8 (4 high) and 12 (8 high).
			if (bottom - tileY > tile && bottom - tileY < tile * 2) {
				clipHeight = bottom - tileY - tile;
			}

			for (int tileX = x; tileX < right; tileX += tile) {
				int column = 1;
				if (tileX == x) {
					column--;
				} else if (tileX + tile >= right) {
					column++;
					tileX = right - tile;
				}

				int clipWidth = tile;
				if (right - tileX > tile && right - tileX < tile * 2) {
					clipWidth = right - tileX - tile;
				}

				int part;
				// Corner substitution: bit 1 turns the top-left corner into a left side, bit 2
				// top-right into right side, bit 4 bottom-left into left side, bit 8 bottom-right
				// into right side. This lets stacked frames join without corners between them.
				if ((part = row * 3 + column) == 0 && (edges & 1) != 0) {
					part += 3;
				} else if (part == 2 && (edges & 2) != 0) {
					part += 3;
				} else if (part == 6 && (edges & 4) != 0) {
					part -= 3;
				} else if (part == 8 && (edges & 8) != 0) {
					part -= 3;
				}

				int frame = part + base;
				if (!clipping) {
					graphics.setClip(tileX, tileY, clipWidth, clipHeight);
				} else {
					intersectClip(graphics, tileX, tileY, clipWidth, clipHeight);
				}

				graphics.drawImage(frameImage, tileX - frame % 3 * tile, tileY - frame / 3 * tile,
						Graphics.TOP | Graphics.LEFT);
			}
		}

		popClip(graphics, saved);
	}

	private static void tickAnimation(int elapsed) {

		if (dialogActive == 2 && columnCount3 == 0) {
			// Flips on every tick while this holds.
			isAutoRepeat = !isAutoRepeat;
		}

		// Pulse the cursor brightness between 0 and 100.
		if (cursorStep == -7 && cursorBottom > 0 || cursorStep == 7 && cursorBottom < 100) {
			if ((cursorBottom += cursorStep * computeSteps(elapsed, 60, 5)) > 100) {
				cursorBottom = 100;
			}

			if (cursorBottom < 0) {
				cursorBottom = 0;
			}
		} else {
			cursorStep = -cursorStep;
		}

		resetScreen(elapsed);
		boolean busy = updateState(elapsed);

		// Sprites move only when updateState reports idle and no dialog is open.
		if (!busy && dialogActive == 0 && entityTable != null) {
			for (int index = 0; index < entityTable.length; index++) {
				updateSprite(index, elapsed);
			}
		}
	}

	private static void onSelectionChanged() {
		cursorTop = -1;
		cursorRight = 20;
		cursorLeft = 0;

		if (getFlag(28)) {
			showText(getText(activeSlider + textOffset));
		}
	}

	private static int swapScreenMode(int state, int dialog) {
		// Returns the previous state so the caller can restore it.
		int previous = gameState;
		dialogActive = dialog;
		gameState = state;
		return previous;
	}

	private static void layoutList() {

		isHudVisible = true;

		if (frameImage == null) {
			loadIcons(64);
		}

		loadIcons(128);

		int glyphHeight = fontLineHeight;

		itemHeight = glyphHeight + 2;

		if (labelPad != 3) {
			isAutoRepeat = true;
			hasScroll = false;

			layoutHeights();

			if (lineLayout != null && lineLayout[0] > 1) {
				rowHeight *= lineLayout[0];
				lineHeight += rowHeight - 1;
			}

			// Side margin is 3 px for labelPad 1 and 8 px otherwise; on a 240 px screen that gives
			// 234 or 224.
			lineWidth = screenWidth - ((labelPad != 1 ? 8 : 3) << 1);
			lineX = screenWidth - lineWidth >> 1;

			if (labelPad == 0 || labelPad == 6) {
				hasScroll = labelPad == 0;

				int available;
				if (labelPad == 6) {
					available = screenHeight / 4;
				} else {
					available = screenHeight - 8 - rowHeight - getMenuHeight();
				}

				// compactMode marks that not all items fit, and then 18 px is reserved for the
				// scroll bar column.
				compactMode = (cursorPos = min(available / itemHeight, itemCount)) < itemCount;
				labelWidth = bestTime = lineWidth - 2 - 32 - (compactMode ? 18 : 0);
				lineHeight = cursorPos * itemHeight + 8 + rowHeight;

				if (labelPad == 6) {
					lineY = screenHeight - lineHeight - 2;
					lineWidth = screenWidth - 6;
					lineX = screenWidth - lineWidth >> 1;
				} else {
					lineY = (screenHeight - lineHeight - getMenuHeight() >> 1) + getMenuHeight();
				}
			}
		}

		itemWidths = new int[itemCount];
		itemOffsets = new int[itemCount];

		deltaTime = 0;
		labelMax = frameBudget = 0;
		for (int item = 0; item < itemCount; item++) {

			itemWidths[item] = measureText(0, itemLabels[item], 0, itemLabels[item].length);

			itemOffsets[item] = 0;
			// Only item types 1, 2 and 4 reserve a leading offset. deltaTime only grows, so an
			// item gets an offset only when it raises the maximum.
			if (itemTypes[item] == 1 || itemTypes[item] == 2 || itemTypes[item] == 4) {
				if (itemWidths[item] > frameBudget)
					labelMax = frameBudget = itemWidths[item];

				if (itemTypes[item] == 1 && deltaTime < 15)
					itemOffsets[item] = deltaTime = 15;

				if (itemTypes[item] == 2 && deltaTime < 45)
					itemOffsets[item] = deltaTime = 45;

				if (itemTypes[item] == 4 && deltaTime < arrowImage.getHeight())
					itemOffsets[item] = deltaTime = 40;
			}
		}

		valueAreaWidth = contentWidth2 = deltaTime + frameBudget;

		cursorTop = -1;
		cursorLeft = 0;
		cursorRight = 20;

		if (labelPad != 0 && labelPad != 6) {
			if (labelPad == 1) {
				if (maxListHeight == -1) {
					initListHeight(-1);
				}

				labelWidth = bestTime = 0;

				for (int item = 0; item < itemCount; item++) {
					if (itemWidths[item] > bestTime) {
						labelWidth = bestTime = itemWidths[item];
					}
				}

				int repeat = 1;
				compactMode = false;
				int passes = 0;

				// Fit the grid once, then once more if a scroll bar became necessary.
				while (repeat != 0) {
					passes++;

					// Each cell is the widest label plus 6 px. Example: lineWidth 234 and bestTime
					// 50 give 230 / 56 = 4 columns; 10 items then need 3 rows.
					if ((menuColumnCount = (lineWidth - 4 - (compactMode ? 18 : 0)) / (2 + bestTime + 2 + 2)) == 0) {
						menuColumnCount = 1;
					}

					columnCount3 = menuRowCount = itemCount / menuColumnCount + min(itemCount % menuColumnCount, 1);

					if ((cursorPos = min((maxListHeight - rowHeight) / itemHeight, menuRowCount)) <= 0) {
						initListHeight(-1);
					}

					if (cursorPos > itemCount) {
						cursorPos = itemCount;
					}

					if (cursorPos <= 0) {
						cursorPos = 1;
					}

					if (cursorPos < menuRowCount) {
						compactMode = true;
						repeat = 1;
					} else {
						compactMode = false;
						repeat = 0;
					}

					if (passes > 1) {
						repeat = 0;
					}
				}

				// A single column lets an item span the whole line except margins and the bar.
				if (menuColumnCount == 1) {
					labelWidth = bestTime = lineWidth - 32 - 2 - (compactMode ? 18 : 0);
				}

				int columns = menuColumnCount;
				int rows = menuRowCount;
				int count = itemCount;
				int row = 0;
				int column = 0;

				gridCells = new int[columns][rows];
				columnCounts = new int[rows];

				for (int r = 0; r < rows; r++) {
					columnCounts[r] = 0;
					for (int c = 0; c < columns; c++) {
						gridCells[c][r] = -1;
					}
				}

				// Items fill column by column. A column stops growing once the items left equal
				// the columns left, so no column stays empty. Example with 4 columns, 3 rows and
				// 10 items: columns get 3, 3, 3 and 1.
				for (int item = 0; item < count; item++) {
					gridCells[column][row] = item;
					columnCounts[row]++;

					if (row < rows - 1 && count - item > columns - column) {
						row++;
					} else {
						row = 0;
						column++;
					}
				}

				lineHeight = cursorPos * itemHeight + 8 + rowHeight;
				lineY = screenHeight - lineHeight - 2;
			}

			return;
		}

		// Only labelPad 0 and 6 reach here; they always lay out one column.
		menuColumnCount = 1;
		sliderSteps = new int[2];
	}

	private static void initListHeight(int unused) {
		maxListHeight = screenHeight / 3;
	}

	private static void layoutHeights() {
		elapsedSec = fontLineHeight;
		// Example: fontLineHeight 12 gives rowHeight 16 and menuStart 30. lineHeight accumulates, so
		// calling this again grows it again.
		menuStart = fontLineHeight + 3 << 1;
		rowHeight = elapsedSec + 4;
		lineHeight += rowHeight;
	}

	private static void confirmFeedback() {
		startTween(0, 0, 3, 160, -1, 0, false);

		// 20 ms per frame until flag 0 is set; bit 0 of the key state drives auto-repeat.
		while (!enabledFlags[0]) {
			int keys = updateTween(0);
			repaintNow();
			sleepFrame(20);

			isAutoRepeat = (keys & 1) == 1;
			tickAnimation(20);
		}

		isAutoRepeat = true;
	}

	private static void saveConfig() {
		setOverlay(2);

		try {
			DataOutputStream rms_handler;

			(rms_handler = openOutputStream("config", false)).writeBoolean(getFlag(2));
			rms_handler.writeBoolean(getFlag(3));
			rms_handler.writeBoolean(getFlag(0));
			// Written as a short, so savedLanguage keeps only its low 16 bits.
			rms_handler.writeShort(savedLanguage);

			rms_handler.writeBoolean(getFlag(9));
			rms_handler.writeBoolean(getFlag(8));

			rms_handler.writeInt(achievedMask);
			rms_handler.writeInt(bonusLevel);
			rms_handler.writeInt(bonusCount);
			rms_handler.writeInt(bonusTimer);
			rms_handler.writeInt(bonusStreak);
			rms_handler.writeInt(bonusTotal);

			rms_handler.writeByte(difficulty);
			rms_handler.writeByte(fontId2);
			rms_handler.writeByte(climate);
			rms_handler.writeBoolean(isNight);

			rms_handler.writeBoolean(hidden);
			rms_handler.writeInt(lastSessionId);

			flushRecordBuffer();
		} catch (Exception e) {
		}

		setOverlay(-1);
	}

	private static boolean hasConfig() {
		return recordStoreHasData("config");
	}

	private static boolean loadConfig() {

		boolean loaded = false;

		// Defaults for flags 9 and 8 apply when no record exists. If a read fails partway, the
		// values read so far stay applied and false is returned.
		setFlag(9, true, false);
		setFlag(8, false, false);
		if (recordStoreHasData("config")) {
			try {
				DataInputStream reader;

				boolean sound = (reader = openInputStream("config")).readBoolean();
				boolean wall = reader.readBoolean();
				isPanelBusy = reader.readBoolean();

				setFlag(2, sound, false);
				setFlag(3, wall, false);
				setFlag(0, isPanelBusy, false);

				currentLanguage = savedLanguage = reader.readShort();

				setFlag(9, reader.readBoolean(), false);
				setFlag(8, reader.readBoolean(), false);

				reportedAchievements = achievedMask = reader.readInt();

				bonusLevel = reader.readInt();
				bonusCount = reader.readInt();
				bonusTimer = reader.readInt();
				bonusStreak = reader.readInt();
				bonusTotal = reader.readInt();

				difficulty = reader.readByte();
				fontId2 = reader.readByte();
				climate = reader.readByte();

				isNight = reader.readBoolean();

				hidden = reader.readBoolean();
				lastSessionId = reader.readInt();

				reader.close();

				loaded = true;
			} catch (Exception error) {

			}
		}

		return loaded;
	}

   private static int xPos;
   private static int yPos;
   private static short[] tileData;
   private static int mode;
   private static int cachedX1;
   private static int alphaLevel;
   private static int cachedY2;
   private static int activeSlot = -1;
   private static int entityCount = 0;
   private static int heldKeys = 0;
   private static boolean[] unlockedFlags = new boolean[373];
   private static byte[] byteTable;
   private static int[] checksumWidths = new int[]{5, 9, 5, 7, 5, 8, 5, 10, 10};
   private static int[] checksumValues;
   private static byte[] flagBits;

   /**
    * Writes the "game" save. Every value must be read back in this exact order by loadGameState.
    * Any exception silently stops the write, but lastFrameTime is still reset.
    */
   private static void saveGameState(int variable84, int variable85, int bonusOverride) {
      syncSlots();
      // While cameraX3 is 2 or 3, both objects go back to their cached positions before being
      // released. Integer.MAX_VALUE in a cache means "no cached value", so the current fields 4/5
      // are used instead.
      if(cameraX3 != -1) {
         if(cameraX3 == 2 || cameraX3 == 3) {
            int x;
            int y;
            if(playerEntity >= 0) {
               x = cachedX1 != Integer.MAX_VALUE?cachedX1:getSpriteValue(playerEntity, 4);
               y = alphaLevel != Integer.MAX_VALUE?alphaLevel:getSpriteValue(playerEntity, 5);
               moveSprite(playerEntity, x, y);
            }

            if(pushTarget >= 0) {
               x = cachedX2 != Integer.MAX_VALUE?cachedX2:getSpriteValue(pushTarget, 4);
               y = cachedY2 != Integer.MAX_VALUE?cachedY2:getSpriteValue(pushTarget, 5);
               moveSprite(pushTarget, x, y);
            }
         }

         if(playerEntity >= 0) {
            releaseObject(playerEntity);
         }

         if(pushTarget >= 0) {
            releaseObject(pushTarget);
         }

         // Reset before anything is written, so the save never records cameraX3 as active.
         cameraX3 = -1;
      }

      try {
         DataOutputStream stream = openOutputStream("game", false);
         if(constants != null) {
            // Walks down to index 18; indices 0..17 of constants are not saved.
            for(int index = constants.length - 1; index > 17; --index) {
               stream.writeShort(constants[index]);
            }
         }

         if(flagBits != null) {
            // Indices 0 and 1 of flagBits are not saved.
            for(int index = flagBits.length - 1; index > 1; --index) {
               stream.writeByte(flagBits[index]);
            }
         }

         if(entityData != null) {
            for(int index = entityData.length - 1; index >= 0; --index) {
               if(entityData[index] != null) {
                  int flags = getSpriteField(index, 2);
                  // Only entities with flag bit 2 are saved. Load uses the same bit test, so
                  // adding or removing that bit on an entity shifts every later value in the
                  // stream.
                  if((flags & 2) != 0) {
                     stream.writeShort(getSpriteValue(index, 4));
                     stream.writeShort(getSpriteValue(index, 5));

                     // Writes entityData[index][0] - 1 fields, numbered from 0. For example, a
                     // header of 16 gives fields 0..15.
                     for(int fieldIndex = 1; fieldIndex < entityData[index][0]; ++fieldIndex) {
                        int fieldValue = getSpriteField(index, fieldIndex - 1);
                        // fields 3 and 14 only keep their persistent bits
                        if(fieldIndex == 3) {
                           fieldValue &= 3573;
                        } else if((flags & 512) == 0 && fieldIndex == 14) {
                           fieldValue &= 827;
                        }

                        stream.writeShort(fieldValue);
                     }
                  }
               }
            }
         }

         stream.writeShort(activeLevel);

         int i;
         for(i = 0; i < 28; ++i) {
            stream.writeShort(tileData[i]);
         }

         for(i = 0; i < 129; ++i) {
            stream.writeShort(actorIndex[i]);
         }

         stream.writeShort(playerEntity);
         stream.writeShort(cursorRow2);
         // A negative bonusOverride means the stored bonus is written instead.
         stream.writeShort(bonusOverride >= 0?bonusOverride:bonus);
         stream.writeBoolean(soundEnabled);
         stream.writeShort(pushState);
         stream.writeShort(heldCode);
         stream.writeShort(coins);
         stream.writeShort(variable84);
         stream.writeShort(variable85);
         stream.writeLong(totalPlayTime);
         flushRecordBuffer();
      } catch (Exception ex) {
         ;
      }

      lastFrameTime = System.currentTimeMillis();
   }

   /**
    * Reads in the same order saveGameState writes. An exception silently drops the rest of the
    * read, leaving the values read so far in place.
    */
   private static void loadGameState() {
      try {
         DataInputStream stream = openInputStream("game");
         if(constants == null || flagBits == null) {
            resetGlobals();
         }

         int index;
         for(index = constants.length - 1; index > 17; --index) {
            constants[index] = stream.readShort();
         }

         for(index = flagBits.length - 1; index > 1; --index) {
            flagBits[index] = stream.readByte();
         }

         if(entityData != null) {
            for(index = entityData.length - 1; index >= 0; --index) {
               if(entityData[index] != null) {
                  int flags = getSpriteField(index, 2);
                  if((flags & 2) != 0) {
                     moveSprite(index, stream.readShort(), stream.readShort());

                     for(int fieldIndex = 1; fieldIndex < entityData[index][0]; ++fieldIndex) {
                        int fieldValue = stream.readShort();
                        // merge the saved persistent bits into the current field value
                        if(fieldIndex == 3) {
                           // -3574 is ~3573 and -828 is ~827. So bits outside the mask keep their
                           // current value and only the masked bits come from the save.
                           fieldValue = getSpriteField(index, fieldIndex - 1) & -3574 | fieldValue & 3573;
                        } else if((flags & 512) == 0 && fieldIndex == 14) {
                           fieldValue = getSpriteField(index, fieldIndex - 1) & -828 | fieldValue & 827;
                        }

                        setSpriteField(index, fieldIndex - 1, fieldValue);
                     }

                     updateEntityAnim(index);
                  }
               }
            }
         }

         // Takes the value that saveGameState wrote from activeLevel.
         setVariable(82, stream.readShort(), false);

         for(index = 0; index < 28; ++index) {
            tileData[index] = stream.readShort();
         }

         // These tables and offsets are not saved, so they are set to -1 after the saved arrays
         // are read.
         for(index = 0; index < 16; ++index) {
            tileFlags[index] = -1;
         }

         scrollOffset = -1;

         for(index = 0; index < 129; ++index) {
            actorIndex[index] = stream.readShort();
         }

         for(index = 0; index < 32; ++index) {
            cellTable[index] = -1;
         }

         loadedLevel = -1;
         setVariable(83, stream.readShort(), false);
         // Masked to 16 bits so saved values of 32768..65535 do not come back negative.
         cursorRow2 = stream.readShort() & '\uffff';
         bonus = stream.readShort();
         soundEnabled = stream.readBoolean();
         pushState = stream.readShort();
         heldCode = stream.readShort();
         coins = stream.readShort();
         setVariable(84, stream.readShort(), false);
         setVariable(85, stream.readShort(), false);
         totalPlayTime = stream.readLong();
         stream.close();
      } catch (Exception ex) {
         ;
      }

   }

   private static boolean hasGameSave() {
      return recordStoreHasData("game");
   }

   private static void clearGameSave() {
      try {
         DataOutputStream stream = openOutputStream("game", false);
         // Leaves the "game" store in place but with an empty record.
         stream.write(new byte[0]);
         flushRecordBuffer();
      } catch (Exception ex) {
         ;
      }

   }

   // Position of ch in the code alphabet (text 105), shifted back by shift and wrapped to 32.
   private static int charOffset(char ch, int shift) {
      char[] alphabet = getText(105);

      int position;
      for(position = 0; position < alphabet.length && alphabet[position] != ch; ++position) {
         ;
      }

      int offset;
      // Example: position 3 with shift 5 gives -2, which wraps to 30. A character missing from the
      // alphabet gives alphabet.length minus shift.
      if((offset = position - shift) < 0) {
         offset += 32;
      }

      return offset;
   }

   // Decodes text -2 as 5-bit characters into fields of checksumWidths bits each;
   // the last character's low 4 bits hold the shift and must match the xor check.
   private static boolean verifyChecksums() {
      char[] text = getText(-2);
      int[] widths = checksumWidths;
      char[] code = text;
      int[] values = new int[widths.length];
      int[] result;
      decode: {
         // The field widths add up to 64 bits, five per character. The text therefore needs at
         // least 13 characters; a shorter one returns null.
         if(code.length <= 0) {
            result = null;
         } else {
            int check;
            // The check character is read without shift. Its full offset must equal the low 4 bits
            // of the XOR, so offsets 16..31 always fail.
            int shift = (check = charOffset(code[code.length - 1], 0)) & 15;
            int charIndex = 0;
            int bitIndex = 0;
            int digit = charOffset(code[0], shift);

            for(int field = 0; field < widths.length; ++field) {
               int value = 0;

               for(int bit = 0; bit < widths[field]; ++bit) {
                  // Bits are taken from each character's lowest bit first and fill each field from
                  // its lowest bit.
                  value |= (digit >> bitIndex & 1) << bit;
                  if(++bitIndex >= 5) {
                     bitIndex = 0;
                     ++charIndex;
                     if(code.length <= charIndex) {
                        result = null;
                        break decode;
                     }

                     digit = charOffset(code[charIndex], shift);
                  }
               }

               values[field] = value;
            }

            // 234 seeds the XOR; its low 4 bits are 10.
            int sum = 234;

            for(int i = 0; i < values.length; ++i) {
               sum ^= values[i];
            }

            result = check != (sum & 15)?null:values;
         }
      }

      checksumValues = result;
      return checksumValues != null;
   }

   /**
    * Requires a successful verifyChecksums, since checksumValues must be non-null. Fields are
    * applied from last to first. The values are cleared at the end, so they are applied only once.
    */
   private static void applyChecksumTimers() {
      int index = checksumWidths.length - 1;
      // The last field is a count of minutes. For example, 90 becomes 5,400,000 ms.
      totalPlayTime = (long)(checksumValues[index] & allOnesMask(checksumWidths[index])) * 60000L;
      startTime2 = totalPlayTime;
      --index;
      setVariable(67, checksumValues[index] & allOnesMask(checksumWidths[index]), false);
      --index;
      setSpriteField(3, 13, checksumValues[index] & allOnesMask(checksumWidths[index]));
      --index;
      setVariable(68, checksumValues[index] & allOnesMask(checksumWidths[index]), false);
      --index;
      setSpriteField(2, 13, checksumValues[index] & allOnesMask(checksumWidths[index]));
      --index;
      setVariable(70, checksumValues[index] & allOnesMask(checksumWidths[index]), false);
      --index;
      setSpriteField(1, 13, checksumValues[index] & allOnesMask(checksumWidths[index]));
      --index;
      setVariable(69, checksumValues[index] & allOnesMask(checksumWidths[index]), false);
      --index;
      setSpriteField(0, 13, checksumValues[index] & allOnesMask(checksumWidths[index]));
      checksumValues = null;
   }

   /**
    * writeByte keeps only the low 8 bits of each value. The time is stored in whole seconds, so
    * milliseconds are lost.
    */
   private static void saveStats() {
      try {
         DataOutputStream stream = openOutputStream("stats2", false);
         stream.writeByte(getVariable(71));
         stream.writeByte(getSpriteField(0, 13));
         stream.writeByte(getSpriteField(1, 13));
         stream.writeByte(getSpriteField(2, 13));
         stream.writeByte(getSpriteField(3, 13));
         stream.writeShort(getVariable(67));
         stream.writeShort(getVariable(68));
         stream.writeShort(getVariable(69));
         stream.writeShort(getVariable(70));
         stream.writeInt((int)(totalPlayTime / 1000L));
         flushRecordBuffer();
      } catch (Exception ex) {
         ;
      }

   }

   private static boolean hasStats() {
      return recordStoreHasData("stats2");
   }

   private static void loadStats() {
      // Cleared first, so a missing "stats2" store leaves empty text.
      logBuffer.setLength(0);
      if(!recordStoreHasData("stats2")) {
         ;
      } else {
         try {
            DataInputStream stream = openInputStream("stats2");
            // A backslash character marks a line break in logBuffer.
            char[] lineBreak = new char[]{'\\'};
            char[] labelSeparator = new char[]{':', ' '};
            char[] slash = new char[]{'/'};
            char[] colon = new char[]{':'};
            byte baseValue;
            // The first byte (variable 71) is added to each of the four following bytes. Bytes
            // read back signed, so stored values above 127 come back negative.
            int sum0 = (baseValue = stream.readByte()) + stream.readByte();
            appendText(167, false);
            appendChars(labelSeparator, false);
            appendText(100, false);
            appendInt(sum0, true);
            appendChars(lineBreak, false);
            int sum1 = baseValue + stream.readByte();
            appendText(168, false);
            appendChars(labelSeparator, false);
            appendText(100, false);
            appendInt(sum1, true);
            appendChars(lineBreak, false);
            int sum2 = baseValue + stream.readByte();
            appendText(169, false);
            appendChars(labelSeparator, false);
            appendText(100, false);
            appendInt(sum2, true);
            appendChars(lineBreak, false);
            int sum3 = baseValue + stream.readByte();
            appendText(170, false);
            appendChars(labelSeparator, false);
            appendText(100, false);
            appendInt(sum3, true);
            appendChars(lineBreak, false);
            appendChars(lineBreak, false);
            short statValue1 = stream.readShort();
            appendText(357, false);
            appendChars(labelSeparator, false);
            appendInt(statValue1, false);
            appendChars(lineBreak, false);
            short statValue2 = stream.readShort();
            appendText(359, false);
            appendChars(labelSeparator, false);
            appendInt(statValue2, false);
            appendChars(lineBreak, false);
            short progressValue;
            appendText(355, false);
            appendChars(labelSeparator, false);
            appendInt(progressValue = stream.readShort(), false);
            appendChars(slash, false);
            short progressTotal;
            appendInt(progressTotal = stream.readShort(), false);
            appendChars(lineBreak, false);
            int totalSeconds;
            // Example: 3725 seconds is shown as 1:02:05. Minutes and seconds are zero-padded to
            // two digits; hours are not padded and have no upper limit.
            int seconds = (totalSeconds = stream.readInt()) % 60;
            int minutes = totalSeconds / 60 % 60;
            int hours = totalSeconds / 3600;
            appendText(358, false);
            appendChars(labelSeparator, false);
            appendInt(hours, false);
            appendChars(colon, false);
            if(minutes < 10) {
               appendInt(0, false);
            }

            appendInt(minutes, false);
            appendChars(colon, false);
            if(seconds < 10) {
               appendInt(0, false);
            }

            appendInt(seconds, false);
            stream.close();
         } catch (Exception ex) {
            ;
         }

      }
   }

   private static boolean isNonZero(short value) {
      return value != 0;
   }

   private static int booleanToMask(boolean flag) {
      // Gives 65535, not -1, because the char constant widens to an int without sign extension.
      return flag?'\uffff':0;
   }
	private static short[] groundTiles;
	private static short[] objectTiles;
	private static short[] overlayTiles;
	private static int mapWidth;
	private static short[] heightMap;
	private static int mapHeight;
	private static int activeEntity;
	private static int markerColor;
	private static int controlMode;
	private static boolean markerVisible;
	private static int animationFrame;
	/**
	 * 33 percentages rising from 0 to 100, changing slowly at both ends.
	 */
	private static int[] easeCurve = {0, 0, 1, 2, 4, 6, 8,
			11, 15, 18, 22, 26, 31, 35, 40, 45, 50, 55, 60, 65, 69, 74, 78,
			82, 85, 89, 92, 94, 96, 98, 99, 100, 100};
	private static int menuOffset;
	private static int menuCount;
	private static int textWidth;
	private static int[] lineStarts;
	private static long[] timerDeadlines;
	private static int timerCount;
	private static char[][] textTable;
	private static int[] linkFlags;
	private static int[] glyphWidths;
	private static int paletteIndex = 0;
	private static int[] lightColors = {5660009, 7100267, 3886386, 8536603};
	private static int[] darkColors = {1579319, 1966636, 1054222, 4857090};
	private static int[] squadEntities = slotEntities = activeIds = fadeSteps = slotObjects = queueProgress = new int[50];
	private static boolean[] squadSelected = new boolean[50];
	private static byte[] selectionMask = new byte[100];
	private static int[] eventLog;
	private static boolean[] eventSeen;
	private static int eventCursor;
	private static int[] squadInfo = new int[4];
	private static int[] entityTargetX = new int[50];
	private static int[] entityTargetY = new int[50];
	private static boolean[] entityHighlighted = new boolean[50];
	private static boolean[] entityDying = new boolean[50];
	private static int[][] slotTables = new int[4][];
	private static int[] slotTeams = new int[12];
	private static int[] statModifiers;
	private static short[] baseArmor;
	private static short[] baseAttack;
	private static short[] baseRange;
	private static short[] baseHealth;
	private static short[] baseExperience;
	private static byte[] growthRates;
	private static int pendingCommand = -1;
	private static int queueLength;
	private static short[][] commandQueue;
	private static boolean commandsLocked = false;
	private static int commandIndex = -1;
	private static int commandCount = 0;
	private static boolean saveDirty = false;
	private static long messageEndTime = -1L;
	private static boolean messageHold;
	private static char[] cellGrid;
	private static int gridWidth;
	private static int gridHeight;
	private static int focusX;
	private static int focusY;
	private static int focusTarget;
	private static int alarmTime = -1;
	private static int alarmSlot = -1;
	private static int alarmScript = -1;
	private static int pauseCount = 0;
	private static int busyCount = 0;
	private static int progress = 0;
	private static int wobble = 0;
	private static int highlightedSlot = -1;
	private static int hoveredSlot = -1;
	private static int fontSize = 4;
	private static int[] teamOffsets = {0, 300, 500, 650};
	private static int bonusMode = 0;
	private static int activeEvent = -1;
	private static int queueHead = 0;
	private static int queueTail = 0;
	private static boolean[] visitedTiles = new boolean[373];
	private static short pointerX;
	private static short pointerY;
	private static Graphics offscreenGraphics;
	private static int viewOffsetX;
	private static int viewOffsetY;
	private static byte[][] levelLayers;
	private static byte[] levelHeader;
	private static int controlledEntity;
	private static byte[] checksums;
	private static short[][] spriteDefs;
	private static int[] lastColorRuns;
	private static String savedName;
	private static boolean dataCleared = false;
	private static Object pendingData;
	private static long lastSoundTime;
	private static boolean messageShowing = false;
	private static int levelScore = 0;
	private static int bonusScore = 0;
	private static int enemiesKilled = 0;
	private static int unitsLost = 0;
	private static int itemsFound = 0;
	private static byte campaignStage = 0;
	private static byte chapter = 0;
	private static boolean cheatUsed = false;
	private static boolean gameCompleted;
	private static int secretsFound;
	private static long sessionTime;
	private static boolean skipMessages = false;
	private static boolean stateReset = false;
	private static int defaultDialogWidth = 151;
	private static int defaultDialogHeight = 140;
	private static boolean hintVisible = true;
	private static Image hintImage;
	private static int[] dialogColors;
	private static boolean dialogBlocking = false;
	private static byte[] opcodeInfo;
	private static short[] args;
	private static volatile boolean threadActive;
	private static boolean newGame = false;
	private static int targetScreenState = -1;
	private static short[][] unitStats;
	private static DataInputStream dataIn;
	private static int languageCount;
	private static char[] statusText;
	private static int statusColor;
	private static boolean waitKeyAllowed;
	private static boolean inputCancelled;
	private static int selectedItem;
	private static int underlyingState;
	private static int currentThread;
	private static boolean yieldRequested;
	private static short[] threadFlags;
	private static short[] threadWaitValues;
	private static int[] threadScripts;
	private static short[][] threadLocals;
	private static int[] threadPcs;
	private static short[][] threadStacks;
	private static int[] stackTops;
	private static int[] threadTimers;
	private static int threadCount;
	private static short[] scriptConstants;
	private static short[][] pointLists;

	/**
	 * Runs one script opcode for currentThread. The low 7 bits of opcodeInfo[opcode] give how many
	 * arguments to pop, and bit 7 says whether a result is pushed back. Opcodes with no case still
	 * pop their arguments.
	 */
	private static void executeOp(int opcode) {

		int opbyte = opcodeInfo[opcode];

		int op = opbyte & 127;

		int arg = 0;

		// args is shared and only ever grows, so entries past op may hold values from an earlier
		// opcode. Because the pops fill it from the end, args[0] is the value pushed first.
		if (args == null || args.length < op) {
			args = new short[op];
		}
		// pop the opcode's arguments from the current thread's stack
		for (int i = op - 1; i >= 0; i--) {
			args[i] = threadStacks[currentThread][stackTops[currentThread]--];
		}
		// Thread-switching calls below (claimThread, startThread, the waits) may leave
		// currentThread pointing elsewhere. The result must still go to the thread that issued the
		// opcode.
		int savedThread = currentThread;
		switch (opcode) {
			case 0:
				onEvent(args[0], args[1], args[2]);
				break;
			case 1:
				arg = takeUnreportedAchievement();
				break;
			case 2:
				arg = booleanToMask(isFlagSet(args[0]));
				break;
			case 4:
				arg = keyAction;
				break;
			case 6:
				keyAction = 0;
				lastKey = -9999;
				break;
			case 7: {
				arg = addSprite(-1, spriteDefs[args[0]], 0, 0);

				// While gameState is 2, underlyingState stands in for the state being tested.
				if ((gameState == 2 ? underlyingState : gameState) == 6) {
					initEntity(arg,
							controlledEntity,
							false, -1, -1, true);
				} else {
					initEntity(arg,
							-1,
							false, -1, -1, false);
				}
				break;
			}
			case 8: {
				setSpriteField(args[0], args[1], args[2]);
				break;
			}
			case 9:
				arg = getSpriteField(args[0], args[1]);
				break;
			case 10: {
				arg = args[2] + getSpriteField(args[0], args[1]);
				setSpriteField(args[0], args[1], arg);
				break;
			}
			case 11:
				if (setSpriteField(args[0], 4, args[1])) {
					updateEntityAnim(args[0]);
				}
				break;
			case 12:
				if (setSpriteField(args[0], 5, args[1])) {
					updateEntityAnim(args[0]);
				}
				break;
			case 13: {
				int sw = getSpriteField(args[0], 2);
				int nsw = (isNonZero(args[1])) ?
						(sw | 0x10) :
						(sw & (~0x10));

				if (sw != nsw) {
					setSpriteField(args[0], 2, nsw);
					// The animation is refreshed only when field 5 is 7.
					if (getSpriteField(args[0], 5) == 7) {
						updateEntityAnim(args[0]);
					}
				}
				break;
			}
			case 14: {
				int pf = getSpriteField(args[0], 2), pfNew;
				if (isNonZero(args[1])) {
					pfNew = pf | 0x400;
				} else {
					pfNew = pf & (~0x400);
				}
				if (pf != pfNew) {
					setSpriteField(args[0], 2, pfNew);
					updateEntityAnim(args[0]);
				}
				break;
			}
			case 15: {
				int sv = getSpriteField(args[0], 2), sw;
				if (isNonZero(args[1])) {
					sw = sv | 4;
				} else {
					sw = sv & (~4);
				}
				// Written even when unchanged, and no animation refresh follows.
				setSpriteField(args[0], 2, sw);
				break;
			}
			case 16: {
				int sv = getSpriteField(args[0], 2);
				// Bits 0x80 and 0x100 are exclusive. Value 1 sets 0x80, value 2 sets 0x100, and
				// any other value clears both.
				int sw = (args[1] == 1) ? (sv | 0x80) : (sv & (~0x80));
				int nsw = (args[1] == 2) ? (sw | 0x100) : (sw & (~0x100));
				if (sv != nsw) {
					setSpriteField(args[0], 2, nsw);
				}
				break;
			}
			case 17:
				arg = distanceBetween(args[0], args[1]);
				break;
			case 18:
				moveSprite(args[0], args[1], args[2]);
				break;
			case 20:
				arg = getSpriteValue(args[0], args[1]);
				break;
			case 22:
				rescaleSprites(args[0]);
				break;
			case 23:
				arg = 1 << args[0];
				break;
			case 24:
				arg = nextRandom(args[0]);
				break;
			case 26: {
				int dx = args[2] - args[0], dy = args[3] - args[1];
				// The squared distance is computed in int because the shorts are promoted.
				// Example: dx 3, dy 4 gives 25.
				arg = nextPowerOfTwo(dx * dx + dy * dy);
				break;
			}
			case 27: {
				frameDelta = -1;
				long start = System.currentTimeMillis(), lastFrame = System.currentTimeMillis();
				boolean blocking = isNonZero(args[1]);
				short ms = args[0];

				if ( ! blocking) {
					// The non-blocking form sleeps one frame and returns its result plus one.
					arg = sleepFrame(ms) + 1;
					break;
				}

				int owner = saveThreadState();
				int elapsed = (int)(System.currentTimeMillis() - start);
				// The loop runs at least one frame even when ms <= 0. Only waits longer than 100
				// ms can be cut short by flag 8. Each step is min(50, elapsed): for example, with
				// elapsed 20 the step is 20, and once elapsed is past 50 it stays at 50.
				do {
					if ((gameState == 2 ? underlyingState : gameState) == 7) {
						processBackground();
					}
					repaintNow();
					// Variable 28 receives the real length of the last frame while the wait runs.
					// frameDelta is -1 outside this loop.
					frameDelta = (int)(System.currentTimeMillis() - lastFrame);
					setVariable(28, (int)frameDelta, false);
					lastFrame = System.currentTimeMillis();

					int step = 50;
					if (50 > elapsed) {
						step = elapsed;
					}

					sleepFrame(step);
					broadcastToEntities(step);
				} while((ms <= 100 || ! getFlag(8))
					&& (elapsed = (int)(System.currentTimeMillis() - start)) < ms);
				restoreThreadState(owner);
				arg = (int)(System.currentTimeMillis() - start);
				frameDelta = -1;
				// Play time grows by the requested ms, not by the measured time returned in arg.
				if (ms > 0) {
					totalPlayTime += ms;
					elapsedTime += ms;
					markFrameStart();
				}

				break;
			}

			case 34:
				clearText();
				if (args[0] != -1) {
					appendText(args[0], false);
				}
				break;
			case 35:
				appendText(args[0], isNonZero(args[1]));
				break;
			case 37:
				substituteNumber(args[0], args[1], 0);
				break;
			case 38:
				substituteText(args[0], args[1]);
				break;
			case 41: {
				int owner = saveThreadState();

				buildHint(args[0], -1, true);
				dialogBlocking = isNonZero(args[3]);
				messageShowing = true;
				if (args[2] == 149) {
					showTitle();
					// dialogColors must be read after the call that fills lastColorRuns. The title
					// path takes the runs left by showTitle.
					dialogColors = lastColorRuns;
					showHelp(-2, -1, 131072);
				} else {
					char[] ti = extractColorRuns(getText(args[2]), -13312);
					dialogColors = lastColorRuns;
					showMessage(ti, -1, 131072);
				}
				messageShowing = false;
				restoreThreadState(owner);
				break;
			}
			case 42: {
				int owner = saveThreadState();

				buildHint(args[0], args[1], false);
				dialogBlocking = false;
				char[] ti = extractColorRuns(getText(args[2]), -13312);
				dialogColors = lastColorRuns;
				showMessage(ti, -1, 134217728);
				restoreThreadState(owner);
				break;
			}
			case 43: {
				int owner = saveThreadState();

				buildHint(args[0], -1, false);
				// The dialog is non-blocking only in states 6 and 7.
				if (gameState != 6 && gameState != 7) {
					dialogBlocking = true;
				} else {
					dialogBlocking = false;
				}
				char[] ti = extractColorRuns(getText(args[1]), -13312);
				dialogColors = lastColorRuns;
				// A negative width or height falls back to 151 or 140. The result mask is set when
				// choice 0 was taken.
				int rt = showOptionDialog(ti,
						args[2] >= 0 ? args[2] : defaultDialogWidth,
						args[3] >= 0 ? args[3] : defaultDialogHeight);
				arg = booleanToMask(rt == 0);
				restoreThreadState(owner);
				break;
			}
			case 44: {
				int owner = saveThreadState();
				dialogBlocking = true;

				buildHint(args[0], -1, true);
				char[] prompt = getText(args[1]);
				// The input limit is args[2] + 1, but the stored text is cut to args[2]
				// characters. prompt must not be empty, because its first character seeds the
				// input.
				char[] entered = inputText(null,
						prompt,
						new char[] {
							prompt[0]
						},
						args[2] + 1);
				logBuffer.setLength(0);
				logBuffer.append(entered, 0,
						((entered.length > args[2])
						? (args[2])
						: entered.length));
				arg = booleanToMask(! exitAll);
				restoreThreadState(owner);
				break;
			}
			case 45:
				setScreenState(-1);
				startCredits(true);
				break;
			case 46:
				stopCredits();
				break;
			case 47:
				arg = booleanToMask(! creditsRunning);
				break;
			case 48:
				layoutFlags = targetScreenState = args[0];
				layoutScreen();
				setScreenState(args[0]);
				break;
			case 49:
				arg = booleanToMask(threadActive);
				break;
			case 50:
				arg = numLanguages;
				break;
			case 51:
				loadLanguages();
				break;
			case 52:
				setLanguage(args[0]);
				break;
			case 53:
				arg = currentLanguage;
				break;
			case 54:
				loadTitle();
				break;
			case 55:
				initMenu(args[0]);
				break;
			case 56:
				switch (args[0]) {
					case 45:
						setEntryLink(args[0], -11506597);
						break;
					case 124:
						setEntryLink(args[0], -256);
						break;
					default:
				}
				break;
			case 57:
				statusText = extractColorRuns(getText(args[0]), -16731968);
				// When no color runs were found, the default status color is used.
				statusColor = lastColorRuns == null ? -16731968 : lastColorRuns[1];
				showText(statusText);
				break;
			case 59:
				addEntry(args[0], getText(args[1]), isNonZero(args[3]));
				break;
			case 60:
				addToggleEntry(args[0], getText(args[1]), isNonZero(args[3]),
						args[4], isNonZero(args[5]));
				break;
			case 62:
				addNumberEntry(args[0], getText(args[1]), args[3], isNonZero(args[4]));
				break;
			case 63: {
				int owner = saveThreadState();
				arg = runMenu(args[0]);
				restoreThreadState(owner);
				break;
			}
			case 66:
				setEntryEnabled(args[0], isNonZero(args[1]));
				break;
			case 68:
				// Swaps the selected item: the old value is returned and args[0] is stored.
				arg = selectedItem;
				selectedItem = args[0];
				break;
			case 69:
				layoutHint(isNonZero(args[0]));
				break;
			case 70:
				updateLabel(isNonZero(args[0]));
				layoutHint(hintVisible);
				break;
			case 71:
				arg = booleanToMask(verifyChecksums());
				break;
			case 72:
				applyChecksumTimers();
				break;
			case 73:
				saveStats();
				break;
			case 74:
				arg = booleanToMask(hasStats());
				break;
			case 75: {
				loadStats();
				break;
			}
			case 76:
				resetText(args[0]);
				break;
			case 77:
				showItem(args[0], args[1], args[2]);
				break;
			case 78:
				startMessage(args[0], args[1]);
				break;
			case 79:
				initMessage(args[0]);
				break;
			case 80:
				clearMessage();
				break;
			case 81: {
				int owner = saveThreadState();
				long start = System.currentTimeMillis();
				// Waits while a message deadline is set and either not reached or held.
				// skipMessages ends the wait on the next check, key action 9 dismisses the
				// message, and flag 8 aborts the wait. Time spent is added to play time.
				while (deadline > 0 &&
						(System.currentTimeMillis() < deadline || deadlineExtended)) {
					if (skipMessages) {
						deadline = -1;
						deadlineExtended = false;
					}
					repaintNow();
					sleepFrame(50);
					broadcastToEntities(50);
					if (keyAction == 9) {
						clearMessage();
						resetKeyState();
					}
					if (getFlag(8)) {
						clearMessage();
						break;
					}
				}
				restoreThreadState(owner);
				int waited = (int)(System.currentTimeMillis() - start);
				totalPlayTime += waited;
				elapsedTime += waited;
				markFrameStart();
				break;
			}
			case 82: {
				short sn;
				// Negative sound numbers are ignored.
				if ((sn = args[0]) >= 0) {
					playSoundEffect(sn);
					lastSoundTime = System.currentTimeMillis();
				}
				break;
			}
			case 83:
				if (isNonZero(args[0])) {
					stopPlayer(true);
				}
				if (isNonZero(args[1])) {
					stopPlayer(false);
				}
				break;
			case 85:
				vibrateFor(args[0]);
				break;
			case 86:
				saveGameState(args[0], args[1], args[2]);
				break;
			case 87:
				// Saves only in control mode 0, with an active entity whose field 13 lacks bit 4.
				if (controlMode == 0 && activeEntity >= 0) {
					if ((getSpriteField(activeEntity, 13) & 4) == 0) {
						saveGameState(-1, -1, -1);
					}
				}
				break;
			case 88:
				clearGameSave();
				break;
			case 89:
				loadGameState();
				break;
			case 90:
				arg = booleanToMask(hasGameSave());
				break;
			case 93:
				totalPlayTime = 0;
				sessionTime = 0;
				levelScore = 0;
				bonusScore = 0;
				enemiesKilled = 0;
				unitsLost = 0;
				itemsFound = 0;
				cheatUsed = false;
				secretsFound = 0;
				chapter = 0;
				campaignStage = 0;
				difficulty = 0;
				gameCompleted = false;
				targetScreenState = 100;
				newGame = true;
				setScreenState(100);
				resetState();
				releaseImages(40);
				controlledEntity = -1;
				break;
			case 94:
				isReplay = true;
				break;
			case 95:
				mainThread = null;
				isFirstRun = dataCleared = true;
				break;
			case 96:
				arg = (savedName != null && savedName.length() > 0)
					? 65535
					: 0;
				break;
			case 99: {
				loadConfig();
				break;
			}
			case 100:
				saveConfig();
				break;
			case 101: {
				clearState();
				resetScene();
				releaseImages();
				startTransition(0, false, false);
				setDimmed(false);
				layoutHint(false);
				updateLabel(false);
				selectedItem = -999;
				restartRequested = stateReset = true;
				break;
			}
			case 102:
				arg = booleanToMask(hasConfig());
				break;
			case 103: {
				int len = pointLists[args[0]].length;
				short[][] lists = pointLists;
				short index = args[0];
				// Points are stored as flat x,y pairs, and each add makes a copy two entries
				// longer.
				short[] grown = copyShortArray(pointLists[args[0]], len + 2);
				lists[index] = grown;

				grown[len] = args[1];
				grown[len + 1] = args[2];
				pointLists[args[0]] = grown;
				break;
			}
			case 104: {
				short[] points;
				int len = (points = pointLists[args[0]]).length;
				for (int k = 0; k < len; k += 2) {
					if (points[k] == args[1] && points[k + 1] == args[2]) {
						points[k] = points[len - 2];
						points[k + 1] = points[len - 1];
						pointLists[args[0]] = copyShortArray(points, len - 2);
						break;
					}
				}
				// Removes only the first matching x,y pair. The last pair is moved into its place,
				// so the order of points is not kept. A missing pair leaves the list unchanged.
				break;
			}
			case 105:
				// spawnThread receives args[0] * 5. Example: 3 becomes 15.
				arg = startThreadAt(args[0] * 5, true, -1, false, false);
				break;
			case 106:
				startScript(args[0], false, currentThread, false);
				break;
			case 107:
				arg = currentThread;
				break;
			case 109: {
				short index = args[0];
				// Only threads with bit 0x01 set are touched. Sub-op 0 clears 0x02 and sets 0x04,
				// and yields at once if it targets the running thread.
				if ((threadFlags[index] & 0x01) != 0) {
					switch (args[1]) {
						case 0:
							threadFlags[index] &= ~0x02;
							threadFlags[index] |= 0x04;
							if (index == currentThread) {
								yieldRequested = true;
							}
							break;
						case 1:
							// Resuming clears 0x04 only if it was set and 0x02 was clear. 0x02 is
							// restored only when no wait bits in 0xF8 remain.
							if ((threadFlags[index] & 0x02) == 0
									&& (threadFlags[index] & 0x04) != 0) {
								threadFlags[index] &= ~0x04;
								if ((threadFlags[index] & 0xF8) == 0x00) {
									threadFlags[index] |= 0x02;
								}
							}
							break;
						case 2:
							returnFromCall(index, 1);
							break;
						case 3:
							// Frees the thread slot and wakes any threads waiting on this one.
							// threadCount drops by one.
							threadCount--;
							threadScripts[index] = -1;
							stackTops[index] = -1;
							threadPcs[index] = -1;
							threadTimers[index] = 0;
							threadFlags[index] = 0;
							wakeWaitingThreads(index);
							break;
						default:
					}
				}
				break;
			}
			case 110:
				yieldRequested = true;
				break;
			case 111:
				threadWaitValues[currentThread] = args[0];
				// Clearing 0xFA drops 0x02 and every wait kind but keeps 0x01 and 0x04. Wait kind
				// 1 is then set as 0x08.
				threadFlags[currentThread] &= ~0xFA;
				threadFlags[currentThread] |= 0x08;
				yieldRequested = true;
				break;
			case 112: {
				boolean allowed = true;
				switch (args[0]) {
					case 3:
						allowed = waitKeyAllowed;
						break;
					default:
				}
				if (allowed) {
					threadWaitValues[currentThread] = args[1];
					threadFlags[currentThread] &= ~0xFA;
					// The wait kind is stored in bits 3 to 7, so args[0] must be 1 to 31 to stay
					// inside 0xF8. Kind 3 is refused unless waitKeyAllowed is set.
					threadFlags[currentThread] |= (args[0] << 3);
					yieldRequested = true;
				}
				break;
			}
			case 113:
				returnFromCall(args[0], args[1]);
				break;
			case 114:
				threadLocals[args[0]][args[1]] = args[2];
				break;
			case 115:
				startTransition(args[0], isNonZero(args[1]), isNonZero(args[2]));
				break;
			case 116:
				arg = booleanToMask(setDimmed(isNonZero(args[0])));
				break;
			case 117:
				setZoomTarget(args[0]);
				break;
			case 118:
				setZoomPercent(args[0]);
				break;
			case 119:
				arg = booleanToMask(bonusMode != 0 && ! unlockedFlags[3]);
				break;
			case 120:
				startFlash(args[0], args[1], args[2], isNonZero(args[3]));
				break;
			case 121:
				clearFlash();
				break;
			case 122:
				arg = booleanToMask(activeEvent >= 0);
				break;
			case 123:
				releaseImages(args[0]);
				break;
			case 124:
				arg = tileCenter(args[0]);
				break;
			case 125:
				arg = tileEnd(args[0]);
				break;
			case 126: {
				short level = args[0];
				// Only acts in state 6. Progress is set to 95 and then 100 with short sleeps so
				// each step is drawn before the screen state is cleared.
				if (gameState == 6) {
					setScreenState(100);
					setProgress(5);
					loadLevelObjects(level);

					prepareRender(level);

					setProgress(95);

					sleepFrame(50);

					setProgress(100);

					sleepFrame(150);

					setScreenState(-1);

				}
				break;
			}
			case 127:
				preloadLevelBytes(args[0]);
				break;
			case 128:
				repaintNow();
				break;
			case 129:
				arg = controlledEntity;
				break;
			case 130:
				arg = pointerX;
				break;
			case 131:
				arg = pointerY;
				break;
			case 132: {
				setUnitFlagHelper(args[0], args[1]);
				break;
			}
			case 133:
				removeObject(args[0]);
				break;
			case 134:
				markSlotUsed(args[0]);
				break;
			case 135:
				syncSlots();
				break;
			case 136:
				arg = (gameState == 2 ? underlyingState : gameState) == 6
						? booleanToMask(isInLevel(args[0])) : 0;
				break;
			case 137:
				arg = findObjectByType(args[0], args[1], isNonZero(args[2]));
				break;
			case 138:
				arg = findNearestObject(args[0], args[1], args[2]);
				break;
			case 139:
				arg = findTargetObject(args[0], getSpriteValue(args[0], 4),
						getSpriteValue(args[0], 5),
						args[1], isNonZero(args[2]), true, false);
				break;
			case 140:
				clearLinkFlags(args[0], args[1]);
				break;
			case 141:
				switch (args[0]) {
					case 0:
						// Sides 0 to 3 give the top, right, bottom and left view edges. Right and
						// bottom are inclusive. Any other side returns 0.
						arg = viewY + viewOffsetY;
						break;
					case 1:
						arg = viewX + viewOffsetX + viewWidth - 1;
						break;
					case 2:
						arg = viewY + viewOffsetY + viewHeight - 1;
						break;
					case 3:
						arg = viewX + viewOffsetX;
						break;
					default:
				}
				break;
			case 142:
				setFocus(args[0]);
				break;
			case 143:
				beginPhase(args[0], args[1]);
				break;
			case 144:
				arg = addEnergy(args[0]);
				break;
			case 145:
				markerColor = args[0];
				break;
			case 146:
				markerColor = 64764;
				break;
			case 147:
				markerVisible = isNonZero(args[0]);
				break;
			case 148:
				arg = directionOffset(args[0]);
				break;
			case 149:
				if (gameState == 6) {
					if (activeEntity < 0) {
						initCamera(args[0], true, args[1]);
					}
				}
				break;
			case 150:
				if (gameState == 6) {
					int outcome = checkCollision(args[0], args[1],
							args[2], isNonZero(args[3]), isNonZero(args[4]), false);
					arg = booleanToMask((outcome & 0x80) == 0);
				} else {
					arg = 0;
				}
				break;
			case 151:
				incrementPause();
				break;
			case 152:
				decrementPause();
				break;
			case 153:
				arg = allocateObjectSlot(args[0], currentThread, args[1], args[2], args[3]);
				break;
			case 154:
				freeObjectSlot(args[0]);
				break;
			case 155:
				arg = getMoverField(args[0], args[1]);
				break;
			case 156:
				setTile(args[0], args[1], args[2]);
				break;
			case 157:
				startEffect(args[0], args[1], args[2], args[3]);
				break;
			case 158:
				stopEffect();
				break;
			case 159:
				setEffectFlag(args[0], isNonZero(args[1]));
				break;
			case 160:
				spawnMover(args[0], args[1], args[2], args[3], args[4], args[5],
						args[6], args[7]);
				break;
			case 161:
				spawnTransient(args[0], args[1], args[2], args[3], args[4], args[5]);
				break;
			case 162:
				removeTransients(args[0]);
				break;
			case 163:
				collectTargets();
				break;
			case 164:
				arg = findTarget(args[0], args[1]);
				break;
			case 165:
				arg = pickTarget();
				break;
			case 166:
				arg = getTargetValue(args[0], args[1]);
				break;
			case 167:
				arg = booleanToMask(isTarget(args[0]));
				break;
			case 168:
				setTargetMask(args[0], args[1]);
				break;
			case 169:
				setTargetCooldown(args[0], args[1] * 1000);
				break;
			case 170:
				processRespawns(args[0]);
				break;
			case 171: {
				char[]    msSt;
				if (args[0] >= 0) {
					clearText();
					appendText(args[0], false);
					substituteNumber(0, args[1], 1);
					msSt = getText(-2);
				} else {
					msSt = ("" + args[1]).toCharArray();
				}
				// RGB comes from the low bytes of args[2..4] with alpha forced to 0xFF. Example:
				// 255, 128, 0 gives 0xFFFF8000. A negative args[0] shows only the number.
				showMessage(msSt, 0, 0xFF000000 |
						((args[2] & 0xFF) << 16) |
						((args[3] & 0xFF) << 8) |
						(args[4] & 0xFF), args[5], args[6]);
				break;
			}
			case 172:
				setAttributeInArea(args[0], args[1], args[2], args[3], args[4]);
				break;
			case 173:
				shiftActors(args[0], args[1]);
				break;
			case 174:
				beginBusy();
				break;
			case 175:
				endBusy();
				break;
			case 176:
				if ((gameState == 2 ? underlyingState : gameState) == 6) {
					trackCurrentMapLayer(args[0], args[1], args[2]);
				}
				break;
			case 177:
				arg = booleanToMask((gameState == 2 ? underlyingState : gameState) == 6
						? isNotReady() : false);
				break;
			case 178:
				arg = getRawTileId(args[0], args[1], args[2]);
				break;
			case 179:
				arg = setTileId(args[0], args[1], args[2], args[3]);
				break;
			case 180:
				arg = getTileId(args[0], args[1], args[2]);
				break;
			case 181:
				markRange(args[0], args[1]);
				break;
			case 182:
				markRegion(args[0], args[1], args[2], args[3],
						args[4], args[5], args[6]);
				break;
			case 183:
				fillRegion(args[0], args[1], args[2], args[3], isNonZero(args[4]));
				break;
			case 184:
				setTileShift(args[0], args[1], args[2]);
				break;
			case 186:
				arg = squadEntities[args[0]];
				break;
			case 187:
				arg = addSlot(args[0], isNonZero(args[1]));
				break;
			case 188:
				setSpeedLevel(args[0], args[1]);
				break;
			case 189:
				arg = booleanToMask(tryClaimSlot(args[0], args[1],
						args[2]));
				break;
			case 190:
				// Packs two 16-bit halves into one int. Example: 3 and 7 give 0x00030007. Slots
				// are numbered from scriptConstants[46].
				squadInfo[args[0] - scriptConstants[46]] =
						((args[1] & 0xFFFF) << 16)
								| args[2] & 0xFFFF;
				break;
			case 191:
				// The shift is done before the mask, so a negative high half reads back as its
				// unsigned 16-bit value.
				arg = squadInfo[args[0] - scriptConstants[46]] >> 16 & 0xFFFF;
				break;
			case 192:
				arg = squadInfo[args[0] - scriptConstants[46]] & 0xFFFF;
				break;

			case 193: {
				// Returns the squad index ranked args[1] when the first scriptConstants[48]
				// entities are sorted by args[0] ascending. On equal values the higher index comes
				// first.
				int order[] = new int[scriptConstants[48]];
				for (int k = 0; k < order.length; k++) {
					order[k] = k;
				}
				short field = args[0];
				for (boolean ok = false; !ok;) {
					ok = true;
					for (int k = 1; k < order.length; k++) {
						int first = getSpriteField(squadEntities[order[k - 1]],
								field);
						int last = getSpriteField(squadEntities[order[k]],
								field);
						if (first > last ||
								(first == last && order[k - 1]
								< order[k])) {
							int repl = order[k];
							order[k] = order[k - 1];
							order[k - 1] = repl;
							if (k > 1) {
								k--;
							}
							ok = false;
						}
					}
				}
				arg = order[args[1]];
				break;
			}
			case 194: {
				// Sorts squadEntities in place, starting at scriptConstants[46] and covering
				// scriptConstants[47] entries. Field 10 is sorted descending, and ties put the
				// lower entity number first.
				for (boolean ok = false; !ok;) {
					ok = true;
					for (int k = 1; k < scriptConstants[47]; k++) {
						int l = k + scriptConstants[46];
						int first = getSpriteField(squadEntities[l - 1], 10);
						int last = getSpriteField(squadEntities[l], 10);
						if (first < last
								|| (first == last
								&& squadEntities[l - 1] > squadEntities[l])) {
							int l2 = squadEntities[l];
							squadEntities[l] = squadEntities[l - 1];
							squadEntities[l - 1] = l2;
							if (k > 1) {
								k--;
							}
							ok = false;
						}
					}
				}
				break;
			}
			case 195: {
				// Stays 0xFFFF unless scriptConstants[56] is 1. slotTeams packs the team in the
				// high byte and the group in the low byte. Only slots below scriptConstants[46] in
				// the same group but another team are checked, and the last such match decides the
				// result.
				arg = 0xFFFF;
				if (scriptConstants[56] == 1) {
					short slot = args[0];
					int team = slotTeams[slot] >> 8;
					int group = slotTeams[slot] & 0xFF;
					if (team != 1) {
						for (int k = 0; k < scriptConstants[46]; k++) {
							if (slotTeams[k] != -1) {
								int otherTeam = slotTeams[k] >> 8;
								if (group == (slotTeams[k] & 0xFF)
										&& team != otherTeam) {
									arg = booleanToMask(getSpriteField(
											squadEntities[k], 5)
											== 5);
								}
							}
						}
					}
				}
				break;
			}
			case 196: {
				// statModifiers holds three entries per squad index: modifier, current field 11,
				// and field 11 plus modifier. The value 32767 on either side restarts the modifier
				// instead of adding to it. Example: modifier 5, add 3, field 40 gives 8, 40, 48.
				int base = args[0] * 3;
				int srv = getSpriteField(squadEntities[args[0]], 11);
				if (args[1] == 32767
						|| statModifiers[base] == 32767) {
					statModifiers[base] = args[1];

					statModifiers[base + 1] = srv;
					statModifiers[base + 2] = srv;
				} else {

					statModifiers[base] += args[1];

					statModifiers[base + 1] = srv;
					statModifiers[base + 2] =
							srv + statModifiers[base];
				}
				break;
			}
			case 197:
				// Rescales each active modifier by args[0] / args[1], truncating. Entries at 0 or
				// 32767 are left alone. A zero args[1] throws ArithmeticException. Example: 8 * 3
				// / 2 = 12, so the total becomes 40 + 12 = 52.
				for (int k = 0; k < statModifiers.length; k += 3) {

					if (statModifiers[k] == 0 ||
							statModifiers[k] == 32767) {
						continue;
					}

					int ki = statModifiers[k];
					ki *= args[0];
					ki /= args[1];

					statModifiers[k + 2] = statModifiers[k + 1] + ki;
					statModifiers[k] = ki;
				}
				break;
			case 198: {
				loadStatTables();
				short ar[];
				short level = (ar = entityTable[args[0]])[14];
				int rate = (ar[1] - 13) * 5;
				// Five consecutive growth bytes per group, each a percentage applied to the table
				// value for level ar[14]. The group is (ar[1] - 13) * 5, so ar[1] must be at least
				// 13. Example: base health 200 at rate 150 gives 300 in both ar[12] and ar[13].
				ar[12] = ar[13] = (short)((baseHealth[level]
						* (growthRates[rate] & 0xFF))
						/ 100);
				rate++;
				// Experience is rounded down to a multiple of 100. Example: 37 * 120 / 100 = 44,
				// stored as 4400.
				ar[20] =
						(short)(((baseExperience[level]
								* (growthRates[rate] & 0xFF))
								/ 100) * 100);
				rate++;
				ar[16] = (short)((baseAttack[level]
						* (growthRates[rate] & 0xFF))
						/ 100);
				rate++;
				ar[17] = (short)((baseRange[level]
						* (growthRates[rate] & 0xFF))
						/ 100);
				rate++;
				ar[11] = (short)((baseArmor[level]
						* (growthRates[rate] & 0xFF))
						/ 100);
				// ar[18] is the next level's threshold, or 32767 at the last level.
				ar[18] = (short)((level < experienceTable.length - 1
						? experienceTable[level + 1] : 32767));
				break;
			}
			case 199: {
				int owner = saveThreadState();
				arg = solveLayout(args[0], args[1]);
				restoreThreadState(owner);
				break;
			}
			case 200: {
				int owner = saveThreadState();
				arg = selectTarget(args[0], isNonZero(args[1]));
				restoreThreadState(owner);
				break;
			}
			case 201:
				commandIndex = 0;
				commandCount = 0;
				commandQueue = new short[40][];
				queueLength = 0;
				queueTail = 0;
				queueHead = 0;
				// This array replaces the 100-byte selectionMask with 24 bytes. Field 8 is cleared
				// for the first scriptConstants[48] squad entities.
				selectionMask = new byte[24];
				for (int k = 0; k < scriptConstants[48]; k++) {
					setSpriteField(squadEntities[k], 8, 0);
				}
				break;
			case 202: {
				short[] cs = new short[4];
				// The four values are copied out because args is overwritten by the next opcode.
				System.arraycopy(args, 0, cs, 0, 4);
				processCommand(cs);
				break;
			}
			case 203:
				if (args[1] == 0) {
					// The low byte of the slot's team entry indexes teamOffsets, so it must be 0
					// to 3. Example: index 2 gives 1224 - 500 = 724.
					arg = 1224 - teamOffsets[slotTeams[args[0]] & 0xff];
				} else {
					arg = 3302;
				}
				break;
			default:
		}
		// opcodes with bit 7 set push their result onto the calling thread's stack
		if ((opbyte & 128) != 0) {

			// The push is made onto savedThread's stack, then currentThread is put back to
			// whatever the opcode left it as. Opcodes that switch threads keep their switch.
			int runningThread = currentThread;
			currentThread = savedThread;
			push(arg);
			currentThread = runningThread;
		}
	}

    private static int modeValue;
    private static int modeParam;
    private static short[] codeTable;
    private static short[] auxTable;
    private static short[] valueTable;
    private static int pendingCount;
    private static int gameMode;
    private static boolean optionFlag = false;
    private static int touchY;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int frameMs;
    private static long[] longTable = new long[373];
    private static byte[] layoutData;
    private static volatile boolean animRunning;
    private static Image menuImage;
    private static int posX;
    private static int rightPanelX;
    private static int accX;
    private static int accY;
    private static int hoverSlot = -1;
    private static int hoverX2;
    private static int creditsScroll = -1;
    private static boolean isSelecting = false;
    private static int layoutFlags = -1;
    private static int baseHeight;
    private static Image hudImage;
    private static Image hudOverlay;
    private static int dragX2;
    private static int dragY2;
    private static boolean horizontalOnly;
    private static boolean pointerHeld;
    private static int activeRegion;
    private static short[][] spriteFrames;
    private static int[] frameIndex;
    private static byte[] frameBytes;
    private static int frameBase;
    private static int frameIndexCount;
    private static int frameDataCount;
    private static byte[][] frameFlags;
    private static int[] frameStarts;
    private static short[] frameData;
    private static int partBase;
    private static int partIndexCount;
    private static int partDataCount;
    private static short[][] cachedBanks;
    private static int scaleFactor;
    private static int bankCursor;
    private static int[][] touchRegions;
    private static int numLanguages;

    private static void queueAction(final int index, final boolean flag, final boolean option) {
        try {
            // The thread number is five times the index, so index 3 starts thread 15. Any failure
            // is ignored.
            startThreadAt(index * 5, true, -1, true, false);
            return;
        }
        catch (final Exception ex) {
            return;
        }
    }

    private static boolean canContinue(final int state) {
        switch (state) {
            case 3:
                // Only state 3 allows continuing, and only outside debug mode.
                if (!debugMode) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private static void resetScreen(final int value) {
        setVariable(28, value, false);
        setVariable(29, getVariable(29) + 1, false);
        // The depth is remembered before running threads so a change from paused to unpaused can
        // be detected afterwards.
        final int previousDepth = pauseDepth;
        try {
            // Failures in runThreads are ignored so the HUD and pending-thread steps below still
            // run.
            runThreads(-1, value);
        }
        catch (final Exception ex) {}
        if (previousDepth > 0 && pauseDepth == 0 && focusEntity >= 0) {
            saveGameState(-1, -1, -1);
        }
        if (isHudVisible) {
            // Thread 126 starts unless the state is 5 and the credits are not running; the HUD flag
            // is cleared either way.
            if (gameState != 5 || creditsRunning) {
                startScript(126, false, -1, false);
            }
            isHudVisible = false;
        }
        short variable;
        if (gameState == 5 && (variable = getVariable(95)) >= 0) {
            // Variable 95 is cleared before its thread starts, so the queued thread runs only
            // once.
            setVariable(95, -1, false);
            startScript(variable, false, -1, false);
        }
    }

    private static void loadImages(final int mask) {
        if ((mask & 0x1) > 0 && fontImage == null) {
            fontImage = loadImage("/w.bin", 0, 0, 0);
        }
        if ((mask & 0x2) > 0 && menuImage == null) {
            menuImage = loadImage("/w.bin", 1, 0, 0);
        }
        // Bit 0x400 reloads the font even when it is already loaded, unlike bit 0x1.
        if ((mask & 0x400) > 0) {
            fontImage = loadImage("/w.bin", 0, 0, 0);
        }
        if ((mask & 0x4) > 0) {
            backgroundImage4 = loadImage("/w.bin", 2, 0, 0);
        }
        if ((mask & 0x200) > 0) {
            backgroundImage4 = loadImage("/w.bin", 3, 0, 0);
        }
        // Bits 0x4, 0x200 and 0x100 all write backgroundImage4; when several are set, the last one
        // checked (0x100) wins.
        if ((mask & 0x100) > 0) {
            backgroundImage4 = loadImage("/w.bin", 4, 0, 0);
        }
        if ((mask & 0x10) > 0) {
            headerImage = loadImage("/s.bin", 0, 0, 0);
        }
        if ((mask & 0x8) > 0) {
            buttonImage = loadImage("/s.bin", 1, 0, 0);
        }
        if ((mask & 0x800) > 0) {
            // The footer comes from /s.bin only when no language is chosen and numLanguages exceeds
            // 1; otherwise it comes from the localized resource.
            if (currentLanguage == -1 && numLanguages > 1) {
                footerImage = loadImage("/s.bin", 2, 0, 0);
            }
            else {
                footerImage = loadImage(String.valueOf(getLocalizedText(0)), getTextFlag(0), 0, 0);
            }
        }
        if ((mask & 0x20) > 0) {
            bannerBottom = loadImage("/m2.bin", 3, 0, 0);
            bannerTop = loadImage("/m2.bin", 2, 0, 0);
        }
    }

    private static void layoutScreen() {
        switch (layoutFlags) {
            case 0: {
                layoutFlags = 4;
                break;
            }
            case 1: {
                layoutFlags = 512;
                break;
            }
            case 2: {
                layoutFlags = 256;
                break;
            }
            case 3:
            case 4:
            case 5: {
                // 2072 is 0x800 | 0x10 | 0x8, the footer, header and button images; 0x20 adds both
                // banners.
                layoutFlags = 2072;
                layoutFlags |= 0x20;
                break;
            }
            default:
                break;
        }
        // Images must be loaded before their sizes are used for the centring below.
        loadImages(layoutFlags);
        if (buttonImage != null) {
            posX = ((isAtMost(screenWidth, screenHeight) ? screenWidth : screenHeight) - buttonImage.getWidth() >> 1);
            animTargetY = ((isAtMost(screenWidth, screenHeight) ? screenHeight : screenWidth) - buttonImage.getHeight() >> 1);
            titleHeight = buttonImage.getHeight();
        }
        if (footerImage != null) {
            rightPanelX = ((isAtMost(screenWidth, screenHeight) ? screenWidth : screenHeight) - footerImage.getWidth() >> 1);
            accX = footerImage.getHeight();
        }
        if (headerImage != null) {
            accY = ((isAtMost(screenWidth, screenHeight) ? screenWidth : screenHeight) - headerImage.getWidth() >> 1);
            animStartOffset = headerImage.getHeight();
            hoverX2 = ((isAtMost(screenWidth, screenHeight) ? screenHeight : screenWidth) - titleHeight);
        }
        animRunning = true;
        animPhase = -1;
    }

    private static void setScreenState(final int phase) {
        animPhase = phase;
        if (phase == -1) {
            creditsScroll = -1;
        }
        animRunning = false;
        lastAnimTime = System.currentTimeMillis();
        animElapsed = 0;
        switch (animPhase) {
            case 0:
            case 1:
            case 2: {
                animDuration = 2000;
                break;
            }
            case 3: {
                animSpan = hoverX2;
                animDelta = (isAtMost(screenWidth, screenHeight) ? screenHeight : screenWidth) - hoverX2;
                animOffsetY = -animStartOffset;
                animTargetY = (isAtMost(screenWidth, screenHeight) ? screenHeight : screenWidth);
                animDuration = 800;
                break;
            }
            case 4: {
                animOffsetY = hoverX2 - animStartOffset;
                animTargetY = hoverX2;
                animDuration = 1000;
                break;
            }
            case 5: {
                animOffsetY = -animStartOffset;
                animTargetY = 0;
                animDuration = 1000;
                break;
            }
            case 6: {
                animDuration = 1000;
                break;
            }
            case 100: {
                // Re-entering phase 100 keeps the existing progress instead of restarting at 0.
                if (creditsScroll == -1) {
                    creditsScroll = 0;
                    break;
                }
                break;
            }
            default:
                break;
        }
    }

    private static void advanceProgress(final int step) {
        setProgress(creditsScroll + step);
    }

    private static void setProgress(int progress) {
        // Progress is ignored outside phase 100.
        if (animPhase != 100) {
            return;
        }
        // Progress is capped at 100, and reaching the cap marks the animation as finished.
        if (progress > 100) {
            animRunning = true;
            progress = 100;
        }
        // Progress only ever increases, and a repaint happens only when it does.
        if (progress > creditsScroll) {
            creditsScroll = progress;
            repaintNow();
        }
    }

    private static void paintScreen(final Graphics graphics) {
        if (animPhase == -1) {
            return;
        }
        setClipAndSave(graphics, 0, 0, screenWidth, screenHeight);
        switch (animPhase) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5: {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (backgroundImage4 != null) {
                    graphics.drawImage(backgroundImage4, screenWidth - backgroundImage4.getWidth() >> 1, screenHeight - backgroundImage4.getHeight() >> 1, 0);
                }
                break;
            }
            default:
                break;
        }
        switch (animPhase) {
            case 3: {
                if (animOffsetY > 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, animOffsetY);
                }
                if (animTargetY + titleHeight < screenHeight) {
                    graphics.setColor(0);
                    graphics.fillRect(0, animTargetY + titleHeight, screenWidth, screenHeight - (animTargetY + titleHeight));
                }
                graphics.drawImage(headerImage, accY, animOffsetY, 0);
                graphics.drawImage(buttonImage, posX, animTargetY, 0);
                graphics.drawImage(footerImage, rightPanelX, animTargetY + titleHeight - accX, 0);
                break;
            }
            case 4:
            case 5: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                tileImage(graphics, 0, animTargetY + titleHeight, screenWidth, bannerBottom.getHeight(), bannerTop);
                tileImage(graphics, 0, animTargetY + titleHeight + bannerTop.getHeight(), screenWidth, screenHeight, bannerBottom);
                if (headerImage != null) {
                    graphics.drawImage(headerImage, accY, animOffsetY, 0);
                }
                if (buttonImage != null) {
                    graphics.drawImage(buttonImage, posX, animTargetY, 0);
                }
                if (footerImage != null) {
                    graphics.drawImage(footerImage, rightPanelX, animTargetY + titleHeight - accX, 0);
                }
                break;
            }
            case 6: {
                graphics.setColor(0);
                // Bars grow from the top and bottom together. For example, at 500 ms on a
                // 320-pixel screen each bar is 160 pixels, so the screen is fully covered halfway
                // through.
                final int barHeight = screenHeight * animElapsed / 1000;
                if (barHeight > 0) {
                    graphics.fillRect(0, 0, screenWidth, barHeight);
                    graphics.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
                    break;
                }
                break;
            }
            case 100: {
                if (isSelecting) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                final int width = fontImage.getWidth();
                // The gap is one sixth of the icon width, rounded up. For example, width 12 gives
                // gap 2, and on a 240-pixel screen (200 + 2) / 14 = 14 icons fit.
                final int gap = (width + 5) / 6;
                int count = (screenWidth * 5 / 6 + gap) / (width + gap);
                if (count <= 0) {
                    count = 1;
                }
                // Rounds to the nearest icon. For example, 14 icons at 50% fill (14 × 50 + 50) /
                // 100 = 7.
                final int filled = (count * creditsScroll + 50) / 100;
                final int y = screenHeight - 2 * fontImage.getHeight();
                // Centres the row. With the example above, (240 − 168 − 26) / 2 = 23.
                int x = (screenWidth - count * width - (count - 1) * gap) / 2;
                for (int i = 0; i < count; ++i) {
                    // Anchor 20 is TOP | LEFT. Filled icons use fontImage and the rest use
                    // menuImage.
                    graphics.drawImage((i < filled) ? fontImage : menuImage, x, y, 20);
                    x += width + gap;
                }
                break;
            }
            default:
                break;
        }
    }

    private static void tileImage(final Graphics graphics, final int x, final int y, final int areaWidth, final int areaHeight, final Image image) {
        final int savedClip = pushClip(graphics);
        setClipAndSave(graphics, 0, y, areaWidth, areaHeight);
        final int width = image.getWidth();
        final int height = image.getHeight();
        for (int i = 0; i < areaWidth; i += width) {
            for (int j = y; j < y + areaHeight; j += height) {
                // Each tile is clipped to the area. For example, a 100-pixel-wide area with
                // 32-pixel tiles draws at 0, 32, 64 and 96, the last trimmed to 4 pixels.
                intersectClip(graphics, i, j, (i + width < areaWidth) ? width : (areaWidth - i), (j + height < y + areaHeight) ? height : (y + areaHeight - j));
                graphics.drawImage(image, i, j, 0);
            }
        }
        // Restores the clip saved before tiling so callers keep their own clip.
        popClip(graphics, savedClip);
    }

    private static void paintMenu(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, animTargetY, screenWidth, animTargetY + titleHeight);
        // Missing images are loaded here before drawing, since the tiling below needs both
        // banners.
        if (bannerTop == null || bannerBottom == null) {
            loadImages(32);
        }
        if (buttonImage == null) {
            loadImages(8);
        }
        if (footerImage == null) {
            loadImages(2048);
        }
        tileImage(graphics, 0, animTargetY + titleHeight, screenWidth, bannerBottom.getHeight(), bannerTop);
        tileImage(graphics, 0, animTargetY + titleHeight + bannerTop.getHeight(), screenWidth, screenHeight, bannerBottom);
        graphics.drawImage(buttonImage, posX, animTargetY, 0);
        graphics.drawImage(footerImage, rightPanelX, animTargetY + titleHeight - accX, 0);
    }

    private static int getMenuHeight() {
        // -1 means not yet computed. The value is a quarter of the banner height, cached, so 40
        // gives 10.
        if (hoverSlot == -1) {
            if (bannerTop == null || bannerBottom == null) {
                loadImages(32);
            }
            hoverSlot = bannerTop.getHeight() >> 2;
        }
        return titleHeight + hoverSlot;
    }

    private static void paintOverlay(final Graphics graphics) {
        if (gameState == 3) {
            return;
        }
        if ((visibilityFlags & 0x8) != 0) {
            return;
        }
        // The overlay covers the band between screenHeight and baseHeight.
        final int overlayHeight = baseHeight - screenHeight;
        graphics.setClip(0, screenHeight, screenWidth, overlayHeight);
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight, screenWidth, overlayHeight);
        if (hudImage != null) {
            graphics.drawImage(hudImage, TOUCH_X, TOUCH_Y, 20);
        }
        // Only region ids whose top byte is 0x01 draw the overlay. Each effect slot row is {id, x,
        // y, width, height}, used as the clip.
        if (touchRegions != null && hudOverlay != null && activeRegion != 0 && (activeRegion & 0xFF000000) == 0x1000000) {
            for (int i = 0; i < touchRegions.length; ++i) {
                final int[] region = touchRegions[i];
                if (region != null && region[0] == activeRegion) {
                    graphics.setClip(region[1], region[2], region[3], region[4]);
                    graphics.drawImage(hudOverlay, TOUCH_X, TOUCH_Y, 20);
                }
            }
        }
    }

    private static void clampScroll() {
        // Coordinates within 25 pixels of an edge snap to that edge. For example, on a
        // 320-pixel-high screen, dragY 300 becomes 320 and 20 becomes 0.
        if (dragY < 25) {
            dragY = 0;
        }
        if (dragX < 25) {
            dragX = 0;
        }
        if (dragY > screenHeight - 25) {
            dragY = screenHeight;
        }
        if (dragX > screenWidth - 25) {
            dragX = screenWidth;
        }
    }

    private static void releaseKey() {
        dragX2 = -1;
        dragY2 = -1;
        pointerHeld = false;
        // -9999 marks that no key is held, so keyReleased is sent once per press.
        if (heldKey != -9999) {
            instance.keyReleased(heldKey);
            heldKey = -9999;
        }
    }

    // Maps a drag vector onto the key codes -1 (up), -2 (down), -3 (left) and -4 (right).
    private static int directionFromDrag(final int deltaX, final int deltaY, final boolean flag) {
        // In horizontal-only mode, a zero deltaX counts as left.
        if (horizontalOnly) {
            if (deltaX > 0) {
                return -4;
            }
            return -3;
        }
        // The two diagonals split the plane into quarters. On a diagonal tie, (5, 5) gives down
        // and (5, -5) gives up.
        if (deltaX + deltaY > 0) {
            if (deltaX - deltaY > 0) {
                return -4;
            }
            return -2;
        }
        if (deltaX - deltaY > 0) {
            return -1;
        }
        return -3;
    }

    private static int readSprite(final DataInputStream stream, final int spriteType) {
        int slot = -1;
        for (int i = 0; i < spriteFrames.length; ++i) {
            if (spriteFrames[i] == null) {
                slot = i;
                break;
            }
        }
        if (slot >= 0) {
            try {
                // The part count is read unsigned (0–255), while the header flags and frame count
                // stay signed bytes.
                final short partCount = (short) (stream.readByte() & 0xFF);
                final short headerValue = stream.readShort();
                final short headerFlags = (short) stream.readByte();
                // The flag array holds 2 × partCount bytes: the first half is read here and the
                // second half only after all frames.
                final byte[] flags = frameFlags[slot] = new byte[partCount << 1];
                for (int i = 0; i < partCount; ++i) {
                    flags[i] = stream.readByte();
                }
                final short frameCount = (short) stream.readByte();
                final short[] header = new short[4];
                spriteFrames[slot] = header;
                header[2] = partCount;
                header[1] = headerFlags;
                header[0] = headerValue;
                header[3] = (short) spriteType;
                // frameIndex stores the frame count and then records the position just past it for
                // this slot, so the count is always at frameIndex[frameIndex[frameBase + slot] -
                // 1].
                frameIndex[frameIndexCount++] = frameCount;
                frameIndex[frameBase + slot] = frameIndexCount;
                for (int i = 0; i < frameCount; ++i) {
                    frameBytes[frameDataCount++] = (byte) partCount;
                    frameIndex[frameIndexCount++] = frameDataCount;
                    for (int j = 0; j < partCount; ++j) {
                        frameBytes[frameDataCount++] = stream.readByte();
                    }
                }
                for (int i = 0; i < partCount; ++i) {
                    flags[partCount + i] = stream.readByte();
                }
                final byte[] pointCounts = new byte[partCount];
                for (int i = 0; i < partCount; ++i) {
                    pointCounts[i] = stream.readByte();
                }
                frameStarts[partIndexCount++] = partCount;
                frameStarts[partBase + slot] = partIndexCount;
                for (int i = 0; i < partCount; ++i) {
                    final byte partFlags = flags[partCount + i];
                    // Each point uses 4 shorts when bits 1–2 of the part flags equal 1, otherwise
                    // 5, plus 2 more when bit 0x80 is set. For example, flags 0x82 with 3 points
                    // gives 6 × 3 = 18 shorts.
                    int stride = ((partFlags >> 1 & 0x3) == 0x1) ? 4 : 5;
                    if ((partFlags & 0x80) != 0) {
                        stride += 2;
                    }
                    final int valueCount = pointCounts[i] * stride;
                    frameData[partDataCount++] = (short) valueCount;
                    frameStarts[partIndexCount++] = partDataCount;
                    for (int j = 0; j < valueCount; ++j) {
                        frameData[partDataCount++] = stream.readShort();
                    }
                }
            }
            catch (final Exception ex) {
                // A failed read frees the slot and returns -1; the shared counters keep whatever
                // they reached before the failure.
                spriteFrames[slot] = null;
                frameFlags[slot] = null;
                slot = -1;
            }
        }
        return slot;
    }

    private static int readFrame(int slot, final Image image, final DataInputStream stream) {
        if (slot < 0) {
            for (int i = 0; i < cachedBanks.length; ++i) {
                if (cachedBanks[i] == null) {
                    slot = i;
                    break;
                }
            }
        }
        if (slot >= 0) {
            try {
                // The length byte is read unsigned and counts groups of four shorts, so a byte of
                // 3 reads 12 shorts.
                final int count = (stream.readByte() & 0xFF) << 2;
                final short[] bank = cachedBanks[slot] = new short[count];
                for (int i = 0; i < count; ++i) {
                    bank[i] = stream.readShort();
                }
                bankImages[slot] = image;
                // bankCursor advances only on a successful read.
                ++bankCursor;
            }
            catch (final Exception ex) {
                bankImages[slot] = null;
                cachedBanks[slot] = null;
                slot = -1;
            }
        }
        return slot;
    }

    // An entity entry holds entry[0] leading values, then at entry[0] the sprite index,
    // followed by size, sprite flags, state flags, x and y.
    private static int addSprite(final int spriteIndex, final short[] prefix, final int x, final int y) {
        int slot = -1;
        for (int i = 0; i < entityTable.length; ++i) {
            if (entityTable[i] == null) {
                slot = i;
                break;
            }
        }
        // When no slot is free, the table grows by four and the first new slot is used.
        if (slot == -1) {
            final short[][] oldTable = entityTable;
            queueTargetBits = enemyArrays = entityData = entities = entityTable = new short[oldTable.length + 4][];
            System.arraycopy(oldTable, 0, entityTable, 0, oldTable.length);
            slot = oldTable.length;
        }
        short[] entry;
        short base;
        if (prefix != null) {
            final short[] created = new short[1 + prefix.length + 10];
            entityTable[slot] = created;
            entry = created;
            base = created[0] = (short) (prefix.length + 1);
            System.arraycopy(prefix, 0, entry, 1, prefix.length);
        }
        else {
            final short[] created = new short[11];
            entityTable[slot] = created;
            entry = created;
            created[0] = 1;
            base = 1;
        }
        entry[base + 1] *= scaleFactor;
        entry[base + 4] = (short) x;
        entry[base + 5] = (short) y;
        entry[base] = (short) spriteIndex;
        if (spriteIndex >= 0) {
            initSprite(slot, spriteIndex);
        }
        return slot;
    }

    private static void removeSprite(final int slot) {
        entityTable[slot] = null;
    }

    private static int getSpriteValue(final int slot, final int field) {
        // The field is relative to the sprite base entry[0], unlike getSpriteField, which indexes
        // the leading values.
        return entityTable[slot][entityTable[slot][0] + field];
    }

    private static boolean setSpriteValue(final int slot, final int field, final int value) {
        final short[] entry = entityTable[slot];
        final short previous = entry[entry[0] + field];
        entry[entry[0] + field] = (short) value;
        // The comparison uses the int before truncation, so a value outside the short range always
        // reports a change.
        return value != previous;
    }

    private static int getSpriteField(final int slot, final int index) {
        return entityTable[slot][index + 1];
    }

    private static boolean setSpriteField(final int slot, final int index, final int value) {
        final short[] entry = entityTable[slot];
        final short previous = entry[index + 1];
        entry[index + 1] = (short) value;
        return value != previous;
    }

    private static void initSprite(final int slot, final int spriteIndex) {
        final short[] oldEntry = entityTable[slot];
        short base = 1;
        short x = 0;
        short y = 0;
        if (oldEntry != null) {
            base = oldEntry[0];
            x = oldEntry[base + 4];
            y = oldEntry[base + 5];
        }
        short partCount = 0;
        short[] header = null;
        byte[] flags = null;
        if (spriteIndex >= 0) {
            header = spriteFrames[spriteIndex];
            flags = frameFlags[spriteIndex];
            partCount = header[2];
        }
        // The entry holds 9 shorts per part: one flag, one value/size pair and six bounds values.
        // For example, base 1 with 2 parts gives 1 + 10 + 18 = 29 shorts.
        final short[] entry = entityTable[slot] = new short[base + 10 + partCount * 9];
        // The leading values, including entry[0] itself, are carried over; position and size are
        // re-read from the old entry before it is replaced.
        System.arraycopy(oldEntry, 0, entry, 0, base);
        entry[base] = (short) spriteIndex;
        if (spriteIndex < 0) {
            return;
        }
        entry[base + 1] = (short) (header[0] * scaleFactor);
        entry[base + 2] = header[1];
        entry[base + 4] = x;
        entry[base + 5] = y;
        // Bit 0x2 is set only when the sprite has at least one frame; it reads the count stored by
        // readSprite.
        entry[base + 3] = (short) (0x1 | ((frameIndex[frameIndex[frameBase + spriteIndex] - 1] > 0) ? 2 : 0));
        short pos = (short) (base + 10);
        for (int i = 0; i < partCount; ++i) {
            entry[pos++] = flags[i];
        }
        // Each part gets a value/size pair; only the first value is set here.
        for (int i = 0; i < partCount; ++i) {
            // When bit 0 of the part's second flag byte is set, 0x7FFF | 0x8000 truncates to -1;
            // otherwise the value starts at 32767.
            entry[pos] = (short) (0x7FFF | (((flags[partCount + i] & 0x1) == 0x1) ? 32768 : 0));
            pos += 2;
        }
        // Each part gets empty bounds followed by two zeroed values.
        for (int i = 0; i < partCount; ++i) {
            // The minimum starts at the largest short and the maximum at the smallest, so the
            // first real coordinate replaces both.
            entry[pos++] = 32767;
            entry[pos++] = 32767;
            entry[pos++] = -32768;
            entry[pos++] = -32768;
            entry[pos++] = 0;
            entry[pos++] = 0;
        }
        // activateSprite runs only if updateSprite did not already set bit 0x4, so it is reached
        // at most once per init.
        entry[base + 3] |= 0x48;
        updateSprite(slot, 0);
        if ((entry[base + 3] & 0x4) == 0) {
            entry[base + 3] |= 4;
            updateCameraBounds(slot);
        }
    }

    private static void scaleSprite(final int slot, int size) {
        final short[] entry = entityTable[slot];
        final short base = entry[0];
        final short spriteIndex = entry[base];
        if (spriteIndex < 0) {
            return;
        }
        final short[] header = spriteFrames[spriteIndex];
        final int baseSize = header[0] * scaleFactor;
        if (size < 0) {
            // A negative size is a percentage of the base size. For example, header size 20 at
            // scale 2 with size -150 gives 40 × 150 / 100 = 60.
            size = baseSize * -size / 100;
        }
        // baseSize must be nonzero here, since it is the divisor below.
        if (size != baseSize) {
            entry[base + 1] = (short) size;
            final short partCount = header[2];
            for (int i = 0; i < partCount; ++i) {
                // This indexes the second short of each part's value/size pair.
                final int index = base + 10 + partCount + (i << 1) + 1;
                final boolean wasPositive = entry[index] >= 0;
                entry[index] = (short) (entry[index] * size / baseSize);
                // The product is computed in int but stored as a short; a positive value that
                // wraps negative is clamped to 32767.
                if (wasPositive && entry[index] < 0) {
                    entry[index] = 32767;
                }
            }
        }
    }

    private static void markVisible(final int slot) {
        final short[] entry = entityTable[slot];
        if (entry != null && entry.length != 0) {
            entry[entry[0] + 3] |= 0x10;
            return;
        }
    }

    private static void markSpriteFlag(final int slot, final int value, final boolean flag) {
        final short[] entry = entityTable[slot];
        if (entry != null && entry.length != 0) {
            if (flag) entry[entry[0] + 3] |= 0x20;
            else entry[entry[0] + 3] &= ~0x20;
            return;
        }
    }

    private static void rescaleSprites(final int newScale) {
        for (int i = 0; i < entityTable.length; ++i) {
            final short[] entry = entityTable[i];
            if (entry != null && entry.length != 0) {
                final short base = entry[0];
                // Dividing and then multiplying truncates. For example, 25 at scale 2 becomes 12
                // and then 36 at scale 3, so the remainder is lost.
                entry[base + 1] /= scaleFactor;
                entry[base + 1] *= newScale;
                final short spriteIndex = entry[base];
                if (spriteIndex >= 0) {
                    final short partCount = spriteFrames[spriteIndex][2];
                    int index = base + 10 + partCount;
                    for (int j = 0; j < partCount; ++j) {
                        entry[index + 1] /= scaleFactor;
                        entry[index + 1] *= newScale;
                        index += 2;
                    }
                }
            }
        }
        // scaleFactor is replaced only after the loop, because every entry is divided by the old
        // value.
        scaleFactor = newScale;
    }

    private static int primaryCounter;
    private static int secondaryCounter;
    private static int currentIndex;
    private static short[] scratchTable;
    private static short[] spareTable;
    private static boolean activeFlag;
    private static short shortSetting;
    private static byte[] byteData;
    private static int[] resourceOffsets;
    private static String currentResource;
    private static ByteArrayOutputStream saveBuffer;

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
            int partBase = frameStarts[GameCanvas.partBase + spriteIdx];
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
                                    paletteTable = loadAnimBank(frameFlagsRow[3] + paletteRow);
                                }
                                // Stored part x and y leave out the part's extra offset; the
                                // bounds below add it, as setPartPosition does.
                                entity[dataPos++] = frameData[frameBase2 + rowBase + 2];
                                entity[dataPos++] = frameData[frameBase2 + rowBase + 3];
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
                    int minX = 32767;
                    int minY = 32767;
                    int maxX = -32768;
                    int maxY = -32768;
                    int pos = offset + 10 + partCount * 3;
                    for (int i = 0; i < partCount; i++) {
                        // Each part's box is moved by its extra offset, four entries on.
                        int partX = entity[pos++] + entity[pos + 3];
                        int partY = entity[pos++] + entity[pos + 3];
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
                        updateCameraBounds(entityIndex);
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
            updateCameraBounds(entityIndex);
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
        int partBase = frameStarts[GameCanvas.partBase + spriteIdx];
        short partCount = frameFlagsRow[2];
        int drawX = entity[offset + 4] - cameraOffsetX;
        int drawY = entity[offset + 5] - cameraOffsetY;
        byte[] partFlags = frameFlags[spriteIdx];
        for (int i = 0; i < partCount; i++) {
            // parts are drawn in the order given by the slot map
            short spritePart = entity[offset + 10 + i];
            int statePos = offset + 10 + partCount + (spritePart << 1);
            int dataPos = offset + 10 + partCount * 3 + spritePart * 6;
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
                            img = loadAnimBank(imgIdx);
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

    /** Stores a touch region in the first free slot; returns the slot or -1 when all are taken. */
    private static int addTouchRegion(int id, int x, int y, int width, int height) {
        int slot = -1;
        // Slots are searched from 0, so the lowest freed slot is reused first.
        for (int i = 0; i < touchRegions.length; i++) {
            if (touchRegions[i] == null) {
                slot = i;
                break;
            }
        }
        if (slot >= 0) {
            touchRegions[slot] = new int[]{id, x, y, width, height};
        }
        return slot;
    }

    private static void removeTouchRegions(int entityBase) {
        for (int i = 0; i < touchRegions.length; i++) {
            // Only the top byte of the id is compared, so entityBase must have its low 24 bits
            // clear to match. Example: 0x03000000 removes every region whose id is 0x03xxxxxx.
            if (touchRegions[i] != null && (touchRegions[i][0] & -16777216) == entityBase) {
                touchRegions[i] = null;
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
            resourceReadOffset = inputStream.readInt();
            // The first offset doubles as the byte size of the offset table, so once the table is
            // read the stream sits exactly at that offset. Example: a first value of 40 gives 10
            // entries, 40 bytes read, position 40. A value below 4 gives an empty table, and the
            // store at index 0 throws into the catch.
            resourceOffsets = new int[resourceReadOffset >> 2];
            resourceOffsets[0] = resourceReadOffset;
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
        resourceReadOffset = -1;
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
            if (inputStream == null || resourceReadOffset == -1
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
            if (startOffset < resourceReadOffset) {
                currentResource = null;
                openResource(name);
            }
            // Offsets count from the end of the 3-byte prefix, and resourceReadOffset holds the current
            // position on that scale, so only the gap is skipped. Example: at 40, a chunk from 100
            // to 160 skips 60 bytes, reads 60, and leaves the position at 160.
            inputStream.skip(startOffset - resourceReadOffset);
            int len = endOffset - startOffset;
            data = new byte[len];
            inputStream.readFully(data);
            resourceReadOffset = endOffset;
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
  private static int lastLoadedLevel;
  private static short[] auxShorts;
  private static int[] auxInts;
  private static int[] firstRect = new int[4];
  private static int[] secondRect = new int[4];
  private static int[] thirdRect = new int[4];
  private static int drawLowerBar = -1;
  private static int lastIndex = -1;
  private static int screenRight = 141;
  private static int screenBottom = 104;
  private static long lastRepeatTime;
  private static boolean isInteractive = true;
  private static char[][] labelRows;
  private static short[] itemIds;
  private static int[] itemBounds;
  private static int[] itemLinkIndexes;
  private static int hoveredItem;
  private static int labelMin;
  private static int labelIndex;
  private static boolean isRecordOpen;

  private static void loadLanguages() {
    InputStream stream = openStream("/t.bin", 0);
    try {
      // Header: string count, longest string, then character ranges (start, length, base code)
      labelRows = new char[(stream.read() & 255)
          | ((stream.read() & 255) << 8)][];
      int bufferSize = (stream.read() & 255) | ((stream.read() & 255) << 8);
      // One count byte gives the number of ranges; each range takes three ints: first code, code
      // count and the character the first code maps to.
      int[] ranges = new int[stream.read() * 3];
      for (int r = 0; r < ranges.length; r += 3) {
        ranges[r] = stream.read() & 255;
        ranges[r + 1] = stream.read() & 255;
        // Base character is little-endian 16-bit, like every other 16-bit field in this file.
        ranges[r + 2] = (stream.read()
            & 255) | ((stream.read() & 255) << 8);
      }
      // Two header bytes are skipped unread.
      stream.read();
      stream.read();
      // The skip count is in 16-bit entries, so twice as many bytes are skipped.
      int skipCount = (stream.read() & 255) | ((stream.read() & 255) << 8);
      for (skipCount <<= 1; skipCount-- > 0;)
        stream.read();
      char chars[] = new char[bufferSize];
      for (int row = 0; row < labelRows.length; row++) {
        int length = 0;
        int code;
        // Byte 255 ends a string; every other byte is one mapped character.
        while ((code = stream.read() & 255) != 255) {
          int range;
          for (range = 0; range < ranges.length; range += 3)
            if (code >= ranges[range] && code < ranges[range] + ranges[range + 1]) {
              break;
            }

          // Example: range (32, 95, 1040) maps code 40 to 40 - 32 + 1040 = 1048.
          chars[length++] = (char) (code - ranges[range] + ranges[range + 2]);
        }
        labelRows[row] = new char[length];
        System.arraycopy(chars, 0, labelRows[row], 0, length);
      }
      stream.close();
    } catch (Exception exception) {
    }
    // The first string starts with a digit giving the language count; with exactly one language no
    // choice is made or stored.
    if ((numLanguages = labelRows[0][0] - 48) == 1) {
      currentLanguage = 0;
      setLanguage(0);
      return;
    }
    loadConfig();
    // A saved choice is kept only if it falls in 0..numLanguages; otherwise -1 means undecided.
    if ((currentLanguage = savedLanguage) < 0 || currentLanguage > numLanguages)
      currentLanguage = -1;
    String s1;
    // A missing property becomes the text "NULL" here, not an empty string, and so goes to the
    // digit branch below.
    if ((s1 = String.valueOf(getAppProperty2("multilang")).toUpperCase())
        .length() == 0 && currentLanguage == -1)
      s1 = "ASK";
    // "ASK" always discards the saved choice so the player is asked again.
    if (s1.compareTo("ASK") == 0)
      currentLanguage = -1;
    else if (currentLanguage == -1)
      if (s1.compareTo("LOC") == 0) {
        String s2;
        if ((s2 = System.getProperty("microedition.locale")) != null) {
          s2 = s2.toUpperCase().substring(0, 2);
          // Language codes sit in rows 2 onward, one per language; if several match, the last one
          // wins.
          for (int j = 0; j < numLanguages; j++)
            if (s2.compareTo(String.valueOf(labelRows[j + 2]).toUpperCase()) == 0)
              currentLanguage = j;

        }
      } else
        try {
          // Any other value is read as a language digit, '0' giving language 0.
          if ((currentLanguage = s1.charAt(0) - 48) < 0
              || currentLanguage > numLanguages)
            currentLanguage = -1;
        } catch (Exception exception1) {
          currentLanguage = -1;
        }
    if (currentLanguage != -1)
      setLanguage(currentLanguage);
  }

  /**
   * Row 2 + numLanguages holds either "FILE", meaning each language has its own row after it, or one
   * text shared by all languages. Example: 3 languages, language 1 gives row 2 + 1 + 1 + 3 = 7.
   */
  private static char[] getLocalizedText(int id) {
    int row = 0;
    if (String.valueOf(
        labelRows[row * (numLanguages + 1) + 2 + numLanguages])
        .compareTo(
            "FILE") == 0) {
      return labelRows[2
          + row * (numLanguages + 1) + currentLanguage + 1 + numLanguages];
    }

    return labelRows[row * (numLanguages + 1) + 2 + numLanguages];
  }

  /**
   * Returns the leading digit of the language row, or -1 when that row is shared text marked
   * "FILE".
   */
  private static int getTextFlag(int id) {
    int row = 0;
    if (String.valueOf(
        labelRows[row * (numLanguages + 1) + 2 + numLanguages])
        .compareTo(
            "FILE") == 0) {
      return -1;
    }

    return labelRows[2 + row * (numLanguages + 1) + currentLanguage + 1 + numLanguages][0] - 48;
  }

  /**
   * Out-of-range values are ignored and leave the current language as it was.
   */
  private static void setLanguage(int language) {
    if (language < 0
        || language > numLanguages)
      return;
    currentLanguage = language;
    loadLanguageTexts(language);
  }

  /**
   * Entry arrays hold 32 items and the add methods do no bounds check, so a menu can have at most
   * 32 entries.
   */
  private static void initMenu(int subtype) {
    setOverlay(3);
    setOverlay(-1);
    itemLabels = new char[32][];
    itemIds = new short[32];
    itemTypes = new byte[32];
    itemValues = new short[32];
    itemBounds = new int[32];
    itemLinkIndexes = new int[32];
    hoveredItem = -1;
    itemDisabled = new boolean[32];
    itemColors = new int[32];
    activeSlider = -1;
    itemCount = 0;
    labelPad = subtype;
    menuColumnCount = 1;
    isRecordOpen = true;
    exitKey = 11;
    isInteractive = gameState != 7;
    // Subtypes 2 to 4 leave busy unset; runMenu then drops action 14, so only the other subtypes
    // treat it as cancel.
    switch (subtype) {
      case 2:
      case 3:
      case 4:
        break;
      default:
        busy = true;
        break;
    }
    fontLineHeight = glyphSpan(0) + glyphOffset(0);
    lineHeight = -1;
    lineWidth = -1;
  }

  private static void showText(char[] text) {
    setMessage(text, 0, labelPad);
  }

  private static void addEntry(int itemId, char[] label, boolean selected) {
    itemIds[itemCount] = (short) itemId;
    itemLinkIndexes[itemCount] = -1;
    itemLabels[itemCount] = label;
    itemColors[itemCount] = -1;
    if (selected) {
      activeSlider = itemCount;
    }
    itemCount++;
  }

  private static void addNumberEntry(int itemId, char[] label, int value,
                                     boolean selected) {
    itemIds[itemCount] = (short) itemId;
    itemLinkIndexes[itemCount] = -1;
    itemColors[itemCount] = -1;
    itemLabels[itemCount] = label;
    itemTypes[itemCount] = 4;
    itemValues[itemCount] = (short) value;
    if (selected) {
      activeSlider = itemCount;
    }
    itemCount++;
  }

  private static void addToggleEntry(int itemId, char[] label, boolean on, int linkIndex,
                                     boolean selected) {
    itemIds[itemCount] = (short) itemId;
    itemLabels[itemCount] = label;
    itemTypes[itemCount] = 1;
    itemValues[itemCount] = (short) (on ? 1 : 0);
    itemLinkIndexes[itemCount] = linkIndex;
    itemColors[itemCount] = -1;
    if (selected) {
      activeSlider = itemCount;
    }
    itemCount++;
    // A toggle keeps itemIds and itemValues alive after runMenu returns, so the caller can read
    // the final states.
    isRecordOpen = false;
  }

  private static void setEntryEnabled(int itemId, boolean enabled) {
    for (int i = 0; i < itemCount; i++)
      if (itemIds[i] == itemId) {
        itemDisabled[i] = !enabled;
      }
  }

  private static void setEntryLink(int itemId, int colorIndex) {
    for (int i = 0; i < itemCount; i++)
      if (itemIds[i] == itemId) {
        itemColors[i] = colorIndex;
      }
  }

  private static int runMenu(int itemId) {
    debugMode = true;
    exitAll = false;
    columnCount3 = itemCount;
    layoutList();
    int cancelIndex = -1;
    // The downward scan leaves the lowest index whose id matches the cancel id.
    for (int i = itemCount - 1; i >= 0; i--)
      if (itemIds[i] == itemId) {
        cancelIndex = i;
      }
    if (itemCount <= 0) {
      debugMode = false;
      return -1;
    }
    // With no preselected entry, the first enabled one is chosen, or entry 0 when all are
    // disabled.
    if (activeSlider < 0) {
      for (int i = 0; i < itemCount; i++)
        if (!itemDisabled[i]) {
          activeSlider = i;
          break;
        }
      if (activeSlider < 0) {
        activeSlider = 0;
      }
    }
    onSelectionChanged();
    columnIndex = activeSlider % columnCount3;
    labelMin = 0;
    labelIndex = -1;
    menuDone = false;
    resetKeyState();
    effectiveMode = swapScreenMode(2, 0);
    int lastTime = 50;
    cancelRequested2 = false;
    while (!menuDone) {
      lastTimeMillis = System.currentTimeMillis();
      boolean confirm = true;
      int oldSel = activeSlider;
      int oldGameKey = gameKey;
      int oldKeyAction = keyAction;
      if (keyAction != 0 || gameKey != 0) {
        // With an exit request pending, action 10 ends the menu with -99 instead of selecting.
        if (exitRequested2 && keyAction == 10) {
          cancelRequested2 = true;
        }
        if (!busy) {
          if (keyAction == 14) {
            keyAction = 0;
          }
          if (gameKey == 14) {
            gameKey = 0;
          }
        }
        if (labelPad == 3) {
          if (keyAction == 1 || keyAction == 3) {
            cursorY2 = 0;
            boolean down = true;
            if (keyAction == 1) {
              down = false;
            }
            resetKeyState();
            if (down) {
              if (!isTextEnd(lineLayout)) {
                layoutLine(charBuffer, lineLayout);
                caretPosition++;
              }
            } else {
              layoutAllLines(charBuffer, lineLayout);
              if (caretPosition > 0) {
                caretPosition--;
              }
            }
          }
        } else if (labelPad != 1) {
          // keep the selection inside the visible part of the list
          switch (keyAction) {
            case 1:
              if (activeSlider == labelMin) {
                if (activeSlider == 0) {
                  labelMin = itemCount - cursorPos;
                } else {
                  labelMin--;
                }
              }
              break;

            case 3:
              if (activeSlider + 2 > labelMin + cursorPos) {
                if (activeSlider + 2 > itemCount) {
                  labelMin = 0;
                } else {
                  labelMin++;
                }
              }
              break;
          }
        }
      }
      if (exitRequested2 && cancelRequested2) {
        labelIndex = -99;
        menuDone = true;
        continue;
      }
      switch (keyAction) {
        case 1:
          if (labelPad == 3) {
            break;
          }
          if (--activeSlider < 0) {
            activeSlider = itemCount - 1;
          }
          break;

        case 3:
          if (labelPad == 3) {
            break;
          }
          if (++activeSlider >= itemCount) {
            activeSlider = 0;
          }
          break;

        case 2:
        case 4:
          if (labelPad == 3) {
            break;
          }
          if (itemTypes[activeSlider] == 2 || itemTypes[activeSlider] == 3) {
            if (itemDisabled[activeSlider]) {
              break;
            }
            if (gameKey != keyAction) {
              keyAction = 0;
            }
            int value = itemValues[activeSlider];
            // Bounds pack the maximum in the high 16 bits and the minimum in the low 16.
            int max = itemBounds[activeSlider] >> 16;
            short min = (short) itemBounds[activeSlider];
            int step = 0;
            // Rounded-up twentieth of the range, so a full sweep takes about 20 steps; range
            // 0..100 gives (100 + 19) / 20 = 5.
            int stepSize = ((itemBounds[activeSlider] >> 16) - (itemBounds[activeSlider] & '\uFFFF') + 19) / 20;
            // A held key moves a slider at most once every 30 ms.
            if (System.currentTimeMillis() - lastRepeatTime > 30
                && (itemTypes[activeSlider] == 2 || itemTypes[activeSlider] == 3)) {
              lastRepeatTime = System.currentTimeMillis();
              step = stepSize;
            }
            if (keyAction == 4 && value > min) {
              if ((value -= step) < min) {
                value = min;
              }
            }
            if (keyAction == 2 && value < max) {
              if ((value += step) > max) {
                value = max;
              }
            }
            itemValues[activeSlider] = (short) value;
            if (itemLinkIndexes[activeSlider] >= 0) {
              setVariable(itemLinkIndexes[activeSlider], value, true);
            }
            // Leaving the keys set makes a held left or right keep moving the slider on later
            // frames.
            confirm = false;
            break;
          }
          if (menuColumnCount <= 1) {
            break;
          }
          // Left moves to the entry above; from the top of the first column it wraps to the last
          // filled cell of the last column.
          if (keyAction == 4) {
            int oldItem = activeSlider;
            int column = 0;
            do {
              if (column >= gridCells[0].length) {
                break;
              }
              boolean found = false;
              for (int row = 0; row < gridCells.length; row++)
                if (gridCells[row][column] == oldItem) {
                  oldItem = row <= 0
                      ? column <= 0
                      ? gridCells[columnCounts[gridCells[0].length - 1]
                      - 1][gridCells[0].length - 1]
                      : gridCells[columnCounts[column] - 1][column - 1]
                      : gridCells[row - 1][column];
                  found = true;
                  break;
                }

              if (found) {
                break;
              }
              column++;
            } while (true);
            activeSlider = oldItem;
          } else {
            int oldItem = activeSlider;
            int column = 0;
            do {
              if (column >= gridCells[0].length) {
                break;
              }
              boolean found = false;
              for (int row = 0; row < gridCells.length; row++)
                if (gridCells[row][column] == oldItem) {
                  // Right moves down the column, then to the top of the next column, and from the
                  // last cell back to entry 0.
                  oldItem = row < columnCounts[column] - 1
                      ? gridCells[row + 1][column]
                      : column < gridCells[0].length - 1 ? gridCells[0][column + 1] : 0;
                  found = true;
                  break;
                }

              if (found) {
                break;
              }
              column++;
            } while (true);
            activeSlider = oldItem;
          }
          break;

        case 9:
        case 10: {
          boolean accept = true;
          byte type = itemTypes[activeSlider];
          // While gameState is 7, action 10 never confirms; sliders are never confirmed at all.
          if (!isInteractive && keyAction == 10) {
            accept = false;
          } else if (type == 2 || type == 3) {
            accept = false;
          }
          if (!accept) {
            break;
          }
          // A text dialog always returns its first entry's id, unless that entry is disabled.
          if (labelPad == 3) {
            if (!itemDisabled[0]) {
              labelIndex = itemIds[0];
              menuDone = true;
            }
          } else {
            switch (itemTypes[activeSlider]) {
              case 1:
                if (itemDisabled[activeSlider]) {
                  break;
                }
                // Toggle values are always 0 or 1, so 1 - v flips them.
                itemValues[activeSlider] = (short) (1 - itemValues[activeSlider]);
                confirmFeedback();
                if (itemLinkIndexes[activeSlider] >= 0) {
                  setFlag(itemLinkIndexes[activeSlider], itemValues[activeSlider] == 1, true);
                }
                break;

              case 0:
              case 2:
              case 3:
              case 4:
                if (itemDisabled[activeSlider]) {
                  break;
                }
                labelIndex = itemIds[activeSlider];
                menuDone = true;
                break;
            }
          }
          if (menuDone) {
            confirmFeedback();
          }
          break;
        }

        case 14:
        case 11:
          // Cancel does nothing unless an entry carries the cancel id passed to runMenu.
          if (cancelIndex >= 0) {
            labelIndex = itemIds[cancelIndex];
            menuDone = true;
            activeSlider = cancelIndex;
            confirmFeedback();
            menuDone = true;
          }
          break;
      }
      columnIndex = activeSlider % columnCount3;
      if (confirm) {
        resetKeyState();
      } else {
        gameKey = oldGameKey;
        keyAction = oldKeyAction;
      }
      if (oldSel != activeSlider) {
        onSelectionChanged();
      }
      // Linked entries are re-read each frame so changes made elsewhere show at once.
      for (int i = 0; i < itemCount; i++)
        if (itemLinkIndexes[i] >= 0) {
          if (itemTypes[i] == 1) {
            itemValues[i] = (short) (getFlag(itemLinkIndexes[i]) ? 1 : 0);
          } else {
            itemValues[i] = getVariable(itemLinkIndexes[i]);
          }
        }

      tickAnimation(lastTime);
      if (!menuDone && charBuffer != null) {
        handleKey(lastTime, 0);
      }
      repaintNow();
      lastTime = frameDelay();
    }
    swapScreenMode(effectiveMode, -1);
    itemLabels = null;
    itemTypes = null;
    itemBounds = null;
    itemLinkIndexes = null;
    setMessage((char[]) null, -1, -1);
    itemDisabled = null;
    // exitAll tells the caller the menu ended on its cancel entry.
    if (cancelIndex >= 0) {
      exitAll = labelIndex == itemIds[cancelIndex];
    }
    if (isRecordOpen) {
      itemIds = null;
      itemValues = null;
      itemCount = 0;
    }
    lastTimeMillis = System.currentTimeMillis();
    busy = false;
    removeTouchRegions(33554432);
    removeTouchRegions(50331648);
    if (labelPad == 1) {
      initListHeight(-1);
    }
    debugMode = false;
    return labelIndex;
  }

  private static int showOptionDialog(char[] text, int okId, int cancelId) {
    initMenu(3);
    setMessage(text, 1, 3);
    addEntry(0, getText(okId), true);
    addEntry(1, getText(cancelId), false);
    return runMenu(1);
  }

  /**
   * A count of -1 uses the current caret position instead.
   */
  private static void showMessage(char[] text, int count, int messageType) {
    debugMode = true;
    setMessage(text, 2, messageType);
    recordCount = count;
    if (count == -1) {
      recordCount = caretPosition;
    }
    // A pending exit-key press survives the reset so the caller still sees it.
    boolean prevConfirm = keyAction == exitKey ? true : false;
    resetKeyState();
    if (prevConfirm) {
      keyAction = exitKey;
    }
    effectiveMode = swapScreenMode(2, 1);
    dialogActive = 1;
    System.currentTimeMillis();
    menuDone = false;
    exitAll = false;
    int delay = 50;
    while (!menuDone) {
      lastTimeMillis = System.currentTimeMillis();
      handleKey(count, 2);
      tickAnimation(delay);
      repaintNow();
      delay = frameDelay();
    }
    removeTouchRegions(33554432);
    removeTouchRegions(50331648);
    swapScreenMode(effectiveMode, -1);
    effectiveMode = -1;
    setMessage((char[]) null, -1, -1);
    lastTimeMillis = System.currentTimeMillis();
    prevConfirm = keyAction == exitKey ? true : false;
    resetKeyState();
    if (prevConfirm) {
      keyAction = exitKey;
    }
    debugMode = false;
  }

  private static void showHelp(int messageId, int automatedOk, int duration) {
    showMessage(getText(-2), -1, duration);
  }

  /**
   * cursorPos starts at the last character of the default text, or at 0 when it is empty.
   */
  private static char[] inputText(char[] title, char[] allowedChars,
                                  char[] defaultText, int maxLength) {
    debugMode = true;
    initMenu(0);
    setMessage((char[]) null, 3, -1);
    resetKeyState();
    effectiveMode = swapScreenMode(2, 2);
    menuDone = false;
    exitAll = false;
    resetKeyState();
    char[] buffer = new char[maxLength];
    int defaultLength = defaultText.length;
    if (defaultLength > maxLength) {
      defaultLength = maxLength;
    }
    System.arraycopy(defaultText, 0, buffer, 0, defaultLength);
    itemLabels[0] = buffer;
    itemLabels[1] = getText(screenRight);
    itemLabels[2] = getText(screenBottom);
    cursorPos = defaultLength > 0 ? defaultLength - 1 : 0;
    activeSlider = 0;
    int charIndex = 0;
    boolean refresh = true;
    long nextRepeatTime = System.currentTimeMillis();
    int lastTime = 50;
    columnCount3 = 0;
    while (!menuDone) {
      lastTimeMillis = System.currentTimeMillis();
      // Confirm and cancel are latched and handled on the next pass; other keys act only every
      // second frame.
      if (keyAction == 10 || keyAction == 11 || keyAction == 14 || keyAction == 9) {
        columnCount3 = 1;
        gameKey = keyAction;
      }
      // held keys are handled every second frame, confirm and cancel at once
      if (columnCount3 == 0) {
        columnCount3 = 1;
      } else {
        switch (gameKey) {
          case 1: {
            long time = System.currentTimeMillis();
            // Up and down cycle through allowedChars, repeating at most every 300 ms while held.
            if (time >= nextRepeatTime) {
              buffer[cursorPos] = charIndex > 0
                  ? allowedChars[--charIndex]
                  : allowedChars[charIndex = allowedChars.length - 1];
              nextRepeatTime = time + 300L;
            }
            break;
          }

          case 3: {
            long time = System.currentTimeMillis();
            if (time >= nextRepeatTime) {
              buffer[cursorPos] = charIndex < allowedChars.length - 1
                  ? allowedChars[++charIndex]
                  : allowedChars[charIndex = 0];
              nextRepeatTime = time + 300L;
            }
            break;
          }

          case 4:
            if (cursorPos > 0) {
              // Left clears the current character and moves back; position 0 is never cleared.
              buffer[cursorPos--] = 0;
              refresh = true;
            }
            break;

          case 2:
            if (cursorPos < maxLength - 1) {
              // Right copies the previous character into the new position as a starting value.
              buffer[++cursorPos] = buffer[cursorPos - 1];
              refresh = true;
            }
            break;

          case 9:
          case 10:
            activeSlider = 1;
            menuDone = true;
            break;

          case 14:
          case 11:
            exitAll = true;
            // Cancel returns the whole default text, even when it is longer than maxLength.
            buffer = defaultText;
            cursorPos = defaultText.length - 1;
            activeSlider = 2;
            menuDone = true;
            break;
        }
        columnCount3 = 0;
      }
      if (refresh) {
        gameKey = 0;
        if (buffer[cursorPos] == 0) {
          charIndex = 0;
        } else {
          // Matches ignore case; with no match charIndex ends at allowedChars.length, and the next
          // up or down then wraps to an end of the list.
          for (charIndex = 0; charIndex < allowedChars.length
              && buffer[cursorPos] != allowedChars[charIndex]
              && Character.toUpperCase(buffer[cursorPos]) != Character
              .toUpperCase(allowedChars[charIndex]); charIndex++) {
          }
        }
        refresh = false;
      }
      tickAnimation(lastTime);
      repaintNow();
      lastTime = frameDelay();
    }
    confirmFeedback();
    swapScreenMode(effectiveMode, -1);
    setMessage((char[]) null, -1, -1);
    lastTimeMillis = System.currentTimeMillis();
    resetKeyState();
    // The result holds the characters up to and including the cursor.
    char[] result = new char[cursorPos + 1];
    System.arraycopy(buffer, 0, result, 0, cursorPos + 1);
    initMenu(0);
    debugMode = false;
    return result;
  }

  /**
   * Each frame aims at 50 ms, always sleeps at least 1 ms, and returns the real time since the
   * frame started. Example: 20 ms of work gives a 30 ms sleep and about 50.
   */
  private static int frameDelay() {
    int remaining = (int) (50L - System.currentTimeMillis() + lastTimeMillis);
    if (remaining > 0) {
      sleepFrame(remaining);
    } else {
      sleepFrame(1);
    }
    long currentTime = System.currentTimeMillis();
    int dt = (int) (currentTime - lastTimeMillis);
    return advanceTimers(dt);
  }

  private static void closeStore(RecordStore store) {
    if (store == null) {
      return;
    }
    // A record store opened several times stays open until closed as many times; the loop stops
    // once it reports not open, after at most 50 tries.
    for (int attempt = 0; attempt < 50; attempt++) {
      try {
        store.closeRecordStore();
        continue;
      } catch (RecordStoreNotOpenException ignored) {
        return;
      } catch (Exception ignored) {
        continue;
      }
    }
  }

  private static byte[] readRecord(String storeName) {
    recordStore = null;
    try {
      recordStore = RecordStore.openRecordStore(storeName, false);
      // Only the record with the highest id is read; if it has been deleted, this returns null.
      // The store is closed again before returning.
      return recordStore.getRecord(recordStore.getNextRecordID() - 1);
    } catch (Exception e) {
      return null;
    } finally {
      if (recordStore != null) try { recordStore.closeRecordStore(); } catch (Exception e) {}
    }
  }

  private static DataInputStream openInputStream(String name) {
    byte[] recordData;
    if ((recordData = readRecord(name)) == null) {
      return null;
    }
    return new DataInputStream(new ByteArrayInputStream(recordData));
  }

  private static DataOutputStream openOutputStream(String name,
                                                   boolean deleteIfExists) {
    try {
      recordStore = RecordStore.openRecordStore(name, true);
      // A non-empty store is deleted and recreated, so each store holds at most one record,
      // whatever deleteIfExists says.
      if (recordStore.getNumRecords() > 0) {
        closeStore(recordStore);
        RecordStore.deleteRecordStore(name);
        recordStore = RecordStore.openRecordStore(name, true);
      }
      recordBuffer = new ByteArrayOutputStream();
      return new DataOutputStream(recordBuffer);
    } catch (Exception exception) {
      return null;
    }
  }

    private static int primaryState;
    private static int secondaryState;
    private static short[] extraShorts;
    private static int subPhase;
    private static int updateCount;
    private static int viewIndex;
    private static int pendingValue = 0;
    private static int pendingExtra = 0;
    private static int previousIndex = -1;
    private static boolean[] flags;
    private static short[][] shortGrid;
    private static boolean[] markers;
    private static Image image;
    private static boolean toggleOption = false;
    private static short[] threadStates;
    private static int[][] callStacks;
    private static int[] callStackTops;
    private static short[][] localVars;
    private static int[] programCounters;
    private static byte[] bytecode;
    private static int bytecodeLength;
    private static short[][] valueStacks;
    private static int[] framePointers;
    private static int runningThreadCount;
    private static byte[] globalFlags;
    private static short[][] triggerTables;
    private static short[] pendingScripts;
    private static int pendingScriptIndex;
    private static boolean triggersEnabled;
    private static boolean altMode;
    private static boolean flagZeroActive;

    private static void flushRecordBuffer() {
        // The whole buffer goes in as one record. The buffer is dropped and the store closed even
        // if the write fails, so unwritten bytes are lost.
        if (recordBuffer.size() > 0) {
            byte[] data = recordBuffer.toByteArray();
            try {
                recordStore.addRecord(data, 0, data.length);
                recordBuffer.reset();
            } catch (Exception ignored) {}
        }
        recordBuffer = null;
        closeStore(recordStore);
    }

    private static boolean recordStoreHasData(String name) {
        boolean found = false;
        RecordStore store = null;
        try {
            (store = RecordStore.openRecordStore(name, false)).getRecord(store.getNextRecordID() - 1);
            closeStore(store);
            found = true;
        } catch (Exception ignored) {
            closeStore(store);
        }
        return found;
    }

    private static void push(int value) {
        // Values are narrowed to 16 bits. Each stack holds 128 entries and starts empty at top -1.
        valueStacks[currentThread][++stackTops[currentThread]] = (short) value;
    }

    private static boolean popBoolean() {
        int value;
        if ((value = valueStacks[currentThread][stackTops[currentThread]--] & 0xffff) != 0) {
            return true;
        }
        return false;
    }

    private static void pushBoolean(boolean value) {
        push(value ? 65535 : 0);
    }

    // Pushes the return address and the old frame pointer, then starts a new frame.
    private static void pushFrame(boolean detached) {
        int returnAddress;
        // A detached frame stores -1 as the return address, pushed as 0xffff and 0xffff. The
        // return opcodes join these back into -1, which stops the run loop and, with an empty
        // stack, ends the thread.
        push((returnAddress = detached ? -1 : programCounters[currentThread]) >> 16);
        push(returnAddress & 0xffff);
        push(framePointers[currentThread]);
        // The frame pointer is the slot after the three header words. So fp-1 holds the caller's
        // frame pointer, fp-2 and fp-3 the return address, and fp-4 downward any values the caller
        // pushed before the call.
        framePointers[currentThread] = stackTops[currentThread] + 1;
    }

    private static byte readByte() {
        return bytecode[programCounters[currentThread]++];
    }

    private static void jumpTo(int address) {
        programCounters[currentThread] = address;
    }

    private static void resetVm(boolean resetGlobals, boolean clearBytecode) {
        if (clearBytecode) {
            bytecode = new byte[0];
            bytecodeLength = Integer.MAX_VALUE;
        }
        // A program counter and stack top of -1 mark every one of the 16 threads as free.
        for (int thread = 0; thread < 16; thread++) {
            valueStacks[thread] = new short[128];
            int[] counters = programCounters;
            stackTops[thread] = -1;
            counters[thread] = -1;
            callStackTops[thread] = -1;
            framePointers[thread] = 0;
        }
        currentThread = 0;
        runningThreadCount = 0;
        slotFlags = threadFlags = threadStates = new short[16];
        if (resetGlobals || globalVars == null || globalFlags == null) {
            resetGlobals();
        }
    }

    private static void resetGlobals() {
        // The current globals are saved before the tables are replaced, then reloaded.
        if (globalVars != null) {
            saveConfig();
        }
        config = scriptConstants = state = constants = globalVars = new short[256];
        flagBits = globalFlags = new byte[256];
        // Table 0 maps variables to scripts and table 1 maps flags, as setVariable and setFlag
        // read them.
        pointLists = triggerTables = new short[3][];
        for (int table = 0; table < 3; table++) {
            triggerTables[table] = new short[0];
        }
        pendingScripts = new short[5];
        // -1 marks an empty pending slot.
        for (int slot = 4; slot >= 0; slot--) {
            pendingScripts[slot] = -1;
        }
        pendingScriptIndex = 0;
        loadConfig();
    }

    // Runs the script threads (all of them when threadIndex is negative).
    // State bits: 1 = in use, 2 = running, 4 = suspended, bits 3-7 = wait kind.
    private static void runThreads(int threadIndex, int elapsed) {
        int first = 0;
        int last = 15;
        if (threadIndex >= 0) {
            last = threadIndex;
            first = threadIndex;
        }
        for (int thread = first; thread <= last; thread++) {
            currentThread = thread;
            short state;
            if (((state = threadStates[thread]) & 1) != 0) {
                if ((state & 2) == 0) {
                    if ((state & 4) != 0) {
                        continue;
                    }
                    int waitKind;
                    boolean ready;
                    // Kind 0 without the running bit is idle. Kind 2 is cleared only by
                    // wakeWaitingThreads when the awaited thread ends. Kind 1 counts
                    // threadWaitValues down by the elapsed time.
                    switch (waitKind = (state & 0xf8) >> 3) {
                        case 0:
                        case 2:
                            continue;
                        case 1:
                            threadWaitValues[thread] -= elapsed;
                            ready = threadWaitValues[thread] <= 0;
                            break;
                        default:
                            ready = canContinue(waitKind);
                            break;
                    }
                    if (!ready) {
                        continue;
                    }
                    // A thread that is ready loses its wait kind and is marked running before it
                    // executes.
                    threadStates[thread] &= ~0xf8;
                    threadStates[thread] |= 2;
                }
                yieldRequested = false;
                // The loop runs until a yield is requested or the program counter leaves the
                // bytecode. A return to address -1 is how finished code stops.
                while (!yieldRequested && programCounters[thread] < bytecodeLength && programCounters[thread] >= 0) {
                    int opcode = bytecode[programCounters[currentThread]++] & 0xff;
                    int wideOffset = 0;
                    switch (opcode) {
                        case 0:
                            {
                                // Binary operators pop the right operand and overwrite the left in
                                // place. With stack [7, 3], opcode 0 leaves [10] and opcode 1
                                // leaves [4]; results wrap to 16 bits.
                                short operand = valueStacks[currentThread][stackTops[currentThread]--];
                                valueStacks[thread][stackTops[thread]] += operand;
                                continue;
                            }
                        case 1:
                            {
                                short operand = valueStacks[currentThread][stackTops[currentThread]--];
                                valueStacks[thread][stackTops[thread]] -= operand;
                                continue;
                            }
                        case 2:
                            {
                                short operand = valueStacks[currentThread][stackTops[currentThread]--];
                                valueStacks[thread][stackTops[thread]] &= operand;
                                continue;
                            }
                        case 3:
                            {
                                short operand = valueStacks[currentThread][stackTops[currentThread]--];
                                valueStacks[thread][stackTops[thread]] |= operand;
                                continue;
                            }
                        case 5:
                            valueStacks[thread][stackTops[thread]] = (short) ~valueStacks[thread][stackTops[thread]];
                            continue;
                        case 6:
                            {
                                short operand = valueStacks[currentThread][stackTops[currentThread]--];
                                // True is 65535, stored as the short -1 with all bits set, so
                                // bitwise NOT, AND and OR also work on truth values. Comparisons
                                // are signed, so true compares below 0.
                                valueStacks[thread][stackTops[thread]] = (short) (valueStacks[thread][stackTops[thread]] == operand ? 65535 : 0);
                                continue;
                            }
                        case 7:
                            {
                                short operand = valueStacks[currentThread][stackTops[currentThread]--];
                                valueStacks[thread][stackTops[thread]] = (short) (valueStacks[thread][stackTops[thread]] >= operand ? 65535 : 0);
                                continue;
                            }
                        case 8:
                            {
                                short operand = valueStacks[currentThread][stackTops[currentThread]--];
                                valueStacks[thread][stackTops[thread]] = (short) (valueStacks[thread][stackTops[thread]] > operand ? 65535 : 0);
                                continue;
                            }
                        case 9:
                            {
                                short operand = valueStacks[currentThread][stackTops[currentThread]--];
                                valueStacks[thread][stackTops[thread]] = (short) (valueStacks[thread][stackTops[thread]] <= operand ? 65535 : 0);
                                continue;
                            }
                        case 10:
                            {
                                short operand = valueStacks[currentThread][stackTops[currentThread]--];
                                valueStacks[thread][stackTops[thread]] = (short) (valueStacks[thread][stackTops[thread]] < operand ? 65535 : 0);
                                continue;
                            }
                        case 11:
                            break;
                        case 12:
                            wideOffset = 1;
                            break;
                        case 14:
                            wideOffset = 1;
                        case 13:
                            {
                                // Call offsets are relative to the byte after the operand: a
                                // signed byte for 13, a little-endian 32-bit value for 14. The
                                // frame stores that same address, so the return continues after
                                // the call.
                                int offset = wideOffset != 0
                                        ? (readByte() & 0xff) + ((readByte() & 0xff) << 8) + ((readByte() & 0xff) << 16)
                                        + ((readByte() & 0xff) << 24) : (int) bytecode[programCounters[currentThread]++];
                                pushFrame(false);
                                jumpTo(offset + programCounters[thread]);
                                continue;
                            }
                        case 15:
                        case 39:
                            {
                                // The callee left a result only if something sits at or above the
                                // frame pointer. The result is lifted off so the header can be
                                // popped from beneath it, then pushed back after any argument
                                // slots are dropped.
                                int hasResult = framePointers[thread] - 1 < stackTops[thread] ? 1 : 0;
                                short result = 0;
                                if (hasResult != 0) {
                                    result = valueStacks[currentThread][stackTops[currentThread]--];
                                }
                                byte dropCount = 0;
                                if (opcode == 39) {
                                    // Opcode 39 also drops the given number of slots below the
                                    // frame, which hold the caller's pushed arguments.
                                    dropCount = bytecode[programCounters[currentThread]++];
                                }
                                framePointers[thread] = valueStacks[currentThread][stackTops[currentThread]--];
                                // These pops run in reverse of pushFrame: frame pointer, then the
                                // low half, then the high half. Example: return address 0x00012345
                                // was pushed as 1, then 0x2345.
                                jumpTo((valueStacks[currentThread][stackTops[currentThread]--] & 0xffff) + ((valueStacks[currentThread][stackTops[currentThread]--] & 0xffff) << 16));
                                stackTops[thread] -= dropCount;
                                if (hasResult != 0) {
                                    push(result);
                                }
                                continue;
                            }
                        case 31:
                            wideOffset = 1;
                        case 16:
                            {
                                int offset = wideOffset != 0
                                        ? (readByte() & 0xff) + ((readByte() & 0xff) << 8) + ((readByte() & 0xff) << 16)
                                        + ((readByte() & 0xff) << 24) : (int) bytecode[programCounters[currentThread]++];
                                if (valueStacks[currentThread][stackTops[currentThread]--] != 0) {
                                    jumpTo(programCounters[thread] + offset);
                                }
                                continue;
                            }
                        case 32:
                            wideOffset = 1;
                        case 17:
                            {
                                int offset = wideOffset != 0
                                        ? (readByte() & 0xff) + ((readByte() & 0xff) << 8) + ((readByte() & 0xff) << 16)
                                        + ((readByte() & 0xff) << 24) : (int) bytecode[programCounters[currentThread]++];
                                if (valueStacks[currentThread][stackTops[currentThread]--] == 0) {
                                    jumpTo(programCounters[thread] + offset);
                                }
                                continue;
                            }
                        case 19:
                            // 16-bit literals are little-endian: bytes 0x34 0x12 push 0x1234.
                            push((short) ((readByte() & 0xff) + ((readByte() & 0xff) << 8)));
                            continue;
                        case 20:
                            pushBoolean(getFlag((short) ((readByte() & 0xff) + ((readByte() & 0xff) << 8))));
                            continue;
                        case 21:
                            push(getVariable(bytecode[programCounters[currentThread]++] & 0xff));
                            continue;
                        case 22:
                            setFlag((short) ((readByte() & 0xff) + ((readByte() & 0xff) << 8)), popBoolean(), true);
                            continue;
                        case 23:
                            setVariable(bytecode[programCounters[currentThread]++] & 0xff, valueStacks[currentThread][stackTops[currentThread]--], true);
                            continue;
                        case 24:
                            executeOp(bytecode[programCounters[currentThread]++] & 0xff);
                            continue;
                        case 27:
                            {
                                int right = valueStacks[currentThread][stackTops[currentThread]--] != 0 ? 1 : 0;
                                int left;
                                pushBoolean((left = valueStacks[currentThread][stackTops[currentThread]--] != 0 ? 1 : 0) != 0 && right != 0);
                                continue;
                            }
                        case 28:
                            {
                                boolean right = popBoolean();
                                boolean left;
                                pushBoolean((left = popBoolean()) || right);
                                continue;
                            }
                        case 30:
                            valueStacks[thread][stackTops[thread]] = (short) (valueStacks[thread][stackTops[thread]] != 0 ? 0 : 65535);
                            continue;
                        case 33:
                            {
                                short operand = valueStacks[currentThread][stackTops[currentThread]--];
                                valueStacks[thread][stackTops[thread]] *= operand;
                                continue;
                            }
                        case 34:
                            {
                                short operand = valueStacks[currentThread][stackTops[currentThread]--];
                                valueStacks[thread][stackTops[thread]] /= operand;
                                continue;
                            }
                        case 35:
                            // This pushes a sign-extended byte, so 0xff pushes -1.
                            push(bytecode[programCounters[currentThread]++]);
                            continue;
                        case 36:
                            // Frame offsets are signed bytes. Non-negative ones reach slots
                            // reserved by opcode 38; negative ones reach the caller's arguments
                            // below the three header slots.
                            push(valueStacks[thread][framePointers[thread] + bytecode[programCounters[currentThread]++]]);
                            continue;
                        case 37:
                            valueStacks[thread][framePointers[thread] + bytecode[programCounters[currentThread]++]] = valueStacks[currentThread][stackTops[currentThread]--];
                            continue;
                        case 38:
                            stackTops[thread] += bytecode[programCounters[currentThread]++];
                            continue;
                        case 40:
                            // The program counter is read before the four operand bytes, so adding
                            // 4 makes the stored target relative to the byte after the operand,
                            // like every other jump. The record holds three slots: resume address,
                            // stack top and frame pointer. Opcode 41 drops them and returnFromCall
                            // pops them.
                            callStacks[thread][++callStackTops[thread]] = programCounters[thread] + ((readByte() & 0xff) + ((readByte() & 0xff) << 8)
                                    + ((readByte() & 0xff) << 16) + ((readByte() & 0xff) << 24)) + 4;
                            callStacks[thread][++callStackTops[thread]] = stackTops[thread];
                            callStacks[thread][++callStackTops[thread]] = framePointers[thread];
                            continue;
                        case 41:
                            callStackTops[thread] -= 3;
                            continue;
                        case 42:
                            push(0);
                            continue;
                        case 43:
                            push(valueStacks[thread][stackTops[thread]]);
                            continue;
                        case 45:
                        case 47:
                        case 49:
                        case 51:
                        case 53:
                        case 55:
                            wideOffset = 1;
                        case 44:
                        case 46:
                        case 48:
                        case 50:
                        case 52:
                        case 54:
                            {
                                int offset = wideOffset != 0
                                        ? (readByte() & 0xff) + ((readByte() & 0xff) << 8) + ((readByte() & 0xff) << 16)
                                        + ((readByte() & 0xff) << 24) : (int) bytecode[programCounters[currentThread]++];
                                // The right operand is on top. Both are popped whether or not the
                                // jump is taken.
                                short right = valueStacks[currentThread][stackTops[currentThread]--];
                                short left = valueStacks[currentThread][stackTops[currentThread]--];
                                int taken = 0;
                                switch (opcode) {
                                    case 44:
                                    case 45:
                                        taken = left == right ? 1 : 0;
                                        break;
                                    case 46:
                                    case 47:
                                        taken = left != right ? 1 : 0;
                                        break;
                                    case 48:
                                    case 49:
                                        taken = left < right ? 1 : 0;
                                        break;
                                    case 50:
                                    case 51:
                                        taken = left <= right ? 1 : 0;
                                        break;
                                    case 52:
                                    case 53:
                                        taken = left > right ? 1 : 0;
                                        break;
                                    case 54:
                                    case 55:
                                        taken = left >= right ? 1 : 0;
                                        break;
                                    default:
                                        break;
                                }
                                if (taken != 0) {
                                    jumpTo(programCounters[thread] + offset);
                                }
                                continue;
                            }
                        case 56:
                            push(1);
                            continue;
                        case 57:
                            push(65535);
                            continue;
                        case 58:
                            valueStacks[thread][stackTops[thread]]++;
                            continue;
                        case 59:
                            valueStacks[thread][stackTops[thread]]--;
                            continue;
                        case 60:
                            {
                                int varIndex;
                                setVariable(varIndex = bytecode[programCounters[currentThread]++] & 0xff, getVariable(varIndex) + 1, true);
                                continue;
                            }
                        case 61:
                            {
                                int varIndex;
                                setVariable(varIndex = bytecode[programCounters[currentThread]++] & 0xff, getVariable(varIndex) - 1, true);
                                continue;
                            }
                        case 62:
                            valueStacks[thread][framePointers[thread] + bytecode[programCounters[currentThread]++]]++;
                            continue;
                        case 63:
                            valueStacks[thread][framePointers[thread] + bytecode[programCounters[currentThread]++]]--;
                            continue;
                        case 64:
                        case 65:
                            {
                                short value = opcode == 64 ? (short) bytecode[programCounters[currentThread]++]
                                        : (short) ((readByte() & 0xff) + ((readByte() & 0xff) << 8));
                                valueStacks[thread][stackTops[thread]] = (short) (valueStacks[thread][stackTops[thread]] == value ? 65535 : 0);
                                continue;
                            }
                        default:
                            // Opcodes 100 and up call builtin opcode-100, and 66 to 99 push the
                            // constants 2 to 35. Unlisted codes below 66 do nothing.
                            if (opcode >= 100) {
                                executeOp(opcode - 100);
                                continue;
                            }
                            if (opcode >= 66) {
                                push(opcode - 66 + 2);
                            }
                            continue;
                    }
                    // Unconditional jump (opcodes 11 and 12).
                    int offset;
                    jumpTo((offset = wideOffset != 0
                            ? (readByte() & 0xff) + ((readByte() & 0xff) << 8) + ((readByte() & 0xff) << 16)
                            + ((readByte() & 0xff) << 24) : (int) bytecode[programCounters[currentThread]++]) + programCounters[thread]);
                }
                // Only a thread that returned through its base record (program counter -1, empty
                // stack) ends here; a yielded thread keeps its state.
                if (programCounters[thread] == -1 && stackTops[thread] == -1 && threadStates[thread] != 0) {
                    threadStates[thread] = 0;
                    runningThreadCount--;
                    wakeWaitingThreads(thread);
                }
                yieldRequested = false;
            }
        }
    }

    // Resumes the threads that wait for the given thread to finish.
    private static void wakeWaitingThreads(int finishedThread) {
        int mode = 1;
        int target = finishedThread;
        int step = 1;
        int waitKind = 2;
        for (int thread = 0; thread < 16; thread++) {
            short state;
            if (((state = threadStates[thread]) & 1) != 0 && (state & 2) == 0 && (state & 0xf8) >> 3 == 2 && threadWaitValues[thread] == target) {
                // The wait kind is cleared either way, but a suspended thread is not marked
                // running.
                threadStates[thread] &= ~0xf8;
                if ((state & 4) == 0) {
                    threadStates[thread] |= 2;
                }
            }
        }
    }

    private static void returnFromCall(int thread, int result) {
        framePointers[thread] = callStacks[thread][callStackTops[thread]--];
        stackTops[thread] = callStacks[thread][callStackTops[thread]--];
        programCounters[thread] = callStacks[thread][callStackTops[thread]--];
        if (threadStates[thread] != 0) {
            // 0xfc clears the suspended bit and the wait kind and keeps the in-use and running
            // bits; the running bit is then set.
            threadStates[thread] &= ~0xfc;
            threadStates[thread] |= 2;
            localVars[thread][15] = (short) result;
            // The base record that startThreadAt pushes for a new thread is the last one. Popping
            // it leaves both the program counter and the stack top at -1, so the thread ends here.
            if (callStackTops[thread] == -1) {
                runningThreadCount--;
                threadStates[thread] = 0;
                wakeWaitingThreads(thread);
            }
        }
    }

    private static int saveThreadState() {
        int thread = currentThread;
        short state = threadStates[thread];
        // 0xfa clears the running bit and the wait kind and keeps the in-use and suspended bits,
        // so the thread is not scheduled until restored. The packed value holds the thread in the
        // high 16 bits and the old state in the low 16; thread 3 with state 3 gives 0x30003.
        threadStates[thread] &= ~0xfa;
        return (thread << 16) + state;
    }

    private static void restoreThreadState(int saved) {
        int thread = saved >> 16;
        // A thread that ended in between is left free.
        if (threadStates[thread] != 0) {
            short[] states = threadStates;
            currentThread = thread;
            states[thread] = (short) saved;
        }
    }

    private static int findFreeThread() {
        // Thread 0 is never handed out here; it is used only when a caller names it.
        for (int thread = 1; thread < 16; thread++) {
            if (threadStates[thread] == 0) {
                return thread;
            }
        }
        return -1;
    }

    private static short startThreadAt(int address, boolean fromScript, int threadIndex, boolean runNow, boolean runAll) {
        int savedThread = currentThread;
        int result;
        if (threadIndex < 0) {
            int freeThread = findFreeThread();
            result = freeThread;
            threadIndex = freeThread;
            if (freeThread < 0) {
                return -1;
            }
            currentThread = threadIndex;
        } else {
            result = threadIndex;
            currentThread = threadIndex;
        }
        short savedState = threadStates[threadIndex];
        threadStates[threadIndex] = 3;
        int isNewThread;
        // An empty value stack means the thread is not running code. Its base record (-1, -1, 0)
        // makes the final return finish the thread. Otherwise the code runs as a nested call on a
        // busy thread, and the current stack top and frame are recorded so they can be restored.
        if ((isNewThread = stackTops[threadIndex] == -1 ? 1 : 0) != 0) {
            runningThreadCount++;
            callStackTops[threadIndex] = -1;
            callStacks[threadIndex][++callStackTops[currentThread]] = -1;
            callStacks[threadIndex][++callStackTops[currentThread]] = -1;
            callStacks[threadIndex][++callStackTops[currentThread]] = 0;
        } else {
            callStacks[threadIndex][++callStackTops[threadIndex]] = -1;
            callStacks[threadIndex][++callStackTops[threadIndex]] = stackTops[threadIndex];
            callStacks[threadIndex][++callStackTops[threadIndex]] = framePointers[threadIndex];
        }
        // The return address is -1 for a new thread or an immediate run. This way the loop stops
        // when the started code returns instead of falling into the caller's code.
        pushFrame(isNewThread != 0 || runNow);
        int savedPc = programCounters[threadIndex];
        jumpTo(address);
        if (runNow) {
            short callerState = threadStates[savedThread];
            // The caller's running bit is cleared so a runAll pass does not resume it midway;
            // thread 0 and the thread being started keep theirs. The caller's state is put back
            // afterwards if it still exists.
            if (savedThread != 0 && savedThread != currentThread) {
                threadStates[savedThread] &= ~2;
            }
            runThreads(runAll ? -1 : threadIndex, 0);
            if (threadStates[savedThread] != 0) {
                threadStates[savedThread] = callerState;
            }
            if (isNewThread == 0) {
                // If the nested code yielded before returning, returnFromCall unwinds its record
                // and stores bytecodeLength in local 15. If it returned, only the record is
                // dropped. Either way the thread gets back its own program counter and state.
                if (programCounters[threadIndex] != -1) {
                    returnFromCall(threadIndex, bytecodeLength);
                } else {
                    callStackTops[threadIndex] -= 3;
                }
                programCounters[threadIndex] = savedPc;
                threadStates[threadIndex] = savedState;
            }
        }
        currentThread = savedThread;
        return (short) result;
    }

    private static int startScript(int scriptId, boolean runNow, int threadIndex, boolean runAll) {
        if (scriptId < 0) {
            return -1;
        }
        if (threadIndex < 0) {
            threadIndex = findFreeThread();
        }
        if (!runNow && threadIndex == -1) {
            // No free thread: queue the script in the ring of pending scripts.
            pendingScripts[pendingScriptIndex++] = (short) scriptId;
            while (pendingScriptIndex >= 5) {
                pendingScriptIndex -= 5;
            }
            return -2;
        }
        // Scripts start at fixed 5-byte slots from the beginning of the bytecode, so script 3
        // begins at address 15.
        int address = scriptId * 5;
        short result;
        try {
            result = startThreadAt(address, true, threadIndex, runNow, runAll);
        } catch (Exception ignored) {
            result = -1;
        }
        return result;
    }

    private static boolean getFlag(int flagIndex) {
        if (globalFlags == null) {
            return false;
        }
        try {
            // Flags are packed eight per byte, lowest bit first. Example: flag 29 is byte 3, mask
            // 0x20. The 256 bytes give 2048 flags. Any other index, including a negative one from
            // a 16-bit operand above 0x7fff, reads as false through the catch.
            int byteIndex = flagIndex >> 3;
            int mask = 1 << (flagIndex & 7);
            if ((globalFlags[byteIndex] & mask) == mask) {
                return true;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void setFlag(int flagIndex, boolean value, boolean notify) {
        if (globalFlags == null) {
            return;
        }
        try {
            int byteIndex = flagIndex >> 3;
            int mask = 1 << (flagIndex & 7);
            byte oldByte = globalFlags[byteIndex];
            if (value) {
                globalFlags[byteIndex] |= mask;
            } else {
                globalFlags[byteIndex] &= ~mask;
            }
            if (notify) {
                boolean enabled = value;
                int changedFlag = flagIndex;
                switch (flagIndex) {
                    case 0:
                        isPanelBusy = enabled;
                        if (enabled) {
                            vibrateFor(500);
                        }
                        break;
                    case 2:
                        updateSoundState(false, enabled);
                        break;
                    case 3:
                        updateSoundState(true, enabled);
                        if (!altMode) {}
                        break;
                    case 29:
                        toggleOption = enabled;
                        break;
                    default:
                        break;
                }
            }
            // A changed flag starts the script bound to it in the flag trigger table.
            if (globalFlags[byteIndex] != oldByte && triggersEnabled) {
                short[] triggers;
                // Trigger tables are flat pairs of key and script id, scanned from the end. Only
                // the last matching pair starts a script, and that thread gets the changed index
                // in its local 3.
                for (int entry = (triggers = triggerTables[1]).length - 2; entry >= 0; entry -= 2) {
                    if (triggers[entry] == flagIndex) {
                        int freeThread = findFreeThread();
                        localVars[freeThread][3] = (short) flagIndex;
                        startScript(triggers[entry + 1], false, freeThread, false);
                        return;
                    }
                }
                return;
            }
            return;
        } catch (Exception ignored) {}
    }

    private static short getVariable(int index) {
        try {
            // Indices 0 to 15 are per-thread locals; the rest are globals in a 256-entry table.
            // Out-of-range indices read as 0.
            if (index < 16) {
                return localVars[currentThread][index];
            }
            return globalVars[index];
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static void setVariable(int index, int value, boolean notify) {
        try {
            short oldValue;
            if (index < 16) {
                oldValue = localVars[currentThread][index];
                localVars[currentThread][index] = (short) value;
                if (index == 15) {
                    // Writing local 15 completes the newest call record. The thread resumes at the
                    // recorded address with its recorded stack top and frame, and the written
                    // value stays in local 15 as the result.
                    returnFromCall(currentThread, value);
                }
            } else {
                oldValue = globalVars[index];
                globalVars[index] = (short) value;
            }
            if (notify) {
                int newValue = value;
                int changedIndex = index;
                switch (index) {
                    case 16:
                        // A -1 stored to globals 16 or 17 is replaced by 50. The trigger check
                        // below still compares against the -1.
                        if (newValue == -1) {
                            globalVars[16] = 50;
                        }
                        break;
                    case 17:
                        if (newValue == -1) {
                            globalVars[17] = 50;
                        }
                        break;
                    case 31:
                        setDelay(newValue, true);
                        break;
                    case 37:
                        setBattlePhase(newValue, true);
                        break;
                    default:
                        break;
                }
            }
            // A changed variable starts the script bound to it in the variable trigger table.
            if (oldValue != value && triggersEnabled) {
                short[] triggers;
                for (int entry = (triggers = triggerTables[0]).length - 2; entry >= 0; entry -= 2) {
                    if (triggers[entry] == index) {
                        int freeThread = findFreeThread();
                        localVars[freeThread][3] = (short) index;
                        startScript(triggers[entry + 1], false, freeThread, false);
                        return;
                    }
                }
                return;
            }
            return;
        } catch (Exception ignored) {}
    }

	// bit de recurso de musica (em loop)
	private static final int MFLAGS_ON_LOAD = 0x80000000;

	/**
	 * Builds a player only for audio resources (bit 0x1000). Flags of -1 or null data build
	 * nothing. Any failure is swallowed, which leaves the target field unchanged.
	 */
	private static void createPlayer (final int flags, final byte[] data)
	{
		// se houver dados, tente criar o reprodutor
		if ( flags != -1 && data != null )
		{
			try
			{
				// o bit 0x1000 indica um recurso de audio
				final int inputType = flags & 0xFFFF00;
				// Only the bits 0x000100..0xFFFF00 are kept, so the music bit 0x80000000 never
				// affects the type test or the MIME choice below.
				if ( (inputType & 0x1000) == 0 )
					return;

				// gravar dados em inputstream
				final ByteArrayInputStream bais = new ByteArrayInputStream(data);

				// obter MIME type a partir do tipo do recurso
				String type = null;
				// Any other audio subtype leaves type null, and Manager then has to work out the
				// content type by itself.
				switch ( inputType )
				{
				case 0x1100: type = "audio/midi"; break;
				case 0x1200: type = "audio/x-wav"; break;
				case 0x1300: type = "audio/amr"; break;
				case 0x1400: type = "audio/x-smaf"; break;
				}

				// criar reprodutor
				final Player p = Manager.createPlayer(bais, type);

				// realize and prefetch each have their own catch, so a player that fails either
				// step is still stored and may be started later.
				try
				{
					p.realize();
				}
				catch (final Exception e)
				{
				}

				try
				{
					p.prefetch();
				}
				catch (final Exception e)
				{
				}

				// guardar como musica ou como efeito sonoro
				if ((flags & MFLAGS_ON_LOAD) == 0)
					musicPlayer2 = p;
				else
					musicPlayer = p;
			}
			catch (final Exception e)
			{
			}
		}
	}

	/**
	 * Plays entry index of keyCodes, obeying the two switches: music-flagged entries (0x80000000)
	 * need isTileWater; other entries with 0x40000000 set need isTileSolid; the rest need either
	 * switch.
	 */
	private static void playSoundEffect(int index)
	{
		if (index >= keyCodes.length || index < 0)
		{
			return;
		}

		// esta musica ja esta tocando?
		if (index == playingMusicIndex)
		{
			// Only a looping music index is ever recorded, so asking again for the music already
			// playing does not restart it.
			return;
		}

		final int combo = keyCodes[index];

		// recurso de musica?
		if ((combo & 0x80000000) == 0)
		{
			// recurso tocavel tanto com som quanto com musica
			if ((combo & 0x40000000) == 0)
			{
				if (!isTileSolid && !isTileWater)
				{
					return;
				}
			}

			// apenas com som ligado
			else if (!isTileSolid)
			{
				return;
			}
		}

		// musica desligada?
		else if (!isTileWater)
		{
			return;
		}
		final int id = index;
		// chave existe?
		if (id >= keyCodes.length || id < 0)
		{
			return;
		}

		final int resourceIndex = keyCodes[id];
		if (resourceIndex == -1)
			return;

		try
		{
			// parar qualquer reproducao
			stopSounds();

			// carregar novo audio
			final byte[] soundData = loadSample(resourceIndex);
			if (soundData == null)
				return;

			createPlayer( resourceIndex, soundData );

			if ((resourceIndex & 0x1000) != 0)
			{
				// If createPlayer stored nothing, p is null here and the outer catch ends the call
				// without playing.
				Player p;

				if ((resourceIndex & MFLAGS_ON_LOAD) != 0)
				{
					p = musicPlayer;
					// A loop count of -1 makes the music repeat until stopped.
					p.setLoopCount(-1);
					playingMusicIndex = id;
				}
				else
				{
					p = musicPlayer2;
				}

				// reiniciar e tocar
				p.setMediaTime(0);
				p.start();
			}
		}
		catch (final Exception e)
		{

		}
	}

	private static void stopSounds()
	{
		stopPlayer(true);
		stopPlayer(false);
	}

	/**
	 * Takes the player out of its field before shutting it down. Each shutdown step has its own
	 * catch, so a failing stop still lets deallocate and close run.
	 */
	private static void stopPlayer( final boolean musicPlayer )
	{
		Player p;

		if (musicPlayer)
		{
			p = GameCanvas.musicPlayer;

			GameCanvas.musicPlayer = null;
			// Clearing the index lets the same music be started again later.
			playingMusicIndex = -1;
		}
		// canal de efeitos sonoros
		else
		{
			p = musicPlayer2;

			musicPlayer2 = null;
		}

		if (p != null)
		{
			try
			{
				p.stop();
			}
			catch (final Exception e)
			{
			}

			try
			{
				p.deallocate();
			}
			catch (final Exception e)
			{
			}

			try
			{
				// fechando o reprodutor finalmente
				p.close();
			}
			catch (final Exception e)
			{
			}
		}
	}

	/**
	 * The first call that switches something on loads the preloaded effects exactly once
	 * (isTileLocked guards it). After that, m09Condition picks music (true) or sound (false).
	 */
	private static void updateSoundState(final boolean m09Condition, final boolean isOn)
	{
		// carregar os efeitos sonoros na primeira ativacao
		if (!isTileLocked && isOn)
		{
			sfxData = new byte[ 44 ][];

			// isPanelOpen is forced false while overlay 2 is shown during loading, then put back.
			final boolean wasman = isPanelOpen;
			isPanelOpen = false;
			setOverlay(2);

			openResource("/sfx.bin");

			for (int i = 0; i < 44; i++)
			{
				// apenas os indices 34 a 39 sao pre-carregados
				if (((1L << i) & 0xFC00000000L) == 0L)
					continue;

				final int resourceIndex = keyCodes[ i ];
				if (resourceIndex == -1)
					continue;

				final byte[] sfx = loadSample( resourceIndex );
				// Empty or missing samples leave their slot null.
				if (sfx != null && sfx.length != 0)
					sfxData[ i ] = sfx;
			}
			closeResource();

			setOverlay(-1);
			isPanelOpen = wasman;

			isTileLocked = true;
		}

		// definindo musica
		if (m09Condition)
		{
			isTileWater = isOn;

			// Turning music on switches sound off, so the two are never on together from this
			// branch.
			if (isTileSolid && isOn)
			{
				setFlag(2, false, false);
				isTileSolid = false;
			}
		}
		// definindo som
		else
		{
			isTileSolid = isOn;

			if (isTileWater && isOn)
			{
				setFlag(3, false, false);
				isTileWater = false;
			}

			isTileWater = false;
		}
	}

	/**
	 * Layout: 16-bit little-endian text count, then 16-bit max text length, then a byte with the
	 * range count. Each range is start byte, length byte and 16-bit base. Two bytes are skipped,
	 * then a 16-bit map count of 2-byte entries, then the texts, each ending in 0xFF.
	 */
	private static void loadText(final InputStream loader)
	{
		try
		{
			// pegar os contadores
			final int txtCount = (loader.read() & 0xFF) | ((loader.read() & 0xFF) << 8);
			textStrings = new char[ txtCount ][];
			final int txtBuffer = (loader.read() & 0xFF) | ((loader.read() & 0xFF) << 8);

			// pegar faixas de caracteres: inicio, tamanho, base
			final int raCount = loader.read() * 3;
			final int[] ranges = new int[ raCount ];
			for (int i = 0; i < raCount; i += 3)
			{
				ranges[i + 0] = loader.read() & 0xFF;
				ranges[i + 1] = loader.read() & 0xFF;
				ranges[i + 2] = (loader.read() & 0xFF) | ((loader.read() & 0xFF) << 8);
			}
			loader.read();
			loader.read();

			// pular mapeamento
			final int maCount = ((loader.read() & 0xFF) | ((loader.read() & 0xFF) << 8)) << 1;
			for (int i = 0; i < maCount; i++)
			{
				loader.read();
			}

			final char[] buffer = new char[ txtBuffer ];

			// cada texto termina com 0xFF
			for (int i = 0; i < textStrings.length; i++)
			{
				int pos = 0;
				int ch;
				// At end of stream read() gives -1, which masks to 0xFF, so truncated data yields
				// empty strings instead of looping.
				while ((ch = loader.read() & 0xFF) != 0xFF)
				{
					int r3;
					for (r3 = 0; r3 < ranges.length; r3 += 3)
					{
						// A byte in [start, start+length) becomes base + (byte - start). For
						// example, range 0xE0/16/0x0400 turns 0xE5 into 0x0405. A byte outside
						// every range, or a text longer than txtBuffer, throws, and the catch
						// leaves the remaining entries null.
						if (ch >= ranges[r3 + 0] && ch < ranges[r3 + 0] + ranges[r3 + 1])
							break;
					}
					buffer[ pos++ ] = (char) ((ch - ranges[r3 + 0]) + ranges[r3 + 2]);
				}

				textStrings[i] = new char[ pos ];
				System.arraycopy(buffer, 0, textStrings[i], 0, pos);
			}

			loader.close();
		}
		catch (final Exception e)
		{
		}
	}

	/**
	 * -2 takes and clears the log buffer. -3 and -4 read the manifest keys in appPropertyKeys.
	 * Anything else out of range gives an empty array.
	 */
	private static char[] getText(final int index)
	{
		// conteudo do buffer de texto
		if (index == -2)
		{
			final char[] ret = new char[ logBuffer.length() ];

			logBuffer.getChars( 0, ret.length, ret, 0 );
			logBuffer.setLength(0);
			return ret;
		}

		// algumas properties Manifesto
		else if (index <= -3)
			return getAppProperty2(appPropertyKeys[-3 - index]);

		// padrao?
		return index >= 0 && index < textStrings.length ? textStrings[index] : new char[0];
	}

	private static void clearText()
	{
		logBuffer.setLength(0);
	}

	private static void appendText(final int text, final boolean usePrefix)
	{
		if (usePrefix)
			logBuffer.append(' ');
		logBuffer.append(getText(text));
	}

	private static void appendChars(final char[] str, final boolean usePrefix)
	{
		logBuffer.append( str );
	}

	private static void appendInt(final int num, final boolean usePrefix)
	{
		if (usePrefix)
			logBuffer.append(' ');
		logBuffer.append(num);
	}

	private static void substituteText(final int markerType, final int text)
	{
		final char[] strToTag = getText(text);

		replacePlaceholder(markerType, strToTag);
	}

	/**
	 * Pads to minSize with leading zeros, e.g. 7 with minSize 3 gives "007".
	 */
	private static void substituteNumber(final int markerType, final int num, final int minSize)
	{
		// converter num para str
		String str = String.valueOf( num );

		// completar com zeros a esquerda
		while (str.length() < minSize)
			str = new StringBuffer().append( '0' ).append( str ).toString();

		replacePlaceholder( markerType, str.toCharArray() );
	}

	/**
	 * Markers are searched in a snapshot, and readPos adds up the length change so far. For
	 * example, with "a:1:b:1:" and "hello" the second marker, found at 5, is edited at 7. Inserted
	 * text is never scanned again.
	 */
	private static void replacePlaceholder(final int markerType, final char[] strToTag)
	{
		final String parser = logBuffer.toString();
		final String tag = new StringBuffer()
				.append(":")
				.append(markerType)
				.append(":")
				.toString();
		int readPos = 0;

		// substituir todas as ocorrencias do marcador ":n:"
		int lastIndex = -1;

		while (true)
		{
			final int markerAt = parser.indexOf( tag, lastIndex+1 );
			if ( markerAt < 0 )
				break;

			// posicao no buffer, ja deslocada pelas substituicoes anteriores
			final int pos = markerAt + readPos;

			logBuffer.delete( pos, pos + tag.length() );
			logBuffer.insert( pos, strToTag );

			lastIndex = markerAt;

			readPos += strToTag.length-tag.length();
		}
	}

	// atributos de manifesto

	private static char[] getAppProperty2( final String appProperty )
	{
		final String str = midlet.getAppProperty(appProperty);

		return str != null ? str.toCharArray() : new char[0];
	}

	/**
	 * Only left and top edges are clamped; the size shrinks by the part cut off, e.g. x=-5, w=20
	 * gives x=0, w=15. Negative sizes become 0.
	 */
	private static void setClipRect(final Graphics g, int x, int y, int w, int h)
	{
		// esquerda
		if( x < 0 )
		{
			w += x;
			x = 0;
		}

		// topo
		if ( y < 0 )
		{
			h += y;
			y = 0;
		}

		if (w < 0)
			w = 0;
		if (h < 0)
			h = 0;

		g.setClip(x, y, w, h);
	}

	private static void setClipAndSave(final Graphics g, final int x, final int y, final int width, final int height)
	{
		clipX2 = x;
		clipY2 = y;
		clipW2 = width;
		clipH = height;

		setClipRect(g, x, y, width, height);
	}

	/**
	 * Intersects with the saved clip from setClipAndSave, not with g's current clip, and does not
	 * update the saved clip. Consecutive calls therefore replace each other instead of narrowing.
	 */
	private static void intersectClip(final Graphics g, final int x, final int y, final int width, final int height)
	{
		final int left = clipX2 > x ? clipX2 : x;
		final int top = clipY2 > y ? clipY2 : y;
		final int currRight = clipX2 + clipW2;
		final int currBottom = clipY2 + clipH;
		final int right = currRight < (x + width) ? currRight : (x + width);
		final int bottom = currBottom < (y + height) ? currBottom : (y + height);
		setClipRect(g, left, top, right - left, bottom - top);
	}

	/**
	 * Ten slots. Returns -1 when all are taken. Columns 0..3 hold g's clip and 4..7 the saved
	 * clip.
	 */
	private static int pushClip(final Graphics g)
	{
		int index = -1;

		// procurar uma posicao livre na pilha
		for (int i = 0; i < 10; i++)
		{
			if (!clipInUse[i])
			{
				clipInUse[i] = true;
				index = i;
				break;
			}
		}

		if (index >= 0)
		{
			clipStack[index][0] = g.getClipX();
			clipStack[index][1] = g.getClipY();
			clipStack[index][2] = g.getClipWidth();
			clipStack[index][3] = g.getClipHeight();
			clipStack[index][4] = clipX2;
			clipStack[index][5] = clipY2;
			clipStack[index][6] = clipW2;
			clipStack[index][7] = clipH;
		}

		return index;
	}

	/**
	 * index must be a slot returned by pushClip. The saved clip is restored first because
	 * setClipAndSave also sets g's clip, which the next line then overwrites.
	 */
	private static void popClip(final Graphics g, final int index)
	{
		setClipAndSave(g, clipStack[index][4], clipStack[index][5], clipStack[index][6], clipStack[index][7]);
		setClipRect(g, clipStack[index][0], clipStack[index][1], clipStack[index][2], clipStack[index][3]);
		clipInUse[index] = false;
	}

	/**
	 * segHeight must be positive or the loop never ends. Each band takes the blend at its start,
	 * e.g. height 10, segHeight 4 gives bands 4,4,2 at 0%, 40% and 80%.
	 */
	private static void fillGradientBar(final Graphics g, int x, int y, int width, int height, final int startColor, final int endColor, int segHeight, final boolean horizontal)
	{
		int progress = 0;
		int finalSize = height;
		int dx = 0;
		int dy = segHeight;
		int w = width;
		int h = segHeight;

		// faixas verticais
		if (!horizontal)
		{
			w = segHeight;
			h = height;
			finalSize = width;

			dx = segHeight;
			dy = 0;
		}

		while (progress < finalSize)
		{
			// ultima faixa menor
			if (progress + segHeight > finalSize)
			{
				segHeight = finalSize - progress;
				if (horizontal)
					h = segHeight;
				else
					w = segHeight;
			}

			g.setColor(blendColor(startColor, endColor, (progress * 100) / finalSize));
			g.fillRect(x, y, w, h);

			// proxima faixa
			x += dx;
			y += dy;
			progress += segHeight;
		}
	}

	private static void drawJaggedLine(final Graphics g, int x1, int y1, int x2, int y2, final int startColor, final int endColor, int segHeight, final boolean draw2)
	{
		// y passa a ser sempre o eixo mais longo
		final boolean swapXY = abs(y2 - y1) > abs(x2 - x1);

		// Swapping makes y the longer axis; swapXY records whether drawing must swap back.
		if (!swapXY)
		{
			int tmp = x1;
			x1 = y1;
			y1 = tmp;
			tmp = x2;
			x2 = y2;
			y2 = tmp;
		}

		if (y2 == y1)
			return;
		final int dir = y2 > y1 ? 1 : -1;

		int ySplit = y1 + ((y2 - y1) >> 2);
		final int startX = x1;
		int tx1 = x1;
		final int startY = y1;

		// inclinacao em ponto fixo de 10 bits
		final int stepX1024 = ((x2 - x1) << 10) / (y2 - y1);

		int remaining;
		int ny;
		// Stops within 1 pixel of the end, or within 9 when draw2 is set. Branches are drawn with
		// draw2 false and half the remaining length, so recursion ends.
		for (; (remaining = y2 - y1) * dir > 1 && (!draw2 || remaining * dir > 9); y1 = ny)
		{
			// apos o primeiro quarto, ramificar aleatoriamente a cada segHeight
			if ((y1 * dir) > (ySplit * dir))
			{
				final int chance = nextRandom(3) - 1;
				if (chance != 0)
				{
					final int newY2 = y1 + (remaining >> 1);
					final int newX2 = tx1 + (remaining >> 2) * chance + ((stepX1024 * remaining) >> 11);

					if (swapXY)
						drawJaggedLine(g, tx1, y1, newX2, newY2, blendColor(startColor, endColor, 50), endColor, segHeight, false);
					else
						drawJaggedLine(g, y1, tx1, newY2, newX2, blendColor(startColor, endColor, 50), endColor, segHeight, false);
				}
				ySplit += segHeight * dir;
			}

			// desvio aleatorio, mantido perto da reta original
			final int margin = nextRandom(6) + 3;
			final int half = margin >> 1;
			x1 += nextRandom(margin | 1) - half;
			// Keeps the drift from startX under half of what remains, so the path converges on the
			// end point.
			final int limit = ((y2 - y1) * dir - margin) >> 1;
			if (x1 - startX > limit)
				x1 -= half;
			else if (startX - x1 > limit)
				x1 += half;

			// calcular proxima esquina
			ny = y1 + margin * dir;
			final int nx = x1 + ((stepX1024 * (ny - startY)) >> 10);

			g.setColor(startColor);

			if (swapXY)
			{
				g.drawLine(tx1, y1, nx, ny);
				if (draw2)
					g.drawLine(tx1 - 1, y1, nx - 1, ny);
			}
			else
			{
				g.drawLine(y1, tx1, ny, nx);
				if (draw2)
					g.drawLine(y1, tx1 - 1, ny, nx - 1);
			}

			tx1 = nx;
		}

		// ligar o ultimo ponto ao destino
		if (draw2)
		{
			if (swapXY)
			{
				g.drawLine(tx1, y1, x2, y2);
				g.drawLine(tx1 - 1, y1, x2 - 1, y2);
				return;
			}
			g.drawLine(y1, tx1, y2, x2);
			g.drawLine(y1, tx1 - 1, y2, x2 - 1);
		}
	}

	private static boolean rectsIntersect(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2)
	{
		final int right1 = x1 + w1 - 1;
		final int right2 = x2 + w2 - 1;
		final int bottom1 = y1 + h1 - 1;
		final int bottom2 = y2 + h2 - 1;

		return !(right1 < x2 || x1 > right2 || bottom1 < y2 || y1 > bottom2);
	}

	private static int abs(final int val)
	{
		return val >= 0 ? val:-val;
	}

	private static int max(final int a, final int b)
	{
		return a >= b ? a:b;
	}

	private static int min(final int a, final int b)
	{
		return a <= b ? a:b;
	}

	/**
	 * pos is a percentage and truncates, e.g. lerp(10, 30, 25) = 15.
	 */
	private static int lerp(final int a, final int b, final int pos)
	{
		// pos em percentagem
		return a + ((b - a) * pos / 100);
	}

	private static void setRandomSeed(final int type, final long seed)
	{
		randoms[ 1 ].setSeed( seed );
	}

	/**
	 * E.g. nextInt 0x80000000 with limit 6 gives 3.
	 */
	private static int nextRandom(final int limit)
	{
		// valor em [0, limit) usando os 32 bits como fracao
		return (int) (((randoms[clipped].nextInt() & 0xFFFFFFFFL) * limit) >> 32);
	}

	/**
	 * Returns the integer square root, not a power of two: 10 gives 3, 4 gives 2. Values of 1 or
	 * less give 1.
	 */
	private static int nextPowerOfTwo(final int val)
	{
		if (val <= 1)
			return 1;

		// estimativa inicial: metade do numero de bits
		int bits = 1;
		int x = val - 1;

		if (x > 0xFFFF)
		{
			bits += 8;
			x >>= 16;
		}
		if (x > 0xFF)
		{
			bits += 4;
			x >>= 8;
		}
		if (x > 0x0F)
		{
			bits += 2;
			x >>= 4;
		}
		if (x > 0x03)
		{
			++bits;
		}

		// refinar pelo metodo de Newton (raiz quadrada inteira)
		int result = 1 << bits;
		int next = (result + (val >> bits)) >> 1;

		while (next < result)
		{
			result = next;
			next = (next + val / result) >> 1;
		}

		return result;
	}

	private static int sine(int angle)
	{
		// normalizar para 0..359
		while (angle < 0)
			angle += 360;
		while (angle >= 360)
			angle -= 360;

		// tabela cobre apenas o primeiro quadrante
		if (angle < 90)
			return sineAngles[angle];
		// Mirroring means 90 maps to index 89, so the table needs exactly 90 entries.
		if (angle < 180)
			return  sineAngles[(180 - 1) - angle];
		if (angle < 270)
			return -sineAngles[angle - 180];

		return -sineAngles[(360 - 1) - angle];
	}

	private static void collectGarbage()
	{
		for (int i = 0; i < 4; i += 1)
			System.gc();
	}

	/**
	 * Truncates or zero-pads to size, e.g. length 3 to size 5 adds two zeros.
	 */
	private static short[] copyShortArray(final short[] source, final int size)
	{
		short[] result = null;

		final int len = source.length;

		result = new short[ size ];
		System.arraycopy( source, 0, result, 0, min( len, size ) );

		return result;
	}

	/**
	 * 3 gives 7. Values of 32 or more give -1, and 0 or less gives 0.
	 */
	private static int allOnesMask(final int numBits)
	{
		int mask = 0;

		for (int i = 0; i < numBits; i++)
		{
			mask = (mask << 1) + 1;
		}

		return mask;
	}

	/**
	 * Advance comes from bits 8..15 of glyphAdvance, plus the signed low byte of advanceWidths as
	 * spacing. Glyphs of 5 and 6 with spacing 1 give 12. Characters not in the charset, other than
	 * space, add nothing.
	 */
	private static int measureText(final int fontIndex, final char[] str, final int offset, final int len)
	{
		int w = 0;
		final String charset = fontChars[fontIndex];

		final int[] charsetOffsets = glyphAdvance[fontIndex];
		final int monoSpace = advanceWidths[fontIndex] >>> 8;
		final int space = (byte)advanceWidths[fontIndex];

		// fontes de largura variavel guardam dois caracteres por glifo
		final int f = !fontFixedWidth[fontIndex] ? 1 : 0;

		for (int end = offset + len - 1, j = end; j >= offset; j--)
		{
			final char ch = str[j];

			final int id = charset.indexOf( ch ) >> f;
			if (id >= 0)
			{
				w += ((charsetOffsets[id] >>> 8) & 0xFF) + space;
			}
			else if (ch == ' ')
			{
				w += monoSpace + space;
			}
		}

		// sem espacamento apos o ultimo caractere
		return w - space;
	}

	private static int charWidth(final int fontIndex, final char ch, final boolean isKerning)
	{
		int w = 0;
		final String charset = fontChars[fontIndex];

		final int[] charsetOffsets = glyphAdvance[fontIndex];
		final int monoSpace = advanceWidths[fontIndex] >>> 8;
		// The low byte is cast to byte, so the spacing can be negative.
		final int space = (byte) (isKerning ? (advanceWidths[fontIndex] & 0xFF) : 0);

		final int f =!fontFixedWidth[fontIndex] ? 1 : 0;

		final int id = charset.indexOf( ch ) >> f;

		if (id >= 0)
		{
			w += ((charsetOffsets[id] >>> 8) & 0xFF) + space;
		}
		else if (ch == ' ')
		{
			w += monoSpace + space;
		}

		return w;
	}

	/**
	 * fontAscent packs two bytes; 0x0C02 gives span 10 and offset 2.
	 */
	private static int glyphSpan(final int fontIndex)
	{
		final int packedAscent = fontAscent[fontIndex];
		return  (packedAscent >>> 8) - (packedAscent & 0xFF);
	}

	private static int glyphOffset(final int fontIndex)
	{
		final int packedAscent = fontAscent[fontIndex];
		return (packedAscent & 0xFF);
	}

	/**
	 * Both glyph tables pack x, y, width and height in bytes from high to low. glyphOffsets is the
	 * glyph's place in the font image; glyphAdvance is its place and size in the cell.
	 */
	private static void drawText(final int fontIndex, final char str[], final int offset, final int length, int x, int y)
	{
		if (length <= 0)
			return;

		final Graphics g = screenGraphics;

		final String charset = fontChars[fontIndex];

		final int[] charsetOffsets = glyphOffsets[fontIndex];
		final int[] charsetAdvance = glyphAdvance[fontIndex];
		final int monoSpace = advanceWidths[fontIndex] >>> 8;
		final int space = (byte)advanceWidths[fontIndex];
		final Image fontImg = fontImages[fontIndex];

		final boolean isMonoSpace = fontFixedWidth[fontIndex];
		final int textColor = fontColors[fontIndex];
		final boolean hasKerning = fontHasKerning[fontIndex];
		int[][] kerningInfo = null;
		int kern = 0;

		final int end = offset + length;

		final int f = (isMonoSpace ? 0 : 1);

		// salvar recorte atual
		final int index = pushClip(g);

		// glifos com retangulos de fundo na cor da fonte
		if (hasKerning)
		{
			kerningInfo = glyphKerning[fontIndex];
			screenGraphics.setColor(textColor);
		}

		for (int j = offset; j < end; j++)
		{
			final char ch = str[j];

			final int id = charset.indexOf( ch ) >> f;
			if (id >= 0)
			{
				final int ofsChar = charsetOffsets[id];
				int advChar = charsetAdvance[id];

				// deslocamento do glifo na celula
				final int ofsX = advChar >>> 24;
				final int ofsY = (advChar >>> 16) & 0xFF;

				// posicao da imagem da fonte para que o glifo caia no lugar
				final int rendX = (x - (ofsChar >>> 24)) + ofsX;
				final int rendY = (y - ((ofsChar >>> 16) & 0xFF)) + ofsY;

				// tamanho do glifo na imagem
				final int iw = (ofsChar >>> 8) & 0xFF;
				final int ih = ofsChar & 0xFF;

				// tamanho da celula
				final int cw = (advChar >>> 8) & 0xFF;
				final int ch2 = advChar & 0xFF;

				final int bx = x + ofsX;
				final int by = y + ofsY;

				intersectClip(g, x, y, cw, ch2);

				// magenta significa sem fundo
				if (hasKerning && textColor != 0xFF00FF)
				{
					final int rects[] = kerningInfo[id];

					for (kern = rects.length-1; kern >= 0; kern -= 1)
					{
						final int rxy = rects[kern];
						g.fillRect(x + (rxy >>> 24), y + ((rxy >>> 16) & 0xFF), (rxy >>> 8) & 0xFF, rxy & 0xFF);
					}
				}

				if (iw > 0 && ih > 0)
				{
					intersectClip(g, bx, by, iw, ih);
					// Anchor 0 is treated as TOP|LEFT.
					g.drawImage(fontImg, rendX, rendY, 0);
				}

				// proximo caractere
				x += cw + space;
			}
			else if (ch == ' ')
			{
				x += monoSpace + space;
			}
		}

		// restaurar recorte
		popClip(g, index);
	}

	private static void setFontColor(final int fontIndex, final int rgb)
	{
		fontColors[fontIndex] = rgb;
	}
	
	private static int measureString(final int fontIndex, final String str)
	{
		final char[] buffer = str.toCharArray();
		return measureText( fontIndex, buffer, 0, buffer.length );
	}
	private static int light;
	private static int lightR;
	private static int lightG;
	private static int lightB;
	private static int[] colorPalette2 =
		{
			5662910, 16720978, 1054222, 12469762
		};
	private static int[] distanceBuffer = queueTargetRefs = new int[50];
	private static int[] textLengths = new int[50];
	private static int strW[] = new int[4];
	private static int strH[] = new int[4];
	private static int cursorRow = 0;
	private static int chunkId;
	// som ligado
	private static boolean isTileSolid;
	// musica ligada
	private static boolean isTileWater;
	private static Player musicPlayer2;
	// efeitos sonoros ja carregados
	private static boolean isTileLocked;
	private static char[][] textStrings;
	private static int clipX2;
	private static int clipY2;
	private static int clipW2;
	private static int clipH;
	private static int clipStack[][];
	private static boolean[] clipInUse;
	private static int[] sineAngles;
	private static int[][] glyphOffsets;
	private static int[][] glyphAdvance;
	private static short[] fontAscent;
	private static short[] advanceWidths;
	private static boolean[] fontFixedWidth;
	private static boolean isPanelOpen;
    private static int selectedCount;
    private static short[] spriteModules;
    private static short[] spriteAnims;
    private static int focusedItem = -1;
    private static int[] backgroundColors = {1579319, 1966636, 1054222, 4857090};
    private static int menuWidth;
    private static int[] softKeyLabels = new int[4];
    private static int[] softKeyActions = new int[4];
    private static int[] keyMap = new int[12];
    private static int pendingAction = -1;
    private static int actionArgument = 0;
    private static boolean showRanking = false;
    private static boolean rankingVisible = false;
    private static int rankingPage = 0;
    private static int[] aliasFiles = null;
    private static int touchStartX;
    private static int touchStartY;
    private static int touchLastX;
    private static int touchLastY;
    private static int touchedArea = -1;
    private static int pressedArea = -1;
    private static int releasedArea = -1;
    private static int areaCount;
    private static int areaLimit = 1224;
    private static int areaStride = 4;
    private static int dragDistance;
    private static int dragState = 0;
    private static boolean idlePaused = false;
    private static short fontWidth;
    private static short fontSpacing;
    private static byte[] fontData;
    private static long[] timerStarts;
    private static int[] timerDurations;
    private static int[] timerValues;
    private static int[] timerTargets;
    private static int[] timerSteps;
    private static int[] timerIds;
    private static int[] timerFlags;
    private static boolean[] timerActive;
    private static boolean[] timerLooping;
    private static boolean[] timerPaused;
    private static int[] timerCallbacks;
    private static int[] timerArgs;
    private static int[] timerOwners;
    private static int iconMargin = 2;
    private static String moreGamesUrl;
    private static int lastKeyHoldTime = 0;
    private static boolean boolValue1 = false;
    private static boolean restartRequested = false;
    private static boolean boolValue3 = false;
    private static boolean boolValue4 = false;
    private static byte[][] resourceData;
    private static boolean isFirstStart = true;
    private static byte[] functionTable;
    private static boolean gameLoaded = false;
    private static int windowWidth;
    private static int windowHeight;
    private static Image touchImage;
    private static Image touchImage2;
    private static int TOUCH_X;
    private static int TOUCH_Y;
    private static boolean available;
    private static boolean rankingDone;
    private static boolean rankingCancelled;
    private static RecordStore gameRecord;
    private static int ALIAS_FILE_INDEX;
    private static byte[] g_mainScript;
    private static int g_mainScriptLen;
    private static int scoreBase;
    private static int scoreStep;
    private static char[] dashChars;
    private static char[] digitsChars;
    private static int[] lineInfo;
    private static GameCanvas _this;
    private static volatile Thread mainThread;
    private static int LAST_GAME_STATE;
    private static int delayFrames;
    private static boolean isReplay;
    private static volatile int visibilityFlags;
    private static volatile long onTime;
    private static volatile long lastUpdatedTime;
    private static int minFrameTime;
    private static boolean loading;
    private static int iconX;
    private static int iconY;
    private static volatile int gameKeys;

    /**
     * Draws the value in precision character slots, or in as many as its digits need when
     * precision is -1; a negative value takes one more leading slot for the minus sign.
     */
    private static void drawNumber(int fontIndex, int number, int precision, int x, int y, boolean transparentFill, boolean whiteNumber)
    {
        boolean negative = false;
        if (number < 0)
        {
            negative = true;
            number = -number;
        }
        
        int l = 0;
        
        if( precision == -1 )
        {
            int tmpNum = number;
    
            do
            {
                if ( tmpNum < 0 ) 
                {
                    break;
                }
                l++;
                tmpNum /= 10;
            }
            while (tmpNum != 0);
        }
        else
            l = precision;
        
        l += negative?1:0;
    
        // The buffer is shared between calls and only ever grows.
        if (digitsChars == null || digitsChars.length < l)
        {
            digitsChars = new char[l];
        }
        // Filled from the right: once the value is used up, leading zeros turn into spaces but the
        // last slot keeps its digit, so 0 draws "0" and 42 with precision 4 draws "  42". Digits
        // beyond precision are dropped: 1234 with precision 2 draws "34".
        for (int i = l - 1; i >= 0; i--)
        {
            digitsChars[i] = '0';
            digitsChars[i] += number % 10;
            if (number == 0 && i < l - 1)
            {
                digitsChars[i] = ' ';
            }
            number /= 10;
        }
        if (negative)
        {
            digitsChars[0] = negative ? '-' : '+';
        }
        drawText(0, digitsChars, 0, l, x, y);
    }
    
    private static int []  fastWrapText( char []  text, char controlChar, int width, int height, int additionalHSpacing, int additionalVSpacing, boolean parseControlChars)
    {
        setOverlay(4);
        
        int mzc = text.length;
        int lines = 0;
        int maxLinesLength = 0;
        int [] linesData = new int[100];
        // The width of 'i' sets the scan window; e.g. width 120 with a 4-pixel 'i' scans at most
        // 30 characters per line.
        int width1Char = charWidth(0, 'i', true);
        if (width1Char <= 0)
        {
            width1Char = 2;
        }

        int charx = Math.max(width / width1Char, 1);
        int start = 0;
        int length = text.length;
  
        // At most 100 lines are kept; any further text is dropped.
        for (; mzc >= 0 && lines < 100; lines++)
        {
            int lineWidth = 0;
            int hyphenAdd = 0;
            mzc = Math.min(charx, length - start);
            int breakPos = -1;
            int controlCharPos = -1;
            int otherControlCharPos2 = -1;
            int otherControlCharPos = -1;
            int spacePos = -1;
            int outcrop = 0;
            if( mzc <= 0 )
                break;
            for (int j = 0;  j < mzc && controlCharPos == -1 && otherControlCharPos == -1; j++)
            {
                char c;
                // breakPos keeps the count that still fits; once past the width, scanning goes on
                // only until a space has been seen.
                if (lineWidth <= width )
                {
                    breakPos = j + 1;
                }
                else if (spacePos >= 0)
                {
                    break;
                }
                c = text[start + j];
                if (c == ' ')
                {
                    spacePos = j;
                }
                else if (parseControlChars)
                {
                    if (otherControlCharPos == -1 && c == '\\')
                    {
                        otherControlCharPos = j;
                    }
                    else if (otherControlCharPos2 == -1 && c == '~') // next
                    {
                        otherControlCharPos2 = j;
                    }
                    else if (otherControlCharPos2 == -1 && c == '_')
                    {
                        otherControlCharPos2 = j;
                    }
                    else if (controlCharPos == -1 && j == mzc - 1 && start + mzc == text.length)
                    {
                        controlCharPos = j + 1;
                    }
                    else if ( c == '|' )
                    {
                        // '|' is overwritten with a space in the caller's array, so it can break a
                        // line and is drawn as a space.
                        text[ start + j] = ' ';
                        c = ' ';
                    }
                }
                lineWidth += charWidth(0, c, true);
            }
            // A forced break ends the line at the earliest of '\\', '~' or '_', and hyphenAdd
            // skips that character so the next line starts after it.
            if ((otherControlCharPos >= 0 && otherControlCharPos < mzc) ||
                (controlCharPos >= 0 && controlCharPos < mzc) ||
                (otherControlCharPos2 >= 0 && otherControlCharPos2 < mzc))
            {
                if (otherControlCharPos >= 0 && otherControlCharPos < mzc)
                {
                    mzc = otherControlCharPos;
                }
                if (controlCharPos >= 0 && controlCharPos < mzc)
                {
                    mzc = controlCharPos;
                }
                if (otherControlCharPos2 >= 0 && otherControlCharPos2 < mzc)
                {
                    mzc = otherControlCharPos2;
                }

                hyphenAdd = 1;
            }
            else if (lineWidth > width && spacePos >= 0)
            {
                mzc = spacePos;
                hyphenAdd = 1;
            }
            // If the chosen end still lies past what fits, cut three characters before the fit
            // limit to leave room for the dash, and skip nothing; e.g. a fit limit of 20 keeps 17
            // characters and the next line starts right after them.
            if ( breakPos < mzc )
            {
                mzc = breakPos - 3;
                hyphenAdd = 0;
                outcrop = 1;
            }

            int stringToDrawSize2;

            if ((stringToDrawSize2 = measureText(0,text,start,mzc)) > maxLinesLength)
            {
                maxLinesLength = stringToDrawSize2;
            }
            // bit 15 marks a line that needs a trailing dash
            linesData[lines] = (start << 16) + mzc + (outcrop != 0?32768:0);
            start += mzc + hyphenAdd;
        }

        // Header slots: [0] lines, [1] lines per page, [2] lines on the current page, [3] first
        // line of the current page, [4] first line of the next page, [5] width used for alignment,
        // [6] total height, [7] current page height, [8] tallest page, [13] font, [14] page score,
        // [15] extra line spacing, [16] box width. Packed lines follow from slot 17.
        int []  returnValue = new int[lines + 17];
        int limit = glyphSpan(0) + additionalVSpacing;
        int lineNumber = (height) / limit;

        returnValue[0] = lines;
        returnValue[15] = additionalVSpacing;
        returnValue[1] = lineNumber;
        returnValue[3] = -1;
        returnValue[4] = 0;
        returnValue[5] = maxLinesLength;
        returnValue[6] = lines * limit;
        returnValue[16] = width;
        if ( lines > 0)
        {
            returnValue[11] = lineNumber * limit / lines;
            returnValue[12] = (lineNumber * limit) % lines;
        }
        returnValue[10] = -1;
        returnValue[9] = 0;
        returnValue[13] = 0;
        System.arraycopy(linesData, 0, returnValue, 17, lines);
        returnValue[8] = 0;
        // Lay out every page once so [8] ends up holding the tallest page height.
        while (!isTextEnd(returnValue))
        {
            layoutLine(text,returnValue);
            if (returnValue[8] < returnValue[7])
            {
                returnValue[8] = returnValue[7];
            }
        }
        // The text is at its end here, so this call wraps [3] and [4] back to 0 and the returned
        // layout starts on the first page.
        layoutLine(text,returnValue);
        setOverlay(-1);
        return returnValue;
    }    
    
    /**
     * Re-runs pagination from the first line until the page holding the previously first shown
     * line is current again; if the first page is already current, nothing changes.
     */
    private static void layoutAllLines(char text[],  int []  l)
    {
        if (l[3] <= 0)
        {
            return;
        }
        int  linesInText = l[3];
        l[3] = -1;
        l[4] = 0;
        while (l[4] < linesInText || l[3] == -1)
        {
            layoutLine(text,l);
        }
    }

    private static void layoutLine( char text[],  int []  l)
    {
        if (isTextEnd(l))
        {
            l[3] = -1;
            l[4] = 0;
        }
        // At the end of the text, pagination wraps back to the first page; otherwise the page
        // starts where the previous one stopped.
        int lineIndex = l[3] = l[4];
        int linesy;
        // A page holds at most [1] lines, fewer on the last page.
        if ((linesy = l[1]) > l[0] - lineIndex)
        {
            linesy = l[0] - lineIndex;
        }
        
        int lineCount = 0;
        int removedSpaces = 0;
        l[14] = scoreBase;
        int stringToDrawSize = 0;
        while (lineCount < linesy)
        {
            int lineSlot = lineIndex + 17 + lineCount;
            int textStringPosition = l[lineSlot] >>> 16;
            // 0x7fff strips the dash flag, leaving the length.
            int textStringToDrawLength = l[lineSlot] & 0x7fff;
            int ss = textStringPosition;
            stringToDrawSize = l[16];
            int stringToDrawSize2;
            if ((stringToDrawSize2 = measureText(l[13],text, textStringPosition,textStringToDrawLength)) > stringToDrawSize)
            {
                stringToDrawSize = stringToDrawSize2;
            }

            // Each space-separated run spanning more than three positions adds one; every one adds
            // scoreStep to [14], e.g. scoreBase 100, scoreStep 5 and four runs give 120.
            for (int i = textStringPosition; i < textStringPosition + textStringToDrawLength; i++)
            {
                if (text[i] == ' ')
                {
                    if (i - ss > 3)
                    {
                        removedSpaces++;
                    }
                    ss = i;
                }
            }
            if (textStringPosition + textStringToDrawLength - ss > 3)
            {
                removedSpaces++;
            }
            lineCount++;
            if (text.length <= textStringPosition + textStringToDrawLength)
            {
                continue;
            }
            char toCommon;
            // A '_' after a line discards the count gathered so far; both '~' and '_' end the
            // page.
            if ((toCommon = text[textStringPosition + textStringToDrawLength]) == '_')
            {
                removedSpaces = 0;
            }
            if (toCommon == '~' || toCommon == '_')
            {
                break;
            }
        }
        l[4] = lineIndex + lineCount;
        l[2] = lineCount;

        l[14] += removedSpaces * scoreStep;
        // E.g. 4 lines with a 12-pixel glyph span and 2 extra spacing give a page height of 56.
        l[7] = lineCount * (glyphSpan(l[13]) + l[15]);
        l[5] = stringToDrawSize;
        l[10]++;
    }
    
    private static boolean isTextEnd( int []  l)
    {
        // A missing layout counts as finished.
        if (l == null)
        {
            return true;
        }
        if (l[4] >= l[0])
        {
            return true;
        }
        return false;
    }

    /**
     * attachedInfo holds pairs of (start << 16 | length, colour), one per coloured span in text
     * order. With null, one span covers the whole text in the current font colour.
     */
    private static void drawText( int x, int y, int flags,  int anchor,  char text[],  int []  layout,  int []  attachedInfo)
    {
        if (layout == null)
        {
            // Without a layout, wrap to the full canvas width with a 1000-pixel page height.
            layout = fastWrapText(text, '\0', canvasWidth, 1000, 0, 2, true);
        }
        // remember the font colour to restore it afterwards
        int fontIndex = layout[13];
        int oldColor = fontColors[fontIndex];
        if (attachedInfo == null)
        {
            attachedInfo = lineInfo;
            attachedInfo[0] = text.length;
            attachedInfo[1] = fontColors[fontIndex];
        }
        
        int linesy = glyphSpan(fontIndex) + layout[15];
        int lineIndex = 17 + layout[3];
        int width = layout[5];

        // Bit 4 makes x the right edge of the box, bit 8 its centre; otherwise x is the left edge.
        switch (anchor & 0xc)
        {
            case 4:
                x -= layout[5];
                break;
            case 8:
                x -= layout[5] >> 1;
                break;
            default:
                break;
        }
        // Bit 16 makes y the bottom of the page, bit 32 its middle; otherwise y is the top.
        switch (anchor & 0x30)
        {
            case 16:
                y -= layout[7];
                break;
            case 32:
                y -= layout[7] >> 1;
                break;
            default:
                break;
        }
        
        // keep the text box inside the screen
        if( (anchor & 0x40) != 0 )
        {
            int w = canvasWidth;
            if( x < 0 )
                x = 0;
            else if( x + layout[5] > w )
                x = w - layout[5];
            if( y < 0 ) y = 0; 
        }
        
        int bottom = layout[7] + y;
        int attachedInfoIndex = 0;
        int attachedInfoEndIndex = (attachedInfo[0] >>> 16) + (attachedInfo[0] & 0xffff);

        while ( lineIndex < layout.length && y + linesy <= bottom)
        {
            int offset = 0;
            
            int stringToDrawIndex = layout[lineIndex] >>> 16;

            int stringToDrawSize = layout[lineIndex] & 0xffff;

            // Skip spans that end before this line starts.
            while( stringToDrawIndex > attachedInfoEndIndex )
            {
                attachedInfoIndex += 2;
                attachedInfoEndIndex = (attachedInfo[attachedInfoIndex] >>> 16) + (attachedInfo[attachedInfoIndex] & 0xffff);
            }
            
            int color = attachedInfo[attachedInfoIndex +  1];
            fontColors[fontIndex] = color;
            
            boolean appendDash = false;
            
            //check if must append dash ('-')
            if( (stringToDrawSize >>> 15) == 1 )
            {
                stringToDrawSize &= 0x7fff;
                appendDash = true;
            }
            
            int stringSize = measureText(fontIndex,text, stringToDrawIndex,stringToDrawSize);

            //set offset x according to the alignment
            switch (anchor & 3)
            {
                case 1:
                    offset = width - stringSize >> 1;
                    break;
                case 2:
                    offset = width - stringSize;
                    break;
                default:
                    break;
            }
            if( offset < 0 )
                offset = 0;
    
            int ss = stringToDrawIndex;
            int hh = 0;
            // Split the line at each span end so each part gets its span's colour; e.g. a span
            // covering 0..9 and a line covering 5..14 draws 5..9 in that colour, then the rest in
            // the next span's colour.
            while (ss + stringToDrawSize > attachedInfoEndIndex)
            {
                int temp = attachedInfoEndIndex-ss;
                if( temp > 0 )
                {
                    drawText(fontIndex,text,ss,temp,x+offset+hh,y);
                    // Advance by the part's width plus the font's spacing, read as a signed byte.
                    hh += measureText(fontIndex,text,ss,temp) + (byte)advanceWidths[fontIndex];
                    ss += temp;
                    stringToDrawSize -= temp;
                }
                //update attachedInfo stuff
                attachedInfoIndex+=2;
                attachedInfoEndIndex = (attachedInfo[attachedInfoIndex] >>> 16) + (attachedInfo[attachedInfoIndex] & 0xffff);
                color = attachedInfo[attachedInfoIndex+1];
                fontColors[fontIndex] = color;
            }
            drawText(fontIndex,text,ss,stringToDrawSize,x+offset+hh,y);
            if( appendDash )
               drawText(fontIndex,dashChars,0,1,x+offset+stringSize,y);
            
            y += linesy;
            lineIndex++;
            // [4] always points at the next line not yet drawn.
            layout[4] = lineIndex - 17;
            if (text.length > ss + stringToDrawSize)
            {
                char c = text[ss + stringToDrawSize];
                // A page-break character stops drawing even if the box has room left.
                if (c == '~' || c == '_')
                {
                    break;
                }
            }
        }

        fontColors[fontIndex] = oldColor;
    }

    /**
     * gameState 0 makes the first pass of run() do the full load.
     */
    public GameCanvas(MIDlet newOwner, Display newDisplay)
    {
        _this = instance = this;
        midlet = (Main) newOwner;
        display = newDisplay;
        
        gameState = 0;

        handleAction(0);
    }

    /**
     * Synchronized so two resume calls cannot both start a thread; bit 2 is set only once the game
     * has left state 0.
     */
    public final synchronized void resume()
    {
        if (gameState != 0)
        {
            changeVisibilityFlags(2, 0);
            lastUpdatedTime = System.currentTimeMillis();
        }
        if (mainThread == null)
        {
            mainThread = new Thread(this);
            mainThread.start();
        }
        handleAction(1);
    }

    public final void hideNotify()
    {
        changeVisibilityFlags(1, 0);
        onTime = System.currentTimeMillis();
        handleAction(4);
        stopSounds();
    }

    public final void showNotify()
    {
        changeVisibilityFlags(2, 0);
        lastUpdatedTime = System.currentTimeMillis();  
        handleAction(5);
    }

    public static final void pause()
    {
        changeVisibilityFlags(1, 0);
        onTime = System.currentTimeMillis();
        stopSounds();
        handleAction(2);
    }

    public static void stopGameThread()
    {
        // Clearing mainThread ends run()'s loop at its next check, after the current frame.
        mainThread = null;
        handleAction(3);
        stopSounds();
    }

    // Flags: 1 = paused, 2 = resumed, 8 = unsupported screen size
    private static boolean waitWhilePaused()
    {
        // Returns false without waiting when already in state 3 or when no flag asks for a wait,
        // true after a wait.
        if (gameState == 3)
            return false;
        // Bit 2 alone never starts a wait; only bit 1, bit 4 or bit 8 (unsupported size) does.
        if ((visibilityFlags & 0xd) == 0)
            return false; 
        setPaused(true);
        int prevGameState = gameState;
        gameState = 3;
        // While the screen size is unsupported, only repaint every 200 ms; the game state stays 3
        // meanwhile.
        while ((visibilityFlags & 8) != 0)
        {
            if (display.getCurrent() == _this)
                repaintNow();
            sleepFrame(200);
        }
        if ((visibilityFlags & 1) != 0)
        {
            long resumeTime = 0L;
            // Leaves only once a resume (bit 2) has been seen, 250 ms have passed since it, and
            // bit 8 is clear. A new pause (bit 1) during the wait zeroes the deadline, and a
            // resume older than the last pause time keeps it at zero, so quick hide/show bursts
            // never end the wait early.
            while (resumeTime == 0L
            || resumeTime > System.currentTimeMillis()
            || (visibilityFlags & 8) != 0 )
            {
                if ((visibilityFlags & 1) != 0)
                {
                    changeVisibilityFlags(0, 1);
                    resumeTime = 0L;
                }
                if ((visibilityFlags & 2) != 0)
                {
                    changeVisibilityFlags(0, 2);
                    if (onTime > lastUpdatedTime)
                    {
                        resumeTime = 0L;
                    }
                    else
                    {
                        resumeTime = lastUpdatedTime + 250L;
                    }
                }
                if ((visibilityFlags & 8) != 0
                && display.getCurrent() == _this)
                {
                    repaintNow();
                }
                sleepFrame(200);
            }
        }
        gameState = prevGameState;
        resetKeyState();
        setPaused(false);
        // Restart the frame clock so time spent paused is not counted in the next frame.
        lastTimeMillis = System.currentTimeMillis();
        return true;
    }

    private static synchronized void changeVisibilityFlags(int set, int clear)
    {
        visibilityFlags = (visibilityFlags | set) & ~clear;
    }

    private static void updateSize()
    {
        int nw = _this.getWidth();
        int nh = _this.getHeight();
        if (nw == 0 || nh == 0)
            return;
        if (canvasWidth == nw && canvasHeight == nh)
            return;
        // A size isAtMost rejects sets bit 8, which holds waitWhilePaused until a supported size
        // arrives; the real size is stored so the next change is still detected.
        if (!isAtMost(nw, nh))
        {
            changeVisibilityFlags(8, 0);
        }
        else
        {
            changeVisibilityFlags(0, 8);
        }
        canvasWidth = nw;
        canvasHeight = nh;
        if ((visibilityFlags & 8) != 0)
            return;
        // Supported sizes always use a fixed 240 x 298 logical area.
        screenWidth = viewLogicalWidth = canvasWidth = 240;
        screenHeight = viewLogicalHeight = canvasHeight = 298;
        if (touchImage == null)
        {
            hudImage = touchImage  = loadImage("/touch.png", -1, 0, 0);
        }
        windowWidth = canvasWidth;
        baseHeight = windowHeight = canvasHeight;
        if( touchImage != null )
        {
            if( touchImage2 == null )
                hudOverlay = touchImage2 = loadImage( "/touch2.png", -1, 0, 0);
            // The touch strip sits below the play area, centred; e.g. a 200 x 40 image leaves 258
            // rows and puts TOUCH_X at 20.
            screenHeight = viewLogicalHeight = canvasHeight -= touchImage.getHeight();
            TOUCH_X = windowWidth - touchImage.getWidth() >> 1;
            TOUCH_Y = canvasHeight;
            DataInputStream dis = openStream("/touchShapes.bin", -1);
            try
            {
                // Format: a skipped short, a count, then per shape x, y, w, h, an unused short and
                // an id, with positions relative to the strip. A read error stops quietly, keeping
                // the shapes added so far.
                dis.readShort();
                short count = dis.readShort();
                for( int i = 0; i < count; i++ )
                {
                    short posx = dis.readShort();
                    short posy = dis.readShort();
                    short w = dis.readShort();
                    short h = dis.readShort();
                    dis.readShort();
                    int id = dis.readShort() & 0xffff | 0x1000000;
                    addTouchRegion( id,posx+TOUCH_X,posy+TOUCH_Y,w,h);
                }
                dis.close();
            }
            catch( Exception e ){}
        }
    }

    public final void run()
    {
        int nextUpdate = 50;
        setFullScreenMode(true);
        // Keep asking the display to show this canvas, every 20 ms, until it is current.
        while (display.getCurrent() != this)
        {
            display.setCurrent(this);
            try
            {
                Thread.sleep(20L);
            }
            catch (Exception e)
            {
            }
        }

        setFullScreenMode(true);
        // Poll until a non-zero size is stored; updateSize ignores zero sizes.
        while (canvasWidth == 0 || canvasHeight == 0)
        {
            updateSize();
            try
            {
                Thread.sleep(100L);
            }
            catch (Exception e)
            {
            }
        }

        repaintNow();
        collectGarbage();

        // Sample the timer resolution
        minFrameTime = 0;
        for (int sample = 0; sample < 8; sample++)
        {
            long start = System.currentTimeMillis();
            long tick;
            // Wait for a clock edge first so each sample measures one whole tick; the eight steps
            // are averaged by the >> 3 below, e.g. steps summing to 128 give 16.
            while ((tick = System.currentTimeMillis()) == start)
                Thread.yield();
            int step;
            while ((step = (int) (System.currentTimeMillis() - tick)) == 0)
                Thread.yield();
            minFrameTime += step;
        }
        minFrameTime >>= 3;
        handleAction(7);
        while (Thread.currentThread() == mainThread && !isReplay)
        {
            lastTimeMillis = System.currentTimeMillis();

            switch (gameState)
            {
                case 0:
                {
                    int timerCount = 5;
                    timestamps = tweenStartTimes = new long[timerCount];
                    tweenDurations = new int[timerCount];
                    tweenElapsed = new int[timerCount];
                    tweenSteps = new int[timerCount];
                    tweenTicks = new int[timerCount];
                    tweenDeltas = new int[timerCount];
                    tweenRepeats = new int[timerCount];
                    fadeFinished = enabledFlags = tweenFinished = new boolean[timerCount];
                    tweenPingPong = new boolean[timerCount];
                    tweenStopped = new boolean[timerCount];
                    tweenStartValues = new int[timerCount];
                    fadeTargets = tweenEndValues = new int[timerCount];
                    tweenValues = new int[timerCount];
                    loadImages(1024);
                    loadConfig();
                    // -1 means no stored value, and text set 0 is loaded.
                    if (savedLanguage == -1)
                        loadLanguageTexts(0);
                    else
                        loadLanguageTexts(savedLanguage);
                    loadFonts();
                    loadImages(3);
                    // Icon sits in the top-right corner, iconMargin in from both edges.
                    iconX = canvasWidth - menuImage.getWidth() - iconMargin;
                    iconY = iconMargin;
                    if ((moreGamesUrl = midlet.getAppProperty(manifestKeys[1])) != null)
                    {
                        appVersion = savedName = moreGamesUrl = moreGamesUrl.trim();
                    }
                    initSoftKeys();
                    queueAction(18, false, false);
                    setDelay(999, false);
                    gameLoaded = true;
                    loading = true;
                    int randomCount = 2;
                    randoms = new Random[randomCount];
                    for (int i = 0; i < randomCount; i++)
                    {
                        randoms[i] = new Random();
                    }
                    setScreenState(100);
                    setProgress(4);
                    setProgress(15);
                    loadFonts();
                    setProgress(20);
                    loadAssets();
                    setProgress(40);
                    computeAlignedSize();
                    DataInputStream stream = openStream("/functions.bin", -1);
                    opcodeInfo = functionTable = (byte[]) readArray(stream, 1, 1);
                    setProgress(45);
                    byte[] script = loadBytes("/scripts.bin", -1);
                    setProgress(100);
                    setScreenState(-1);
                    resetVm(false, true);
                    bytecode = g_mainScript = script;
                    bytecodeLength = g_mainScriptLen = script.length;
                    startScript(0, true, 0, false);
                    loading = false;
                    if (gameState == 0 && delayFrames <= 0)
                    {
                        setDelay(999, false);
                    }
                    break;
                }
                case 1:
                {
                    gameState = LAST_GAME_STATE;
                    waitWhilePaused();
                    break;
                }
                default:
                {
                    int deltaTime = nextUpdate;
                    if (!idlePaused && isFirstStart)
                    {
                        layoutHint(false);
                    }

                    lastKeyHoldTime++;

                    if (cancelRequested)
                    { 
                        toggleMenu(true);
                    }
                    if (restartRequested)
                    { 
                        resetVm(true, false);
                        startScript(22, false, 0, false);
                        restartRequested = false;
                    }
                    if (boolValue3)
                    { 
                        refreshScreen();
                        boolValue3 = false;
                    }
                    if (boolValue4)
                    { 
                        refreshScreen();
                        boolValue4 = false;
                    }

                    if (showRanking)
                    {
                        // The ranking view holds all 16 script threads, each made current in turn;
                        // they are let go below and the current thread restored.
                        int savedDataIndex = currentThread;
                        int[] openedFiles = new int[16];
                        for (int i = 0; i < 16; i++)
                        {
                            currentThread = i;
                            openedFiles[i] = saveThreadState();
                        }

                        beginBusy();

                        unitObjects = aliasFiles = new int[4];
                        for (int i = 0; i < aliasFiles.length; i++)
                        {
                            aliasFiles[i] = i;
                        }
                        // sort the entries by descending value, ties by index
                        boolean swapped;
                        do
                        {
                            swapped = false;
                            // Stepping i back after a swap lets a moved entry keep sinking in the
                            // same pass.
                            for (int i = 1; i < aliasFiles.length; i++)
                            {
                                int a1 = getSpriteField( aliasFiles[i-1],10);
                                int b1 = getSpriteField( aliasFiles[i],10);
                                if ( a1 < b1
                                    || (a1 == b1 && aliasFiles[i-1] > aliasFiles[i]))
                                {
                                    int temp = aliasFiles[i];
                                    aliasFiles[i] = aliasFiles[i-1];
                                    aliasFiles[i-1] = temp;
                                    if (i > 1)
                                    {
                                        i--;
                                    }
                                    swapped = true;
                                }
                            }
                        }
                        while (swapped);

                        showRanking = false;
                        loadStatTables();
                        available = true;

                        resetKeyState();

                        rankingDone = false;
                        rankingCancelled = false;
                        int moveSpeed = 50;
                        rankingPage = 0;
                        buildHint(getSpriteField(aliasFiles[rankingPage], 6), -1, true);
                        dirty = rankingVisible = true;
                        while (!rankingDone)
                        {
                            lastTimeMillis = System.currentTimeMillis();

                            tickAnimation(moveSpeed);
                            selectedUnit = rankingPage;
                            repaintNow();
                            // The next step of the demo uses the frame time just measured.
                            moveSpeed = frameDelay();

                            int key = keyAction;
                            resetKeyState();
                            // Keys 2 and 4 cycle through five pages, 0..3 for the sorted entries
                            // and 4 for message 356, wrapping at both ends; 9, 10, 11 and 14 close
                            // the view, and every other key is ignored.
                            switch (key)
                            {
                                case 2:
                                {
                                    if (++rankingPage > 4)
                                        rankingPage = 0;
                                    if (rankingPage == 4)
                                    {
                                        buildHint(356, -1, true);
                                        continue;
                                    }
                                    buildHint(getSpriteField(aliasFiles[rankingPage], 6), -1, true);
                                    continue;
                                }

                                case 4:
                                {
                                    if (--rankingPage < 0)
                                        rankingPage = 4;
                                    if (rankingPage == 4)
                                    {
                                        buildHint(356, -1, true);
                                        continue;
                                    }
                                    buildHint(getSpriteField(aliasFiles[rankingPage], 6), -1, true);
                                    continue;
                                }

                                case 9:
                                case 10:
                                case 11:
                                case 14:
                                {
                                    rankingDone = true;
                                    rankingCancelled = false;
                                    continue;
                                }

                                default:
                                    continue;
                            }
                        }
                        resetKeyState();
                        dirty = rankingVisible = false;
                        showRanking = false;
                        available = false;

                        decrementPause();

                        for (int i = 0; i < openedFiles.length; i++)
                        {
                            restoreThreadState(openedFiles[i]);
                        }
                        currentThread = savedDataIndex;
                    }

                    resetScreen(deltaTime);

                    updateState(deltaTime);
                    break;
                }
            }
            repaintNow();
            // Frames aim at 50 ms; e.g. a frame that took 35 ms sleeps 15. An overrun still sleeps
            // 1 ms.
            int timeToWait = (int) (50L - System.currentTimeMillis() + lastTimeMillis);
            if (timeToWait > 0)
                sleepFrame(timeToWait);
            else
                sleepFrame(1);

            int elapsed = (int) (System.currentTimeMillis() - lastTimeMillis);
            // The measured frame length, passed through granularIncrements, becomes the next
            // frame's delta.
            nextUpdate = advanceTimers(elapsed);

            applyStateChange();
        }

        handleAction(8);

        // A replay ends by asking the MIDlet to exit.
        if (isReplay)
            midlet.exitRequested();
    }

    // Puts both soft-key labels in their reset state before the first screen, as op 101 does.
    private static void initSoftKeys()
    {
        layoutHint(false);
        updateLabel(false);
    }

    private static void setDelay(int newTime, boolean addSeconds)
    {
        delayFrames = newTime;

        if (addSeconds)
            applyStateChange();
    }  

    private static int tickA;
    private static int tickB;
    private static int holdCount;
    private static int attackTarget;
    private static Image bannerImage;
    private static Image bannerImage2;
    private static int[] angleTable;
    private static boolean[] fadeActive;
    private static int[] cellRecords = statBuffer = slotPositions = slotTeams = new int[12];
    private static int lastSlot = -1;
    private static int lastRow = -1;
    private static int[] gridSlots = new int[4];
    private static int lastState = -1;
    private static boolean fadeDone = false;
    private static boolean hintShown = false;
    private static int centerX;
    private static int centerY;
    private static int clockD;
    private static boolean[] isVisible;
    private static boolean blinkPhase = false;
    private static long lastBlinkMillis = System.currentTimeMillis();
    private static int invalidValue;
    private static boolean isDisabled;
    private static int dragStartX;
    private static boolean isBlinking;
    private static int frameMinMs;
    private static volatile boolean isReadyA;
    private static volatile boolean isReadyB;
    private static int overlayX;
    private static int leftMargin;
    private static volatile int panelTarget;
    private static volatile int lastRawKey;
    private static int panelScale = 1024;

    // Switches to the queued state (delayFrames) and runs the setup that state needs.
    private static void applyStateChange() {
        // A negative delayFrames means no change is queued. It is set back to -1 after the switch,
        // so the change is applied once.
        if (delayFrames >= 0) {
            nextState = gameState;
            gameState = delayFrames;
            delayFrames = -1;
            if (nextState != gameState) {
                setVariable(31, gameState, false);
                isHudVisible = true;
                switch (gameState) {
                case 6:
                    // The state-6 setup runs only when arriving from state 7.
                    if (nextState == 7) {
                        setScreenState(100);
                        setProgress(5);
                        resetScene();
                        setProgress(25);
                        setProgress(60);
                        advanceProgress(10);
                        setProgress(98);
                        setProgress(100);
                        sleepFrame(150);
                        setScreenState(-1);
                    }
                    break;
                // sceneLoaded makes the state-7 setup run once per battle; resetScene clears it when
                // the battle is left.
                case 7: if (!sceneLoaded) {
                        sceneLoaded = true;
                        setScreenState(100);
                        setProgress(20);
                        deadline = -1L;
                        releaseImages();
                        setProgress(23);
                        columnCount = currentSlot;
                        cameraOffsetY = 0;
                        cameraOffsetX = 0;
                        setProgress(27);
                        loadStatTables();
                        setProgress(35);
                        lastSlot = -1;
                        lastRow = -1;
                        for (int k = 0; k < gridSlots.length; k++) {
                            gridSlots[k] = -1;
                        }

                        idleFrames = getVariable(32);
                        short wallTile;
                        if ((wallTile = getVariable(33)) >= 0) {
                            groundImage = bannerImage = loadImage("/b.bin", wallTile, 0, 0);
                        }

                        short bgTile;
                        if ((bgTile = getVariable(34)) >= 0) {
                            skyImage = backgroundImage = loadImage("/b.bin", bgTile, 0, 0);
                        }

                        short iconTile;
                        if ((iconTile = getVariable(35)) >= 0) {
                            cloudImage = iconImage = loadImage("/b.bin", iconTile, 0, 0);
                        }

                        short banner2Tile = getVariable(36);
                        frameTick = 0;
                        if (banner2Tile >= 0) {
                            silhouetteImage = bannerImage2 = loadImage("/b.bin", banner2Tile, 0, 0);
                        }

                        setProgress(45);
                        // Example: a logical width of 240 gives 320.
                        baseSize = 4 * viewLogicalWidth / 3;
                        clockD = -1;
                        queueStepRefs = factorTable = new int[]{4096, 2048, 1536, 256, 128};
                        layerTypes = tileData2 = new byte[]{1, 2, 3, 4, 5};
                        cameraUnit = 0;
                        cameraTileY = 0;
                        stageProgress = itemTable = new int[factorTable.length];
                        stageLengths = echoLevels = new int[factorTable.length];
                        centerX = viewLogicalWidth >> 1;
                        centerY = viewLogicalHeight >> 2;
                        setProgress(55);
                        if (iconImage != null) {
                            // One entry per 8 pixels of width. Example: a width of 240 gives 30
                            // entries.
                            stars = lengthTable = new int[viewLogicalWidth >> 3];

                            for (int k = 0; k < lengthTable.length; k++) {
                                lengthTable[k] = 256 + nextRandom(1180);
                                // Shift binds looser than +, so (cameraUnit + proportion) is shifted
                                // into the high 16 bits while the low 16 bits keep the length
                                // drawn above. Example: length 300 and proportion 5 give 300 + (5
                                // << 16) = 327980.
                                lengthTable[k] += cameraUnit + computeProportion(true, nextRandom(viewLogicalWidth << 1), lengthTable[k]) << 16;
                            }
                        }

                        startTween(1, 350, 3072, 5000, 0, 1, false);
                        int tileW = 900;
                        int tileH = 300;
                        // Landscape views use a smaller tween range.
                        if (viewLogicalWidth > viewLogicalHeight) {
                            tileW = 600;
                            tileH = 200;
                        }

                        startTween(2, tileW, tileH, 5000, 0, 1, false);
                        setTone(350);
                        setSize(tileW);
                        int rowH;
                        centerY = rowH = viewLogicalHeight >> 3;
                        queueRunPhases = fadeActive = new boolean[fadeSteps.length];
                        setProgress(60);
                        // The sprite id is stored in constants[57] and the slot index in
                        // cameraScale; the other cursor, constants[58], is in slot cameraRoll.
                        cameraScale = addSlot(constants[57] = (short) addSprite(68, (short[]) null, -100, -100), true);
                        cameraRoll = addSlot(constants[58] = (short) addSprite(69, (short[]) null, -100, -100), true);
                        setProgress(70);
                        int slotTotal;
                        // Three ints per slot. Example: 10 + 5 slots give 45 ints.
                        statModifiers = damagePopups = ownerData = new int[(slotTotal = constants[49] + constants[50]) * 3];
                        queueActionRefs = angleTable = new int[slotTotal];

                        // Starts as the identity order, with each index mapping to itself.
                        for (int j = 0; j < slotTotal; j++) {
                            angleTable[j] = j;
                        }

                        // -1 and false mark every per-slot entry as empty before the slots are
                        // linked.
                        for (int j = 0; j < entityX.length; j++) {
                            entityX[j] = -1;
                        }

                        for (int j = 0; j < visibleFlags.length; j++) {
                            visibleFlags[j] = false;
                        }

                        for (int j = 0; j < distanceBuffer.length; j++) {
                            distanceBuffer[j] = -1;
                        }

                        for (int j = 0; j < pendingValues.length; j++) {
                            pendingValues[j] = -1;
                        }

                        cursorRow = 0;

                        // Swap neighbouring records that are out of order and restart the scan.
                        int fb;
                        for (int j = 0; j < constants[46] - 1; j++) {
                            int fa = fadeSteps[j];
                            fb = fadeSteps[j + 1];
                            int ha = cellRecords[j] >> 8;
                            int la = cellRecords[j] & 255;
                            int hb = cellRecords[j + 1] >> 8;
                            int lb = cellRecords[j + 1] & 255;
                            // Records hold a high part (bits 8 and up) and a low byte, and are
                            // ordered by high part, then low byte. A pair is swapped only when its
                            // fadeSteps values rise, so pairs with falling or equal steps stay as
                            // they are.
                            if (fa < fb && (ha == hb && la > lb || ha > hb)) {
                                // Both positions are set to -1, and each is then relinked with the
                                // other record's low and high parts.
                                cellRecords[j] = -1;
                                cellRecords[j + 1] = -1;
                                tryClaimSlot(j, lb, hb);
                                tryClaimSlot(j + 1, la, ha);
                                // Setting -1 lets the loop increment return the scan to index 0.
                                // cellRecords has 12 entries, so constants[46] must not exceed 12.
                                j = -1;
                            }
                        }

                        int fadeId;
                        for (int j = constants[46]; j < constants[48]; j++) {
                            // Entries from constants[46] up to constants[48] get high part 2.
                            // Their low part counts from 0, or from 1 when constants[47] is 2.
                            // Example: constants[46] = 4 and constants[47] = 2 give entry 4 the
                            // low part 1.
                            tryClaimSlot(j, j - constants[46] + (constants[47] == 2 ? 1 : 0), 2);
                            if (getSpriteField(fadeId = fadeSteps[j], 11) <= 0) {
                                int gy;
                                int slot;
                                // The new sprite is placed at value 4 across and at value 5 minus
                                // value 9 down.
                                fb = addSprite(47, (short[]) null, getSpriteValue(fadeId, 4), (gy = getSpriteValue(fadeId, 5)) - getSpriteValue(fadeId, 9));
                                int slotIndex = addSlot(slot = fb, true);
                                // pendingValues has 50 entries, so every slot index returned here
                                // must be below 50.
                                pendingValues[slotIndex] = j;
                                // ownerData and angleTable were already sized from the larger
                                // count, so this decrement does not shrink them.
                                --constants[50];
                            }
                        }
                        setProgress(77);
                        short[] constantsA = constants;
                        short[] constantsB = constants;
                        short[] constantsC = constants;
                        // All three aliases refer to the same array, so entries 39, 40, 42 and 43
                        // are reset to -1.
                        constants[43] = -1;
                        constantsC[42] = -1;
                        constantsB[40] = -1;
                        constantsA[39] = -1;
                        activeSlot = -1;
                        buttonWidths = new int[4];
                        setProgress(97);
                        setProgress(100);
                        setScreenState(-1);
                        sleepFrame(150);
                    }
                }
            }
        }
    }

    private static void markFrameStart() {
        lastTimeMillis = System.currentTimeMillis();
    }

    private static int advanceTimers(int ticks) {
        // -1 means the time since markFrameStart is measured.
        if (ticks == -1) {
            ticks = (int)(System.currentTimeMillis() - lastTimeMillis);
        }

        totalPlayTime += (long)ticks;
        elapsedTime += (long)ticks;
        // While paused, a fixed 50 ms step is returned, although the totals above still receive
        // the real time.
        if (waitWhilePaused()) {
            ticks = 50;
        }

        return ticks;
    }

    // Sleeps for a scaled time and adapts the scale to how long the sleep really took.
    private static int sleepFrame(int ms) {
        long currentTimeMillis = System.currentTimeMillis();
        // panelScale is fixed point, with 1024 meaning 1.0. The + 1 keeps every sleep above zero.
        // Example: 150 ms at scale 1024 sleeps 151 ms.
        int sleepMs = (ms * panelScale >> 10) + 1;

        try {
            Thread.sleep((long)sleepMs);
        } catch (Exception ignored) {
        }

        int elapsed;
        if ((elapsed = (int)(System.currentTimeMillis() - currentTimeMillis)) > 0) {
            // The scale is recalibrated only for sleeps long enough to measure. Example: if 151 ms
            // actually took 302 ms, the scale becomes 151 * 1024 / 302 = 512, which halves later
            // sleeps.
            if (sleepMs > frameMinMs && elapsed > frameMinMs << 1) {
                panelScale = sleepMs * 1024 / elapsed;
            }
        } else {
            // A zero reading within the clock's resolution reports the requested time instead.
            elapsed = sleepMs;
        }

        return elapsed;
    }

    private static void setOverlay(int mode) {
        // The overlay is left unchanged while the panel is open.
        if (isPanelOpen) {
            return;
        }

        // -1 clears the overlay. Only mode 2 shows an image and repaints at once. Any other mode
        // clears it.
        if (mode == -1) {
            overlayImage = null;
        } else {
            int mode2 = mode;
            if ((overlayImage = mode != 2 ? null : fontImage) != null) {
                repaintNow();
            }

            sleepFrame(1);
        }
    }

    public final void paint(Graphics g) {
        // paint draws only while isReadyA is false. repaintNow clears it just for its own repaint,
        // so system-triggered paints between those calls are skipped.
        if (isReadyA) {
            return;
        }

        // isReadyB marks a paint in progress, so repaintNow called from inside paint returns
        // instead of re-entering.
        isReadyB = true;

        try {
            graphics = screenGraphics = g;
            Graphics graphics = g;
            clipX2 = g.getClipX();
            clipY2 = graphics.getClipY();
            clipW2 = graphics.getClipWidth();
            Graphics graphicsAlias = graphics;
            int clipHeight;
            clipH = clipHeight = graphics.getClipHeight();
            setClipAndSave(g, 0, 0, viewLogicalWidth, viewLogicalHeight);

            // clipInUse must hold at least 10 entries.
            for (int k = 0; k < 10; k++) {
                clipInUse[k] = false;
            }

            if (overlayImage != null) {
                // Anchor 20 is TOP | LEFT.
                screenGraphics.drawImage(overlayImage, overlayX, leftMargin, 20);
            } else {
                renderFrameAll();
                if (gameState == 2) {
                    switch (dialogActive) {
                        case 0:
                            paintItems();
                            break;
                        case 1:
                            drawLabelPanel();
                            break;
                        case 2:
                            {
                                Graphics menuGraphics;
                                setClipAndSave(menuGraphics = screenGraphics, 0, 0, viewLogicalWidth, viewLogicalHeight);
                                if (hasScroll) {
                                    paintMenu(menuGraphics);
                                }

                                applyLayout(3);
                                updateScroll();
                                paintTiles(menuGraphics, 0, 3, lineX, lineY, lineWidth, lineHeight);
                                paintScoreBar(1, -1, 2, -1);
                                // Toggle the text cursor every 250 ms.
                                long currentTimeMillis;
                                // Compares 250 ms buckets, not raw gaps. Example: 1249 and 1251
                                // fall in buckets 4 and 5, so the cursor toggles.
                                if ((currentTimeMillis = System.currentTimeMillis()) / 250L != lastBlinkMillis / 250L) {
                                    blinkPhase = !blinkPhase;
                                }

                                lastBlinkMillis = currentTimeMillis;
                                char[] label = itemLabels[0];
                                int labelEnd;
                                int atEnd;
                                // When the cursor is on the last character, the end is pulled back
                                // so it stays within the label length.
                                if ((atEnd = (labelEnd = cursorPos + 1) == label.length ? 1 : 0) != 0) {
                                    --labelEnd;
                                }

                                // Width is measured on the full span, so the text does not shift
                                // when the cursor character blinks off.
                                int labelWidth = measureText(0, label, 0, labelEnd);
                                fontColors[0] = -13312;
                                // Unless the cursor is at the end, the character at the cursor is
                                // hidden in the off phase. The text is centred in the line box.
                                drawText(0, label, 0, !blinkPhase && atEnd == 0 ? labelEnd - 1 : labelEnd, lineX + (lineWidth - labelWidth) / 2, lineY + (lineHeight - glyphSpan(0)) / 2);
                            }
                        default:
                    }
                }

                paintOverlay(screenGraphics);
            }
        } catch (Throwable ignored) {
        }

        // Dropping the reference keeps anything from drawing with this Graphics outside paint.
        screenGraphics = null;
        isReadyB = false;
    }

    private static void repaintNow() {
        if (isReadyB) {
            return;
        }

        isReadyA = false;
        ((Canvas)instance).repaint();
        ((Canvas)instance).serviceRepaints();
        isReadyA = true;
    }

    public final void sizeChanged(int width, int height) {
        // Sizes with a zero dimension are ignored.
        if (width != 0 && height != 0) {
            updateSize();
            handleAction(6);
        }
    }

    public final void keyPressed(int keyCode) {
        isPanelLocked = true;
        lastRawKey = keyCode;
        panelTarget = keyCode;
        // 35 and 42 are '#' and '*'. Digits '2', '4', '6', '8' and '5' map to the same codes as
        // the UP, LEFT, RIGHT, DOWN and FIRE game actions below.
        switch (keyCode) {
            case -16:
                gameKey = 14;
                break;
            case -7:
                gameKey = 11;
                break;
            case -6:
                gameKey = 10;
                break;
            case 35:
                gameKey = 13;
                break;
            case 42:
                gameKey = 12;
                break;
            case 49:
                gameKey = 5;
                break;
            case 50:
                gameKey = 1;
                break;
            case 51:
                gameKey = 6;
                break;
            case 52:
                gameKey = 4;
                break;
            case 53:
                gameKey = 9;
                break;
            case 54:
                gameKey = 2;
                break;
            case 55:
                gameKey = 7;
                break;
            case 56:
                gameKey = 3;
                break;
            case 57:
                gameKey = 8;
                break;
            default:
                try {
                    int gameAction;
                    // getGameAction throws for codes it does not know. In that case gameKey keeps
                    // its previous value.
                    switch (gameAction = ((Canvas)instance).getGameAction(keyCode)) {
                        case 1:
                            gameKey = 1;
                            break;
                        case 2:
                            gameKey = 4;
                            break;
                        case 5:
                            gameKey = 2;
                            break;
                        case 6:
                            gameKey = 3;
                            break;
                        case 8:
                            gameKey = 9;
                            break;
                        default:
                            gameKey = 17;
                    }
                } catch (Exception ignored) {
                }
        }

        // && binds tighter than ||, so the menu opens in state 6, in state 5, or in state 7 while
        // not animating.
        if ((keyAction = gameKey) == 10 && (gameState == 6 || gameState == 7 && !isAnimating || gameState == 5) && !exitRequested2) {
            isWet = true;
            toggleMenu(false);
        }

        if (keyAction == 11 && gameState == 6) {
            if (firstRun) {
                exitRequested = true;
            } else {
                // Since coinCount must equal 3, the first clause holds only when enabledFlags[3]
                // is set.
                if ((coinCount == 0 || enabledFlags[3]) && coinCount == 3 && !hintShown) {
                    showRanking = true;
                }
            }
        }
    }

    public final void keyReleased(int keyCode) {
        // Only the held key is cleared here. keyAction persists until resetKeyState.
        gameKey = 0;
        panelTarget = -9999;
    }

    private static void resetKeyState() {
        keyAction = 0;
        gameKey = 0;
        lastRawKey = -9999;
        panelTarget = -9999;
        isPanelLocked = false;
    }

    protected final void pointerPressed(int x, int y) {
        pointerPosX = x;
        pointerPosY = y;
        int px = pointerPosX;
        int py = pointerPosY;

        for (int k = 0; k < touchRegions.length; k++) {
            // Region rows are {packed, x, y, width, height}, and both edges count as inside.
            if (touchRegions[k] != null && px >= touchRegions[k][1] && px <= touchRegions[k][1] + touchRegions[k][3] && py >= touchRegions[k][2] && py <= touchRegions[k][2] + touchRegions[k][4]) {
                // High byte: region kind; low 24 bits: key code or item index.
                int packed = touchRegions[k][0];
                isBlinking = true;
                activeRegion = packed;
                int kind = packed >> 24;
                short code;
                // Casting to short keeps only the low 16 of the 24 code bits. Example: 0x01000035
                // gives kind 1 and code 53.
                invalidValue = code = (short)(packed & 16777215);
                boolean handled;
                switch (kind) {
                    case 1:
                        instance.keyPressed(invalidValue);
                        handled = true;
                        break;
                    case 2:
                        activeSlider = code;
                        invalidValue = -5;
                        instance.keyPressed(invalidValue);
                        if (itemTypes[code] == 2) {
                            isDisabled = true;
                            int lo = itemBounds[activeSlider] & 255;
                            int hi = itemBounds[activeSlider] >> 16;
                            // The slider track spans 45 pixels, and hi must exceed lo. The start
                            // point is the touch minus the pixel offset of the current value.
                            // Example: lo 0, hi 90, value 30, x 100 gives (9000 - 1350) / 90 = 85.
                            dragStartX = (x * (hi - lo) - (itemValues[code] - lo) * 45) / (hi - lo);
                        }

                        handled = true;
                        break;
                    case 3:
                        invalidValue = -5;
                        // The code itself is pressed, but -5 is recorded as the key that the
                        // release sends.
                        instance.keyPressed(code);
                        handled = true;
                        break;
                    case 4:
                        // The first touch on a kind-4 region only selects it and moves sprite
                        // constants[57] off screen. Touching the selected one again presses -5. In
                        // both cases the scan goes on to later regions.
                        if (code != constants[42]) {
                            constants[42] = (short)code;
                            moveSprite(constants[57], -100, -100);
                            handled = false;
                            break;
                        }

                        invalidValue = -5;
                        instance.keyPressed(invalidValue);
                        handled = false;
                        break;
                    default:
                        handled = true;
                }

                if (handled) {
                    break;
                }
            }
        }

        // The focus and scroll path runs only when no region took the press. isBlinking is cleared
        // otherwise, so it lasts for one press only.
        if (!isBlinking && showFocus && pointerPosY <= viewLogicalHeight) {
            clampScroll();
            focusEnabled = true;
        } else {
            isBlinking = false;
        }
    }

    protected final void pointerReleased(int x, int y) {
        pointerPosX = x;
        pointerPosY = y;
        int px = pointerPosX;
        int py = pointerPosY;

        for (int k = 0; k < touchRegions.length; k++) {
            if (touchRegions[k] != null && px >= touchRegions[k][1] && px <= touchRegions[k][1] + touchRegions[k][3] && py >= touchRegions[k][2] && py <= touchRegions[k][2] + touchRegions[k][4]) {
                activeRegion = 0;
                break;
            }
        }

        // -9999 means that no touch-generated key is waiting for release.
        if (invalidValue != -9999) {
            instance.keyReleased(invalidValue);
            invalidValue = -9999;
        }

        isDisabled = false;
        activeRegion = 0;
        releaseKey();
    }

    protected final void pointerDragged(int x, int y) {
        pointerPosX = x;
        pointerPosY = y;
        boolean handled;
        if (isDisabled) {
            int lo = itemBounds[activeSlider] & 255;
            int hi = itemBounds[activeSlider] >> 16;
            int raw;
            int clampedMax;
            // Maps the drag distance back to a value and clamps it to [lo, hi]. Example: lo 0, hi
            // 90, start 85, x 115 gives 0 + 30 * 90 / 45 = 60.
            int min = Math.min(clampedMax = Math.max(raw = lo + (pointerPosX - dragStartX) * (hi - lo) / 45, lo), hi);
            itemValues[activeSlider] = (short)min;
            int slot = itemLinkIndexes[activeSlider];
            int one = 1;
            int value = min;
            int slotCopy = slot;
            setVariable(slot, value, true);
            handled = true;
        } else {
            handled = false;
        }

        if (handled) {
            return;
        } else {
            int px = pointerPosX;
            int py = pointerPosY;

            for (int k = 0; k < touchRegions.length; k++) {
                if (touchRegions[k] != null && px >= touchRegions[k][1] && px <= touchRegions[k][1] + touchRegions[k][3] && py >= touchRegions[k][2] && py <= touchRegions[k][2] + touchRegions[k][4]) {
                    int packed;
                    // While dragging, only kind-4 regions change the selection. Any other kind
                    // ends the scan.
                    int kind = (packed = touchRegions[k][0]) >> 24;
                    short code = (short)(packed & 16777215);
                    boolean stop;
                    switch (kind) {
                        case 4:
                            constants[42] = (short)code;
                            moveSprite(constants[57], -100, -100);
                            stop = false;
                            break;
                        default:
                            stop = true;
                    }

                    if (stop) {
                        break;
                    }
                }
            }

            if (showFocus && pointerPosY <= viewLogicalHeight && activeRegion == 0) {
                clampScroll();
                focusEnabled = true;
            }
        }
    }

    private static void vibrateFor(int millis) {
        // isPanelBusy gates vibration. When it is false, nothing vibrates.
        if (!isPanelBusy) {
            return;
        }

        try {
            if (display != null) {
                display.vibrate(millis);
            }
        } catch (Exception ignored) {
        }
    }

    private static void stopVibration() {
        try {
            if (display != null) {
                // vibrate(0) stops any running vibration.
                display.vibrate(0);
            }
        } catch (Exception ignored) {
        }
    }
    private static short[] candidateIds;
    private static int scratchCount;
    private static short[] ruleSlots;
    private static int[] endTimes = slotOffsets = new int[50];
    private static int[] layerIndices = new int[4];
    private static boolean[] entityVisible = keptRunPhases = new boolean[50];
    private static boolean[] dyingFlags = queueSegmentBits = visibleFlags = new boolean[50];
    private static short[] attackTable;
    private static short[] defenseTable;
    private static short[] frameData3;
    private static short[] frameData4;
    private static short[] frameData5;
    private static short[] costStat;
    private static int scrollMaxX;
    private static int scrollMaxY;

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
            updateEntityAnim(actor);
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
                                if (checkX >= minX && checkX <= maxX && checkCollision(actor, checkX, checkY, true, false, true) == 0) {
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
                                if (checkY >= minY && checkY <= maxY && checkCollision(actor, checkX, checkY, true, false, true) == 0) {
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
            updateEntityAnim(actor);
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
        while (checkCollision(actor, x + dx, y + dy, true, false, false) != 0) {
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
            while (checkCollision(actor, x + dx, y + dy, true, false, false) != 0) {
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
        if (found || (getSpriteField(actor, 2) & 32) == 0 || checkCollision(actor, x + dx, y + dy, false, false, false) == 0) {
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
                    // The swap holds for this round only; actor is restored below.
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
                        startScript(18, false, slot, true);
                        return true;
                    }
                }
                if (swapped) {
                    actor = target;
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
        System.arraycopy(candidateIds, 0, actors, 0, frameCount);
        for (int i = 0; i < actors.length; ++i) {
            int actor = actors[i];
            if (getSpriteField(actor, 3) < 0) continue;
            if (getSpriteField(actor, 1) != activeLevel) continue;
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
                int target = checkCollision(actor, newX, newY, false, false, false);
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
                    startScript(19, true, slot, false);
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
        sortVisible(true);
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
        attackTable = baseAttack = (short[])readArray(openStream(null, 0), 2, 2);
        defenseTable = baseArmor = (short[])readArray(openStream(null, 1), 2, 2);
        frameData3 = baseHealth = (short[])readArray(openStream(null, 2), 2, 2);
        frameData4 = experienceTable = (short[])readArray(openStream(null, 3), 2, 2);
        frameData5 = baseExperience = (short[])readArray(openStream(null, 4), 2, 2);
        costStat = baseRange = (short[])readArray(openStream(null, 5), 2, 2);
        blockStates = growthRates = (byte[])readArray(openStream(null, 6), 1, 1);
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
