/*
 * Stores and restores game data in three named records: "config" holds option flags and progress
 * counters, "game" holds engine variables, flagged sprites' positions and masked attributes, level
 * slot and map data and play time, and "stats2" holds a short summary that showStats formats as
 * text. Each save and its load must write and read the same fields in the same order, since the
 * records carry no field markers. Exceptions from storage are caught and ignored, so a failed read
 * can leave state partly updated. unpackTable also decodes a packed character string into nine bit
 * fields checked by a 4-bit checksum, and applyTable then spreads them into stats, sprite
 * attributes and play time.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Game state storage: the config, saved game and statistics records, plus a
 * few layout and option helpers.
 */
public final class SpriteAnimator {

    // ---- per-sprite state; one slot of each array per component ----
    private static short[] scriptArgs;
    private static long[] frameTimes;
    private static int[] decodedTable;
    private static byte[] buffer;
    /**
     * Per-sprite tables; saveGame and loadGame read element [0] of each row as a count and move
     * that count minus one attributes per flagged sprite.
     */
    public static short[][] frameTables;

    public static boolean[] inputFlags;
    private static int[] slotValues;

    private static int borderMargin = 2;

    private static boolean paused = false;

    // ---- state flags ----
    private static int coins = 0, activeMask = 0, lives = 0;
    private static int keys = 0, levelIndex = 0, level = 0;
    private static int bonusCount = 0, retryCount = 0;
    private static boolean hasFireEvent;
    private static int bonusX, bonusY = 0;
    private static int shortEventCount, alertLevel;
    private static byte fruitChainCount = 0, pairChainCount = 0, brightness = 0;
    private static boolean failedFlag;
    private static boolean fullscreen = false;
    private static int energy;

    private static long animStartTime;
    private static byte dirtyFlag;
    private static int coinCount, combo = 151;

    private static char[] text = null;
    private static int boxHeight, minBoxHeight;
    public static int lineHeight;

    private static long lastTickMillis = 0L;

    public static final char[] okChars = { 171 };

    private static boolean blinkOn = true;
    public static boolean active = false, confirmed;

    private static int baseX;
    private static int barHeight;

    /**
     * Returns 0xFFFF, all low 16 bits set, for true and 0 for false.
     */
    private static int boolToMask(boolean value) {
        return value ? 0xFFFF : 0;
    }

    private static int lastSlot = -1;

    /**
     * The argument is ignored; lastSlot becomes a third of the screen height by integer division,
     * e.g. 320 gives 106.
     */
    private static void resetTicks(int freq) {
        lastSlot = Engine.screenHeight / 3;
    }

    private static int configVersion = -1;
    /**
     * Bit widths of the nine fields unpackTable decodes, in stream order; they add to 64 bits,
     * carried five bits per character.
     */
    private static int[] tableSizes = { 5, 9, 5, 7, 5, 8, 5, 10, 10 };

    /**
     * Shift binds looser than addition, so minBoxHeight is (lineHeight + 3) * 2; with lineHeight
     * 12 it is 30 and barHeight 16. boxHeight is added to, not set, so each call grows it again.
     */
    private static void initLayout2() {
        baseX = lineHeight;
        minBoxHeight = lineHeight + 3 << 1;
        barHeight = baseX + 4;
        boxHeight += barHeight;
    }

    // ---- commands ----
    private static final int CMD_RIGHT = 16, CMD_LEFT = 17;

    public static long deadline = -1L;

    /**
     * Only game mode 1 recomputes lastSlot; other modes leave it unchanged.
     */
    public static void checkState() {
        if (Engine.gameMode == 1)
            resetTicks(-1);
    }

    /** Shows the prompt and blinks until the first input flag is set. */
    public static final void waitForInput() {
        showPrompt(0, 0, 3, 160, -1, 0, false);
        // The loop ends only once inputFlags[0] becomes true; nothing in this method sets it. Each
        // pass repaints, sleeps 20 ms and shows the prompt on odd frames only.
        while (!inputFlags[0]) {
            int frame = nextFrame(0);
            Engine.repaint();
            Engine.delay(20);
            blinkOn = (frame & 1) == 1;
            waitTicks(20);
        }
        // Forced back on so the prompt is not left hidden when the loop exits on an even frame.
        blinkOn = true;
    }

    // ---- config storage ----

    private static void saveConfig() {
        // The loading state is set to -1 afterwards even if writing throws, since the catch block
        // swallows the error.
        Engine.setLoadingState(2);
        try {
            // This order is the record layout that loadConfig reads: options 2, 3, 0, version as a
            // short, options 9, 8, six ints, three bytes, two booleans, one int.
            DataOutputStream out = Engine.openOutput("config", false);
            out.writeBoolean(Engine.getOption(2));
            out.writeBoolean(Engine.getOption(3));
            out.writeBoolean(Engine.getOption(0));
            out.writeShort(configVersion);
            out.writeBoolean(Engine.getOption(9));
            out.writeBoolean(Engine.getOption(8));
            out.writeInt(coins);
            out.writeInt(lives);
            out.writeInt(keys);
            out.writeInt(levelIndex);
            out.writeInt(level);
            out.writeInt(bonusCount);
            out.writeByte(fruitChainCount);
            out.writeByte(pairChainCount);
            out.writeByte(brightness);
            out.writeBoolean(failedFlag);
            out.writeBoolean(fullscreen);
            out.writeInt(energy);
            Engine.closeOutput();
        } catch (Exception e) { }
        Engine.setLoadingState(-1);
    }

    private static boolean hasConfig() { return Engine.hasRecord("config"); }

    private static boolean loadConfig() {
        boolean loaded = false;
        // Defaults for options 9 and 8 are set first, so they stay in force when the record is
        // missing or the read fails before reaching them.
        Engine.setOption(9, true, false);
        Engine.setOption(8, false, false);
        if (Engine.hasRecord("config")) {
            try {
                DataInputStream in = Engine.openInput("config");
                boolean option2 = in.readBoolean();
                boolean option3 = in.readBoolean();
                Engine.vibrationEnabled = in.readBoolean();
                Engine.setOption(2, option2, false);
                Engine.setOption(3, option3, false);
                Engine.setOption(0, Engine.vibrationEnabled, false);
                configVersion = in.readShort();
                Engine.setOption(9, in.readBoolean(), false);
                Engine.setOption(8, in.readBoolean(), false);
                // activeMask is given the same stored value as coins.
                activeMask = coins = in.readInt();
                lives = in.readInt();
                keys = in.readInt();
                levelIndex = in.readInt();
                level = in.readInt();
                bonusCount = in.readInt();
                fruitChainCount = in.readByte();
                pairChainCount = in.readByte();
                brightness = in.readByte();
                failedFlag = in.readBoolean();
                fullscreen = in.readBoolean();
                energy = in.readInt();
                in.close();
                loaded = true;
            } catch (Exception e) { }
        }
        // True only if every field was read and the stream closed without an exception.
        return loaded;
    }

    // ---- saved game ----

    public static final void saveGame(int primaryValue, int secondaryValue, int targetOverride) {
        Level.syncState();
        Level.flushState();
        try {
            DataOutputStream out = Engine.openOutput("game", false);
            // Only shortVars indices from 18 upward and byteVars indices from 2 upward are saved,
            // highest index first; loadGame reads them in the same descending order.
            if (Engine.shortVars != null) {
                for (int i = Engine.shortVars.length - 1; i > 17; i--) {
                    out.writeShort(Engine.shortVars[i]);
                }
            }
            if (Engine.byteVars != null) {
                for (int i = Engine.byteVars.length - 1; i > 1; i--) {
                    out.writeByte(Engine.byteVars[i]);
                }
            }
            if (frameTables != null) {
                for (int i = frameTables.length - 1; i >= 0; i--) {
                    int flags;
                    // A sprite is stored only when value 2 is set in its attribute 2; loadGame
                    // applies the same test to the current attributes, so a sprite whose flag
                    // differs between save and load shifts every later field in the stream.
                    if (frameTables[i] != null && ((flags = getSpriteAttr(i, 2)) & 2) != 0) {
                        out.writeShort(getSpritePos(i, 4));
                        out.writeShort(getSpritePos(i, 5));
                        for (int j = 1; j < frameTables[i][0]; j++) {
                            int attr = getSpriteAttr(i, j - 1);
                            // only the persistent bits of these attributes are stored
                            if (j == 3) {
                                attr &= 0xdf5;
                            } else if ((flags & 0x200) == 0 && j == 14) {
                                attr &= 0x33b;
                            }
                            out.writeShort(attr);
                        }
                    }
                }
            }
            // The counts 28 and 129 are fixed, and loadGame reads the same counts into the same
            // arrays.
            out.writeShort(Engine.progressValue);
            for (int i = 0; i < 28; i++) {
                out.writeShort(Level.slotData[i]);
            }
            for (int i = 0; i < 129; i++) {
                out.writeShort(Level.mapData[i]);
            }
            out.writeShort(Level.stageId);
            out.writeShort(Level.position);
            // A negative override stores Level.targetIndex instead.
            out.writeShort(targetOverride >= 0 ? targetOverride : Level.targetIndex);
            out.writeBoolean(Level.flagged);
            out.writeShort(Level.startX);
            out.writeShort(Level.startY);
            out.writeShort(Level.direction);
            // loadGame routes these two values into stats 84 and 85.
            out.writeShort(primaryValue);
            out.writeShort(secondaryValue);
            out.writeLong(Engine.playTime);
            Engine.closeOutput();
        } catch (Exception e) { }
        // Called whether or not the write succeeded.
        Engine.onGameSaved();
    }

    private static void loadGame() {
        try {
            DataInputStream in = Engine.openInput("game");
            // The number of values read follows the current array lengths, which must equal the
            // lengths at save time for the stream to line up.
            if (Engine.shortVars == null || Engine.byteVars == null) {
                Engine.initVars();
            }
            for (int i = Engine.shortVars.length - 1; i > 17; i--) {
                Engine.shortVars[i] = in.readShort();
            }
            for (int i = Engine.byteVars.length - 1; i > 1; i--) {
                Engine.byteVars[i] = in.readByte();
            }
            if (frameTables != null) {
                for (int i = frameTables.length - 1; i >= 0; i--) {
                    int flags;
                    if (frameTables[i] != null && ((flags = getSpriteAttr(i, 2)) & 2) != 0) {
                        // Java evaluates arguments left to right, so the first stored short
                        // becomes position 4 and the second position 5, matching saveGame.
                        setSpritePos(i, in.readShort(), in.readShort());
                        for (int j = 1; j < frameTables[i][0]; j++) {
                            int value = in.readShort();
                            // merge the stored bits into the current attribute
                            if (j == 3) {
                                // Bits outside the mask come from the current value and bits
                                // inside it from the record; current 0x00A with stored 0x001 gives
                                // 0x00A | 0x001 = 0x00B.
                                value = getSpriteAttr(i, j - 1) & ~0xdf5 | value & 0xdf5;
                            } else if ((flags & 0x200) == 0 && j == 14) {
                                value = getSpriteAttr(i, j - 1) & ~0x33b | value & 0x33b;
                            }
                            setSpriteAttr(i, j - 1, value);
                        }
                        refreshSprite(i);
                    }
                }
            }
            // The progress value written by saveGame is restored as stat 82, and the stored
            // stageId below goes to stat 83 rather than to Level.stageId.
            Engine.setStat(82, in.readShort(), false);
            for (int i = 0; i < 28; i++) {
                Level.slotData[i] = in.readShort();
            }
            // Both caches are reset to -1 with their indices, so entries cached from the replaced
            // data are not reused.
            for (int i = 0; i < 16; i++) {
                Level.slotCache[i] = -1;
            }
            Level.slotCacheIndex = -1;
            for (int i = 0; i < 129; i++) {
                Level.mapData[i] = in.readShort();
            }
            for (int i = 0; i < 32; i++) {
                Level.mapCache[i] = -1;
            }
            Level.mapCacheIndex = -1;
            Engine.setStat(83, in.readShort(), false);
            // Masked to read as unsigned, so a stored -1 becomes 65535, while the other shorts
            // stay signed.
            Level.position = in.readShort() & 0xffff;
            Level.targetIndex = in.readShort();
            Level.flagged = in.readBoolean();
            Level.startX = in.readShort();
            Level.startY = in.readShort();
            Level.direction = in.readShort();
            Engine.setStat(84, in.readShort(), false);
            Engine.setStat(85, in.readShort(), false);
            Engine.playTime = in.readLong();
            in.close();
        } catch (Exception e) { }
    }

    private static boolean hasGame() { return Engine.hasRecord("game"); }

    private static void clearGame() {
        try {
            DataOutputStream out = Engine.openOutput("game", false);
            // Overwrites the record with zero bytes rather than deleting it.
            out.write(new byte[0]);
            Engine.closeOutput();
        } catch (Exception e) { }
    }

    /** Index of {@code c} in the 32-char alphabet, rotated by {@code shift}. */
    private static int charIndex(char c, int shift) {
        char[] table = Engine.getChars(105);
        int idx = 0;
        while (idx < table.length && table[idx] != c) idx++;
        idx -= shift;
        // Wraps once around the 32 entries: index 3 with shift 5 gives -2, then 30.
        if (idx < 0) idx += 32;
        return idx;
    }

    /** Decodes the packed table: 5 bits per char, the last char holds the checksum and shift. */
    private static boolean unpackTable() {
        char[] s = Engine.getChars(-2);

        int[] values = new int[tableSizes.length];
        decodedTable = null;
        if (s.length > 0) {
            // The last character, read without shift, is the checksum; its low 4 bits also serve
            // as the shift for every data character.
            int checksum = charIndex(s[s.length - 1], 0);
            int shift = checksum & 0xf, pos = 0, bit = 0,
                    enc = charIndex(s[pos], shift);

            for (int i = 0; i < tableSizes.length; ++i) {
                int val = 0;
                for (int b = 0; b < tableSizes[i]; ++b) {
                    // Bits come out of each character lowest first and go into the field lowest
                    // first, so a field can straddle two characters; a 5-bit field starting at bit
                    // 0 takes exactly the first character.
                    val |= ((enc >> bit) & 1) << b;
                    if (++bit >= 5) {
                        bit = 0;
                        // Fails when the string runs out before all 64 bits are read.
                        if ((pos = pos + 1) >= s.length) return false;
                        enc = charIndex(s[pos], shift);
                    }
                }
                values[i] = val;
            }
            // The low 4 bits of 0xea XORed with all nine values must match the checksum
            // character's low 4 bits; its fifth bit is not compared.
            int sum = 0xea;
            for (int i = 0; i < values.length; ++i) sum ^= values[i];
            if (checksum != (sum & 0xf)) return false;
            decodedTable = values;
        }
        // An empty string skips decoding and returns false with decodedTable null.
        return decodedTable != null;
    }

    /** Apply decoded table values to stat fields, then release it. */
    private static void applyTable() {
        // Walks the fields from last to first with --v, masking each to its width; it needs a
        // prior successful unpackTable, since decodedTable is null otherwise. The last field is
        // minutes, so 90 sets playTime to 5,400,000 ms.
        int v = tableSizes.length;
        animStartTime = Engine.playTime = (decodedTable[--v]
                & Engine.bitMask(tableSizes[v])) * 60000L;

        Engine.setStat(67, decodedTable[--v] & Engine.bitMask(tableSizes[v]), false);
        // Fields alternate between stats and attribute 13 of sprites 3, 2, 1, 0, the same
        // attribute that saveStats writes.
        setSpriteAttr(3, 13, decodedTable[--v] & Engine.bitMask(tableSizes[v]));

        Engine.setStat(68, decodedTable[--v] & Engine.bitMask(tableSizes[v]), false);
        setSpriteAttr(2, 13, decodedTable[--v] & Engine.bitMask(tableSizes[v]));

        Engine.setStat(70, decodedTable[--v] & Engine.bitMask(tableSizes[v]), false);
        setSpriteAttr(1, 13, decodedTable[--v] & Engine.bitMask(tableSizes[v]));

        Engine.setStat(69, decodedTable[--v] & Engine.bitMask(tableSizes[v]), false);
        setSpriteAttr(0, 13, decodedTable[--v] & Engine.bitMask(tableSizes[v]));
        decodedTable = null;
    }

    private static void saveStats() {
        try {
            DataOutputStream out = Engine.openOutput("stats2", false);
            // Layout read by showStats: a byte for stat 71, one byte each for attribute 13 of
            // sprites 0 to 3, shorts for stats 67 to 70, then whole seconds as an int; writeByte
            // and writeShort keep only the low 8 and 16 bits.
            out.writeByte(Engine.getStat(71));
            out.writeByte(getSpriteAttr(0, 13));
            out.writeByte(getSpriteAttr(1, 13));
            out.writeByte(getSpriteAttr(2, 13));
            out.writeByte(getSpriteAttr(3, 13));
            out.writeShort(Engine.getStat(67));
            out.writeShort(Engine.getStat(68));
            out.writeShort(Engine.getStat(69));
            out.writeShort(Engine.getStat(70));
            // Stored in whole seconds: 3,725,000 ms becomes 3725.
            out.writeInt((int) (Engine.playTime / 1000L));
            Engine.closeOutput();
        } catch (Exception e) { }
    }

    private static boolean hasStats() {
        return Engine.hasRecord("stats2");
    }

    private static void showStats() {
        // The text is cleared first, so a missing record leaves it empty.
        Engine.clearText();
        if (!Engine.hasRecord("stats2")) return;
        try {
            DataInputStream in = Engine.openInput("stats2");

            char[] lf = new char[] {
                '\\'
            };
            char[] colonSpace = new char[] {
                ':', ' '
            };
            char[] slash = new char[] {
                '/'
            };
            char[] colon = new char[] {
                ':'
            };

            byte level = in.readByte();
            byte life = in.readByte();
            Engine.appendString(167, false);
            Engine.appendChars(colonSpace, false);
            Engine.appendString(100, false);
            // Each per-sprite value is shown added to the first byte: with 2 and 3 the line reads
            // 5.
            Engine.appendNumber(level + life, true);
            Engine.appendChars(lf, false);
            life = in.readByte();
            Engine.appendString(168, false);
            Engine.appendChars(colonSpace, false);
            Engine.appendString(100, false);
            Engine.appendNumber(level + life, true);
            Engine.appendChars(lf, false);
            life = in.readByte();
            Engine.appendString(169, false);
            Engine.appendChars(colonSpace, false);
            Engine.appendString(100, false);
            Engine.appendNumber(level + life, true);
            Engine.appendChars(lf, false);
            life = in.readByte();
            Engine.appendString(170, false);
            Engine.appendChars(colonSpace, false);
            Engine.appendString(100, false);
            Engine.appendNumber(level + life, true);
            Engine.appendChars(lf, false);

            Engine.appendChars(lf, false);

            int num = in.readShort();
            Engine.appendString(357, false);
            Engine.appendChars(colonSpace, false);
            Engine.appendNumber(num, false);
            Engine.appendChars(lf, false);
            num = in.readShort();
            Engine.appendString(359, false);
            Engine.appendChars(colonSpace, false);
            Engine.appendNumber(num, false);
            Engine.appendChars(lf, false);
            // The third and fourth shorts, stats 69 and 70, are shown as a pair joined by a slash.
            Engine.appendString(355, false);
            Engine.appendChars(colonSpace, false);
            Engine.appendNumber(in.readShort(), false);
            Engine.appendChars(slash, false);
            Engine.appendNumber(in.readShort(), false);
            Engine.appendChars(lf, false);
            num = in.readInt();
            // 3725 seconds gives 1 hour, 2 minutes and 5 seconds, printed as 1:02:05; minutes and
            // seconds get a leading 0 below 10, hours do not.
            int sec = num % 60;
            int min = (num / 60) % 60;
            int hours = num / 3600;
            Engine.appendString(358, false);
            Engine.appendChars(colonSpace, false);
            Engine.appendNumber(hours, false);
            Engine.appendChars(colon, false);
            if (min < 10) Engine.appendNumber(0, false);
            Engine.appendNumber(min, false);
            Engine.appendChars(colon, false);
            if (sec < 10) Engine.appendNumber(0, false);
            Engine.appendNumber(sec, false);
            in.close();
        } catch (Exception e) { }
    }

    public static void saveSettings() { saveConfig(); }

    public static boolean loadSettings() { return loadConfig(); }

    public static final void setOption(int key, boolean value) {
        // Key 0 also vibrates for 500 when turned on; keys 2 and 3 set the two audio channels, and
        // key 29 sets the active flag. Other keys do nothing.
        switch (key) {
            case 0:
                Engine.vibrationEnabled = value;
                if (value) {
                    Engine.vibrate(500);
                }
                break;
            case 2:
                Engine.setAudio(false, value);
                return;
            case 3:
                Engine.setAudio(true, value);
                if (!Engine.musicPlaying) return;
                break;
            case 29:
                active = value;
                break;
        }
    }

    public static final void applyCommand(int command, int param) {
        switch (command) {
            case 37:
                Level.selectEntry(param, true);
                return;
            case 31:
                Engine.setSelection(param, true);
                break;
            case CMD_RIGHT:
                // Indices 16 and 17 lie below 18, so these values are not among the shortVars that
                // saveGame stores.
                if (param == -1) Engine.shortVars[CMD_RIGHT] = 50;
                return;
            case CMD_LEFT:
                if (param == -1) Engine.shortVars[CMD_LEFT] = 50;
                return;
        }
    }

    private static boolean isNonZero(short value) {
        return value != 0x0;
    }
}
