package app.net;

/**
 * Creates the handler that reads one connector.
 */
public interface HandlerFactory {

    ConnectionHandler createHandler();
}
