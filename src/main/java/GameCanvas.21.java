import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas implements Runnable {
  private static int activeCount2;
  private static int frameCount;
  private static short[] tileData;
  private static short[] actorIndex;
  private static int lastLoadedLevel;
  private static int cursorRow2;
  private static int cursorColumn;
  private static short[] auxShorts;
  private static int[] auxInts;
  private static int[] firstRect = new int[4];
  private static int[] secondRect = new int[4];
  private static int[] thirdRect = new int[4];
  private static int[] slotValues = new int[12];
  private static int drawLowerBar = -1;
  private static int lastIndex = -1;
  private static int frameCounter = 0;
  private static boolean dirty = false;
  private static int animTick = 0;
  private static int contentWidth;
  private static int clipY = 0;
  private static int clipW = 0;
  private static int bonusValue = 0;
  private static int budget = 1224;
  private static int animationStep;
  private static int coinCount = 0;
  private static short cardId;
  private static Image backgroundImage3;
  private static short[][] commandTemplates;
  private static byte fontId2 = 0;
  private static int screenRight = 141;
  private static int screenBottom = 104;
  private static int lineWidth;
  private static int lineHeight;
  private static int lineHeight2;
  private static int caretPosition;
  private static Image iconImage2;
  private static int[] lineLayout;
  private static int cursorY2;
  private static long lastRepeatTime;
  private static boolean exitRequested2 = false;
  private static boolean cancelRequested2;
  private static boolean busy = false;
  private static boolean isInteractive = true;
  private static int[][] gridCells;
  private static int[] columnCounts;
  private static int lastHeight = -1;
  private static int inputValue;
  private static int currentLanguage;
  private static char[][] labelRows;
  private static int dialogActive;
  private static char[] charBuffer;
  private static char[][] itemLabels;
  private static short[] itemIds;
  private static boolean[] itemDisabled;
  private static int[] itemColors;
  private static byte[] itemTypes;
  private static short[] itemValues;
  private static int[] itemBounds;
  private static int[] itemLinkIndexes;
  private static int hoveredItem;
  private static int activeSlider;
  private static int itemCount;
  private static int columnCount3;
  private static int cursorPos;
  private static int labelMin;
  private static int labelPad;
  private static int columnCount4;
  private static boolean debugMode;
  private static boolean menuDone;
  private static int labelIndex;
  private static boolean exitAll;
  private static int recordCount;
  private static int exitKey;
  private static int columnIndex;
  private static int effectiveMode;
  private static boolean isRecordOpen;
  private static ByteArrayOutputStream recordBuffer;
  private static RecordStore recordStore;
  private static StringBuffer logBuffer;
  private static Random[] randoms;
  private static int[][][] glyphKerning;
  private static GameMidlet midlet;
  private static volatile int gameState;
  private static long lastTimeMillis;
  private static volatile int gameKey;
  private static volatile int keyAction;

  private static void loadLanguages() {
    InputStream stream = openStream("/t.bin", 0);
    try {
      // Header: string count, longest string, then character ranges (start, length, base code)
      labelRows = new char[(stream.read() & 255)
          | ((stream.read() & 255) << 8)][];
      int bufferSize = (stream.read() & 255) | ((stream.read() & 255) << 8);
      // One count byte gives the number of ranges; each range takes three ints: first code, code
      // count and the character the first code maps to.
      int[] ranges = new int[stream.read() * 3];
      for (int r = 0; r < ranges.length; r += 3) {
        ranges[r] = stream.read() & 255;
        ranges[r + 1] = stream.read() & 255;
        // Base character is little-endian 16-bit, like every other 16-bit field in this file.
        ranges[r + 2] = (stream.read()
            & 255) | ((stream.read() & 255) << 8);
      }
      // Two header bytes are skipped unread.
      stream.read();
      stream.read();
      // The skip count is in 16-bit entries, so twice as many bytes are skipped.
      int skipCount = (stream.read() & 255) | ((stream.read() & 255) << 8);
      for (skipCount <<= 1; skipCount-- > 0;)
        stream.read();
      char chars[] = new char[bufferSize];
      for (int row = 0; row < labelRows.length; row++) {
        int length = 0;
        int code;
        // Byte 255 ends a string; every other byte is one mapped character.
        while ((code = stream.read() & 255) != 255) {
          int range;
          for (range = 0; range < ranges.length; range += 3)
            if (code >= ranges[range] && code < ranges[range] + ranges[range + 1]) {
              break;
            }

          // Example: range (32, 95, 1040) maps code 40 to 40 - 32 + 1040 = 1048.
          chars[length++] = (char) (code - ranges[range] + ranges[range + 2]);
        }
        labelRows[row] = new char[length];
        System.arraycopy(chars, 0, labelRows[row], 0, length);
      }
      stream.close();
    } catch (Exception exception) {
    }
    // The first string starts with a digit giving the language count; with exactly one language no
    // choice is made or stored.
    if ((inputValue = labelRows[0][0] - 48) == 1) {
      currentLanguage = 0;
      setLanguage(0);
      return;
    }
    loadSettings();
    // A saved choice is kept only if it falls in 0..inputValue; otherwise -1 means undecided.
    if ((currentLanguage = lastHeight) < 0 || currentLanguage > inputValue)
      currentLanguage = -1;
    String s1;
    // A missing property becomes the text "NULL" here, not an empty string, and so goes to the
    // digit branch below.
    if ((s1 = String.valueOf(getAppProperty2("multilang")).toUpperCase())
        .length() == 0 && currentLanguage == -1)
      s1 = "ASK";
    // "ASK" always discards the saved choice so the player is asked again.
    if (s1.compareTo("ASK") == 0)
      currentLanguage = -1;
    else if (currentLanguage == -1)
      if (s1.compareTo("LOC") == 0) {
        String s2;
        if ((s2 = System.getProperty("microedition.locale")) != null) {
          s2 = s2.toUpperCase().substring(0, 2);
          // Language codes sit in rows 2 onward, one per language; if several match, the last one
          // wins.
          for (int j = 0; j < inputValue; j++)
            if (s2.compareTo(String.valueOf(labelRows[j + 2]).toUpperCase()) == 0)
              currentLanguage = j;

        }
      } else
        try {
          // Any other value is read as a language digit, '0' giving language 0.
          if ((currentLanguage = s1.charAt(0) - 48) < 0
              || currentLanguage > inputValue)
            currentLanguage = -1;
        } catch (Exception exception1) {
          currentLanguage = -1;
        }
    if (currentLanguage != -1)
      setLanguage(currentLanguage);
  }

  /**
   * Row 2 + inputValue holds either "FILE", meaning each language has its own row after it, or one
   * text shared by all languages. Example: 3 languages, language 1 gives row 2 + 1 + 1 + 3 = 7.
   */
  private static char[] getLocalizedText(int id) {
    int row = 0;
    if (String.valueOf(
        labelRows[row * (inputValue + 1) + 2 + inputValue])
        .compareTo(
            "FILE") == 0) {
      return labelRows[2
          + row * (inputValue + 1) + currentLanguage + 1 + inputValue];
    }

    return labelRows[row * (inputValue + 1) + 2 + inputValue];
  }

  /**
   * Returns the leading digit of the language row, or -1 when that row is shared text marked
   * "FILE".
   */
  private static int getTextFlag(int id) {
    int row = 0;
    if (String.valueOf(
        labelRows[row * (inputValue + 1) + 2 + inputValue])
        .compareTo(
            "FILE") == 0) {
      return -1;
    }

    return labelRows[2 + row * (inputValue + 1) + currentLanguage + 1 + inputValue][0] - 48;
  }

  /**
   * Out-of-range values are ignored and leave the current language as it was.
   */
  private static void setLanguage(int language) {
    if (language < 0
        || language > inputValue)
      return;
    currentLanguage = language;
    loadLevel(language);
  }

  /**
   * Entry arrays hold 32 items and the add methods do no bounds check, so a menu can have at most
   * 32 entries.
   */
  private static void initMenu(int subtype) {
    setOverlay(3);
    setOverlay(-1);
    itemLabels = new char[32][];
    itemIds = new short[32];
    itemTypes = new byte[32];
    itemValues = new short[32];
    itemBounds = new int[32];
    itemLinkIndexes = new int[32];
    hoveredItem = -1;
    itemDisabled = new boolean[32];
    itemColors = new int[32];
    activeSlider = -1;
    itemCount = 0;
    labelPad = subtype;
    columnCount4 = 1;
    isRecordOpen = true;
    exitKey = 11;
    isInteractive = gameState != 7;
    // Subtypes 2 to 4 leave busy unset; runMenu then drops action 14, so only the other subtypes
    // treat it as cancel.
    switch (subtype) {
      case 2:
      case 3:
      case 4:
        break;
      default:
        busy = true;
        break;
    }
    lineHeight2 = glyphSpan(0) + glyphOffset(0);
    lineHeight = -1;
    lineWidth = -1;
  }

  private static void showText(char[] text) {
    setMessage(text, 0, labelPad);
  }

  private static void addEntry(int itemId, char[] label, boolean selected) {
    itemIds[itemCount] = (short) itemId;
    itemLinkIndexes[itemCount] = -1;
    itemLabels[itemCount] = label;
    itemColors[itemCount] = -1;
    if (selected) {
      activeSlider = itemCount;
    }
    itemCount++;
  }

  private static void addNumberEntry(int itemId, char[] label, int value,
                                     boolean selected) {
    itemIds[itemCount] = (short) itemId;
    itemLinkIndexes[itemCount] = -1;
    itemColors[itemCount] = -1;
    itemLabels[itemCount] = label;
    itemTypes[itemCount] = 4;
    itemValues[itemCount] = (short) value;
    if (selected) {
      activeSlider = itemCount;
    }
    itemCount++;
  }

  private static void addToggleEntry(int itemId, char[] label, boolean on, int linkIndex,
                                     boolean selected) {
    itemIds[itemCount] = (short) itemId;
    itemLabels[itemCount] = label;
    itemTypes[itemCount] = 1;
    itemValues[itemCount] = (short) (on ? 1 : 0);
    itemLinkIndexes[itemCount] = linkIndex;
    itemColors[itemCount] = -1;
    if (selected) {
      activeSlider = itemCount;
    }
    itemCount++;
    // A toggle keeps itemIds and itemValues alive after runMenu returns, so the caller can read
    // the final states.
    isRecordOpen = false;
  }

  private static void setEntryEnabled(int itemId, boolean enabled) {
    for (int i = 0; i < itemCount; i++)
      if (itemIds[i] == itemId) {
        itemDisabled[i] = !enabled;
      }
  }

  private static void setEntryLink(int itemId, int colorIndex) {
    for (int i = 0; i < itemCount; i++)
      if (itemIds[i] == itemId) {
        itemColors[i] = colorIndex;
      }
  }

  private static int runMenu(int itemId) {
    debugMode = true;
    exitAll = false;
    columnCount3 = itemCount;
    layoutMenu();
    int cancelIndex = -1;
    // The downward scan leaves the lowest index whose id matches the cancel id.
    for (int i = itemCount - 1; i >= 0; i--)
      if (itemIds[i] == itemId) {
        cancelIndex = i;
      }
    if (itemCount <= 0) {
      debugMode = false;
      return -1;
    }
    // With no preselected entry, the first enabled one is chosen, or entry 0 when all are
    // disabled.
    if (activeSlider < 0) {
      for (int i = 0; i < itemCount; i++)
        if (!itemDisabled[i]) {
          activeSlider = i;
          break;
        }
      if (activeSlider < 0) {
        activeSlider = 0;
      }
    }
    onSelectionChanged();
    columnIndex = activeSlider % columnCount3;
    labelMin = 0;
    labelIndex = -1;
    menuDone = false;
    resetKeyState();
    effectiveMode = swapScreenMode(2, 0);
    int lastTime = 50;
    cancelRequested2 = false;
    while (!menuDone) {
      lastTimeMillis = System.currentTimeMillis();
      boolean confirm = true;
      int oldSel = activeSlider;
      int oldGameKey = gameKey;
      int oldKeyAction = keyAction;
      if (keyAction != 0 || gameKey != 0) {
        // With an exit request pending, action 10 ends the menu with -99 instead of selecting.
        if (exitRequested2 && keyAction == 10) {
          cancelRequested2 = true;
        }
        if (!busy) {
          if (keyAction == 14) {
            keyAction = 0;
          }
          if (gameKey == 14) {
            gameKey = 0;
          }
        }
        if (labelPad == 3) {
          if (keyAction == 1 || keyAction == 3) {
            cursorY2 = 0;
            boolean down = true;
            if (keyAction == 1) {
              down = false;
            }
            resetKeyState();
            if (down) {
              if (!isTextEnd(lineLayout)) {
                layoutLine(charBuffer, lineLayout);
                caretPosition++;
              }
            } else {
              layoutAllLines(charBuffer, lineLayout);
              if (caretPosition > 0) {
                caretPosition--;
              }
            }
          }
        } else if (labelPad != 1) {
          // keep the selection inside the visible part of the list
          switch (keyAction) {
            case 1:
              if (activeSlider == labelMin) {
                if (activeSlider == 0) {
                  labelMin = itemCount - cursorPos;
                } else {
                  labelMin--;
                }
              }
              break;

            case 3:
              if (activeSlider + 2 > labelMin + cursorPos) {
                if (activeSlider + 2 > itemCount) {
                  labelMin = 0;
                } else {
                  labelMin++;
                }
              }
              break;
          }
        }
      }
      if (exitRequested2 && cancelRequested2) {
        labelIndex = -99;
        menuDone = true;
        continue;
      }
      switch (keyAction) {
        case 1:
          if (labelPad == 3) {
            break;
          }
          if (--activeSlider < 0) {
            activeSlider = itemCount - 1;
          }
          break;

        case 3:
          if (labelPad == 3) {
            break;
          }
          if (++activeSlider >= itemCount) {
            activeSlider = 0;
          }
          break;

        case 2:
        case 4:
          if (labelPad == 3) {
            break;
          }
          if (itemTypes[activeSlider] == 2 || itemTypes[activeSlider] == 3) {
            if (itemDisabled[activeSlider]) {
              break;
            }
            if (gameKey != keyAction) {
              keyAction = 0;
            }
            int value = itemValues[activeSlider];
            // Bounds pack the maximum in the high 16 bits and the minimum in the low 16.
            int max = itemBounds[activeSlider] >> 16;
            short min = (short) itemBounds[activeSlider];
            int step = 0;
            // Rounded-up twentieth of the range, so a full sweep takes about 20 steps; range
            // 0..100 gives (100 + 19) / 20 = 5.
            int stepSize = ((itemBounds[activeSlider] >> 16) - (itemBounds[activeSlider] & '\uFFFF') + 19) / 20;
            // A held key moves a slider at most once every 30 ms.
            if (System.currentTimeMillis() - lastRepeatTime > 30
                && (itemTypes[activeSlider] == 2 || itemTypes[activeSlider] == 3)) {
              lastRepeatTime = System.currentTimeMillis();
              step = stepSize;
            }
            if (keyAction == 4 && value > min) {
              if ((value -= step) < min) {
                value = min;
              }
            }
            if (keyAction == 2 && value < max) {
              if ((value += step) > max) {
                value = max;
              }
            }
            itemValues[activeSlider] = (short) value;
            if (itemLinkIndexes[activeSlider] >= 0) {
              setVariable(itemLinkIndexes[activeSlider], value, true);
            }
            // Leaving the keys set makes a held left or right keep moving the slider on later
            // frames.
            confirm = false;
            break;
          }
          if (columnCount4 <= 1) {
            break;
          }
          // Left moves to the entry above; from the top of the first column it wraps to the last
          // filled cell of the last column.
          if (keyAction == 4) {
            int oldItem = activeSlider;
            int column = 0;
            do {
              if (column >= gridCells[0].length) {
                break;
              }
              boolean found = false;
              for (int row = 0; row < gridCells.length; row++)
                if (gridCells[row][column] == oldItem) {
                  oldItem = row <= 0
                      ? column <= 0
                      ? gridCells[columnCounts[gridCells[0].length - 1]
                      - 1][gridCells[0].length - 1]
                      : gridCells[columnCounts[column] - 1][column - 1]
                      : gridCells[row - 1][column];
                  found = true;
                  break;
                }

              if (found) {
                break;
              }
              column++;
            } while (true);
            activeSlider = oldItem;
          } else {
            int oldItem = activeSlider;
            int column = 0;
            do {
              if (column >= gridCells[0].length) {
                break;
              }
              boolean found = false;
              for (int row = 0; row < gridCells.length; row++)
                if (gridCells[row][column] == oldItem) {
                  // Right moves down the column, then to the top of the next column, and from the
                  // last cell back to entry 0.
                  oldItem = row < columnCounts[column] - 1
                      ? gridCells[row + 1][column]
                      : column < gridCells[0].length - 1 ? gridCells[0][column + 1] : 0;
                  found = true;
                  break;
                }

              if (found) {
                break;
              }
              column++;
            } while (true);
            activeSlider = oldItem;
          }
          break;

        case 9:
        case 10: {
          boolean accept = true;
          byte type = itemTypes[activeSlider];
          // While gameState is 7, action 10 never confirms; sliders are never confirmed at all.
          if (!isInteractive && keyAction == 10) {
            accept = false;
          } else if (type == 2 || type == 3) {
            accept = false;
          }
          if (!accept) {
            break;
          }
          // A text dialog always returns its first entry's id, unless that entry is disabled.
          if (labelPad == 3) {
            if (!itemDisabled[0]) {
              labelIndex = itemIds[0];
              menuDone = true;
            }
          } else {
            switch (itemTypes[activeSlider]) {
              case 1:
                if (itemDisabled[activeSlider]) {
                  break;
                }
                // Toggle values are always 0 or 1, so 1 - v flips them.
                itemValues[activeSlider] = (short) (1 - itemValues[activeSlider]);
                confirmFeedback();
                if (itemLinkIndexes[activeSlider] >= 0) {
                  setFlag(itemLinkIndexes[activeSlider], itemValues[activeSlider] == 1, true);
                }
                break;

              case 0:
              case 2:
              case 3:
              case 4:
                if (itemDisabled[activeSlider]) {
                  break;
                }
                labelIndex = itemIds[activeSlider];
                menuDone = true;
                break;
            }
          }
          if (menuDone) {
            confirmFeedback();
          }
          break;
        }

        case 14:
        case 11:
          // Cancel does nothing unless an entry carries the cancel id passed to runMenu.
          if (cancelIndex >= 0) {
            labelIndex = itemIds[cancelIndex];
            menuDone = true;
            activeSlider = cancelIndex;
            confirmFeedback();
            menuDone = true;
          }
          break;
      }
      columnIndex = activeSlider % columnCount3;
      if (confirm) {
        resetKeyState();
      } else {
        gameKey = oldGameKey;
        keyAction = oldKeyAction;
      }
      if (oldSel != activeSlider) {
        onSelectionChanged();
      }
      // Linked entries are re-read each frame so changes made elsewhere show at once.
      for (int i = 0; i < itemCount; i++)
        if (itemLinkIndexes[i] >= 0) {
          if (itemTypes[i] == 1) {
            itemValues[i] = (short) (getFlag(itemLinkIndexes[i]) ? 1 : 0);
          } else {
            itemValues[i] = getVariable(itemLinkIndexes[i]);
          }
        }

      tickAnimation(lastTime);
      if (!menuDone && charBuffer != null) {
        handleKey(lastTime, 0);
      }
      repaintNow();
      lastTime = frameDelay();
    }
    swapScreenMode(effectiveMode, -1);
    itemLabels = null;
    itemTypes = null;
    itemBounds = null;
    itemLinkIndexes = null;
    setMessage((char[]) null, -1, -1);
    itemDisabled = null;
    // exitAll tells the caller the menu ended on its cancel entry.
    if (cancelIndex >= 0) {
      exitAll = labelIndex == itemIds[cancelIndex];
    }
    if (isRecordOpen) {
      itemIds = null;
      itemValues = null;
      itemCount = 0;
    }
    lastTimeMillis = System.currentTimeMillis();
    busy = false;
    removeEffects(33554432);
    removeEffects(50331648);
    if (labelPad == 1) {
      initListHeight(-1);
    }
    debugMode = false;
    return labelIndex;
  }

  private static int showOptionDialog(char[] text, int okId, int cancelId) {
    initMenu(3);
    setMessage(text, 1, 3);
    addEntry(0, getText(okId), true);
    addEntry(1, getText(cancelId), false);
    return runMenu(1);
  }

  /**
   * A count of -1 uses the current caret position instead.
   */
  private static void showMessage(char[] text, int count, int messageType) {
    debugMode = true;
    setMessage(text, 2, messageType);
    recordCount = count;
    if (count == -1) {
      recordCount = caretPosition;
    }
    // A pending exit-key press survives the reset so the caller still sees it.
    boolean prevConfirm = keyAction == exitKey ? true : false;
    resetKeyState();
    if (prevConfirm) {
      keyAction = exitKey;
    }
    effectiveMode = swapScreenMode(2, 1);
    dialogActive = 1;
    System.currentTimeMillis();
    menuDone = false;
    exitAll = false;
    int delay = 50;
    while (!menuDone) {
      lastTimeMillis = System.currentTimeMillis();
      handleKey(count, 2);
      tickAnimation(delay);
      repaintNow();
      delay = frameDelay();
    }
    removeEffects(33554432);
    removeEffects(50331648);
    swapScreenMode(effectiveMode, -1);
    effectiveMode = -1;
    setMessage((char[]) null, -1, -1);
    lastTimeMillis = System.currentTimeMillis();
    prevConfirm = keyAction == exitKey ? true : false;
    resetKeyState();
    if (prevConfirm) {
      keyAction = exitKey;
    }
    debugMode = false;
  }

  private static void showHelp(int messageId, int automatedOk, int duration) {
    showMessage(getText(-2), -1, duration);
  }

  /**
   * The default text must not be empty: cursorPos starts at its last character and is used as an
   * index.
   */
  private static char[] inputText(char[] title, char[] allowedChars,
                                  char[] defaultText, int maxLength) {
    debugMode = true;
    initMenu(0);
    setMessage((char[]) null, 3, -1);
    resetKeyState();
    effectiveMode = swapScreenMode(2, 2);
    menuDone = false;
    exitAll = false;
    resetKeyState();
    char[] buffer = new char[maxLength];
    int defaultLength = defaultText.length;
    if (defaultLength > maxLength) {
      defaultLength = maxLength;
    }
    System.arraycopy(defaultText, 0, buffer, 0, defaultLength);
    itemLabels[0] = buffer;
    itemLabels[1] = getText(screenRight);
    itemLabels[2] = getText(screenBottom);
    cursorPos = defaultLength - 1;
    activeSlider = 0;
    int charIndex = 0;
    boolean refresh = true;
    long nextRepeatTime = System.currentTimeMillis();
    int lastTime = 50;
    columnCount3 = 0;
    while (!menuDone) {
      lastTimeMillis = System.currentTimeMillis();
      // Confirm and cancel are latched and handled on the next pass; other keys act only every
      // second frame.
      if (keyAction == 10 || keyAction == 11 || keyAction == 14 || keyAction == 9) {
        columnCount3 = 1;
        gameKey = keyAction;
      }
      // held keys are handled every second frame, confirm and cancel at once
      if (columnCount3 == 0) {
        columnCount3 = 1;
      } else {
        switch (gameKey) {
          case 1: {
            long time = System.currentTimeMillis();
            // Up and down cycle through allowedChars, repeating at most every 300 ms while held.
            if (time >= nextRepeatTime) {
              buffer[cursorPos] = charIndex > 0
                  ? allowedChars[--charIndex]
                  : allowedChars[charIndex = allowedChars.length - 1];
              nextRepeatTime = time + 300L;
            }
            break;
          }

          case 3: {
            long time = System.currentTimeMillis();
            if (time >= nextRepeatTime) {
              buffer[cursorPos] = charIndex < allowedChars.length - 1
                  ? allowedChars[++charIndex]
                  : allowedChars[charIndex = 0];
              nextRepeatTime = time + 300L;
            }
            break;
          }

          case 4:
            if (cursorPos > 0) {
              // Left clears the current character and moves back; position 0 is never cleared.
              buffer[cursorPos--] = 0;
              refresh = true;
            }
            break;

          case 2:
            if (cursorPos < maxLength - 1) {
              // Right copies the previous character into the new position as a starting value.
              buffer[++cursorPos] = buffer[cursorPos - 1];
              refresh = true;
            }
            break;

          case 9:
          case 10:
            activeSlider = 1;
            menuDone = true;
            break;

          case 14:
          case 11:
            exitAll = true;
            // Cancel returns the whole default text, even when it is longer than maxLength.
            buffer = defaultText;
            cursorPos = defaultText.length - 1;
            activeSlider = 2;
            menuDone = true;
            break;
        }
        columnCount3 = 0;
      }
      if (refresh) {
        gameKey = 0;
        if (buffer[cursorPos] == 0) {
          charIndex = 0;
        } else {
          // Matches ignore case; with no match charIndex ends at allowedChars.length, and the next
          // up or down then wraps to an end of the list.
          for (charIndex = 0; charIndex < allowedChars.length
              && buffer[cursorPos] != allowedChars[charIndex]
              && Character.toUpperCase(buffer[cursorPos]) != Character
              .toUpperCase(allowedChars[charIndex]); charIndex++) {
          }
        }
        refresh = false;
      }
      tickAnimation(lastTime);
      repaintNow();
      lastTime = frameDelay();
    }
    confirmFeedback();
    swapScreenMode(effectiveMode, -1);
    setMessage((char[]) null, -1, -1);
    lastTimeMillis = System.currentTimeMillis();
    resetKeyState();
    // The result holds the characters up to and including the cursor.
    char[] result = new char[cursorPos + 1];
    System.arraycopy(buffer, 0, result, 0, cursorPos + 1);
    initMenu(0);
    debugMode = false;
    return result;
  }

  /**
   * Each frame aims at 50 ms, always sleeps at least 1 ms, and returns the real time since the
   * frame started. Example: 20 ms of work gives a 30 ms sleep and about 50.
   */
  private static int frameDelay() {
    int remaining = (int) (50L - System.currentTimeMillis() + lastTimeMillis);
    if (remaining > 0) {
      sleepFrame(remaining);
    } else {
      sleepFrame(1);
    }
    long currentTime = System.currentTimeMillis();
    int dt = (int) (currentTime - lastTimeMillis);
    return advanceTimers(dt);
  }

  private static void closeStore(RecordStore store) {
    if (store == null) {
      return;
    }
    // A record store opened several times stays open until closed as many times; the loop stops
    // once it reports not open, after at most 50 tries.
    for (int attempt = 0; attempt < 50; attempt++) {
      try {
        store.closeRecordStore();
        continue;
      } catch (RecordStoreNotOpenException ignored) {
        return;
      } catch (Exception ignored) {
        continue;
      }
    }
  }

  private static byte[] readRecord(String storeName) {
    try {
      recordStore = RecordStore.openRecordStore(storeName, false);
      // Only the record with the highest id is read; if it has been deleted, this returns null.
      // The store is left open in recordStore.
      return recordStore.getRecord(recordStore.getNextRecordID() - 1);
    } catch (Exception e) {
      return null;
    }
  }

  private static DataInputStream openInputStream(String name) {
    byte[] recordData;
    if ((recordData = readRecord(name)) == null) {
      return null;
    }
    return new DataInputStream(new ByteArrayInputStream(recordData));
  }

  private static DataOutputStream openOutputStream(String name,
                                                   boolean deleteIfExists) {
    try {
      recordStore = RecordStore.openRecordStore(name, true);
      // A non-empty store is deleted and recreated, so each store holds at most one record,
      // whatever deleteIfExists says.
      if (recordStore.getNumRecords() > 0) {
        closeStore(recordStore);
        RecordStore.deleteRecordStore(name);
        recordStore = RecordStore.openRecordStore(name, true);
      }
      recordBuffer = new ByteArrayOutputStream();
      return new DataOutputStream(recordBuffer);
    } catch (Exception exception) {
      return null;
    }
  }

}
