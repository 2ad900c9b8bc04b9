package app.net;

/**
 * Told of each connector an acceptor creates.
 */
public interface ConnectorListener {

    void onConnector(Connector connector);
}
