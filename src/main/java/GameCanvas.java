import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all instances of this canvas share one set of state. The volatile
 * fields are read and written across threads without locking; the language guarantees only that
 * each single read sees the latest write.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * After collectActive runs, activeIndices holds exactly activeCount entries, and isBefore
     * scans only that many. Keep the two in step if either is changed elsewhere.
     */
    private static int activeCount;
    private static short[] activeIndices;
    private static int drawCount;
    private static short[] drawOrder;
    private static short[] drawDepths;
    private static short[] drawLayers;
    private static int visibleCount;
    private static short[] visibleIds;
    private static short[] visibleFlags;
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
    private static int scrollX;
    private static int scrollY;
    private static int targetScrollX;
    private static int targetScrollY;
    private static int scrollSpeed;
    private static short[] pathNodes;
    private static short[] pathCosts;
    private static int pathLength;
    private static int pathStart;
    private static int pathEnd;
    private static int pathCursor;
    private static int cursorX;
    private static int cursorY;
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
    private static int[] slotValues;
    private static boolean[] slotUsed;
    private static int slotCount;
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
    private static int mapColumns;
    private static short[][] mapLayers;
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
    private static int hudX;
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
    private static int paletteIndex;
    private static int paletteShift = 0;
    private static int paletteCount = 0;
    private static byte[] paletteData;
    private static int[] paletteColors;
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
    private static short clipX;
    private static short clipY;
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
    private static byte[][] levelData;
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
    private static int[] entityX;
    private static int[] entityY;
    private static int[] entitySpeedX;
    private static int[] entitySpeedY;
    private static int[] entityFrame;
    private static int[] entityState;
    private static boolean[] entityActive;
    private static boolean[] entityVisible;
    private static boolean[] entityFlipped;
    private static int[] entityTargetX;
    private static int[] entityTargetY;
    private static int[] entityHealth;
    private static int[] entityType;
    private static int difficulty = 2;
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
    private static byte gameMode = 0;
    private static byte subMode = 0;
    private static byte nextMode = 0;
    private static byte previousMode;
    private static boolean modeChanged;
    private static byte pauseReason;
    private static boolean paused = false;
    private static boolean pauseRequested = false;
    private static boolean resumeRequested;
    private static int pauseSelection;
    private static long pauseTime;
    private static byte exitReason;
    private static boolean exitRequested;
    private static boolean hideNotified = false;
    private static boolean showNotified = false;
    private static boolean interrupted = false;
    private static boolean suspended = false;
    private static int suspendCount;
    private static long suspendTime = 0L;
    private static boolean needsRepaint = false;
    private static boolean fullRepaint = false;
    private static int[] textIds = {1073746176, 1073746177, 1073746178, 1073746179, 1073746180, 1073746181, 1073746182,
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
    private static short[][] spriteFrames;
    private static Image[] spriteImages;
    private static int spriteScale;
    private static int spriteCount;
    private static short[][] actorIndex;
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
    private static GameMidlet midlet;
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
    private static Image screenBuffer;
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
        spriteScale = 1;
        actorScripts = new int[40][];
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
        // All sound arrays have 16 slots and are indexed by the same slot number. Queues hold up
        // to 30 entries and channels 16 entries per slot.
        soundIds = new short[16];
        soundPriorities = new short[16];
        soundQueue = new int[16][30];
        soundQueueLength = new int[16];
        soundChannels = new short[16][16];
        soundLoops = new int[16];
        // Rows start as null and must be assigned before they are read.
        soundSequences = new short[16][];
        soundPositions = new int[16];
        soundDurations = new int[16];
        musicAllowed = true;
        musicPlaying = false;
        musicPaused = false;
        currentTrack = -1;
        playerFailed = false;
        textBuilder = new StringBuffer();
        // There are 10 effects with 8 ints each. effectActive must keep the same length of 10.
        effects = new int[10][8];
        effectActive = new boolean[10];
        effectCount = 0;
        // A single generator seeded by the default Random constructor, so sequences differ from
        // run to run.
        randoms = new Random[]{new Random()};
        // quarter sine wave scaled to 0..255
        sineTable = new int[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 39, 44, 48, 53, 57, 61, 65, 70, 74, 78, 83, 87, 91, 95, 99,
                103, 107, 111, 115, 119, 123, 127, 131, 135, 138, 142, 146, 149, 153, 156, 160, 163, 167, 170, 173, 177,
                180, 183, 186, 189, 192, 195, 198, 200, 203, 206, 208, 211, 213, 216, 218, 220, 223, 225, 227, 229, 231,
                232, 234, 236, 238, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251, 251, 252, 253, 254, 254, 254,
                255, 255, 255};
        // The middle entry sets both repeat values: with 500 here, repeatDelay is 3 × 500 = 1500
        // and repeatInterval is 500.
        speedDelays = new int[]{750, 500, 250};
        repeatDelay = 3 * speedDelays[1];
        repeatInterval = speedDelays[1];
        dashText = new char[]{'-'};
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
        final int limit = actorIndex.length;
        // Each actor index is added at most once, so limit slots can never be exceeded.
        final short[] slots = new short[limit];
        for (int i = 0; i < limit; i++) {
            final short[] entry = actorIndex[i];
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
                resetSpriteBounds(i);
                slots[count++] = (short) i;
            } else {
                // Only bit 8 is cleared here.
                setSpriteField(i, 2, flags & ~8);
            }
        }

        activeCount = count;
        // A new array replaces the old one on every call. Any reference kept to the previous array
        // will not see this update.
        activeIndices = new short[count];
        System.arraycopy(slots, 0, activeIndices, 0, activeCount);
        // Entries are collected in ascending actor index order; the sort runs only after
        // activeCount and activeIndices agree.
        sortCandidates(true);
    }

    /** Returns true when actor a comes before actor b in the active list. */
    private static boolean isBefore(int a, int b) {
        // A position of -1 means the actor was not found in the active list.
        int posA = -1;
        int posB = -1;
        for (int i = 0; i < activeCount; i++) {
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

}
