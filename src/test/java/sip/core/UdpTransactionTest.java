package sip.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.net.UdpConnector;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.oblafen.AudioRoute;
import net.oblafen.SipUri;
import org.junit.Test;
import parser.SipMessageParser;
import sip.RawMessage;

public class UdpTransactionTest {

    @Test
    public void registerTransactionOverUdpOnLoopback() throws Exception {
        SipStack stack = new SipStack();
        DatagramSocket registrar = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        registrar.setSoTimeout(5000);
        try {
            stack.openConnection(1, "127.0.0.1", 0, 1);
            int localPort = stack.getClientTransactions().getAcceptors().get(0).getPort();

            final BlockingQueue<SipResponse> responses = new LinkedBlockingQueue<SipResponse>();
            SipSession2 user = new SipSession2("test", 0) {
                @Override
                protected void onResponse(SipResponse response) {
                    responses.add(response);
                }
            };
            stack.getConnections().addHandler(user);
            SipUri proxy = (SipUri) AudioRoute.parse("sip:127.0.0.1:" + registrar.getLocalPort());
            stack.sendViaTcp(proxy);
            SipAddress bob = new SipAddress("<sip:bob@example.com>");
            SipRequest register = user.createRequest(1, AudioRoute.parse("sip:example.com"), bob,
                    (SipAddress) bob.clone());
            register.send();

            DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
            registrar.receive(packet);
            SipRequest received = (SipRequest) new SipMessageParser().parse(false,
                    new ByteArrayInputStream(packet.getData(), 0, packet.getLength()), null);
            assertTrue(received.isRegister());
            RawMessage via = received.getLeadingHeader();
            assertEquals("127.0.0.1", via.getHost());
            assertEquals(localPort, via.getPort());
            assertTrue(via.getBranchParameter().startsWith("z9hG4bK"));
            assertNotNull(received.getFrom().getTag());
            assertEquals(localPort, packet.getPort());

            byte[] ok = received.createResponse(200).toBytes();
            registrar.send(new DatagramPacket(ok, ok.length, packet.getSocketAddress()));

            SipResponse response = responses.poll(5, TimeUnit.SECONDS);
            assertNotNull(response);
            assertEquals(200, response.getStatusCode());
            assertEquals(register.getCallId(), response.getCallId());
            assertEquals(TransactionId.fromRequest(register), TransactionId.fromRequest(response));
        } finally {
            registrar.close();
            stack.reset();
        }
    }

    @Test
    public void bulkReadStopsAtTheEndOfItsDatagram() throws Exception {
        UdpConnector connector = UdpConnector.open(new InetSocketAddress("127.0.0.1", 0),
                new InetSocketAddress("127.0.0.1", 9), -1);
        DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        try {
            InetSocketAddress to = new InetSocketAddress("127.0.0.1", connector.getLocalPort2());
            peer.send(new DatagramPacket("first".getBytes(), 5, to));
            peer.send(new DatagramPacket("second".getBytes(), 6, to));
            InputStream in = connector.getInputStream();
            byte[] buf = new byte[11];
            assertEquals(5, in.read(buf, 0, buf.length));
            assertEquals("first", new String(buf, 0, 5));
            assertEquals(6, in.read(buf, 0, buf.length));
            assertEquals("second", new String(buf, 0, 6));
        } finally {
            peer.close();
            connector.close();
        }
    }
}
