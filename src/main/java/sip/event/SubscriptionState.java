/*
 * Parses a Subscription-State header value into a substate, an optional reason, and the expires
 * and retry-after numbers. parse builds each instance and the getters read the result back. Tokens
 * that match no known name are not rejected: they are kept verbatim as extension codes, so
 * toString gives back the text that was read.
 */
package sip.event;

import sip.StringHeaderValue;

/**
 * <pre>
 * Subscription-State   =  substate-value *( SEMI subexp-params )
 * substate-value       =  "active" / "pending" / "terminated"
 *                         / extension-substate
 * extension-substate   =  token
 * subexp-params        =  ("reason" EQUAL event-reason-value)
 *                         / ("expires" EQUAL delta-seconds)
 *                         / ("retry-after" EQUAL delta-seconds)
 *                         / generic-param
 * event-reason-value   =  "deactivated"
 *                         / "probation"
 *                         / "rejected"
 *                         / "timeout"
 *                         / "giveup"
 *                         / "noresource"
 *                         / event-reason-extension
 * event-reason-extension =  token
 * </pre>
 */
public class SubscriptionState {
    /**
     * The header value that parse read from, kept as given.
     */
    private StringHeaderValue message;

    /**
     * Set by parse from the header's main value.
     */
    private SubState state;

    private ReasonCode reason;

    private long expires;

    private long retryAfter;

    /**
     * Maps a substate token to one of four codes, comparing the three standard names without
     * regard to case; for example "Active" gives ACTIVE and prints as "active", while "probing"
     * gives EXTENSION and prints as "probing".
     */
    public static final class SubState {
        private int code;

        private String raw;

        public static final int ACTIVE = 1;

        public static final int PENDING = 2;

        public static final int TERMINATED = 3;

        public static final int EXTENSION = 4;

        /**
         * A null token matches none of the names, because equalsIgnoreCase returns false for null,
         * so it becomes EXTENSION with a null raw value and toString returns null.
         */
        public SubState(String str) {
            if ("active".equalsIgnoreCase(str)) {
                this.code = ACTIVE;
            } else if ("pending".equalsIgnoreCase(str)) {
                this.code = PENDING;
            } else if ("terminated".equalsIgnoreCase(str)) {
                this.code = TERMINATED;
            } else {
                this.code = EXTENSION;
                // raw is stored only for extensions; for the standard states it stays null and
                // toString prints the lowercase name.
                this.raw = str;
            }
        }

        public int getCode() {
            return code;
        }

        public String toString() {
            switch (code) {
            case ACTIVE:
                return "active";
            case PENDING:
                return "pending";
            case TERMINATED:
                return "terminated";
            case EXTENSION:
                return raw;
            default:
                return "<unknown>";
            }
        }
    }

    /**
     * Applies the same scheme to the reason parameter: six known reasons are compared without
     * case, and anything else is kept as EXTENSION; for example "TimeOut" gives TIMEOUT and prints
     * as "timeout".
     */
    public static final class ReasonCode {
        private int code;

        private String raw;

        public static final int DEACTIVATED = 1;

        public static final int PROBATION = 2;

        public static final int REJECTED = 3;

        public static final int TIMEOUT = 4;

        public static final int GIVEUP = 5;

        public static final int NORESOURCE = 6;

        public static final int EXTENSION = 7;

        public ReasonCode(String str) {
            if ("deactivated".equalsIgnoreCase(str)) {
                this.code = DEACTIVATED;
            } else if ("probation".equalsIgnoreCase(str)) {
                this.code = PROBATION;
            } else if ("rejected".equalsIgnoreCase(str)) {
                this.code = REJECTED;
            } else if ("timeout".equalsIgnoreCase(str)) {
                this.code = TIMEOUT;
            } else if ("giveup".equalsIgnoreCase(str)) {
                this.code = GIVEUP;
            } else if ("noresource".equalsIgnoreCase(str)) {
                this.code = NORESOURCE;
            } else {
                this.code = EXTENSION;
                this.raw = str;
            }
        }

        public int getCode() {
            return code;
        }

        public String toString() {
            switch (code) {
            case DEACTIVATED:
                return "deactivated";
            case PROBATION:
                return "probation";
            case REJECTED:
                return "rejected";
            case TIMEOUT:
                return "timeout";
            case GIVEUP:
                return "giveup";
            case NORESOURCE:
                return "noresource";
            case EXTENSION:
                return raw;
            default:
                return "<unknown>";
            }
        }
    }

    /**
     * The main value becomes the SubState, and the reason, expires and retry-after parameters fill
     * the other fields; a null message throws NullPointerException at the first getValue call.
     */
    public static SubscriptionState parse(StringHeaderValue message) {
        SubscriptionState result = new SubscriptionState();
        result.message = message;
        result.state = new SubState(message.getValue());
        String r = message.getParameter("reason");

        // reason stays null when the parameter is absent, so callers must null-check getReason.
        if (r != null) {
            result.reason = new ReasonCode(r);
        } else {
            result.reason = null;
        }

        // -1 marks "no usable value". It stands for a missing parameter, and
        // it also replaces a value that is not a number, so callers cannot tell the two cases
        // apart.
        try {
            result.expires = message.getLong("expires");
        } catch (NumberFormatException ex) {
            result.expires = -1;
        }

        try {
            // retry-after gets the same -1 handling as expires.
            result.retryAfter = message.getLong("retry-after");
        } catch (NumberFormatException ex) {
            result.retryAfter = -1;
        }
        return result;
    }

    /**
     * Delta-seconds from the expires parameter, or -1; for example ";expires=600" gives 600.
     */
    public long getExpires() {
        return expires;
    }

    public ReasonCode getReason() {
        return reason;
    }

    /**
     * -1 when retry-after gives no usable number, otherwise the value that getLong returned.
     */
    public long getRetryAfter() {
        return retryAfter;
    }

    /**
     * Not null after parse, because a SubState is always created there.
     */
    public SubState getState() {
        return state;
    }
}
