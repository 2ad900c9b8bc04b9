package app.net;

/**
 * Thrown when a request cannot be handed to its connector or session.
 */
public class ConnectorException extends Exception {

    public ConnectorException(String message) {
        super(message);
    }
}
