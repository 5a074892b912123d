import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Keys and touch in the menus and on the map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ControlsTest {
    /** The touch keypad strip: 7 keys of 34 px, from y 276 (the strip is 22 px high). */
    static final int STRIP_Y = 276 + 11, KEY_8 = 4 * 34 + 17;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        GameHarness.waitMenu(1);
    }

    /** Queues a touch as the emulator's window does, so it runs between two paints. */
    static void touch(String method, int x, int y) throws Exception {
        Method m = DisplayAccess.class.getMethod(method, int.class, int.class);
        m.invoke(MIDletBridge.getMIDletAccess(GameHarness.midlet).getDisplayAccess(), x, y);
    }

    static void tap(int x, int y) throws Exception {
        touch("pointerPressed", x, y);
        Thread.sleep(100);
        touch("pointerReleased", x, y);
        Thread.sleep(400);
    }

    @Test
    public void a_arrowKeysMoveTheHighlightLikeTheNumberKeys() throws Exception {
        Canvas canvas = GameHarness.canvas();
        GameHarness.key(canvas.getKeyCode(Canvas.DOWN));
        assertEquals(1, GameHarness.getInt("activeSlider"));
        GameHarness.key(canvas.getKeyCode(Canvas.UP));
        assertEquals(0, GameHarness.getInt("activeSlider"));
    }

    @Test
    public void b_aHeldKeyRepeatsInTheTextEditorOnly() throws Exception {
        // The menus act once per press.
        GameHarness.holdKey('8', 1500);
        assertEquals(1, GameHarness.getInt("activeSlider"));
        // The text editor reads the held key every second frame: the letter keeps cycling.
        GameHarness.choose(5);
        GameHarness.waitFor(5000, () -> GameHarness.getInt("dialogActive") == 2);
        Thread.sleep(300);
        GameHarness.holdKey('8', 1500);
        assertTrue(GameHarness.text("itemLabels", 0).charAt(0) > 'C');
        GameHarness.key(-7);
        GameHarness.waitMenu(1);
    }

    @Test
    public void c_theTouchStripActsAsKeys() throws Exception {
        // A map with the touch strip is 276 px high above the strip.
        assertEquals(276, GameHarness.getInt("screenHeight"));
        int before = GameHarness.getInt("activeSlider");
        tap(KEY_8, STRIP_Y);
        assertEquals(before + 1, GameHarness.getInt("activeSlider"));
    }

    @Test
    public void d_touchingAMenuItemChoosesIt() throws Exception {
        int options = 2;
        int[][] found = new int[1][];
        // Each frame clears the menu's regions before it draws them again.
        GameHarness.waitFor(5000, () -> {
            for (int[] region : ((int[][]) GameHarness.get("touchRegions")).clone()) {
                if (region != null && region[0] == (0x2000000 | options)) {
                    found[0] = region;
                }
            }
            return found[0] != null;
        });
        tap(found[0][1] + found[0][3] / 2, found[0][2] + found[0][4] / 2);
        GameHarness.waitMenu(11);
        GameHarness.key(-7);
        GameHarness.waitMenu(1);
    }

    @Test
    public void e_draggingOnTheMapSteersThePlayer() throws Exception {
        GameHarness.choose(0);
        GameHarness.waitState(6);
        GameHarness.waitFor(5000, () -> GameHarness.getInt("transitionLevel") == 255);
        int player = GameHarness.getInt("playerEntity");
        int x = (Integer) GameHarness.call("getSpriteValue", player, 4);
        // Touching right of the player holds the right key until the touch ends.
        touch("pointerPressed", 180, 100);
        touch("pointerDragged", 200, 100);
        Thread.sleep(800);
        touch("pointerReleased", 200, 100);
        assertTrue((Integer) GameHarness.call("getSpriteValue", player, 4) > x + 20);
    }
}
