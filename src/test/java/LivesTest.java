/*
 * Each test begins in mission 1's play with a long shield set by inPlay, then changes health,
 * lives or the shield inside frozen and watches playerState, lives, menuType and
 * PurchaseTask.state as the loop reacts. Tests that lose the last life end at game over and then
 * the menu, so the next test's inPlay enters mission 1 again.
 */
import static org.junit.Assert.*;

import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Mission 1: the ship's end at health 0, its respawn, and the revive offer when no life is left. */
public class LivesTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        startAtMenu();
    }

    @Before
    public void inPlay() throws Exception {
        if (GameLevel.screenId != 10) enterMissionOne();
        if (GameLevel.menuType != 0) playFromNotice();
        frozen(() -> GameLevel.invulnTicks = 1 << 20);
    }

    /** Health 0 with lives left: the ship explodes into 15 debris, waits hidden, comes back at full health on its spot and blinks while invulnerable. */
    @Test
    public void zeroHealthExplodesIntoDebrisAndRespawnsBlinking() throws Exception {
        final int lives = GameLevel.lives;
        final Sprite p = GameLevel.player;
        frozen(() -> {
            // Both are changed in one frozen step, so no frame sees zero health while the shield
            // is still up.
            GameLevel.invulnTicks = 0;
            p.health = 0;
        });
        waitUntil("the explosion", () -> GameLevel.playerState == 1);
        assertEquals(lives - 1, GameLevel.lives);
        List<Sprite> debris = sprites(42);
        assertEquals(15, debris.size());
        // Every piece must lie within 8 px of the ship on each axis.
        for (Sprite d : debris) assertTrue("around the ship", Math.abs(d.posX - p.posX) <= 8 << 8 && Math.abs(d.posY - p.posY) <= 8 << 8);
        frames(5);
        // Flag 32 set means the ship is not shown.
        assertTrue("hidden while it waits", (p.flags & 32) != 0);
        waitUntil("the respawn", () -> GameLevel.playerState == 0);
        assertEquals(600, p.health);
        // Positions less the camera, in whole pixels: the respawn point is 64 px across and 78 px
        // down the view.
        assertEquals(64, (p.posX - GameLevel.cameraX) >> 8);
        assertEquals(78, (p.posY - GameLevel.cameraY) >> 8);
        boolean shown = false, hidden = false;
        // Samples flag 32 over 30 frames; seeing it both set and clear means the ship blinks.
        for (int i = 0; i < 30; i++) {
            frames(1);
            shown |= (p.flags & 32) == 0;
            hidden |= (p.flags & 32) != 0;
        }
        assertTrue("blinks", shown && hidden && GameLevel.invulnTicks > 0);
        waitUntil("the debris gone", () -> sprites(42).isEmpty());
    }

    /** An enemy shot costs 100 health, except while the respawned ship blinks. */
    @Test
    public void enemyShotHurtsOnlyWhenNotInvulnerable() throws Exception {
        final Sprite p = GameLevel.player;
        frozen(() -> {
            GameLevel.stopDrops();
            p.health = 600;
        });
        shootAtShip(p);
        // The shield set by inPlay is still up, so this first hit costs nothing.
        assertEquals("invulnerable", 600, p.health);
        frozen(() -> GameLevel.invulnTicks = 0);
        shootAtShip(p);
        // At most 500 allows for the shot hitting more than once.
        assertTrue("hurt", p.health <= 500);
    }

    /** An enemy shot (type 27, behaviour 127) dropping onto the ship from just above it; waits until it ends. */
    private static void shootAtShip(final Sprite p) throws Exception {
        // The shot starts 4 px above the ship with heading 180, so it falls straight onto it.
        Sprite shot = spawned(27, () -> GameLevel.spawnShot(27, 127, p.posX, p.posY - (4 << 8), 180, 0, 1 << 8, 0, 3));
        waitUntil("the shot's end", () -> !sprites(27).contains(shot));
        frames(2);
    }

    /** The last life lost opens the revive offer; its purchase by SMS fails, and play goes on into game over with no life given. */
    @Test
    public void lastLifeOpensReviveOfferWhoseSmsFailsThenGameOver() throws Exception {
        explodeLastLife();
        // Left soft on the offer starts the purchase; state 3 is reached first, then 0 once the
        // failure is shown.
        press(LEFT_SOFT, () -> PurchaseTask.state == 3);
        waitUntil("the failure shown", () -> PurchaseTask.state == 0);
        assertEquals("no life given", 0, GameLevel.lives);
        waitForScreen(11);
        waitForMenu();
    }

    /** Declined with the right soft key, the offer leads to game over without a purchase; a paid one (set by the test) gives a life and play goes on. */
    @Test
    public void reviveOfferDeclinedEndsGamePaidGivesLife() throws Exception {
        explodeLastLife();
        // Sets PurchaseTask.state to 2, the paid state, directly instead of making a purchase.
        PurchaseTask.state = 2;
        waitUntil("the paid result shown", () -> PurchaseTask.state == 0);
        assertEquals(1, GameLevel.lives);
        assertEquals("back to the pause box", 1, GameLevel.menuType);
        press(LEFT_SOFT, () -> GameLevel.menuType == 0);
        waitUntil("the respawn", () -> GameLevel.playerState == 0);
        explodeLastLife();
        // Right soft declines; menuType leaving 7 shows the offer has closed.
        press(RIGHT_SOFT, () -> GameLevel.menuType != 7);
        assertEquals("no purchase", 0, PurchaseTask.state);
        waitForScreen(11);
        waitForMenu();
    }

    private static void explodeLastLife() throws Exception {
        frozen(() -> {
            // One life left, so this loss is the last; the shield is cleared so zero health takes
            // effect.
            GameLevel.lives = 1;
            GameLevel.invulnTicks = 0;
            GameLevel.player.health = 0;
        });
        waitUntil("the revive offer", () -> GameLevel.menuType == 7);
        assertEquals(0, GameLevel.lives);
        assertEquals(0, PurchaseTask.state);
        assertPaints();
    }
}
