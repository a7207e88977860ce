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
        // A descriptor without these keys leaves them empty, so no message carries "null".
        if (smsChannel == null) smsChannel = "";
        if (smsGameId == null) smsGameId = "";
    }

    public final void startApp() {
        if (!started) {
            gameView = new GameView(this);
            started = true;
            gameThread = new Thread(this);
            gameThread.start();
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
