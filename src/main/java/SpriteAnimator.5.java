/*
 * Holds static state for a script-driven game and runs its script opcodes. executeCommand looks up
 * each opcode's spec byte in buffer, pops that many arguments into the shared scriptArgs array and
 * switches on the opcode. Each case calls sprite, text, menu, audio, save, map, unit or
 * script-control helpers. When the spec asks for it, the method pushes the int result onto the
 * script that issued the command. buffer must be loaded before any command runs. scriptArgs is
 * overwritten by every command, so a handler must use or copy its arguments before the next
 * command is read.
 */
import javax.microedition.lcdui.Image;

public final class SpriteAnimator
{
    private static long[] timestamps;
    private static int[] valueTable;
    private static int[] indexTable;
    private static int[] offsetTable;
    private static int[] countTable;
    private static int[] limitTable;
    private static int[] stateTable;
    private static boolean[] enabledFlags;
    private static int[] orderTable;
    public static int[] sharedValues;
    private static int[] workTable;
    /**
     * Colour table that text opcodes read straight after each parseColorTags call; opcode 57
     * treats null as "no colour found" and uses index 1 otherwise.
     */
    public static int[] parsedColors;
    private static int displayMode = 2;
    /**
     * Opcode 96 reports 65535 only when this text is non-null and has at least one character.
     */
    private static String optionText;
    /**
     * Set together with clearing CanvasHost.currentScreen by opcode 95.
     */
    private static boolean dying = false;
    private static int counter = 0;
    private static long lastTime = -1L;
    private static int sessionValue = 0;
    private static int sessionTotal = 0;
    private static int sessionCount = 0;
    private static int sessionScore = 0;
    private static int sessionTurns = 0;
    private static int auxCount = 0;
    private static int auxIndex = 0;
    private static int auxValue = 0;
    private static int auxLimit = 0;
    private static int auxState = 0;
    private static boolean shown;
    private static boolean enabled;
    private static boolean prepared;
    private static int markerX;
    private static int markerY;
    private static int progress = 0;
    private static int rangeStart;
    private static int rangeEnd;
    private static byte resultCode = 0;
    private static byte stageCode = 0;
    private static byte phaseCode = 0;
    private static byte pendingCode;
    private static byte savedCode;
    private static boolean sessionStarted = false;
    private static boolean sessionFinished;
    private static int sessionTicks;
    private static long sessionTime;
    private static byte lastCode;
    /**
     * While true, the message wait in opcode 81 forces Game.deadline to -1 and Game.scrolling to
     * false, so that loop ends after its current frame.
     */
    private static boolean resetPending = false;
    /**
     * Raised by the restart opcode 101 after it has reset tables, canvas, music and placement.
     */
    private static boolean restartRequested = false;
    private static boolean suspended = false;
    private static int selection;
    private static long markTime = 0L;
    private static byte[][] dataBlocks;
    private static char[] textChars = null;
    /**
     * Fallback width for opcode 43 when the script passes a negative width.
     */
    private static int defaultTextWidth = 151;
    /**
     * Fallback height for opcode 43 when the script passes a negative height.
     */
    private static int defaultTextHeight = 140;
    public static int boxWidth = 141;
    public static int boxHeight = 104;
    public static int boxColor = -9852928;
    private static int frameIndex;
    private static int frameCount;
    public static int frameDelay;
    private static int lineCount;
    /**
     * Opcode 70 re-applies this value through setPlacement after each focus change.
     */
    private static boolean placementEnabled = true;
    private static int lineOffset;
    private static char[] lineChars;
    private static long lastTick = 0L;
    private static char[] barGlyph = {'\u00a6'};
    public static final char[] ordinalGlyph = {'\u00aa'};
    public static final char[] openQuoteGlyph = {'\u00ab'};
    public static final char[] notSignGlyph = {'\u00ac'};
    private static int[] layerIds;
    public static int scrollOffset;
    public static boolean textReady;
    private static int retryCount = 0;
    public static char[] nameChars;
    public static int[] constants;
    /**
     * Colour table for the text currently shown; the text opcodes point it at parsedColors after
     * each parse.
     */
    private static int[] textColors;
    private static int colorIndex;
    private static int[][] colorTables;
    /**
     * Set by each text opcode before the text is shown: taken from a script argument, forced true
     * or false, or true outside game states 6 and 7.
     */
    private static boolean modalText = false;
    /**
     * Per-opcode spec table indexed by opcode number. The low seven bits hold the argument count
     * and the high bit requests a pushed result.
     */
    private static byte[] buffer;
    /**
     * Milliseconds since the previous frame during the wait loop of opcode 27, and -1 at any other
     * time.
     */
    public static long startTime = -1L;
    /**
     * Argument scratch array shared by all commands, indexed in the order the arguments were
     * written.
     */
    private static short[] scriptArgs;
    private static volatile boolean signalled;
    private static Image screenImage;
    private static Image bufferImage;
    private static boolean newSession = false;
    /**
     * Last fade target asked for by script; opcode 48 copies its argument here and opcode 93 sets
     * 100.
     */
    private static int requestedFade = -1;
    public static final String[] appProperties = {"MIDlet-Version", "GET_MORE_GAMES_URL"};
    private static short[][] frame_offsets;
    private static byte[] frame_widths;
    private static short[] frame_counts;
    private static Image[] animations;
    /**
     * Per-unit stat rows; opcode 197 rebuilds indexes 11, 12, 13, 16, 17, 18 and 20 from the row's
     * level (index 14) and class (index 1).
     */
    public static short[][] unitRecords;
    /**
     * Animation rows that opcode 7 selects by its first argument when creating a sprite.
     */
    public static short[][] animTables;

    /**
     * Runs one script opcode. The low seven bits of its spec byte give the number of
     * arguments taken from the script; the high bit means the result is handed back
     * to the calling script.
     */
    public static final void executeCommand(int cmd) {
        // The opcode number doubles as the index into the spec table, so each opcode has exactly
        // one fixed argument count.
        int argc = buffer[cmd];
        int cnt = argc & 0x7f;
        int ret = 0;
        // The array is replaced only when it is too short, so slots past cnt can still hold values
        // from an earlier command; a handler must read only indexes below its own count.
        if (scriptArgs == null || scriptArgs.length < cnt) {
            scriptArgs = new short[cnt];
        }
        // arguments come off the script in reverse order
        for (int idx = cnt - 1; idx >= 0; idx--) {
            scriptArgs[idx] = CanvasHost.readShortArg();
        }
        // The calling script is saved here because a handler may start, call or release scripts.
        // The result pushed at the end must go back to this saved caller.
        int preped = CanvasHost.activeScript;
        switch (cmd) {
            case 0:
                // Opcode 0 forwards three arguments to onEvent and returns 0.
                onEvent(scriptArgs[0], scriptArgs[1], scriptArgs[2]);
                break;

            case 1:
                ret = nextUnlockedSlot();
                break;

            case 2:
                ret = boolToMask(isUnlocked(scriptArgs[0]));
                break;

            case 4:
                ret = CanvasHost.inputState;
                break;

            case 6:
                CanvasHost.inputState = 0;
                CanvasHost.inputValue = -9999;
                break;

            case 7:
                // Creates a sprite from the chosen animation row and returns its handle. In state
                // 6 it joins the current canvas layer with the final flag true; in any other state
                // it gets layer -1 and the flag false.
                ret = createSprite(-1, animTables[scriptArgs[0]], 0, 0);
                if (currentState() == 6) {
                    configureSprite(ret, CanvasHost.currentLayer, false, -1, -1, true);
                    break;
                }
                configureSprite(ret, -1, false, -1, -1, false);
                break;

            case 8:
                // Opcodes 8 and 9 write and read one sprite attribute: argument 0 is the sprite,
                // argument 1 the attribute index.
                setSpriteAttr(scriptArgs[0], scriptArgs[1], scriptArgs[2]);
                break;

            case 9:
                ret = getSpriteAttr(scriptArgs[0], scriptArgs[1]);
                break;

            case 10:
                // Read, add and write back in one step, returning the new value. For example, an
                // attribute holding 5 with argument 2 equal to -2 becomes 3, and 3 is returned.
                ret = scriptArgs[2] + getSpriteAttr(scriptArgs[0], scriptArgs[1]);
                setSpriteAttr(scriptArgs[0], scriptArgs[1], ret);
                break;

            case 11:
                // Attributes 4 and 5 drive the animation, so they are re-applied only when
                // setSpriteAttr reports true.
                if (setSpriteAttr(scriptArgs[0], 4, scriptArgs[1])) {
                    applyAnimState(scriptArgs[0]);
                }
                break;

            case 12:
                if (setSpriteAttr(scriptArgs[0], 5, scriptArgs[1])) {
                    applyAnimState(scriptArgs[0]);
                }
                break;

            case 13: {
                int oldA = getSpriteAttr(scriptArgs[0], 2);
                // Sets or clears only bit 0x10 of attribute 2. The sprite is written and
                // re-animated only if the bit changed, and only re-animated while attribute 5
                // equals 7.
                int newA = isNonZero(scriptArgs[1]) ? oldA | 0x10 : oldA & 0xffffffef;
                if (oldA != newA) {
                    setSpriteAttr(scriptArgs[0], 2, newA);
                    if (getSpriteAttr(scriptArgs[0], 5) == 7) {
                        applyAnimState(scriptArgs[0]);
                    }
                }
                break;
            }

            case 14: {
                int oldA_0 = getSpriteAttr(scriptArgs[0], 2);
                // Same toggle for bit 0x400, but any change re-applies the animation whatever
                // attribute 5 holds.
                int newA_0 = isNonZero(scriptArgs[1]) ? oldA_0 | 0x400 : oldA_0 & 0xfffffbff;
                if (oldA_0 != newA_0) {
                    setSpriteAttr(scriptArgs[0], 2, newA_0);
                    applyAnimState(scriptArgs[0]);
                }
                break;
            }

            case 15: {
                int oldA_1 = getSpriteAttr(scriptArgs[0], 2);
                // Bit 4 of attribute 2 is written every time, even when unchanged, and never
                // triggers applyAnimState.
                int newA_1 = isNonZero(scriptArgs[1]) ? oldA_1 | 4 : oldA_1 & 0xfffffffb;
                setSpriteAttr(scriptArgs[0], 2, newA_1);
                break;
            }

            case 16: {
                int oldA_2 = getSpriteAttr(scriptArgs[0], 2);
                // Argument 1 selects a mode: 1 sets 0x80 and clears 0x100, 2 sets 0x100 and clears
                // 0x80, and any other value clears both. For argument 2, the first line clears
                // 0x80 and the second sets 0x100.
                int newA_2 = scriptArgs[1] == 1 ? oldA_2 | 0x80 : oldA_2 & 0xffffff7f;
                newA_2 = scriptArgs[1] == 2 ? newA_2 | 0x100 : newA_2 & 0xfffffeff;
                if (oldA_2 != newA_2) {
                    setSpriteAttr(scriptArgs[0], 2, newA_2);
                }
                break;
            }

            case 17:
                ret = Game.distanceBetween(scriptArgs[0], scriptArgs[1]);
                break;

            case 18:
                setPosition(scriptArgs[0], scriptArgs[1], scriptArgs[2]);
                break;

            case 20:
                ret = getSpriteValue(scriptArgs[0], scriptArgs[1]);
                break;

            case 22:
                rescale(scriptArgs[0]);
                break;

            case 23:
                // Java uses only the low five bits of the shift count, so an argument of 33 yields
                // 2, the same as 1.
                ret = 1 << scriptArgs[0];
                break;

            case 24:
                ret = CanvasHost.randomInt(scriptArgs[0]);
                break;

            case 26: {
                int dx = scriptArgs[2] - scriptArgs[0];
                int dy = scriptArgs[3] - scriptArgs[1];
                // Straight-line distance between points (a0,a1) and (a2,a3). For (0,0) to (3,4)
                // the squared sum 25 goes to CanvasHost.isqrt.
                ret = CanvasHost.isqrt(dx * dx + dy * dy);
                break;
            }

            case 27: {
                // startTime stays -1 outside this loop; inside it carries the last frame length.
                startTime = -1L;
                long mark0 = System.currentTimeMillis();
                long mark1 = System.currentTimeMillis();
                boolean playOnIfIdle = isNonZero(scriptArgs[1]);
                short maxms = scriptArgs[0];
                // Without the second flag this is a plain sleep, and the result is sleepMillis'
                // return value plus 1.
                if (!playOnIfIdle) {
                    ret = CanvasHost.sleepMillis(maxms) + 1;
                    break;
                }
                // The script state is saved around the frame loop because each frame dispatches
                // events and updates, and it is restored before the result is formed.
                int curTicks = CanvasHost.saveScriptState();
                int elapsed = (int) (System.currentTimeMillis() - mark0);
                do {
                    CanvasHost.processFrame();
                    // mark1 is reset after each dispatch, so startTime is the time from the
                    // previous frame's dispatch to this one, sent with event 28.
                    startTime = (int) (System.currentTimeMillis() - mark1);
                    CanvasHost.dispatchEvent(28, (int) startTime, false);
                    mark1 = System.currentTimeMillis();
                    // The step is the smaller of 50 ms and the time already waited. At 20 ms in,
                    // the loop sleeps and updates by 20; from 50 ms on, it steps by 50.
                    int curElapsed = 50;
                    if (50 > elapsed) {
                        curElapsed = elapsed;
                    }
                    CanvasHost.sleepMillis(curElapsed);
                    updateAll(curElapsed);
                } while ((maxms <= 100 || !CanvasHost.isKeyPressed(8))
                        && (elapsed = (int) (System.currentTimeMillis() - mark0)) < maxms);
                CanvasHost.restoreScriptState(curTicks);
                // The result is the measured wait, but play time below is advanced by the
                // requested maxms.
                ret = (int) (System.currentTimeMillis() - mark0);
                startTime = -1L;
                if (maxms > 0) {
                    CanvasHost.playTime += (long) maxms;
                    CanvasHost.totalPlayTime += (long) maxms;
                    CanvasHost.updatePlayTime();
                }
                break;
            }

            case 34:
                CanvasHost.beginText();
                // -1 starts an empty text buffer; any other value appends that text id right away.
                if (scriptArgs[0] != -1) {
                    CanvasHost.appendText(scriptArgs[0], false);
                }
                break;

            case 35:
                CanvasHost.appendText(scriptArgs[0], isNonZero(scriptArgs[1]));
                break;

            case 37:
                CanvasHost.setTextParam(scriptArgs[0], scriptArgs[1], 0);
                break;

            case 38:
                CanvasHost.setTextArg(scriptArgs[0], scriptArgs[1]);
                break;

            case 41: {
                int poss = CanvasHost.saveScriptState();
                setLabels(scriptArgs[0], -1, true);
                modalText = isNonZero(scriptArgs[3]);
                // Text id 149 is routed to showAboutScreen and shown from text id -2 instead of
                // being parsed. In both branches textColors must be read after the text is
                // prepared, so it picks up the fresh parsedColors.
                if (scriptArgs[2] == 149) {
                    showAboutScreen();
                    textColors = parsedColors;
                    CanvasHost.showTextById(-2, -1, 0x20000);
                } else {
                    // parseColorTags gets -13312 as its colour argument, the same value passed by
                    // opcodes 42 and 43.
                    char[] text = parseColorTags(CanvasHost.getText(scriptArgs[2]), -13312);
                    textColors = parsedColors;
                    CanvasHost.showText(text, -1, 0x20000);
                }
                CanvasHost.restoreScriptState(poss);
                break;
            }

            case 42: {
                int poss_0 = CanvasHost.saveScriptState();
                setLabels(scriptArgs[0], scriptArgs[1], false);
                modalText = false;
                char[] text = parseColorTags(CanvasHost.getText(scriptArgs[2]), -13312);
                textColors = parsedColors;
                // Differs from opcode 41 only in the second label argument, modalText false and
                // the display flag passed to showText.
                CanvasHost.showText(text, -1, 0x8000000);
                CanvasHost.restoreScriptState(poss_0);
                break;
            }

            case 43: {
                int poss_1 = CanvasHost.saveScriptState();
                setLabels(scriptArgs[0], -1, false);
                // The text is modal except when the game is in state 6 or 7.
                modalText = CanvasHost.gameState != 6 && CanvasHost.gameState != 7;
                char[] text = parseColorTags(CanvasHost.getText(scriptArgs[1]), -13312);
                textColors = parsedColors;
                int wid = scriptArgs[2] >= 0 ? (int) scriptArgs[2] : defaultTextWidth;
                int hit = scriptArgs[3] >= 0 ? (int) scriptArgs[3] : defaultTextHeight;
                // The result is true only when showChoice returns 0.
                ret = boolToMask(CanvasHost.showChoice(text, wid, hit) == 0);
                CanvasHost.restoreScriptState(poss_1);
                break;
            }

            case 44: {
                int poss_2 = CanvasHost.saveScriptState();
                modalText = true;
                setLabels(scriptArgs[0], -1, true);
                char[] f = CanvasHost.getText(scriptArgs[1]);
                // The text prompt is passed along with a one-character array of its first
                // character, and the input is allowed one character more than argument 2.
                char[] entered = CanvasHost.inputText(null, f, new char[] {
                        f[0]
                    }, scriptArgs[2] + 1);
                StringBuffer buf = CanvasHost.textBuffer;
                buf.setLength(0);
                // At most argument 2 characters are kept in the shared CanvasHost.textBuffer. With
                // a limit of 8, a 10-character entry keeps its first 8.
                buf.append(entered, 0, entered.length <= scriptArgs[2] ? entered.length : (int) scriptArgs[2]);
                // The result is true unless the input was cancelled.
                ret = boolToMask(!CanvasHost.inputCancelled);
                CanvasHost.restoreScriptState(poss_2);
                break;
            }

            case 45:
                setFadeTarget(-1);
                refreshDisplay(true);
                break;

            case 46:
                resetFade();
                break;

            case 47:
                ret = boolToMask(isFadeActive());
                break;

            case 48:
                // The target is recorded before cancelFade and setFadeTarget run, so requestedFade
                // already holds the new value during those calls.
                requestedFade = scriptArgs[0];
                cancelFade();
                setFadeTarget(scriptArgs[0]);
                break;

            case 49:
                ret = boolToMask(signalled);
                break;

            case 50:
                ret = CanvasHost.currentTrack();
                break;

            case 51:
                CanvasHost.stopTrack();
                break;

            case 52:
                CanvasHost.playTrack(scriptArgs[0]);
                break;

            case 53:
                ret = CanvasHost.getVolume();
                break;

            case 54:
                CanvasHost.pauseTrack();
                break;

            case 55:
                CanvasHost.setVolume(scriptArgs[0]);
                break;

            case 56:
                // Only character codes 45 and 124 get a colour; any other code is ignored.
                switch (scriptArgs[0]) {
                    case 45:
                        CanvasHost.setCharColor(scriptArgs[0], -11506597);
                        break;

                    case 124:
                        CanvasHost.setCharColor(scriptArgs[0], -256);
                        break;

                    default:
                        break;
                }
                break;

            case 57:
                CanvasHost.titleText = parseColorTags(CanvasHost.getText(scriptArgs[0]), -16731968);
                // With no parsed colour table the title uses the colour that was passed to
                // parseColorTags.
                CanvasHost.titleColor = parsedColors == null ? -16731968 : parsedColors[1];
                CanvasHost.showTitle(CanvasHost.titleText);
                break;

            case 59:
                CanvasHost.addMenuItem(scriptArgs[0], CanvasHost.getText(scriptArgs[1]), isNonZero(scriptArgs[3]));
                break;

            case 60:
                CanvasHost.addMenuValueItem(scriptArgs[0], CanvasHost.getText(scriptArgs[1]), isNonZero(scriptArgs[3]), scriptArgs[4], isNonZero(scriptArgs[5]));
                break;

            case 62:
                CanvasHost.addMenuOption(scriptArgs[0], CanvasHost.getText(scriptArgs[1]), scriptArgs[3], isNonZero(scriptArgs[4]));
                break;

            case 63: {
                int ifn = CanvasHost.saveScriptState();
                ret = CanvasHost.runMenu(scriptArgs[0]);
                CanvasHost.restoreScriptState(ifn);
                break;
            }

            case 66:
                CanvasHost.setMenuItemEnabled(scriptArgs[0], isNonZero(scriptArgs[1]));
                break;

            case 68:
                // Swaps the menu result: the old value is returned and argument 0 replaces it.
                ret = CanvasHost.menuResult;
                CanvasHost.menuResult = scriptArgs[0];
                break;

            case 69:
                setPlacement(isNonZero(scriptArgs[0]));
                break;

            case 70:
                setFocus(isNonZero(scriptArgs[0]));
                // Placement is re-applied with the stored flag each time focus changes.
                setPlacement(placementEnabled);
                break;

            case 71:
                ret = boolToMask(unpackTable());
                break;

            case 72:
                applyTable();
                break;

            case 73:
                saveStats();
                break;

            case 74:
                ret = boolToMask(hasStats());
                break;

            case 75:
                showStats();
                break;

            case 76:
                Game.setScreen(scriptArgs[0]);
                break;

            case 77:
                Game.showRoomAt(scriptArgs[0], scriptArgs[1], scriptArgs[2]);
                break;

            case 78:
                Game.showRoom(scriptArgs[0], scriptArgs[1]);
                break;

            case 79:
                Game.showMessage(scriptArgs[0]);
                break;

            case 80:
                Game.clearMessage();
                break;

            case 81: {
                int otk = CanvasHost.saveScriptState();
                long curr = System.currentTimeMillis();
                // Waits while a deadline is set and either the deadline has not passed or the view
                // is still scrolling.
                while (Game.deadline > 0L && (System.currentTimeMillis() < Game.deadline || Game.scrolling)) {
                    // A pending reset clears the deadline and the scrolling flag, so the loop ends
                    // after this pass's frame.
                    if (resetPending) {
                        Game.deadline = -1L;
                        Game.scrolling = false;
                    }
                    CanvasHost.processFrame();
                    CanvasHost.sleepMillis(50);
                    updateAll(50);
                    // Input state 9 dismisses the message and clears input but keeps waiting; key
                    // 8 dismisses it and leaves the loop.
                    if (CanvasHost.inputState == 9) {
                        Game.clearMessage();
                        CanvasHost.clearInput();
                    }
                    if (CanvasHost.isKeyPressed(8)) {
                        Game.clearMessage();
                        break;
                    }
                }
                CanvasHost.restoreScriptState(otk);
                // Unlike opcode 27, this wait adds the measured time, not a requested time, to
                // play time.
                int waited = (int) (System.currentTimeMillis() - curr);
                CanvasHost.playTime += (long) waited;
                CanvasHost.totalPlayTime += (long) waited;
                CanvasHost.updatePlayTime();
                break;
            }

            case 82: {
                short effect = scriptArgs[0];
                // Negative effect ids are ignored, and then no start time is recorded either.
                if (effect >= 0) {
                    CanvasHost.startEffect(effect);
                    CanvasHost.effectStartTime = System.currentTimeMillis();
                }
                break;
            }

            case 83:
                if (isNonZero(scriptArgs[0])) {
                    CanvasHost.clearKeys(true);
                }
                if (isNonZero(scriptArgs[1])) {
                    CanvasHost.clearKeys(false);
                }
                break;

            case 85:
                CanvasHost.setSoftKeys(scriptArgs[0]);
                break;

            case 86:
                saveGame(scriptArgs[0], scriptArgs[1], scriptArgs[2]);
                break;

            case 87:
                // Auto-save runs only when cursorY is 0, a tile is selected and bit 4 of that
                // tile's sprite attribute 13 is clear.
                if (Game.cursorY == 0 && Game.selectedTile >= 0 && (getSpriteAttr(Game.selectedTile, 13) & 4) == 0) {
                    saveGame(-1, -1, -1);
                }
                break;

            case 88:
                clearGame();
                break;

            case 89:
                loadGame();
                break;

            case 90:
                ret = boolToMask(hasGame());
                break;

            case 93:
                // Starts a new session: clears the timing and session counters and the stage
                // codes, fades to target 100, resets the level, releases images with argument 40
                // and detaches from any canvas layer.
                CanvasHost.playTime = 0L;
                sessionTime = 0L;
                sessionValue = 0;
                sessionTotal = 0;
                sessionCount = 0;
                sessionScore = 0;
                sessionTurns = 0;
                sessionStarted = false;
                sessionTicks = 0;
                phaseCode = 0;
                stageCode = 0;
                resultCode = 0;
                sessionFinished = false;
                requestedFade = 100;
                newSession = true;
                setFadeTarget(100);
                Game.resetLevel();
                releaseImages(40);
                CanvasHost.currentLayer = -1;
                break;

            case 94:
                CanvasHost.exitRequested = true;
                break;

            case 95:
                CanvasHost.currentScreen = null;
                dying = true;
                break;

            case 96:
                // Returns 65535 for true and 0 for false, the same pair the other yes/no opcodes
                // return.
                ret = optionText != null && optionText.length() > 0 ? 65535 : 0;
                break;

            case 99:
                loadConfig();
                break;

            case 100:
                saveConfig();
                break;

            // Full restart: releases tables and state, resets the canvas, plays music 0, unmutes,
            // turns off placement and focus, and sets menuResult to -999.
            case 101:
                Game.releaseTables();
                Game.resetState();
                CanvasHost.resetCanvas();
                Game.playMusic(0, false, false);
                Game.setMuted(false);
                setPlacement(false);
                setFocus(false);
                CanvasHost.menuResult = -999;
                restartRequested = true;
                break;

            case 102:
                ret = boolToMask(hasConfig());
                break;

            case 103: {
                // Path lists are flat x,y pairs. Appending grows the list by two, so a list of
                // length 4 becomes 6 with the new pair at indexes 4 and 5.
                int blen = CanvasHost.pathLists[scriptArgs[0]].length;
                short[] bt = CanvasHost.resizeArray(CanvasHost.pathLists[scriptArgs[0]], blen + 2);
                CanvasHost.pathLists[scriptArgs[0]] = bt;
                bt[blen] = scriptArgs[1];
                bt[blen + 1] = scriptArgs[2];
                break;
            }

            case 104: {
                short[] bt_0 = CanvasHost.pathLists[scriptArgs[0]];
                int blen_0 = bt_0.length;
                // Removes the first matching pair by copying the last pair over it and shrinking
                // by two, so order is not kept. Removing (1,2) from [1,2,3,4,5,6] gives [5,6,3,4].
                // With no match the list is left unchanged.
                for (int kk = 0; kk < blen_0; kk += 2) {
                    if (bt_0[kk] == scriptArgs[1] && bt_0[kk + 1] == scriptArgs[2]) {
                        bt_0[kk] = bt_0[blen_0 - 2];
                        bt_0[kk + 1] = bt_0[blen_0 - 1];
                        CanvasHost.pathLists[scriptArgs[0]] = CanvasHost.resizeArray(bt_0, blen_0 - 2);
                        break;
                    }
                }
                break;
            }

            case 105:
                // Argument 0 is multiplied by 5 before it is passed to startScript; the returned
                // value is the result.
                ret = CanvasHost.startScript(scriptArgs[0] * 5, true, -1, false, false);
                break;

            case 106:
                // The new script is called with the current script passed as the caller.
                CanvasHost.callScript(scriptArgs[0], false, CanvasHost.activeScript, false);
                break;

            case 107:
                ret = CanvasHost.activeScript;
                break;

            case 109: {
                short script = scriptArgs[0];
                // Acts only on slots whose flag bit 1 is set; other slots are ignored for every
                // sub-command.
                if ((CanvasHost.scriptFlags[script] & 1) != 0) {
                    switch (scriptArgs[1]) {
                        case 0:
                            // Sub-command 0 clears bit 2 and sets bit 4. If the target is the
                            // running script, it also asks the host to yield.
                            CanvasHost.scriptFlags[script] &= ~2;
                            CanvasHost.scriptFlags[script] |= 4;
                            if (script == CanvasHost.activeScript) {
                                CanvasHost.yieldRequested = true;
                            }
                            break;

                        case 1:
                            // Sub-command 1 applies only when bit 2 is clear and bit 4 is set. It
                            // clears bit 4 and sets bit 2 only if no wait-kind bits (0xf8) are
                            // set.
                            if ((CanvasHost.scriptFlags[script] & 2) == 0 && (CanvasHost.scriptFlags[script] & 4) != 0) {
                                CanvasHost.scriptFlags[script] &= ~4;
                                if ((CanvasHost.scriptFlags[script] & 0xf8) == 0) {
                                    CanvasHost.scriptFlags[script] |= 2;
                                }
                            }
                            break;

                        case 2:
                            CanvasHost.signalScript(script, 1);
                            break;

                        case 3:
                            // Sub-command 3 decrements the script count and resets every per-slot
                            // array for this script before releasing it.
                            CanvasHost.scriptCount--;
                            CanvasHost.scriptTargets[script] = -1;
                            CanvasHost.scriptCallers[script] = -1;
                            CanvasHost.scriptPositions[script] = -1;
                            CanvasHost.scriptTimers[script] = 0;
                            CanvasHost.scriptFlags[script] = 0;
                            CanvasHost.releaseScript(script);
                            break;

                        default:
                            break;
                    }
                }
                break;
            }

            case 110:
                CanvasHost.yieldRequested = true;
                break;

            case 111:
                CanvasHost.scriptWaitValues[CanvasHost.activeScript] = scriptArgs[0];
                // Clearing 0xfa keeps only bits 0x01 and 0x04. Setting 8 stores wait kind 1,
                // matching opcode 112 with kind 1, and the wait value is read from argument 0.
                CanvasHost.scriptFlags[CanvasHost.activeScript] &= ~0xfa;
                CanvasHost.scriptFlags[CanvasHost.activeScript] |= 8;
                CanvasHost.yieldRequested = true;
                break;

            case 112: {
                boolean allowed = true;
                switch (scriptArgs[0]) {
                    case 3:
                        // Wait kind 3 is refused while host timers are disabled; the script then
                        // keeps running without yielding.
                        if (!CanvasHost.timersEnabled) {
                            allowed = false;
                        }
                        break;

                    default:
                        break;
                }
                if (allowed) {
                    CanvasHost.scriptWaitValues[CanvasHost.activeScript] = scriptArgs[1];
                    CanvasHost.scriptFlags[CanvasHost.activeScript] &= ~0xfa;
                    // The wait kind is shifted into bits 3 and up, so kind 3 sets 0x18.
                    CanvasHost.scriptFlags[CanvasHost.activeScript] |= scriptArgs[0] << 3;
                    CanvasHost.yieldRequested = true;
                }
                break;
            }

            case 113:
                CanvasHost.signalScript(scriptArgs[0], scriptArgs[1]);
                break;

            case 114:
                // Writes straight into the script variable table without any bounds check of its
                // own.
                CanvasHost.scriptVars[scriptArgs[0]][scriptArgs[1]] = scriptArgs[2];
                break;

            case 115:
                Game.playMusic(scriptArgs[0], isNonZero(scriptArgs[1]), isNonZero(scriptArgs[2]));
                break;

            case 116:
                ret = boolToMask(Game.setMuted(isNonZero(scriptArgs[0])));
                break;

            case 117:
                Game.setPage(scriptArgs[0]);
                break;

            case 118:
                ret = boolToMask(Game.isPageOpen());
                break;

            case 119:
                Game.openPanel(scriptArgs[0], scriptArgs[1], scriptArgs[2], isNonZero(scriptArgs[3]));
                break;

            case 120:
                Game.closePanel();
                break;

            case 121:
                ret = boolToMask(Game.isPanelOpen());
                break;

            case 122:
                releaseImages(scriptArgs[0]);
                break;

            case 123:
                ret = Game.getPlayerValue(scriptArgs[0]);
                break;

            case 124:
                ret = Game.getPlayerCount(scriptArgs[0]);
                break;

            case 125: {
                short room = scriptArgs[0];
                // Room changes run only in state 6. The fade is set to target 100, the level is
                // pushed to 5 while the room loads, and then stepped to 95 and 100 with short
                // sleeps before the target is cleared.
                if (CanvasHost.gameState == 6) {
                    setFadeTarget(100);
                    setFadeLevel(5);
                    Game.loadRoom(room);
                    CanvasHost.enterRoom(room);
                    setFadeLevel(95);
                    CanvasHost.sleepMillis(50);
                    setFadeLevel(100);
                    CanvasHost.sleepMillis(150);
                    setFadeTarget(-1);
                }
                break;
            }

            case 126:
                CanvasHost.loadBackground(scriptArgs[0]);
                break;

            case 127:
                CanvasHost.redraw();
                break;

            case 128:
                ret = CanvasHost.currentLayer;
                break;

            case 129:
                ret = CanvasHost.levelIndex;
                break;

            case 130:
                ret = CanvasHost.stageIndex;
                break;

            case 131:
                Game.setUnitType(scriptArgs[0], scriptArgs[1]);
                break;

            case 132:
                Game.removeTile(scriptArgs[0]);
                break;

            case 133:
                Game.markLinked(scriptArgs[0]);
                break;

            case 134:
                Game.savePages();
                break;

            case 135:
                // Outside state 6 a region is always reported as not visible.
                ret = currentState() == 6 ? boolToMask(CanvasHost.isRegionVisible(scriptArgs[0])) : 0;
                break;

            case 136:
                ret = Game.findUnitOfType(scriptArgs[0], scriptArgs[1], isNonZero(scriptArgs[2]));
                break;

            case 137:
                ret = Game.findNearestUnit(scriptArgs[0], scriptArgs[1], scriptArgs[2]);
                break;

            case 138:
                // The search starts from the sprite's values 4 and 5, taken from argument 0.
                ret = Game.findTarget(scriptArgs[0], getSpriteValue(scriptArgs[0], 4), getSpriteValue(scriptArgs[0], 5), scriptArgs[1], isNonZero(scriptArgs[2]), true, false);
                break;

            case 139:
                Game.assignTarget(scriptArgs[0], scriptArgs[1]);
                break;

            case 140:
                // visible screen edges: top, right, bottom, left
                switch (scriptArgs[0]) {
                    // Any selector other than 0 to 3 returns 0.
                    case 0:
                        ret = CanvasHost.viewY + CanvasHost.originY;
                        break;

                    case 1:
                        ret = CanvasHost.viewX + CanvasHost.originX + CanvasHost.viewWidth - 1;
                        break;

                    case 2:
                        ret = CanvasHost.viewY + CanvasHost.originY + CanvasHost.viewHeight - 1;
                        break;

                    case 3:
                        ret = CanvasHost.viewX + CanvasHost.originX;
                        break;

                    default:
                        break;
                }
                break;

            case 141:
                Game.selectTile(scriptArgs[0]);
                break;

            case 142:
                Game.setTileState(scriptArgs[0], scriptArgs[1]);
                break;

            case 143:
                ret = Game.moveCamera(scriptArgs[0]);
                break;

            case 144:
                Game.cursorX = scriptArgs[0];
                break;

            case 145:
                Game.cursorX = 64764;
                break;

            case 146:
                Game.hovering = isNonZero(scriptArgs[0]);
                break;

            case 147:
                ret = Game.slotDelay(scriptArgs[0]);
                break;

            case 148:
                if (CanvasHost.gameState == 6 && Game.selectedTile < 0) {
                    CanvasHost.centerOn(scriptArgs[0], true, scriptArgs[1]);
                }
                break;

            case 149:
                if (CanvasHost.gameState == 6) {
                    int canPlace = CanvasHost.tryPlaceAt(scriptArgs[0], scriptArgs[1], scriptArgs[2], isNonZero(scriptArgs[3]), isNonZero(scriptArgs[4]), false);
                    // tryPlaceAt sets bit 0x80 on failure, so the result is true only when that
                    // bit is clear; outside state 6 the result is 0.
                    ret = boolToMask((canPlace & 0x80) == 0);
                    break;
                }
                ret = 0;
                break;

            case 150:
                Game.popLock();
                break;

            case 151:
                Game.pushLock();
                break;

            case 152:
                ret = Game.addTileRecord(scriptArgs[0], CanvasHost.activeScript, scriptArgs[1], scriptArgs[2], scriptArgs[3]);
                break;

            case 153:
                Game.removeTileRecord(scriptArgs[0]);
                break;

            case 154:
                ret = Game.getTileField(scriptArgs[0], scriptArgs[1]);
                break;

            case 155:
                Game.setTileField(scriptArgs[0], scriptArgs[1], scriptArgs[2]);
                break;

            case 156:
                Game.addButton(scriptArgs[0], scriptArgs[1], scriptArgs[2], scriptArgs[3]);
                break;

            case 157:
                Game.stopMoves();
                break;

            case 158:
                Game.setFlag(scriptArgs[0], isNonZero(scriptArgs[1]));
                break;

            case 159:
                Game.spawnButton(scriptArgs[0], scriptArgs[1], scriptArgs[2], scriptArgs[3], scriptArgs[4], scriptArgs[5], scriptArgs[6], scriptArgs[7]);
                break;

            case 160:
                Game.addRecentItem(scriptArgs[0], scriptArgs[1], scriptArgs[2], scriptArgs[3], scriptArgs[4], scriptArgs[5]);
                break;

            case 161:
                Game.clearButtons(scriptArgs[0]);
                break;

            case 162:
                Game.initStacks();
                break;

            case 163:
                ret = Game.findStack(scriptArgs[0], scriptArgs[1]);
                break;

            case 164:
                ret = Game.pickBestCooldown();
                break;

            case 165:
                ret = Game.getStackField(scriptArgs[0], scriptArgs[1]);
                break;

            case 166:
                ret = boolToMask(Game.isStacked(scriptArgs[0]));
                break;

            case 167:
                Game.setStackField(scriptArgs[0], scriptArgs[1]);
                break;

            case 168:
                // Argument 1 is scaled by 1000 before it is passed on.
                Game.setCooldown(scriptArgs[0], scriptArgs[1] * 1000);
                break;

            case 169:
                Game.updateLinks(scriptArgs[0]);
                break;

            case 170: {
                char[] ac;
                // A non-negative text id is formatted with argument 1 as its first parameter. A
                // negative id shows argument 1 as plain decimal digits.
                if (scriptArgs[0] >= 0) {
                    CanvasHost.beginText();
                    CanvasHost.appendText(scriptArgs[0], false);
                    CanvasHost.setTextParam(0, scriptArgs[1], 1);
                    ac = CanvasHost.getText(-2);
                } else {
                    ac = Integer.toString(scriptArgs[1]).toCharArray();
                }
                // Builds an opaque ARGB colour from the low bytes of arguments 2 to 4. For
                // example, 255, 128 and 0 give 0xFFFF8000.
                Game.addText(ac, 0, 0xff000000 | (scriptArgs[2] & 0xff) << 16 | (scriptArgs[3] & 0xff) << 8 | scriptArgs[4] & 0xff, scriptArgs[5], scriptArgs[6]);
                break;
            }

            case 171:
                Game.damageUnitsIn(scriptArgs[0], scriptArgs[1], scriptArgs[2], scriptArgs[3], scriptArgs[4]);
                break;

            case 172:
                Game.linkUnits(scriptArgs[0], scriptArgs[1]);
                break;

            case 173:
                Game.pushDraw();
                break;

            case 174:
                Game.popDraw();
                break;

            case 175:
                if (currentState() == 6) {
                    CanvasHost.scrollMap(scriptArgs[0], scriptArgs[1], scriptArgs[2]);
                }
                break;

            case 176:
                ret = boolToMask(currentState() == 6 ? CanvasHost.isMapScrolling() : false);
                break;

            case 177:
                ret = CanvasHost.getMapCell(scriptArgs[0], scriptArgs[1], scriptArgs[2]);
                break;

            case 178:
                ret = CanvasHost.findMapPath(scriptArgs[0], scriptArgs[1], scriptArgs[2], scriptArgs[3]);
                break;

            case 179:
                ret = CanvasHost.getMapFlags(scriptArgs[0], scriptArgs[1], scriptArgs[2]);
                break;

            case 180:
                CanvasHost.setMapFocus(scriptArgs[0], scriptArgs[1]);
                break;

            case 181:
                CanvasHost.fillMapRegion(scriptArgs[0], scriptArgs[1], scriptArgs[2], scriptArgs[3], scriptArgs[4], scriptArgs[5], scriptArgs[6]);
                break;

            case 182:
                CanvasHost.setMapCell(scriptArgs[0], scriptArgs[1], scriptArgs[2], scriptArgs[3], isNonZero(scriptArgs[4]));
                break;

            case 183:
                CanvasHost.setMapLayer(scriptArgs[0], scriptArgs[1], scriptArgs[2]);
                break;

            case 185:
                ret = Game.unitSprites[scriptArgs[0]];
                break;

            case 186:
                ret = Game.addUnit(scriptArgs[0], isNonZero(scriptArgs[1]));
                break;

            case 187:
                Game.setMode(scriptArgs[0], scriptArgs[1]);
                break;

            case 188:
                ret = boolToMask(Game.placeUnit(scriptArgs[0], scriptArgs[1], scriptArgs[2]));
                break;

            case 189:
                // Unit positions are packed with argument 1 in the high 16 bits and argument 2 in
                // the low 16 bits, indexed from constants[46]. Storing (3,-1) gives 0x0003FFFF.
                Game.unitPositions[scriptArgs[0] - CanvasHost.constants[46]] = (scriptArgs[1] & 0xffff) << 16 | scriptArgs[2] & 0xffff;
                break;

            case 190:
                // Both halves come back unsigned, so a stored -1 reads back as 65535.
                ret = Game.unitPositions[scriptArgs[0] - CanvasHost.constants[46]] >> 16 & 0xffff;
                break;

            case 191:
                ret = Game.unitPositions[scriptArgs[0] - CanvasHost.constants[46]] & 0xffff;
                break;

            case 192: {
                // orders unit indexes by one sprite attribute and returns the one at the given rank
                int[] order = new int[CanvasHost.constants[48]];
                // Starts from the identity order over constants[48] units; the sprites themselves
                // are not moved.
                for (int n = 0; n < order.length; n++) {
                    order[n] = n;
                }
                short attr = scriptArgs[0];
                boolean swapped;
                do {
                    swapped = false;
                    for (int pos = 1; pos < order.length; pos++) {
                        int prevValue = getSpriteAttr(Game.unitSprites[order[pos - 1]], attr);
                        int value = getSpriteAttr(Game.unitSprites[order[pos]], attr);
                        // Sorts ascending by the attribute, with ties putting the higher unit
                        // index first. Passes repeat until one makes no swap, and rank 0 is the
                        // lowest value.
                        if (prevValue > value || prevValue == value && order[pos - 1] < order[pos]) {
                            int tmp = order[pos];
                            order[pos] = order[pos - 1];
                            order[pos - 1] = tmp;
                            if (pos > 1) {
                                pos--;
                            }
                            swapped = true;
                        }
                    }
                } while (swapped);
                ret = order[scriptArgs[1]];
                break;
            }

            case 193: {
                boolean swapped;
                do {
                    swapped = false;
                    // Sorts the unitSprites slots from constants[46] onward in place: descending
                    // by attribute 10, with ties by ascending sprite handle. The loop repeats
                    // until a pass makes no swap.
                    for (int pos = 1; pos < CanvasHost.constants[47]; pos++) {
                        int slot = pos + CanvasHost.constants[46];
                        int prevValue = getSpriteAttr(Game.unitSprites[slot - 1], 10);
                        int value = getSpriteAttr(Game.unitSprites[slot], 10);
                        if (prevValue < value || prevValue == value && Game.unitSprites[slot - 1] > Game.unitSprites[slot]) {
                            int tmp = Game.unitSprites[slot];
                            Game.unitSprites[slot] = Game.unitSprites[slot - 1];
                            Game.unitSprites[slot - 1] = tmp;
                            if (pos > 1) {
                                pos--;
                            }
                            swapped = true;
                        }
                    }
                } while (swapped);
                break;
            }

            case 194:
                ret = 65535;
                // Defaults to 65535 and is changed only when constants[56] is 1 and the unit's
                // side (the high byte of its tile code) is not 1.
                if (CanvasHost.constants[56] == 1) {
                    short unit = scriptArgs[0];
                    int side = Game.tileCodes[unit] >> 8;
                    int code = Game.tileCodes[unit] & 0xff;
                    if (side != 1) {
                        for (int other = 0; other < CanvasHost.constants[46]; other++) {
                            if (Game.tileCodes[other] == -1) {
                                continue;
                            }
                            int otherSide = Game.tileCodes[other] >> 8;
                            // Other units with the same low-byte code on a different side are
                            // checked, and the last match decides. The result is true when its
                            // sprite attribute 5 equals 5; entries of -1 are skipped.
                            if (code == (Game.tileCodes[other] & 0xff) && side != otherSide) {
                                ret = boolToMask(getSpriteAttr(Game.unitSprites[other], 5) == 5);
                            }
                        }
                    }
                }
                break;

            case 195: {
                // Each unit owns three timer slots: an amount, a base taken from sprite attribute
                // 11, and an end.
                int j2 = scriptArgs[0] * 3;
                int base = getSpriteAttr(Game.unitSprites[scriptArgs[0]], 11);
                // 32767 in either the new or the stored amount starts over: the amount is replaced
                // and base and end are both set to the attribute.
                if (scriptArgs[1] == 32767 || Game.timers[j2] == 32767) {
                    Game.timers[j2] = scriptArgs[1];
                    Game.timers[j2 + 1] = base;
                    Game.timers[j2 + 2] = base;
                } else {
                    // Otherwise the amount accumulates and the end becomes base plus total. With
                    // base 100, a stored 20 and an added 30, the amount is 50 and the end is 150.
                    Game.timers[j2] += scriptArgs[1];
                    Game.timers[j2 + 1] = base;
                    Game.timers[j2 + 2] = base + Game.timers[j2];
                }
                break;
            }

            case 196:
                for (int slot = 0; slot < Game.timers.length; slot += 3) {
                    // Slots holding 0 or 32767 are skipped. Others are scaled by arg0/arg1 with
                    // truncation: 50 at 3/2 becomes 75, and the end becomes base plus 75.
                    if (Game.timers[slot] != 0 && Game.timers[slot] != 32767) {
                        int scaled = Game.timers[slot] * scriptArgs[0] / scriptArgs[1];
                        Game.timers[slot + 2] = Game.timers[slot + 1] + scaled;
                        Game.timers[slot] = scaled;
                    }
                }
                break;

            case 197: {
                Game.refreshUnitTables();
                short[] record = unitRecords[scriptArgs[0]];
                short level = record[14];
                // Each class has five consecutive percentage modifiers, the first for class value
                // 13. The modifier bytes are read unsigned.
                int l8 = (record[1] - 13) * 5;
                // Health fills both indexes 12 and 13. A level health of 200 with modifier 150
                // gives 300.
                record[12] = record[13] = (short) (Game.levelHealth[level] * (Game.classModifiers[l8] & 0xff) / 100);
                l8++;
                // The score is multiplied by 100 after the percentage division, so it is always a
                // multiple of 100.
                record[20] = (short) (Game.levelScore[level] * (Game.classModifiers[l8] & 0xff) / 100 * 100);
                l8++;
                record[16] = (short) (Game.levelAttack[level] * (Game.classModifiers[l8] & 0xff) / 100);
                l8++;
                record[17] = (short) (Game.levelDefense[level] * (Game.classModifiers[l8] & 0xff) / 100);
                l8++;
                record[11] = (short) (Game.levelSpeed[level] * (Game.classModifiers[l8] & 0xff) / 100);
                // Index 18 holds the next level's threshold, or 32767 at the last level.
                record[18] = (short) (level < Game.levelThresholds.length - 1 ? Game.levelThresholds[level + 1] : (short) 32767);
                break;
            }

            case 198: {
                int otk_1 = CanvasHost.saveScriptState();
                ret = Game.buildRoute(scriptArgs[0], scriptArgs[1]);
                CanvasHost.restoreScriptState(otk_1);
                break;
            }

            case 199: {
                int otk_2 = CanvasHost.saveScriptState();
                ret = Game.beginBattle(scriptArgs[0], isNonZero(scriptArgs[1]));
                CanvasHost.restoreScriptState(otk_2);
                break;
            }

            case 200:
                Game.lastCommand = 0;
                Game.frameTick = 0;
                // Clears the command queue, event counters and offset buffer, then zeroes sprite
                // attribute 8 for every unit.
                Game.commandQueue = new short[40][];
                Game.commandCount = 0;
                CanvasHost.eventCount = 0;
                CanvasHost.eventIndex = 0;
                Game.offsetBuffer = new byte[24];
                for (int unit = 0; unit < CanvasHost.constants[48]; unit++) {
                    setSpriteAttr(Game.unitSprites[unit], 8, 0);
                }
                break;

            case 201: {
                short[] ops = new short[4];
                // The first four arguments are copied because scriptArgs is overwritten by the
                // next command, while runCommand keeps the array it gets.
                System.arraycopy(scriptArgs, 0, ops, 0, 4);
                Game.runCommand(ops);
                break;
            }

            case 202:
                // The result depends on argument 1: 0 gives 1224 minus the tile value for the
                // unit's low-byte code, and any other value gives 3302.
                if (scriptArgs[1] == 0) {
                    ret = 1224 - Game.tileValues[Game.tileCodes[scriptArgs[0]] & 0xff];
                    break;
                }
                ret = 3302;
                break;

            default:
                break;
        }
        // The result is pushed with the saved caller made active, so it lands on the script that
        // issued the command. The active script is then restored to whatever the handler left.
        if ((argc & 0x80) != 0) {
            int current = CanvasHost.activeScript;
            CanvasHost.activeScript = preped;
            CanvasHost.pushResult(ret);
            CanvasHost.activeScript = current;
        }
    }
}
