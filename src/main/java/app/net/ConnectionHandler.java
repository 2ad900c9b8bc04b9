package app.net;

import java.io.IOException;

/**
 * Reads a connector until it ends; returning or throwing ends the connector's life in the pool.
 */
public interface ConnectionHandler {

    void handle(Connector connector) throws IOException;
}
