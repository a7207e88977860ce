/*
 * Saves a pilot named PILOT once, then each test starts from the idle menu, sets the score and
 * opens game over directly. The test waits for the outcome state that the score should give and
 * compares the high-score arrays with copies taken before.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Game over, reached as a lost mission reaches it (score set, then setScreen(11, 11, true)); a pilot is saved. */
public class GameOverTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        startAtMenu();
        GameSystem.playerName = "PILOT";
        GameSystem.saveSettings();
    }

    @Before
    public void atMenu() throws Exception {
        if (GameLevel.screenId == 7) { // left behind by a failed test
            waitUntil("the mission select", () -> GameLevel.state == 2);
            press(RIGHT_SOFT);
        }
        waitForMenu();
    }

    private static void gameOver(int score, final int outcome) throws Exception {
        GameLevel.score = score;
        GameLevel.setScreen(11, 11, true);
        waitUntil("game over", () -> GameLevel.screenId == 11 && GameLevel.state == outcome);
        assertPaints();
    }

    /** A score below the table shows the plain message (state 2), leaves the table alone and returns to the menu. */
    @Test
    public void gameOverReturnsToMenu() throws Exception {
        // The copy is made before game over, so the comparison shows whether the table changed.
        int[] scores = GameSystem.highScores.clone();
        gameOver(10, 2);
        waitForMenu();
        assertArrayEquals(scores, GameSystem.highScores);
    }

    /** A better score says so (state 1) and enters the table in rank order under the pilot's name; the last row drops out. */
    @Test
    public void betterScoreEntersTableInRankOrder() throws Exception {
        int[] scores = GameSystem.highScores.clone();
        String[] names = GameSystem.highScoreNames.clone();
        // One more than the third score outranks it, so the new score becomes third and the old
        // third moves to fourth.
        int score = scores[2] + 1;
        gameOver(score, 1);
        waitForMenu();
        // Only the first six rows are compared.
        int[] expected = {scores[0], scores[1], score, scores[2], scores[3], scores[4]};
        assertArrayEquals(expected, Arrays.copyOf(GameSystem.highScores, 6));
        // rankIds maps a rank to the row that holds its name, so rank 2 must name PILOT and rank 3
        // the old third's pilot.
        assertEquals("PILOT", GameSystem.highScoreNames[GameSystem.rankIds[2]]);
        assertEquals(names[2], GameSystem.highScoreNames[GameSystem.rankIds[3]]);
        while (GameLevel.menuIndex != 2) slide(RIGHT);
        waitUntil("the table in place", () -> GameLevel.scoreSlideOffset == 0);
        assertPaints();
    }

    /** A left soft key pressed on the game-over box (as on the revive offer before it) must not start a game from the menu. */
    @Test
    public void leftSoftKeyOnGameOverDoesNotStartFromMenu() throws Exception {
        gameOver(10, 2);
        press(LEFT_SOFT);
        waitForScreen(5);
        // Gives a wrongly started game time to leave the menu before the screen is checked again.
        Thread.sleep(300);
        assertEquals("still on the menu", 5, GameLevel.screenId);
    }
}
