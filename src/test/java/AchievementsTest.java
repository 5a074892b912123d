/*
 * Checks across two JVM runs that share one user.home with file-backed record stores. The earn run
 * meets the stranger, reads the notice that follows the story's message, and confirms that nothing
 * is left to report. The list run opens the achievements menu and prints the labels of its enabled
 * items. The JUnit test spawns the two phases in order and matches their printed lines, so what
 * the list run prints depends on what the earn run stored.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** An event earns an achievement, its notice shows once, the list shows it after a restart. */
public class AchievementsTest {
    /**
     * Index of the achievements item in the main menu, passed to choose.
     */
    static final int ACHIEVEMENTS = 3;

    /** Phase "earn": meets the stranger; phase "list": opens the achievements list. */
    public static void main(String[] args) {
        // runMain calls System.exit even when the phase throws, so the spawned JVM always ends;
        // the stack trace goes to stdout, where spawn captures it.
        GameHarness.runMain(() -> phase(args));
    }

    static boolean phase(String[] args) throws Exception {
        GameHarness.start("file");
        GameHarness.waitMenu(1);
        if (args[0].equals("earn")) {
            GameHarness.newGame();
            GameHarness.goToRoom1();
            // Field 4 is x: holds right until the player reaches x 156.
            GameHarness.walk('6', 4, 156);
            // Up is held only until textBuffer is set, then released, so the player does not walk
            // on past the encounter.
            GameHarness.canvasMethod("keyPressed").invoke(GameHarness.canvas(), (int) '8');
            GameHarness.waitFor(5000, () -> GameHarness.get("textBuffer") != null);
            GameHarness.canvasMethod("keyReleased").invoke(GameHarness.canvas(), (int) '8');
            // The story's message, then the notice.
            GameHarness.waitFor(15000, () -> GameHarness.getInt("dialogActive") == 1);
            GameHarness.key('8');
            GameHarness.key('5');
            GameHarness.waitFor(5000, () -> GameHarness.getInt("dialogActive") == 1
                && GameHarness.text("hudChars", -1).equals("Achievement"));
            System.out.println("NOTICE " + GameHarness.text("charBuffer", -1));
            GameHarness.key('5');
            // State 6 is the map again, reached once the notice is closed.
            GameHarness.waitState(6);
            // Shown once: no achievement is left to report.
            System.out.println("AGAIN " + GameHarness.call("takeUnreportedAchievement"));
        } else {
            GameHarness.choose(ACHIEVEMENTS);
            GameHarness.waitMenu(30);
            boolean[] disabled = (boolean[]) GameHarness.get("itemDisabled");
            StringBuilder enabled = new StringBuilder("ENABLED");
            // Only items that are not disabled are appended; after one earned achievement the test
            // expects exactly one label.
            for (int i = 0; i < 20; i++) {
                if (!disabled[i]) {
                    enabled.append(' ').append(GameHarness.text("itemLabels", i));
                }
            }
            System.out.println(enabled);
        }
        return true;
    }

    @Test
    public void anEventEarnsAnAchievementWhoseNoticeShowsOnceAndWhichIsKept() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        String earned = GameHarness.spawn(home, AchievementsTest.class, "earn");
        // The trailing newline from println makes the label end right after the 3.
        assertTrue(earned, earned.contains("NOTICE Achievement 3\n"));
        // takeUnreportedAchievement returns -1 when no notice is pending.
        assertTrue(earned, earned.contains("AGAIN -1"));
        String listed = GameHarness.spawn(home, AchievementsTest.class, "list");
        assertTrue(listed, listed.contains("ENABLED Achievement 3\n"));
    }
}
