package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

import app.log2.LogSink;
import logging.LoggerFactory;

/**
 * TCP connection.
 */
public class TcpConnection extends AbstractConnector {

    /**
     * Logger
     */
    private static LogSink log = LoggerFactory.getLogger(TcpConnection.class);

    /**
     * Client SocketChannel.
     */
    private SocketChannel channel;

    /**
     * Input of this connector.
     */
    private InputStream input;

    /**
     * Output of this connector.
     */
    private OutputStream output;

    /**
     * Outbound or not.
     */
    private boolean outbound = false;

    /**
     * Constructs a new instance of TcpConnection object.
     * @param channel Client SocketChannel
     * @param localAddr Local IP address
     * @param localPort Local port number
     * @param remoteAddr Remote IP address
     * @param remotePort Remote port number
     * @param outbound Outbound
     */
    protected TcpConnection(SocketChannel  channel,
                            InetAddress localAddr,
                            int localPort,
                            InetAddress remoteAddr,
                            int remotePort,
                            boolean outbound) {
        // The streams reach the channel through channelOf each time they are used, so creating
        // them before the channel field is set does not matter.
        super("tcp", localAddr, localPort, remoteAddr, remotePort);
        this.input = new ChannelInputStream();
        this.output = new ChannelOutputStream();
        this.channel = channel;
        this.outbound = outbound;
    }

    /**
     * Close InputStream.
     */
    private void closeInput() {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.logWarning("Failed to close input stream", e);
            }
        }
    }

    /**
     * Close OutputStream.
     */
    private void closeOutput() {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.logWarning("Failed to close output stream", e);
            }
        }
    }

    /**
     * Close SocketChannel.
     */
    private void closeChannel() {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.logWarning("Failed to close socket channel", e);
            }
        }
    }

    /**
     * Wraps a simple socket channel.
     *
     * @param socketChannel SocketChannel
     * @return TcpConnection
     * @throws UnknownHostException Thrown if local address is not available address
     */
    public static TcpConnection wrap(SocketChannel socketChannel)
        throws UnknownHostException {
        InetAddress addr = socketChannel.socket().getLocalAddress();
        if (addr == null) {
            if (log.isDebugEnabled()) {
                log.logInfo("creating connector,"
                        + "localAddress=[" + null + "],"
                    + "socket=[" + socketChannel + "]");
            }
            // When the socket gives no local address, the connection records localhost as its
            // local address.
            addr = InetAddress.getByName("localhost");
        }
        return new TcpConnection(socketChannel,
            addr,
            socketChannel.socket().getLocalPort(),
            socketChannel.socket().getInetAddress(),
            socketChannel.socket().getPort(),
            false);
    }

    /**
     * Connects to remote address with specified timeout .
     *
     * @param localAddress The host address to bind
     * @param remoteAddress The remote address to connect
     * @param timeout Timeout in milliseconds or anything below 0 to indicate infinite timeout
     * @param trafficClass Traffic class ranges between 0~255.
     * @return TcpConnection
     * @throws SocketException Throws if had socket IO error
     * @throws UnknownHostException Throws if local address is invalid address
     */
    public static TcpConnection connect(SocketAddress localAddress,
                                        SocketAddress remoteAddress,
                                        int timeout,
                                        int trafficClass)
        throws SocketException, UnknownHostException {
        SocketChannel socketChannel = null;
        try {
            socketChannel = SocketChannel.open();
            // Stays blocking during connect. Socket.connect on a channel's socket throws
            // IllegalBlockingModeException in non-blocking mode.
            socketChannel.configureBlocking(true);
            // Values outside 0-255 are skipped rather than passed on, because setTrafficClass
            // rejects them with IllegalArgumentException.
            if (trafficClass >= 0 && trafficClass <= 255) {
                socketChannel.socket().setTrafficClass(trafficClass);
            }
            // A null localAddress binds to any local address and a port the system chooses.
            socketChannel.socket().bind(localAddress);
            Socket socket = socketChannel.socket();
            // A negative timeout connects with no limit. A timeout of 0 also means no limit for
            // Socket.connect.
            if (timeout < 0) {
                socket.connect(remoteAddress);
            } else {
                socket.connect(remoteAddress, timeout);
            }
            // Switched to non-blocking only after connecting, because ChannelInputStream registers
            // the channel with a Selector, which requires non-blocking mode.
            socketChannel.configureBlocking(false);
            if (remoteAddress instanceof InetSocketAddress) {
                InetSocketAddress remoteSocketAddress = (InetSocketAddress) remoteAddress;
                return new TcpConnection(socketChannel,
                    socketChannel.socket().getLocalAddress(),
                    socketChannel.socket().getLocalPort(),
                    remoteSocketAddress.getAddress(),
                    remoteSocketAddress.getPort(),
                    true);
            } else {
                // Other SocketAddress types take their endpoints from the socket and are marked as
                // not outbound.
                return wrap(socketChannel);
            }
        } catch (Throwable e) {
            if (socketChannel != null) {
                try {
                    socketChannel.close();
                } catch (IOException closeError) {
                    e.addSuppressed(closeError);
                }
            }
            // Checked exceptions pass through unwrapped, even those this method does not declare.
            throw rethrow(e);
        }
    }

    /**
     * Returns protocol name of this connector.
     *
     * @return Return "tcp" for TCP connection
     */
    @Override
    public String getProtocol() {
        return "tcp";
    }

    /**
     * Returns connector type.
     *
     * @return Returns zero for TCP connection.
     */
    @Override
    public int getType() {
        return 0;
    }

    /**
     * Closes this connector.
     */
    @Override
    public void close() {
        if (log.isDebugEnabled()) {
            log.logInfo("closing connector,"
                + "local=[" + getLocalEndpoint() + "],"
                + "remote=[" + getRemoteEndpoint() + "]");
        }
        // The input is closed before the output. The output's close flushes buffered bytes, so the
        // channel must still be open at that point.
        closeInput();
        closeOutput();
        closeChannel();
        super.close();
    }

    /**
     * Sets traffic class including IPTOS_LOWCOST(0x02), IPTOS_RELIABILITY (0x04), IPTOS_THROUGHPUT (0x08),
     * IPTOS_LOWDELAY (0x10).
     *
     * @param tc The traffic class in integer
     * @throws SocketException Thrown if had invalid parameter or occurs socket error
     */
    @Override
    public void setTrafficClass2(int tc) throws SocketException  {
        if (log.isDebugEnabled()) {
            log.logInfo("setting traffic class,"
                + "tc=[" + tc + "]");
        }
        // The value is passed on unchecked. Values outside 0-255 throw IllegalArgumentException.
        channel.socket().setTrafficClass(tc);
    }

    /**
     * Returns output stream of this connector.
     *
     * @return Returns OutputStream object.
     */
    @Override
    public OutputStream getOutputStream() {
        return output;
    }

    /**
     * Returns input stream of this connector.
     * @return Returns InputStream object
     */
    @Override
    public InputStream getInputStream() {
        return input;
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check happens at runtime. Callers write "throw
        // rethrow(e)" so the compiler treats the call as ending the method.
        throw (T) thrown;
    }

    /**
     * InputStream of TCP connection.
     */
    public class ChannelInputStream extends InputStream {

        /**
         * Selector
         */
        private Selector selector;

        /**
         * Buffer to hold input data.
         */
        private ByteBuffer buffer = ByteBuffer.allocate(1);

        {
            // The buffer starts with no remaining bytes. read() clears it before each use anyway.
            buffer.position(1);
        }

        /**
         * Closes current InputStream object.
         * @throws IOException If I/O error occurs
         */
        @Override
        public void close() throws IOException {
            // Closing the selector also cancels the channel's registration with it.
            super.close();
            if (selector != null) {
                selector.close();
            }
        }

        /**
         * Reads a byte from the input stream.
         *
         * @return A byte in integer
         * @throws IOException Thrown when had I/O error
         */
        @Override
        public int read() throws IOException {
            if (selector == null) {
                // The selector is created on the first read. The channel must already be
                // non-blocking, which connect and TcpServer both set.
                selector = Selector.open();
                channelOf(TcpConnection.this).register(selector, SelectionKey.OP_READ);
            }
            // A timeout of 0 waits with no limit until the channel is readable or the selector is
            // woken.
            if (selector.select(0) > 0) {
                Set<SelectionKey> keys = selector.selectedKeys();
                Iterator<SelectionKey> keyItr = keys.iterator();

                while (keyItr.hasNext()) {
                    SelectionKey key = keyItr.next();
                    keyItr.remove();
                    if (key.isReadable() && key.channel() == channelOf(TcpConnection.this)) {
                        buffer.clear();
                        int l = 0;
                        l = channelOf(TcpConnection.this).read(buffer);
                        // A negative count means the peer closed its side: end of stream.
                        if (l < 0) {
                            return -1;
                        } else if (l != 0) {
                            buffer.flip();
                            // The mask keeps the result in 0-255. For example, byte 0xFF becomes
                            // 255 rather than -1, which would read as end of stream.
                            return buffer.get() & 0xFF;
                        }
                    }
                }
            }
            // Reached when no key was readable or the read returned zero bytes. Both cases return
            // -1.
            return -1;
        }
    }

    /**
     * OutputStream of TCP connection.
     */
    public class ChannelOutputStream extends OutputStream {
        /**
         * Buffer to hold output data.
         */
        private ByteBuffer buffer = ByteBuffer.allocate(8192);

        {
            buffer.position(0);
        }

        /**
         * Flush the data in buffer.
         *
         * @throws IOException Thrown if had network error
         */
        private void flushBuffer() throws IOException {
            // The flip exposes the bytes written so far. A non-blocking write may send only some
            // of them, so the loop repeats until the buffer is drained.
            buffer.flip();
            while (buffer.hasRemaining()) {
                channelOf(TcpConnection.this).write(buffer);
            }
            // The clear makes the full 8192 bytes available again.
            buffer.clear();
        }

        /**
         * Closes current OutputStream object.
         *
         * @throws IOException If I/O error occurs
         */
        @Override
        public void close() throws IOException {
            // Buffered bytes are sent before closing, so data written without an explicit flush is
            // not lost.
            flushBuffer();
            super.close();
        }

        /**
         * Flush internal data into underlying stream.
         *
         * @throws IOException If I/O error occurs
         */
        @Override
        public void flush() throws IOException {
            flushBuffer();
        }

        /**
         * Writes a byte to the output stream.
         *
         * @param b A byte in integer need to write
         * @throws IOException Thrown when had I/O error
         */
        @Override
        public void write(int b) throws IOException {
            // Bytes accumulate until all 8192 slots are filled. The 8192nd byte triggers a write
            // to the channel.
            if (buffer.limit() > buffer.position()) {
                buffer.put((byte) b);
            }
            if (buffer.limit() <= buffer.position()) {
                flushBuffer();
            }
        }
    }

    /**
     * Returns client SocketChannel of specified TcpConnection
     *
     * @param connector TcpConnection
     * @return Client SocketChannel object
     */
    static SocketChannel channelOf(TcpConnection connector) {
        return connector.channel;
    }
}
