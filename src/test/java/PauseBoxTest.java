/*
 * Tests mission 1's notice and pause box on one running game that all the tests share. The game
 * starts once per class, and @Before re-enters the mission only if an earlier test left it. Each
 * test therefore ends back in play or at the notice. Game fields serve as the signals: menuType 1
 * is paused, 2 is counting down and 0 is play. pausedDuration, cameraY and frameTick show whether
 * time and the world moved. displayed reads the emulator's display image so the notice can be
 * checked by its pixels.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Mission 1's first-frame notice and its pause box (reached from the shop with the right soft key): resume, retry, sound (exit: MissionExitTest). */
public class PauseBoxTest extends GameHarness {
    /**
     * Starts the game once for the whole class, so each test inherits the screen, score and sound
     * setting that the one before it left.
     */
    @BeforeClass
    public static void start() throws Exception {
        startAtMenu();
    }

    @Before
    public void inMission() throws Exception {
        // Screen 10 is where enterMissionOne leads, so this step runs only when a test left the
        // mission.
        if (GameLevel.screenId != 10) enterMissionOne();
    }

    /** The 128x128 picture that the phone's display shows now (its top-left corner), as RGB. */
    private static int[] displayed() {
        // One int per pixel of the 128x128 corner, read row by row with a scan width of 128.
        int[] rgb = new int[128 * 128];
        ((org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay())
                .getDisplayImage().getRGB(rgb, 0, 128, 0, 0, 128, 128);
        return rgb;
    }

    /** The first frame shows the notice over the paused world; only the left soft key counts down into play. */
    @Test
    public void firstFrameShowsNoticeOverPausedGame() throws Exception {
        // An earlier test may have left play already running. Setting screen 12 brings the notice
        // back before the checks.
        if (!atNotice()) {
            frozen(() -> GameLevel.setScreen(12, -1, true));
            waitForNotice();
        }
        // Fire, right soft and left are each pressed to show they leave the notice standing; only
        // playFromNotice's left soft key moves on.
        press(FIRE);
        press(RIGHT_SOFT);
        press(LEFT);
        assertTrue("still waiting", atNotice());
        // sprites(-1) empty and no player means the world has not started behind the notice.
        assertTrue("nothing started", sprites(-1).isEmpty() && GameLevel.player == null);
        int black = 0, green = 0;
        for (int c : displayed()) {
            // Splits the packed RGB into 0-255 channels. The alpha byte is masked out in every
            // test.
            int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
            // A pixel counts as green when green is over 96 and red and blue are each under half
            // of it. For example, r 32, g 192, b 16 counts, and r 128, g 192 does not.
            if ((c & 0xffffff) == 0) black++;
            else if (g > 96 && r < g / 2 && b < g / 2) green++;
        }
        // More than half of the 16384 pixels (8192) must be black, and over 20 must be green.
        assertTrue("the notice on the display: black " + black + ", green text " + green, black > 128 * 128 / 2 && green > 20);
        playFromNotice();
    }

    /** Resume counts the box down into play; the pause's time is set aside, so it does not run off the level's clock. */
    @Test
    public void resumeCountsDownIntoPlay() throws Exception {
        openPauseBox();
        // Taken before the sleep, so the later difference covers at least the 500 ms the box stays
        // open.
        long paused = GameLevel.pausedDuration;
        int y = GameLevel.cameraY;
        Thread.sleep(500);
        assertEquals("the world stands", y, GameLevel.cameraY);
        // menuType 2 is the countdown. pauseBoxScale read here must be positive and must end
        // negative once play resumes.
        press(LEFT_SOFT, () -> GameLevel.menuType == 2);
        int energy = GameLevel.pauseBoxScale;
        waitUntil("play", () -> GameLevel.menuType == 0);
        assertTrue("counted down", energy > 0 && GameLevel.pauseBoxScale < 0);
        assertTrue("the pause set aside", GameLevel.pausedDuration - paused >= 500);
        // pauseElapsed is back to 0 once play resumes.
        assertEquals(0L, GameLevel.pauseElapsed);
        frames(10);
        // cameraY falls as the world scrolls, so a smaller value after 10 frames shows play moving
        // again.
        assertTrue("the world moves", GameLevel.cameraY < y);
    }

    /** Retry restarts mission 1: loading, the notice, a new ship at the start, the score back to the mission's start. */
    @Test
    public void retryRestartsMission() throws Exception {
        openPauseBox();
        Sprite old = GameLevel.player;
        int start = GameLevel.levelStartScore;
        // Raising the score gives the reset to the mission's start score something to undo.
        GameLevel.score = start + 500;
        // One slide right moves from resume to retry.
        slidePauseBox(RIGHT, 1);
        press(LEFT_SOFT, () -> GameLevel.screenId != 10);
        waitForNotice();
        assertEquals(1, GameLevel.levelIndex);
        assertEquals("score back", start, GameLevel.score);
        playFromNotice();
        assertNotNull(GameLevel.player);
        // cameraY is fixed-point with 8 fraction bits, so >> 8 gives pixels: 1550 - 78 = 1472,
        // give or take 20.
        assertEquals("at the start", 1550 - 78, GameLevel.cameraY >> 8, 20);
        assertTrue("one ship", sprites(0).size() == 1 && sprites(0).get(0) == GameLevel.player);
        // An empty layer 1 shows the restart loaded the map once, not a second layer on top.
        assertEquals("one map layer", 0, TileMap.tileAt((byte) 1, 0, 0));
        assertNotSame("a new ship", old, GameLevel.player);
    }

    /** Sound (the third item; vibration is skipped both ways) toggles and is saved at once. */
    @Test
    public void soundItemTogglesAndSaves() throws Exception {
        openPauseBox();
        // The slides cross the vibration item in both directions before settling on the sound
        // item.
        slidePauseBox(LEFT, 4);
        slidePauseBox(LEFT, 2);
        slidePauseBox(RIGHT, 4);
        slidePauseBox(LEFT, 2);
        boolean sound = GameSystem.soundEnabled;
        press(LEFT_SOFT);
        assertEquals(!sound, GameSystem.soundEnabled);
        assertEquals("still paused", 1, GameLevel.menuType);
        // Setting the field back and reloading the settings proves the toggled value came from the
        // store, not from memory.
        GameSystem.soundEnabled = sound;
        GameSystem.loadSettings();
        assertEquals("saved", !sound, GameSystem.soundEnabled);
        // A second toggle restores the original sound setting for later tests.
        press(LEFT_SOFT);
        assertEquals(sound, GameSystem.soundEnabled);
        // Slides back to the first item so the last left soft press resumes play.
        slidePauseBox(RIGHT, 4);
        slidePauseBox(RIGHT, 0);
        press(LEFT_SOFT, () -> GameLevel.menuType == 0);
    }

    /**
     * The phone hides the game (MicroEmulator's pauseApp) and shows it again (startApp): play
     * pauses with sounds stopped and keys let go, and comes back drawn behind the pause box,
     * whose left soft key counts down into play.
     */
    @Test
    public void pausedAndResumedByThePhone() throws Exception {
        if (atNotice()) playFromNotice();
        org.microemu.MIDletAccess phone = org.microemu.MIDletBridge.getMIDletAccess(org.microemu.MIDletBridge.getCurrentMIDlet());
        // A queued sound gives the pause a sound to stop; -1 afterwards shows it was cleared.
        GameSystem.queuedSound = 3;
        // The key is pressed before the pause and released after it; both key fields at 0 show no
        // key is left held.
        BSG.gameView.keyPressed(LEFT);
        phone.pauseApp();
        BSG.gameView.keyReleased(LEFT);
        assertTrue("sounds stopped, keys let go", GameSystem.queuedSound == -1 && GameView.keyState == 0 && GameView.gameKeys == 0);
        assertEquals("paused", 1, GameLevel.menuType);
        phone.startApp();
        int at = GameLevel.frameTick;
        // Ten more frames show the loop runs again after startApp.
        waitUntil("the game back", () -> GameLevel.frameTick > at + 10);
        assertTrue("shown", GameView.visible);
        assertEquals("behind the pause box", 1, GameLevel.menuType);
        assertPaints();
        press(LEFT_SOFT, () -> GameLevel.menuType == 2);
        waitUntil("play", () -> GameLevel.menuType == 0);
    }
}
