/*
 * Keeps a fixed pool of 64 reusable sprite objects and drives their per-frame movement, animation,
 * collision and drawing. spawn claims a free slot and resets its state, and remove returns it;
 * initPool must run before either. updateAll clears last frame's hit bits, runs collision for
 * every live sprite, and then applies resources, turning, acceleration, movement and animation to
 * each one. Collision uses the boxes that draw last refreshed through updatePoints, and the
 * on-screen bit that draw sets. Path following caches spline coefficients per path in startPath
 * (after initPaths), and pathPoint reports each segment's step factor through the shared pathStep.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
    /**
     * groups comes from GameLevel.lookupPair(type) at spawn and is the bitmask that collideMask
     * and findNearestAngle test against.
     */
    public short type, groups;
    /**
     * Fixed-point world position; draw subtracts the TileMap scroll offset unless flag 64 is set.
     */
    public int posX, posY;
    /**
     * -1 means no image, and then both draw and frame animation skip the sprite.
     */
    public short imageSlot;
    public byte frame;
    public short frameTimer;
    public byte animMode;
    public byte frameCount;
    public short frameDelay;
    public short loopCount;
    public short imageGroup;
    public byte kind;
    /**
     * Two handle slots, where -1 is empty; updateAll applies each filled handle every frame except
     * the spawn frame, and remove releases them.
     */
    public byte[] resourceHandles;
    /**
     * serial is handed out from nextSerial at spawn; removeOwned matches other sprites' owner
     * against this value.
     */
    public short tag, serial, owner;
    public int spawnTick;
    /**
     * Bits used in this class: 1 ping-pong going backward, 2 remove after update, 4 on screen at
     * last draw, 8 sprite hit, 16 frame picked from heading, 32 hidden, 64 screen coordinates, 128
     * flipped, 256 tile hit, 512 and 1024 extra overlays, 2048 draw even off screen, 4096 skip
     * collision when off screen, 8192 alternate frame timing.
     */
    public short flags;
    /**
     * Bit 2 enables the sprite-versus-sprite test and bit 4 the tile test; a value of 0 also keeps
     * the sprite out of other sprites' tests.
     */
    public byte interact;
    public short collideMask;
    /**
     * Up to two boxes, each four entries wide in offsets and points; offsets holds a corner
     * relative to the position plus a size, and points holds absolute pixel corners.
     */
    public byte pointCount;
    public byte[] offsets = new byte[8];
    public short[] points = new short[8];
    /**
     * Filled from the other sprite when checkSpriteHit finds an overlap, on both sprites of the
     * pair.
     */
    public short hitType, hitGroups, extra;
    public short hitTag, hitExtra;
    /**
     * heading turns toward targetHeading by turnSpeed scaled by GameLevel.frameScale, and speed
     * moves toward targetSpeed by accel each update.
     */
    public int targetX, targetY, heading, targetHeading, turnSpeed;
    public int speed, targetSpeed, accel;
    public short angle, targetIndex;
    public int health, cooldown, delay, shotSpeed;
    public int baseSpeed, baseTurnSpeed, aiValue, aiCounter;
    public int hitState, hitTimer, shotTimer, debrisTimer, spiralAngle, homeRadius;
    public byte mode, weaponType;
    /**
     * Path origin captured by startPath, plus progress from 0 to PROGRESS_END; pathKind 1 mirrors
     * the X curve and 2 mirrors the Y curve.
     */
    public int baseX, baseY, progress;
    public byte pathKind;

    /**
     * Parallel arrays: a slot is live only while spriteUsed holds true, and the Sprite object
     * itself stays in place for reuse.
     */
    private static Sprite[] sprites;
    private static boolean[] spriteUsed;
    /**
     * updateAll zeroes all three counters, but only processedCount is incremented here, once per
     * live sprite.
     */
    public static int activeCount, updateCount, processedCount;
    public static short nextSerial;
    /**
     * Outputs of the last findNearestAngle call.
     */
    public static boolean targetFound;
    public static Sprite nearestTarget;

    // Catmull-Rom spline basis matrix in fixed point
    private static int M0 = GameSystem.scaleDecimal(-5, 1), M1 = GameSystem.scaleDecimal(15, 1);
    private static int M2 = GameSystem.scaleDecimal(-15, 1), M3 = GameSystem.scaleDecimal(5, 1);
    private static int M4 = GameSystem.intToFixed(1),  M5 = GameSystem.scaleDecimal(-25, 1);
    private static int M6 = GameSystem.intToFixed(2), M7 = GameSystem.scaleDecimal(-5, 1);
    private static int M8 = GameSystem.scaleDecimal(-5, 1), M9 = 0;
    private static int MA = GameSystem.scaleDecimal(5, 1);
    private static int MB = 0, MC = 0, MD = GameSystem.intToFixed(1), ME = 0, MF = 0;
    private static final int PROGRESS_END = GameSystem.intToFixed(100);
    /**
     * coefPacked stores four cubic coefficients per segment per axis; coefOffsets gives each
     * path's start index or -1 if not yet computed; coefIndex is the next free entry; pathStep is
     * the step factor left by the last pathPoint call.
     */
    private static int[] coefPacked;
    private static short[] coefOffsets;
    private static short coefIndex, pathStep;
    // Each path is a list of (x, y, step factor) triples; x and y are in thousandths until scalePaths runs
    private static final short[][] pathWaypoints = {
        { 0, 0, (short) GameSystem.intToFixed(1), 0, 0, (short) GameSystem.intToFixed(1), -446, 185, (short) GameSystem.intToFixed(1), -892, 92, (short) GameSystem.intToFixed(1), -595, -370, (short) GameSystem.intToFixed(1), -595, -787, (short) GameSystem.intToFixed(1), -595, -787, (short) GameSystem.intToFixed(1) },
        { 0, 0, (short) GameSystem.intToFixed(1), 0, 0, (short) GameSystem.intToFixed(1), 0, 92, (short) GameSystem.scaleDecimal(75, 2), 297, 324, (short) GameSystem.intToFixed(1), 0, 555, (short) GameSystem.intToFixed(1), -297, 324, (short) GameSystem.intToFixed(1), 0, 92, (short) GameSystem.intToFixed(1), 297, 324, (short) GameSystem.intToFixed(1), 0, 555, (short) GameSystem.intToFixed(1), -297, 324, (short) GameSystem.intToFixed(1), 0, 92, (short) GameSystem.intToFixed(1), 0, -138, (short) GameSystem.intToFixed(1), 0, -416, (short) GameSystem.intToFixed(1), 0, -940, (short) GameSystem.intToFixed(1), 0, -940, (short) GameSystem.intToFixed(1) },
        { 0, 0, (short) GameSystem.intToFixed(1), 0, 0, (short) GameSystem.scaleDecimal(5, 1), -892, 100, (short) GameSystem.intToFixed(1), -892, -174, (short) GameSystem.intToFixed(1), -595, -174, (short) GameSystem.intToFixed(1), -595, 50, (short) GameSystem.scaleDecimal(75, 2), -1400, 150, (short) GameSystem.intToFixed(1), -1400, 150, (short) GameSystem.intToFixed(1) },
        { 0, 0, (short) GameSystem.intToFixed(1), 0, 0, (short) GameSystem.scaleDecimal(12, 1), -200, 400, (short) GameSystem.scaleDecimal(17, 1), -600, 500, (short) GameSystem.scaleDecimal(14, 1), -550, 100, (short) GameSystem.scaleDecimal(24, 1), -300, 0, (short) GameSystem.intToFixed(1), 500, 300, (short) GameSystem.intToFixed(1), 500, 300, (short) GameSystem.intToFixed(1) },
        { 0, 0, (short) GameSystem.intToFixed(1), 0, 0, (short) GameSystem.intToFixed(1), 700, 300, (short) GameSystem.scaleDecimal(20, 1), 800, 100, (short) GameSystem.scaleDecimal(20, 1), 600, -100, (short) GameSystem.scaleDecimal(20, 1), 300, -300, (short) GameSystem.scaleDecimal(15, 1), 600, -900, (short) GameSystem.scaleDecimal(15, 1), 600, -900, (short) GameSystem.scaleDecimal(15, 1) },
        { 0, 0, (short) GameSystem.intToFixed(1), 0, 0, (short) GameSystem.intToFixed(1), 200, 400, (short) GameSystem.intToFixed(1), -200, 600, (short) GameSystem.scaleDecimal(15, 1), -500, 400, (short) GameSystem.scaleDecimal(15, 1), -300, 0, (short) GameSystem.intToFixed(1), -400, -800, (short) GameSystem.intToFixed(1), -400, -800, (short) GameSystem.intToFixed(1) },
        { 0, 0, (short) GameSystem.intToFixed(1), 0, 0, (short) GameSystem.intToFixed(1), -100, 300, (short) GameSystem.intToFixed(1), -500, 600, (short) GameSystem.intToFixed(1), -100, 900, (short) GameSystem.intToFixed(1), 0, 1200, (short) GameSystem.intToFixed(1), 0, 1200, (short) GameSystem.intToFixed(1) },
        { 0, 0, (short) GameSystem.intToFixed(1), 0, 0, (short) GameSystem.scaleDecimal(75, 2), -600, 250, (short) GameSystem.intToFixed(1), -300, 500, (short) GameSystem.intToFixed(1), 0, 250, (short) GameSystem.scaleDecimal(5, 1), -600, -800, (short) GameSystem.scaleDecimal(5, 1), -600, -800, (short) GameSystem.scaleDecimal(5, 1) },
        { 0, 0, (short) GameSystem.intToFixed(1), 0, 0, (short) GameSystem.intToFixed(1), -300, 600, (short) GameSystem.intToFixed(1), -1000, 200, (short) GameSystem.intToFixed(1), -1000, 200, (short) GameSystem.intToFixed(1) },
        { 0, 0, (short) GameSystem.intToFixed(1), 0, 0, (short) GameSystem.intToFixed(1), -75, 75, (short) GameSystem.intToFixed(1), -75, 0, (short) GameSystem.intToFixed(1), 0, 75, (short) GameSystem.intToFixed(1), 0, 0, (short) GameSystem.intToFixed(1), 0, 0, (short) GameSystem.intToFixed(1) },
        { 0, 0, (short) GameSystem.intToFixed(1), 0, 0, (short) GameSystem.intToFixed(1), -300, 450, (short) GameSystem.scaleDecimal(15, 1), -600, 450, (short) GameSystem.scaleDecimal(15, 1), -450, 200, (short) GameSystem.scaleDecimal(10, 1), 0, 450, (short) GameSystem.scaleDecimal(15, 1), 200, 200, (short) GameSystem.scaleDecimal(15, 1), -100, 0, (short) GameSystem.scaleDecimal(15, 1), -300, -700, (short) GameSystem.intToFixed(1), -300, -700, (short) GameSystem.intToFixed(1) },
        { 0, 0, (short) GameSystem.intToFixed(1), 0, 0, (short) GameSystem.intToFixed(1), -100, 600, (short) GameSystem.scaleDecimal(15, 1), -300, 900, (short) GameSystem.scaleDecimal(15, 1), -500, 600, (short) GameSystem.intToFixed(1), -600, -200, (short) GameSystem.intToFixed(1), -600, -800, (short) GameSystem.intToFixed(1), -600, -800, (short) GameSystem.intToFixed(1) },
        { 0, 0, (short) GameSystem.intToFixed(1), 0, 0, (short) GameSystem.scaleDecimal(8, 1), -600, -100, (short) GameSystem.scaleDecimal(12, 1), -900, -200, (short) GameSystem.scaleDecimal(12, 1), -600, -300, (short) GameSystem.scaleDecimal(12, 1), -200, -400, (short) GameSystem.scaleDecimal(12, 1), -100, -500, (short) GameSystem.scaleDecimal(15, 1), -200, -600, (short) GameSystem.scaleDecimal(12, 1), -600, -700, (short) GameSystem.scaleDecimal(13, 1), -900, -800, (short) GameSystem.scaleDecimal(13, 1), -900, -1200, (short) GameSystem.scaleDecimal(13, 1), -900, -1200, (short) GameSystem.scaleDecimal(13, 1) },
        { 0, 0, (short) GameSystem.intToFixed(1), 0, 0, (short) GameSystem.intToFixed(1), 0, 1200, (short) GameSystem.intToFixed(1), 0, 1200, (short) GameSystem.intToFixed(1) }
    };

    /**
     * Two resource slots, matching the loops in spawn, remove and updateAll.
     */
    public Sprite() { resourceHandles = new byte[2]; }

    /**
     * Must run before spawn or any lookup, since every pool method indexes these arrays.
     */
    public static final void initPool() {
        sprites = new Sprite[64];
        spriteUsed = new boolean[64];
        for (int i = 0; i < 64; i++) {
            sprites[i] = new Sprite();
            spriteUsed[i] = false;
        }
        nextSerial = 0;
    }

    /**
     * Afterwards every pool method fails on the null arrays until initPool runs again.
     */
    public static final void releasePool() {
        for (int i = 0; i < 64; i++)
            sprites[i] = null;
        sprites = null;
        spriteUsed = null;
    }

    /**
     * x and y are whole pixels, converted to fixed point; the sprite is fully reset, so no state
     * carries over from the slot's previous occupant.
     */
    public static final Sprite spawn(short type, int x, int y, byte kind, short tag, short owner) {
        int idx;
        boolean found = false;
        // State bit 0x10000000 makes this one spawn search from slot 63 downward, and the bit is
        // cleared so the next spawn searches upward again.
        if ((GameLevel.stateFlags & 0x10000000) != 0) {
            idx = 63;
            while (!found && idx >= 0) {
                if (!spriteUsed[idx])
                    found = true;
                else
                    idx--;
            }
            GameLevel.stateFlags &= 0xefffffff;
        } else {
            idx = 0;
            while (!found && idx < 64) {
                if (!spriteUsed[idx])
                    found = true;
                else
                    idx++;
            }
        }

        // With no free slot, idx ends at 64 or -1 and this array access throws.
        Sprite sprite = sprites[idx];
        sprite.type = type;
        sprite.groups = GameLevel.lookupPair(type);
        sprite.posX = GameSystem.intToFixed(x);
        sprite.posY = GameSystem.intToFixed(y);
        sprite.imageSlot = -1;
        sprite.frame = 0;
        sprite.kind = kind;
        sprite.spawnTick = GameLevel.frameTick;
        sprite.flags = 0;
        sprite.interact = 0;
        sprite.pointCount = 0;
        sprite.collideMask = 0;
        for (int i = 0; i < 8; i++) {
            sprite.offsets[i] = 0;
            sprite.points[i] = 0;
        }
        sprite.targetX = 0;
        sprite.targetY = 0;
        sprite.heading = 0;
        sprite.targetHeading = 0;
        sprite.turnSpeed = 0;
        sprite.speed = 0;
        sprite.targetSpeed = 0;
        sprite.accel = 0;
        sprite.angle = 0;
        sprite.targetIndex = -1;
        sprite.mode = 0;
        // serial is a short, so after 32767 spawns it wraps to negative values.
        sprite.serial = nextSerial++;
        sprite.owner = owner;
        for (int i = 0; i < 2; i++)
            sprite.resourceHandles[i] = -1;
        sprite.tag = tag;
        // imageGroup must be set before setAnim or draw, which both pass it to GameSystem.
        sprite.imageGroup = GameSystem.findActorIndex(type);
        // The event is keyed by kind and slot index, the same pair remove passes to dequeueEvent.
        GameSystem.enqueueEvent(kind, (byte)0, (byte)idx);
        spriteUsed[idx] = true;
        return sprite;
    }

    /**
     * An id of -1 leaves the slot as it was, so a previous handle is neither replaced nor
     * released.
     */
    public final void setResource(int slot, short id, short[] data) {
        if (id != -1)
            resourceHandles[slot] = Resources.createResource(id, data);
    }

    /**
     * Packs five values into a fresh array and hands it to setResource.
     */
    public final void setResourceValues(int slot, short id, short v0, short v1, short v2, short v3, short v4) {
        short[] data = new short[5];
        data[0] = v0;
        data[1] = v1;
        data[2] = v2;
        data[3] = v3;
        data[4] = v4;
        setResource(slot, id, data);
    }

    /**
     * Calls remove on every live sprite of this type, so their events and resources are released.
     */
    public static final void removeType(short type) {
        for (int i = 0; i < 64; i++) {
            if (spriteUsed[i] && sprites[i].type == type)
                sprites[i].remove();
        }
    }

    /**
     * Removes only sprites of this type whose owner equals this sprite's serial.
     */
    public final void removeOwned(short type) {
        for (int i = 0; i < 64; i++) {
            if (spriteUsed[i] && sprites[i].type == type && sprites[i].owner == serial)
                sprites[i].remove();
        }
    }

    /**
     * Looks the sprite up by identity among live slots; if it is already free nothing happens.
     * Both paths return null.
     */
    public final Sprite remove() {
        boolean found = false;
        int idx = 0;
        for (int i = 0; !found && i < 64; i++) {
            if (spriteUsed[i] && sprites[i] == this) {
                found = true;
                idx = i;
            }
        }
        if (found) {
            GameSystem.dequeueEvent(sprites[idx].kind, (byte)0, (byte)idx);
            for (int i = 0; i < 2; i++) {
                if (sprites[idx].resourceHandles[i] != -1)
                    Resources.releaseResource(sprites[idx].resourceHandles[i]);
            }
            // Freed last, so the event and resource release above still see the slot's data.
            spriteUsed[idx] = false;
            return null;
        }
        return null;
    }

    /**
     * Returns the live sprite with the lowest slot index carrying this tag, or null.
     */
    public static final Sprite findByTag(short tag) {
        for (int i = 0; i < 64; i++) {
            if (spriteUsed[i] && sprites[i].tag == tag)
                return sprites[i];
        }
        return null;
    }

    /**
     * frameDelay is speed times GameSystem.frameRate in fixed point; e.g. speed 2 and frameRate 3
     * give intToFixed(6). Mode 2 starts on the last frame with flag 1 set, other modes start on
     * frame 0 with it cleared.
     */
    public final void setAnim(short slot, byte mode, byte speed, short loops, boolean reverse) {
        imageSlot = slot;
        // A slot of -1 is stored but stops here, which turns off drawing and animation.
        if (imageSlot == -1) return;
        GameSystem.selectAnimState(imageGroup, imageSlot);
        frameCount = GameSystem.frameCount;
        frameDelay = (short)GameSystem.intToFixed(speed * GameSystem.frameRate);
        animMode = mode;
        loopCount = loops;
        if (mode == 2) {
            frame = (byte)(frameCount - 1);
            flags = (short)(flags | 1);
        } else {
            frame = 0;
            flags = (short)(flags & ~1);
        }
        if (reverse)
            flags = (short)(flags | 8192);
        else
            flags = (short)(flags & ~8192);
        frameTimer = 0;
    }

    /**
     * idx selects box 0 or 1; x2 and y2 are a size added to the first corner by updatePoints, not
     * an absolute corner.
     */
    public final void setOffsets(short idx, byte x1, byte y1, byte x2, byte y2) {
        int base = idx * 4;
        offsets[base++] = x1;
        offsets[base++] = y1;
        offsets[base++] = x2;
        offsets[base] = y2;
    }

    /**
     * Example: position (10, 20) with offsets (-4, -6, 8, 12) gives the box (6, 14) to (14, 26).
     */
    public final void updatePoints() {
        int base = 0;
        int px = GameSystem.fixedToInt(posX), py = GameSystem.fixedToInt(posY);
        for (int i = 0; i < pointCount; i++) {
            points[base] = (short)(px + offsets[base]);
            points[base + 1] = (short)(py + offsets[base + 1]);
            points[base + 2] = (short)(points[base] + offsets[base + 2]);
            points[base + 3] = (short)(points[base + 1] + offsets[base + 3]);
            base += 4;
        }
    }

    /**
     * Returns the angle to the closest sprite in groupMask that lies within range pixels and
     * strictly within tolerance degrees of the sprite's angle. The result is also left in targetFound
     * and nearestTarget. With no match, the sprite's own angle is returned and targetFound stays false.
     */
    public static final int findNearestAngle(Sprite sprite, int range, int tolerance, int groupMask) {
        // Distances are compared squared, and both tests are strict, so a target exactly at range
        // or exactly at tolerance is skipped.
        int bestDist = range * range, bestAngle = sprite.angle;
        targetFound = false;
        nearestTarget = null;
        for (int i = 0; i < 64; i++) {
            if (!spriteUsed[i]) continue;
            Sprite candidate = sprites[i];
            if ((candidate.groups & groupMask) != 0 && candidate != sprite) {
                int dx = candidate.posX - sprite.posX, dy = candidate.posY - sprite.posY;
                int angle = GameSystem.atan2Degrees(dx, dy);
                int angleDiff = Math.abs(angle - sprite.angle);
                // Folds the difference to the shorter way round: angles 350 and 10 differ by 340,
                // which becomes 20.
                if (angleDiff > 180) angleDiff = 360 - angleDiff;
                // The distance uses whole pixels, so sub-pixel differences are dropped before
                // squaring.
                int px = GameSystem.fixedToInt(dx), py = GameSystem.fixedToInt(dy);
                int dist = px * px + py * py;
                if (angleDiff < tolerance && dist < bestDist) {
                    bestDist = dist;
                    bestAngle = angle;
                    targetFound = true;
                    nearestTarget = candidate;
                }
            }
        }
        return bestAngle;
    }

    /**
     * Skips sprites with no image or flag 32, but still updates the on-screen bit and collision
     * boxes for every other sprite.
     */
    public final void draw(Graphics g) {
        if (imageSlot == -1 || (flags & 32) != 0) return;
        boolean flipH = (flags & 128) != 0;
        GameSystem.selectSpriteFrame(imageGroup, imageSlot, frame);
        // The masks read the part offsets as 0 to 255.
        int dx = 255 & GameSystem.partOffsetX, dy = 255 & GameSystem.partOffsetY;
        // Mirrors the source rectangle inside the flipped image: image width 64, dx 10 and part
        // width 16 give dx 38.
        if (flipH) {
            GameSystem.spriteSlot = GameSystem.imageFlipSlots[GameSystem.spriteSlot];
            dx = GameSystem.imageHandles[GameSystem.spriteSlot].getWidth() - dx - GameSystem.partWidth;
            dy = GameSystem.imageHandles[GameSystem.spriteSlot].getHeight() - dy - GameSystem.partHeight;
        }
        // The anchor is mirrored within the part in the same way.
        if (flipH) {
            GameSystem.partU = (byte)(GameSystem.partWidth - GameSystem.partU);
            GameSystem.partV = (byte)(GameSystem.partHeight - GameSystem.partV);
        }
        // Collision boxes are refreshed only here, so updateAll tests the positions from the last
        // draw.
        updatePoints();
        int x, y;
        if ((flags & 64) == 0) {
            x = GameSystem.fixedToInt(posX - TileMap.offsetX);
            y = GameSystem.fixedToInt(posY - TileMap.offsetY);
        } else {
            x = GameSystem.fixedToInt(posX);
            y = GameSystem.fixedToInt(posY);
        }
        // On screen means overlapping a 128-pixel square widened by the part size, so partly
        // visible sprites count.
        int minX = -GameSystem.partWidth, minY = -GameSystem.partHeight;
        int maxX = 128 + GameSystem.partWidth;
        int maxY = 128 + GameSystem.partHeight;
        if (x > minX && y > minY && x < maxX && y < maxY)
            flags |= 4;
        else
            flags &= ~4;
        // 2052 combines bit 4 (on screen) with bit 2048, so flagged sprites are drawn even off
        // screen.
        if ((flags & 2052) != 0) {
            GameSystem.drawImageRegion(g, x, y, GameSystem.spriteSlot, dx, dy, GameSystem.partWidth, GameSystem.partHeight, GameSystem.partU, GameSystem.partV, flipH);
            // The pulse ring is drawn only for type 0 while GameLevel state bit 4 is set.
            if (type == 0 && (GameLevel.stateFlags & 4) != 0)
                GameLevel.drawPulseRing(g, x, y, frame);
            if ((flags & 512) != 0)
                GameLevel.drawFadeCircles(g, this, x, y);
            if ((flags & 1024) != 0)
                GameLevel.drawTargetMarker(g, this, x, y);
        }
    }

    public static final void drawIndex(Graphics g, byte idx) {
        sprites[idx].draw(g);
    }

    /**
     * With flag 4096 a sprite that was off screen at its last draw skips both tests.
     */
    public final void updateCollision() {
        if ((flags & 4096) != 0 && (flags & 4) == 0) return;
        if ((interact & 2) != 0)
            checkSpriteHit();
        if ((interact & 4) != 0 && TileMap.collisionLayer != -1)
            checkTileHit();
    }

    /**
     * Tile indices come from integer division: with tileWidth 8, a box from x 6 to 14 covers
     * columns 0 and 1. Scanning stops after the first box that hits, and the result is flag 256.
     */
    public final void checkTileHit() {
        int base = 0;
        boolean hit = false;
        for (int i = 0; i < pointCount && !hit; i++) {
            int startCol = points[base] / TileMap.tileWidth, startRow = points[base + 1] / TileMap.tileHeight;
            int endCol = points[base + 2] / TileMap.tileWidth, endRow = points[base + 3] / TileMap.tileHeight;
            for (int col = startCol; col <= endCol; col++) {
                for (int row = startRow; row <= endRow; row++) {
                    int tile = TileMap.tileAt((byte)TileMap.collisionLayer, col, row);
                    // Tile 0 is skipped without a rectangle test.
                    if (tile != 0 && tileHit(col, row, tile, base))
                        hit = true;
                }
            }
            base += 4;
        }
        if (hit) flags |= 256;
    }

    /**
     * collisionRects holds five-byte records of an unsigned tile id and signed x1, y1, x2, y2
     * offsets from the tile's pixel origin; every record matching the id is tested against the box
     * at collBase.
     */
    public final boolean tileHit(int tileX, int tileY, int tileId, int collBase) {
        int base = 0;
        byte[] collision = TileMap.collisionRects;
        boolean hit = false;
        for (int i = 0; i < TileMap.collisionCount; i++) {
            if ((collision[base] & 255) == tileId) {
                int tx = tileX * TileMap.tileWidth, ty = tileY * TileMap.tileHeight;
                int tx1 = tx + collision[base + 1], ty1 = ty + collision[base + 2];
                int tx2 = tx + collision[base + 3], ty2 = ty + collision[base + 4];
                if (rectOverlap(points[collBase], points[collBase + 1], points[collBase + 2], points[collBase + 3], tx1, ty1, tx2, ty2))
                    hit = true;
            }
            base += 5;
        }
        return hit;
    }

    /**
     * Only this sprite's collideMask is checked, and a hit marks both sprites, so the other one
     * needs no matching mask. A pair where both test each other is visited twice with the same
     * result.
     */
    public final void checkSpriteHit() {
        for (int i = 0; i < 64; i++) {
            if (!spriteUsed[i]) continue;
            Sprite other = sprites[i];
            if (other.interact == 0 || this == other) continue;
            if ((other.groups & collideMask) != 0) {
                boolean hit = false;
                int baseA = 0;
                for (int a = 0; a < pointCount && !hit; a++) {
                    int baseB = 0;
                    for (int b = 0; b < other.pointCount && !hit; b++) {
                        hit = rectOverlap(points[baseA], points[baseA + 1], points[baseA + 2], points[baseA + 3],
                                        other.points[baseB], other.points[baseB + 1], other.points[baseB + 2], other.points[baseB + 3]);
                        baseB += 4;
                    }
                    baseA += 4;
                }
                if (hit) {
                    flags |= 8;
                    hitType = other.type;
                    hitGroups = other.groups;
                    hitExtra = other.extra;
                    other.flags |= 8;
                    other.hitType = type;
                    other.hitGroups = groups;
                    other.hitExtra = extra;
                }
            }
        }
    }

    /**
     * Edges are inclusive: a box ending at x 10 and one starting at x 10 overlap.
     */
    public static final boolean rectOverlap(int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2) {
        if (ax2 < bx1) return false;
        if (ax1 > bx2) return false;
        if (ay2 < by1) return false;
        if (ay1 > by2) return false;
        return true;
    }

    /**
     * Bits 8 and 256 are cleared for every sprite before any collision runs, so they only show
     * hits found this frame.
     */
    public static final void updateAll() {
        // Both values feed the frame timer; frameStep is the fixed-point value of 1.
        int half = GameSystem.scaleDecimal(5, 1), frameStep = GameSystem.intToFixed(1);
        updateCount = activeCount = processedCount = 0;
        for (int i = 0; i < 64; i++) {
            if (spriteUsed[i])
                sprites[i].flags &= ~0x108;
        }
        for (int i = 0; i < 64; i++) {
            if (spriteUsed[i])
                sprites[i].updateCollision();
        }
        for (int i = 0; i < 64; i++) {
            if (!spriteUsed[i]) continue;
            Sprite sprite = sprites[i];
            processedCount++;
            // Resources are skipped on the frame the sprite was spawned.
            if (sprite.spawnTick != GameLevel.frameTick) {
                for (int h = 0; h < 2; h++) {
                    if (sprite.resourceHandles[h] != -1)
                        Resources.applyResource(sprite.resourceHandles[h], sprite);
                }
            }
            sprite.heading = GameSystem.moveTowardWrapped(sprite.heading, sprite.targetHeading, GameSystem.fixedMultiply(sprite.turnSpeed, GameLevel.frameScale));
            // Speed moves toward targetSpeed and is clamped there: speed 2, target 5, accel 2
            // gives 4 and then 5.
            if (sprite.speed < sprite.targetSpeed) {
                sprite.speed += sprite.accel;
                if (sprite.speed > sprite.targetSpeed) sprite.speed = sprite.targetSpeed;
            } else {
                sprite.speed -= sprite.accel;
                if (sprite.speed < sprite.targetSpeed) sprite.speed = sprite.targetSpeed;
            }
            // Flag 16 lets GameSystem choose both the drawn angle and the frame from the heading.
            if ((sprite.flags & 16) != 0 && sprite.imageSlot != -1) {
                GameSystem.pickSpriteAngle(sprite.imageGroup, sprite.imageSlot, (short)GameSystem.fixedToInt(sprite.heading));
                sprite.angle = GameSystem.spriteAngle;
                sprite.frame = GameSystem.spriteFrameIndex;
            } else {
                sprite.angle = (short)GameSystem.fixedToInt(sprite.heading);
            }
            if (sprite.speed != 0) {
                // With angle 0, sin is 0 and the negated cosine is negative, so the sprite moves
                // toward smaller y.
                int sin = GameSystem.sinFixed(sprite.angle), cos = -GameSystem.cosFixed(sprite.angle);
                sprite.posX += GameSystem.fixedMultiply(sin, GameSystem.fixedMultiply(sprite.speed, GameLevel.frameScale));
                sprite.posY += GameSystem.fixedMultiply(cos, GameSystem.fixedMultiply(sprite.speed, GameLevel.frameScale));
            }
            if (sprite.imageSlot != -1 && sprite.animMode != 0) {
                // Flag 8192, set by setAnim's reverse argument, advances the timer by GameLevel.frameScale
                // plus one half per frame instead of one.
                if ((sprite.flags & 8192) != 0)
                    sprite.frameTimer += GameLevel.frameScale + half;
                else
                    sprite.frameTimer += frameStep;
                // A frameDelay of 0 stops frames from advancing even though the timer keeps
                // running.
                if (sprite.frameTimer >= sprite.frameDelay && sprite.frameDelay > 0) {
                    sprite.frameTimer = 0;
                    switch (sprite.animMode) {
                        case 1: sprite.advanceFrame(); break;
                        case 2: sprite.reverseFrame(); break;
                        case 3: sprite.pingPongFrame(); break;
                    }
                }
            }
            // Removal comes after the sprite's own update, so a sprite flagged 2 still took part
            // in this frame's collisions.
            if ((sprite.flags & 2) != 0)
                sprites[i].remove();
        }
    }

    /**
     * A loopCount of -1 repeats without end. With 3 frames and loopCount 2 the frames run
     * 0,1,2,0,1,2 and stop on 2 with animMode 0. A starting count of 0 becomes -1 at the first
     * wrap and then repeats.
     */
    public final void advanceFrame() {
        frame++;
        if (frame == frameCount) {
            if (loopCount != -1) loopCount--;
            if (loopCount == 0) {
                frame = (byte)(frameCount - 1);
                animMode = 0;
            } else {
                frame = 0;
            }
        }
    }

    /**
     * The mirror of advanceFrame: it counts down and, when the loops run out, stops on frame 0.
     */
    public final void reverseFrame() {
        frame--;
        if (frame < 0) {
            if (loopCount != -1) loopCount--;
            if (loopCount == 0) {
                frame = 0;
                animMode = 0;
            } else {
                frame = (byte)(frameCount - 1);
            }
        }
    }

    /**
     * Flag 1 means moving backward. Only the forward end decrements loopCount, and the end frames
     * are not repeated: with 4 frames the order is 0,1,2,3,2,1,0,1. With loopCount 1 it stops on
     * frame 3.
     */
    public final void pingPongFrame() {
        if ((flags & 1) == 1) {
            frame--;
            if (frame < 0) {
                if (loopCount == 0) {
                    frame = 0;
                    animMode = 0;
                } else {
                    frame = (byte)(frameCount > 1 ? 1 : 0);
                    flags = (short)(flags & ~1);
                }
            }
        } else {
            frame++;
            if (frame == frameCount) {
                if (loopCount != -1) loopCount--;
                if (loopCount == 0) {
                    frame = (byte)(frameCount - 1);
                    animMode = 0;
                } else {
                    frame = (byte)(frameCount > 1 ? frameCount - 2 : 0);
                    flags = (short)(flags | 1);
                }
            }
        }
    }

    /**
     * Rescales waypoint x and y from thousandths to a 128 range in place, truncating toward zero:
     * -446 gives -57. Step factors are left as they are, and a second call would shrink the
     * coordinates again.
     */
    public static final void scalePaths() {
        for (int i = 0; i < pathWaypoints.length; i++) {
            for (int j = 0; j < pathWaypoints[i].length; j += 3) {
                pathWaypoints[i][j] = (short)((pathWaypoints[i][j] * 128) / 1000);
                pathWaypoints[i][j + 1] = (short)((pathWaypoints[i][j + 1] * 128) / 1000);
            }
        }
    }

    /**
     * One offset per waypoint table, 14 in all; -1 marks a path whose coefficients are not yet
     * computed.
     */
    public static final void initPaths() {
        coefPacked = new int[512];
        coefOffsets = new short[14];
        coefIndex = 0;
        for (int i = 0; i < 14; i++)
            coefOffsets[i] = -1;
    }

    public static final void releasePaths() {
        coefPacked = null;
        coefOffsets = null;
    }

    /**
     * The path is relative to the sprite's current position. Coefficients are computed once per
     * path and then shared by every sprite that follows it.
     */
    public final void startPath(int pathNum, byte kind) {
        baseX = posX;
        baseY = posY;
        progress = 0;
        pathKind = kind;
        if (coefOffsets[pathNum] == -1) {
            coefOffsets[pathNum] = coefIndex;
            short[] waypoints = pathWaypoints[pathNum];
            // Segment i uses waypoints i to i+3, so a table of 5 waypoints yields 2 segments and
            // 16 coefficients. All X segments are stored first and then all Y segments, which
            // pathPoint relies on.
            int count = waypoints.length / 3, limit = count - 3;
            for (int dim = 0; dim <= 1; dim++) {
                int base = dim;
                for (int i = 0; i < limit; i++) {
                    int p0 = GameSystem.intToFixed(waypoints[base]);
                    int p1 = GameSystem.intToFixed(waypoints[base + 3]);
                    int p2 = GameSystem.intToFixed(waypoints[base + 6]);
                    int p3 = GameSystem.intToFixed(waypoints[base + 9]);
                    coefPacked[coefIndex++] = GameSystem.fixedMultiply(M0, p0) + GameSystem.fixedMultiply(M1, p1) + GameSystem.fixedMultiply(M2, p2) + GameSystem.fixedMultiply(M3, p3);
                    coefPacked[coefIndex++] = GameSystem.fixedMultiply(M4, p0) + GameSystem.fixedMultiply(M5, p1) + GameSystem.fixedMultiply(M6, p2) + GameSystem.fixedMultiply(M7, p3);
                    coefPacked[coefIndex++] = GameSystem.fixedMultiply(M8, p0) + GameSystem.fixedMultiply(M9, p1) + GameSystem.fixedMultiply(MA, p2) + GameSystem.fixedMultiply(MB, p3);
                    // The last coefficient equals p1, so each segment starts at its second control
                    // point; the doubled first waypoint makes segment 0 start at the origin.
                    coefPacked[coefIndex++] = GameSystem.fixedMultiply(MC, p0) + GameSystem.fixedMultiply(MD, p1) + GameSystem.fixedMultiply(ME, p2) + GameSystem.fixedMultiply(MF, p3);
                    base += 3;
                }
            }
        }
    }

    /**
     * The position comes from the current progress, the heading from a point two units further on,
     * and progress then advances by dt times the segment's step factor: dt 1.5 and step 1.0 add
     * 1.5.
     */
    public final void stepPath(int pathNum, int dt) {
        int curX = pathPoint(progress, pathNum, pathKind, true);
        int curY = pathPoint(progress, pathNum, pathKind, false);
        posX = baseX + curX;
        posY = baseY + curY;
        int nextProg = progress + GameSystem.intToFixed(2);
        if (nextProg < PROGRESS_END) {
            int nextX = pathPoint(nextProg, pathNum, pathKind, true);
            int nextY = pathPoint(nextProg, pathNum, pathKind, false);
            targetHeading = GameSystem.intToFixed(GameSystem.atan2Degrees(nextX - curX, nextY - curY));
            // targetHeading and heading are set together, so the turn has already reached its target.
            heading = targetHeading;
        }
        // pathStep comes from the last pathPoint call above. While nextProg < PROGRESS_END that is the
        // look-ahead point's segment; in the final stretch it is the current segment.
        progress += GameSystem.fixedMultiply(dt, pathStep);
        if (progress >= PROGRESS_END) progress = PROGRESS_END;
    }

    /**
     * True once stepPath has clamped progress to PROGRESS_END.
     */
    public final boolean pathDone() {
        return progress >= PROGRESS_END;
    }

    /**
     * Returns an offset from the path origin, not a world position. startPath must have cached
     * this path, or the -1 offset leads to a wrong index.
     */
    public static final int pathPoint(int progress, int pathNum, byte kind, boolean getX) {
        int count = pathWaypoints[pathNum].length / 3, limit = count - 3;
        int t = progress * limit;
        // progress runs from 0 to PROGRESS_END, so progress*limit/100 gives the segment number and the
        // remainder gives the fraction within it. With limit 4 and progress 60 (fixed), t is 240,
        // segment is 2 and frac is 0.4.
        int segment = GameSystem.fixedToInt(t / 100);
        int frac = (t % PROGRESS_END) / 100;
        // At progress == PROGRESS_END the segment would equal limit, one past the last cached segment, so
        // it is clamped.
        if (segment > limit - 1) segment = limit - 1;
        int idx = coefOffsets[pathNum] + (segment << 2);
        if (!getX) idx += (limit << 2);
        int a = coefPacked[idx], b = coefPacked[idx + 1];
        int c = coefPacked[idx + 2], d = coefPacked[idx + 3];
        // Negating all four coefficients mirrors the curve on that axis around the origin.
        if ((getX && kind == 1) || (!getX && kind == 2)) {
            a = -a; b = -b; c = -c; d = -d;
        }
        // The step factor belongs to the waypoint where this segment starts, the same one the
        // constant coefficient equals.
        pathStep = pathWaypoints[pathNum][(segment + 1) * 3 + 2];
        // Evaluates a*f^3 + b*f^2 + c*f + d in Horner form, with three fixed-point multiplies.
        return GameSystem.fixedMultiply(GameSystem.fixedMultiply(GameSystem.fixedMultiply(a, frac) + b, frac) + c, frac) + d;
    }
}
