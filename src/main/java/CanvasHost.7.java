/*
 * Hosts a full-screen MIDP canvas and the one game-loop thread that drives it. run() makes the
 * canvas current, waits for a usable size and measures the timer granularity. Each frame it then
 * dispatches on frameTicks to SpriteAnimator, repaints synchronously, sleeps out the rest of
 * FRAME_DELAY and applies any pending state change. Platform callbacks only set bits in
 * repaintFlags and record timestamps; the loop reacts to them in computeFrameDelay, which blocks
 * in waitForResume. paint() draws only while repaintCanvas holds it open. Static text helpers wrap
 * text into an int layout (17 header entries plus one entry per line), page through it and draw
 * pages with colour runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class CanvasHost extends Canvas implements Runnable {

    /* ========== Tunables & constants ========== */
    private static final int FRAME_DELAY        = 50;          // ms
    /**
     * Polling interval used by waitForResume while it blocks.
     */
    private static final int PAUSE_DELAY        = 200;         // ms

    /* ========== Shared tables ========== */
    public static int sharedValue = 0;
    private static byte[] byteData;
    private static int[] dataTable;
    private static int[] indexTable;
    private static int[] emptyTable = new int[0];
    private static int[] offsetTable;
    private static int[] lengthTable;
    private static int[] valueTable;
    private static boolean enabledFlag;
    public static int auxValue;
    public static int auxCount;
    private static int[] tempTable;
    private static int[] scratchTable;
    private static int[] extraTable;
    public static int auxWidth;
    public static int[] fontMetrics;
    public static byte[] byteBuffer;

    /* ======  clip saved at the start of paint()  ====== */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * paint() clears the first ten entries on every call, so this array must hold at least ten
     * elements before the first paint.
     */
    private static boolean[] clipInUse;

    /* ======  text layout  ====== */
    private static int lineStartOffset;
    private static int wordExtraSpacing;
    /**
     * Only element 0 is drawn, after a line that wrapText flagged as truncated.
     */
    private static char[] ellipsisChars;
    /**
     * drawWrappedText casts each entry to byte, so only the signed low 8 bits add to the gap
     * between colour segments.
     */
    private static short[] fontSpacing;
    public static int[] fontColors;
    public static int[] fontFlags;
    private static char[] numberChars;
    /**
     * Used when drawWrappedText gets no colour runs; it is overwritten on each such call with one
     * run covering the whole text, so it needs at least two elements.
     */
    private static int[] defaultColorRuns;

    /* ========== Application objects ========== */
    public static CanvasHost  currentApp;
    public static MainMidlet  midletInstance;
    private static  Display   display;
    public static volatile Thread gameThread;

    /* ======  state & flags  ====== */
    public static volatile int   frameTicks;          // current state
    public static        int     lastTick;            // previous state
    public static        int     nextTick;            // pending state, -1 = none
    public static        boolean isPlatformFalling;   // set to leave the main loop and exit

    /**
     * Bit set of the REPAINT_* values, written only through changeFlags so that platform callbacks
     * and the game thread do not lose each other's updates.
     */
    public static volatile int   repaintFlags;
    /**
     * Together with lastShowTime, decides in waitForResume whether the last show came after the
     * last hide.
     */
    private static volatile long    lastHideTime;
    private static volatile long    lastShowTime;
    private static final int     REPAINT_HIDDEN   = 1;
    private static final int     REPAINT_SHOWN    = 2;
    private static final int     REPAINT_PAUSED   = 4;
    private static final int     REPAINT_TOO_BIG  = 8;

    /* ======  timing  ====== */
    private static        int      idleTime;              // measured timer granularity
    public static         long     startTime;
    public static         long     totalTime;
    public static         long     pauseTime;
    private static final int     CALIBRATE_LOOPS  = 8;

    /* ======  canvas & graphics  ====== */
    private static volatile boolean exitFlag;             // blocks paint() outside repaintCanvas()
    /**
     * Lets repaintCanvas return at once when it is reached from code running under paint().
     */
    private static volatile boolean inPaint;
    public  static         Graphics graphics;             // current graphics
    public  static int gWidth, gHeight;
    private static         Image    dbImage;              // full-screen overlay image
    public static boolean overlayDisabled;
    public  static int     offsetX, offsetY;              // overlay position
    public static         int paintMode;

    /* ======  input ====== */
    private static volatile int lastKey;
    public  static volatile int currentState;             // mapped action of the held key
    public  static volatile int lastRawKey;
    public  static volatile int gameState;                // mapped action of the last press
    public  static volatile boolean keyCurrentlyDown;
    public static boolean isE71;                          // vibration enabled
    /**
     * Fixed-point factor in 1/1024 units, adjusted by sleepAdjusted whenever a measured sleep
     * differs from the request.
     */
    private static int sleepScale = 1024;                 // sleep calibration, 1024 = 1.0

    public static final void setFontColor(int font, int color) {
        fontColors[font] = color;
    }

    /**
     * Copies the string into a char array and measures all of it with textWidth.
     */
    public static final int stringWidth(int font, String text) {
        char[] chars = text.toCharArray();
        return textWidth(font, chars, 0, chars.length);
    }

    /** Draws an integer, right aligned in the given number of digits (-1 = as many as needed). */
    private static void drawNumber(int reserved, int value, int digits, int x, int y, boolean reservedFlag, boolean reservedOption) {
        int negative;
        // The sign is kept aside and the magnitude formatted; for Integer.MIN_VALUE the negation
        // stays negative.
        if ((negative = value < 0 ? 1 : 0) != 0) {
            value = -value;
        }
        // Counts the digits of the magnitude; the do-while gives 0 one digit, and 305 gives 3. A
        // negative rest, which only Integer.MIN_VALUE produces, ends the count at once with zero
        // digits.
        if (digits == -1) {
            int rest = value;
            digits = 0;
            do {
                if (rest < 0) {
                    break;
                }
                digits++;
            } while ((rest /= 10) != 0);
        }
        int length = digits + (negative != 0 ? 1 : 0);
        // The buffer is reused and only grows.
        if (numberChars == null || numberChars.length < length) {
            numberChars = new char[length];
        }
        // Digits are filled from the right, and once the value is exhausted the left positions
        // become spaces. For example, 42 with 4 digits gives "  42". A digit count that is too
        // small keeps only the low digits, so 1234 with 2 gives "34".
        for (int k = length - 1; k >= 0; k--) {
            numberChars[k] = '0';
            numberChars[k] += value % 10;
            if (value == 0 && k < length - 1) {
                numberChars[k] = ' ';
            }
            value /= 10;
        }
        // Overwrites the leftmost position, so -7 with 3 digits reads "-  7".
        if (negative != 0) {
            numberChars[0] = negative != 0 ? '-' : '+';
        }
        // Always draws with font 0; the reserved parameters are not read.
        drawChars(0, numberChars, 0, length, x, y);
    }

    /**
     * Splits text into lines and pages. The result holds a 17-entry header
     * (line count, lines per page, page state, sizes, font) followed by one
     * entry per line: start << 16 | length, bit 15 marking a truncated line.
     */
    public static final int[] wrapText(char[] text, char unusedChar, int maxWidth, int maxHeight, int font, int lineSpacing, boolean parseControls) {
        // Stores and paints the overlay image for constant 4 while the layout work runs, so paint
        // shows it instead of the frame until it is cleared below.
        setOverlayImage(4);
        int lineLength = text.length;
        int lineCount = 0;
        int widest = 0;
        // At most 100 lines are laid out; any text after them is not reached.
        int[] lines = new int[100];
        int charW;
        // The width of 'i' serves as the narrow-character estimate, so maxChars bounds how many
        // characters a line scan looks at. For example, maxWidth 120 with a 3 px 'i' scans up to
        // 40 characters.
        if ((charW = charWidth(font, 'i', true)) <= 0) {
            charW = 2;
        }
        int maxChars = Math.max(maxWidth / charW, 1);
        int start = 0;
        int total = text.length;
        for (; lineLength >= 0 && lineCount < 100; lineCount++) {
            int width = 0;
            int skip = 0;
            lineLength = Math.min(maxChars, total - start);
            int fitEnd = -1;
            int textEnd = -1;
            int pageBreak = -1;
            int lineBreak = -1;
            int lastSpace = -1;
            int truncated = 0;
            if (lineLength <= 0) {
                break;
            }
            // fitEnd becomes k+1 while the width of the characters before k still fits. Once the
            // width has overflowed and a space has been seen, the scan stops. A backslash ends the
            // scan as a forced line break, and '~' or '_' mark a page break.
            for (int k = 0; k < lineLength && textEnd == -1 && lineBreak == -1; k++) {
                if (width <= maxWidth) {
                    fitEnd = k + 1;
                } else if (lastSpace >= 0) {
                    break;
                }
                char ch;
                if ((ch = text[start + k]) == ' ') {
                    lastSpace = k;
                } else if (parseControls) {
                    // Control characters are only recognised when parseControls is true.
                    if (lineBreak == -1 && ch == '\\') {
                        lineBreak = k;
                    } else if (pageBreak == -1 && ch == '~') {
                        pageBreak = k;
                    } else if (pageBreak == -1 && ch == '_') {
                        pageBreak = k;
                    } else if (textEnd == -1 && k == lineLength - 1 && start + lineLength == text.length) {
                        textEnd = k + 1;
                    } else if (ch == '|') {
                        // '|' is a non-breaking space
                        text[start + k] = ' ';
                        ch = ' ';
                    }
                }
                width += charWidth(font, ch, true);
            }
            // The earliest of the forced line break, the text end and the page break sets the line
            // length. skip=1 then drops the control character from the start of the next line,
            // while the character stays in the text, where nextPage and drawWrappedText look for
            // '~' and '_'.
            if (lineBreak >= 0 && lineBreak < lineLength || textEnd >= 0 && textEnd < lineLength || pageBreak >= 0 && pageBreak < lineLength) {
                if (lineBreak >= 0 && lineBreak < lineLength) {
                    lineLength = lineBreak;
                }
                if (textEnd >= 0 && textEnd < lineLength) {
                    lineLength = textEnd;
                }
                if (pageBreak >= 0 && pageBreak < lineLength) {
                    lineLength = pageBreak;
                }
                skip = 1;
            } else if (width > maxWidth && lastSpace >= 0) {
                lineLength = lastSpace;
                skip = 1;
            }
            // When no break point fits, the line is cut three characters before fitEnd and
            // flagged. skip=0 makes the next line resume at the cut, and the drawer appends
            // ellipsisChars[0]. For example, fitEnd 10 keeps 7 characters.
            if (fitEnd < lineLength) {
                lineLength = fitEnd - 3;
                skip = 0;
                truncated = 1;
            }
            int lineWidth;
            if ((lineWidth = textWidth(font, text, start, lineLength)) > widest) {
                widest = lineWidth;
            }
            // Packs start into the high 16 bits, the length into the low 15 bits and the
            // truncation flag into bit 15. For example, start 40 and length 12 give 2621452, so
            // starts must stay below 32768.
            lines[lineCount] = (start << 16) + lineLength + (truncated != 0 ? 32768 : 0);
            start += lineLength + skip;
        }
        // Header entries: [0] line count, [1] lines per page, [2] lines on the current page, [3]
        // first line of the current page (-1 before any), [4] next line, [5] width, [6] total
        // height, [7] current page height, [8] tallest page height, [10] page counter, [11]/[12]
        // quotient and remainder of the page height per line, [13] font, [14] start offset plus
        // word spacing, [15] line spacing and [16] maximum width.
        int[] layout = new int[lineCount + 17];
        int lineHeight = getFontHeight(font) + lineSpacing;
        // For example, maxHeight 100 with font height 12 and spacing 2 gives 7 lines per page.
        int linesPerPage = maxHeight / lineHeight;
        layout[0] = lineCount;
        layout[15] = lineSpacing;
        layout[1] = linesPerPage;
        layout[3] = -1;
        layout[4] = 0;
        layout[5] = widest;
        layout[6] = lineCount * lineHeight;
        layout[16] = maxWidth;
        if (lineCount > 0) {
            // For example, 7 lines of 14 px spread over 20 lines gives 98/20 = 4 with a remainder
            // of 18; with no lines both entries stay 0.
            layout[11] = linesPerPage * lineHeight / lineCount;
            layout[12] = linesPerPage * lineHeight % lineCount;
        }
        layout[10] = -1;
        layout[9] = 0;
        layout[13] = font;
        System.arraycopy(lines, 0, layout, 17, lineCount);
        layout[8] = 0;
        // walk all pages once to find the tallest one
        while (!isLastPage(layout)) {
            nextPage(text, layout);
            if (layout[8] < layout[7]) {
                layout[8] = layout[7];
            }
        }
        // isLastPage is true at this point, so this call wraps to the start and leaves the first
        // page current in the returned layout.
        nextPage(text, layout);
        // Clears the overlay image that was set at the start.
        setOverlayImage(-1);
        return layout;
    }

    /** Lays the pages out again up to the page that was current. */
    public static final void restorePage(char[] text, int[] layout) {
        // -1 means nothing laid out yet and 0 means the first page, so there is nothing to replay.
        if (layout[3] <= 0) {
            return;
        }
        int target = layout[3];
        layout[3] = -1;
        layout[4] = 0;
        // Replays nextPage from the first line and stops once a page has been laid out whose end,
        // [4], reaches the saved first line.
        while (layout[4] < target || layout[3] == -1) {
            nextPage(text, layout);
        }
    }

    /** Advances the layout to its next page, wrapping to the first one after the last. */
    public static final void nextPage(char[] text, int[] layout) {
        if (isLastPage(layout)) {
            layout[3] = -1;
            layout[4] = 0;
        }
        int first = layout[3] = layout[4];
        int count;
        // The last page may hold fewer lines than [1].
        if ((count = layout[1]) > layout[0] - first) {
            count = layout[0] - first;
        }
        int shown = 0;
        int words = 0;
        // The word count below adds wordExtraSpacing once per word on the page on top of the base
        // offset.
        layout[14] = lineStartOffset;
        int pageWidth = 0;
        while (shown < count) {
            int entry = first + 17 + shown;
            int lineStart = layout[entry] >>> 16;
            int lineLength = layout[entry] & 0x7fff;
            int wordStart = lineStart;
            pageWidth = layout[16];
            int lineWidth;
            if ((lineWidth = textWidth(layout[13], text, lineStart, lineLength)) > pageWidth) {
                pageWidth = lineWidth;
            }
            // Counts runs of more than three characters between spaces. For example, "a big
            // elephant" has spaces at 1 and 5; the run from 1 to 5 counts and the 9-character tail
            // counts, giving 2.
            for (int k = lineStart; k < lineStart + lineLength; k++) {
                if (text[k] == ' ') {
                    if (k - wordStart > 3) {
                        words++;
                    }
                    wordStart = k;
                }
            }
            if (lineStart + lineLength - wordStart > 3) {
                words++;
            }
            shown++;
            // On the last line of the text there is no following character to test for a page
            // break.
            if (text.length <= lineStart + lineLength) {
                continue;
            }
            char next;
            // '_' resets the word count, and both '~' and '_' end the page early even if fewer
            // than [1] lines were taken.
            if ((next = text[lineStart + lineLength]) == '_') {
                words = 0;
            }
            if (next == '~' || next == '_') {
                break;
            }
        }
        layout[4] = first + shown;
        layout[2] = shown;
        layout[14] += words * wordExtraSpacing;
        // Page height is the number of lines shown times the font height plus line spacing.
        layout[7] = shown * (getFontHeight(layout[13]) + layout[15]);
        layout[5] = pageWidth;
        layout[10]++;
    }

    public static final boolean isLastPage(int[] layout) {
        // A null layout counts as finished, as does one whose next line index has reached the line
        // count.
        if (layout == null) {
            return true;
        }
        if (layout[4] >= layout[0]) {
            return true;
        }
        return false;
    }

    /** Draws the current page of a layout; colorRuns holds (start << 16 | length, color) pairs. */
    public static final void drawWrappedText(int x, int y, int reserved, int anchor, char[] text, int[] layout, int[] colorRuns) {
        if (layout == null) {
            // Without a layout, the text is wrapped again on every call, at screen width with 1000
            // px height, font 0, spacing 2 and control characters parsed.
            layout = wrapText(text, '\0', gWidth, 1000, 0, 2, true);
        }
        int font = layout[13];
        // The run colours overwrite this font's colour while drawing, so the caller's colour is
        // put back at the end.
        int savedColor = fontColors[font];
        if (colorRuns == null) {
            colorRuns = defaultColorRuns;
            // One run from 0 spanning the whole text, which assumes the length fits in 16 bits.
            colorRuns[0] = text.length;
            colorRuns[1] = fontColors[font];
        }
        int lineHeight = getFontHeight(font) + layout[15];
        // The current page must already be laid out ([3] >= 0), which wrapText ensures.
        int index = 17 + layout[3];
        int boxWidth = layout[5];
        // Bit 4 puts the right edge at x and bit 8 centres on x, using the page width in [5]. For
        // example, x 120 with width 100 and bit 8 gives 70. Bits 16 and 32 do the same vertically
        // with the page height in [7].
        switch (anchor & 0xc) {
            case 4:
                x -= layout[5];
                break;
            case 8:
                x -= layout[5] >> 1;
                break;
            default:
                break;
        }
        switch (anchor & 0x30) {
            case 16:
                y -= layout[7];
                break;
            case 32:
                y -= layout[7] >> 1;
                break;
            default:
                break;
        }
        // Bit 0x40 clamps the box to the screen horizontally and to the top edge only.
        if ((anchor & 0x40) != 0) {
            // keep the text box on screen
            int screenWidth = gWidth;
            if (x < 0) {
                x = 0;
            } else if (x + layout[5] > screenWidth) {
                x = screenWidth - layout[5];
            }
            if (y < 0) {
                y = 0;
            }
        }
        // Lines are drawn while they fit inside the current page height, which is the number of
        // lines nextPage put on the page.
        int bottom = layout[7] + y;
        int run = 0;
        int runEnd = (colorRuns[0] >>> 16) + (colorRuns[0] & 0xffff);
        while (index < layout.length && y + lineHeight <= bottom) {
            int indent = 0;
            int lineStart = layout[index] >>> 16;
            int lineLength = layout[index] & 0xffff;
            // Moves to the run that contains the line's start. The runs must be ordered by start
            // and reach the end of the text, or the index goes past the array.
            for (; lineStart > runEnd; runEnd = (colorRuns[run] >>> 16) + (colorRuns[run] & 0xffff)) {
                run += 2;
            }
            fontColors[font] = colorRuns[run + 1];
            int truncated = 0;
            // The 0xffff mask above kept the truncation bit; it is stripped here before measuring.
            if (lineLength >>> 15 == 1) {
                lineLength &= 0x7fff;
                truncated = 1;
            }
            int lineWidth = textWidth(font, text, lineStart, lineLength);
            // Bit 1 centres each line in the page width and bit 2 right-aligns it. For example, a
            // 60 px line in a 100 px box gets indent 20 when centred.
            switch (anchor & 3) {
                case 1:
                    indent = boxWidth - lineWidth >> 1;
                    break;
                case 2:
                    indent = boxWidth - lineWidth;
                    break;
                default:
                    break;
            }
            if (indent < 0) {
                indent = 0;
            }
            int advance = 0;
            // draw the parts of the line that lie in earlier color runs
            while (lineStart + lineLength > runEnd) {
                int segment;
                if ((segment = runEnd - lineStart) > 0) {
                    drawChars(font, text, lineStart, segment, x + indent + advance, y);
                    advance = advance + textWidth(font, text, lineStart, segment) + (byte) fontSpacing[font];
                    lineStart += segment;
                    lineLength -= segment;
                }
                run += 2;
                runEnd = (colorRuns[run] >>> 16) + (colorRuns[run] & 0xffff);
                fontColors[font] = colorRuns[run + 1];
            }
            drawChars(font, text, lineStart, lineLength, x + indent + advance, y);
            if (truncated != 0) {
                // Placed after the full line width measured before the split, so it follows the
                // last character.
                drawChars(font, ellipsisChars, 0, 1, x + indent + lineWidth, y);
            }
            y += lineHeight;
            index++;
            // Keeps [4] at the line after the last one drawn, so isLastPage tracks what has been
            // shown.
            layout[4] = index - 17;
            char next;
            // A '~' or '_' right after the line ends drawing of this page.
            if (text.length > lineStart + lineLength && ((next = text[lineStart + lineLength]) == '~' || next == '_')) {
                break;
            }
        }
        fontColors[font] = savedColor;
    }

    public CanvasHost(MIDlet app, Display disp) {
        // These statics are set here, so the canvas must be constructed before any static method
        // that uses currentApp or display.
        currentApp       = this;
        midletInstance   = (MainMidlet) app;
        display          = disp;

        frameTicks = 0;
        SpriteAnimator.handleCommand(0);
    }

    /*
     * ------------------------------------------------------------------------
     * Public API
     * ------------------------------------------------------------------------
     */

    /** Start / resume the game thread. */
    public final synchronized void startThread() {

        /* flag that we are re-entering from pause */
        if (frameTicks != 0) {
            // A nonzero state means the loop already ran, so this counts as a show. waitForResume
            // then waits 250 ms from now before resuming.
            changeFlags(REPAINT_SHOWN, 0);
            lastShowTime    = System.currentTimeMillis();
        }

        /* create thread the very first time */
        if (gameThread == null) {
            // Only one thread is created while gameThread is set; after stopThread clears it, a
            // new thread is started here.
            gameThread = new Thread(this);
            gameThread.start();
        }

        SpriteAnimator.handleCommand(1);
    }

    // ---------------------------------------------------------------------
    // MIDP life-cycle hooks
    // ---------------------------------------------------------------------

    /** Called by the platform when the canvas is hidden. */
    public final void hideNotify() {
        // Only records the hide; the game thread pauses when it next reaches computeFrameDelay.
        changeFlags(REPAINT_HIDDEN, 0);
        lastHideTime    = System.currentTimeMillis();
        SpriteAnimator.handleCommand(4);
        onSuspend();
    }

    /** Called by the platform when the canvas is shown again. */
    public final void showNotify() {
        changeFlags(REPAINT_SHOWN, 0);
        lastShowTime    = System.currentTimeMillis();
        SpriteAnimator.handleCommand(5);
    }

    /*
     * ------------------------------------------------------------------------
     *  Pause / resume internals
     * ------------------------------------------------------------------------
     */

    /** Pause the game from any thread. */
    public static final void pause() {
        // Sets the same hidden bit and timestamp as hideNotify, so the loop blocks at the next
        // frame boundary.
        changeFlags(REPAINT_HIDDEN, 0);
        lastHideTime    = System.currentTimeMillis();
        onSuspend();
        SpriteAnimator.handleCommand(2);
    }

    /** Makes the game loop thread end. */
    public static void stopThread() {
        // run() compares the current thread with this field, so clearing it ends the loop after
        // the current frame.
        gameThread = null;
        SpriteAnimator.handleCommand(3);
        onSuspend();
    }

    /**
     * Blocks while the application is hidden or the screen size is not
     * usable, and for 250 ms after it was shown again.
     *
     * @return true if the game was paused
     */
   public static boolean waitForResume() {

    // Guards against re-entry while a wait is already running, since repaintCanvas is called from
    // inside it.
    if (frameTicks == 3)                   // already paused
        return false;

    // Only the hidden, paused and too-big bits trigger a pause; a lone shown bit does not.
    if ((repaintFlags & (REPAINT_HIDDEN | REPAINT_PAUSED | REPAINT_TOO_BIG)) == 0)
        return false;                       // nothing changed

    /* enter paused state */
    SpriteAnimator.setSoundFlagsPaused(true);
    // Keeps the running state to restore, and 3 marks the pause for the checks above and in paint.
    int resumeTick = frameTicks;
    frameTicks     = 3;

    /* wait while the screen size is not accepted */
    while ((repaintFlags & REPAINT_TOO_BIG) != 0) {
        if (display.getCurrent() == currentApp)
           repaintCanvas();
        sleepAdjusted(PAUSE_DELAY);
    }

    if ((repaintFlags & REPAINT_HIDDEN) != 0)  {

        // Waits until a show has been seen with no later hide and 250 ms have passed since it. For
        // example, a hide followed by a show at t=5000 sets minTime to 5250, and the loop ends on
        // the first poll after 5250. A new hide resets minTime to 0 and the wait begins again.
        long minTime = 0;
        while (minTime == 0 || minTime > System.currentTimeMillis()
               || (repaintFlags & REPAINT_TOO_BIG) != 0)
        {
            if ((repaintFlags & REPAINT_HIDDEN) != 0) {
                changeFlags(0, REPAINT_HIDDEN);
                minTime     = 0;
            }
            if ((repaintFlags & REPAINT_SHOWN) != 0) {
                changeFlags(0, REPAINT_SHOWN);
                if (lastHideTime > lastShowTime)
                    minTime = 0;
                else
                    minTime = lastShowTime + 250;
            }
            if ((repaintFlags & REPAINT_TOO_BIG) != 0 &&
                display.getCurrent() == currentApp) {
               repaintCanvas();
            }
            sleepAdjusted(PAUSE_DELAY);
        }
    }

    /* restore */
    frameTicks = resumeTick;
    clearKeys();
    SpriteAnimator.setSoundFlagsPaused(false);

    startTime = System.currentTimeMillis();
    return true;
}

    /*
     * ------------------------------------------------------------------------
     *  Canvas geometry helpers
     * ------------------------------------------------------------------------
     */

    private static synchronized void changeFlags(int set, int clear) {
        // The set bits are applied before the clear bits, so a bit in both ends up cleared.
        repaintFlags = (repaintFlags | set) & ~clear;
    }

    private static void updateCanvasSize() {
        int w = currentApp.getWidth();
        int h = currentApp.getHeight();
        // A zero dimension is ignored, so gWidth and gHeight stay at their last nonzero values.
        if (w == 0 || h == 0)
            return;

        if (gWidth == w && gHeight == h)
            return;

        // The new size is stored even when it is flagged too big; waitForResume then blocks until
        // a later size is accepted.
        if (!SpriteAnimator.isAtMost(w, h))
            changeFlags(REPAINT_TOO_BIG, 0);
        else
            changeFlags(0, REPAINT_TOO_BIG);

        gWidth  = w;
        gHeight = h;
    }

    /*
     * ------------------------------------------------------------------------
     *  Thread entry
     * ------------------------------------------------------------------------
     */

    /** Main loop: runs one frame every FRAME_DELAY ms until the thread is replaced or exit is requested. */
    public final void run() {
        int delay = FRAME_DELAY;

        setFullScreenMode(true);
        /* make sure our canvas is actually displayed */
        while (display.getCurrent() != this) {
            display.setCurrent(this);
            try {
                Thread.sleep(20);
            } catch (Exception e) {}
        }

        setFullScreenMode(true);

        /* wait until the canvas reports its size */
        while (gWidth == 0 || gHeight == 0) {
            updateCanvasSize();
            try {
                Thread.sleep(100);
            } catch (Exception ex) {}
        }

        repaintCanvas();
        loadResources();

        /* measure the granularity of the system timer */
        idleTime = 0;
        // Each sample first waits for the clock to change, so it starts on a tick edge, then
        // measures the next step. The eight samples are summed and shifted right by 3 to average
        // them.
        for (int i = 0; i < CALIBRATE_LOOPS; i++) {
            long start = System.currentTimeMillis();
            long now;
            while ((now = System.currentTimeMillis()) == start) {
                Thread.yield();
            }
            int tick;
            while ((tick = (int) (System.currentTimeMillis() - now)) == 0) {
                Thread.yield();
            }
            idleTime += tick;
        }
        idleTime >>= 3;

        SpriteAnimator.handleCommand(7);
        // The loop ends when another thread replaces gameThread or isPlatformFalling is set.
        while (Thread.currentThread() == gameThread &&  !isPlatformFalling) {

            startTime = System.currentTimeMillis();

            switch (frameTicks) {
                case 0:
                    SpriteAnimator.initGame();
                    break;
                case 1:
                    SpriteAnimator.advanceState();
                    break;
                default:
                    SpriteAnimator.update(delay);
                    break;
            }
            repaintCanvas();

            // For example, a 30 ms frame sleeps 20 ms, and a frame over 50 ms still sleeps 1 ms.
            int toSleep = (int) (FRAME_DELAY - System.currentTimeMillis() + startTime);
            if (toSleep > 0) {
                sleepAdjusted(toSleep);
            } else {
                sleepAdjusted(1);
            }

            // The measured time includes the sleep and is passed to update on the next frame;
            // after a pause it becomes FRAME_DELAY.
            delay = computeFrameDelay((int) (System.currentTimeMillis() - startTime));

            // Deferred state changes take effect here, before the next dispatch.
            applyNextState();
        }

        SpriteAnimator.handleCommand(8);

        // A stop through stopThread ends the thread without asking the MIDlet to exit.
        if (isPlatformFalling)
           midletInstance.exitRequested();
    }

    /*
     * ------------------------------------------------------------------------
     *  Game-state transitions
     * ------------------------------------------------------------------------
     */

    /** Requests a state change, applied now or at the end of the current frame. */
    public static final void setNextState(int newState, boolean nextState) {
        // With nextState false, the change waits until the end of the current frame in run().
        nextTick = newState;
        if (nextState)
           applyNextState();
    }

    /** Applies a pending state change. */
    private static void applyNextState() {
        // lastTick is updated even when the new state equals the current one, but the change
        // callback runs only on a real change.
        if (nextTick >= 0) {
            lastTick   = frameTicks;
            frameTicks = nextTick;
            nextTick   = -1;
            if (lastTick != frameTicks)
               SpriteAnimator.onStateChanged();
       }
    }

   public static final void resetFrameTime() {
        startTime   = System.currentTimeMillis();
    }

    /** Adds the frame time to the counters and handles pausing; -1 measures the time since the frame start. */
   public static final int computeFrameDelay(int delay) {
        // -1 measures from startTime as set at the start of the frame or by resetFrameTime.
        if (delay == -1)
            delay = (int) (System.currentTimeMillis() - startTime);
        pauseTime += (long) delay;
        totalTime += (long) delay;
        // After a pause the long blocked interval is replaced by one frame period.
        if (waitForResume())
            delay = FRAME_DELAY;
        return delay;
    }

    /*
     * ------------------------------------------------------------------------
     *  Self-calibrating sleep
     * ------------------------------------------------------------------------
     */
    public static final int sleepAdjusted(int milis) {
        long start = System.currentTimeMillis();

        // Scales the request and adds 1 ms. For example, 50 ms at scale 1024 sleeps 51 ms.
        int value = (milis * sleepScale >> 10) + 1;
        try {
            Thread.sleep(value);
        } catch (Exception ex) {}

        int ms = (int)(System.currentTimeMillis() - start);

        // Recalibrates only when the request is above the timer granularity and the measured time
        // is more than twice it. For example, asking 51 and measuring 60 gives scale 870, and the
        // next 50 ms request sleeps 43. If the clock did not advance, the requested value is
        // returned.
        if (ms > 0) {
            if (value > idleTime && ms > idleTime << 1)
                sleepScale = value * 1024 / ms;
        } else
            ms = value;
        return ms;
    }

    /*
     * ------------------------------------------------------------------------
     *  Full-screen overlay image
     * ------------------------------------------------------------------------
     */
    public static final void setOverlayImage(int imageConstant) {
        // While overlays are disabled, this neither sets nor clears the image.
        if (overlayDisabled)
            return;
        if (imageConstant == -1) {
            dbImage = null;
            return;
        }
        // A null result is still stored and clears the overlay, but only a non-null image triggers
        // a repaint.
        if ((dbImage = SpriteAnimator.getImageForState(imageConstant)) != null) {
            repaintCanvas();
        }
        sleepAdjusted(1);
    }

    /*
     * ------------------------------------------------------------------------
     *  MIDP paint() override
     * ------------------------------------------------------------------------
     */

    public final void paint(Graphics g1) {

        /* only paint when requested through repaintCanvas() */
        if (exitFlag)
            return;

        inPaint  = true;
        graphics = g1;

        // The platform clip is saved before applyClip is given the whole canvas rectangle.
        clipX = g1.getClipX();
        clipY = g1.getClipY();
        clipWidth = g1.getClipWidth();
        clipHeight = g1.getClipHeight();

        applyClip(g1, 0, 0, gWidth, gHeight);

        for (int i = 0; i < 10; i++) {
            clipInUse[i] = false;
        }

        // An overlay image replaces the whole frame; otherwise renderFrame runs, and the paintMode
        // drawing is added only in state 2.
        if (dbImage != null) {
           graphics.drawImage(dbImage, offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
        }
        else {
           SpriteAnimator.renderFrame();
            if (frameTicks == 2) {
                switch (paintMode) {
                    case 0:  SpriteAnimator.paint();   break;
                    case 1:  SpriteAnimator.paintMenu(); break;
                    case 2:  SpriteAnimator.paintBlinkingTitle(); break;
                    default: break;
                }
            }
        }

        // graphics is valid only during paint and is cleared before returning.
        graphics = null;
        inPaint   = false;
    }

    /* repaints the canvas synchronously */
   public static final void repaintCanvas() {
        // A call from inside paint returns without painting again.
        if (inPaint)
            return;
        // serviceRepaints blocks until the requested paint has run, so paint sees exitFlag false
        // only for this call; other platform paints return at once.
        exitFlag = false;
        currentApp.repaint();
        currentApp.serviceRepaints();
        exitFlag = true;
    }

    /*
     * ------------------------------------------------------------------------
     *  Canvas resize callback
     * ------------------------------------------------------------------------
     */
    public final void sizeChanged(int w, int h) {
        // Zero sizes are ignored, as in updateCanvasSize.
        if (w == 0 || h == 0)
            return;
        updateCanvasSize();
        SpriteAnimator.handleCommand(6);
    }

    /*
     * ------------------------------------------------------------------------
     *  Input handling
     * ------------------------------------------------------------------------
     */
    public final void keyPressed(int code) {
        keyCurrentlyDown = true;
        lastRawKey       = code;
        lastKey          = code;

        // Keypad digits map to directions: 2 up=1, 6 right=2, 8 down=3, 4 left=4, 5 fire=9. The
        // diagonals map as 1→5, 3→6, 7→7 and 9→8, with star 12 and pound 13. Other codes go
        // through getGameAction, and unmapped actions give 17.
        switch (code) {
            case -7:                   currentState = 11; break;   // right soft key
            case -6:                   currentState = 10; break;   // left soft key
            case KEY_POUND:            currentState = 13; break;
            case KEY_STAR:             currentState = 12; break;
            case KEY_NUM1:             currentState = 5;  break;
            case KEY_NUM2:             currentState = 1;  break;
            case KEY_NUM3:             currentState = 6;  break;
            case KEY_NUM4:             currentState = 4;  break;
            case KEY_NUM5:             currentState = 9;  break;
            case KEY_NUM6:             currentState = 2;  break;
            case KEY_NUM7:             currentState = 7;  break;
            case KEY_NUM8:             currentState = 3;  break;
            case KEY_NUM9:             currentState = 8;  break;
            default:
                try {
                    int cmd = currentApp.getGameAction(code);
                    switch (cmd) {
                        case Canvas.UP:    currentState = 1; break;
                        case Canvas.LEFT:  currentState = 4; break;
                        case Canvas.RIGHT: currentState = 2; break;
                        case Canvas.DOWN:  currentState = 3; break;
                        case Canvas.FIRE:  currentState = 9; break;
                        default:           currentState = 17; break;
                    }
                } catch (Exception ex) { /* ignore unknowns */ }
        }
        // gameState stays latched until clearKeys, while currentState is cleared on release.
        gameState = currentState;
        SpriteAnimator.checkStateTransition();
    }

    public final void keyReleased(int code) {
        // gameState and keyCurrentlyDown are left as they were.
        currentState     = 0;
        lastKey          = -9999;    /* no key */
    }

    public static final void clearKeys() {
        gameState        = 0;
        currentState     = 0;
        lastRawKey       = -9999;
        lastKey          = -9999;
        keyCurrentlyDown = false;
    }

    protected final void pointerPressed(int x, int y) {}

    protected final void pointerReleased(int x, int y) {}

    protected final void pointerDragged(int x, int y) {}

    /* =========================================================  vibration  === */
    public static final void vibrate(int ms) {
        // Vibration runs only when isE71 is set and a display exists; any exception from the
        // platform is ignored.
        if (!isE71)
            return;
        try {
            if (display != null)
                display.vibrate(ms);
        } catch (Exception ex) {}
    }

    private static void stopVibrate() {
        try {
            if (display != null)
                display.vibrate(0);
        } catch (Exception ex) {}
    }
}
