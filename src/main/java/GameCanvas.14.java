import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas that keeps all of its state in static fields. A gameState of 2 means "use
 * effectiveMode", so both update and paint switch on the resolved mode.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private static int frameCount;

    private static int auxCounter;

    private static short[] slotMasks;

    private static short[] slotObjects;

    private static short[] slotCodes;

    private static int focusEntity;

    private static int hoverObject;

    private static int focusOffset;

    private static int cursorColumn;

    private static int cursorX2;

    private static short[] trackSlots;

    private static int pendingObject;

    private static int pendingAction;

    private static int targetId;

    private static int renderFrame;

    private static char[][] textLines;

    private static int[] aiBuffer;

    private static int idleFrames = 0;

    private static int[] tileColorsA = {2698293, 3156530, 2831909, 5448453};

    private static int slotCount = 0;

    private static int currentLevel;

    private static int[] entityX = new int[50];

    private static int[] barHeights = new int[4];

    private static int cursorRow;

    private static int columnCount;

    private static int hintState = -1;

    private static int lowerBarState = -1;

    private static boolean dirty = false;

    private static int columnCount2;

    private static int clipY = 0;

    private static int activeKey = -1;

    private static boolean dirty2 = false;

    private static int loadGeneration;

    private static int budget = 1224;

    private static int animationStep;

    private static Image backgroundImage2;

    private static long[] cacheStamps = new long[373];

    private static short cursorId;

    private static short cardId;

    private static Image backgroundImage3;

    private static Image spriteSheet;

    private static boolean needsRedraw;

    private static int offsetX;

    private static int offsetY;

    private static int playerX;

    private static int playerY;

    private static int clipOffsetX = 0;

    private static int clipOffsetY = 0;

    private static int cellOriginX;

    private static int cellOriginY;

    private static int levelDelay;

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
    private static int lastBestScore = 0;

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

    private static int boundsTop;

    private static int boundsRight = 0;

    private static boolean hasStreak3 = false;

    private static boolean hasStreak4 = false;

    private static boolean hasStreak5 = false;

    private static int shortPresses;

    private static int lastScoreClass;

    private static byte difficulty = 0;

    private static byte fontId2 = 0;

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

    private static int humidity;

    private static long animStart = 0L;

    private static boolean finished = false;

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

    private static int focusScreenX;

    private static int focusScreenY;

    private static int anchorX;

    private static int anchorY;

    private static boolean showFocus;

    private static boolean isShuffled;

    private static boolean isRepeating;

    private static boolean focusEnabled;

    private static int doorCount;

    private static int heldKey;

    private static int touchX2;

    private static int touchY2;

    private static int dialogActive;

    private static char[] charBuffer;

    private static boolean debugMode;

    private static int effectiveMode;

    private static int playingMusicIndex;

    private static int[] fontColors;

    private static GameCanvas instance;

    private static GameMidlet midlet;

    private static Display display;

    private static volatile int gameState;

    private static int nextState;

    private static volatile int pauseFlags;

    private static long lastFrameTime;

    private static long currentTime;

    private static Graphics screenGraphics;

    private static int screenWidth;

    private static int screenHeight;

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
            updateSprites();
            handled = true;
            break;

        case 6:
            if (showFocus && focusEnabled)
            {
                anchorX = getEntityField(focusEntity, 4);
                anchorY = getEntityField(focusEntity, 5);
            }
            updateGame(delta);
            paintScreen(true);
            advanceScene(delta);
            updateSprites();
            handled = true;
            break;

        case 7:
        {
            // In delegated mode with no active dialog the menu is not updated, and the frame
            // counts as not handled.
            boolean waiting = gameState == 2 && dialogActive == 0;
            if (!waiting)
                updateMenu(delta);
            updateSprites();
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
        if (touchX2 < 8)
            touchX2 = -16;
        else if (touchX2 > screenWidth - 8)
            touchX2 = screenWidth + 16;

        if (touchY2 < 8)
            touchY2 = -16;
        else if (touchY2 > screenHeight - 8)
            touchY2 = screenHeight + 16;

        int dx = touchX2 - focusScreenX;
        int dy = touchY2 - focusScreenY;

        if (showFocus && focusEnabled)
        {
            // Manhattan distance, or horizontal distance only when isShuffled is set. Within 4 px
            // of the focus point, any held key is let go.
            int distance = Math.abs(dx);
            if (!isShuffled)
                distance += Math.abs(dy);

            if (distance <= 4)
            {
                releaseHeldKey();
            }
            else if (heldKey == -3 && dx >= 0 || heldKey == -4 && dx <= 0 || heldKey == -1 && dy >= 0
                    || heldKey == -2 && dy <= 0 || heldKey == -9999)
            {
                int key;
                if ((key = keyForDelta(dx, dy, true)) != heldKey)
                {
                    if (heldKey != -9999)
                        instance.keyReleased(heldKey);
                    instance.keyPressed(key);
                    heldKey = key;
                }
                else
                {
                    releaseHeldKey();
                }
            }
            else
            {
                int entityX = getEntityField(focusEntity, 4);
                int entityY = getEntityField(focusEntity, 5);
                // The held key still points the right way. If the focused entity has not moved
                // since the anchor was taken, it counts as stuck.
                boolean stuck = anchorX == entityX && anchorY == entityY;
                if (isRepeating)
                    stuck = false;

                if (stuck)
                {
                    doorCount++;
                    int key;
                    if ((key = keyForDelta(dx, dy, true)) != heldKey)
                    {
                        if (heldKey != -9999)
                            instance.keyReleased(heldKey);
                        instance.keyPressed(key);
                        heldKey = key;
                    }
                    else if (doorCount > 3)
                    {
                        releaseHeldKey();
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
            releaseHeldKey();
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
                resetView();
                resetScreen(7);
                resetScreen(-1);
                isFirstRun = false;
                // Failures to open the request are ignored so that resume() still runs.
                try { ((MIDlet) midlet).platformRequest(appVersion); } catch (Exception ignored) {}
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
                // A negative length returns here. This skips the music restart, the HUD flag and
                // the menu toggle.
                if (pauseTime < 0L)
                    return;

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
        removeEffects(33554432);
        removeEffects(50331648);
        removeEffects(67108864);

        Graphics g = screenGraphics;

        switch (gameState == 2 ? effectiveMode : gameState)
        {

        case 0:
            if (animPhase == 100)
                paintTransition(g);
            break;

        case 3:
        {
            // Starts as an empty text. It is replaced only when flag 8 is set and infoText is
            // non-null.
            char[] loadText = new char[0];
            if ((pauseFlags & 8) != 0)
            {
                if (infoText != null)
                    loadText = infoText;
            }
            else
            {
                buildLevelText();
            }

            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);

            int[] layout = wrapText(loadText, '\0', screenWidth, screenHeight, 0, 2, true);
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

            updateTiles();

            if (finished)
            {
                if (inMenu)
                {
                    inMenu = false;
                    startLevel(false);
                }

                lastFrameTime = System.currentTimeMillis();
                int sy = humidity;

                int saved = pushClip(screenGraphics);
                // The scrolling text is clipped to a band 30 px in from the top and bottom.
                setClipAndSave(screenGraphics, 0, 30, screenWidth, screenHeight - 60);
                drawText(24, sy, 16711935, 1, charBuffer, lineLayout, colOffsets);
                popClip(screenGraphics, saved);

                if (animStart == 0L)
                    animStart = System.currentTimeMillis();

                // Scroll the text upward until it has fully passed
                if (-humidity > lineLayout[8])
                {
                    stopLevel();
                }
                else
                {
                    // Scrolls one pixel per 30 ms. For example, 90 ms since the last frame moves
                    // the text up 3 px.
                    humidity = (int) (humidity - (System.currentTimeMillis() - animStart) / 30L);
                    animStart = System.currentTimeMillis();
                }
            }

            if (animPhase == 100)
                paintTransition(g);

            if (needsPaint || exitRequested)
                drawHintBar();
            if (isLabelShown || isWet)
                drawLowerBar();
            break;

        case 6:
            if (!finished && animPhase != 100)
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
                        drawString(font, txt, 0, txt.length, aiBuffer[base + 2] - w / 2, aiBuffer[base + 3] - glyphSpan(font) + 1);
                    }
                }
            }

            updateTiles();

            if (animPhase != 100)
            {
                if (needsPaint || exitRequested)
                    drawHintBar();
                if (isLabelShown || isWet)
                    drawLowerBar();
            }

            if (dirty && !finished)
                updateCursor();

            if (animPhase == 100)
                paintTransition(g);
            break;

        case 7:
            // The frame is skipped while a transition (phase 100) has not finished.
            if (animDone || animPhase != 100)
                paintFrame();

            updateTiles();

            if (!animDone && animPhase == 100)
            {
                paintTransition(g);
                break;
            }

            if (needsPaint || exitRequested)
                drawHintBar();
            if (isLabelShown || isWet)
                drawLowerBar();
            break;

        case 8:
            paintTransition(g);
            if (animPhase == 100)
                paintTransition(g);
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
    private static int findFreeKeySlot()
    {
        if (lastBestScore != achievedMask)
            for (int i = 0; i < 20; i++)
            {
                // Only even ids 0, 2, ..., 38 are checked.
                int id = 0 + (i << 1);
                int bit;
                if (isFlagSet(id)
                        && ((bit = toBitIndex(id)) != -1
                        ? (lastBestScore & (1 << bit)) != 0
                        : false) == false)
                {
                    int bit2;
                    if ((bit2 = toBitIndex(id)) != -1)
                        lastBestScore |= 1 << bit2;
                    resetView();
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
            if (!isFlagSet(30) && currentTime - startTime2 >= 14400000L)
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
            // Per-level stats reset. lastBestScore is synced so that only achievements earned
            // after this point get reported.
            lastScoreClass = value;
            lastBestScore = achievedMask;
            gestureDY = 0;
            bitsA = 0;
            bitsB = 0;
            bitsC = 0;
            bitsD = 0;
            boundsTop = 0;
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
            boundsTop = 0;
            return;

        case 3:
            // Value 1 extends the streak and the session count. Any other value counts toward
            // boundsLeft.
            if (value == 1)
            {
                boundsTop++;
                lastSessionId++;
                return;
            }
            boundsLeft++;
            return;

        case 4:
            if (boundsTop == 3) hasStreak3 = true;
            if (boundsTop == 4) hasStreak4 = true;
            if (boundsTop == 5) hasStreak5 = true;
            if (boundsTop > boundsRight) boundsRight = boundsTop;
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
            lastBestScore = achievedMask;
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
            lastBestScore = achievedMask;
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
            lastBestScore = achievedMask;
            isRaining = true;
            break;

        default:
            return;
        }
        updateAchievements(3);
    }

}
