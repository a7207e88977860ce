/*
 * Provides the game's shared static runtime. It covers byte-buffer streams over resources packed
 * into chunk files, level loading driven by a one-letter command file, actor animation tables
 * bound to a 32-slot image cache, eight draw queues, 8.8 fixed-point math with table trigonometry,
 * sound players with volume fades, settings and high scores kept in a record store, the text table
 * with line wrapping, and PNG palette swapping. All state sits in static fields, so the order of
 * calls matters: initTexts first, then initGame, then loadLevel for each level and
 * loadMenuResources to free level data again, with releaseGameData dropping everything. Readers
 * take a stream id from openMemoryStream and advance that stream's position. The resource reader
 * keeps a single open chunk stream, so only one resource can be loaded at a time.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameSystem {
    /**
     * Actor animation tables filled by loadSasffActors, and actorCount rows of them are valid. For
     * each state they hold its id, its image name, the image slot bound to it (-1 until an image
     * of that name is loaded), its frame rate, its frame count and its list of frame-record
     * numbers.
     */
    private static short actorCount;
    private static short[] actorIds;
    private static byte[] stateCounts;
    private static short[][] stateIds;
    private static String[][] stateSpriteNames;
    private static short[][] stateSpriteSlots;
    private static byte[][] stateFrameRates;
    private static byte[][] stateFrameTotals;
    private static byte[][][] stateFrameIndices;
    /**
     * These public fields are call outputs that callers read right after the call.
     * selectSpriteFrame sets spriteSlot and the part fields, selectAnimState sets frameRate and
     * frameCount, and pickSpriteAngle sets spriteSlot, spriteAngle and spriteFrameIndex.
     */
    public static short spriteSlot;
    public static byte partOffsetX;
    public static byte partOffsetY;
    public static byte partWidth;
    public static byte partHeight;
    public static byte partU;
    public static byte partV;
    public static byte frameRate;
    public static byte frameCount;
    public static short spriteAngle;
    public static byte spriteFrameIndex;
    // Angles (degrees) of the 16 sprite rotation steps
    private static short[] angleSteps = new short[]{0, 22, 45, 67, 90, 112, 135, 157, 180, 202, 225, 247, 270, 292, 315, 337};
    /**
     * Image cache of 32 parallel slots; a slot is in use while imageHandles holds an image. In
     * imageFlags, value 1 keeps a slot from being unloaded and value 2 marks the level images that
     * loadMenuResources unloads. imageFrameData holds the slot's 7-byte frame records, and
     * imageFlipSlots holds the slot of its transformed copy, or -1.
     */
    public static Image[] imageHandles;
    public static byte[] imageFlags;
    public static String[] imageNames;
    public static byte[] imageVariants;
    public static byte[][] imageFrameData;
    public static byte[] imageFlipSlots;
    /**
     * Eight draw queues sized by the level's 'M' command. Each entry is a kind byte plus a flag
     * byte: bit 0 sends drawing to TileMap instead of Sprite, and bit 1 marks the entry pending.
     * eventCounts holds each queue's used length, and pendingEventCount counts the marks made
     * since the queues were built.
     */
    private static byte[][] eventKinds;
    private static byte[][] eventFlags;
    public static byte[] eventCounts;
    public static byte[] eventCapacities;
    private static byte pendingEventCount;
    /**
     * Four in-memory read streams: streamBuffers holds each stream's bytes, streamPositions its
     * read offset, and bit i of streamMask says whether stream i is open.
     */
    public static int[] streamPositions;
    public static byte[][] streamBuffers;
    public static int streamMask;
    /**
     * Index of packed resources, with one row per database. It stores each database's chunk size
     * and, for each file, its name, size, first chunk id and byte offset inside that chunk.
     * findResourceFile sets resourceDbIndex and resourceFileIndex, while resourceStream,
     * resourceChunkId and resourceSkipBytes describe the chunk open during seekResource and
     * loadResource.
     */
    private static int[] resourceChunkSizes;
    private static short[] resourceFileCounts;
    private static String[][] resourceFilenames;
    private static int[][] resourceFileSizes;
    private static byte[][] resourceChunkIds;
    private static short[][] resourceChunkOffsets;
    private static int resourceDbCount;
    private static int resourceDbIndex;
    private static int resourceFileIndex;
    private static InputStream resourceStream;
    private static int resourceChunkId;
    private static short resourceSkipBytes;
    // Arctangent lookup in degrees, indexed by the slope bucket computed in atan2Degrees
    private static byte[] angleTable = new byte[]{0, 3, 7, 10, 14, 17, 20, 23, 26, 29, 32, 34, 36, 39, 41, 43, 45, 49, 53, 57, 60, 62, 64, 66, 68, 69, 70, 71, 72, 73, 74, 75, 75, 78, 80, 81, 82, 83, 84, 84, 85, 85, 85, 86, 86, 86, 86, 86};
    // Quarter-wave sine and cosine in 8.8 fixed point, 32 steps over 90 degrees
    private static short[] sinTable = new short[]{0, 12, 25, 38, 51, 64, 76, 88, 100, 112, 124, 135, 146, 156, 166, 176, 185, 194, 202, 210, 217, 223, 229, 235, 240, 244, 247, 250, 253, 254, 255, 256};
    private static short[] cosTable = new short[]{256, 255, 254, 253, 250, 247, 244, 240, 235, 229, 223, 217, 210, 202, 194, 185, 176, 166, 156, 146, 135, 124, 112, 100, 88, 76, 64, 51, 38, 25, 12, 0};
    /**
     * Slope thresholds for atan2Degrees in 8.8: 1.0 (256), 3.0 (768) and 4.0 (1024). atanScale,
     * 16.0 (4096), spreads a slope range over sixteen table entries.
     */
    private static int atanLimitA = intToFixed(1);
    private static int atanLimitB = intToFixed(3);
    private static int atanLimitC = intToFixed(4);
    private static int atanScale = intToFixed(16);
    /**
     * Shared font from initFont; fontLineHeight is its line height plus 2 and is also written back
     * as the font's line spacing.
     */
    public static TextRenderer font;
    public static int fontLineHeight;
    /**
     * Sound tables from platform.bin. soundIndexTable maps game sound ids to entries of
     * soundNames, and soundTypes holds two bytes per sound. soundPlayers, soundTargetVolumes and
     * soundFadeSteps are indexed like soundNames, and playingSound and queuedSound hold soundNames
     * indexes or -1.
     */
    public static String[] soundNames;
    public static byte[] soundIndexTable;
    public static byte[] soundTypes;
    public static Player[] soundPlayers;
    public static int playingSound;
    public static int[] soundTargetVolumes;
    public static int[] soundFadeSteps;
    public static int queuedSound;
    /**
     * Settings persisted by saveSettings; resetSettings gives them defaults before loadSettings
     * overwrites them from the stored record.
     */
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static byte stageLevel;
    public static boolean stage20Cleared;
    public static boolean stage10Cleared;
    public static boolean bonusUnlocked;
    public static boolean[] unlockedLevels;
    public static String playerName;
    /**
     * Default high-score table, best first; only the first six rows are compared by
     * submitHighScore and written to or read from the settings record.
     */
    public static String[] highScoreNames = new String[]{"ACE", "NOVA", "BLAZE", "ZAP", "STORM", "RAVEN", "JET", "ORBIT"};
    public static int[] rankIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
    public static int[] highScores = new int[]{50000, 45000, 40000, 35000, 30000, 25000, 20000, 15000};
    public static String[] textStrings;
    /**
     * Digit strip loaded by loadNumbersImage: its height is split into 11 equal cells, each
     * digitWidth by digitHeight.
     */
    private static Image digitsImage;
    private static int digitWidth;
    private static int digitHeight;
    /**
     * PNG palette state. crcTable exists only while applyPalette runs. validatePng records the
     * PLTE chunk's data offset, byte length and entry count for use by setPaletteEntry and
     * writeChunkCrc.
     */
    private static int[] crcTable;
    private static int paletteOffset;
    private static int paletteSize;
    private static int paletteCount;

    /**
     * Must run before initGame, whose wrapping of textStrings needs both the strings and the font.
     */
    public static final void initTexts() {
        loadStrings();
        initFont();
    }

    /**
     * Each finished step bumps GameLevel.loadStepsDone, twelve times in all, for the loading
     * display. Memory streams and the resource index must exist before loadPlatformConfig reads
     * platform.bin, and that file supplies the soundNames initSound needs. resetSettings allocates
     * unlockedLevels before loadSettings fills it, and saveSettings then writes the record back,
     * creating it on the first run.
     */
    public static final void initGame() {
        System.out.println("initGameSystem Method In");
        initMemoryStreams();
        GameLevel.loadStepsDone++;
        initResourceDatabase();
        GameLevel.loadStepsDone++;
        loadPlatformConfig();
        GameLevel.loadStepsDone++;
        GameView.resetKeyState();
        GameLevel.loadStepsDone++;
        allocImageSlots();
        GameLevel.loadStepsDone++;
        loadNumbersImage();
        GameLevel.loadStepsDone++;
        initSound();
        GameLevel.loadStepsDone++;
        resetSettings();
        GameLevel.loadStepsDone++;
        loadSettings();
        GameLevel.loadStepsDone++;
        saveSettings();
        GameLevel.loadStepsDone++;
        Sprite.scalePaths();
        GameLevel.loadStepsDone++;
        // Pre-wraps fixed text entries to the given widths by inserting '|' breaks, so drawing
        // code can split on '|' without measuring. The numbers are positions in the list built by
        // loadStrings.
        textStrings[9] = wrapText(textStrings[9], font, 118);
        for (int i = 173; i <= 195; i++) {
            textStrings[i] = wrapText(textStrings[i], font, 85);
        }
        textStrings[2] = wrapText(textStrings[2], font, 118);
        textStrings[197] = wrapText(textStrings[197], font, 85);
        textStrings[198] = wrapText(textStrings[198], font, 85);
        textStrings[199] = wrapText(textStrings[199], font, 85);
        textStrings[200] = wrapText(textStrings[200], font, 85);
        textStrings[201] = wrapText(textStrings[201], font, 85);
        for (int i = 209; i <= 232; i++) {
            textStrings[i] = wrapText(textStrings[i], font, 85);
        }
        for (int i = 233; i <= 255; i++) {
            textStrings[i] = wrapText(textStrings[i], font, 85);
        }
        for (int i = 150; i <= 172; i++) {
            textStrings[i] = wrapText(textStrings[i], font, 114);
        }
        textStrings[10] = wrapText(textStrings[10], font, 85);
        textStrings[23] = wrapText(textStrings[23], font, 118);
        textStrings[24] = wrapText(textStrings[24], font, 118);
        textStrings[19] = wrapText(textStrings[19], font, 85);
        textStrings[16] = wrapText(textStrings[16], font, 118);
        textStrings[17] = wrapText(textStrings[17], font, 85);
        textStrings[26] = wrapText(textStrings[26], font, 96);
        textStrings[206] = wrapText(textStrings[206], font, 96);
        textStrings[40] = wrapText(textStrings[40], font, 118);
        textStrings[41] = wrapText(textStrings[41], font, 118);
        System.gc();
        GameLevel.loadStepsDone++;
        System.out.println("initGameSystem Method Out");
    }

    /**
     * Drops everything initGame and initTexts built. freeImageSlots discards the whole slot table,
     * including slots that unloadImage would keep because of flag value 1.
     */
    public static final void releaseGameData() {
        releaseMemoryStreams();
        releaseResourceDatabase();
        freeImageSlots();
        releaseFont();
        releaseNumbersImage();
        releaseSounds();
        releaseStrings();
        System.gc();
    }

    /**
     * platform.bin is read in this order: a screen width byte and a screen height byte, then a
     * count and that many sound-lookup bytes. After those come a sound count and, for each sound,
     * a zero-terminated file name and one more byte.
     */
    public static final void loadPlatformConfig() {
        int streamId = openMemoryStream(readResource("platform.bin"));
        TileMap.screenWidth = readByte(streamId);
        TileMap.screenHeight = readByte(streamId);
        System.out.println("Width:" + TileMap.screenWidth + "Height:" + TileMap.screenHeight);
        byte noEntries = readByte(streamId);
        System.out.println("noEntries:" + noEntries);
        soundIndexTable = new byte[noEntries];
        for (int i = 0; i < noEntries; i++) {
            soundIndexTable[i] = readByte(streamId);
            System.out.println("s_soundLookupTable[" + i + "]:" + soundIndexTable[i]);
        }
        byte noSounds = readByte(streamId);
        soundNames = new String[noSounds];
        // Two bytes per sound. Index 2i gets the format chosen from the name's ending (0 for .mid,
        // 1 for .wav, 2 for .ott), and 2i+1 gets the byte stored after the name. Sound 3 uses
        // bytes 6 and 7, and a name with none of these endings keeps format 0.
        soundTypes = new byte[noSounds << 1];
        for (int i = 0; i < noSounds; i++) {
            soundNames[i] = readString(streamId);
            System.out.println("sound:" + soundNames[i]);
            soundTypes[(i << 1) + 1] = readByte(streamId);
            if (soundNames[i].endsWith(".mid")) {
                soundTypes[i << 1] = 0;
            }
            if (soundNames[i].endsWith(".wav")) {
                soundTypes[i << 1] = 1;
            }
            if (soundNames[i].endsWith(".ott")) {
                soundTypes[i << 1] = 2;
            }
        }
        closeMemoryStream(streamId);
    }

    /**
     * Opens "levRes<level>.bin", or "levRes<level><letter>.bin" when subLevel > 0, with letter
     * 'a' + subLevel.
     * loadLevel(3, 2) reads "levRes3c.bin", and loadLevel(3, 0) reads "levRes3.bin".
     */
    public static final void loadLevel(int level, int subLevel) {
        StringBuffer fileName = new StringBuffer();
        // Collects the actor ids of 'A' commands, at most 32, for the 'F' command. For those
        // actors to be loaded, the 'A' lines must come before 'F'.
        int requestedCount = 0;
        char suffix = (char) (97 + subLevel);
        boolean reading = true;
        short scriptId = 0;
        System.gc();
        short[] requestedIds = new short[32];
        // Clears the previous level's resources and drop state before the new file is parsed.
        Resources.reset();
        GameLevel.stopDrops();
        fileName.append("levRes");
        fileName.append(level);
        if (subLevel > 0) {
            fileName.append(suffix);
        }
        fileName.append(".bin");
        // This stream stays open through the whole parse, so loaders called from the commands
        // below have only three memory-stream slots left.
        int streamId = openMemoryStream(readResource(fileName.toString()));
        // The level file is a sequence of one-letter commands ended by 'E'
        do {
            // Java evaluates arguments left to right, so a command's fields lie in the file in
            // call order. 'B' holds two strings then a byte, and 'S' a string then a short. A
            // letter not listed here consumes only that one byte.
            switch (readChar(streamId)) {
                case 'A':
                    requestedIds[requestedCount++] = readShort(streamId);
                    break;
                case 'B':
                    TileMap.loadLayer(readString(streamId), readString(streamId), readByte(streamId));
                    break;
                case 'C':
                    TileMap.loadLayer(readString(streamId), null, 0);
                    break;
                case 'D':
                    GameLevel.rollDropTable(streamId);
                    break;
                case 'E':
                    reading = false;
                    break;
                case 'F':
                    loadSasffActors(requestedIds, requestedCount);
                    break;
                // 'I' fields are the image name, a flip byte where 1 requests the transformed
                // copy, and then the palette variant byte. Actor states are bound to the image
                // only if the 'F' command has already run.
                case 'I': {
                    String imageName = readString(streamId);
                    boolean flip = readByte(streamId) == 1;
                    loadImageSlot(imageName, readByte(streamId), flip);
                    break;
                }
                case 'L':
                    TileMap.selectLayer(readByte(streamId));
                    break;
                case 'M':
                    initEventQueues(streamId);
                    break;
                case 'R':
                    GameLevel.loadStepTotal = readByte(streamId);
                    break;
                case 'S':
                    Resources.load(readString(streamId), readShort(streamId));
                    break;
                case 'T':
                    scriptId = readShort(streamId);
                    break;
                case 'V':
                    GameLevel.levelSpeed = readShort(streamId);
                    break;
                case 'X':
                    TileMap.levelFlag = readByte(streamId) == 1;
                    break;
            }
            // Every command, 'E' included, counts as one load step.
            GameLevel.loadStepsDone++;
            System.gc();
        } while (reading);
        closeMemoryStream(streamId);
        // Post-parse setup runs in a fixed order. Tiles are finished, sprite pools and paths are
        // built, and the level script is created from the 'T' id (0 when the file has none). HUD,
        // level state, frame history and slot table follow.
        TileMap.finishLoading();
        System.gc();
        Sprite.initPool();
        System.gc();
        Sprite.initPaths();
        System.gc();
        GameLevel.levelScript = Resources.createResource(scriptId, null);
        System.gc();
        GameLevel.loadHud();
        System.gc();
        GameLevel.reset();
        System.gc();
        GameLevel.pickupHintsShown = 0;
        GameLevel.stateFlags = 0;
        GameLevel.setupLevel();
        System.gc();
        GameLevel.initFrameHistory();
        System.gc();
        GameLevel.initSlotTable();
        GameLevel.player = null;
        // The level clock starts only after all loading and setup; pause totals and shot and kill
        // counters start at zero, and levelStartScore keeps the score carried into the level.
        GameLevel.startTime = System.currentTimeMillis();
        GameLevel.pauseElapsed = 0L;
        GameLevel.pausedDuration = 0L;
        GameLevel.shotsHit = 0;
        GameLevel.shotsFired = 0;
        GameLevel.killCount = 0;
        GameLevel.enemyTotal = 0;
        GameLevel.levelStartScore = GameLevel.score;
        System.gc();
    }

    /**
     * Undoes loadLevel before the menu. Only images flagged with value 2 are unloaded, so images
     * loaded with other flags stay in their slots.
     */
    public static final void loadMenuResources() {
        releaseEventQueues();
        Resources.release();
        TileMap.releaseMap();
        unloadImagesByFlag((byte) 2);
        clearActorData();
        TileMap.releaseTiles();
        Sprite.releasePool();
        Sprite.releasePaths();
        GameLevel.unloadHud();
        GameLevel.releaseLevelData();
        GameLevel.clearFrameHistory();
        GameLevel.releaseSlotTable();
        System.gc();
    }

    // Reads the animation states of the actors listed in requestedIds from sasff.bin; other actors are skipped
    private static void loadSasffActors(short[] requestedIds, int requestedCount) {
        // sasff.bin starts with a short entry count. Each actor then has a short id and a
        // state-count byte. Each state has a short id, a zero-terminated image name, a frame-rate
        // byte, a frame-count byte and that many frame-record bytes.
        int streamId = openMemoryStream(readResource("sasff.bin"));
        // Rows are filled compactly in file order, so row k is the k-th requested actor found in
        // the file, not entry k of requestedIds; findActorIndex maps an id to its row.
        actorCount = 0;
        short entry = 0;
        short entryCount = readShort(streamId);
        System.out.println("noSasffFileEntries:" + entryCount);
        actorIds = new short[requestedCount];
        stateCounts = new byte[requestedCount];
        stateIds = new short[requestedCount][];
        stateSpriteNames = new String[requestedCount][];
        stateSpriteSlots = new short[requestedCount][];
        stateFrameRates = new byte[requestedCount][];
        stateFrameTotals = new byte[requestedCount][];
        stateFrameIndices = new byte[requestedCount][][];
        while (entry < entryCount) {
            short actorId = readShort(streamId);
            System.out.println("thisActorNumber:" + actorId);
            short index = 0;
            boolean requested = false;
            while (index < requestedCount && !requested) {
                if (requestedIds[index] == actorId) {
                    requested = true;
                } else {
                    index = (short) (index + 1);
                }
            }
            // The state count is read for every actor, because unrequested actors must still be
            // skipped field by field to reach the next entry.
            byte stateTotal = readByte(streamId);
            System.out.println("noSpriteStates:" + stateTotal);
            if (requested) {
                actorIds[actorCount] = actorId;
                stateCounts[actorCount] = stateTotal;
                stateIds[actorCount] = new short[stateTotal];
                stateSpriteNames[actorCount] = new String[stateTotal];
                stateSpriteSlots[actorCount] = new short[stateTotal];
                stateFrameRates[actorCount] = new byte[stateTotal];
                stateFrameTotals[actorCount] = new byte[stateTotal];
                stateFrameIndices[actorCount] = new byte[stateTotal][];
                for (int state = 0; state < stateTotal; state++) {
                    stateIds[actorCount][state] = readShort(streamId);
                    stateSpriteNames[actorCount][state] = readString(streamId);
                    // -1 means no image is bound yet; loadImageSlot fills it in through
                    // setSpriteSlot.
                    stateSpriteSlots[actorCount][state] = -1;
                    stateFrameRates[actorCount][state] = readByte(streamId);
                    stateFrameTotals[actorCount][state] = readByte(streamId);
                    stateFrameIndices[actorCount][state] = new byte[stateFrameTotals[actorCount][state]];
                    System.out.println("animation State no:" + stateIds[actorCount][state] + "||" + "Sprite png filename:" + stateSpriteNames[actorCount][state] + "||" + "framerate:" + stateFrameRates[actorCount][state] + "||" + "No antion frames:" + stateFrameTotals[actorCount][state]);
                    for (int frame = 0; frame < stateFrameTotals[actorCount][state]; frame++) {
                        stateFrameIndices[actorCount][state][frame] = readByte(streamId);
                        System.out.println("____stateFrames:" + stateFrameIndices[actorCount][state][frame]);
                    }
                }
                actorCount = (short) (actorCount + 1);
            } else {
                // Reads and discards every field of an unrequested actor so the stream stays
                // aligned on the next entry.
                for (int state = 0; state < stateTotal; state++) {
                    readShort(streamId);
                    readString(streamId);
                    readByte(streamId);
                    byte frameTotal = readByte(streamId);
                    for (int frame = 0; frame < frameTotal; frame++) {
                        readByte(streamId);
                    }
                }
            }
            entry = (short) (entry + 1);
        }
        closeMemoryStream(streamId);
    }

    private static void clearActorData() {
        actorIds = null;
        stateCounts = null;
        stateIds = null;
        stateSpriteNames = null;
        stateSpriteSlots = null;
        stateFrameRates = null;
        stateFrameTotals = null;
        stateFrameIndices = null;
    }

    /**
     * Binds every state of every loaded actor whose image name equals imageName, so several actors
     * can share one cached image.
     */
    private static void setSpriteSlot(String imageName, short slot) {
        for (int i = 0; i < actorCount; i++) {
            for (int j = 0; j < stateCounts[i]; j++) {
                if (imageName.compareTo(stateSpriteNames[i][j]) == 0) {
                    stateSpriteSlots[i][j] = slot;
                }
            }
        }
    }

    /**
     * Unbinds every state pointing at the slot, so that after unloading, selectSpriteFrame and
     * pickSpriteAngle see -1 instead of a stale slot.
     */
    private static void clearSpriteSlot(short slot) {
        for (int i = 0; i < actorCount; i++) {
            for (int j = 0; j < stateCounts[i]; j++) {
                if (stateSpriteSlots[i][j] == slot) {
                    stateSpriteSlots[i][j] = -1;
                }
            }
        }
    }

    /**
     * Linear search of the loaded rows, returning the row or -1. The other lookups index
     * stateCounts directly, so they need a row from here that is not -1.
     */
    public static final short findActorIndex(short actorId) {
        short index = 0;
        boolean found = false;
        while (!found) {
            if (index >= actorCount) {
                break;
            } else if (actorIds[index] == actorId) {
                found = true;
            } else {
                index = (short) (index + 1);
            }
        }
        if (found) {
            return index;
        }
        return -1;
    }

    /**
     * If the actor has no state with this id, frameRate and frameCount keep the values from the
     * previous call.
     */
    public static final void selectAnimState(short actorIndex, short stateId) {
        short state;
        boolean found = false;
        short index = 0;
        byte stateTotal = stateCounts[actorIndex];
        short[] ids = stateIds[actorIndex];
        while (!found) {
            if (index >= stateTotal) {
                break;
            } else if (ids[index] == stateId) {
                found = true;
            } else {
                index = (short) (index + 1);
            }
        }
        if (found) {
            state = index;
        } else {
            return;
        }
        frameRate = stateFrameRates[actorIndex][state];
        frameCount = stateFrameTotals[actorIndex][state];
    }

    // Picks the frame whose rotation step is closest to the given angle
    public static final void pickSpriteAngle(short actorIndex, short stateId, short angle) {
        // When the state is missing nothing changes. When its image is not loaded, only spriteSlot
        // changes, to -1, and spriteAngle and spriteFrameIndex keep their old values.
        short state;
        boolean found = false;
        short index = 0;
        byte bestFrame = 0;
        short bestAngle = 0;
        byte stateTotal = stateCounts[actorIndex];
        short[] ids = stateIds[actorIndex];
        while (!found) {
            if (index >= stateTotal) {
                break;
            } else if (ids[index] == stateId) {
                found = true;
            } else {
                index = (short) (index + 1);
            }
        }
        if (found) {
            state = index;
        } else {
            return;
        }
        spriteSlot = stateSpriteSlots[actorIndex][state];
        if (spriteSlot == -1) {
            return;
        }
        // Scans the first frameTotal 7-byte records of the image in record order, not through
        // stateFrameIndices, reading byte 6 as an index into angleSteps. The strict comparison
        // keeps the earlier frame on a tie, and differences ignore wraparound. For angle 100 the
        // steps 90 and 112 differ by 10 and 12, so 90 is chosen; for angle 350, step 337 beats
        // step 0.
        int recordOffset = 0;
        byte frameTotal = stateFrameTotals[actorIndex][state];
        // 999 is larger than any difference between two angles in 0..359, so the first frame
        // examined always becomes the best so far.
        int bestDiff = 999;
        int next = 0;
        while (true) {
            byte frame = (byte) next;
            if (frame < frameTotal) {
                int stepAngle = angleSteps[imageFrameData[spriteSlot][recordOffset + 6]];
                if (Math.abs(angle - stepAngle) < bestDiff) {
                    bestDiff = Math.abs(angle - stepAngle);
                    bestAngle = (short) stepAngle;
                    bestFrame = frame;
                }
                recordOffset += 7;
                next = frame + 1;
            } else {
                spriteAngle = bestAngle;
                spriteFrameIndex = bestFrame;
                return;
            }
        }
    }

    /**
     * Unlike the other lookups, a missing state sets spriteSlot to -1 so callers can skip drawing.
     * When the image is unbound, spriteSlot is -1 and the part fields keep their old values.
     */
    public static final void selectSpriteFrame(short actorIndex, short stateId, byte frame) {
        short state;
        boolean found = false;
        short index = 0;
        byte stateTotal = stateCounts[actorIndex];
        short[] ids = stateIds[actorIndex];
        while (!found) {
            if (index >= stateTotal) {
                break;
            } else if (ids[index] == stateId) {
                found = true;
            } else {
                index = (short) (index + 1);
            }
        }
        if (found) {
            state = index;
        } else {
            spriteSlot = -1;
            return;
        }
        spriteSlot = stateSpriteSlots[actorIndex][state];
        if (spriteSlot == -1) {
            return;
        }
        // frame is the frame number within the state, mapped through the state's index list to a
        // record. Record 3 starts at byte 21.
        short record = stateFrameIndices[actorIndex][state][frame];
        // Each frame record is 7 bytes long
        short recordOffset = (short) (record * 7);
        // Record bytes 0 to 5 are the draw offset x and y, the width and height, and the source u
        // and v in the image. Byte 6 is the rotation step that pickSpriteAngle reads.
        partOffsetX = imageFrameData[spriteSlot][recordOffset];
        partOffsetY = imageFrameData[spriteSlot][recordOffset + 1];
        partWidth = imageFrameData[spriteSlot][recordOffset + 2];
        partHeight = imageFrameData[spriteSlot][recordOffset + 3];
        partU = imageFrameData[spriteSlot][recordOffset + 4];
        partV = imageFrameData[spriteSlot][recordOffset + 5];
    }

    /**
     * Allocates the 32-slot cache; it must exist before any loadImageSlot or unloadImagesByFlag
     * call.
     */
    public static final void allocImageSlots() {
        imageHandles = new Image[32];
        imageFlags = new byte[32];
        imageNames = new String[32];
        imageVariants = new byte[32];
        imageFrameData = new byte[32][];
        imageFlipSlots = new byte[32];
    }

    public static final void freeImageSlots() {
        imageHandles = null;
        imageFlags = null;
        imageNames = null;
        imageVariants = null;
        imageFrameData = null;
        imageFlipSlots = null;
    }

    /**
     * Reuses the slot that already holds this name and variant; otherwise it loads into the first
     * empty slot with flag 2, so loadMenuResources will unload it. In both cases the states using
     * this image are rebound, the transformed copy is made if asked for and not yet cached, and
     * the main slot number is returned.
     */
    public static final int loadImageSlot(String imageName, int variant, boolean flip) {
        int slot = findImageSlot(imageName, variant);
        if (slot == -1) {
            slot = findFreeImageSlot();
            imageHandles[slot] = loadImageWithPalette(imageName, variant);
            // The ".fr" frame file of the image is kept in imageFrameData: 7-byte records per
            // frame.
            imageFrameData[slot] = loadFrameFile(imageName);
            imageNames[slot] = new String(imageName);
            imageVariants[slot] = (byte) variant;
            imageFlags[slot] = 2;
            imageFlipSlots[slot] = -1;
        }
        setSpriteSlot(imageName, (short) slot);
        cacheImageFlip(slot, variant, flip);
        return slot;
    }

    /**
     * Makes a second slot holding the image transformed with code 3, MIDP's TRANS_ROT180. Its name
     * gets an added 'F', so findImageSlot never returns it for the plain name. The source records
     * the copy in imageFlipSlots so unloadImage frees both; nothing happens when flip is false or
     * a copy already exists.
     */
    public static final void cacheImageFlip(int slot, int variant, boolean flip) {
        if (flip && imageFlipSlots[slot] == -1) {
            int flipSlot = findFreeImageSlot();
            imageHandles[flipSlot] = Image.createImage(imageHandles[slot], 0, 0, imageHandles[slot].getWidth(), imageHandles[slot].getHeight(), 3);
            imageFlags[flipSlot] = imageFlags[slot];
            imageNames[flipSlot] = new String(imageNames[slot] + "F");
            imageVariants[flipSlot] = (byte) variant;
            imageFlipSlots[flipSlot] = -1;
            imageFlipSlots[slot] = (byte) flipSlot;
        }
    }

    /**
     * Returns the lowest slot whose image is null, or 32 when all 32 slots are occupied.
     */
    public static final int findFreeImageSlot() {
        int slot = 0;
        boolean found = false;
        while (!found) {
            if (slot >= 32) {
                break;
            } else if (imageHandles[slot] == null) {
                found = true;
            } else {
                slot++;
            }
        }
        return slot;
    }

    /**
     * Unloads each occupied slot whose flags contain every bit of flag; unloadImage still keeps
     * slots that carry value 1.
     */
    public static final void unloadImagesByFlag(byte flag) {
        for (int i = 0; i < 32; i++) {
            if (imageHandles[i] != null && (imageFlags[i] & flag) == flag) {
                unloadImage(i);
            }
        }
    }

    /**
     * Ignores -1 and slots flagged with value 1. State bindings are cleared first so no actor
     * keeps pointing here, then the transformed copy goes through the same checks. imageFlags,
     * imageVariants and imageFlipSlots keep their values until the slot is reused.
     */
    public static final void unloadImage(int slot) {
        if (slot == -1) {
            return;
        }
        if ((imageFlags[slot] & 1) == 1) {
            return;
        }
        clearSpriteSlot((short) slot);
        imageHandles[slot] = null;
        imageNames[slot] = null;
        imageFrameData[slot] = null;
        System.gc();
        if (imageFlipSlots[slot] != -1) {
            unloadImage(imageFlipSlots[slot]);
        }
    }

    public static final int getImageWidth(int slot) {
        return imageHandles[slot].getWidth();
    }

    /**
     * Exact match on name and variant among occupied slots; returns -1 when none matches.
     */
    public static final int findImageSlot(String imageName, int variant) {
        for (int i = 0; i < 32; i++) {
            if (imageHandles[i] != null && imageName.compareTo(imageNames[i]) == 0 && imageVariants[i] == variant) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sizes and origin arrive as signed bytes and are masked to 0..255, so a width stored as -56
     * means 200. The region at clipX, clipY is drawn untransformed, with its top-left corner
     * (anchor 20, TOP|LEFT) at the position minus the origin, inside the clip set by
     * GameView.setInsetClip.
     */
    public static final void drawImageRegion(Graphics g, int x, int y, short spriteIndex, int clipX, int clipY, byte clipW, byte clipH, byte originX, byte originY, boolean flipX) {
        int w = clipW & 255;
        int h = clipH & 255;
        int ox = originX & 255;
        int oy = originY & 255;
        GameView.setInsetClip(g);
        g.drawRegion(imageHandles[spriteIndex], clipX, clipY, w, h, 0, x - ox, y - oy, 20);
    }

    /**
     * Draws the whole image top-left anchored at the position minus the origin, read as unsigned
     * bytes, and minus the offset.
     */
    public static final void drawImageAt(Graphics g, int x, int y, short slot, int offsetX, int offsetY, byte originX, byte originY) {
        g.drawImage(imageHandles[slot], (x - (originX & 255)) - offsetX, (y - (originY & 255)) - offsetY, 20);
    }

    /**
     * Variant 0 uses the PNG bytes as stored. Any other variant has its PLTE chunk rewritten from
     * a palette file first, so one file yields several colourings that findImageSlot tells apart
     * by variant.
     */
    public static final Image loadImageWithPalette(String filename, int variant) {
        byte[] imageData = readResource(filename);
        if (variant != 0) {
            applyPalette(imageData, filename, variant);
        }
        return Image.createImage(imageData, 0, imageData.length);
    }

    /**
     * Replaces the last three characters of the name with "fr", so "ship.png" loads "ship.fr".
     */
    private static byte[] loadFrameFile(String filename) {
        StringBuffer nameBuffer = new StringBuffer(filename);
        nameBuffer.delete(nameBuffer.length() - 3, 999);
        nameBuffer.append("fr");
        return readResource(nameBuffer.toString());
    }

    public static final InputStream openResource(String path) throws Exception {
        // Loads through the midlet's class so the path resolves against the application's bundled
        // resources.
        return GameView.midlet.getClass().getResourceAsStream(path);
    }

    public static final InputStream closeStream(InputStream stream) throws Exception {
        // Returns null so callers can close a stream and clear their reference in one assignment.
        stream.close();
        return null;
    }

    public static final void initMemoryStreams() {
        System.out.println("initMemoryStreams() In");
        streamPositions = new int[4];
        streamBuffers = new byte[4][];
        streamMask = 0;
        System.out.println("initMemoryStreams() Out");
    }

    public static final void releaseMemoryStreams() {
        streamPositions = null;
        streamBuffers = null;
    }

    /**
     * Claims the lowest free slot and starts it at position 0; with streamMask 0101 in binary it
     * returns 1. Returns -1 when all four slots are open.
     */
    public static final int openMemoryStream(byte[] data) {
        for (int i = 0; i < 4; i++) {
            if ((streamMask & (1 << i)) == 0) {
                streamBuffers[i] = data;
                streamMask |= 1 << i;
                streamPositions[i] = 0;
                return i;
            }
        }
        return -1;
    }

    public static final void closeMemoryStream(int streamId) {
        // Clears only the slot's bit; the buffer stays referenced until the slot is reused.
        streamMask &= (1 << streamId) ^ -1;
    }

    public static final char readChar(int streamId) {
        // Advances first and then reads the byte just passed. The byte is sign-extended, so only
        // values 0..127 become the char of the same code.
        streamPositions[streamId]++;
        return (char) streamBuffers[streamId][streamPositions[streamId] - 1];
    }

    public static final byte readByte(int streamId) {
        streamPositions[streamId]++;
        return streamBuffers[streamId][streamPositions[streamId] - 1];
    }

    // Little-endian 16-bit value
    public static final short readShort(int streamId) {
        // Low byte first: the bytes 0x34 then 0x12 give 0x1234, that is 4660. The position moves
        // past both bytes.
        return (short) (((short) (streamBuffers[streamId][streamPositions[streamId]++] & 255)) | ((short) ((streamBuffers[streamId][streamPositions[streamId]++] & 255) << 8)));
    }

    // Zero-terminated string
    public static final String readString(int streamId) {
        // Each nonzero byte becomes one char, so only single-byte text is read correctly. The
        // terminating zero is consumed.
        StringBuffer text = new StringBuffer("");
        boolean done = false;
        do {
            byte b = streamBuffers[streamId][streamPositions[streamId]++];
            if (b == 0) {
                done = true;
            } else {
                text.append((char) b);
            }
        } while (!done);
        return text.toString();
    }

    /**
     * Copies count bytes from the current position and leaves the position just after them.
     */
    public static final byte[] readBytes(int streamId, int count) {
        byte[] buffer = new byte[count];
        for (int i = 0; i < count; i++) {
            buffer[i] = streamBuffers[streamId][streamPositions[streamId]];
            streamPositions[streamId]++;
        }
        return buffer;
    }

    public static final void initResourceDatabase() {
        System.out.println("initResourceDataBase() IN");
        // Arrays have room for two databases, but only /res-head.bin is read, which leaves
        // resourceDbCount at 1.
        resourceChunkSizes = new int[2];
        resourceFileCounts = new short[2];
        resourceFilenames = new String[2][];
        resourceFileSizes = new int[2][];
        resourceChunkIds = new byte[2][];
        resourceChunkOffsets = new short[2][];
        resourceDbCount = 0;
        resourceDbCount = loadResourceHeader("/res-head.bin", resourceDbCount);
        System.out.println("initResourceDataBase() Out");
    }

    /**
     * The header is text with CR LF line ends: the chunk size, the file count, then four lines per
     * file (name, size, first chunk id, offset in that chunk). Any exception is swallowed, leaving
     * rows partly filled, and the next database number is returned either way.
     */
    private static int loadResourceHeader(String path, int db) {
        System.out.println("loadResourceDatabaseHeader:" + path);
        try {
            InputStream stream = openResource(path);
            resourceChunkSizes[db] = readDecimalLine(stream);
            short fileCount = (short) readDecimalLine(stream);
            System.out.println("s_resourceChunkSize[databaseNo]:" + resourceChunkSizes[db]);
            System.out.println("noFiles:" + fileCount);
            resourceFileCounts[db] = fileCount;
            resourceFilenames[db] = new String[fileCount];
            resourceFileSizes[db] = new int[fileCount];
            resourceChunkIds[db] = new byte[fileCount];
            resourceChunkOffsets[db] = new short[fileCount];
            for (short i = 0; i < fileCount; i++) {
                resourceFilenames[db][i] = readLine(stream);
                resourceFileSizes[db][i] = readDecimalLine(stream);
                resourceChunkIds[db][i] = (byte) readDecimalLine(stream);
                resourceChunkOffsets[db][i] = (short) readDecimalLine(stream);
                System.out.println("s_resourceFilenames[databaseNo][i]:" + resourceFilenames[db][i] + "||" + "s_resourceFileSize[databaseNo][i]:" + resourceFileSizes[db][i] + "||" + "s_resourceChunkId[databaseNo][i]:" + resourceChunkIds[db][i] + "||" + "s_resourceChunkOffset[databaseNo][i]:" + resourceChunkOffsets[db][i]);
            }
            closeStream(stream);
        } catch (Exception e) {
        }
        return db + 1;
    }

    public static final void releaseResourceDatabase() {
        resourceChunkSizes = null;
        resourceFileCounts = null;
        resourceFilenames = null;
        resourceFileSizes = null;
        resourceChunkIds = null;
        resourceChunkOffsets = null;
    }

    /**
     * Searches databases in order and stops at the first name match, leaving its position in
     * resourceDbIndex and resourceFileIndex for seekResource.
     */
    private static boolean findResourceFile(String filename) {
        System.out.println("ResGetFileIndex:" + filename);
        for (int db = 0; db < resourceDbCount; db++) {
            int i = 0;
            while (i < resourceFileCounts[db]) {
                if (resourceFilenames[db][i] != null && filename.equals(resourceFilenames[db][i])) {
                    resourceDbIndex = db;
                    resourceFileIndex = i;
                    return true;
                }
                i++;
            }
        }
        System.out.println("ResGetFileIndex return False");
        return false;
    }

    // Resources are packed into chunk files "/binN"; a file may continue into the following chunks
    public static final byte[] loadResource(String filename) {
        // Take 1000-byte chunks and a 1500-byte file at offset 800 of chunk 3. It reads 200 bytes
        // from /bin3, 1000 from /bin4 and 300 from /bin5. The first read is limited to what is
        // left of the start chunk after the skipped offset.
        byte[] buffer = null;
        try {
            int size = seekResource(filename);
            // A name not in the index returns null, and so does a file listed with size 0.
            if (size == 0) {
                return null;
            }
            buffer = new byte[size];
            int offset = 0;
            int bytesRemaining = size;
            int bytesRead = buffer.length <= resourceChunkSizes[resourceDbIndex] - resourceSkipBytes ? buffer.length : resourceChunkSizes[resourceDbIndex] - resourceSkipBytes;
            while (true) {
                int bytesReadThisRound = 0;
                // read may deliver fewer bytes than asked for, so it repeats until this chunk's
                // share has arrived.
                while (bytesRead > 0) {
                    bytesReadThisRound = resourceStream.read(buffer, offset, bytesRead);
                    offset += bytesReadThisRound;
                    bytesRead -= bytesReadThisRound;
                    bytesRemaining -= bytesReadThisRound;
                }
                closeResourceStream();
                if (bytesRemaining <= 0) {
                    return buffer;
                }
                resourceChunkId++;
                resourceStream = openResource("/bin" + resourceChunkId);
                resourceSkipBytes = 0;
                // Every later chunk is read from its start and supplies at most one whole chunk's
                // worth.
                bytesRead = bytesRemaining < resourceChunkSizes[resourceDbIndex] ? bytesRemaining : resourceChunkSizes[resourceDbIndex];
            }
        } catch (Exception e) {
            return buffer;
        }
    }

    /**
     * Opens the file's first chunk, discards the bytes before its offset one read at a time, and
     * returns the listed size; 0 when the name is unknown. The stream is left open in
     * resourceStream for loadResource to continue from.
     */
    public static final int seekResource(String filename) throws Exception {
        if (!findResourceFile(filename)) {
            return 0;
        }
        resourceChunkId = resourceChunkIds[resourceDbIndex][resourceFileIndex];
        resourceStream = openResource("/bin" + resourceChunkId);
        if (resourceStream != null) {
            resourceSkipBytes = resourceChunkOffsets[resourceDbIndex][resourceFileIndex];
            for (int i = 0; i < resourceSkipBytes; i++) {
                resourceStream.read();
            }
        }
        return resourceFileSizes[resourceDbIndex][resourceFileIndex];
    }

    public static final void closeResourceStream() throws Exception {
        // Closes and clears the shared chunk stream; when none is open it only requests garbage
        // collection.
        if (resourceStream != null) {
            resourceStream = closeStream(resourceStream);
        }
        System.gc();
    }

    public static final byte[] readResource(String filename) {
        // Used by every loader in this class, so all of them read through the packed chunk index
        // rather than plain resource paths.
        return loadResource(filename);
    }

    /**
     * Reads eight capacity bytes from the level stream, queue 0 first. Every queue starts empty
     * and the pending count at zero.
     */
    public static final void initEventQueues(int streamId) {
        eventKinds = new byte[8][];
        eventFlags = new byte[8][];
        eventCapacities = new byte[8];
        for (int i = 0; i <= 7; i++) {
            byte capacity = readByte(streamId);
            eventKinds[i] = new byte[capacity];
            eventFlags[i] = new byte[capacity];
            eventCapacities[i] = capacity;
        }
        eventCounts = new byte[8];
        pendingEventCount = 0;
    }

    public static final void releaseEventQueues() {
        eventKinds = null;
        eventFlags = null;
        eventCounts = null;
        eventCapacities = null;
    }

    /**
     * Appends to the queue, and drops the event silently when the queue is full. Any flag other
     * than 1 is stored as 0, and no new entry is pending.
     */
    public static final void enqueueEvent(byte queue, byte flag, byte kind) {
        if (eventCounts[queue] == eventCapacities[queue]) {
            return;
        }
        eventKinds[queue][eventCounts[queue]] = kind;
        eventFlags[queue][eventCounts[queue]++] = (byte) (flag == 1 ? 1 : 0);
    }

    // Removes the entry by moving the last entry of the queue into its place
    public static final void dequeueEvent(byte queue, byte flag, byte kind) {
        // Finds the first entry of this kind whose bit 0 matches flag being 1, ignoring the
        // pending bit. Order is not kept: removing index 1 from a queue of four moves entry 3 into
        // index 1.
        byte index = 0;
        boolean found = false;
        int flagBit = 0;
        if (flag == 1) {
            flagBit = 1;
        }
        byte count = eventCounts[queue];
        while (!found) {
            if (index >= count) {
                break;
            } else if (eventKinds[queue][index] == kind && (eventFlags[queue][index] & 1) == flagBit) {
                found = true;
            } else {
                index = (byte) (index + 1);
            }
        }
        if (found) {
            if (index != count - 1) {
                eventKinds[queue][index] = eventKinds[queue][count - 1];
                eventFlags[queue][index] = eventFlags[queue][count - 1];
            }
            eventCounts[queue]--;
        }
    }

    /**
     * Searches queues 0 to 7 in order and marks only the first tile entry (bit 0 set) of this kind
     * as pending, adding one to pendingEventCount.
     */
    public static final void markEventPending(byte queue, byte kind) {
        for (int q = 0; q <= 7; q++) {
            byte count = eventCounts[q];
            byte[] kinds = eventKinds[q];
            byte[] flags = eventFlags[q];
            for (int i = 0; i < count; i++) {
                if (kind == kinds[i] && (flags[i] & 1) == 1) {
                    flags[i] = (byte) (flags[i] | 2);
                    pendingEventCount = (byte) (pendingEventCount + 1);
                    return;
                }
            }
        }
    }

    /**
     * Queue 7 is drawn first and queue 0 last, so lower queues draw on top. Entries with bit 0 go
     * to TileMap and the rest to Sprite.
     */
    public static final void drawEventQueues(Graphics g) {
        // drawIndex counts pending tile entries in draw order, and isFirst is true only for the
        // first of them. The last argument is true whenever that count equals pendingEventCount,
        // so it holds from the last pending entry onward, and for every tile entry when nothing is
        // pending. With highlightEnabled off the pending look is cleared, but entries are still
        // counted.
        boolean isPending = false;
        boolean isFirst = false;
        int drawIndex = 0;
        // The tile origin is fetched once from the current table entry before any queue is drawn.
        TileMap.originX = TileMap.originXTable[TileMap.originIndex];
        TileMap.originY = TileMap.originYTable[TileMap.originIndex];
        for (int q = 7; q >= 0; q--) {
            byte count = eventCounts[q];
            byte[] kinds = eventKinds[q];
            byte[] flags = eventFlags[q];
            for (int i = 0; i < count; i++) {
                byte kind = kinds[i];
                if ((flags[i] & 1) == 1) {
                    isPending = (flags[i] & 2) != 0;
                    isFirst = false;
                    if (isPending) {
                        if (drawIndex == 0) {
                            isFirst = true;
                        }
                        drawIndex++;
                    }
                    if (!TileMap.highlightEnabled) {
                        isPending = false;
                    }
                    TileMap.drawEntry(g, kind, isPending, isFirst, drawIndex == pendingEventCount);
                } else {
                    Sprite.drawIndex(g, kind);
                }
            }
        }
    }

    // Fixed point helpers use 8 fractional bits
    public static final int fixedToInt(int fixed) {
        // Arithmetic shift, so negatives round toward minus infinity: raw -1 (that is -1/256)
        // gives -1.
        return fixed >> 8;
    }

    public static final int intToFixed(int value) {
        return value << 8;
    }

    /**
     * Converts a decimal with the given number of fraction digits to 8.8. scaleDecimal(1234, 2)
     * means 12.34: 12 and 34 are split, 34/100 becomes 87/256, and the result is 12*256+87 = 3159.
     */
    public static final int scaleDecimal(int value, int decimals) {
        int divisor = 1;
        for (int i = decimals; i > 0; i--) {
            divisor *= 10;
        }
        int intPart = value / divisor;
        int fracPart = value - (intPart * divisor);
        int fracFixed = fixedDivide(intToFixed(fracPart), intToFixed(divisor));
        return (intPart << 8) + fracFixed;
    }

    public static final int fixedMultiply(int a, int b) {
        // The product is formed in 64 bits before the shift, so the raw product cannot overflow;
        // 384 (1.5) times 512 (2.0) gives 768 (3.0).
        long result = (long) a * b;
        return (int) (result >> 8);
    }

    public static final int fixedDivide(int a, int b) {
        // The dividend is widened and shifted up 8 bits first, which keeps the fraction: 768 (3.0)
        // over 512 (2.0) gives 384 (1.5). The quotient truncates toward zero.
        long result = (long) a << 8;
        return (int) (result / b);
    }

    public static final int atan2Degrees(int y, int x) {
        int index;
        // x is pushed out to a magnitude of at least 1.0, with 0 becoming -1.0, so the slope
        // division never divides by zero.
        if (x > 0) {
            if (x < atanLimitA) {
                x = atanLimitA;
            }
        } else if (x > (-atanLimitA)) {
            x = -atanLimitA;
        }
        int atanVal = fixedDivide(y, x);
        if (atanVal < 0) {
            atanVal = 0 - atanVal;
        }
        // The absolute slope picks a table bucket. Below 1.0 it maps to 0..15, from 1.0 to 4.0 it
        // maps to 16..31 in sixteen steps, and beyond that it takes one entry per whole unit from
        // 32, capped at 47.
        if (atanVal < atanLimitA) {
            index = fixedToInt(fixedMultiply(atanVal, atanScale));
        } else if (atanVal < atanLimitC) {
            atanVal -= atanLimitA;
            index = fixedToInt(fixedMultiply(fixedDivide(atanVal, atanLimitB), atanScale)) + 16;
        } else {
            atanVal -= atanLimitC;
            index = fixedToInt(atanVal) + 32;
            if (index > 47) {
                index = 47;
            }
        }
        // Folds the table angle into the quadrant of (x, y) as the code defines it. x and y both
        // non-negative give 180 minus it, y negative with x non-negative adds 180, both negative
        // give 360 minus it, and y non-negative with x negative keeps it. For x = y = 256 the
        // slope is 1.0, the bucket 16, the table 45 and the result 135; y = 0 with x = 256 gives
        // 180.
        int angle = angleTable[index];
        if (y >= 0 && x >= 0) {
            angle = 90 - angle + 90;
        } else if (y < 0 && x >= 0) {
            angle += 180;
        } else if (y < 0 && x < 0) {
            angle = 90 - angle + 270;
        }
        return angle % 360;
    }

    /**
     * Returns sine in 8.8 (256 is 1.0) from the 32-step quarter table, mirroring for the other
     * quadrants. The index truncates, so 30 degrees gives 930/90 = 10 and the value 124. A
     * negative angle uses sin(-a) = -sin(a), and magnitudes of 360 or more match no range and
     * return 0.
     */
    public static final int sinFixed(int angle) {
        int result = 0;
        boolean negative = false;
        if (angle < 0) {
            angle = -angle;
            negative = true;
        }
        if (angle >= 0 && angle < 90) {
            int index = ((angle * 31) / 90);
            result = sinTable[index];
        } else if (angle >= 90 && angle < 180) {
            int index = (((180 - angle) * 31) / 90);
            result = sinTable[index];
        } else if (angle >= 180 && angle < 270) {
            int index = (((angle - 180) * 31) / 90);
            result = -sinTable[index];
        } else if (angle >= 270 && angle < 360) {
            int index = (((360 - angle) * 31) / 90);
            result = -sinTable[index];
        }
        if (negative) {
            result = -result;
        }
        return result;
    }

    /**
     * Cosine in 8.8 from the quarter table. A negative angle gets one turn added, so -90 becomes
     * 270 and gives 0, and anything still outside 0..359 returns 0. 0 degrees gives 256, and 90
     * gives -0, that is 0.
     */
    public static final int cosFixed(int angle) {
        int result = 0;
        if (angle < 0) {
            angle += 360;
        }
        if (angle >= 0 && angle < 90) {
            int index = ((angle * 31) / 90);
            result = cosTable[index];
        } else if (angle >= 90 && angle < 180) {
            int index = (((180 - angle) * 31) / 90);
            result = -cosTable[index];
        } else if (angle >= 180 && angle < 270) {
            int index = (((angle - 180) * 31) / 90);
            result = -cosTable[index];
        } else if (angle >= 270 && angle < 360) {
            int index = (((360 - angle) * 31) / 90);
            result = cosTable[index];
        }
        return result;
    }

    /**
     * Moves current toward target by step in the direction isWrapShorter picks, wrapping through
     * GameLevel.angleRange without overshooting. With an angleRange of 360, current 350, target 10
     * and step 30 go upward: 380 wraps to 20 and is clamped to 10. A step that stays below the
     * range limit is left unclamped, since the target still lies past the wrap.
     */
    public static final int moveTowardWrapped(int current, int target, int step) {
        int result;
        if (isWrapShorter(target, current)) {
            if (current <= target) {
                result = current + step;
                if (result > target) {
                    result = target;
                }
            } else {
                result = current + step;
                if (result > GameLevel.angleRange) {
                    result -= GameLevel.angleRange;
                    if (result > target) {
                        result = target;
                    }
                }
            }
        } else if (current >= target) {
            result = current - step;
            if (result < target) {
                result = target;
            }
        } else {
            result = current - step;
            if (result < 0) {
                result += GameLevel.angleRange;
                if (result < target) {
                    result = target;
                }
            }
        }
        return result;
    }

    /**
     * Returns true when going upward from b to a is the shorter way round angleRange. For a above
     * b it compares the direct gap with the path down through 0; otherwise it compares the path up
     * through the limit with the direct gap. Ties and equal values give false, which means moving
     * downward.
     */
    private static boolean isWrapShorter(int a, int b) {
        if (a > b) {
            if (Math.abs(a - b) < b + (GameLevel.angleRange - a)) {
                return true;
            }
            return false;
        }
        if (a + (GameLevel.angleRange - b) < Math.abs(b - a)) {
            return true;
        }
        return false;
    }

    public static final void initFont() {
        // Loads the font from /sfont.bin; two extra units of line height become its line spacing,
        // used by wrapped text.
        font = new TextRenderer("/sfont.bin");
        fontLineHeight = font.getLineHeight() + 2;
        font.lineSpacing = fontLineHeight;
    }

    public static final void releaseFont() {
        font = null;
    }

    /**
     * Creates and prefetches a player for each .wav (format 1) and .mid (format 0) entry. Other
     * formats and any load failure leave a null player, which the fade loop skips and the start
     * and stop calls catch. soundNames and soundTypes from loadPlatformConfig must exist first.
     */
    public static final void initSound() {
        System.out.println("soundInit() iN");
        playingSound = -1;
        queuedSound = -1;
        soundPlayers = new Player[soundNames.length];
        soundTargetVolumes = new int[soundNames.length];
        soundFadeSteps = new int[soundNames.length];
        for (int i = 0; i < soundNames.length; i++) {
            byte format = soundTypes[i << 1];
            if (format == 1) {
                try {
                    InputStream is = GameView.midlet.getClass().getResourceAsStream("/" + soundNames[i]);
                    soundPlayers[i] = Manager.createPlayer(is, "audio/x-wav");
                    soundPlayers[i].prefetch();
                } catch (Exception e) {
                }
            } else if (format == 0) {
                try {
                    InputStream is = GameView.midlet.getClass().getResourceAsStream("/" + soundNames[i]);
                    soundPlayers[i] = Manager.createPlayer(is, "audio/midi");
                    soundPlayers[i].prefetch();
                } catch (Exception e2) {
                }
            }
            soundFadeSteps[i] = 0;
        }
    }

    public static final void setSoundVolumeTarget(int sound, int level, int fadeStep) {
        if (!soundEnabled) {
            return;
        }
        // level is a VolumeControl level from 0 to 100, stored in 8.8. fadeStep is an 8.8 amount
        // per update that is later scaled by GameLevel.frameScale, and 0 means no fade.
        soundTargetVolumes[sound] = intToFixed(level);
        soundFadeSteps[sound] = fadeStep;
    }

    public static final void clearSoundFade(int sound) {
        if (!soundEnabled) {
            return;
        }
        soundFadeSteps[sound] = 0;
    }

    /**
     * Each fading player's level is re-read from its control and moved toward the target by
     * fadeStep times frameScale, clamped at the target. From 100 toward 0 with a step of 2560
     * (10.0) and frameScale 256, the level drops by 10 per call and reaches 0 on the tenth.
     */
    public static final void updateSoundFades() {
        for (int i = 0; i < soundNames.length; i++) {
            if (soundFadeSteps[i] != 0 && soundPlayers[i] != null) {
                VolumeControl volumeControl = (VolumeControl) soundPlayers[i].getControl("VolumeControl");
                if (volumeControl != null) {
                    int newVolume = intToFixed(volumeControl.getLevel());
                    int stepVolume = fixedMultiply(soundFadeSteps[i], GameLevel.frameScale);
                    if (newVolume < soundTargetVolumes[i]) {
                        newVolume += stepVolume;
                        if (newVolume > soundTargetVolumes[i]) {
                            newVolume = soundTargetVolumes[i];
                        }
                    } else {
                        newVolume -= stepVolume;
                        if (newVolume < soundTargetVolumes[i]) {
                            newVolume = soundTargetVolumes[i];
                        }
                    }
                    // setLevel receives the whole part of the 8.8 value.
                    volumeControl.setLevel(fixedToInt(newVolume));
                    // A fade that lands exactly on zero stops the player and ends the fade; the
                    // level goes back to full for the player's next start.
                    if (newVolume == 0) {
                        try {
                            soundPlayers[i].stop();
                        } catch (Exception e) {
                        }
                        soundFadeSteps[i] = 0;
                        volumeControl.setLevel(100);
                    }
                }
            }
        }
        // Start the queued sound once the current one has stopped (state 300 = PREFETCHED)
        if (queuedSound != -1 && (playingSound == -1 || (playingSound != -1 && soundPlayers[playingSound].getState() == Player.PREFETCHED))) {
            try {
                soundPlayers[queuedSound].start();
            } catch (Exception e2) {
            }
            // playingSound is updated even when start() throws, but not to a sound with no player.
            if (soundPlayers[queuedSound] != null) {
                playingSound = queuedSound;
            }
            queuedSound = -1;
        }
    }

    public static final void playSoundEffect(int soundId) {
        if (!soundEnabled) {
            return;
        }
        // Id 255 is replaced by 2 before the lookup; any other id must be a valid index into
        // soundIndexTable.
        if (soundId == 255) {
            int rnd = GameLevel.random.nextInt() % 2;
            if (rnd == 0) {
                soundId = 2;
            } else {
                soundId = 2;
            }
        }
        byte songIndex = soundIndexTable[soundId];
        // Only one sound can wait: the first request before the next updateSoundFades wins, and
        // later ones are dropped.
        if (queuedSound == -1) {
            queuedSound = songIndex;
        }
    }

    public static final void stopAllSounds() {
        // Entries without a player throw on stop and are caught. Stopping returns a started player
        // to PREFETCHED, so the next queued sound can start even though playingSound keeps its
        // value.
        if (soundPlayers != null) {
            for (int i = 0; i < soundPlayers.length; i++) {
                try {
                    soundPlayers[i].stop();
                } catch (Exception e) {
                }
            }
        }
        queuedSound = -1;
    }

    public static final void releaseSounds() {
        soundPlayers = null;
    }

    /**
     * Defaults for a first run and the base that loadSettings overwrites. unlockedLevels is
     * allocated here with 11 entries, the length that loadSettings and saveSettings iterate.
     */
    public static final void resetSettings() {
        musicEnabled = false;
        soundEnabled = true;
        vibrationEnabled = true;
        stageLevel = (byte) 1;
        stage20Cleared = false;
        stage10Cleared = false;
        bonusUnlocked = false;
        playerName = null;
        unlockedLevels = new boolean[11];
    }

    public static final boolean loadSettings() {
        // Record 1 holds 91 bytes. There are seven setting bytes (music, sound, vibration, stage
        // level, stage-20 flag, stage-10 flag, bonus flag), then the player name as a length byte
        // and six character bytes. Six score rows follow, each a length byte, six name bytes and a
        // four-byte score, 11 bytes per row; 11 unlock bytes close it: 7 + 7 + 66 + 11 = 91.
        byte[] buffer = new byte[91];
        char[] nameChars = new char[6];
        RecordStore store;
        int numRecords;
        try {
            store = RecordStore.openRecordStore("-DM-BSG-", true);
            numRecords = store.getNumRecords();
        } catch (Exception e) {
            return false;
        }
        // With no records the defaults stay and true is returned; failing to open the store or
        // read the record returns false.
        if (numRecords != 0) {
            try {
                store.getRecord(1, buffer, 0);
            } catch (Exception e3) {
                return false;
            }
            int pos = 0 + 1;
            musicEnabled = buffer[0] == 1;
            int pos2 = pos + 1;
            soundEnabled = buffer[pos] == 1;
            int pos3 = pos2 + 1;
            vibrationEnabled = buffer[pos2] == 1;
            int pos4 = pos3 + 1;
            stageLevel = buffer[pos3];
            int pos5 = pos4 + 1;
            stage20Cleared = buffer[pos4] == 1;
            int pos6 = pos5 + 1;
            stage10Cleared = buffer[pos5] == 1;
            int pos7 = pos6 + 1;
            bonusUnlocked = buffer[pos6] == 1;
            byte len = buffer[pos7];
            int pos8 = pos7 + 1;
            for (int i = 0; i < 6; i++) {
                if (i < len) {
                    nameChars[i] = (char) (buffer[pos8] & 255);
                    pos8++;
                } else {
                    pos8++;
                }
            }
            // Characters are read as unsigned bytes, so a name comes back unchanged only if all
            // its character codes are below 256.
            playerName = new String(nameChars, 0, (int) len);
            for (int i2 = 0; i2 < 6; i2++) {
                byte nameLen = buffer[pos8];
                int pos9 = pos8 + 1;
                for (int j = 0; j < 6; j++) {
                    if (j < nameLen) {
                        nameChars[j] = (char) (buffer[pos9] & 255);
                        pos9++;
                    } else {
                        pos9++;
                    }
                }
                highScoreNames[i2] = new String(nameChars, 0, (int) nameLen);
                // Score bytes are least significant first: 50 C3 00 00 in hex reads back as 50000.
                highScores[i2] = buffer[pos9] & 255;
                int pos10 = pos9 + 1;
                highScores[i2] = highScores[i2] | ((buffer[pos10] & 255) << 8);
                int pos11 = pos10 + 1;
                highScores[i2] = highScores[i2] | ((buffer[pos11] & 255) << 16);
                int pos12 = pos11 + 1;
                highScores[i2] = highScores[i2] | ((buffer[pos12] & 255) << 24);
                System.out.println(new StringBuffer().append("value=").append(highScores[i2]).toString());
                pos8 = pos12 + 1;
            }
            for (int i3 = 0; i3 < unlockedLevels.length; i3++) {
                unlockedLevels[i3] = buffer[pos8] == 1;
                pos8++;
            }
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e4) {
            return false;
        }
    }

    public static final boolean saveSettings() {
        // Writes the layout loadSettings reads. Name slots are zero-padded to six bytes, and only
        // the low 8 bits of each character are kept.
        byte[] buffer = new byte[91];
        int pos = 0 + 1;
        buffer[0] = musicEnabled ? (byte) 1 : (byte) 0;
        int pos2 = pos + 1;
        buffer[pos] = soundEnabled ? (byte) 1 : (byte) 0;
        int pos3 = pos2 + 1;
        buffer[pos2] = vibrationEnabled ? (byte) 1 : (byte) 0;
        int pos4 = pos3 + 1;
        buffer[pos3] = stageLevel;
        int pos5 = pos4 + 1;
        buffer[pos4] = stage20Cleared ? (byte) 1 : (byte) 0;
        int pos6 = pos5 + 1;
        buffer[pos5] = stage10Cleared ? (byte) 1 : (byte) 0;
        int pos7 = pos6 + 1;
        buffer[pos6] = bonusUnlocked ? (byte) 1 : (byte) 0;
        int nameLen = playerName != null ? playerName.length() : 0;
        int pos8 = pos7 + 1;
        buffer[pos7] = (byte) nameLen;
        for (int i = 0; i < 6; i++) {
            if (i < nameLen) {
                buffer[pos8] = (byte) (playerName.charAt(i) & 255);
                pos8++;
            } else {
                buffer[pos8] = 0;
                pos8++;
            }
        }
        for (int i2 = 0; i2 < 6; i2++) {
            int nameLen2 = highScoreNames[i2].length();
            int pos9 = pos8 + 1;
            buffer[pos8] = (byte) nameLen2;
            for (int j = 0; j < 6; j++) {
                if (j < nameLen2) {
                    buffer[pos9] = (byte) (highScoreNames[i2].charAt(j) & 255);
                    pos9++;
                } else {
                    buffer[pos9] = 0;
                    pos9++;
                }
            }
            int pos10 = pos9 + 1;
            buffer[pos9] = (byte) (highScores[i2] & 255);
            int pos11 = pos10 + 1;
            buffer[pos10] = (byte) ((highScores[i2] >> 8) & 255);
            int pos12 = pos11 + 1;
            buffer[pos11] = (byte) ((highScores[i2] >> 16) & 255);
            pos8 = pos12 + 1;
            buffer[pos12] = (byte) ((highScores[i2] >> 24) & 255);
        }
        for (int i3 = 0; i3 < unlockedLevels.length; i3++) {
            buffer[pos8] = unlockedLevels[i3] ? (byte) 1 : (byte) 0;
            pos8++;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("-DM-BSG-", true);
            int numRecords = store.getNumRecords();
            // Record 1 is overwritten when the store holds exactly one record; otherwise a new
            // record is added. The finally block closes the store in every case.
            if (numRecords == 1) {
                store.setRecord(1, buffer, 0, buffer.length);
            } else {
                store.addRecord(buffer, 0, buffer.length);
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }
        return true;
    }

    /**
     * allUnlocked checks all 11 unlock flags, and finishing stage 20 or 10 sets its cleared flag.
     * stageLevel advances only when the finished stage is the current one: at 5, stage 5 moves it
     * to 6 and a replay of stage 3 changes nothing. At 10 it never advances here, and at 20 it
     * moves to 21 only once every level is unlocked.
     */
    public static final void updateUnlocks(int stageId) {
        boolean allUnlocked = true;
        int i = 0;
        while (true) {
            if (i > 10 || !allUnlocked) {
                break;
            } else if (unlockedLevels[i]) {
                i++;
            } else {
                allUnlocked = false;
            }
        }
        if (stageId == 20) {
            stage20Cleared = true;
        }
        if (stageId == 10) {
            stage10Cleared = true;
        }
        if (stageLevel == 20) {
            if (allUnlocked) {
                stageLevel = (byte) 21;
            }
        } else if (stageLevel != 10) {
            if (stageLevel == stageId) {
                stageLevel = (byte) (stageId + 1);
            }
        }
    }

    public static final void resetProgress() {
        // Clears progress and the music flag but keeps the sound and vibration settings, the
        // player name and the high scores, then saves.
        musicEnabled = false;
        stageLevel = (byte) 1;
        for (int i = 0; i < 11; i++) {
            unlockedLevels[i] = false;
        }
        stage20Cleared = false;
        stage10Cleared = false;
        bonusUnlocked = false;
        saveSettings();
    }

    /**
     * Walks the first six rows best first and inserts at the first row the new score equals or
     * beats, so a tie goes above the older entry. With the default table, 45000 lands in row 1:
     * rows 1 to 4 move down one and the old row 5 is dropped. The row takes playerName, the table
     * is saved at once, and false is returned when the score is below all six.
     */
    public static final boolean submitHighScore(int newScore) {
        int i;
        System.out.println("rmsUpdateHighScore IN:" + newScore);
        boolean inserted = false;
        int rank = 0;
        while (!inserted && rank < 6) {
            System.out.println("rmsScroe:" + highScores[rank]);
            if (newScore >= highScores[rank]) {
                for (i = 5; i > rank; i--) {
                    highScores[i] = highScores[i - 1];
                    highScoreNames[i] = highScoreNames[i - 1];
                }
                highScores[rank] = newScore;
                // After the shift loop i equals rank, so the name goes to the new score's row.
                highScoreNames[i] = playerName;
                System.out.println("name:" + playerName + ". score:" + newScore);
                saveSettings();
                inserted = true;
            } else {
                rank++;
            }
        }
        if (inserted) {
            System.out.println("rmsUpdateHighScores true");
        }
        return inserted;
    }

    public static final void loadStrings() {
        try {
            // Fills textStrings in list order, so each entry's index is its position here. Adding
            // or removing a line shifts every later index that initGame and the rest of the game
            // use by number, and any exception leaves the remaining entries null.
            textStrings = new String[264];
            int n = 0;
            System.out.println("stringnum:" + 0);
            textStrings[n++] = "\u6b63\u5728\u52a0\u8f7d";
            textStrings[n++] = "\u6253\u5f00\u58f0\u97f3?";
            textStrings[n++] = "\u7248\u6743\u6240\u6709";
            textStrings[n++] = "\u5f00\u59cb\u6e38\u620f";
            textStrings[n++] = "\u8bf4\u660e";
            textStrings[n++] = "\u6700\u9ad8\u5f97\u5206";
            textStrings[n++] = "\u9009\u9879";
            textStrings[n++] = "\u5173\u4e8e";
            textStrings[n++] = "\u9000\u51fa";
            textStrings[n++] = "<\u6e38\u620f\u7b80\u4ecb>|\u592a\u7a7a\u5821\u5792\u5361\u62c9\u72c4\u52a0\uff0c\u8bb2\u8ff0\u4e86\u4e00\u4e2a\u4eba\u7c7b\u7a7a\u95f4\u6587\u660e\u4e3a\u4e86\u5bfb\u627e\u6700\u7ec8\u7684\u907f\u96be\u4e4b\u5730\uff0c\u4f20\u8bf4\u4e2d\u7684\u884c\u661f--\u5730\u7403\u7684\u4e00\u7cfb\u5217\u5192\u9669\u5386\u7a0b\u3002\u5728\u90aa\u6076\u7684\u673a\u5668\u4eba\u79cd\u7fa4\u201c\u585e\u9686\u201d\u7684\u4e0d\u65ad\u8ffd\u6355\u4e0b\uff0c\u5361\u62c9\u72c4\u52a0\u7684\u5168\u4f53\u4eba\u5458\u548c\u4eba\u7c7b\u6700\u540e\u7684\u5e78\u5b58\u8005\u4e00\u8d77\u7ecf\u5386\u4e86\u96be\u4ee5\u60f3\u8c61\u7684\u5b87\u5b99\u5192\u9669\u4e4b\u65c5\u3002|<\u6e38\u620f\u89c4\u5219>|\u4f60\u626e\u6f14\u4e00\u4e2a\u98de\u884c\u5458\uff0c\u63a7\u5236\u98de\u673a\u5b8c\u6210\u4efb\u52a1.|<\u6e38\u620f\u65b9\u6cd5>|\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e\u63a7\u5236\u98de\u8239\u79fb\u52a8\uff0c5\u952e\u5f00\u706b\uff0c#\u53d1\u5c04\u5bfc\u5f39\u3002";
            textStrings[n++] = "NOVAGAMES\u51fa\u54c1|\u5ba2\u670d\u7535\u8bdd:|000-00000000|\u5ba2\u670dEMAIL:|hotline@publisher.example|\u5f00\u53d1\u5546:|NOVAGAMES\u516c\u53f8|";
            textStrings[n++] = "\u5f00";
            textStrings[n++] = "\u5173";
            textStrings[n++] = "\u58f0\u97f3";
            textStrings[n++] = "\u9707\u52a8";
            textStrings[n++] = "\u8fd4\u56de";
            textStrings[n++] = "\u6309\u4e0a\u4e0b\u952e\u9009\u62e9";
            textStrings[n++] = "\u6309\u786e\u5b9a\u952e\u66f4\u6539";
            textStrings[n++] = "\u786e\u5b9a\u9000\u51fa\u5417?";
            textStrings[n++] = "\u6309\u786e\u5b9a\u952e\u786e\u8ba4";
            textStrings[n++] = "\u9009\u62e9\u9009\u9879";
            textStrings[n++] = "\u7ee7\u7eed\u6e38\u620f";
            textStrings[n++] = "\u65b0\u6e38\u620f";
            textStrings[n++] = " ";
            textStrings[n++] = "\u65b9\u5411\u952e\u67e5\u770b\u66f4\u591a\u9009\u9879";
            textStrings[n++] = "\u4efb\u52a1\u9009\u62e9";
            textStrings[n++] = " ";
            textStrings[n++] = "training mission briefing";
            textStrings[n++] = "\u4efb\u52a1\u4ecb\u7ecd#";
            textStrings[n++] = "cylon \u4efb\u52a1#";
            textStrings[n++] = "\u4efb\u52a1";
            textStrings[n++] = "training mission";
            textStrings[n++] = "cylon \u4efb\u52a1";
            textStrings[n++] = "\u52a0\u8f7d\u4e2d...";
            textStrings[n++] = "\u662f";
            textStrings[n++] = "\u5426";
            textStrings[n++] = "\u91cd\u8bd5\u4efb\u52a1";
            textStrings[n++] = "\u9000\u51fa\u6e38\u620f";
            textStrings[n++] = "\u6e38\u620f\u7ed3\u675f";
            textStrings[n++] = "\u65b0\u7684\u6700\u9ad8\u5206";
            textStrings[n++] = "\u98de\u884c\u5458\u767b\u8bb0";
            textStrings[n++] = "\u6309\u5de6\u53f3\u952e\u65cb\u8f6c";
            textStrings[n++] = "\u5220\u9664";
            textStrings[n++] = "\u5b8c\u6210";
            textStrings[n++] = "\u5269\u4f59";
            textStrings[n++] = "(\u5931\u8d25)";
            textStrings[n++] = "\u7b2c\u4e8c\u76ee\u6807\u5931\u8d25";
            textStrings[n++] = "\u7b2c\u4e8c\u76ee\u6807\u5b8c\u6210";
            textStrings[n++] = "\u53cd\u8d5b\u9686\u7cfb\u7edf\u5b89\u88c5!";
            textStrings[n++] = "\u80fd\u91cf\u683c\u5b89\u88c5!";
            textStrings[n++] = "\u989d\u5916\u751f\u547d!";
            textStrings[n++] = "\u88c5\u8f7d3\u679a\u5bfc\u5f39\uff0c#\u952e\u53d1\u5c04";
            textStrings[n++] = "\u5b50\u5f39\u5347\u7ea7!";
            textStrings[n++] = "\u5b50\u5f39\u901f\u5ea6\u5347\u7ea7!";
            textStrings[n++] = "\u5b50\u5f39\u901f\u7387\u52a0\u5feb!";
            textStrings[n++] = "\u52a0\u901f\u63a8\u8fdb\u7cfb\u7edf\u5b89\u88c5! *\u952e\u4f7f\u7528";
            textStrings[n++] = "\u6ce8\u610f!\u53d1\u73b0\u654c\u519b\u7684\u6218\u673a";
            textStrings[n++] = "\u7b2c\u4e8c\u76ee\u6807\u8d5b\u9686\u6218\u673a!";
            textStrings[n++] = "\u5269\u4f59\u8d5b\u9686\u6218\u673a!";
            textStrings[n++] = "\u5269\u4f59\u8d5b\u9686\u6218\u673a!";
            textStrings[n++] = "\u5269\u4f59\u6b96\u6c11\u6bd2\u86c7\u6218\u673a";
            textStrings[n++] = "\u5269\u4f59\u6b96\u6c11\u6bd2\u86c7\u6218\u673a";
            textStrings[n++] = "\u50da\u673a\u6bc1\u574f!";
            textStrings[n++] = "\u5e72\u5f97\u597d!\u83dc\u9e1f!";
            textStrings[n++] = "\u76d1\u6d4b\u5230\u6838\u5f39!";
            textStrings[n++] = "\u53d1\u73b0\u52a0\u62c9\u5361\u57fa\u5730\u7684\u6838\u5f39!";
            textStrings[n++] = "\u5c0f\u5fc3\u4f60\u5c3e\u90e8\u7684\u654c\u4eba\u6218\u673a";
            textStrings[n++] = "\u8c22\u8c22\u8425\u6551!\u8fd4\u56de\u57fa\u5730";
            textStrings[n++] = "\u505c\u6b62\u5c04\u51fb!!!";
            textStrings[n++] = "\u89e3\u6551\u751f\u8fd8\u8005!";
            textStrings[n++] = "\u5c0f\u5fc3\uff0c\u6211\u4eec\u53d1\u73b0\u4e00\u4e9b\u70ae\u5854!";
            textStrings[n++] = "\u654c\u673a\u5230\u6765!";
            textStrings[n++] = "\u63a5\u8fd1\u52a0\u62c9\u5361\u57fa\u5730\uff0c\u5411\u6211\u4eec\u62a5\u544a";
            textStrings[n++] = "\u4f60\u53ef\u4ee5\u81ea\u7531\u98de\u884c\u4e86\uff0c\u6839\u636e\u5c4f\u5e55\u4e0a\u7684\u6307\u793a";
            textStrings[n++] = "\u5e72\u5f97\u6f02\u4eae\uff0c\u53ef\u4ee5\u8fd4\u56de\u57fa\u5730\u4e86!";
            textStrings[n++] = "\u654c\u4eba\u9003\u8dd1\u4e86\uff0c\u56de\u6765\u5427!";
            textStrings[n++] = "\u8fd4\u56de\u57fa\u5730";
            textStrings[n++] = "\u63a5\u8fd1\u57fa\u5730\uff0c\u5e72\u5f97\u6f02\u4eae!";
            textStrings[n++] = "\u4efb\u52a1\u5b8c\u6210!";
            textStrings[n++] = "\u4efb\u52a1\u5931\u8d25!";
            textStrings[n++] = "\u6218\u673a\u635f\u574f\uff0c\u4efb\u52a1\u5931\u8d25!";
            textStrings[n++] = "\u6211\u5728\u4f60\u7684\u540e\u65b9\uff0c\u8bf7\u4fdd\u62a4\u6211\u4eec\u7684\u5b89\u5168!";
            textStrings[n++] = "\u4efb\u52a1\u5931\u8d25";
            textStrings[n++] = "\u4f60\u53ef\u4ee5\u56db\u5904\u98de\u884c\u4e86";
            textStrings[n++] = "\u8fd4\u56de\u57fa\u5730!";
            textStrings[n++] = "\u6218\u673a\u635f\u574f\uff0c\u4efb\u52a1\u5931\u8d25!";
            textStrings[n++] = "\u6218\u673a\u9003\u8131!";
            textStrings[n++] = "\u6551\u547d!";
            textStrings[n++] = "\u4fdd\u62a4\u6211\u4eec\u76f4\u81f3\u53ef\u4ee5\u8eb2\u5f00\u654c\u4eba!";
            textStrings[n++] = "\u5230\u8fbe\u57fa\u5730\uff0c20\u79d2\u5185\u51c6\u5907!";
            textStrings[n++] = "\u8df3\u8dc3\u51c6\u5907!";
            textStrings[n++] = "\u8df3\u8dc3\u5b8c\u6210!";
            textStrings[n++] = "\u4ed6\u4eec\u597d\u50cf\u53c8\u627e\u5230\u6211\u4eec\u4e86\uff0c2\u5206\u949f\u5185\u518d\u6b21\u51c6\u5907\u8df3\u8dc3!";
            textStrings[n++] = "\u6ca1\u80fd\u6309\u65f6\uff0c\u4efb\u52a1\u5931\u8d25!";
            textStrings[n++] = "\u4efb\u52a1\u5b8c\u6210!";
            textStrings[n++] = "\u6bcf\u65e5\u62a5\u544a!";
            textStrings[n++] = "\u4efb\u52a1\u5b8c\u6210!";
            textStrings[n++] = "\u4efb\u52a1\u5931\u8d25";
            textStrings[n++] = "\u53cb\u519b\u88ab\u6bc1\u574f\uff0c\u4efb\u52a1\u5931\u8d25!";
            textStrings[n++] = "\u76ee\u6807\u8ba1\u7b97\u673a\u4f1a\u6807\u5fd7\u90a3\u4e9b\u51fb\u8d25\u7684\u6218\u673a!";
            textStrings[n++] = "\u4efb\u52a1\u5b8c\u6210!";
            textStrings[n++] = "\u635f\u574f75%!";
            textStrings[n++] = "\u635f\u574f50%!";
            textStrings[n++] = "\u635f\u574f25%!";
            textStrings[n++] = "\u53d1\u73b0\u591a\u679a\u6838\u5f39!";
            textStrings[n++] = "\u8230\u961f\u635f\u574f50%!";
            textStrings[n++] = "\u8230\u961f\u635f\u574f75%!";
            textStrings[n++] = "6\u679a\u5bfc\u5f39\u9884\u5907\u597d!";
            textStrings[n++] = "\u8230\u961f\u88ab\u7834\u574f,\u4efb\u52a1\u5931\u8d25!";
            textStrings[n++] = "\u4efb\u52a1\u5b8c\u6210!";
            textStrings[n++] = "\u4efb\u52a1\u5931\u8d25!";
            textStrings[n++] = "\u4efb\u52a1\u5b8c\u6210!";
            textStrings[n++] = "\u5c0f\u5fc3\u5730\u96f7!";
            textStrings[n++] = "\u4efb\u52a1\u5b8c\u6210!";
            textStrings[n++] = "\u4efb\u52a1\u5931\u8d25!";
            textStrings[n++] = "\u6218\u673a\u88ab\u89e3\u6551!";
            textStrings[n++] = "\u76d1\u6d4b\u70b9\u5230\u8fbe!";
            textStrings[n++] = "\u6536\u5230\u52a0\u5bc6\u4fe1\u606f";
            textStrings[n++] = "\u5e2e\u52a9\u5979\u8fd4\u56de\u52a0\u62c9\u5361\u57fa\u5730!";
            textStrings[n++] = "\u6211\u6765\u4e86!";
            textStrings[n++] = "\u5e72\u7684\u597d!";
            textStrings[n++] = "\u4efb\u52a1\u5931\u8d25";
            textStrings[n++] = "\u5e72\u6389\u90a3\u4e9b\u585e\u9686\u6218\u673a!";
            textStrings[n++] = "\u4efb\u52a1\u5b8c\u6210!";
            textStrings[n++] = "\u4efb\u52a1\u5b8c\u6210!";
            textStrings[n++] = "\u4efb\u52a1\u5931\u8d25!";
            textStrings[n++] = "\u4efb\u52a1\u5b8c\u6210!";
            textStrings[n++] = "\u5230\u8fbe\u585e\u9686\u57fa\u5730!!";
            textStrings[n++] = "\u5230\u8fbe\u4e2d\u5fc3! \u6309*\u952e\u53d1\u5c04\u6838\u5f39!";
            textStrings[n++] = "\u4efb\u52a1\u5b8c\u6210!";
            textStrings[n++] = "\u8fd4\u56de\u52a0\u62c9\u5361\u57fa\u5730";
            textStrings[n++] = "\u63a5\u8fd1\u57fa\u5730!";
            textStrings[n++] = "\u4efb\u52a1\u5931\u8d25";
            textStrings[n++] = "\u6838\u5f39\u53d1\u5c04!";
            textStrings[n++] = "\u8bf7\u5c3d\u5feb\u9003\u79bb\u8fd9\u91cc!";
            textStrings[n++] = "5...";
            textStrings[n++] = "4...";
            textStrings[n++] = "3...";
            textStrings[n++] = "2...";
            textStrings[n++] = "1...";
            textStrings[n++] = "\u4efb\u52a1\u5b8c\u6210!";
            textStrings[n++] = "\u6d88\u706d\u6240\u6709\u4eba\u7c7b!";
            textStrings[n++] = "\u4eba\u7c7b\u6bc1\u706d";
            textStrings[n++] = "\u6d88\u706d\u6240\u6709\u6bd2\u86c7";
            // These empty entries take up indexes as well, so removing them would shift all later
            // text.
            textStrings[n++] = "";
            textStrings[n++] = "";
            textStrings[n++] = "";
            textStrings[n++] = "";
            textStrings[n++] = "";
            textStrings[n++] = "";
            textStrings[n++] = "";
            textStrings[n++] = "\u4efb\u52a11|\u5230\u8fbe\u52a0\u62c9\u5361";
            textStrings[n++] = "\u4efb\u52a1 2|\u5bfb\u627e\u80fd\u6e90";
            textStrings[n++] = "\u4efb\u52a1 3|\u4fdd\u62a4\u52a0\u62c9\u5361";
            textStrings[n++] = "\u4efb\u52a1 4|\u5bfb\u627e\u6218\u8230";
            textStrings[n++] = "\u4efb\u52a1 5|\u5e2e\u52a9\u6b96\u6c11\u8005";
            textStrings[n++] = "\u4efb\u52a1 6|\u6b8b\u9ab8\u7a7a\u95f4";
            textStrings[n++] = "\u4efb\u52a1 7|\u4fdd\u62a4\u8230\u961f";
            textStrings[n++] = "\u4efb\u52a1 8|\u6df7\u6218";
            textStrings[n++] = "\u4efb\u52a1 9|\u6df7\u6218";
            textStrings[n++] = "\u4efb\u52a1 10|\u963b\u6b62\u7279\u6d1b\u4f0a";
            textStrings[n++] = "\u4efb\u52a1 11|\u81ea\u7136\u707e\u96be";
            textStrings[n++] = "\u4efb\u52a1 12|\u62a4\u536b\u4efb\u52a1";
            textStrings[n++] = "\u4efb\u52a1 13|\u4e27\u4e8b\u65b0\u5175";
            textStrings[n++] = "\u4efb\u52a1 14|\u5bfb\u627e\u661f\u5df4\u514b!";
            textStrings[n++] = "\u4efb\u52a1 15|\u5de1\u903b\u4efb\u52a1";
            textStrings[n++] = "\u4efb\u52a1 16|\u88ad\u51fb\u52a0\u62c9\u5361";
            textStrings[n++] = "\u4efb\u52a1 17|\u4fdd\u62a4\u8230\u961f";
            textStrings[n++] = "\u4efb\u52a1 18|\u88ad\u51fb\u8d5b\u9686\u57fa\u5730";
            textStrings[n++] = "\u4efb\u52a1 19|\u5bfb\u627e\u5931\u8e2a\u8005";
            textStrings[n++] = "\u4efb\u52a1 20|\u57fa\u5730";
            textStrings[n++] = "\u8d5b\u9686\u4efb\u52a1 1|\u9632\u5fa1\u88ad\u51fb";
            textStrings[n++] = "\u8d5b\u9686\u4efb\u52a1 2|\u963b\u6b62\u4eba\u7c7b";
            textStrings[n++] = "\u719f\u6089\u4e00\u4e0b\u4f60\u7684\u65b0\u6218\u673a\u5427!";
            textStrings[n++] = "\u98de\u884c\u5458\u6ce8\u610f\uff0c\u8fd9\u91cc\u662f\u603b\u90e8\uff0c\u6211\u4eec\u77e5\u9053\u4f60\u662f\u4e2a\u83dc\u9e1f\uff0c\u4f46\u662f\u5e0c\u671b\u4f60\u7acb\u5373\u8d76\u5230\u52a0\u62c9\u5361\u57fa\u5730\uff0c\u90a3\u91cc\u6b63\u5728\u906d\u53d7\u88ad\u51fb\uff01";
            textStrings[n++] = "\u4f60\u597d,\u6211\u53eb'\u661f\u5df4\u514b',\u52a0\u62c9\u5361\u57fa\u5730\u6b63\u5728\u88ab\u7834\u574f. \u8d76\u7d27\u53bb\u5bfb\u627e\u5b83\u4eec\u963b\u6b62\u585e\u9686\u6218\u673a\u7684\u88ad\u51fb!";
            textStrings[n++] = "\u53d1\u73b0\u53e6\u4e00\u6ce2\u585e\u9686\u6218\u673a,\u8d76\u7d27\u963b\u6b62\u4ed6\u4eec\u63a5\u8fd1.";
            textStrings[n++] = "\u4e0d\u8981\u6d6a\u8d39\u65f6\u95f4\u4e86,\u8d76\u7d27\u53bb\u5bfb\u627e\u5927\u8230.";
            textStrings[n++] = "\u603b\u7edf\u4e13\u673a\u6b96\u6c11\u8005\u9047\u5230\u4e86\u9ebb\u70e6,\u8d76\u7d27\u4fdd\u62a4\u5979.";
            textStrings[n++] = "\u62ef\u6551\u5e78\u5b58\u8005,\u5e76\u5c0f\u5fc3\u90a3\u4e9b\u592a\u7a7a\u5783\u573e.";
            textStrings[n++] = "\u8230\u961f\u6b63\u5728\u64a4\u9000,\u62d6\u5ef6\u90a3\u4e9b\u585e\u9686\u6218\u673a!";
            textStrings[n++] = "\u8d76\u51fa\u90a3\u4e9b\u654c\u4eba\u7684\u98de\u673a.";
            textStrings[n++] = "\u585e\u9686\u6218\u673a\u518d\u6b21\u53d1\u73b0\u4e86\u6211\u4eec,\u4e0d\u8fc7\u4ed6\u4eec\u6d3e\u51fa\u4e86\u4fa6\u5bdf\u673a,\u5e72\u6389\u4ed6\u4eec,\u5c0f\u5fc3\u6211\u4eec\u53cb\u519b\u7684\u706b\u529b!";
            textStrings[n++] = "\u5e72\u6389\u90a3\u4e9b\u98de\u8239.\u8bb0\u4f4f\u53ea\u6709\u4e00\u652f\u6807\u8bb0\u7684\u662f\u53cb\u519b.";
            textStrings[n++] = "\u9003\u79bb\u8fd9\u91cc\u963b\u6b62\u8230\u961f\u88ab\u7834\u574f.";
            textStrings[n++] = "\u62a4\u536b\u5927\u9e1f\u4ed6\u4eec\u627e\u5230\u6c34\u6e90.";
            textStrings[n++] = "\u8d76\u7d27\u627e\u5230\u4ed6\u4eec,\u8822\u86cb,\u901f\u5ea6\u7b2c\u4e00!";
            textStrings[n++] = "\u6211\u662f\u8230\u961f\u8230\u957f.\u5e2e\u6211\u4eec\u627e\u5230\u661f\u5df4\u514b,\u6ce8\u610f\u90a3\u4e9b\u76d1\u6d4b\u70b9.";
            textStrings[n++] = "\u8c22\u8c22\u5e2e\u52a9,\u4e0d\u8fc7\u8fd8\u8981\u4f60\u7ee7\u7eed\u4fdd\u6301\u585e\u9686\u6218\u673a\u505c\u7559\u5728\u6211\u4eec6\u4e2a.";
            textStrings[n++] = "\u585e\u9686\u6218\u673a\u6b63\u5728\u653b\u51fb\u57fa\u5730\u552f\u4e00\u7684\u9632\u7ebf,\u8d76\u7d27\u9003\u79bb\u90a3\u91cc!";
            textStrings[n++] = "\u8230\u961f\u9700\u8981\u63a9\u62a4!";
            textStrings[n++] = "\u6211\u4eec\u8981\u6740\u8fdb\u4e3b\u57fa\u5730,\u5728\u8fd9\u4e4b\u524d\u5fc5\u987b\u8981\u8f70\u70b8\u90a3\u4e9b\u8106\u5f31\u5730\u533a.\u8bb0\u4f4f\u4e86\u5427!";
            textStrings[n++] = "\u8230\u961f\u9047\u5230\u70b9\u9ebb\u70e6,\u627e\u5230\u90a3\u4e9b\u8ff7\u8def\u7684\u98de\u8239.\u4e0d\u8981\u4e22\u6389\u4e00\u4e2a!";
            textStrings[n++] = "\u597d\u4e86,\u5e2e\u52a9\u5927\u9e1f\u7834\u574f\u585e\u9686\u7684\u57fa\u5730.";
            textStrings[n++] = "\u76ee\u6807\u53d1\u73b0.";
            textStrings[n++] = "\u76ee\u6807\u53d1\u73b0,\u5168\u90e8\u6740\u5149.";
            textStrings[n++] = "\u4efb\u52a1\u62a5\u544a";
            textStrings[n++] = "\u4efb\u52a1\u5b8c\u6210";
            textStrings[n++] = "\u4efb\u52a1\u76ee\u6807\u5b8c\u6210";
            textStrings[n++] = "\u606d\u559c\u4f60\u5df2\u7ecf\u4e0d\u662f\u83dc\u9e1f\u4e86!";
            textStrings[n++] = "\u5b8c\u6210\u7b2c\u4e8c\u76ee\u6807\u6fc0\u6d3b\u5956\u52b1\u5173\u5361";
            textStrings[n++] = "\u7b2c\u4e8c\u76ee\u6807\u5b8c\u6210,\u585e\u9686\u5173\u5361\u6fc0\u6d3b!";
            textStrings[n++] = "%\u654c\u673a\u51fb\u843d";
            textStrings[n++] = "%\u4eba\u7c7b\u6b7b\u4ea1";
            textStrings[n++] = "%\u7cbe\u786e\u5ea6";
            textStrings[n++] = "\u6e38\u620f\u5b8c\u6210!";
            textStrings[n++] = "\u786e\u5b9a\u952e\u7ee7\u7eed";
            textStrings[n++] = "\u9996\u8981\u76ee\u6807:|";
            textStrings[n++] = "\u7b2c\u4e8c\u76ee\u6807:|";
            textStrings[n++] = "\u9075\u5faa\u661f\u5df4\u514b\u7684\u8bf4\u660e";
            textStrings[n++] = "\u6d3b\u7740\u5230\u8fbe\u52a0\u62c9\u5361|\u57fa\u5730";
            textStrings[n++] = "\u627e\u5230\u80fd\u6e90";
            textStrings[n++] = "\u5c3d\u53ef\u80fd\u591a\u7684\u5e72\u6389\u654c\u673a";
            textStrings[n++] = "\u627e\u5230\u8230\u961f";
            textStrings[n++] = "\u4fdd\u62a4\u6b96\u6c11\u8005";
            textStrings[n++] = "\u5b9a\u4f4d\u80fd\u6e90";
            textStrings[n++] = "\u963b\u6b62\u585e\u9686\u6bc1\u574f\u8230\u961f";
            textStrings[n++] = "\u5c3d\u53ef\u80fd\u591a\u7684\u5e72\u6389\u654c\u673a";
            textStrings[n++] = "\u5e72\u6389\u4fa6\u5bdf\u673a";
            textStrings[n++] = "\u5e72\u6389\u654c\u673a";
            textStrings[n++] = "\u963b\u6b62\u8230\u961f\u88ab\u5c0f\u884c\u661f\u7834\u574f";
            textStrings[n++] = "\u62a4\u536b\u5927\u9e1f\u5e76\u627e\u5230\u6c34\u6e90";
            textStrings[n++] = "\u627e\u5230\u4e22\u5931\u7684\u65b0\u5175";
            textStrings[n++] = "\u5bfb\u627e\u6b63\u786e\u7684\u76d1\u6d4b\u70b9";
            textStrings[n++] = "\u7834\u574f\u654c\u4eba\u4fa6\u5bdf\u673a";
            textStrings[n++] = "\u7834\u574f\u654c\u4eba\u4fa6\u5bdf\u673a";
            textStrings[n++] = "\u786e\u4fdd\u6ca1\u6709\u8230\u961f\u4e22\u5931";
            textStrings[n++] = "\u6740\u56de\u57fa\u5730\u5e76\u53d1\u5c04\u6838\u5f39";
            textStrings[n++] = "\u5bfb\u627e\u5927\u8230";
            textStrings[n++] = "\u62a4\u536b\u5927\u9e1f\u8fd4\u56de\u57fa\u5730";
            textStrings[n++] = "\u5e72\u6389\u6240\u6709\u6b96\u6c11\u654c\u673a";
            textStrings[n++] = "\u7834\u574f\u4eba\u7c7b\u98de\u8239";
            textStrings[n++] = "\u62a4\u536b\u585e\u9686\u88ad\u51fb\u8005";
            textStrings[n++] = "\u7a7a";
            textStrings[n++] = "\u5e72\u638990\u67b6\u654c\u673a";
            textStrings[n++] = "2\u5206\u949f\u5185\u627e\u5230\u80fd\u6e90";
            textStrings[n++] = "\u7834\u574f\u52a0\u62c9\u5361\u57fa\u5730\u7684\u6838\u5f39!";
            textStrings[n++] = "\u572890\u79d2\u5185\u627e\u5230\u5927\u8230!";
            textStrings[n++] = "\u9632\u6b62\u6b96\u6c11\u98de\u673a\u53d7\u5230\u4efb\u4f55\u4f24\u5bb3!";
            textStrings[n++] = "\u62ef\u6551\u5931\u4e8b\u98de\u8239\u7684\u5e78\u5b58\u8005";
            textStrings[n++] = "\u7a7a";
            textStrings[n++] = "\u6d88\u706d50\u652f\u585e\u9686\u4fa6\u5bdf\u673a";
            textStrings[n++] = "\u57283\u5206\u949f\u5185\u6d88\u706d\u4fa6\u5bdf\u673a";
            textStrings[n++] = "\u4e0d\u8981\u4f24\u5bb3\u53cb\u519b";
            textStrings[n++] = "\u963b\u6b62\u5c0f\u884c\u661f\u901a\u8fc7";
            textStrings[n++] = "\u7a7a";
            textStrings[n++] = "\u7a7a";
            textStrings[n++] = "\u57283\u5206\u949f\u5185\u5230\u8fbe\u76d1\u6d4b\u70b9";
            textStrings[n++] = "\u57283\u5206\u949f\u5185\u5e72\u6389\u88ad\u51fb\u8005";
            textStrings[n++] = "\u57282\u5206\u949f\u5185\u5e72\u6389\u88ad\u51fb\u8005";
            textStrings[n++] = "\u5e72\u638940\u652f\u585e\u9686\u88ad\u51fb\u8005";
            textStrings[n++] = "\u7a7a";
            textStrings[n++] = "\u5728\u4e24\u5206\u949f\u5185\u627e\u5230\u8230\u961f";
            textStrings[n++] = "\u5e72\u6389\u6240\u6709\u884c\u661f\u9632\u5fa1";
            textStrings[n++] = "\u7a7a";
            textStrings[n++] = "\u7a7a";
            textStrings[n++] = "\u7a7a";
            textStrings[n++] = "\u672a\u5b8c\u6210";
            textStrings[n++] = "\u5b8c\u6210";
            textStrings[n++] = "\u9177!";
            textStrings[n++] = "\u5e72\u5f97\u597d!";
            textStrings[n++] = "\u5e72\u5f97\u6f02\u4eae!";
            textStrings[n++] = "\u8fd4\u56de\u6e38\u620f";
        } catch (Exception ex) {
        }
    }

    // Inserts '|' line breaks so that no line is wider than maxWidth; existing '|' are kept as breaks
    public static final String wrapText(String input, TextRenderer renderer, int maxWidth) {
        // A '|' is appended first, so the last line ends with a break the scan can find. Breaks
        // may fall between any two characters, not only at spaces. If every character were 10 wide
        // and maxWidth were 35, "ABCDEFG" would become "ABC|DEF|G" followed by two '|'.
        StringBuffer sb = new StringBuffer(input);
        sb.append('|');
        int breakPos = 0;
        int pos = 0;
        for (int lineStart = 0; lineStart < sb.length(); lineStart = breakPos) {
            while (true) {
                if (pos < sb.length() && sb.charAt(pos) == '|') {
                    // An existing '|' ends the line when the text before it fits within maxWidth.
                    if (sb.charAt(pos) == '|' && renderer.getSubstringWidth(sb.toString(), lineStart, pos - lineStart) < maxWidth) {
                        breakPos = pos;
                        break;
                    }
                } else {
                    // Once the text from lineStart up to pos reaches maxWidth, or pos runs past
                    // the end, a break goes in at breakPos, the last position where the line still
                    // fitted, so the overflowing character starts the next line.
                    if (renderer.getSubstringWidth(sb.toString(), lineStart, pos - lineStart) >= maxWidth || pos >= sb.length()) {
                        System.out.println("width:" + renderer.getSubstringWidth(sb.toString(), lineStart, pos - lineStart));
                        sb.insert(breakPos, '|');
                        break;
                    }
                    breakPos = pos;
                }
                pos++;
            }
            // The next line starts just after the break that was chosen or inserted.
            breakPos++;
            pos = breakPos;
        }
        sb.append('|');
        System.out.println("Format:" + sb.toString());
        return sb.toString();
    }

    public static final void releaseStrings() {
        textStrings = null;
    }

    public static final void loadNumbersImage() {
        byte[] data = readResource("numbers.png");
        digitsImage = Image.createImage(data, 0, data.length);
        digitWidth = digitsImage.getWidth();
        // drawNumber uses cell d of the strip for digit d, cells 0 to 9.
        digitHeight = digitsImage.getHeight() / 11;
    }

    public static final void releaseNumbersImage() {
        digitsImage = null;
    }

    /**
     * Draws digits right to left. With padLeading true, x is the position of the last digit.
     * Otherwise x moves right one cell per extra digit so the number starts at x; for 123 the
     * units digit goes at x + 2*digitWidth. Values of 10000 or more still shift only three cells,
     * and 0 draws a single 0.
     */
    public static final void drawNumber(Graphics g, int x, int y, int value, boolean padLeading) {
        if (!padLeading && value >= 10) {
            if (value < 100) {
                x += digitWidth;
            } else if (value < 1000) {
                x += digitWidth * 2;
            } else {
                x += digitWidth * 3;
            }
        }
        // Digits are drawn right to left from a vertical strip image
        while (true) {
            int digit = value % 10;
            // Each digit is drawn by clipping to one cell and shifting the strip up by
            // digit*digitHeight. The clip is left on the last cell, so later drawing needs its own
            // clip.
            g.setClip(x, y, digitWidth, digitHeight);
            g.drawImage(digitsImage, x, y - (digit * digitHeight), 20);
            x -= digitWidth;
            value /= 10;
            if (value == 0) {
                return;
            }
        }
    }

    // Replaces the PLTE chunk of an indexed PNG with the colours from "<name><variant>.pal" and fixes its CRC
    public static final void applyPalette(byte[] data, String filename, int variant) {
        System.out.println("pngProcessPalette() IN");
        // "ship.png" with variant 2 uses "ship2.pal": the last four characters are dropped before
        // the variant number and ".pal" are appended.
        StringBuffer nameBuffer = new StringBuffer(filename.length() + 2);
        nameBuffer.append(filename);
        nameBuffer.delete(nameBuffer.length() - 4, 999);
        nameBuffer.append(variant);
        nameBuffer.append(".pal");
        String palName = nameBuffer.toString();
        try {
            // The CRC table is built for each call and released afterwards. Any exception is
            // swallowed, and the image is then created from the bytes as they stand.
            initCrcTable();
            validatePng(data);
            byte[] palData = readResource(palName);
            // The palette file supplies three bytes per entry, in PLTE order, for as many entries
            // as the PNG's palette holds.
            for (int i = 0; i < paletteCount * 3; i += 3) {
                setPaletteEntry(data, i / 3, palData[i], palData[i + 1], palData[i + 2]);
            }
            writeChunkCrc(data, paletteOffset, paletteSize);
            crcTable = null;
        } catch (Exception e) {
        }
        System.out.println("pngProcessPalette() Out");
    }

    /**
     * Builds the 256-entry table for the reflected CRC-32 used by PNG chunks, shifting each byte
     * value through eight single-bit steps.
     */
    private static void initCrcTable() {
        System.out.println("pngManipulationInit() IN");
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = -306674912 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            crcTable[i] = c;
        }
        System.out.println("pngManipulationInit() IN");
    }

    /**
     * A PNG chunk CRC covers the four type bytes and the data but not the length, so the sum
     * starts four bytes before the data offset. The result is inverted and stored big-endian right
     * after the data.
     */
    private static void writeChunkCrc(byte[] data, int offset, int length) {
        System.out.println("pngWriteCRC() IN");
        int crc = -1;
        int typeOffset = offset - 4;
        int summedLength = length + 4;
        for (int i = 0; i < summedLength; i++) {
            crc = crcTable[(crc ^ data[typeOffset + i]) & 255] ^ (crc >>> 8);
        }
        int finalCrc = ~crc;
        data[typeOffset + summedLength + 0] = (byte) ((finalCrc >>> 24) & 255);
        data[typeOffset + summedLength + 1] = (byte) ((finalCrc >>> 16) & 255);
        data[typeOffset + summedLength + 2] = (byte) ((finalCrc >>> 8) & 255);
        data[typeOffset + summedLength + 3] = (byte) (finalCrc & 255);
        System.out.println("pngWriteCRC() OUT");
    }

    /**
     * Checks the eight-byte PNG signature and that IHDR comes first with colour type 3. It then
     * walks every chunk to record the PLTE data offset, length and entry count. It throws on a
     * failed check, on a PLTE length that is not a multiple of 3, or when paletteOffset is still 0
     * afterwards.
     */
    private static void validatePng(byte[] data) throws Exception {
        System.out.println("pngProcess() IN");
        if (data == null) {
            throw new Exception();
        }
        if (data[0] != -119) {
            throw new Exception();
        }
        if (data[1] != 80) {
            throw new Exception();
        }
        if (data[2] != 78) {
            throw new Exception();
        }
        if (data[3] != 71) {
            throw new Exception();
        }
        if (data[4] != 13) {
            throw new Exception();
        }
        if (data[5] != 10) {
            throw new Exception();
        }
        if (data[6] != 26) {
            throw new Exception();
        }
        if (data[7] != 10) {
            throw new Exception();
        }
        // Chunk lengths and types are big-endian 32-bit values; the IHDR length sits at byte 8 and
        // its type at byte 12.
        int ihdrLength = (data[8] & 255) << 24 | (data[9] & 255) << 16 | (data[10] & 255) << 8 | data[11] & 255;
        int chunkType = (data[12] & 255) << 24 | (data[13] & 255) << 16 | (data[14] & 255) << 8 | data[15] & 255;
        // The first chunk must be IHDR
        if (chunkType != 1229472850) {
            throw new Exception();
        }
        // Colour type 3: indexed colour
        if (data[25] != 3) {
            throw new Exception();
        }
        int chunkLength;
        // The walk starts after IHDR's data and four-byte CRC; each pass reads the 8 header bytes,
        // then skips the data and its CRC.
        for (int pos = 16 + (ihdrLength + 4); pos < data.length; pos += chunkLength + 4) {
            chunkLength = (data[pos++] & 255) << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
            chunkType = (data[pos++] & 255) << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
            // PLTE chunk
            if (chunkType == 1347179589) {
                paletteOffset = pos;
                paletteSize = chunkLength;
                paletteCount = chunkLength / 3;
                if (paletteCount * 3 != chunkLength) {
                    throw new Exception();
                }
            }
        }
        if (paletteOffset == 0) {
            throw new Exception();
        }
        System.out.println("pngProcess() OUt");
    }

    /**
     * Each entry is three bytes, so entry 2 is written at paletteOffset + 6; indexes beyond the
     * chunk's entry count are ignored.
     */
    public static final void setPaletteEntry(byte[] data, int index, int r, int g, int b) {
        System.out.println("setPaletteEntry() IN");
        if (index >= paletteCount) {
            return;
        }
        // index + (index << 1) equals index * 3.
        int pos = index + paletteOffset + (index << 1);
        data[pos++] = (byte) r;
        data[pos++] = (byte) g;
        data[pos] = (byte) b;
        System.out.println("setPaletteEntry() OUT");
    }

    // Reads a decimal number terminated by CR LF
    private static int readDecimalLine(InputStream inputStream) throws Exception {
        // Expects only digits before the CR and consumes the LF after it; the bytes 4 and 2
        // followed by CR LF give 42.
        int value = 0;
        while (true) {
            int ch = inputStream.read();
            if (ch == 13) {
                inputStream.read();
                return value;
            }
            value = (value * 10) + (ch - 48);
        }
    }

    // Reads a line terminated by CR LF
    public static final String readLine(InputStream inputStream) throws Exception {
        // Each byte becomes one char, and the LF after the CR is skipped.
        String line = "";
        while (true) {
            int ch = inputStream.read();
            if (ch == 13) {
                inputStream.skip(1L);
                return line;
            }
            line = line + (char) ch;
        }
    }
}
