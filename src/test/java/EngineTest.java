/*
 * The first test works directly on Resources' handle table while mission 1 sits paused at its
 * notice, creating, applying and releasing handles inside frozen. The second resumes play and lets
 * a shot made by the game run through real frames until its behaviour ends it. Every handle the
 * first test takes is released in its finally block, so the table is back as it was for what
 * follows.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

/** The behaviour engine (Resources) with mission 1's behaviours loaded. */
public class EngineTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        startAtMenu();
        enterMissionOne();
    }

    /**
     * Handles: a behaviour's five values arrive as its parameters (the player shot's 124 takes its
     * heading and speed from them) on its first run; setShortParam and setByteParam change them
     * (byte 0 becomes the sprite's mode on the next run); a released handle does nothing and is not
     * handed out again at once; an id with no program gets a handle that does nothing; when all 128
     * are live there is none (-1), until one is released.
     */
    @Test
    public void handlesCarryParametersAndRecycle() throws Exception {
        // Away from the notice (e.g. the pause box already used), setScreen(12, -1, true) is
        // called and the test waits for the notice to be up again.
        if (!atNotice()) frozen(() -> GameLevel.setScreen(12, -1, true));
        waitForNotice(); // the world not started: no frame runs a behaviour meanwhile
        frozen(() -> {
            Sprite a = Sprite.spawn((short) 20, 40, 1500, Resources.layerIds[5], (short) 3, (short) -1);
            Sprite b = Sprite.spawn((short) 20, 60, 1500, Resources.layerIds[5], (short) 3, (short) -1);
            List<Byte> mine = new ArrayList<Byte>();
            try {
                // Two handles on the same behaviour with different values: {90, 512, 3} gives
                // heading 90 and speed 512, as the asserts below check.
                byte h = Resources.createResource((short) 124, new short[] {90, 512, 3});
                byte g = Resources.createResource((short) 124, new short[] {0, 100, 3});
                mine.add(h);
                mine.add(g);
                assertTrue(h >= 0 && g >= 0 && h != g);
                assertEquals("no run before applyResource", 0, a.heading);
                Resources.applyResource(h, a);
                // The heading is stored in degrees shifted left by 8: 90 becomes 23040.
                assertEquals(90 << 8, a.heading);
                assertEquals(512, a.speed);
                assertEquals(512, a.targetSpeed);
                assertEquals(1, a.pointCount);
                // g has not run yet, so its first run reads the changed speed 256 and not the 100
                // it was made with.
                Resources.setShortParam(g, 1, (short) 256);
                Resources.setByteParam(g, 0, (byte) 10);
                Resources.applyResource(g, b);
                assertEquals(256, b.speed);
                assertEquals(10, b.mode);

                Resources.releaseResource(h);
                // The cast to Byte removes by value; a plain byte would pick remove(int) and
                // remove by index.
                mine.remove((Byte) h);
                a.speed = 7;
                Resources.applyResource(h, a);
                assertEquals("a released handle does nothing", 7, a.speed);
                byte k = Resources.createResource((short) 9999, null);
                mine.add(k);
                assertTrue("not the one just released", k >= 0 && k != h);
                Resources.applyResource(k, a);
                // Handle -1, the value returned when none is free, must also leave the sprite
                // alone.
                Resources.applyResource((byte) -1, a);
                assertEquals("no program, no effect", 7, a.speed);

                // Takes handles until createResource returns -1, the sign that the table is full.
                for (byte n; (n = Resources.createResource((short) 124, null)) != -1; ) mine.add(n);
                // A set the same size as the list shows that no handle was handed out twice.
                assertEquals("all 128 live with the level controller's", 127, new java.util.HashSet<Byte>(mine).size());
                assertEquals("each once", 127, mine.size());
                Resources.releaseResource(g);
                // With every other slot taken, the one just released is the only one
                // createResource can return.
                assertEquals("the freed one", g, Resources.createResource((short) 124, null));
            } finally {
                // Runs even after a failed assertion, so later tests in this JVM do not meet a
                // table that is already full.
                for (byte n : mine) Resources.releaseResource(n);
                a.remove();
                b.remove();
            }
        });
        playFromNotice();
    }

    /**
     * An enemy shot made by the game's spawnShot (type 27, behaviour 127, counted in group2ShotCount,
     * which nothing else counts in mission 1) flies on its parameters through the frames, and its
     * behaviour's end calls decrementCount, which gives the count back, and removes the sprite.
     */
    @Test
    public void behaviourFliesShotAndEndsItThroughGameRoutine() throws Exception {
        if (atNotice()) playFromNotice();
        // A long shield keeps the ship alive while the test waits on the shot.
        frozen(() -> GameLevel.invulnTicks = 1 << 20);
        final int count = GameLevel.group2ShotCount;
        // The shot starts 100 px right of and 20 px below the camera's origin with heading 90;
        // spawned checks that exactly one type-27 sprite appears.
        Sprite s = spawned(27, () -> GameLevel.spawnShot(27, 127, GameLevel.cameraX + (100 << 8), GameLevel.cameraY + (20 << 8), 90, 0, 3 << 8, 0, 2));
        assertEquals("counted", count + 1, GameLevel.group2ShotCount);
        int x = s.posX;
        frames(5);
        assertEquals("heading from its parameter", 90 << 8, s.heading);
        // Over five frames the shot must have moved more than 3 px to the right.
        assertTrue("flies right", s.posX > x + (3 << 8));
        waitUntil("the shot's end", () -> !sprites(27).contains(s));
        assertEquals("the count given back", count, GameLevel.group2ShotCount);
    }
}
