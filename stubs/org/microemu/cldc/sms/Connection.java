/*
 * Billing stand-in: the "sms://" connection MicroEmulator opens for Connector.open. SMS purchases
 * are a billing service, which is not rebuilt here, so every message it is asked to send is refused
 * and a purchase always ends unpaid.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String payload;

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new Connection();
    }

    /**
     * Ignores the type and always returns a text message.
     */
    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String data) {
                payload = data;
            }
        };
    }

    /**
     * Always throws, so no message is ever delivered; under JSR-120, send delivers the message.
     */
    public void send(Message msg) throws IOException {
        throw new IOException("unpaid: no billing service answers for \"" + payload + "\"");
    }

    public void close() throws IOException {
    }
}
