import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, walking with a wall and a block, the room exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomsTest {
    static final int X = 4, Y = 5;
    static int block;

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        GameHarness.waitMenu(1);
    }

    static int player() throws Exception {
        return GameHarness.player();
    }

    static int at(int entity, int field) throws Exception {
        return GameHarness.at(entity, field);
    }

    static void walk(int key, int field, int target) throws Exception {
        GameHarness.walk(key, field, target);
    }

    @Test
    public void a_newGameLoadsTheFirstRoomWithThePlayer() throws Exception {
        GameHarness.choose(0);
        // The room loads behind the loading bar (screen phase 100).
        assertTrue(GameHarness.waitFor(5000, () -> GameHarness.getInt("animPhase") == 100));
        GameHarness.waitState(6);
        assertTrue(GameHarness.waitFor(5000, () -> GameHarness.getInt("transitionLevel") == 255));
        assertEquals(0, GameHarness.getInt("currentLevel"));
        // The block stands at (132, 167) in room 0.
        for (short[] entity : (short[][]) GameHarness.get("entityTable")) {
            if (entity != null && entity[entity[0] + X] == 132 && entity[entity[0] + Y] == 167) {
                block = java.util.Arrays.asList((short[][]) GameHarness.get("entityTable")).indexOf(entity);
            }
        }
        assertEquals(84, at(player(), X));
        assertEquals(95, at(player(), Y));
        // The camera follows the player.
        assertEquals(player(), GameHarness.getInt("focusEntity"));
    }

    @Test
    public void b_aWallStopsThePlayer() throws Exception {
        GameHarness.holdKey('4', 1500);
        assertEquals(32, at(player(), X));
        GameHarness.holdKey('2', 1500);
        assertEquals(43, at(player(), Y));
    }

    @Test
    public void c_thePlayerPushesTheBlock() throws Exception {
        assertEquals(167, at(block, Y));
        walk('6', X, at(block, X));
        GameHarness.holdKey('8', 3000);
        assertEquals(167 + 24, at(block, Y));
    }

    @Test
    public void d_theExitLeadsIntoTheSecondRoom() throws Exception {
        walk('4', X, 84);
        walk('8', Y, 311);
        GameHarness.holdKey('6', 5000);
        assertTrue(GameHarness.waitFor(5000, () -> GameHarness.getInt("currentLevel") == 1));
        // The new room opens behind the curtain.
        assertTrue(GameHarness.waitFor(5000, () -> GameHarness.getInt("transitionLevel") == 255));
        assertEquals(1, GameHarness.call("getSpriteField", player(), 1));
    }

    @Test
    public void e_touchingTheObjectPlaysItsStory() throws Exception {
        walk('6', X, 156);
        GameHarness.holdKey('8', 3000);
        // A caption over the map, then the camera moves to the object.
        assertTrue(GameHarness.waitFor(5000, () -> GameHarness.get("textBuffer") != null));
        assertEquals("Someone waits in this room.", GameHarness.text("textBuffer", -1));
        assertEquals(-1, GameHarness.getInt("focusEntity"));
        // Then the message: two pages, a red word and the placeholder filled.
        assertTrue(GameHarness.waitFor(10000, () -> GameHarness.getInt("dialogActive") == 1));
        String text = GameHarness.text("charBuffer", -1);
        assertTrue(text, text.startsWith("Welcome! You came through 2 rooms.~"));
        // Colour runs are (start << 16 | length, colour) pairs; the second run is the red word.
        int[] colours = (int[]) GameHarness.get("dialogColors");
        assertEquals(0xE04040, colours[3] & 0xFFFFFF);
        assertEquals("red", text.substring(colours[2] >> 16, (colours[2] >> 16) + (colours[2] & 0xFFFF)));
        int[] layout = (int[]) GameHarness.get("lineLayout");
        assertEquals(0, layout[3]);
        GameHarness.key('8');
        assertTrue(((int[]) GameHarness.get("lineLayout"))[3] > 0);
        GameHarness.key('5');
        // Meeting the stranger earns an achievement, whose notice follows.
        assertTrue(GameHarness.waitFor(5000, () -> GameHarness.getInt("dialogActive") == 1
            && GameHarness.text("hudChars", -1).equals("Achievement")));
        GameHarness.key('5');
        GameHarness.waitState(6);
        assertEquals(player(), GameHarness.getInt("focusEntity"));
    }

    /** The entity in the player's room made from the given template. */
    static int find(int template) throws Exception {
        short[][] table = (short[][]) GameHarness.get("entityTable");
        for (int e = 0; e < table.length; e++) {
            if (table[e] != null && table[e].length > 0 && field(e, 0) == template && field(e, 1) == field(player(), 1)) {
                return e;
            }
        }
        return -1;
    }

    /** Calls a builtin and returns the entity that it made. */
    static int made(String name, Object... args) throws Exception {
        short[][] before = ((short[][]) GameHarness.get("entityTable")).clone();
        call(name, args);
        short[][] table = (short[][]) GameHarness.get("entityTable");
        for (int e = 0; e < table.length; e++) {
            if (table[e] != null && (e >= before.length || before[e] == null)) {
                return e;
            }
        }
        return -1;
    }

    static Object call(String name, Object... args) throws Exception {
        return GameHarness.call(name, args);
    }

    static int field(int entity, int index) throws Exception {
        return (Integer) call("getSpriteField", entity, index);
    }

    @Test
    public void f_scriptBuiltinsWorkOnTheRoomsObjects() throws Exception {
        int shadow = find(4), x = at(player(), X), y = at(player(), Y);
        // Builtin 161 (a short-lived object) and 162 (remove them by template).
        int mark = made("spawnTransient", 41, x, y - 40, 0, 0, 0);
        assertTrue(mark >= 0);
        call("removeTransients", 41);
        assertEquals(null, ((short[][]) GameHarness.get("entityTable"))[mark]);
        // Builtin 153: a mover slot for the shadow, whose thread (15) does not run, so it stands.
        int slot = (Integer) call("allocateObjectSlot", shadow, 15, 0, 0, 0);
        // Builtin 160: an object flying right at 240 px/s for 48 px, then gone.
        int mover = made("spawnMover", 41, -1, x, y - 40, 1, 240, 48, -1);
        assertTrue(mover >= 0);
        assertTrue(GameHarness.waitFor(3000, () -> ((short[][]) GameHarness.get("entityTable"))[mover] == null));
        call("freeObjectSlot", slot);
        // Builtins 163, 167, 165 and 166: the room's objects flagged 0x80 become targets.
        int flags = field(shadow, 13);
        call("setSpriteField", shadow, 13, flags | 0x80 | 0x200);
        call("collectTargets");
        assertEquals(true, call("isTarget", shadow));
        assertEquals(at(shadow, X), call("getTargetValue", call("pickTarget"), 2));
        // Builtin 172 sets field 4 of the flagged objects in an area.
        call("setAttributeInArea", at(shadow, X), at(shadow, Y), 1, 1, 3);
        assertEquals(3, field(shadow, 4));
        call("setSpriteField", shadow, 13, flags);
        // Builtin 173 moves the room's objects; by 0 nothing moves.
        call("shiftActors", 0, 0);
        assertEquals(x, at(player(), X));
        assertEquals(y, at(player(), Y));
    }
}
