import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Starts the built JAR in MicroEmulator without a window, as the emulator starts any MIDlet (its
 * MIDlet-1 entry, through the emulator's own class loader), and reads the game's state by
 * reflection. Failsafe gives each test class its own JVM, so each class starts the game once.
 */
final class GameHarness {
    static MIDlet midlet;
    static Class<?> canvasClass;

    static void start() throws Exception {
        start("memory");
    }

    /** rms "file" keeps the record stores under user.home between runs. */
    static void start(String rms) throws Exception {
        Headless.main(new String[] {"--rms", rms, "--resizableDevice", "240", "320", System.getProperty("game.jar")});
        for (int i = 0; i < 100 && midlet == null; i++) {
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        canvasClass = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
            new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                if (method.getName().equals("platformRequest")) {
                    requests.add((String) args[0]);
                    return false;
                }
                if (method.getName().equals("getAppProperty") && properties.containsKey(args[0])) {
                    return properties.get(args[0]);
                }
                return method.invoke(emulator, args);
            }));
        // Display.vibrate asks the device; this one passes every call on and records vibrate.
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
            new Class<?>[] {Device.class}, (proxy, method, args) -> {
                // vibrate(0) stops a vibration; any other length asks for one.
                if (method.getName().equals("vibrate") && (Integer) args[0] > 0) {
                    vibrations.add((Integer) args[0]);
                }
                return method.invoke(device, args);
            }));
        // The game asks the display to show its canvas every 20 ms until it is current. The
        // emulator queues each request, and at times delivers a hide after the last show; the
        // game then waits, paused, for a show that never comes. A phone shows the canvas again.
        long end = System.currentTimeMillis() + 20000;
        while (getInt("gameState") != 2 && System.currentTimeMillis() < end) {
            if (getInt("gameState") == 3 && getInt("visibilityFlags") == 0) {
                call("showNotify");
            }
            Thread.sleep(100);
        }
    }

    /** Application properties that replace the manifest's, set before start. */
    static final java.util.Map<String, String> properties = new java.util.HashMap<String, String>();

    /** The addresses that the game asked the phone to open (platformRequest), in order. */
    static final List<String> requests = new Vector<String>();

    /** The durations (ms, above 0) that the game asked the phone to vibrate, in order. */
    static final List<Integer> vibrations = new Vector<Integer>();

    static Object get(String field) throws Exception {
        Field f = canvasClass.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Calls a GameCanvas method (on the canvas where it is not static). */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : canvasClass.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null : canvas(), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static boolean flag(int n) throws Exception {
        return (Boolean) call("getFlag", n);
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
        if (!waitFor(20000, () -> getInt("gameState") == s)) {
            throw new AssertionError("game state " + getInt("gameState") + ", expected " + s);
        }
    }

    /** Waits until runMenu shows a menu whose first item is the given text id, or fails. */
    static void waitMenu(int firstItemId) throws Exception {
        if (!waitFor(20000, () -> getInt("gameState") == 2 && getInt("dialogActive") == 0
                && ((short[]) get("itemIds"))[0] == firstItemId)) {
            throw new AssertionError("no menu starting with item " + firstItemId);
        }
        Thread.sleep(300);
    }

    /** Moves the menu highlight to item i and chooses it. */
    static void choose(int i) throws Exception {
        while (getInt("activeSlider") != i) {
            key(getInt("activeSlider") < i ? '8' : '2');
        }
        key('5');
    }

    /** Runs a test class's main in this JVM and ends the JVM, also when the run fails. */
    static void runMain(Check run) {
        try {
            run.ok();
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        }
        System.exit(0);
    }

    /**
     * Runs main(args) of the given test class in a new JVM with its own user.home, and returns
     * what it prints.
     */
    static String spawn(java.io.File home, Class<?> main, String... args) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-Duser.home=" + home);
        command.add("-Dgame.jar=" + System.getProperty("game.jar"));
        command.add("-Dsun.reflect.inflationThreshold=1000000");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(main.getName());
        command.addAll(java.util.Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        java.io.InputStream in = process.getInputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toString();
    }

    /** Field 4 is x, 5 is y of a sprite. */
    static int at(int entity, int field) throws Exception {
        return (Integer) call("getSpriteValue", entity, field);
    }

    static int player() throws Exception {
        return getInt("playerEntity");
    }

    /** Holds a direction key until the player's field passes the target, or 5 s. */
    static void walk(int key, int field, int target) throws Exception {
        int sign = at(player(), field) < target ? 1 : -1;
        canvasMethod("keyPressed").invoke(canvas(), key);
        waitFor(5000, () -> (at(player(), field) - target) * sign >= 0);
        canvasMethod("keyReleased").invoke(canvas(), key);
        Thread.sleep(300);
    }

    /** From the main menu: a new game, and the first room open. */
    static void newGame() throws Exception {
        choose(0);
        waitState(6);
        waitFor(5000, () -> player() >= 0);
        // The curtain (tween 3) opens.
        Thread.sleep(300);
        waitFor(5000, () -> ((boolean[]) get("enabledFlags"))[3]);
    }

    /** From the start of room 0, through its exit into room 1. */
    static void goToRoom1() throws Exception {
        walk('8', 5, 311);
        canvasMethod("keyPressed").invoke(canvas(), (int) '6');
        waitFor(8000, () -> getInt("currentLevel") == 1);
        canvasMethod("keyReleased").invoke(canvas(), (int) '6');
        waitFor(5000, () -> getInt("transitionLevel") == 255);
    }

    /** Holds a key down for ms milliseconds, as a player walking. */
    static void holdKey(int keyCode, int ms) throws Exception {
        canvasMethod("keyPressed").invoke(canvas(), keyCode);
        Thread.sleep(ms);
        canvasMethod("keyReleased").invoke(canvas(), keyCode);
        Thread.sleep(300);
    }

    static Method canvasMethod(String name) throws Exception {
        Method m = canvasClass.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        return m;
    }

    static void key(int keyCode) throws Exception {
        canvasMethod("keyPressed").invoke(canvas(), keyCode);
        Thread.sleep(100);
        canvasMethod("keyReleased").invoke(canvas(), keyCode);
        // A menu choice blinks for 160 ms before it takes effect.
        Thread.sleep(400);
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
