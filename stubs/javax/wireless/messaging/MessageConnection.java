// Stand-in for JSR-120 (Wireless Messaging API), which no registry serves; only what SmsSender calls.
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

/**
 * Interfaces only: no class serves "sms://", so Connector.open fails and the purchase stays unpaid.
 */
public interface MessageConnection extends Connection {
    /**
     * Lacks JSR-120's TEXT_MESSAGE, receive and listener members.
     */
    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
