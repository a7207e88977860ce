/*
 * Walks the main menu to exit with real key presses, confirms, and follows the game through the
 * logo screen to the end of the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {
    /** Exit asks to confirm; down chooses yes, fire shows the logo and ends the MIDlet. */
    @Test
    public void exitConfirmedShowsLogoAndEndsMidlet() throws Exception {
        startAtMenu();
        // One slide left from the first item lands on index 5, the exit item.
        slide(LEFT);
        assertEquals(5, GameLevel.menuIndex);
        press(FIRE, () -> GameLevel.state == 3);
        press(DOWN, () -> GameLevel.optionSelection == 1);
        // The plain press only waits until the key is read, so a second DOWN can show that the
        // choice stays at 1.
        press(DOWN);
        assertEquals("the choice stops at the last", 1, GameLevel.optionSelection);
        press(FIRE);
        waitUntil("the logo", () -> GameLevel.screenId == 13 && GameLevel.state == 1);
        assertEquals("the logo's paint mode", 12, GameLevel.paintMode);
        assertPaints();
        // MicroEmulator gives no context for a MIDlet that has ended.
        waitUntil("the MIDlet's end", () -> MIDletBridge.getMIDletContext(BSG.instance) == null);
        assertNull("the game loop let the view go", BSG.gameView);
    }
}
