package app.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/**
 * A UDP peer. Bytes written are sent as one datagram on flush. A connector made from a received
 * datagram reads that datagram and then ends; one opened on its own channel reads every datagram
 * that arrives there.
 */
public class UdpConnector extends AbstractConnector {

    private final DatagramChannel channel;
    private final SocketAddress remote;
    private final boolean ownChannel;
    private InputStream input;
    private final OutputStream output = new DatagramOutputStream();

    public UdpConnector(DatagramChannel channel, InetAddress localAddress, int localPort,
            InetAddress remoteAddress, int remotePort) {
        this(channel, localAddress, localPort, new InetSocketAddress(remoteAddress, remotePort), false);
        this.input = new ByteArrayInputStream(new byte[0]);
    }

    private UdpConnector(DatagramChannel channel, InetAddress localAddress, int localPort, InetSocketAddress remote,
            boolean ownChannel) {
        super("udp", localAddress, localPort, remote.getAddress(), remote.getPort());
        this.channel = channel;
        this.remote = remote;
        this.ownChannel = ownChannel;
    }

    /**
     * A connector for one received datagram; replies go out on the acceptor's channel.
     */
    public static UdpConnector wrap(DatagramChannel channel, SocketAddress remoteAddress, byte[] data) {
        DatagramSocket socket = channel.socket();
        UdpConnector c = new UdpConnector(channel, socket.getLocalAddress(), socket.getLocalPort(),
                (InetSocketAddress) remoteAddress, false);
        c.input = new ByteArrayInputStream(data);
        return c;
    }

    /**
     * Opens a channel of its own, bound to the local address (port 0 lets the system choose).
     *
     * @param trafficClass applied when in 0..255
     */
    public static UdpConnector open(InetSocketAddress localAddress, InetSocketAddress remoteAddress, int trafficClass)
            throws SocketException {
        try {
            DatagramChannel channel = DatagramChannel.open();
            channel.socket().bind(localAddress);
            if (trafficClass >= 0 && trafficClass <= 255) {
                channel.socket().setTrafficClass(trafficClass);
            }
            DatagramSocket socket = channel.socket();
            UdpConnector c = new UdpConnector(channel, socket.getLocalAddress(), socket.getLocalPort(), remoteAddress,
                    true);
            c.input = c.new ChannelInputStream();
            return c;
        } catch (SocketException e) {
            throw e;
        } catch (IOException e) {
            throw new SocketException(e.getMessage());
        }
    }

    @Override
    public String getProtocol() {
        return "udp";
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public InputStream getInputStream() {
        return input;
    }

    @Override
    public OutputStream getOutputStream() {
        return output;
    }

    @Override
    public void setTrafficClass2(int tc) throws SocketException {
        channel.socket().setTrafficClass(tc);
    }

    /**
     * Closes the channel only when it is this connector's own.
     */
    @Override
    public void close() {
        if (ownChannel) {
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
        super.close();
    }

    private class DatagramOutputStream extends OutputStream {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        @Override
        public synchronized void write(int b) {
            buffer.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            buffer.write(b, off, len);
        }

        @Override
        public synchronized void flush() throws IOException {
            if (buffer.size() == 0) {
                return;
            }
            ByteBuffer datagram = ByteBuffer.wrap(buffer.toByteArray());
            buffer.reset();
            if (((InetSocketAddress) remote).isUnresolved()) {
                throw new IOException("unresolved address: " + remote);
            }
            channel.send(datagram, remote);
        }
    }

    /**
     * Reads the datagrams of the own channel one after the other; available() counts what is left
     * of the current one.
     */
    private class ChannelInputStream extends InputStream {
        private final ByteBuffer buffer = ByteBuffer.allocate(65535);

        {
            buffer.flip();
        }

        @Override
        public int read() throws IOException {
            while (!buffer.hasRemaining()) {
                if (!channel.isOpen()) {
                    return -1;
                }
                buffer.clear();
                channel.receive(buffer);
                buffer.flip();
            }
            return buffer.get() & 0xff;
        }

        /**
         * Reads no further than the current datagram, so two datagrams never merge in one read.
         */
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            int first = read();
            if (first == -1) {
                return -1;
            }
            b[off] = (byte) first;
            int n = Math.min(len - 1, buffer.remaining());
            buffer.get(b, off + 1, n);
            return n + 1;
        }

        @Override
        public int available() {
            return buffer.remaining();
        }
    }
}
