package sip.session;

import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import app.sound.SoundEngineSession;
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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import parser.SipMessageParser;
import sip.core.SipAddress;
import sip.core.SipMessage;
import sip.core.SipRequest;

@RunWith(RobolectricTestRunner.class)
public class InviteSessionTest {

    private LoopbackHost host;
    private DatagramSocket peer;
    private DatagramPacket last;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    @Before
    public void setUp() throws Exception {
        host = new LoopbackHost();
        peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        peer.setSoTimeout(5000);
        host.stack.sendViaTcp((SipUri) AudioRoute.parse("sip:127.0.0.1:" + peer.getLocalPort()));
        host.set(65537, 2);             // sessions at most
        host.set(65549, 40000);         // RTP ports
        host.set(65550, 40100);
        host.set(65556, 20);            // ptime
        host.set(131082, true);         // G.711 u-law on the mobile network
        host.set(65574, 1);
    }

    @After
    public void tearDown() {
        peer.close();
        host.close();
    }

    private SipMessage receive() throws Exception {
        last = new DatagramPacket(new byte[65535], 65535);
        peer.receive(last);
        return new SipMessageParser().parse(false,
                new ByteArrayInputStream(last.getData(), 0, last.getLength()), null);
    }

    private void send(String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        peer.send(new DatagramPacket(bytes, bytes.length, last.getSocketAddress()));
    }

    /** The callee's 200 to an INVITE, answering its offer with the given direction. */
    private String ok(SipRequest invite, String direction) {
        String sdp = "v=0\r\no=bob 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio 41000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=" + direction + "\r\n";
        return "SIP/2.0 200 OK\r\n"
                + "Via: " + invite.getHeaderValueByName("Via") + "\r\n"
                + "From: " + invite.getHeaderValueByName("From") + "\r\n"
                + "To: <sip:bob@127.0.0.1>;tag=bob1\r\n"
                + "Call-ID: " + invite.getCallId() + "\r\n"
                + "CSeq: " + invite.getHeaderValueByName("CSeq") + "\r\n"
                + "Contact: <sip:bob@127.0.0.1:" + peer.getLocalPort() + ">\r\n"
                + "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
    }

    /** Waits for the session's user to hear the event, past any others. */
    private void await(String event) throws InterruptedException {
        for (String e = events.poll(5, TimeUnit.SECONDS); e != null; e = events.poll(5, TimeUnit.SECONDS)) {
            if (e.equals(event)) {
                return;
            }
        }
        throw new AssertionError("no " + event);
    }

    private static String sdpOf(SipMessage msg) {
        return new String(msg.getContent(), StandardCharsets.UTF_8);
    }

    @Test
    public void callIsAnsweredHeldAndEnded() throws Exception {
        VoipCall voip = VoipCall.create("spitz.call", host.framework);
        voip.setListener(new SoundEngineSession(RuntimeEnvironment.getApplication(),
                new Handler(Looper.getMainLooper())));
        voip.start();
        CallSession call = voip.createSession(new SipAddress("<sip:alice@127.0.0.1>"),
                AudioRoute.parse("sip:bob@127.0.0.1"), false);
        call.setUser((CallSession.SessionUser) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CallSession.SessionUser.class},
                (proxy, method, args) -> {
                    events.add(method.getName());
                    return null;
                }));

        // offer: G.711 u-law, both ways
        call.start();
        SipRequest invite = (SipRequest) receive();
        assertTrue(invite.isInvite());
        assertTrue(sdpOf(invite).contains("RTP/AVP 0"));
        assertTrue(sdpOf(invite).contains("a=sendrecv"));

        // answer
        send(ok(invite, "sendrecv"));
        assertTrue(((SipRequest) receive()).isAck());
        await("onSessionStarted");

        // hold: a re-INVITE offering sendonly
        assertTrue(call.setHold(true));
        SipRequest reInvite = (SipRequest) receive();
        assertTrue(reInvite.isInvite());
        assertTrue(sdpOf(reInvite).contains("a=sendonly"));
        send(ok(reInvite, "recvonly"));
        assertTrue(((SipRequest) receive()).isAck());
        await("onHoldStarted");
        assertTrue(call.isOnHold());

        // hang up
        call.stop();
        SipRequest bye = (SipRequest) receive();
        assertTrue(bye.isBye());
        send("SIP/2.0 200 OK\r\nVia: " + bye.getHeaderValueByName("Via") + "\r\nFrom: "
                + bye.getHeaderValueByName("From") + "\r\nTo: " + bye.getHeaderValueByName("To")
                + "\r\nCall-ID: " + bye.getCallId() + "\r\nCSeq: " + bye.getHeaderValueByName("CSeq")
                + "\r\nContent-Length: 0\r\n\r\n");
        await("onSessionStopped");
    }
}
