/*
 * Each test enters a mission through play, finds enemy sprites by type in the sprite pool, and
 * watches their positions, headings or GameLevel fields change across frames with waitUntil and
 * frames. Changes to the world are made inside frozen so no game frame runs while they are
 * applied. All tests share one MIDlet started at the menu, so a test begins in whatever mission
 * the previous one left running; play leaves it through the pause box when the mission differs.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Enemies act through their behaviours and the enemy routines: they move, close in and fire. */
public class EnemyTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        startAtMenu();
    }

    /**
     * Positions are fixed point with 8 fraction bits, so the shift gives whole pixels before
     * squaring; e.g. 3 px and 4 px apart gives 9 + 16 = 25. The result is the squared distance,
     * kept in long so the squares cannot overflow, and callers compare squared values instead of
     * taking a root.
     */
    private static long distance(Sprite a, Sprite b) {
        long dx = (a.posX - b.posX) >> 8, dy = (a.posY - b.posY) >> 8;
        return dx * dx + dy * dy;
    }

    /** Mission 1's fighters fly down the view on their heading and fire at the ship. */
    @Test
    public void fightersFlyInAndFire() throws Exception {
        play(1);
        waitUntil("a fighter", () -> !sprites(9).isEmpty());
        // The sprite object is kept and read again after the frames; only its starting y is
        // copied.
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
        // The player is checked as well because distance reads its position at once.
        waitUntil("a hunter", () -> !sprites(9).isEmpty() && GameLevel.player != null);
        Sprite hunter = sprites(9).get(0);
        long far = distance(hunter, GameLevel.player);
        // Half of a squared distance means the real distance has fallen below about 0.71 of the
        // starting one.
        waitUntil("the hunter closing in", () -> distance(hunter, GameLevel.player) < far / 2);
    }

    /** Mission 10's ship (updateSway) flies across the view to a point of its path (private fields: mapColumns the next point, mapRows the last, mapStride the progress), then on to the next, keeping its height. */
    @Test
    public void swayingShipMovesSideToSide() throws Exception {
        play(10);
        waitUntil("the swaying ship", () -> !sprites(24).isEmpty());
        final Sprite ship = sprites(24).get(0);
        // A few frames pass before x is taken, so the reading is from a ship already in flight.
        frames(3);
        int x = ship.posX;
        waitUntil("it moves sideways", () -> ship.posX != x);
        // posY minus cameraY is the height on the view in fixed point; it must be 128 px (128 << 8
        // = 32768) within 8 px.
        assertTrue("at its height", Math.abs(ship.posY - GameLevel.cameraY - (128 << 8)) <= 8 << 8);
        final int[] end = new int[1];
        // One frozen step pushes the progress to 960 and reads the point being flown to, so no
        // frame runs between the two.
        frozen(() -> { levelInt("mapStride", 960); end[0] = levelInt("mapColumns", null); });
        // The next leg has begun once the last point equals the one read and the progress has
        // dropped back under 500.
        waitUntil("the next leg", () -> levelInt("mapRows", null) == end[0] && levelInt("mapStride", null) < 500);
        waitUntil("off the point", () -> ship.posX != end[0]);
        int next = levelInt("mapColumns", null);
        // Same sign and no farther than the next point: the ship lies past the point it reached,
        // on the side of the next one, and has not overshot it.
        assertTrue("on from the point it reached towards the next one",
                Integer.signum(ship.posX - end[0]) == Integer.signum(next - end[0]) && Math.abs(ship.posX - end[0]) <= Math.abs(next - end[0]));
    }

    /** Several of an enemy's shots at once with different headings: a ring (nine, from the swaying ship) and a spread (two or three close together). */
    @Test
    public void ringsAndSpreadsAreFired() throws Exception {
        play(10);
        // headings() holds distinct headings, so nine or more means nine shots with different
        // headings are in flight.
        waitUntil("a ring", () -> headings().size() >= 9);
        waitUntil("a spread", () -> {
            java.util.List<Sprite> shots = sprites(27);
            for (Sprite a : shots) for (Sprite b : shots) {
                // Headings are degrees shifted left by 8, so the shift gives degrees; a gap over
                // 180 is taken the short way, e.g. 350 and 10 give 340, then 20.
                int d = Math.abs(a.heading - b.heading) >> 8;
                if (d > 180) d = 360 - d;
                // a != b keeps a shot from pairing with itself at 0 degrees; the 900 limit (30 px
                // squared) keeps the pair within one spread rather than two separate shots.
                if (a != b && (d == 14 || d == 20) && distance(a, b) < 900) return true;
            }
            return false;
        });
    }

    /** Mission 7's capital ships (wander) keep a point that is still far, up and to the left as well, and ease towards it. */
    @Test
    public void capitalShipsKeepAFarPointUntilClose() throws Exception {
        play(7);
        waitUntil("a capital ship", () -> !sprites(24).isEmpty());
        final Sprite ship = sprites(24).get(0);
        frames(3);
        final int[] point = new int[4];
        frozen(() -> {
            // The point is set 60 px left of and above the ship, and the ship's position is kept
            // so the movement can be checked after five frames.
            point[0] = ship.targetX = ship.posX - (60 << 8);
            point[1] = ship.targetY = ship.posY - (60 << 8);
            point[2] = ship.posX;
            point[3] = ship.posY;
        });
        frames(5);
        assertEquals("the point kept", point[0], ship.targetX);
        assertEquals(point[1], ship.targetY);
        assertTrue("eased towards it", ship.posX < point[2] && ship.posY < point[3]);
    }

    /** A rock broken up (handleBarrierHit, mode 1) sends its fragments off at 1.2 px a frame, as a vector (behaviour 173 moves by its values 1 and 2). */
    @Test
    public void brokenRockFragmentsFlyAtOnePointTwo() throws Exception {
        play(1);
        frozen(() -> {
            // Coordinates here are whole pixels, so cameraY goes through fixedToInt; the rock
            // appears 40 px below the view's top.
            Sprite rock = Sprite.spawn((short) 69, 64, GameSystem.fixedToInt(GameLevel.cameraY) + 40, Resources.layerIds[4], (short) 3, (short) -1);
            GameLevel.handleBarrierHit(rock, 1, 0);
            int fragments = 0;
            for (Sprite f : sprites(69)) {
                // Only fragments whose owner is this rock's serial count; other type-69 sprites in
                // the mission are skipped.
                if (f.owner != rock.serial) continue;
                // A fragment's first handle indexes the behaviour value table; values 1 and 2 are
                // the vector in 1/256 px, so e.g. (307, 0) gives 307 / 256 ≈ 1.199 px a frame.
                short[] v = shortVars()[f.resourceHandles[0]];
                double speed = Math.hypot(v[1], v[2]) / 256;
                assertTrue("speed " + speed, Math.abs(speed - 1.2) < 0.05);
                fragments++;
            }
            assertTrue(fragments > 0);
        });
    }

    /**
     * The turret routine (updateTurn) fires when the ship is within 40 degrees of its aim, measured
     * the short way round across 0; a mount (attachTo) whose target is gone is flagged for removal.
     */
    @Test
    public void turretAimsTheShortWayAndMountLosesItsTarget() throws Exception {
        play(1);
        frozen(() -> {
            Sprite ship = GameLevel.player;
            // Same x as the ship and 40 px lower, which puts the ship at 0 degrees from the
            // turret.
            Sprite turret = Sprite.spawn((short) 20, GameSystem.fixedToInt(ship.posX), GameSystem.fixedToInt(ship.posY) + 40, Resources.layerIds[5], (short) 3, (short) -1);
            assertEquals("the ship at 0 degrees", 0, GameSystem.atan2Degrees(ship.posX - turret.posX, ship.posY - turret.posY));
            GameLevel.group2ShotCount = 0;
            // 340 degrees is 20 from 0 going across 0; counted the long way it would be 340.
            turret.aiValue = 340;
            GameLevel.updateTurn(turret, new int[] {7, 0, 100, 100}, 1, false);
            // A counter above 0 is taken as the sign that the turret fired.
            assertTrue("20 degrees off: fired", turret.aiCounter > 0);
            turret.aiValue = 200;
            turret.aiCounter = 0;
            GameLevel.updateTurn(turret, new int[] {7, 0, 100, 100}, 1, false);
            assertEquals("160 degrees off: held", 0, turret.aiCounter);
            // 12345 serves as a serial that no live sprite has.
            GameLevel.attachTo(turret, 12345);
            assertTrue("flag 2", (turret.flags & 2) != 0);
        });
    }

    /**
     * Resources keeps shortVars private, so it is read by reflection; any failure becomes an
     * AssertionError that fails the test.
     */
    private static short[][] shortVars() {
        try {
            java.lang.reflect.Field f = Resources.class.getDeclaredField("shortVars");
            f.setAccessible(true);
            return (short[][]) f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A set, so shots that share a heading count once.
     */
    private static java.util.Set<Integer> headings() {
        java.util.Set<Integer> h = new java.util.HashSet<Integer>();
        for (Sprite s : sprites(27)) h.add(s.heading);
        return h;
    }
}
