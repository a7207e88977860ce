/*
 * Holds every layer in parallel per-layer arrays, filled between the first loadLayer or
 * selectLayer of a level and finishLoading, which hands the drawn layers to the event queues.
 * drawEntry later paints one layer for each queue entry, clipped to the 128-pixel view at offsetX
 * and offsetY. The loading flag ties these calls together: the first call after a release or a
 * finished load starts fresh arrays, so a reload never appends to the old level. tileAt,
 * locateTile and locateMarker read the same grids by cell.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Static holder of the mission's tile layers, the map camera and the map lookups. Nothing is
 * instantiated. The level file names the layers: 'B' (layer file, tileset image, draw queue) and
 * 'C' (layer file only, a data layer for collision and masking), both through loadLayer; 'L'
 * picks the main layer. Layers are numbered 0..7 in load order.
 *
 * A layer file is read with the GameSystem stream primitives (shorts little-endian):
 * short cols, short rows, byte tile width, byte tile height (unsigned), then cols * rows cell
 * bytes row by row (unsigned; 0 = empty), then a byte rect count (unsigned) and that many 5-byte
 * collision rects: tile value (unsigned), then x1, y1, x2, y2 (signed, inclusive, relative to the
 * tile's top-left corner). A cell value v > 0 is drawn from tileset cell v - 1, counted row by
 * row over a tileset that is a whole number of tiles wide.
 */
public final class TileMap {
    /**
     * A level holds at most eight layers; every per-layer array is this long.
     */
    private static final int MAX_LAYERS = 8;
    // View size from platform.bin. The drawing code uses the fixed 128x128 view.
    public static int screenWidth;
    public static int screenHeight;
    // Set by the 'X' level command. Nothing reads it.
    public static boolean levelFlag;
    public static boolean inputEnabled = true;
    public static boolean highlightEnabled;
    public static int mapMode;
    // Screen offset of the map view, copied from the tables at the start of every paint.
    public static int originX;
    public static int originY;
    /**
     * Single-entry tables, read at originIndex.
     */
    public static int[] originXTable = {0};
    public static int[] originYTable = {0};
    public static int originIndex;
    // View top-left in 8.8 fixed point, as passed to scrollTo.
    public static int offsetX;
    public static int offsetY;
    /**
     * One camera entry, written by scrollTo at cameraIndex.
     */
    public static int[] cameraX = new int[1];
    public static int[] cameraY = new int[1];
    public static int cameraIndex;
    // Cell size in pixels. Every layer of a level must use the same size.
    public static int tileWidth;
    public static int tileHeight;
    /**
     * Five bytes per rect, collisionCount rects; the last layer loaded with any rects supplies
     * them for the whole level.
     */
    public static byte[] collisionRects;
    public static int collisionCount;
    // Per layer: size in cells, cells, tileset image slot (-1 = none) and draw queue (-1 = none).
    public static int[] mapWidths;
    public static int[] mapHeights;
    private static byte[][] grids;
    private static int[] tileSlots;
    private static byte[] drawQueues;
    private static int layerCount;
    // The main layer: map size, markers and targets.
    public static int mainLayer;
    // The last 'C' layer: solid tiles for Sprite, and cell 0 hides a sprite. -1 = none.
    public static int collisionLayer = -1;
    /**
     * Fresh one-row, ten-column tables from each finishLoading.
     */
    public static byte[][] spawnFlags;
    public static byte[][] spawnCounters;
    public static int markerX;
    public static int markerY;
    public static int tileColumn;
    public static int tileRow;
    // Cell values that drawEntry skips.
    private static boolean[] hiddenValues = new boolean[256];
    // True from the first layer of a load until finishLoading, so a reload starts a new list.
    private static boolean loading;

    /**
     * New arrays rather than clearing, so a level never sees the previous level's layers.
     */
    private static void beginMap() {
        mapWidths = new int[MAX_LAYERS];
        mapHeights = new int[MAX_LAYERS];
        grids = new byte[MAX_LAYERS][];
        tileSlots = new int[MAX_LAYERS];
        drawQueues = new byte[MAX_LAYERS];
        layerCount = 0;
        mainLayer = 0;
        collisionLayer = -1;
        collisionRects = null;
        collisionCount = 0;
        loading = true;
    }

    /**
     * Reads the next layer from the layer file mapName. With a tileset name the tileset is loaded
     * as an image slot (flag 2, so unloadImagesByFlag(2) frees it) and the layer goes into draw
     * queue queue (0..7; any other value, such as 0xFF, keeps it out of the queues). Without one
     * the layer is data only and becomes collisionLayer.
     */
    public static final void loadLayer(String mapName, String tilesName, int queue) {
        // The first layer of a load, after finishLoading or releaseMap cleared the flag, starts a
        // new layer list.
        if (!loading) {
            beginMap();
        }
        int layer = layerCount;
        layerCount++;
        int streamId = GameSystem.openMemoryStream(GameSystem.readResource(mapName));
        int cols = GameSystem.readShort(streamId);
        int rows = GameSystem.readShort(streamId);
        // Each layer overwrites the shared tile size, so the last one read sets it.
        tileWidth = GameSystem.readByte(streamId) & 255;
        tileHeight = GameSystem.readByte(streamId) & 255;
        mapWidths[layer] = cols;
        mapHeights[layer] = rows;
        // Cells are stored row by row: cell (col, row) is at row * cols + col.
        grids[layer] = GameSystem.readBytes(streamId, cols * rows);
        int rectCount = GameSystem.readByte(streamId) & 255;
        // A layer without rects keeps the rects of an earlier layer.
        if (rectCount > 0) {
            collisionRects = GameSystem.readBytes(streamId, rectCount * 5);
            collisionCount = rectCount;
        }
        GameSystem.closeMemoryStream(streamId);
        if (tilesName == null) {
            tileSlots[layer] = -1;
            drawQueues[layer] = -1;
            // With several data layers, collisionLayer ends at the last one.
            collisionLayer = layer;
        } else {
            tileSlots[layer] = GameSystem.loadImageSlot(tilesName, 0, false);
            // Queue numbers outside 0..7 become -1, so finishLoading enqueues nothing for the
            // layer.
            drawQueues[layer] = (byte) (queue >= 0 && queue <= 7 ? queue : -1);
        }
    }

    public static final void selectLayer(int layer) {
        if (!loading) {
            beginMap();
        }
        // Only records the index; the layer may be loaded before or after this call.
        mainLayer = layer;
    }

    /**
     * Ends a level load: puts every drawn layer into its queue (the queues come from the 'M'
     * command, read before this), clears the camera, the hidden values and the spawn tables.
     * Spawns nothing, since the sprite pool is rebuilt after this call.
     */
    public static final void finishLoading() {
        if (!loading) {
            beginMap();
        }
        loading = false;
        // Each drawn layer becomes a flag-1 entry in its queue, carrying the layer index that
        // drawEntry receives.
        for (int i = 0; i < layerCount; i++) {
            if (drawQueues[i] != -1) {
                GameSystem.enqueueEvent(drawQueues[i], (byte) 1, (byte) i);
            }
        }
        for (int i = 0; i < 256; i++) {
            hiddenValues[i] = false;
        }
        spawnFlags = new byte[1][10];
        spawnCounters = new byte[1][10];
        // Resets the view and the current camera entry to the map's top-left.
        scrollTo(0, 0);
        inputEnabled = true;
    }

    /**
     * The event queues are already released when this runs, so it leaves them alone.
     */
    public static final void releaseMap() {
        grids = null;
        mapWidths = null;
        mapHeights = null;
        drawQueues = null;
        layerCount = 0;
        collisionLayer = -1;
        spawnFlags = null;
        spawnCounters = null;
        // Clearing loading makes the next loadLayer start a new map.
        loading = false;
    }

    /**
     * The tileset images are already unloaded when this runs; only the slot numbers are dropped.
     */
    public static final void releaseTiles() {
        tileSlots = null;
        collisionRects = null;
        collisionCount = 0;
    }

    /**
     * Draws the visible cells of one layer, the kind of a flag-1 queue entry. The pending marks
     * are not used: nothing marks a map entry pending.
     */
    public static final void drawEntry(Graphics g, byte layer, boolean pending, boolean first, boolean last) {
        int slot = tileSlots[layer];
        // A data layer has no tileset; showLayer may still name one.
        if (slot == -1 || !GameView.setInsetClip(g)) {
            return;
        }
        int cols = mapWidths[layer];
        int rows = mapHeights[layer];
        byte[] grid = grids[layer];
        // Tiles per tileset row, so a 64-pixel-wide tileset of 16-pixel tiles holds 4.
        int perRow = GameSystem.getImageWidth(slot) / tileWidth;
        int viewX = GameSystem.fixedToInt(offsetX);
        int viewY = GameSystem.fixedToInt(offsetY);
        // Clamped because division rounds toward zero: viewX -20 with 16-pixel tiles gives -1,
        // which would index before the row.
        int startCol = viewX < 0 ? 0 : viewX / tileWidth;
        int startRow = viewY < 0 ? 0 : viewY / tileHeight;
        // 127 is the last pixel of the 128-pixel view; with viewX 100 and 16-pixel tiles, columns
        // 6..14 are drawn.
        int endCol = (viewX + 127) / tileWidth;
        int endRow = (viewY + 127) / tileHeight;
        if (endCol >= cols) {
            endCol = cols - 1;
        }
        if (endRow >= rows) {
            endRow = rows - 1;
        }
        for (int row = startRow; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                // Read unsigned, so values 128..255 are tiles too.
                int v = grid[row * cols + col] & 255;
                if (v != 0 && !hiddenValues[v]) {
                    // The source for value 5 with 4 tiles per row is tileset cell 4, column 0, row
                    // 1; the destination is the cell's map pixel less the view, plus the screen
                    // origin.
                    g.drawRegion(GameSystem.imageHandles[slot], ((v - 1) % perRow) * tileWidth, ((v - 1) / perRow) * tileHeight, tileWidth, tileHeight, 0, (col * tileWidth - viewX) + originX, (row * tileHeight - viewY) + originY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    // x and y are the view top-left in 8.8, already clamped to the map by the caller
    public static final void scrollTo(int x, int y) {
        offsetX = x;
        offsetY = y;
        // Writes the current camera entry too, so cameraX and offsetX agree after every call.
        cameraX[cameraIndex] = x;
        cameraY[cameraIndex] = y;
    }

    /**
     * Takes cells, not pixels. Returns the unsigned cell value, or 0 outside the grid or for a
     * layer that is not loaded.
     */
    public static final int tileAt(byte layer, int col, int row) {
        if (grids == null || layer < 0 || layer >= layerCount) {
            return 0;
        }
        // Bounds are checked against this layer's own size, since layers may differ.
        if (col < 0 || row < 0 || col >= mapWidths[layer] || row >= mapHeights[layer]) {
            return 0;
        }
        return grids[layer][row * mapWidths[layer] + col] & 255;
    }

    /**
     * Sets tileColumn and tileRow to the first cell, row by row, holding value; -1 and -1 when no
     * cell does or the layer is not loaded.
     */
    public static final void locateTile(byte layer, int value) {
        tileColumn = -1;
        tileRow = -1;
        if (grids == null || layer < 0 || layer >= layerCount) {
            return;
        }
        int cols = mapWidths[layer];
        byte[] grid = grids[layer];
        // The index runs row by row, so the topmost match wins, then the leftmost.
        for (int i = 0; i < grid.length; i++) {
            if ((grid[i] & 255) == value) {
                tileColumn = i % cols;
                tileRow = i / cols;
                return;
            }
        }
    }

    // Pixel centre of the first cell of the main layer holding the marker value
    public static final void locateMarker(int marker) {
        locateTile((byte) mainLayer, marker);
        // When no cell holds marker, tileColumn -1 gives markerX -tileWidth / 2, so -8 for
        // 16-pixel tiles.
        markerX = tileColumn * tileWidth + (tileWidth >> 1);
        markerY = tileRow * tileHeight + (tileHeight >> 1);
    }

    // Shows layer in queue, above the queues with higher numbers
    public static final void showLayer(byte queue, byte layer) {
        // Adds the same flag-1 entry that finishLoading makes; hideLayer removes it.
        GameSystem.enqueueEvent(queue, (byte) 1, layer);
    }

    public static final void hideLayer(byte queue, byte layer) {
        GameSystem.dequeueEvent(queue, (byte) 1, layer);
    }

    // Cells holding this value are not drawn, on any layer, until showTileValue or the next load
    public static final void hideTileValue(int value) {
        // & 255 folds a negative byte value onto its unsigned cell value, so -1 becomes 255.
        hiddenValues[value & 255] = true;
    }

    public static final void showTileValue(int value) {
        hiddenValues[value & 255] = false;
    }

    /**
     * Called every play frame. The map has no per-frame work: the spawn tables are kept for the
     * level code, and the tiles do not animate.
     */
    public static final void updateTiles() {
    }
}
