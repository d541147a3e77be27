import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender {
    String payload = "SERVICE_CODE_PLACEHOLDER";
    String address = "10000000";
    private static SmsSender instance;

    public SmsSender() {
        instance = this;
    }

    public static SmsSender getInstance() {
        if (instance == null) {
            instance = new SmsSender();
        }
        return instance;
    }

    /**
     * Returns true once the send completes and false on any exception, closing the connection if
     * it was opened.
     */
    public boolean sendMessage(String userMsg) {
        MessageConnection con = null;
        try {
            String address = "sms://" + this.address;
            con = (MessageConnection) Connector.open(address);
            TextMessage textMessage = (TextMessage) con.newMessage("text");
            textMessage.setAddress(address);
            textMessage.setPayloadText(payload);
            con.send(textMessage);
            con.close();
            return true;
        } catch (Exception e) {
            try {
                if (con != null) con.close();
            } catch (Exception e2) {
            }
            return false;
        }
    }
}
