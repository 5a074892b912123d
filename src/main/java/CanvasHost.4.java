/*
 * Supplies static services around a Canvas subclass: reading length-prefixed nested arrays, random
 * access to records of a resource table through its offset header, decoding a range-coded string
 * table and choosing a language, and reading the newest record of a record store. A menu is built
 * as parallel per-item arrays, one slot per added item, by calling initMenu, then setTitle and the
 * add methods, then runMenu. runMenu, showMessage and editText each run a frame loop that reads
 * the volatile key fields, renders through Game, and paces itself with frameStart and syncFrame.
 * Each loop runs until isWon becomes true. runMenu and editText release or reset the menu arrays
 * when they finish, so each new menu starts again with initMenu.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class CanvasHost extends Canvas
  implements Runnable {

    public static int cameraX = 0;
    private static byte[] dataBuffer;
    public static int cameraY;
    private static int[] layerScroll;
    private static int[] bufferY;
    private static int[] bufferZ;
    public static short mapEndIndex;
    public static short layerCount;
    private static Image backBuffer;
    private static Image frontBuffer;
    private static boolean dirty;
    private static boolean fullRedraw;
    public static int viewHeight;
    public static int cameraX2;
    public static int cameraY2;
    private static int[] columnMap;
    /**
     * Record offset table of the open resource table; record i spans pathNodes[i] up to
     * pathNodes[i + 1].
     */
    private static int[] pathNodes;
    /**
     * Forward-only stream over the open table, positioned at byte saveSlot past its three-byte
     * prefix.
     */
    private static DataInputStream resourceStream;
    /**
     * Current read position in resourceStream, counted from the end of the three-byte prefix;
     * closeTable sets it to -1 so readers reopen the table.
     */
    private static int saveSlot;
    private static String currentResource;
    public static boolean isFirstRun;
    private static int languageCount;
    private static int languageIndex;
    /**
     * Decoded strings; entry 0 starts with the language count as a digit, entries 2 onward hold
     * the language codes, followed by the text groups.
     */
    private static char[][] stringTable;
    public static int messageState;
    public static char[] panelText;
    /**
     * Item labels indexed by insertion order; editText instead uses slots 0 to 2 for the edited
     * text and its two button labels.
     */
    public static char[][] dialogLines;
    /**
     * Item ids per slot, matched by setItemDisabled, setItemCount and runMenu's default lookup.
     */
    private static short[] glyphOffsets;
    /**
     * Per-item disabled flags; a true entry keeps the item from being chosen, toggled or slid.
     */
    public static boolean[] pressedKeys;
    /**
     * Extra value per item, -1 when none was set.
     */
    public static int[] itemCounts;
    /**
     * Item type per slot: 0 plain, 1 toggle, 4 valued, and 2 or 3 for the slider kinds runMenu
     * adjusts with codes 2 and 4.
     */
    public static byte[] packedBytes;
    /**
     * Current value per item: 0 or 1 for toggles, the number for valued and slider items.
     */
    public static short[] packedShorts;
    /**
     * Slider range per item, maximum in the high 16 bits and minimum in the low 16 bits.
     */
    public static int[] stats;
    /**
     * Index of the game flag or variable linked to each item, -1 for none.
     */
    private static int[] inventory;
    private static int inventoryCount;
    /**
     * Selected slot index, -1 until an item is preselected.
     */
    public static int hpCurrent;
    /**
     * Number of items added so far, which is also the next free slot.
     */
    public static int hpMax;
    /**
     * runMenu keeps a copy of the item count here as a modulus; editText uses it as an
     * every-other-frame toggle.
     */
    public static int mpCurrent;
    public static int cursorPos;
    public static int scrollOffset;
    /**
     * Screen type passed to initMenu; 3 is the two-button dialog, where codes 1 and 3 do not move
     * the selection.
     */
    public static int paintMode;
    public static int columnCount;
    public static boolean isDirty;
    /**
     * Ends whichever frame loop is running once set.
     */
    public static boolean isWon;
    /**
     * Id of the chosen item, or -99 when the menu was aborted.
     */
    private static int lastEvent;
    public static boolean isGameOver;
    public static int messageTime;
    public static int lockedKey;
    public static int ammo;
    public static int savedScreenMode;
    /**
     * When true, runMenu also drops ids, values and the item count at the end; addToggleItem
     * clears it so callers can read toggle results afterwards.
     */
    private static boolean hasSave;
    private static RecordStore recordStore;
    private static int[][] intTables;
    public static int[] extraValues;
    /**
     * Start time of the current frame, measured by syncFrame against a 50 ms budget.
     */
    public static long frameStart;
    /**
     * Volatile so that the frame loops see key codes written by other threads.
     */
    public static volatile int heldKey;
    public static volatile int pressedKey;

    // read indirect multi-dimensional array
    public static final Object readNestedArray(DataInputStream dataInputStream, int s, int i) {
        byte[][] a1 = null;
        short[][] a2 = null;
        int[][] a3 = null;
        Object o = null;
        try {
          // The outer count is read by readUnsigned with width 2; each row is then read by
          // readArray with the same element width s (1, 2 or 4 bytes) and the same i.
          int arrLen = readUnsigned(dataInputStream, 2);
          // For any other s no outer array is created, the rows read below are discarded, and null
          // is returned.
          switch (s) {
            case 1:
              a1 = new byte[arrLen][];
              o = (Object) a1;
              break;
            case 2:
              a2 = new short[arrLen][];
              o = (Object) a2;
              break;
            case 4:
              a3 = new int[arrLen][];
              o = (Object) a3;
              break;
          }
          for (int k = 0; k < arrLen; k++) {
            Object o2 = readArray(dataInputStream, s, i);
            switch (s) {
              case 1:
                a1[k] = (byte[]) o2;
                break;
              case 2:
                a2[k] = (short[]) o2;
                break;
              case 4:
                a3[k] = (int[]) o2;
                break;
            }
          }
        } catch(Exception e) {return null;}
        return o;
    }

    // read indirect 3 dimensional array
    public static final Object readShortBlocks(DataInputStream dataInputStream, int i, int j) {
        short[][][] s = null;
        Object o = null;
        try {
          // Each block is a two-dimensional short array; a block whose read fails is stored as
          // null because readNestedArray catches its own exceptions.
          int arr3Len = readUnsigned(dataInputStream, 2);
          s = new short[arr3Len][][];
          o = (Object) s;
          for (int l = 0; l < arr3Len; l++)
            s[l] = (short[][]) readNestedArray(dataInputStream, 2, 2);
        } catch(Exception e) {return null;}
        return o;
    }

    // number of records in a table file
    public static final int countRecords(String levelIdx) {
      // A null name means the table that is open now.
      if(levelIdx == null) levelIdx = currentResource;
      String previousTable = currentResource;
      // A temporary open is needed when nothing is open, the position was reset, or another table
      // is named.
      boolean closeAfter = resourceStream == null || saveSlot == -1 ||
                           !levelIdx.equals(currentResource);
      if(closeAfter) openTable(levelIdx);
      // The header holds one more offset than there are records, because each record ends where
      // the next begins; for example, a 16-byte header gives 4 offsets and 3 records.
      int val = pathNodes.length - 1;
      if(closeAfter) {
        closeTable();
        // The reopened table starts again at the end of its header, not at the position it had
        // before.
        if(previousTable != null) openTable(previousTable);  // re-open previous table
      }
      return val;
    }

    public static final boolean openTable(String tableUri) {
      // A null name closes the current table and still reports success.
      if(tableUri == null) {
        closeTable();
        return true;
      }
      // When the same table is already open, nothing is reread, so the stream keeps its current
      // position.
      if(tableUri.equals(currentResource)) return true;
      try {
        if(resourceStream != null) resourceStream.close();
        currentResource = tableUri;
        resourceStream = new DataInputStream(Game.openResource(tableUri));
        resourceStream.skip(3);
        // The first int is both the header size in bytes and the first record's offset; for
        // example, 16 gives 4 offsets, and after reading them the stream sits exactly at byte 16,
        // which matches saveSlot.
        pathNodes = new int[(saveSlot = resourceStream.readInt()) >> 2];  // header of record offsets
        pathNodes[0] = saveSlot;
        for(int i = 1; i < pathNodes.length; i++)
          pathNodes[i] = resourceStream.readInt();
        return true;
      } catch(Exception e) {closeTable();return false;}
    }

    public static final void closeTable() {
      if(resourceStream != null) try {resourceStream.close();}catch(Exception e){}
      resourceStream = null;
      pathNodes = null;
      currentResource = null;
      saveSlot = -1;
    }

    private static byte[] readTableRecord(String levelIdx, int recordIdx) {
      if(levelIdx == null) levelIdx = currentResource;
      // setOverlayImage(0) before and setOverlayImage(-1) after bracket the read, and both run
      // even when the read throws.
      setOverlayImage(0);
      byte[] records = null;
      try {
         boolean closeAfterRead = false;
         String currentTable = currentResource;
         if(resourceStream == null || saveSlot == -1 ||
            !levelIdx.equals(currentTable)) {
          openTable(levelIdx);
          closeAfterRead = true;
        }
        int startAtByte = pathNodes[recordIdx];              // read from header array
        int stopAtByte = pathNodes[recordIdx + 1];

        // The stream can only move forward, so for a record behind the current position, clearing
        // currentResource forces openTable to reopen the table instead of returning early, which
        // resets saveSlot to the end of the header.
        if(startAtByte < saveSlot) {                         // reopen to read from the start
          currentResource = null;
          openTable(levelIdx);
        }
        // For example, with saveSlot 40 and a record spanning 100 to 130, 60 bytes are skipped and
        // 30 are read, leaving saveSlot at 130, so reading records in order needs no skipping.
        resourceStream.skip(startAtByte - saveSlot);         // skip to record offset
        records = new byte[stopAtByte - startAtByte];
        resourceStream.readFully(records);
        saveSlot = stopAtByte;
        if(closeAfterRead) {
          // Restores the table that was open before; its position restarts at the end of its
          // header.
          closeTable();

          if(currentTable != null) openTable(currentTable);  // re-open previous table
        }
      } catch(Exception e) {}
      // On first run, garbage collection is requested after each read.
      if(isFirstRun) System.gc();
      setOverlayImage(-1);
      return records;
    }

    public static int getLanguageCount() {return languageCount;}
    public static void reloadTables()   {Game.loadTableOne();}
    public static int getLanguageIndex()     {return languageIndex;}

    // load the string table and pick the language
    public static void loadLanguageTable() {
      InputStream inputStream = Game.getEmptyStream();
      try {
        // Counts are 16-bit little-endian; the first gives the number of strings.
        stringTable = new char[(inputStream.read() & 0xff) |      // # strings
                               ((inputStream.read() & 0xff) << 8)][];
        // Size of the scratch buffer, which bounds the length of any single string.
        int charcount = (inputStream.read() & 0xff) |             // buffer size
                        ((inputStream.read() & 0xff) << 8);
        int rangesLength = inputStream.read() * 3;                  // ranges * 3
        int[] ranges = new int[rangesLength];
        // Each range holds a first code byte, a length byte and a 16-bit first character.
        for (int i = 0; i < rangesLength; i += 3) {                 // unpack ranges
          ranges[i] = inputStream.read() & 0xff;                    // first code
          ranges[i+1] = inputStream.read() & 0xff;                  // range length
          ranges[i+2] = (inputStream.read() & 0xff)
                        | ((inputStream.read() & 0xff) << 8);       // first character
        }
        // Two header bytes are read and ignored.
        inputStream.read(); inputStream.read();
        // The pointer array holds 16-bit entries, so twice the entry count in bytes is skipped.
        int skip = ((inputStream.read() & 0xff) |
                    ((inputStream.read() & 0xff) << 8)) << 1;       // pointer array length
        for (int i = 0; i < skip; i++) inputStream.read();          // skip
        char[] buffer = new char[charcount];
        for (int who = 0; who < stringTable.length; who++) {        // go through all strings
          int len = 0;
          int code;
          // At end of stream read() returns -1, which masks to 0xff, so any strings left over
          // become empty.
          while ((code = inputStream.read() & 0xff) != 0xff) {      // 0xff ends a string
            int j;
            // The first range with first <= code < first + length maps the code; for example,
            // range (10, 5, 'a') turns code 12 into 12 - 10 + 97 = 'c'.
            for (j = 0; j < ranges.length &&
                 (code < ranges[j] || code >= ranges[j] + ranges[j+1]); j += 3) {}
            buffer[len] = (char) (code - ranges[j] + ranges[j+2]);
            len++;
          }
          stringTable[who] = new char[len];
          System.arraycopy(buffer, 0, stringTable[who], 0, len);
        }
        inputStream.close();
      } catch(Exception e) {
      }

      // A count of 1 selects language 0 at once, without consulting the stored choice or the
      // property.
      if((languageCount = stringTable[0][0] - '0') == 1) {  // only one language
        languageIndex = 0;
        setLanguage(0);
        return;
      }

      // Takes the stored choice from Game.getSelectedIndex; values from 0 to languageCount
      // inclusive are kept, and anything else counts as no choice.
      if((languageIndex = Game.getSelectedIndex()) < 0 ||
                          languageIndex > languageCount)
        languageIndex = -1;

      String loc = String.valueOf(
        readAppProperty("multilang")).toUpperCase();

      // An empty property with no stored choice falls back to asking the user.
      if((loc.length() == 0)
            && (languageIndex == -1)) loc = "ASK";

      // ASK leaves languageIndex at -1 even when a choice was stored, so setLanguage is not called
      // and the user picks.
      if(loc.compareTo("ASK") == 0) {
        languageIndex = -1;  // let the user choose
      } else if(languageIndex == -1) {  // no stored choice
        if(loc.compareTo("LOC") == 0) {
          if ((loc = System.getProperty("microedition.locale")) != null) { // get locale
            // Uses the first two letters of the locale, so "de-DE" becomes "DE", and compares them
            // with the language codes in stringTable[2] onward; the last match wins.
            loc = loc.toUpperCase().substring(0, 2);           // getting language code
            for(int i = 0; i < languageCount; i++)
              if(loc.compareTo(String.valueOf(
                      stringTable[i + 2]).toUpperCase()) == 0)
                 languageIndex = i;                            // if matched
          }
        } else {                                         // language given as a digit
          try {
            // Otherwise the first character is read as a digit, so "2" selects language 2.
            languageIndex = loc.charAt(0) - '0';
            if(languageIndex < 0 || languageIndex > languageCount)
              languageIndex = -1;
          } catch (Exception exception) {languageIndex = -1;}
        }
      }
      if(languageIndex != -1) setLanguage(languageIndex);
    }

    // text of the first group, per language when the group is marked "FILE"
    public static char[] getLanguageText(int index) {
      // Strings after the two header entries form groups of languageCount + 1: a marker entry
      // followed by one entry per language; with two languages, group 0's marker is entry 4 and
      // its texts are entries 5 and 6.
      int group = 0;
      boolean useCustom = String.valueOf(
        stringTable[group * (languageCount + 1) + 2 + languageCount]).compareTo("FILE") == 0;
      // The marker FILE selects the entry for the current language; otherwise the marker itself is
      // returned.
      if(useCustom)
        return stringTable[2 + group * (languageCount + 1) +
                  languageIndex + 1 + languageCount];
      return stringTable[group * (languageCount + 1) + 2 + languageCount];
    }

    // digit value of the first group's entry for the current language, -1 for "FILE"
    public static int getLanguageCode(int index) {
      int group = 0;
      boolean useCustom = String.valueOf(
        stringTable[group * (languageCount + 1) + 2 + languageCount]).compareTo("FILE") == 0;
      // The marker FILE gives -1; otherwise the first character of the current language's entry is
      // read as a digit.
      if(useCustom) return -1;
      return stringTable[2 + group * (languageCount + 1) +
                languageIndex + 1 + languageCount][0] - '0';
    }

    // set and store the language
    public static void setLanguage(int group) {
      // Values outside 0 to languageCount are ignored, leaving the current language unchanged.
      if(group < 0 || group > languageCount) return;
      languageIndex = group;
      Game.loadLevel(group);
    }

    // --- menu API: ----------------------------------------------------------------------------

    // reset menu and display
    public static final void initMenu(int screenType) {
      // Calls setOverlayImage(3) and then setOverlayImage(-1).
      setOverlayImage(3);
      setOverlayImage(-1);
      // Every per-item array has 32 slots, so adding a 33rd item throws
      // ArrayIndexOutOfBoundsException.
      dialogLines = new char[32][]; // up to 32 items
      glyphOffsets = new short[32];
      packedBytes = new byte[32];
      packedShorts = new short[32];
      stats = new int[32];
      inventory = new int[32];
      inventoryCount = -1;
      pressedKeys = new boolean[32];
      itemCounts = new int[32];
      // -1 means nothing is preselected; runMenu then picks the first enabled item.
      hpCurrent = -1;
      hpMax = 0;
      paintMode = screenType;
      columnCount = 1;
      hasSave = true;
      Game.init();
    }

    // set title
    public static final void setTitle(char[] title) {
      Game.setContent(title, 0, paintMode);
    }

    // set item
    public static final void addItem(int itemID, char[] label, boolean becomeSelected) {
      // packedBytes keeps the 0 set by initMenu, which makes this a plain item.
      glyphOffsets[hpMax] = (short)itemID;
      inventory[hpMax] = -1;
      dialogLines[hpMax] = label;
      itemCounts[hpMax] = -1;
      if (becomeSelected) hpCurrent = hpMax;
      hpMax++;
    }

    // set valued item
    public static final void addValueItem(int itemID, char[] label, int ivals, boolean becomeSelected) {
      glyphOffsets[hpMax] = (short)itemID;
      inventory[hpMax] = -1;
      itemCounts[hpMax] = -1;
      dialogLines[hpMax] = label;
      // Type 4 is a valued item; choosing it ends the menu like a plain item.
      packedBytes[hpMax] = 4;
      packedShorts[hpMax] = (short) ivals;
      if (becomeSelected) hpCurrent = hpMax;
      hpMax++;
    }

    // set on/off item
    public static final void addToggleItem(int itemID, char[] label, boolean isPresset, int itemIdx, boolean becomeSelected) {
      glyphOffsets[hpMax] = (short)itemID;
      dialogLines[hpMax] = label;
      packedBytes[hpMax] = 1;
      packedShorts[hpMax] = (short) (isPresset ? 1 : 0);
      // Toggling this item writes its flag through Game.setFlag, and runMenu reads the flag back
      // every frame.
      inventory[hpMax] = itemIdx; // linked game flag
      itemCounts[hpMax] = -1;
      if (becomeSelected) hpCurrent = hpMax;
      hpMax++;
      // Keeps ids, values and the count after runMenu so the caller can read the toggle states.
      hasSave = false;
    }

    // enable or disable menu items with the given id
    public static final void setItemDisabled(int itemID, boolean enabled) {
      // Passing false disables every item with this id and passing true enables them again.
      for (int j = 0; j < hpMax; j++) if(glyphOffsets[j] == itemID)
                                           pressedKeys[j] = !enabled;
    }

    // set the extra value of items with the given id
    public static final void setItemCount(int offset, int integervalue) {
      // Applies to every item with this id; -1 is the default meaning none.
      for (int j = 0; j < hpMax; j++)
        if(glyphOffsets[j] == offset)
          itemCounts[j] = integervalue;
    }

    // process on loaded menu, returns the chosen item id
    public static int runMenu(int defaultid) {
      isDirty = true;
      isGameOver = false;
      mpCurrent = hpMax;
      Game.beginMenu();
      int defButt = -1;
      // The scan runs backwards so that the first item with the default id wins.
      for (int j = hpMax-1; j >= 0; j--) if(glyphOffsets[j] == defaultid) defButt = j;
      // With no items the method returns -1 at once, after Game.beginMenu has already been called.
      if (hpMax <= 0) {isDirty = false; return -1;}
      if (hpCurrent < 0) {  // select the first enabled item
        // Falls back to slot 0 when every item is disabled.
        for (int i = 0; i < hpMax; i++)
          if (!pressedKeys[i]) { hpCurrent = i; break; }
        if (hpCurrent < 0) hpCurrent = 0;
      }
      Game.onSelectionChanged();
      // Since hpCurrent stays below the item count, ammo equals the selected index; for example, 5
      // items with slot 3 selected give 3.
      ammo = hpCurrent % mpCurrent;
      scrollOffset = 0;
      isWon = false;
      lastEvent = -1;
      clearKeys();
      savedScreenMode = Game.setScreenMode(2, 0);
      int frameTime = 50;
      Game.abortRequested = false;
      while (!isWon) {
        frameStart = System.currentTimeMillis();
        int prevSelected = hpCurrent;
        boolean clearInput = true;
        // Snapshot taken before Game.onKeyInput can change the keys, so a slider can restore them
        // at the end of the frame.
        int held = heldKey;
        int pressed = pressedKey;
        if (pressedKey != 0 || heldKey != 0) Game.onKeyInput();
        // An abort ends the menu with lastEvent -99.
        if (Game.canAbortMenu && Game.abortRequested) {
          lastEvent = -99;
          isWon = true;
          continue;
        }
        switch (pressedKey) {
          case 1:
            // Code 1 moves the selection back with wraparound and code 3 moves it forward; neither
            // applies in paint mode 3.
            if (paintMode != 3 && --hpCurrent < 0) hpCurrent = hpMax - 1;
            break;
          case 2:
          case 4:
            if (paintMode != 3) {
              // For types other than 2 and 3, codes 4 and 2 move to the previous or next column
              // through Game, and only when columnCount is greater than 1.
              if (packedBytes[hpCurrent] != 2 && packedBytes[hpCurrent] != 3) {
                if (columnCount > 1) {
                  if (pressedKey == 4) {
                    hpCurrent = Game.previousColumn(hpCurrent);
                    break;
                  }
                  hpCurrent = Game.nextColumn(hpCurrent);
                }
                break;
              }
              if (!pressedKeys[hpCurrent]) {  // slider item
                // A code that is not also held is zeroed, so neither adjustment below applies; the
                // slider moves only while the key is held.
                if (heldKey != pressedKey) pressedKey = 0;
                int value = packedShorts[hpCurrent];
                // With stats = (100 << 16) | 10, the range is 10 to 100, and value 95 with step 10
                // and code 2 gives 105, which is clamped to 100.
                int max = stats[hpCurrent] >> 16;
                short min = (short) stats[hpCurrent];
                int step = Game.sliderStep();
                if (pressedKey == 4 && value > min && (value -= step) < min) value = min;
                if (pressedKey == 2 && value < max && (value += step) > max) value = max;
                packedShorts[hpCurrent] = (short) value;
                if (inventory[hpCurrent] >= 0) Game.setVariable(inventory[hpCurrent], value, true);
                // Keeps the keys for the next frame so a held slider keeps moving.
                clearInput = false;
              }
            }
            break;
          case 3:
            if (paintMode != 3 && ++hpCurrent >= hpMax) hpCurrent = 0;
            break;
          case 9:
          case 10:
            // Game.acceptsFire decides by item type whether fire acts on the item.
            if (Game.acceptsFire(packedBytes[hpCurrent])) {
              // In the two-button dialog, fire chooses item 0 regardless of the selection.
              if (paintMode == 3) {
                if (!pressedKeys[0]) {
                  lastEvent = glyphOffsets[0];
                  isWon = true;
                }
              } else {
                // Types 0, 2, 3 and 4 end the menu with the item's id; a toggle flips its value
                // and the menu stays open.
                switch (packedBytes[hpCurrent]) {
                  case 0:
                  case 2:
                  case 3:
                  case 4:
                    if (!pressedKeys[hpCurrent]) {
                      lastEvent = glyphOffsets[hpCurrent];
                      isWon = true;
                    }
                    break;
                  case 1:
                    if (!pressedKeys[hpCurrent]) {
                      packedShorts[hpCurrent] = (short) (1 - packedShorts[hpCurrent]);
                      Game.feedback();
                      if (inventory[hpCurrent] >= 0)
                        Game.setFlag(inventory[hpCurrent], packedShorts[hpCurrent] == 1, true);
                    }
                    break;
                }
              }
              if (isWon) Game.feedback();
            }
            break;
          case 11:
            // Code 11 chooses the default item without checking whether it is disabled.
            if (defButt >= 0) {
              lastEvent = glyphOffsets[defButt];
              isWon = true;
              hpCurrent = defButt;
              Game.feedback();
              isWon = true;
            }
            break;
        }
        ammo = hpCurrent % mpCurrent;
        if (clearInput) {
          clearKeys();
        } else {  // keep the keys so the slider repeats
          heldKey = held;
          pressedKey = pressed;
        }
        if (prevSelected != hpCurrent) Game.onSelectionChanged();
        // Reloads linked values each frame so changes made by the game show up: toggles from
        // flags, all other items from variables.
        for (int i = 0; i < hpMax; i++) {  // refresh linked item values
          if (inventory[i] >= 0) {
            if (packedBytes[i] == 1)
              packedShorts[i] = (short) (Game.getFlag(inventory[i]) ? 1 : 0);
            else
              packedShorts[i] = Game.getVariable(inventory[i]);
          }
        }
        Game.renderFrame(frameTime);
        if (!isWon && panelText != null) Game.drawPanel(frameTime, 0);
        presentFrame();
        frameTime = syncFrame();
      }
      Game.setScreenMode(savedScreenMode, -1);
      // Labels, types, ranges, links and disabled flags are dropped, so the next menu must begin
      // with initMenu.
      dialogLines = null;
      packedBytes = null;
      stats = null;
      inventory = null;
      Game.setContent(null, -1, -1);
      pressedKeys = null;
      // isGameOver reports whether the default item was the one chosen.
      if (defButt >= 0) isGameOver = lastEvent == glyphOffsets[defButt];
      if (hasSave) {
        glyphOffsets = null;
        packedShorts = null;
        hpMax = 0;
      }
      frameStart = System.currentTimeMillis();
      Game.endMenu();
      isDirty = false;
      return lastEvent;
    }

    // standard two button dialog, the buttons have ids 0 and 1
    public static final int pickOption(char[] msg,
                                              int optionOne,
                                              int optionTwo) {
       // Paint mode 3 makes fire choose option one with id 0, while code 11 chooses the default,
       // option two with id 1; -99 is returned on abort.
       initMenu(3);
       Game.setContent(msg, 1, 3);
      addItem(0, Game.getItemText(optionOne), true);
      addItem(1, Game.getItemText(optionTwo), false);

      return runMenu(1);
    }

    // show a message until it is closed
    public static final void showMessage(char[] text, int time, int style) {
      isDirty = true;
      Game.setContent(text, 2, style);
      messageTime = time;
      // A time of -1 uses Game.defaultMessageTime.
      if (time == -1) messageTime = Game.defaultMessageTime;
      // A pressed key equal to lockedKey survives the clear, here and after the loop.
      boolean keepKey = pressedKey == lockedKey;
      clearKeys();
      if (keepKey) pressedKey = lockedKey;
      savedScreenMode = Game.setScreenMode(2, 1);
      messageState = 1;
      System.currentTimeMillis();
      isWon = false;
      isGameOver = false;
      int frameTime = 50;
      // Nothing in this method sets isWon, so the loop ends only when code it calls sets it.
      while (!isWon) {
        frameStart = System.currentTimeMillis();
        Game.drawPanel(time, 2);
        Game.renderFrame(frameTime);
        presentFrame();
        frameTime = syncFrame();
      }
      Game.setScreenMode(savedScreenMode, -1);
      savedScreenMode = -1;
      Game.setContent(null, -1, -1);
      frameStart = System.currentTimeMillis();
      keepKey = pressedKey == lockedKey;
      clearKeys();
      if (keepKey) pressedKey = lockedKey;
      isDirty = false;
    }

    public static final void showDefaultMessage(int i, int j, int style) {
      // i and j are ignored; the text is item text -2 shown for the default time.
      showMessage(Game.getItemText(-2), -1, style);
    }

    // edit a text with the up/down keys cycling through the charset
    public static final char[] editText(char[] title, char[] charset, char[] initial, int maxLength) {
      isDirty = true;
      // initMenu supplies dialogLines: slot 0 holds the edited text and slots 1 and 2 hold the OK
      // and Cancel labels.
      initMenu(0);
      Game.setContent(null, 3, -1);
      clearKeys();
      savedScreenMode = Game.setScreenMode(2, 2);
      isWon = false;
      isGameOver = false;
      clearKeys();
      char[] text = new char[maxLength];
      int length = initial.length;
      // Initial text longer than maxLength is cut to maxLength.
      if (length > maxLength) length = maxLength;
      System.arraycopy(initial, 0, text, 0, length);
      dialogLines[0] = text;
      dialogLines[1] = Game.getItemText(Game.okTextId);
      dialogLines[2] = Game.getItemText(Game.cancelTextId);
      cursorPos = length > 0 ? length - 1 : 0;
      hpCurrent = 0;
      int charIndex = 0;
      boolean syncChar = true;
      long nextRepeat = System.currentTimeMillis();
      int frameTime = 50;
      mpCurrent = 0;
      while (!isWon) {
        frameStart = System.currentTimeMillis();
        // Codes 9, 10 and 11 are copied into heldKey and are handled in this same frame.
        if (pressedKey == 10 || pressedKey == 11 || pressedKey == 9) {
          mpCurrent = 1;
          heldKey = pressedKey;
        }
        // Outside those codes, input is handled only every other frame, which halves the rate of
        // cursor moves.
        if (mpCurrent == 0) {
          mpCurrent = 1;  // input is handled every other frame
        } else {
          switch (heldKey) {
            case 1: {
              long now = System.currentTimeMillis();
              if (now >= nextRepeat) {
                // Steps back through the charset with wraparound, at most once per 300 ms.
                if (charIndex > 0) charIndex--;
                else charIndex = charset.length - 1;
                text[cursorPos] = charset[charIndex];
                nextRepeat = now + 300L;
              }
              break;
            }
            case 2:
              if (cursorPos < maxLength - 1) {
                // The left index is evaluated first, so the new position receives a copy of the
                // previous character; for example, "AB" with the cursor on B becomes "ABB" with
                // the cursor on the last B.
                text[++cursorPos] = text[cursorPos - 1];
                syncChar = true;
              }
              break;
            case 3: {
              long now = System.currentTimeMillis();
              if (now >= nextRepeat) {
                if (charIndex < charset.length - 1) {
                  charIndex++;
                } else {
                  charIndex = 0;
                }
                text[cursorPos] = charset[charIndex];
                nextRepeat = now + 300L;
              }
              break;
            }
            case 4:
              if (cursorPos > 0) {
                // Clears the character under the cursor and then moves back, which acts as a
                // delete.
                text[cursorPos--] = '\0';
                syncChar = true;
              }
              break;
            case 9:
            case 10:
              hpCurrent = 1;
              isWon = true;
              break;
            case 11:  // cancel keeps the initial text
              isGameOver = true;
              text = initial;
              // With an empty initial text, cursorPos becomes -1 and the result is empty.
              cursorPos = initial.length - 1;
              hpCurrent = 2;
              isWon = true;
              break;
          }
          mpCurrent = 0;
        }
        if (syncChar) {  // find the charset position of the char under the cursor
          // Clearing heldKey makes a held cursor key act only once.
          heldKey = 0;
          if (text[cursorPos] == '\0') {
            charIndex = 0;
          } else {
            // Matches exactly or ignoring case; when nothing matches, charIndex ends at
            // charset.length and the next up or down step wraps to the first or last character.
            for (charIndex = 0; charIndex < charset.length && text[cursorPos] != charset[charIndex]
                    && Character.toUpperCase(text[cursorPos]) != Character.toUpperCase(charset[charIndex]); charIndex++) {}
          }
          syncChar = false;
        }
        Game.renderFrame(frameTime);
        presentFrame();
        frameTime = syncFrame();
      }
      Game.feedback();
      Game.setScreenMode(savedScreenMode, -1);
      Game.setContent(null, -1, -1);
      frameStart = System.currentTimeMillis();
      clearKeys();
      // Only the characters up to the cursor are returned.
      char[] result = new char[cursorPos + 1];
      System.arraycopy(text, 0, result, 0, cursorPos + 1);
      initMenu(0);
      isDirty = false;
      return result;
    }

    // wait out the rest of a 50 ms frame, returns the frame time
    public static final int syncFrame() {
      // With frameStart at 1000 and the time now 1030, 20 ms remain; an overrun frame still sleeps
      // 1 ms.
      int remaining = (int) (50L - System.currentTimeMillis() + frameStart);
      if (remaining > 0) {
        sleepFor(remaining);
      } else {
        sleepFor(1);
      }
      // The measured elapsed time is passed through clampFrameTime.
      return clampFrameTime((int) (System.currentTimeMillis() - frameStart));
    }

    private static void closeStore(RecordStore store) {
      if (store == null) return;
      // MIDP keeps a record store open until it has been closed once per open, so this closes
      // repeatedly, up to 50 times, and stops when the store reports it is no longer open.
      for (int i = 0; i < 50; i++) {
        try {
          store.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
          return;
        } catch (Exception e) {}
      }
    }

    // last record of a record store
    private static byte[] readLastRecord(String name) {
      // Reset first so the finally block closes only a store opened by this call; opening with
      // false does not create a missing store.
      recordStore = null;
      try {
        recordStore = RecordStore.openRecordStore(name, false);
        // This assumes the newest record id is one below getNextRecordID. Any failure, including a
        // deleted record, gives null. The store is closed again before returning.
        return recordStore.getRecord(recordStore.getNextRecordID() - 1);
      } catch (Exception e) {
        return null;
      } finally {
        if (recordStore != null) try {recordStore.closeRecordStore();} catch (Exception e) {}
      }
    }

    public static final DataInputStream openRecordStream(String name) {
      byte[] data = readLastRecord(name);
      // null when the store or its record could not be read; otherwise the record bytes are
      // wrapped in a stream.
      if (data == null) return null;
      return new DataInputStream(new ByteArrayInputStream(data));
    }
}
