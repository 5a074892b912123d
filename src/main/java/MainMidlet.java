/*
 * Builds one shared game canvas on this MIDlet's display, starts it whenever the app starts, and
 * runs canvas cleanup when the app is destroyed or exits itself.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    public static GameCanvas canvas;

    public MainMidlet() {
        canvas = new GameCanvas(this, Display.getDisplay(this));
    }

    public void startApp() {
        canvas.start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.cleanup();
    }

    public void exitRequested() {
        // Cleanup runs here first because the platform does not call destroyApp after
        // notifyDestroyed.
        destroyApp(false);
        this.notifyDestroyed();
    }
}
