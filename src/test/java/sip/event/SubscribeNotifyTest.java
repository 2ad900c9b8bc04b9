package sip.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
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
import sip.core.SipStack;
import sip.core.TransactionLayer;
import sip.core2.CodeTable;
import sip.core2.Fuser;
import sip.core2.ImsFramework;
import sip.core2.SessionConfig;
import sip.core2.SipMessage;
import sip.core2.TransactionUser;

public class SubscribeNotifyTest {

    /** A stack that hands out its transaction layer, as the framework's stack does. */
    private static class Stack extends SipStack {
        TransactionLayer layer() {
            return getConnections();
        }
    }

    /** The framework the handler's enabler runs in: its transaction layer and its timers. */
    private static ImsFramework framework(final Stack stack) {
        Fuser host = (Fuser) Proxy.newProxyInstance(Fuser.class.getClassLoader(),
                new Class<?>[] {Fuser.class}, (proxy, method, args) -> null);
        return new ImsFramework(host, null) {
            public void onNotice(SipMessage notice) { }
            protected void onDestroy() { }
            public TransactionLayer getRegistry() { return stack.layer(); }
            public void setPayload(int key, AudioRoute value) { }
            public void setString(int key, String value) { }
            public void setAddress(int key, InetAddress value) { }
            public void setFlag(int key, boolean value) { }
            public void setInt(int key, int value) { }
            public AudioRoute getPayload(int id) { return null; }
            public String getString(int id) { return null; }
            public int getInt(int id) { return 0; }
            public boolean isEnabled(int key) { return false; }
            public Object getObject(int key) { return null; }
            public boolean isActive() { return true; }
            public InetAddress getAddress(int key) { return null; }
        };
    }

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
        Stack stack = new Stack();
        DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        peer.setSoTimeout(5000);
        try {
            stack.openConnection(1, "127.0.0.1", 0, 1);
            ImsFramework framework = framework(stack);
            // timers on the framework's own executor
            framework.setFlagFor("framework", 131096, false);
            SubscribeHandler handler = new SubscribeHandler("reginfo", enabler(framework), 0, "reg", 600);
            stack.layer().addHandler(handler);
            stack.sendViaTcp((SipUri) AudioRoute.parse("sip:127.0.0.1:" + peer.getLocalPort()));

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
            stack.reset();
        }
    }
}
