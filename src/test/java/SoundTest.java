/*
 * Checks that music, sound effects and vibration follow the three toggles on the options menu.
 * options() opens that menu from the title, flips a toggle only when its flag differs from the
 * wanted value and goes back, so calling it twice with the same values changes nothing. The tests
 * run in name order: b leaves a game running in room 1, so c first quits to the title through the
 * pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Sound effects, music and vibration, switched from the options. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    static final int OPTIONS = 2, SOUND = 0, MUSIC = 1, VIBRATION = 2;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        GameHarness.waitMenu(1);
    }

    /**
     * A player that has not been created yet counts as CLOSED, so the checks need no null
     * handling.
     */
    static int state(String player) throws Exception {
        Player p = (Player) GameHarness.get(player);
        return p == null ? Player.CLOSED : p.getState();
    }

    /** Sets the options' toggles as a player does, then back to the main menu. */
    static void options(boolean sound, boolean music, boolean vibration) throws Exception {
        GameHarness.choose(OPTIONS);
        GameHarness.waitMenu(11);
        // Flags 3, 2 and 0 hold music, sound and vibration; each is checked before its entry is
        // chosen, because choosing an entry flips the toggle.
        if (GameHarness.flag(3) != music) {
            GameHarness.choose(MUSIC);
        }
        if (GameHarness.flag(2) != sound) {
            GameHarness.choose(SOUND);
        }
        if (GameHarness.flag(0) != vibration) {
            GameHarness.choose(VIBRATION);
        }
        // Key -7 leaves the options menu, back to the title menu with id 1.
        GameHarness.key(-7);
        GameHarness.waitMenu(1);
    }

    @Test
    public void a_musicLoopsWhileSwitchedOnAndStopsWhenOff() throws Exception {
        options(false, true, false);
        assertTrue(GameHarness.waitFor(3000, () -> state("musicPlayer") == Player.STARTED));
        // With music switched on at the title, the track playing is index 44.
        assertEquals(44, GameHarness.getInt("playingMusicIndex"));
        options(false, false, false);
        assertTrue(GameHarness.waitFor(3000, () -> state("musicPlayer") != Player.STARTED));
    }

    @Test
    public void b_anEventPlaysAnEffectAndTheExitVibratesWhenSwitchedOn() throws Exception {
        options(true, false, true);
        GameHarness.vibrations.clear();
        GameHarness.newGame();
        GameHarness.goToRoom1();
        // Touching the exit (script 18) played effect 0 and vibrated 200 ms (builtin 85). With a
        // sound line the emulator closes the player when the clip has ended.
        int effect = state("musicPlayer2");
        assertTrue(GameHarness.get("musicPlayer2") != null && (effect == Player.STARTED || effect == Player.CLOSED));
        assertTrue(GameHarness.vibrations.contains(200));
    }

    @Test
    public void c_switchedOffNothingPlaysOrVibrates() throws Exception {
        GameHarness.key(-6);
        GameHarness.waitMenu(51);
        GameHarness.choose(2);
        GameHarness.waitMenu(1);
        options(false, false, false);
        assertTrue(GameHarness.waitFor(3000, () -> state("musicPlayer2") != Player.STARTED));
        GameHarness.vibrations.clear();
        GameHarness.newGame();
        GameHarness.goToRoom1();
        // With sound off no effect player is created at all, so the field stays null.
        assertTrue(GameHarness.get("musicPlayer2") == null);
        assertTrue(GameHarness.vibrations.isEmpty());
    }
}
