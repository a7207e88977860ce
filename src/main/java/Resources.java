/*
 * Keeps each instance's interpreter state in parallel arrays indexed by the handle, so a handle is
 * only an index into used, code, pc, wait and the variable tables. load turns a file into a
 * short[][] program in the programs table. createResource binds a free handle to that shared
 * program and resets its state. applyResource then steps it once per frame, resolving arguments
 * through value and var and writing through setVar, field, call and level. A handle stays live
 * until releaseResource, even after its program has stopped.
 */
import java.util.Hashtable;
import java.util.Vector;

/**
 * The behaviour engine. A behaviour is a small program read from the resource database by load.
 * createResource makes an instance of it (a byte handle 0..127), and applyResource runs one frame
 * of that instance on a sprite, or with no sprite for the level controller. A program file is a
 * list of instructions with no header: an op byte, an argument count byte, then that many
 * little-endian shorts. An argument of -32768 + n reads variable n (byte vars 0..7, short vars
 * 8..15, the short vars starting as createResource's data). The ops are listed below; CALL runs a
 * native (a GameLevel routine or a Sprite call, see call), GET and PUT read and write a field
 * of the sprite (see field).
 */
public final class Resources {
    // Ops. Jump targets are instruction indices, counted from 0.
    private static final int YIELD = 0, WAIT = 1, JUMP = 2, JUMPEQ = 3, SET = 4, CALL = 5, REMOVE = 6, STOP = 7;
    /**
     * JUMPLT branches like JUMPEQ but on a signed less-than.
     */
    private static final int ADD = 8, AND = 9, GET = 10, PUT = 11, JUMPLT = 12;

    // Draw queue of each spawn kind. The identity table, so kind n is drawn from queue n.
    public static byte[] layerIds = { 0, 1, 2, 3, 4, 5, 6, 7 };

    // 64 sprites with one handle each plus the level controller need 65; a byte handle caps it at 128
    private static final int HANDLES = 128, VARS = 8;
    // An argument below -32752 names a variable: -32768 + n is variable n (byte vars 0..7, short
    // vars 8..15)
    private static final int VAR_REF = -32768;
    // Steps allowed in one frame, so a program that loops without a yield still ends its frame
    private static final int MAX_STEPS = 256;

    /**
     * Maps an Integer behaviour id to its program; every instance of that id shares the same
     * array, which the interpreter only reads.
     */
    private static Hashtable programs = new Hashtable();
    /**
     * Per-handle state: used marks a live handle, code holds its program or null, pc the next
     * instruction (-1 once stopped) and wait the frames still to skip.
     */
    private static boolean[] used = new boolean[HANDLES];
    private static short[][][] code = new short[HANDLES][][];
    private static int[] pc = new int[HANDLES], wait = new int[HANDLES];
    /**
     * Byte vars are variables 0..7 and short vars 8..15; writing byte var 0 also sets the sprite's
     * mode.
     */
    private static byte[][] byteVars = new byte[HANDLES][VARS];
    private static short[][] shortVars = new short[HANDLES][VARS];
    // Set when setByteParam writes byte var 0; the next run copies it into the sprite's mode
    private static boolean[] modeDirty = new boolean[HANDLES];
    /**
     * Where the next handle search begins; it can reach 128 after handle 127, which the modulo in
     * createResource wraps to 0.
     */
    private static int nextHandle;
    // The sprite made by the last spawn call; native 51 gives it its behaviour
    private static Sprite child;
    // Native arguments. Element 0 holds the native number, and arguments not given are 0.
    private static int[] args = new int[16];

    /**
     * Empties the behaviour table and the handle pool. Runs at the start of every level load,
     * restarts included.
     */
    public static final void reset() {
        programs = new Hashtable();
        // Only used and code are cleared; pc, wait and the variables are set again by
        // createResource when a handle is taken.
        for (int h = 0; h < HANDLES; h++) {
            used[h] = false;
            code[h] = null;
        }
        nextHandle = 0;
        // After a reset, native 51 needs a native 50 first, since child starts null.
        child = null;
    }

    /**
     * Drops every behaviour and instance on the way back to the menu.
     */
    public static final void release() {
        reset();
    }

    /**
     * Reads the named file and registers it as behaviour id; a second load of the same id
     * replaces the first. An unlisted or empty file registers nothing.
     */
    public static final void load(String name, short id) {
        byte[] data = GameSystem.readResource(name);
        // A null result returns before anything is registered, keeping any earlier program for
        // this id.
        if (data == null) return;
        int stream = GameSystem.openMemoryStream(data);
        Vector list = new Vector();
        // Each instruction takes 2 bytes plus 2 per argument, so the file length ends the loop.
        for (int n = 0; n < data.length; ) {
            byte op = GameSystem.readByte(stream);
            // The count byte is read unsigned, so an instruction carries 0..255 arguments; ins[0]
            // holds the op and ins[1..] the arguments.
            short[] ins = new short[1 + (GameSystem.readByte(stream) & 255)];
            ins[0] = op;
            for (int i = 1; i < ins.length; i++)
                ins[i] = GameSystem.readShort(stream);
            list.addElement(ins);
            // Advances by the instruction's size in bytes: ins.length is 1 + count, and doubled it
            // gives 2 + 2 * count, so an op with 3 arguments takes 8 bytes.
            n += ins.length << 1;
        }
        GameSystem.closeMemoryStream(stream);
        // An empty file gives a zero-length program, whose instances stop on their first frame.
        short[][] program = new short[list.size()][];
        list.copyInto(program);
        // A new Integer key still matches later lookups, since Hashtable compares keys by equals.
        programs.put(new Integer(id), program);
    }

    /**
     * Takes a free handle for an instance of behaviour id and copies data into its short vars
     * (null gives zeros). Runs no code: the first frame runs at the next applyResource. Returns
     * -1 only when all 128 handles are live. An id with no program still gets a handle, which
     * then does nothing.
     */
    public static final byte createResource(short id, short[] data) {
        // Tries each handle once, starting at nextHandle, so the search ends after 128 probes.
        for (int i = 0; i < HANDLES; i++) {
            // The search starts after the last handle given out, so a handle freed this frame is
            // not reused at once.
            int h = (nextHandle + i) % HANDLES;
            if (!used[h]) {
                used[h] = true;
                // Null when no program has this id; applyResource then returns at once for the
                // handle.
                code[h] = (short[][]) programs.get(new Integer(id));
                pc[h] = 0;
                wait[h] = 0;
                modeDirty[h] = false;
                for (int v = 0; v < VARS; v++) {
                    byteVars[h][v] = 0;
                    // Only the first eight values of data are used; a shorter array leaves the
                    // rest 0.
                    shortVars[h][v] = data != null && v < data.length ? data[v] : 0;
                }
                nextHandle = h + 1;
                // h is at most 127, so the byte cast keeps it non-negative.
                return (byte) h;
            }
        }
        return -1;
    }

    public static final void releaseResource(byte h) {
        // The -1 from a failed createResource is ignored; pc and the variables are left for
        // createResource to reset.
        if (h < 0) return;
        used[h] = false;
        code[h] = null;
    }

    /**
     * i must be 0..7; writing byte var 0 only flags the copy into mode, because no sprite is at
     * hand here.
     */
    public static final void setByteParam(byte h, int i, byte v) {
        if (h < 0) return;
        byteVars[h][i] = v;
        if (i == 0) modeDirty[h] = true;
    }

    /**
     * i must be 0..7 and names short var i, which programs read as variable 8 + i.
     */
    public static final void setShortParam(byte h, int i, short v) {
        if (h < 0) return;
        shortVars[h][i] = v;
    }

    /**
     * Runs instance h until it yields, waits, stops or removes its sprite. s is the instance's
     * sprite, or null for the level controller. A handle of -1 is ignored.
     */
    public static final void applyResource(byte h, Sprite s) {
        if (h < 0 || !used[h] || code[h] == null) return;
        // The pending mode copy runs before the wait test, so it lands even on a frame the
        // instance skips.
        if (modeDirty[h] && s != null) {
            s.mode = byteVars[h][0];
            modeDirty[h] = false;
        }
        // Example: WAIT 3 stores 2, the next two frames only count down to 0, and the third runs
        // on. WAIT 0 or WAIT 1 stores a value below 1, so the very next frame runs.
        if (wait[h] > 0) {
            wait[h]--;
            return;
        }
        // The loop also stops after MAX_STEPS steps with pc kept, so a long loop picks up where it
        // left off on the next frame.
        short[][] program = code[h];
        // Running past the last instruction, or a jump out of range, stops the instance as STOP does.
        // The used test ends the run when a native has released this very handle.
        for (int steps = 0; steps < MAX_STEPS && used[h] && pc[h] >= 0 && pc[h] < program.length; steps++) {
            // pc is advanced before the op runs, so a jump simply overwrites it.
            short[] ins = program[pc[h]++];
            switch (ins[0]) {
            case YIELD:
                return;
            case WAIT:
                // WAIT 1 is a yield; WAIT n resumes on the n-th frame after this one.
                wait[h] = value(h, ins, 1) - 1;
                return;
            case JUMP:
                // Jump targets are read raw, never as variables.
                pc[h] = ins[1];
                break;
            case JUMPEQ:
                // The first argument of JUMPEQ, JUMPLT, SET, ADD, AND and GET is a plain variable
                // number 0..15, not the -32768 + n form; only the compared or stored value goes
                // through value.
                if (var(h, ins[1]) == value(h, ins, 2)) pc[h] = ins[3];
                break;
            case JUMPLT:
                if (var(h, ins[1]) < value(h, ins, 2)) pc[h] = ins[3];
                break;
            case SET:
                setVar(h, s, ins[1], value(h, ins, 2));
                break;
            case ADD:
                // setVar truncates to the variable's width, so byte var 127 plus 1 becomes -128.
                setVar(h, s, ins[1], var(h, ins[1]) + value(h, ins, 2));
                break;
            case AND:
                setVar(h, s, ins[1], var(h, ins[1]) & value(h, ins, 2));
                break;
            case GET:
                // GET and PUT dereference s, so only an instance that has a sprite may use them.
                setVar(h, s, ins[1], field(s, ins[2], false, 0));
                break;
            case PUT:
                field(s, ins[1], true, value(h, ins, 2));
                break;
            case CALL:
                // args[0] gets the CALL's first argument, the native number, and args[1..15] get
                // the rest, with 0 where an argument is absent.
                for (int i = 0; i < args.length; i++)
                    args[i] = value(h, ins, i + 1);
                // Short var 7 (variable 15) receives the result, 0 for routines that return none.
                shortVars[h][7] = (short) call(s, args);
                break;
            case REMOVE:
                // Flag 2 makes Sprite.updateAll remove the sprite at the end of its update.
                if (s != null) s.flags |= 2;
                // pc -1 ends this run and every later one, but the handle stays in use until
                // releaseResource.
                pc[h] = -1;
                return;
            case STOP:
                pc[h] = -1;
                return;
            // An unknown op is skipped as a no-op.
            default:
                break;
            }
        }
    }

    private static int var(int h, int n) {
        // Variables 0..7 are byte vars, sign-extended to int; 8..15 are short vars.
        return n < VARS ? byteVars[h][n] : shortVars[h][n - VARS];
    }

    private static void setVar(int h, Sprite s, int n, int v) {
        if (n < VARS) {
            byteVars[h][n] = (byte) v;
            // Byte var 0 is the state other code reads as the sprite's mode.
            if (n == 0 && s != null) s.mode = (byte) v;
        } else {
            // Short vars keep the low 16 bits, so 40000 becomes -25536.
            shortVars[h][n - VARS] = (short) v;
        }
    }

    // Argument i of the instruction: a literal, or the variable it names. Missing arguments are 0.
    private static int value(int h, short[] ins, int i) {
        // Arguments past the instruction's count read 0, so a native can be called with fewer
        // arguments than it takes.
        if (i >= ins.length) return 0;
        int v = ins[i];
        // Values below -32752 are variable references, so -32758 gives variable 10, which is short
        // var 2; -32752 and above are literals.
        return v < VAR_REF + 2 * VARS ? var(h, v - VAR_REF) : v;
    }

    /**
     * Reads, and with set also writes, sprite field f. Positions are in pixels and angles in
     * degrees; speeds, accel and turnSpeed stay 8.8.
     */
    private static int field(Sprite s, int f, boolean set, int v) {
        switch (f) {
        // Positions go through intToFixed on write and fixedToInt on read, so a program sees whole
        // pixels.
        case 0: if (set) s.posX = GameSystem.intToFixed(v); return GameSystem.fixedToInt(s.posX);
        case 1: if (set) s.posY = GameSystem.intToFixed(v); return GameSystem.fixedToInt(s.posY);
        // Setting the heading also sets the turn target, so the sprite does not turn back.
        case 2: if (set) s.heading = s.targetHeading = GameSystem.intToFixed(v); return GameSystem.fixedToInt(s.heading);
        case 3: if (set) s.targetHeading = GameSystem.intToFixed(v); return GameSystem.fixedToInt(s.targetHeading);
        case 4: if (set) s.turnSpeed = v; return s.turnSpeed;
        case 5: if (set) s.speed = v; return s.speed;
        case 6: if (set) s.targetSpeed = v; return s.targetSpeed;
        case 7: if (set) s.accel = v; return s.accel;
        case 8: if (set) s.flags = (short) v; return s.flags;
        case 9: if (set) s.interact = (byte) v; return s.interact;
        case 10: if (set) s.collideMask = (short) v; return s.collideMask;
        case 11: if (set) s.pointCount = (byte) v; return s.pointCount;
        case 12: if (set) s.health = v; return s.health;
        case 13: if (set) s.mode = (byte) v; return s.mode;
        case 14: if (set) s.aiValue = v; return s.aiValue;
        case 15: if (set) s.aiCounter = v; return s.aiCounter;
        case 16: if (set) s.cooldown = v; return s.cooldown;
        case 17: if (set) s.delay = v; return s.delay;
        case 18: if (set) s.shotSpeed = v; return s.shotSpeed;
        case 19: if (set) s.baseSpeed = v; return s.baseSpeed;
        case 20: if (set) s.baseTurnSpeed = v; return s.baseTurnSpeed;
        case 21: if (set) s.weaponType = (byte) v; return s.weaponType;
        case 22: if (set) s.baseX = GameSystem.intToFixed(v); return GameSystem.fixedToInt(s.baseX);
        case 23: if (set) s.baseY = GameSystem.intToFixed(v); return GameSystem.fixedToInt(s.baseY);
        case 24: if (set) s.targetX = GameSystem.intToFixed(v); return GameSystem.fixedToInt(s.targetX);
        case 25: if (set) s.targetY = GameSystem.intToFixed(v); return GameSystem.fixedToInt(s.targetY);
        // type, hitType and hitGroups have no setter, so a PUT to them is ignored.
        case 26: return s.type;
        case 27: if (set) s.tag = (short) v; return s.tag;
        case 28: return s.hitType;
        case 29: if (set) s.frame = (byte) v; return s.frame;
        case 30: if (set) s.hitState = v; return s.hitState;
        case 31: if (set) s.hitTimer = v; return s.hitTimer;
        case 32: if (set) s.homeRadius = GameSystem.intToFixed(v); return GameSystem.fixedToInt(s.homeRadius);
        case 33: return s.hitGroups;
        }
        // Unknown field numbers read as 0 and ignore writes.
        return 0;
    }

    /**
     * Native a[0] with arguments a[1..]. Routines that take a Sprite get the running sprite, so
     * they must not be called from the level controller.
     */
    private static int call(Sprite s, int[] a) {
        switch (a[0]) {
        case 1: GameLevel.updatePlayer(s); break;
        case 2: GameLevel.attachTo(s, a[1]); break;
        case 3: GameLevel.updateFlagState(s, a[1]); break;
        case 4: GameLevel.linkToSprite(s, (short) a[1]); break;
        case 5: GameLevel.updateAim(s, (short) a[1]); break;
        case 6: GameLevel.decrementCount(a[1]); break;
        // These three read a[1..3] and may rewrite them; a is refilled for every call.
        case 7: GameLevel.updateTurn(s, a, a[4], a[5] != 0); break;
        case 8: GameLevel.updateRotation(s, a); break;
        case 9: GameLevel.spawnDebris(s, a); break;
        case 10: GameLevel.spawnRing(s, a); break;
        case 11: GameLevel.fireVolley(a[1] != 0, a[2], a[3], a[4]); break;
        case 12: GameLevel.emitSparks(s, a[1]); break;
        case 13: GameLevel.stopDrops(); break;
        case 14: GameLevel.blinkSprite(s, (short) a[1]); break;
        case 15: GameLevel.updateTargets(a[1], a[2]); break;
        case 16: GameLevel.updateStage(a[1]); break;
        case 17: GameLevel.updateBonusShots(a[1]); break;
        case 18: GameLevel.handleBarrierHit(s, a[1], a[2]); break;
        case 19: GameLevel.dismissFlagged(a[1]); break;
        case 20: GameLevel.applySpeedMod(a[1]); break;
        case 21: GameLevel.updateTargetFocus(); break;
        case 22: GameLevel.resetSpawnCounters(); break;
        case 23: GameLevel.wander(s, a[1], a[2], a[3]); break;
        case 24: GameLevel.jitterEntity(s); break;
        case 25: GameLevel.onEntityTouched(s); break;
        case 26: GameLevel.countKill((short) a[1]); break;
        case 27: GameLevel.registerSlotGroup((short) a[1], (short) a[2], (short) a[3], (short) a[4]); break;
        case 28: GameLevel.clearSlot(s); break;
        case 29: GameLevel.randomizeHeading(s, a[1]); break;
        case 30: GameLevel.steerTowardPlayer(s); break;
        case 31: GameLevel.applyStateFlags(s, a[1]); break;
        case 32: GameLevel.updateWander(s, a[1], a[2]); break;
        case 33: GameLevel.setupSpawn(s, a[1], a[2]); break;
        case 34: GameLevel.updateDrift(s, a[1]); break;
        case 35: GameLevel.updateSway(s, a[1]); break;
        case 36: GameLevel.updateChase(s, a[1], a[2], a[3]); break;
        case 37: GameLevel.updateTargeting(s, a[1]); break;
        case 38: GameLevel.fireAttack(s, a[1]); break;
        case 39: GameLevel.setText(GameSystem.textStrings[a[1]]); break;
        case 40: GameLevel.setFlag(); break;
        case 41: GameLevel.queuePopup(a[1], a[2]); break;
        case 42: GameLevel.setTargetSource((byte) a[1], (short) a[2], a[3], a[4]); break;
        case 43: GameLevel.hideEntity(s); break;
        case 44: GameLevel.markTargetHit(s, a[1]); break;
        // The shot starts at this sprite's position.
        case 45: GameLevel.spawnShot(a[1], a[2], s.posX, s.posY, a[3], a[4], a[5], a[6], a[7]); break;
        case 46: GameLevel.setScreen(a[1], a[2], a[3] != 0); break;
        // Sprite calls. A spawn is placed relative to this sprite and owned by it; from the level
        // controller the position is absolute and the owner is -1.
        case 50:
            // child keeps this sprite until the next spawn or reset, even across instances.
            child = Sprite.spawn((short) a[1], a[2] + (s == null ? 0 : GameSystem.fixedToInt(s.posX)),
                    a[3] + (s == null ? 0 : GameSystem.fixedToInt(s.posY)), layerIds[a[4]], (short) a[5], s == null ? -1 : s.serial);
            break;
        // Writes to the sprite from the last native 50, whichever instance made it.
        case 51: child.setResourceValues(a[1], (short) a[2], (short) a[3], (short) a[4], (short) a[5], (short) a[6], (short) a[7]); break;
        case 52: s.setAnim((short) a[1], (byte) a[2], (byte) a[3], (short) a[4], a[5] != 0); break;
        case 53: s.setOffsets((short) a[1], (byte) a[2], (byte) a[3], (byte) a[4], (byte) a[5]); break;
        case 54: s.startPath(a[1], (byte) a[2]); break;
        // The step is scaled by GameLevel.frameScale, as movement is.
        case 55: s.stepPath(a[1], GameSystem.fixedMultiply(a[2], GameLevel.frameScale)); break;
        // Returns 1 or 0 into variable 15, for JUMPEQ to test.
        case 56: return s.pathDone() ? 1 : 0;
        case 57: s.removeOwned((short) a[1]); break;
        // Moves by the 8.8 vector (a1, a2) per frame, scaled by GameLevel.frameScale as movement is.
        case 58:
            s.posX += GameSystem.fixedMultiply(a[1], GameLevel.frameScale);
            s.posY += GameSystem.fixedMultiply(a[2], GameLevel.frameScale);
            break;
        // Level values: set, read into $15, add
        case 60: level(a[1], true, a[2]); break;
        case 61: return level(a[1], false, 0);
        // Reads level value a1 and writes back the sum; the write truncates to the field's type,
        // as killCount does to a short.
        case 62: level(a[1], true, level(a[1], false, 0) + a[2]); break;
        // stateFlags bit a1: set, or read into $15 (bit 8 = 0x100 done, 15 = 0x8000 failed)
        case 63: GameLevel.stateFlags |= 1 << a[1]; break;
        // Shifts bit a1 down to bit 0, so with a1 8 it reads 1 when stateFlags holds 0x100.
        case 64: return (GameLevel.stateFlags >>> a[1]) & 1;
        }
        // Every native that breaks out, and any unknown number, leaves 0 in variable 15.
        return 0;
    }

    /**
     * Level value k, written when set: 0 pendingType, 1 debrisSpreadX, 2 debrisSpreadY, 3 maxScrollSpeed,
     * 4 bottomClamp, 5 score, 6 kills (killCount), 7 shots that hit (shotsHit), 8 levelTimer;
     * read only: 9 and 10 the camera's top-left x and y in pixels, 11 the live sprites counted in
     * the last Sprite.updateAll.
     */
    private static int level(int k, boolean set, int v) {
        switch (k) {
        case 0: if (set) GameLevel.pendingType = (byte) v; return GameLevel.pendingType;
        case 1: if (set) GameLevel.debrisSpreadX = v; return GameLevel.debrisSpreadX;
        case 2: if (set) GameLevel.debrisSpreadY = v; return GameLevel.debrisSpreadY;
        case 3: if (set) GameLevel.maxScrollSpeed = v; return GameLevel.maxScrollSpeed;
        case 4: if (set) GameLevel.bottomClamp = v; return GameLevel.bottomClamp;
        case 5: if (set) GameLevel.score = v; return GameLevel.score;
        case 6: if (set) GameLevel.killCount = (short) v; return GameLevel.killCount;
        case 7: if (set) GameLevel.shotsHit = (short) v; return GameLevel.shotsHit;
        case 8: if (set) GameLevel.levelTimer = v; return GameLevel.levelTimer;
        // The camera coordinates are 8.8, converted here to whole pixels.
        case 9: return GameSystem.fixedToInt(GameLevel.cameraX);
        case 10: return GameSystem.fixedToInt(GameLevel.cameraY);
        case 11: return Sprite.processedCount;
        // The fleet bar's scale, set before its first paint (the bar divides by it)
        case 12: if (set) GameLevel.barrierStart = GameLevel.barrierShown = v; return GameLevel.barrierStart;
        }
        // Unknown keys read 0, and writes to the read-only keys 9..11 are dropped.
        return 0;
    }
}
