/*
 * Checks that starting the MIDlet makes the game canvas the current display, stores that canvas in
 * the instance field and starts its mainThread.
 */
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    @Test
    public void mainShowsTheCanvasAndRunsItsThread() throws Exception {
        assertTrue(GameHarness.waitFor(5000, () -> GameHarness.current() == GameHarness.canvas()));
        assertSame(GameHarness.canvas(), GameHarness.get("instance"));
        Thread thread = (Thread) GameHarness.get("mainThread");
        assertTrue(thread != null && thread.isAlive());
    }
}
