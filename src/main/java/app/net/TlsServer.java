package app.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyStore;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;

import app.log2.LogSink;
import logging.LoggerFactory;

/**
 * Server socket implemented using TLS
 */
public class TlsServer extends AbstractAcceptor {

    /**
     * Logger
     */
    private static LogSink log = LoggerFactory.getLogger(TlsServer.class);

    /**
     * Server socket
     */
    private ServerSocket serverSocket;

    /**
     * Acceptor
     */
    private TlsAcceptor acceptor = new TlsAcceptor();

    /**
     * Acceptor thread
     */
    private Thread acceptorThread;

    /**
     * Is open flag
     */
    private boolean open = true;

    /**
     * Is running flag
     */
    private boolean running = false;

    /**
     * Constructs a new instance of TlsServer object.
     *
     * @param serverSocket Receiver ServerSocket
     * @param address Specified IP address
     * @param port Specified port number
     */
    protected TlsServer(ServerSocket serverSocket, InetAddress address, int port) {
        // There is no selector. The acceptor thread blocks in ServerSocket.accept.
        super(address, port, "tls");
        this.serverSocket = serverSocket;
    }

    /**
     * Closes specified ServerSocket.
     *
     * @param serverSocket ServerSocket
     */
    private static void closeServerSocket(ServerSocket serverSocket) {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.logWarning("Failed to close server socket", e);
            }
        }
    }

    /**
     * Selects SSL socket factory.
     *
     * @param debugMode Debug mode or not
     */
    private static ServerSocketFactory selectFactory(boolean debugMode) throws IOException {
        ServerSocketFactory factory;
        // Debug mode builds a context from the bundled keystore. Otherwise the default SSL server
        // socket factory is used.
        if (debugMode) {
            factory = createTrustAllFactory();
        } else {
            factory = SSLServerSocketFactory.getDefault();
        }
        return factory;
    }

    /**
     * Creates factory using the platform's default certificate validation.
     */
    private static ServerSocketFactory createTrustAllFactory() throws IOException {
         try {
             // Null trust managers make SSLContext.init use the installed default trust managers.
             return createFactory(null);
        } catch (Exception e) {
             if (log.isDebugEnabled()) {
                 log.logWarning("Failed to initialize TLS socket for debugging", e);
             }
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                log.logException("Failed to initialize TLS socket", e);
                throw new IOException("Failed to initialize TLS socket");
            }
        }
    }

    /**
     * Creates factory.
     */
    private static ServerSocketFactory createFactory(TrustManager[] trustAllManagers) throws IOException {
        try {
            KeyManagerFactory keyManagerFactory;
            // The keystore type follows the platform default. BKS is loaded from KeyStoreHolder;
            // anything else is loaded as JKS from KeyStoreSource with SunX509.
            if ("BKS".equals(KeyStore.getDefaultType())) {
                KeyStore trustStore = KeyStore.getInstance("BKS");
                trustStore.load(KeyStoreHolder.openStream(), KeyStoreHolder.getPassword());
                keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The same password unlocks both the store and its keys, so the key entries must
                // use the store password.
                keyManagerFactory.init(trustStore, KeyStoreHolder.getPassword());
            } else {
                KeyStore trustStore = KeyStore.getInstance("JKS");
                trustStore.load(KeyStoreSource.openStream(), KeyStoreSource.getPassword());
                keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
                keyManagerFactory.init(trustStore, KeyStoreSource.getPassword());
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null SecureRandom makes the context use the default source of randomness.
            sslContext.init(keyManagerFactory.getKeyManagers(), trustAllManagers, null);
            return sslContext.getServerSocketFactory();
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.logWarning("Failed to initialize TLS socket for debugging", e);
            }
            // IOExceptions pass through unchanged. Other exceptions are logged and replaced by an
            // IOException without a cause.
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                log.logException("Failed to initialize TLS socket", e);
                throw new IOException("Failed to initialize TLS socket");
            }
        }
    }

    /**
     * Returns true if this server is active.
     *
     * @return Return true if this server is active
     */
    private synchronized boolean isRunning() {
        return running;
    }

    /**
     * Binds a localhost and a port number.
     * The localhost should to be the loopback address or an IP address of one of the interfaces on this host.
     *
     * @param factory ServerSocket factory
     * @param host The IP address or 'null'
     * @param port The port number or 0
     * @return TlsServer object
     * @throws IOException Thrown if cannot create a server socket
     */
    public static TlsServer open(ServerSocketFactory factory,
                                 String host,
                                 int port) throws IOException {
        log.logDebug("opening server socket, IP address = \"" + host + "\", port = \"" + port + "\"");
        // A backlog of -1 requests the implementation's default queue length. A null bind address
        // listens on all local interfaces.
        ServerSocket serverSocket = factory.createServerSocket(port,
            -1,
            host == null ? null : InetAddress.getByName(host));
        // Read back after binding, so with port 0 the chosen port is reported.
        InetAddress address = serverSocket.getInetAddress();
        int localPort = serverSocket.getLocalPort();
        log.logDebug("server socket bound, IP address = \"" + address + "\", port = \"" + localPort + "\"");
        return new TlsServer(serverSocket, address, localPort);
    }

    /**
     * Binds a localhost and a port number.
     * The localhost should to be the loopback address or an IP address of one of the interfaces on this host.
     *
     * @param debugMode Debug mode or not
     * @param host The IP address or 'null'
     * @param port The port number or 0
     * @return TlsServer object
     * @throws IOException Thrown if cannot create a server socket
     */
    public static TlsServer openAt(boolean debugMode,
                                    String host,
                                    int port) throws IOException {
        ServerSocketFactory factory = selectFactory(debugMode);
        return open(factory, host, port);
    }

    /**
     * Start a acceptor thread.
     */
    private synchronized void startThread() {
        acceptorThread = new Thread(acceptor, "TLS Acceptor[" + toString() + "]");
        acceptorThread.start();
    }

    /**
     * Returns protocol name.
     *
     * @return Return "tls" for TLS protocol
     */
    @Override
    public String getTransportName() {
        return "tls";
    }

    /**
     * Returns transport type.
     *
     * @return Returns the transport type. TLS returns 2
     */
    @Override
    public int getTransportType() {
        return 2;
    }

    /**
     * Closes current server.
     */
    @Override
    public synchronized void close() {
        log.logDebug("closing server socket, IP address = \"" + getHostAddress2() + "\", port = \"" + getPort() + "\"");
        // Closing the server socket makes a waiting accept() throw. The acceptor loop then sees
        // isClosed and stops.
        if (open) {
            running = false;
            open = false;
            closeServerSocket(serverSocket);
        } else if (log.isDebugEnabled()) {
            log.logInfo("server socket already closed,"
                + "address=[" + toString() + "]");
        }
    }

    /**
     * Returns true if current server socket has been closed
     */
    public synchronized boolean isClosed() {
        return !open;
    }

    /**
     * Starts a acceptor thread.
     * All the coming TLS connection to this socket will trigger a callback.
     */
    @Override
    public synchronized void start() {
        // The thread is created only once; later calls only log.
        if (acceptorThread == null) {
            startThread();
            if (log.isDebugEnabled()) {
                log.logInfo("acceptor started,"
                        + "socket=[" + toString() + "] ");
            }
            // Set after the thread starts, so the first accept can be delayed by one sleep of the
            // acceptor loop.
            running = true;
        } else if (log.isDebugEnabled()) {
            log.logInfo("acceptor already started,"
                + "address=[" + toString() + "]");
        }
    }

    /**
     * Runnable object for accepting new connection.
     */
    private class TlsAcceptor implements Runnable {

        /**
         * Runs Acceptor thread.
         */
        @Override
        public void run() {
            log.logDebug("Accepting TLS connection ["
                + getHostAddress2() + ":"
                + getPort() + "]");
            while (!isClosed()) {
                if (canAccept(TlsServer.this)) {
                    try {
                        // Accept TLS connection
                        Socket socket = serverSocketOf(TlsServer.this).accept();
                        SocketAddress address = socket.getRemoteSocketAddress();
                        if (log.isDebugEnabled()) {
                            log.logInfo("accept TLS connection,"
                                + "address=[" + address + "]");
                        }
                        ConnectorListener handler = getHandler();
                        if (handler != null) {
                            handler.onConnector(TlsConnector.wrapSocket(socket));
                        }
                    } catch (Throwable e) {
                        // Any failure here, including one thrown by the handler, closes the whole
                        // server and ends the loop.
                        log.logError("Connection interrupted", e);
                        if (!isClosed()) {
                            close();
                        }
                    }
                } else {
                    // While the server is open but not yet running, poll once a second.
                    sleepQuietly(1000);
                }
            }
            log.logDebug("TLS acceptor terminated,"
                + "socket=[" + TlsServer.this + "]");
        }
    }

    /**
     * Returns true if this server is running.
     *
     * @param server TlsServer
     * @return Returns true if this server is running
     */
    static boolean canAccept(TlsServer server) {
        return server.isRunning();
    }

    /**
     * Returns the ServerSocket of specified TlsServer
     *
     * @param server TlsServer
     * @return Returns the ServerSocket
     */
    static ServerSocket serverSocketOf(TlsServer server) {
        return server.serverSocket;
    }

    /**
     * Returns log for this server.
     *
     * @return Returns log for this server.
     */
    static LogSink logger() {
        return log;
    }
}
