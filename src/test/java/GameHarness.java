import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet, BSG, in MicroEmulator headless in this JVM (each test class gets a JVM of
 * its own) and presses keys on its GameView as a player's key presses would.
 */
public abstract class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Exceptions that ended any thread: the game loop and the loading view both paint the screens. */
    protected static final List<Throwable> failures = new ArrayList<Throwable>();

    /** Starts the MIDlet with MicroEmulator's options (Headless puts "--rms memory" first). */
    protected static void startMidlet(String... options) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                synchronized (failures) { failures.add(e); }
            }
        });
        String[] args = new String[options.length + 3];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--appclassloader";
        args[options.length + 1] = "system";
        args[options.length + 2] = "BSG";
        Headless.main(args);
        waitUntil("the game view", new Condition() { public boolean met() { return BSG.gameView != null; } });
    }

    /**
     * Starts the MIDlet (once per JVM), turns sound off at the prompt (SoundTest covers sound on)
     * and waits for the idle main menu.
     */
    protected static void startAtMenu() throws Exception {
        startMidlet();
        waitForScreen(4);
        press(RIGHT_SOFT);
        waitForMenu();
    }

    @After
    public void noThreadFailed() {
        synchronized (failures) { assertEquals("exceptions in the game's threads", "[]", failures.toString()); }
    }

    /** Holds a key for a few frames, then lets it go. */
    protected static void press(int keyCode) throws InterruptedException {
        BSG.gameView.keyPressed(keyCode);
        Thread.sleep(120);
        BSG.gameView.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** Holds a key until the game shows the reaction, lets it go and waits until the game saw it released. */
    protected static void press(int keyCode, Condition reaction) throws InterruptedException {
        BSG.gameView.keyPressed(keyCode);
        try {
            waitUntil("the reaction to key " + keyCode, reaction);
        } finally {
            BSG.gameView.keyReleased(keyCode);
        }
        waitUntil("the key let go", new Condition() { public boolean met() { return GameView.gameKeys == 0; } });
    }

    protected static void waitForScreen(final int screen) throws InterruptedException {
        waitUntil("screen " + screen, new Condition() { public boolean met() { return GameLevel.screenId == screen; } });
    }

    /** The main menu, waiting for keys with an item centred. */
    protected static void waitForMenu() throws InterruptedException {
        waitUntil("the idle main menu", new Condition() { public boolean met() {
            return GameLevel.screenId == 5 && GameLevel.state == 1 && GameLevel.transitionPos == 64; } });
    }

    /** Start with a saved pilot offers continue or a new pilot; continue opens the mission select. */
    protected static void continueToMissionSelect() throws InterruptedException {
        press(FIRE, new Condition() { public boolean met() { return GameLevel.state == 4; } });
        press(LEFT_SOFT, new Condition() { public boolean met() { return GameLevel.screenId == 7 && GameLevel.state == 2; } });
    }

    /** Slides the main menu carousel one item with left or right and waits until the item is centred. */
    protected static void slide(int keyCode) throws InterruptedException {
        press(keyCode, new Condition() { public boolean met() { return GameLevel.state == 2; } });
        waitForMenu();
    }

    /** Paints the current screen's paint mode through GameLevel.paintScreen into an image: it must draw a picture. */
    protected static void assertPaints() {
        Image image = Image.createImage(128, 128);
        GameLevel.paintScreen(image.getGraphics());
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        int i = 1;
        while (i < rgb.length && rgb[i] == rgb[0]) i++;
        assertTrue("paint mode " + GameLevel.softKeyMode + " drew a picture", i < rgb.length);
    }

    protected interface Condition { boolean met(); }

    protected static void waitUntil(String what, Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!c.met()) {
            synchronized (failures) { if (!failures.isEmpty()) throw new AssertionError("a game thread failed while waiting for " + what); }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " (screen " + GameLevel.screenId + ", state " + GameLevel.state + ")");
            Thread.sleep(5);
        }
    }
}
