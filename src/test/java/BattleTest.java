import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The party view, a battle lost and a battle won, and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static final int HP = 11, PHASE = 37, BATTLES = 67, VICTORIES = 68, RIGHT_SOFT = -7;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        GameHarness.waitMenu(1);
    }

    static int global(int n) throws Exception {
        return ((short[]) GameHarness.get("globalVars"))[n];
    }

    static int at(int entity, int field) throws Exception {
        return GameHarness.at(entity, field);
    }

    /** From the main menu: a new game, through the exit, then down onto the shadow below. */
    static void walkIntoTheShadow() throws Exception {
        GameHarness.newGame();
        GameHarness.goToRoom1();
        GameHarness.walk('4', 4, 36);
        GameHarness.canvasMethod("keyPressed").invoke(GameHarness.canvas(), (int) '8');
        GameHarness.waitState(7);
        GameHarness.canvasMethod("keyReleased").invoke(GameHarness.canvas(), (int) '8');
    }

    @Test
    public void a_thePartyViewOpensPagesAndCloses() throws Exception {
        GameHarness.newGame();
        GameHarness.key(RIGHT_SOFT);
        assertTrue(GameHarness.waitFor(5000, () -> (Boolean) GameHarness.get("rankingVisible")));
        assertEquals("Member 1", GameHarness.text("hudChars", -1));
        GameHarness.key('6');
        assertEquals("Member 2", GameHarness.text("hudChars", -1));
        // Held open for a second, the view adds about that long to the play time.
        long before = (Long) GameHarness.get("totalPlayTime");
        Thread.sleep(1000);
        long grown = (Long) GameHarness.get("totalPlayTime") - before;
        assertTrue("play time grew by " + grown, grown > 500 && grown < 60000);
        GameHarness.key('5');
        assertTrue(GameHarness.waitFor(5000, () -> !(Boolean) GameHarness.get("rankingVisible")));
        GameHarness.waitState(6);
        // Back to the title for the next test.
        GameHarness.key(-6);
        GameHarness.waitMenu(51);
        GameHarness.choose(2);
        GameHarness.waitMenu(1);
    }

    @Test
    public void b_aLostBattleEndsTheGame() throws Exception {
        walkIntoTheShadow();
        assertTrue((Boolean) GameHarness.get("sceneLoaded"));
        assertEquals(1, global(BATTLES));
        int hp = at(0, HP);
        // The member waits at each turn (a soft key), and the shadow strikes until it falls.
        while (GameHarness.getInt("gameState") == 7 || GameHarness.getInt("dialogActive") != 1) {
            if ((Boolean) GameHarness.get("targetingActive")) {
                GameHarness.key(RIGHT_SOFT);
            }
            Thread.sleep(100);
            if (at(0, HP) < hp) {
                hp = at(0, HP);
            }
        }
        assertTrue(hp < 40);
        assertEquals("Game over", GameHarness.text("hudChars", -1));
        GameHarness.key('5');
        GameHarness.waitMenu(1);
        assertFalse((Boolean) GameHarness.get("sceneLoaded"));
    }

    @Test
    public void c_aWonBattleLeadsToTheEndingWhichSavesTheStatistics() throws Exception {
        assertFalse((Boolean) GameHarness.call("hasStats"));
        long start = System.currentTimeMillis();
        walkIntoTheShadow();
        // Fire strikes the chosen enemy at each turn until it falls.
        while (GameHarness.getInt("gameState") == 7 || GameHarness.getInt("dialogActive") != 1) {
            if ((Boolean) GameHarness.get("targetingActive")) {
                GameHarness.key('5');
            }
            Thread.sleep(100);
        }
        assertEquals("Victory", GameHarness.text("hudChars", -1));
        GameHarness.key('5');
        // The end of the game earns the last achievement.
        assertTrue(GameHarness.waitFor(5000, () -> GameHarness.getInt("dialogActive") == 1
            && GameHarness.text("charBuffer", -1).equals("Achievement 20")));
        GameHarness.key('5');
        // Back in the room, then the end text.
        assertTrue(GameHarness.waitFor(15000, () -> GameHarness.getInt("dialogActive") == 1
            && GameHarness.text("hudChars", -1).equals("The end")));
        assertEquals(1, global(VICTORIES));
        // The play time, counted from the new game, is the time really played: the waits, the
        // room's loading and the target choices are counted once.
        long played = System.currentTimeMillis() - start;
        long counted = (Long) GameHarness.get("totalPlayTime");
        assertTrue(counted + " ms counted in " + played, counted > played / 2 && counted < played + 3000);
        assertTrue((Boolean) GameHarness.call("hasStats"));
        GameHarness.key('8');
        GameHarness.key('5');
        GameHarness.waitMenu(1);
        assertFalse(((boolean[]) GameHarness.get("itemDisabled"))[4]);
    }
}
