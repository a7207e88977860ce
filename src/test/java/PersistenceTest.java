/*
 * Checks that settings, pilot, open missions and high scores are saved to MicroEmulator's file
 * record store. restart first clears HOME, then runs main in a child JVM whose user.home is HOME.
 * main plays to a saved state and exits with 0 or 1. Then this JVM points user.home at the same
 * folder, starts the game again and copies what it loaded into static fields. Both tests read
 * those copies or the live state that follows.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings, pilot, open missions and high scores in MicroEmulator's file record store: a first run
 * in a JVM of its own plays and is closed; this JVM then starts the MIDlet again on the same store.
 */
public class PersistenceTest extends GameHarness {
    /**
     * Both runs use this folder as user.home, so they read and write the same store.
     */
    static final File HOME = new File("target/rms-home").getAbsoluteFile();
    /**
     * These are captured once, right after the restart, because
     * newPilotAfterResetStartsAtMissionOne changes progress and the tests may run in either order.
     */
    static boolean soundOnRestart;
    static String pilotOnRestart;
    static int missionsOnRestart;
    static int[] scoresOnRestart;
    static String rowOneNameOnRestart;

    /** The first run: sound off, pilot "A" by name entry, game over with a score of 47000, mission 3 paid open; then the phone closes it. */
    public static void main(String[] args) {
        try {
            startMidlet("--rms", "file");
            waitForScreen(4);
            // At the sound prompt, right soft chooses sound off.
            press(RIGHT_SOFT);
            waitForMenu();
            // With no saved pilot, fire on the menu goes straight to name entry; the first fire
            // press adds the wheel's starting letter.
            press(FIRE, () -> GameLevel.screenId == 6 && GameLevel.state == 2);
            press(FIRE, () -> GameLevel.letterAddProgress != 0);
            waitUntil("the letter added", () -> GameLevel.letterAddProgress == 0);
            press(LEFT_SOFT, () -> GameLevel.screenId == 8 && GameLevel.state == 2);
            // Leaves a key other than left soft as the last one pressed before the game over.
            press(DOWN); // a key other than the left soft key last, as in a mission (GameOverTest)
            GameLevel.score = 47000;
            // Setting screen 11 with score 47000 ends the game, so the score can enter the
            // high-score table.
            GameLevel.setScreen(11, 11, true);
            waitForMenu();
            continueToMissionSelect();
            press(RIGHT, () -> GameLevel.shownLevel == 2);
            waitUntil("the slide's end", () -> GameLevel.state == 2);
            // Stepping past mission 2 raises the prompt for the locked mission 3, and right soft
            // answers it.
            press(RIGHT, () -> GameLevel.continuePrompt);
            press(RIGHT_SOFT, () -> !GameLevel.continuePrompt);
            // Setting state 2 by hand makes the purchase count as paid.
            PurchaseTask.state = 2;
            waitUntil("mission 3 open", () -> GameSystem.stageLevel == 3 && PurchaseTask.state == 0);
            // Failures recorded along the way turn into exit code 1 as well.
            if (!failures.isEmpty()) throw new AssertionError(failures.toString());
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    @BeforeClass
    public static void restart() throws Exception {
        // Empties the store so the first run starts with no saved pilot.
        for (File f : HOME.exists() ? HOME.listFiles() : new File[0]) delete(f);
        File log = new File("target/persistence-first-run.log");
        // The child uses the same Java and classpath, runs headless, and writes all its output to
        // the log.
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                "-Duser.home=" + HOME, "PersistenceTest").redirectErrorStream(true).redirectOutput(log).start();
        // A child that hangs fails here after 60 seconds instead of blocking the build.
        assertTrue("the first run ended", first.waitFor(60, TimeUnit.SECONDS));
        assertEquals("the first run passed (see " + log + ")", 0, first.exitValue());
        // Must happen before startMidlet so this run opens the child's store.
        System.setProperty("user.home", HOME.getPath());
        startMidlet("--rms", "file");
        waitForScreen(4);
        soundOnRestart = GameSystem.soundEnabled;
        pilotOnRestart = GameSystem.playerName;
        missionsOnRestart = GameSystem.stageLevel;
        // Copies the six rows so later changes to the live array cannot alter the saved result.
        scoresOnRestart = Arrays.copyOf(GameSystem.highScores, 6);
        // rankIds maps a row to its name slot; row 1 is the second row, where 47000 lands.
        rowOneNameOnRestart = GameSystem.highScoreNames[GameSystem.rankIds[1]];
    }

    private static void delete(File f) {
        if (f.isDirectory()) for (File g : f.listFiles()) delete(g);
        f.delete();
    }

    /** Sound off, pilot, missions opened and the new high score under the pilot's name survive the restart. */
    @Test
    public void choicesPilotMissionsAndHighScoreSurviveRestart() {
        assertFalse("sound off", soundOnRestart);
        assertEquals("A", pilotOnRestart);
        assertEquals(3, missionsOnRestart);
        // 47000 ranks between 50000 and 45000, and every lower row moves down one.
        assertArrayEquals(new int[] {50000, 47000, 45000, 40000, 35000, 30000}, scoresOnRestart);
        assertEquals("A", rowOneNameOnRestart);
    }

    /** Start with a saved pilot offers continue or new pilot; a new pilot resets progress to mission 1, keeps sound and scores. */
    @Test
    public void newPilotAfterResetStartsAtMissionOne() throws Exception {
        if (GameLevel.screenId == 4) press(RIGHT_SOFT);
        waitForMenu();
        boolean sound = GameSystem.soundEnabled;
        int[] scores = GameSystem.highScores.clone();
        // Stops waiting as soon as anything changes; the next two checks then require the pilot
        // choice (screen 5, state 4).
        press(FIRE, () -> GameLevel.screenId != 5 || GameLevel.state == 4);
        assertEquals("the pilot choice on the menu", 5, GameLevel.screenId);
        assertEquals(4, GameLevel.state);
        assertPaints();
        // Option 1 is the new pilot.
        press(DOWN, () -> GameLevel.optionSelection == 1);
        press(LEFT_SOFT, () -> GameLevel.screenId == 6 && GameLevel.state == 2);
        assertEquals(1, GameSystem.stageLevel);
        assertEquals(sound, GameSystem.soundEnabled);
        assertArrayEquals(scores, GameSystem.highScores);
        press(FIRE, () -> GameLevel.letterAddProgress != 0);
        waitUntil("the letter added", () -> GameLevel.letterAddProgress == 0);
        press(LEFT_SOFT, () -> GameLevel.screenId == 8);
        assertEquals(1, GameLevel.levelIndex);
    }
}
