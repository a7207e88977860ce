import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that draws a 128x128 scene and gathers key presses into bit masks. Its state
 * is static, so every instance shares it.
 */
public final class GameView
    extends GameCanvas
    implements Runnable
{
    public static MIDlet midlet;

    static private boolean useBuffer; //buffer setting
    static private Image bufferImage;
    static private Graphics bufferGraphics;
    public static Graphics screenGraphics;

    public static boolean visible;
    public static boolean ready;
    public static int backgroundColor;
    public static int renderFlags;
    public static int clipInset;
    public static int shakeAmount;
    public boolean running;
    public static boolean noBlit; //render into the buffer but do not draw it to the screen
    public static int keyState;
    public static int gameKeys;
    public static int gameKeysPressed; //keys just pressed since last update
    public static int gameKeysReleased; //keys just released since last update
    public static int lastKey;

public GameView(MIDlet gameMdl)
        {super(false); //non-suppressed mode -- keyPressed() events are delivered too
        midlet = gameMdl;
        Runtime.getRuntime();
        backgroundColor = 0x000000; //default background color
        renderFlags = 0; //0|1
        clipInset = 0;
        shakeAmount = 0;
        noBlit = false;        
        setFullScreenMode(true);

        useBuffer = true; 
        //get the Graphics context for this canvas
        screenGraphics = this.getGraphics(); //MIDP2.0 feature i.e GRAPHICS from lcdui.game
        if (useBuffer)
        {
            // The buffer size matches the fixed 128x128 area that every clip and fill in this
            // class uses.
            bufferImage = Image.createImage(128, 128);
            bufferGraphics = bufferImage.getGraphics();
        }
        visible = true;
        // The view makes itself the current screen as soon as it is built.
        Display.getDisplay(midlet).setCurrent(this);
        System.out.println("BSGDevice Contructor() Out");
        }

         public final void showNotify() { //SCREEN VISIBLE from HIDDEN
            this.visible = true;
            if (GameLevel.isOptionsOpen) GameLevel.hasTarget = false;
            }

         public final void hideNotify() { //SCREEN HIDDEN
            GameSystem.stopAllSounds();
            System.gc(); //as soon as possible release the memory
            this.visible =  false;
            // Keys are cleared here so that none stays held when the game comes back.
            if (GameLevel.screenId == 0x000A && GameLevel.isOptionsOpen)
             { //PAUSE THE GAME
                 GameLevel.hasTarget = true;
                 GameLevel.isHelpOpen = true;
                 if(GameLevel.menuType==0) GameLevel.menuType = 1;
             }
            //Releasing the KEYS
            gameKeys = gameKeysPressed = gameKeysReleased = 0;
            keyState = 0;
            }

         public final void pause() {
            hideNotify();
            }

    static public final void setFullClip(Graphics g)
        {g.setClip(0, 0, 128, 128); //full screen clip
        } 

    /**
     * The inset is capped at 64, half the screen. Example: clipInset 10 gives the clip
     * (10,10,108,108), while 64 or more gives an empty clip and returns false, so callers can skip
     * drawing.
     */
    public final static boolean setInsetClip(Graphics g) { //clip to the screen shrunk by clipInset on every side
        int insetOffsetX = (clipInset > 64? 64:clipInset);
        int insetOffsetY = (clipInset > 64? 64:clipInset); 
        int width = 128-(insetOffsetX<<1);
        int height = 128-(insetOffsetY<<1);
        g.setClip(insetOffsetX, insetOffsetY, width, height);
        return (width!=0 && height!=0);
        }

    public final static void resetClip(Graphics g) {
        g.setClip(0, 0, 128, 128);
        }

    public final void renderFrame() { //calls paint() with the getGraphics() context
        paint(screenGraphics); //used Global variable
        flushGraphics(); //Draws the off-screen buffer onto the Display
        }


    /**
     * Nothing is drawn until both ready and visible are true. With bit 0 of renderFlags set, the
     * scene goes straight to g with no clear and no buffer. Otherwise the screen is cleared to
     * backgroundColor, and the scene is drawn either into bufferImage and copied at 0,0, or
     * directly to g.
     */
    final public void paint(Graphics g) {
        if (!ready || !visible) return;
        // noBlit forces the buffer path even when useBuffer is false, because the scene
        // still has to be drawn somewhere.
        boolean bufferGraphicsEnabled = (useBuffer || noBlit);

        if ((renderFlags&1) != 0) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            GameLevel.paintScreen(g);
            return;
            }

        Graphics target;
        if (bufferGraphicsEnabled) {
            target = bufferGraphics;
            target.translate(-target.getTranslateX(), -target.getTranslateY());
            resetClip(target);
            target.setColor(backgroundColor);
            target.fillRect(0 , 0, 128,128);
            } else { target = g; }

        // translate is relative and screenGraphics is reused every frame, so the previous frame's
        // shake offset must be removed here before drawing.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        setFullClip(g);
        g.setColor(backgroundColor);
        g.fillRect(0,0,128,128);
        if (!bufferGraphicsEnabled)
        {
            g.translate(0,0);
            }
        if (GameView.shakeAmount > 0) { //screen shake: random offset that decays every frame
            // The remainder can be negative, so the offset goes both ways, and >> rounds down.
            // Example: shakeAmount 8 gives remainders -7..7 and offsets -2..1. The scene is drawn
            // at the offset, into the buffer when there is one.
            int offsetX = (GameLevel.random.nextInt()%GameView.shakeAmount)>>2;
            int offsetY = (GameLevel.random.nextInt()%GameView.shakeAmount)>>2;
            GameView.shakeAmount--;
            target.translate(offsetX , offsetY);
            }

        resetClip(g);        
        GameLevel.paintScreen(target); //displays the objects
        if (bufferGraphicsEnabled) {
            setFullClip(g); //Reset to full Clip
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            if (!noBlit) {
                // Anchored at the top left, so the buffer covers the screen exactly.
                g.drawImage(bufferImage, 0,0, Graphics.TOP|Graphics.LEFT); //BUFFER GETS DISPLAYED
            }
        }
     }

    public final void run() {
        running = true;
        // There are about 50 ms between frames, so at most 20 frames a second. The loop runs until
        // running is set false.
        while (running) { renderFrame(); try {Thread.sleep(50);} catch (Exception e) {}
        }
        }

    //******************KEY Section **********************************

    public static final void resetKeyState() {
        gameKeys = gameKeysPressed = gameKeysReleased = 0;
        keyState = 0;
        lastKey = 0;
     }

    /**
     * Codes not listed return 0 and so change nothing. -11 and -7 give the same mask.
     */
    public final int keyCodeToMask(int keyCode) { //maps a device key code to a raw key mask
        switch (keyCode) {

            case -11:
                return 0x2000;

            case -7:
                return 0x2000;

            case -6:
                return 0x1000;

            case -5:
                return 0x40000;

            case -4:
                return 0x20000;

            case -3:
                return 0x10000;

            case -2:
                return 0x8000;

            case -1:
                return 0x4000;

            case KEY_POUND:  //#
                return 0x0800;

            case KEY_STAR: //*
                return 0x0400;

            case KEY_NUM0: //0
                return 0x0001;

            case KEY_NUM1:    //1
                return 0x0002;

            case KEY_NUM2:
                return 0x0004;

            case KEY_NUM3: //3
                return 0x0008;

            case KEY_NUM4: //4
                return 0x0010;

            case KEY_NUM5: //5
                return 0x0020;

            case KEY_NUM6:
                return 0x0040;

            case KEY_NUM7: //7
                return 0x0080;

            case KEY_NUM8: //8
                return 0x0100;

            case KEY_NUM9: //9
                return 0x0200;

            default:
                 return 0;
        }
    }

    /**
     * keyState changes on the event thread. These two methods are synchronized on the view so a
     * press and a release cannot undo each other's update.
     */
    public final synchronized void keyPressed(int key) {
        lastKey = key;
        keyState |= keyCodeToMask(key);
        }

    public final synchronized void keyReleased(int key) {
        keyState &= ~keyCodeToMask(key);
        }


    /**
     * Call this once per game update. The edges are relative to the previous call, so a second
     * call with no key change leaves them 0.
     */
    static public final void updateKeyEdges() //turns the raw key masks into game keys and their edges
    {int previousGameKeys = gameKeys; //old one
    
        // One raw key can feed several game keys. Example: key 1 (0x0002) sets both 0x0001 and
        // 0x0004.
        gameKeys = maskIfHeld(0x400E,0x0001); //key -1 or 1,2,3
        gameKeys |= maskIfHeld(0x8380,0x0002); //key -2 or 7,8,9
        gameKeys |= maskIfHeld(0x10092,0x0004); //key -3 or 1,4,7
        gameKeys |= maskIfHeld(0x20248,0x0008); //key -4 or 3,6,9
        gameKeys |= maskIfHeld(0x40020,0x0010); //key -5 or 5
        // Key -6 sets both 0x0020 and 0x0040.
        gameKeys |= maskIfHeld(0x01000,0x0020); //key -6
        gameKeys |= maskIfHeld(0x01000,0x0040); //key -6
        gameKeys |= maskIfHeld(0x02000,0x0080); //key -7 or -11
        gameKeys |= maskIfHeld(0x00800,0x0100); //POUND symbol
        gameKeys |= maskIfHeld(0x00400,0x0200); //STAR symbol
        gameKeys |= maskIfHeld(0x00001,0x0400); //key 0

        //bits 1/2 and 4/8 exclude each other, the lower bit wins
        if ((gameKeys&4)!=0) gameKeys&= ~8;
        // This runs after the line above, so when both are held only 4 is left. The same holds for
        // 1 over 2.
        if ((gameKeys&8)!=0) gameKeys &=~4;
        if ((gameKeys&1)!=0) gameKeys &=~2;
        if ((gameKeys&2)!=0) gameKeys &=~1;

        //key only got pressed i.e it was NOT present earlier
        gameKeysPressed = 0;
        if ((gameKeys & (1<<0)) != 0 && (previousGameKeys & (1<<0)) == 0) gameKeysPressed |= (1<<0);
        if ((gameKeys & (1<<1)) != 0 && (previousGameKeys & (1<<1)) == 0) gameKeysPressed |= (1<<1);
        if ((gameKeys & (1<<2)) != 0 && (previousGameKeys & (1<<2)) == 0) gameKeysPressed |= (1<<2);
        if ((gameKeys & (1<<3)) != 0 && (previousGameKeys & (1<<3)) == 0) gameKeysPressed |= (1<<3);
        if ((gameKeys & (1<<4)) != 0 && (previousGameKeys & (1<<4)) == 0) gameKeysPressed |= (1<<4);
        if ((gameKeys & (1<<5)) != 0 && (previousGameKeys & (1<<5)) == 0) gameKeysPressed |= (1<<5);
        if ((gameKeys & (1<<6)) != 0 && (previousGameKeys & (1<<6)) == 0) gameKeysPressed |= (1<<6);
        if ((gameKeys & (1<<7)) != 0 && (previousGameKeys & (1<<7)) == 0) gameKeysPressed |= (1<<7);
        if ((gameKeys & (1<<8)) != 0 && (previousGameKeys & (1<<8)) == 0) gameKeysPressed |= (1<<8);
        if ((gameKeys & (1<<9)) != 0 && (previousGameKeys & (1<<9)) == 0) gameKeysPressed |= (1<<9);
        if ((gameKeys & (1<<10)) != 0 && (previousGameKeys & (1<<10)) == 0) gameKeysPressed |= (1<<10);
        
        //Here Key -> changes its state from pressed to release i.e on Current its OFF but earlier ON
        gameKeysReleased = 0;
        if ((gameKeys & (1<<0)) == 0 && (previousGameKeys & (1<<0)) != 0) gameKeysReleased |= (1<<0);
        if ((gameKeys & (1<<1)) == 0 && (previousGameKeys & (1<<1)) != 0) gameKeysReleased |= (1<<1);
        if ((gameKeys & (1<<2)) == 0 && (previousGameKeys & (1<<2)) != 0) gameKeysReleased |= (1<<2);
        if ((gameKeys & (1<<3)) == 0 && (previousGameKeys & (1<<3)) != 0) gameKeysReleased |= (1<<3);
        if ((gameKeys & (1<<4)) == 0 && (previousGameKeys & (1<<4)) != 0) gameKeysReleased |= (1<<4);
        if ((gameKeys & (1<<5)) == 0 && (previousGameKeys & (1<<5)) != 0) gameKeysReleased |= (1<<5);
        if ((gameKeys & (1<<6)) == 0 && (previousGameKeys & (1<<6)) != 0) gameKeysReleased |= (1<<6);
        if ((gameKeys & (1<<7)) == 0 && (previousGameKeys & (1<<7)) != 0) gameKeysReleased |= (1<<7);
        if ((gameKeys & (1<<8)) == 0 && (previousGameKeys & (1<<8)) != 0) gameKeysReleased |= (1<<8);
        if ((gameKeys & (1<<9)) == 0 && (previousGameKeys & (1<<9)) != 0) gameKeysReleased |= (1<<9);
        if ((gameKeys & (1<<10)) == 0 && (previousGameKeys & (1<<10)) != 0) gameKeysReleased |= (1<<10);
     }

    public static final int maskIfHeld(int rawMask, int bit) { if ((keyState&rawMask) != 0) return bit; return 0; }
}
