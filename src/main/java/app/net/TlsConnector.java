/*
 * Opens or wraps sockets as TLS connectors. connectTls picks a socket factory and hands off to
 * createSocket, which creates, tunes, binds and connects the socket before building the connector.
 * The constructor then runs the TLS handshake under a read timeout derived from the connect
 * timeout. A static list shared by all instances holds sockets only while their handshake runs.
 * Any failure closes the socket and rethrows the original throwable.
 */
package app.net;

import app.log2.LogSink;
import logging.LoggerFactory;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsConnector extends AbstractConnector {

    private static LogSink m_Logger2 = LoggerFactory.getLogger(TlsConnector.class);
    private Socket m_socket;
    private boolean m_secure;
    /**
     * Guarded by synchronizing on the list itself. A socket is added before its handshake and
     * removed in finally, so it stays listed only while the handshake runs, whether it succeeds or
     * throws.
     */
    private static List<Socket> openSockets = new ArrayList<Socket>();

    protected TlsConnector(Socket socket, InetAddress inetAddress, int port, InetAddress inetAddress1, int port1, boolean secure) throws IOException {
        super("tls", inetAddress, port, inetAddress1, port1);
        this.m_socket = socket;
        this.m_secure = secure;
        try {
            synchronized (openSockets) {
                openSockets.add(socket);
            }

            // Plain sockets skip the handshake. For an SSLSocket, startHandshake blocks until the
            // handshake finishes or the socket's read timeout fires.
            if (socket instanceof SSLSocket)
                ((SSLSocket) socket).startHandshake();
            if (m_Logger2.isDebugEnabled() && socket instanceof SSLSocket) {
                SSLSession sslSession = ((SSLSocket) socket).getSession();
                m_Logger2.logInfo("tls connector created,cipher_suite=[" + sslSession.getCipherSuite() +
                        "],peer_host=[" + sslSession.getPeerHost() +
                        "],peer_port=[" + sslSession.getPeerPort() +
                        "],protocol=[" + sslSession.getProtocol() + "]");
            }
        } finally {
            synchronized (openSockets) {
                openSockets.remove(socket);
            }
        }
    }

    /**
     * The endpoints come from an existing socket, so the socket must already be connected for the
     * remote address to be non-null.
     */
    public static TlsConnector wrapSocket(Socket socket) throws IOException {
        InetAddress inetAddress = socket.getLocalAddress();
        int port = socket.getLocalPort();
        InetAddress inetAddress1 = socket.getInetAddress();
        int port1 = socket.getPort();
        return new TlsConnector(socket, inetAddress, port, inetAddress1, port1, false);
    }

    /**
     * Both branches yield an SSL socket factory: true builds a fresh TLS context, and false uses
     * the platform default factory.
     */
    private static SocketFactory selectSocketFactory(boolean secure) {
        SocketFactory socketFactory;
        if (secure)
            socketFactory = createTlsSocketFactory();
        else
            socketFactory = SSLSocketFactory.getDefault();
        return (SSLSocketFactory) socketFactory;
    }

    private static SSLSocketFactory createTlsSocketFactory() {

        try {
            // Uses the platform's default trust managers for certificate validation.
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, null, null);
            return sslcontext.getSocketFactory();
        } catch (Exception ex) {
            if (m_Logger2.isDebugEnabled())
                m_Logger2.logWarning("Failed to initialize TLS socket", ex);
            // Failures are logged only at debug level and rethrown as an IOException through
            // sneakyThrow, which the method does not declare.
            throw sneakyThrow(ex instanceof IOException ? (IOException) ex : new IOException(
                    "Failed to initialize TLS socket"));
        }

    }

    public static List<Socket> getOpenSockets() {
        synchronized (openSockets) {
            return new ArrayList<Socket>(openSockets);
        }
    }

    public static TlsConnector createSocket(SocketFactory socketFactory, String[] cipherSuites, SocketAddress localAddress, SocketAddress remoteAddress, int connectTimeout, int trafficClass) throws SocketException {
        Socket socket = null;
        int soTimeout;

        try {
            socket = socketFactory.createSocket();
            // Suites apply only to SSL sockets and only when at least one is given; null or an
            // empty array keeps the factory's defaults.
            if (socket instanceof SSLSocket && cipherSuites != null && cipherSuites.length > 0)
                ((SSLSocket) socket).setEnabledCipherSuites(cipherSuites);
            // A value outside 0..255, such as TransportManager's default of -1, leaves the traffic
            // class unchanged.
            if (trafficClass >= 0 && trafficClass <= 255)
                socket.setTrafficClass(trafficClass);
            // A null local address binds to an ephemeral port on the wildcard address.
            socket.bind(localAddress);

            // A negative timeout connects without a limit, while 3000 waits at most three seconds.
            if (connectTimeout < 0)
                socket.connect(remoteAddress);
            else
                socket.connect(remoteAddress, connectTimeout);

        } catch (Throwable t) {
            if (socket != null)
                closeQuietly(socket);
            throw sneakyThrow(t);
        }
        InetAddress inetAddress = socket.getLocalAddress();
        int port = socket.getLocalPort();
        InetAddress inetAddress1 = socket.getInetAddress();
        int port1 = socket.getPort();
        try {
            // The previous read timeout is saved so the one used for the handshake can be restored
            // in finally.
            soTimeout = socket.getSoTimeout();

            try {
                // The constructor's handshake reads under this timeout. With 3000 it fails after
                // three seconds of silence, while -1 becomes 0, which waits indefinitely.
                socket.setSoTimeout(connectTimeout < 0 ? 0 : connectTimeout);
                return new TlsConnector(socket, inetAddress, port,
                        inetAddress1, port1, true);
            } finally {
                socket.setSoTimeout(soTimeout);
            }
        } catch (Throwable t) {
            // Reached on a failed handshake or timeout call; the socket is closed and the original
            // throwable is rethrown unchanged.
            closeQuietly(socket);
            throw sneakyThrow(t);
        }

    }

    public static TlsConnector connectTls(boolean secure, String[] cipherSuites, SocketAddress localAddress, SocketAddress remoteAddress, int connectTimeout, int trafficClass) throws SocketException {
        SocketFactory socketFactory = selectSocketFactory(secure);
        return createSocket(socketFactory, cipherSuites, localAddress, remoteAddress, connectTimeout, trafficClass);
    }

    @Override
    public String getProtocol() {
        return "tls";
    }

    @Override
    public int getType() {
        // 2 is the TLS code in TransportType.
        return 2;
    }

    @Override
    public void close() {
        // The socket is closed first, with a failure only logged at debug level. The base class
        // then marks the connector closed even if the socket close failed.
        if (m_Logger2.isDebugEnabled())
            m_Logger2.logInfo("closing connector,local=[" + getLocalEndpoint() +
                    "],remote=[" + getRemoteEndpoint() + "]");
        if (m_socket != null) {
            try {
                m_socket.close();
            } catch (Exception e) {
                if (m_Logger2.isDebugEnabled())
                    m_Logger2.logWarning("Failed to close socket", e);
            }
        }

        super.close();
    }

    @Override
    public void setTrafficClass2(int tc) throws SocketException {
        if (m_Logger2.isDebugEnabled())
            m_Logger2.logInfo("setting traffic class,tc=[" + tc + "]");
        // The value goes to the socket unchanged, and the socket throws IllegalArgumentException
        // for anything outside 0..255.
        m_socket.setTrafficClass(tc);
    }

    @Override
    public OutputStream getOutputStream() {
        // Checked exceptions from the socket pass through sneakyThrow, although this method
        // declares none.
        try {
            return m_socket.getOutputStream();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    @Override
    public InputStream getInputStream() throws IOException {
        return m_socket.getInputStream();
    }

    // Closes the socket, ignoring any failure so that the original one is rethrown.
    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // ignored
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
