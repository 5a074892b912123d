/*
 * Game support code that runs on a Canvas. It plays sounds gated by flag bits in
 * SpriteAnimator.colorPalette. It decodes a packed string table into labels and builds messages in
 * logBuffer by filling ":n:" placeholders. It tracks a logical clip rectangle next to the Graphics
 * clip, with a ten-slot save stack. It draws gradients, random jagged lines and bitmap-font text,
 * where each glyph is cut out of a shared font image by clipping. Call order matters: initFonts
 * before loadFont, loadFont before measuring or drawing that slot, and initRandoms before
 * nextRandom or seedRandom.
 */
import com.samsung.util.AudioClip;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CanvasHost extends Canvas implements Runnable {
    public static int frameCount = 0;
    private static byte[] g_OrientBuf;
    private static int[] backBuffer;

    public static int cameraX2;
    public static int cameraX3;
    public static int cameraY3;

    private static boolean idle = false;

    private static int[] colorCache = new int[4];

    private static int[] cellCache;
    private static int[] columnMap;

    private static char[][] charArrays;
    private static short[] shortValues;

    public static int[] itemCounts;
    public static boolean fastMode;

    public static short[] frameTable;

    private static int[][] intTables;
    public static short[][] shortTables;

    public static int[] enemiesXp;
    public static int[] enemyHp;

    public static int[] charWidths;

    // sound state
    private static boolean musicOn;
    /**
     * sfxOn and musicOn are read by playSound. Which one applies to a sound depends on the top two
     * bits of its palette entry.
     */
    public static boolean sfxOn;
    /**
     * Holds the sound id of the clip started from a bit-31 palette entry. stopSound(true) resets
     * it to -1, so a repeat request for the same id is ignored only while that clip has not been
     * stopped.
     */
    public static int activeUnit;
    /**
     * playSound plays whichever clip these two fields hold after loadAudioClip. stopSound clears
     * them.
     */
    private static AudioClip bgmClip;
    private static AudioClip deathSound;
    /**
     * Set once by setSoundFlags so that SpriteAnimator.loadSoundClips runs only on the first
     * enable.
     */
    private static boolean isSoundLoaded;

    /**
     * Decoded strings indexed by text id. loadStrings fills it and fetchText returns entries
     * directly, so callers share these arrays.
     */
    private static char[][] labels;

    public static final void playSound(int sound_id) {
        int sound_entry;
        byte[] sampleData;
        // Out-of-range ids are dropped before the palette is indexed. A negative id therefore
        // never reaches the gating code.
        if (sound_id < 0 || sound_id >= SpriteAnimator.colorPalette.length) {
            return;
        }
        // Asking again for the sound already recorded in activeUnit does nothing, so that clip is
        // not restarted.
        if (sound_id == activeUnit) {
            return;
        }

        // Gating by the top two bits. With bit 31 set, sfxOn is needed. With only bit 30 set,
        // musicOn is needed. With neither set, either flag is enough.
        int sound_flags = SpriteAnimator.colorPalette[sound_id];
        if ((sound_flags & 0x80000000) == 0) { // SFX
            if ((sound_flags & 0x40000000) == 0) {
                // sound_flags & 0xC0000000 == 0
                if (!musicOn && !sfxOn) {
                    return;
                }
            } else {
                // sound_flags & 0xC0000000 == 0x40000000
                if (!musicOn) {
                    return;
                }
            }
        } else { // music
            if (!sfxOn) {
                return;
            }
        }

        // An entry of all ones marks a slot with no sound, and it is skipped.
        if (sound_id < 0 || sound_id >= SpriteAnimator.colorPalette.length ||
                (sound_entry = SpriteAnimator.colorPalette[sound_id]) == 0xFFFFFFFF) {
            return;
        }
        try {
            // Both channels are stopped before loading, so at most one clip from this method plays
            // at a time. This also resets activeUnit to -1 until the bit-31 branch below sets it
            // again.
            stopAllSounds();
            if ((sampleData = SpriteAnimator.loadSoundClip(sound_entry)) == null) {
                return;
            }
            loadAudioClip(sound_entry, sampleData);
            // Bit 0x2000 decides whether the clip is started. Without it the clip is only loaded.
            if ((sound_entry & 0x2000) != 0) {
                AudioClip sound_clip;
                boolean isMusic = (sound_entry & 0x80000000) != 0;
                if (isMusic) {
                    sound_clip = bgmClip;
                    activeUnit = sound_id;
                } else {
                    sound_clip = deathSound;
                }

                boolean swtch_second_javadoc_flag = (sound_entry & 0x80000000) != 0;
                // Bit-31 entries pass 0 as the first argument and others pass 1. Both pass 5 as
                // the second.
                sound_clip.play(swtch_second_javadoc_flag ? 0 : 1, 5);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Stops the music channel first, which also clears activeUnit, then the other channel.
     */
    public static final void stopAllSounds() {
        stopSound(true);
        stopSound(false);
    }


    public static final void stopSound(boolean is_music) {
        AudioClip audioclip;
        if (is_music) {
            // The field is cleared before stop() is called, so it is null even if stop() throws.
            audioclip = bgmClip;
            bgmClip = null;
            activeUnit = -1;
        } else {
            audioclip = deathSound;
            deathSound = null;
        }
        if (audioclip != null) {
            try {
                audioclip.stop();
            } catch (Exception e) { }
        }
    }

    public static final void setSoundFlags(boolean is_sfx, boolean enabled)
    {
        // Sound clips are loaded lazily on the first enable of either flag. Disabling never loads
        // them.
        if (!isSoundLoaded && enabled)
        {
            SpriteAnimator.loadSoundClips();
            isSoundLoaded = true;
        }

        if (is_sfx)
        {
            sfxOn = enabled;

            // Turning sfx on while music is on switches music off, so the two options exclude each
            // other in this branch.
            if (musicOn && enabled)
            {
                setFlag(2,false,false);
                musicOn = false;
            }

            return;
        }

        musicOn = enabled;
        if (sfxOn && enabled) {
            setFlag(3,false,false);
            sfxOn = false;
        }
        sfxOn = false;
    }


    /**
     * Stream layout: a 16-bit little-endian string count, a 16-bit scratch buffer size, a mapping
     * count byte, then that many mapping triples, two ignored bytes, a 16-bit table size, then 2 ×
     * size skipped bytes. After that come the strings, one symbol byte each, with 0xFF ending a
     * string.
     */
    public static final void loadStrings(InputStream inputStream) {
        try {
            // Both 16-bit values are little-endian, low byte first. For example, bytes 0x05, 0x01
            // give 261.
            int num_str = inputStream.read() & 0xff | (inputStream.read() & 0xff) << 8;
            labels = new char[num_str][];
            int uncompressed_size = (inputStream.read() & 0xff) | (inputStream.read() & 0xff) << 8;
            // The mapping count byte is multiplied by 3 because each triple takes three int slots.
            int char_mapping_size = inputStream.read() * 3;
            // triples of {first symbol, symbol count, first character}
            int[] character_mapping = new int[char_mapping_size];
            int j = 0;
            for (int cmap_i = 0; cmap_i < char_mapping_size; cmap_i += 3) {
                character_mapping[cmap_i] = inputStream.read() & 0xff;
                j = inputStream.read() & 0xff;
                character_mapping[cmap_i + 1] = j;
                character_mapping[cmap_i + 2] = (inputStream.read() & 0xff) | (inputStream.read() & 0xff) << 8;
            }
            inputStream.read();
            inputStream.read();
            int compression_table_size = (inputStream.read() & 0xff) | (inputStream.read() & 0xff) << 8;
            // Each table entry is two bytes, so size << 1 bytes are skipped.
            int comp_symbols = compression_table_size << 1;
            // skip the compression table
            for (int j1 = 0; j1 < comp_symbols; j1++) {
                inputStream.read();
            }
            // One scratch buffer is reused for every string. Each string is copied out at its
            // exact length, so uncompressed_size must be at least the longest string.
            char[] uncompressed_string = new char[uncompressed_size];
            // unpack all the strings
            for (int str_i = 0; str_i < labels.length; str_i++) {
                int uncompressed_size_adjusted = 0;
                int curr_sym;
                // A read at end of stream returns -1, which masks to 0xFF. So a truncated stream
                // ends the current string instead of looping.
                for (; (curr_sym = inputStream.read() & 0xff) != 0xFF; uncompressed_size_adjusted++)
                {
                    int cmap_i;

                    // find the entry corresponding to this character
                    for (cmap_i = 0; cmap_i < character_mapping.length; cmap_i += 3) {
                        // The first triple whose range holds the symbol wins. With the triple {10,
                        // 5, 200}, symbol 12 becomes char 12 - 10 + 200 = 202.
                        if (curr_sym >= character_mapping[cmap_i] &&
                                curr_sym < character_mapping[cmap_i] + character_mapping[cmap_i + 1]) {
                            break;
                        }
                    }
                    // If no triple matches, cmap_i equals the array length and the lookup throws.
                    // The catch below then ends loading, and later labels entries stay null.
                    uncompressed_string[uncompressed_size_adjusted] = (char) ((curr_sym - character_mapping[cmap_i])
                            + character_mapping[cmap_i + 2]);
                }
                labels[str_i] = new char[uncompressed_size_adjusted];
                System.arraycopy(uncompressed_string, 0, labels[str_i], 0, uncompressed_size_adjusted);
            }
            inputStream.close();
        } catch (Exception exception) {
        }
    }

    /**
     * Id -2 drains logBuffer into a new array and empties it. Ids of -3 and below read app
     * properties, so -3 maps to key 0 and -5 to key 2. Other negative or out-of-range ids give an
     * empty array.
     */
    public static final char[] fetchText(int textID) {
        char[] text;
        if (textID == -2) {
            int sb_len;
            text = new char[sb_len = logBuffer.length()];
            logBuffer.getChars(0, sb_len, text, 0);
            logBuffer.setLength(0);
        } else if (textID <= -3) {
            text = readAppProperty(SpriteAnimator.appPropertyKeys[(-textID - 3)]);
        } else if (textID >= 0 && textID < labels.length) {
            text = labels[textID];
        } else {
            text = new char[0];
        }
        return text;
    }

    /**
     * Message builder shared by the append and replace helpers. fetchText(-2) drains it.
     */
    public static StringBuffer logBuffer;

    public static void clearTextBuffer() {
        logBuffer.setLength(0);
    }

    /**
     * fetchText(-2) here would read and clear logBuffer before appending, so the buffer would end
     * up holding only its previous text.
     */
    public static void appendString(int textID, boolean adds_a_space) {
        if (adds_a_space) {
            logBuffer.append(' ');
        }
        logBuffer.append(fetchText(textID));
    }

    public static void appendChars(char[] text, boolean unused) {
        logBuffer.append(text);
    }

    public static void appendInt(int value, boolean adds_a_space) {
        if (adds_a_space) {
            logBuffer.append(' ');
        }
        logBuffer.append(value);
    }

    public static void replaceWithString(int placeholder, int textID) {
        replacePlaceholder(placeholder, fetchText(textID));
    }

    public static void replaceWithPaddedInt(int placeholder, int value, int pad_len) {
        String intValue;

        // Prepends zeros until the length reaches pad_len. For example, 7 with pad 3 becomes
        // "007". Values already that long are left as is.
        for (intValue = String.valueOf(value); intValue.length() < pad_len; intValue = '0' + intValue) {
            ;
        }
        replacePlaceholder(placeholder, intValue.toCharArray());
    }

    // replaces every ":placeholder:" in the text buffer
    public static void replacePlaceholder(int placeholder, char[] newText) {
        // Matches are found in a snapshot string, while edits go to the live buffer. limit tracks
        // how far later matches have moved.
        int limit = 0;
        String matchStr = ":" + placeholder + ":";
        String basic_string = logBuffer.toString();
        int j;
        for (int next_index = -1; (j = basic_string.indexOf(matchStr, next_index + 1)) >= 0; ) {
            next_index = j + matchStr.length() - 1;
            logBuffer.delete(j + limit, j + limit + matchStr.length());
            logBuffer.insert(j + limit, newText);
            // Worked example: buffer "a:1:b:1:" with newText "Z". The first match at 1 becomes
            // "aZb:1:" and limit becomes 1 - 3 = -2. The second match, at snapshot index 5, is
            // then edited at live index 3.
            limit += newText.length - matchStr.length();
        }
    }

    public static final char[] readAppProperty(String key_str) {
        // A missing property gives an empty array rather than null.
        String value_str = SpriteAnimator.getMidlet().getAppProperty(key_str);
        if (value_str == null) {
            value_str = "";
        }
        return value_str.toCharArray();
    }

    /**
     * Trims negative origins into the size and floors sizes at zero. For example, x = -5, w = 20
     * becomes x = 0, w = 15.
     */
    private static void setClipRect(Graphics graphics, int clip_x, int clip_y, int clip_w, int clip_h) {
        if (clip_x < 0) {
            clip_w += clip_x;
            clip_x = 0;
        }
        if (clip_y < 0) {
            clip_h += clip_y;
            clip_y = 0;
        }
        if (clip_w < 0) {
            clip_w = 0;
        }
        if (clip_h < 0) {
            clip_h = 0;
        }
        graphics.setClip(clip_x, clip_y, clip_w, clip_h);
    }

    /**
     * Logical clip bounds. They are kept apart from the Graphics clip so intersectClip always
     * narrows against these, not against the last intersection.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;


    public static final void setClipBounds(Graphics graphics, int clip_x, int clip_y, int clip_w, int clip_h) {
        clipX = clip_x;
        clipY = clip_y;
        clipW = clip_w;
        clipH = clip_h;
        // The stored bounds keep any negative values given. Only the clip applied to Graphics is
        // trimmed.
        setClipRect(graphics, clipX, clipY, clipW, clipH);
    }

    // clips to the intersection of the given rectangle and the current bounds
    public static final void intersectClip(Graphics graphics, int clip_x, int clip_y, int clip_w, int clip_h) {
        // Intersection against the stored bounds. Bounds (0,0,100,100) with rect (90,10,20,20)
        // give (90,10,10,20). The stored bounds do not change, so each call replaces the previous
        // intersection.
        int new_clip_x = clipX > clip_x ? clipX : clip_x;
        int new_clip_y = clipY > clip_y ? clipY : clip_y;
        int new_clip_w = clipX + clipW < clip_x + clip_w ? clipX + clipW - new_clip_x : (clip_x + clip_w) - new_clip_x;
        int new_clip_h = clipY + clipH < clip_y + clip_h ? clipY + clipH - new_clip_y : (clip_y + clip_h) - new_clip_y;

        setClipRect(graphics, new_clip_x, new_clip_y, new_clip_w, new_clip_h);
    }

    /**
     * Ten save slots of eight ints: the four Graphics clip values, then the four logical bounds.
     * pushClip needs clipStack with 10 rows of 8 and clipInUse with 10 entries.
     */
    private static int[][] clipStack;
    private static boolean[] clipInUse;

    public static final int pushClip(Graphics graphics) {
        int clip_stack_pos = -1;
        // Takes the first free slot. If all ten are in use it returns -1 and saves nothing.
        for (int slot_i = 0; slot_i < 10; slot_i++) {
            if (!clipInUse[slot_i]) {
                clipInUse[slot_i] = true;
                clip_stack_pos = slot_i;
                break;
            }
        }

        if (clip_stack_pos >= 0) {
            clipStack[clip_stack_pos][0] = graphics.getClipX();
            clipStack[clip_stack_pos][1] = graphics.getClipY();
            clipStack[clip_stack_pos][2] = graphics.getClipWidth();
            clipStack[clip_stack_pos][3] = graphics.getClipHeight();
            clipStack[clip_stack_pos][4] = clipX;
            clipStack[clip_stack_pos][5] = clipY;
            clipStack[clip_stack_pos][6] = clipW;
            clipStack[clip_stack_pos][7] = clipH;
        }
        return clip_stack_pos;
    }

    /**
     * The index must come from pushClip and be non-negative. Logical bounds are restored first,
     * because setClipBounds also sets the Graphics clip. The saved Graphics clip is then applied
     * on top.
     */
    public static final void popClip(Graphics graphics, int clip_stack_pos) {
        setClipBounds(graphics, clipStack[clip_stack_pos][4], clipStack[clip_stack_pos][5], clipStack[clip_stack_pos][6],
                clipStack[clip_stack_pos][7]);
        setClipRect(graphics, clipStack[clip_stack_pos][0], clipStack[clip_stack_pos][1], clipStack[clip_stack_pos][2],
                clipStack[clip_stack_pos][3]);
        clipInUse[clip_stack_pos] = false;
    }

    public static final void fillGradient(Graphics graphics, int x, int y, int width, int height, int startColor,
                                          int endColor, int step, boolean horizontal) {
        // With horizontal true, bands of height step are stacked down the rectangle. Otherwise
        // bands of width step run across it. step must be positive or the loop never ends.
        int index = 0;
        int size = height;
        int dx = horizontal ? 0 : step;
        int dy = horizontal ? step : 0;
        int w = horizontal ? width : step;
        int h = horizontal ? step : height;
        if (!horizontal) {
            size = width;
        }

        while (index < size) {
            // The last band is cut to what remains. For height 10 and step 4, the bands are 4, 4
            // and 2 tall, with blend percentages 0, 40 and 80.
            if (index + step > size) {
                step = size - index;
                if (horizontal) {
                    h = step;
                } else {
                    w = step;
                }
            }
            int rgb = blendArgb(startColor, endColor, (index * 100) / size);
            graphics.setColor(rgb);
            graphics.fillRect(x, y, w, h);
            x += dx;
            y += dy;
            index += step;
        }
    }

    public static void drawJaggedLine(Graphics graphics, int x1, int y1, int x2, int y2, int startColor, int endColor,
                                      int segments, boolean thick) {
        // steps along y; for mostly horizontal lines the axes are swapped
        boolean isTrue = abs(y2 - y1) > abs(x2 - x1);
        if (!isTrue) {
            int tmp = x1;
            x1 = y1;
            y1 = tmp;
            tmp = x2;
            x2 = y2;
            y2 = tmp;
        }

        // A zero-length main axis draws nothing. This also keeps the slope division below from
        // dividing by zero.
        if (y2 == y1) {
            return;
        }

        int dy = y2 > y1 ? 1 : -1;
        // Forks may start once the walk passes a quarter of the main-axis length. After each check
        // the threshold moves on by segments pixels.
        int threshold = y1 + ((y2 - y1) >> 2);
        int origX = x1;
        int prevX = x1;
        int baseY = y1;
        // Slope of the minor axis per main-axis pixel in 10-bit fixed point. An offset of 20 over
        // 40 gives 512.
        int slope = ((x2 - x1 << 10) / (y2 - y1));
        int dyRem;
        int nextY;

        // Stops when at most one pixel remains, or at most nine for thick lines. A thick line then
        // draws a closing segment to the exact endpoint.
        for (; (dyRem = (y2 - y1)) * dy > 1 && (!thick || dyRem * dy > 9); y1 = nextY) {
            // occasionally branch off a thinner fork
            if (y1 * dy > threshold * dy) {
                // Two outcomes in three spawn a fork. It bends a quarter of the remaining length
                // left or right, adds the slope drift over half the distance, and runs to the
                // midpoint. Forks are thin and start at the halfway blended colour.
                int rand = nextRandom(3) - 1;
                if (rand != 0) {
                    int midY = y1 + (dyRem >> 1);
                    int midX = prevX + ((dyRem >> 2) * rand) + ((slope * dyRem) >> 11);
                    if (isTrue) {
                        drawJaggedLine(graphics, prevX, y1, midX, midY, blendArgb(startColor, endColor, 50),
                                endColor, segments, false);
                    } else {
                        drawJaggedLine(graphics, y1, prevX, midY, midX,
                                blendArgb(startColor, endColor, 50), endColor, segments, false);
                    }
                }
                threshold += segments * dy;
            }

            // Each step advances 3 to 8 pixels on the main axis, with a random side offset of up
            // to about half that length.
            int stepLen = (nextRandom(6) + 3);
            int r = stepLen >> 1;
            x1 += nextRandom(stepLen | 1) - r;
            int t = ((y2 - y1) * dy - stepLen) >> 1;
            // If the offset from the straight path exceeds half the remaining distance less one
            // step, it is pulled back by r. This keeps the walk near the target.
            if (x1 - origX > t) {
                x1 -= r;
            } else if (origX - x1 > t) {
                x1 += r;
            }
            nextY = y1 + stepLen * dy;
            // Position is the jitter offset plus the ideal slope drift from the start, so errors
            // do not build up across steps.
            int newX = x1 + ((slope * (nextY - baseY)) >> 10);
            graphics.setColor(startColor);
            if (isTrue) {
                graphics.drawLine(prevX, y1, newX, nextY);
                // Thick lines add a second stroke offset by one pixel on the minor axis.
                if (thick) {
                    graphics.drawLine(prevX - 1, y1, newX - 1, nextY);
                }
            } else {
                graphics.drawLine(y1, prevX, nextY, newX);
                if (thick) {
                    graphics.drawLine(y1, prevX - 1, nextY, newX - 1);
                }
            }
            prevX = newX;
        }
        if (thick) {
            if (isTrue) {
                graphics.drawLine(prevX, y1, x2, y2);
                graphics.drawLine(prevX - 1, y1, x2 - 1, y2);
            } else {
                graphics.drawLine(y1, prevX, y2, x2);
                graphics.drawLine(y1, prevX - 1, y2, x2 - 1);
            }
        }
    }

    /**
     * Inclusive edge test. Rectangles that share only an edge pixel count as overlapping, while
     * touching without sharing a pixel does not.
     */
    public static final boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        if (ax + aw - 1 >= bx && ax <= bx + bw - 1 && ay + ah - 1 >= by && ay <= by + bh - 1) {
            return true;
        }
        return false;
    }

    private static int[] sineTable;

    private static Image[] fontImages;
    private static String[] fontChars;
    private static int[][] glyphXs;
    private static int[][] glyphWidths;
    private static short[] fontMetrics;
    private static short[] fontSpacing;
    private static boolean[] fontWide;
    private static boolean[] fontHasRects;
    private static int[][][] glyphRects;
    public static int[] fontColors;
    public static int[] fontShadows;

    public static Graphics currentGraphics;

    public static final int abs(int value) {
        if (value >= 0) {
            return value;
        }
        return -value;
    }

    public static final int max(int a, int b) {
        if (a >= b) {
            return a;
        }
        return b;
    }

    public static final int min(int a, int b) {
        if (a <= b) {
            return a;
        }
        return b;
    }

    // aa is a percentage from 0 to 100
    public static final int lerp(int from, int to, int aa) {
        // For example, lerp(10, 30, 25) gives 15. Integer division rounds toward zero.
        return from + ((to - from) * aa) / 100;
    }

    private static Random[] randoms;

    /**
     * Used by nextRandom as the index of the generator, so it must be 0 or 1.
     */
    public static int effectTimer;

    public static final void initRandoms(int seed_val) {
        randoms = new Random[2];
        for (int rand_i = 0; rand_i < 2; rand_i++) {
            randoms[rand_i] = new Random();
        }
    }

    public static final void seedRandom(int slot, long seed) {
        randoms[1].setSeed(seed);
    }

    // returns a value in [0, max) from the currently selected generator
    public static final int nextRandom(int max) {
        // Maps the full unsigned 32-bit value onto [0, max) by multiply and shift. An unsigned
        // value of 0x80000000 with max 6 gives 3.
        long unsigned_rand_int = randoms[effectTimer].nextInt() & 0xFFFFFFFFL;

        // rand * max / 2^32
        return (int) ((unsigned_rand_int * (long) max) >> 32);
    }

    // integer square root by Newton's method
    public static final int intSqrt(int y) {
        // Inputs of 1 or less return 1.
        if (y <= 1) {
            return 1;
        }

        // Builds a power of two that is at least the square root, as the starting guess for Newton
        // steps. The loop stops once a step no longer decreases.
        int len = 1;
        int rem = y - 1;
        if (rem > 0xffff) {
            len = 9;
            rem >>= 0x10;
        }
        if (rem > 0xff) {
            len += 4;
            rem >>= 0x8;
        }
        if (rem > 0xf) {
            len += 2;
            rem >>= 0x4;
        }
        if (rem > 0x3) {
            len += 1;
        }
        int p = 1 << len;
        int cur = (p + (y >> len)) >> 1;
        // Worked example, y = 10: len is 2 and p is 4. cur = (4 + 2) >> 1 = 3, then (3 + 3) >> 1 =
        // 3, so the loop stops and returns 3.
        while (cur < p) {
            p = cur;
            cur = (p + (y / p)) >> 1;
        }
        return p;
    }

    // sineTable holds one quarter wave
    private static int sinDegrees(int angle) {
        while (angle < 0) {
            angle += 360;
        }
        while (angle >= 360) {
            angle -= 360;
        }
        if (angle < 90) {
            return sineTable[angle];
        }
        if (angle < 180) {
            // The table needs 90 entries, indexed 0 to 89. Angle 100 reads entry 79, and 180 to
            // 359 repeat the first half negated.
            return sineTable[179 - angle];
        }
        if (angle < 270) {
            return -sineTable[angle - 180];
        }
        return -sineTable[359 - angle];
    }

    private static void runGc() {
        for (int j = 0; j < 4; j++) {
            System.gc();
        }
    }

    public static final short[] resizeShortArray(short[] data, int new_len) {
        int old_len = data.length;
        short[] new_data = new short[new_len];
        // Copies only the shorter length, so it can both grow an array (new entries zero) and
        // truncate it.
        System.arraycopy(data, 0, new_data, 0, min(old_len, new_len));
        return new_data;
    }

    /**
     * Returns n low bits set, for example 3 gives 7. n of zero or less gives 0.
     */
    public static final int bitMask(int n) {
        int out = 0;
        for (int i = 0; i < n; i++) {
            out = (out << 1) + 1;
        }
        return out;
    }

    public static final void initFonts(int numFonts) {
        fontImages = new Image[2];
        fontChars = new String[2];
        glyphXs = new int[2][];
        fontSpacing = new short[2];
        fontWide = new boolean[2];
        glyphWidths = new int[2][];
        fontMetrics = new short[2];
        fontHasRects = new boolean[2];
        glyphRects = new int[2][][];
        fontColors = new int[2];
        fontShadows = new int[2];
    }

    private final static int PRECALC_SHL = 8;

    /**
     * Data layout: a glyph count, a flags byte (bit 0 wide, bit 1 rects), a spacing short (high
     * byte space width, low byte signed letter gap), and a metrics short. Then, per glyph: its
     * chars, an optional count and list of packed rects, a packed source int and a packed metrics
     * int.
     */
    public static final void loadFont(int slot, Image fontImage, byte[] fontData) {
        fontImages[slot] = fontImage;
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(fontData));
        try {
            short num_glyphs = dataInputStream.readShort();
            byte char_flags = dataInputStream.readByte();
            fontWide[slot] = (char_flags & 1) == 1;
            fontHasRects[slot] = (char_flags & 2) == 2;
            fontSpacing[slot] = dataInputStream.readShort();
            fontMetrics[slot] = dataInputStream.readShort();

            int[] widths = glyphWidths[slot] = new int[num_glyphs];
            // narrow fonts store two chars per glyph
            int shift = fontWide[slot] ? 0 : 1;

            // With two chars per glyph, indexOf(c) >> 1 maps either char to the same glyph index.
            char[] chars = new char[num_glyphs << shift];
            int[] glyph_x_list = glyphXs[slot] = new int[num_glyphs];
            int[][] glyph_rects = glyphRects[slot] = new int[num_glyphs][];

            for (int char_index = 0; char_index < num_glyphs; char_index++) {
                chars[char_index << shift] = dataInputStream.readChar();
                if (shift > 0) {
                    chars[(char_index << shift) + 1] = dataInputStream.readChar();
                }
                if (fontHasRects[slot]) {
                    byte num_cbs = dataInputStream.readByte();
                    glyph_rects[char_index] = new int[num_cbs];
                    for (int cb_i = 0; cb_i < num_cbs; cb_i++) {
                        glyph_rects[char_index][cb_i] = dataInputStream.readInt();
                    }
                }
                glyph_x_list[char_index] = dataInputStream.readInt();
                widths[char_index] = dataInputStream.readInt();
            }

            fontChars[slot] = String.valueOf(chars);
            dataInputStream.close();
        } catch (Exception exception) {
        }
    }

    public static final int measureText(int slot, char[] chars, int str_offset, int len) {
        int str_width = 0;
        String fontCharsTemp = fontChars[slot];
        int[] a_4_list = glyphWidths[slot];
        int space_width = (fontSpacing[slot]) >>> PRECALC_SHL;
        int space_between = (byte)(fontSpacing[slot]);
        boolean query_fonts = !fontWide[slot];
        int shift = query_fonts ? 1 : 0;

        // Each glyph adds its advance (bits 8 to 15 of its metrics) plus the letter gap. One gap
        // is taken off at the end. Advances 5 and 6 with gap 1 give 12.
        for (int char_i = (str_offset + len) - 1; char_i >= str_offset; char_i--) {
            char char_temp = chars[char_i];
            int glyph_i = fontCharsTemp.indexOf(char_temp) >> shift;
            if (glyph_i >= 0) {
                str_width += ((a_4_list[glyph_i] >>> 8) & 0xff) + space_between;
                continue;
            }
            // Characters neither in the font nor a space add nothing.
            if (char_temp == ' ') {
                str_width += space_width + space_between;
            }
        }

        return str_width - space_between;
    }

    public static final int measureChar(int slot, char chChar, boolean addCharSpace) {
        int charWidth = 0;
        String fontChars_1 = fontChars[slot];
        int[] glyphWidths_1 = glyphWidths[slot];
        int spaceWidth = fontSpacing[slot] >>> 8;
        // When addCharSpace is false, the letter gap is left out, so the result is just the glyph
        // or space advance.
        int charSpacing = (byte) (addCharSpace ? ((fontSpacing[slot]) & 0xFF) : 0);
        int glyphOffs = !fontWide[slot] ? 1 : 0;
        int glyphIndex = fontChars_1.indexOf(chChar) >> glyphOffs;
        if (glyphIndex >= 0) {
            charWidth += ((glyphWidths_1[glyphIndex] >>> 8) & 0xFF) + charSpacing;
        } else if (chChar == 32) {
            charWidth += spaceWidth + charSpacing;
        }
        return charWidth;
    }

    public static final int getFontAdvance(int slot) {
        // High byte minus low byte of the metrics short. 0x0C09 gives 12 - 9 = 3.
        return (fontMetrics[slot] >>> 8) - ((fontMetrics[slot]) & 0xFF);
    }

    public static final int getFontAscent(int slot) {
        return fontMetrics[slot] & 0xFF;
    }


    public static final void drawText(int slot, char[] chars, int charsOffset, int len, int x, int y) {
        if (len <= 0) {
            return;
        }
        Graphics graphics = currentGraphics;
        String fontCharsTemp = fontChars[slot];
        int[] glyphsXsTemp = glyphXs[slot];
        int[] glyphsWidthsTemp = glyphWidths[slot];
        int spaceWidth = fontSpacing[slot] >>> PRECALC_SHL;
        int charSpacing = (byte) (fontSpacing[slot]);
        Image fontImage = fontImages[slot];
        boolean query_fonts = !fontWide[slot];
        int fontColor = fontColors[slot];
        boolean fontHasRects1 = fontHasRects[slot];
        int[][] glyphRectsTemp = null;
        int charsEnd = charsOffset + len;
        int shift = query_fonts ? 1 : 0;
        // The whole clip state is saved because each glyph narrows it. The save slot must be
        // available, since popClip at the end indexes with the returned value.
        int initialClip = pushClip(graphics);
        if (fontHasRects1) {
            glyphRectsTemp = glyphRects[slot];
            currentGraphics.setColor(fontColor);
        }

        for (int char_index = charsOffset; char_index < charsEnd; char_index++) {
            char curr_char = chars[char_index];
            int glyphIndex = fontCharsTemp.indexOf(curr_char) >> shift;
            if (glyphIndex < 0) {
                if (curr_char == ' ') {
                    x += spaceWidth + charSpacing;
                }
            } else {
                // source rectangle of the glyph in the font image
                int glyphX = glyphsXsTemp[glyphIndex];
                // placement offsets and cell size of the glyph
                int glyphMetrics = glyphsWidthsTemp[glyphIndex];
                // Metrics int bytes: left pad, top pad, advance, cell height. Source int bytes: x
                // and y in the font image, then width and height.
                int glyphXLeftPad = glyphMetrics >>> 24;
                int glyphYTopPad = (glyphMetrics >>> 16) & 255;
                int glyphWidth_1 = (glyphX >>> 8) & 255;
                int glyphHeight = glyphX & 255;
                int glyphWidth = (glyphMetrics >>> 8) & 255;
                int glyphHeight_1 = glyphMetrics & 255;


                // The font image is drawn shifted so the glyph's source corner lands at the padded
                // pen position. The clip then hides every other glyph.
                int image_draw_x = (x - (glyphX >>> 24)) + glyphXLeftPad;
                int image_draw_y = (y - ((glyphX >>> 16) & 255)) + glyphYTopPad;
                int draw_rect_x = x + glyphXLeftPad;
                int draw_rect_y = y + glyphYTopPad;

                // Clip to the glyph cell for the background rects. This uses the stored bounds, so
                // it replaces the previous glyph's clip.
                intersectClip(graphics, x, y, glyphWidth, glyphHeight_1);

                // Background rects are filled in fontColor, except when fontColor is exactly that
                // constant.
                if (fontHasRects1 && fontColor != 16711935) {
                    // fill rectangles background
                    int[] a_33_list = glyphRectsTemp[glyphIndex];
                    for (int cb_i = a_33_list.length - 1; cb_i >= 0; cb_i--) {
                        int curr_rect = a_33_list[cb_i];
                        int rect2_x = curr_rect >>> 24;
                        int rect2_y = (curr_rect >>> 16) & 255;
                        int rect2_w = (curr_rect >>> 8) & 255;
                        int rect2_h = curr_rect & 255;
                        graphics.fillRect(x + rect2_x, y + rect2_y, rect2_w, rect2_h);
                    }
                }

                // draw the glyph image
                if (glyphWidth_1 > 0 && glyphHeight > 0) {
                    // Replaces the cell clip with the glyph's source size at its padded position.
                    // Only this glyph's part of the image is drawn.
                    intersectClip(graphics, draw_rect_x, draw_rect_y, glyphWidth_1, glyphHeight);
                    graphics.drawImage(fontImage, image_draw_x, image_draw_y, 0);
                }
                // The pen moves by the advance, not the source width, so padding and tight glyphs
                // space out correctly.
                x += glyphWidth + charSpacing;
            }
        }
        popClip(graphics, initialClip);
    }



}
