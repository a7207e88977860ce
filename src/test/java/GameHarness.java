/*
 * Every test class extends this, and all its methods are static because they work on the one
 * running MIDlet and GameLevel's static state. The test thread keeps step with the game loop by
 * polling: waitUntil checks a condition every 5 ms for up to 15 s and fails at once if any game
 * thread has thrown. Keys go in through GameView's keyPressed and keyReleased and wait on
 * GameView.gameKeys, frames counts GameLevel.frameTick, and frozen hides the view so changes made
 * by a test never overlap a frame. Sprites and private fields are read by reflection.
 */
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
    /**
     * Codes handed to keyPressed: arrows, fire and soft keys are negative, while digits, # and *
     * are their character codes.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final int KEY_0 = '0', KEY_1 = '1', KEY_POUND = '#', KEY_STAR = '*';

    /** Exceptions that ended any thread: the game loop and the loading view both paint the screens. */
    protected static final List<Throwable> failures = new ArrayList<Throwable>();

    /** Starts the MIDlet with MicroEmulator's options (Headless puts "--rms memory" first). */
    protected static void startMidlet(String... options) throws Exception {
        // Set before MicroEmulator starts, so AWT never tries to open a display.
        System.setProperty("java.awt.headless", "true");
        // Every thread's uncaught exception is recorded as well as printed, so waitUntil can stop
        // at once and noThreadFailed can fail the test.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                synchronized (failures) { failures.add(e); }
            }
        });
        // The caller's options come first, then the class loader choice and the MIDlet class BSG;
        // with the system class loader the game runs on the same classes the tests refer to.
        String[] args = new String[options.length + 3];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--appclassloader";
        args[options.length + 1] = "system";
        args[options.length + 2] = "BSG";
        Headless.main(args);
        // Waits because the view is created by the game after it starts.
        waitUntil("the game view", () -> BSG.gameView != null);
    }

    /**
     * Starts the MIDlet (once per JVM), turns sound off at the prompt (SoundTest covers sound on)
     * and waits for the idle main menu.
     */
    protected static void startAtMenu() throws Exception {
        startMidlet();
        // Screen 4 is the sound prompt, where the right soft key turns sound off.
        waitForScreen(4);
        press(RIGHT_SOFT);
        waitForMenu();
    }

    @After
    public void noThreadFailed() {
        // Comparing the list's text with "[]" makes a failure message show the exceptions
        // themselves.
        synchronized (failures) { assertEquals("exceptions in the game's threads", "[]", failures.toString()); }
    }

    /** Holds a key until the game loop has read it, lets it go and waits until the loop saw it released (so the press was handled, however slow the frames). */
    protected static void press(int keyCode) throws InterruptedException {
        // gameKeys turning nonzero shows that the loop has read the key.
        press(keyCode, () -> GameView.gameKeys != 0);
    }

    /** Holds a key until the game shows the reaction, lets it go and waits until the game saw it released. */
    protected static void press(int keyCode, Condition reaction) throws InterruptedException {
        BSG.gameView.keyPressed(keyCode);
        try {
            waitUntil("the reaction to key " + keyCode, reaction);
        } finally {
            // Released in finally, so a timeout does not leave the key held for the next test.
            BSG.gameView.keyReleased(keyCode);
        }
        // Waiting for the release makes the next press a new one that the loop sees separately.
        waitUntil("the key let go", () -> GameView.gameKeys == 0);
    }

    protected static void waitForScreen(final int screen) throws InterruptedException {
        waitUntil("screen " + screen, () -> GameLevel.screenId == screen);
    }

    /** The main menu, waiting for keys with an item centred. */
    protected static void waitForMenu() throws InterruptedException {
        // transitionPos 64 is where an item rests centred.
        waitUntil("the idle main menu", () -> GameLevel.screenId == 5 && GameLevel.state == 1 && GameLevel.transitionPos == 64);
    }

    /** Start with a saved pilot offers continue or a new pilot; continue opens the mission select. */
    protected static void continueToMissionSelect() throws InterruptedException {
        press(FIRE, () -> GameLevel.state == 4);
        press(LEFT_SOFT, () -> GameLevel.screenId == 7 && GameLevel.state == 2);
    }

    /** Slides the main menu carousel one item with left or right and waits until the item is centred. */
    protected static void slide(int keyCode) throws InterruptedException {
        press(keyCode, () -> GameLevel.state == 2);
        waitForMenu();
    }

    /** Paints the current screen's paint mode through GameLevel.paintScreen into an image: it must draw a picture. */
    protected static void assertPaints() {
        // The same 128 by 128 size as the pixel array read back below.
        Image image = Image.createImage(128, 128);
        GameLevel.paintScreen(image.getGraphics());
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        // Finds the first pixel that differs from the top-left one; a screen filled with one
        // colour runs to the end and fails.
        int i = 1;
        while (i < rgb.length && rgb[i] == rgb[0]) i++;
        assertTrue("paint mode " + GameLevel.paintMode + " drew a picture", i < rgb.length);
    }

    /**
     * From the idle main menu as a new pilot (a saved one is replaced): name entry, mission 1's
     * briefing, its loading, up to the first frame of play, which shows the notice over the paused game.
     */
    protected static void enterMissionOne() throws InterruptedException {
        enterMission(1);
    }

    /**
     * To mission n's first frame: from the menu through name entry to the briefing (from a report,
     * its left soft key leads there), where the test sets levelIndex n and opens missions up to 10.
     */
    protected static void enterMission(final int n) throws InterruptedException {
        // Screen 9 is the report; once it has settled, its left soft key opens the briefing.
        if (GameLevel.screenId == 9) {
            waitUntil("the report", () -> GameLevel.state == 2);
            press(LEFT_SOFT, () -> GameLevel.screenId == 8);
        }
        if (GameLevel.screenId != 8) enterBriefing();
        waitUntil("the briefing", () -> GameLevel.screenId == 8 && GameLevel.state == 2);
        // Both fields are set while frozen so the loop never sees one changed without the other;
        // stageLevel is only raised, never lowered.
        frozen(() -> {
            GameLevel.levelIndex = n;
            GameSystem.stageLevel = (byte) Math.max(GameSystem.stageLevel, n);
        });
        press(LEFT_SOFT, () -> GameLevel.screenId != 8);
        waitForNotice();
        // Checks that the briefing's start kept the mission set above.
        assertEquals(n, GameLevel.levelIndex);
    }

    private static void enterBriefing() throws InterruptedException {
        waitForMenu();
        // Fire leads to name entry (screen 6) when no pilot is saved, or to the continue or
        // new-pilot choice (state 4) when one is.
        press(FIRE, () -> GameLevel.screenId == 6 || GameLevel.state == 4);
        if (GameLevel.screenId == 5) {
            // Down selects the new pilot and left soft confirms it, which replaces the saved one.
            press(DOWN, () -> GameLevel.optionSelection == 1);
            press(LEFT_SOFT, () -> GameLevel.screenId == 6);
        }
        waitUntil("name entry ready", () -> GameLevel.state == 2);
        // Adds one letter so the name is not empty, then waits for the letter's animation to
        // finish before leaving.
        press(FIRE, () -> GameLevel.letterAddProgress != 0);
        waitUntil("the letter added", () -> GameLevel.letterAddProgress == 0);
        press(LEFT_SOFT, () -> GameLevel.screenId == 8 && GameLevel.state == 2);
    }

    /** Mission n in play with a long shield: from another mission the pause box's exit leads out. */
    protected static void play(int n) throws Exception {
        if (GameLevel.screenId == 10 && GameLevel.levelIndex != n) {
            // Item 4 of the pause box, one slide to the left, is exit; its left soft key leaves
            // the mission.
            openPauseBox();
            slidePauseBox(LEFT, 4);
            press(LEFT_SOFT, () -> GameLevel.menuType != 1);
        }
        if (GameLevel.screenId != 10) enterMission(n);
        // A menuType other than 0 means the notice or a box is over paused play.
        if (GameLevel.menuType != 0) playFromNotice();
        // 1 << 20 is 1048576 frames, longer than any test runs.
        frozen(() -> GameLevel.invulnTicks = 1 << 20);
    }

    /** A mission's first frame: the notice is up and the game under it is paused (menuType 1). */
    protected static void waitForNotice() throws InterruptedException {
        waitUntil("the mission's first frame", () -> GameLevel.screenId == 10 && GameLevel.introShown && GameLevel.menuType == 1);
    }

    /** Left soft on the notice counts down into play; waits until the player's ship flies. */
    protected static void playFromNotice() throws InterruptedException {
        press(LEFT_SOFT, () -> GameLevel.menuType != 1);
        // Play has begun once the ship exists and at least three frames have run since it
        // appeared.
        waitUntil("play", () -> GameLevel.menuType == 0 && GameLevel.player != null && GameLevel.frameTick > GameLevel.player.spawnTick + 2);
    }

    /** Holds a key for n frames of the game loop, then lets it go. */
    protected static void hold(int keyCode, int n) throws InterruptedException {
        BSG.gameView.keyPressed(keyCode);
        try {
            frames(n);
        } finally {
            BSG.gameView.keyReleased(keyCode);
        }
        // Two more frames so the loop has seen the key go before the caller carries on.
        frames(2);
    }

    /**
     * Runs an action on the test thread while play stands still: the view counts as hidden, so the
     * game loop skips the mission's frames and nothing else touches the world meanwhile.
     */
    protected static void frozen(Runnable action) throws InterruptedException {
        // frameTick still advances while the view is hidden, so frames(2) returns; after two ticks
        // any frame that was already running when the flag changed has ended.
        GameView.visible = false;
        try {
            frames(2);
            action.run();
        } finally {
            // Restored in finally, so a failed action does not leave the game stopped for the next
            // test.
            GameView.visible = true;
        }
    }

    /** The notice of a mission's first frame is up: paused, the pause box not yet used. */
    protected static boolean atNotice() {
        // isOptionsOpen tells the untouched notice apart from a pause box opened later, since both
        // have menuType 1.
        return GameLevel.menuType == 1 && !GameLevel.isOptionsOpen;
    }

    /** Opens the shop from play and steps back to the pause box; waits until the box is open with the item's slide at rest. */
    protected static void openPauseBox() throws Exception {
        if (atNotice()) playFromNotice();
        // Left soft in play opens the shop (menuType 6); right soft steps back from it to the
        // pause box (menuType 1).
        press(LEFT_SOFT, () -> GameLevel.menuType == 6);
        press(RIGHT_SOFT, () -> GameLevel.menuType == 1);
        // Scale 100 is the box fully open.
        waitUntil("the box open", () -> GameLevel.pauseBoxScale == 100 && GameLevel.state == 0);
        assertEquals("resume first", 0, GameLevel.menuMode);
        assertPaints();
    }

    /** Slides the box's item with left or right and waits until it rests. */
    protected static void slidePauseBox(int key, int item) throws Exception {
        press(key, () -> GameLevel.state == 1);
        waitUntil("the slide's end", () -> GameLevel.state == 0);
        assertEquals(item, GameLevel.menuMode);
    }

    /** Waits for n more frames of the game loop. */
    protected static void frames(int n) throws InterruptedException {
        // The end is fixed once and tested with >=, since several frames may pass between two
        // polls.
        final int end = GameLevel.frameTick + n;
        waitUntil(n + " frames", () -> GameLevel.frameTick >= end);
    }

    /** The live sprites of a type (type -1: all), read from the sprite pool. */
    protected static List<Sprite> sprites(int type) {
        List<Sprite> live = new ArrayList<Sprite>();
        try {
            // sprites and spriteUsed are parallel arrays; a slot counts only while its used flag
            // is set.
            java.lang.reflect.Field pool = Sprite.class.getDeclaredField("sprites"), used = Sprite.class.getDeclaredField("spriteUsed");
            pool.setAccessible(true);
            used.setAccessible(true);
            Sprite[] s = (Sprite[]) pool.get(null);
            boolean[] u = (boolean[]) used.get(null);
            // The null check covers a pool that has not been made yet, which gives an empty list.
            for (int i = 0; s != null && i < s.length; i++) if (u[i] && (type == -1 || s[i].type == type)) live.add(s[i]);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return live;
    }

    /** A private static int of GameLevel, read or, with a value, set. */
    protected static int levelInt(String name, Integer value) {
        // With null the field is only read; otherwise it is set and the value read back is
        // returned.
        try {
            java.lang.reflect.Field f = GameLevel.class.getDeclaredField(name);
            f.setAccessible(true);
            if (value != null) f.setInt(null, value);
            return f.getInt(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs a spawning action frozen (see frozen) and returns the one sprite of the type that it added. */
    protected static Sprite spawned(final int type, final Runnable spawn) throws InterruptedException {
        final List<Sprite> added = new ArrayList<Sprite>();
        frozen(() -> {
            // The new sprites are those of the type that were not in the list taken before the
            // spawn.
            List<Sprite> before = sprites(type);
            spawn.run();
            added.addAll(sprites(type));
            added.removeAll(before);
        });
        // Zero or several new sprites of the type fail the test.
        assertEquals("one new sprite of type " + type, 1, added.size());
        return added.get(0);
    }

    protected interface Condition { boolean met(); }

    protected static void waitUntil(String what, Condition c) throws InterruptedException {
        // A 15 second deadline; the failure list is checked on every pass, so a crashed thread
        // ends the wait at once instead of at the timeout.
        long end = System.currentTimeMillis() + 15000;
        while (!c.met()) {
            synchronized (failures) { if (!failures.isEmpty()) throw new AssertionError("a game thread failed while waiting for " + what); }
            // The message includes the screen, state, menuType and popup state at the moment of
            // the timeout.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " (screen " + GameLevel.screenId + ", state " + GameLevel.state + ", menuType " + GameLevel.menuType + ", popup " + GameLevel.popupState + ")");
            Thread.sleep(5);
        }
    }
}
