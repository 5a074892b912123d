/*
 * Drives the main menu's extra items in one emulated game. The tests run in name order, a to f,
 * and each ends back on the main menu so the next one can choose again. Dialogs are awaited
 * through gameState and dialogActive. Code entry steps letters through a 32-symbol alphabet in the
 * text editor. Order matters for the statistics: the refused code must leave none, and then the
 * accepted one enables the statistics item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Statistics, help, about, code entry, more games from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtrasTest {
    /**
     * Indices into the main menu's ten items, which choose moves the highlight to.
     */
    static final int STATISTICS = 4, ENTER_CODE = 5, HELP = 6, ABOUT = 7, MORE_GAMES = 8;
    /**
     * Its 32 positions are what typeCode compares and counts modulo 32; it has no I, O, 0 or 1.
     */
    static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        GameHarness.waitMenu(1);
    }

    /**
     * Kind 2 follows Enter a code and kind 1 the text dialogs here; the 300 ms pause lets the
     * dialog settle before the next key is sent.
     */
    static void waitDialog(int kind) throws Exception {
        assertTrue(GameHarness.waitFor(5000, () -> GameHarness.getInt("gameState") == 2
            && GameHarness.getInt("dialogActive") == kind));
        Thread.sleep(300);
    }

    /** A short press, as fast as the editor reads its keys (every second frame). */
    static void tap(int key) throws Exception {
        // Press and release are invoked directly instead of through key, skipping its 400 ms pause
        // so that long codes type quickly.
        GameHarness.canvasMethod("keyPressed").invoke(GameHarness.canvas(), key);
        Thread.sleep(120);
        GameHarness.canvasMethod("keyReleased").invoke(GameHarness.canvas(), key);
        Thread.sleep(120);
    }

    /** Types a code in the text editor: 2 and 8 cycle the letter, 6 moves on, 5 accepts. */
    static void typeCode(String code) throws Exception {
        for (int i = 0; i < code.length(); i++) {
            if (i > 0) {
                tap('6');
            }
            int target = ALPHABET.indexOf(code.charAt(i));
            int now;
            // The editor's current symbol at position i is read again after each tap, so the loop
            // stops on what the editor shows, not after a counted number of taps.
            while ((now = ALPHABET.indexOf(GameHarness.text("itemLabels", 0).charAt(i))) != target) {
                // (target - now + 32) % 32 is the distance forward through the alphabet, wrapping;
                // at most 16 taps '8', more taps '2'. From A (0) to Z (23) the distance is 23, so
                // '2' is tapped until Z shows.
                tap((target - now + 32) % 32 <= 16 ? '8' : '2');
            }
        }
        GameHarness.key('5');
    }

    @Test
    public void a_statisticsIsDisabledBeforeAnyExist() throws Exception {
        // start() uses the memory record store, so each run of this class begins with no
        // statistics.
        assertFalse((Boolean) GameHarness.call("hasStats"));
        assertTrue(((boolean[]) GameHarness.get("itemDisabled"))[STATISTICS]);
    }

    @Test
    public void b_helpShowsTwoPagesThenAQuestion() throws Exception {
        GameHarness.choose(HELP);
        waitDialog(1);
        String text = GameHarness.text("charBuffer", -1);
        assertTrue(text, text.contains("This help has 2 pages."));
        // Element 3 of lineLayout is 0 on opening and must be above 0 after '8', which the test
        // reads as leaving the first page.
        assertEquals(0, ((int[]) GameHarness.get("lineLayout"))[3]);
        GameHarness.key('8');
        assertTrue(((int[]) GameHarness.get("lineLayout"))[3] > 0);
        GameHarness.key('5');
        // The yes/no question: its two answers in the bottom corners.
        assertTrue(GameHarness.waitFor(5000, () -> GameHarness.getInt("labelPad") == 3));
        assertEquals("Yes", GameHarness.text("itemLabels", 0));
        assertEquals("No", GameHarness.text("itemLabels", 1));
        // The right soft key (-7) leaves the question and returns to the main menu.
        GameHarness.key(-7);
        GameHarness.waitMenu(1);
    }

    @Test
    public void c_aboutShowsTheVersionAndTheAddress() throws Exception {
        GameHarness.choose(ABOUT);
        waitDialog(1);
        String text = GameHarness.text("charBuffer", -1);
        assertTrue(text, text.contains("Version 1.0.0") && text.contains("www.gamestudio.example"));
        GameHarness.key('5');
        // Then the credits scroll the same text up, and end by themselves.
        assertTrue(GameHarness.waitFor(5000, () -> (Boolean) GameHarness.get("creditsRunning")));
        int top = GameHarness.getInt("creditsScrollY");
        // This first waits up to 2 s for the scroll to begin, so the timed measurement below
        // starts with the text already moving.
        assertTrue(GameHarness.waitFor(2000, () -> GameHarness.getInt("creditsScrollY") < top));
        // One pixel per 30 ms, whatever the frame rate.
        int from = GameHarness.getInt("creditsScrollY");
        long t0 = System.currentTimeMillis();
        Thread.sleep(3000);
        int moved = from - GameHarness.getInt("creditsScrollY");
        long ms = System.currentTimeMillis() - t0;
        // ms / 30 is divided first, in integers, and then 85 % of it is required: after 3010 ms,
        // 100 * 85 / 100 asks for at least 85 px.
        assertTrue("moved " + moved + " px in " + ms + " ms", moved >= ms / 30 * 85 / 100);
        // The credits may take up to 30 s to finish on their own.
        assertTrue(GameHarness.waitFor(30000, () -> !(Boolean) GameHarness.get("creditsRunning")));
        GameHarness.waitMenu(1);
    }

    @Test
    public void d_aWrongCodeIsRefused() throws Exception {
        GameHarness.choose(ENTER_CODE);
        waitDialog(2);
        // This code differs from the one in e_ only in its last symbol.
        typeCode("PYLNWWGMP8LZMM");
        waitDialog(1);
        assertEquals("This code is not valid.", GameHarness.text("charBuffer", -1));
        GameHarness.key('5');
        GameHarness.waitMenu(1);
        // A refused code must store no statistics, which e_ relies on.
        assertFalse((Boolean) GameHarness.call("hasStats"));
    }

    @Test
    public void e_aValidCodeIsAcceptedAndItsStatisticsShown() throws Exception {
        GameHarness.choose(ENTER_CODE);
        waitDialog(2);
        typeCode("PYLNWWGMP8LZML");
        waitDialog(1);
        assertEquals("The code is accepted.", GameHarness.text("charBuffer", -1));
        GameHarness.key('5');
        GameHarness.waitMenu(1);
        // Builtin 73 saved them in record store stats2: the statistics item is enabled.
        assertTrue((Boolean) GameHarness.call("hasStats"));
        assertFalse(((boolean[]) GameHarness.get("itemDisabled"))[STATISTICS]);
        GameHarness.choose(STATISTICS);
        waitDialog(1);
        String text = GameHarness.text("charBuffer", -1);
        // The statistics text must show the play time 1:30:00.
        assertTrue(text, text.contains("1:30:00"));
        GameHarness.key('5');
        GameHarness.waitMenu(1);
    }

    @Test
    public void f_moreGamesOpensTheAddressOfTheSetting() throws Exception {
        assertEquals("More games", GameHarness.text("itemLabels", MORE_GAMES));
        GameHarness.choose(MORE_GAMES);
        // The harness's proxy records each platformRequest and returns false to the game instead
        // of opening anything.
        assertTrue(GameHarness.waitFor(5000, () -> !GameHarness.requests.isEmpty()));
        assertEquals("http://localhost:8080/games", GameHarness.requests.get(0));
        // The game carries on: a new loop, and the main menu again.
        GameHarness.waitMenu(1);
        // The game's main thread must still be running after the request.
        assertTrue(((Thread) GameHarness.get("mainThread")).isAlive());
    }
}
