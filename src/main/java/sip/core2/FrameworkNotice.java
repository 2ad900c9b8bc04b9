package sip.core2;

/**
 * A notice of the framework to its host: the service is ready (0), starting (1), failed (2, 3),
 * or the bus connected (21) or disconnected (22).
 */
public class FrameworkNotice extends SipMessage {

    private final int type;
    private final ErrorInfo error;

    public FrameworkNotice(int type) {
        this(type, null);
    }

    public FrameworkNotice(int type, ErrorInfo error) {
        super(MessageType.FRAMEWORK_ERROR, "framework", null);
        this.type = type;
        this.error = error;
    }

    public int getType() {
        return type;
    }

    /**
     * Null when the notice carries no error.
     */
    public ErrorInfo getError() {
        return error;
    }

    @Override
    public String toString() {
        return super.toString() + " type=[" + type + "], error=[" + error + "]";
    }
}
