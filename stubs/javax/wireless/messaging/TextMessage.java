// Stand-in for JSR-120 (Wireless Messaging API), which no registry serves; only what SmsSender calls.
package javax.wireless.messaging;

/**
 * Lacks JSR-120's getPayloadText.
 */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}
