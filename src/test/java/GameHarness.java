import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built JAR in MicroEmulator without a window, as the emulator starts any MIDlet (its
 * MIDlet-1 entry, through the emulator's own class loader), and reads the game's state by
 * reflection. Failsafe gives each test class its own JVM, so each class starts the game once.
 */
final class GameHarness {
    static MIDlet midlet;
    static Class<?> canvasClass;

    static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", System.getProperty("game.jar")});
        for (int i = 0; i < 100 && midlet == null; i++) {
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        canvasClass = midlet.getClass().getClassLoader().loadClass("GameCanvas");
    }

    static Object get(String field) throws Exception {
        Field f = canvasClass.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static int getInt(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    /** A char[] field, or row i of a char[][] field, as a String. */
    static String text(String field, int i) throws Exception {
        Object value = get(field);
        return new String(i < 0 ? (char[]) value : ((char[][]) value)[i]);
    }

    static Canvas canvas() throws Exception {
        return (Canvas) midlet.getClass().getField("canvas").get(null);
    }

    static Object current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Waits until the game state is s, or fails. */
    static void waitState(int s) throws Exception {
        if (!waitFor(10000, () -> getInt("gameState") == s)) {
            throw new AssertionError("game state " + getInt("gameState") + ", expected " + s);
        }
    }

    /** Waits until runMenu shows a menu whose first item is the given text id, or fails. */
    static void waitMenu(int firstItemId) throws Exception {
        if (!waitFor(10000, () -> getInt("gameState") == 2 && getInt("dialogActive") == 0
                && ((short[]) get("itemIds"))[0] == firstItemId)) {
            throw new AssertionError("no menu starting with item " + firstItemId);
        }
        Thread.sleep(300);
    }

    static void key(int keyCode) throws Exception {
        Method pressed = canvasClass.getDeclaredMethod("keyPressed", int.class);
        Method released = canvasClass.getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(canvas(), keyCode);
        Thread.sleep(150);
        released.invoke(canvas(), keyCode);
        Thread.sleep(150);
    }

    /** Waits up to ms milliseconds for the condition. */
    static boolean waitFor(long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) {
                return true;
            }
            Thread.sleep(50);
        }
        return check.ok();
    }

    interface Check {
        boolean ok() throws Exception;
    }
}
