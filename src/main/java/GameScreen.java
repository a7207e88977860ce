/*
 * Full-screen 128x150 canvas that draws each frame through GameLevel.paintScreen and turns raw key
 * events into per-frame input. Key events set bits in keyState through keyMask. updateKeyEdges
 * folds those bits into logical bits in pressedKeys and compares them with its previous call to
 * fill justPressed and justReleased. paint clears a 128x150 offscreen image, draws the level into
 * it with optional shake, then copies it to the screen. run repeats renderFrame every 50 ms while
 * running is true, and nearly all state is static and read or set by GameLevel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    public static MIDlet midlet;
    /**
     * Private and only ever assigned true, in the constructor, so paint always draws through
     * offscreenImage.
     */
    private static boolean useOffscreen;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    public static Graphics screenGraphics;
    public static boolean visible;
    public static boolean ready;
    public static int backgroundColor;
    /**
     * Bit 1 makes paint draw the level straight to the screen Graphics, skipping the clear, the
     * shake and the offscreen copy.
     */
    public static int renderFlags;
    public static int clipInset;
    /**
     * Count of frames left to shake; paint uses it as the range of the random offset and
     * decrements it once per shaken frame.
     */
    public static int shakeFrames;
    public boolean running;
    /**
     * When true, paint still renders into the offscreen image but does not copy it to the screen.
     */
    public static boolean noBlit;

    /**
     * Raw held keys as keyMask bits, written by keyPressed and keyReleased.
     */
    public static int keyState;
    /**
     * Logical input bits 1 to 1024, built from keyState by updateKeyEdges.
     */
    public static int pressedKeys;
    public static int justPressed;
    public static int justReleased;
    public static int pressedKeyCode;
    public static int lastKeyCode;

    public GameScreen(MIDlet app) {
        super(false);
        midlet = app;

        Runtime.getRuntime();
        backgroundColor = 0;
        renderFlags = 0;
        clipInset = 0;
        shakeFrames = 0;
        noBlit = false;

        setFullScreenMode(true);
        useOffscreen = true;
        screenGraphics = getGraphics();
        if (useOffscreen) {
            // 128x150 matches every clear and clip size used in this class.
            offscreenImage = Image.createImage(128, 150);
            offscreenGraphics = offscreenImage.getGraphics();
        }

        visible = true;
        Display.getDisplay(midlet).setCurrent(this);
        System.out.println("BSGDevice Contructor() Out");
    }

    public final void showNotify() {
        visible = true;
        // Clears the hasTarget flag that hideNotify sets in this same options state.
        if (GameLevel.isOptionsOpen) {
            GameLevel.hasTarget = false;
        }
    }

    public final void hideNotify() {
        GameSystem.stopAllSounds();
        System.gc();
        visible = false;
        // Only on screen 10 with options open: sets the level flags and clears the key masks so
        // that no key still counts as held when the game comes back.
        if (GameLevel.screenId == 10 && GameLevel.isOptionsOpen) {
            GameLevel.hasTarget = true;
            GameLevel.isHelpOpen = true;
            if (GameLevel.menuType == 0) {
                GameLevel.menuType = 1;
            }
            keyState = 0;
            pressedKeys = 0;
            justPressed = 0;
            justReleased = 0;
        }
    }

    public final void pauseGame() {
        hideNotify();
    }

    // Primitive clip helpers.
    public static final void resetClip(Graphics g) {
        g.setClip(0, 0, 128, 150);
    }

    /**
     * The inset is capped separately per axis. For example, clipInset 10 gives a clip of (10, 10,
     * 108, 130) and returns true. clipInset 64 gives a zero width and returns false, so callers
     * can skip drawing.
     */
    public static final boolean clipToCenter(Graphics g) {
        int cx = clipInset > 64 ? 64 : clipInset;
        int cy = clipInset > 75 ? 75 : clipInset;
        int cw = 128 - (cx << 1);
        int ch = 150 - (cy << 1);
        g.setClip(cx, cy, cw, ch);
        return cw != 0 && ch != 0;
    }

    public static final void clipToScreen(Graphics g) {
        g.setClip(0, 0, 128, 150);
    }

    /**
     * Paints into the canvas's own Graphics, then flushGraphics pushes that buffer to the display.
     */
    public final void renderFrame() {
        paint(screenGraphics);
        flushGraphics();
    }

    public final void paint(Graphics g) {
        // Nothing is drawn until ready is set, or while the canvas is hidden.
        if (ready && visible) {
            boolean writeToOffscreen = useOffscreen || noBlit;
            if ((renderFlags & 1) != 0) {
                // Graphics.translate is relative, so translating by minus the current offset
                // returns the origin to 0,0.
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                GameLevel.paintScreen(g);
            } else {
                // offscreenGraphics is kept between frames, so the translation reset below also
                // removes the previous frame's shake offset.
                Graphics target = writeToOffscreen ? offscreenGraphics : g;
                if (writeToOffscreen) {
                    // Clear offscreen target.
                    target.translate(-target.getTranslateX(), -target.getTranslateY());
                    clipToScreen(target);
                    target.setColor(backgroundColor);
                    target.fillRect(0, 0, 128, 150);
                }

                // Apply optional shake + render world to target.
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                resetClip(g);
                g.setColor(backgroundColor);
                g.fillRect(0, 0, 128, 150);
                if (!writeToOffscreen) {
                    g.translate(0, 0);
                }
                if (shakeFrames > 0) {
                    // % binds tighter than >>. With shakeFrames 8 the remainder is -7 to 7, and
                    // the shift gives -2 to 1, so the shake shrinks as the count falls to 0.
                    int offsetX = GameLevel.random.nextInt() % shakeFrames >> 2;
                    int offsetY = GameLevel.random.nextInt() % shakeFrames >> 2;
                    shakeFrames--;
                    target.translate(offsetX, offsetY);
                }

                clipToScreen(g);
                GameLevel.paintScreen(target);

                if (writeToOffscreen) {
                    // If using the offscreen buffer, draw it onto the real Graphics.
                    resetClip(g);
                    g.translate(-g.getTranslateX(), -g.getTranslateY());
                    if (!noBlit) {
                        g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /**
     * Repaints and flushes about 20 times a second; an interrupted sleep just moves on to the next
     * frame.
     */
    public final void run() {
        running = true;
        while (running) {
            renderFrame();
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }
    }

    // Primitive input helpers.
    public static final void resetKeys() {
        // Clearing keyState means a key still physically held is not seen again until its next
        // keyPressed event; lastKeyCode is kept.
        keyState = 0;
        pressedKeys = 0;
        justPressed = 0;
        justReleased = 0;
        pressedKeyCode = 0;
    }

    /**
     * Each recognised key code gets its own bit; unlisted codes give 0, so keyPressed and
     * keyReleased leave keyState unchanged for them.
     */
    public final int keyMask(int keyCode) {
        switch (keyCode) {
            case -1:
                return 16384;
            case -2:
                return 65536;
            case -6:
                return 32768;
            case -5:
                return 131072;
            case -20:
                return 262144;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
            case KEY_STAR:
                return 1024;
            case KEY_POUND:
                return 2048;
            case -21:
                return 4096;
            case -22:
                return 8192;
        }
        return 0;
    }

    public final synchronized void keyPressed(int keyCode) {
        // Both codes are recorded even when keyMask gives 0, so they see every key.
        lastKeyCode = keyCode;
        pressedKeyCode = keyCode;
        keyState |= keyMask(keyCode);
    }

    public final synchronized void keyReleased(int keyCode) {
        // Only this key's bit is cleared; other held keys stay set.
        keyState &= ~keyMask(keyCode);
    }

    public static final void updateKeyEdges() {
        int lastPressed = pressedKeys;

        // Each mask is an OR of keyMask bits. For example, 16398 is key -1 plus KEY_NUM1 to
        // KEY_NUM3, so any of those four sets logical bit 1. One key can feed two logical bits:
        // KEY_NUM1 is in both 16398 and 65682.
        pressedKeys = maskIfSet(16398, 1);
        pressedKeys |= maskIfSet(33664, 2);
        pressedKeys |= maskIfSet(65682, 4);
        pressedKeys |= maskIfSet(131656, 8);
        pressedKeys |= maskIfSet(262176, 16);
        pressedKeys |= maskIfSet(4096, 32);
        pressedKeys |= maskIfSet(4096, 64);
        pressedKeys |= maskIfSet(8192, 128);
        pressedKeys |= maskIfSet(2048, 256);
        pressedKeys |= maskIfSet(1024, 512);
        pressedKeys |= maskIfSet(1, 1024);

        // Opposing bits cannot both stay set. If 4 and 8 are both on, 8 is cleared and the next
        // line then keeps 4; likewise 1 wins over 2.
        if ((pressedKeys & 4) != 0) pressedKeys &= ~8;
        if ((pressedKeys & 8) != 0) pressedKeys &= ~4;
        if ((pressedKeys & 1) != 0) pressedKeys &= ~2;
        if ((pressedKeys & 2) != 0) pressedKeys &= ~1;

        // A bit is just pressed when it is set now and was clear in the previous call, and just
        // released in the reverse case; a bit held through both calls is in neither.
        justPressed = 0;
        if ((pressedKeys & 1) != 0 && (lastPressed & 1) == 0) justPressed |= 1;
        if ((pressedKeys & 2) != 0 && (lastPressed & 2) == 0) justPressed |= 2;
        if ((pressedKeys & 4) != 0 && (lastPressed & 4) == 0) justPressed |= 4;
        if ((pressedKeys & 8) != 0 && (lastPressed & 8) == 0) justPressed |= 8;
        if ((pressedKeys & 16) != 0 && (lastPressed & 16) == 0) justPressed |= 16;
        if ((pressedKeys & 32) != 0 && (lastPressed & 32) == 0) justPressed |= 32;
        if ((pressedKeys & 64) != 0 && (lastPressed & 64) == 0) justPressed |= 64;
        if ((pressedKeys & 128) != 0 && (lastPressed & 128) == 0) justPressed |= 128;
        if ((pressedKeys & 256) != 0 && (lastPressed & 256) == 0) justPressed |= 256;
        if ((pressedKeys & 512) != 0 && (lastPressed & 512) == 0) justPressed |= 512;
        if ((pressedKeys & 1024) != 0 && (lastPressed & 1024) == 0) justPressed |= 1024;

        justReleased = 0;
        if ((pressedKeys & 1) == 0 && (lastPressed & 1) != 0) justReleased |= 1;
        if ((pressedKeys & 2) == 0 && (lastPressed & 2) != 0) justReleased |= 2;
        if ((pressedKeys & 4) == 0 && (lastPressed & 4) != 0) justReleased |= 4;
        if ((pressedKeys & 8) == 0 && (lastPressed & 8) != 0) justReleased |= 8;
        if ((pressedKeys & 16) == 0 && (lastPressed & 16) != 0) justReleased |= 16;
        if ((pressedKeys & 32) == 0 && (lastPressed & 32) != 0) justReleased |= 32;
        if ((pressedKeys & 64) == 0 && (lastPressed & 64) != 0) justReleased |= 64;
        if ((pressedKeys & 128) == 0 && (lastPressed & 128) != 0) justReleased |= 128;
        if ((pressedKeys & 256) == 0 && (lastPressed & 256) != 0) justReleased |= 256;
        if ((pressedKeys & 512) == 0 && (lastPressed & 512) != 0) justReleased |= 512;
        if ((pressedKeys & 1024) == 0 && (lastPressed & 1024) != 0) justReleased |= 1024;
    }

    /**
     * Gives value when any key in mask is held, otherwise 0.
     */
    public static final int maskIfSet(int mask, int value) {
        return (keyState & mask) != 0 ? value : 0;
    }
}
