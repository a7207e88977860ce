/*
 * Starts the game, turns sound on and goes from the menu to name entry and back. A player failure
 * that stopped the loop would make the waits time out. The shared route is static so
 * SoundWithoutPlayerTest can reuse it.
 */
import org.junit.Test;

public class SoundTest extends GameHarness {
    /** With sound on, the menu's music and the fade that name entry starts must not stop the game (the players may be missing). */
    @Test
    public void soundOnMenuAndNameEntryKeepRunning() throws Exception {
        startMidlet();
        waitForScreen(4);
        soundOnThroughNameEntryAndBack();
    }

    /** From the sound prompt: sound on, the menu (its music), name entry (the fade) and back to the menu (the music again). */
    static void soundOnThroughNameEntryAndBack() throws InterruptedException {
        // Left soft at the sound prompt chooses sound on.
        press(LEFT_SOFT);
        waitForMenu();
        press(FIRE, () -> GameLevel.screenId == 6);
        waitUntil("name entry ready", () -> GameLevel.state == 2);
        // Right soft leaves name entry for the menu.
        press(RIGHT_SOFT);
        waitForMenu();
    }
}
