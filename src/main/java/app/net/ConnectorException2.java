package app.net;

/**
 * Thrown when a header that a message operation needs is missing or of the wrong kind.
 */
public class ConnectorException2 extends Exception {

    public ConnectorException2(String message) {
        super(message);
    }

    public ConnectorException2(String message, Throwable cause) {
        super(message, cause);
    }
}
