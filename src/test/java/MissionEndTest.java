/*
 * Runs mission 1 to its end and checks what the report saves. Before each test it returns to play
 * from a briefing or the menu, confirms stageLevel is 1 and gives the ship a long shield. flyToTop
 * forces the end by raising maxScrollSpeed. The tests prove a save by overwriting GameSystem
 * fields and reading them back with loadSettings.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mission 1's success: the view reaches the map's top (the test speeds the scroll up), the report
 * (screen 9) saves the progress and leads on; 90 kills are its secondary objective.
 */
public class MissionEndTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        startAtMenu();
    }

    @Before
    public void inPlay() throws Exception {
        if (GameLevel.screenId == 8) {
            // a briefing after a report offers no way back: the test returns to the menu itself
            frozen(() -> GameLevel.setScreen(5, 5, false));
        }
        if (GameLevel.screenId != 10) enterMissionOne();
        playFromNotice();
        assertEquals(1, GameSystem.stageLevel);
        // 1 << 20 is 1048576 ticks of shield, far longer than any test runs.
        frozen(() -> GameLevel.invulnTicks = 1 << 20);
    }

    /** Speeds the forward scroll up to reach the map's top, then waits for the report, ready for keys. */
    private static void flyToTop() throws Exception {
        // 40 << 8 is 40 in the 8.8 format. Bit 0x100 of stateFlags then marks the top reached,
        // before the report screen appears.
        frozen(() -> GameLevel.maxScrollSpeed = 40 << 8);
        waitUntil("the top", () -> (GameLevel.stateFlags & 0x100) != 0);
        waitForScreen(9);
        waitUntil("the report", () -> GameLevel.state == 2);
        assertPaints();
    }

    /** The top reached: the report saves mission 2 open (the secondary objective missed), and the left soft key opens mission 2's briefing. */
    @Test
    public void reachingMapTopReportsAndSavesProgress() throws Exception {
        flyToTop();
        assertEquals(2, GameSystem.stageLevel);
        assertFalse("90 kills not reached", GameSystem.unlockedLevels[1]);
        // Setting stageLevel back to 1 before loadSettings proves that the 2 comes from the saved
        // settings, not from memory.
        GameSystem.stageLevel = 1;
        GameSystem.loadSettings();
        assertEquals("saved", 2, GameSystem.stageLevel);
        press(LEFT_SOFT, () -> GameLevel.screenId == 8);
        assertEquals(2, GameLevel.levelIndex);
    }

    /** Each kill of a fighter (type 9) counts the 90 down, with radio messages on the way and at 0; the report then records the objective. */
    @Test
    public void ninetyKillsCountDownAndReportRecordsThem() throws Exception {
        frozen(() -> {
            // 51 puts the count one above 50, so a single kill crosses it (51 to 50) and brings
            // radio message 57. stopDrops keeps rammed fighters from dropping pickups on the ship.
            GameLevel.levelTimer = 51;
            GameLevel.stopDrops();
        });
        ramFighter();
        assertTrue("counted", GameLevel.levelTimer <= 50);
        waitUntil("its radio message", () -> GameLevel.popupState != 0 && GameLevel.popupTextId == 57);
        // From 1, the next kill reaches 0, the objective met, which brings message 47.
        frozen(() -> GameLevel.levelTimer = 1);
        ramFighter();
        assertEquals(0, GameLevel.levelTimer);
        waitUntil("the objective's radio message", () -> GameLevel.popupState != 0 && GameLevel.popupTextId == 47);
        flyToTop();
        assertTrue(GameSystem.unlockedLevels[1]);
        GameSystem.unlockedLevels[1] = false;
        GameSystem.loadSettings();
        assertTrue("saved", GameSystem.unlockedLevels[1]);
    }

    /** A fighter (its behaviour 300, standing still) placed on the shielded ship dies of the ram. */
    private static void ramFighter() throws Exception {
        // The fighter is spawned at the ship's pixel position (posX >> 8), so the two collide at
        // once. spawned returns the new type-9 sprite, and the test waits for it to leave the
        // list.
        Sprite fighter = spawned(9, () -> Sprite.spawn((short) 9, GameLevel.player.posX >> 8, GameLevel.player.posY >> 8, Resources.layerIds[4], (short) 3, (short) -1)
                .setResourceValues(0, (short) 300, (short) 180, (short) 0, (short) 0, (short) 0, (short) 1));
        waitUntil("the fighter's end", () -> !sprites(9).contains(fighter));
        frames(2);
    }
}
