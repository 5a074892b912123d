/*
 * Startup, per-frame dispatch, state-change handling and command handling for the game, plus a
 * small tween engine, all kept as static state shared with Engine and Gameplay. initGame must run
 * first: it allocates the five tween slots, loads config, fonts, animation frames and scripts
 * while reporting progress, then runs the startup script. After that, update runs each frame. It
 * consumes one-shot pending flags, then runState dispatches on the current state, and state 8
 * plays blocking slide transitions. Tween slots are parallel arrays indexed by slot: startTween
 * fills them, updateTween advances and re-arms them, and stopTween forces the next update to
 * finish.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Everything is static, so all callers share one set of tween slots, one state machine and one set
 * of loaded pools.
 */
public final class Game {
   /**
    * Wall-clock start per tween slot, read by time-based tweens and adjusted by stopTween.
    */
   private static long[] tweenStart;
   private static int[] tweenDuration;
   private static int[] tweenElapsed;
   private static int[] tweenSteps;
   private static int[] tweenTicks;
   private static int[] tweenDelta;
   private static int[] tweenRepeats;
   /**
    * Per-slot completion flag written by updateTween; startTween clears it, including when a
    * repeating tween re-arms itself.
    */
   public static boolean[] flags;
   private static boolean[] tweenPingPong;
   private static boolean[] tweenStopped;
   private static int[] tweenFrom;
   /**
    * Per-slot end value of a tween; updateTween snaps tweenValue to it when the slot completes.
    */
   public static int[] scoreTable;
   private static int[] tweenValue;
   /**
    * Pairs of ints from parseColorTags: (spanStart << 16) + spanLength, then the colour for that
    * span; null when no span was recorded.
    */
   public static int[] colorBuffer;
   /**
    * Gap used in initGame to place Engine.boxX and Engine.boxY inside the top-right corner.
    */
   private static int cornerMargin = 2;
   /**
    * Trimmed value of the second application property, handed to platformRequest by command 8;
    * null if the property is absent.
    */
   private static String bankPath;
   /**
    * Gate for command 8, which only acts while this is true and clears it before opening bankPath.
    */
   private static boolean moreGamesPending = false;
   private static int frameCount = 0;
   private static long markTime = -1L;
   private static int tally = 0;
   private static int total = 0;
   private static int amount = 0;
   private static int quota = 0;
   private static int balance = 0;
   private static int offset = 0;
   private static int extent = 0;
   private static int span = 0;
   private static int depth = 0;
   private static int stride = 0;
   private static int cursor = 0;
   private static int selection = 0;
   private static int anchor = 0;
   private static boolean dirty;
   private static boolean visible;
   private static boolean enabled;
   private static boolean locked;
   private static int markX;
   private static int markY;
   private static int markIndex = 0;
   private static boolean pressedLeft = false;
   private static boolean pressedRight = false;
   private static boolean pressedFire = false;
   private static int targetX;
   private static int targetY;
   private static byte phase = 0;
   private static byte stage = 0;
   private static byte round = 0;
   private static byte direction;
   private static boolean inverted;
   private static byte facing;
   private static boolean flashOn = false;
   private static boolean shakeOn = false;
   private static boolean vibrate;
   private static int shakeTimer;
   private static long flashTime;
   private static byte difficulty;
   private static boolean tutorialShown;
   /**
    * The four pending flags below are one-shot requests that update services once and then clears.
    */
   private static boolean deviceCheckPending = false;
   private static boolean resetPending = false;
   private static boolean mainLoopRequested = false;
   private static boolean mainLoopQueued = false;
   private static int queuedCommand;
   private static long lastInputTime = 0L;
   private static boolean hasMoreItems = false;
   private static boolean listScrolled = false;
   public static final int[] colorPalette = new int[]{1073750272, 1073750273, 1073750274, 1073750275, 1073750276, 1073750277, 1073750278, 1073750279, 1073750280, 1073750281, 1073750282, 1073750283, 1073750284, 1073750285, 1073750286, 1073750287, 1073750288, 1073750289, 1073750290, 1073750291, 1073750292, 1073750293, 1073750294, 1073750295, 1073750296, 1073750297, 1073750298, 1073750299, 1073750300, 1073750301, 1073750302, 1073750303, 1073750304, 1073750305, 1073750306, 1073750307, 1073750308, 1073750309, 1073750310, 1073750311, 1073750312, 1073750313, 1073750314, 1073750315, -2147475156, -2147475155, -2147475155, -2147475155, -2147475155, -2147475155, -2147475150, -2147475150, -2147475156};
   private static byte[][] textBlocks;
   private static char[] promptText = null;
   private static int panelWidth = 151;
   private static int panelHeight = 140;
   public static int textAreaWidth = 141;
   public static int textAreaHeight = 104;
   public static int highlightColor = -9852928;
   private static int textX;
   private static int textY;
   private static int boxX;
   private static int boxY;
   private static int boxWidth;
   private static int boxHeight;
   public static int lineHeight;
   private static int scrollOffset;
   private static int scrollMax;
   private static boolean autoPlace = true;
   private static int caretX;
   private static int caretY;
   private static char[] inputText;
   private static long caretBlinkTime = 0L;
   private static boolean caretVisible = false;
   private static int tickerX;
   private static int tickerWidth;
   private static char[] tickerText;
   private static long tickerTime = 0L;
   private static Image tickerImage;
   private static char[] brokenBarGlyph = new char[]{'\u00a6'};
   private static char[] sectionGlyph = new char[]{'\u00a7'};
   private static char[] diaeresisGlyph = new char[]{'\u00a8'};
   private static char[] copyrightGlyph = new char[]{'\u00a9'};
   public static final char[] ordinalGlyph = new char[]{'\u00aa'};
   public static final char[] guillemetGlyph = new char[]{'\u00ab'};
   public static final char[] notSignGlyph = new char[]{'\u00ac'};
   private static char[] openBracket = new char[]{'['};
   private static char[] closeBracket = new char[]{']'};
   private static int[] lineBreaks;
   public static int lineCount;
   private static boolean wrapEnabled = true;
   private static long scrollTime;
   public static boolean textReady = false;
   public static boolean active;
   private static int spareCount = 0;
   public static char[] textChars;
   public static int[] fontWidths;
   private static int[] activeTable;
   public static int[] labelMetrics;
   public static boolean titleScrolling;
   private static boolean titleVisible = true;
   private static int gameState;
   private static int lastKey;
   private static int keyRepeat;
   private static int focusPulse = 0;
   private static int visibleRows = 7;
   private static boolean footerDirty = false;
   private static int pendingState = -1;
   private static int mustRedraw = -1;
   private static boolean tapped;
   private static int[][] grid;
   private static int[] gridRow;
   private static int gridCols;
   private static int gridRows;
   private static int gridSelection;
   private static boolean gridDirty = false;
   private static long createdAt = System.currentTimeMillis();
   private static int cellWidth;
   private static int cellHeight;
   private static int cellGap;
   private static boolean cellsVisible;
   private static int listX;
   private static int listY;
   private static int listWidth;
   private static int listHeight;
   private static int[] listItems;
   private static int[] listOrder;
   private static int listSize;
   private static int lastSlot = -1;
   private static boolean showBorder = false;
   private static int savedLevel = -1;
   private static int[] menuLengths = new int[]{5, 9, 5, 7, 5, 8, 5, 10, 10};
   private static int[] menuItems;
   private static byte[] bg;
   public static long saveTime = -1L;
   private static short[] saveData;
   private static boolean stateEntered = false;
   private static int animationState;
   private static int modeElapsed;
   private static int modeDuration;
   private static volatile boolean transitionDone;
   private static Image backgroundImage;
   private static Image bubbleImage;
   private static Image background;
   private static Image DO_BUTTON_IMAGE;
   private static Image leftButtonImage;
   private static Image rightButtonImage;
   private static Image arrowImage;
   private static Image frameImage;
   private static int slideStart;
   private static int progress;
   private static int titleX;
   private static int titleY;
   private static int titleWidth;
   private static int titleHeight;
   private static int offsetX;
   private static int cachedWidth;
   private static int selectedItem = -1;
   private static int titleBottom;
   private static int screenWidthCache;
   private static int slideDistance;
   private static int progressPercent = -1;
   private static boolean loadScreenActive = false;
   private static int progressTarget = -1;
   private static long startTime;
   public static final String[] appPropertyKeys = new String[]{"MIDlet-Version", "GET_MORE_GAMES_URL"};
   private static short[][] frameShorts;
   private static int[] byteIndex;
   private static byte[] bytePool;
   private static int byteIndexCount;
   private static int byteNextId;
   private static int bytePoolUsed;
   private static byte[][] frameBytes;
   private static int[] shortIndex;
   private static short[] shortPool;
   private static int shortIndexCount;
   private static int shortNextId;
   private static int shortPoolUsed;
   private static short[][] imageRegions;
   private static Image[] images;
   private static int imageGeneration;
   private static int imageCount;
   public static short[][] frameTables;
   private static int frameTableUsed;
   private static int frameTableCount;
   private static int viewWidth;
   private static int viewHeight;
   public static int originX;
   public static int originY;
   private static short[][][] walkAnimations;
   public static short[][] animTables;
   private static byte[] animBanks;
   /**
    * Cumulative animation counts after each of the two anims files, filled by initGame and used as
    * loop bounds when loading frames.
    */
   private static int[] animEndIndex;

   static {
      int[] secondsPerUnit = {31536000, 2628000, 604800, 86400, 3600, 60, 1};
      // The image generation counter starts at 1 rather than 0.
      imageGeneration = 1;
      animEndIndex = new int[2];
   }

   /**
    * Arms a slot. With steps > 0 it moves by a fixed per-call delta; otherwise it runs by
    * wall-clock time over duration. repeats of 0 is treated as 1, and -1 repeats forever. With
    * steps, the delta uses integer division: 0 to 10 in 3 steps gives 3 per call, and the final
    * call snaps to 10. In time mode the delta is the whole range, which updateTween scales by
    * elapsed/duration.
    */
   public static final void startTween(int slot, int start, int end, int duration, int steps, int repeats, boolean reverse) {
      if (repeats == 0) {
         repeats = 1;
      }

      tweenStart[slot] = System.currentTimeMillis();
      tweenFrom[slot] = start;
      tweenValue[slot] = start;
      scoreTable[slot] = end;
      tweenStopped[slot] = false;
      flags[slot] = false;
      tweenDuration[slot] = duration;
      tweenSteps[slot] = steps;
      tweenTicks[slot] = 0;
      tweenRepeats[slot] = repeats;
      tweenPingPong[slot] = reverse;
      tweenDelta[slot] = steps > 0 ? (end - start) / steps : end - start;
   }

   /**
    * Advances a slot once and returns its current value. In time mode, from 0 to 100 over 500 ms,
    * at 250 ms elapsed the value is 0 + 250 * 100 / 500 = 50. When the slot finishes, the value
    * becomes the end value. If repeats remain, startTween re-arms the slot, which clears
    * flags[slot] again, so callers only see the flag stay true after the last run.
    */
   public static final int updateTween(int slot) {
      // Ticks count on every call, even after stopTween, but only step mode compares them.
      tweenTicks[slot]++;
      if(tweenStopped[slot]) {
         flags[slot] = true;
      } else if(tweenSteps[slot] > 0) {
         tweenValue[slot] += tweenDelta[slot];
         flags[slot] = tweenTicks[slot] >= tweenSteps[slot];
      } else {
         long t = System.currentTimeMillis();
         tweenElapsed[slot] = (int)(t - tweenStart[slot]);
         // A clock that steps backwards would give a negative elapsed time, so it is clamped to
         // zero.
         if (tweenElapsed[slot] < 0) {
            tweenElapsed[slot] = 0;
         }

         flags[slot] = tweenElapsed[slot] >= tweenDuration[slot];
         tweenValue[slot] = tweenFrom[slot] + tweenElapsed[slot] * tweenDelta[slot] / tweenDuration[slot];
      }

      if(flags[slot]) {
         // Snapping to the end hides the rounding loss of integer deltas in step mode.
         tweenValue[slot] = scoreTable[slot];
         int remaining;
         // -1 repeats forever
         if((remaining = tweenRepeats[slot]) > 1 || remaining == -1) {
            int from = tweenFrom[slot];
            int to = scoreTable[slot];
            // -1 is passed through unchanged, so an endless tween never counts down.
            if(remaining > 1) {
               remaining--;
            }

            // Ping-pong swaps the ends so the next run goes back; without it each run restarts
            // from the original start.
            if (tweenPingPong[slot]) {
               from = to;
               to = tweenFrom[slot];
            }

            startTween(slot, from, to, tweenDuration[slot], tweenSteps[slot], remaining, tweenPingPong[slot]);
         }
      }

      return tweenValue[slot];
   }

   /**
    * Forces a slot to finish: the next updateTween sees tweenStopped, sets the flag and snaps to
    * the end value. With repeats at 0, that update neither counts as "> 1" nor as "-1", so no
    * restart follows.
    */
   public static void stopTween(int slot) {
      tweenTicks[slot]++;
      tweenRepeats[slot] = 0;
      tweenStopped[slot] = true;
      if(tweenSteps[slot] > 0) {
         tweenElapsed[slot] = (int)(System.currentTimeMillis() - tweenStart[slot]);
         // The char constant compares as its int value, 60000, and the start time moves by the
         // same amount that elapsed loses, which keeps them consistent.
         if (tweenElapsed[slot] > '\uea60') {
            tweenElapsed[slot] -= '\uea60';
            tweenStart[slot] += 60000L;
         }

         // Leaves step mode one tick short of the step count.
         tweenTicks[slot] = tweenSteps[slot] - 1;
         return;
      }

      tweenElapsed[slot] = tweenDuration[slot];
   }

   /**
    * Reads the two fonts from /fonts.bin. Font n uses entry 2n for its glyph image and entry 2n+1
    * for its byte data. Both fonts get the same fixed colour and zero flags. beginLoad and
    * openResource must come before the entry reads, and closeResource releases the file
    * afterwards.
    */
   private static void loadFonts() {
      Engine.beginLoad(2);
      Engine.openResource("/fonts.bin");

      for(int font = 0; font < 2; ++font) {
         int entry = font << 1;
         Engine.setFont(font, Engine.loadFontImage(null, entry, 0, 0), Engine.loadBytes((String)null, entry + 1));
         Engine.fontColors[font] = 11296276;
         Engine.fontFlags[font] = 0;
      }

      Engine.closeResource();
   }

   // Strips "::RRGGBB" colour tags and records the coloured spans in colorBuffer; 0xFF00FF restores the default colour.
   public static final char[] parseColorTags(char[] chars, int defaultColor) {
      // With null input the tags are stripped in place in Engine.sharedBuffer and null is
      // returned; otherwise the text is copied into a private buffer and a new array is returned.
      StringBuffer sb = chars == null ? Engine.sharedBuffer : new StringBuffer();
      // Two ints per span give room for thirty spans.
      int[] res = new int[60];
      int color = defaultColor;
      int colorIndex = 0;
      int start = 0;
      if(chars != null) {
         sb.setLength(0);
         sb.append(chars);
      }

      // Holds the six nibble values of the tag being parsed.
      char[] ret = new char[6];

      // Stopping seven short of the end keeps every read up to i + 7 inside the buffer.
      for(int i = 0; i < sb.length() - 7; ++i) {
         if(sb.charAt(i) == 58 && sb.charAt(i + 1) == 58) {
            int j;
            for(j = 2; j < 8; ++j) {
               char ch;
               // Digits and uppercase A to F become nibble values. Any other char whose low byte
               // is below 16 is taken as a raw nibble, and anything else ends the tag, so it stays
               // in the text.
               if((ch = sb.charAt(i + j)) >= 48 && ch <= 57) {
                  ret[j - 2] = (char)(ch - 48);
               } else if(ch >= 65 && ch <= 70) {
                  ret[j - 2] = (char)(10 + (ch - 65));
               } else {
                  if(((byte)ch) >= 16) {
                     break;
                  }

                  ret[j - 2] = ch;
               }
            }

            // j reaches 8 only when all six chars were accepted.
            if(j >= 8) {
               sb.delete(i, i + 8);
               if(i - start > 0) {
                  // Closes the span that ran up to the tag. For "ab::FF0000cd" this records (0 <<
                  // 16) + 2 with the previous colour.
                  res[colorIndex << 1] = (start << 16) + i - start;
                  res[(colorIndex << 1) + 1] = color;
                  start = i;
                  ++colorIndex;
               }

               // Assembles six nibbles as RRGGBB, so "FF0000" gives red for the text that follows.
               if((color = ((ret[0] << 4) + ret[1] << 16) + ((ret[2] << 4) + ret[3] << 8) + ((ret[4] << 4) + ret[5])) == 16711935) {
                  color = defaultColor;
               }
            }
         }
      }

      if(colorIndex > 0) {
         // Closes the final span to the end of the stripped text. In the example, "abcd" gets (2
         // << 16) + 2 in red.
         res[colorIndex << 1] = (start << 16) + sb.length() - start;
         res[(colorIndex << 1) + 1] = color;
         ++colorIndex;
         colorBuffer = new int[colorIndex << 1];
         System.arraycopy(res, 0, colorBuffer, 0, colorBuffer.length);
      } else {
         colorBuffer = null;
      }

      // Hands back an exact-length copy and empties the buffer for the next caller.
      if (chars != null) {
         chars = new char[sb.length()];
         sb.getChars(0, chars.length, chars, 0);
         sb.setLength(0);
      }

      return chars;
   }

   /**
    * Boot sequence. It creates the tween slots, loads config and the saved or first level, fonts
    * and images, then places the box and reads the app property. It opens the loading screen,
    * loads walk animations, object templates and animation frames, sets up the id pools, and
    * allocates the view buffers. Finally it reads the functions table and runs the startup script,
    * advancing the progress bar along the way.
    */
   public static final void initGame() {
      int tweenSlots = 5;
      // Slot indices 0 to 4 are valid for every tween method.
      tweenStart = new long[5];
      tweenDuration = new int[5];
      tweenElapsed = new int[5];
      tweenSteps = new int[5];
      tweenTicks = new int[5];
      tweenDelta = new int[5];
      tweenRepeats = new int[5];
      flags = new boolean[5];
      tweenPingPong = new boolean[5];
      tweenStopped = new boolean[5];
      tweenFrom = new int[5];
      scoreTable = new int[5];
      tweenValue = new int[5];
      loadImages(1024);
      loadConfig();
      // -1 is the initial value of savedLevel and is treated as no saved level.
      if(savedLevel == -1) {
         loadLevel(0);
      } else {
         loadLevel(savedLevel);
      }

      loadFonts();
      loadImages(3);
      // Uses backgroundImage's width, so that image must be loaded by this point.
      Engine.boxX = Engine.boxWidth - backgroundImage.getWidth() - cornerMargin;
      Engine.boxY = cornerMargin;
      // getAppProperty returns null for a missing key, so trimming is skipped in that case.
      if((bankPath = ((MIDlet)Engine.midlet).getAppProperty(appPropertyKeys[1])) != null) {
         bankPath = bankPath.trim();
      }

      Engine.prepareAssets();
      Engine.openScreen(18, false, false);
      Engine.scheduleState(999, false);
      loadScreenActive = true;
      Engine.loading = true;
      Engine.setRenderMode(2);
      setMode(100);
      setProgress(4);
      setProgress(15);
      loadFonts();
      setProgress(20);
      walkAnimations = (short[][][])Engine.readArray3D(Engine.openTable("/walkAnimations.bin", -1), 2, 2);
      animTables = (short[][])Engine.readArray2D(Engine.openTable("/objectTemplates.bin", -1), 2, 2);

      // the first entry of each template holds its own index
      for(int index = 0; index < animTables.length; ++index) {
         short[] template = animTables[index];
         if (0 < template.length) {
            template[0] = (short)index;
         }
      }

      animBanks = Engine.loadBytes("/animBanks.bin", 0);
      int imageSlots = 24;
      int regionSlots = 24;
      int bankSlots = 373;
      // The frame arrays hold 373 banks. Each id pool starts with one index entry holding 373 and
      // a next id of 374, one past the preloaded banks.
      frameShorts = new short[373][];
      frameBytes = new byte[373][];
      byteIndex = new int[808];
      bytePool = new byte[954];
      byteIndex[0] = 373;
      byteIndexCount = 1;
      byteNextId = 374;
      bytePoolUsed = 0;
      shortIndex = new int[4206];
      shortPool = new short[73856];
      shortIndex[0] = 373;
      shortIndexCount = 1;
      shortNextId = 374;
      shortPoolUsed = 0;
      imageRegions = new short[24][];
      images = new Image[24];
      imageCount = 0;
      frameTables = new short[16][];
      frameTableCount = 0;
      frameTableUsed = 0;
      originY = 0;
      originX = 0;
      viewWidth = Engine.boxWidth;
      viewHeight = Engine.boxHeight;
      int animTotal = 0;

      // cumulative animation counts per file
      for(int file = 0; file < 2; ++file) {
         // Running total. Files with 40 and 30 animations give animEndIndex {40, 70}.
         animEndIndex[file] = animTotal += Engine.readCount("/anims" + file + ".bin");
      }

      // Recording is off during the bulk frame load and switched back on afterwards, with a
      // garbage collection before and after.
      Engine.recording = false;
      System.gc();
      int anim = 0;

      // anim runs across both files and indexes animBanks globally, while entry restarts at 0 for
      // each file's table.
      for(int file = 0; file < 2; ++file) {
         int entry = 0;
         Engine.openResource("/anims" + file + ".bin");

         while(anim < animEndIndex[file]) {
            loadFrames(Engine.openTable((String)null, entry), animBanks[anim]);
            // The progress bar advances once every 23 animations loaded.
            if((anim + 1) % 23 == 0) {
               advanceProgress(3);
            }

            ++anim;
            ++entry;
         }

         Engine.closeResource();
      }

      System.gc();
      Engine.recording = true;
      loadAnimFrames(5);
      loadAnimFrames(4);
      loadAnimFrames(3);
      setProgress(40);
      initBuffers();
      DataInputStream stream;
      bg = (byte[])Engine.readArray1D(stream = Engine.openTable("/functions.bin", -1), 1, 1);
      setProgress(45);
      byte[] scriptData = Engine.loadBytes("/scripts.bin", -1);
      setProgress(100);
      setMode(-1);
      // The loading mode is cleared before the startup script runs.
      Engine.runScript(scriptData, false);
      Engine.loading = false;
      // If the script left the game in state 0 with no delayed state pending, state 999 is
      // scheduled again so startup does not stall.
      if(Engine.state == 0 && Engine.stateDelay <= 0) {
         Engine.scheduleState(999, false);
      }
   }

   /**
    * The width and height tables each get the box dimension plus 11 entries, wrapped over buffers
    * that are also kept in Engine.tmpA and Engine.tmpB.
    */
   private static void initBuffers() {
      Engine.widthTable = Engine.wrapBuffer(Engine.tmpA = Engine.allocBuffer(Engine.boxWidth + 12 - 1));
      Engine.heightTable = Engine.wrapBuffer(Engine.tmpB = Engine.allocBuffer(Engine.boxHeight + 12 - 1));
   }

   /**
    * Copies the queued state into the current one and then commits it; handleCommand's command 1
    * copies without committing.
    */
   public static final void advanceState() {
      Engine.state = Engine.nextState;
      Engine.commitState();
   }

   /**
    * Per-frame entry. It applies placement unless muted, runs each pending one-shot request and
    * clears its flag afterwards, ranks units while paused, updates counters, and finally runs the
    * current state's logic. The requests therefore always run before runState in the same frame.
    */
   public static final void update(int delta) {
      if (!Gameplay.muted && autoPlace) {
         setPlacement(false);
      }

      frameCount++;
      if(deviceCheckPending) {
         runDeviceCheck(true);
      }

      if(resetPending) {
         Engine.resetView(true, false);
         Engine.trigger(22, false, 0, false);
         resetPending = false;
      }

      if(mainLoopRequested) {
         runMainLoop();
         mainLoopRequested = false;
      }

      if(mainLoopQueued) {
         runMainLoop();
         mainLoopQueued = false;
      }

      if (Gameplay.paused) {
         Gameplay.rankUnits();
      }

      updateCounters(delta);
      runState(delta);
   }

   // state 2 is an overlay on top of baseState
   private static int currentState() {
      return Engine.state == 2?Engine.baseState:Engine.state;
   }

   /**
    * Returns true when a gameplay-style update ran: states 5 and 6, and state 7 unless it is
    * covered by an idle overlay. Transitions and unknown states return false.
    */
   private static boolean runState(int delta) {
      boolean ret;
      switch (currentState()) {
         case 5:
            Gameplay.restoreOverlay();
            ret = true;
            break;
         case 6:
            Gameplay.updateScene(delta);
            Engine.handleInput(true);
            Engine.step(delta);
            Gameplay.restoreOverlay();
            ret = true;
            break;
         case 7: {
            // An overlay in mode 0 over state 7 freezes gameplay updates, but the overlay restore
            // still runs.
            boolean overlayIdle = Engine.state == 2 && Engine.overlayMode == 0;
            if(!overlayIdle) {
               Gameplay.updateAll(delta);
            }

            Gameplay.restoreOverlay();
            ret = !overlayIdle;
            break;
         }
         case 8:
            switch (animationState) {
               case 0:
               case 1:
               case 2:
               case 6:
                  // Transitions block the caller, calling Engine.tick until modeElapsed reaches
                  // modeDuration. The first pass only sets modeElapsed to 1, and later passes add
                  // real time since startTime.
                  while (modeElapsed < modeDuration) {
                     if (modeElapsed > 0) {
                        modeElapsed = (int) (modeElapsed + (System.currentTimeMillis() - startTime));
                        startTime = System.currentTimeMillis();
                     } else {
                        modeElapsed = 1;
                     }

                     Engine.tick();
                  }

                  Engine.flushFrame();
                  transitionDone = true;
                  break;
               case 3:
                  while(modeElapsed < modeDuration) {
                     if(modeElapsed > 0) {
                        modeElapsed = (int)((long)modeElapsed + (System.currentTimeMillis() - startTime));
                        startTime = System.currentTimeMillis();
                        // Slides offsetX from -cachedWidth toward screenWidth - cachedWidth while
                        // progress shrinks toward the screen width. With a screen of 240,
                        // cachedWidth 100, slideDistance 60 and half the time gone, offsetX = 20
                        // and progress = 270.
                        offsetX = -cachedWidth + screenWidthCache * modeElapsed / modeDuration;
                        progress = screenWidthCache + slideDistance - slideDistance * modeElapsed / modeDuration;
                        if (offsetX > screenWidthCache - cachedWidth) {
                           offsetX = screenWidthCache - cachedWidth;
                        }

                        if (progress < screenWidthCache) {
                           progress = screenWidthCache;
                        }

                     } else {
                        modeElapsed = 1;
                     }

                     Engine.tick();
                  }

                  Engine.flushFrame();
                  transitionDone = true;
                  break;
               case 4:
                  while(modeElapsed < modeDuration) {
                     if(modeElapsed > 0) {
                        modeElapsed = (int)((long)modeElapsed + (System.currentTimeMillis() - startTime));
                        startTime = System.currentTimeMillis();
                        // Moves both edges left by the same shift, clamped so offsetX stops at
                        // -cachedWidth and progress stops at 0.
                        int shift = screenWidthCache * modeElapsed / modeDuration;
                        offsetX = titleBottom - cachedWidth - shift;
                        progress = titleBottom - shift;
                        if (offsetX < -cachedWidth) {
                           offsetX = -cachedWidth;
                        }

                        if (progress < 0) {
                           progress = 0;
                        }

                     } else {
                        modeElapsed = 1;
                     }

                     Engine.tick();
                  }

                  // Unlike cases 0 to 3 and 6, this case and case 5 set transitionDone without
                  // flushing a frame.
                  transitionDone = true;
                  break;
               case 5:
                  while(modeElapsed < modeDuration) {
                     if(modeElapsed > 0) {
                        modeElapsed = (int)((long)modeElapsed + (System.currentTimeMillis() - startTime));
                        startTime = System.currentTimeMillis();
                        // Mirrors case 4 and slides in from the left, clamped so offsetX stops at
                        // 0 and progress at titleBottom.
                        int shift = screenWidthCache * modeElapsed / modeDuration;
                        offsetX = -cachedWidth + shift;
                        progress = shift;
                        if (offsetX > 0) {
                           offsetX = 0;
                        }

                        if (progress > titleBottom) {
                           progress = titleBottom;
                        }

                     } else {
                        modeElapsed = 1;
                     }

                     Engine.tick();
                  }

                  transitionDone = true;
                  break;
               default:
                  // Unknown animation states finish at once so waiters are released;
                  // transitionDone is volatile, so other threads see the write.
                  transitionDone = true;
            }

            ret = false;
            break;
         default:
            ret = false;
      }

      return ret;
   }

   /**
    * Announces the new state through event 31 and marks it entered. State 6 heading to 7 runs a
    * loading sequence that resets gameplay and returns early, and entering state 7 starts the
    * game.
    */
   public static void onStateChanged() {
      Engine.dispatchEvent(31, Engine.state, false);
      stateEntered = true;
      switch (Engine.state) {
      case 6:
         // 007 is an octal literal equal to 7.
         if (Engine.nextState == 007) {
            setMode(100);
            setProgress(5);
            Gameplay.resetState();
            setProgress(25);
            setProgress(60);
            advanceProgress(10);
            setProgress(98);
            setProgress(100);
            Engine.pauseFor(150);
            setMode(-1);
            return;
         }
         break;
      case 7:
         Gameplay.startGame();
      }
   }

   /**
    * Most commands are accepted and ignored. Command 1 leaves state 1 for the queued state without
    * committing it. Command 8 opens bankPath once, clearing moreGamesPending before the request so
    * a repeated command does nothing.
    */
   public static final void handleCommand(int command) {
      switch(command) {
         case 0:
         case 2:
         case 3:
         case 4:
         case 6:
         case 7:
            break;
         case 1:
            if(Engine.state == 1) {
               Engine.state = Engine.nextState;
            }
            break;
         case 8:
            if (moreGamesPending) {
               // Pending data and config are saved before the platform request, since that request
               // may end or suspend the app.
               Engine.flushAll();
               saveConfig();
               Engine.setTimer(7);
               Engine.setTimer(-1);
               moreGamesPending = false;

               // Any exception from the platform request is swallowed, and the display is
               // refreshed either way.
               try {
                  ((MIDlet)Engine.midlet).platformRequest(bankPath);
               } catch (Exception ignored) {
               }

               Engine.display.refresh();
            }
      }

   }
}
