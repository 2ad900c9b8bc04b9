package app.net;

/**
 * Identifies a connector; messages keep it to find the connection they came in on.
 */
public interface ConnectorKey {

    String getKey();
}
