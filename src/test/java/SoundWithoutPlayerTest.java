/*
 * Runs the same sound-on route with the first sound player slot emptied.
 */
import org.junit.Test;

public class SoundWithoutPlayerTest extends GameHarness {
    /** Sound on with no player for the music (the phone could not make one, so its slot stays null): the menu's music, name entry's fade and the music again on the way back are skipped and the game keeps running. */
    @Test
    public void menuAndNameEntryRunWithoutThePlayer() throws Exception {
        startMidlet();
        waitForScreen(4);
        // Set after the prompt shows, so the slot stays null for the whole route.
        GameSystem.soundPlayers[0] = null;
        SoundTest.soundOnThroughNameEntryAndBack();
        // Five more frames show the loop still runs at the end.
        frames(5);
    }
}
