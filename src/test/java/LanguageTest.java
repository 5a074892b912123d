import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** With multilang ASK the game asks for the language at start. */
public class LanguageTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.properties.put("multilang", "ASK");
        GameHarness.start();
    }

    @Test
    public void askAtStartThenEveryTextIsInTheChosenLanguage() throws Exception {
        // The language menu lists the languages in their own names (t.bin entry 1).
        GameHarness.waitMenu(0);
        assertEquals(2, GameHarness.getInt("itemCount"));
        assertEquals("English", GameHarness.text("itemLabels", 0));
        assertEquals("Deutsch", GameHarness.text("itemLabels", 1));
        assertEquals(-1, GameHarness.getInt("currentLanguage"));
        GameHarness.choose(1);
        GameHarness.waitMenu(1);
        assertEquals(1, GameHarness.getInt("currentLanguage"));
        assertEquals("Hauptmenü", GameHarness.text("charBuffer", -1));
    }
}
