/*
 * Drives name entry through the running game. spin presses a direction key, waits for that
 * direction's spinning state and then for the rest state (2), and checks the letter shown. add
 * presses fire, waits for the add animation's progress to leave zero and come back to zero, and
 * checks the whole buffer. The test chains these helpers so each step starts from the state the
 * last one left.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NameEntryTest extends GameHarness {
    private static void spin(int key, final char to) throws Exception {
        // State 3 means spinning left and 4 means spinning right. Waiting for it first keeps the
        // wait for rest (2) from passing on the rest state from before the press.
        final int spinning = key == LEFT ? 3 : 4;
        press(key, () -> GameLevel.state == spinning);
        waitUntil("the wheel at rest", () -> GameLevel.state == 2);
        assertEquals(to, GameLevel.currentLetter);
    }

    private static void add(final String name) throws Exception {
        press(FIRE, () -> GameLevel.letterAddProgress != 0);
        waitUntil("the letter added", () -> GameLevel.letterAddProgress == 0);
        assertEquals(name, GameLevel.nameBuffer.toString());
    }

    /**
     * Start with no saved pilot opens name entry: the wheel spins one letter a press and wraps
     * both ways, fire adds, right soft deletes, left soft saves the name and opens mission 1's briefing.
     */
    @Test
    public void newPilotNameOpensMissionOneBriefing() throws Exception {
        startAtMenu();
        press(FIRE, () -> GameLevel.screenId == 6);
        waitUntil("name entry ready", () -> GameLevel.state == 2);
        assertEquals('A', GameLevel.currentLetter);
        spin(LEFT, 'Z');
        add("Z");
        spin(RIGHT, 'A');
        add("ZA");
        assertPaints();
        // Right soft removes the last letter, so "ZA" becomes "Z", a length of 1.
        press(RIGHT_SOFT, () -> GameLevel.nameBuffer.length() == 1);
        assertEquals("Z", GameLevel.nameBuffer.toString());
        press(LEFT_SOFT, () -> GameLevel.screenId == 8);
        assertEquals("Z", GameSystem.playerName);
        assertEquals(1, GameLevel.levelIndex);
        assertFalse("a new pilot cannot skip the first briefing", GameLevel.canSkip);
        waitUntil("the briefing", () -> GameLevel.state == 2);
        assertPaints();
    }
}
