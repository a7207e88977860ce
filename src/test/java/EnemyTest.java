import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Enemies act through their behaviours and the enemy routines: they move, close in and fire. */
public class EnemyTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        startAtMenu();
    }

    private static long distance(Sprite a, Sprite b) {
        long dx = (a.posX - b.posX) >> 8, dy = (a.posY - b.posY) >> 8;
        return dx * dx + dy * dy;
    }

    /** Mission 1's fighters fly down the view on their heading and fire at the ship. */
    @Test
    public void fightersFlyInAndFire() throws Exception {
        play(1);
        waitUntil("a fighter", () -> !sprites(9).isEmpty());
        Sprite fighter = sprites(9).get(0);
        int y = fighter.posY;
        frames(10);
        assertTrue("it flew", fighter.posY != y);
        waitUntil("an enemy shot", () -> !sprites(27).isEmpty());
    }

    /** Mission 2's hunters (free flight) steer towards the ship and close in on it. */
    @Test
    public void huntersCloseInOnTheShip() throws Exception {
        play(2);
        waitUntil("a hunter", () -> !sprites(9).isEmpty() && GameLevel.player != null);
        Sprite hunter = sprites(9).get(0);
        long far = distance(hunter, GameLevel.player);
        waitUntil("the hunter closing in", () -> distance(hunter, GameLevel.player) < far / 2);
    }
}
