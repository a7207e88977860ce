/*
 * Follows start-up from the logo through loading to the sound prompt.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness {
    /**
     * Logo, loading screen, sound prompt, each painting its picture; the left soft key turns sound
     * on, saves it and opens the menu (the right soft key, sound off, starts every other test class).
     */
    @Test
    public void startShowsLogoLoadingAndSoundPromptThenMenu() throws Exception {
        startMidlet();
        waitUntil("the logo", () -> GameLevel.screenId == 1 && GameLevel.state == 1);
        assertPaints();
        // Over 85 catches the bar part-way through, before it fills.
        waitUntil("the loading bar", () -> GameLevel.screenId == 0 && GameLevel.displayedProgress > 85);
        assertPaints();
        waitForScreen(4);
        // By the sound prompt the bar has reached its full value of 255.
        assertTrue("the loading bar filled", GameLevel.displayedProgress >= 255);
        assertPaints();
        press(LEFT_SOFT);
        waitForScreen(5);
        // Screen 5 is reached with sound now on.
        assertTrue(GameSystem.soundEnabled);
    }
}
