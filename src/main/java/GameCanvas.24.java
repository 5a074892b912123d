import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
implements Runnable 
{
    private static int selectedIndex;
    private static int selectedCount;
    private static short[] spriteFrames;
    private static short[] spriteModules;
    private static short[] spriteAnims;
    private static int scrollX;
    private static int scrollY;
    private static int focusedItem = -1;
    private static int menuTop;
    private static int menuHeight;
    private static int menuScroll = 0;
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
    private static int touchTime = 0;
    private static int pressedArea = -1;
    private static int releasedArea = -1;
    private static int areaCount;
    private static int areaLimit = 1224;
    private static int areaStride = 4;
    private static int dragDistance;
    private static int dragState = 0;
    private static boolean idlePaused = false;
    private static Image fontImage;
    private static short fontHeight;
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
    private static boolean boolValue2 = false;
    private static boolean boolValue3 = false;
    private static boolean boolValue4 = false;
    private static byte[][] resourceData;
    private static boolean isFirstStart = true;
    private static int lastHeight = -1;
    private static byte[] functionTable;
    private static Image iconImage;
    private static boolean gameLoaded = false;
    private static String[] manifestKeys = {"MIDlet-Version", "GET_MORE_GAMES_URL"};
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
    private static Random[] randoms;
    private static int scoreBase;
    private static int scoreStep;
    private static char[] dashChars;
    private static short[] advanceWidths;
    private static int[] fontColors;
    private static char[] digitsChars;
    private static int[] lineInfo;
    private static GameCanvas _this;
    private static GameMidlet midlet;
    private static Display display;
    private static volatile Thread mainThread;
    private static volatile int gameState;
    private static int LAST_GAME_STATE;
    private static int startTime;
    private static boolean isReplay;
    private static volatile int isMainMidletPaused;
    private static volatile long onTime;
    private static volatile long lastUpdatedTime;
    private static int minFrameTime;
    private static long currentTime;
    private static int canvasWidth;
    private static int canvasHeight;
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
        drawChars(0, digitsChars, 0, l, x, y);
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
                    drawChars(fontIndex,text,ss,temp,x+offset+hh,y);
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
            drawChars(fontIndex,text,ss,stringToDrawSize,x+offset+hh,y);
            if( appendDash )
               drawChars(fontIndex,dashChars,0,1,x+offset+stringSize,y);
            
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
        _this = this;
        midlet = (GameMidlet) newOwner;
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
            isMainMidletPaused |= 2;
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
        isMainMidletPaused |= 1;
        onTime = System.currentTimeMillis();
        handleAction(4);
        stopSounds();
    }

    public final void showNotify()
    {
        isMainMidletPaused |= 2;
        lastUpdatedTime = System.currentTimeMillis();  
        handleAction(5);
    }

    public static final void pause()
    {
        isMainMidletPaused |= 1;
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
        if ((isMainMidletPaused & 0xd) == 0)
            return false; 
        setPaused(true);
        int prevGameState = gameState;
        gameState = 3;
        // While the screen size is unsupported, only repaint every 200 ms; the game state stays 3
        // meanwhile.
        while ((isMainMidletPaused & 8) != 0)
        {
            if (display.getCurrent() == _this)
                repaintNow();
            sleepFrame(200);
        }
        if ((isMainMidletPaused & 1) != 0)
        {
            long resumeTime = 0L;
            // Leaves only once a resume (bit 2) has been seen, 250 ms have passed since it, and
            // bit 8 is clear. A new pause (bit 1) during the wait zeroes the deadline, and a
            // resume older than the last pause time keeps it at zero, so quick hide/show bursts
            // never end the wait early.
            while (resumeTime == 0L
            || resumeTime > System.currentTimeMillis()
            || (isMainMidletPaused & 8) != 0 )
            {
                if ((isMainMidletPaused & 1) != 0)
                {
                    isMainMidletPaused &= ~1;
                    resumeTime = 0L;
                }
                if ((isMainMidletPaused & 2) != 0)
                {
                    isMainMidletPaused &= ~2;
                    if (onTime > lastUpdatedTime)
                    {
                        resumeTime = 0L;
                    }
                    else
                    {
                        resumeTime = lastUpdatedTime + 250L;
                    }
                }
                if ((isMainMidletPaused & 8) != 0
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
        currentTime = System.currentTimeMillis();
        return true;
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
            isMainMidletPaused |= 8;
        }
        else
        {
            isMainMidletPaused &= ~8; 
        }
        canvasWidth = nw;
        canvasHeight = nh;
        if ((isMainMidletPaused & 8) != 0)
            return;
        // Supported sizes always use a fixed 240 x 298 logical area.
        canvasWidth = 240;
        canvasHeight = 298;
        if (touchImage == null)
        {
            touchImage  = loadImage("/touch.png", -1, 0, 0);
        }
        windowWidth = canvasWidth;
        windowHeight = canvasHeight;
        if( touchImage != null )
        {
            if( touchImage2 == null )
                touchImage2 = loadImage( "/touch2.png", -1, 0, 0);
            // The touch strip sits below the play area, centred; e.g. a 200 x 40 image leaves 258
            // rows and puts TOUCH_X at 20.
            canvasHeight -= touchImage.getHeight();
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
                    addEffect( id,posx+TOUCH_X,posy+TOUCH_Y,w,h);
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
            currentTime = System.currentTimeMillis();

            switch (gameState)
            {
                case 0:
                {
                    int timerCount = 5;
                    timerStarts = new long[timerCount];
                    timerDurations = new int[timerCount];
                    timerValues = new int[timerCount];
                    timerTargets = new int[timerCount];
                    timerSteps = new int[timerCount];
                    timerIds = new int[timerCount];
                    timerFlags = new int[timerCount];
                    timerActive = new boolean[timerCount];
                    timerLooping = new boolean[timerCount];
                    timerPaused = new boolean[timerCount];
                    timerCallbacks = new int[timerCount];
                    timerArgs = new int[timerCount];
                    timerOwners = new int[timerCount];
                    loadResourceGroup(1024);
                    loadSettings();
                    // -1 means no stored value, and text set 0 is loaded.
                    if (lastHeight == -1)
                        loadTexts(0);
                    else
                        loadTexts(lastHeight);
                    initGraphics();
                    loadResourceGroup(3);
                    // Icon sits in the top-right corner, iconMargin in from both edges.
                    iconX = canvasWidth - iconImage.getWidth() - iconMargin;
                    iconY = iconMargin;
                    if ((moreGamesUrl = midlet.getAppProperty(manifestKeys[1])) != null)
                    {
                        moreGamesUrl = moreGamesUrl.trim();
                    }
                    initSoftKeys();
                    startSound(18, false, false);
                    setDelay(999, false);
                    gameLoaded = true;
                    loading = true;
                    int randomCount = 2;
                    randoms = new Random[randomCount];
                    for (int i = 0; i < randomCount; i++)
                    {
                        randoms[i] = new Random();
                    }
                    beginLoading(100);
                    setLoadingProgress(4);
                    setLoadingProgress(15);
                    initGraphics();
                    setLoadingProgress(20);
                    loadSprites();
                    setLoadingProgress(40);
                    loadLevels();
                    DataInputStream stream = openStream("/functions.bin", -1);
                    functionTable = (byte[]) readArray(stream, 1, 1);
                    setLoadingProgress(45);
                    byte[] script = readResource("/scripts.bin", -1);
                    setLoadingProgress(100);
                    beginLoading(-1);
                    resetScript(false, true);
                    g_mainScript = script;
                    g_mainScriptLen = script.length;
                    runScript(0, true, 0, false);
                    loading = false;
                    if (gameState == 0 && startTime <= 0)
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
                        initMinigame(false);
                    }

                    lastKeyHoldTime++;

                    if (boolValue1)
                    { 
                        processEvents(true);
                    }
                    if (boolValue2)
                    { 
                        resetScript(true, false);
                        runScript(22, false, 0, false);
                        boolValue2 = false;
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
                        // The ranking view opens 16 in-memory files, one per ALIAS_FILE_INDEX;
                        // they are closed below and the index restored.
                        int savedDataIndex = ALIAS_FILE_INDEX;
                        int[] openedFiles = new int[16];
                        for (int i = 0; i < 16; i++)
                        {
                            ALIAS_FILE_INDEX = i;
                            openedFiles[i] = openFileInMemory();
                        }

                        addOverlayResetRequest();

                        aliasFiles = new int[4];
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
                        horizontalDemo();
                        available = true;

                        resetKeyState();

                        rankingDone = false;
                        rankingCancelled = false;
                        int moveSpeed = 50;
                        rankingPage = 0;
                        showMessage(getSpriteField(aliasFiles[rankingPage], 6), -1, true);
                        rankingVisible = true;
                        while (!rankingDone)
                        {
                            currentTime = System.currentTimeMillis();

                            updateHorizontalDemo(moveSpeed);
                            repaintNow();
                            // The next step of the demo uses the frame time just measured.
                            moveSpeed = g_frameTime();

                            int key = gameKeys;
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
                                        showMessage(356, -1, true);
                                        continue;
                                    }
                                    showMessage(getSpriteField(aliasFiles[rankingPage], 6), -1, true);
                                    continue;
                                }

                                case 4:
                                {
                                    if (--rankingPage < 0)
                                        rankingPage = 4;
                                    if (rankingPage == 4)
                                    {
                                        showMessage(356, -1, true);
                                        continue;
                                    }
                                    showMessage(getSpriteField(aliasFiles[rankingPage], 6), -1, true);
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
                        rankingVisible = false;
                        showRanking = false;
                        available = false;

                        addOverlaySetRequest();

                        for (int i = 0; i < openedFiles.length; i++)
                        {
                            closeFileInMemory(openedFiles[i]);
                        }
                        ALIAS_FILE_INDEX = savedDataIndex;
                    }

                    updateTextEffects(deltaTime);

                    updateCreditScreen(deltaTime);
                    break;
                }
            }
            repaintNow();
            // Frames aim at 50 ms; e.g. a frame that took 35 ms sleeps 15. An overrun still sleeps
            // 1 ms.
            int timeToWait = (int) (50L - System.currentTimeMillis() + currentTime);
            if (timeToWait > 0)
                sleepFrame(timeToWait);
            else
                sleepFrame(1);

            int elapsed = (int) (System.currentTimeMillis() - currentTime);
            // The measured frame length, passed through granularIncrements, becomes the next
            // frame's delta.
            nextUpdate = granularIncrements(elapsed);

            loadLinks();
        }

        handleAction(8);

        // A replay ends by asking the MIDlet to exit.
        if (isReplay)
            midlet.exitRequested();
    }

    private static void setDelay(int newTime, boolean addSeconds)
    {
        startTime = newTime;

        if (addSeconds)
            loadLinks();
    }  
}
