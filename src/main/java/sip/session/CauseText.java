package sip.session;

/**
 * Text of a call cause: a SIP status code, or one of the negative causes the call sessions report
 * when no final response decided the outcome.
 */
public final class CauseText {

    /**
     * For example, 486 gives "BUSY_HERE(486)" and -2 gives "NETWORK". A code without a name
     * gives its number.
     */
    public static String describeCause(int cause) {
        switch (cause) {
        case 0: return "NORMAL";
        case -1: return "FAILED";
        case -2: return "NETWORK";
        case -3: return "NOT_REGISTERED";
        case -6: return "NETWORK_LOST";
        case 408: return "REQUEST_TIMEOUT(408)";
        case 480: return "TEMPORARILY_UNAVAILABLE(480)";
        case 486: return "BUSY_HERE(486)";
        case 487: return "REQUEST_TERMINATED(487)";
        case 600: return "BUSY_EVERYWHERE(600)";
        case 603: return "DECLINE(603)";
        default: return String.valueOf(cause);
        }
    }
}
