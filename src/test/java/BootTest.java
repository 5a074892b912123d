import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The loading finishes, script 0 runs its screens and builds the main menu. */
public class BootTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    @Test
    public void loadingEndsAndScript0ShowsTheScreensThenTheMainMenu() throws Exception {
        GameHarness.waitMenu(1);
        assertTrue((Boolean) GameHarness.get("assetsReady"));
        assertTrue(((byte[]) GameHarness.get("opcodeInfo")).length > 0);
        // Script 0 set global 31 to 8, where builtin 48 played the splash and title screens; the
        // last one (4) leaves the title at the top, over the menu.
        assertEquals(8, GameHarness.getInt("effectiveMode"));
        assertEquals(4, GameHarness.getInt("animPhase"));
        String[] expected = {"New game", "Continue", "Options", "Achievements", "Statistics", "Enter a code",
            "Help", "About", "More games", "Exit"};
        assertEquals(expected.length, GameHarness.getInt("itemCount"));
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], GameHarness.text("itemLabels", i));
        }
        assertEquals("Main menu", GameHarness.text("charBuffer", -1));
        boolean[] disabled = (boolean[]) GameHarness.get("itemDisabled");
        // Soft-key labels in the bottom corners: select on the left, the menu sign on the right.
        assertTrue((Boolean) GameHarness.get("isLabelShown"));
        assertEquals("\u00a8", GameHarness.text("labelChars", -1));
        assertEquals("\u00ac", GameHarness.text("currentLabel", -1));
        // No save and no statistics yet: continue and statistics are disabled.
        assertTrue(disabled[1] && disabled[4] && !disabled[0]);
    }

    @Test
    public void upAndDownMoveTheHighlightAndWrap() throws Exception {
        GameHarness.waitMenu(1);
        assertEquals(0, GameHarness.getInt("activeSlider"));
        GameHarness.key('8');
        assertEquals(1, GameHarness.getInt("activeSlider"));
        GameHarness.key('2');
        GameHarness.key('2');
        assertEquals(9, GameHarness.getInt("activeSlider"));
        GameHarness.key('8');
        assertEquals(0, GameHarness.getInt("activeSlider"));
    }
}
