package sip.core2;

/**
 * A notice of the framework to its host: the service is ready (0), starting (1), failed (2, 3),
 * or the bus connected (21) or disconnected (22). It is the framework update notice (type 1), so
 * it crosses the bus as one.
 */
public class FrameworkNotice extends VersionUtil {

    public FrameworkNotice(int type) {
        this(type, null);
    }

    public FrameworkNotice(int type, ErrorInfo error) {
        super(type, error);
    }

    public int getType() {
        return getUpdateType();
    }

    /**
     * Null when the notice carries no error.
     */
    public ErrorInfo getError() {
        return getCause();
    }
}
