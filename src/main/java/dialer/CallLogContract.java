package dialer;

import android.provider.CallLog;

/**
 * The call types of the device's call log (CallLog.Calls.TYPE), named for log lines.
 */
public final class CallLogContract {
    private CallLogContract() {
    }

    /** Any value outside the platform's types gives "<UNKNOWN>". */
    public static String typeName(int type) {
        switch (type) {
            case CallLog.Calls.INCOMING_TYPE:
                return "INCOMING";
            case CallLog.Calls.OUTGOING_TYPE:
                return "OUTGOING";
            case CallLog.Calls.MISSED_TYPE:
                return "MISSED";
            case CallLog.Calls.VOICEMAIL_TYPE:
                return "VOICEMAIL";
            case CallLog.Calls.REJECTED_TYPE:
                return "REJECTED";
            case CallLog.Calls.BLOCKED_TYPE:
                return "BLOCKED";
            case CallLog.Calls.ANSWERED_EXTERNALLY_TYPE:
                return "ANSWERED_EXTERNALLY";
            default:
                return "<UNKNOWN>";
        }
    }
}
