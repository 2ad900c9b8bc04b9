package app.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class RtpEndpointTest {

    private static DatagramSocket socket(InetAddress loopback) throws Exception {
        return new DatagramSocket(0, loopback);
    }

    /**
     * RTP packets between two endpoints on loopback. The receiver's jitter buffer takes the first
     * packet only as its starting point and gives it up as lost once three more are waiting, so
     * of five packets the last four are delivered.
     */
    @Test
    public void packetsReachTheOtherEndpoint() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        DatagramSocket aRtp = socket(loopback), aRtcp = socket(loopback);
        DatagramSocket bRtp = socket(loopback), bRtcp = socket(loopback);
        RtpEndpoint a = new RtpEndpoint(aRtp, aRtcp);
        RtpEndpoint b = new RtpEndpoint(bRtp, bRtcp);
        final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
        b.setListener(new RtpEndpoint.EndpointListener() {
            @Override
            public void onRtcpPacket(InboundPacket pkt) {
            }

            @Override
            public void onRtpPacket(RtpPacket pkt) {
                byte[] copy = new byte[pkt.getLength()];
                System.arraycopy(pkt.getBuffer(), pkt.getOffset(), copy, 0, copy.length);
                received.add(copy);
            }
        });
        b.setBufferControl(160, 1);
        a.setRemoteAddress(loopback, bRtp.getLocalPort(), bRtcp.getLocalPort());
        b.setRemoteAddress(loopback, aRtp.getLocalPort(), aRtcp.getLocalPort());
        b.start();
        try {
            RtpPacket pkt = new RtpPacket(new byte[12 + 160]);
            pkt.initHeader(0, 0x12345678L);
            for (int i = 0; i < 5; i++) {
                a.sendPacket(pkt, 1);
            }
            for (int i = 0; i < 4; i++) {
                byte[] data = received.poll(5, TimeUnit.SECONDS);
                assertNotNull(data);
                assertEquals(172, data.length);
                assertEquals(0x80, data[0] & 0xff);
                assertEquals(0, data[1] & 0x7f);
                assertEquals(0x12345678L, ((data[8] & 0xffL) << 24) | ((data[9] & 0xff) << 16)
                        | ((data[10] & 0xff) << 8) | (data[11] & 0xff));
            }
            assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            b.stop();
            aRtp.close();
            aRtcp.close();
        }
    }

    /**
     * Packets that arrive slightly out of order, also across the wrap of the 16-bit sequence
     * number, are put back in order rather than taken for a wrap.
     */
    @Test
    public void reorderedPacketsAreDeliveredInOrder() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        DatagramSocket aRtp = socket(loopback), aRtcp = socket(loopback);
        DatagramSocket bRtp = socket(loopback), bRtcp = socket(loopback);
        RtpEndpoint b = new RtpEndpoint(bRtp, bRtcp);
        final BlockingQueue<Integer> received = new LinkedBlockingQueue<Integer>();
        b.setListener(new RtpEndpoint.EndpointListener() {
            @Override
            public void onRtcpPacket(InboundPacket pkt) {
            }

            @Override
            public void onRtpPacket(RtpPacket pkt) {
                received.add((int) pkt.getSequenceNumber());
            }
        });
        b.setBufferControl(160, 1);
        b.setRemoteAddress(loopback, aRtp.getLocalPort(), aRtcp.getLocalPort());
        b.start();
        try {
            RtpPacket pkt = new RtpPacket(new byte[12 + 160]);
            pkt.initHeader(0, 0x12345678L);
            for (int seq : new int[] {65531, 65532, 65534, 65533, 0, 65535, 1, 2}) {
                pkt.setSequenceNumber(seq);
                aRtp.send(new DatagramPacket(pkt.getBuffer(), pkt.getLength(), loopback, bRtp.getLocalPort()));
                Thread.sleep(20);
            }
            for (int seq : new int[] {65532, 65533, 65534, 65535, 0, 1, 2}) {
                assertEquals(Integer.valueOf(seq), received.poll(5, TimeUnit.SECONDS));
            }
        } finally {
            b.stop();
            aRtp.close();
            aRtcp.close();
        }
    }

    /** Once a lost packet is given up, the packets already waiting behind it are delivered. */
    @Test
    public void packetsAfterALostOneAreNotHeldBack() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        DatagramSocket aRtp = socket(loopback), bRtp = socket(loopback);
        RtpEndpoint b = new RtpEndpoint(bRtp, socket(loopback));
        final BlockingQueue<Integer> received = new LinkedBlockingQueue<Integer>();
        b.setListener(new RtpEndpoint.EndpointListener() {
            @Override
            public void onRtcpPacket(InboundPacket pkt) {
            }

            @Override
            public void onRtpPacket(RtpPacket pkt) {
                received.add((int) pkt.getSequenceNumber());
            }
        });
        b.setBufferControl(160, 1);
        b.start();
        try {
            RtpPacket pkt = new RtpPacket(new byte[12 + 160]);
            pkt.initHeader(0, 0x12345678L);
            for (int seq : new int[] {100, 101, 102, 103, 105, 106, 107}) {
                pkt.setSequenceNumber(seq);
                aRtp.send(new DatagramPacket(pkt.getBuffer(), pkt.getLength(), loopback, bRtp.getLocalPort()));
            }
            for (int seq : new int[] {101, 102, 103, 105, 106, 107}) {
                assertEquals(Integer.valueOf(seq), received.poll(5, TimeUnit.SECONDS));
            }
        } finally {
            b.stop();
            aRtp.close();
        }
    }
}
