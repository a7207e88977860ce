/*
 * Covers mission select, the unlock offer and the briefing with a saved pilot. The class setup
 * stores a player name, so continue leads to mission select; each test starts there and ends with
 * backToMenu. The unlock tests follow PurchaseTask.state: idle 0, sending 1, then a result (2
 * paid, 3 failed), and back to 0 once the result is shown.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Mission select, its unlock offer by SMS and the briefing; a pilot is saved and missions 1-2 are open. */
public class MissionSelectTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        startAtMenu();
        // what name entry leaves behind
        GameSystem.playerName = "PILOT";
        // Saving the name makes later loads find a pilot, so continue skips name entry.
        GameSystem.saveSettings();
    }

    /** Continue with a saved pilot opens the mission select at the highest open mission. */
    @Before
    public void atMissionSelect() throws Exception {
        waitForMenu();
        continueToMissionSelect();
    }

    private static void toLastOpenMission() throws Exception {
        // Presses right one mission at a time and waits for each slide to settle (state 2), until
        // shownLevel reaches stageLevel.
        while (GameLevel.shownLevel < GameSystem.stageLevel || GameSystem.stageLevel == 1) {
            final int next = GameLevel.shownLevel + 1;
            press(RIGHT, () -> GameLevel.shownLevel == next);
            waitUntil("the slide's end", () -> GameLevel.state == 2);
        }
    }

    private static void backToMenu() throws Exception {
        press(RIGHT_SOFT, () -> GameLevel.screenId == 5);
    }

    /** The briefing scrolls down and back up; its right soft key returns to the select, whose right soft key returns to the menu. */
    @Test
    public void briefingScrollsAndBacksOut() throws Exception {
        final int mission = GameLevel.shownLevel;
        press(LEFT_SOFT, () -> GameLevel.screenId == 8);
        waitUntil("the briefing", () -> GameLevel.state == 2);
        assertEquals(mission, GameLevel.levelIndex);
        assertPaints();
        // storyTextY 50 is the briefing's top. Down lowers it, and up returns it to 50 and stops
        // there.
        press(DOWN, () -> GameLevel.storyTextY < 50);
        assertPaints();
        press(UP, () -> GameLevel.storyTextY == 50);
        press(UP);
        assertEquals("the top is the limit", 50, GameLevel.storyTextY);
        press(RIGHT_SOFT, () -> GameLevel.screenId == 7);
        waitUntil("the mission select", () -> GameLevel.state == 2);
        backToMenu();
    }

    /** Right past the last open mission offers the unlock; right soft closes it, left soft sends, fails and keeps it locked. */
    @Test
    public void unlockOfferFailsAndMissionStaysLocked() throws Exception {
        toLastOpenMission();
        final int open = GameSystem.stageLevel;
        // continuePrompt true is the unlock offer. Right soft closes it and right opens it again.
        press(RIGHT, () -> GameLevel.continuePrompt);
        assertPaints();
        press(RIGHT_SOFT, () -> !GameLevel.continuePrompt);
        press(RIGHT, () -> GameLevel.continuePrompt);
        // the stand-in refuses within milliseconds, so a spinning watcher records the states
        final StringBuffer seen = new StringBuffer("0");
        // The watcher starts from "0" and appends a character each time PurchaseTask.state
        // changes. It stops after three entries or 5 s, so "013" means idle, sending and failed
        // were seen in that order.
        Thread watcher = new Thread() { public void run() {
            for (long end = System.currentTimeMillis() + 5000; seen.length() < 3 && System.currentTimeMillis() < end; ) {
                char c = (char) ('0' + PurchaseTask.state);
                if (seen.charAt(seen.length() - 1) != c) seen.append(c);
            }
        } };
        watcher.start();
        press(LEFT_SOFT, () -> PurchaseTask.state == 3);
        watcher.join();
        assertEquals("idle, sending, failed", "013", seen.toString());
        assertPaints();
        waitUntil("the failure shown", () -> PurchaseTask.state == 0);
        // After a failure, stageLevel, shownLevel and screen 7 (the select) are unchanged.
        assertEquals(open, GameSystem.stageLevel);
        assertEquals(open, GameLevel.shownLevel);
        assertEquals(7, GameLevel.screenId);
        backToMenu();
    }

    /** A paid result (set by the test: the billing stand-in never pays) opens the next mission. */
    @Test
    public void paidUnlockOpensNextMission() throws Exception {
        toLastOpenMission();
        final int open = GameSystem.stageLevel;
        press(RIGHT, () -> GameLevel.continuePrompt);
        press(RIGHT_SOFT, () -> !GameLevel.continuePrompt);
        // Writing 2 sets the paid result directly. The game then raises stageLevel and shownLevel
        // by one and returns the state to 0.
        PurchaseTask.state = 2;
        assertPaints();
        waitUntil("the unlock", () -> PurchaseTask.state == 0);
        assertEquals(open + 1, GameSystem.stageLevel);
        assertEquals(open + 1, GameLevel.shownLevel);
        backToMenu();
    }
}
