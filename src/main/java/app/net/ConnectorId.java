package app.net;

import java.net.InetAddress;

/**
 * The endpoints of a connector. Two ids with the same transport and endpoints are equal.
 */
public class ConnectorId implements ConnectorKey {

    private final String transport;
    private final InetAddress localAddress;
    private final int localPort;
    private final InetAddress remoteAddress;
    private final int remotePort;
    private final String key;

    public ConnectorId(String transport, InetAddress localAddress, int localPort, InetAddress remoteAddress,
            int remotePort) {
        this.transport = transport;
        this.localAddress = localAddress;
        this.localPort = localPort;
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
        this.key = transport + ":" + text(localAddress) + ":" + localPort + "-" + text(remoteAddress) + ":"
                + remotePort;
    }

    private static String text(InetAddress a) {
        return a == null ? "null" : a.getHostAddress();
    }

    @Override
    public String getKey() {
        return key;
    }

    public InetAddress getLocalAddress() {
        return localAddress;
    }

    public int getLocalPort() {
        return localPort;
    }

    public InetAddress getRemoteAddress() {
        return remoteAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConnectorId && key.equals(((ConnectorId) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
