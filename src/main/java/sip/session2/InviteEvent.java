package sip.session2;

import sip.core.SipResponse;

/**
 * An event object of an invite session.
 * <p>
 * A FATAL_RESPONSE event carries the response that caused it.
 *
 */
public class InviteEvent {

    /**
     * Event codes are plain ints. The field default 0 matches none of them, and describe() shows
     * it as unknown.
     */
    public static final class EventType {
        /**
         * controllers or the remote ua rejected the request.
         * details are written in response messages.
         * Parameter: response
         */
        public static final int FATAL_RESPONSE = 1;
        
        /**
         * that indicates the session is finished.
         */
        public static final int SESSION_DONE = 2;

        /**
         * that indicates the session of CANCEL is finished.
         */
        public static final int CANCEL_DONE = 3;

        /**
         * Indicates a network issue.
         */
        public static final int NETWORK_IO = 4;

        /**
         * returns the event type's string representation.
         *
         * @param type the event type
         * @return the event type's string representation.
         */
        public static String describe(int type) {
            // Any code outside 1 to 4 still yields text that contains the number, so logging an
            // unexpected type never fails.
            switch (type) {
            case FATAL_RESPONSE: return "FATAL_RESPONSE";
            case SESSION_DONE: return "SESSION_DONE";
            case CANCEL_DONE: return "CANCEL_DONE";
            case NETWORK_IO: return "NETWORK_IO";
            default: return "<UNKNOWN_INVITE_EVENT(" + type + ")>";
            }
        }
    }

    /** The creation timestamp, -1 if not given. */
    private long timestamp = -1;

    /** The retry count. */
    private int retries = 0;

    /** The time to live, -1 if not given. */
    private int ttl = -1;

    /** The reason text, null if not given. */
    private String reason = null;

    /** Let receiver know what event has fired.  */
    private int type = 0;

    /** Used by FATAL_RESPONSE */
    private SipResponse response;

    /**
     * The constructor.
     *
     * @param type the event type
     */
    public InviteEvent(int type) {
        // This constructor and the other int-type constructors leave response null. Only the
        // SipResponse constructors attach a response.
        this.type = type;
    }

    /**
     * The constructor.
     *
     * @param type the event type
     * @param retries
     */
    public InviteEvent(int type, int retries) {
        this.type = type;
        this.retries = retries;
    }

    /**
     * The constructor.
     *
     * @param type the event type
     * @param retries
     * @param ttl
     * @param reason
     */
    public InviteEvent(int type, int retries, int ttl, String reason) {
        this.type = type;
        this.retries = retries;
        this.ttl = ttl;
        this.reason = reason;
    }

    /**
     * The constructor.
     *
     * @param response
     */
    public InviteEvent(SipResponse response) {
        // Delegates with timestamp -1, the field's marker for a timestamp that was not given.
        this(response, -1);
    }

    /**
     * The constructor.
     *
     * @param response
     * @param timestamp
     */
    public InviteEvent(SipResponse response, long timestamp) {
        // The type is forced to FATAL_RESPONSE, since that is the only event type that carries a
        // response.
        this.type = EventType.FATAL_RESPONSE;
        this.response = response;
        this.timestamp = timestamp;
    }

    /**
     * returns retry count.
     *
     * @return retry count
     */
    public int getRetries() {
        return retries;
    }

    /**
     * returns the response of this event.
     * @return the response, null if not given
     */
    public SipResponse getResponse() {
        return this.response;
    }

    /**
     * returns generator timestamp.
     * @return the timestamp
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * returns the type of this event.
     * @return the event type
     */
    public int getType() {
        return this.type;
    }

    /**
     * returns String representation of this object for debug.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        // Only FATAL_RESPONSE events print their response. Every other type prints the type name
        // alone.
        switch (this.type) {
        case EventType.FATAL_RESPONSE:
            buf.append("type=[" + EventType.describe(EventType.FATAL_RESPONSE) + "]");
            buf.append(", res=[");
            buf.append(this.response.toString());
            buf.append("]");
            break;
        default:
            buf.append("type=[" + EventType.describe(type) + "]");
            break;
        }
        return buf.toString();
    }
}
