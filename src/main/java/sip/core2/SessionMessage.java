/*
 * Message reporting a coded change to the session identified by a CompositeKey, sent as
 * SESSION_STATE_UPDATE.
 */
package sip.core2;

import sip.core.CompositeKey;

/**
 * Notifies a change of the state of a session.
 *
 */
public class SessionMessage extends SipMessage {

    public static final int CODE_DELETED = 1;

    private int code;

    private CompositeKey session;

    /**
     * Only CODE_DELETED has a name; any other code prints <UNKNOWN>.
     */
    public static final String codeName(int code) {

        switch (code) {
        case CODE_DELETED:
            return "CODE_DELETED";
        default:
            return "<UNKNOWN>";
        }
    }

    public SessionMessage(String source, String destination, int code, CompositeKey session) {
        super(MessageType.SESSION_STATE_UPDATE, source, destination);
        this.code = code;
        this.session = session;
    }

    public int getCode() {
        return code;
    }

    public CompositeKey getSession() {
        return session;
    }

    @Override
    public String toString() {
        // Unlike the other messages, this leaves out the base type, source and destination header.
        return  "code=[" + codeName(code) + "]," +  "sessionId=[" + session + "]";
    }
}
