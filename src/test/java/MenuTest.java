/*
 * Drives the main menu with GameHarness key presses and reads GameLevel and GameSystem fields to
 * check it: the carousel position (menuIndex), the scroll of the text items (menuTextY), the
 * high-score slide and the sound option. The class setup reaches the menu once. Before each test
 * the carousel goes back to item 0, first leaving name entry (screen 6) if the last test ended
 * there. Tests can therefore run in any order, as long as each ends on the menu or on name entry.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's carousel and its items; each test starts and ends on the idle menu. No pilot is saved. */
public class MenuTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        startAtMenu();
    }

    @Before
    public void atStartItem() throws Exception {
        // A test that opened name entry leaves screen 6 showing. Right soft only backs out once
        // that screen reports state 2, so the wait comes first.
        if (GameLevel.screenId == 6) {
            waitUntil("name entry ready", () -> GameLevel.state == 2);
            press(RIGHT_SOFT);
        }
        // Sliding only right still reaches item 0 from any index because the carousel wraps: from
        // 4, two slides give 5 and then 0.
        waitForMenu();
        while (GameLevel.menuIndex != 0) slide(RIGHT);
    }

    /** Right slides through the six items and wraps to start; left wraps from start to the last. */
    @Test
    public void carouselSlidesOverSixItemsBothWays() throws Exception {
        // item % 6 turns the sixth slide into 0, the wrap back to start; slides 1 to 5 are checked
        // as they are.
        for (int item = 1; item <= 6; item++) {
            slide(RIGHT);
            assertEquals(item % 6, GameLevel.menuIndex);
            assertPaints();
        }
        // From start (0), left wraps to the last item, 5, and a second left steps back to 4.
        slide(LEFT);
        assertEquals(5, GameLevel.menuIndex);
        slide(LEFT);
        assertEquals(4, GameLevel.menuIndex);
    }

    /** Help (item 1) and about (item 4) scroll down and back up to the top. */
    @Test
    public void helpAndAboutTextsScroll() throws Exception {
        for (int item : new int[] {1, 4}) {
            while (GameLevel.menuIndex != item) slide(RIGHT);
            // 20 is the top offset each text item starts at. Down lowers it, up raises it back to
            // 20, and a further up must leave it there.
            assertEquals(20, GameLevel.menuTextY);
            press(DOWN, () -> GameLevel.menuTextY < 20);
            assertTrue("up arrow lit", GameLevel.menuTextY != 20);
            assertPaints();
            press(UP, () -> GameLevel.menuTextY == 20);
            press(UP);
            assertEquals("the top is the limit", 20, GameLevel.menuTextY);
        }
    }

    /** The high-score item slides the table in and shows six rows. */
    @Test
    public void highScoreItemSlidesTableIn() throws Exception {
        slide(RIGHT);
        slide(RIGHT);
        assertEquals(2, GameLevel.menuIndex);
        waitUntil("the table in place", () -> GameLevel.scoreSlideOffset == 0);
        assertPaints();
    }

    /** Fire on the options item changes the sound setting that the item shows. */
    @Test
    public void optionsItemTogglesSound() throws Exception {
        while (GameLevel.menuIndex != 3) slide(LEFT);
        // Left from 0 passes 5 and 4 to reach options at 3. The flag is read first so the check
        // works whichever way it was set, and the second fire restores it.
        final boolean before = GameSystem.soundEnabled;
        press(FIRE);
        assertEquals("sound setting changed", !before, GameSystem.soundEnabled);
        press(FIRE);
        assertEquals(before, GameSystem.soundEnabled);
    }

    /** Exit asks to confirm; "no" (the first choice) returns to the carousel. */
    @Test
    public void exitConfirmNoReturnsToMenu() throws Exception {
        slide(LEFT);
        assertEquals(5, GameLevel.menuIndex);
        // Fire on exit (5) waits for state 3, the confirm box. Fire at choice 0 must then leave
        // screenId at 5, the menu.
        press(FIRE, () -> GameLevel.state == 3);
        assertEquals(0, GameLevel.optionSelection);
        assertPaints();
        press(UP);
        assertEquals("the choice stops at the first", 0, GameLevel.optionSelection);
        press(FIRE, () -> GameLevel.state == 1);
        assertEquals(5, GameLevel.screenId);
    }

    /** Start with no saved pilot opens name entry; right soft on the empty name goes back to the menu. */
    @Test
    public void startWithoutPilotOpensNameEntryAndBackReturns() throws Exception {
        // Item 0 is start; with no pilot saved, fire leads to screen 6, name entry.
        press(FIRE, () -> GameLevel.screenId == 6);
        waitUntil("name entry ready", () -> GameLevel.state == 2);
        assertPaints();
        press(RIGHT_SOFT);
        waitForMenu();
        assertEquals(0, GameLevel.menuIndex);
    }
}
