package app.net;

/**
 * Thrown when a header, URI or other protocol text cannot be parsed.
 */
public class HeaderParseException extends Exception {

    public HeaderParseException(String message) {
        super(message);
    }

    public HeaderParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
