import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	private static int screenWidth;
	private static int screenHeight;
	private static short[] groundTiles;
	private static short[] objectTiles;
	private static short[] overlayTiles;
	private static int mapWidth;
	private static short[] heightMap;
	private static short[] tileFlags;
	private static int mapHeight;
	private static int activeEntity;
	private static int scrollX;
	private static int scrollY;
	private static int cursorColumn;
	private static int cursorRow;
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
	private static int selectedIndex = -1;
	private static int menuOffset;
	private static int menuCount;
	private static int textLength;
	private static int textOffset;
	private static int textWidth;
	private static int lineCount;
	private static int[] lineStarts;
	private static long[] timerDeadlines;
	private static int timerCount;
	private static char[][] textTable;
	private static int[] linkFlags;
	private static int fontHeight;
	private static Image fontImage;
	private static Image iconImage;
	private static Image frameImage;
	private static int imageCount;
	private static int[] glyphWidths;
	private static int paletteIndex = 0;
	private static int[] lightColors = {5660009, 7100267, 3886386, 8536603};
	private static int[] darkColors = {1579319, 1966636, 1054222, 4857090};
	private static int[] squadEntities = new int[50];
	private static boolean[] squadSelected = new boolean[50];
	private static byte[] selectionMask = new byte[100];
	private static int[] eventLog;
	private static boolean[] eventSeen;
	private static int eventCount;
	private static int eventCursor;
	private static int[] squadInfo = new int[4];
	private static int[] entityTargetX = new int[50];
	private static int[] entityTargetY = new int[50];
	private static boolean[] entityHighlighted = new boolean[50];
	private static boolean[] entityDying = new boolean[50];
	private static int[][] slotTables = new int[4][];
	private static int slotCount;
	private static int[] slotTeams = new int[12];
	private static int[] statModifiers;
	private static short[] baseArmor;
	private static short[] baseAttack;
	private static short[] baseRange;
	private static short[] levelThresholds;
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
	private static boolean soundEnabled = false;
	private static int soundId;
	private static int fontSize = 4;
	private static int[] teamOffsets = {0, 300, 500, 650};
	private static int energy;
	private static int maxEnergy;
	private static int bonusMode = 0;
	private static int activeEvent = -1;
	private static int queueHead = 0;
	private static int queueTail = 0;
	private static boolean[] visitedTiles = new boolean[373];
	private static Image[] tileImages;
	private static byte[] tileData;
	private static short pointerX;
	private static short pointerY;
	private static Graphics offscreenGraphics;
	private static Image offscreenImage;
	private static int viewOffsetX;
	private static int viewOffsetY;
	private static int viewX;
	private static int viewY;
	private static byte[][] levelLayers;
	private static byte[] levelHeader;
	private static int controlledEntity;
	private static byte[] checksums;
	private static short[][] spriteDefs;
	private static boolean[] unlockedFlags;
	private static int[] lastColorRuns;
	private static String savedName;
	private static boolean dataCleared = false;
	private static int levelScore = 0;
	private static int bonusScore = 0;
	private static int enemiesKilled = 0;
	private static int unitsLost = 0;
	private static int itemsFound = 0;
	private static byte difficulty = 0;
	private static byte campaignStage = 0;
	private static byte chapter = 0;
	private static boolean cheatUsed = false;
	private static boolean gameCompleted;
	private static int secretsFound;
	private static long bestTime;
	private static boolean skipMessages = false;
	private static boolean stateReset = false;
	private static boolean exitRequested = false;
	private static int defaultDialogWidth = 151;
	private static int defaultDialogHeight = 140;
	private static boolean hintVisible = true;
	private static Image hintImage;
	private static int[] dialogColors;
	private static boolean dialogActive = false;
	private static boolean dialogBlocking = false;
	private static byte[] opcodeInfo;
	private static long frameDelta = -1L;
	private static short[] args;
	private static volatile boolean threadActive;
	private static boolean newGame = false;
	private static int targetScreenState = -1;
	private static short[][] unitStats;
	private static DataInputStream dataIn;
	private static int currentLanguage;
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
	private static volatile int gameState;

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
				storeValue(args[0], args[1], args[2]);
				break;
			case 1:
				arg = getScriptResult();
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
					refreshEntityAnimation(args[0]);
				}
				break;
			case 12:
				if (setSpriteField(args[0], 5, args[1])) {
					refreshEntityAnimation(args[0]);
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
						refreshEntityAnimation(args[0]);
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
					refreshEntityAnimation(args[0]);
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

				int owner = claimThread();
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
					updateAllEntities(step);
				} while((ms <= 100 || ! getFlag(8))
					&& (elapsed = (int)(System.currentTimeMillis() - start)) < ms);
				restoreThread(owner);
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
				int owner = claimThread();

				buildHint(args[0], -1, true);
				dialogBlocking = isNonZero(args[3]);
				dialogActive = true;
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
				dialogActive = false;
				restoreThread(owner);
				break;
			}
			case 42: {
				int owner = claimThread();

				buildHint(args[0], args[1], false);
				dialogBlocking = false;
				char[] ti = extractColorRuns(getText(args[2]), -13312);
				dialogColors = lastColorRuns;
				showMessage(ti, -1, 134217728);
				restoreThread(owner);
				break;
			}
			case 43: {
				int owner = claimThread();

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
				restoreThread(owner);
				break;
			}
			case 44: {
				int owner = claimThread();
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
				inputBuffer.setLength(0);
				inputBuffer.append(entered, 0,
						((entered.length > args[2])
						? (args[2])
						: entered.length));
				arg = booleanToMask(! inputCancelled);
				restoreThread(owner);
				break;
			}
			case 45:
				setScreenState(-1);
				startLevel(true);
				break;
			case 46:
				stopLevel();
				break;
			case 47:
				arg = booleanToMask(! exitRequested);
				break;
			case 48:
				targetScreenState = args[0];
				layoutScreen();
				setScreenState(args[0]);
				break;
			case 49:
				arg = booleanToMask(threadActive);
				break;
			case 50:
				arg = languageCount;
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
				int owner = claimThread();
				arg = runMenu(args[0]);
				restoreThread(owner);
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
				int owner = claimThread();
				long start = System.currentTimeMillis();
				// Waits while a message deadline is set and either not reached or held.
				// skipMessages ends the wait on the next check, key action 9 dismisses the
				// message, and flag 8 aborts the wait. Time spent is added to play time.
				while (messageEndTime > 0 &&
						(System.currentTimeMillis() < messageEndTime || messageHold)) {
					if (skipMessages) {
						messageEndTime = -1;
						messageHold = false;
					}
					repaintNow();
					sleepFrame(50);
					updateAllEntities(50);
					if (keyAction == 9) {
						clearMessage();
						resetKeyState();
					}
					if (getFlag(8)) {
						clearMessage();
						break;
					}
				}
				restoreThread(owner);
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
				bestTime = 0;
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
				prepareImages(40);
				controlledEntity = -1;
				break;
			case 94:
				restartRequested = true;
				break;
			case 95:
				pendingData = null;
				dataCleared = true;
				break;
			case 96:
				arg = (savedName != null && savedName.length() > 0)
					? 65535
					: 0;
				break;
			case 99: {
				flushDirty();
				break;
			}
			case 100:
				clearScreen();
				break;
			case 101: {
				clearState();
				reset();
				releaseImages();
				setUnitState(0, false, false);
				refreshTiles(false);
				layoutHint(false);
				updateLabel(false);
				selectedItem = -999;
				stateReset = true;
				break;
			}
			case 102:
				arg = booleanToMask(checkReady());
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
				arg = spawnThread(args[0] * 5, true, -1, false, false);
				break;
			case 106:
				startThread(args[0], false, currentThread, false);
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
							popCallFrame(index, 1);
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
							wakeWaiters(index);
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
				popCallFrame(args[0], args[1]);
				break;
			case 114:
				threadLocals[args[0]][args[1]] = args[2];
				break;
			case 115:
				setUnitState(args[0], isNonZero(args[1]), isNonZero(args[2]));
				break;
			case 116:
				arg = booleanToMask(refreshTiles(isNonZero(args[0])));
				break;
			case 117:
				setWobble(args[0]);
				break;
			case 118:
				setFontSize(args[0]);
				break;
			case 119:
				arg = booleanToMask(bonusMode != 0 && ! unlockedFlags[3]);
				break;
			case 120:
				setFontGlyph(args[0], args[1], args[2], isNonZero(args[3]));
				break;
			case 121:
				resetHeat();
				break;
			case 122:
				arg = booleanToMask(activeEvent >= 0);
				break;
			case 123:
				prepareImages(args[0]);
				break;
			case 124:
				arg = slotCenter(args[0]);
				break;
			case 125:
				arg = slotEdge(args[0]);
				break;
			case 126: {
				short level = args[0];
				// Only acts in state 6. Progress is set to 95 and then 100 with short sleeps so
				// each step is drawn before the screen state is cleared.
				if (gameState == 6) {
					setScreenState(100);
					setProgress(5);
					loadLevel2(level);

					loadLevel(level);

					setProgress(95);

					sleepFrame(50);

					setProgress(100);

					sleepFrame(150);

					setScreenState(-1);

				}
				break;
			}
			case 127:
				recordEvent(args[0]);
				break;
			case 128:
				clearEvents();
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
				setObjectState(args[0], args[1]);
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
						? booleanToMask(isDying(args[0])) : 0;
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
				arg = blendModeFor(args[0]);
				break;
			case 149:
				if (gameState == 6) {
					if (activeEntity < 0) {
						setUnitTarget(args[0], true, args[1]);
					}
				}
				break;
			case 150:
				if (gameState == 6) {
					int outcome = probeTarget(args[0], args[1],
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
				arg = getObjectField(args[0], args[1]);
				break;
			case 156:
				setMapTile(args[0], args[1], args[2]);
				break;
			case 157:
				queueCommand(args[0], args[1], args[2], args[3]);
				break;
			case 158:
				applyPendingCommand();
				break;
			case 159:
				setUnitFlag(args[0], isNonZero(args[1]));
				break;
			case 160:
				addEffect(args[0], args[1], args[2], args[3], args[4], args[5],
						args[6], args[7]);
				break;
			case 161:
				addRecentUnit(args[0], args[1], args[2], args[3], args[4], args[5]);
				break;
			case 162:
				removeRecentUnitsOfType(args[0]);
				break;
			case 163:
				rebuildSlots();
				break;
			case 164:
				arg = findSlot(args[0], args[1]);
				break;
			case 165:
				arg = pickBestTarget();
				break;
			case 166:
				arg = getSlotValue(args[0], args[1]);
				break;
			case 167:
				arg = booleanToMask(containsSlot(args[0]));
				break;
			case 168:
				setSlotExtra(args[0], args[1]);
				break;
			case 169:
				setSlotTimer(args[0], args[1] * 1000);
				break;
			case 170:
				relocateEntities(args[0]);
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
				addMessage(msSt, 0, 0xFF000000 |
						((args[2] & 0xFF) << 16) |
						((args[3] & 0xFF) << 8) |
						(args[4] & 0xFF), args[5], args[6]);
				break;
			}
			case 172:
				selectUnitsInRect(args[0], args[1], args[2], args[3], args[4]);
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
					setLevelState(args[0], args[1], args[2]);
				}
				break;
			case 177:
				arg = booleanToMask((gameState == 2 ? underlyingState : gameState) == 6
						? isBusy() : false);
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
				setHighlight(args[0], args[1], args[2]);
				break;
			case 186:
				arg = squadEntities[args[0]];
				break;
			case 187:
				arg = addSlot(args[0], isNonZero(args[1]));
				break;
			case 188:
				setAlarm(args[0], args[1]);
				break;
			case 189:
				arg = booleanToMask(testCell(args[0], args[1],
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
				short level = (ar = unitStats[args[0]])[14];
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
				ar[18] = (short)((level < levelThresholds.length - 1
						? levelThresholds[level + 1] : 32767));
				break;
			}
			case 199: {
				int owner = claimThread();
				arg = lookupLength(args[0], args[1]);
				restoreThread(owner);
				break;
			}
			case 200: {
				int owner = claimThread();
				arg = checkCondition(args[0], isNonZero(args[1]));
				restoreThread(owner);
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
			pushValue(arg);
			currentThread = runningThread;
		}
	}

}
