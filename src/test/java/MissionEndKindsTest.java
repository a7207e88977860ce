/*
 * Plays missions 2, 6, 9, 5 and 8 and forces each end condition by editing live game state: the
 * clock through startTime, the ship's position, an escort's health, the camera or levelTimer.
 * reportShown checks a success (the settled report on screen 9, its mission and the next mission
 * open). retried checks a failure (the same mission back at its notice, with no ship). Each test
 * calls play(n) again before its second case because the first outcome leaves the mission.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The kinds of mission end besides kill count (MissionEndTest) and death with no lives (LivesTest):
 * find in time, survive the timer, protect the fleet, scripted stage. The test moves clocks and
 * positions only where play would take minutes; the game's own code does the rest.
 */
public class MissionEndKindsTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        startAtMenu();
    }

    /** The clock moved on by ms (as if that much play had passed). */
    private static void clock(final long ms) throws Exception {
        // Subtracting from startTime makes elapsed time (now minus startTime) longer by ms. 181000
        // is 180 s plus one, so a 180 s limit is surely past.
        frozen(() -> GameLevel.startTime -= ms);
    }

    private static void reportShown(int n) throws Exception {
        waitForScreen(9);
        waitUntil("the report", () -> GameLevel.state == 2);
        assertEquals(n, GameLevel.levelIndex);
        assertTrue("the next mission open", GameSystem.stageLevel > n);
        assertPaints();
    }

    /** A failure reloads mission n (screen 12): its notice again, no ship yet, the end flags cleared. */
    private static void retried(int n) throws Exception {
        // All three conditions together tell a reload apart from a mission still running, which
        // would have a player.
        waitUntil("the mission reloaded", () -> atNotice() && GameLevel.player == null && GameLevel.screenId == 10);
        assertEquals(n, GameLevel.levelIndex);
        assertEquals("flags cleared", 0, GameLevel.stateFlags & 0x8100);
    }

    /**
     * Find in time. Mission 2: the ship put on each of the 12 supplies finds it; all found in time
     * is success, recorded done in the report. Mission 6: its 180 s run out with the supplies
     * (group 0) not all found is failure, and the mission restarts.
     */
    @Test
    public void findInTimeWinsAndTimeoutRestarts() throws Exception {
        play(2);
        assertEquals(12, GameLevel.targetTotals[0]);
        for (int i = 0; i < 12; i++) {
            final int t = i;
            frozen(() -> {
                // Positions are 8.8 fixed point, so 8 << 8 puts the ship 8 px right of and below
                // the supply's stored position. t is a final copy of i for the lambda.
                GameLevel.player.posX = GameLevel.targetXs[0][t] + (8 << 8);
                GameLevel.player.posY = GameLevel.targetYs[0][t] + (8 << 8);
            });
            waitUntil("supply " + i + " found", () -> GameLevel.targetHit[0][t]);
        }
        reportShown(2);
        assertEquals("found in time", 1, GameLevel.levelTimer);
        assertTrue("recorded", GameSystem.unlockedLevels[2]);

        play(6);
        assertTrue(GameLevel.targetHits[0] < GameLevel.targetTotals[0]);
        clock(181000);
        retried(6);
    }

    /** Survive the timer, mission 9: the 180 s running out only marks the secondary failed (0x200) and play goes on; the 17th kill then wins, recorded not done. */
    @Test
    public void surviveTimerRunsOutThenKillsWin() throws Exception {
        play(9);
        clock(181000);
        waitUntil("the timeout", () -> (GameLevel.stateFlags & 0x200) != 0);
        // Thirty frames after the 0x200 mark give the game time to end the mission if it were
        // going to. Screen 10 and clear end flags show it did not.
        frames(30);
        assertEquals("play goes on", 10, GameLevel.screenId);
        assertEquals(0, GameLevel.stateFlags & 0x8100);
        // levelTimer is the count that kills run down; zeroing it lets the game's own check see
        // the objective met.
        frozen(() -> GameLevel.levelTimer = 0);
        reportShown(9);
        assertFalse("secondary not done", GameSystem.unlockedLevels[9]);
    }

    /** Protect the fleet, mission 5: the escort (tag 20) destroyed is failure and a restart; the view at the map's top is success. */
    @Test
    public void fleetLostRestartsMapTopWins() throws Exception {
        play(5);
        // The escort must exist with a live hull before its health is zeroed, so the loss comes
        // after the spawn.
        waitUntil("the escort's hull", () -> Sprite.findByTag((short) 20) != null && Sprite.findByTag((short) 20).health > 0);
        frozen(() -> Sprite.findByTag((short) 20).health = 0);
        retried(5);
        play(5);
        frozen(() -> GameLevel.cameraY = 0);
        reportShown(5);
    }

    /**
     * Scripted stage, mission 8: with 20 s left on each clock the jump opens; the ship at the jump
     * marker jumps (its clock restarts); the third jump ends the mission with the report. A clock
     * run out without a jump restarts the mission.
     */
    @Test
    public void threeJumpsWinClockOutRestarts() throws Exception {
        play(8);
        for (int jump = 1; jump <= 3; jump++) {
            final long now = System.currentTimeMillis();
            // Elapsed play is now minus startTime, less both pause totals. Moving the clock by
            // timeLimit minus that, minus 15000, leaves 15 s, inside the 20 s jump window.
            // Example: timeLimit 120000 with 30000 elapsed moves it by 75000.
            clock(GameLevel.timeLimit - (now - GameLevel.startTime - GameLevel.pauseElapsed - GameLevel.pausedDuration) - 15000);
            waitUntil("the jump open", () -> levelInt("altStage", null) == 1);
            frozen(() -> {
                TileMap.locateMarker(2);
                GameLevel.player.posX = TileMap.markerX << 8;
                GameLevel.player.posY = TileMap.markerY << 8;
            });
            waitUntil("the jump", () -> levelInt("altStage", null) >= 2);
            // The third jump does not return to play, so the fade, restart and play waits are
            // skipped.
            if (jump == 3) break;
            waitUntil("the jump's fade", () -> levelInt("altStage", null) >= 5);
            waitUntil("the clock restarted", () -> levelInt("altStage", null) == 7);
            waitUntil("play again", () -> levelInt("altStage", null) == 0);
        }
        // The screen already leaving play also counts, since altStage may pass 12 before the wait
        // samples it.
        waitUntil("the last jump's end", () -> levelInt("altStage", null) >= 12 || GameLevel.screenId != 10);
        reportShown(8);

        play(8);
        clock(121000);
        waitUntil("the clock out", () -> levelInt("altStage", null) >= 9);
        retried(8);
    }
}
