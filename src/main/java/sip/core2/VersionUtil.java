package sip.core2;

/**
 * A framework update: its new state, or 14 and 15 for a core enabler restarted or recovered, with
 * the error that caused it if any.
 */
public class VersionUtil extends SipMessage {

    private final int updateType;
    private final ErrorInfo cause;

    public VersionUtil(int updateType) {
        this(updateType, null);
    }

    public VersionUtil(int updateType, ErrorInfo cause) {
        super(MessageType.FRAMEWORK_UPDATE, "framework", null);
        this.updateType = updateType;
        this.cause = cause;
    }

    public int getUpdateType() {
        return updateType;
    }

    public ErrorInfo getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return super.toString() + " type=[" + updateType + "], cause=[" + cause + "]";
    }
}
