/*
 * Drives the game for the tests inside a headless MicroEmulator in the test's own JVM. start()
 * launches the MIDlet from the JAD and keeps it in a static field, which the other helpers read.
 * key() and paint() go through the emulator's DisplayAccess, and waitFor() polls game statics
 * until a condition holds. start() must run before the others.
 */
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game inside MicroEmulator in the test's own JVM (one JVM per test class). */
public class GameHarness {
    public static final int WIDTH = 176, HEIGHT = 208;
    /**
     * Set by start(). PauseSaveRecordsTest launches Headless itself and sets this by hand, so that
     * destroyed() and canvas() see its MIDlet.
     */
    static MIDlet midlet;

    /** Starts the MIDlet with the project's JAD; returns once startApp has run. */
    public static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "" + WIDTH, "" + HEIGHT,
                "AcornAvalanche", "--propertiesjad", new File("AcornAvalanche.jad").getAbsolutePath()});
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** The game's canvas, to call its methods directly. */
    public static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Whether the host has destroyed the MIDlet that start() started. */
    public static boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Presses a key on the current screen as a player does: once a menu on screen takes keys (its delays run out a few
     * frames after it opens or acts), press, hold for two frames (too short to repeat), release.
     */
    public static void key(int code) throws InterruptedException {
        // Waits up to 1 s for the menu to take keys. The wait's result is ignored, so the key is
        // still sent after a timeout. Outside gameStates 1, 2 and 14, or with no menu, it goes on
        // at once.
        waitFor(() -> GameCanvas.menuScreen == null || !menuOnScreen()
                || GameCanvas.menuScreen.actionDelay == 0 && GameCanvas.menuScreen.repeatDelay == 0, 1000);
        DisplayAccess display = display();
        display.keyPressed(code);
        Thread.sleep(100);
        display.keyReleased(code);
        // The second sleep lets the game handle the release before the next key comes.
        Thread.sleep(100);
    }

    static boolean menuOnScreen() {
        return GameCanvas.gameState == 1 || GameCanvas.gameState == 2 || GameCanvas.gameState == 14;
    }

    /** Polls the condition until it holds or timeoutMs runs out; returns whether it held. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The time is checked only after the condition fails, so a condition that already
            // holds returns true even with timeoutMs 0.
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    /** Paints the current screen into a new image (read pixels with getRGB). */
    public static Image paint() {
        Image image = Image.createImage(WIDTH, HEIGHT);
        display().paint(image.getGraphics());
        return image;
    }

    /** How many colours an image shows. */
    public static int distinctColours(Image image) {
        // Reads the whole WIDTH by HEIGHT area, so the image must be at least that size, as
        // paint() makes it.
        int[] rgb = new int[WIDTH * HEIGHT];
        image.getRGB(rgb, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        Set<Integer> colours = new HashSet<>();
        for (int c : rgb) colours.add(c);
        return colours.size();
    }
}
