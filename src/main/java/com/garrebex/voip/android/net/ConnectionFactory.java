package com.garrebex.voip.android.net;

import java.io.IOException;
import java.net.Socket;

/**
 * Opens the connections the network monitor measures the network by: each one goes to the
 * server the app talks to.
 */
public interface ConnectionFactory {

    /**
     * Connects, waiting at most timeoutMillis; the caller closes the socket.
     *
     * @throws IOException when the server cannot be reached in time
     */
    Socket connect(int timeoutMillis) throws IOException;
}
