/*
 * Enters mission 1, opens the pause box and moves four items left to exit. The return to the menu
 * is confirmed by an empty tile map and no sprites.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MissionExitTest extends GameHarness {
    /** The pause box's exit (the last item, left of resume) returns from mission 1 to the main menu and lets the mission's map and sprites go. */
    @Test
    public void exitReturnsToMainMenu() throws Exception {
        startAtMenu();
        enterMissionOne();
        openPauseBox();
        slidePauseBox(LEFT, 4);
        press(LEFT_SOFT, () -> GameLevel.menuType != 1);
        waitForMenu();
        assertEquals(0, TileMap.tileAt((byte) 0, 0, 0));
        assertTrue(sprites(-1).isEmpty());
        assertPaints();
    }
}
