package sip.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.oblafen.AudioRoute;
import net.oblafen.SipUri;
import org.junit.Test;
import parser.SipMessageParser;
import sip.core.SipRequest;
import sip.core.SipResponse;
import sip.core2.CodeTable;
import sip.core2.ImsFramework;
import sip.core2.SessionConfig;
import sip.core2.SipMessage;
import sip.core2.TransactionUser;
import sip.session.LoopbackHost;

public class SubscribeNotifyTest {

    private static CodeTable enabler(ImsFramework framework) {
        return new CodeTable("reginfo", framework, null) {
            protected String getStateName(int state) { return null; }
            public SessionConfig createInfo() { return null; }
            public TransactionUser[] getHandlers() { return null; }
            public void onReceiveNotice(SipMessage notice) { }
            public void start() { }
            public void startRegister() { }
            public void recover() { }
            public void quickStop() { }
            public void stopWithTimeout(long timeout) { }
            public void halt() { }
        };
    }

    private static sip.core.SipMessage receive(DatagramSocket peer, DatagramPacket[] from) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
        peer.receive(packet);
        from[0] = packet;
        return new SipMessageParser().parse(false,
                new ByteArrayInputStream(packet.getData(), 0, packet.getLength()), null);
    }

    private static void send(DatagramSocket peer, DatagramPacket to, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        peer.send(new DatagramPacket(bytes, bytes.length, to.getSocketAddress()));
    }

    @Test
    public void subscriptionGetsNotifiedOverUdpOnLoopback() throws Exception {
        LoopbackHost host = new LoopbackHost();
        DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        peer.setSoTimeout(5000);
        try {
            SubscribeHandler handler = new SubscribeHandler("reginfo", enabler(host.framework), 0, "reg", 600);
            host.layer().addHandler(handler);
            host.stack.sendViaTcp((SipUri) AudioRoute.parse("sip:127.0.0.1:" + peer.getLocalPort()));

            final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
            AudioRoute alice = AudioRoute.parse("sip:alice@127.0.0.1");
            SubscribeSession subscription = handler.createSubscription(alice, alice, alice, alice);
            subscription.setListener(new SubscribeListener() {
                public void onSendingRequest(SipRequest request) { }
                public void onSendingResponse(SipResponse response) { }
                public void onSubscribed() { events.add("subscribed"); }
                public void onUnsubscribed() { events.add("unsubscribed"); }
                public void onNotify(MessageBody body) { events.add("notify " + body.getContent().getContentType()); }
                public void onTerminated(TerminationInfo info) { events.add("terminated"); }
                public void onSubscriptionEvent(SubscriptionEvent event) { events.add("event " + event.getCode()); }
            });
            subscription.start(null);

            // the notifier accepts the SUBSCRIBE
            DatagramPacket[] from = new DatagramPacket[1];
            SipRequest subscribe = (SipRequest) receive(peer, from);
            assertTrue(subscribe.isSubscribe());
            assertEquals("reg", subscribe.getHeaderValueByName("Event"));
            assertEquals(600L, subscribe.getLongHeader(17301528));
            String dialog = "Call-ID: " + subscribe.getCallId() + "\r\n";
            String fromTag = subscribe.getFrom().getTag();
            send(peer, from[0], "SIP/2.0 200 OK\r\n"
                    + "Via: " + subscribe.getHeaderValueByName("Via") + "\r\n"
                    + "From: <sip:alice@127.0.0.1>;tag=" + fromTag + "\r\n"
                    + "To: <sip:alice@127.0.0.1>;tag=notifier1\r\n" + dialog
                    + "CSeq: " + subscribe.getHeaderValueByName("CSeq") + "\r\n"
                    + "Contact: <sip:127.0.0.1:" + peer.getLocalPort() + ">\r\n"
                    + "Expires: 600\r\nContent-Length: 0\r\n\r\n");
            assertEquals("subscribed", events.poll(5, TimeUnit.SECONDS));

            // and sends the current state in a NOTIFY within the dialog
            String body = "<?xml version=\"1.0\"?><reginfo version=\"0\" state=\"full\"/>";
            send(peer, from[0], "NOTIFY " + subscribe.getHeaderValueByName("Contact").replaceAll("^<|>.*$", "")
                    + " SIP/2.0\r\n"
                    + "Via: SIP/2.0/UDP 127.0.0.1:" + peer.getLocalPort() + ";branch=z9hG4bKnotify1\r\n"
                    + "From: <sip:alice@127.0.0.1>;tag=notifier1\r\n"
                    + "To: <sip:alice@127.0.0.1>;tag=" + fromTag + "\r\n" + dialog
                    + "CSeq: 1 NOTIFY\r\nEvent: reg\r\nSubscription-State: active;expires=600\r\n"
                    + "Content-Type: application/reginfo+xml\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
            SipResponse ok = (SipResponse) receive(peer, from);
            assertEquals(200, ok.getStatusCode());
            assertEquals("notify application/reginfo+xml", events.poll(5, TimeUnit.SECONDS));
        } finally {
            peer.close();
            host.close();
        }
    }
}
