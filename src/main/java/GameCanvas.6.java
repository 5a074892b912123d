import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int activeCount2;
    private static int frameCount;
    private static short[] tileFlags;
    private static short[] cellTable;
    private static int cursorRow2;
    private static int bonus2;
    private static int lastKey = -1;
    private static int cursorX2;
    private static int cursor;
    private static int bufferRow;
    private static int bufferCol;
    private static int cursorId2;
    private static int colIndex;
    private static int cameraX3;
    private static int cameraY2;
    private static int cachedX2;
    private static int[] colorPalette = {2698293, 3156530, 2831909, 5448453};
    private static int[] palette = {1579319, 1966636, 1054222, 4857090};
    private static int[] activeIds = new int[50];
    private static boolean[] entityActive = new boolean[50];
    private static byte[] byteBuffer = new byte[100];
    private static boolean[] activeFlags;
    private static int[] entityX = new int[50];
    private static int[] itemKeys = new int[50];
    private static int[] barHeights = new int[4];
    private static int[] buttonPadding = new int[4];
    private static int combo;
    private static short[][] animations;
    private static int screenState = -1;
    private static int frameCounter = 0;
    private static long deadline = -1L;
    private static long endTime;
    private static boolean deadlineExtended;
    private static char[] textBuffer;
    private static int contentWidth;
    private static int columnCount2;
    private static int hudX;
    private static int cursorX;
    private static int cursorY;
    private static int[] messageLines;
    private static int[] messageColors;
    private static int activeSound = -1;
    private static long startTime;
    private static boolean blinkEnabled = false;
    private static int animationStep;
    private static char[] buttonGlyphs = {'\u00a6', '\u00ab', '\u00a7', '\u00aa'};
    private static int coinCount = 0;
    private static Image backgroundImage2;
    private static int[] bufferA;
    private static int[] bufferB;
    private static int bufferWidth;
    private static int bufferHeight;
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
    private static int lineHeight2;
    private static Image iconImage2;
    private static char[] charTilde = {'\u00aa'};
    private static char[] charBullet = {'\u00ab'};
    private static long frameDelta = -1L;
    private static int dialogActive;
    private static short[] constants;
    private static StringBuffer logBuffer;
    private static int clipped;
    private static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;

    private static void paintFrame() {
        if (factorTable != null) {
            Graphics saveGraphics = screenGraphics;
            // These four states render the scene into an offscreen image first, then post-process
            // it onto the real screen: 11 wave, 9 ripple, 21 heat tint, 8 grayscale. frameCounter
            // advances only here and in state 19, giving the effects their phase.
            if (screenState == 8 || screenState == 9 || screenState == 11 || screenState == 21) {
                bufferWidth = screenWidth;
                bufferHeight = screenHeight;
                backgroundImage2 = Image.createImage(screenWidth, screenHeight);
                screenGraphics = backgroundImage2.getGraphics();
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
                    screenGraphics.drawRGB(bufferB, 0, bufferWidth, 0, 0, bufferWidth, bufferHeight, false);
                }
                bufferA = null;
            }
            if ((coinCount == 0 || enabledFlags[3]) && !enabledFlags[1]) {
                addEffect(67108862, 0, 0, screenWidth, screenHeight);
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
                            drawBolt(gc, effect[3], 0, effect[1] - 8 + random(16), effect[2] + random(16), 5609983,
                                    12369904, 10, true);
                            // A drawn bolt may drop its flag here, but the hand-off below still
                            // runs and can give the flag back to it.
                            if (random(5) == 0) {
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
                                        if (pending && random(5) == 0) {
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
                                    byteBuffer[j << 1] = (byte) (random(effect[1]) - effect[1] / 2);
                                    byteBuffer[(j << 1) + 1] = (byte) (random(effect[2]) - effect[2] / 2);
                                }
                            }
                            break;
                        }
                    case 2:
                        hiScore = random(effect[1]) - effect[1] / 2;
                        deaths = random(effect[2]) - effect[2] / 2;
                        break;
                    case 3:
                        {
                            int chance = effect[3];
                            boolean fading = chance < 0;
                            if (fading) {
                                chance = -chance;
                            }
                            if (random(100) < chance) {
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
                            fillGradient(gc, effect[1] - (size >> 1), 0, size >> 1, effect[2], -1, -65536, 5, false);
                            fillGradient(gc, effect[1], 0, size >> 1, effect[2], -65536, -1, 5, false);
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
                            seedRandom(1, effect[3]);
                            for (int j = 0; j < 20; j++) {
                                int x = random(width) + effect[1];
                                int y = random(height) + effect[2] + (random(2) == 0 && effect[2] > 0 ? effect[2] / 2 : 0);
                                int length = 6 + random(6);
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
                            fillGradient(gc, effect[1] - size - size - (size << 2), effect[2] - 24 - size,
                                    (size << 2) + size + size << 1, size, -1, -65536, 5, true);
                            fillGradient(gc, effect[1] - size - size - (size << 2), effect[2] - 24,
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
                                    setEntityValue(id, 4, getEntityValue(id, 4) - offset);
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
        int lineH = lineHeight2;
        int itemH = lineH + 2 + 1;
        int statusRows = inactive > 2 ? 2 : 1;
        int areaH = itemH * statusRows + 8;
        int textH = fontHeight(1) + fontSpacing(1);
        int itemLineH = textH + 4;
        // Shift binds after subtraction, so this centres the bar vertically in the item line.
        int barY = itemH - itemLineH >> 1;
        int itemSizes = barY + (itemLineH - textH >> 1);
        int messageMaxChars = screenWidth - 6;
        // Pixel width of one slot: the bar width minus margins, halved. A 240-pixel screen gives
        // 112.
        int itemMaxChars = (messageMaxChars - 4 - 6) / 2;
        int barMaxChar = measureString(1, "00000");
        if (dialogActive == -1) {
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
                addEffect(67108859, 1, 1, screenWidth - 2, lineH * 5 / 4);
            }
            setFontColor(0, -9852928);
            setClipAndSave(gc, 5, 0, screenWidth - 10, 1000);
            drawColoredText((screenWidth - contentWidth >> 1) + columnCount2, 2, 16711935, 0, textBuffer, messageLines, messageColors);
            long t = System.currentTimeMillis();
            // A scrolling message is cleared only after its first pass, even if the deadline has
            // already passed.
            if (deadline > 0L && t > deadline && !deadlineExtended) {
                clearMessage();
            }
            int movement = (int)(t - endTime);
            if (hudX != 0 && movement > 20) {
                // Advances one pixel per 20 ms. endTime moves only once more than 20 ms have
                // passed, so shorter frames accumulate instead of being lost; 45 ms gives 2
                // pixels.
                columnCount2 += hudX * movement / 20;
                if (hudX < 0 && columnCount2 < cursorY || hudX > 0 && columnCount2 > cursorX) {
                    deadlineExtended = false;
                    hudX = -hudX;
                }
                endTime = t;
            }
        }
        if (blinkEnabled) {
            int selectBoxSize = (fontHeight(0) + fontSpacing(0)) * 3 / 2;
            int selectBoxX = screenWidth - selectBoxSize >> 1;
            int selectBoxY = screenHeight - selectBoxSize >> 1;
            int selectSpacing = charWidth(0, buttonGlyphs[animationStep], false);
            paintTiles(gc, 0, 0, selectBoxX, selectBoxY, selectBoxSize, selectBoxSize);
            addEffect(67108859, selectBoxX, selectBoxY, selectBoxSize, selectBoxSize);
            int selectArrowWidth = charWidth(0, charTilde[0], false);
            int selectArrowY = selectBoxY + (selectBoxSize - fontHeight(0)) / 2;
            // The arrows sit a quarter glyph width outside the box on each side.
            int leftArrowX = selectBoxX - selectArrowWidth * 5 / 4;
            addEffect(67108861, leftArrowX, selectArrowY, selectArrowWidth, fontHeight(0) + 2);
            setFontColor(0, 33476);
            drawText(0, charTilde, 0, 1, leftArrowX, selectArrowY);
            int rightArrowX = selectBoxX + selectBoxSize + selectArrowWidth / 4;
            addEffect(67108860, rightArrowX, selectArrowY, selectArrowWidth, fontHeight(0) + 2);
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
        setDelay(textId, false);
    }

    private static void showItem(int itemId, int value, int mode) {
        if (mode == 1) {
            showItemImmediately(itemId, value);
            return;
        }
        setScreenState(itemId, value, 0);
    }

    private static void startMessage(int textId, int duration) {
        resetText(textId);
        initMessage(duration);
    }

    private static void initMessage(int duration) {
        textBuffer = extractColorRuns(getText(-2), -9852928);
        messageLines = layoutLines(textBuffer, '\0', Integer.MAX_VALUE, fontHeight(0), 0, 0, false);
        contentWidth = measureText(0, textBuffer, 0, textBuffer.length);
        if (contentWidth < screenWidth - 10) {
            cursorX = 0;
            cursorY = 0;
            hudX = 0;
            columnCount2 = 0;
            deadlineExtended = false;
        } else {
            // Text is wider than the bar: scroll it back and forth
            int contentWidthDiff = screenWidth - contentWidth;
            // The text starts just past the right edge and turns when it is just past the left
            // edge. With width 240 and text 400, the centring term is -80, columnCount2 starts at
            // 320 (draw x 240) and cursorY is -320 (draw x -400).
            cursorX = columnCount2 = -(contentWidthDiff >> 1) + screenWidth;
            cursorY = columnCount2 - contentWidth - screenWidth;
            hudX = -1;
            // Keeps the message from expiring before one full scroll pass; the paint loop clears
            // this flag at the first bounce.
            deadlineExtended = true;
            endTime = System.currentTimeMillis();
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
        // The time elapsed since the last call reduces activeSound, which is clamped at 0; the
        // timer restarts on every call.
        if ((activeSound -= getSpriteValue((int)(System.currentTimeMillis() - startTime), 60, 8)) < 0) {
            activeSound = 0;
        }
        startTime = System.currentTimeMillis();
    }

    private static void stub() {}
}
