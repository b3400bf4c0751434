/*
 * Serves as the MIDlet entry point: the first startApp stores the running instance, reads the JAD
 * properties into static fields and shows a new GameCanvas. pauseApp raises the canvas's suspended
 * flag, and quit ends the application through the stored instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AcornAvalanche extends MIDlet {
    private static AcornAvalanche instance = null;
    private GameCanvas canvas;

    // App properties read from JAD
    public static String version = null;
    public static boolean useSystemFont = false;
    public static boolean defaultSound = true;

    public void startApp() {
        // Later calls, such as a resume after pauseApp, skip set-up and only put the canvas back
        // if another screen is showing.
        if (instance == null) {
            instance = this;
            version = getAppProperty("MIDlet-Version");
            useSystemFont = ("OFF").equals(getAppProperty("Custom-Menu-Font"));
            useSystemFont = true;
            defaultSound = ("ON").equals(getAppProperty("Default-Sound"));
            defaultSound = true;
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
        } else if (Display.getDisplay(this).getCurrent() != canvas) {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    /**
     * requestTrack ignores every request while suspended is set.
     */
    public void pauseApp() {
        GameCanvas.actionPending = false;
        GameCanvas.suspended = true;
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        // instance is set only inside startApp, so quit must not run before startApp.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
