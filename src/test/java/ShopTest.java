/*
 * Tests mission 1's shop (menuType 6) on one running game shared by the class. @Before brings each
 * test back to play from a pause box or the notice and reopens the shop at item 1. key holds a key
 * for 3 frames and checks the item and view it leaves. A purchase shows as PurchaseTask.state: 3
 * while sending and 0 when done. A test that sets it to 2 makes the purchase count as paid.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Mission 1's shop, opened with the left soft key in play: six items, their details, and the purchase by SMS that the billing stand-in refuses. */
public class ShopTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        startAtMenu();
        enterMissionOne();
    }

    /** In play, then the shop open at its list (item 1) over the paused world. */
    @Before
    public void inShop() throws Exception {
        // A pause box left open, other than the notice, is resumed with left soft.
        if (GameLevel.menuType == 1 && !atNotice()) press(LEFT_SOFT, () -> GameLevel.menuType != 1);
        if (atNotice()) playFromNotice();
        waitUntil("play", () -> GameLevel.menuType == 0);
        // Left soft during play opens the shop.
        press(LEFT_SOFT, () -> GameLevel.menuType == 6);
        assertEquals(1, GameLevel.helpItem);
        assertFalse(GameLevel.helpShowDetail);
    }

    /** A key held for 3 frames (the details' scrolling text slows frames to about 100 ms), then the item and view it leaves. */
    private static void key(int keyCode, final int item, final boolean detail) throws Exception {
        hold(keyCode, 3);
        assertEquals(item, GameLevel.helpItem);
        assertEquals(detail, GameLevel.helpShowDetail);
    }

    /** Down/up and keys 1-6 choose; a number opens the details; buying sends the SMS, which fails; nothing is given, the list returns, right soft steps back to the pause box and play goes on. */
    @Test
    public void shopBuyFailsAndGameGoesOn() throws Exception {
        // Snapshots taken before shopping show later that nothing moved or was given.
        int y = GameLevel.cameraY, lives = GameLevel.lives;
        assertPaints();
        key(DOWN, 2, false);
        key(UP, 1, false);
        // KEY_1 + 5 is key 6: it chooses item 6 and opens its details.
        key(KEY_1 + 5, 6, true);
        assertPaints();
        // The send fails, so state goes from 3 back to 0 without a payment.
        press(LEFT_SOFT, () -> PurchaseTask.state == 3);
        waitUntil("the failure shown", () -> PurchaseTask.state == 0);
        assertFalse("back to the list", GameLevel.helpShowDetail);
        assertEquals("nothing given", lives, GameLevel.lives);
        assertEquals("the world stood still", y, GameLevel.cameraY);
        // Right soft from the list returns to the pause box (menuType 1), closing the shop.
        press(RIGHT_SOFT, () -> GameLevel.menuType == 1);
        assertFalse(GameLevel.isHelpOpen);
        press(LEFT_SOFT, () -> GameLevel.menuType != 1);
        waitUntil("play", () -> GameLevel.menuType == 0);
        frames(10);
        assertTrue("the game goes on", GameLevel.cameraY < y);
    }

    /**
     * The list stops at items 1 and 6; number keys do nothing over the details, which right soft
     * closes; fire opens and buys as the left soft key does, but item 2 (for other missions) is not
     * sold in mission 1; a paid result (set by the test) of item 6 gives three lives.
     */
    @Test
    public void shopChoiceLimitsOffersAndPaidItem() throws Exception {
        key(UP, 1, false);
        // Six presses from item 1 would pass 6 if the list did not stop there.
        for (int i = 0; i < 6; i++) hold(DOWN, 3);
        key(DOWN, 6, false);
        key(KEY_1 + 2, 3, true);
        key(KEY_1, 3, true);
        key(RIGHT_SOFT, 3, false);
        key(UP, 2, false);
        key(FIRE, 2, true);
        // A second fire would buy, but item 2 starts no purchase in mission 1, so state stays 0.
        hold(FIRE, 3);
        assertEquals("item 2 not sold here", 0, PurchaseTask.state);
        key(RIGHT_SOFT, 2, false);
        // Four steps down from item 2 reach item 6.
        for (int i = 0; i < 4; i++) hold(DOWN, 3);
        key(FIRE, 6, true);
        int lives = GameLevel.lives;
        PurchaseTask.state = 2;
        waitUntil("the paid result shown", () -> PurchaseTask.state == 0);
        assertEquals(lives + 3, GameLevel.lives);
        assertFalse(GameLevel.helpShowDetail);
        press(RIGHT_SOFT, () -> GameLevel.menuType == 1);
    }

    /** A paid firepower (item 1; the result set by the test) arms the gun: back in play, each volley fires two shots. */
    @Test
    public void paidFirepowerArmsTheGun() throws Exception {
        // Starting from gun level 0 shows the purchase alone arms the gun.
        frozen(() -> GameLevel.gunLevel = 0);
        key(KEY_1, 1, true);
        PurchaseTask.state = 2;
        waitUntil("the paid result shown", () -> PurchaseTask.state == 0);
        press(RIGHT_SOFT, () -> GameLevel.menuType == 1);
        press(LEFT_SOFT, () -> GameLevel.menuType != 1);
        waitUntil("play", () -> GameLevel.menuType == 0);
        int fired = GameLevel.shotsFired;
        // The volley size is the change from the first fire press that shows any shots.
        press(FIRE, () -> GameLevel.shotsFired != fired);
        int volley = GameLevel.shotsFired - fired;
        press(FIRE);
        assertEquals("two shots a volley", 2, volley);
    }
}
