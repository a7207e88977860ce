import org.microemu.app.Headless;

/**
 * Starts the real MIDlet, BSG, in MicroEmulator headless in this JVM (each test class gets a JVM of
 * its own) and presses keys on its GameView as a player's key presses would.
 */
public abstract class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    protected static void startMidlet() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "BSG"});
        waitUntil("the game view", new Condition() { public boolean met() { return BSG.gameView != null; } });
    }

    /** Holds a key for a few frames, then lets it go. */
    protected static void press(int keyCode) throws InterruptedException {
        BSG.gameView.keyPressed(keyCode);
        Thread.sleep(120);
        BSG.gameView.keyReleased(keyCode);
        Thread.sleep(120);
    }

    protected static void waitForScreen(final int screen) throws InterruptedException {
        waitUntil("screen " + screen, new Condition() { public boolean met() { return GameLevel.screenId == screen; } });
    }

    protected interface Condition { boolean met(); }

    protected static void waitUntil(String what, Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!c.met()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " (screen " + GameLevel.screenId + ")");
            Thread.sleep(20);
        }
    }
}
