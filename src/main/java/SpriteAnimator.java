/*
 * Keeps game-wide state in static fields and works with MainCanvas and GameScreen. renderFrame
 * picks a drawing path from the canvas mode on each call, moves a timed upward text scroll, and
 * adds the footer and title scroll when asked. onEvent records gameplay events into counters,
 * flags and key bitmasks. evaluateAchievements turns these into bits in coins, and
 * nextUnlockedSlot reports each new bit once, using activeMask. setTimingPaused shifts stored
 * frame times across a pause, and the other methods load sound clips, tables and level data from
 * archives or drop cached images.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimator {
	/**
	 * Timestamps that setTimingPaused moves forward on resume by the paused span, so time spent
	 * paused is not counted.
	 */
	private static long[] frameTimes;

	private static int[] frameIndices;

	private static int[] frameCounts;

	private static int[] animIds;

	public static int[] scoreTable;

	private static int[] layoutInfo;

	public static int[] colorBuffer;

	private static String pendingText;

	private static boolean paused = false;

	private static int frameCounter = 0;

	/**
	 * -1 means timing is not paused; otherwise it holds the pause start, which is
	 * MainCanvas.currentTime plus 50 ms.
	 */
	private static long elapsedLimit = -1L;

	/**
	 * Bitmask of unlocked achievement slots; unlockSlot sets bit n for event keys 2n and 2n+1.
	 */
	private static int coins = 0;
	/**
	 * Bits of coins that nextUnlockedSlot has already returned; events 0, 10, 13 and 21 set it to
	 * coins, so only unlocks after that point are reported.
	 */
	private static int activeMask = 0;
	/**
	 * Snapshots of the per-round key bitmasks, copied in evaluateAchievements phase 0.
	 */
	private static int lives = 0;
	private static int keys = 0;
	private static int levelIndex = 0;
	private static int level = 0;

	private static int bonusCount = 0;
	/**
	 * Per-round bitmasks with one bit per key index 0 to 13, set by event 5; retryCount and
	 * activeCount get every bit, and the first parameter picks which of the others also gets it.
	 */
	private static int retryCount = 0;
	private static int animFrame = 0;

	private static int cursorX = 0;
	private static int cursorY = 0;

	private static int loopCount = 0;
	private static int activeCount = 0;

	private static boolean dirty;
	private static boolean hasKeyEvent;
	private static boolean hasFireEvent;
	private static boolean hasSpecialEvent;
	private static int eventSuccessCount;
	private static int bonusX;
	private static int bonusY = 0;
	/**
	 * Set by event 4 when the streak in bonusX equals exactly 3, 4 or 5.
	 */
	private static boolean streakThreeReached = false;
	private static boolean streakFourReached = false;
	private static boolean streakFiveReached = false;
	private static int shortEventCount;

	/**
	 * Set from the first parameter of event 0, and compared with fixed values in the phase-0
	 * checks.
	 */
	private static int alertLevel;
	private static byte fruitChainCount = 0;
	private static byte pairChainCount = 0;
	private static byte brightness = 0;
	private static byte misfireCount;
	private static boolean failedFlag;
	private static byte playerAnim;
	private static boolean lateFlag = false;

	private static boolean fullscreen = false;

	private static boolean bossAlive;

	private static int energy;

	private static long animStartTime;

	private static byte dirtyFlag;
	private static boolean specialFourFlag;

	private static boolean checkDeferred = false;
	private static boolean footerRequested = false;
	private static boolean titleScrollRequested = false;

	private static int scrollY;

	private static long scrollLastTime = 0L;

	private static boolean scrolling = false;
	private static boolean scrollResumePending = false;

	private static byte[][] soundClips;

	/**
	 * Loaded by loadLevel from text 144 and shown as the centred text in mode 3 when flag 8 is
	 * set.
	 */
	private static char[] titleText = null;

	private static int defaultWidth = 151;

	private static int defaultHeight = 140;

	public static int buttonY = 141;

	private static int boxHeight;

	private static int boxY;

	private static int inputFlags;

	private static int bottomMargin;
	private static boolean autoRepeat = true;

	private static int animOffset;

	private static char[] bannerChars;

	private static long lastTickMillis = 0L;

	private static boolean titleScrollVisible = false;

	private static char[] glyphBuffer;

	private static Image backgroundImage;

	public static final char[] cancelChars = new char[]{'¬'};

	private static int[] scrollLineInfo;

	public static boolean active = false;

	public static boolean confirmed;

	private static int[] scrollColors;

	private static int gameState;

	private static boolean footerVisible = false;

	private static int[][] gridTable;

	private static int defItem = -1;

	private static boolean hintShown = false;

	private static int animationState;
	private static volatile boolean busy;

	private static Image spriteImage;

	private static Image spriteSheet;

	private static Image background;

	private static Image buttonImage;

	private static Image groundEdge;

	private static Image pointerImage;

	private static Image logoImage;

	private static Image overlayImage;

	// Pausing records the start time; resuming shifts all stored frame times by the paused span.
	public static void setTimingPaused(boolean pause) {
		if (pause) {
			if (elapsedLimit == -1) {
				// Only the first pause call records a start; repeated pause calls keep it.
				elapsedLimit = MainCanvas.currentTime + 50;
			}
		} else {
			if (elapsedLimit != -1) {
				// Example: a pause at currentTime 1000 stores 1050; a resume at 1300 gives an
				// offset of 250, which is added to each frame time.
				long offset = System.currentTimeMillis() - elapsedLimit;
				elapsedLimit = -1;
				// A resume within 50 ms of the pause gives a negative offset, which is treated as
				// zero so the frame times are not moved back.
				if (offset < 0) offset = 0;
				if (frameTimes != null)
					for (int i = 0; i < frameTimes.length; i++)
						frameTimes[i] += offset;
			}
			// The queued track is cleared before it is played, so it is played once.
			if (MainCanvas.pendingTrack != -1) {
				int tmp = MainCanvas.pendingTrack;
				MainCanvas.pendingTrack = -1;
				MainCanvas.playTrack(tmp);
			}
			hintShown = true;
		}
		// In states 6 and 7 the check is only deferred: runDeviceCheck(false) sets flags and plays
		// nothing.
		int state = currentState();
		if ((state == 6 || state == 7) && !MainCanvas.deviceCheckDisabled)
			runDeviceCheck(false);
	}

	// Rendering
	public static void renderFrame() {
		Graphics graphics = MainCanvas.graphics;
		int stateId = MainCanvas.mode == 2 ? MainCanvas.baseMode : MainCanvas.mode; // mode 2 draws the underlying mode
		switch (stateId) {
		case 0:
			// Mode 0 draws only the animation, and only while animationState is 100.
			if (SpriteAnimator.animationState == 100)
				SpriteAnimator.paint(graphics);
			break;
		case 3: {
			// Stays empty when flag 8 is clear or no title is loaded, so nothing visible is drawn.
			char[] marqueeChars = new char[0];
			if ((MainCanvas.flags & 8) != 0) {
				if (titleText != null)
					marqueeChars = titleText;
			} else
				initBuffers();
			graphics.setColor(0);
			graphics.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
			graphics.setColor(16777215);
			final int marqueeH = MainCanvas.width;
			// The wrap width is the screen width, and the line info it returns lets drawText
			// centre the text on the screen midpoint.
			final int[] marqueeOffset =
					MainCanvas.wrapText(marqueeChars, (char) 0,
							marqueeH, MainCanvas.height, 0, 2,
							true);
			MainCanvas.setTextStyle(0, -9852928);
			MainCanvas.drawText(MainCanvas.width >> 1, MainCanvas.height >> 1,
					16711935,
					41, marqueeChars, marqueeOffset, null);
			break;
		}

		case 5:
			graphics.setColor(0x202020);
			graphics.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
			GameScreen.drawScene();
			if (SpriteAnimator.scrolling) {
				// Set by runDeviceCheck; startScroll(false) keeps scrollY and restarts the clock
				// at now, so time spent in the check does not jump the text.
				if (SpriteAnimator.scrollResumePending) {
					SpriteAnimator.scrollResumePending = false;
					startScroll(false);
				}
				MainCanvas.refresh();
				int textY = SpriteAnimator.scrollY;
				int savedState = MainCanvas.saveClip(MainCanvas.graphics);
				// The clip keeps the scroll text 18 px clear of the top and bottom edges.
				MainCanvas.setClip(MainCanvas.graphics, 0, 18,
						MainCanvas.width, MainCanvas.height - 36);
				MainCanvas.drawText(10, textY,
						16711935,
						1, MainCanvas.scrollText, SpriteAnimator.scrollLineInfo,
						SpriteAnimator.scrollColors);
				MainCanvas.restoreClip(MainCanvas.graphics, savedState);

				// The first drawn frame starts the clock, so the first step is zero.
				if (SpriteAnimator.scrollLastTime == 0)
					SpriteAnimator.scrollLastTime = System.currentTimeMillis();
				// The layout entry at index 8 is the limit; once scrollY has gone further negative
				// than it, the scroll ends.
				if (-SpriteAnimator.scrollY > SpriteAnimator.scrollLineInfo[8]) {
					stopScroll();
				} else {
					// Text moves up 1 px per 30 ms. For example, 95 ms moves it 3 px. The
					// remainder is carried to the next frame because the clock advances by whole steps.
					long scrollStep = (System.currentTimeMillis() - SpriteAnimator.scrollLastTime)
							/ 30;
					SpriteAnimator.scrollY -= scrollStep;
					SpriteAnimator.scrollLastTime += scrollStep * 30;
				}
			}
			if (SpriteAnimator.animationState == 100)
				SpriteAnimator.paint(graphics);

			if (SpriteAnimator.footerVisible || SpriteAnimator.footerRequested)
				drawFooter();

			if (SpriteAnimator.titleScrollVisible || SpriteAnimator.titleScrollRequested)
				drawTitleScroll();
			break;

		case 6:
			// The board is fully redrawn only when neither the scroll nor the animation is
			// running.
			if (!SpriteAnimator.scrolling && SpriteAnimator.animationState != 100) {
				MainCanvas.setFullRedraw(true);
				GameScreen.drawBoard();
			}

			GameScreen.drawScene();

			if (SpriteAnimator.animationState != 100) {
				if (SpriteAnimator.footerVisible || SpriteAnimator.footerRequested)
					drawFooter();
				if (SpriteAnimator.titleScrollVisible || SpriteAnimator.titleScrollRequested)
					drawTitleScroll();
			}

			if (GameScreen.hintVisible && !SpriteAnimator.scrolling)
				GameScreen.drawHint();

			// The animation is drawn last, so it lies on top of the scene and hint.
			if (SpriteAnimator.animationState == 100)
				SpriteAnimator.paint(graphics);
			break;

		case 7:
			// busy is volatile, so a change made on another thread is seen here.
			if (SpriteAnimator.busy || SpriteAnimator.animationState != 100)
				GameScreen.update();

			GameScreen.drawScene();

			if (!SpriteAnimator.busy && SpriteAnimator.animationState == 100)
				SpriteAnimator.paint(graphics);
			else {
				if (SpriteAnimator.footerVisible || SpriteAnimator.footerRequested)
					drawFooter();

				if (SpriteAnimator.titleScrollVisible || SpriteAnimator.titleScrollRequested)
					drawTitleScroll();
			}

			break;
		case 8:
			paint(graphics);
			if (SpriteAnimator.animationState == 100)
				paint(graphics);
			break;
		}
		// Counts every call, whatever the mode.
		frameCounter++;
	}

	public static Image getImageForState(int state) {
		switch (state) {
		case 2:
			return spriteImage;
		default:
			return null;
		}
	}

	/**
	 * Ceiling division by 60, then clamped. For example, count 125 gives (125 + 59) / 60 = 3
	 * pages, capped at newW; count 0 gives 0, which becomes 1.
	 */
	public static final int pageCount(int count, int page, int newW) {
		int result = count + (60 - 1);
		int pages = result / 60;
		return pages <= 0 ? 1 : (pages > newW ? newW : pages);
	}

	/**
	 * Pairs keys to slots: 0 and 1 give slot 0, and 38 gives slot 19; any value outside 0 to 38
	 * gives -1.
	 */
	private static int eventToSlot(int event) {
		if (event >= 0 && event <= 38) {
			return event / 2;
		}
		return -1;
	}

	// Returns the next unlocked achievement not yet marked as shown, and marks it.
	private static int nextUnlockedSlot() {
		// Equal masks mean no unlock is waiting to be reported, so the scan is skipped.
		if (activeMask != coins) {
			for (int i = 0; i < 20; i++) {
				// Only even keys 0 to 38 are checked, one per slot, lowest slot first.
				int key = i << 1;
				int slot = eventToSlot(key);
				if (isSlotUnlocked(key) && (slot == -1 || (activeMask & (1 << slot)) == 0)) {
					int slot2 = eventToSlot(key);
					if (slot2 != -1) activeMask |= (1 << slot2);
					// saveConfig runs right after the bit is marked, before the key is returned.
					saveConfig();
					return key;
				}
			}
		}

		return -1;
	}

	private static boolean isSlotUnlocked(int key) {
		int slot = eventToSlot(key);
		return slot != -1 && (coins & (1 << slot)) != 0;
	}

	private static void unlockSlot(int key) {
		int slot = eventToSlot(key);
		if (slot != -1) coins |= (1 << slot);
	}

	/**
	 * Phase 0 runs from event 1, phase 1 from event 11, phase 2 from event 14, and phase 3 from
	 * events 18 and 21. Each check is skipped once its slot is unlocked, so an unlock happens at
	 * most once.
	 */
	private static void evaluateAchievements(int phase) {
		if (phase == 0) {
			lives = retryCount;
			keys = animFrame;
			levelIndex = cursorX;
			level = cursorY;
			bonusCount = loopCount;
			if (!isSlotUnlocked(6)) {
				// 16383 is 2^14 - 1, so all 14 key bits 0 to 13 must be set.
				if ((lives & 16383) == 16383) unlockSlot(6);
			}
			if (!isSlotUnlocked(8)) {
				if ((activeCount & 11127) == 11127) unlockSlot(8);
			}
			if (!isSlotUnlocked(10)) {
				if (specialFourFlag) unlockSlot(10);
			}
			if (!isSlotUnlocked(12)) {
				// These counters rise once per qualifying phase-0 call and unlock at an exact
				// count; event 0 does not clear them, so progress carries across rounds.
				if (bossAlive && dirty && !hasKeyEvent && !hasFireEvent && !hasSpecialEvent) {
					brightness++;
					if (brightness == 5) unlockSlot(12);
				}
			}
			if (!isSlotUnlocked(14)) {
				if (bossAlive && !dirty && hasKeyEvent && !hasFireEvent && !hasSpecialEvent) {
					fruitChainCount++;
					if (fruitChainCount == 5) unlockSlot(14);
				}
			}
			if (!isSlotUnlocked(16)) {
				if (bossAlive && !dirty && !hasKeyEvent && hasFireEvent && !hasSpecialEvent) {
					pairChainCount++;
					if (pairChainCount == 3) unlockSlot(16);
				}
			}
			if (!isSlotUnlocked(18)) {
				if (streakThreeReached) unlockSlot(18);
			}
			if (!isSlotUnlocked(20)) {
				if (streakFourReached) unlockSlot(20);
			}
			if (!isSlotUnlocked(22)) {
				if (streakFiveReached) unlockSlot(22);
			}
			if (bossAlive && !isSlotUnlocked(24)) {
				if (eventSuccessCount == 0 && alertLevel == 19) unlockSlot(24);
			}
			if (bossAlive && !isSlotUnlocked(26)) {
				if (shortEventCount <= 12 && alertLevel == 2) unlockSlot(26);
			}
			if (bossAlive && !isSlotUnlocked(28)) {
				if (!hasSpecialEvent && alertLevel == 6) unlockSlot(28);
			}
			if (bossAlive && !isSlotUnlocked(34)) {
				if (alertLevel == 9) unlockSlot(34);
			}
			if (bossAlive && !isSlotUnlocked(36)) {
				if (!fullscreen && alertLevel == 9) unlockSlot(36);
			}
			if (!isSlotUnlocked(32)) {
				if (energy >= 200) unlockSlot(32);
			}
		}
		if (phase == 1) {
			if (!isSlotUnlocked(0)) {
				if (misfireCount >= 10) unlockSlot(0);
			}
		}
		if (phase == 2) {
			if (!isSlotUnlocked(2)) {
				if (playerAnim >= 8) unlockSlot(2);
			}
			if (!isSlotUnlocked(4)) {
				if (!failedFlag) unlockSlot(4);
			}
		}
		if (phase == 3) {
			if (!isSlotUnlocked(38)) {
				if (lateFlag) unlockSlot(38);
			}
			if (!isSlotUnlocked(30)) {
				// 14400000 ms is four hours of total play since animStartTime.
				if (MainCanvas.totalPlayTime - animStartTime >= 14400000L) unlockSlot(30);
			}
		}
	}

	/**
	 * Event 0 resets the per-round state and sets activeMask to coins, so only later unlocks count
	 * as new.
	 */
	private static void onEvent(int type, int firstParam, int secondParam) {
		switch (type) {
			case 0:
				shortEventCount = 0;
				eventSuccessCount = 0;
				activeCount = 0;
				dirty = false;
				hasKeyEvent = false;
				hasFireEvent = false;
				hasSpecialEvent = false;
				alertLevel = firstParam;
				activeMask = coins;
				retryCount = 0;
				animFrame = 0;
				cursorX = 0;
				cursorY = 0;
				loopCount = 0;
				bonusX = 0;
				streakThreeReached = false;
				streakFourReached = false;
				streakFiveReached = false;
				dirtyFlag = 0;
				specialFourFlag = false;
				break;
			case 1:
				// A first parameter of -1 sets bossAlive, which gates several phase-0 checks.
				bossAlive = (firstParam == -1);
				evaluateAchievements(0);
				break;
			case 2:
				bonusX = 0;
				break;
			case 3:
				// A parameter of 1 extends the streak in bonusX and adds to energy; any other
				// value counts in eventSuccessCount.
				if (firstParam == 1) {
					bonusX++;
					energy++;
				} else {
					eventSuccessCount++;
				}
				break;
			case 4:
				// The flags need an exact value, so event 4 must arrive while bonusX is 3, 4 or 5;
				// bonusY keeps the best streak seen.
				if (bonusX == 3) streakThreeReached = true;
				if (bonusX == 4) streakFourReached = true;
				if (bonusX == 5) streakFiveReached = true;
				if (bonusX > bonusY) bonusY = bonusX;
				break;
			case 5:
				int keyBit = 0;
				// secondParam 0 to 13 picks key bit 0 to 13; 3 sets the special flag, and 7, 10
				// and 12 set the fire flag instead of hasKeyEvent. Outside that range keyBit stays
				// 0, so bit 0 is still set below.
				switch (secondParam + 49) {
					case 49: hasKeyEvent = true; keyBit = 0; break;
					case 50: hasKeyEvent = true; keyBit = 1; break;
					case 51: hasKeyEvent = true; keyBit = 2; break;
					// dirtyFlag counts special presses and event 9 lowers it; reaching exactly 4
					// latches specialFourFlag.
					case 52: hasSpecialEvent = true; dirtyFlag++; if (dirtyFlag == 4) specialFourFlag = true; keyBit = 3; break;
					case 53: hasKeyEvent = true; keyBit = 4; break;
					case 54: hasKeyEvent = true; keyBit = 5; break;
					case 55: hasKeyEvent = true; keyBit = 6; break;
					case 56: hasFireEvent = true; keyBit = 7; break;
					case 57: hasKeyEvent = true; keyBit = 8; break;
					case 58: hasKeyEvent = true; keyBit = 9; break;
					case 59: hasFireEvent = true; keyBit = 10; break;
					case 60: hasKeyEvent = true; keyBit = 11; break;
					case 61: hasFireEvent = true; keyBit = 12; break;
					case 62: hasKeyEvent = true; keyBit = 13; break;
				}
				retryCount |= (1 << keyBit);
				activeCount |= (1 << keyBit);
				switch (firstParam) {
					case 0: animFrame |= (1 << keyBit); break;
					case 1: cursorX |= (1 << keyBit); break;
					case 2: loopCount |= (1 << keyBit); break;
					case 3: cursorY |= (1 << keyBit); break;
				}
				break;
			case 6:
				break;
			case 7:
				dirty = true;
				break;
			case 8:
				shortEventCount++;
				break;
			case 9:
				if (dirtyFlag > 0) dirtyFlag--;
				break;
			case 10:
				activeMask = coins;
				failedFlag = false;
				playerAnim = 0;
				misfireCount = 0;
				break;
			case 11:
				evaluateAchievements(1);
				break;
			case 12:
				misfireCount++;
				break;
			case 13:
				activeMask = coins;
				playerAnim = 0;
				break;
			case 14:
				evaluateAchievements(2);
				break;
			case 15:
				playerAnim++;
				break;
			case 16:
				failedFlag = true;
				break;
			case 18:
				evaluateAchievements(3);
				break;
			case 20:
				fullscreen = true;
				break;
			case 21:
				activeMask = coins;
				lateFlag = true;
				evaluateAchievements(3);
				break;
		}
	}

	/**
	 * Builds the text from entry 0x95 with the MIDlet version and the site name as arguments, then
	 * takes colorBuffer as the scroll colours.
	 */
	private static void showAboutScreen() {
		char[] url = "www.studio.example".toCharArray();
		int MARGIN = 4;
		int verticalPadding = 16;
		// The width left for text is the screen width minus the margin, the padding and the icon
		// width.
		int rowY = MainCanvas.iconWidth(MARGIN);
		int textWidth = MainCanvas.width - MARGIN - verticalPadding - rowY;

		// too wide for the screen: use the form with line breaks
		if (MainCanvas.textWidth(0, url, 0, url.length) > textWidth)
			url = "www.\\studio\\.example".toCharArray();
		MainCanvas.clearTextArgs();
		MainCanvas.loadText(0x95, false);
		MainCanvas.setTextArg(0, MainCanvas.getAppProperty("MIDlet-Version"));
		MainCanvas.setTextArg(1, url);
		composeText((char[]) null, -13312);
		SpriteAnimator.scrollColors = colorBuffer;
	}

	/**
	 * With start true, the text begins at the bottom clip edge (height - 18), and the first drawn
	 * frame sets the clock. With false, scrollY is kept and the clock restarts at now.
	 */
	private static void startScroll(boolean start) {
		SpriteAnimator.scrolling = true;
		if (start) {
			SpriteAnimator.scrollLastTime = 0;
			SpriteAnimator.scrollY = MainCanvas.height - 18;

		} else
			SpriteAnimator.scrollLastTime = System.currentTimeMillis();
		showAboutScreen();
		layoutScrollText(MainCanvas.getText(-2), 2, 524288);
		MainCanvas.refresh();
	}

	private static void stopScroll() {
		SpriteAnimator.scrolling = false;
		SpriteAnimator.scrollLastTime = 0;
		SpriteAnimator.scrollColors = null;

	}

	private static boolean isIdle() {
		return !SpriteAnimator.scrolling;
	}

	// Plays sound 23 on the current channel while the other channels' volumes are saved, then restores them.
	private static void runDeviceCheck(boolean runNow) {
		{
			// The scroll is marked for a rebuild on the next mode-5 frame, whichever way runNow is
			// set.
			SpriteAnimator.scrollResumePending = true;
			if (runNow) {
				SpriteAnimator.checkDeferred = false;
				int savedSlot = MainCanvas.getSoundChannel();
				int savedSound = MainCanvas.selectedChannel;
				// Volumes of all 16 channels except the sound's own are read by selecting each
				// channel in turn.
				int[] list = new int[16];
				for (int i = 0; i < 16; i++)
					if (i != savedSlot) {
						MainCanvas.selectedChannel = i;
						list[i] = MainCanvas.getChannelVolume();
					}
				MainCanvas.playSound(23, false, savedSlot, false);
				// Blocks the caller until the sound stops; an exception from the wait is ignored,
				// and the loop checks again.
				do {
					try {
						MainCanvas.waitForSound(savedSlot, 1);
					} catch (Exception e) {
					}
				} while (MainCanvas.isSoundPlaying(savedSlot));
				for (int i = 0; i < list.length; i++)
					if (i != savedSlot) {
						MainCanvas.setChannelVolume(list[i]);
					}
				// Restores the channel that was selected before the check.
				MainCanvas.selectedChannel = savedSound;
				SpriteAnimator.checkDeferred = false;
			} else
				SpriteAnimator.checkDeferred = true;
		}
	}

	public static final boolean isAtMost(int length, int height) {
		return length <= height;
	}

	/**
	 * A portrait or square screen gives the height, and a landscape screen gives the width.
	 */
	private static int longerSide() {
		return isAtMost(MainCanvas.width, MainCanvas.height) ? MainCanvas.height : MainCanvas.width;
	}

	private static int shorterSide() {
		return isAtMost(MainCanvas.width, MainCanvas.height) ? MainCanvas.width : MainCanvas.height;
	}

	/**
	 * Reacts to events 10 and 11: event 10 requests the title scroll and defers the device check,
	 * event 11 requests the footer or asks the game screen to pause.
	 */
	public static final void checkStateTransition() {

		// && binds tighter than ||, so the finished check applies only to mode 7.
		if (MainCanvas.lastEvent == 10 && (MainCanvas.mode == 6 || MainCanvas.mode == 7
				&& !GameScreen.finished || MainCanvas.mode == 5)) {

			// While active is set, event 10 neither requests the title scroll nor defers the
			// device check.
			if (!active) {

				SpriteAnimator.titleScrollRequested = true;
				runDeviceCheck(false);
			}

		}
		if (MainCanvas.lastEvent == 11 && MainCanvas.mode == 6) {

			// With autoRepeat set, event 11 requests the footer; otherwise a pause is requested
			// only when the game screen is idle, in phase 3 and unlocked.
			if (autoRepeat)
				footerRequested = true;
			else if (!GameScreen.isBusy() && GameScreen.phase == 3
					&& !GameScreen.locked)
				GameScreen.pauseRequested = true;
		}

	}

	/**
	 * Each bit of phase drops a group of cached images, and several bits clear the same background
	 * field. System.gc then runs so the dropped images can be reclaimed.
	 */
	private static void releaseImages(int phase) {
		if ((phase & 4) != 0)
			background = null;
		if ((phase & 256) != 0)
			background = null;
		if ((phase & 512) != 0)
			background = null;
		if ((phase & 16) != 0)
			logoImage = null;
		if ((phase & 8) != 0)
			pointerImage = null;
		if ((phase & 2048) != 0)
			overlayImage = null;
		if ((phase & 32) != 0) {
			groundEdge = null;
			buttonImage = null;
		}
		if ((phase & 128) != 0) {
			backgroundImage = null;

		}
		System.gc();

	}

	// Ids below 44 are sound effects (cached if preloaded), the rest are music tracks.
	public static byte[] loadSoundClip(int id) {
		// Only the low 8 bits select the clip; for example, id 300 gives 44, which is entry 0 of
		// /m.bin.
		int instrument = (id) & 255;
		if (instrument < 44) {
			if (soundClips != null && soundClips[instrument] != null)
				return soundClips[instrument];
			byte[] loadedTrack = MainCanvas.readArchiveEntry("/sfx.bin", instrument);
			return loadedTrack;
		} else {
			byte[] loadedTrack = MainCanvas.readArchiveEntry("/m.bin", instrument - 44);
			return loadedTrack;
		}

	}

	public static final void loadSoundClips() {

		soundClips = new byte[44][];
		// Sound is switched off and the loading mode set while the archive is open, and both are
		// restored afterwards.
		boolean savedFlag = MainCanvas.soundEnabled;
		MainCanvas.soundEnabled = false;
		MainCanvas.setLoadingMode(2);
		MainCanvas.openArchive("/sfx.bin");
		for (int i = 0; i < 44; i++) {
			// only the slots in this mask are preloaded
			if ((1L << i & 0xfc00000000L) == 0L)
				continue;

			// A -1 entry or an empty clip leaves the slot null, so loadSoundClip falls back to the
			// archive for it.
			int clipId = colorPalette[i];
			if (clipId == -1)
				continue;
			byte[] wave = loadSoundClip(clipId);
			if (wave == null || wave.length == 0)
				continue;
			soundClips[i] = wave;

		}

		MainCanvas.closeArchive();
		MainCanvas.setLoadingMode(-1);
		MainCanvas.soundEnabled = savedFlag;

	}

	public static final Image passThroughImage(final Image image) {
		return image;
	}

	/**
	 * Reads from the MIDlet's class resources; getResourceAsStream gives null when the file is
	 * absent.
	 */
	public static final InputStream openResource(String filename) {
		return MainCanvas.midlet.getClass().getResourceAsStream(filename);

	}

	public static DataInputStream openTableStream() {

		// Entry 0 of /t.bin; entry 1 is read by loadTableOne, and entries from 2 up hold the
		// levels.
		DataInputStream openTab = MainCanvas.openArchiveStream("/t.bin", 0);

		return openTab;
	}

	public static void loadTableOne() {
		DataInputStream openTab = MainCanvas.openArchiveStream("/t.bin", 1);
		MainCanvas.loadTable(openTab);

	}

	public static int getDefaultItem() {
		// prepareLevel is called before defItem is read; loadLevel is where defItem is set.
		prepareLevel();
		return defItem;
	}

	public static void loadLevel(int i) {
		// Level i is entry i + 2 of /t.bin, after the two fixed entries. getText and readInt run
		// only after loadTable, since they read from that table.
		DataInputStream unit = MainCanvas.openArchiveStream("/t.bin", i + 2);
		MainCanvas.loadTable(unit);
		titleText = MainCanvas.getText(144);
		defItem = MainCanvas.readInt();
		// The overlay is reloaded only when an overlay image is already held.
		if (overlayImage != null) {
			overlayImage = MainCanvas.loadImage(String.valueOf(MainCanvas.getStringParam(0)), MainCanvas.getIntParam(0), 0, 0);
		}
	}
}
