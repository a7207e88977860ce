/*
 * Sends one purchase text through the Wireless Messaging API and reports the outcome only through
 * the shared state field, which the game loop polls. send() stores the address and text that run()
 * later reads, so send() comes first.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * One purchase by text message at a time. send() records the request and sets state 1; run(), on
 * its own thread, sends the text to the address as a phone does and sets the result, 2 paid or 3
 * failed. The game loop counts timer, times state 1 out to 3 and returns 2 and 3 to 0.
 */
public final class PurchaseTask implements Runnable {
    /**
     * Volatile because run() writes it on its own thread while the game loop reads and resets it.
     */
    public static volatile int state;
    public static int timer;
    private static PurchaseTask instance;
    private String address;
    private String text;

    public static final PurchaseTask getInstance() {
        if (instance == null) instance = new PurchaseTask();
        return instance;
    }

    public final void send(String address, String text) {
        this.address = address;
        this.text = text;
        timer = 0;
        state = 1;
    }

    public final void run() {
        // Starts as failed, so any exception before the send completes leaves 3.
        int result = 3;
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + address);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            result = 2;
        } catch (Exception e) {
        }
        // Closed in its own try, so a failing close cannot undo a sent result.
        try {
            if (connection != null) connection.close();
        } catch (Exception e) {
        }
        // A request the game loop already timed out keeps its failed result.
        if (state == 1) state = result;
    }
}
