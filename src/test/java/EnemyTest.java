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

    /** Mission 10's ship (updateSway) flies across the view to a point of its path (private fields: mapColumns the next point, mapRows the last, mapStride the progress), then on to the next, keeping its height. */
    @Test
    public void swayingShipMovesSideToSide() throws Exception {
        play(10);
        waitUntil("the swaying ship", () -> !sprites(24).isEmpty());
        final Sprite ship = sprites(24).get(0);
        frames(3);
        int x = ship.posX;
        waitUntil("it moves sideways", () -> ship.posX != x);
        assertTrue("at its height", Math.abs(ship.posY - GameLevel.cameraY - (128 << 8)) <= 8 << 8);
        final int[] end = new int[1];
        frozen(() -> { levelInt("mapStride", 960); end[0] = levelInt("mapColumns", null); });
        waitUntil("the next leg", () -> levelInt("mapRows", null) == end[0] && levelInt("mapStride", null) < 500);
        waitUntil("off the point", () -> ship.posX != end[0]);
        int next = levelInt("mapColumns", null);
        assertTrue("on from the point it reached towards the next one",
                Integer.signum(ship.posX - end[0]) == Integer.signum(next - end[0]) && Math.abs(ship.posX - end[0]) <= Math.abs(next - end[0]));
    }

    /** Several of an enemy's shots at once with different headings: a ring (nine, from the swaying ship) and a spread (two or three close together). */
    @Test
    public void ringsAndSpreadsAreFired() throws Exception {
        play(10);
        waitUntil("a ring", () -> headings().size() >= 9);
        waitUntil("a spread", () -> {
            java.util.List<Sprite> shots = sprites(27);
            for (Sprite a : shots) for (Sprite b : shots) {
                int d = Math.abs(a.heading - b.heading) >> 8;
                if (d > 180) d = 360 - d;
                if (a != b && (d == 14 || d == 20) && distance(a, b) < 900) return true;
            }
            return false;
        });
    }

    private static java.util.Set<Integer> headings() {
        java.util.Set<Integer> h = new java.util.HashSet<Integer>();
        for (Sprite s : sprites(27)) h.add(s.heading);
        return h;
    }
}
