/*
 * Tests the title menu's continue entry, the pause menu, saving, quitting to the title and the
 * game's reaction to being hidden or turned sideways, all through GameHarness key presses, menu
 * choices and fields read by name. The tests run in name order and share one game started once in
 * start(), so each test begins where the last one left it. b starts the game that c moves, saves
 * and continues, the d tests pause and resume that same game, and e and f leave it for the title.
 * g instead runs main twice in separate processes that share one home directory, so a save written
 * by the first run must be found by the second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Continue without a save, the pause menu, save, quit to title, continue, interruptions. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * LEFT_SOFT is the key that opens the pause menu, PAUSE_TITLE is the id of that menu, and
     * CONTINUE is both the continue entry's index on the title menu and its index into
     * itemDisabled.
     */
    static final int LEFT_SOFT = -6, PAUSE_TITLE = 51, CONTINUE = 1;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        GameHarness.waitMenu(1);
    }

    /**
     * Reads one field of the player's sprite; the tests read fields 4 and 5 as the player's
     * position, the same pair that phase prints.
     */
    static int player(int field) throws Exception {
        return (Integer) GameHarness.call("getSpriteValue", GameHarness.getInt("playerEntity"), field);
    }

    static void newGame() throws Exception {
        GameHarness.newGame();
    }

    /**
     * Only used while a game is being played, since the wait ends only once the pause menu is
     * showing.
     */
    static void openPauseMenu() throws Exception {
        GameHarness.key(LEFT_SOFT);
        GameHarness.waitMenu(PAUSE_TITLE);
    }

    @Test
    public void a_continueWithNoSaveIsDisabledAndDoesNothing() throws Exception {
        // Runs first, before any save exists, so the continue entry must be disabled and choosing
        // it must leave gameState at 2 and the title menu's first item id at 1.
        assertFalse((Boolean) GameHarness.call("hasGameSave"));
        assertTrue(((boolean[]) GameHarness.get("itemDisabled"))[CONTINUE]);
        GameHarness.choose(CONTINUE);
        assertEquals(2, GameHarness.getInt("gameState"));
        assertEquals(1, ((short[]) GameHarness.get("itemIds"))[0]);
        // Loading with no record store leaves the game as it is.
        GameHarness.call("loadGameState");
        assertEquals(0, GameHarness.getInt("activeLevel"));
    }

    @Test
    public void b_pauseMenuResumesTheFrozenGame() throws Exception {
        newGame();
        // The position taken before pausing must still hold after resuming, showing that the game
        // stood still under the menu.
        int x = player(4);
        openPauseMenu();
        // The three pause entries used below are 0 to resume, 1 to save and 2 to quit to the
        // title.
        assertEquals(3, GameHarness.getInt("itemCount"));
        assertEquals(6, GameHarness.getInt("effectiveMode"));
        GameHarness.choose(0);
        GameHarness.waitState(6);
        assertEquals(x, player(4));
    }

    @Test
    public void c_saveThenQuitToTitleThenContinue() throws Exception {
        // Moves the player before saving, so the position read back after continuing comes from
        // the save.
        GameHarness.holdKey('6', 700);
        int x = player(4), y = player(5);
        // The play time may not go backwards after continuing, so the saved total must have been
        // restored.
        long saved = (Long) GameHarness.get("totalPlayTime");
        openPauseMenu();
        GameHarness.choose(1);
        // The save is confirmed in a message, closed with fire.
        GameHarness.waitFor(3000, () -> GameHarness.getInt("dialogActive") == 1);
        GameHarness.key('5');
        GameHarness.waitState(6);
        assertTrue((Boolean) GameHarness.call("hasGameSave"));
        openPauseMenu();
        GameHarness.choose(2);
        GameHarness.waitMenu(1);
        assertFalse(((boolean[]) GameHarness.get("itemDisabled"))[CONTINUE]);
        GameHarness.choose(CONTINUE);
        GameHarness.waitState(6);
        // The player entity is rebuilt after state 6 is reached, so this waits until it exists and
        // stands at the saved x before asserting.
        GameHarness.waitFor(5000, () -> GameHarness.getInt("playerEntity") >= 0 && player(4) == x);
        assertEquals(x, player(4));
        assertEquals(y, player(5));
        assertTrue((Long) GameHarness.get("totalPlayTime") >= saved);
    }

    @Test
    public void d_hideAndShowFreezeTheGameAndOpenThePauseMenu() throws Exception {
        // Hiding freezes the game in state 3; showing it again opens the pause menu instead of
        // resuming, and choosing entry 0 resumes.
        GameHarness.call("hideNotify");
        GameHarness.waitState(3);
        GameHarness.call("showNotify");
        GameHarness.waitMenu(PAUSE_TITLE);
        GameHarness.choose(0);
        GameHarness.waitState(6);
    }

    /**
     * Sets the emulator display's rectangle with both setters, then calls the protected
     * sizeChanged on the canvas so the game sees the new size.
     */
    static void resize(int width, int height) throws Exception {
        Object display = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
        for (String setter : new String[] {"setDisplayRectangle", "setDisplayPaintable"}) {
            display.getClass().getMethod(setter, org.microemu.device.impl.Rectangle.class)
                .invoke(display, new org.microemu.device.impl.Rectangle(0, 0, width, height));
        }
        // As the emulator does when its screen turns: the canvas forgets its size and is told.
        java.lang.reflect.Method changed = javax.microedition.lcdui.Displayable.class
            .getDeclaredMethod("sizeChanged", javax.microedition.lcdui.Display.class);
        changed.setAccessible(true);
        changed.invoke(GameHarness.canvas(), javax.microedition.lcdui.Display.getDisplay(GameHarness.midlet));
    }

    @Test
    public void d_landscapePausesWithTheUprightMessageUntilTurnedBack() throws Exception {
        // A screen wider than tall pauses the game in state 3, shows the upright message and sets
        // bit 8 of visibilityFlags.
        resize(320, 240);
        GameHarness.waitState(3);
        assertEquals("Please hold the phone upright.", GameHarness.text("infoText", -1));
        assertEquals(8, GameHarness.getInt("visibilityFlags") & 8);
        resize(240, 320);
        // Back upright, the game comes back to its pause menu.
        GameHarness.waitMenu(PAUSE_TITLE);
        GameHarness.choose(0);
        GameHarness.waitState(6);
    }

    @Test
    public void e_quitToTitleThenANewGameStartsAgain() throws Exception {
        openPauseMenu();
        GameHarness.choose(2);
        GameHarness.waitMenu(1);
        newGame();
        assertEquals(0, GameHarness.getInt("activeLevel"));
        assertNotEquals(-1, GameHarness.getInt("playerEntity"));
    }

    @Test
    public void f_exitEndsTheRunLoopAndDestroysTheMidlet() throws Exception {
        openPauseMenu();
        GameHarness.choose(2);
        GameHarness.waitMenu(1);
        Thread loop = (Thread) GameHarness.get("mainThread");
        // Exit is the title menu's last entry, hence itemCount - 1.
        GameHarness.choose(GameHarness.getInt("itemCount") - 1);
        // Waits at most five seconds for the run loop to end; after exit isReplay is set and
        // mainThread is cleared.
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertTrue((Boolean) GameHarness.get("isReplay"));
        assertEquals(null, GameHarness.get("mainThread"));
    }

    /** Phase "save" walks and saves; phase "continue" continues and prints the position. */
    public static void main(String[] args) {
        GameHarness.runMain(() -> phase(args));
    }

    static boolean phase(String[] args) throws Exception {
        // Each child process starts its own game with the "file" argument and waits for the title
        // menu.
        GameHarness.start("file");
        GameHarness.waitMenu(1);
        // The save phase walks and saves, then waits for the confirming message; the other phase
        // continues from the title and waits 1.5 s before the position is printed.
        if (args[0].equals("save")) {
            newGame();
            GameHarness.holdKey('6', 700);
            openPauseMenu();
            GameHarness.choose(1);
            GameHarness.waitFor(3000, () -> GameHarness.getInt("dialogActive") == 1);
        } else {
            GameHarness.choose(CONTINUE);
            GameHarness.waitState(6);
            Thread.sleep(1500);
        }
        System.out.println("PLAYER " + player(4) + " " + player(5));
        return true;
    }

    @Test
    public void g_continueAfterARestartBringsTheGameBack() throws Exception {
        // A fresh temporary home, shared by both child runs, so the second sees only the save
        // written by the first.
        File home = Files.createTempDirectory("home").toFile();
        String saved = GameHarness.spawn(home, PlayTest.class, "save");
        assertTrue(saved, saved.contains("PLAYER "));
        // Takes the "PLAYER x y" line up to its newline; the continued run must print exactly the
        // same line.
        String position = saved.substring(saved.indexOf("PLAYER "), saved.indexOf('\n', saved.indexOf("PLAYER ")));
        String continued = GameHarness.spawn(home, PlayTest.class, "continue");
        assertTrue(continued, continued.contains(position));
    }
}
