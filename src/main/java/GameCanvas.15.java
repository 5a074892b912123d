import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
  private static int keyRepeatCounter;
  private static int cursorLeft;
  private static short[] entityPositions;
  private static short[] slotCodes;
  private static short[] slotMasks;
  private static short[] slotObjects;
  private static int cursorTop;
  private static int cursorRight;
  private static int lastCursorRight;
  private static short[] itemObjects;
  private static int[] fontColors = {5662910, 16720978, 1054222, 12469762};
  private static int atX;
  private static int atY;
  private static int[] buttonWidths = new int[4];
  private static int[] barHeights = new int[4];
  private static int[] buttonPadding = new int[4];
  private static int columnCount4;
  private static int cursorPos;
  private static int lastMode = -1;
  private static int previousMode = -1;
  private static int columnIndex;
  private static int pendingMode = -1;
  private static boolean autoPlay = false;
  private static int coinCount = 0;
  private static int activeSound = -1;
  private static long startTime;
  private static boolean autoShow = false;
  private static int animTick = 0;
  private static short coinBase;
  private static byte[] indexData;
  private static boolean[] dirtyFlags;
  private static int[] charRanges;
  private static byte fontId = 0;
  private static boolean cancelRequested = false;
  private static boolean exitRequested = false;
  private static boolean isWet = false;
  private static int humidity;
  private static long animStart = 0L;
  private static boolean enableBackground = false;
  private static boolean inMenu = false;
  private static byte[][] sfxData;
  private static char[] infoText = null;
  private static int lineWidth;
  private static int lineHeight;
  private static int lineX;
  private static int lineY;
  private static int itemOffsetX;
  private static int menuStart;
  private static int lineHeight2;
  private static int lineCount;
  private static int caretPosition;
  private static boolean firstRun = true;
  private static int labelCount2;
  private static char[] nextLabel;
  private static boolean isLabelShown = false;
  private static Image iconImage2;
  private static Image arrowImage;
  private static char[] charHash = {'\u00a8'};
  private static char[] charCaret = {'\u00ac'};
  private static char[] charCloseBracket = {']'};
  private static int[] lineLayout;
  private static int cursorY2;
  private static boolean showAllLabels = true;
  private static int layoutMode = 0;
  private static char[] hudChars;
  private static int[] sliderSteps;
  private static int[] colOffsets;
  private static int[] sliderBounds;
  private static boolean isDragging;
  private static boolean busy = false;
  private static int scrollOffset;
  private static int scrollDirection;
  private static int scrollDelay;
  private static int colorPhase = 0;
  private static boolean needsPaint = false;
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
  private static int gridRows;
  private static boolean compactMode = false;
  private static int lastHeight = -1;
  private static Image backgroundImage4;
  private static Image bannerTop;
  private static Image bannerBottom;
  private static Image buttonImage;
  private static Image headerImage;
  private static Image footerImage;
  private static String[] manifestKeys = {"MIDlet-Version", "GET_MORE_GAMES_URL"};
  private static int currentLanguage;
  private static int dialogActive;
  private static char[] charBuffer;
  private static int defaultTextColor;
  private static char[][] itemLabels;
  private static boolean[] itemDisabled;
  private static int[] itemColors;
  private static byte[] itemTypes;
  private static short[] itemValues;
  private static int[] itemRanges;
  private static int focusedItem;
  private static int itemCount;
  private static int visibleRows;
  private static int firstVisible;
  private static int labelPad;
  private static int columnCount;
  private static boolean menuDone;
  private static boolean exitAll;
  private static int recordCount;
  private static int exitKey;
  private static int targetRow;
  private static int effectiveMode;
  private static RecordStore recordStore;
  private static int currentSlot;
  private static short[] slotFlags;
  private static StringBuffer logBuffer;
  private static int[] drawColors;
  private static GameMidlet midlet;
  private static volatile int gameState;
  private static long lastTimeMillis;
  private static Graphics screenGraphics;
  private static int viewLogicalWidth;
  private static int viewLogicalHeight;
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

  private static void startLevel(boolean animated) {
    enableBackground = true;
    if (animated) {
      animStart = 0L;
      humidity = viewLogicalHeight - 30;
    } else {
      animStart = System.currentTimeMillis();
    }

    showTitle();
    setMessage(getText(-2), 2, 524288);
    // Taken after setMessage, so the layout time falls before this mark.
    lastTimeMillis = System.currentTimeMillis();
  }

  private static void stopLevel() {
    enableBackground = false;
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
      int thread = currentSlot;
      int[] stateStore = new int[16];
      int i = 0;
      while (i < 16) {
        if (i != slot) {
          // claimThread works on currentSlot, so currentSlot must point at slot i before each
          // claim.
          currentSlot = i;
          stateStore[i] = claimThread();
        }
        ++i;
      }
      startThread(23, false, slot, false);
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
          restoreThread(stateStore[i]);
        }
        ++i;
      }
      // The claim loop overwrote currentSlot, so the value saved before it is put back here.
      currentSlot = thread;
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

  private static void loadLevel(int index) {
    // Entry 1 of /t.bin holds the title text, so level texts start at entry 2.
    loadText(openStream("/t.bin", index + 2));
    infoText = getText(144);
    lastHeight = currentLanguage;
    // The footer is reloaded only when one is already held.
    if (footerImage != null) {
      footerImage = loadImage(String.valueOf(getLocalizedText(0)), getTextFlag(0), 0, 0);
    }
  }

  private static void loadIcons(int w) {
    if ((w & 0x40) != 0) iconImage2 = loadImage("/m2.bin", 1, 0, 0);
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
            lineLayout = wrapText(msg, '\0', viewLogicalWidth - 8 * 2 - 16 * 2, 100000, 0, glyphOffset(0) + 1, true);
          } else if ((showBelow & 0x20000) == 0) {
            lineLayout = wrapText(msg, '\0', viewLogicalWidth - 8 * 2 - 16 * 2 - (withTitle ? abs(2) : 0), viewLogicalHeight - 8 * 2 - getMenuHeight(), 0, glyphOffset(0) + 1, true);
          } else {
            lineLayout = wrapText(msg, '\0', viewLogicalWidth - 8 * 2 - 16 * 2 - (withTitle ? abs(2) : 0), viewLogicalHeight - rowHeight - 2 - 8 * 2 - getMenuHeight(), 0, glyphOffset(0) + 1, true);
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
        lineLayout = wrapText(msg, '\0', viewLogicalWidth - 8 * 2, viewLogicalHeight >> 1, 0, 0, true);
        cursorY2 = -1;
        break;
      case 1:
        lineLayout = wrapText(msg, '\0', viewLogicalWidth - 8 * 2 - 16 * 2 - abs(2), (viewLogicalHeight - 30) / 3, 0, glyphOffset(0) + 1, true);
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
      sliderBounds = wrapText(hudChars, '\0', 10000, 1000, 0, 2, true);
      sliderBounds[5] = measureText(0, hudChars, 0, hudChars.length);
    }
    pathIndex = 0;
    pathCount = -1;
    pathSpeed = 20;
    resetScroll();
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
    if (labelPad != 3 && compactMode) {
      paintMenu(g);
    }
    if (labelPad != 3) {
      if (charBuffer != null) {
        paintTiles(g, 1, 12, lineX, lineY, lineWidth, rowHeight);
        drawColors[0] = defaultTextColor;
        drawTextBlock(lineX, lineY + 2, 16711935, 1, charBuffer, lineLayout, null);
      }
      paintTiles(g, 0, 3, lineX, lineY + rowHeight - 1, lineWidth, lineHeight - rowHeight + 1);
      // labelPad 1 lays the items out as a grid, 3 shows only the two-button score bar, and any
      // other value shows a scrolling list.
      if (labelPad != 1 && focusedItem > visibleRows + firstVisible - 1) {
        firstVisible = focusedItem - (visibleRows - 1);
      }
      // scroll until the target row is inside the visible rows
      while (true) {
        if (targetRow >= firstVisible + visibleRows) {
          firstVisible++;
        } else if (targetRow < firstVisible) {
          firstVisible--;
        } else {
          break;
        }
      }
      int row = 0;
      int column = 0;
      int highlightX = lineX + (showScrollbar ? 18 : 8);
      int highlightWidth = lineWidth - (showScrollbar ? 36 : 16);
      for (int i = labelPad == 1 ? 0 : firstVisible; i < (labelPad == 1 ? itemCount : firstVisible + visibleRows); i++) {
        int item = i;
        if (i > itemCount - 1) {
          break;
        }
        int x;
        int y;
        if (labelPad != 1) {
          x = lineX + 16 + (showScrollbar ? 9 : 0);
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
          int cellWidth = (lineWidth - 4 - 4 - (showScrollbar ? 18 : 0)) / columnCount;
          itemOffsetX = cellWidth - itemWidths[item] >> 1;
          if (columnCount == 1 && itemWidths[item] > labelWidth) {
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
          setClipAndSave(g, x + itemOffsetX - 1, y, labelWidth - valueIndent + 2, itemHeight);
        }
        int visibleWidth = labelWidth;
        if (itemTypes[item] != 0) {
          visibleWidth = itemWidths[item] > labelMax ? labelMax : itemWidths[item];
        }
        // scroll the focused label back and forth when it is wider than its area
        if (item == focusedItem && itemWidths[item] - visibleWidth > 2) {
          // The label scrolls one pixel per frame, from 0 down to visibleWidth minus its full
          // width, and waits 20 frames at each end before turning. Overflows of 2 pixels or less
          // do not scroll.
          if (scrollDirection == -1 && visibleWidth - scrollOffset < itemWidths[item] || scrollDirection == 1 && scrollOffset < 0) {
            if (scrollDelay == 0) {
              scrollOffset += scrollDirection;
            } else {
              scrollDelay--;
            }
          } else {
            scrollDirection = -scrollDirection;
            scrollDelay = 20;
          }
        }
        if (labelPad == 1) {
          int cellRow = row;
          // Cells fill column by column. A new column starts when the rows run out or when the
          // items left would no longer reach every remaining column.
          if (row < gridRows - 1 && itemCount - item > columnCount - column) {
            row++;
          } else {
            row = 0;
            column++;
          }
          // The row is taken before the counters advance, so cells scrolled out of view still move
          // the grid along.
          if (cellRow < firstVisible || cellRow >= firstVisible + visibleRows) {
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
          color = item == focusedItem ? blendColor(-10240, -37632, colorPhase) : baseColor;
        } else {
          color = item == focusedItem ? blendColor(-15846620, -11506597, colorPhase) : -11506597;
        }
        drawColors[0] = color;
        if (i == focusedItem) {
          paintTilesClipped(g, 0, 15, highlightX - 1, y, highlightWidth + 2, itemHeight, true);
        }
        addEffect(i | 0x2000000, highlightX - 1, y, highlightWidth + 2, itemHeight);
        if (itemTypes[item] == 0) {
          setClipAndSave(g, x + itemOffsetX, y, labelWidth, itemHeight);
        } else {
          setClipAndSave(g, x + itemOffsetX, y, labelWidth - valueIndent, itemHeight);
        }
        if (showAllLabels || i != focusedItem) {
          drawText(0, itemLabels[item], 0, itemLabels[item].length, x + itemOffsetX + (item == focusedItem ? scrollOffset : 0), y + (itemHeight - lineHeight2 >> 1));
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
                if (i == focusedItem) {
                  g.drawImage(arrowImage, valueX - (itemValues[item] + 1) * arrowImage.getHeight(), y + 1, 20);
                }
              }
              break;
            default:
              break;
          }
        }
      }
      if (showScrollbar && labelPad != 3) {
        // Both percentages need itemCount of at least 2, since the position divides by itemCount -
        // 1.
        paintPanel(g, focusedItem != 0, focusedItem < itemCount - 1, 100 * visibleRows / itemCount, 100 * focusedItem / (itemCount - 1), false, false);
      }
    } else {
      drawHeader();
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
    addEffect(67108858, 0, tmpLine - 1, maxW + 4 * 2, itemHeight + 1 * 2);
    addEffect(67108857, viewLogicalWidth - maxW - 4 * 2, tmpLine - 1, maxW + 4 * 2, itemHeight + 1 * 2);
    drawColors[0] = -9852928;
    paintTiles(g, 0, 13, -4 * 2, tmpLine - 1, maxW + 4 * 2, itemHeight + 1 * 2);
    if (showAllLabels || itemFirst != focusedItem) {
      drawText(0, itemLabels[itemFirst], 0, itemLabels[itemFirst].length, maxW - w1 >> 1, tmpLine + (itemHeight - lineHeight2 >> 1) + 1);
    }
    paintTiles(g, 0, 14, viewLogicalWidth - maxW, tmpLine - 1, maxW + 4 * 2, itemHeight + 1 * 2);
    if (showAllLabels || itemSecond != focusedItem) {
      drawText(0, itemLabels[itemSecond], 0, itemLabels[itemSecond].length, viewLogicalWidth - maxW + (maxW - w2 >> 1), tmpLine + (itemHeight - lineHeight2 >> 1) + 1);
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
    labelCount2 = measureText(0, nextLabel, 0, nextLabel.length);
  }

}
