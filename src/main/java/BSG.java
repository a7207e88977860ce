/*
 * MIDlet entry point. The constructor records the instance and two application descriptor
 * properties. The first startApp builds the GameView and starts a thread that calls
 * GameLevel.runMainLoop. When that call returns, the thread pauses the view, drops it and ends the
 * MIDlet. Later startApp calls only bring the existing view back.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class BSG extends MIDlet implements Runnable {
    public static BSG instance;

    // SMS channel/game id read from app descriptor.
    public static String smsChannel;
    public static String smsGameId;

    public static String appCode = "1060000000";
    public static final String[] productCodes = { "BXBY20", "BXSC20" };

    private static boolean started = false;
    private Thread gameThread;
    public static GameView gameView;

    public BSG() {
        instance = this;
        smsChannel = getAppProperty("SMS-Channel");
        smsGameId = getAppProperty("SMS-GameId");
    }

    /**
     * started is static and never reset, so the view and the thread are created once; resumes
     * after pauseApp take one of the other two branches.
     */
    public final void startApp() {
        if (!started) {
            gameView = new GameView(this);
            started = true;
            gameThread = new Thread(this);
            gameThread.start();
        } else if (Display.getDisplay(this).getCurrent() == gameView) {
            // Setting the current view again would queue its hideNotify after its showNotify.
            gameView.showNotify();
        } else {
            Display.getDisplay(this).setCurrent(gameView);
        }
    }

    public final void quit() {
        notifyDestroyed();
    }

    public final void pauseApp() {
        gameView.hideNotify();
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void run() {
        GameLevel.runMainLoop();
        gameView.pause();
        gameView = null;
        quit();
    }
}
