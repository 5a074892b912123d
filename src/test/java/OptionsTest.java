/*
 * Exercises the options menu in one emulated game. Tests run in name order, and each starts where
 * the previous one left off: the options menu stays open from a_ through the two c_ tests, and d_
 * ends on a German main menu that e_ relies on. Toggles are checked through getFlag and the menu's
 * itemValues, sound through two canvas booleans, and vibration through the durations the harness
 * records. f_ spawns the two phases of main in separate JVMs that share one user.home, so the
 * changed settings must survive a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The options menu, its toggles and the language, and settings kept between runs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    /**
     * OPTIONS is the main menu index; BACK is the right soft key code.
     */
    static final int OPTIONS = 2, BACK = -7;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        GameHarness.waitMenu(1);
    }

    static void openOptions() throws Exception {
        GameHarness.waitMenu(1);
        GameHarness.choose(OPTIONS);
        // Item id 11 is the first item of the options menu.
        GameHarness.waitMenu(11);
    }

    @Test
    public void a_optionsMenuShowsEachToggleWithItsFlag() throws Exception {
        openOptions();
        // Both arrays are indexed by menu row, like itemLabels.
        byte[] types = (byte[]) GameHarness.get("itemTypes");
        short[] values = (short[]) GameHarness.get("itemValues");
        // Sound, music, vibration, fast battles, HP bars are toggles (type 1); language a value.
        int[] toggles = {0, 1, 2, 4, 5};
        // In the same order as toggles: sound uses flag 2, music 3, vibration 0, fast battles 8,
        // HP bars 9.
        int[] flags = {2, 3, 0, 8, 9};
        for (int i = 0; i < toggles.length; i++) {
            assertEquals(1, types[toggles[i]]);
            assertEquals(GameHarness.flag(flags[i]) ? 1 : 0, values[toggles[i]]);
        }
        // Row 3, the language, is type 4 rather than a toggle.
        assertEquals(4, types[3]);
        assertEquals("Options", GameHarness.text("charBuffer", -1));
    }

    @Test
    public void b_battleOptionsFlipTheirFlags() throws Exception {
        // The current values are read first, so the test holds whatever state the earlier tests
        // left.
        boolean fast = GameHarness.flag(8), bars = GameHarness.flag(9);
        GameHarness.choose(4);
        GameHarness.choose(5);
        assertEquals(!fast, GameHarness.flag(8));
        assertEquals(!bars, GameHarness.flag(9));
        // Row 4's shown value changes at once with its flag.
        assertEquals(!fast ? 1 : 0, ((short[]) GameHarness.get("itemValues"))[4]);
    }

    @Test
    public void c_soundEffectsAndMusicSwitchTheSound() throws Exception {
        // This first brings sound on, so the next choose switches it off from a known state.
        if (!GameHarness.flag(2)) {
            GameHarness.choose(0);
        }
        GameHarness.choose(0);
        assertFalse(GameHarness.flag(2));
        // isTileSolid follows the sound flag here.
        assertFalse((Boolean) GameHarness.get("isTileSolid"));
        GameHarness.choose(0);
        assertTrue(GameHarness.flag(2));
        assertTrue((Boolean) GameHarness.get("isTileSolid"));
        // Turning music on switches the effects off, as updateSoundState does.
        GameHarness.choose(1);
        assertTrue(GameHarness.flag(3));
        // isTileWater follows the music flag.
        assertTrue((Boolean) GameHarness.get("isTileWater"));
        assertFalse(GameHarness.flag(2));
        GameHarness.choose(1);
        assertFalse(GameHarness.flag(3));
    }

    @Test
    public void c_vibrationSwitchedOnVibratesThePhone() throws Exception {
        // Clearing the list makes the counts below cover only this test.
        GameHarness.vibrations.clear();
        GameHarness.choose(2);
        // If the first choose switched vibration off, nothing may have vibrated, and a second
        // choose turns it back on.
        if (!GameHarness.flag(0)) {
            assertTrue(GameHarness.vibrations.isEmpty());
            GameHarness.choose(2);
        }
        assertTrue(GameHarness.flag(0));
        // Switching vibration on asks for one 500 ms vibration.
        assertEquals(Integer.valueOf(500), GameHarness.vibrations.get(0));
        GameHarness.choose(2);
        assertFalse(GameHarness.flag(0));
        // Switching off adds no entry; a vibrate(0) call is not recorded.
        assertEquals(1, GameHarness.vibrations.size());
    }

    @Test
    public void d_languageChosenFromTheOptionsRedrawsTheTexts() throws Exception {
        // Row 3 opens the language list, recognised by its two items; row 1 of that list is the
        // second language.
        GameHarness.choose(3);
        GameHarness.waitFor(5000, () -> GameHarness.getInt("itemCount") == 2);
        GameHarness.choose(1);
        GameHarness.waitMenu(11);
        assertEquals(1, GameHarness.getInt("currentLanguage"));
        assertEquals("Optionen", GameHarness.text("charBuffer", -1));
        assertEquals("Soundeffekte", GameHarness.text("itemLabels", 0));
        GameHarness.key(BACK);
        GameHarness.waitMenu(1);
        // Leaving the options menu shows the main menu in the new language too.
        assertEquals("Neues Spiel", GameHarness.text("itemLabels", 0));
    }

    @Test
    public void e_aLanguageOutOfRangeIsIgnored() throws Exception {
        // setLanguage accepts only 0 .. the language count; anything else keeps the current one.
        GameHarness.call("setLanguage", 7);
        assertEquals(1, GameHarness.getInt("currentLanguage"));
        // getText(1) returns text id 1, the main menu's first item, in the current language.
        assertEquals("Neues Spiel", new String((char[]) GameHarness.call("getText", 1)));
    }

    /** Phase 1 changes options and the language, phase 2 starts again and prints them. */
    public static void main(String[] args) {
        GameHarness.runMain(() -> phase(args));
    }

    static boolean phase(String[] args) throws Exception {
        // File record stores keep the settings under the spawned JVM's user.home.
        GameHarness.start("file");
        GameHarness.waitMenu(1);
        if (args[0].equals("change")) {
            GameHarness.choose(OPTIONS);
            GameHarness.waitMenu(11);
            // Vibration, fast battles and HP bars are each switched once before the language is
            // chosen.
            GameHarness.choose(2);
            GameHarness.choose(4);
            GameHarness.choose(5);
            GameHarness.choose(3);
            GameHarness.waitFor(5000, () -> GameHarness.getInt("itemCount") == 2);
            GameHarness.choose(1);
            GameHarness.waitMenu(11);
            GameHarness.key(BACK);
            GameHarness.waitMenu(1);
        }
        // Both phases print the same line, so read must show exactly what change stored.
        System.out.println("SETTINGS " + GameHarness.flag(0) + " " + GameHarness.flag(8) + " " + GameHarness.flag(9)
            + " " + GameHarness.getInt("currentLanguage") + " " + GameHarness.text("itemLabels", 0));
        return true;
    }

    @Test
    public void f_settingsAreKeptInRecordStoreConfig() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        String first = GameHarness.spawn(home, OptionsTest.class, "change");
        assertTrue(first, first.contains("SETTINGS true true false 1 Neues Spiel"));
        String second = GameHarness.spawn(home, OptionsTest.class, "read");
        // The read phase changes nothing, so a matching line means the settings were loaded from
        // the stored records.
        assertTrue(second, second.contains("SETTINGS true true false 1 Neues Spiel"));
    }
}
