package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * One transport connection (a TCP or TLS socket, or a UDP peer) with its streams.
 */
public interface Connector {

    ConnectorKey getId();

    /**
     * "tcp", "udp" or "tls".
     */
    String getProtocol();

    /**
     * TransportType code: 0 TCP, 1 UDP, 2 TLS.
     */
    int getType();

    InetAddress getLocalAddress3();

    int getLocalPort2();

    InetAddress getRemoteAddress();

    int getRemotePort();

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream();

    void setTrafficClass2(int tc) throws SocketException;

    boolean isClosed();

    void close();
}
