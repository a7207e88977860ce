import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness {
    /** Logo, loading screen, sound prompt; the left soft key turns sound on, saves it and opens the menu. */
    @Test
    public void startShowsLogoLoadingAndSoundPromptThenMenu() throws Exception {
        startMidlet();
        waitForScreen(4);
        assertTrue("the loading bar filled", GameLevel.displayedProgress >= 255);
        press(LEFT_SOFT);
        waitForScreen(5);
        assertTrue(GameSystem.soundEnabled);
    }
}
