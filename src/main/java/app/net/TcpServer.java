package app.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

import app.log2.LogSink;
import logging.LoggerFactory;

/**
 * Server socket implemented using TCP/IP
 */
public class TcpServer extends AbstractAcceptor {

    /**
     * Logger
     */
    private static LogSink log = LoggerFactory.getLogger(TcpServer.class);

    /**
     * Server socket channel
     */
    private ServerSocketChannel serverChannel;

    /**
     * Acceptor
     */
    private Acceptor acceptor = new Acceptor();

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
     * Selector
     */
    private Selector selector;

    /**
     * Constructs a new instance of TcpServer object.
     *
     * @param serverChannel ServerSocketChannel
     * @param selector Selector
     * @param address Specified IP address
     * @param port Specified port number
     */
    protected TcpServer(ServerSocketChannel serverChannel, Selector selector, InetAddress address, int port) {
        // The address and port given here are those read back after binding, not the ones
        // requested.
        super(address, port, "tcp");
        this.serverChannel = serverChannel;
        this.selector = selector;
    }

    /**
     * Closes specified Selector
     *
     * @param selector Selector
     */
    private static void closeSelector(Selector selector) {
        try {
            if (selector != null) {
                selector.close();
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.logWarning("Failed to close selector", e);
            }
        }
    }

    /**
     * Closes specified ServerSocketChannel.
     *
     * @param serverChannel ServerSocketChannel
     */
    private static void closeChannel(ServerSocketChannel serverChannel) {
        try {
            if (serverChannel != null) {
                serverChannel.close();
            }
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.logWarning("Failed to close server socket channel", e);
            }
        }
    }

    /**
     * Creates InetSocketAddress
     *
     * @param host Specified IP address
     * @param port Specified port number
     * @return InetSocketAddress object
     */
    private static InetSocketAddress createAddress(String host, int port) {
        InetSocketAddress address;
        if (host == null) {
            address = new InetSocketAddress(port);
        } else {
            address = new InetSocketAddress(host, port);
        }
        return address;
    }

    /**
     * Returns true if this server is active.
     *
     * @return Return true if this server is active
     */
    private synchronized boolean isRunning() {
        // Synchronized so that the acceptor thread sees the changes that start() and close() make
        // from other threads.
        return running;
    }

    /**
     * Binds a localhost and a port number.
     * The localhost should to be the loopback address or an IP address of one of the interfaces on this host.
     *
     * @param host The IP address or 'null'
     * @param port The port number or 0
     * @return TcpServer object
     * @throws IOException Thrown if cannot create a server socket
     */
    public static TcpServer openAt(String host, int port) throws IOException {
        // A null host gives the wildcard address, so the server listens on every local interface.
        // Port 0 lets the system pick a free port.
        InetSocketAddress address = createAddress(host, port);
        return open(address);
    }

    /**
     * Opens a server socket
     *
     * @param address InetSocketAddress
     * @return TcpServer object
     * @throws IOException Thrown if cannot create a server socket
     */
    public static TcpServer open(InetSocketAddress address) throws IOException {
        log.logDebug("opening server socket, IP address = \"" + address.getAddress().getHostAddress() + "\", port = \"" + address.getPort() + "\"");
        ServerSocketChannel serverChannel = ServerSocketChannel.open();
        // Must come before register: a channel in blocking mode cannot be registered with a
        // Selector.
        serverChannel.configureBlocking(false);
        serverChannel.socket().bind(address);
        Selector selector = Selector.open();
        serverChannel.register(selector, SelectionKey.OP_ACCEPT);
        // Address and port are read after bind, so for port 0 the server reports the port the
        // system actually chose.
        InetAddress inetAddress = serverChannel.socket().getInetAddress();
        int port = serverChannel.socket().getLocalPort();
        log.logDebug("server socket bound, IP address = \"" + inetAddress + "\", port = \"" + port + "\"");
        return new TcpServer(serverChannel, selector, inetAddress, port);
    }

    /**
     * Start a acceptor thread.
     */
    private synchronized void startThread() {
        acceptorThread = new Thread(acceptor, "TCP Acceptor[" + toString() + "]");
        acceptorThread.start();
    }

    /**
     * Returns protocol name.
     *
     * @return Return "tcp" for TCP/IP protocol
     */
    @Override
    public String getTransportName() {
        return "tcp";
    }

    /**
     * Returns transport type.
     *
     * @return Returns the transport type. TCP/IP returns zero
     */
    @Override
    public int getTransportType() {
        return 0;
    }

    /**
     * Closes current server.
     */
    @Override
    public synchronized void close() {
        log.logDebug("closing server socket, IP address = \"" + getHostAddress2() + "\", port = \"" + getPort() + "\"");
        // A second call only logs. Clearing running and open first ends the acceptor loop at its
        // next isClosed check.
        if (open) {
            running = false;
            open = false;
            closeChannel(serverChannel);
            // Closing the selector wakes a select() that is waiting in the acceptor thread. Its
            // next select() then throws; the loop catches it, sees isClosed and exits without
            // calling close again.
            closeSelector(selector);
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
     * All the coming TCP connection to this socket will trigger a callback.
     */
    @Override
    public synchronized void start() {
        // The acceptor thread is created once and never cleared, so calling start() again, even
        // after close(), only logs.
        if (acceptorThread == null) {
            startThread();
            if (log.isDebugEnabled()) {
                log.logInfo("acceptor started,"
                        + "address=[" + toString() + "] ");
            }
            // Set after the thread starts, so the thread may first see running as false and sleep
            // one second before accepting.
            running = true;
        } else if (log.isDebugEnabled()) {
            log.logInfo("acceptor already started,"
                + "address=[" + toString() + "]");
        }
    }

    /**
     * Runnable object for accepting new connection.
     */
    private class Acceptor implements Runnable {

        /**
         * Accept TCP Connection
         *
         * @param key SelectionKey
         */
        private void acceptConnection(SelectionKey key) {
            // Catching Throwable here keeps one failed accept or handler call from reaching run(),
            // where it would close the whole server.
            try {
                ServerSocketChannel channel = (ServerSocketChannel) key.channel();
                SocketChannel socketChannel = channel.accept();
                socketChannel.configureBlocking(false);
                SocketAddress address = socketChannel.socket().getRemoteSocketAddress();
                if (log.isDebugEnabled()) {
                    log.logInfo("accept TCP connection,"
                        + "address=[" + address + "]");
                }
                ConnectorListener handler = getHandler();
                if (handler != null) {
                    handler.onConnector(TcpConnection.wrap(socketChannel));
                }
            } catch (Throwable e) {
                log.logError("Failed to accept client connection", e);
            }
        }

        /**
         * Handle acceptable key
         *
         * @throws IOException Thrown if can't accept for network IO error
         */
        private void processKeys() throws IOException {
            // The 500 ms timeout makes the loop recheck isClosed at least twice a second when no
            // connection arrives.
            if (selectorOf(TcpServer.this).select(500) > 0) {
                Set<SelectionKey> keys = selectorOf(TcpServer.this).selectedKeys();
                Iterator<SelectionKey> keyItr = keys.iterator();
                while (keyItr.hasNext()) {
                    SelectionKey key = keyItr.next();
                    // The selector never empties selectedKeys itself, so a key left in the set
                    // would be reported again on the next pass.
                    keyItr.remove();
                    try {
                        // A key can be cancelled between select and this check. isValid covers
                        // most cases and the catch covers the rest.
                        if (key.isValid() && key.isAcceptable()) {
                            acceptConnection(key);
                        }
                    } catch (CancelledKeyException e) {
                        if (log.isDebugEnabled()) {
                            log.logWarning("key has been canceled", e);
                        }
                    }
                }
            }
        }

        /**
         * Runs Acceptor thread.
         */
        @Override
        public void run() {
            log.logDebug("Accepting TCP connection ["
                + getHostAddress2() + ":"
                + getPort() + "]");
            while (!isClosed()) {
                if (canAccept(TcpServer.this)) {
                    try {
                        // Accept TCP connection
                        processKeys();
                    } catch (Throwable e) {
                        // Any failure outside acceptConnection closes the server, and that ends
                        // this loop.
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
            log.logDebug("TCP acceptor terminated,"
                + "socket=[" + TcpServer.this + "]");
        }
    }

    /**
     * Returns true if this server is running.
     *
     * @param server TcpServer
     * @return Returns true if this server is running
     */
    static boolean canAccept(TcpServer server) {
        return server.isRunning();
    }

    /**
     * Returns the Selector of specified TcpServer
     *
     * @param server TcpServer
     * @return Returns the Selector
     */
    static Selector selectorOf(TcpServer server) {
        return server.selector;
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
