package sip.event;

/**
 * An event of a subscription, posted to its listener. Codes used by SubscribeSession: 6 unsubscribe
 * done, 8 transaction timeout, 9 error response (the payload is the SipResponse), 13 expired.
 */
public class SubscriptionEvent {

    private SubscribeSession source;

    private int code;

    private Object payload;

    public SubscriptionEvent(SubscribeSession source, int code) {
        this(source, code, null);
    }

    public SubscriptionEvent(SubscribeSession source, int code, Object payload) {
        this.source = source;
        this.code = code;
        this.payload = payload;
    }

    public int getCode() {
        return code;
    }

    public Object getPayload() {
        return payload;
    }

    public String toString() {
        return "code=[" + code + "], payload=[" + payload + "]";
    }
}
