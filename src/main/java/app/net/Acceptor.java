/*
 * Contract for a listening endpoint: its bound address and port, transport name and type code, the
 * handler for new connectors, and start and close.
 */
package app.net;

import java.net.InetAddress;

public interface Acceptor {
    public String getTransportName();

    public int getTransportType();

    int getPort();

    public void close();

    public String getHostAddress2();

    Connector createConnector(String address, int port);

    public void setHandler(ConnectorListener handler);

    public InetAddress getLocalAddress2();

    public void start();

}
