/*
 * Tests TileMap on mission 1's map: sizes, lookups by cell and by value, drawing under the camera,
 * and tile collision on a data layer loaded by hand. chequer is the expected cell value for any
 * cell, used both for lookups and for the drawn pixels. The collision test leaves the mission for
 * the menu and releases the map and tiles in finally, so its hand-set boxes do not outlast it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** TileMap: mission 1's map as its level file loads it, its lookups and drawing, and collision with solid cells. */
public class TileMapTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        startAtMenu();
    }

    /** Mission 1's map (10 x 100 cells of 16 px): 1 on 64 px squares of a chequer, 0 between. */
    private static int chequer(int col, int row) {
        // Squares are 4 cells wide. For example, cell (5, 50) gives 50 / 4 + 5 / 4 = 12 + 1 = 13,
        // which is odd, so it is 0.
        return (row / 4 + col / 4) % 2 == 0 ? 1 : 0;
    }

    /**
     * Mission 1's 'B' layer: size, cells, lookups that stay inside the grid (a column past the
     * edge is not the next row's first), and the drawing: value-1 cells in the tileset's first
     * cell at the camera's offset, 0 cells left empty.
     */
    @Test
    public void missionMapLoadsAnswersLookupsAndDraws() throws Exception {
        if (GameLevel.screenId != 10) enterMissionOne();
        assertEquals(0, TileMap.mainLayer);
        assertEquals(10, TileMap.mapWidths[0]);
        assertEquals(100, TileMap.mapHeights[0]);
        assertEquals(16, TileMap.tileWidth);
        assertEquals(16, TileMap.tileHeight);
        assertEquals("no data layer", -1, TileMap.collisionLayer);
        for (int[] c : new int[][] {{0, 0}, {4, 0}, {9, 3}, {5, 50}, {9, 99}}) assertEquals(chequer(c[0], c[1]), TileMap.tileAt((byte) 0, c[0], c[1]));
        // Column 10 gives 0 while (0, 1) gives 1, so the lookup does not run on into the next row.
        assertEquals("past the right edge", 0, TileMap.tileAt((byte) 0, 10, 0));
        assertEquals(1, TileMap.tileAt((byte) 0, 0, 1));
        assertEquals(0, TileMap.tileAt((byte) 0, -1, 0));
        assertEquals("past the bottom", 0, TileMap.tileAt((byte) 0, 0, 100));
        assertEquals("no layer 1", 0, TileMap.tileAt((byte) 1, 0, 0));
        TileMap.locateTile((byte) 0, 0);
        // Row 0's columns 0-3 are 1, so the first 0 is column 4.
        assertEquals("first 0, row by row", 4, TileMap.tileColumn);
        assertEquals(0, TileMap.tileRow);
        // No cell holds 7, so both coordinates are -1.
        TileMap.locateTile((byte) 0, 7);
        assertEquals(-1, TileMap.tileColumn);
        assertEquals(-1, TileMap.tileRow);
        TileMap.locateMarker(1);
        // The first value-1 cell is (0, 0), whose 16-pixel cell has its centre at (8, 8).
        assertEquals("the cell's centre", 8, TileMap.markerX);
        assertEquals(8, TileMap.markerY);

        if (!atNotice()) playFromNotice();
        frames(30);
        final Image image = Image.createImage(128, 128);
        final int[] offset = new int[2];
        // Clearing, reading the offsets and drawing happen together, so the offsets match the
        // picture drawn.
        frozen(() -> {
            image.getGraphics().setColor(0);
            image.getGraphics().fillRect(0, 0, 128, 128);
            // The offsets are fixed-point with 8 fraction bits; >> 8 gives pixels.
            offset[0] = TileMap.offsetX >> 8;
            offset[1] = TileMap.offsetY >> 8;
            // Sets flag 32 on every sprite so only the map is drawn.
            for (Sprite s : sprites(-1)) s.flags |= 32; // hidden: the map alone
            GameSystem.drawEventQueues(image.getGraphics());
        });
        assertEquals(GameLevel.cameraY >> 8, offset[1], 4);
        int[] tile = new int[1];
        // The reference colour is the top-left pixel of tiles1.png's first cell.
        GameSystem.imageHandles[GameSystem.findImageSlot("tiles1.png", 0)].getRGB(tile, 0, 1, 0, 0, 1, 1);
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        // Samples every 20 pixels from 3 to 123 in each direction. Each sample is mapped to map
        // pixels through the offset and then to a 16-pixel cell.
        for (int y = 3; y < 128; y += 20) {
            for (int x = 3; x < 128; x += 20) {
                int mx = x + offset[0], my = y + offset[1];
                int expected = chequer(mx / 16, my / 16) == 1 ? tile[0] : 0;
                assertEquals("pixel " + x + "," + y + " over map " + mx + "," + my, Integer.toHexString(expected & 0xffffff), Integer.toHexString(rgb[y * 128 + x] & 0xffffff));
            }
        }
    }

    /**
     * A data layer ('C': map1.bin as loaded here, with a box given to value 1, since no mission's
     * file carries boxes) makes value-1 cells solid within the box: a sprite's box touching it
     * (edges included) hits; one over 0 cells, outside the box, or off the map does not.
     */
    @Test
    public void spritesHitSolidCellsWithinTheirBoxes() throws Exception {
        if (GameLevel.screenId == 10) frozen(() -> GameLevel.setScreen(11, 11, true)); // a lost mission's way to the menu
        waitForMenu();
        try {
            TileMap.loadLayer("map1.bin", null, 0);
            TileMap.finishLoading();
            assertEquals(0, TileMap.collisionLayer);
            assertEquals("the file has no boxes", 0, TileMap.collisionCount);
            // The data is read as a value followed by a box's bounds within the cell. Value 1 is
            // solid from 2 to 13. A probe at 14 (13 to 15) touches the box's edge. A probe at 16
            // (15 to 17) falls past 13 and short of the next cell's 18.
            TileMap.collisionRects = new byte[] {1, 2, 2, 13, 13};
            TileMap.collisionCount = 1;
            assertTrue("inside a solid cell's box", hits(8, 8));
            assertTrue("the box's edge", hits(14, 8));
            assertFalse("between two cells' boxes", hits(16, 8));
            // x 72 is column 4, a 0 cell.
            assertFalse("an empty cell", hits(72, 8));
            assertFalse("off the map", hits(-20, 8));
            // A box given only to value 2 leaves value-1 cells with no box.
            TileMap.collisionRects = new byte[] {2, 0, 0, 15, 15};
            assertFalse("no box for value 1", hits(8, 8));
        } finally {
            TileMap.releaseMap();
            TileMap.releaseTiles();
        }
    }

    /** A probe sprite from (x - 1, y - 1) to (x + 1, y + 1) that tests tile hits: did it hit? */
    private static boolean hits(int x, int y) {
        // Positions are fixed-point with 8 fraction bits, so x << 8 places the probe at pixel x.
        Sprite probe = new Sprite();
        probe.posX = x << 8;
        probe.posY = y << 8;
        probe.interact = 4;
        probe.pointCount = 1;
        // Offsets -1 and a size of 2 give the box from x - 1 to x + 1.
        probe.setOffsets((short) 0, (byte) -1, (byte) -1, (byte) 2, (byte) 2);
        probe.updatePoints();
        probe.updateCollision();
        // Flag 256 set by updateCollision marks a tile hit.
        return (probe.flags & 256) != 0;
    }
}
