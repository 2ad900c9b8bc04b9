package sdk.chat.lib.ui.chat.listener;

/**
 * Told of network state changes.
 */
public interface NetworkListener {
    void onNetworkAvailable();

    void onNetworkOffline();

    void onNetworkConnected();
}
