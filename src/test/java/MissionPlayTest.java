/*
 * Exercises mission 1's controls, weapons, HUD, radio messages and drops by sending keys and
 * reading GameLevel fields, sprites by type and a painted HUD image. The class setup starts play
 * once. Before each test, inPlay re-enters mission 1 if play was left and resumes from the notice
 * if menuType is not 0. It then sets a long shield, turns auto-fire off, stops drops and waits for
 * any radio message to clear. Positions are 8.8 fixed point, so the view helpers shift by 8 to get
 * pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mission 1 in play (forward scroll): flight, weapons, HUD, radio messages and drops. Each test
 * starts in play with auto-fire off and a long shield (respawn invulnerability), so the enemies'
 * shots cannot end the ship meanwhile.
 */
public class MissionPlayTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        startAtMenu();
        enterMissionOne();
        playFromNotice();
    }

    @Before
    public void inPlay() throws Exception {
        if (GameLevel.screenId != 10) enterMissionOne();
        // menuType 0 is free play. Any other value, such as 4 while a flagged message holds play,
        // makes inPlay resume through playFromNotice.
        if (GameLevel.menuType != 0) playFromNotice();
        frozen(() -> {
            GameLevel.invulnTicks = 1 << 20;
            GameLevel.autoFire = 0;
            // rammed enemies would leave random drops on the ship
            GameLevel.stopDrops();
        });
        waitUntil("no radio message", () -> GameLevel.popupState == 0);
    }

    /**
     * The ship's position relative to the camera, shifted from 8.8 fixed point to screen pixels.
     */
    private static int viewX() { return (GameLevel.player.posX - GameLevel.cameraX) >> 8; }
    private static int viewY() { return (GameLevel.player.posY - GameLevel.cameraY) >> 8; }

    /** Left and right bank the ship (frames 0..4, level 2) and move it sideways; up thrusts it forward, down brakes it back. */
    @Test
    public void arrowsBankThrustAndBrakeShip() throws Exception {
        Sprite p = GameLevel.player;
        assertEquals("level flight", 2, p.frame);
        int x = viewX(), y = viewY();
        // Keys are held with keyPressed and keyReleased directly, so their effect over a fixed
        // number of frames can be measured.
        BSG.gameView.keyPressed(LEFT);
        frames(12);
        // Frame 2 is level flight. Twelve frames of left must bank to frame 0 and move the ship
        // more than 10 px, and ten frames after release return it to 2.
        assertEquals("banked left", 0, p.frame);
        assertTrue("moved left", viewX() < x - 10);
        BSG.gameView.keyReleased(LEFT);
        frames(10);
        assertEquals("levels out", 2, p.frame);
        x = viewX();
        BSG.gameView.keyPressed(RIGHT);
        frames(12);
        assertEquals("banked right", 4, p.frame);
        assertTrue("moved right", viewX() > x + 10);
        BSG.gameView.keyReleased(RIGHT);
        BSG.gameView.keyPressed(UP);
        frames(12);
        assertTrue("thrust flag", (GameLevel.stateFlags & 0x400) != 0);
        // Thrust must carry the ship at least 6 px up relative to the view, ahead of the forward
        // scroll. frames(2) after release lets it settle before the brake is measured.
        assertTrue("thrust moves ahead of the scroll", viewY() < y - 6);
        BSG.gameView.keyReleased(UP);
        frames(2);
        y = viewY();
        BSG.gameView.keyPressed(DOWN);
        frames(12);
        assertTrue("brake flag", (GameLevel.stateFlags & 0x800) != 0);
        assertTrue("brake falls back", viewY() > y + 6);
        BSG.gameView.keyReleased(DOWN);
    }

    /** The ship stays 14 px inside the view; pushing at a side edge drags the camera up to the map's edge, and it drifts back to its column after. */
    @Test
    public void shipStaysInViewAndCameraFollowsAtEdges() throws Exception {
        // The starting column is saved so the drift back after release can be checked.
        int column = GameLevel.cameraX;
        BSG.gameView.keyPressed(LEFT);
        waitUntil("the camera at the map's left edge", () -> GameLevel.cameraX == 0);
        frames(5);
        // 14 px is the margin kept from the view's edge. In the 128 px view the right and bottom
        // limits are 128 - 14 = 114.
        assertEquals("left edge", 14, viewX());
        BSG.gameView.keyReleased(LEFT);
        waitUntil("the camera back at its column", () -> GameLevel.cameraX == column);
        assertEquals("the ship drifted with it", 14, viewX());
        BSG.gameView.keyPressed(DOWN);
        waitUntil("the bottom edge", () -> viewY() == 114);
        BSG.gameView.keyReleased(DOWN);
        BSG.gameView.keyPressed(RIGHT);
        // (160 - 128) << 8 is 32 px in fixed point, the camera's right limit for a 160 px map
        // behind a 128 px view. Holding right longer must not move the camera further.
        waitUntil("the camera at the map's right edge", () -> GameLevel.cameraX == (160 - 128) << 8);
        frames(5);
        assertEquals("right edge", 114, viewX());
        assertEquals("no further", (160 - 128) << 8, GameLevel.cameraX);
        BSG.gameView.keyReleased(RIGHT);
        // TileMap.offsetY must equal cameraY so the tiles are drawn at the camera's row.
        assertEquals("the map view follows the camera", GameLevel.cameraY, TileMap.offsetY);
    }

    /** Fire toggles auto-fire: shots (type 20) stream out and fly up the screen; fire again stops them. */
    @Test
    public void fireTogglesAutoFireAndShotsFly() throws Exception {
        assertEquals(0, sprites(20).size());
        int before = GameLevel.shotsFired;
        press(FIRE);
        waitUntil("a shot", () -> sprites(20).size() == 1);
        Sprite shot = sprites(20).get(0);
        int y = shot.posY;
        frames(4);
        // 8 << 8 is 8 px. In 4 frames the shot's map position must rise by more than that.
        assertTrue("the shot flies up faster than the scroll", shot.posY < y - (8 << 8));
        waitUntil("a stream of shots", () -> GameLevel.shotsFired >= before + 3);
        press(FIRE);
        int fired = GameLevel.shotsFired;
        // Shots already in flight still leave after auto-fire is off. The 60 frames after that
        // must add nothing to shotsFired.
        waitUntil("the shots gone", () -> sprites(20).isEmpty());
        frames(60);
        assertEquals("no shot after auto-fire off", fired, GameLevel.shotsFired);
        assertTrue(sprites(20).isEmpty());
    }

    /** # launches one missile (type 61) a press while missiles last; it flies and bursts into a ring of nine pieces. */
    @Test
    public void poundFiresMissileWhileMissilesLast() throws Exception {
        // With bombCountA at 0 the key does nothing. With 2, one press must launch one missile and
        // leave 1.
        frozen(() -> GameLevel.bombCountA = 0);
        press(KEY_POUND);
        frames(2);
        assertTrue("no missile without stock", sprites(61).isEmpty());
        frozen(() -> GameLevel.bombCountA = 2);
        press(KEY_POUND, () -> sprites(61).size() == 1);
        assertEquals(1, GameLevel.bombCountA);
        Sprite missile = sprites(61).get(0);
        int y = missile.posY;
        frames(4);
        assertTrue("flies ahead", missile.posY < y);
        waitUntil("the burst", () -> sprites(61).isEmpty());
        // When the missile is gone it has burst into nine type-49 pieces.
        assertEquals("ring pieces", 9, sprites(49).size());
    }

    /** * launches the special shot (type 94) while one is held (applySpeedMod 1 grants it). */
    @Test
    public void starFiresSpecialShot() throws Exception {
        // applySpeedMod(1) grants the special shot. Firing it brings bombCountB to 0, so a second
        // press must not add another type-94 sprite.
        frozen(() -> GameLevel.applySpeedMod(1));
        press(KEY_STAR, () -> sprites(94).size() == 1);
        Sprite shot = sprites(94).get(0);
        assertEquals(0, GameLevel.bombCountB);
        press(KEY_STAR);
        for (Sprite s : sprites(94)) assertSame("none left for a second", shot, s);
    }

    /** The HUD draws the score's digits; a health change slides the energy bar in to the new value and out; a new life slides the lives box in with the new count. */
    @Test
    public void hudShowsScoreHealthAndLives() throws Exception {
        assertEquals("one digit for a score of 7", 1, scoreDigits(7));
        assertEquals(5, scoreDigits(12345));
        final int lives = GameLevel.lives;
        frozen(() -> {
            GameLevel.player.health = 300;
            GameLevel.lives = lives + 1;
        });
        // energyState 2 with energyY 5 is the bar fully in. healthShown then moves to 300, and
        // both boxes must return to state 0.
        waitUntil("the energy bar in", () -> GameLevel.energyState == 2 && GameLevel.energyY == 5);
        waitUntil("the bar at the new health", () -> GameLevel.healthShown == 300);
        waitUntil("the lives box shows the new count", () -> GameLevel.livesBoxState == 2 && GameLevel.livesShown == lives + 1);
        waitUntil("both slid out", () -> GameLevel.energyState == 0 && GameLevel.livesBoxState == 0);
    }

    /** Columns of the top score row that the HUD paints over black with this score (digits are 7 px wide). */
    private static int scoreDigits(final int score) throws Exception {
        // A 128 by 128 image filled black is the canvas; paintHud draws the HUD for the given
        // score onto it.
        final Image image = Image.createImage(128, 128);
        frozen(() -> {
            GameLevel.score = score;
            image.getGraphics().setColor(0);
            image.getGraphics().fillRect(0, 0, 128, 128);
            GameLevel.paintHud(image.getGraphics());
        });
        int[] row = new int[128];
        // Reads the pixel row at y = 10. Non-black pixels from x 70 to 127 are counted and divided
        // by 7: 35 painted pixels give 5 digits, 7 give 1.
        image.getRGB(row, 0, 128, 0, 10, 128, 1);
        int painted = 0;
        for (int x = 70; x < 128; x++) if ((row[x] & 0xffffff) != 0) painted++;
        return painted / 7;
    }

    /** A radio message slides up from the bottom and stays while its text runs; key 0 sends it away at once. */
    @Test
    public void radioMessageScrollsAndKeyZeroDismisses() throws Exception {
        // popupState 3 is the message up, 4 its text running, 5 leaving and 0 none; the waits
        // below rely on these values.
        frozen(() -> GameLevel.queuePopup(48, 2));
        waitUntil("the message up", () -> GameLevel.popupState == 3);
        frames(20);
        assertTrue("it stays", GameLevel.popupState == 3 || GameLevel.popupState == 4);
        int at = GameLevel.frameTick;
        press(KEY_0, () -> GameLevel.popupState == 5);
        waitUntil("gone", () -> GameLevel.popupState == 0);
        // A frameTick difference under 20 shows key 0 ended the message at once, not after its
        // text.
        assertTrue("at once", GameLevel.frameTick - at < 20);
    }

    /**
     * One message shows and one waits: a later call with a shorter delay takes the waiting place and
     * sends the shown one away, then shows; one with an equal delay is dropped. A flagged message
     * holds play while it shows.
     */
    @Test
    public void radioQueueKeepsOneWaitingAndFlagHoldsPlay() throws Exception {
        frozen(() -> GameLevel.queuePopup(48, 2));
        waitUntil("the message up", () -> GameLevel.popupState == 3);
        // Queued with the same delay 2, message 49 is dropped and queuedPopupId stays -1. Delay 1
        // is shorter, so 50 takes the waiting place and the shown message is sent away.
        frozen(() -> GameLevel.queuePopup(49, 2));
        assertEquals("equal delay dropped", -1, GameLevel.queuedPopupId);
        assertEquals(3, GameLevel.popupState);
        frozen(() -> GameLevel.queuePopup(50, 1));
        assertEquals("waits", 50, GameLevel.queuedPopupId);
        assertEquals("the shown one leaves", 5, GameLevel.popupState);
        waitUntil("the waiting one shows", () -> GameLevel.popupState == 3 && GameLevel.popupTextId == 50);
        waitUntil("gone", () -> GameLevel.popupState == 0);
        frozen(() -> {
            // setFlag before queuePopup makes the message hold play: menuType becomes 4 and
            // cameraY stays still for 10 frames.
            GameLevel.setFlag();
            GameLevel.queuePopup(48, 2);
        });
        waitUntil("the flagged message up", () -> GameLevel.popupState == 3);
        assertEquals("play held", 4, GameLevel.menuType);
        int y = GameLevel.cameraY;
        frames(10);
        assertEquals("the world stands", y, GameLevel.cameraY);
        waitUntil("gone, play on", () -> GameLevel.popupState == 0 && GameLevel.menuType == 0);
    }

    /** Places a drop (pickup id, stateFlags bit) on the ship with the game's spawnDrop; waits until it is taken and gone. */
    private static void take(int[]... drops) throws Exception {
        for (final int[] d : drops) {
            // spawnDrop puts a type-101 sprite at the ship's fixed-point position, with pickup id
            // d[0] and stateFlags bit d[1]. The sprite leaving the list means the ship took it.
            Sprite drop = spawned(101, () -> GameLevel.spawnDrop(GameLevel.player.posX, GameLevel.player.posY, (short) d[0], (short) 3, d[1]));
            waitUntil("drop " + d[0] + " taken", () -> !sprites(101).contains(drop));
            frames(2);
        }
    }

    /**
     * Each drop's rule: bombs +3, energy boost, life +1, health capped at 600, gun levels only
     * rise, speed and fire rate capped, a mine; each kind's message once, the first shown. The
     * gun level sets the shots a volley.
     */
    @Test
    public void everyDropKindAppliesWithItsCaps() throws Exception {
        final int lives = GameLevel.lives;
        // Known starting values (health 500, gun 0, no hints shown, empty bomb and mine counts)
        // let each drop's rule be checked exactly.
        frozen(() -> {
            GameLevel.player.health = 500;
            GameLevel.gunLevel = 0;
            GameLevel.pickupHintsShown = 0;
            GameLevel.bombCountA = 0;
            GameLevel.mineCount = 0;
        });
        int[] speed = {108, 8388608}, rate = {109, 4194304};
        take(new int[] {104, 16});
        // Drop 104 is taken alone first so that its message, 49, is the one showing.
        assertTrue("its radio message", GameLevel.popupState != 0 && GameLevel.popupTextId == 49);
        take(new int[] {107, 8192}, new int[] {102, 2}, new int[] {103, 8}, new int[] {106, 64}, new int[] {105, 32}, speed, rate, new int[] {110, 16777216});
        assertEquals(3, GameLevel.bombCountA);
        assertTrue("energy boost", (GameLevel.stateFlags & 4) != 0);
        assertEquals(lives + 1, GameLevel.lives);
        assertEquals("capped", 600, GameLevel.player.health);
        assertEquals("gun 1 after gun 2 keeps 2", 2, GameLevel.gunLevel);
        assertEquals(GameLevel.boostStart + GameLevel.boostRate, GameLevel.boost);
        assertEquals(GameLevel.FIRE_DELAY_A - GameLevel.fireDelayStepA, GameLevel.fireDelay);
        assertEquals(1, GameLevel.mineCount);
        // There are nine pickup ids, 102 to 110, and 0x1ff has nine bits, one for each kind.
        assertEquals("each kind's message marked shown", 0x1ff, GameLevel.pickupHintsShown);
        // After one speed drop and one rate drop, three more speed drops and four more rate drops
        // must stop at boostMax and fireDelayMinA.
        take(speed, speed, speed, rate, rate, rate, rate);
        assertEquals("speed capped", GameLevel.boostMax, GameLevel.boost);
        assertEquals("fire rate capped", GameLevel.fireDelayMinA, GameLevel.fireDelay);
        int fired = GameLevel.shotsFired;
        press(FIRE, () -> GameLevel.shotsFired != fired);
        // Gun level 2 fires three shots a volley, so the first volley raises shotsFired by exactly
        // 3.
        assertEquals("gun 2 fires three", fired + 3, GameLevel.shotsFired);
    }
}
