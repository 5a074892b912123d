/*
 * MIDlet lifecycle entry point: builds one shared game canvas at construction, resumes it on every
 * start, and stops the game thread on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	public static GameCanvas canvas;

	public Main() {
        canvas = new GameCanvas(this, Display.getDisplay(this));
    }

    public void startApp() {
        canvas.resume();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.stopGameThread();
    }

    public void exitRequested() {
        // Cleanup runs here because the platform does not call destroyApp after notifyDestroyed.
        destroyApp(false);
        notifyDestroyed();
    }
}
