package app.brabevik;

/**
 * The connectivity broadcast the network monitors receive before Android Q, and its extra.
 */
public final class ConnectivityIntents {

    public static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    public static final String EXTRA_NETWORK_INFO = "networkInfo";
}
