package sip.errors;

/**
 * A SIP text (method, address, header value, CSeq, credentials...) does not follow its syntax.
 */
public class InvalidSyntaxException extends Exception {

    public InvalidSyntaxException(String message) {
        super(message);
    }
}
